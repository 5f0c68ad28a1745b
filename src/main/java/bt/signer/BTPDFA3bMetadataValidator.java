/*
 * Opens a PDF from a path, checks it against a few PDF/A-3b related rules and, when correction is
 * enabled, repairs it and writes it back over the same file. validateAndCorrect fixes the order of
 * steps: load, clamp out-of-range numbers in page content, parse or rebuild the XMP metadata, drop
 * the Dublin Core schema, then ensure a PDF/A identification schema. The document, the parsed XMP
 * model and the correction flag are fields set by earlier steps and read by later ones, so the
 * private steps only work in that sequence. Findings go to standard output or standard error, and
 * inspectMatrices also returns whether any value was out of range.
 */
package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

public class BTPDFA3bMetadataValidator {

    /**
     * Source path, reused as the destination when saving.
     */
    private String filePath;
    /**
     * Set by loadDocument; every later step reads it.
     */
    private PDDocument document;
    /**
     * Parsed or newly created XMP model; it stays null until validateXMPMetadata parses
     * successfully or createDefaultXMPMetadata runs.
     */
    private XMPMetadata xmpMetadata;
    private PDDocumentInformation docInfo;
    /**
     * Set at the start of validateAndCorrect, before any step, because inspectMatrices and the
     * metadata steps branch on it.
     */
    private boolean correctionEnabled;

    // Constructor accepting the file path
    public BTPDFA3bMetadataValidator(String filePath) {
        this.filePath = filePath;
    }

    // Main method to perform validation and correction
    public void validateAndCorrect(boolean enableCorrection) throws IOException, BadFieldValueException {
        // Must be assigned before inspectMatrices, which clamps and rewrites content only when the
        // flag is true.
        this.correctionEnabled = enableCorrection;

        // Everything after this depends on document being set here.
        loadDocument();
        inspectMatrices(this.document);

        // Validate and correct XMP Metadata
        validateXMPMetadata();

        // Remove Dublin Core schema if present
        removeDublinCoreSchema();

        // Validate and correct mandatory fields
        validateMandatoryFields();

        // If correction is enabled, save the updated document
        if (correctionEnabled) {
            // Overwrites the input file. Without correction nothing is saved, so in-memory changes
            // such as the Dublin Core removal are dropped when the document closes.
            saveDocument();
        }

        // Close the document
        closeDocument();

        
    }
    
