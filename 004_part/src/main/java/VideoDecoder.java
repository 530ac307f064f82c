/**
 * Video decoder
 *
 */
public class VideoDecoder
{
	/** Current frame index */
	int frameIndex;
	/** Block modes */
	byte[][] blockModes;
	/**
	 * Coder modes for the half-size chroma planes, laid out like blockModes with every bound
	 * halved; both tables are filled in the constructor.
	 */
	byte[][] chromaModes;
	/** Wavelet block sizes */
	int[] rowStarts;
	/**
	 * Band boundaries per level: the entry at levels is the full extent and each lower entry
	 * halves the one above.
	 */
	int[] colStarts;
	/**
	 * Block width and height per scale, in Wavelet.split band order: scale 0 is the low band, then
	 * three detail bands per level.
	 */
	int[][] scales;
	/**
	 * Top-left position of each scale's band within the full plane.
	 */
	int[][] offsets;
	/** Header*/
	FrameHeader header;
	/** Wavelet */
	Wavelet wavelet;
	/** Dequantizer */
	GainScaler dequantizer;
	/** BlockDecoder */
	BlockDecoder blockDecoder;
	/** Reference frame */
	SampleBands ref;
	/** Current frame */
	SampleBands frame;
	/** Image scaler */
	Scaler scaler;
	/** Bitplane codec */
	BitPlaneEncoder coder;
	/** Wavelet levels*/
	int levels;

	/** Convert YUV */
	void toRgb( int data[], short[][] yPane, short[][] uPane, short[][] vPane, int nx, int ny )
	{
		short u;
		short v;
		int luma;
		short b;
		short g;
		short r;
		int pos;
		u = 0;
		v = 0;
		pos = 0;
		// for every pixel
		for ( int y = 0; y < ny; ++y )
		{
			// Planes are indexed [x][y], yet output is row-major with x varying fastest.
			for ( int x = 0; x < nx; ++x )
			{
				// current Y value in 14 bit fixed point
				luma = yPane[ x ][ y ] + 128 << 14;
				// chroma is shared by pixel pairs
				if ( ( x & 1 ) == 0 )
				{
					// Each chroma sample is shared by a 2 by 2 block of luma positions.
					u = uPane[ x >> 1 ][ y >> 1 ];
					v = vPane[ x >> 1 ][ y >> 1 ];
				}
				// get RGB values
				b = ( short )( luma + 29032 * u >> 14 );
				// Each channel is shifted back from 14-bit fixed point and clamped to 0 to 255.
				if ( b < 0 )
				{
					b = 0;
				}
				// limit
				else if ( b > 255 )
				{
					b = 255;
				}
				g = ( short )( luma - 5638 * u - 11700 * v >> 14 );
				if ( g < 0 )
				{
					g = 0;
				}
				// limit
				else if ( g > 255 )
				{
					g = 255;
				}
				r = ( short )( luma + 22970 * v >> 14 );
				if ( r < 0 )
				{
					r = 0;
				}
				// limit
				else if ( r > 255 )
				{
					r = 255;
				}
				data[ pos++ ] = 0xff000000 | ( r & 255 ) << 16 | ( g & 255 ) << 8 | b & 255;
			}
		}
	}

	/** Read unsigned 16 bit word */
	int readU16( byte[] in, int offset )
	{
		int data;
		data = 0;

		// Little-endian: offset + 1 holds the high byte, and adding 256 turns a negative byte into
		// 0 to 255; bytes 0x34, 0x12 give 0x1234.
		data = in[ offset + 1 ];
		if ( data < 0 )
		{
			data += 256;
		}
		// little endian data
		data <<= 8;
		data |= in[ offset ] < 0 ? in[ offset ] + 256 : in[ offset ];
		return data;
	}

	/** Read signed 16 bit word */
	short readS16( byte[] in, int offset )
	{
		short data;
		data = 0;

		data = ( short )in[ offset + 1 ];
		if ( data < 0 )
		{
			data += 256;
		}
		// little endian data
		data <<= 8;
		// The short result wraps, so bytes 0xFF, 0xFF come out as -1 rather than 65535.
		data |= ( short )( in[ offset ] < 0 ? in[ offset ] + 256 : in[ offset ] );
		return data;
	}

