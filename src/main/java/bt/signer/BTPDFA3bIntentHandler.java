/*
 * Colour handling for PDF/A-3b: finds whether the pages use DeviceCMYK, installs default colour
 * spaces in the page resources and adds the output intent. Only the sRGB profile that the JDK
 * carries is shipped (resource sRGB.icc); no CMYK profile is shipped, so CMYK documents keep their
 * DeviceCMYK colours and get the sRGB output intent.
 */
package bt.signer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class BTPDFA3bIntentHandler {

    private static final String SRGB_PROFILE = "sRGB.icc";
    private static final String SRGB_NAME = "sRGB IEC61966-2.1";

    /**
     * True when a page content stream sets a CMYK colour (k, K) or a page image is DeviceCMYK.
     */
    public boolean usesDeviceCMYK(PDDocument doc) throws IOException {
        for (PDPage page : doc.getPages()) {
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            for (Object token : parser.getTokens()) {
                if (token instanceof Operator && ("k".equals(((Operator) token).getName()) || "K".equals(((Operator) token).getName()))) {
                    return true;
                }
            }
            PDResources resources = page.getResources();
            if (resources == null) {
                continue;
            }
            for (COSName name : resources.getXObjectNames()) {
                PDXObject xobject = resources.getXObject(name);
                if (xobject instanceof PDImageXObject && ((PDImageXObject) xobject).getColorSpace() instanceof PDDeviceCMYK) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setDefaultCMYKColorSpace(PDDocument doc) {
        System.out.println("No CMYK ICC profile is available; DeviceCMYK colours are left as they are.");
    }

    /**
     * Puts DefaultRGB, an ICC based sRGB colour space, into the resources of every page.
     */
    public void setDefaultRGBColorSpace(PDDocument doc) throws IOException {
        PDICCBased defaultRGB = null;
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            if (resources == null) {
                resources = new PDResources();
                page.setResources(resources);
            }
            if (defaultRGB == null) {
                try (InputStream profile = openProfile()) {
                    PDStream stream = new PDStream(doc, profile, COSName.FLATE_DECODE);
                    stream.getCOSObject().setInt(COSName.N, 3);
                    COSArray array = new COSArray();
                    array.add(COSName.ICCBASED);
                    array.add(stream);
                    defaultRGB = new PDICCBased(array);
                }
            }
            resources.put(COSName.DEFAULT_RGB, defaultRGB);
        }
    }

    /**
     * Adds the sRGB output intent unless the document already has one.
     */
    public void setOutputIntent(PDDocument doc, boolean isCMYK) throws IOException {
        if (!doc.getDocumentCatalog().getOutputIntents().isEmpty()) {
            return;
        }
        if (isCMYK) {
            System.out.println("No CMYK ICC profile is available; using the sRGB output intent.");
        }
        try (InputStream profile = openProfile()) {
            PDOutputIntent intent = new PDOutputIntent(doc, profile);
            intent.setInfo(SRGB_NAME);
            intent.setOutputCondition(SRGB_NAME);
            intent.setOutputConditionIdentifier(SRGB_NAME);
            intent.setRegistryName("http://www.color.org");
            doc.getDocumentCatalog().addOutputIntent(intent);
        }
    }

    /**
     * Returns "CMYK" when an output intent carries a four-component profile, otherwise "RGB". Only
     * the catalog is read, so it may be called while a page content stream is open for writing.
     */
    public static String determinePrimaryColorSpaceAsRGB(PDDocument doc) {
        for (PDOutputIntent intent : doc.getDocumentCatalog().getOutputIntents()) {
            if (intent.getDestOutputIntent() != null && intent.getDestOutputIntent().getInt(COSName.N) == 4) {
                return "CMYK";
            }
        }
        return "RGB";
    }

    private InputStream openProfile() throws IOException {
        InputStream profile = BTPDFA3bIntentHandler.class.getResourceAsStream(SRGB_PROFILE);
        if (profile == null) {
            throw new IOException("Resource not found: " + SRGB_PROFILE);
        }
        return profile;
    }
}
