/*
 * Adds an RFC 3161 document timestamp (ETSI.RFC3161) to a signed PDF as an incremental update.
 * The token is requested over HTTP(S) from the TSA at the given URL, with basic authentication
 * when a user name is given.
 */
package bt.signer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public class BTEmbedTimeStamp implements SignatureInterface {

    /**
     * Used for each request made in sign; the URL is checked in embedTimeStamp before the file is
     * opened.
     */
    private final String tsaUrl;
    /**
     * Null or empty means no Authorization header is sent.
     */
    private final String tsaUser;
    /**
     * Null is sent as an empty password; for example, user "u" with no password encodes "u:".
     */
    private final String tsaPass;

    public BTEmbedTimeStamp(String tsaUrl, String tsaUser, String tsaPass) {
        this.tsaUrl = tsaUrl;
        this.tsaUser = tsaUser;
        this.tsaPass = tsaPass;
    }

    public void embedTimeStamp(File inputFile, File outputFile) throws IOException, URISyntaxException {
        // Parsed only to fail early with URISyntaxException, before the output file is created.
        new URI(tsaUrl);
        try (PDDocument doc = PDDocument.load(inputFile);
                FileOutputStream fos = new FileOutputStream(outputFile)) {
            PDSignature signature = new PDSignature();
            signature.setType(org.apache.pdfbox.cos.COSName.DOC_TIME_STAMP);
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(org.apache.pdfbox.cos.COSName.getPDFName("ETSI.RFC3161"));
            // PDFBox calls sign back during saveIncremental with the byte ranges of the file,
            // excluding the Contents placeholder.
            doc.addSignature(signature, this);
            doc.saveIncremental(fos);
        }
        System.out.println("Timestamp embedded: " + outputFile);
    }

    /**
     * Returns the DER time-stamp token over the SHA-256 digest of the signed byte ranges.
     */
    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.readAllBytes());
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the TSA to put its own certificate into the token, so a later step that reads
            // certificates from the CMS can find it.
            generator.setCertReq(true);
            // A random, possibly negative long. validate checks that the TSA echoes it back, which
            // ties the response to this request.
            BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());
            TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, digest, nonce);

            HttpURLConnection connection = (HttpURLConnection) new URI(tsaUrl).toURL().openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            if (tsaUser != null && !tsaUser.isEmpty()) {
                String credentials = tsaUser + ":" + (tsaPass == null ? "" : tsaPass);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            // Any status other than 200 ends the signing before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("TSA " + tsaUrl + " answered HTTP " + connection.getResponseCode());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in.readAllBytes());
            }
            // Throws TSPException, wrapped below, when the response's imprint or nonce does not
            // match the request.
            response.validate(request);
            // A rejected request comes back without a token, and its status text is passed on in
            // the exception.
            if (response.getTimeStampToken() == null) {
                throw new IOException("TSA " + tsaUrl + " refused the request: " + response.getStatusString());
            }
            return response.getTimeStampToken().getEncoded();
        } catch (NoSuchAlgorithmException | TSPException | URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
