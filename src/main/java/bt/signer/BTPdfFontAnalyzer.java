/*
 * Describes the fonts of every page before the conversion changes anything: name, type, and
 * whether the font program is embedded.
 */
package bt.signer;

import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class BTPdfFontAnalyzer {

    public String analyzeFonts(PDDocument doc) throws IOException {
        StringBuilder report = new StringBuilder("Font analysis:" + System.lineSeparator());
        // Page numbers are one-based. A page with no resources is skipped but still counted.
        int pageNumber = 0;
        for (PDPage page : doc.getPages()) {
            pageNumber++;
            PDResources resources = page.getResources();
            if (resources == null) {
                continue;
            }
            // Only fonts named directly in the page resources are listed; fonts used only inside
            // form XObjects or annotations do not appear.
            for (COSName fontName : resources.getFontNames()) {
                PDFont font = resources.getFont(fontName);
                if (font == null) {
                    continue;
                }
                report.append("Page ").append(pageNumber).append(": ").append(font.getName())
                        .append(" (").append(font.getSubType()).append(") embedded: ")
                        .append(font.isEmbedded()).append(System.lineSeparator());
            }
        }
        // Printed and also returned, so the caller can keep the text.
        System.out.print(report);
        return report.toString();
    }
}
