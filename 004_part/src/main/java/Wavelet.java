/** Wavelet inverse transform */
class Wavelet
{
	/** Total number of bands after transform */
	public int bandCount;
	/** Number of levels in wavelet decomposition */
	public int levels;
	/** Current reconstructed image */
	private short image[][];
	/** Border offset */
	private int border;
	/** Bounding offset */
	private int margin;

	/** Merge several images into one high resolution image */
	void reconstruct( short x0[][], short x1[][], short x2[][], short x3[][], int level )
	{
		// At level 1 the result is trimmed by border plus margin on each axis and shifted by
		// border. Other levels keep the padding for the next call.
		int borderX;
		int borderY;
		short[][] smallImage;
		short[][] largeImage;
		// smallBorder
		borderX = -border - margin;
		// largeBorder
		if ( level == levels )
		{
			// The first merge reads a raw band with no padding. Later calls read the previous
			// padded result, so x0 is offset by border.
			borderY = 0;
		}
		// else keep border
		else
		{
			borderY = border;
		}
		// merge large image
		smallImage = interleave( x0, x1, x2, x3, borderY );
		smallImage = unliftColumns( smallImage );
		largeImage = unliftRows( smallImage );
		// for last level frame copy image
		if ( level == 1 )
		{
			this.image = new short[smallImage.length + borderX][smallImage[ 0 ].length + borderX];
			for ( int y = 0; y < smallImage.length + borderX; ++y )
			{
				for ( int x = 0; x < smallImage[ 0 ].length + borderX; ++x )
				{
					this.image[ y ][ x ] = largeImage[ y + border ][ x + border ];
				}
			}
		}
		// else merge next level from image
		else
		{
			this.image = largeImage;
		}
	}

	/** Assemble image from separated bands */
	short[][] interleave( short x0[][], short x1[][], short x2[][], short x3[][], int level )
	{
		// The parameter level is an index offset into x0. Output is 2n + 4 per axis, with data
		// from index border: x0 goes to even/even, x1 to odd rows, x2 to odd columns and x3 to
		// both. Sizes come from x1.
		short[][] image;

		image = new short[ 2 * x1.length + border + margin ][ 2 * x1[ 0 ].length + border + margin];
		for ( int y = 0; y < x1.length; ++y )
		{
			for ( int x = 0; x < x1[ 0 ].length; ++x )
			{
				image[ 2 * y + border ][ 2 * x + border ] = x0[ y + level ][ x + level ];
				image[ 2 * y + border + 1 ][ 2 * x + border ] = x1[ y ][ x ];
				image[ 2 * y + border ][ 2 * x + border + 1 ] = x2[ y ][ x ];
				image[ 2 * y + border + 1 ][ 2 * x + border + 1 ] = x3[ y ][ x ];
			}
		}
		return image;
	}

	/** Decompress horizontally */
	short[][] unliftRows( short[][] image )
	{
		// Only rows border..length - margin - 1 are processed; padding rows of output stay zero.
		// The do-while runs at least once.
		int x;
		int y;
		short s0;
		short s1;
		short diff;
		short sum;
		short[][] output;
		int endX;

		// allocate output
		output = new short[image.length][image[ 0 ].length];
		// for all rows
		endX = output.length - border - margin;
		y = 0;
		do
		{
			// Mirror padding around column 2 and around column length - 3. For example, length 20
			// copies column 15 into 19 and 16 into 18.
			image[ y + border ][ 0 ] = image[ y + border ][ 4 ];
			image[ y + border ][ 1 ] = image[ y + border ][ 3 ];
			image[ y + border ][ image[ y + border ].length - 1 ] = image[ y + border ][ image[ y + border ].length - 5 ];
			image[ y + border ][ image[ y + border ].length - 2 ] = image[ y + border ][ image[ y + border ].length - 4 ];
			// for even columns
			for ( x = 2; x <= image[ y + border ].length - 2; x += 2 )
			{
				// CDF(2,2)
				s0 = image[ y + border ][ x - 1 ];
				s1 = image[ y + border ][ x + 1 ];
				diff = image[ y + border ][ x ];
				// (s0 + s1 + 2) >> 2 rounds, so 3 and 4 give 2. The odd pass reads these updated
				// evens, so it must run second.
				sum = ( short )( s0 + s1 + 2 >> 2 );
				output[ y + border ][ x ] = ( short )( diff - sum );
			}
			// for odd
			for ( x = 3; x <= image[ y + border ].length - 2; x += 2 )
			{
				diff = image[ y + border ][ x ];
				s0 = output[ y + border ][ x - 1 ];
				s1 = output[ y + border ][ x + 1 ];
				sum = ( short )( s0 + s1 >> 1 );
				output[ y + border ][ x ] = ( short )( diff + sum );
			}
		}
		while ( ++y < endX );
		return output;
	}

