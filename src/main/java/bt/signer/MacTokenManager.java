/*
 * Finds signing certificates and their private keys on hardware tokens through the JDK's PKCS#11
 * provider on macOS. listAllTokens checks a fixed set of vendor library paths. For each library
 * that exists, it runs a bundled pkcs11-tool binary to ask whether a token is inserted. Callers
 * then load a PKCS11 KeyStore per token with a PIN that is asked for once in a Swing dialog and
 * kept in a static cache for the rest of the JVM's life. Certificates are matched by a hex hash of
 * their DER encoding, and a match becomes a BTSignatureCertificate with its private key and chain.
 */
package bt.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;


public class MacTokenManager {
    /**
     * Maps token display name to the PIN last entered for it. An entry is stored before the PIN is
     * tried; a failed load of the token's KeyStore, such as a wrong PIN, removes it again.
     */
    private static final Map<String, char[]> pinCache = new HashMap<>();
    private static final String PROVIDER_NAME_PREFIX = "SunPKCS11-";
    public static Provider getOrAddPKCS11Provider(String name, String libraryPath, int slotListIndex) throws Exception {
        String providerName = PROVIDER_NAME_PREFIX + name;

        // Checking the names of registered providers first lets repeated calls with the same name
        // return one provider instead of installing duplicates.
        for (Provider provider : Security.getProviders()) {
            if (provider.getName().equals(providerName)) {
                System.out.println("Provider already exists: " + providerName);
                return provider;
            }
        }

        // The text block is SunPKCS11 configuration; attributes(*,*,*) sets CKA_SIGN and CKA_TOKEN
        // to true as defaults for objects the provider creates on any slot.
        String config = String.format("""
            name = %s
            library = %s
            slotListIndex = %d
            attributes(*,*,*) = {
                CKA_SIGN = true
                CKA_TOKEN = true
            }
            """, name, libraryPath, slotListIndex);

        System.out.println("Adding new PKCS#11 provider: " + providerName);
        // The provider is only built and registered when the tool reports a token; otherwise null
        // is returned, so every caller must be ready for a null provider.
        if (isTokenPresent(libraryPath)) {
            Provider p = Security.getProvider("SunPKCS11").configure("--" + config);
            Security.addProvider(p);
            return p;
        } else {
            System.err.println("No token present; skipping PKCS#11 provider initialization.");
            return null;
        }
    }
    
    /**
     * Maps os.arch onto the names of the bundled binary folders, for example "aarch64" to "arm64"
     * and "amd64" or "x86" to "x86_64"; any other value throws.
     */
    public static String getArchitecture() {
        String arch = System.getProperty("os.arch").toLowerCase();
        if (arch.contains("arm") || arch.contains("aarch64")) {
            return "arm64";
        } else if (arch.contains("x86") || arch.contains("amd64")) {
            return "x86_64";
        }
        throw new UnsupportedOperationException("Unsupported architecture: " + arch);
    }
  
    /**
     * Copies a classpath resource to a new temporary file, so that the OS can execute it.
     */
    public static File extractTool(String resourcePath) throws IOException {
        InputStream inputStream = MacTokenManager.class.getClassLoader().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            throw new IOException("Resource not found: " + resourcePath);
        }
        // With a null suffix the temp file gets the default ".tmp" suffix; each call creates a
        // fresh file, and deleteOnExit removes them all when the JVM exits.
        File tempFile = File.createTempFile("pkcs11-tool", null);
        Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        inputStream.close();
        tempFile.setExecutable(true); 
        tempFile.deleteOnExit();
        
