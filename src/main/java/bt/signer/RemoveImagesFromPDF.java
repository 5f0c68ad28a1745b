/*
 * Removes one drawn image from one page of a PDF with PDFBox, or covers an area with a white box
 * when no image matches. removeImageById loads the file, finds the 1-based page, and runs an
 * ImageRemovalEngine over its content stream tokens. The engine copies every operator with its
 * operands into a new token list, leaving out the Do that draws an image XObject whose generated
 * identifier equals the requested one. The new tokens replace the page content; otherwise
 * addWhiteBox paints over the given rectangle. The static imageCounter is shared by both classes:
 * it is reset per call and numbers image draws in stream order, and it is part of the identifier.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class RemoveImagesFromPDF {
	/**
	 * Reset to zero at the start of each removeImageById call and incremented for each image drawn
	 * by a Do operator, so its value in an identifier is the draw order on the page. Being static,
	 * it is shared by all calls.
	 */
	static int imageCounter = 0;  // Static counter to track images
    /**
     * Runs a removal on page 1 with fixed file names and a null fallback rectangle.
     */
    public static void main(String[] args) throws IOException {
        String inputPdf = "input.pdf";
        String outputPdf = "output_without_image.pdf";
        String imageIdToRemove = "Page1_Size(322x322)_BitsPerComponent(8)_ImageCounter(1)";

        removeImageById(new File(inputPdf), new File(outputPdf), 1, imageIdToRemove, new Rectangle2D.Float());
    }

    /**
     * Removes an image from the specified page of a PDF based on the specified image identifier.
     */
    public static void removeImageById(File inputPdf, File outputPdf, int pageWithImage, String imageIdToRemove, Rectangle2D imageRect) throws IOException {
        System.out.println("Starting image removal process...");
        System.out.println("Input PDF: " + inputPdf);
        System.out.println("Output PDF: " + outputPdf);
        System.out.println("Image ID to remove: " + imageIdToRemove);

        // Loads the whole document; it is saved to outputPdf and closed at the end, whether or not
        // anything changed.
        PDDocument document = PDDocument.load(inputPdf);
        System.out.println("PDF document loaded successfully.");

		// Resetting here makes counter values in identifiers start at 1 for each run.
		imageCounter = 0;

        int pageIndex = 0;
        // pageIndex is 1-based, so pageWithImage 1 means the first page; a number past the last
        // page leaves the document unchanged.
        for (PDPage page : document.getPages()) {
            pageIndex++;
            if (pageIndex != pageWithImage) {
                continue;
            }

            System.out.println("\nProcessing page " + pageIndex);

            // Process the page using ImageRemovalEngine
            ImageRemovalEngine engine = new ImageRemovalEngine(page, pageIndex, imageIdToRemove);
            // Must run before isImageFound and getUpdatedContentStream, which read the state it
            // builds.
            engine.processPage(document);

            // When no identifier matched, the page content is left as it was and a white rectangle
            // is painted over imageRect instead.
            if (!engine.isImageFound()) {
                System.out.println("Image not found on page " + pageIndex);

				// cover the image area with a white box instead
				addWhiteBox(document, page, imageRect);

                continue;
            }

            // Update the page content with the filtered content stream
            byte[] newContentBytes = engine.getUpdatedContentStream();
            // The rebuilt tokens become a single Flate-compressed stream that replaces all of the
            // page's existing content streams.
            PDStream newContents = new PDStream(document, new ByteArrayInputStream(newContentBytes), COSName.FLATE_DECODE);
            page.setContents(newContents);
            System.out.println("Image removed successfully from the PDF.");
            // Only one page can match, so the loop stops once the content has been replaced.
            break;

        }

        // Save the modified PDF
        document.save(outputPdf);
        document.close();
		System.out.println("\nPDF saved successfully as " + outputPdf);
    }


	/**
	 * Adds a white box to the PDF page with the dimensions of the image removed.
	 */
	private static void addWhiteBox(PDDocument document, PDPage page, Rectangle2D imageRect) throws IOException {
		System.out.println("Creating a white box with the following properties:");
		System.out.println("X: " + imageRect.getX());
		System.out.println("Y: " + imageRect.getY());
		System.out.println("Width: " + imageRect.getWidth());
		System.out.println("Height: " + imageRect.getHeight());

		// convert the top-based Y of the rectangle to PDF coordinates
		PDRectangle pageSize = page.getCropBox();
		// The rectangle's Y is measured from the top, PDF's from the bottom. Example: crop box
		// height 842, y 100, height 50 gives 842 - 100 - 50 = 692.
		float adjustedY = (float) (pageSize.getHeight() - imageRect.getY() - imageRect.getHeight());

		// Appends to the existing content with compression; the last argument makes PDFBox wrap
		// earlier content in save/restore so the box is drawn in default page coordinates.
		PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true,
				true);


		contentStream.saveGraphicsState();

		// Determine which color space exists in the PDF (RGB or CMYK)
		PDColor color;
		// The colour space follows the helper's answer: RGB when it reports "RGB", CMYK in every
		// other case.
		if ("RGB".equals(BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(document))) {

			System.out.println("Using RGB color space");
			// RGB is used
			 PDColorSpace rgbColorSpace = PDDeviceRGB.INSTANCE;

			 // Set the color to white [R, G, B] = [1.0, 1.0, 1.0] for RGB color space
			color = new PDColor(new float[] { 1.0f, 1.0f, 1.0f }, rgbColorSpace);
		}
		else {
			System.out.println("Using CMYK color space");
			// CMYK is used
			PDColorSpace cmykColorSpace = PDDeviceCMYK.INSTANCE;

           // Set the color to white for CMYK color space
            color = new PDColor(new float[] {0.0f, 0.0f, 0.0f, 0.0f}, cmykColorSpace);

		}
	

		// RGB white is (1, 1, 1) and CMYK white is (0, 0, 0, 0), meaning no ink at all.
		contentStream.setNonStrokingColor(color);

		// Draw the white box
		contentStream.addRect((float) imageRect.getX(), adjustedY, (float) imageRect.getWidth(), (float) imageRect.getHeight());
	
		// Fills rather than strokes, so only the non-stroking colour set above is used.
		contentStream.fill();
		// Restore the graphics state to unset the white color
		contentStream.restoreGraphicsState();
		contentStream.close();
	}

    /**
     * Parses one page's content stream into tokens and builds a filtered copy without the matching
     * image draw; each instance serves one page and one identifier.
     */
    private static class ImageRemovalEngine {
        private int pageNumber;
        private String imageIdToRemove;
        private boolean imageFound = false;
		/**
		 * tokens holds the parsed original stream; newTokens is the filtered result written back
		 * by getUpdatedContentStream.
		 */
		private List<Object> tokens;
		private PDPage page;
        private List<Object> newTokens;

        public ImageRemovalEngine(PDPage page, int pageNumber, String imageIdToRemove) {
			this.page = page;
            this.pageNumber = pageNumber;
            this.imageIdToRemove = imageIdToRemove;
        }

        /**
         * Parses every content stream of the page into operands and operators, then filters them
         * into newTokens.
         */
        public void processPage(PDDocument document) throws IOException {
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            tokens = parser.getTokens();
            processTokens(tokens);
        }

		private List<Object> parseTokens(COSStream cosStream) throws IOException {
            PDFStreamParser parser = new PDFStreamParser(cosStream);
            parser.parse();
            return parser.getTokens();
        }

        /**
         * Operands collect until an operator arrives; the operator is then copied into newTokens
         * after its operands, except for the matching image Do, which is dropped with its
         * operands.
         */
        private void processTokens(List<Object> tokens) throws IOException {
            newTokens = new ArrayList<>();
            Stack<GraphicsState> gsStack = new Stack<>();
            GraphicsState gs = new GraphicsState();
            List<Object> operands = new ArrayList<>();

            // Tokens are visited in stream order, which is also the order images are counted in.
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);
                if (token instanceof COSBase) {
                    // It's an operand
                    operands.add(token);
                } else if (token instanceof Operator) {
                    // It's an operator
                    Operator op = (Operator) token;
                    String opName = op.getName();

                    // The last six operands form the matrix concatenated onto the tracked current
                    // transformation matrix; the operands and operator are still copied so the
                    // page is unchanged.
                    if ("cm".equals(opName)) {
                        // Concatenate matrix to current transformation matrix
                        if (operands.size() >= 6) {
                            float a = getFloat(operands.get(operands.size() - 6));
                            float b = getFloat(operands.get(operands.size() - 5));
                            float c = getFloat(operands.get(operands.size() - 4));
                            float d = getFloat(operands.get(operands.size() - 3));
                            float e = getFloat(operands.get(operands.size() - 2));
                            float f = getFloat(operands.get(operands.size() - 1));
                            Matrix matrix = new Matrix(a, b, c, d, e, f);
                            gs.ctm = gs.ctm.multiply(matrix);
                        } else {
                            System.out.println("Not enough operands for 'cm' operator");
                        }
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    } else if ("q".equals(opName)) {
                        // Save graphics state
                        gsStack.push(new GraphicsState(gs));
                        // A copy of the state is pushed so that later cm operators do not change
                        // the saved state.
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    } else if ("Q".equals(opName)) {
                        // Restore graphics state
                        if (!gsStack.isEmpty()) {
                            // Q restores the state saved by the matching q; with an empty stack
                            // the current state is kept.
                            gs = gsStack.pop();
                        } else {
                            System.out.println("Graphics state stack underflow");
                        }
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    } else if ("Do".equals(opName)) {
                        if (!operands.isEmpty()) {
                            // The last operand is the name of the XObject, looked up in this
                            // page's resources.
                            COSName objectName = (COSName) operands.get(operands.size() - 1);
                            PDXObject xobject = page.getResources().getXObject(objectName);
                            // Only image XObjects are counted and compared; form XObjects are
                            // copied as they are, and images drawn inside them are not examined.
                            if (xobject instanceof PDImageXObject) {
                                PDImageXObject image = (PDImageXObject) xobject;

                                // Increment the counter
                                imageCounter++;
                                
                                // Generate a unique identifier for the image
                                String generatedId = generateImageIdentifier(image, pageNumber, imageCounter);


                                System.out.println("\nFound image on page " + pageNumber);
                                System.out.println("Generated Image ID: " + generatedId);

                                // On a match the Do and its name operand are left out of
                                // newTokens, so the image is no longer drawn while the XObject
                                // stays in the resources.
                                if (generatedId.equals(imageIdToRemove)) {
                                    imageFound = true;
                                    System.out.println("Image matches the ID to remove. Removing image...");
                                } else {
                                    // If not the image to remove, keep the operators and operands
                                    newTokens.addAll(operands);
                                    newTokens.add(token);
                                }
                            } else {
                                // If not an image, keep the operators and operands
                                newTokens.addAll(operands);
                                newTokens.add(token);
                            }
                        } else {
                            System.out.println("No operand found for 'Do' operator");
                        }
                        operands.clear();
                    } else {
                        // For other operators, keep them as they are
                        newTokens.addAll(operands);
                        newTokens.add(token);
                        operands.clear();
                    }
                } else {
                    // Unknown token type, clear operands
                    operands.clear();
                }
            }
        }

        /**
         * Throws IllegalArgumentException for any non-number operand; it propagates out of
         * processPage and removeImageById.
         */
        private float getFloat(Object obj) {
            if (obj instanceof COSNumber) {
                return ((COSNumber) obj).floatValue();
            } else {
                throw new IllegalArgumentException("Expected COSNumber but got " + obj.getClass().getSimpleName());
            }
        }

        public boolean isImageFound() {
            return imageFound;
        }

        /**
         * Serialises newTokens in order as content stream bytes; processPage must have run first
         * to fill them.
         */
        public byte[] getUpdatedContentStream() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ContentStreamWriter writer = new ContentStreamWriter(out);
            writer.writeTokens(newTokens);
            return out.toByteArray();
        }

        /**
         * Tracked graphics state, holding only the current transformation matrix.
         */
        private static class GraphicsState {
            Matrix ctm;

            public GraphicsState() {
                this.ctm = new Matrix();
            }

            public GraphicsState(GraphicsState other) {
                // Cloning keeps the pushed state separate from later changes to the current one.
                this.ctm = other.ctm.clone();
            }
        }

		/**
		 * Generates an identifier for the image based on the page number, its size, bits per component and the image counter.
		 */
		 private String generateImageIdentifier(PDImageXObject image, int pageNumber, int imageCounter) {	
			int width = image.getWidth();
			int height = image.getHeight();
			int bitsPerComponent = image.getBitsPerComponent();
		
			System.out.println("\nGenerating image identifier...");
			System.out.println("Page Number: " + pageNumber);
			System.out.println("Image Width: " + width);
			System.out.println("Image Height: " + height);
			System.out.println("Image Counter: " + imageCounter);
			System.out.println("Bits Per Component: " + bitsPerComponent);


		
			// Example: the third image drawn on page 1, 322x322 with 8 bits per component, gives
			// "Page1_Size(322x322)_BitsPerComponent(8)_ImageCounter(3)". Position is not part of
			// it, so the counter tells apart images of equal size.
			return String.format(
					"Page%d_Size(%dx%d)_BitsPerComponent(%d)_ImageCounter(%d)",
					pageNumber, width, height,
					bitsPerComponent, imageCounter);
		}
		
        
        
    }
}
