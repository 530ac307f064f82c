/*
 * Parses a fixed audio header from a little-endian stream: a three-byte magic, the sample width,
 * the sample rate, the channel count, the block alignment, four ints and a four-byte data marker.
 * Each field is checked as soon as it is read. Any mismatch throws IOException before later fields
 * are consumed, leaving the stream part-way through the header.
 */
import java.io.IOException;

class AudioHeader
{
  byte channels;
  int sampleRate;
  int bitrate;
  int blockAlign;
  int frameCount;
  byte bitsPerSample;
  int stride;
  int dataLength;

  AudioHeader(LittleEndianInputStream input)
    throws IOException
  {
    byte[] magic = new byte[3];
    byte[] dataMarker = new byte[4];
    input.readFully(magic);

    if (!new String(magic).equals("3DV")) {
      throw new IOException("Audio format not correct");
    }

    this.bitsPerSample = input.readByte();
    if ((this.bitsPerSample != 8) && (this.bitsPerSample != 16)) {
      throw new IOException("Audio format not correct");
    }

    this.sampleRate = input.readLittleInt();

    this.channels = input.readByte();
    if ((this.channels != 1) && (this.channels != 2)) {
      throw new IOException("Audio format not correct");
    }

    // blockAlign is read as a single byte but kept as an int, and only 2, 3 or 4 pass.
    this.blockAlign = input.readByte();
    if ((this.blockAlign != 2) && (this.blockAlign != 3) && (this.blockAlign != 4)) {
      throw new IOException("Audio format not correct");
    }

    this.bitrate = input.readLittleInt();
    this.frameCount = input.readLittleInt();
    this.stride = input.readLittleInt();
    this.dataLength = input.readLittleInt();
    input.readFully(dataMarker);

    if (!new String(dataMarker).equals("DATA"))
      throw new IOException("Audio format not correct");
  }
}
