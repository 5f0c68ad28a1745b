/*
 * Signs a PDF with PDFBox and BouncyCastle: a detached CMS signature made with the private key
 * through the key's own provider (Windows store, PKCS#11 token), added as an incremental update.
 * With toIncludeSignature the signature is visible on the given page in the given rectangle, whose
 * y is measured from the top of the page, and shows the image set by setImageFile; otherwise the
 * signature has no appearance on the page.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class BTCreateVisibleSignatureWindowsStore implements SignatureInterface {

    private final PrivateKey privateKey;
    private final Certificate[] certificateChain;
    private File imageFile;

    public BTCreateVisibleSignatureWindowsStore(PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * A file counts as signed when it holds at least one signature dictionary.
     */
    public static boolean isFileAlreadySigned(File file) throws IOException {
        try (PDDocument doc = PDDocument.load(file)) {
            return !doc.getSignatureDictionaries().isEmpty();
        }
    }

    public void signPDF(File inputFile, File outputFile, int page, Rectangle2D rect, String imageId,
            boolean toIncludeSignature, String reason, String location, String contact) throws IOException {
        System.out.println("Signing " + inputFile + " on page " + (page + 1) + " in place of image " + imageId);
        try (PDDocument doc = PDDocument.load(inputFile);
                FileOutputStream fos = new FileOutputStream(outputFile);
                SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(((X509Certificate) certificateChain[0]).getSubjectX500Principal().getName());
            signature.setReason(reason);
            signature.setLocation(location);
            signature.setContactInfo(contact);
            signature.setSignDate(Calendar.getInstance());
            options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 4);

            if (toIncludeSignature) {
                addVisibleSignature(doc, signature, page, rect);
            } else {
                doc.addSignature(signature, this, options);
            }
            doc.saveIncremental(fos);
        }
    }

    /**
     * Builds the signature field and its widget on the page, with the image scaled to the
     * rectangle as the appearance, then registers the signature on that field.
     */
    private void addVisibleSignature(PDDocument doc, PDSignature signature, int pageIndex, Rectangle2D rect) throws IOException {
        PDPage page = doc.getPage(pageIndex);
        PDRectangle cropBox = page.getCropBox();
        PDRectangle area = new PDRectangle((float) rect.getX(),
                (float) (cropBox.getHeight() - rect.getY() - rect.getHeight()),
                (float) rect.getWidth(), (float) rect.getHeight());

        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm == null) {
            acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
        }
        acroForm.setSignaturesExist(true);
        acroForm.setAppendOnly(true);
        acroForm.getCOSObject().setDirect(true);

        PDSignatureField field = new PDSignatureField(acroForm);
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(area);
        widget.setPage(page);
        widget.setPrinted(true);

        PDFormXObject form = new PDFormXObject(doc);
        form.setResources(new PDResources());
        form.setBBox(new PDRectangle(area.getWidth(), area.getHeight()));
        if (imageFile != null) {
            PDImageXObject image = PDImageXObject.createFromFileByContent(imageFile, doc);
            try (PDPageContentStream cs = new PDPageContentStream(doc, new PDAppearanceStream(form.getCOSObject()))) {
                cs.drawImage(image, 0, 0, area.getWidth(), area.getHeight());
            }
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setDirect(true);
        appearance.setNormalAppearance(new PDAppearanceStream(form.getCOSObject()));
        widget.setAppearance(appearance);

        acroForm.getFields().add(field);
        page.getAnnotations().add(widget);
        page.getCOSObject().setNeedToBeUpdated(true);
        doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);

        field.setValue(signature);
        doc.addSignature(signature, this);
        // Without a visual signature template addSignature empties the widget's rectangle and
        // appearance, so they are set again.
        widget.setRectangle(area);
        widget.setAppearance(appearance);
    }

    /**
     * Makes the detached CMS SignedData over the byte ranges; the signing itself runs in the
     * provider that holds the key.
     */
    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            X509Certificate cert = (X509Certificate) certificateChain[0];
            ContentSigner signer = new JcaContentSignerBuilder("SHA256with" + privateKey.getAlgorithm()).build(privateKey);
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
            gen.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
            CMSProcessableByteArray data = new CMSProcessableByteArray(content.readAllBytes());
            return gen.generate(data, false).getEncoded();
        } catch (CMSException | org.bouncycastle.operator.OperatorCreationException | java.security.cert.CertificateEncodingException e) {
            throw new IOException(e);
        }
    }
}
