/*
 * Adds little-endian int and float reads to DataInputStream, whose own reads are big-endian. The
 * stream methods read four bytes with readFully and pass them to static decoders, which also work
 * on any byte array a caller already holds.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class LittleEndianInputStream extends DataInputStream{

	
	LittleEndianInputStream(InputStream inputstream)
    {
        super(inputstream);
    }

    /**
     * The low byte is at i and the high byte at i+1. Adding 256 undoes sign extension, so bytes
     * 0x34, 0x12 give 0x1234.
     */
    short decodeShort(byte bytes[], int i)
    {
        short tmp = (short)bytes[i + 1];
        if(tmp < 0)
            tmp = (short)(tmp + 256);
        tmp = (short)(tmp << 8);
        short tmp2 = (short)bytes[i];
        if(tmp2 < 0)
            tmp2 = (short)(tmp2 + 256);
        tmp = (short)(tmp2 | tmp);
        return tmp;
    }

    public final int readLEInt()
        throws IOException
    {
        // End of stream or any other failure becomes a plain IOException with a fixed message.
        try
        {
            byte bytes[] = new byte[4];
            readFully(bytes);
            return decodeInt(bytes, 0);
        }
        catch(Exception exception)
        {
            throw new IOException("Error reading int");
        }
    }

    /**
     * Assembles four bytes with the lowest first: 01 00 00 00 gives 1, and 00 00 00 80 gives
     * Integer.MIN_VALUE.
     */
    public static int decodeInt(byte bytes[], int i)
    {
        int j = bytes[i + 3];
        if(j < 0)
            j += 256;
        j <<= 24;
        int k = bytes[i + 2];
        if(k < 0)
            k += 256;
        j = k << 16 | j;
        k = bytes[i + 1];
        if(k < 0)
            k += 256;
        j = k << 8 | j;
        k = bytes[i];
        if(k < 0)
            k += 256;
        j = k | j;
        return j;
    }

    /**
     * Reinterprets the decoded int bits as an IEEE 754 float.
     */
    public static float decodeFloat(byte bytes[], int i)
    {
        int j = decodeInt(bytes, i);
        return Float.intBitsToFloat(j);
    }

    public final float readLEFloat()
        throws IOException
    {
        try
        {
            byte bytes[] = new byte[4];
            readFully(bytes);
            return decodeFloat(bytes, 0);
        }
        catch(Exception exception)
        {
            throw new IOException("Error reading int");
        }
    }
}
