/**
 * Resizes a flat row-major ARGB pixel array from the source size to the destination size. The
 * constructor maps destination column and row endpoints onto source endpoints, storing for each
 * the truncated source index and its fraction, with row indices premultiplied by srcWidth; in mode
 * 0 it also fills four bilinear weight tables, one entry per destination pixel. scale sends mode 0
 * to bilinear and any other mode to nearest, each returning a newly allocated array.
 */
class Scaler
{
	/** Bilinear interpolation weights */
	double w00[];

	double w10[];

	double w01[];

	double w11[];

	/** Interpolation type */
	int mode;

	/** Source width, height */
	int srcWidth;

	int srcHeight;

	/** Destination width, height */
	int dstWidth;

	int dstHeight;

	/** Integer and fractional values of corresponding coordinates */
	int xIndex[];

	double xFrac[];

	int yIndex[];

	double yFrac[];

	/** Bilinear scaling algorithm */
	private int[] bilinear( int src[] )
	{
		int dst[];
		int v;
		int y;
		int offset;
		int top;
		int bottom;
		double dr;
		double dg;
		double db;
		double w00val;
		double w10val;
		double w01val;
		double w11val;
		long start;
		boolean flagDx;
		boolean flagDy;

		flagDx = false;
		flagDy = false;
		start = System.currentTimeMillis();
		// allocate destination
		dst = new int[dstWidth * dstHeight];
		dr = 0;
		dg = 0;
		db = 0;
		v = 0;
		// Start of the last source row; destination rows landing there have no row below, so they
		// skip interpolation.
		offset = ( srcHeight - 1 ) * srcWidth;
		for ( int y1 = 0; y1 < dstHeight; ++y1 )
		{
			y = yIndex[ y1 ];
			flagDy = ( y >= offset ) ? true : false;
			for ( int x = 0; x < dstWidth; ++x )
			{
				// source pixel and the one below it
				top = xIndex[ x ] + y;
				bottom = top + srcWidth;
				// Likewise pixels in the last source column have no right neighbour and take the
				// top-left source channels unweighted.
				flagDx = ( xIndex[ x ] >= srcWidth - 1 ) ? true : false;
				// interpolate pixel
				w00val = w00[ v ];
				w10val = w10[ v ];
				w01val = w01[ v ];
				w11val = w11[ v ];
				// for red component
				dr = ( src[ top ] & 16711680 ) >> 16;
				if ( ! ( flagDx || flagDy ) )
				{
					dr = w00val * dr;
					dr += w10val * ( ( src[ top + 1 ] & 16711680 ) >> 16 );
					dr += w01val * ( ( src[ bottom ] & 16711680 ) >> 16 );
					dr += w11val * ( ( src[ bottom + 1 ] & 16711680 ) >> 16 );
				}
				// for green component
				dg = ( src[ top ] & 65280 ) >> 8;
				if ( ! ( flagDx || flagDy ) )
				{
					dg = w00val * dg;
					dg += w10val * ( ( src[ top + 1 ] & 65280 ) >> 8 );
					dg += w01val * ( ( src[ bottom ] & 65280 ) >> 8 );
					dg += w11val * ( ( src[ bottom + 1 ] & 65280 ) >> 8 );
				}
				// for blue component
				db = src[ top ] & 255;
				if ( ! ( flagDx || flagDy ) )
				{
					db = w00val * db;
					db += w10val * ( src[ top + 1 ] & 255 );
					db += w01val * ( src[ bottom ] & 255 );
					db += w11val * ( src[ bottom + 1 ] & 255 );
				}
				// store to image
				dst[ v ] = -16777216 | ( int )dr << 16 | ( int )dg << 8 | ( int )db;
				++v;
				flagDx = false;
			}
			flagDy = false;
		}
		start = System.currentTimeMillis();
		return dst;
	}

	/** Draw scaled image onto canvas */
	public int[] scale( int src[] )
	{
		if ( mode == 0 )
		{
			return bilinear( src );
		}
		else
		{
			return nearest( src );
		}
	}

	/** Nearest neigborhood algorithm */
	private int[] nearest( int[] src )
	{
		int dst[];
		int pos;
		int y;
		long start;

		start = System.currentTimeMillis();
		// allocate destination
		dst = new int[dstWidth * dstHeight];
		// scale by nearest point
		pos = 0;
		for ( int p1 = 0; p1 < dstHeight; ++p1 )
		{
			// y coordinate
			y = yIndex[ p1 ];
			// for every pixel in row
			for ( int x = 0; x < dstWidth; ++x )
			{
				// Because indices are truncated, this takes the source pixel at or before the
				// mapped position, not the closest one.
				dst[ pos + x ] = src[ y + xIndex[ x ] ];
			}
			pos += dstWidth;
		}
		start = System.currentTimeMillis();
		return dst;
	}

	/** Constructor */
	Scaler( int mode, int srcWidth, int srcHeight, int dstWidth, int dstHeight )
	{
		double x;
		double y;
		int z;

		// sizes and interpolation mode
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
		this.dstWidth = dstWidth;
		this.dstHeight = dstHeight;
		this.mode = mode;
		// calculate look up tables for x
		xIndex = new int[dstWidth];
		xFrac = new double[dstWidth];
		yIndex = new int[dstHeight];
		yFrac = new double[dstHeight];

		for ( int x1 = 0; x1 < dstWidth; ++x1 )
		{
			// Endpoints map to endpoints: srcWidth 5 and dstWidth 3 give positions 0, 2, 4, while
			// srcWidth 4 gives 0, 1.5, 3 with index 1 and fraction 0.5 in the middle.
			x = x1 * ( srcWidth - 1 );
			x /= dstWidth - 1;
			xIndex[ x1 ] = ( int )x;
			xFrac[ x1 ] = x - xIndex[ x1 ];
		}
		for ( int y1 = 0; y1 < dstHeight; ++y1 )
		{
			y = y1 * ( srcHeight - 1 );
			y /= dstHeight - 1;
			yIndex[ y1 ] = ( int )y;
			yFrac[ y1 ] = y - yIndex[ y1 ];
			// Row indices become offsets into the flat source, so the scale loops only add the
			// column.
			yIndex[ y1 ] *= srcWidth;
		}
		// Nearest mode leaves the weight tables null.
		w11 = null;
		w01 = null;
		w10 = null;
		w00 = null;
		if ( mode == 0 )
		{
			w00 = new double[dstWidth * dstHeight];
			w10 = new double[dstWidth * dstHeight];
			w01 = new double[dstWidth * dstHeight];
			w11 = new double[dstWidth * dstHeight];
			z = 0;
			for ( int y2 = 0; y2 < dstHeight; ++y2 )
			{
				for ( int x2 = 0; x2 < dstWidth; ++x2 )
				{
					// The four weights sum to one; e.g. xFrac 0.25 and yFrac 0.5 give 0.375,
					// 0.125, 0.375, 0.125.
					w00[ z ] = ( 1.0 - xFrac[ x2 ] ) * ( 1.0 - yFrac[ y2 ] );
					w10[ z ] = xFrac[ x2 ] * ( 1.0 - yFrac[ y2 ] );
					w01[ z ] = ( 1.0 - xFrac[ x2 ] ) * yFrac[ y2 ];
					w11[ z ] = xFrac[ x2 ] * yFrac[ y2 ];
					++z;
				}
			}
		}
	}
}
