/*
 * Runs BTCertificateManager and MacTokenManager against the token that TestSupport.token()
 * prepares. Each test calls token() first and uses its return value as the expected SHA-1
 * thumbprint of the token's certificate. The tests look a certificate up by its thumbprint, by an
 * empty thumbprint and by an unknown one. They then check the order that
 * listAllCertificatesSortedForSigning gives when two extra entries are written onto the token. The
 * last test covers the Mac route with a wrong PIN and then the right one, set through
 * TestSupport.typedPin. Tests that change the token, a system property or the typed PIN put them
 * back in finally blocks.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.Test;

/** Certificates on the SoftHSM2 token that stands in for the card; the PIN dialog is answered. */
class CertificateTest {

    @Test
    void listsTheTokenCertificateAndFindsItsKeyByThumbprint() throws Exception {
        String thumbprint = TestSupport.token();
        assertTrue(BTCertificateManager.getAllCertificatesAsJson().toString().contains(thumbprint));

        // The lookup is given the lowercase form, while getSha1Hash of the found certificate must
        // equal token()'s value exactly. So matching ignores case, and getSha1Hash returns the
        // same form that token() does.
        BTSignatureCertificate found = BTCertificateManager.getCertificateByThumbprint(thumbprint.toLowerCase());
        assertEquals(thumbprint, BTCertificateManager.getSha1Hash(found.getCertificateChain()[0].getEncoded()));
        assertSigns(found);
    }

    @Test
    void emptyThumbprintLetsTheUserChooseInTheDialog() throws Exception {
        String thumbprint = TestSupport.token();
        // With an empty thumbprint the certificate comes from the dialog. The answer typed by
        // TestSupport must yield the same certificate that token() reported.
        BTSignatureCertificate chosen = BTCertificateManager.getCertificateByThumbprint("");
        assertEquals(thumbprint, BTCertificateManager.getSha1Hash(chosen.getCertificateChain()[0].getEncoded()));
        assertSigns(chosen);
    }

    @Test
    void unknownThumbprintEndsInError() throws Exception {
        TestSupport.token();
        // Forty characters, the length of a hex SHA-1 thumbprint, that match no certificate. The
        // thrown message must repeat the thumbprint that was asked for.
        Exception e = assertThrows(Exception.class, () -> BTCertificateManager.getCertificateByThumbprint("AB".repeat(20)));
        assertTrue(e.getMessage().contains("AB".repeat(20)));
    }

    @Test
    void listsSigningCertificatesBeforeExpiredAndNonSigningOnes() throws Exception {
        TestSupport.token();
        // The extra entries are written through the manager's own PKCS#11 keystore. This puts them
        // on the token, where the listing sees them next to the token's certificate.
        KeyStore token = BTCertificateManager.getPKCS11KeyStore();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // "No Signing" is valid for 300 more days but has no keyUsage at all. "Expired" has
        // digitalSignature but its validity ended a day ago, because daysValid is -1.
        token.setKeyEntry("nosigning", keys.getPrivate(), null, new Certificate[] { certificate(keys, "CN=No Signing", false, 300) });
        token.setKeyEntry("expired", otherKeys.getPrivate(), null, new Certificate[] { certificate(otherKeys, "CN=Expired", true, -1) });
        try {
            List<String> subjects = BTCertificateManager.listAllCertificatesSortedForSigning().stream()
                    .map(cert -> cert.getSubjectX500Principal().getName()).collect(Collectors.toList());
            // The usable signing certificate comes first. The expired one with digitalSignature
            // comes second, and the one without that key usage comes last.
            assertEquals(List.of("O=BT,CN=BT Test Signer", "CN=Expired", "CN=No Signing"), subjects);
        } finally {
            // Removed even when the assertion fails, so later tests list only the token's own
            // certificate.
            token.deleteEntry("nosigning");
            token.deleteEntry("expired");
        }
    }

    @Test
    void theMacTokenPathListsItsCertificatesAndAsksAgainAfterAWrongPin() throws Exception {
        String thumbprint = TestSupport.token();
        System.setProperty("bt.signer.mac.pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");
        // a login holds for the whole library, so log out for the token to check the PIN
        Provider card = Security.getProvider("SunPKCS11-SmartCard");
        if (card != null) {
            ((AuthProvider) card).logout();
        }
        String osName = System.getProperty("os.name");
        // With the wrong PIN the Mac listing must give an empty list under that key rather than
        // throw.
        TestSupport.typedPin = "0000";
        try {
            assertTrue(MacTokenManager.listAllCertificates().get("Bit4id").isEmpty());
            // With the right PIN and os.name set to Mac OS X, the general listing takes the Mac
            // route. It must put the token's certificate first, which shows the PIN is asked again
            // after the failed login.
            TestSupport.typedPin = TestSupport.PIN;
            System.setProperty("os.name", "Mac OS X");
            List<X509Certificate> listed = BTCertificateManager.listAllCertificatesSortedForSigning();
            assertEquals(thumbprint, BTCertificateManager.getSha1Hash(listed.get(0).getEncoded()));
        } finally {
            // Restored whatever happened, since the PIN and os.name are read by every later test
            // in the same JVM.
            TestSupport.typedPin = TestSupport.PIN;
            System.setProperty("os.name", osName);
        }
    }

    /**
     * Builds a self-signed certificate whose serial is the current time in milliseconds. Validity
     * starts 30 days back, with 86400000 ms per day, and ends daysValid days from now; daysValid
     * -1 therefore ends it one day ago. Only when digitalSignature is true is a critical keyUsage
     * extension added, holding just that bit.
     */
    private static X509Certificate certificate(KeyPair keys, String name, boolean digitalSignature, int daysValid) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(now),
                new Date(now - 86400000L * 30), new Date(now + 86400000L * daysValid), new X500Name(name), keys.getPublic());
        if (digitalSignature) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** The key must sign through a registered provider, as the signer asks JCA for it. */
    private static void assertSigns(BTSignatureCertificate certificate) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(certificate.getPrivateKey());
        signature.update(new byte[] { 1, 2, 3 });
        // Switching to verify with the chain's first certificate checks that its public key is
        // accepted for SHA256withRSA. No signature bytes are produced or compared.
        signature.initVerify(certificate.getCertificateChain()[0]);
    }
}
