/*
 * Decodes a QR code from encoded image bytes with ZXing and, when the decoded text equals the
 * stamp constant, works out a rectangle around the code in pixel coordinates. decodeImage reads
 * the bytes into a BufferedImage and can first rotate it by the given angle. It then hands the
 * ARGB pixels to a ZXing RGBLuminanceSource, binarizes them and decodes, so failures of any step
 * end in the catch block. The bounding box of the result points is grown by a fixed border to give
 * the rectangle. The nested luminance source is a separate grey-scale converter for BufferedImage
 * types.
 */
package bt.signer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * QR Code processor utility class. This class provides a method to decode a QR code from a byte array and return the QR
 * code text and the location of the QR code on the page. The method also takes a rotation angle as a parameter.
 */
public class QRCodeProcessor {


	/**
	 * decodeImage compares the decoded text with this value ignoring case, and builds a rectangle
	 * only on a match.
	 */
	public static final String KBIMTechStamp = "BIMTech Stamp";
	
	/**
	 * Grey-scale ZXing source built from a BufferedImage, holding one luminance per pixel in
	 * row-major order (index y * width + x), with a conversion chosen by the image type.
	 */
	public class BitmapLuminanceSource extends LuminanceSource {
    /**
     * Field initializers run after the super constructor, so getWidth() and getHeight() already
     * hold the sizes passed to super when this array is allocated.
     */
    private final int[] luminances = new int[getWidth() * getHeight()];

    /**
     * Leaves every luminance at zero; crop and rotateCounterClockwise build their results with it.
     */
    protected BitmapLuminanceSource(int width, int height) {
        super(width, height);
    }

    public BitmapLuminanceSource(BufferedImage bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        calculateLuminanceValues(bitmap);
    }

    /**
     * Picks a conversion by BufferedImage type so that common packed layouts are read a row at a
     * time; any type not listed uses the per-pixel fallback.
     */
    protected void calculateLuminanceValues(BufferedImage bitmap) {
        switch (bitmap.getType()) {

            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                calculateLuminanceValues24Bit(bitmap, luminances);
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_4BYTE_ABGR:
                calculateLuminanceValues32BitWithAlpha(bitmap, luminances);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                calculateLuminanceValuesForBinary(bitmap, luminances);
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
                calculateLuminanceValuesForIndexed(bitmap, luminances);
                break;
            default:
                calculateLuminanceValuesSlow(bitmap, luminances);
        }
    }

    /**
     * Stores the band-0 sample of each one-bit pixel scaled to 0 (black) or 255 (white).
     */
    private void calculateLuminanceValuesForBinary(BufferedImage bitmap, int[] luminances) {
        int width = getWidth();
        int height = getHeight();
        Raster raster = bitmap.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = raster.getSample(x, y, 0);
                luminances[y * width + x] = pixel * 255;
            }
        }
    }

    /**
     * Each pixel's palette index is resolved to ARGB through the image's colour model before
     * weighting.
     */
    private void calculateLuminanceValuesForIndexed(BufferedImage bitmap, int[] luminances) {
        int width = getWidth();
        int height = getHeight();
        ColorModel cm = bitmap.getColorModel();
        Raster raster = bitmap.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Object data = raster.getDataElements(x, y, null);
                int rgb = cm.getRGB(data);
                // The three weights add up to 65536, so the shift by 16 keeps results in 0..255:
                // pure white gives 255 * 65536 >> 16 = 255.
                luminances[y * width + x] = (19562 * ((rgb >> 16) & 0xFF) + 38550 * ((rgb >> 8) & 0xFF) + 7424 * (rgb & 0xFF)) >> 16;
            }
        }
    }


	/**
	 * Fetches one row of ARGB values per getRGB call into a reused width-sized buffer, then
	 * weights red, green and blue as the other conversions do.
	 */
	private void calculateLuminanceValues24Bit(BufferedImage bitmap, int[] luminances) {
    int width = getWidth();
    int height = getHeight();
    int[] pixels = new int[width];
    for (int y = 0; y < height; y++) {
        bitmap.getRGB(0, y, width, 1, pixels, 0, width);
        for (int x = 0; x < width; x++) {
            int pixel = pixels[x];
            luminances[y * width + x] = (19562 * ((pixel >> 16) & 0xFF) + 38550 * ((pixel >> 8) & 0xFF) + 7424 * (pixel & 0xFF)) >> 16;
        }
    }
}

/**
 * Blends each pixel toward white by its transparency, so transparent areas read as light
 * background rather than dark.
 */
