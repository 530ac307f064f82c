/*
 * Streams audio in a background thread. open() reads an AudioHeader, sets the buffering threshold
 * and starts the thread. run() then repeatedly reads a little-endian length and that many bytes,
 * decodes them into frameCount samples, converts them to mu-law bytes and queues them with put().
 * The loop stops when the source is closed or dataLength samples are counted, and any failure
 * reports status 5 and shuts down.
 */
import java.io.IOException;
import java.net.URL;

class AudioDataSource extends StreamLoader {
  public static int bufferSize = 5;
  public AudioHeader audioFormat;

  public void run() {
    int i = 0;
    try {
      ShortBlockDecoder sampleDecoder = new ShortBlockDecoder();
      while ((!this.closed) && (i < this.audioFormat.dataLength)) {
        int k = this.bufferedInput.readLittleShort();
        byte[] block = new byte[k];
        this.bufferedInput.readFully(block);
        short[] samples = sampleDecoder.decode(block, this.audioFormat.frameCount);
        put(quantize(samples));
        i += this.audioFormat.frameCount;
      }
      shutdown();
    } catch (Exception e) {
      fireStatus(5, "Error playing audio");
      shutdown();
    }
  }

  public synchronized void open() throws IOException {
    super.open();
    this.audioFormat = new AudioHeader(this.bufferedInput);
    // Threshold is counted in blocks of frameCount samples: sampleRate 8000, bufferSeconds 5 and
    // frameCount 1000 give 40.
    this.threshold = (this.audioFormat.sampleRate * this.bufferSeconds / this.audioFormat.frameCount);
    start();
  }

  public synchronized byte[] quantize(short[] samples) {
    int i = samples.length;
    byte[] bytes = new byte[samples.length];
    // Halving keeps each sample within the signed 15-bit range before mu-law encoding.
    for (int j = 0; j < i; j++) bytes[j] = MuLawAudioStream.linearToMuLaw(samples[j] >> 1);
    return bytes;
  }

  AudioDataSource(URL url, int bufferSeconds) {
    super(url, bufferSeconds);
    setName("AudioDataSource");
  }
}
