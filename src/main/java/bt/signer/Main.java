package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

    static boolean useNACR = true;

    private Path _tempDir;

    private final List<Path> _tempFiles = new ArrayList<>();

    private static void logDebug(JSONObject config, String message) {
        if (config.has("debug") && config.getBoolean("debug")) {
            System.out.println("[DEBUG] " + message);
        }
    }

    public static void main(String[] args) {
        System.out.println("Java Vendor: " + System.getProperty("java.vendor"));
        System.out.println("Java Version: " + System.getProperty("java.version"));
        Main mainApp = new Main();
        mainApp.executeMain(args);
    }

    public void executeMain(String[] args) {
        try {
            
            if (args.length == 1 && "--list-certs".equalsIgnoreCase(args[0])) {
                JSONArray certs = BTCertificateManager.getAllCertificatesAsJson();
                System.out.println(certs.toString(4));
                System.exit(0);
            }

            boolean toEmbeddTimeStamp = true;
            boolean toDeleteFiles = true;
            

            // args[0] - encrypted config file path
            if (args.length != 1) {
                System.err.println("Invalid number of arguments. Expected one argument: [encryptedConfigFilePath]");
                System.exit(1);
            }
            
            // Handle encrypted config JSON file from the specified path
            String encryptedConfigFilePath = args[0];
            System.out.println("Received encrypted config file path: " + encryptedConfigFilePath);

            // Decrypt the JSON file in memory
            String decryptedConfigJson = decryptConfigFile(encryptedConfigFilePath);
            System.out.println("Configuration file decrypted successfully.");

            // Parse the JSON content
            JSONObject config = new JSONObject(decryptedConfigJson);
            String task = config.getString("task");
            _tempDir = Paths.get(config.getString("tempdir"));

            boolean toValidate = false;

            // Proceed based on "task" field in decrypted config
            if ("qrdetect".equalsIgnoreCase(task)) {
                qrCodeDetectMain(config);
            } else if ("sign".equalsIgnoreCase(task)) {
                executeSignatureProcess(config, toEmbeddTimeStamp, toDeleteFiles, toValidate);
            } else {
                System.err.println("Invalid task specified in the config file.");
                System.exit(1);
            }

        } catch (Exception e) {
            System.err.println("An error occurred: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    public JSONArray qrCodeDetectMain(JSONObject config) throws Exception {
        System.out.println("QR Code detection phase started.");
        JSONArray documents = config.getJSONArray("documents");
        JSONArray results = new JSONArray(); // Array to hold QR code detection results

        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.getJSONObject(i);
            String inputPdfPath = doc.getString("input");

            File inputPdf = new File(inputPdfPath);
            if (!inputPdf.exists()) {
                logDebug(config, "PDF file does not exist: " + inputPdfPath);
                continue;  // Skip to the next document if this one doesn't exist
            }
 
            // Use PdfImageDumper to retrieve all images and their data from the PDF
            PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
            List<PdfImageProcessor.ImageDataDump> imageDataDumps = dumper.getImages(inputPdfPath, _tempDir);

            if (imageDataDumps == null || imageDataDumps.isEmpty()) {
                System.out.println("No images or QR codes found in the PDF.");
                continue;
            }

            JSONArray imageDataDumpsArray = dumper.getImagesAsArray(imageDataDumps, inputPdfPath);
            PdfImageProcessor.ImageDataDump image=imageDataDumps.get(0);
            String imageId = image.getImageIdentifier();
            RemoveImagesFromPDF.removeImageById(new File(inputPdfPath), new File(inputPdfPath+".out"), image.getPage(), imageId, new Rectangle2D.Float());
            // collect the detected QR code pages of every document
            results.putAll(imageDataDumpsArray);
        }
        System.out.println("QR Code detection results: " + results.toString(4));
        return results;
    }

    private JSONObject rectToJson(Rectangle2D qrCodeRect) {
        JSONObject rectJson = new JSONObject();
        rectJson.put("x", qrCodeRect.getX());
        rectJson.put("y", qrCodeRect.getY());
        rectJson.put("width", qrCodeRect.getWidth());
        rectJson.put("height", qrCodeRect.getHeight());
        return rectJson;
    }

    /**
     * Handles the signing task based on the provided configuration JSON.
     *
     * @param config the configuration JSON object
     * @throws Exception if an error occurs during the signing process
     */
    public void executeSignatureProcess(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles, boolean toValidate) throws Exception {
        logConfig(config);

        // Get the certificate and initialize the signature creation
        BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(config.getString("thumbprint"));
        BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(
                certWithKey.getPrivateKey(),
                certWithKey.getCertificateChain());

        JSONArray documents = config.getJSONArray("documents");
        boolean failed = false;
        for (int i = 0; i < documents.length(); i++) {
            try {

                JSONObject doc = documents.getJSONObject(i);
                String inputPdfPath = doc.getString("input");
                String outputPdfPath = doc.getString("output");

                String tsaUrl = config.getString("tsa");
                String tsaUsername = config.getString("tsaUser");
                String tsaPassword = config.getString("tsaPass");

                File inputPdfFile = new File(inputPdfPath).getCanonicalFile();
                File outputPdfFile = new File(outputPdfPath).getCanonicalFile();

                // Check if the file is already signed
                if (BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(inputPdfFile)) {
                    System.err.println("Error: The file is already signed: " + inputPdfPath);
                    continue;
                }

                // Check permissions for the output directory (the output may name the directory itself)
                File outputDir = outputPdfFile.isDirectory() ? outputPdfFile : outputPdfFile.getParentFile();
                if (!outputDir.canWrite()) {
                    System.err.println("Error: Access denied for output file: " + outputPdfPath);
                    continue;
                }

                // Ensure the input and output directories are different
                if (!inputPdfFile.getParentFile().equals(outputDir)) {

                    String originalFileName = removeExtension(inputPdfPath);
                    String originalExtension = getExtension(inputPdfPath);

                    // Process the conversion with temp file
                    Path tempConvertedFile = processConversion(inputPdfFile, originalFileName);
                    validatePDF(tempConvertedFile.toFile(), toValidate);

                    // Remove the image and use temp file
                    Path tempRemovedImage = removeImage(tempConvertedFile.toFile(), doc);
                    validatePDF(tempRemovedImage.toFile(), toValidate);

                    // Sign the PDF with temp file
                    Path signedFile = signPdf(tempRemovedImage.toFile(), originalFileName, config, doc, signing, toValidate);

                    // Set the TSA truststore if config "tsa" contains "tsabase.ica.cz"
                    if (tsaUrl.contains("tsabase.ica.cz")) {
                        System.out.println("Gonna use CustomTrustStore truststore for ICA TSA");
                        logDebug(config, "Gonna timestamp with custom ICA truststore");
                        CustomTrustManager.configureCustomTrustStore();
                     } else {
                        System.out.println("Gonna use default truststore for TSA");
                    }

                    // Embed the timestamp if the flag is set
                    if (toEmbeddTimeStamp) {
                        Path timestampedFile = embedTimestamp(signedFile.toFile(), tsaUrl, tsaUsername, tsaPassword, originalFileName);

                        // Prepare the temp file for validation with the long-term information
                        Path ltFile = addValidationInformation(timestampedFile.toFile(), originalFileName);

                        // Copy and clean the final file to the output directory
                        copyAndCleanFiles(config, ltFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
                    } else {
                        // If not embedding the timestamp, directly copy the signed file to the output path
                        copyAndCleanFiles(config,signedFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
                    }
                } else {
                    System.err.println("Error: The output directory cannot be the same as the input directory.");
                    continue;
                }

            } catch (Exception e) {
                System.err.println(e.getLocalizedMessage());
                e.printStackTrace();
                failed = true;
            } finally {
                // The temp copies of this document (converted, image removed, signed, timestamped)
                if (toDeleteFiles) {
                    for (Path tempFile : _tempFiles) {
                        tempFile.toFile().delete();
                    }
                }
                _tempFiles.clear();
            }
        }

        if (failed) {
            throw new Exception("Signing failed for at least one document.");
        }
    }

    /**
     * Appends the original extension if the file name does not end with ".pdf".
     *
     * @param filePath The original file path.
     * @param originalExtension The original file extension.
     * @return The corrected file path.
     */
    private static Path ensurePdfExtension(Path filePath, String originalExtension) {
        String fileName = filePath.toString();
        if (!fileName.toLowerCase().endsWith(".pdf")) {
            fileName = fileName + originalExtension;
        }
        return Paths.get(fileName);
    }

    /**
     * Log config JSON
     *
     * @param config
     */
    private static void logConfig(JSONObject config) {
        // Log the configuration details
        logDebug(config,"Thumbprint: " + config.getString("thumbprint"));
        logDebug(config,"TSA URL: " + config.getString("tsa"));
        logDebug(config,"Reason: " + config.getString("reason"));
        logDebug(config,"Location: " + config.getString("location"));
        logDebug(config,"Contact: " + config.getString("contact"));
        logDebug(config,"Image Path: " + config.getString("image"));
    }

    /**
     * Removes the file extension from a given file path.
     *
     * @param filePath The file path.
     * @return The file name without the extension.
     */
    private static String removeExtension(String filePath) {
        String originalFileName = new File(filePath).getName();
        int dotIndex = originalFileName.lastIndexOf(".");
        return (dotIndex > 0) ? originalFileName.substring(0, dotIndex) : originalFileName;
    }

    /**
     * Extracts the file extension from a given file path.
     *
     * @param filePath The file path.
     * @return The file extension.
     */
    private static String getExtension(String filePath) {
        String originalFileName = new File(filePath).getName();
        int dotIndex = originalFileName.lastIndexOf(".");
        return (dotIndex > 0) ? originalFileName.substring(dotIndex) : ".pdf";
    }

    /**
     * Processes the conversion of the input PDF file to PDF/A-3b.
     *
     * @param inputPdfFile     The input PDF file.
     * @param originalFileName The original file name.
     * @return The path to the converted PDF file.
     * @throws Exception If an error occurs during conversion.
     */
    private Path processConversion(File inputPdfFile, String originalFileName) throws Exception {
        Path tempConvertedFile = createTempFile("converted_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

        // Conversion to PDF/A-3b
        BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
        converter.convertToPDFA3b(inputPdfFile, tempConvertedFile.toFile());
        return tempConvertedFile;
    }

    /**
     * Validates the converted PDF file.
     *
     * @param pdfFile The PDF file to validate.
     * @param toValidate
     * @throws Exception If validation fails.
     */
    private void validatePDF(File pdfFile, boolean toValidate) throws Exception {
        if (toValidate) {
            String norma = "3b";  // PDF/A-3b

            BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(pdfFile, pdfFile);

            if (useNACR && !BTPDFA3bNationalArchiveCZValidator.validatePDF(pdfFile, norma)) {
                throw new Exception("Validation failed for file: " + pdfFile.getAbsolutePath());
            } else {
                System.out.println("PDF validated successfully.");
            }
        }
    }

    /**
     * Removes an image from the PDF file.
     *
     * @param convertedFile The converted PDF file.
     * @param doc         The JSON object containing image and page information.
     * @return The path to the modified PDF file.
     * @throws IOException If an I/O error occurs.
     */
    private Path removeImage(File convertedFile, JSONObject doc) throws IOException {
        Path tempRemovedImage = createTempFile("removedimage_" + UUID.randomUUID().toString() , ".pdf");

        // Removing the image from the PDF
        RemoveImagesFromPDF.removeImageById(convertedFile, tempRemovedImage.toFile(),
                doc.getInt("page"), doc.getString("imageId"), new Rectangle2D.Float());
        return tempRemovedImage;
    }

    /**
     * Signs the PDF file.
     *
     * @param removedImageFile The PDF file with the image removed.
     * @param originalFileName The original file name.
     * @param config           The configuration JSON object.
     * @param doc              The JSON object containing document information.
     * @param signing          The instance of BTCreateVisibleSignatureWindowsStore.
     * @param toValidate
     * @return The path to the signed PDF file.
     * @throws Exception If an error occurs during signing.
     */
    private Path signPdf(File removedImageFile, String originalFileName, JSONObject config, JSONObject doc, BTCreateVisibleSignatureWindowsStore signing, boolean toValidate) throws Exception {
        System.out.println("Starting PDF signing process...");
        
        // Print the original file name
        System.out.println("Original File Name: " + originalFileName);
    
        // Create a temporary file to store the signed PDF
        Path signedFile = createTempFile("signed_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        System.out.println("Temporary signed file created at: " + signedFile);

        // Extract rect information from the JSON object
        System.out.println("Extracting rectangle data from JSON...");
        JSONObject rect = doc.getJSONObject("rect");
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        double width = rect.getDouble("width");
        double height = rect.getDouble("height");
    
        System.out.println("Rectangle Details - X: " + x + ", Y: " + y + ", Width: " + width + ", Height: " + height);
    
        // Check the image file path
        String imageFile = config.getString("image");
        System.out.println("Image file path from config: " + imageFile);
    
        // Rectangle information for the signature placement
        Rectangle2D.Double rect2D = new Rectangle2D.Double(x, y, width, height);
    
        // Set the image file for the signature
        if (imageFile != null && !imageFile.isEmpty()) {
            File file = new File(imageFile);
            if (Files.exists(file.toPath())) {
                System.out.println("Image file exists: " + imageFile);
                signing.setImageFile(file);  // Set the image file for signature
            } else {
                System.out.println("File does not exist: " + imageFile);
            }
        } else {
            System.out.println("Invalid file path: " + imageFile);
        }
    
        System.out.println("Preparing to sign the PDF...");
    
        // Sign the PDF
        signing.signPDF(removedImageFile, signedFile.toFile(), doc.getInt("page") - 1, rect2D,
                doc.getString("imageId"), config.getBoolean("toIncludeSignature"), config.getString("reason"),
                config.getString("location"), config.getString("contact"));
    
        System.out.println("PDF signing completed successfully.");
    
        // Validate the signed PDF
        if (toValidate) {
            System.out.println("Validation requested. Validating signed PDF...");
            validatePDF(signedFile.toFile(), toValidate);
            System.out.println("Validation completed.");
        } else {
            System.out.println("Validation not requested. Skipping validation.");
        }
    
        System.out.println("Returning signed file: " + signedFile);
        return signedFile;
    }

    /**
     * Embeds a timestamp into the signed PDF file.
     *
     * @param signedFile       The signed PDF file.
     * @param tsaUrl           The TSA server URL.
     * @param tsaUsername      The TSA server username.
     * @param tsaPassword      The TSA server password.
     * @param originalFileName The original file name.
     * @return The path to the timestamped PDF file.
     * @throws IOException        If an I/O error occurs.
     * @throws URISyntaxException If an error occurs with the URI syntax.
     */
    private Path embedTimestamp(File signedFile, String tsaUrl, String tsaUsername, String tsaPassword, String originalFileName)
            throws IOException, URISyntaxException {
        Path tempSignedETS = createTempFile("signed_windowstore_ETS_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        BTEmbedTimeStamp et = new BTEmbedTimeStamp(tsaUrl, tsaUsername, tsaPassword);
        et.embedTimeStamp(signedFile, tempSignedETS.toFile());
        return tempSignedETS;
    }

    /**
     * Adds long-term validation information to the timestamped PDF file.
     *
     * @param timestampedFile  The timestamped PDF file.
     * @param originalFileName The original file name.
     * @return The path to the PDF with long-term validation information.
     * @throws IOException If an I/O error occurs.
     */
    private Path addValidationInformation(File timestampedFile, String originalFileName) throws IOException {
        Path tempSignedLT = createTempFile("signed_windowstore_LT_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        BTAddValidationInformationLT av = new BTAddValidationInformationLT();
        av.validateSignature(timestampedFile, tempSignedLT.toFile());
        return tempSignedLT;
    }

    /**
     * Copies the source file to the output path and optionally deletes the source file.
     *
     * @param config           The configuration JSON object.
     * @param sourceFile       The file to copy.
     * @param outputPdfPath    The destination output PDF path.
     * @param originalFileName The original file name.
     * @param originalExtension
     * @param toDeleteFiles
     * @throws IOException If an I/O error occurs.
     */
    private static void copyAndCleanFiles(JSONObject config, File sourceFile, String outputPdfPath, String originalFileName, String originalExtension, boolean toDeleteFiles) throws IOException {
        logDebug(config, "Source File: " + sourceFile);
        logDebug(config, "Output Path: " + outputPdfPath);
        logDebug(config, "Original File Name: " + originalFileName);
        logDebug(config, "Delete Source File After Copy: " + toDeleteFiles);
    
        File outFile = new File(outputPdfPath);
        Path destPath;
        
        // Check if the output path is a directory
        if (Files.isDirectory(outFile.toPath())) {
            destPath = outFile.toPath().resolve(originalFileName);  // Resolve the original file name in the output directory
        } else {
            destPath = outFile.toPath();  // Assume it's a full file path including the file name
        }
        
        logDebug(config, "Destination Path before ensuring PDF extension: " + destPath);
    
        // Append the original extension unless the path already ends with ".pdf"
        Path correctedOutputPdfPath = Main.ensurePdfExtension(destPath, originalExtension);
        
        logDebug(config, "Corrected Destination Path: " + correctedOutputPdfPath);
    
        // Copy the final file to the output PDF path, replacing any existing file
        try {
            Files.copy(sourceFile.toPath(), correctedOutputPdfPath, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Signed and validated file at: " + correctedOutputPdfPath);
        } catch (IOException e) {
            System.err.println("Error while copying the file: " + e.getMessage());
            throw e;  // Rethrow to let the caller handle it if needed
        }
    
        // Delete the source file if required
        if (toDeleteFiles) {
            if (sourceFile.delete()) {
                logDebug(config, "Source file deleted: " + sourceFile);
            } else {
                System.err.println("Failed to delete source file: " + sourceFile);
            }
        }
    }

    
    /**
     * Creates a temporary file.
     * @param prefix The prefix string to be used in generating the file's name.
     * @param suffix The suffix string to be used in generating the file's name.
     * @return The path to the newly created file.
     * @throws IOException If an I/O error occurs.
     */
    private Path createTempFile(String prefix, String suffix) throws IOException {
        Path tempFile = Files.createTempFile(_tempDir,prefix, suffix);
        _tempFiles.add(tempFile);
        return tempFile;
    }

    private void deleteTempFolder(Path tempFolder) throws IOException {
    }

        // Common salt used for all key derivation 
        private static final byte[] commonSalt = "REPLACE_WITH_SALT".getBytes(StandardCharsets.UTF_8);
    
        private static byte[] deriveKeyFromFileName(String filePath) throws Exception {
        // Combine the file path and salt
        byte[] fileNameBytes = filePath.getBytes(StandardCharsets.UTF_8);
        byte[] keyMaterial = new byte[fileNameBytes.length + commonSalt.length];
        System.arraycopy(fileNameBytes, 0, keyMaterial, 0, fileNameBytes.length);
        System.arraycopy(commonSalt, 0, keyMaterial, fileNameBytes.length, commonSalt.length);
    
        // Derive the key from the combined material
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] key = sha256.digest(keyMaterial);
        for (int i = 0; i < 378; i++) {
            key = sha256.digest(key);
        }  
        return Arrays.copyOf(key, 16); // Use only the first 16 bytes for AES-128
        }
    
        public static String decryptConfigFile(String encryptedFilePath) throws Exception {
            // Read the encrypted content from the file
            byte[] fileContent = Files.readAllBytes(Paths.get(encryptedFilePath));
        
            // Derive the key using the same method used for encryption
            byte[] key = deriveKeyFromFileName(encryptedFilePath);
        
            // Extract IV (first 16 bytes) and encrypted data
            byte[] iv = new byte[16];
            System.arraycopy(fileContent, 0, iv, 0, 16);
            byte[] encryptedData = new byte[fileContent.length - 16];
            System.arraycopy(fileContent, 16, encryptedData, 0, encryptedData.length);
        
            // Setup AES decryption with the extracted IV
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        
            // Decrypt the data in memory
            byte[] decryptedData = cipher.doFinal(encryptedData);
        
            // Return the decrypted data as a string
            return new String(decryptedData, StandardCharsets.UTF_8);
        }
    
}
