/*
 * Takes one image placed on a PDF page, reads its file, and asks a QRCodeProcessor to find a QR
 * code, retrying on a white-padded square copy when the pixel width and height differ. When a code
 * is found, its pixel rectangle is mapped into the image's PDF bounds using the rotation taken
 * from the placement matrix, and the result is packed with the page, the angle and a coverage flag
 * into an ImageDataDump. Images without a code are remembered by a SHA-256 of their file bytes in
 * a map owned by the processor, so repeats return null without decoding.
 */
package bt.signer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.util.Matrix;

/**
 * <p>
 * The {@code PdfImageProcessor} class is responsible for processing images
 * embedded in PDF documents. It analyzes each image to identify QR codes using
 * the provided {@link QRCodeProcessor}. The class also caches processed images
 * to avoid redundant processing, and handles the transformation and conversion
 * of image data for accurate QR code recognition.
 * </p>
 */
public class PdfImageProcessor {

	/**
	 * Called for every detection attempt: once per image and once more for its padded square when
	 * that retry runs.
	 */
	private final QRCodeProcessor qrCodeProcessor;
	/**
	 * Keyed by the hex SHA-256 of the image file bytes. Only null values are put here, so a hit
	 * always yields null; the map lives as long as this processor and grows by one entry per
	 * distinct image found without a QR code.
	 */
	private final Map<String, ImageDataDump> qrCodeCache = new HashMap<>();

