/*
 * Unpacks a skin archive fetched from a URL into memory and updates the owning SkinView's progress
 * counters as it goes. The stream holds little-endian counts and length-prefixed name/data pairs.
 * Image entries are decoded into AWT Images, entry 0 becomes the main skin data when it is not an
 * image, and other entries are kept as raw bytes in images. load must finish before getMainStream
 * or images are used.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class SkinArchiveLoader {

    private SkinView parent;
    private URL url;
    private byte[] mainData;
    private int headerFlag;
    public Hashtable images;
    
    public SkinArchiveLoader (SkinView par, URL horto) {
        url = horto;
        parent = par;
        images = new Hashtable();
    }
      
    public void load () throws IOException {        
        InputStream is = null;
        LittleEndianInputStream leis = null;
        try {
            is = url.openStream();
            leis = new LittleEndianInputStream(is);
            // The first int is the entry count, and a header flag of 1 lowers it by one, so an
            // archive declaring 10 entries is read as 9.
            parent.totalSteps = leis.readLEInt();           
            headerFlag = leis.readLEInt();
            if (headerFlag == 1) 
                parent.totalSteps--;
            for (int i = 0; i < parent.totalSteps; i++) {
                // Each entry is a length-prefixed name followed by length-prefixed data; the name
                // is decoded with the platform default charset.
                byte[] fileName = readBlock(leis, leis.readLEInt());
                String s = new String(fileName);                  
                byte[] fileData = readBlock(leis, leis.readLEInt());
                // Names containing .jpg, .gif or .jpeg anywhere, in any case, are decoded now, and
                // the loop waits for each image before moving on.
                if (s.toLowerCase().indexOf(".jpg") != -1 || s.toLowerCase().indexOf(".gif") != -1 || s.toLowerCase().indexOf(".jpeg") != -1) {
                    MediaTracker tracker = new MediaTracker (parent.applet);
                    Image img = Toolkit.getDefaultToolkit().createImage (fileData);
                    tracker.addImage(img, 0);   
                    try {
                        tracker.waitForID(0);
                    }
                    catch (Exception e) {
                        // Any exception from the wait aborts the whole archive as an IOException.
                        img = null;
                        throw new IOException ("Error decoding skin image");
                    }
                    images.put(s, img);
                }
                else {      
                    // Only entry 0 can become the main skin stream; if entry 0 is an image,
                    // mainData stays null.
                    if (i == 0) 
                        mainData = fileData;	                
                    else 
                        images.put(s, fileData);   
                }
                parent.loadedImages++;
                // Progress is a whole-number percentage, e.g. 3 of 12 entries gives 25.
                parent.progress = (int)(((double)parent.loadedImages/parent.totalSteps)*100);
                parent.applet.repaint();
            }
            is.close();
        }
        catch (IOException e) {
            try {
                if (is != null)
                    is.close();
            }
            catch (Exception brror) {}
            throw e;
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192 and shrinks the last chunk, so 20000
     * bytes are read as 8192, 8192 and 3616. A length of zero gives an empty array, and a negative
     * length is rejected.
     */
    private static byte[] readBlock(LittleEndianInputStream in, int length) throws IOException {
        if (length < 0)
            throw new IOException ("Error reading skin archive");
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            if (remaining < chunk.length)
                chunk = new byte[remaining];
            in.readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    public InputStream getMainStream() {
        return new ByteArrayInputStream(mainData);
    }
}