	/** Splits image into bands by bandCount criteria */
	short[][][] split( short image[][] )
	{
		// output bands
		short[][][] bands;
		// length and width
		int nx;
		int ny;
		// length and width for level
		int ylevels[];
		int xlevels[];
		// current subbands
		short[][] x0;
		short[][] x1;
		short[][] x2;
		short[][] x3;
		int index;

		// Level l bands are ylevels[l] x xlevels[l] quadrants: x1 below, x2 right, x3 diagonal. A
		// 64x64 image with levels 3 gives 8x8 bands 1..3 and 32x32 bands 7..9, coarsest first, the
		// order merge consumes.
		nx = image[ 0 ].length;
		ny = image.length;
		bands = new short[bandCount][ny][nx];
		ylevels = new int[levels + 1];
		xlevels = new int[levels + 1];
		// full size at top level
		ylevels[ levels ] = ny;
		xlevels[ levels ] = nx;

		for ( int level = levels - 1; level >= 0; --level )
		{
			ylevels[ level ] = ylevels[ level + 1 ] >> 1;
			xlevels[ level ] = xlevels[ level + 1 ] >> 1;
		}

		// detail subbands of every level
		for ( int level = 0; level < levels; ++level )
		{
			// current index
			index = 3 * level;
			x1 = new short[ylevels[ level ]][xlevels[ level ]];
			x2 = new short[ylevels[ level ]][xlevels[ level ]];
			x3 = new short[ylevels[ level ]][xlevels[ level ]];
			for ( int y = 0; y < ylevels[ level ]; ++y )
			{
				System.arraycopy( image[ y + ylevels[ level ] ], 0, x1[ y ], 0, xlevels[ level ] );

				for ( int x = 0; x < xlevels[ level ]; ++x )
				{
					x2[ y ][ x ] = image[ y ][ x + xlevels[ level ] ];
					x3[ y ][ x ] = image[ ylevels[ level ] + y ][ xlevels[ level ] + x ];
				}
			}
			bands[ index + 1 ] = x1;
			bands[ index + 2 ] = x2;
			bands[ index + 3 ] = x3;
		}
		// lowest subband
		x0 = new short[ylevels[ 0 ]][xlevels[ 0 ]];
		for ( int y = 0; y < ylevels[ 0 ]; ++y )
		{
			System.arraycopy( image[ y ], 0, x0[ y ], 0, xlevels[ 0 ] );
		}
		bands[ 0 ] = x0;
		return bands;
	}

	/** Merges all of the separate data bands into full data block */
	short[][] merge( short x[][][] )
	{
		int scale;
		short[][] x1;
		short[][] x2;
		short[][] x3;
		int offset;

		// initial subband
		scale = levels;
		// Intermediate results live in the image field, so one Wavelet must not run two merges at
		// once. Only scale 1 trims the padding.
		image = x[ 0 ];
		offset = 0;

		// for all scales
		while ( scale > 0 )
		{
			// current bands
			x1 = x[ offset + 1 ];
			x2 = x[ offset + 2 ];
			x3 = x[ offset + 3 ];
			// reconstruct current image
			reconstruct( image, x1, x2, x3, scale );
			// next level
			--scale;
			offset += 3;
		}

		return image;
	}

	/** Decompress vertically */
	short[][] unliftColumns( short[][] image )
	{
		// Same lifting as unliftRows along the first index, over columns from border onward.
		// reconstruct runs it before unliftRows.
		int x;
		int y;
		short s0;
		short s1;
		short diff;
		short sum;
		short[][] output;
		int endX;

		// allocate output
		output = new short[image.length][image[ 0 ].length];
		// for all columns
		endX = image[ 0 ].length - border - margin;
		x = 0;
		do
		{
			// mirror boundary rows
			image[ 0 ][ x + border ] = image[ 4 ][ x + border ];
			image[ 1 ][ x + border ] = image[ 3 ][ x + border ];
			image[ image.length - 1 ][ x + border ] = image[ image.length - 5 ][ x + border ];
			image[ image.length - 2 ][ x + border ] = image[ image.length - 4 ][ x + border ];
			// for even rows
			for ( y = 2; y <= image.length - 2; y += 2 )
			{
				// CDF(2,2)
				s0 = image[ y - 1 ][ x + border ];
				s1 = image[ y + 1 ][ x + border ];
				diff = image[ y ][ x + border ];
				sum = ( short )( s0 + s1 + 2 >> 2 );
				output[ y ][ x + border ] = ( short )( diff - sum );
			}
			// for odd rows
			for ( y = 3; y <= image.length - 2; y += 2 )
			{
				diff = image[ y ][ x + border ];
				s0 = output[ y - 1 ][ x + border ];
				s1 = output[ y + 1 ][ x + border ];
				sum = ( short )( s0 + s1 >> 1 );
				output[ y ][ x + border ] = ( short )( diff + sum );
			}
		}
		while ( ++x < endX );
		return output;
	}

	/** Create image */
	Wavelet( int levels )
	{
		// number of levels in decomposition
		this.levels = levels;
		// input images
		image = null;
		// border offset
		border = 2;
		// border leaves two leading slots and margin two trailing slots for mirrored samples.
		// bandCount is 3 * levels + 1, so 10 for 3 levels.
		margin = 2;
		// number of bands
		bandCount = 3 * levels + 1;
	}
}
