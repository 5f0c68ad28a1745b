package bt.signer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Custom PDF graphics stream engine to extract images from a PDF page.
 * This engine extends the PDFBox PDFGraphicsStreamEngine and overrides methods
 * to handle image rendering.
 */
public class PDFImageExtractorEngine extends PDFGraphicsStreamEngine {

    private final PdfImageProcessor imageProcessor;
    private final int pageNumber;
    private int imageCounter;
    private boolean isRotationZeroed;
    private final int pageHeight;
    private Point2D.Float currentPoint = null;
    private final List<PdfImageProcessor.ImageDataDump> imageDataDumps = new ArrayList<>(); // List to store ImageDataDump objects

    private Path _tempdir;

    /**
     * Constructor for PDFImageExtractorEngine.
     *
     * @param page           The PDPage object representing the PDF page.
     * @param imageProcessor The PdfImageProcessor for processing extracted images.
     * @param tempDir        Temporary directory
     * @param pageNumber     The page number being processed.
     * @param pageHeight     The page height.
     * @throws IOException If an error occurs initializing the engine.
     */
    public PDFImageExtractorEngine(PDPage page, PdfImageProcessor imageProcessor, 
            Path tempDir, int pageNumber, int pageHeight) throws IOException {
        super(page);
        this._tempdir = tempDir;
        this.imageProcessor = imageProcessor;
        this.pageNumber = pageNumber;
        this.pageHeight = pageHeight;

        this.imageCounter = 0;
    }

    /**
     * Method to get all ImageDataDump objects.
     *
     * @return List of ImageDataDump objects.
     */
    public List<PdfImageProcessor.ImageDataDump> getImageDataDumps() {
        return imageDataDumps;
    }

    /**
     * Override to make this method public.
     *
     * @param operator  The PDF operator.
     * @param arguments The PDF operator arguments.
     * @throws IOException If an error occurs during processing.
     */
    @Override
    public void processOperator(Operator operator, List arguments) throws IOException {
        String operation = operator.getName();
        if ("Do".equals(operation)) {
            COSName objectName = (COSName) arguments.get(0);
            PDXObject xObject = getResources().getXObject(objectName);
            if (xObject instanceof PDImageXObject) {
                imageCounter++;
                processImage((PDImageXObject) xObject, pageNumber, imageCounter);
            } else if (xObject instanceof PDFormXObject) {
                // A form's own content is processed, so the images drawn inside it are found too
                super.processOperator(operator, arguments);
            }
        } else {
            try {
                super.processOperator(operator, arguments);
            } catch (Exception e) {
                // Catch any exceptions and continue
            }
        }
    }

    /**
     * Generates a unique image identifier.
     *
     * @param image        The PDImageXObject object representing the image.
     * @param pageNumber   The page number where the image is located.
     * @param imageCounter The counter for the image on the page.
     * @return The unique image identifier.
     */
    private String generateImageIdentifier(PDImageXObject image, int pageNumber, int imageCounter) {
        // Extract relevant information
        int width = image.getWidth();
        int height = image.getHeight();
        int bitsPerComponent = image.getBitsPerComponent();
    
        // Include the imageCounter as part of the logging
        System.out.println("Generating image identifier... Page Number: " + pageNumber + 
                           ", Image Width: " + width + ", Image Height: " + height + 
                           ", Image Counter: " + imageCounter + 
                           ", Bits Per Component: " + bitsPerComponent);
    
        // Generate a unique identifier
        return String.format("Page%d_Size(%dx%d)_BitsPerComponent(%d)_ImageCounter(%d)",
                pageNumber, width, height, bitsPerComponent, imageCounter);
    }
    
