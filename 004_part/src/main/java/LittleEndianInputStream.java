/*
 * Extends DataInputStream with reads of values stored least significant byte first, backed by
 * static decoders that also work on byte arrays at an offset. Each read fills a fresh buffer with
 * readFully and turns any failure, including end of stream, into an IOException with a fixed
 * message.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class LittleEndianInputStream extends DataInputStream {

	short decodeShort(byte[] buf, int offset) {
		short highbyte = (short) buf[offset + 1];
		// Adding 256 undoes the byte's sign extension; bytes 0x34, 0x12 decode to 0x1234.
		if (highbyte < 0) {
			highbyte += 256;
		}
		highbyte <<= 8;
		short lowbyte = (short) buf[offset];
		if (lowbyte < 0) {
			lowbyte += 256;
		}
		short result = (short) (highbyte | lowbyte);
		return (result);
	}

	public final int readLittleInt() throws IOException {
		try {
			byte[] buf = new byte[4];
			readFully(buf);
			return (decodeInt(buf, 0));
		} catch (Exception e) {
			throw (new IOException("Error reading int"));
		}
	}

	public final short readLittleShort() throws IOException {
		try {
			byte[] buf = new byte[2];
			readFully(buf);
			return (decodeShort(buf, 0));
		} catch (Exception e) {
			throw (new IOException("Error reading short"));
		}
	}

	public static int decodeInt(byte[] buf, int offset) {

		int highbyte = (int) buf[offset + 3];
		if (highbyte < 0) {
			highbyte += 256;
		}
		// Shifting the top byte into bits 24 to 31 gives the int its sign: bytes 0, 0, 0, 0x80
		// decode to Integer.MIN_VALUE.
		highbyte <<= 24;

		int nexthighbyte = (int) buf[offset + 2];
		if (nexthighbyte < 0) {
			nexthighbyte += 256;
		}
		nexthighbyte <<= 16;

		int nextlowbyte = (int) buf[offset + 1];
		if (nextlowbyte < 0) {
			nextlowbyte += 256;
		}
		nextlowbyte <<= 8;

		int lowbyte = (int) buf[offset];
		if (lowbyte < 0) {
			lowbyte += 256;
		}
		int result;
		result = highbyte | nexthighbyte;
		result |= nextlowbyte;
		result |= lowbyte;
		return (result);
	}

	LittleEndianInputStream(InputStream inputStream) {
		super(inputStream);
	}

	public static float decodeFloat(byte[] buf, int offset) {
		// The decoded bits are reinterpreted as an IEEE 754 float.
		return (Float.intBitsToFloat(decodeInt(buf, offset)));
	}

	public final float readLittleFloat() throws IOException {
		try {
			byte[] buf = new byte[4];
			readFully(buf);
			return (decodeFloat(buf, 0));
		} catch (Exception e) {
			throw (new IOException("Error reading int"));
		}
	}
}