        return tempFile;
    }

    /**
     * Runs the extracted pkcs11-tool with "--module <library> --list-slots" and reads its standard
     * output line by line.
     */
    public static boolean isTokenPresent(String pkcs11LibraryPath) {
        try {
            String architecture = getArchitecture();
            String binaryPath = "bin/" + architecture + "/pkcs11-tool";
            File pkcs11Tool = extractTool(binaryPath);
            // The library path is passed as its own argument, so spaces in it need no quoting.
            ProcessBuilder processBuilder = new ProcessBuilder(
                pkcs11Tool.getAbsolutePath(),
                "--module", pkcs11LibraryPath,
                "--list-slots"
            );
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                // A single slot line marked "(empty)" is enough to report no token; the method
                // stops the process, which closes its output, and returns at once.
                if (line.contains("(empty)")) {
                    process.destroy();
                    return false;
                }
            }

            // Output ran out with no empty slot, so the process is waited for and a token is
            // assumed present.
            process.waitFor();
            return true;
        } 
        catch (Exception e) {
            e.printStackTrace();
            }
        return true;
    }


    /**
     * Returns display name mapped to library path for each known library that is installed and has
     * a token inserted. It is a HashMap, so callers see the tokens in no fixed order.
     */
    public static Map<String, String> listAllTokens() {
        Map<String, String> tokens = new HashMap<>();
        try {
            String bit4idLibraryPath = System.getProperty("bt.signer.mac.pkcs11.library", "/Library/bit4id/pkcs11/libbit4ipki.dylib");
            String proIDLibraryPath = "/usr/local/lib/ProIDPlus/libproidproxyp11.dylib";
            String safeNetLibraryPath = "/usr/local/lib/libeTPkcs11.dylib";

            // The File.exists check comes first so the external tool is only run for libraries
            // that are actually installed.
            if (new File(bit4idLibraryPath).exists() && isTokenPresent(bit4idLibraryPath)) {
                tokens.put("Bit4id", bit4idLibraryPath);
            }
            if (new File(proIDLibraryPath).exists() && isTokenPresent(proIDLibraryPath)) {
                tokens.put("ProID+ card", proIDLibraryPath);
            }
            if (new File(safeNetLibraryPath).exists() && isTokenPresent(safeNetLibraryPath)) {
                tokens.put("SafeNet Token - e5510 cc", safeNetLibraryPath);
            }
        } catch (Exception e) {
            System.err.println("Error listing tokens: " + e.getMessage());
        }
        return tokens;

        
    }


     /**
      * For each detected token, collects the hash of every certificate on it, keyed by token name.
      * The PIN comes from the cache, or from a dialog when none is cached.
      */
     public static Map<String, List<String>> listAllCertificates() {
        Map<String, List<String>> tokenToThumbprints = new HashMap<>();

        Map<String, String> tokens = listAllTokens();

        if (tokens.isEmpty()) {
            System.out.println("No tokens available.");
            return tokenToThumbprints;
        }

        for (Map.Entry<String, String> token : tokens.entrySet()) {
            String tokenName = token.getKey();
            String libraryPath = token.getValue();

            try {
                char[] pin = pinCache.get(tokenName);
                if (pin == null) {
                    // Cancelling the dialog throws a RuntimeException; the catch below logs it and
                    // leaves that token out of the result.
                    pin = getPasswordFromGui(tokenName);
                    pinCache.put(tokenName, pin);
                }
                // getCertificatesFromToken handles its own errors and returns an empty list, so a
                // token whose KeyStore fails to load still appears with an empty thumbprint list,
                // and its PIN is asked for again next time.
                List<X509Certificate> certs = getCertificatesFromToken(tokenName, libraryPath, pin);
                List<String> thumbprints = new ArrayList<>();
                for (X509Certificate cert : certs) {
                    thumbprints.add(BTCertificateManager.getSha1Hash(cert.getEncoded()));
                }
                tokenToThumbprints.put(tokenName, thumbprints);
            } catch (Exception e) {
                System.err.println("Error processing token " + tokenName + ": " + e.getMessage());
            }
        }

        return tokenToThumbprints;
    }

    /**
     * Registers or reuses the token's provider on slot index 0 and logs in by loading the PKCS11
     * KeyStore with the PIN.
     */
    public static KeyStore getTokenKeyStore(String tokenName, String libraryPath, char[] pin) throws Exception {
        // Names containing spaces are wrapped in double quotes so the config line "name = ..."
        // parses; for example, My Token becomes "My Token" with the quotes.
        String safeTokenName = tokenName.contains(" ") ? "\"" + tokenName + "\"" : tokenName;
        System.out.println("Fetching or adding PKCS#11 provider...");
        Provider pkcs11Provider = getOrAddPKCS11Provider(safeTokenName, libraryPath, 0);
        if (pkcs11Provider == null) {
            throw new Exception("No token present: " + tokenName);
        }
        System.out.println("PKCS#11 provider loaded: " + pkcs11Provider.getName());
        KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
        // A PKCS11 KeyStore takes no input stream; the null stream plus the PIN performs the token
        // login, and a wrong PIN makes load throw.
        keyStore.load(null, pin);

        System.out.println("KeyStore successfully loaded for token: " + tokenName);
        return keyStore;
    }

    /**
     * Loads the token's KeyStore and keeps every alias whose certificate is an X509Certificate.
     * Aliases with no certificate fail the instanceof test and are skipped. Any failure is logged,
     * drops the token's cached PIN and yields the certificates gathered so far, which is usually
     * an empty list.
     */
    public static List<X509Certificate> getCertificatesFromToken(String tokenName, String libraryPath, char[] pin) {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            KeyStore keyStore = getTokenKeyStore(tokenName, libraryPath, pin);

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    certificates.add((X509Certificate) cert);
                }
            }
        } catch (Exception e) {
            System.err.println("Error retrieving certificates from token " + tokenName + ": " + e.getMessage());
            e.printStackTrace();
            clearPinCache(tokenName);
        }
        return certificates;
    }

    /**
     * Shows a modal OK/Cancel dialog with a password field. Cancel, or closing the dialog, throws
     * a RuntimeException instead of returning a PIN.
     */
    private static char[] getPasswordFromGui(String tokenName) {
        JPasswordField pf = new JPasswordField();
        Object[] message = {"Enter PIN for " + tokenName + ":", pf};

        int option = JOptionPane.showConfirmDialog(
                null,
                message,
                "PIN Required",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );

        if (option == JOptionPane.OK_OPTION) {
            return pf.getPassword();
        } else {
            throw new RuntimeException("PIN input canceled by the user.");
        }
    }

    /**
     * Lets a caller drop one cached PIN, for example after a failed login, so that the next lookup
     * asks again.
     */
    public static void clearPinCache(String tokenName) {
        pinCache.remove(tokenName);
    }

    public static void clearAllPinCache() {
        pinCache.clear();
    }

    /**
     * Searches every detected token for a certificate whose hash equals the given thumbprint,
     * ignoring case, and returns it with its private key and chain. Tokens are tried one after
     * another, and an error on one token is logged before the next is tried. If no token yields a
     * match with an accessible key, an Exception is thrown.
     */
    public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {
        Map<String, String> tokens = listAllTokens();

        for (Map.Entry<String, String> token : tokens.entrySet()) {
            String tokenName = token.getKey();
            String libraryPath = token.getValue();

            System.out.println("Processing token: " + tokenName + " with library path: " + libraryPath);

            try {
                char[] pin = pinCache.get(tokenName);
                if (pin == null) {
                    pin = getPasswordFromGui(tokenName);
                    pinCache.put(tokenName, pin);
                }

                List<X509Certificate> certificates = getCertificatesFromToken(tokenName, libraryPath, pin);

                for (X509Certificate cert : certificates) {
                    String certThumbprint = BTCertificateManager.getSha1Hash(cert.getEncoded());
                    System.out.println("Found certificate with thumbprint: " + certThumbprint);

                    if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                        // The certificate list does not say which alias held the match, so the
                        // KeyStore is loaded again and scanned for the key entry whose certificate
                        // has the same hash.
                        KeyStore keyStore = getTokenKeyStore(tokenName, libraryPath, pin);
                        Enumeration<String> aliases = keyStore.aliases();

                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            System.out.println("Checking alias: " + alias);

                            // Only key entries are considered, because a bare trusted certificate
                            // has no private key that could sign.
                            if (keyStore.isKeyEntry(alias)) {
                                Certificate certFromKeyStore = keyStore.getCertificate(alias);

                                if (certFromKeyStore instanceof X509Certificate) {
                                    String certFromKeyStoreThumbprint = BTCertificateManager.getSha1Hash(certFromKeyStore.getEncoded());

                                    if (certFromKeyStoreThumbprint.equalsIgnoreCase(thumbprint)) {
                                        // getKey uses the same token PIN, and its result is cast
                                        // to PrivateKey.
                                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin);

                                        if (privateKey != null) {
                                        	System.out.println("Private Key Retrieved. Algorithm: " + privateKey.getAlgorithm());
                                            System.out.println("Private Key Retrieved. Format: " + privateKey.getFormat()); 

                                        	try {
                                            System.out.println("Testing signing process with the retrieved private key...");
                                            byte[] testData = "Test data for signing".getBytes(StandardCharsets.UTF_8);

                                            // The test signature asks for a provider by a fixed
                                            // name. Any error in it is caught and only logged, so
                                            // it never stops the certificate being returned.
                                            Signature signature = Signature.getInstance("SHA256withRSA","SunPKCS11-Bit4id");
                                            signature.initSign(privateKey);
                                            signature.update(testData);
                                            byte[] signedData = signature.sign();

                                            System.out.println("Test signing successful. Signature length: " + signedData.length);
                                        	} catch (Exception e) {
                                            System.err.println("Error during test signing: " + e.getMessage());
                                            e.printStackTrace();
                                        	}
                                            Certificate[] chain = keyStore.getCertificateChain(alias);
                                            // The copy into an X509Certificate[] throws
                                            // ArrayStoreException if any chain element is another
                                            // certificate type. When the token gives no chain, the
                                            // chain is just the matched certificate.
                                            X509Certificate[] certChain = chain != null
                                                    ? Arrays.copyOf(chain, chain.length, X509Certificate[].class)
                                                    : new X509Certificate[]{(X509Certificate) certFromKeyStore};

                                            return new BTSignatureCertificate(
                                                    (X509Certificate) certFromKeyStore,
                                                    privateKey,
                                                    certChain
                                            );
                                        } else {
                                            System.out.println("Private Key is null for alias: " + alias);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("Error processing token " + tokenName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }

        throw new Exception("Certificate with thumbprint " + thumbprint + " not found or private key inaccessible.");
    }

    /**
     * A manual check that loads one token directly, lists its aliases, and signs and verifies test
     * data with each key entry.
     */
    public static void main(String[] args) {
        try {
            String tokenName = "Bit4id";
            String libraryPath = System.getProperty("bt.signer.mac.pkcs11.library", "/Library/bit4id/pkcs11/libbit4ipki.dylib");
            char[] pin = "YOUR_PIN".toCharArray();

            Provider pkcs11Provider = getOrAddPKCS11Provider(tokenName, libraryPath, 0);
            // The second call is answered by the registered-name lookup and returns the provider
            // the first call added.
            pkcs11Provider = getOrAddPKCS11Provider(tokenName, libraryPath, 0);
            System.out.println("Loading KeyStore...");
            KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
            keyStore.load(null, pin);

            System.out.println("Listing aliases...");
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                System.out.println("Found alias: " + alias);

                if (keyStore.isKeyEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    
                    if (cert instanceof X509Certificate) {
                        System.out.println("Certificate: " + ((X509Certificate) cert).getSubjectX500Principal());
                        // Try retrieving Private Key
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin);
                        if (privateKey != null) {
                            System.out.println("Private Key Retrieved. Algorithm: " + privateKey.getAlgorithm());
                            System.out.println("Private Key Retrieved. Format: " + privateKey.getFormat());
                            
                            // Test signing simulation
                            System.out.println("Testing signing process...");
                            byte[] testData = "Test data for signing".getBytes(StandardCharsets.UTF_8);

                            // The signature is made by the token's provider, while the verifier
                            // below uses whichever default provider supplies SHA256withRSA and
                            // checks the signature with the certificate's public key.
                            Signature signature = Signature.getInstance("SHA256withRSA", pkcs11Provider.getName());
                            signature.initSign(privateKey);
                            signature.update(testData);
                            byte[] signedData = signature.sign();
                            System.out.println("Signing successful. Signature length: " + signedData.length);

                            // Test signature verification
                            Signature verifier = Signature.getInstance("SHA256withRSA");
                            verifier.initVerify(cert.getPublicKey());
                            verifier.update(testData);
                            boolean isValid = verifier.verify(signedData);
                            System.out.println("Signature valid: " + isValid);
                        } else {
                            System.err.println("Failed to retrieve private key for alias: " + alias);
                        }
                    }
                }
                // This call sits inside the alias loop, so the full token scan and thumbprint
                // lookup run once for each alias visited.
                getCertificateByThumbprint("E24F433ECA4B3CC0C7B4BB22EB1A1F456F07CEB8");
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
