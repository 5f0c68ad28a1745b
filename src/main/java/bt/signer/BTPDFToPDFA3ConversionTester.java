/*
 * Batch-tests the PDF/A-3b conversion. main removes earlier output_ files from a fixed directory,
 * converts each remaining PDF to output_<name>, and checks every result with both the remote
 * archive validator and a local VeraPDF batch script. validatePDFWithVeraPDF runs the external
 * tool on the 8.3 short path from getShortPathName. It records each non-compliant input, together
 * with the tool's full output, in the shared static list and map. Those records feed the
 * append-mode log writers and the summary printed at the end of main.
 */
package bt.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

public class BTPDFToPDFA3ConversionTester
{

  /**
   * Filled only by validatePDFWithVeraPDF on a non-compliant result, keyed by the original input
   * file rather than the converted one.
   */
  static List<File> nonCompliantFiles = new ArrayList<>();
  /**
   * Maps each VeraPDF-rejected input file to the combined tool output; the same input rejected
   * again overwrites its earlier entry.
   */
  static Map<File, String> fileComplianceMap = new HashMap<>();

  /**
   * The first file only supplies the name for messages and the record key; the second is the PDF
   * actually checked.
   */
  static boolean validatePDFWithVeraPDF(File inputFileJustForName, File pdfFile) {

    try {
      // Define the path to the verapdf.bat file (Windows batch script)
      String verapdfBatPath = System.getProperty("bt.signer.verapdf", "C:\\Users\\example.user\\verapdf\\verapdf.bat");  // Provide the correct full path to the .bat file

      // Check if the verapdf.bat file exists
      File batFile = new File(verapdfBatPath);
      // A missing script reports the file as compliant and records nothing.
      if (!batFile.exists()) {
        System.out.println("Error: VeraPDF .bat file does not exist at the specified path: " + verapdfBatPath);
        return true;  // Return true to avoid further validation
      }

      // Get the short path for the PDF file path
      String shortPdfPath = getShortPathName(pdfFile.getAbsolutePath());

      // Run the verapdf.bat file with the input PDF file
      ProcessBuilder processBuilder = new ProcessBuilder(verapdfBatPath, shortPdfPath);

      // Set the working directory to where verapdf.bat is located
      processBuilder.directory(batFile.getAbsoluteFile().getParentFile());  // Path to where the verapdf.bat is located

      // Error output is merged into standard output, so a full error pipe cannot block the tool
      processBuilder.redirectErrorStream(true);
      Process process = processBuilder.start();

      StringBuilder outputBuilder = new StringBuilder();

      // Read the output from VeraPDF
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      // The merged output is read to its end, each line tagged Output: in one buffer; the error
      // stream read below is then empty.
      while ((line = reader.readLine()) != null) {
        outputBuilder.append("Output: ").append(line).append(System.lineSeparator());
      }

      // Read the error output (if any)
      BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      while ((line = errorReader.readLine()) != null) {
        outputBuilder.append("Error: ").append(line).append(System.lineSeparator());
      }

      // Wait for the process to finish
      int exitCode = process.waitFor();
      outputBuilder.append("Exit Code: ").append(exitCode).append(System.lineSeparator());
      // The exit code is only written into the text; compliance is decided from the output below,
      // not from this code.
      if (exitCode == 0) {
        outputBuilder.append(pdfFile.getName()).append(" validation completed successfully.").append(System.lineSeparator());
      } else {
        outputBuilder.append(pdfFile.getName()).append(" validation failed with exit code: ").append(exitCode).append(System.lineSeparator());
      }

      // Now we parse the output to check for compliance
      String output = outputBuilder.toString();

      // VeraPDF might output something like "isCompliant="true" or isCompliant="false"
      boolean isCompliant = output.contains("isCompliant=\"true\"");

      // Compliance means the literal isCompliant="true" occurs anywhere in the combined output,
      // stderr lines included; if it is absent, for example because the tool printed nothing, the
      // file counts as non-compliant.
      if (isCompliant) {
        System.out.println("=== VERA === OK - The PDF file '" + inputFileJustForName.getName() + "' is compliant with PDF/A-3B standards.\n\n");
      } else {
        System.out.println("=== VERA === XXX - The PDF file '" + inputFileJustForName.getName() + "' is NOT compliant with PDF/A-3B standards.\n\n");
        // Only this branch records the file; compliant files leave no trace in the list or map.
        nonCompliantFiles.add(inputFileJustForName);
        fileComplianceMap.put(inputFileJustForName, output);
      }

      return isCompliant;  // Return the compliance status

    } catch (Exception e) {
      // Any exception, including an interrupted wait, yields false without recording the file.
      System.out.println("Validation failed for: " + pdfFile.getName());
      e.printStackTrace();
      return false;  // Return false if an exception occurs
    }
  }