	/**
	 * Constructs a {@code PdfImageProcessor} with the given
	 * {@link QRCodeProcessor}. The {@code QRCodeProcessor} handles the actual QR
	 * code detection logic and is essential for analyzing embedded images.
	 *
	 * @param qrCodeProcessor the {@code QRCodeProcessor} responsible for detecting
	 *                        QR codes.
	 * @throws IllegalArgumentException if {@code qrCodeProcessor} is {@code null}.
	 */
	public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) {
		if (qrCodeProcessor == null) {
			throw new IllegalArgumentException("QRCodeProcessor cannot be null");
		}
		this.qrCodeProcessor = qrCodeProcessor;
	}

	/**
	 * Represents an image embedded in a PDF document. The {@code ImageWrapper} class
	 * holds data about the image's transformation matrix, its dimensions, and its
	 * path within the PDF. This class also stores the bounds of the image in PDF
	 * coordinates and the image’s physical size in pixels.
	 */
	public static class ImageWrapper {
		/**
		 * Read from the file system by processImage, so it must name an existing file that ImageIO
		 * can decode.
		 */
		public String imagePath;
		/**
		 * Pixel size of the decoded file; both are 0 after construction and are filled by
		 * processImage before isNonUniform and convertQrRectToPdf read them.
		 */
		public float imageWidth, imageHeight;
		/**
		 * In PDF units; its width is what the under-10 size check in processImage tests.
		 */
		public Rectangle2D.Float bounds;
		public Matrix transformationMatrix;
		/**
		 * When true, detection gets an angle hint of 0, while the mapping in processQrCodeResult
		 * still uses the matrix rotation.
		 */
		public boolean isRotationZeroed;
		public boolean isTransformed;

		/**
		 * Constructs an {@code ImageWrapper} using the specified transformation matrix
		 * and bounds.
		 * 
		 * @param imagePath            the path to the image file in the PDF document.
		 * @param transformationMatrix the transformation matrix associated with the
		 *                             image.
		 * @param imageX               the X-coordinate of the image in the PDF
		 *                             document.
		 * @param imageY               the Y-coordinate of the image in the PDF
		 *                             document.
		 * @param pdfWidth             the width of the image in the PDF document.
		 * @param pdfHeight            the height of the image in the PDF document.
		 */
		public ImageWrapper(String imagePath, Matrix transformationMatrix, float imageX, float imageY, float pdfWidth,
				float pdfHeight) {
			this.imagePath = imagePath;
			this.transformationMatrix = transformationMatrix;
			this.bounds = new Rectangle2D.Float(imageX, imageY, pdfWidth, pdfHeight);
			// imageWidth, imageHeight and isRotationZeroed keep their defaults of 0 and false
			// until set elsewhere.
			this.isTransformed = false;
		}

		/**
		 * Sets the bounds of the image in the PDF document.
		 * 
		 * @param bounds the new bounds of the image.
		 */
		public void setBounds(Rectangle2D.Float bounds) {
			// Stores the given object itself, so later changes to it show through here.
			this.bounds = bounds;
		}

		/**
		 * Retrieves the bounds of the image in the PDF document.
		 * 
		 * @return a {@link Rectangle2D.Float} containing the bounds of the image.
		 */
		public Rectangle2D.Float getBounds() {
			return this.bounds;
		}
	}

	/**
	 * A wrapper class that holds comprehensive information about a QR code detected
	 * within a PDF image. This class ensures that all relevant QR code-related data
	 * is stored together for convenient access and is immutable once constructed
	 * (except for the image identifier and the QR code rectangle).
	 */
	public class ImageDataDump {
		/**
		 * As a non-static inner class, each dump holds a reference to the PdfImageProcessor that
		 * created it and can only be built through such an instance.
		 */
		private final ImageWrapper image; // The original image wrapper containing all image data
		private Rectangle2D qrCodeRectangle; // The bounding rectangle of the detected QR code (can be updated)
		private final int page; // The PDF page number where the QR code is detected
		private final float angle; // The rotation angle of the QR code in degrees
		private final boolean isFullImage; // Indicates whether the QR code is the dominant feature of the image
		private String imageIdentifier; // The unique identifier for the image (can be updated)

		/**
		 * Constructs a new instance with all necessary QR code information.
		 * 
		 * @param image           The original image containing the QR code.
		 * @param qrCodeRectangle The bounding rectangle of the QR code, in PDF
		 *                        coordinates.
		 * @param page            The PDF page number where the image is located (must
		 *                        be greater than zero).
		 * @param angle           The rotation angle of the QR code in degrees.
		 * @param isFullImage     True if the QR code occupies a significant portion of
		 *                        the image.
		 * @param imageIdentifier A unique identifier for the image. Can be updated
		 *                        later.
		 * @throws IllegalArgumentException If the image or qrCodeRectangle is null, or
		 *                                  if the page number is less than or equal to
		 *                                  zero.
		 */
		public ImageDataDump(ImageWrapper image, Rectangle2D qrCodeRectangle, int page, float angle,
				boolean isFullImage, String imageIdentifier) {
			// Validate required fields
			if (image == null || qrCodeRectangle == null) {
				throw new IllegalArgumentException("Image and QR Code Rectangle cannot be null");
			}
			// Pages count from 1, matching the numbering in processPdf.
			if (page <= 0) {
				throw new IllegalArgumentException("Page number must be greater than zero");
			}

			this.image = image;
			this.qrCodeRectangle = qrCodeRectangle;
			this.page = page;
			this.angle = angle;
			this.isFullImage = isFullImage;
			// May be empty or null; processQrCodeResult passes an empty string.
			this.imageIdentifier = imageIdentifier;
		}

		/**
		 * @return The image containing the QR code.
		 */
		public ImageWrapper getImage() {
			return image;
		}

		/**
		 * @return The bounding rectangle of the QR code.
		 */
		public Rectangle2D getQRCodeRectangle() {
			return qrCodeRectangle;
		}

		/**
		 * @return The page number where the QR code is found.
		 */
		public int getPage() {
			return page;
		}

		/**
		 * @return The rotation angle of the QR code in degrees.
		 */
		public float getAngle() {
			return angle;
		}

		/**
		 * @return True if the image is dominated by the QR code, false otherwise.
		 */
		public boolean isFullImage() {
			return isFullImage;
		}

		/**
		 * @return The unique identifier for the image.
		 */
		public String getImageIdentifier() {
			return imageIdentifier;
		}

		/**
		 * Updates the unique identifier for the image.
		 * 
		 * @param imageIdentifier The new identifier to set. Can be null.
		 */
		public void setImageIdentifier(String imageIdentifier) {
			this.imageIdentifier = imageIdentifier;
		}

		/**
		 * Updates the bounding rectangle of the QR code.
		 * 
		 * @param qrCodeRectangle The new bounding rectangle of the QR code. Cannot be
		 *                        null.
		 * @throws IllegalArgumentException If qrCodeRectangle is null.
		 */
		public void setQRCodeRectangle(Rectangle2D qrCodeRectangle) {
			if (qrCodeRectangle == null) {
				throw new IllegalArgumentException("QR Code Rectangle cannot be null");
			}
			this.qrCodeRectangle = qrCodeRectangle;
		}

		@Override
		public String toString() {
			// ImageWrapper has no toString of its own, so the image part prints as the default
			// class name and hash code.
			return "ImageDataDump{" + "image=" + image + ", qrCodeRectangle=" + qrCodeRectangle + ", page=" + page
					+ ", angle=" + angle + ", isFullImage=" + isFullImage + ", imageIdentifier='" + imageIdentifier
					+ '\'' + '}';
		}
	}

	/**
	 * Represents the decomposed components of a 2D affine transformation matrix.
	 * <p>
	 * This class holds the individual components that are extracted from a full
	 * transformation matrix. It provides details about scaling, shearing, and
	 * rotation, which can be used to understand and manipulate the transformation
	 * applied to an object or image.
	 * </p>
	 * 
	 * <p>
	 * <b>Components:</b>
	 * </p>
	 * <ul>
	 * <li><b>scaleX</b> - the scaling factor applied to the X-axis.</li>
	 * <li><b>scaleY</b> - the scaling factor applied to the Y-axis.</li>
	 * <li><b>shear</b> - the shear angle in radians (distortion between the
	 * axes).</li>
	 * <li><b>rotationAngleDegrees</b> - the rotation angle in degrees, describing
	 * how much the object is rotated.</li>
	 * </ul>
	 * 
	 * <p>
	 * <b>Usage Example:</b>
	 * </p>
	 * 
	 * <pre>{@code
	 * MatrixComponents components = new MatrixComponents(1.0, 1.0, 0.0, 45.0);
	 * }</pre>
	 */
	public static class MatrixComponents {
		public double scaleX;
		public double scaleY;
		/**
		 * In radians, unlike rotationAngleDegrees, which is in degrees.
		 */
		public double shear;
		public double rotationAngleDegrees;

		/**
		 * Constructs a new instance with the specified transformation components.
		 * 
		 * @param scaleX               the scaling factor along the X-axis
		 * @param scaleY               the scaling factor along the Y-axis
		 * @param shear                the shear factor, which defines the distortion
		 *                             along the axes
		 * @param rotationAngleDegrees the rotation angle in degrees
		 */
		public MatrixComponents(double scaleX, double scaleY, double shear, double rotationAngleDegrees) {
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.shear = shear;
			this.rotationAngleDegrees = rotationAngleDegrees;
		}
	}

	/**
	 * Processes an image from a PDF document to extract and decode any embedded QR
	 * codes. The method performs the following steps:
	 * <ol>
	 * <li>Filter out small images based on a size threshold.</li>
	 * <li>Convert the image bytes into a {@link BufferedImage}.</li>
	 * <li>Check if the image is non-uniform and, if necessary, convert it to a
	 * square.</li>
	 * <li>Attempt to detect a QR code in the image.</li>
	 * <li>If a QR code is found, convert the QR code's bounding rectangle to PDF
	 * coordinates and return an {@link ImageDataDump} object.</li>
	 * </ol>
	 *
	 * <p>
	 * Images in which no QR code was found are remembered by a hash of their data
	 * and skipped when they appear again.
	 * </p>
	 *
	 * @param imageWrapper the image to be processed, encapsulated in an
	 *                     {@link ImageWrapper}
	 * @param tempdir      a temporary directory used for intermediate file storage
	 * @param currentPage  the current page number in the PDF being processed
	 * @param pageHeight   the height of the current PDF page in points
	 * @param srcPdf       the source PDF file path
	 * @return an {@link ImageDataDump} containing the extracted image and QR code
	 *         information, or {@code null} if no QR code is found or the image is
	 *         invalid
	 */
	public ImageDataDump processImage(ImageWrapper imageWrapper, Path tempdir, int currentPage, int pageHeight,
			String srcPdf) {
		try {
			// Skip small images based on width threshold
			if (imageWrapper.bounds.width < 10) {
				// The test uses the width in PDF units, not pixels, so an image drawn 9.5 points
				// wide is skipped however large its file is; such images are not cached and are
				// checked again each time.
				return null;
			}

			// Read image bytes
			byte[] imageBytes = Files.readAllBytes(Paths.get(imageWrapper.imagePath));
			// The hash covers the raw file bytes, so the same picture stored with different
			// encodings counts as two images.
			String imageHash = getImageHash(imageBytes);

			// Check if image has been processed previously
			if (qrCodeCache.containsKey(imageHash)) {
				// Since only null is ever stored, this returns null for any image seen before
				// without a QR code.
				return qrCodeCache.get(imageHash);
			}

			// Load the image file into a BufferedImage
			BufferedImage originalBitmap = ImageIO.read(new File(imageWrapper.imagePath));
			// ImageIO.read returns null for a format it cannot decode; getWidth then throws, the
			// outer catch reports it, and null is returned without caching. These sizes must be
			// set before isNonUniform and convertQrRectToPdf read them.
			imageWrapper.imageWidth = originalBitmap.getWidth();
			imageWrapper.imageHeight = originalBitmap.getHeight();

			// Decomposed here only for the angle hint; processQrCodeResult decomposes the same
			// matrix again for the mapping.
			MatrixComponents components = decomposeMatrix(imageWrapper.transformationMatrix);
			System.out.printf("ScaleX: %.2f, ScaleY: %.2f, Rotation: %.2f%n", components.scaleX, components.scaleY,
					components.rotationAngleDegrees);

			// Attempt QR code detection directly on the original image
			float angleHint = (float) components.rotationAngleDegrees;
			if (imageWrapper.isRotationZeroed) {
				angleHint = 0;
			}
			// Counts as found only when the decoder returns both text and a rectangle, as
			// tryDetectQrCode sets the flag.
			QRCodeResult qrDetectionResult = tryDetectQrCode(imageBytes, (int) imageWrapper.imageWidth,
					(int) imageWrapper.imageHeight, angleHint, tempdir);

			// Handle non-uniform images that might need conversion
			boolean convertedToUniform = false;
			// The padded retry runs only after a miss and only for non-square pixel sizes, for
			// example 300 by 200, never for 250 by 250.
			if (!qrDetectionResult.isQrCodeFound && isNonUniform(imageWrapper)) {
				try {
					// Convert non-uniform image into a square
					BufferedImage uniformImage = padToSquare(originalBitmap);
					File tempUniformFile = saveTempUniformImage(tempdir, uniformImage);
					// Removed at exit too, should reading it back or decoding it fail
					tempUniformFile.deleteOnExit();

					// Attempt QR detection on the converted uniform image
					byte[] uniformImageBytes = Files.readAllBytes(tempUniformFile.toPath());
					// The retry decodes the PNG read back from disk rather than the image in
					// memory, and the file is deleted only after detection has finished with it.
					qrDetectionResult = tryDetectQrCode(uniformImageBytes, uniformImage.getWidth(), uniformImage.getHeight(),
							angleHint, tempdir);
					// Set once the retry has run without an IOException, whether or not it found a
					// code; it matters only on the found path, where it makes convertQrRectToPdf
					// use one scale for both axes.
					convertedToUniform = true;

					// Cleanup temporary file after processing
					cleanupTempFiles(tempUniformFile.getPath());
				} catch (IOException e) {
					// After an I/O failure here the first miss stands, so the method goes on to
					// cache the image as having no QR code.
					System.err.println("Error during uniform conversion: " + e.getMessage());
				}
			}

			// If QR code found, process the result and return
			if (qrDetectionResult.isQrCodeFound) {
				// The dump is returned but not cached, so a repeat of this image is decoded again.
				return processQrCodeResult(qrDetectionResult, imageWrapper, convertedToUniform,
						currentPage, pageHeight, srcPdf, imageWrapper.imagePath);
			}

			// No QR code found; cache the hash with a null value
			qrCodeCache.put(imageHash, null);

		} catch (Exception e) {
			// Any other failure, such as a runtime exception from the decoder, ends here: it is
			// printed and null is returned without caching, so the same image is tried again on
			// its next appearance.
			System.err.println("Error processing image: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Places the image centered on a white square canvas whose side is the larger
	 * of the image's width and height.
	 *
	 * @param originalImage the image to pad
	 * @return the square image
	 */
	private BufferedImage padToSquare(BufferedImage originalImage) {
		int originalWidth = originalImage.getWidth();
		int originalHeight = originalImage.getHeight();
		// Example: 300 by 200 gives a 300 square with the image drawn at (0, 50). Odd differences
		// round down, so 300 by 199 also lands at (0, 50), leaving 51 white rows below it.
		int squareSize = Math.max(originalWidth, originalHeight);

		// The canvas copies the source image type; a TYPE_CUSTOM source, which this constructor
		// does not take, gets an ARGB canvas.
		BufferedImage squareImage = new BufferedImage(squareSize, squareSize,
				originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImage.getType());
		Graphics2D graphics = squareImage.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, squareSize, squareSize);

		// Center the original image on the square canvas
		int posX = (squareSize - originalWidth) / 2;
		int posY = (squareSize - originalHeight) / 2;
		graphics.drawImage(originalImage, posX, posY, null);
		graphics.dispose();

		return squareImage;
	}

	/**
	 * Writes the square image to a temporary PNG file in the given directory.
	 *
	 * @param tempdir      the directory for the temporary file
	 * @param uniformImage the image to write
	 * @return the created file
	 * @throws IOException if the file cannot be created or written
	 */
	private File saveTempUniformImage(Path tempdir, BufferedImage uniformImage) throws IOException {
		// With a null tempdir, createTempFile uses the system default temporary directory; each
		// call gets a unique name, so repeated retries do not overwrite each other.
		File tempFile = File.createTempFile("uniform_image_", ".png", tempdir != null ? tempdir.toFile() : null);
		ImageIO.write(uniformImage, "png", tempFile);
		return tempFile;
	}

	/**
	 * Deletes the given temporary file if it exists.
	 *
	 * @param filePath the path of the file to delete
	 */
	private void cleanupTempFiles(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			// A failed delete is only reported, and the file remains on disk.
			if (file.delete()) {
				System.out.println("Temporary file deleted: " + filePath);
			} else {
				System.err.println("Failed to delete temporary file: " + filePath);
			}
		}
	}

	/**
	 * @return {@code true} if the image's pixel width and height differ.
	 */
	private boolean isNonUniform(ImageWrapper imageWrapper) {
		// Compares the pixel sizes of the decoded file, so processImage must set them first; the
		// PDF bounds take no part.
		return imageWrapper.imageWidth != imageWrapper.imageHeight;
	}

	/**
	 * Runs the QR code detection on the image data and marks the result as found
	 * when both the text and the rectangle of the QR code are present.
	 */
	private QRCodeResult tryDetectQrCode(byte[] imageBytes, int width, int height, float angleHint, Path tempdir) {
		QRCodeResult result = qrCodeProcessor.decodeImage(imageBytes, tempdir, false, angleHint);
		// The found flag is recomputed from the returned fields, replacing whatever value
		// decodeImage left in it.
		result.isQrCodeFound = result.qrText != null && result.qrCodeRect != null;
		return result;
	}

	/**
	 * Processes a QR code detection result and returns the corresponding image data
	 * dump.
	 * <p>
	 * This method takes the result of a QR code detection and associates it with the
	 * provided image wrapper. It determines the QR code's bounding rectangle and
	 * whether the QR code occupies the entire image, then creates and returns an
	 * {@link ImageDataDump} object containing all the relevant information.
	 * </p>
	 * 
	 * <p>
	 * <b>Usage Example:</b>
	 * </p>
	 * 
	 * <pre>{@code
	 * QRCodeResult qrDetectionResult = ...; // result of QR code detection
	 * ImageDataDump result = processQrCodeResult(qrDetectionResult, imageWrapper, true, 5, 1080, "D:/example.pdf",
	 * 		imageWrapper.imagePath);
	 * }</pre>
	 * 
	 * @param qrDetectionResult  The result of the QR code detection process,
	 *                           containing QR code data (e.g., coordinates and
	 *                           decoded text).
	 * @param imageWrapper       The wrapped image where the QR code was detected,
	 *                           which includes metadata such as image dimensions and
	 *                           bounds.
	 * @param convertedToUniform Indicates whether the image was converted to a
	 *                           uniform format during processing.
	 * @param currentPage        The current page in the PDF document.
	 * @param pageHeight         The height of the PDF page where the QR code was
	 *                           detected.
	 * @param srcPdf             The file path to the source PDF document.
	 * @param pngPath            The path to the extracted PNG file (if applicable).
	 * @return An {@link ImageDataDump} object containing all necessary information
	 *         about the detected QR code, such as its position, rotation, and
	 *         whether it covers the entire image.
	 */
	private ImageDataDump processQrCodeResult(QRCodeResult qrDetectionResult, ImageWrapper imageWrapper,
			boolean convertedToUniform, int currentPage, int pageHeight, String srcPdf, String pngPath) {
		// In pixels of whichever image was decoded: the padded square when convertedToUniform is
		// true, otherwise the original file.
		Rectangle qrPixelRect = qrDetectionResult.qrCodeRect;
		Matrix matrix = imageWrapper.transformationMatrix;

		// Decompose matrix for debugging/logging purposes
		MatrixComponents components = decomposeMatrix(matrix);
		System.out.println("Decomposed Matrix Components: ScaleX: " + String.format("%.2f", components.scaleX)
				+ ", ScaleY: " + String.format("%.2f", components.scaleY) + ", Shear: "
				+ String.format("%.2f", components.shear) + ", Rotation Angle (Degrees): "
				+ String.format("%.2f", components.rotationAngleDegrees));
		// The unrounded angle is both stored in the dump and passed on; convertQrRectToPdf rounds
		// it to a quarter turn itself.
		float toPassRotation = (float) components.rotationAngleDegrees;
		// Convert the QR code rectangle to PDF coordinates, considering rotation
		Rectangle2D pdfQrCodeRect = convertQrRectToPdf(qrPixelRect, imageWrapper.bounds, pageHeight,
				(int) imageWrapper.imageWidth, (int) imageWrapper.imageHeight, convertedToUniform, toPassRotation);

		// Determine if the image is primarily dominated by the QR code
		boolean isFullImage = determineIfFullImageQrCode(pdfQrCodeRect, imageWrapper.bounds);

		// Create and return the final ImageDataDump object
		return new ImageDataDump(imageWrapper, pdfQrCodeRect, currentPage, toPassRotation,
				isFullImage, "");
	}

	/**
	 * Determines if the QR code occupies a significant portion of the image.
	 * <p>
	 * This method calculates the area of the detected QR code and compares it to
	 * the area of the entire image. If the QR code occupies at least 95% of the
	 * image’s area, it is considered a "full image QR code".
	 * </p>
	 * 
	 * <p>
	 * <b>Usage Example:</b>
	 * </p>
	 * 
	 * <pre>{@code
	 * boolean isFullImage = determineIfFullImageQrCode(qrCodeRect, imageBounds);
	 * }</pre>
	 * 
	 * @param qrCodeRect  The bounding rectangle of the detected QR code in PDF
	 *                    coordinates.
	 * @param bounds      The bounding rectangle of the entire image in PDF
	 *                    coordinates.
	 * @return {@code true} if the QR code occupies at least 95% of the image,
	 *         {@code false} otherwise.
	 */
	private boolean determineIfFullImageQrCode(Rectangle2D qrCodeRect, Rectangle2D bounds) {
		// Example: a 49 by 49 code in 50 by 50 bounds covers 2401/2500 = 0.9604 and counts as
		// full, while 48 by 48 gives 0.9216 and does not. Bounds with zero area divide by zero: a
		// positive QR area gives Infinity, which passes, and a zero area gives NaN, which fails.
		double qrArea = qrCodeRect.getWidth() * qrCodeRect.getHeight();
		double imageArea = bounds.getWidth() * bounds.getHeight();
		return (qrArea / imageArea) >= 0.95; // Threshold set to 95%
	}

	/**
	 * Converts a QR code bounding rectangle from image pixel coordinates to PDF
	 * coordinates.
	 * <p>
	 * This method maps the QR code's location from a pixel-based coordinate system
	 * to the PDF coordinate system, taking into account any transformations (e.g.,
	 * rotation or non-uniform scaling).
	 * </p>
	 * 
	 * <p>
	 * <b>Usage Example:</b>
	 * </p>
	 * 
	 * <pre>{@code
	 * Rectangle qrPixelRect = new Rectangle(50, 50, 200, 200);
	 * Rectangle2D imageBounds = new Rectangle2D.Double(0, 0, 500, 500);
	 * Rectangle2D pdfRect = convertQrRectToPdf(qrPixelRect, imageBounds, 792, 1000, 1000, true, 0f);
	 * }</pre>
	 * 
	 * @param qrPixelRect        The QR code rectangle in image pixel coordinates.
	 * @param bounds             The bounding rectangle of the image in PDF
	 *                           coordinates.
	 * @param pageHeight         The height of the PDF page.
	 * @param imageWidth         The width of the image in pixels.
	 * @param imageHeight        The height of the image in pixels.
	 * @param convertedToUniform Indicates whether the image was converted to a
	 *                           uniform format during processing.
	 * @param rotationDegrees    The rotation of the image in degrees.
	 * @return A {@link Rectangle2D} representing the QR code's location in PDF
	 *         coordinates.
	 */
	public static Rectangle2D convertQrRectToPdf(Rectangle qrPixelRect, Rectangle2D bounds, float pageHeight,
			int imageWidth, int imageHeight, boolean convertedToUniform, float rotationDegrees) {
		// Calculate scaling factors from image pixels to PDF points
		double pointsPerPixelX = bounds.getWidth() / imageWidth;
		// Example: bounds of 100 by 200 points for a 400 by 200 pixel image give 0.25 points per
		// pixel across and 1.0 down.
		double pointsPerPixelY = bounds.getHeight() / imageHeight;

		// If the image was converted to uniform, the rectangle is in pixels of the padded square
		if (convertedToUniform) {
			// imageWidth and imageHeight here are the original pixel sizes that
			// processQrCodeResult passes in; the padding that padToSquare added before the
			// image is removed, so the scaling factors above apply.
			int squareSize = Math.max(imageWidth, imageHeight);
			qrPixelRect = new Rectangle(qrPixelRect.x - (squareSize - imageWidth) / 2,
					qrPixelRect.y - (squareSize - imageHeight) / 2, qrPixelRect.width, qrPixelRect.height);
		}

		// Normalize the rotation angle to the nearest multiple of 90 degrees, from 0 to 270
		int rotationAngle = Math.floorMod(Math.round(rotationDegrees / 90) * 90, 360);

		// Calculate coordinates based on rotation angle
		double qrPointsLeft;
		double qrPointsTop;
		double qrWidth;
		double qrHeight;

		// rotationAngle is Math.round of degrees over 90, with halves rounded up, so 88.7 becomes
		// 90, 45 becomes 90 and -45 becomes 0; negative turns count from 360, so -90 becomes 270
		// and -180 becomes 180.
		switch (rotationAngle) {

		// Example: bounds at (100, 200) and 0.1 points per pixel map a pixel rectangle at (100,
		// 200) sized 300 by 300 to (110, 220) sized 30 by 30; the vertical offset runs from
		// bounds.getY() in the same direction as pixel rows.
		case 0:
			// No rotation
			qrPointsLeft = bounds.getX() + qrPixelRect.getX() * pointsPerPixelX;
			qrPointsTop = bounds.getY() + qrPixelRect.getY() * pointsPerPixelY;
			qrWidth = qrPixelRect.getWidth() * pointsPerPixelX;
			qrHeight = qrPixelRect.getHeight() * pointsPerPixelY;
			break;

		// Pixel y becomes the horizontal offset and the distance from the right pixel edge,
		// imageWidth minus maxX, becomes the vertical one, with width and height swapped. Example:
		// a 400-pixel-wide image with a rectangle at x 300, y 20, 50 wide and 40 high, at 1 point
		// per pixel, gives left +20, top +50, size 40 by 50.
		case 270:
			qrPointsLeft = bounds.getX() + qrPixelRect.getY() * pointsPerPixelX;
			qrPointsTop = bounds.getY() + (imageWidth - qrPixelRect.getMaxX()) * pointsPerPixelY;
			qrWidth = qrPixelRect.getHeight() * pointsPerPixelX;
			qrHeight = qrPixelRect.getWidth() * pointsPerPixelY;
			break;

		// Both offsets are measured from the far pixel edges, mirroring the rectangle on both axes
		// while keeping its size.
		case 180: {
			// Rotate 180 degrees
			qrPointsLeft = bounds.getX() + (imageWidth - qrPixelRect.getMaxX()) * pointsPerPixelX;
			qrPointsTop = bounds.getY() + (imageHeight - qrPixelRect.getMaxY()) * pointsPerPixelY;
			qrWidth = qrPixelRect.getWidth() * pointsPerPixelX;
			qrHeight = qrPixelRect.getHeight() * pointsPerPixelY;
			break;
		}
		// The mirror of the 270 case: the distance from the bottom pixel edge, imageHeight minus
		// maxY, becomes the horizontal offset and pixel x the vertical one, with width and height
		// swapped.
		case 90: {
			// Rotate 90 degrees clockwise
			qrPointsLeft = bounds.getX() + (imageHeight - qrPixelRect.getMaxY()) * pointsPerPixelX;
			qrPointsTop = bounds.getY() + qrPixelRect.getX() * pointsPerPixelY;
			qrWidth = qrPixelRect.getHeight() * pointsPerPixelX;
			qrHeight = qrPixelRect.getWidth() * pointsPerPixelY;
			break;
		}

		default: {
			// Fallback for unhandled angles
			qrPointsLeft = bounds.getX() + qrPixelRect.getX() * pointsPerPixelX;
			qrPointsTop = bounds.getY() + qrPixelRect.getY() * pointsPerPixelY;
			qrWidth = qrPixelRect.getWidth() * pointsPerPixelX;
			qrHeight = qrPixelRect.getHeight() * pointsPerPixelY;
			break;
		}
		}

		return new Rectangle2D.Double(qrPointsLeft, qrPointsTop, qrWidth, qrHeight);
	}

	/**
	 * Decomposes a 2D affine transformation matrix into its component parts: scaling,
	 * shearing, and rotation.
	 * <p>
	 * This method takes a full affine transformation matrix and breaks it down into
	 * its core transformation components. It provides insight into how an image or
	 * object has been scaled, sheared, or rotated during a transformation process.
	 * </p>
	 * 
	 * <p>
	 * The following components are extracted:
	 * </p>
	 * <ul>
	 * <li><b>scaleX</b> - the scaling factor along the X-axis.</li>
	 * <li><b>scaleY</b> - the scaling factor along the Y-axis.</li>
	 * <li><b>shear</b> - the shearing factor, which represents how much the
	 * transformation skews the axes.</li>
	 * <li><b>rotationAngleDegrees</b> - the rotation angle in degrees, showing how
	 * much the object is rotated.</li>
	 * </ul>
	 * 
	 * <p>
	 * <b>Usage Example:</b>
	 * </p>
	 * 
	 * <pre>{@code
	 * Matrix transform = new Matrix(2.0f, 0.0f, 0.0f, 2.0f, 10.0f, 20.0f); // Example matrix with scaling and translation
	 * MatrixComponents components = decomposeMatrix(transform);
	 * }</pre>
	 * 
	 * @param transform The 2D affine transformation matrix to decompose.
	 * @return A {@link MatrixComponents} object containing the decomposed scaling,
	 *         shearing, and rotation values.
	 */
	private MatrixComponents decomposeMatrix(Matrix transform) {

		// For the identity matrix used in main, both scales are 1 and both shears are 0, which
		// gives a rotation of 0 degrees and a shear of 0.
		float scaleX = transform.getScalingFactorX();
		float scaleY = transform.getScalingFactorY();

		// atan2 in the next steps keeps the rotation between -180 and 180 degrees; the shear stays
		// in radians.
		float shearX = transform.getShearX();
		float shearY = transform.getShearY();

		// Calculate rotation angle from the Y shear and X scale values
		double rotation = Math.toDegrees(Math.atan2(shearY, scaleX));

		// Calculate shear (angle between the axes, measured in radians)
		double shear = Math.atan2(shearX, scaleY);

		// Use terminal logging (System.out) for decomposed matrix values
		System.out.printf("Decomposed Matrix: ScaleX=%.2f, ScaleY=%.2f, Rotation=%.2f degrees, Shear=%.2f radians%n",
				scaleX, scaleY, rotation, shear);

		// Return the decomposed components
		return new MatrixComponents(scaleX, scaleY, shear, rotation);
	}

	/**
	 * Generates a hash for the given image bytes using the SHA-256 algorithm. This
	 * hash can be used to uniquely identify the image and check for duplicates.
	 *
	 * @param imageBytes the byte array representing the image data
	 * @return a hexadecimal string representing the SHA-256 hash of the image
	 * @throws NoSuchAlgorithmException if the SHA-256 algorithm is not available
	 */
	private String getImageHash(byte[] imageBytes) throws NoSuchAlgorithmException {
		// SHA-256 gives 32 bytes, written as 64 lowercase hex characters, two per byte, negative
		// bytes included; every Java platform must provide this algorithm.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hashBytes = digest.digest(imageBytes);
		StringBuilder hashString = new StringBuilder();
		for (byte b : hashBytes) {
			hashString.append(String.format("%02x", b));
		}
		return hashString.toString();
	}

	/**
	 * Test method for the PdfImageProcessor class.
	 * 
	 * This method performs the following steps:
	 * 1. Initializes a QRCodeProcessor and PdfImageProcessor.
	 * 2. Creates a test ImageWrapper with a sample transformation matrix.
	 * 3. Processes the test image using the PdfImageProcessor.
	 * 4. Prints the detection result.
	 * 
	 * @param args Command-line arguments (not used in this test).
	 * @throws Exception If an error occurs during testing.
	 */
	public static void main(String[] args) throws Exception {

		// Uses an identity matrix, so rotation is 0 and the mapping takes the 0-degree case inside
		// 500 by 500 bounds at the origin; testqrimage.png is read from the working directory.
		try {
			// Initialize the QRCodeProcessor
			QRCodeProcessor qrCodeProcessor = new QRCodeProcessor();

			// Initialize the PdfImageProcessor with the QRCodeProcessor
			PdfImageProcessor pdfImageProcessor = new PdfImageProcessor(qrCodeProcessor);

			// Create a sample transformation matrix (identity matrix for testing)
			Matrix transform = new Matrix(1, 0, 0, 1, 0, 0); // Identity matrix

			// Create a test ImageWrapper with a sample image
			ImageWrapper imageWrapper = new ImageWrapper("testqrimage.png", transform, 0, 0, 500, 500); // Test image
																										// dimensions

			// Test data for processing the image
			int currentPage = 1;
			int pageHeight = 842; // A4 size height in PDF points
			String srcPdf = "input.pdf"; // Sample source PDF filename

			// Process the image
			PdfImageProcessor.ImageDataDump result = pdfImageProcessor.processImage(imageWrapper,
					Files.createTempDirectory("test"), currentPage, pageHeight, srcPdf);

			// Check the result
			if (result != null) {
				System.out.println("Image processed successfully:");
				// The private fields are read directly, which Java allows because ImageDataDump is
				// nested in this class.
				System.out.println("Page: " + result.page);
				System.out.println("QR Code Rectangle: " + result.qrCodeRectangle);
				System.out.println("Rotation Angle: " + result.angle);
				System.out.println("Is Full Image QR Code: " + result.isFullImage);
			} else {
				System.out.println("No QR code found or image could not be processed.");
			}
		} catch (Exception e) {
			System.out.println("An error occurred during testing: " + e.getMessage());
		}

	}
}
