package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QrDetectTest {

    @TempDir
    Path dir;

    @Test
    void findsTheQrImageAndWritesThePdfWithoutIt() throws Exception {
        File pdf = TestSupport.pdf(dir, "a.pdf", true);
        JSONObject config = new JSONObject().put("task", "qrdetect").put("tempdir", dir.toString()).put("debug", true)
                .put("documents", new JSONArray().put(new JSONObject().put("input", dir.resolve("missing.pdf").toString()))
                        .put(new JSONObject().put("input", pdf.getPath())));
        new Main().executeMain(new String[] { TestSupport.encryptedConfig(config, dir) });

        PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
        List<PdfImageProcessor.ImageDataDump> images = dumper.getImages(pdf.getPath(), dir);
        assertEquals(1, images.size());
        JSONObject found = dumper.getImagesAsArray(images, pdf.getPath()).getJSONObject(0);
        assertEquals(2, found.getInt("Page"));
        assertEquals("Page2_Size(200x200)_BitsPerComponent(8)_ImageCounter(1)", found.getString("Identificator"));
        assertEquals(72, found.getJSONObject("Image").getJSONObject("Bounds").getInt("X"));
        assertTrue(dumper.getImages(pdf.getPath() + ".out", dir).isEmpty());
    }

    @Test
    void theConfigKeyIsBoundToTheFilesPath() throws Exception {
        String encrypted = TestSupport.encryptedConfig(new JSONObject().put("task", "qrdetect"), dir);
        assertEquals("qrdetect", new JSONObject(Main.decryptConfigFile(encrypted)).getString("task"));
        Path moved = Files.copy(Path.of(encrypted), dir.resolve("moved.enc"));
        assertThrows(Exception.class, () -> new JSONObject(Main.decryptConfigFile(moved.toString())));
    }

    @Test
    void anUnknownImageIsCoveredWithAWhiteBox() throws Exception {
        File pdf = TestSupport.pdf(dir, "a.pdf", true);
        File out = dir.resolve("out.pdf").toFile();
        RemoveImagesFromPDF.removeImageById(pdf, out, 2, "unknown", new Rectangle2D.Float(10, 10, 20, 20));
        assertTrue(Files.size(out.toPath()) > 0);
    }
}
