import java.io.IOException;
import java.net.URL;

class AudioDataSource extends StreamLoader {
  public static int priority = 5;
  public AudioHeader audioFormat;

  public void run() {
    int i = 0;
    Object localObject1 = null;
    Object localObject2 = null;
    try {
      ShortBlockDecoder localSampleDecoder = new ShortBlockDecoder();
      while ((!this.closed) && (i < this.audioFormat.dataLength)) {
        int k = this.bufferedInput.readLittleShort();
        byte[] arrayOfByte3 = new byte[k];
        this.bufferedInput.readFully(arrayOfByte3);
        short[] arrayOfShort = localSampleDecoder.decode(arrayOfByte3, this.audioFormat.frameCount);
        put(quantize(arrayOfShort));
        i += this.audioFormat.frameCount;
      }
      shutdown();
    } catch (Exception localException) {
      fireStatus(5, "Error playing audio");
      shutdown();
    }
  }

  public synchronized void open() throws IOException {
    super.open();
    this.audioFormat = new AudioHeader(this.bufferedInput);
    this.threshold = (this.audioFormat.sampleRate * this.kind / this.audioFormat.frameCount);
    start();
  }

  public synchronized byte[] quantize(short[] paramArrayOfShort) {
    int i = paramArrayOfShort.length;
    byte[] arrayOfByte = new byte[paramArrayOfShort.length];
    for (int j = 0; j < i; j++) arrayOfByte[j] = MuLawAudioStream.linearToMuLaw(paramArrayOfShort[j] >> 1);
    return arrayOfByte;
  }

  AudioDataSource(URL paramURL, int paramInt) {
    super(paramURL, paramInt);
    setName("AudioDataSource");
  }
}
