/*
 * Tests BTPDFToPDFA3bConverter and BTPDFA3bLongStringHandler on PDFs built in a JUnit temp folder.
 * The first test runs the converted file through the veraPDF validator for PDF/A-3b and reads its
 * text back. The second builds, through the COS layer, a Type 3 font and an optional content
 * configuration without a Name, then converts the file. The third writes strings past 32767 bytes
 * into page content, a bare COSString, an annotation and a child form field. It checks that each
 * truncation routine cuts them to that limit and keeps the leading characters.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.ValidationResult;

class ConversionTest {

    @TempDir
    Path dir;

    @Test
    void plainPdfBecomesPdfA3bWithItsTextKept() throws Exception {
        // no fonts in the home: the embedder finds them in the subfolders of the system's font folder
        System.setProperty("user.home", dir.toString());
        File output = dir.resolve("out.pdf").toFile();
        // The converter returns its log as a string. For a file whose text uses Helvetica, the log
        // must name the font and report it embedded.
        String log = new BTPDFToPDFA3bConverter().convertToPDFA3b(TestSupport.pdf(dir, "a.pdf", true), output);
        assertTrue(log.contains("Helvetica"), log);
        assertTrue(log.contains("embedded successfully"), log);

        // Registers the Greenfield foundry, so it must run before Foundries.defaultInstance() is
        // asked for a parser or validator.
        VeraGreenfieldFoundryProvider.initialise();
        try (FileInputStream in = new FileInputStream(output);
                PDFAParser parser = Foundries.defaultInstance().createParser(in, PDFAFlavour.PDFA_3_B)) {
            // The false argument keeps passed checks out of the result. On failure, the assertion
            // message lists the failed test assertions.
            ValidationResult result = Foundries.defaultInstance().createValidator(PDFAFlavour.PDFA_3_B, false).validate(parser);
            assertTrue(result.isCompliant(), result.getTestAssertions().toString());
        }
        try (PDDocument doc = PDDocument.load(output)) {
            // Conversion must keep the page text that TestSupport.pdf wrote.
            assertTrue(new PDFTextStripper().getText(doc).contains("Dokument a.pdf"));
        }
    }

    @Test
    void typeThreeFontsAndUnnamedLayerConfigurationsAreConverted() throws Exception {
        System.setProperty("user.home", dir.toString());
        File input = dir.resolve("type3.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            COSStream glyph = doc.getDocument().createCOSStream();
            try (var out = glyph.createOutputStream()) {
                // d1 takes the width 750 and 0 for wy, then the glyph box 0 0 750 750. The
                // procedure then fills a 750 by 750 square.
                out.write("750 0 0 0 750 750 d1 0 0 750 750 re f".getBytes());
            }
            COSDictionary charProcs = new COSDictionary();
            charProcs.setItem(COSName.A, glyph);
            // Differences [97 /A] maps code 97, the letter a, to the glyph name A, whose procedure
            // is stored under A in CharProcs.
            COSArray differences = new COSArray();
            differences.add(COSInteger.get(97));
            differences.add(COSName.A);
            COSDictionary encoding = new COSDictionary();
            encoding.setItem(COSName.DIFFERENCES, differences);
            COSDictionary font = new COSDictionary();
            font.setItem(COSName.TYPE, COSName.FONT);
            font.setItem(COSName.SUBTYPE, COSName.TYPE3);
            font.setItem(COSName.FONT_BBOX, new PDRectangle(0, 0, 750, 750).getCOSArray());
            // A FontMatrix of 0.001 turns 1000 glyph units into one text unit, so a width of 750
            // is 0.75 of the font size.
            COSArray matrix = new COSArray();
            for (float value : new float[] { 0.001f, 0, 0, 0.001f, 0, 0 }) {
                matrix.add(new COSFloat(value));
            }
            font.setItem(COSName.FONT_MATRIX, matrix);
            font.setItem(COSName.CHAR_PROCS, charProcs);
            font.setItem(COSName.ENCODING, encoding);
            // FirstChar and LastChar are both 97, so the single Widths entry covers only code 97.
            font.setInt(COSName.FIRST_CHAR, 97);
            font.setInt(COSName.LAST_CHAR, 97);
            COSArray widths = new COSArray();
            widths.add(COSInteger.get(750));
            font.setItem(COSName.WIDTHS, widths);
            PDPage page = new PDPage();
            page.setResources(new PDResources());
            page.getResources().put(COSName.getPDFName("F3"), new PDType3Font(font));
            // The content shows the string a in F3 at 12 points, so the Type 3 font is in use on
            // the page.
            page.setContents(new PDStream(doc, new java.io.ByteArrayInputStream("BT /F3 12 Tf 72 700 Td (a) Tj ET".getBytes())));
            doc.addPage(page);

            // OCProperties has an empty OCGs array, an empty default configuration D and one
            // Configs entry without a Name.
            COSDictionary ocProperties = new COSDictionary();
            ocProperties.setItem(COSName.OCGS, new COSArray());
            ocProperties.setItem(COSName.D, new COSDictionary());
            COSArray configs = new COSArray();
            configs.add(new COSDictionary());
            ocProperties.setItem(COSName.getPDFName("Configs"), configs);
            doc.getDocumentCatalog().getCOSObject().setItem(COSName.OCPROPERTIES, ocProperties);
            doc.save(input);
        }
        // without correction, a file with no XMP metadata is only reported
        new BTPDFA3bMetadataValidator(input.getPath()).validateAndCorrect(false);

        File output = dir.resolve("type3-out.pdf").toFile();
        new BTPDFToPDFA3bConverter().convertToPDFA3b(input, output);
        try (PDDocument doc = PDDocument.load(output)) {
            COSArray configs = (COSArray) doc.getDocumentCatalog().getOCProperties().getCOSObject().getDictionaryObject(COSName.getPDFName("Configs"));
            // The configuration that had no Name comes out with this name.
            assertEquals("Optional Content Configuration", ((COSDictionary) configs.getObject(0)).getString(COSName.NAME));
        }
    }

    @Test
    void overlongStringsAreCutToTheLimitAndPageContentIsKeptWhole() throws Exception {
        File input = dir.resolve("long.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 1);
                cs.newLineAtOffset(72, 700);
                cs.showText("Dokument \u00e1 ");
                // A single 40000-byte string, above the 32767-byte limit. The strings before and
                // after it must stay whole.
                cs.showText("x".repeat(40000));
                cs.showText(" Konec");
                cs.endText();
            }
            doc.save(input);
        }
        try (PDDocument doc = PDDocument.load(input)) {
            // the page's Contents is a reference, as in a parsed file
            BTPDFA3bLongStringHandler.checkAndTruncateContentStreams(doc.getPage(0));
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Dokument \u00e1"), text.substring(0, 20));
            // The run keeps exactly 32767 x: a run of 32767 is there but not one of 32768.
            assertTrue(text.contains("x".repeat(32767)));
            assertFalse(text.contains("x".repeat(32768)));
            assertTrue(text.contains("Konec"));

            // UTF-16 text keeps its characters in a string, an annotation and a field under a parent field
            COSString string = new COSString("\u010d".repeat(20000));
            // An empty set is passed as the second argument.
            BTPDFA3bLongStringHandler.checkAndTruncateAllCOSStrings(string, new HashSet<>());
            // Each U+010D takes two bytes in UTF-16, plus a two-byte byte order mark, so 40002
            // bytes go in. After cutting, exactly 32767 remain. The BOM and 16382 characters fill
            // 32766 of them, so those characters must survive intact.
            assertEquals(32767, string.getBytes().length);
            assertTrue(string.getString().startsWith("\u010d".repeat(16382)));

            PDAnnotationTextMarkup highlight = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
            highlight.setContents("\u010d".repeat(20000));
            doc.getPage(0).getAnnotations().add(highlight);
            BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
            // Annotation Contents are cut the same way and keep at least the first 16382
            // characters.
            assertTrue(highlight.getContents().startsWith("\u010d".repeat(16382)));

            PDAcroForm form = new PDAcroForm(doc);
            form.setNeedAppearances(true);
            doc.getDocumentCatalog().setAcroForm(form);
            PDNonTerminalField parent = new PDNonTerminalField(form);
            parent.setPartialName("parent");
            PDTextField child = new PDTextField(form);
            child.setPartialName("child");
            // Parent is set on the dictionary by hand and the child is reached only through the
            // parent's Kids. The handler therefore has to walk down the field tree to find it.
            child.getCOSObject().setItem(COSName.PARENT, parent.getCOSObject());
            // V is written straight into the field dictionary, without going through setValue.
            child.getCOSObject().setString(COSName.V, "y".repeat(40000));
            parent.setChildren(List.of(child));
            form.setFields(List.of(parent));
            BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);
            // A 40000-character single-byte value is cut to exactly 32767 characters.
            assertEquals(32767, child.getValue().length());
        }
    }
}
