import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

class VideoDataSource extends StreamLoader {
  public static int priority = 5;
  public FrameHeader videoFormat;

  public void run() {
    int i = 0;
    Object localObject1 = null;
    short[] arrayOfShort = null;
    byte[][] arrayOfByte1 = (byte[][]) null;
    byte[][] arrayOfByte2 = (byte[][]) null;
    Object localObject2 = null;
    ShortBlockDecoder localSampleDecoder = null;
    try {
      VideoDecoder localVideoDecoder = new VideoDecoder(this.videoFormat);
      if (this.videoFormat.isCompressed()) localSampleDecoder = new ShortBlockDecoder();

      while ((!this.closed) && (i < this.videoFormat.params.flags)) {
        int k = this.bufferedInput.readLittleInt();
        byte[] arrayOfByte3 = readBlock(this.bufferedInput.readLittleInt());
        int[] arrayOfInt = localVideoDecoder.decodeFrame(arrayOfByte3);
        if (this.videoFormat.isCompressed()) {
          int m = this.bufferedInput.readByte();
          short[][] arrayOfShort2 = (short[][]) null;
          arrayOfShort2 = new short[m][];
          int n = 0;
          for (int i1 = 0; i1 < m; i1++) {
            byte[] arrayOfByte4 = readBlock(this.bufferedInput.readLittleInt());
            arrayOfShort2[i1] = localSampleDecoder.decode(arrayOfByte4, 2032);
            n += arrayOfShort2[i1].length;
          }
          arrayOfShort = new short[n];
          int i2 = 0;
          for (int i3 = 0; i3 < m; i3++) {
            System.arraycopy(arrayOfShort2[i3], 0, arrayOfShort, i2, arrayOfShort2[i3].length);
            i2 += arrayOfShort2[i3].length;
          }
        }
        put(new ImageData(arrayOfInt, arrayOfShort, k));
        i++;
      }
      shutdown();
    } catch (Exception localException) {
      fireStatus(5, "Error playing video");
      shutdown();
    }
  }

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

  public synchronized int getVideoWidth() {
    if (this.videoFormat != null) return this.videoFormat.params.headerSize;
    return -1;
  }

  public synchronized int getVideoHeight() {
    if (this.videoFormat != null) return this.videoFormat.params.version;
    return -1;
  }

  public synchronized void open() throws IOException {
    super.open();
    this.videoFormat = new FrameHeader(this.bufferedInput);
    this.threshold = (this.videoFormat.params.frameRate * this.kind);
    start();
  }

  VideoDataSource(URL paramURL, int paramInt) {
    super(paramURL, paramInt);
    setName("VideoDataSource");
  }
}
