import java.io.IOException;

/**
 * Node of kind 0: the quoted value after the keyword names a sound, kept as a ColorChunk.
 */
class NamedResource extends SizeChunk
{
	public ColorChunk resource;

	NamedResource(ResourceParser parser) throws IOException
	{
		super(parser);
		super.kind = 0;
		parser.readWord();
		resource = new ColorChunk(parser.readQuoted());
	}
}
