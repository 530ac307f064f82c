import java.io.IOException;

/** Color Kind */
class ColorChunk extends Resource
{
	/** Create ColorChunk from resource parser */
	public ColorChunk( ResourceParser in ) throws IOException
	{
		super( in );
		kind = 0x3000;
		in.readWord();
		int type = in.readInt();
		if ( type == 1 )
		{
			enabled = true;
		}
		else
		{
			enabled = false;
		}
	}

	/** Create ColorChunk from name */
	public ColorChunk( String name ) throws IOException
	{
		super( name );
		kind = 0x3000;
	}

	/** Color adjustments are enabled */
	public boolean enabled = false;
}
