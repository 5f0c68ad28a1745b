package bt.signer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The national-archive validator and the veraPDF command line, each through its stand-in. */
class ValidatorsTest {

    @TempDir
    Path dir;

    /**
     * Converts a freshly built one-page text PDF without a QR image, giving each test a known
     * PDF/A candidate.
     */
    File converted() throws Exception {
        File converted = dir.resolve("output_a.pdf").toFile();
        new BTPDFToPDFA3bConverter().convertToPDFA3b(TestSupport.pdf(dir, "a.pdf", false), converted);
        return converted;
    }

    @Test
    void nationalArchiveValidatorAcceptsOnlyPdfA() throws Exception {
        int port = TestSupport.freePort();
        Process server = TestSupport.stub("stubs/PdfaValidator.java", "--server", String.valueOf(port));
        try {
            System.setProperty("bt.signer.nacr.url", "http://127.0.0.1:" + port + "/");
            assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(converted(), "3b"));
            assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(TestSupport.pdf(dir, "b.pdf", false), "3b"));
            assertTrue(Files.readString(dir.resolve("b.nacr.log.html")).contains("color:red"));
        } finally {
            server.destroy();
        }
    }

    @Test
    void veraPdfCommandReportsCompliance() throws Exception {
        // Written before the validator runs, so the script can read the test classpath from this
        // file.
        Files.writeString(Paths.get("target/stub-classpath.txt"), System.getProperty("java.class.path"));
        System.setProperty("bt.signer.verapdf", Paths.get("stubs/verapdf.sh").toAbsolutePath().toString());
        File plain = TestSupport.pdf(dir, "b.pdf", false);
        assertTrue(BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(plain, converted()));
        // Passing the plain file as the converted one checks that a non-PDF/A result is reported
        // as failing.
        assertFalse(BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(plain, plain));
    }
}
