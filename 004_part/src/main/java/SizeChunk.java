import java.io.IOException;

/** Size Kind resource */
class SizeChunk extends Node
{
	/** Make SizeChunk from resource parser */
	SizeChunk( ResourceParser in ) throws IOException
	{
		super( in );
		// One word is read and discarded before the size fields.
		in.readWord();
		width = in.readInt();
		height = in.readInt();
	}

	/** Width in pixels */
	public int width;
	/** Height in pixels */
	public int height;
}