  public static String getShortPathName(String longPath) throws IOException, InterruptedException {
    // Short 8.3 paths exist only on Windows; elsewhere the path is used as it is.
    if (!System.getProperty("os.name").toLowerCase().contains("win")) {
      return longPath;
    }
    // Inside cmd's for loop, %~sI expands the quoted loop value to its short 8.3 path, which echo
    // prints on one line.
    ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "for %I in (\"" + longPath + "\") do @echo %~sI");
    // With error output merged, an error message from cmd would be the first line read and
    // returned.
    pb.redirectErrorStream(true);
    Process process = pb.start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // readLine returns null if the command printed nothing, and that null is returned.
    String shortPath = reader.readLine();  // Should contain the short 8.3 path.
    reader.close();
    process.waitFor();
    return shortPath;
  }

  public static void logNonCompliantFiles(Map<File, String> fileComplianceMap, String logFilePath) {
      // Append mode adds to the file on each call; because every call writes the whole map,
      // entries from earlier calls are written again.
      try (FileWriter writer = new FileWriter(logFilePath, true)) {
          writer.write("\nNon compliant Files:\n");
          for (File file : fileComplianceMap.keySet()) {
              writer.write("File: " + file.getName() + "\n");
          }

          writer.write("\nNon compliant Files Reasons:\n");
          // The second section repeats each file with its full captured VeraPDF output as the
          // reason, which spans many lines.
          for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
              writer.write("File: " + entry.getKey().getName() + " - Status: " + entry.getValue() + "\n");
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
  }

  /**
   * Writes a single entry: the one that comes last in the map's iteration order.
   */
  public static void logLastNonCompliantFile(Map<File, String> fileComplianceMap, String logFilePath) {
    // Check if the fileComplianceMap is not empty
    if (fileComplianceMap.isEmpty()) {
      // An empty map writes nothing and does not create the log file.
      return;
    }

    // Get the last entry in the map
    Map.Entry<File, String> lastEntry = null;
    for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
      lastEntry = entry;  // Iterate to the last entry
    }

    if (lastEntry != null) {
      try (FileWriter writer = new FileWriter(logFilePath, true)) {
        writer.write("\nLast Non-compliant File:\n");
        writer.write("File: " + lastEntry.getKey().getName() + "\n");
        writer.write("Reason: " + lastEntry.getValue() + "\n");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }


public static void main(String[] args) {
  try {
    // Input PDF path
    File inputFile = new File("C:\\Projects\\example-project\\example-tools\\Projekty\\Tools\\btsigner\\testy\\sQRKodem\\nc\\nosignature.pdf");

    // Reassigned for every processed file in the loop below.
    File outputFile = new File("output_pdfa3b.pdf");

    // Create converter instance
    BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();

      File directory = new File(System.getProperty("bt.signer.tester.folder", "C:\\Projects\\example-project\\example-tools\\Projekty\\Tools\\btsigner\\testy\\jeden"));

      // A missing directory or a plain file stops the run before anything is deleted.
      if (!directory.exists() || !directory.isDirectory()) {
      System.out.println("Directory does not exist or is not a directory.");
      return;
    }

    File[] files = directory.listFiles();
    // listFiles returns null on an I/O error; that case and an empty directory both end the run.
    if (files == null || files.length == 0) {
      System.out.println("No files found in the directory.");
      return;
    }


    // Delete files starting with "output_" in the input directory
    for (File file : files) {
      // Check if the file name starts with "output_"
      if (file.getName().startsWith("output_")) {
        // Attempt to delete the file
        boolean deleted = file.delete();
        // A deleted output_ file stays in the files array but fails isFile() later and is skipped;
        // one that could not be deleted still ends in .pdf and is converted again into
        // output_output_<name>.
        if (deleted) {
          System.out.println("Deleted file: " + file.getName());
        } else {
          System.out.println("Failed to delete file: " + file.getName());
        }
      }
    }

    List<String> filesToProcess = Arrays.asList(
            "D1122_01 \u0158EZ A-A\u00b4 (NOV\u00c9).pdf"
    );


    // Process all PDF files in the directory
      for (File file : files) {
        // Skip files that do not end with .pdf
        if (!file.isFile() || !file.getName().toLowerCase().endsWith(".pdf"))
        {
          continue;
        }
        System.out.println("Processing file: " + file.getName());
        // The output sits beside its input with an output_ prefix, so jeden/a.pdf becomes
        // jeden/output_a.pdf, and the remote validator's log then lands beside it as
        // output_a.nacr.log.html.
        outputFile = new File(file.getParent(), "output_" + file.getName());

        // Each file has its own try, so a failed conversion or validation is printed and the loop
        // moves to the next file.
        try {
          // Convert the file to PDF/A-3B
          converter.convertToPDFA3b(file, outputFile);
            System.out.println("Successfully converted: " + file.getName());

            // Load the converted output
            BTPdfValidator pdfvalidator = new BTPdfValidator();
            PDDocument doc1 = PDDocument.load(outputFile);
            System.out.println("Successfully converted: " + file.getName());
            doc1.close();

          // Validate with the national archive validator
          BTPDFA3bNationalArchiveCZValidator nacrvalidator = new BTPDFA3bNationalArchiveCZValidator();
          // Call the validation method
          boolean nacrcompliant = BTPDFA3bNationalArchiveCZValidator.validatePDF(outputFile, "3b");

          // VeraPDF checks the converted file but records any failure under the original input.
          boolean verapdfcomplient = validatePDFWithVeraPDF(file, outputFile);

            // Log the non-compliant file if needed
            if (!nacrcompliant) {
                // Runs only when the remote validator rejects the file, yet it writes the VeraPDF
                // map, so output.log in the working directory lists the VeraPDF failures gathered
                // so far.
                logNonCompliantFiles(fileComplianceMap, "output.log");
            }

        } catch (Exception e) {
          System.out.println("Failed to convert: " + file.getName());
          e.printStackTrace();  // Print stack trace for debugging purposes
        }
      }

      // The summary lists only files rejected by VeraPDF; a file rejected only by the remote
      // validator is not in the map.
      System.out.println("\nNon compliant Files:");
      for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
          System.out.println("File: " + entry.getKey().getName() );
      }


  } catch (Exception e) {
    e.printStackTrace();  // Print stack trace for any outer Exceptions
  }
}
}
