// Stand-in for two outside PDF/A validators, both doing the real check with the served veraPDF
// library (org.verapdf:validation-model):
// - the veraPDF command line (setting bt.signer.verapdf, through stubs/verapdf.sh): validates the
//   PDF given as argument against the PDF/A level its metadata claims and prints an XML report
//   with isCompliant="true" or "false" and the failed rules;
// - the national archive's PDF/A validator web form (setting bt.signer.nacr.url): with --server it
//   listens on http://127.0.0.1:<port>/, takes the multipart fields soubor (the PDF), norma (e.g.
//   3b) and akce, and answers an HTML page with div style="color:green" or style="color:red".
// Usage: java -cp <classpath> stubs/PdfaValidator.java <pdf>
//        java -cp <classpath> stubs/PdfaValidator.java --server [port=8093]
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.verapdf.core.ModelParsingException;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

public class PdfaValidator {
    public static void main(String[] args) throws Exception {
        VeraGreenfieldFoundryProvider.initialise();
        if (!"--server".equals(args[0])) {
            StringBuilder report = new StringBuilder();
            try (InputStream in = new FileInputStream(args[0])) {
                ValidationResult result = validate(in, null);
                report.append("<validationReport profileName=\"").append(result.getPDFAFlavour().getId())
                        .append("\" isCompliant=\"").append(result.isCompliant()).append("\">\n");
                appendFailures(result, report);
                report.append("</validationReport>");
            } catch (Exception e) {
                report.append("<validationReport isCompliant=\"false\">").append(e).append("</validationReport>");
            }
            System.out.println(report);
            return;
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8093;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> fields = parseMultipart(exchange.getRequestBody().readAllBytes(),
                    contentType == null ? "" : contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            StringBuilder page = new StringBuilder("<html><body>\n");
            try {
                String norma = new String(fields.getOrDefault("norma", "3b".getBytes()), StandardCharsets.UTF_8).trim();
                ValidationResult result = validate(new ByteArrayInputStream(fields.get("soubor")), PDFAFlavour.fromString(norma));
                page.append(result.isCompliant() ? "<div style=\"color:green\">Soubor je validni PDF/A-" + norma + "</div>\n"
                        : "<div style=\"color:red\">Soubor neni validni PDF/A-" + norma + "</div>\n");
                appendFailures(result, page);
            } catch (Exception e) {
                page.append("<div style=\"color:red\">").append(e).append("</div>\n");
            }
            byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("PDF/A validator na http://127.0.0.1:" + port + "/");
    }

    /** Validates against the given flavour, or the one the document's metadata claims when null. */
    private static ValidationResult validate(InputStream pdf, PDFAFlavour flavour) throws Exception {
        try (PDFAParser parser = flavour == null ? Foundries.defaultInstance().createParser(pdf)
                : Foundries.defaultInstance().createParser(pdf, flavour)) {
            return Foundries.defaultInstance().createValidator(parser.getFlavour(), false).validate(parser);
        } catch (ModelParsingException e) {
            throw new Exception("Soubor nelze nacist jako PDF: " + e.getMessage(), e);
        }
    }

    private static void appendFailures(ValidationResult result, StringBuilder out) {
        for (TestAssertion assertion : result.getTestAssertions()) {
            if (assertion.getStatus() == TestAssertion.Status.FAILED) {
                out.append("<rule clause=\"").append(assertion.getRuleId().getClause()).append("\">")
                        .append(assertion.getMessage()).append("</rule>\n");
            }
        }
    }

    /** Splits a multipart/form-data body into its fields; the bytes are kept as they came. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            fields.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }
}
