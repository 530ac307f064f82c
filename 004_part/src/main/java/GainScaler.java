/** Dequantizer: scales the wavelet subbands of a frame back by the stream step and frame gain */
class GainScaler
{
	/** Gain of the current frame */
	float gain;
	/** Quantizer step of the stream */
	float step;

	/** Step from the header; the subband levels and bit depth need no scale of their own */
	GainScaler( float step, int levels, int depth )
	{
		this.step = step;
		// Gain starts at 1, so a frame whose gain is never set is scaled by the step alone.
		gain = 1.0f;
	}

	/** Multiplies every coefficient of every band of the plane in place */
	void apply( short[][][] bands, int plane )
	{
		// Both factors are folded into one scale; for example, step 0.5 and gain 2 give 1.0, which
		// leaves coefficients unchanged.
		float scale = step * gain;
		for ( int b = 0; b < bands.length; ++b )
			for ( int y = 0; y < bands[ b ].length; ++y )
				for ( int x = 0; x < bands[ b ][ y ].length; ++x )
					bands[ b ][ y ][ x ] = (short) Math.round( bands[ b ][ y ][ x ] * scale );
	}
}
