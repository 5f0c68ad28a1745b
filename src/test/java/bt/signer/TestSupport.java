package bt.signer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Shared setup: the SoftHSM2 token, the stand-ins of stubs/, dialogs answered as a user would, test PDFs. */
final class TestSupport {

    /**
     * Relative to the working directory; on the first token() call it is deleted and rebuilt, so
     * nothing inside it survives between runs.
     */
    static final Path TOKEN = Paths.get("target/token");
    static final String PIN = "1234";
    /** What the user types into the next PIN dialogs. */
    static volatile String typedPin = PIN;
    static final int REVOCATION_PORT = freePort();
    /**
     * Stays null until a token has been made, and also serves as the run-once flag for token().
     */
    private static String thumbprint;

    /** Makes the token once per run with stubs/make-token.sh and returns its certificate's thumbprint. */
    static synchronized String token() throws Exception {
        // A failed script or certificate read throws before thumbprint is set, so the next call
        // starts again from deleting the folder.
        if (thumbprint == null) {
            deleteTree(TOKEN);
            run("sh", "stubs/make-token.sh", TOKEN.toString(), PIN, "http://127.0.0.1:" + REVOCATION_PORT);
            // Set only after the token exists, so code that reads this property sees it only once
            // token() has run.
            System.setProperty("bt.signer.pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");
            try (FileInputStream in = new FileInputStream(TOKEN.resolve("signer.pem").toFile())) {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                thumbprint = BTCertificateManager.getSha1Hash(cert.getEncoded());
            }
            // Inside the run-once block, so at most one answering thread exists per JVM.
            answerDialogs();
        }
        return thumbprint;
    }

    /** Types the PIN into every password field of a shown dialog and presses OK, as the user would. */
    private static void answerDialogs() {
        // a dialog is answered once it has been showing for a round, after its option pane is ready
        java.util.Set<Window> seen = new java.util.HashSet<>();
        // Polls every 300 ms. seen.add returns true the first time a showing dialog is met, so
        // that round skips it. From the next round on, add returns false and the dialog is filled
        // and confirmed on every round while it stays open. For example, a dialog shown at 0 ms is
        // marked at about 300 ms and answered at about 600 ms.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(300);
                    // Swing components are touched only on the event thread. invokeAndWait also
                    // keeps one round from starting before the previous one ends.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing() && !seen.add(window)) {
                                List<Component> all = new ArrayList<>();
                                collect((Container) window, all);
                                // typedPin is read at answer time, so a test that changes it
                                // affects the next dialogs answered. volatile makes the write from
                                // the test thread visible here.
                                all.stream().filter(c -> c instanceof JPasswordField).forEach(c -> ((JPasswordField) c).setText(typedPin));
                                // The OK button is matched by the look-and-feel's
                                // OptionPane.okButtonText. A dialog without such a button gets its
                                // password fields filled but is not closed.
                                all.stream().filter(c -> c instanceof JButton
                                        && UIManager.getString("OptionPane.okButtonText").equals(((JButton) c).getText()))
                                        .forEach(c -> ((JButton) c).doClick());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including an interrupt, ends the thread for good. Because
                    // token() never starts it again, later dialogs in this JVM stay unanswered.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Depth-first, so fields nested in the dialog's panes are found too, not just its direct
     * children.
     */
    private static void collect(Container container, List<Component> all) {
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container) {
                collect((Container) component, all);
            }
        }
    }

    /** Starts a stand-in of stubs/ on the test classpath and waits for its first line (it listens then). */
    static Process stub(String... args) throws Exception {
        // Same java binary and classpath as the tests. The first argument is a .java file, so the
        // launcher compiles and runs it as a single source file.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // stderr is merged in, so the line read below may be an error message rather than the
        // stub's ready line.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until the child prints a line. If the child exits first, readLine returns null
        // and that is printed.
        System.out.println(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }

    /**
     * Output goes straight to the test console. Any nonzero exit becomes an IllegalStateException
     * naming the command.
     */
    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    /** Runs Main as the calling application does and returns its exit status, 0 when it returns. */
    @SuppressWarnings("removal")
    static int exitStatus(String encryptedConfig) {
        // A SecurityException subtype, so checkExit may throw it and carry the requested status
        // back out of executeMain.
        class Exit extends SecurityException {
            final int status;
            Exit(int status) {
                this.status = status;
            }
        }
        // The empty checkPermission allows everything else, so only exits are intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            // Only an exit called on this thread is caught here. For example, System.exit(2)
            // inside executeMain becomes Exit(2), and 2 is returned.
            new Main().executeMain(new String[] { encryptedConfig });
            return 0;
        } catch (Exit e) {
            return e.status;
        } finally {
            // Clears the manager even when executeMain throws something else, so later exits in
            // the test JVM behave normally.
            System.setSecurityManager(null);
        }
    }

    /** Writes the config encrypted with the stand-in of the calling application, and returns its path. */
    static String encryptedConfig(JSONObject config, Path dir) throws Exception {
        // The plain JSON stays in dir next to the encrypted file.
        Path plain = dir.resolve("config.json");
        Files.writeString(plain, config.toString());
        String encrypted = dir.resolve("config.enc").toString();
        // waitFor makes sure the file is written before its path is returned. The stub's exit
        // status is not checked, so a failed encryption only shows when Main reads the file.
        stub("stubs/ConfigEncrypter.java", plain.toString(), encrypted).waitFor();
        return encrypted;
    }

    static int freePort() {
        // Port 0 lets the system choose a free port. The socket is closed before returning so the
        // caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A page of Helvetica text and a page with the QR image carrying the code's stamp text, when wanted. */
    static File pdf(Path dir, String name, boolean withQr) throws Exception {
        File file = dir.resolve(name).toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 14);
                cs.newLineAtOffset(72, 700);
                cs.showText("Dokument " + name);
                cs.endText();
            }
            // The second page is always added and stays blank unless withQr is set.
            PDPage imagePage = new PDPage();
            doc.addPage(imagePage);
            if (withQr) {
                try (PDPageContentStream cs = new PDPageContentStream(doc, imagePage)) {
                    // The 200 × 200 pixel image is drawn into 100 × 100 points at (72, 400), so it
                    // is halved on the page.
                    cs.drawImage(LosslessFactory.createFromImage(doc, qrImage(200, 200, 0, 0)), 72, 400, 100, 100);
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** A white image with the code's 200 x 200 stamp QR code at (x, y). */
    static java.awt.image.BufferedImage qrImage(int width, int height, int x, int y) throws Exception {
        // Always encodes QRCodeProcessor.KBIMTechStamp as a 200 × 200 module matrix, whatever the
        // image size.
        BitMatrix matrix = new QRCodeWriter().encode(QRCodeProcessor.KBIMTechStamp, BarcodeFormat.QR_CODE, 200, 200);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Pixels outside the code area are white. For qrImage(300, 300, 50, 50), pixel
                // (60, 70) takes matrix bit (10, 20). An image narrower than x + 200 crops the
                // code.
                boolean inCode = i >= x && i < x + 200 && j >= y && j < y + 200;
                image.setRGB(i, j, inCode && matrix.get(i - x, j - y) ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }

    private static void deleteTree(Path path) throws Exception {
        if (Files.exists(path)) {
            try (var walk = Files.walk(path)) {
                // Reverse order puts each child path ahead of its parent, so folders are empty by
                // the time they are deleted.
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
