/*
 * Loads a PDF with PDFBox, runs a new PDFImageExtractorEngine over each page in order, and gathers
 * the ImageDataDump records those engines return into one list. The PdfImageProcessor given to the
 * constructor is shared by every page and every document this dumper handles, so anything it
 * remembers carries across them. The list can then be turned into a JSON array with one object per
 * dump, each tagged with the source document path. Two console entry points run the whole path and
 * print each dump.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;

import bt.signer.PdfImageProcessor.ImageDataDump;
import bt.signer.PdfImageProcessor.ImageWrapper;

public class PdfImageDumper {

	/**
	 * Shared by every extractor this dumper creates, so the processor's cache lasts as long as the
	 * dumper rather than one document.
	 */
	private final PdfImageProcessor imageProcessor;

	public PdfImageDumper(PdfImageProcessor imageProcessor) {
		this.imageProcessor = imageProcessor;
	}

	/**
	 * Passes straight through to processPdf, which hands the same temporary directory to each
	 * page's extractor.
	 */
	public List<ImageDataDump> getImages(String inputPdfPath,Path tempdir) throws IOException {
		return processPdf(inputPdfPath,tempdir);
	}

	/**
	 * Builds one object per dump in list order through serializeToJson and adds a DocumentPath key
	 * holding inputPdfPath exactly as given; an empty list gives an empty array.
	 */
	public JSONArray getImagesAsArray(List<ImageDataDump> imageDataDumps,String inputPdfPath) throws IOException {		
		JSONArray jsonArray = new JSONArray();
		for (ImageDataDump dump : imageDataDumps) {		
			JSONObject jsonObject = serializeToJson(dump);
			jsonObject.put("DocumentPath", inputPdfPath);
			jsonArray.put(jsonObject);	
		}		
		return jsonArray;
	}

	/**
	 * Processes a PDF file, extracting images from each page and processing them
	 * using the {@link PdfImageProcessor} of this dumper.
	 *
	 * <p>
	 * This method loads the PDF document, iterates over all pages, and extracts
	 * image data. Each image is then processed to detect QR codes, which are added
	 * to the returned list of image data dumps.
	 * </p>
	 *
	 * <br>
	 * <b>Usage Example:</b>
	 * 
	 * <pre>{@code
	 * PdfImageProcessor imageProcessor = new PdfImageProcessor(new QRCodeProcessor());
	 * List<ImageDataDump> imageDataDumps = new PdfImageDumper(imageProcessor).processPdf("input.pdf", tempDir);
	 * }</pre>
	 *
	 * @param inputPdfPath the path to the input PDF file
	 * @param tempDir      the directory used for intermediate image files
	 * @return a list of {@link ImageDataDump} objects containing the processed
	 *         image data and QR code rectangles
	 * @throws IOException if an I/O error occurs while reading the PDF file or
	 *                     processing the images
	 */
	public List<ImageDataDump> processPdf(String inputPdfPath, Path tempDir) throws IOException {
		List<ImageDataDump> allImageData = new ArrayList<>();

		// The document is closed when this block ends, after every page has been handled; the
		// returned dumps outlive it.
		try (PDDocument document = PDDocument.load(new File(inputPdfPath))) {

			// Counted from 1, so the first page yields 1, which ImageDataDump requires to be
			// greater than zero.
			int pageNumber = 0;
			// Logger setup to suppress PDFBox logging
			Level previousLevel = Logger.getLogger("org.apache.pdfbox").getLevel();
			Logger.getLogger("org.apache.pdfbox").setLevel(Level.SEVERE);

			// Loop through all pages of the PDF
			for (PDPage page : document.getPages()) {
				pageNumber++;

				// Create an extractor engine to process the current page
				PDFImageExtractorEngine extractor = new PDFImageExtractorEngine(page, imageProcessor, tempDir,
						pageNumber, (int) page.getMediaBox().getHeight());
				// The media box height is cut to an int before it reaches the extractor, so 841.89
				// points is passed as 841. A new extractor per page keeps each one's collected
				// dumps to that page.
				extractor.processPage(page);

				// Add image data from the current page to the overall list
				allImageData.addAll(extractor.getImageDataDumps());
			}

			// Re-enable PDFBox logging at its previous level
			Logger.getLogger("org.apache.pdfbox").setLevel(previousLevel);
		}

		// Empty when no page produced a dump; entries follow page order.
		return allImageData;
	}

	/**
	 * Serializes an {@link ImageDataDump} object to a JSON object.
	 * <p>
	 * This method converts the data in the {@code ImageDataDump} into a structured
	 * JSON format. It includes details about the image (path, width, height, and
	 * bounds), QR code rectangle, page number, rotation angle, and whether the
	 * image represents a full image QR code.
	 * </p>
	 *
	 * <p>
	 * <b>Usage Example:</b>
	 * </p>
	 *
	 * <pre>{@code
	 * ImageDataDump dump = ...; // get an ImageDataDump object
	 * JSONObject json = serializeToJson(dump);
	 * System.out.println(json.toString(4)); // prints formatted JSON
	 * }</pre>
	 *
	 * @param dump the {@code ImageDataDump} object to serialize
	 * @return a {@code JSONObject} representing the serialized data
	 */
	public static JSONObject serializeToJson(ImageDataDump dump) {
		// Page, Angle, IsFullImage and Identificator are always put, while the Image and
		// QRCodeRectangle keys appear only when those parts are non-null. org.json drops a key put
		// with a null value, so a null identifier leaves Identificator out.
		JSONObject result = new JSONObject();

		// Serialize the image details
		ImageWrapper image = dump.getImage();
		if (image != null) {
			JSONObject imageJson = new JSONObject();
			imageJson.put("ImagePath", image.imagePath);
			imageJson.put("ImageWidth", image.imageWidth);
			imageJson.put("ImageHeight", image.imageHeight);

			// Serialize the bounds (Rectangle2D.Float) if it's not null
			Rectangle2D.Float bounds = image.getBounds();
			// Bounds is the image's placement in PDF units, while ImageWidth and ImageHeight are
			// pixel counts that stay 0 unless processImage has read the file.
			if (bounds != null) {
				JSONObject boundsJson = new JSONObject();
				boundsJson.put("X", bounds.getX());
				boundsJson.put("Y", bounds.getY());
				boundsJson.put("Width", bounds.getWidth());
				boundsJson.put("Height", bounds.getHeight());
				imageJson.put("Bounds", boundsJson);
			}

			result.put("Image", imageJson);
		}

		// Serialize the QR Code Rectangle
		Rectangle2D qrCodeRect = dump.getQRCodeRectangle();
		if (qrCodeRect != null) {
			JSONObject qrCodeRectJson = new JSONObject();
			qrCodeRectJson.put("X", qrCodeRect.getX());
			qrCodeRectJson.put("Y", qrCodeRect.getY());
			qrCodeRectJson.put("Width", qrCodeRect.getWidth());
			qrCodeRectJson.put("Height", qrCodeRect.getHeight());
			result.put("QRCodeRectangle", qrCodeRectJson);
		}

		// Serialize other fields
		result.put("Page", dump.getPage());
		// Angle is the rotation taken from the placement matrix as is, not the quarter-turn value
		// convertQrRectToPdf uses for mapping.
		result.put("Angle", dump.getAngle());
		result.put("IsFullImage", dump.isFullImage());
		result.put("Identificator", dump.getImageIdentifier());

		return result;
	}

	/**
	 * Runs processPdf on every file in a fixed folder whose name ends in lower-case .pdf, creating
	 * a new temporary directory per file, and prints each dump.
	 */
	public static void main2(String[] args) {

		try {
			// Directory containing the PDF files
			String directoryPath = "c:\\Projects\\example-app\\example-app-tools\\Projekty\\Tools\\btsigner\\testy\\sQRKodem\\";
			File directory = new File(directoryPath);

			if (!directory.isDirectory()) {
				System.err.println("Invalid directory: " + directoryPath);
				return;
			}

			// Initialize PdfImageProcessor
			PdfImageProcessor imageProcessor = new PdfImageProcessor(new QRCodeProcessor());
			PdfImageDumper dumper = new PdfImageDumper(imageProcessor);

			// Process each PDF file in the directory
			File[] files = directory.listFiles((dir, name) -> name.endsWith(".pdf"));
			// listFiles returns null when the path cannot be listed, hence the null check beside
			// the empty one.
			if (files == null || files.length == 0) {
				System.out.println("No PDF files found in directory: " + directoryPath);
				return;
			}

			for (File file : files) {
				String pdfPath = file.getAbsolutePath();
				System.out.println("\n\nProcessing file: " + pdfPath);

				// One dumper, and so one processor, serves all files, so an image already seen
				// without a QR code in an earlier file returns nothing in later ones.
				List<ImageDataDump> dumps = dumper.processPdf(pdfPath, Files.createTempDirectory("test"));

				for (ImageDataDump dump : dumps) {
					System.out.println("Page: " + dump.getPage());
					System.out.println("Image ID: " + dump.getImageIdentifier());
					System.out.println("Bounds: " + dump.getImage().bounds);
					System.out.println("QRCodeRect: " + dump.getQRCodeRectangle());
				}

			}
		} catch (IOException e) {
			// An IOException from any file ends the whole run; later files are not processed.
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same pipeline on one PDF in the working directory and prints each dump.
	 */
	public static void main(String[] args) {
		try {
			String pdfPath = "inputqrtest.pdf";
			PdfImageProcessor imageProcessor = new PdfImageProcessor(new QRCodeProcessor());
			PdfImageDumper dumper = new PdfImageDumper(imageProcessor);
			List<ImageDataDump> dumps = dumper.processPdf(pdfPath, Files.createTempDirectory("test"));

			for (ImageDataDump dump : dumps) {
				System.out.println("Page: " + dump.getPage());
				System.out.println("Image ID: " + dump.getImageIdentifier());
				System.out.println("Bounds: " + dump.getImage().bounds);
				System.out.println("QRCodeRect: " + dump.getQRCodeRectangle());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
