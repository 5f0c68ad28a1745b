/*
 * Shortens over-long PDF strings, text field values and the string operands of page content
 * streams in a loaded PDFBox document, cutting each to a byte limit in place. Several independent
 * entry points cover different scopes: every indirect object, the structures reached from the
 * catalog and pages, text-markup annotations, AcroForm text fields, or page content streams. The
 * content-stream routines share checkAndTruncateCOSStream, and the recursive walkers descend
 * dictionaries and arrays, rewriting COSString values through setValue. Changes land only in the
 * document model, so they persist only when the caller saves. The limit is 32767 bytes, also as
 * MAX_STRING_SIZE.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

public class BTPDFA3bLongStringHandler {
	
	/**
	 * The byte limit of every string that the methods here shorten.
	 */
	public static final int MAX_STRING_SIZE = 32767; // Maximum allowed string size

    /**
     * Keeps the first MAX_STRING_SIZE raw bytes without regard to character boundaries; for a
     * 40000-byte string the first 32767 bytes remain, while a string of exactly 32767 bytes is
     * left as is.
     */
    public static void truncateCOSStringIfNecessary(COSString cosString) {
        byte[] bytes = cosString.getBytes();
        if (bytes.length > MAX_STRING_SIZE) {
            byte[] truncatedBytes = new byte[MAX_STRING_SIZE];
            System.arraycopy(bytes, 0, truncatedBytes, 0, MAX_STRING_SIZE);
            cosString.setValue(truncatedBytes);
        }
    }
    
    
    public static void checkAndTruncateContentStreams(PDPage page) throws IOException {
        // getDictionaryObject resolves an indirect reference, so a Contents entry stored as a
        // reference reaches the branches below.
        COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);

        if (contents instanceof COSStream) {
            checkAndTruncateCOSStream((COSStream) contents);
        } else if (contents instanceof COSArray) {
            COSArray contentArray = (COSArray) contents;
            for (int i = 0; i < contentArray.size(); i++) {
                // getObject dereferences indirect array entries, so streams the array refers to by
                // reference are still handled.
                COSBase item = contentArray.getObject(i);
                if (item instanceof COSStream) {
                    checkAndTruncateCOSStream((COSStream) item);
                }
            }
        }
    }
    
    
    /**
     * Each entry in the document's object pool is dereferenced with getObject, so every indirect
     * object is checked directly; direct values nested inside it are reached through
     * checkAndTruncateCOSBase.
     */
    public static void checkAndTruncateAllStrings(PDDocument doc) throws IOException {
        for (COSObject cosObject : doc.getDocument().getObjects()) {
            COSBase base = cosObject.getObject();
            checkAndTruncateCOSBase(base);
        }
    }

    /**
     * Recursively checks and truncates strings in a COSBase object.
     *
     * @param base The COSBase object to check.
     */
    public static void checkAndTruncateCOSBase(COSBase base) {
        // Strings longer than 32767 bytes keep their first 32767 raw bytes; a 32768-byte string
        // becomes 32767 bytes, and a 32767-byte string is unchanged.
        if (base instanceof COSString) {
            COSString cosString = (COSString) base;
            byte[] bytes = cosString.getBytes();
            if (bytes.length > MAX_STRING_SIZE) {
                byte[] truncatedBytes = Arrays.copyOf(bytes, MAX_STRING_SIZE);
                cosString.setValue(truncatedBytes);
            }
        } else if (base instanceof COSDictionary) {
            // No visited set is needed because only direct values are descended, and direct values
            // cannot form a cycle.
            COSDictionary dict = (COSDictionary) base;
            for (COSName key : dict.keySet()) {
                // getItem returns entries unresolved, so an indirect value arrives as a COSObject
                // and falls through every branch; checkAndTruncateAllStrings covers such objects
                // when it reaches them in the object pool.
                COSBase value = dict.getItem(key);
                checkAndTruncateCOSBase(value);
            }
        } else if (base instanceof COSArray) {
            for (COSBase item : (COSArray) base) {
                checkAndTruncateCOSBase(item);
            }
        } else if (base instanceof COSStream) {
            COSStream stream = (COSStream) base;
            checkAndTruncateCOSBase(stream.getCOSObject());
        }
        // Other types do not need processing
    }

    
    /**
     * Every route shares one visited set, so a dictionary reached both from the catalog and from a
     * page, for example, is processed once. Because the walker reads entries with getItem and does
     * not follow references, each route covers only the direct values of the dictionary handed to
     * it.
     */
    public static void checkAndTruncateDocumentStrings(PDDocument doc) throws IOException {
        // Create a set to keep track of visited objects to prevent infinite recursion
        Set<COSBase> visitedObjects = new HashSet<>();

        // Traverse the document catalog
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        COSDictionary catalogDict = catalog.getCOSObject();
        checkAndTruncateAllCOSStrings(catalogDict, visitedObjects);

        // Traverse each page
        for (PDPage page : doc.getPages()) {
            // Page dictionary
            COSDictionary pageDict = page.getCOSObject();
            checkAndTruncateAllCOSStrings(pageDict, visitedObjects);

            // Page content streams
            COSBase contents = page.getCOSObject().getItem(COSName.CONTENTS);
            // contents may be a stream, an array, a reference or null; a null is recorded in the
            // set and ignored, and a stream is walked as a dictionary, so its dictionary entries
            // are checked but not its data.
            checkAndTruncateAllCOSStrings(contents, visitedObjects);

            // Annotations (including form fields)
            for (PDAnnotation annotation : page.getAnnotations()) {
                COSDictionary annotationDict = annotation.getCOSObject();
                checkAndTruncateAllCOSStrings(annotationDict, visitedObjects);
            }

            // Resources (fonts, images, XObjects)
            PDResources resources = page.getResources();
            if (resources != null) {
                COSDictionary resourcesDict = resources.getCOSObject();
                checkAndTruncateAllCOSStrings(resourcesDict, visitedObjects);
            }
        }

        // AcroForm (form fields)
        PDAcroForm acroForm = catalog.getAcroForm();
        if (acroForm != null) {
            COSDictionary acroFormDict = acroForm.getCOSObject();
            checkAndTruncateAllCOSStrings(acroFormDict, visitedObjects);

            // getFieldTree yields every field of the form, children included; each one's
            // dictionary is walked in the same way as the pages.
            for (PDField field : acroForm.getFieldTree()) {
                COSDictionary fieldDict = field.getCOSObject();
                checkAndTruncateAllCOSStrings(fieldDict, visitedObjects);
            }
        }

        // Optional Content Properties (Layers)
        PDOptionalContentProperties ocProperties = catalog.getOCProperties();
        if (ocProperties != null) {
            COSDictionary ocDict = ocProperties.getCOSObject();
            checkAndTruncateAllCOSStrings(ocDict, visitedObjects);
        }
    }
    
    
    /**
     * Only text-markup annotations are examined, and only their Contents entry, which
     * getDictionaryObject resolves. The first 32767 raw bytes are kept, whatever the string's
     * encoding.
     */
    public static void checkAndTruncateAnnotations(PDDocument doc) throws IOException {

        for (PDPage page : doc.getPages()) {
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (annotation instanceof PDAnnotationTextMarkup) {
                    PDAnnotationTextMarkup textMarkup = (PDAnnotationTextMarkup) annotation;
                    COSString contents = (COSString) textMarkup.getCOSObject().getDictionaryObject(COSName.CONTENTS);

                    if (contents != null && contents.getBytes().length > MAX_STRING_SIZE) {
                        contents.setValue(Arrays.copyOf(contents.getBytes(), MAX_STRING_SIZE));
                    }
                }
            }
        }
    }
    
    /**
     * Depth-first walk used by checkAndTruncateDocumentStrings. The visited check comes before any
     * work, so a value reached twice is handled only once. The value is added before descending,
     * so a structure that contains itself stops on the second visit.
     */
    public static void checkAndTruncateAllCOSStrings(COSBase cosBase, Set<COSBase> visited) {
        if (visited.contains(cosBase)) {
            return; // Prevent infinite loops
        }
        visited.add(cosBase);

        if (cosBase instanceof COSString) {
            COSString cosString = (COSString) cosBase;
            byte[] bytes = cosString.getBytes();
            if (bytes.length > MAX_STRING_SIZE) {
                // The first 32767 raw bytes are kept, whatever the string's encoding.
                cosString.setValue(Arrays.copyOf(bytes, MAX_STRING_SIZE));
            }
        } else if (cosBase instanceof COSArray) {
            COSArray cosArray = (COSArray) cosBase;
            for (int i = 0; i < cosArray.size(); i++) {
                checkAndTruncateAllCOSStrings(cosArray.get(i), visited);
            }
        } else if (cosBase instanceof COSDictionary) {
            COSDictionary cosDict = (COSDictionary) cosBase;
            for (COSName key : cosDict.keySet()) {
                checkAndTruncateAllCOSStrings(cosDict.getItem(key), visited);
            }
        }
    }
    
    /**
     * Works on decoded field values rather than raw COSStrings: each text field value is measured
     * in UTF-8 bytes and, when it is longer than 32767 bytes, reset through the field's setValue.
     * Other field types are skipped. A missing form or an empty field list is reported on standard
     * output and ends the method without changes.
     */
    public static void checkAndTruncateFormFields(PDDocument doc) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDAcroForm acroForm = catalog.getAcroForm();

        if (acroForm == null) {
            System.out.println("No AcroForm found in the document.");
            return;
        }

        List<PDField> fields = acroForm.getFields();
        if (fields == null || fields.isEmpty()) {
            System.out.println("No fields found in the AcroForm.");
            return;
        }

        // The field tree holds the children of parent fields too
        for (PDField field : acroForm.getFieldTree()) {
            if (field instanceof PDTextField) {
                PDTextField textField = (PDTextField) field;
                String fieldValue = textField.getValue();

                if (fieldValue != null) {
                    byte[] bytes = fieldValue.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > MAX_STRING_SIZE) {
                        // For example, 20000 two-byte characters take 40000 bytes; the first 32767
                        // bytes hold 16383 whole characters plus one lone lead byte, which decodes
                        // to a replacement character.
                        String truncatedValue = new String(bytes, 0, MAX_STRING_SIZE, StandardCharsets.UTF_8);
                        textField.setValue(truncatedValue); // Update the field with truncated value
                    }
                }
            }
        }
    }
    
    /**
     * Applies the page overload to every page.
     */
    public static void checkAndTruncateContentStreams(PDDocument doc) throws IOException {
        for (PDPage page : doc.getPages()) {
            checkAndTruncateContentStreams(page);
        }
    }

    /**
     * createInputStream yields the stream's decoded data, which is parsed into operands and
     * operators. The 32767-byte limit applies to each string operand, not to the stream, so the
     * drawing instructions stay whole. The stream is rewritten only when a string operand is over
     * the limit; other streams are left untouched.
     */
    public static void checkAndTruncateCOSStream(COSStream stream) throws IOException {
        // Read all bytes from the stream
        try (InputStream inputStream = stream.createInputStream()) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byte[] contentBytes = byteArrayOutputStream.toByteArray();
            // The raw bytes are parsed, so text in any encoding and inline image data are kept.
            PDFStreamParser parser = new PDFStreamParser(contentBytes);
            parser.parse();
            List<Object> tokens = parser.getTokens();

            // Check if a string operand exceeds the maximum allowed size
            boolean overlong = false;
            for (Object token : tokens) {
                if (token instanceof COSString && ((COSString) token).getBytes().length > MAX_STRING_SIZE) {
                    truncateCOSStringIfNecessary((COSString) token);
                    overlong = true;
                }
            }
            if (overlong) {
                // Write the content with the truncated strings back to the stream
                try (OutputStream outputStream = stream.createOutputStream()) {
                    new ContentStreamWriter(outputStream).writeTokens(tokens);
                }
            }
        }
    }

}
