package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Signature;

import org.junit.jupiter.api.Test;

/** Certificates on the SoftHSM2 token that stands in for the card; the PIN dialog is answered. */
class CertificateTest {

    @Test
    void listsTheTokenCertificateAndFindsItsKeyByThumbprint() throws Exception {
        String thumbprint = TestSupport.token();
        assertTrue(BTCertificateManager.getAllCertificatesAsJson().toString().contains(thumbprint));

        BTSignatureCertificate found = BTCertificateManager.getCertificateByThumbprint(thumbprint.toLowerCase());
        assertEquals(thumbprint, BTCertificateManager.getSha1Hash(found.getCertificateChain()[0].getEncoded()));
        assertSigns(found);
    }

    @Test
    void emptyThumbprintLetsTheUserChooseInTheDialog() throws Exception {
        String thumbprint = TestSupport.token();
        BTSignatureCertificate chosen = BTCertificateManager.getCertificateByThumbprint("");
        assertEquals(thumbprint, BTCertificateManager.getSha1Hash(chosen.getCertificateChain()[0].getEncoded()));
        assertSigns(chosen);
    }

    @Test
    void unknownThumbprintEndsInError() throws Exception {
        TestSupport.token();
        Exception e = assertThrows(Exception.class, () -> BTCertificateManager.getCertificateByThumbprint("AB".repeat(20)));
        assertTrue(e.getMessage().contains("AB".repeat(20)));
    }

    /** The key must sign through a registered provider, as the signer asks JCA for it. */
    private static void assertSigns(BTSignatureCertificate certificate) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(certificate.getPrivateKey());
        signature.update(new byte[] { 1, 2, 3 });
        signature.initVerify(certificate.getCertificateChain()[0]);
    }
}
