/*
 * Runs Main's sign task end to end. The TSA and revocation servers started by TestSupport.stub run
 * as separate processes for the whole class. Each test builds a config with config(), encrypts it
 * with TestSupport.encryptedConfig and runs it. The first test checks each output for a verifying
 * CMS signature, a timestamp that validates against the certificate in tsa.pem, the DSS arrays and
 * the widget, and that the QR image is gone. The second checks which documents are refused and
 * that a TSA that does not answer gives exit status 1 and no output. The temp folder and both
 * processes are static and shared by the two tests.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Task "sign" through Main with the token, the TSA and revocation stand-ins. */
class MainSignTest {

    @TempDir
    static Path dir;
    static Process tsa;
    static Process revocation;
    /**
     * Chosen once at class load. The same port is passed to the TSA process and put into the tsa
     * URL of every config.
     */
    static int tsaPort = TestSupport.freePort();

    @BeforeAll
    static void start() throws Exception {
        TestSupport.token();
        // The TSA process is given tsa.pem in the temp folder. The first test later reads that
        // file as the TSA certificate to validate timestamps against.
        tsa = TestSupport.stub("stubs/TsaServer.java", String.valueOf(tsaPort), dir.resolve("tsa.pem").toString());
        // The revocation process gets TestSupport.TOKEN and the fixed REVOCATION_PORT.
        revocation = TestSupport.stub("stubs/RevocationServer.java", TestSupport.TOKEN.toString(), String.valueOf(TestSupport.REVOCATION_PORT));
        Files.createDirectories(dir.resolve("in"));
        Files.createDirectories(dir.resolve("out"));
        Files.createDirectories(dir.resolve("tmp"));
        // A blank 40 by 20 PNG used as the signature image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
                dir.resolve("stamp.png").toFile());
    }

    @AfterAll
    static void stop() {
        tsa.destroy();
        revocation.destroy();
    }

    /**
     * Takes input and output paths in pairs, so the count must be even. Every document is signed
     * on page 2 in a 100 by 100 rectangle at (72, 292). The imageId is the one QrDetectTest finds
     * for the QR image on page 2 of a TestSupport.pdf file.
     */
    static JSONObject config(String... inputsAndOutputs) throws Exception {
        JSONArray documents = new JSONArray();
        for (int i = 0; i < inputsAndOutputs.length; i += 2) {
            documents.put(new JSONObject().put("input", inputsAndOutputs[i]).put("output", inputsAndOutputs[i + 1]).put("page", 2)
                    .put("imageId", "Page2_Size(200x200)_BitsPerComponent(8)_ImageCounter(1)")
                    .put("rect", new JSONObject().put("x", 72).put("y", 292).put("width", 100).put("height", 100)));
        }
        return new JSONObject().put("task", "sign").put("tempdir", dir.resolve("tmp").toString()).put("debug", true)
                .put("documents", documents).put("thumbprint", TestSupport.token()).put("tsa", "http://127.0.0.1:" + tsaPort + "/")
                .put("tsaUser", "").put("tsaPass", "").put("reason", "Schvaleni").put("location", "Praha")
                .put("contact", "a@b.cz").put("image", dir.resolve("stamp.png").toString()).put("toIncludeSignature", true);
    }

    @Test
    void signsTimestampsAndAddsValidationDataToEachDocument() throws Exception {
        String a = TestSupport.pdf(dir.resolve("in"), "a.pdf", true).getPath();
        String b = TestSupport.pdf(dir.resolve("in"), "b.pdf", true).getPath();
        // Both documents go through one run, which must end with exit status 0.
        assertEquals(0, TestSupport.exitStatus(TestSupport.encryptedConfig(config(a, dir.resolve("out/a.pdf").toString(),
                b, dir.resolve("out/b.pdf").toString()), dir)));
        // the temp copies of each step are gone
        assertEquals(0, dir.resolve("tmp").toFile().list().length);

        for (String name : List.of("a.pdf", "b.pdf")) {
            File signed = dir.resolve("out").resolve(name).toFile();
            byte[] bytes = Files.readAllBytes(signed.toPath());
            try (PDDocument doc = PDDocument.load(signed)) {
                List<PDSignature> signatures = doc.getSignatureDictionaries();
                // Two signature dictionaries: index 0 is the CMS signature and index 1 is a
                // document timestamp.
                assertEquals(2, signatures.size());
                // getSignedContent returns the bytes covered by the ByteRange. They are the
                // detached content that the CMS signature is verified against.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signatures.get(0).getSignedContent(bytes)),
                        new ByteArrayInputStream(signatures.get(0).getContents(bytes)));
                SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                // The signer's certificate is picked from the certificates in the CMS by the
                // signer's SID.
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

                // The second signature's Contents hold a timestamp token on its own. It is
                // validated against the TSA certificate read from the PEM file.
                TimeStampToken token = new TimeStampToken(new CMSSignedData(new ByteArrayInputStream(signatures.get(1).getContents(bytes))));
                try (PEMParser parser = new PEMParser(Files.newBufferedReader(dir.resolve("tsa.pem")))) {
                    token.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) parser.readObject()));
                }

                COSDictionary dss = (COSDictionary) doc.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS");
                // The DSS holds 3 certificates, one OCSP response and one CRL.
                assertEquals(3, ((COSArray) dss.getDictionaryObject("Certs")).size());
                assertEquals(1, ((COSArray) dss.getDictionaryObject("OCSPs")).size());
                assertEquals(1, ((COSArray) dss.getDictionaryObject("CRLs")).size());

                // Page index 1 is the page 2 named in the config. Its first annotation is the
                // signature widget, whose width must be the 100 from rect.
                PDAnnotation widget = doc.getPage(1).getAnnotations().get(0);
                assertEquals(100, widget.getRectangle().getWidth(), 0.01);
                // The widget's normal appearance must have at least one XObject in its resources.
                assertTrue(widget.getAppearance().getNormalAppearance().getAppearanceStream().getResources().getXObjectNames().iterator().hasNext());
                // the QR image is gone from the page content
                assertTrue(new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor())).getImages(signed.getPath(), dir.resolve("tmp")).isEmpty());
            }
        }
    }

    @Test
    void mainsChecksAndAStoppedTsaLeaveNoOutput() throws Exception {
        String c = TestSupport.pdf(dir.resolve("in"), "c.pdf", true).getPath();
        String signed = TestSupport.pdf(dir.resolve("in"), "signed.pdf", true).getPath();
        // Run through executeMain in-process. The file it writes then serves as an already signed
        // input in the run below.
        new Main().executeMain(new String[] { TestSupport.encryptedConfig(config(signed, dir.resolve("out/x.pdf").toString()), dir) });
        File already = dir.resolve("out/x.pdf").toFile();
        assertTrue(already.exists());

        // the input's own folder is refused also when given as the output folder; later documents still run
        assertEquals(0, TestSupport.exitStatus(TestSupport.encryptedConfig(config(already.getPath(), dir.resolve("out2.pdf").toString(),
                c, dir.resolve("in/c-signed.pdf").toString(), c, dir.resolve("in").toString(), c, dir.resolve("out").toString()), dir)));
        // out2.pdf is not written because its input is already signed. c-signed.pdf is not written
        // because it lies in c's own folder. Of the four entries, only the one whose output is the
        // out folder produces a file, and it keeps the input's name, c.pdf.
        assertFalse(dir.resolve("out2.pdf").toFile().exists());
        assertFalse(dir.resolve("in/c-signed.pdf").toFile().exists());
        // The input itself is left unsigned.
        assertFalse(BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(new File(c)));
        assertTrue(BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(dir.resolve("out/c.pdf").toFile()));

        // no TSA listens on a fresh port: the caller is told by the exit status
        JSONObject stoppedTsa = config(c, dir.resolve("out/d.pdf").toString()).put("tsa", "http://127.0.0.1:" + TestSupport.freePort() + "/");
        assertEquals(1, TestSupport.exitStatus(TestSupport.encryptedConfig(stoppedTsa, dir)));
        // After the failed run there is no output file, and the tmp folder is empty too.
        assertFalse(dir.resolve("out/d.pdf").toFile().exists());
        assertEquals(0, dir.resolve("tmp").toFile().list().length);
    }
}
