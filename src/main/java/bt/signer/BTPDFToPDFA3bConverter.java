/*
 * Converts an existing PDF into a PDF/A-3b candidate by applying a fixed sequence of in-memory
 * repairs, then saving and post-correcting the result. convertToPDFA3b loads the document once and
 * runs it through font analysis, annotation filtering, font embedding and image interpolation
 * removal. It then applies metadata, an empty AcroForm, string truncation, colour space and output
 * intent setup, and optional-content naming before saving. The private helpers each walk one part
 * of the document: page annotations, page and nested resources, or the optional content
 * dictionaries and every OCG object. The font-embedding log of the latest conversion is kept in a
 * field for getFontEmbeddingLog.
 */
package bt.signer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.xmpbox.type.BadFieldValueException;

public class BTPDFToPDFA3bConverter {

    /**
     * Set by each convertToPDFA3b call after font embedding; null until a conversion reaches that
     * step, and overwritten by the next call.
     */
    private String embeddFontLog;

    public String getFontEmbeddingLog()
    {
        return embeddFontLog;
    }

    /**
     * Returns the font analysis text followed by the embedding log; if any step throws, the
     * exception propagates and no log is returned.
     */
    public String convertToPDFA3b(File inputFile, File outputFile) throws Exception {

        String log = null;
        // Using try-with-resources to ensure the document is closed
        try (PDDocument doc = PDDocument.load(inputFile)) {

            // Analyze the fonts before fixing anything
            BTPdfFontAnalyzer btfontanalyzer = new BTPdfFontAnalyzer();
            // Runs before any change so the report describes the fonts as they were in the input.
            String fontAnalysis = btfontanalyzer.analyzeFonts(doc);


            // Process annotations to remove non-Link annotations and sanitize Link annotations
            processAnnotations(doc);

            // Checks all the fonts recursively
            BTPDFA3bFontEmbedder fontembedder = new BTPDFA3bFontEmbedder();
            fontembedder.detectAndEmbedFonts(doc);
            // Captured right after embedding so getFontEmbeddingLog reflects this document even if
            // a later step throws.
            embeddFontLog = fontembedder.getLog();


            // Disable interpolation for all images
            disableImageInterpolation(doc);


            // Set PDF/A-3b metadata
            BTPDFA3bMetadataHandler metadataHandler = new BTPDFA3bMetadataHandler();
            metadataHandler.setPDFA3bMetadata(doc);

            // Ensure the document has an AcroForm
            ensureAcroFormExists(doc);

            // Handle overlong strings
            BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);
            BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
            BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);


            // Handle OutputIntent and color profiles
            BTPDFA3bIntentHandler intenthandler = new BTPDFA3bIntentHandler();

            // The DeviceCMYK check picks the branch: true installs a default CMYK colour space and
            // false a default RGB one, and the same flag is handed to setOutputIntent in both
            // branches.
            boolean isCMYK = intenthandler.usesDeviceCMYK(doc);
            if (isCMYK) {
                intenthandler.setDefaultCMYKColorSpace(doc);
                intenthandler.setOutputIntent(doc, isCMYK);
            }
            else
            {
                intenthandler.setDefaultRGBColorSpace(doc);
                intenthandler.setOutputIntent(doc, isCMYK);
            }

            // Ensure that the OCProperties dictionary has a Name field
            ensureOptionalContentHasName(doc);

            // Final validation checks to ensure PDF/A-3b compliance
            boolean valid = BTPdfValidator.validatePdfA3bFontCompliance(doc, outputFile.getName());
            // A failed font check is only printed; the file is still saved and the method still
            // returns normally.
            if (!valid) {
                System.out.println(outputFile.getName() + " marked as non valid in BTPdfValidator");
            }

