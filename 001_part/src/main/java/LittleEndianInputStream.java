/*
 * Reads little-endian ints and floats from an underlying stream: the instance methods pull four
 * bytes with readFully, and the static helpers decode a value already held in a byte array at a
 * given offset. The least significant byte comes first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class LittleEndianInputStream
    extends DataInputStream
{
  LittleEndianInputStream(InputStream in)
  {
    super(in);
  }

  short readLittleShort(byte[] buf,int ofs)
  {
    short i,j;
    i= (short)buf[ofs+1];
    if (i<0) { i+=256; }
    i<<=8;
    j = (short)buf[ofs];
    if (j<0) { j+=256; }
    return (short)(i|j);
  }

  public final int readLittleInt() throws IOException {
    byte[] buf;
    try
    {
      buf = new byte[4];
      readFully(buf);
      return bytesToInt(buf,0);
    } catch (Exception e) { throw new IOException("Error reading int"); }
  }

  public static float bytesToFloat(byte[] buf,int ofs)
  {
    return Float.intBitsToFloat(bytesToInt(buf,ofs));
  }

  public final float readLittleFloat() throws IOException {
    byte[] buf;
    try
    {
      buf = new byte[4];
      readFully(buf);
      return bytesToFloat(buf,0);
    } catch (Exception e) { throw new IOException("Error reading int"); }
  }

  /**
   * Each signed byte is lifted into 0..255 before it is shifted. Bytes 0x01,0x00,0x00,0x80 at ofs
   * give 0x80000001.
   */
  public static int bytesToInt(byte[] buf,int ofs)
  {
     int i,j,k,l;
     i = buf[ofs+3];
     if (i<0) { i+=256; }
     i<<=24;
     j = buf[ofs+2];
     if (j<0) { j+=256; }
     i|=j<<16;
     k = buf[ofs+1];
     if (k<0) { k+=256; }
     i|=k<<8;
     l = buf[ofs];
     if (l<0) { l+=256; }
     i|=l;
     return i;
  }
}