    /**
     * Parses each page's content stream into tokens and checks every number operand against a
     * magnitude of 32767. With correction on, an out-of-range number becomes 32767 or -32767 by
     * sign (50000 becomes 32767, -40000 becomes -32767). The token list is then written into a new
     * stream that replaces the page's contents, whether or not anything changed. Returns true once
     * any out-of-range number is seen on any page.
     */
    public boolean inspectMatrices(PDDocument document) throws IOException {
        boolean foundOutOfRange = false;

        for (PDPage page : document.getPages()) {
        	
        	// indexOf gives a zero-based index here, while the later messages add one.
        	System.out.println("Processing page: " + document.getPages().indexOf(page));
            // Parse the page content stream into tokens
            PDFStreamParser parser = new PDFStreamParser(page);
            // parse fills the token list with operands followed by their operator, in stream
            // order.
            parser.parse();
            List<Object> tokens = parser.getTokens();

            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                
                if (token instanceof COSNumber) {
                    COSNumber number = (COSNumber) token;
                    float numberValue = number.floatValue();
                    if (Math.abs(numberValue) > 32767) {
                        System.out.println("Out-of-range number found: " + numberValue + " on page " + (document.getPages().indexOf(page) + 1));
                        foundOutOfRange = true;

                        // Correct the number
                        if (correctionEnabled) {
                            // Reached only when the magnitude exceeds 32767, so a value that is
                            // not above 32767 must be below -32767.
                            float correctedValue = (numberValue > 32767) ? 32767 : -32767;
                            tokens.set(i, new COSFloat(correctedValue));
                            System.out.println("Corrected to: " + correctedValue);
                        }
                    }
                }
                
                // Check if the token is a matrix operator (cm)
                if (token instanceof Operator) {
                    Operator operator = (Operator) token;
                    // For cm the six operands precede the operator, at indices i-6 to i-1, and are
                    // read as numbers.
                    if ("cm".equals(operator.getName())) {
                        // The matrix is defined by the previous 6 tokens
                        COSNumber a = (COSNumber) tokens.get(i - 6);
                        COSNumber b = (COSNumber) tokens.get(i - 5);
                        COSNumber c = (COSNumber) tokens.get(i - 4);
                        COSNumber d = (COSNumber) tokens.get(i - 3);
                        COSNumber e = (COSNumber) tokens.get(i - 2);
                        COSNumber f = (COSNumber) tokens.get(i - 1);

                        float aVal = a.floatValue();
                        float bVal = b.floatValue();
                        float cVal = c.floatValue();
                        float dVal = d.floatValue();
                        float eVal = e.floatValue();
                        float fVal = f.floatValue();

                        // Check if any value is out of range
                        if (Math.abs(aVal) > 32767 || Math.abs(bVal) > 32767 ||
                            Math.abs(cVal) > 32767 || Math.abs(dVal) > 32767 ||
                            Math.abs(eVal) > 32767 || Math.abs(fVal) > 32767) {

                            System.out.println("Out-of-range matrix found:");
                            System.out.println("Matrix: [" + aVal + ", " + bVal + ", " + cVal + ", " + dVal + ", " + eVal + ", " + fVal + "]");
                            System.out.println("Page number: " + (document.getPages().indexOf(page) + 1));

                            foundOutOfRange = true;

                            // Correct the matrix values by clamping them within the range
                            if (correctionEnabled) {
                                // An operand is clamped by sign only when its magnitude exceeds
                                // 32767; operands in range keep their value.
                                aVal = (Math.abs(aVal) > 32767) ? (aVal > 0 ? 32767 : -32767) : aVal;
                                bVal = (Math.abs(bVal) > 32767) ? (bVal > 0 ? 32767 : -32767) : bVal;
                                cVal = (Math.abs(cVal) > 32767) ? (cVal > 0 ? 32767 : -32767) : cVal;
                                dVal = (Math.abs(dVal) > 32767) ? (dVal > 0 ? 32767 : -32767) : dVal;
                                eVal = (Math.abs(eVal) > 32767) ? (eVal > 0 ? 32767 : -32767) : eVal;
                                fVal = (Math.abs(fVal) > 32767) ? (fVal > 0 ? 32767 : -32767) : fVal;

                                tokens.set(i - 6, new COSFloat(aVal));
                                tokens.set(i - 5, new COSFloat(bVal));
                                tokens.set(i - 4, new COSFloat(cVal));
                                tokens.set(i - 3, new COSFloat(dVal));
                                tokens.set(i - 2, new COSFloat(eVal));
                                tokens.set(i - 1, new COSFloat(fVal));

                                System.out.println("Corrected matrix: [" + aVal + ", " + bVal + ", " + cVal + ", " + dVal + ", " + eVal + ", " + fVal + "]");
                            }
                        }
                    }
                }
            }

            // Write the corrected content stream back to the page
            if (correctionEnabled) {
                // A new stream tied to the document receives the serialized tokens; setContents
                // then replaces whatever Contents the page had, whether a single stream or an
                // array.
                PDStream updatedStream = new PDStream(document);
                try (OutputStream out = updatedStream.createOutputStream()) {
                    ContentStreamWriter writer = new ContentStreamWriter(out);
                    writer.writeTokens(tokens);
                }

                // Set the updated content stream to the page
                page.setContents(updatedStream);
            }
        }

