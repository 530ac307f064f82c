import java.io.IOException;

/**
 * Frame Header
 **/
class FrameHeader
{
	/** Stream signature */
	static final int magic;

	static
	{
		magic = fourCC( 'R', 'B', 'V', ' ' );
	}

	/**
	 * The first character goes into the lowest byte, so the value equals the bytes read as a
	 * little-endian int.
	 */
	static int fourCC( char a, char b, char c, char d )
	{
		return ( ( byte )a ) | ( ( byte )b << 8 ) | ( ( byte )c << 16 ) | ( ( byte )d << 24 );
	}

	/** Video header */
	VideoHeader info;
	/** Animation header */
	AnimationHeader params;
	/** Record header */
	RecordHeader extra;

	/** Read frame header */
	FrameHeader( LittleEndianInputStream in ) throws IOException
	{
		info = new VideoHeader( in );
		params = new AnimationHeader( in );
		// A record header follows only when flags is 2.
		if (info.flags == 2)
		{
			extra = new RecordHeader( in );
		}
	}

	/** If data is compressed */
	boolean isCompressed()
	{
		return !( info.flags == 1 );
	}
}
