/*
 * Result of one QR code decode: the decoded text, the rectangle of the code in pixels of the
 * decoded image, and whether both were found.
 */
package bt.signer;

import java.awt.Rectangle;

public class QRCodeResult {
    public String qrText;
    public Rectangle qrCodeRect;
    public boolean isQrCodeFound;
}
