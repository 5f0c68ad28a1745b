/*
 * Maps font names to TrueType files bundled on the classpath and hands out streams for them. A
 * static table is filled once when the class loads. Right after that, every path in it is probed
 * once, and missing ones are reported on standard error; the table itself is left unchanged.
 * Instances hold no state of their own, so every caller of getReplacementFontStream reads the same
 * shared table.
 */
package bt.signer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BTFontResourceManager {

    /**
     * Keys are exact and case-sensitive, so a name written with a space and the same name written
     * with a hyphen are different keys. Several keys share one path. Paths begin with '/', so they
     * resolve from the classpath root rather than from this class's package.
     */
    private static final Map<String, String> FONT_MAPPINGS = new HashMap<>();

    // Initialize font mappings with available free font resources
    static {
        // Liberation fonts (metric compatible with Arial, Helvetica, Times, Courier)
        FONT_MAPPINGS.put("Arial", "/fonts/LiberationSans-Regular.ttf");
        FONT_MAPPINGS.put("Helvetica", "/fonts/LiberationSans-Regular.ttf");
        FONT_MAPPINGS.put("Arial-Bold", "/fonts/LiberationSans-Bold.ttf");
        FONT_MAPPINGS.put("Helvetica-Bold", "/fonts/LiberationSans-Bold.ttf");
        FONT_MAPPINGS.put("Arial-Italic", "/fonts/LiberationSans-Italic.ttf");
        FONT_MAPPINGS.put("Helvetica-Oblique", "/fonts/LiberationSans-Italic.ttf");
        FONT_MAPPINGS.put("Arial-BoldItalic", "/fonts/LiberationSans-BoldItalic.ttf");
        FONT_MAPPINGS.put("Helvetica-BoldOblique", "/fonts/LiberationSans-BoldItalic.ttf");

        FONT_MAPPINGS.put("Times-Roman", "/fonts/LiberationSerif-Regular.ttf");
        FONT_MAPPINGS.put("Times-Bold", "/fonts/LiberationSerif-Bold.ttf");
        FONT_MAPPINGS.put("Times-Italic", "/fonts/LiberationSerif-Italic.ttf");
        FONT_MAPPINGS.put("Times-BoldItalic", "/fonts/LiberationSerif-BoldItalic.ttf");

        FONT_MAPPINGS.put("Courier", "/fonts/LiberationMono-Regular.ttf");
        FONT_MAPPINGS.put("Courier-Bold", "/fonts/LiberationMono-Bold.ttf");
        FONT_MAPPINGS.put("Courier-Oblique", "/fonts/LiberationMono-Italic.ttf");
        FONT_MAPPINGS.put("Courier-BoldOblique", "/fonts/LiberationMono-BoldItalic.ttf");

        // Roboto fonts: map all weight/style variants
        FONT_MAPPINGS.put("Roboto-Black", "/fonts/Roboto-Black.ttf");
        FONT_MAPPINGS.put("Roboto-BlackItalic", "/fonts/Roboto-BlackItalic.ttf");
        FONT_MAPPINGS.put("Roboto-Bold", "/fonts/Roboto-Bold.ttf");
        FONT_MAPPINGS.put("Roboto-BoldItalic", "/fonts/Roboto-BoldItalic.ttf");
        FONT_MAPPINGS.put("Roboto-Italic", "/fonts/Roboto-Italic.ttf");
        FONT_MAPPINGS.put("Roboto-Light", "/fonts/Roboto-Light.ttf");
        FONT_MAPPINGS.put("Roboto-LightItalic", "/fonts/Roboto-LightItalic.ttf");
        FONT_MAPPINGS.put("Roboto-Medium", "/fonts/Roboto-Medium.ttf");
        FONT_MAPPINGS.put("Roboto-MediumItalic", "/fonts/Roboto-MediumItalic.ttf");
        FONT_MAPPINGS.put("Roboto-Regular", "/fonts/Roboto-Regular.ttf");
        FONT_MAPPINGS.put("Roboto-Thin", "/fonts/Roboto-Thin.ttf");
        FONT_MAPPINGS.put("Roboto-ThinItalic", "/fonts/Roboto-ThinItalic.ttf");

        // Map common Windows/Calibri font names to available Roboto where reasonable
        FONT_MAPPINGS.put("Arial Narrow", "/fonts/Roboto-Light.ttf"); 
        FONT_MAPPINGS.put("Arial Narrow Bold", "/fonts/Roboto-Bold.ttf"); 
        FONT_MAPPINGS.put("Calibri", "/fonts/Roboto-Regular.ttf");
        FONT_MAPPINGS.put("Calibri Bold", "/fonts/Roboto-Bold.ttf");
        FONT_MAPPINGS.put("Calibri Light", "/fonts/Roboto-Light.ttf"); // No Calibri Light, map to Roboto-Light

        // Noto Sans Symbols for symbol/math characters
        FONT_MAPPINGS.put("Symbol", "/fonts/NotoSansSymbols-Regular.ttf");


        // Log missing font resources
        checkFontResources();
    }

    /**
     * Opens each mapped resource only to see whether it exists, then closes it at once. A missing
     * path is logged with its key but keeps its entry, so later lookups for that key still fail
     * and return null. Because the static initializer calls this, the check runs once per class
     * loading, before any instance exists.
     */
    private static void checkFontResources() {
        for (Map.Entry<String, String> entry : FONT_MAPPINGS.entrySet()) {
            String fontName = entry.getKey();
            String fontResourcePath = entry.getValue();
            InputStream fontStream = BTFontResourceManager.class.getResourceAsStream(fontResourcePath);
            if (fontStream == null) {
                System.err.println("Font resource not found for " + fontName + ": " + fontResourcePath);
            } else {
                try {
                    fontStream.close(); // Close the stream after checking
                } catch (Exception e) {
                    System.err.println("Failed to close font resource stream for " + fontName);
                }
            }
        }
    }

    /**
     * Retrieves an InputStream for the replacement font.
     *
     * @param fontName The name of the original font.
     * @return InputStream of the replacement font, or null if not found.
     */
    public InputStream getReplacementFontStream(String fontName) {
        // The name is used exactly as given, with no case folding or removal of a subset prefix. A
        // null name makes HashMap return null, which leads to the "no replacement" branch.
        String fontResourcePath = FONT_MAPPINGS.get(fontName);
        if (fontResourcePath != null) {
            // Each call opens a fresh stream that the caller owns and must close; two names that
            // share one path get two independent streams.
            InputStream fontStream = getClass().getResourceAsStream(fontResourcePath);
            if (fontStream != null) {
                return fontStream;
            } else {
                System.err.println("Font resource not found: " + fontResourcePath);
            }
        } else {
            // Unmapped names are reported on standard output and missing resources on standard
            // error; both end in the null return below.
            System.out.println("No replacement font available for " + fontName);
        }

        return null;
    }
}
