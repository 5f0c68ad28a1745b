/*
 * Finds X.509 certificates that can be used for signing, and turns a chosen SHA-1 thumbprint into
 * a certificate with its private key and chain. Listing reads several platform keystores:
 * Windows-MY through SunMSCAPI and through the default provider, a SunPKCS11 smart card, and a
 * Bouncy Castle PKCS12 store. It keeps the first copy of each thumbprint, sorts the result and can
 * render it as JSON; on macOS it hands off to MacTokenManager instead. Lookup outside macOS tries
 * the same stores in order, first asking each for the key with no password and then, in a second
 * full pass, prompting for a PIN through a Swing dialog. Thumbprints from getSha1Hash are the
 * common key for deduplication, JSON output and lookup.
 */
package bt.signer;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.AuthProvider;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.pdfbox.util.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no instance state; the only shared state is the
 * skipValidation field.
 */
public class BTCertificateManager {

    /**
     * While true, isCertificateValidForSigning accepts every certificate, so listing filters only
     * on duplicate thumbprints. With false, listing also requires current validity, the
     * digitalSignature key-usage bit and a signing EKU.
     */
    private static boolean skipValidation = true;

    /**
     * Writes to standard output; only debugDumpCertificates calls it.
     */
    private static void log(String message) {
        System.out.println(message);
    }

    /**
     * Keeps the order returned by listAllCertificatesSortedForSigning and builds one short object
     * per certificate through certificateToJson; on macOS the list holds the token certificates.
     */
    public static JSONArray getAllCertificatesAsJson() throws Exception {
        List<X509Certificate> certificates = listAllCertificatesSortedForSigning();
        JSONArray jsonArray = new JSONArray();

        for (X509Certificate cert : certificates) {
            jsonArray.put(certificateToJson(cert));
        }

        return jsonArray;
    }

    /**
     * Collects candidates from several keystores into allCertificates. uniqueThumbprints remembers
     * every SHA-1 already seen, so a certificate visible through more than one provider is listed
     * once, taken from the first store that exposed it.
     */
    public static List<X509Certificate> listAllCertificatesSortedForSigning() throws Exception {
        List<X509Certificate> allCertificates = new ArrayList<>();
        Set<String> uniqueThumbprints = new HashSet<>();


        // os.name is matched case-insensitively against "mac". This branch lists the certificates
        // of the tokens that MacTokenManager finds.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            System.out.println("TokenME CERTS = > mac");

            // List tokens
            MacTokenManager.listAllTokens();

            // List certificates grouped by token
            Map<String, List<String>> tokenCertMap = MacTokenManager.listAllCertificates();
            if (tokenCertMap.isEmpty()) {
                System.out.println("No certificates found.");
            } else {
                System.out.println("Certificates by Token:");
                for (Map.Entry<String, List<String>> entry : tokenCertMap.entrySet()) {
                    System.out.println("Token: " + entry.getKey());
                    for (String thumbprint : entry.getValue()) {
                        System.out.println("  Certificate Thumbprint: " + thumbprint);
                        // The certificate comes first in the chain that the lookup returns.
                        allCertificates.add(MacTokenManager.getCertificateByThumbprint(thumbprint).getCertificateChain()[0]);
                    }
                }
            }
        }


        else {

            // Registers Bouncy Castle so the PKCS12 load with provider "BC" below can find it by
            // name; getProvider returns null when it is not installed.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }

            // Call order matters, because deduplication is first-come. For example, a certificate
            // present in both SunMSCAPI and the default Windows-MY store is kept from SunMSCAPI.
            // Each load catches its own errors, so an unavailable store only logs and the
            // following stores are still read.
            loadCertificatesFromProvider("Windows-MY", "SunMSCAPI", allCertificates, uniqueThumbprints);
            // Registers the smart-card provider, so the default PKCS11 keystore type below is found.
            getPKCS11KeyStore();
            loadCertificatesFromProvider("PKCS11", null, allCertificates, uniqueThumbprints);
            loadCertificatesFromProvider("Windows-MY", null, allCertificates, uniqueThumbprints);
            loadCertificatesFromProvider("PKCS12", "BC", allCertificates, uniqueThumbprints);

            // Sort keys, in order: the digitalSignature bit, the signing EKU, current validity,
            // then notAfter in milliseconds; booleans compare false before true, so each flag is
            // reversed on its own. The net order is therefore: certificates with the
            // digitalSignature bit first, then those with a signing EKU first, then currently
            // valid ones first, then the earliest expiry.
            allCertificates.sort(Comparator.comparing(BTCertificateManager::hasDigitalSignatureUsage).reversed()
                    .thenComparing(Comparator.comparing(BTCertificateManager::hasSigningRelatedEKU).reversed())
                    .thenComparing(Comparator.comparing(BTCertificateManager::isCurrentlyValid).reversed())
                    .thenComparing(BTCertificateManager::getExpirationDate));

        }
            // Runs after both branches, so macOS also dumps its token certificates.
            debugDumpCertificates(allCertificates);

