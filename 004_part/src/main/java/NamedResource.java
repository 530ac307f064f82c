import java.io.IOException;

/**
 * Node of kind 0: the quoted value after the keyword names a sound, kept as a SoundResource.
 */
class NamedResource extends SizeChunk
{
	public SoundResource resource;

	NamedResource(ResourceParser parser) throws IOException
	{
		super(parser);
		super.kind = 0;
		parser.readWord();
		// Built from the name alone, so its looping flag keeps its default of false.
		resource = new SoundResource(parser.readQuoted());
	}
}