            // Save the document
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                // Saving must come first because the metadata validator below opens the file by
                // its path, not the in-memory document.
                doc.save(fos);
            }

            // Perform final validation and correction
            BTPDFA3bMetadataValidator validator = new BTPDFA3bMetadataValidator(outputFile.getAbsolutePath());
            // IO and bad-field errors from the post-save correction are printed and swallowed, so
            // the saved file remains and the method still returns its log.
            try {
                validator.validateAndCorrect(true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (BadFieldValueException b) {
                b.printStackTrace();
            }


            // Close the document
            doc.close();

            // For now return both
            log = fontAnalysis + embeddFontLog;
            System.out.println("PDF saved as PDF/A-3b compliant file: " + outputFile.getAbsolutePath());

        }
        return log;
    }


    /**
     * Ensures that the document has an AcroForm. If a form is required in future, it will be available.
     *
     * @param doc The PDDocument to check.
     */
    private void ensureAcroFormExists(PDDocument doc) {
        // An existing form is left untouched; otherwise an empty AcroForm is created and attached
        // to the catalog.
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm == null) {
            acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
        }
    }

    /**
     * Visits every XObject and pattern in one resources dictionary, recursing into form XObjects
     * and tiling patterns because each carries its own resources that can hold further images.
     */
    private void disableImageInterpolationInResources(PDResources resources) throws IOException {
        // Iterate through all XObjects (images or forms) in the resources
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);

            // Images get Interpolate set to false directly in their dictionary, whether or not the
            // key was present.
            if (xObject instanceof PDImageXObject) {
                PDImageXObject image = (PDImageXObject) xObject;

                // Set the Interpolate key to false to comply with PDF/A standards
                image.getCOSObject().setBoolean(COSName.INTERPOLATE, false);

            } else if (xObject instanceof PDFormXObject) {
                PDFormXObject form = (PDFormXObject) xObject;

                // Recursively process nested resources in Form XObjects
                PDResources formResources = form.getResources();
                // Forms without their own resources have nothing to recurse into.
                if (formResources != null) {
                    disableImageInterpolationInResources(formResources);
                }

            } else if (xObject instanceof PDXObject) {
                // Report any other types of XObjects
                System.out.println("Encountered unknown PDXObject type: " + xObject.getClass().getName());
            }
        }

        // Process all patterns in the resources
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            // Tiling patterns carry content with resources and are walked; shading patterns have
            // no resources to visit and are only printed.
            if (pattern instanceof PDTilingPattern) {
                PDTilingPattern tilingPattern = (PDTilingPattern) pattern;

                // Recursively process resources within tiling patterns
                PDResources patternResources = tilingPattern.getResources();
                if (patternResources != null) {
                    disableImageInterpolationInResources(patternResources);
                }
            } else if (pattern instanceof PDShadingPattern) {
                // Shading patterns are only reported
                System.out.println("Encountered a PDShadingPattern");
            }
        }
    }


    /**
     * Disables interpolation for all images in the document.
     *
     * @param doc The PDDocument to process.
     * @throws IOException If reading resources fails.
     */
    private void disableImageInterpolation(PDDocument doc) throws IOException {
        // Only resources reachable from each page's resources dictionary are covered; a page
        // without resources is skipped.
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                disableImageInterpolationInResources(resources);
            }
        }
    }

    /**
     * Ensures that the OCProperties dictionary has a Name field.
     *
     * @param doc The PDDocument to process.
     * @throws IOException If reading or writing OCProperties fails.
     */
    private void ensureOptionalContentHasName(PDDocument doc) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDOptionalContentProperties ocProperties = catalog.getOCProperties();
        // Documents without optional content skip straight to the OCG scan below.
        if (ocProperties != null) {
            COSDictionary ocPropertiesDict = ocProperties.getCOSObject();
            // The D entry is cast to COSDictionary; a value of another type would throw
            // ClassCastException.
            COSDictionary defaultConfigDict = (COSDictionary) ocPropertiesDict.getDictionaryObject(COSName.D);
            if (defaultConfigDict != null) {
                // A Name that is absent or empty is replaced, so a D dictionary without Name gets
                // Default Configuration, while an existing non-empty name is kept.
                if (!defaultConfigDict.containsKey(COSName.NAME) || defaultConfigDict.getString(COSName.NAME).isEmpty()) {
                    defaultConfigDict.setString(COSName.NAME, "Default Configuration");
                }
            }
            // Additionally, handle the alternate configurations in the "Configs" array
            COSArray configsArray = (COSArray) ocPropertiesDict.getDictionaryObject(COSName.getPDFName("Configs"));
            // The array under the Configs key is walked: non-dictionary elements are skipped, and
            // each dictionary without a non-empty Name gets Optional Content Configuration.
            if (configsArray != null) {
                for (COSBase configBase : configsArray) {
                    // A configuration stored as an indirect object is resolved first
                    if (configBase instanceof COSObject) {
                        configBase = ((COSObject) configBase).getObject();
                    }
                    if (configBase instanceof COSDictionary) {
                        COSDictionary configDict = (COSDictionary) configBase;
                        if (!configDict.containsKey(COSName.NAME) || configDict.getString(COSName.NAME).isEmpty()) {
                            configDict.setString(COSName.NAME, "Optional Content Configuration");
                        }
                    }
                }
            }
        }

        // Additionally, ensure all OCGs have a Name field
        COSDocument cosDoc = doc.getDocument();
        // Every object in the COS document is scanned, not just those listed in OCProperties; a
        // dictionary whose Type is OCG and whose Name is missing or empty receives Optional
        // Content Group.
        for (COSObject cosObject : cosDoc.getObjects()) {
            COSBase baseObject = cosObject.getObject();
            if (baseObject instanceof COSDictionary) {
                COSDictionary dict = (COSDictionary) baseObject;
                COSName type = dict.getCOSName(COSName.TYPE);
                if (COSName.OCG.equals(type)) {
                    if (!dict.containsKey(COSName.NAME) || dict.getString(COSName.NAME).isEmpty()) {
                        dict.setString(COSName.NAME, "Optional Content Group");
                    }
                }
            }
        }
    }

    /**
     * Processes annotations in the document to ensure PDF/A-3b compliance.
     * Removes all annotations that are not PDAnnotationLink and sanitizes PDAnnotationLink annotations.
     *
     * @param doc The PDDocument to process.
     * @throws IOException If reading or writing annotations fails.
     */
    private void processAnnotations(PDDocument doc) throws IOException {
        // For each page, link annotations are kept and altered, while every other annotation type,
        // form widgets included, is dropped through the iterator.
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annotations = page.getAnnotations();
            Iterator<PDAnnotation> iterator = annotations.iterator();
            while (iterator.hasNext()) {
                PDAnnotation annotation = iterator.next();
                if (annotation instanceof PDAnnotationLink) {
                    // The link's action is cleared, its Print flag set, and Hidden, Invisible and
                    // NoView cleared, so each kept link is printed and shown but has no action.
                    PDAnnotationLink link = (PDAnnotationLink) annotation;

                    // Remove the link's action
                    link.setAction(null);

                    // Ensure the Link annotation has no unwanted flags
                    annotation.setPrinted(true);
                    annotation.setHidden(false);
                    annotation.setInvisible(false);
                    annotation.setNoView(false);

                } else {
                    // Remove non-Link annotations to comply with PDF/A-3b
                    iterator.remove();
                }
            }
            // The filtered list is written back as the page's annotation array, so the removals
            // made through the iterator reach the saved page.
            page.setAnnotations(annotations);
        }
    }
}
