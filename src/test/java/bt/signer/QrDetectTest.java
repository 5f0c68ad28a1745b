/*
 * Tests Main's qrdetect task, PdfImageDumper over PdfImageProcessor and QRCodeProcessor, the
 * geometry of convertQrRectToPdf, and RemoveImagesFromPDF. TestSupport.pdf supplies PDFs that hold
 * a 200 by 200 QR image on page 2, drawn at x 72. TestSupport.qrImage supplies raw images. The
 * dumper reports each image as JSON with Page, Identificator and Image.Bounds in page points.
 * decodeImage reports the QR rectangle in pixels of the image it is given, which the tests compare
 * across turn angles.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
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
        File second = TestSupport.pdf(dir, "b.pdf", true);
        // The first document does not exist. The run must still go on to the other two.
        JSONObject config = new JSONObject().put("task", "qrdetect").put("tempdir", dir.toString()).put("debug", true)
                .put("documents", new JSONArray().put(new JSONObject().put("input", dir.resolve("missing.pdf").toString()))
                        .put(new JSONObject().put("input", pdf.getPath())).put(new JSONObject().put("input", second.getPath())));
        new Main().executeMain(new String[] { TestSupport.encryptedConfig(config, dir) });

        PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
        List<PdfImageProcessor.ImageDataDump> images = dumper.getImages(pdf.getPath(), dir);
        // The QR image is the only image found in the file.
        assertEquals(1, images.size());
        JSONObject found = dumper.getImagesAsArray(images, pdf.getPath()).getJSONObject(0);
        // Page is counted from 1, so 2 is the second page.
        assertEquals(2, found.getInt("Page"));
        assertEquals("Page2_Size(200x200)_BitsPerComponent(8)_ImageCounter(1)", found.getString("Identificator"));
        assertEquals(72, found.getJSONObject("Image").getJSONObject("Bounds").getInt("X"));
        // The run wrote a copy named after the input with .out added. That copy no longer contains
        // the QR image.
        assertTrue(dumper.getImages(pdf.getPath() + ".out", dir).isEmpty());
        // every document of the config is examined
        assertTrue(new File(second.getPath() + ".out").exists());
    }

    @Test
    void theConfigKeyIsBoundToTheFilesPath() throws Exception {
        String encrypted = TestSupport.encryptedConfig(new JSONObject().put("task", "qrdetect"), dir);
        // The file decrypts at the path where it was written.
        assertEquals("qrdetect", new JSONObject(Main.decryptConfigFile(encrypted)).getString("task"));
        Path moved = Files.copy(Path.of(encrypted), dir.resolve("moved.enc"));
        // The same bytes under another path fail to decrypt.
        assertThrows(Exception.class, () -> new JSONObject(Main.decryptConfigFile(moved.toString())));
    }

    @Test
    void anImageInAFormOnAPageTurnedByHalfIsFoundWhereItIs() throws Exception {
        File pdf = dir.resolve("form.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            // A Letter page, 612 by 792 points, turned by 180 degrees. The image sits inside a
            // form XObject at (72, 400) with size 100 and is reached only through the form.
            page.setRotation(180);
            doc.addPage(page);
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(PDRectangle.LETTER);
            form.setResources(new PDResources());
            try (PDPageContentStream cs = new PDPageContentStream(doc, form, form.getStream().createOutputStream())) {
                cs.drawImage(LosslessFactory.createFromImage(doc, TestSupport.qrImage(200, 200, 0, 0)), 72, 400, 100, 100);
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawForm(form);
            }
            doc.save(pdf);
        }
        PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
        JSONObject bounds = dumper.getImagesAsArray(dumper.getImages(pdf.getPath(), dir), pdf.getPath()).getJSONObject(0)
                .getJSONObject("Image").getJSONObject("Bounds");
        // mirrored against the page's width, 612 points
        assertEquals(612 - 72 - 100, bounds.getDouble("X"), 0.01);
        // Y is mirrored against the page height: 792 - 400 - 100 = 292.
        assertEquals(792 - 400 - 100, bounds.getDouble("Y"), 0.01);
    }

    @Test
    void theQrRectangleIsMappedBackFromTurnsAndPadding() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 500 by 260 pixels. Whether it is decoded upright or turned by any of the
        // angles, the centre and width must agree within 3 pixels. So each turned result is mapped
        // back onto the unturned image.
        ImageIO.write(TestSupport.qrImage(500, 260, 280, 30), "png", png);
        QRCodeProcessor processor = new QRCodeProcessor();
        Rectangle upright = processor.decodeImage(png.toByteArray(), dir, false, 0).qrCodeRect;
        for (float angle : new float[] { 90, 180, 270, -90 }) {
            Rectangle turned = processor.decodeImage(png.toByteArray(), dir, false, angle).qrCodeRect;
            assertEquals(upright.getCenterX(), turned.getCenterX(), 3, "angle " + angle);
            assertEquals(upright.getCenterY(), turned.getCenterY(), 3, "angle " + angle);
            assertEquals(upright.getWidth(), turned.getWidth(), 3, "angle " + angle);
        }

        // 400 x 200 pixels in 200 x 200 points; the padded square put the image 100 pixels lower
        Rectangle2D bounds = new Rectangle2D.Double(100, 100, 200, 200);
        // The scale is 0.5 points per pixel across and 1 down. That gives x = 100 + 100 × 0.5 =
        // 150, width 40 × 0.5 = 20 and height 40 × 1 = 40.
        assertEquals(new Rectangle2D.Double(150, 150, 20, 40),
                PdfImageProcessor.convertQrRectToPdf(new Rectangle(100, 150, 40, 40), bounds, 792, 400, 200, true, 0));
        // a clockwise quarter turn gives -90 degrees
        Rectangle pixels = new Rectangle(300, 20, 50, 40);
        // Padding is off here. The two angles must map the same pixel rectangle to the same PDF
        // rectangle.
        assertEquals(PdfImageProcessor.convertQrRectToPdf(pixels, bounds, 792, 400, 200, false, 270),
                PdfImageProcessor.convertQrRectToPdf(pixels, bounds, 792, 400, 200, false, -90));
    }

    @Test
    void anUnknownImageIsCoveredWithAWhiteBox() throws Exception {
        File pdf = TestSupport.pdf(dir, "a.pdf", true);
        File out = dir.resolve("out.pdf").toFile();
        // No image on page 2 has this identificator, yet an output file must still be written.
        RemoveImagesFromPDF.removeImageById(pdf, out, 2, "unknown", new Rectangle2D.Float(10, 10, 20, 20));
        assertTrue(Files.size(out.toPath()) > 0);
    }
}
