// Stand-in for the test CA's revocation service (the CRL and OCSP addresses that the certificates of
// stubs/make-token.sh name): HTTP on this machine, GET /crl gives a CRL and POST /ocsp answers
// an OCSP request, both signed with the CA key of the token folder. A serial listed in
// <folder>/revoked.txt (hex, one per line) is revoked, every other one is good.
// Usage: java -cp <classpath> stubs/RevocationServer.java <token folder> [port=8092]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * Answers revocation checks for the token's certificates, with both the CRL and the OCSP reply
 * built fresh on every request and valid for one day. revoked.txt is reread each time, so a test
 * can revoke a serial while the server runs. An OCSP request for a certificate whose issuer is not
 * the folder's CA is answered as revoked, not good. Any failure returns status 500 carrying the
 * exception text.
 */
public class RevocationServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8092;
        X509CertificateHolder ca;
        Object key;
        try (PEMParser parser = new PEMParser(new FileReader(folder.resolve("ca.pem").toFile()))) {
            ca = (X509CertificateHolder) parser.readObject();
        }
        try (PEMParser parser = new PEMParser(new FileReader(folder.resolve("ca.key").toFile()))) {
            key = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        PrivateKey caKey = key instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
                : converter.getPrivateKey((PrivateKeyInfo) key);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
        Path revokedFile = folder.resolve("revoked.txt");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/crl", exchange -> {
            try {
                Date now = new Date();
                X509v2CRLBuilder crl = new X509v2CRLBuilder(ca.getSubject(), now);
                crl.setNextUpdate(new Date(now.getTime() + 86400000L));
                for (BigInteger serial : revoked(revokedFile)) {
                    crl.addCRLEntry(serial, now, CRLReason.keyCompromise);
                }
                answer(exchange, "application/pkix-crl", crl.build(signer).getEncoded());
            } catch (Exception e) {
                answer(exchange, null, e.toString().getBytes());
            }
        });
        server.createContext("/ocsp", exchange -> {
            try {
                OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
                BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
                Set<BigInteger> revoked = revoked(revokedFile);
                Date now = new Date();
                for (Req req : request.getRequestList()) {
                    boolean matches = req.getCertID().matchesIssuer(ca, new JcaDigestCalculatorProviderBuilder().build());
                    CertificateStatus status = matches && !revoked.contains(req.getCertID().getSerialNumber())
                            ? CertificateStatus.GOOD : new RevokedStatus(now, CRLReason.keyCompromise);
                    builder.addResponse(req.getCertID(), status, now, new Date(now.getTime() + 86400000L));
                }
                OCSPResp response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        builder.build(signer, new X509CertificateHolder[] { ca }, now));
                answer(exchange, "application/ocsp-response", response.getEncoded());
            } catch (Exception e) {
                answer(exchange, null, e.toString().getBytes());
            }
        });
        server.start();
        System.out.println("CRL na http://127.0.0.1:" + port + "/crl, OCSP na http://127.0.0.1:" + port + "/ocsp");
    }

    private static Set<BigInteger> revoked(Path file) throws Exception {
        Set<BigInteger> serials = new HashSet<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) {
                    serials.add(new BigInteger(line.trim(), 16));
                }
            }
        }
        return serials;
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(type != null ? 200 : 500, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
