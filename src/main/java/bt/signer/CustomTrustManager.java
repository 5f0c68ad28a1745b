/*
 * Makes HTTPS to the ICA timestamp server trusted: the default SSL context gets a trust store that
 * holds the JDK's trusted certificates plus those in the file given by the system property
 * bt.signer.tsa.truststore (PKCS12 or JKS, password in bt.signer.tsa.truststore.password).
 */
package bt.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CustomTrustManager {

    public static void configureCustomTrustStore() throws Exception {
        String path = System.getProperty("bt.signer.tsa.truststore",
                System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
        char[] password = System.getProperty("bt.signer.tsa.truststore.password", "changeit").toCharArray();

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            trustStore.load(in, password);
        }
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, "changeit".toCharArray());
        }
        for (String alias : Collections.list(cacerts.aliases())) {
            if (!trustStore.containsAlias(alias)) {
                trustStore.setCertificateEntry(alias, cacerts.getCertificate(alias));
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        System.out.println("Custom trust store configured: " + path);
    }
}
