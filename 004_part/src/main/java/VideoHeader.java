import java.io.IOException;

class VideoHeader
{
  short width;
  short height;
  int duration;
  byte flags;
  int signature;

  VideoHeader(LittleEndianInputStream paramLittleEndianInputStream)
    throws IOException
  {
    this.signature = paramLittleEndianInputStream.readLittleInt();
    if (this.signature != FrameHeader.fourCC('R', 'B', 'V', ' '))
      throw new IOException("Video format not correct");
    this.flags = paramLittleEndianInputStream.readByte();
    this.width = paramLittleEndianInputStream.readLittleShort();
    this.duration = paramLittleEndianInputStream.readLittleInt();
    this.height = paramLittleEndianInputStream.readLittleShort();
  }
}
