/*
 * A signing certificate together with its private key and certificate chain, as found in a
 * keystore or on a token.
 */
package bt.signer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class BTSignatureCertificate {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public BTSignatureCertificate(X509Certificate certificate, PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
