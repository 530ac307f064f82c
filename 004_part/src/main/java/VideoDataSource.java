/*
 * Streams video in a background thread. open() parses a FrameHeader, sets the threshold and starts
 * the thread. run() then reads and decodes one frame per pass and queues each as an ImageData
 * until the source is closed or frameCount frames are read. Any failure reports status 5 and shuts
 * down.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

class VideoDataSource extends StreamLoader {
  public static int bufferSize = 5;
  public FrameHeader videoFormat;

  public void run() {
    int i = 0;
    short[] samples = null;
    ShortBlockDecoder sampleDecoder = null;
    try {
      VideoDecoder videoDecoder = new VideoDecoder(this.videoFormat);
      if (this.videoFormat.isCompressed()) sampleDecoder = new ShortBlockDecoder();

      while ((!this.closed) && (i < this.videoFormat.params.frameCount)) {
        // Per-frame layout: a little-endian int handed to ImageData, then a length-prefixed pixel
        // block. Compressed streams follow it with a one-byte count and that many length-prefixed
        // sample blocks; for uncompressed streams samples stays null.
        int k = this.bufferedInput.readLittleInt();
        byte[] frameData = readBlock(this.bufferedInput.readLittleInt());
        int[] pixels = videoDecoder.decodeFrame(frameData);
        if (this.videoFormat.isCompressed()) {
          int m = this.bufferedInput.readByte();
          short[][] blocks = new short[m][];
          int n = 0;
          for (int i1 = 0; i1 < m; i1++) {
            byte[] blockData = readBlock(this.bufferedInput.readLittleInt());
            blocks[i1] = sampleDecoder.decode(blockData, 2032);
            n += blocks[i1].length;
          }
          // Joins the blocks in order: lengths 2032 and 500 give 2532 samples, the second starting
          // at index 2032.
          samples = new short[n];
          int i2 = 0;
          for (int i3 = 0; i3 < m; i3++) {
            System.arraycopy(blocks[i3], 0, samples, i2, blocks[i3].length);
            i2 += blocks[i3].length;
          }
        }
        put(new ImageData(pixels, samples, k));
        i++;
      }
      shutdown();
    } catch (Exception e) {
      fireStatus(5, "Error playing video");
      shutdown();
    }
  }

  /**
   * Reads exactly length bytes in chunks of at most 65536, so a large declared length is not
   * allocated before its data arrives. Example: 150000 bytes come as 65536, 65536 and 18928, and
   * only the last needs a smaller buffer.
   */
  private byte[] readBlock(int length) throws IOException {
    if (length < 0) throw new IOException("Invalid block length");
    int chunkSize = Math.min(length, 65536);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      if (n != chunk.length) chunk = new byte[n];
      this.bufferedInput.readFully(chunk);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Returns -1 until open() has parsed the header.
   */
  public synchronized int getVideoWidth() {
    if (this.videoFormat != null) return this.videoFormat.params.width;
    return -1;
  }

  public synchronized int getVideoHeight() {
    if (this.videoFormat != null) return this.videoFormat.params.height;
    return -1;
  }

  public synchronized void open() throws IOException {
    super.open();
    this.videoFormat = new FrameHeader(this.bufferedInput);
    // Threshold counts frames: frameRate 15 and bufferSeconds 5 give 75.
    this.threshold = (this.videoFormat.params.frameRate * this.bufferSeconds);
    start();
  }

  VideoDataSource(URL url, int bufferSeconds) {
    super(url, bufferSeconds);
    setName("VideoDataSource");
  }
}
