/*
 * Makes a signed and timestamped PDF PAdES-LT: a DSS dictionary is added as an incremental update
 * with the certificates of every signature and timestamp in the file (and their issuers, as far as
 * the CMS data carries them) and the revocation data for each of them, the OCSP response from the
 * address in the certificate's AIA and the CRL from its distribution point.
 */
package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class BTAddValidationInformationLT {

    /**
     * Works in three passes: gathers the certificates of every signature dictionary, then for each
     * certificate looks up its issuer among them and downloads OCSP and CRL data, then attaches
     * the DSS to the catalog and saves incrementally. Any download or parse failure ends the
     * method before the save.
     */
    public void validateSignature(File inputFile, File outputFile) throws IOException {
        try (PDDocument doc = PDDocument.load(inputFile);
                FileOutputStream fos = new FileOutputStream(outputFile)) {
            // Keyed by serial number and issuer DN, so a certificate shared by several signatures
            // is kept once, and insertion order sets the order of the Certs array.
            Map<String, X509Certificate> certificates = new LinkedHashMap<>();
            for (PDSignature signature : doc.getSignatureDictionaries()) {
                // getContents reads the signature value at the offsets given by the byte range, so
                // each signature gets a freshly opened stream that starts at byte zero.
                try (InputStream in = new FileInputStream(inputFile)) {
                    collectCertificates(new CMSSignedData(new ByteArrayInputStream(signature.getContents(in))), certificates);
                }
            }

            COSArray certs = new COSArray();
            COSArray ocsps = new COSArray();
            COSArray crls = new COSArray();
            for (X509Certificate cert : certificates.values()) {
                certs.add(stream(doc, cert.getEncoded()));
                X509Certificate issuer = findIssuer(cert, certificates);
                // A self-signed certificate verifies against its own key and is returned as its
                // own issuer, so roots are skipped. A certificate whose issuer is not among the
                // collected ones is also skipped; both still go into Certs.
                if (issuer == null || issuer == cert) {
                    continue;
                }
                byte[] ocsp = fetchOcsp(cert, issuer);
                if (ocsp != null) {
                    ocsps.add(stream(doc, ocsp));
                }
                for (String crlUrl : crlUrls(cert)) {
                    // Each CRL is fetched with a plain GET; an IOException from any download
                    // propagates and nothing is written.
                    crls.add(stream(doc, httpRequest(crlUrl, null, null)));
                }
            }

            COSDictionary dss = new COSDictionary();
            dss.setItem(COSName.getPDFName("Certs"), certs);
            dss.setItem(COSName.getPDFName("OCSPs"), ocsps);
            dss.setItem(COSName.getPDFName("CRLs"), crls);
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            catalog.getCOSObject().setItem(COSName.getPDFName("DSS"), dss);
            // saveIncremental writes only objects flagged for update, so without this flag the new
            // DSS entry would not reach the output.
            catalog.getCOSObject().setNeedToBeUpdated(true);
            doc.saveIncremental(fos);
            System.out.println("Validation information added: " + certs.size() + " certificates, "
                    + ocsps.size() + " OCSP responses, " + crls.size() + " CRLs");
        } catch (IOException e) {
            // IOExceptions pass through unchanged; checked exceptions such as CMS parsing or
            // certificate encoding errors are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Takes the certificates carried in the CMS, including those of an embedded timestamp. */
    private void collectCertificates(CMSSignedData cms, Map<String, X509Certificate> certificates) throws Exception {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        // A null selector matches every certificate in the CMS store.
        for (X509CertificateHolder holder : cms.getCertificates().getMatches(null)) {
            X509Certificate cert = converter.getCertificate(holder);
            // putIfAbsent keeps the first copy seen. For example, two signatures that carry the
            // same three-certificate chain leave three entries.
            certificates.putIfAbsent(cert.getSerialNumber() + "|" + cert.getIssuerX500Principal(), cert);
        }
    }

    private X509Certificate findIssuer(X509Certificate cert, Map<String, X509Certificate> certificates) {
        for (X509Certificate candidate : certificates.values()) {
            // A matching subject DN alone is not proof. The signature check below confirms it, and
            // a candidate that fails is passed over.
            if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception e) {
                    // not this issuer
                }
            }
        }
        return null;
    }

    private byte[] fetchOcsp(X509Certificate cert, X509Certificate issuer) throws Exception {
        // The JDK returns the extension wrapped in a DER OCTET STRING, which is unwrapped before
        // the AIA is parsed.
        byte[] aiaValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaValue == null) {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(aiaValue).getOctets()));
        for (AccessDescription description : aia.getAccessDescriptions()) {
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                    && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                String url = ASN1IA5String.getInstance(description.getAccessLocation().getName()).getString();
                // The request identifies the certificate by SHA-1 hashes of the issuer's name and
                // key plus the serial number.
                CertificateID id = new CertificateID(
                        new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                        new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
                byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
                OCSPResp response = new OCSPResp(httpRequest(url, request, "application/ocsp-request"));
                // SUCCESSFUL is the responder's processing status, not the certificate's
                // revocation status. The first successful answer is returned, and any other status
                // moves on to the next OCSP URL.
                if (response.getStatus() == OCSPResp.SUCCESSFUL) {
                    return response.getEncoded();
                }
            }
        }
        return null;
    }

    private List<String> crlUrls(X509Certificate cert) throws IOException {
        List<String> urls = new ArrayList<>();
        byte[] value = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (value == null) {
            return urls;
        }
        CRLDistPoint points = CRLDistPoint.getInstance(
                ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets()));
        for (DistributionPoint point : points.getDistributionPoints()) {
            DistributionPointName name = point.getDistributionPoint();
            // Only fullName distribution points are read; nameRelativeToCRLIssuer entries are
            // skipped.
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName general : org.bouncycastle.asn1.x509.GeneralNames.getInstance(name.getName()).getNames()) {
                    if (general.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        urls.add(ASN1IA5String.getInstance(general.getName()).getString());
                    }
                }
            }
        }
        return urls;
    }

    /** GET when body is null, otherwise POST of body with the given content type. */
    private byte[] httpRequest(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // HttpURLConnection throws an IOException here for error statuses; otherwise the whole
        // body is read into memory.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private COSStream stream(PDDocument doc, byte[] data) throws IOException {
        COSStream stream = doc.getDocument().createCOSStream();
        // The bytes are stored Flate-compressed with the matching filter entry, so readers get the
        // original DER back.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(data);
        }
        return stream;
    }
}
