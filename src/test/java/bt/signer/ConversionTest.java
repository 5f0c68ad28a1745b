package bt.signer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.ValidationResult;

class ConversionTest {

    @TempDir
    Path dir;

    @Test
    void plainPdfBecomesPdfA3bWithItsTextKept() throws Exception {
        TestSupport.fontsHome(dir);
        File output = dir.resolve("out.pdf").toFile();
        String log = new BTPDFToPDFA3bConverter().convertToPDFA3b(TestSupport.pdf(dir, "a.pdf", true), output);
        assertTrue(log.contains("Helvetica"), log);
        assertTrue(log.contains("embedded successfully"), log);

        VeraGreenfieldFoundryProvider.initialise();
        try (FileInputStream in = new FileInputStream(output);
                PDFAParser parser = Foundries.defaultInstance().createParser(in, PDFAFlavour.PDFA_3_B)) {
            ValidationResult result = Foundries.defaultInstance().createValidator(PDFAFlavour.PDFA_3_B, false).validate(parser);
            assertTrue(result.isCompliant(), result.getTestAssertions().toString());
        }
        try (PDDocument doc = PDDocument.load(output)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Dokument a.pdf"));
        }
    }
}