	/** Decode frame */
	public int[] decodeFrame( byte[] in )
	{
		short gain;
		int sx;
		int sy;
		int dx;
		int dy;
		short[][] x0;
		short[][] y0;
		int offset;
		int scaleCount;
		int x;
		int y;
		int flags;

		// read gain
		gain = readS16( in, 0 );
		// The gain is stored in ten-thousandths: 15000 gives 1.5.
		dequantizer.gain = gain / 10000.0f;
		// Block data starts after the two gain bytes; offset then runs through all three planes
		// and scales in order.
		offset = 2;
		scaleCount = wavelet.levels * 3 + 1;
		// for every pane
		for ( int k = 0; k < 3; ++k )
		{
			// Pane 0 is full size; panes 1 and 2 are half size and use the third and second
			// buffers in that order, as reconstructFrame does.
			if ( k == 0 )
			{
				x0 = frame.first;
				y0 = ref.first;
				sx = header.params.planeWidth;
				sy = header.params.planeHeight;
			}
			else if ( k == 1 )
			{
				x0 = frame.third;
				y0 = ref.third;
				sx = header.params.planeWidth >> 1;
				sy = header.params.planeHeight >> 1;
			}
			else
			{
				x0 = frame.second;
				y0 = ref.second;
				sx = header.params.planeWidth >> 1;
				sy = header.params.planeHeight >> 1;
			}
			// for every scale
			for ( int scale = 0; scale < scaleCount; ++scale )
			{
				// size of block
				if ( k == 0 )
				{
					dx = scales[ scale ][ 0 ];
					dy = scales[ scale ][ 1 ];
					x = offsets[ scale ][ 0 ];
					y = offsets[ scale ][ 1 ];
				}
				else
				{
					dx = scales[ scale ][ 0 ] >> 1;
					dy = scales[ scale ][ 1 ] >> 1;
					x = offsets[ scale ][ 0 ] >> 1;
					y = offsets[ scale ][ 1 ] >> 1;
				}
				// if not last scale
				if ( scale != scaleCount - 1 )
				{
					// for all lines
					for ( int ly = 0; ly < dx; ly += sx )
					{
						// for all blocks in line
						for ( int lx = 0; lx < dy; lx += sy )
						{
							// read block mode
							flags = in[ offset ] & 3;
							// run of copied blocks or residual at the same place
							if ( flags == 3 )
							{
								// Bit 7 selects a residual at the same place over a plain copy;
								// for a copy it is clear, so count is bits 2 to 6, 0 to 31 blocks.
								byte residual = ( byte )( in[ offset ] & 128 );
								int count = in[ offset ] >> 2;
								++offset;
								if ( residual == 0 )
								{
									int blocksHandled;
									blocksHandled = 0;
									// A run may cross block lines: the inner loop fills to the
									// line end, then the run wraps to the next line from lx 0.
									while ( blocksHandled < count )
									{
										for ( ; lx < dy && blocksHandled < count; lx += sy, ++blocksHandled )
										{
											// for all columns
											for ( int j = 0; j < sx; ++j )
											{
												// for all rows in column
												for ( int i = 0; i < sy; ++i )
												{
													// copy current value
													x0[ ly + j + x ][ lx + i + y ] = y0[ ly + j + x ][ lx + i + y ];
												}
											}
										}
										// run continues on next line
										if ( blocksHandled < count )
										{
											lx = 0;
											ly += sx;
											continue;
										}
										// Step back one block since the enclosing lx loop adds sy
										// again after the run.
										lx -= sy;
									}
								}
								else
								{
									// Reference and target positions coincide, a zero motion
									// vector; the returned count moves offset past the residual.
									offset += blockDecoder.addResidual( x0, y0, ly + x, lx + y, ly + x, lx + y, sx, sy, residual, in, offset );
								}
							}
							// run of zero blocks
							else if ( flags == 0 )
							{
								// Zero runs use bits 2 to 7, 0 to 63 blocks, and wrap across lines
								// like copy runs.
								byte count = ( byte )( in[ offset ] >> 2 & 63 );
								++offset;
								int blocksHandled;
								blocksHandled = 0;
								while ( blocksHandled < count )
								{
									for ( ; lx < dy && blocksHandled < count; lx += sy, ++blocksHandled )
									{
										// for all columns
										for ( int j = 0; j < sx; ++j )
										{
											// for all rows in column
											for ( int i = 0; i < sy; ++i )
											{
												x0[ ly + j + x ][ lx + i + y ] = 0;
											}
										}
									}
									// run continues on next line
									if ( blocksHandled < count )
									{
										lx = 0;
										ly += sx;
										continue;
									}
									lx -= sy;
								}
							}
							// coded blocks
							else if ( flags == 1 )
							{
								// Same packing as a residual header: one to four side-by-side
								// blocks and a depth, followed here by a 16-bit little-endian
								// payload length.
								int amount = ( byte )( in[ offset ] >> 6 & 3 ) + 1;
								byte depth = ( byte )( in[ offset ] >> 2 & 15 );
								++offset;
								int length = readU16( in, offset );
								offset += 2;
								byte[] z = new byte[length + 1];
								System.arraycopy( in, offset, z, 0, length );
								offset += length;
								decodeBlock( x0, z, depth, ly + x, lx + y, sx, sy, k, amount );
								// Skip the extra blocks this call covered; the loop increment
								// covers the first.
								lx += ( amount - 1 ) * sy;
							}
							// motion compensated block
							else
							{
								int sign;
								// Bits 2 to 6 of the first byte give an offset of 0 to 31 along
								// the first array index and bit 7 its sign; e.g. 0x8E gives -3.
								byte motion = ( byte )( in[ offset ] >> 2 );
								if ( ( motion & 32 ) == 0 )
								{
									sign = 1;
								}
								else
								{
									sign = -1;
								}
								int refX = ly + x + ( 31 & motion ) * sign;
								++offset;
								byte residual = ( byte )( in[ offset ] & 128 );
								// In the second byte bit 7 flags a residual and the low seven bits
								// are a signed column offset: the shift pair sign-extends bit 6,
								// so 0x7E gives -2.
								int refY = lx + y + ( byte )( ( byte )( in[ offset ] << 1 ) >> 1 );
								++offset;
								// addResidual reads from just after the two motion bytes and
								// returns zero for a plain motion copy.
								offset += blockDecoder.addResidual( x0, y0, ly + x, lx + y, refX, refY, sx, sy, residual, in, offset );
							}
						}
					}
				}
			}
		}
		// Reconstruction reads the just-decoded frame, so it must precede the swap.
		int[] data = reconstructFrame();
		// current frame becomes the reference
		SampleBands temp = ref;
		ref = frame;
		frame = temp;
		++frameIndex;
		return data;
	}

