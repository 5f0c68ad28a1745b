/*
 * Font checks for PDF/A-3b: every font used on a page must be embedded, a CIDSet must name every
 * glyph of the embedded font program, and the widths stored in the font dictionary must match the
 * widths of the font program.
 */
package bt.signer;

import java.io.IOException;
import java.util.BitSet;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

public class BTPdfValidator {

    public BTPdfValidator() {
    }

    /**
     * Prints every page font that is not embedded; Type 3 fonts carry their glyphs in the file and
     * are accepted.
     */
    public static boolean validatePdfA3bFontCompliance(PDDocument doc, String fileName) throws IOException {
        boolean valid = true;
        int pageNumber = 0;
        for (PDPage page : doc.getPages()) {
            pageNumber++;
            PDResources resources = page.getResources();
            if (resources == null) {
                continue;
            }
            for (COSName fontName : resources.getFontNames()) {
                PDFont font = resources.getFont(fontName);
                if (font != null && !(font instanceof PDType3Font) && !font.isEmbedded()) {
                    System.out.println(fileName + ": font " + font.getName() + " on page " + pageNumber + " is not embedded.");
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * A missing CIDSet is allowed; a present one must have a bit for every glyph of the embedded
     * TrueType program.
     */
    public static boolean validateCIDSet(PDType0Font font, PDPage page, StringBuilder log) throws IOException {
        PDCIDFont descendant = font.getDescendantFont();
        PDStream cidSet = descendant.getFontDescriptor() == null ? null : descendant.getFontDescriptor().getCIDSet();
        if (cidSet == null || !(descendant instanceof PDCIDFontType2)) {
            return true;
        }
        BitSet bits = BitSet.valueOf(reverseBits(cidSet.toByteArray()));
        int glyphs = ((PDCIDFontType2) descendant).getTrueTypeFont().getNumberOfGlyphs();
        for (int cid = 0; cid < glyphs; cid++) {
            if (!bits.get(cid)) {
                log.append("CIDSet of ").append(font.getName()).append(" misses CID ").append(cid).append('\n');
                return false;
            }
        }
        return true;
    }

    /**
     * Compares each width given in the W array with the font program's width, allowing one unit.
     */
    public static boolean compareStoredAndProgramWidths(PDType0Font font, StringBuilder log) throws IOException {
        PDCIDFont descendant = font.getDescendantFont();
        if (!(descendant instanceof PDCIDFontType2)) {
            return true;
        }
        int glyphs = ((PDCIDFontType2) descendant).getTrueTypeFont().getNumberOfGlyphs();
        boolean valid = true;
        for (int code = 0; code < glyphs; code++) {
            if (descendant.hasExplicitWidth(code)
                    && Math.abs(descendant.getWidth(code) - descendant.getWidthFromFont(code)) > 1) {
                log.append("Width of code ").append(code).append(" in ").append(font.getName()).append(" differs: ")
                        .append(descendant.getWidth(code)).append(" / ").append(descendant.getWidthFromFont(code)).append('\n');
                valid = false;
            }
        }
        return valid;
    }

    /** CIDSet bytes hold CID 0 in their highest bit; BitSet reads the lowest bit first. */
    private static byte[] reverseBits(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = (byte) (Integer.reverse(bytes[i] & 0xFF) >>> 24);
        }
        return reversed;
    }
}
