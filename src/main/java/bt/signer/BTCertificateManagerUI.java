/*
 * Swing dialog that lets the user pick the signing certificate when the configuration names no
 * thumbprint. The list comes from BTCertificateManager.listAllCertificatesSortedForSigning, and the
 * picked certificate is resolved with its private key through getCertificateByThumbprint.
 */
package bt.signer;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class BTCertificateManagerUI {

    /**
     * Shows a modal OK/Cancel dialog with the signing certificates. Cancel, closing the window or
     * an empty list throws, as the caller has no certificate to sign with.
     */
    public static BTSignatureCertificate selectCertificateFromUI() throws Exception {
        List<X509Certificate> certificates = BTCertificateManager.listAllCertificatesSortedForSigning();
        if (certificates.isEmpty()) {
            throw new Exception("No certificates available for signing.");
        }

        String[] items = new String[certificates.size()];
        for (int i = 0; i < items.length; i++) {
            X509Certificate cert = certificates.get(i);
            items[i] = cert.getSubjectX500Principal().getName() + " (valid to " + cert.getNotAfter().toInstant() + ")";
        }
        JComboBox<String> comboBox = new JComboBox<>(items);
        Object[] message = {"Select the certificate for signing:", comboBox};

        int option = JOptionPane.showConfirmDialog(null, message, "Select Certificate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            throw new Exception("Certificate selection canceled by the user.");
        }

        X509Certificate selected = certificates.get(comboBox.getSelectedIndex());
        String thumbprint = BTCertificateManager.getSha1Hash(selected.getEncoded());
        System.out.println("[DEBUG] Certificate selected in UI: " + thumbprint);
        return BTCertificateManager.getCertificateByThumbprint(thumbprint);
    }
}
