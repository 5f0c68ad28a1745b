// Stand-in for the application that calls bt-signer: it writes the config file encrypted exactly
// as Main.decryptConfigFile reads it (IV + AES/CBC/PKCS5Padding, key derived from the path string
// of the encrypted file and the salt in Main). Pass the same path string to Main.
// Usage: java stubs/ConfigEncrypter.java <plain JSON config> <encrypted config file>
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigEncrypter {
    public static void main(String[] args) throws Exception {
        byte[] plain = Files.readAllBytes(Paths.get(args[0]));
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] key = sha256.digest((args[1] + "REPLACE_WITH_SALT").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 378; i++) {
            key = sha256.digest(key);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        Files.write(Paths.get(args[1]), out);
        System.out.println("Zasifrovano: " + args[1]);
    }
}