    /**
     * Processes the extracted image and sends it to the PdfImageProcessor.
     *
     * @param image        The PDImageXObject object representing the image.
     * @param pageNumber   The page number where the image is located.
     * @param imageCounter The counter for the image on the page.
     * @throws IOException If an error occurs during image processing.
     */
    private void processImage(PDImageXObject image, int pageNumber, int imageCounter) throws IOException {
        // Create a temporary file to store the image
        File tempFile = File.createTempFile("pdf_image_", ".png");
        tempFile.deleteOnExit();

        // Write the image to the temporary file
        ImageIO.write(image.getImage(), "png", tempFile);

        // Get the current transformation matrix
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();

        // Calculate the image bounds in PDF coordinates
        Rectangle2D.Float imagePdfBounds = calculateImageBounds(image, ctm);

        // Create an ImageWrapper object with the temporary file path and metadata
        PdfImageProcessor.ImageWrapper imgWrapper = new PdfImageProcessor.ImageWrapper(tempFile.getAbsolutePath(), ctm,
                imagePdfBounds.x, imagePdfBounds.y, imagePdfBounds.width, imagePdfBounds.height);

        // Set the flag to indicate if rotation has been zeroed
        imgWrapper.isRotationZeroed = isRotationZeroed;

        // Generate an image identifier including the imageCounter
        String imageId = generateImageIdentifier(image, pageNumber, imageCounter);

        // Process the image through the PdfImageProcessor and store the resulting ImageDataDump
        PdfImageProcessor.ImageDataDump imageData = imageProcessor.processImage(imgWrapper, this._tempdir, pageNumber, pageHeight,null);

        if (imageData != null) {
            imageData.setImageIdentifier(imageId); // Store the generated image ID in the result
            imageDataDumps.add(imageData); // Add to the list of results
        }

        // Clean up the temporary file
        if (!tempFile.delete()) {
            System.err.println("Failed to delete temp file: " + tempFile.getAbsolutePath());
        }
    }

    /**
     * Calculates the bounds of the image in PDF coordinates.
     *
     * @param image The PDImageXObject object representing the image.
     * @param ctm   The current transformation matrix.
     * @return A Rectangle2D.Float object representing the bounds of the image.
     */
    private Rectangle2D.Float calculateImageBounds(PDImageXObject image, Matrix ctm) {
        // Extract translation, shear, and scale from the transformation matrix
        float x = ctm.getTranslateX();
        float y = ctm.getTranslateY();
        float shearx = ctm.getShearX();
        float sheary = ctm.getShearY();
        float width = ctm.getScaleX();
        float height = ctm.getScaleY();

        // Check for zeroed rotation
        isRotationZeroed = false;
        if (width == 0) {
            isRotationZeroed = true;
            width = shearx;
            height = sheary;
        }

        // Adjust for negative dimensions
        if (width < 0) {
            x = x + width;
            width = Math.abs(width);
        }
        if (height < 0) {
            y = y + height;
            height = Math.abs(height);
        }

        // Adjust for page rotation
        int rotation = getPage().getRotation();
        switch (rotation) {
            case 90:
                System.out.println("$$$$$ ROTATION 90");
                float tempX = x;
                x = y;
                y = tempX;
                break;
            case 180:
                System.out.println("$$$$$ ROTATION 180");
                x = getPage().getMediaBox().getWidth() - x - width;
                y = pageHeight - y - height;
                break;
            case 270:
                System.out.println("$$$$$ ROTATION 270");
                float tempY = y;
                y = pageHeight - x - width;
                x = tempY;
                break;
            default:
                y = pageHeight - y - height; // Flip the y-axis for PDF coordinates
                break;
        }

        return new Rectangle2D.Float(x, y, width, height);
    }

    @Override
    public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException {
        // No action needed for appending rectangles
    }

    @Override
    public void drawImage(PDImage pdImage) throws IOException {
        // No action needed for drawing images as it is handled by processImage
    }

    @Override
    public void clip(int windingRule) throws IOException {
        // No action needed for clipping
    }

    @Override
    public void moveTo(float x, float y) throws IOException {
        currentPoint = new Point2D.Float(x, y);
    }

    @Override
    public void lineTo(float x, float y) throws IOException {
    }

    @Override
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
        if (currentPoint == null) {
            moveTo(0, 0);
        }
        // Instead of drawing a Bezier curve, just update the current point to the new end point
        currentPoint = new Point2D.Float(x3, y3);
    }

    @Override
    public Point2D getCurrentPoint() throws IOException {
        return null;
    }

    @Override
    public void closePath() throws IOException {
    }

    @Override
    public void endPath() throws IOException {
    }

    @Override
    public void strokePath() throws IOException {
    }

    @Override
    public void fillPath(int windingRule) throws IOException {
    }

    @Override
    public void fillAndStrokePath(int windingRule) throws IOException {
    }

    @Override
    public void shadingFill(COSName shadingName) throws IOException {
    }
}
