/*
 * Loads a skin archive from a URL into named entries. The archive starts with a little-endian
 * component count and version, then holds a length-prefixed name and a length-prefixed body for
 * each component. Bodies whose lower-cased names contain .jpg, .gif or .jpeg are decoded into
 * images and waited on. The first other body becomes the main data returned by openMainStream, and
 * later ones are stored as raw bytes. Progress on the shared Skin is updated and its applet
 * repainted after every component.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

class SkinLoader
{
  private Skin skin;
  public Hashtable entries;
  private URL source;
  private int version;
  private byte[] mainData;

  public SkinLoader(Skin skin, URL source)
  {
    this.source = source;
    this.skin = skin;
    this.entries = new Hashtable();
  }

  public void load() throws IOException {
    InputStream stream = null;
    Object buffer = null;
    try {
      stream = this.source.openStream();
      LittleEndianInputStream input = new LittleEndianInputStream(stream);
      this.skin.totalComponents = input.readLittleInt();
      this.version = input.readLittleInt();
      if (this.version == 1) {
        // For version 1, the loop reads one component fewer than the stored count.
        this.skin.totalComponents -= 1;
      }
      for (int i = 0; i < this.skin.totalComponents; i++) {
        buffer = readBlock(input);

        String name = new String((byte[])buffer);

        buffer = readBlock(input);
        if ((name.toLowerCase().indexOf(".jpg") == -1) && (name.toLowerCase().indexOf(".gif") == -1) && (name.toLowerCase().indexOf(".jpeg") == -1))
        {
          // the first non-image entry is the skin's main data
          if (this.mainData == null)
            this.mainData = ((byte[])buffer);
          else
            this.entries.put(name, buffer);
        }
        else
        {
          MediaTracker tracker = new MediaTracker(this.skin.applet);
          Image image = Toolkit.getDefaultToolkit().createImage((byte[])buffer);
          tracker.addImage(image, 0);
          try
          {
            tracker.waitForID(0);
          }
          catch (Exception e)
          {
            throw new IOException("Error decoding skin image");
          }
          this.entries.put(name, image);
        }
        this.skin.loadedImageCount += 1;
        // Worked example: 3 of 4 components loaded gives 75. A count of zero skips the loop, so
        // there is no division by zero.
        this.skin.loadPercent = (int)((double)this.skin.loadedImageCount / this.skin.totalComponents * 100.0D);
        this.skin.applet.repaint();
      }
      stream.close();
    }
    catch (IOException e)
    {
      try {
        if (stream != null)
          stream.close();
      }
      catch (Exception closeError)
      {
      }
      // On failure the stream is closed, ignoring close errors, and the original IOException is
      // rethrown.
      throw e;
    }
  }

  private static byte[] readBlock(LittleEndianInputStream input) throws IOException
  {
    int length = input.readLittleInt();
    if (length < 0) {
      throw new IOException("Error reading skin data");
    }
    // The buffer starts at no more than 65536 bytes and doubles up to the declared length, so a
    // large length prefix is not allocated in full before data arrives. For example, a length of
    // 200000 grows the buffer 65536, 131072, then 200000.
    byte[] data = new byte[Math.min(length, 65536)];
    int offset = 0;
    while (offset < length) {
      if (offset == data.length) {
        byte[] grown = new byte[(int)Math.min((long)length, (long)data.length * 2L)];
        System.arraycopy(data, 0, grown, 0, offset);
        data = grown;
      }
      int count = data.length - offset;
      input.readFully(data, offset, count);
      offset += count;
    }
    return data;
  }

  public InputStream openMainStream()
  {
    // Only meaningful after load has found a non-image block; until then mainData is null.
    return new ByteArrayInputStream(this.mainData);
  }
}