        return foundOutOfRange; // Indicate if any out-of-range values were found
    }

    /**
     * Loads from the stored path with PDDocument.load and keeps the information dictionary.
     */
    private void loadDocument() throws IOException {
        File file = new File(filePath);
        document = PDDocument.load(file);
        docInfo = document.getDocumentInformation();
    }
    
    
    /**
     * A metadata stream that is missing, or that fails to read or parse, is reported; with
     * correction on, default metadata replaces it. On success xmpMetadata holds the parsed model
     * for the later steps.
     */
    private void validateXMPMetadata() throws IOException {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();

        if (metadata == null) {
            reportError("XMP metadata is missing.");
            if (correctionEnabled) {
                createDefaultXMPMetadata();
            }
        } else {
            // The raw bytes are read in full before parsing, and any exception, including a parse
            // error, lands in the catch below.
            try (InputStream stream = metadata.createInputStream()) {
                byte[] xmpBytes = readAllBytes(stream);
                ByteArrayInputStream bais = new ByteArrayInputStream(xmpBytes);
                DomXmpParser xmpParser = new DomXmpParser();
                xmpMetadata = xmpParser.parse(bais);
            } catch (Exception e) {
                reportError("Malformed XMP metadata: " + e.getMessage());
                if (correctionEnabled) {
                    createDefaultXMPMetadata();
                }
            }
        }
    }

    /**
     * Runs whatever the correction flag is. The modified model is serialized into the catalog's
     * metadata stream, but that change reaches the file only if saveDocument runs.
     */
    private void removeDublinCoreSchema() throws IOException {
        if (xmpMetadata != null) {
            DublinCoreSchema dcSchema = xmpMetadata.getDublinCoreSchema();
            if (dcSchema != null) {
                xmpMetadata.removeSchema(dcSchema);
                reportInfo("Dublin Core schema has been removed.");
                // Save the modified XMP metadata
                serializeXMPMetadata();
            }
        }
    }

    /**
     * Creates an empty XMP model only when none exists, attaches a fresh, empty metadata stream to
     * the catalog, and then writes the model into it.
     */
    private void createDefaultXMPMetadata() throws IOException {
        if (xmpMetadata == null) {
            xmpMetadata = XMPMetadata.createXMPMetadata();
        }

        // Update the metadata in the document catalog
        PDMetadata metadata = new PDMetadata(document);
        // The catalog must hold the new stream before serializing, because serializeXMPMetadata
        // looks the stream up through the catalog.
        document.getDocumentCatalog().setMetadata(metadata);

        // Serialize the default XMP metadata
        serializeXMPMetadata();

        reportCorrection("Created default XMP metadata.");
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Writes xmpMetadata into the stream currently attached to the catalog, replacing its
     * contents. The true argument asks the serializer to wrap the packet in xpacket processing
     * instructions. A transformer failure is reported rather than thrown.
     */
    private void serializeXMPMetadata() throws IOException {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        try (OutputStream os = metadata.createOutputStream()) {
            XmpSerializer serializer = new XmpSerializer();
            serializer.serialize(xmpMetadata, os, true);
        } catch (TransformerException e) {
            reportError("Failed to serialize XMP metadata: " + e.getMessage());
        }
    }

    /**
     * Only the PDF/A identification schema is checked. When it is absent and correction is on, a
     * new schema declaring part 3 and conformance B is added and the model is serialized again. It
     * reads xmpMetadata, so it must run after validateXMPMetadata.
     */
    private void validateMandatoryFields() throws IOException, BadFieldValueException {
        // Validate PDF/A Identification Schema
    	// Without correction a missing or malformed metadata stream leaves xmpMetadata null
    	PDFAIdentificationSchema idSchema = xmpMetadata == null ? null : xmpMetadata.getPDFIdentificationSchema();
        if (idSchema == null) {
            reportError("PDF/A Identification Schema is missing.");
            if (correctionEnabled) {
                idSchema = xmpMetadata.createAndAddPFAIdentificationSchema();
                idSchema.setPart(3);
                idSchema.setConformance("B");
                // Save the modified XMP metadata
                serializeXMPMetadata();
                reportCorrection("Set default PDF/A Identification Schema.");
            }
        }
    }

    /**
     * Saves over the file the document was loaded from.
     */
    private void saveDocument() throws IOException {
        // Overwrite the original file
        document.save(filePath);
        reportInfo("Document saved as: " + filePath);
    }

    /**
     * The null check covers a call made before loadDocument has set the field.
     */
    private void closeDocument() throws IOException {
        if (document != null) {
            document.close();
        }
    }

    /**
     * Errors go to standard error; corrections and info messages go to standard output.
     */
    private void reportError(String message) {
        System.err.println("Validation Error: " + message);
    }

    private void reportCorrection(String message) {
        System.out.println("Correction Applied: " + message);
    }

    private void reportInfo(String message) {
        System.out.println("Info: " + message);
    }

    /**
     * Runs the validator with correction on over two relative paths in turn, and each run
     * overwrites its own file. An exception in the first run is printed and does not stop the
     * second.
     */
    public static void main(String[] args) {
        // Path to your PDF file
        String pdfFilePath = "output_rez.pdf";

        // Create an instance of the validator
        BTPDFA3bMetadataValidator validator = new BTPDFA3bMetadataValidator(pdfFilePath);

        // Perform validation and correction
        try {
            validator.validateAndCorrect(true); // Set to false if you don't want to apply corrections
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadFieldValueException e) {
            e.printStackTrace();
        }


    	 // Path to your PDF file
        String pdfFilePath1 = "input_rez.pdf";

        // Create an instance of the validator
        BTPDFA3bMetadataValidator validator1 = new BTPDFA3bMetadataValidator(pdfFilePath1);

        // Perform validation and correction
        try {
            validator1.validateAndCorrect(true); // Set to false if you don't want to apply corrections
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadFieldValueException e) {
            e.printStackTrace();
        }
    }
}