            return allCertificates;
        }

    /**
     * Prints each certificate's names, validity window and serial, plus the two flags used by the
     * sort, which helps explain where a certificate lands in the list.
     */
    private static void debugDumpCertificates(List<X509Certificate> certificates) {
        log("Dumping all detected certificates:");
        for (X509Certificate cert : certificates) {
            log("---------------------------------------");
            log("Subject: " + cert.getSubjectX500Principal());
            log("Issuer: " + cert.getIssuerX500Principal());
            log("Not Before: " + cert.getNotBefore());
            log("Not After: " + cert.getNotAfter());
            log("Serial Number: " + cert.getSerialNumber());
            log("Has DigitalSignature Usage: " + hasDigitalSignatureUsage(cert));
            log("Has Signing-related EKU: " + hasSigningRelatedEKU(cert));
            log("---------------------------------------");
        }
    }

    /**
     * Short form used by the listing JSON. Subject and issuer come from getName() in RFC 2253
     * form, and the thumbprint is nested as an object with a "sha1" key. validityPeriod is two
     * ISO-8601 UTC instants joined by " to ".
     */
    public static JSONObject certificateToJson(X509Certificate cert) throws Exception {
        JSONObject json = new JSONObject();
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());
        json.put("thumbprint", getThumbprintJson(cert));
        json.put("validityPeriod", cert.getNotBefore().toInstant().toString() + " to " + cert.getNotAfter().toInstant().toString());
        return json;
    }

    /**
     * Long form. It adds the serial in decimal, separate notBefore and notAfter, the public key
     * algorithm, Base64 of the encoded public key, key usage, EKU, the signature algorithm name
     * and the certificate's own signature bytes in Base64.
     */
    public static JSONObject certificateToJsonLong(X509Certificate cert) throws Exception {
        JSONObject json = new JSONObject();
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());
        json.put("serialNumber", cert.getSerialNumber().toString());

        JSONObject validity = new JSONObject();
        validity.put("notBefore", cert.getNotBefore().toInstant().toString());
        validity.put("notAfter", cert.getNotAfter().toInstant().toString());
        json.put("validity", validity);

        JSONObject publicKey = new JSONObject();
        publicKey.put("algorithm", cert.getPublicKey().getAlgorithm());
        publicKey.put("encoded", Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
        json.put("publicKey", publicKey);

        // getKeyUsage and getExtendedKeyUsage return null when the extension is absent, and
        // org.json's put removes a key given null, so such certificates simply lack these fields.
        // A malformed EKU extension makes getExtendedKeyUsage throw, and that exception propagates
        // to the caller.
        json.put("keyUsage", cert.getKeyUsage());
        json.put("extendedKeyUsage", cert.getExtendedKeyUsage());
        json.put("thumbprint", getThumbprintJson(cert));
        json.put("signatureAlgorithm", cert.getSigAlgName());
        json.put("signature", Base64.getEncoder().encodeToString(cert.getSignature()));

        return json;
    }

    /**
     * Hashes the DER bytes from getEncoded(), the same bytes that getCertificateByThumbprint's
     * search hashes, so a thumbprint taken from this JSON matches on lookup.
     */
    private static JSONObject getThumbprintJson(X509Certificate cert) throws Exception {
        JSONObject thumbprint = new JSONObject();
        thumbprint.put("sha1", getSha1Hash(cert.getEncoded()));
        return thumbprint;
    }

    /**
     * When skipValidation is false, the result is true only if the certificate is inside its
     * validity window, has the digitalSignature bit and carries one of the signing EKUs.
     */
    private static boolean isCertificateValidForSigning(X509Certificate cert) {
        if (skipValidation) {
            return true;
        }

        if (isCurrentlyValid(cert) && hasDigitalSignatureUsage(cert) && hasSigningRelatedEKU(cert)) {
            return true;
        }

        return false;
    }

    /**
     * Index 0 of the key-usage array is the digitalSignature bit in RFC 5280 order. A null array
     * (extension absent) and an empty array both count as lacking the bit.
     */
    private static boolean hasDigitalSignatureUsage(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage != null && keyUsage.length > 0 && keyUsage[0];
    }

    /**
     * Accepts the code-signing EKU (1.3.6.1.5.5.7.3.3), the email-protection EKU
     * (1.3.6.1.5.5.7.3.4) or the Microsoft document-signing OID. A missing extension gives null
     * and returns false. A malformed one throws, which is caught and also returns false, so the
     * sort never fails on it.
     */
    private static boolean hasSigningRelatedEKU(X509Certificate cert) {
        try {
            List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
            return extendedKeyUsage != null && (
                    extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3") ||
                            extendedKeyUsage.contains("1.3.6.1.5.5.7.3.4") ||
                            extendedKeyUsage.contains("1.3.6.1.4.1.311.10.3.12") // Microsoft Document Signing
            );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * checkValidity compares against the current time and throws for expired or not-yet-valid
     * certificates; any exception maps to false.
     */
    private static boolean isCurrentlyValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * notAfter in epoch milliseconds, so when all earlier keys are equal the certificate that
     * expires sooner sorts first.
     */
    private static long getExpirationDate(X509Certificate cert) {
        return cert.getNotAfter().getTime();
    }

    /**
     * Resolution order: on macOS, MacTokenManager handles the lookup entirely. Elsewhere, an empty
     * thumbprint opens the selection UI; otherwise every keystore is searched twice, first for
     * keys needing no password and then with a PIN prompt per matching alias. thumbprint must not
     * be null, since isEmpty is called on it. Throws when both passes come back empty.
     */
    public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {

        //MAC
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            return   MacTokenManager.getCertificateByThumbprint(thumbprint);
        }

        System.out.println("Attempting to retrieve certificate for thumbprint: " + thumbprint);

        // An empty thumbprint means no certificate was chosen; the UI's pick is returned directly
        // and the keystore search is skipped.
        if (thumbprint.isEmpty()) {
            System.out.println("[DEBUG] Thumbprint is empty. Launching UI for certificate selection.");
            return BTCertificateManagerUI.selectCertificateFromUI();
        }

        // macOS-specific certificate retrieval
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            System.out.println("[INFO] Detected macOS. Using macOS Keychain for certificate retrieval.");

            System.out.println("[DEBUG] Loading macOS Keychain keystore...");
            KeyStore keyStore = KeyStore.getInstance("KeychainStore");
            keyStore.load(null, null);
            System.out.println("[DEBUG] macOS Keychain keystore loaded successfully.");

            Enumeration<String> aliases = keyStore.aliases();
            System.out.println("[DEBUG] Listing all certificate aliases in the keystore...");

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                System.out.println("[DEBUG] Found alias: " + alias);

                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                if (certificate != null) {
                    System.out.println("[DEBUG] Certificate details for alias: " + alias);
                    System.out.println("  Subject: " + certificate.getSubjectX500Principal().getName());
                    System.out.println("  Issuer: " + certificate.getIssuerX500Principal().getName());

                    System.out.println("[DEBUG] Calculating SHA-1 thumbprint for alias: " + alias);
                    String certThumbprint = getSha1Hash(certificate.getEncoded());
                    System.out.println("  Thumbprint: " + certThumbprint);

                    if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                        System.out.println("[INFO] Matching certificate found in macOS Keychain for thumbprint: " + thumbprint);

                        System.out.println("[DEBUG] Attempting to retrieve private key for alias: " + alias);
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                        if (privateKey == null) {
                            System.out.println("[ERROR] Private key not found for alias: " + alias);
                            throw new Exception("Private key not found for the matching certificate alias: " + alias);
                        }
                        System.out.println("[DEBUG] Private key retrieved successfully for alias: " + alias);

                        System.out.println("[DEBUG] Attempting to retrieve certificate chain for alias: " + alias);
                        Certificate[] chain = keyStore.getCertificateChain(alias);
                        if (chain != null) {
                            System.out.println("[DEBUG] Certificate chain retrieved for alias: " + alias);
                            for (int i = 0; i < chain.length; i++) {
                                System.out.println("  Chain Certificate " + (i + 1) + ": " + ((X509Certificate) chain[i]).getSubjectX500Principal().getName());
                            }
                        } else {
                            System.out.println("[DEBUG] No certificate chain found for alias: " + alias);
                        }

                        X509Certificate[] certificateChain = chain != null ? Arrays.copyOf(chain, chain.length, X509Certificate[].class) : new X509Certificate[]{certificate};

                        System.out.println("[INFO] Returning BTSignatureCertificate for thumbprint: " + thumbprint);
                        return new BTSignatureCertificate(certificate, privateKey, certificateChain);
                    }
                } else {
                    System.out.println("[DEBUG] No certificate found for alias: " + alias);
                }
            }
        }

        // Default provider fallback logic
        System.out.println("[INFO] Falling back to default providers for certificate retrieval.");
        // The first pass never opens a dialog, so a key that can be read without a password is
        // returned without bothering the user.
        BTSignatureCertificate cert = tryAllProviders(thumbprint, false);
        if (cert != null) return cert;

        System.out.println("Private key not obtained in first round. Trying with password/PIN protection...");
        // The second pass repeats every store but calls getPasswordFromGui for each matching
        // alias. Cancelling the dialog skips only that alias, because
        // tryGetCertificateFromKeystore catches the exception.
        cert = tryAllProviders(thumbprint, true);
        if (cert != null) return cert;

        throw new Exception("Certificate not found or private key inaccessible for thumbprint: " + thumbprint);
    }


    /**
     * Tries stores in the same order as listing: SunMSCAPI, the smart-card PKCS#11 provider,
     * default Windows-MY, then Bouncy Castle PKCS12. Each store has its own try block, so a load
     * failure or an exception from the search, such as a missing chain, is logged and the next
     * store is tried. Null means no store yielded a key.
     */
    private static BTSignatureCertificate tryAllProviders(String thumbprint, boolean usePasswordProtection) throws Exception {
        // Sun MSCAPI
        try {
            System.out.println("Trying SunMSCAPI keystore...");
            KeyStore sunMSCAPIKeyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            sunMSCAPIKeyStore.load(null, null);
            BTSignatureCertificate cert = tryGetCertificateFromKeystore(sunMSCAPIKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) return cert;
        } catch (Exception e) {
            System.err.println("Error loading SunMSCAPI keystore: " + e.getMessage());
        }

        // Custom PKCS#11 keystore
        try {
            System.out.println("Trying PKCS#11 keystore...");
            // getPKCS11KeyStore returns a loaded store, or null if the provider could not be
            // created; null skips this step.
            KeyStore pkcs11KeyStore = getPKCS11KeyStore();
            if (pkcs11KeyStore != null) {
                pkcs11KeyStore.load(null, null);
                BTSignatureCertificate cert = tryGetCertificateFromKeystore(pkcs11KeyStore, thumbprint, usePasswordProtection);
                if (cert != null) return cert;
            }
        } catch (Exception e) {
            System.err.println("Error loading PKCS#11 keystore: " + e.getMessage());
        }

        // Default Windows-MY keystore
        try {
            System.out.println("Trying default Windows-MY keystore...");
            KeyStore windowsKeyStore = KeyStore.getInstance("Windows-MY");
            windowsKeyStore.load(null, null);
            BTSignatureCertificate cert = tryGetCertificateFromKeystore(windowsKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) return cert;
        } catch (Exception e) {
            System.err.println("Error loading default Windows-MY keystore: " + e.getMessage());
        }

        // Bouncy Castle
        try {
            System.out.println("Trying Bouncy Castle keystore...");
            // addProvider leaves an already installed provider in place and returns -1, so
            // repeated calls do not stack Bouncy Castle copies.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore bcKeyStore = KeyStore.getInstance("PKCS12", "BC");
            bcKeyStore.load(null, null);
            BTSignatureCertificate cert = tryGetCertificateFromKeystore(bcKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) return cert;
        } catch (Exception e) {
            System.err.println("Error loading Bouncy Castle keystore: " + e.getMessage());
        }

        return null;
    }



    private static String createTemporaryConfigFile(String pkcs11LibraryPath) throws Exception {
        String tempFilePath = System.getProperty("java.io.tmpdir") + "pkcs11.cfg";
        try (PrintWriter configWriter = new PrintWriter(new FileWriter(tempFilePath))) {
            configWriter.println("name = SmartCard");
            configWriter.println("library = " + pkcs11LibraryPath);
            configWriter.println("slotListIndex = 0"); // Index of the smart card slot
        }
        return tempFilePath;
    }

    /**
     * Builds a SunPKCS11 provider from an in-memory config that names the native library given by
     * the bt.signer.pkcs11.library system property (the eOP card proxy by default), registers it
     * and returns the loaded PKCS11 keystore. Any failure, such as the library being
     * absent or no token present, is logged and turns into null. The first call creates and
     * registers the provider; later calls load the keystore from that same instance.
     */
    public static KeyStore getPKCS11KeyStore() {
        try {
            String pkcs11LibraryPath = System.getProperty("bt.signer.pkcs11.library", "C:\\Windows\\System32\\eopproxyp11.dll");
            // Uses the same name/library line format SunPKCS11 reads from a config file; the
            // provider's name becomes SunPKCS11-SmartCard.
            String config = "name = SmartCard\n" + "library = " + pkcs11LibraryPath + "\n";
            // The registered provider is reused, as JCA finds a key's signature only in a
            // registered provider.
            Provider pkcs11Provider = Security.getProvider("SunPKCS11-SmartCard");
            if (pkcs11Provider == null) {
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + config);
                // A token that requires login asks for its PIN through the same dialog as getKey.
                ((AuthProvider) pkcs11Provider).setCallbackHandler(callbacks -> ((PasswordCallback) callbacks[0]).setPassword(getPasswordFromGui("SmartCard")));
                Security.addProvider(pkcs11Provider);
            }

            // Passing the Provider object rather than its name binds the keystore to this
            // instance.
            KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            System.err.println("Error initializing PKCS#11 keystore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Scans every alias, hashes each X.509 certificate's DER encoding and compares the hex
     * case-insensitively, so the caller's thumbprint matches whatever hex case it uses.
     * usePasswordProtection selects one key strategy per call: false tries getKey with a null
     * password, true prompts the user. Non-matching aliases and matches without a key are passed
     * over, so a later alias holding the same certificate can still succeed.
     */
    private static BTSignatureCertificate tryGetCertificateFromKeystore(KeyStore keyStore, String thumbprint, boolean usePasswordProtection) throws Exception {
        System.out.println("Searching for certificate in keystore...");
        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);

            if (cert instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) cert;
                String certThumbprint = getSha1Hash(x509Cert.getEncoded());

                if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                    System.out.println("Matching certificate found for thumbprint: " + thumbprint);

                    PrivateKey privateKey = null;

                    // Try to retrieve the key without a password/PIN if not required initially
                    if (!usePasswordProtection) {
                        try {
                            privateKey = (PrivateKey) keyStore.getKey(alias, null);
                            if (privateKey != null) {
                                System.out.println("Private key retrieved using getKey() without password/PIN.");
                            } else {
                                System.out.println("getKey() returned null for alias: " + alias);
                            }
                        } catch (Exception e) {
                            System.err.println("Error retrieving key using getKey(): " + e.getMessage());
                        }
                    }

                    // If key is not retrieved, try with a password/PIN if allowed
                    if (privateKey == null && usePasswordProtection) {
                        try {
                            // getPasswordFromGui throws on Cancel; the catch below leaves the key
                            // null, so this alias is skipped rather than ending the search.
                            char[] password = getPasswordFromGui(alias); // Prompt user for password/PIN
                            privateKey = (PrivateKey) keyStore.getKey(alias, password);
                            if (privateKey != null) {
                                System.out.println("Private key retrieved using getKey() with password/PIN.");
                            } else {
                                System.out.println("getKey() returned null for alias: " + alias);
                            }
                        } catch (Exception e) {
                            System.err.println("Error retrieving key using getKey() with password/PIN: " + e.getMessage());
                        }
                    }

                    if (privateKey != null) {
                        // A key alone is not enough: a null or empty chain throws here, and
                        // tryAllProviders catches that for this store and moves to the next one.
                        Certificate[] certChain = keyStore.getCertificateChain(alias);
                        if (certChain != null && certChain.length > 0) {
                            System.out.println("Private key and certificate chain found.");

                            // Copies the chain into a typed X509Certificate array for
                            // BTSignatureCertificate; the matching certificate is passed
                            // separately as the signer.
                            X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
                            for (int i = 0; i < certChain.length; i++) {
                                x509CertChain[i] = (X509Certificate) certChain[i];
                            }

                            return new BTSignatureCertificate(x509Cert, privateKey, x509CertChain);
                        } else {
                            throw new Exception("Certificate chain not found for thumbprint: " + thumbprint);
                        }
                    } else {
                        System.out.println("Private key not available for alias: " + alias);
                    }
                }
            }
        }

        System.out.println("No matching certificate found in the current keystore.");
        return null;
    }









    /**
     * Adds to allCertificates and uniqueThumbprints in place. A null provider means the JVM's
     * default provider for keyStoreType. Any error, including an unknown type or provider, is
     * logged, and whatever was added before the failure stays in the list.
     */
    private static void loadCertificatesFromProvider(String keyStoreType, String provider, List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
        try {
            KeyStore keyStore;
            if (provider != null) {
                keyStore = KeyStore.getInstance(keyStoreType, provider);
            } else {
                keyStore = KeyStore.getInstance(keyStoreType);
            }
            keyStore.load(null, null);

            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    String thumbprint = getSha1Hash(x509Cert.getEncoded());
                    // add runs before the signing check and short-circuits it, so a thumbprint is
                    // marked seen even when its certificate is filtered out, and later providers
                    // will not add it either. Example: a certificate seen in the first SunMSCAPI
                    // call returns false from add on the later default Windows-MY call and is
                    // skipped.
                    if (uniqueThumbprints.add(thumbprint) && isCertificateValidForSigning(x509Cert)) {
                        allCertificates.add(x509Cert);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading certificates from provider " + keyStoreType + (provider != null ? " with provider " + provider : "") + ": " + e.getMessage());
        }
    }


    private static void loadCertificatesFromMacKeychain(List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
        try {
            System.out.println("[INFO] Starting to load certificates from macOS Keychain.");
            System.out.println("[INFO] Executing 'security find-certificate -a -p' command...");

            ProcessBuilder pb = new ProcessBuilder("security", "find-certificate", "-a", "-p");
            Process process = pb.start();

            InputStream inputStream = process.getInputStream();
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = certFactory.generateCertificates(inputStream);

            System.out.println("[INFO] Retrieved certificates. Processing begins.");
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    String thumbprint = getSha1Hash(x509Cert.getEncoded());

                    if (uniqueThumbprints.add(thumbprint)) {
                        if (isCertificateValidForSigning(x509Cert)) {
                            allCertificates.add(x509Cert);
                            System.out.println("[INFO] Valid certificate added with thumbprint: " + thumbprint);
                        } else {
                            System.out.println("[WARN] Certificate with thumbprint " + thumbprint + " is not valid for signing.");
                        }
                    } else {
                        System.out.println("[WARN] Duplicate certificate with thumbprint " + thumbprint + " skipped.");
                    }
                }
            }
            process.waitFor();
            System.out.println("[INFO] Certificate processing completed.");
        } catch (Exception e) {
            System.err.println("[ERROR] Error accessing macOS Keychain: " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }



    /**
     * Shows a modal OK/Cancel dialog with a password field and returns its characters. Cancel or
     * closing the window throws RuntimeException. The dialog needs a display, so a headless JVM
     * fails here.
     */
    private static char[] getPasswordFromGui(String alias) {
        JPasswordField pf = new JPasswordField();
        Object[] message = {
                "Enter password or PIN for the private key:",
                "(alias: " + alias + ")",
                pf
        };
        int option = JOptionPane.showConfirmDialog(null, message, "Password Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option == JOptionPane.OK_OPTION) {
            return pf.getPassword();
        } else {
            throw new RuntimeException("Password input canceled by the user.");
        }
    }

    /**
     * Returns the SHA-1 of the given bytes as hex through PDFBox's Hex.getString: 40 characters
     * for the 20-byte digest. This is the thumbprint format used for deduplication, JSON output
     * and lookup.
     */
    public static String getSha1Hash(byte[] content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Hex.getString(md.digest(content));
    }

    /**
     * Sets the default locale to Czech and lists certificates, which prints the debug dump. It
     * then lists them again through getAllCertificatesAsJson and prints the array indented by four
     * spaces.
     */
    public static void main(String[] args) throws Exception {
        // Set the locale
        Locale.setDefault(new Locale("cs", "CZ"));
        System.out.println("Locale set to: " + Locale.getDefault());
        System.setProperty("file.encoding", "UTF-8");
        System.out.println("Default Charset: " + System.getProperty("file.encoding"));
        listAllCertificatesSortedForSigning();

        JSONArray result = getAllCertificatesAsJson();
        System.out.println(result.toString(4));


    }

}
