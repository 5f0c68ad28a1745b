/*
 * Writes the XMP metadata of a PDF/A-3b file: the PDF/A identification (part 3, conformance B),
 * Dublin Core, Adobe PDF and XMP basic schemas filled from the document information dictionary.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;

public class BTPDFA3bMetadataHandler {

    public void setPDFA3bMetadata(PDDocument doc) throws IOException, BadFieldValueException, TransformerException {
        PDDocumentInformation info = doc.getDocumentInformation();
        Calendar now = Calendar.getInstance();
        // An existing creation date is kept, while the modification date is set to the current
        // time on every call.
        if (info.getCreationDate() == null) {
            info.setCreationDate(now);
        }
        info.setModificationDate(now);

        XMPMetadata xmp = XMPMetadata.createXMPMetadata();

        // Part 3 with conformance B marks the file as claiming PDF/A-3b.
        PDFAIdentificationSchema pdfaid = xmp.createAndAddPFAIdentificationSchema();
        pdfaid.setPart(3);
        pdfaid.setConformance("B");

        DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
        if (info.getTitle() != null) {
            dc.setTitle(info.getTitle());
        }
        if (info.getAuthor() != null) {
            dc.addCreator(info.getAuthor());
        }
        if (info.getSubject() != null) {
            // Added with no language tag given.
            dc.addDescription(null, info.getSubject());
        }

        AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
        if (info.getProducer() != null) {
            pdf.setProducer(info.getProducer());
        }
        if (info.getKeywords() != null) {
            pdf.setKeywords(info.getKeywords());
        }

        XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
        if (info.getCreator() != null) {
            basic.setCreatorTool(info.getCreator());
        }
        // The XMP dates are copied from the Info dictionary after it is updated, so both carry the
        // same values, as PDF/A requires.
        basic.setCreateDate(info.getCreationDate());
        basic.setModifyDate(info.getModificationDate());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The true flag writes the xpacket wrapper around the XMP.
        new XmpSerializer().serialize(xmp, baos, true);
        PDMetadata metadata = new PDMetadata(doc);
        metadata.importXMPMetadata(baos.toByteArray());
        // Replaces any metadata stream the catalog already had.
        doc.getDocumentCatalog().setMetadata(metadata);
    }
}