private void calculateLuminanceValues32BitWithAlpha(BufferedImage bitmap, int[] luminances) {
    int width = getWidth();
    int height = getHeight();
    int[] pixels = new int[width];
    for (int y = 0; y < height; y++) {
        bitmap.getRGB(0, y, width, 1, pixels, 0, width);
        for (int x = 0; x < width; x++) {
            int pixel = pixels[x];
            int alpha = (pixel >> 24) & 0xFF;
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            int luminance = (19562 * r + 38550 * g + 7424 * b) >> 16;
            // Example: a fully transparent pixel (alpha 0) gives (0 + 255 * 255) >> 8 = 254, while
            // an opaque pixel with luminance 100 gives (100 * 255) >> 8 = 99.
            luminances[y * width + x] = (luminance * alpha + 255 * (255 - alpha)) >> 8;
        }
    }
}



    /**
     * Calls getRGB once per pixel, which works for any image type at the cost of speed.
     */
    private void calculateLuminanceValuesSlow(BufferedImage bitmap, int[] luminances) {
        int width = getWidth();
        int height = getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = bitmap.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                luminances[y * width + x] = (19562 * r + 38550 * g + 7424 * b) >> 16;
            }
        }
    }

    @Override
    public byte[] getMatrix() {
        // The cast keeps the low eight bits, so a luminance of 200 becomes the byte -56, which
        // reads back as 200 once masked with 0xFF.
        byte[] matrix = new byte[luminances.length];
        for (int i = 0; i < luminances.length; i++) {
            matrix[i] = (byte) luminances[i];
        }
        return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Rows are 0-based; y equal to the height is already out of range.
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // A caller's buffer is reused when it can hold a full row; otherwise a new one of exactly
        // width bytes is made and returned.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        for (int x = 0; x < width; x++) {
            row[x] = (byte) luminances[y * width + x];
        }
        return row;
    }

    // Crop and rotateCounterClockwise only return empty sources of the requested size
    @Override
    public LuminanceSource crop(int left, int top, int width, int height) {
        return new BitmapLuminanceSource(width, height);
    }

    @Override
    public LuminanceSource rotateCounterClockwise() {
        return new BitmapLuminanceSource(getHeight(), getWidth());
    }
}

	

	/**
	 * decode a QR code from a byte array and return the QR code text and the location of the QR code on the page
	 * @param imageBytes byte array of the image
	 * @param tempTestDirectory path to the temporary directory for debugging purposes
	 * @param consoleOutPutOnConverting whether to print debug information to the console
	 * @param angleDegree rotation angle
	 * @return QRCodeResult
	 */
	public QRCodeResult decodeImage(byte[] imageBytes, Path tempTestDirectory, boolean consoleOutPutOnConverting, float angleDegree) {
		// Starts with no text and no rectangle; it is returned in every case, so a failed decode
		// shows up as null fields rather than an exception.
		QRCodeResult result = new QRCodeResult();

	
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
				// ImageIO.read returns null when no reader recognises the bytes; the next use of
				// the image then throws and ends in the catch block.
				BufferedImage originalBitmap = ImageIO.read(bais);
				
				
				
				if (consoleOutPutOnConverting) {
					// With a null directory the File constructor takes the name alone, so the
					// debug PNG goes to the working directory.
					ImageIO.write(originalBitmap, "png", new File(tempTestDirectory == null ? null : tempTestDirectory.toFile(), "direct_original_image.png"));   
				}
				BufferedImage bitmapToProcess = originalBitmap;
				   // Rotate the image if the angle is not zero
        if (angleDegree != 0) {
            // An angle of exactly zero skips rotation and decodes the original image; any other
            // angle decodes a rotated copy on a larger canvas.
            bitmapToProcess = rotateImage(originalBitmap, angleDegree);
        }
				// extract pixels
				int[] rgbRawBytes = convertToRGB(bitmapToProcess);  

				
				// getRGB returns packed ARGB ints, the form RGBLuminanceSource expects, with width
				// times height entries.
				LuminanceSource source = new RGBLuminanceSource(bitmapToProcess.getWidth(), bitmapToProcess.getHeight(), rgbRawBytes);

				BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

				// MultiFormatReader throws when it finds no code, so control then goes to the
				// catch block and the result keeps null fields.
				Result qrCodeResult = new MultiFormatReader().decode(binaryBitmap);

				
				if (qrCodeResult != null) {

					result.qrText =  qrCodeResult.getText();

					if (consoleOutPutOnConverting) 
					{
					 System.out.println("QR Code Text: " + result.qrText);
					}
					
					// Texts other than the stamp are still returned in qrText, but get no
					// rectangle.
					if (result.qrText.equalsIgnoreCase(KBIMTechStamp)) 
						{
							// coordinates of the QR code
							ResultPoint[] resultPoints = qrCodeResult.getResultPoints();

							// At least two points are needed here, as the orientation estimate
							// below reads the first two.
							if (resultPoints.length >= 2) 
							{

								// Bounding box of all result points, in pixels of the image that
								// was decoded, which is the rotated copy when angleDegree is not
								// zero.
								float minX = Float.MAX_VALUE;
								float minY = Float.MAX_VALUE;
								float maxX = Float.MIN_VALUE;
								float maxY = Float.MIN_VALUE;

								for (ResultPoint point : resultPoints) 
								{
									float x = point.getX();
									float y = point.getY();

									if (x < minX) minX = x;
									if (y < minY) minY = y;
									if (x > maxX) maxX = x;
									if (y > maxY) maxY = y;
								}

								// Get the orientation metadata
								Map<ResultMetadataType, Object> metadata = qrCodeResult.getResultMetadata();
								int orientation = 0;
								// Orientation metadata is used when ZXing supplies it as an
								// Integer; otherwise orientation stays 0, or is estimated from the
								// points when the key is absent.
								if (metadata != null && metadata.containsKey(ResultMetadataType.ORIENTATION)) {
									Object orientationObj = metadata.get(ResultMetadataType.ORIENTATION);
									if (orientationObj instanceof Integer) {
										orientation = (int) orientationObj;
										System.out.println("Orientation: " + orientation);
									} else {
										System.err.println("Orientation metadata is not an integer.");
									}
								} else {
									System.err.println("Orientation metadata not found.");

									// Estimate the orientation from the coordinates of the QR code
									ResultPoint topLeft = resultPoints[0];
									// Estimates the angle of the line from the first to the second
									// result point. Example: (10,10) to (10,50) gives deltaX 0,
									// deltaY 40, atan2 gives 90 degrees and orientation becomes
									// 90.
									ResultPoint topRight = resultPoints[1];

									float deltaX = topRight.getX() - topLeft.getX();
									float deltaY = topRight.getY() - topLeft.getY();

									// Calculate the angle in degrees
									double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));

									// Determine the orientation based on the angle
									if (angle >= -45 && angle <= 45) {
										orientation = 0;
									} else if (angle > 45 && angle <= 135) {
										orientation = 90;
									} else if (angle > 135 || angle <= -135) {
										orientation = 180;
									} else {
										orientation = 270;
									}
								}

								// The box is mapped back from the rotated copy to the original
								// image by the quarter turn that rotateImage applied; the code's own
								// orientation does not move its box. For 90 the X and Y extents are
								// swapped and Y is mirrored against the copy's width, for 270 X is
								// mirrored against its height, for 180 both are mirrored. Example:
								// at 270, in a copy 1000 high, y from 100 to 200 becomes x from
								// 1000 - 200 = 800 to 1000 - 100 = 900.
								int turn = Math.floorMod(Math.round(angleDegree / 90) * 90, 360);
								if (turn == 90 || turn == 270) {
									float tempMinX = minX;
									float tempMaxX = maxX;

									minX = minY;
									maxX = maxY;
									minY = tempMinX;
									maxY = tempMaxX;
								}
								if (turn == 180 || turn == 270) {
									int side = turn == 180 ? bitmapToProcess.getWidth() : bitmapToProcess.getHeight();
									float tmp = maxX;
									maxX = side - minX;
									minX = side - tmp;
								}
								if (turn == 90 || turn == 180) {
									int side = turn == 180 ? bitmapToProcess.getHeight() : bitmapToProcess.getWidth();
									float tmp = maxY;
									maxY = side - minY;
									minY = side - tmp;
								}

								// Size of the point bounding box before any border is added.
								float width = (maxX - minX);
								float height = (maxY - minY);

								float borderWidth = width * 3 / 2;
								float borderHeight = height * 3 / 2;

								// Width * 3 / 2 / 3 equals half the box width, and the half border
								// is a quarter of it.
								float borderWidthWithoutQRModule = borderWidth  / 3;
								float borderHeightWithoutQRModule = borderHeight  / 3;
								float halfBorderWidth = borderWidthWithoutQRModule / 2;
								float halfBorderHeight = borderHeightWithoutQRModule / 2;
								// Example: a box 100 wide gives a border of 50, a half border of
								// 25 and an extra margin of 50 / 106.75 * 15, about 7.03.
								float adjustBorderX = borderWidthWithoutQRModule / 106.75f * 15;
								float adjustBorderY = borderHeightWithoutQRModule / 106.75f * 15;

								// The box grows by the half border plus the extra margin on each
								// side; for width 100 that is x = minX - 32.03 and width (int)
								// 164.05 = 164. The int casts drop fractions.
								result.qrCodeRect = new java.awt.Rectangle(
									(int) (minX - halfBorderWidth - adjustBorderX),
									(int) (minY - halfBorderHeight - adjustBorderY),
									(int) (maxX - minX + borderWidthWithoutQRModule + 2 * adjustBorderX),
									(int) (maxY - minY + borderHeightWithoutQRModule + 2 * adjustBorderY)
								);

							}
						}

				} 
			} 
			catch ( Exception ex) {
			
				// Every failure, including the ZXing not-found case, is printed and swallowed; the
				// caller then receives the result as filled so far.
				System.out.println("Error in decodeImage: " + ex.getMessage());
			}
			return result;
	}


	private byte[] convertToRGBBytes(BufferedImage bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getRGB(0, 0, width, height, pixels, 0, width);
        byte[] rgbData = new byte[width * height * 3];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            rgbData[i * 3] = (byte) ((pixel >> 16) & 0xFF);
            rgbData[i * 3 + 1] = (byte) ((pixel >> 8) & 0xFF);
            rgbData[i * 3 + 2] = (byte) (pixel & 0xFF);
        }
        return rgbData;
    }

	/**
	 * Returns the pixels as packed ARGB ints in row-major order, in the layout RGBLuminanceSource
	 * takes.
	 */
	private int[] convertToRGB(BufferedImage bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getRGB(0, 0, width, height, pixels, 0, width);
        return pixels;
    }


	/**
	 * Rotates the image by the angle in degrees onto a canvas large enough to hold the rotated
	 * bounds, keeping the source image's type.
	 */
	private BufferedImage rotateImage(BufferedImage img, float angle) {
        double radians = Math.toRadians(angle);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));

        int w = img.getWidth();
        int h = img.getHeight();

        // Bounding size of the rotated rectangle. Example: 200x100 at 90 degrees gives cos near 0
        // and sin 1, so the new size is 100x200 after floor.
        int newWidth = (int) Math.floor(w * cos + h * sin);
        int newHeight = (int) Math.floor(h * cos + w * sin);

        // The new image starts with all pixels at zero; corners not covered by the rotated picture
        // keep that value.
        BufferedImage rotatedImage = new BufferedImage(newWidth, newHeight,
                img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());

        Graphics2D g2d = rotatedImage.createGraphics();

        // Offset that centres the original inside the new canvas; for 200x100 turned into 100x200
        // it is (-50, 50).
        int x = (newWidth - w) / 2;
        int y = (newHeight - h) / 2;

        g2d.translate(x, y);
        // Rotates about the centre of the source image, so together with the translation the
        // result is centred on the new canvas.
        g2d.rotate(radians, w / 2, h / 2);
        g2d.drawRenderedImage(img, null);
        g2d.dispose();

        return rotatedImage;
    }

	
	
	// Test
	public static void main(String[] args) {
		// Test run: reads testqrimage.png from the working directory, decodes it without rotation
		// and with debug output into a fresh temporary directory, then prints the text and
		// rectangle.
		try {
			// Load an image containing a QR code
			File qrCodeImageFile = new File("testqrimage.png");
			BufferedImage qrCodeImage = javax.imageio.ImageIO.read(qrCodeImageFile);


			// Re-encodes the loaded image as PNG bytes, since decodeImage takes encoded bytes
			// rather than a BufferedImage.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(qrCodeImage, "png", baos);
			byte[] qrCodeBytes = baos.toByteArray();

			// Create an instance of QRCodeProcessor
			QRCodeProcessor qrProcessor = new QRCodeProcessor();

			// Decode the QR code from the image
			QRCodeResult result = qrProcessor.decodeImage(qrCodeBytes, java.nio.file.Files.createTempDirectory("test"), true, 0);
				
			// Print the results
			if (result.qrText != null) {
				System.out.println("QR Code Text: " + result.qrText);
			} else {
				System.out.println("No QR code found in the image.");
			}

			if (result.qrCodeRect != null) {
				System.out.println("QR Code Rectangle: " + result.qrCodeRect);
			}

		} catch (Exception e) {
			System.out.println("Test failed: " + e.getMessage());
		}
	}
}