	/** Merge all bands into image */
	int[] reconstructFrame()
	{
		int[] rgb;
		short[][] pane0;
		short[][] pane1;
		short[][] pane2;
		short[][][] x;
		short[][][] y;
		short[][][] z;

		x = wavelet.split( frame.first );
		y = wavelet.split( frame.third );
		z = wavelet.split( frame.second );
		// dequantize bands
		dequantizer.apply( x, 0 );
		// Chroma bands use plane indices 1 and 2 in the same third, second order as the decode
		// loop.
		dequantizer.apply( y, 1 );
		dequantizer.apply( z, 2 );
		// apply wavelet reconstruction
		pane0 = wavelet.merge( x );
		pane1 = wavelet.merge( y );
		pane2 = wavelet.merge( z );
		// get rgb image
		rgb = new int[header.params.codedWidth * header.params.codedHeight];
		toRgb( rgb, pane0, pane1, pane2, header.params.codedWidth, header.params.codedHeight );
		// The Scaler was built with the coded size as source and the display size as destination,
		// so it runs only when they differ.
		if ( header.params.codedWidth != header.params.width ||
				header.params.codedHeight != header.params.height )
		{
			// scale image
			rgb = scaler.scale( rgb );
		}
		return rgb;
	}

	/** Apply coefficients */
	void decodeBlock( short data[][], byte in[], int depth, int x, int y, int dx, int dy, int k, int amount )
	{
		byte mode;
		if ( k == 0 )
		{
			// The mode comes from the table entry at the block's top-left coefficient, set per
			// band region in the constructor.
			mode = blockModes[ x ][ y ];
		}
		else if ( k == 1 )
		{
			mode = chromaModes[ x ][ y ];
		}
		else
		{
			mode = chromaModes[ x ][ y ];
		}
		coder.setMode( mode );
		coder.setOffset( depth );
		coder.encodeImage( in, data, dx, dy * amount, x, y );
	}

