/*
 * Unpacks a little-endian skin archive from a URL into a table keyed by entry name. The header
 * gives an entry count and a format; format 1 counts one entry fewer. Each entry is a name length,
 * name bytes, a data length and the data. Names containing .jpg, .gif or .jpeg are decoded to
 * Images and waited on. The first other entry becomes the default data, and later ones are stored
 * as raw bytes. Progress goes into the skin's counters, and the applet is repainted after each
 * entry.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class SkinLoader {

  public SkinLoader(Skin sc, URL s) {
    source = s;
    skin = sc;
    resources = new Hashtable();
  } 

  public void load() throws IOException {
    InputStream is = null;
    LittleEndianInputStream lis = null;

    try {
      is = source.openStream();
      lis = new LittleEndianInputStream(is);

      skin.totalCount = lis.readLittleInt();
      format = lis.readLittleInt();
      if(format == 1)
        skin.totalCount--;

      for(int i = 0; i < skin.totalCount; i++) {
        final int len = lis.readLittleInt();
        byte[] buf = new byte[len];
        lis.readFully(buf);
        final String key = new String(buf);

        buf = new byte[lis.readLittleInt()];
        lis.readFully(buf);

        // The check is a substring match, so a name like "a.gif.txt" is also decoded as an image.
        if( key.toLowerCase().indexOf(".jpg") != -1
         || key.toLowerCase().indexOf(".gif") != -1
         || key.toLowerCase().indexOf(".jpeg") != -1) {
          MediaTracker t = new MediaTracker(skin.applet);
          Image img = Toolkit.getDefaultToolkit().createImage(buf);
          t.addImage(img, 0);
          try {
            t.waitForID(0);
          } catch(Exception e) {
            throw new IOException("Error decoding skin image");
          } 
          resources.put(key, img);
        }
        else {
          if(defaultData == null)
            defaultData = buf;
          else
            resources.put(key, buf);
        }

        skin.loadedImages++;
        // For example, 3 of 12 entries loaded gives 25 percent.
        skin.loadPercent = (int)((double)skin.loadedImages/skin.totalCount*100);
        skin.applet.repaint();
      }
      is.close();
    } catch(IOException e) {
      try {
        if(is != null)
          is.close();
      } 
      catch(Exception ex) {
      }
      throw e;
    }
  }

  /**
   * Needs a load that found at least one non-image entry; otherwise defaultData is null.
   */
  public InputStream openDefault() {
    return new ByteArrayInputStream(defaultData);
  }

  private Skin skin;
  private URL source;
  private int format;
  private byte[] defaultData;
  public Hashtable resources;
}
