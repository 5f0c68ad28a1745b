/*
 * Submits a PDF to a remote PDF/A validation web form and turns its HTML reply into a boolean.
 * validatePDF posts the file as a multipart form and hands the response body to
 * parseValidationResult. It then writes the collected messages to a log file beside the PDF
 * through writeLogToFile. All methods share the static log string, which validatePDF clears at its
 * start, so each log file covers a single validation run.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BTPDFA3bNationalArchiveCZValidator {

    // The URL of the validator
    private static final String VALIDATOR_URL = System.getProperty("bt.signer.nacr.url", "https://digi.nacr.cz/validatorPDF/");

    /**
     * Shared by every method here: logMessage appends to it, validatePDF resets it, and getLog and
     * writeLogToFile read it.
     */
    private static String log = "";

    public static void main(String[] args) {
        try {
            // The PDF file to validate
            File pdfFile = new File("output_nosignature.pdf");
            // The PDF standard to validate against (e.g., "3b")
            String norma = "3b";
            // Call the validation method
            boolean isValid = validatePDF(pdfFile, norma);
            System.out.println("PDF is valid: " + isValid);

            // validatePDF has already written this log; Files.write truncates by default, so this
            // rewrites the same file with the same text.
            writeLogToFile(pdfFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    // Method to validate the PDF
    public static boolean validatePDF(File pdfFile, String norma) throws IOException {
        // Clears messages from a previous call so the log file written below holds only this run.
        log = "";
        logMessage("Starting PDF validation process...");

        System.out.println(" \"Starting PDF validation process... nacr validator");
        // Create an HTTP Client
        CloseableHttpClient httpClient = HttpClients.createDefault();
        // Create a POST request
        HttpPost uploadFile = new HttpPost(VALIDATOR_URL);
        // Build the multipart entity
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The multipart field names soubor, norma and akce are what the remote form receives;
        // norma carries the caller's standard, for example 3b from main.
        builder.addBinaryBody("soubor", pdfFile);
        builder.addTextBody("norma", norma);
        builder.addTextBody("akce", "Zaslat"); // Submit parameter
        HttpEntity multipart = builder.build();
        uploadFile.setEntity(multipart);

        // Execute the POST request and retrieve the response
        logMessage("Uploading PDF file to validator...");
        HttpResponse response = httpClient.execute(uploadFile);
        logMessage("Upload complete. Waiting for validation result...");

        // Get the response entity
        HttpEntity responseEntity = response.getEntity();
        String responseString = null;
        // A reply with no body leaves responseString null, which parseValidationResult reports as
        // a failed validation.
        if (responseEntity != null) {
            logMessage("Response received from validator, parsing result...");
            responseString = EntityUtils.toString(responseEntity);
            logMessage("Response from Validator:\n" + responseString);
        }

        // Close the connection
        httpClient.close();

        // Parsing can follow the close because the body was already read into a string.
        boolean res = parseValidationResult(responseString);

        // The log is written whether validation passed or failed, so every call leaves a
        // .nacr.log.html file next to the PDF.
        writeLogToFile(pdfFile);

        if (!res)
        {
            System.out.println("XXXXXXXXX nacr validator failed for: " + pdfFile.getName());
        }
        else {
            System.out.println("-----  OK nacr validator OK for: " + pdfFile.getName());
        }
        return res;

    }


    // Method to parse the validation result from the HTML response
    public static boolean parseValidationResult(String htmlResponse) {
        // Null or empty input counts as not valid rather than throwing.
        if (htmlResponse == null || htmlResponse.isEmpty()) {
            logMessage("No response received from the validator.");
            return false;
        }

        Document doc = Jsoup.parse(htmlResponse);

        // Find the element indicating successful validation
        Element successElement = doc.selectFirst("div[style=color:green]");
        // The attribute selector matches only a style value exactly equal to color:green, so a
        // spaced value such as color: green would not match; a green block wins even if a red one
        // is also present.
        if (successElement != null) {
            logMessage("Validation Successful: " + successElement.text());
            return true;
        }

        // Find the element indicating validation errors
        Element errorElement = doc.selectFirst("div[style=color:red]");
        // Finding a red block and finding nothing both yield false; only the logged message
        // differs.
        if (errorElement != null) {
            logMessage("Validation Error: " + errorElement.text());
        } else {
            logMessage("Could not determine the validation result.");
        }
        return false;
    }


    // Method to append messages to the log variable
    private static void logMessage(String message) {
        // Each message is stored on its own line by appending a newline.
        log += message + "\n";
    }

    // Method to return the log as a String
    public static String getLog() {
        return log;
    }


    // Method to write the log to a file
    public static void writeLogToFile(File pdfFile) throws IOException
    {
        // Get the parent directory of the PDF file
        String parentDir = pdfFile.getParent();
        // A bare file name such as output.pdf has no parent, so the log goes to the working
        // directory.
        if (parentDir == null) {
            parentDir = "."; // Fallback to current directory if parent is null
        }

        // Generate the log file name based on the PDF file name
        String logFileName = pdfFile.getName().replaceAll("\\.pdf$", "") + ".nacr.log.html";
        // The .pdf suffix is stripped case-sensitively before appending: report.pdf in dir becomes
        // dir/report.nacr.log.html, while REPORT.PDF gives REPORT.PDF.nacr.log.html.
        Path logFilePath = Paths.get(parentDir, logFileName);

        // Write log to file
        Files.write(logFilePath, getLog().getBytes());
        System.out.println("Log written to: " + logFilePath.toAbsolutePath());
    }

}