	/** Constructor */
	VideoDecoder( FrameHeader h )
	{
		// header info to hold
		header = h;
		// block decoder
		blockDecoder = new BlockDecoder();
		// image scaler
		scaler = new Scaler( header.params.scaleMode, header.params.codedWidth, header.params.codedHeight, header.params.width, header.params.height );
		coder = new BitPlaneEncoder();
		coder.setDepth( header.params.depth );
		coder.setMode( 0 );
		// wavelet
		wavelet = new Wavelet( header.params.levels );
		// dequantizer
		dequantizer = new GainScaler( header.params.quantStep, header.params.levels, header.params.depth );
		// first frame
		frameIndex = 0;
		// Mode tables are sized from alphaLevel and frameRate while the planes below use
		// spriteHeight and layerCount; decodeBlock indexes the tables with plane positions, so
		// these sizes must agree.
		blockModes = new byte[this.header.params.alphaLevel][this.header.params.frameRate];
		chromaModes = new byte[this.header.params.alphaLevel / 2][this.header.params.frameRate / 2];
		rowStarts = new int[header.params.levels + 1];
		colStarts = new int[header.params.levels + 1];
		// E.g. alphaLevel 64 with 3 levels gives rowStarts 8, 16, 32, 64.
		rowStarts[ header.params.levels ] = this.header.params.alphaLevel;
		for ( int level = header.params.levels - 1; level >= 0; --level )
		{
			rowStarts[ level ] = rowStarts[ level + 1 ] / 2;
		}
		colStarts[ header.params.levels ] = this.header.params.frameRate;
		for ( int level = header.params.levels - 1; level >= 0; --level )
		{
			colStarts[ level ] = colStarts[ level + 1 ] / 2;
		}
		// Per level, rows from rowStarts[level] with columns below colStarts[level] get mode 1,
		// rows below rowStarts[level] with columns from colStarts[level] get mode 2, and the block
		// where both ranges are upper gets mode 3.
		for ( int level = header.params.levels - 1; level >= 0; --level )
		{
			for ( int x = rowStarts[ level ]; x < rowStarts[ level + 1 ]; ++x )
			{
				for ( int y = 0; y < colStarts[ level ]; ++y )
				{
					blockModes[ x ][ y ] = 1;
				}
			}
			for ( int x = 0; x < rowStarts[ level ]; ++x )
			{
				for ( int y = colStarts[ level ]; y < colStarts[ level + 1 ]; ++y )
				{
					blockModes[ x ][ y ] = 2;
				}
			}
			for ( int x = rowStarts[ level ]; x < rowStarts[ level + 1 ]; ++x )
			{
				for ( int y = colStarts[ level ]; y < colStarts[ level + 1 ]; ++y )
				{
					blockModes[ x ][ y ] = 3;
				}
			}
			for ( int x = rowStarts[ level ] / 2; x < rowStarts[ level + 1 ] / 2; ++x )
			{
				for ( int y = 0; y < colStarts[ level ] / 2; ++y )
				{
					chromaModes[ x ][ y ] = 1;
				}
			}
			for ( int x = 0; x < rowStarts[ level ] / 2; ++x )
			{
				for ( int y = colStarts[ level ] / 2; y < colStarts[ level + 1 ] / 2; ++y )
				{
					chromaModes[ x ][ y ] = 2;
				}
			}
			for ( int x = rowStarts[ level ] / 2; x < rowStarts[ level + 1 ] / 2; ++x )
			{
				for ( int y = colStarts[ level ] / 2; y < colStarts[ level + 1 ] / 2; ++y )
				{
					chromaModes[ x ][ y ] = 3;
				}
			}
		}
		for ( int x = 0; x < rowStarts[ 0 ]; ++x )
		{
			for ( int y = 0; y < colStarts[ 0 ]; ++y )
			{
				blockModes[ x ][ y ] = 0;
			}
		}
		for ( int x = 0; x < rowStarts[ 0 ] / 2; ++x )
		{
			for ( int y = 0; y < colStarts[ 0 ] / 2; ++y )
			{
				chromaModes[ x ][ y ] = 0;
			}
		}
		// index layout must be same as wavelet decompose
		levels = wavelet.levels;
		offsets = new int[levels * 3 + 1][2];
		offsets[ 0 ][ 0 ] = 0;
		offsets[ 0 ][ 1 ] = 0;
		// Index 3*level+1 starts at row rowStarts[level], column 0, index 3*level+2 at row 0,
		// column colStarts[level], and index 3*level+3 at both, matching the band order of
		// Wavelet.split.
		for ( int i = 1; i < levels * 3 + 1; ++i )
		{
			// first stripe
			if ( i % 3 == 1 || i % 3 == 0 )
			{
				offsets[ i ][ 0 ] = rowStarts[ ( i - 1 ) / 3 ];
			}
			// no difference in rows
			else
			{
				offsets[ i ][ 0 ] = 0;
			}
			// second stripe
			if ( i % 3 == 2 || i % 3 == 0 )
			{
				offsets[ i ][ 1 ] = colStarts[ ( i - 1 ) / 3 ];
			}
			// no difference in columns
			else
			{
				offsets[ i ][ 1 ] = 0;
			}
		}
		scales = new int[levels * 3 + 1][2];
		scales[ 0 ][ 0 ] = ( int )( this.header.params.spriteHeight / Math.pow( 2, levels ) );
		scales[ 0 ][ 1 ] = ( int )( this.header.params.layerCount / Math.pow( 2, levels ) );
		// level starts at levels + 1 and drops whenever i % 3 == 1, so spriteHeight 64 with 3
		// levels gives block heights 8, 8, 8, 8, 16, 16, 16, 32, 32, 32.
		int level = levels + 1;
		for ( int i = 1; i < levels * 3 + 1; ++i )
		{
			if ( i % 3 == 1 )
			{
				--level;
			}
			scales[ i ][ 0 ] = ( int )( this.header.params.spriteHeight / Math.pow( 2, level ) );
			scales[ i ][ 1 ] = ( int )( this.header.params.layerCount / Math.pow( 2, level ) );
		}
		// current frame for wavelet
		frame = new SampleBands();
		// Frame and reference each hold a full size first plane and half size second and third
		// planes, the sizes decodeFrame assumes per pane.
		frame.first = new short[this.header.params.spriteHeight][this.header.params.layerCount];
		// half resolution chroma
		frame.third = new short[this.header.params.spriteHeight / 2][this.header.params.layerCount / 2];
		// half resolution chroma
		frame.second = new short[this.header.params.spriteHeight / 2][this.header.params.layerCount / 2];
		// reference frame
		ref = new SampleBands();
		ref.first = new short[this.header.params.spriteHeight][this.header.params.layerCount];
		// half resolution chroma
		ref.third = new short[this.header.params.spriteHeight / 2][this.header.params.layerCount / 2];
		// half resolution chroma
		ref.second = new short[this.header.params.spriteHeight / 2][this.header.params.layerCount / 2];
	}
}
