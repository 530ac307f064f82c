/*
 * Reads a video header from a little-endian stream: a four-character signature that must equal
 * 'RBV ', then flags, width, duration and height in that order; any other signature throws
 * IOException.
 */
import java.io.IOException;

class VideoHeader
{
  short width;
  short height;
  int duration;
  byte flags;
  int signature;

  VideoHeader(LittleEndianInputStream in)
    throws IOException
  {
    this.signature = in.readLittleInt();
    if (this.signature != FrameHeader.fourCC('R', 'B', 'V', ' '))
      throw new IOException("Video format not correct");
    this.flags = in.readByte();
    this.width = in.readLittleShort();
    this.duration = in.readLittleInt();
    this.height = in.readLittleShort();
  }
}
