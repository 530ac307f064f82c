/**
 * Block decoder
 *
 */
class BlockDecoder
{
	/** Bitplane wrapper */
	public BitPlaneEncoder coder = new BitPlaneEncoder();

	/** Constructor */
	BlockDecoder()
	{
		// decodeTile resets the mode on each call, so only the depth set here persists.
		coder.setMode( 3 );
		coder.setDepth( 15 );
	}

	/** Decode block */
	void decodeTile( short[][] data, byte[] in, int depth, int x, int y, int rows, int cols, int amount )
	{
		coder.setMode( 3 );
		coder.setOffset( depth );
		// Width cols times amount decodes a run of amount side-by-side tiles in one call.
		coder.encodeImage( in, data, rows, cols * amount, x, y );
	}

	/** Copy reference block to output, adding the coded residual if present; returns bytes consumed */
	int addResidual( short[][] image, short[][] ref, int x, int y, int refX, int refY, int rows, int cols, byte mode, byte[] in, int offset )
	{
		// plain copy without residual
		if ( mode == 0 )
		{
			for ( int i = 0; i < rows; ++i )
			{
				for ( int j = 0; j < cols; ++j )
				{
					image[ i + x ][ j + y ] = ref[ i + refX ][ j + refY ];
				}
			}
			return 0;
		}
		short[][] residual = new short[rows][cols];
		// The header byte packs the run count minus one in bits 6 and 7 and the depth in bits 2 to
		// 5; e.g. 0x94 gives amount 3, depth 5.
		byte amount = ( byte )( ( in[ offset ] >> 6 & 3 ) + 1 );
		byte depth = ( byte )( in[ offset ] >> 2 & 15 );
		int length = in[ offset + 1 ] & 255;
		byte[] data = new byte[length * 2 + 1];
		System.arraycopy( in, offset + 2, data, 0, length );
		decodeTile( residual, data, depth, 0, 0, rows, cols, amount );
		for ( int i = 0; i < rows; ++i )
		{
			for ( int j = 0; j < cols; ++j )
			{
				image[ x + i ][ y + j ] = ( short )( ref[ refX + i ][ refY + j ] + residual[ i ][ j ] );
			}
		}
		// Two header bytes plus the payload, so the caller can step past this residual.
		return length + 2;
	}
}
