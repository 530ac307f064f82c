/*
 * Loads an image from a URL whose body is image bytes followed by a four-byte little-endian
 * checksum. The image bytes are read into a buffer and a value is taken from offset 100 and from
 * 100 bytes before the end. The load is accepted only if the checksum minus their average equals
 * the value given to init. The bytes are then decoded through the toolkit and the call blocks on a
 * MediaTracker. init must run first, because loadImage needs the applet for the tracker.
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

class ImageLoader {

  public void init(Applet applet, int checksum) {
    this.expectedChecksum = checksum;
    this.applet = applet;
  } 

  public Image loadImage(URL path) throws IOException {
    MediaTracker t = new MediaTracker(applet);
    InputStream is;

    URLConnection con = path.openConnection();
    con.connect();
    int count = con.getContentLength();

      // the last four bytes hold the checksum
         count -= 4;
      is = con.getInputStream();

    // When no content length is known, the loop below counts the whole stream to EOF. The stream
    // is then reopened so the bytes can be read again from the start.
    LittleEndianInputStream lis = new LittleEndianInputStream(is);

      // content length unknown: count the bytes, then reopen the stream
      if(count <= 0) {
         count = 0;
         try {
            while(true) {
              lis.readByte();
              count++;
            }
         }catch(EOFException e) {
            is.close();
            is = path.openStream();
            lis = new LittleEndianInputStream(is);
              count -= 4;
         }
      }

    byte[] buf = new byte[count];
    lis.readFully(buf);

    // Both offsets must lie inside buf, so the image part needs at least 101 bytes.
    final short headChunk = lis.readLittleShort(buf, 100);
    final short tailChunk = lis.readLittleShort(buf, buf.length-100);
    final int checksum = lis.readLittleInt();

    is.close();

    // A mismatch yields null rather than an exception, so callers must check the result.
    if(checksum - (headChunk+tailChunk)/2 != expectedChecksum)
      return null;

    Image img = Toolkit.getDefaultToolkit().createImage(buf);
    t.addImage(img, 0);
    try {
      t.waitForID(0);
    } catch(Exception e) {
      throw new IOException("Error loading image");
    } 

    System.gc();
    return img;
  } 

  /**
   * Empty hook for subclasses that draw load progress.
   */
  protected void paintOverlay(Graphics g, int loadPercent) {
  }

  Applet applet;
  Color background;
  int expectedChecksum;
}
