/*
 * Downloads a panorama image from a URL into memory. It can report percentage progress to a
 * Processor and can be cancelled between chunks. The image byte count is the content length minus
 * headerLength. When no usable length is given, the stream is read once to count its bytes and
 * then reopened. After that many bytes are read in chunks of up to 4098, the header fields (start
 * pitch and yaw) are read from the stream, and the trailer parser looks for a rotation value at
 * the end of the buffer. The buffer is then decoded with the AWT toolkit and waited on with a
 * MediaTracker to learn its size.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class SmartPanoramaImage
{
  int width;
  int height;
  boolean cancelled;
  float rotation;
  float startPitch;
  float startYaw;
  Image image;
  Processor processor;
  /**
   * Set in the static initializer to the magic text length plus 13, and subtracted from the
   * content length to size the image buffer.
   */
  private static final int headerLength;
  /**
   * Trailer: 4 bytes, the marker text, then a 4-byte float at the very end.
   */
  private static final int trailerLength = "Pitch Panorama".length() + 2 + 2 + 4;

  static { headerLength = "3DVista Smart Panorama".length() + 2 + 2 + 4 + 4 + 1; }

  private void readHeader(LittleEndianInputStream input) throws IOException
  {
    byte[] magic = new byte["3DVista Smart Panorama".length()];
    input.readFully(new byte[4]);
    input.readFully(magic);

    if (!new String(magic).equals("3DVista Smart Panorama")) {
      throw new IOException("Error loading smart image");
    }

    this.startPitch = input.readLittleFloat();
    this.startYaw = input.readLittleFloat();
    this.rotation = 0.0F;
  }

  private void readTrailer(byte[] data) throws IOException
  {
    byte[] marker = new byte["Pitch Panorama".length()];
    byte[] prefix = new byte[4];
    byte[] value = new byte[4];

    // A buffer shorter than the trailer, or one without the marker, leaves rotation at the 0 set
    // by readHeader, which load calls first.
    if (data.length < trailerLength) {
      return;
    }
    System.arraycopy(data, data.length - trailerLength, prefix, 0, 4);

    System.arraycopy(data, data.length - trailerLength + 4, marker, 0, "Pitch Panorama".length());

    if (!new String(marker).equals("Pitch Panorama")) {
      return;
    }
    System.arraycopy(data, data.length - 4, value, 0, 4);

    this.rotation = LittleEndianInputStream.decodeFloat(value, 0);
  }

  /**
   * Grows the buffer to double its size, but never below needed or above limit. For example, with
   * limit 10000: 0 grows to 4098, then needed 8196 gives 8196, then needed 10000 caps the doubled
   * 16392 at 10000.
   */
  private static byte[] ensureCapacity(byte[] data, int needed, int limit)
  {
    if (needed <= data.length) {
      return data;
    }
    long size = (long)data.length * 2L;
    if (size < needed) {
      size = needed;
    }
    if (size > limit) {
      size = limit;
    }
    byte[] grown = new byte[(int)size];
    System.arraycopy(data, 0, grown, 0, data.length);
    return grown;
  }

  public void release() {
    this.image = null;
    this.processor = null;
    System.gc();
  }

  public void load(boolean progressive, Component component, URL url) throws IOException, OutOfMemoryError {
    this.cancelled = false;
    MediaTracker tracker = new MediaTracker(component);
    URLConnection connection = url.openConnection();
    connection.connect();

    int length = connection.getContentLength() - headerLength;
    InputStream stream = connection.getInputStream();
    LittleEndianInputStream input = new LittleEndianInputStream(stream);
    if (length <= 0) {
      // length unknown: count the bytes, then reopen the stream
      int count = 0;
      try {
        while (true) {
          input.readByte();
          count++;
        }
      }
      catch (EOFException e)
      {
        stream.close();
        stream = url.openStream();
        input = new LittleEndianInputStream(stream);

        // The counted total includes header bytes too, so the same headerLength is subtracted.
        length = count - headerLength;
      }
      if (length <= 0) {
        stream.close();
        throw new IOException("Error loading smart image");
      }
    }

    byte[] data;
    if (progressive) {
      data = new byte[0];

      int remaining = length;
      int offset = 0;
      int chunk = remaining < 4098 ? remaining : 4098;

      while (remaining > 0) {
        // Cancellation is checked before each chunk; on cancel, image is cleared and load returns
        // without an error.
        if (this.cancelled) {
          this.image = null;
          stream.close();
          return;
        }
        data = ensureCapacity(data, offset + chunk, length);
        input.readFully(data, offset, chunk);

        remaining -= chunk;
        offset += chunk;
        chunk = remaining < 4098 ? remaining : 4098;
        // The percentage is computed in long so offset * 100 cannot overflow. For example, 8196 of
        // 10000 bytes reports 81.
        if (this.processor != null)
          this.processor.process(this, (int)(offset * 100L / length));
      }
    } else {
      data = new byte[0];
      int offset = 0;
      while (offset < length) {
        int chunk = length - offset < 4098 ? length - offset : 4098;
        data = ensureCapacity(data, offset + chunk, length);
        input.readFully(data, offset, chunk);
        offset += chunk;
      }
    }

    readHeader(input);
    readTrailer(data);

    stream.close();

    this.image = Toolkit.getDefaultToolkit().createImage(data);

    tracker.addImage(this.image, 0);
    try {
      tracker.waitForID(0);
    } catch (Exception e) {
      throw new IOException("Error loading smart image");
    }
    tracker.removeImage(this.image, 0);
    // Width and height are read only after the tracker wait, so they reflect the loaded image.
    this.width = this.image.getWidth(component);
    this.height = this.image.getHeight(component);

    System.gc();
  }
}
