import java.io.IOException;

/** Sound resource, kind 0x3000: the sound file and whether it loops */
class SoundResource extends Resource
{
	/** Create SoundResource from resource parser */
	public SoundResource( ResourceParser in ) throws IOException
	{
		super( in );
		kind = 0x3000;
		in.readWord();
		int type = in.readInt();
		// Only 1 means looping, and any other value, such as 2, leaves looping false.
		if ( type == 1 )
		{
			looping = true;
		}
		else
		{
			looping = false;
		}
	}

	/** Create SoundResource from name */
	public SoundResource( String name ) throws IOException
	{
		// Nothing more is read, so looping keeps its default of false.
		super( name );
		kind = 0x3000;
	}

	/** The sound starts again when it ends */
	public boolean looping = false;
}
