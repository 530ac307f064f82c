/*
 * Downloads one image file whose last four bytes are a little-endian check value. It verifies that
 * value against the signature given to setup and decodes the remaining bytes into an AWT Image.
 * setup must run first, because loadImage needs both the applet and the signature.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class SkinImageLoader {
    Applet applet;
    int signature;
    Color background;

    public void setup(Applet applet, int signature) {
        this.signature = signature;
        this.applet = applet;
    }
    
    protected void paintPlaceholder(Graphics g, int percent) {
    }

    public Image loadImage(URL locator) throws IOException {
        Image image;
        int length;
        MediaTracker tracker = new MediaTracker(applet);
        URLConnection connection = locator.openConnection();
        connection.connect();
        length = connection.getContentLength();
        // The trailing four bytes are not image data, so a 1004-byte response yields 1000 image
        // bytes.
        length -= 4;
        InputStream is = connection.getInputStream();
        LittleEndianInputStream leis = new LittleEndianInputStream(is);
        // A content length that is unknown (-1, so -5 here) or at most 4 triggers a counting pass
        // that reads to the end, then reopens the URL.
        if (length <= 0) {
            // unknown length: count the bytes, then reopen the stream
            int size;
            for (size = 0; ; size++) {
                try {
                    leis.readByte();
                }
                catch (EOFException brror) {
                    break;
                }
            }
            is.close();
            is = locator.openStream();
            leis = new LittleEndianInputStream(is);
            length = size-4;
        }
        byte[] fileData = new byte[length];
        leis.readFully(fileData);
        // The check passes when the trailing int, minus the integer average of the two shorts
        // decoded at offset 100 and 100 bytes before the end, equals signature. For example,
        // shorts 10 and 5 with signature 100 need 107. A mismatch returns null before any
        // decoding.
        short width = leis.decodeShort(fileData, 100);
        short height = leis.decodeShort(fileData, fileData.length-100);
        int readCheck = leis.readLEInt();
        is.close();
        if (readCheck-(width+height)/2 != signature)
            return null;
        image = Toolkit.getDefaultToolkit().createImage(fileData);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        }
        catch (Exception e) {
            image = null;
            throw new IOException ("Error loading image");
        }
        System.gc();
        return image;
    }
}
