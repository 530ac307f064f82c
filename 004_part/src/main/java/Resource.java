/*
 * Base node of a resource tree read from a ResourceParser. readResource reads a type code and
 * hands the parser to the matching subclass. The parsing constructor reads a child count and that
 * many children, depth first, before this node's size, index, description, name and duration. The
 * find methods return the first child of the requested kind, or null.
 */
import java.io.IOException;

class Resource
{
  protected String name;
  public int kind;
  public int index;
  protected int duration;
  public int size;
  protected Resource[] children;
  public String description;

  public SceneDataHeader findTextHeader()
  {
    // Relies on children set by the parsing constructor; the name-only constructor leaves it null.
    for (int i = 0; i < this.children.length; i++) {
      // Scene headers and settings share kind 16384, so the class tells them apart.
      if (!(this.children[i] instanceof SceneDataHeader)) continue;
      return (SceneDataHeader)this.children[i];
    }
    return null;
  }

  public Resource(String name) throws IOException {
    this.name = name;
  }

  public Resource(ResourceParser reader) throws IOException {
    reader.readWord();
    this.children = new Resource[reader.readInt()];
    for (int i = 0; i < this.children.length; i++)
      this.children[i] = readResource(reader);
    reader.readWord();
    this.size = reader.readInt();
    this.index = reader.readInt();
    reader.readWord();
    this.description = reader.readQuoted();
    reader.readWord();
    this.name = reader.readQuoted();
    reader.readWord();
    this.duration = reader.readInt();
  }

  public PanoramaSettings findSettings()
  {
    for (int i = 0; i < this.children.length; i++) {
      if (!(this.children[i] instanceof PanoramaSettings)) continue;
      return (PanoramaSettings)this.children[i];
    }
    return null;
  }

  public static Resource readResource(ResourceParser reader)
    throws IOException
  {
    reader.readWord();
    int i = reader.readInt();
    Resource resource;
    // Codes 256 through 259 all build a Panorama, which receives the code itself; any unlisted
    // code ends the read with an IOException.
    switch (i)
    {
    case 2049:
      resource = new ContainerNode(reader);
      break;
    case 256:
      resource = new Panorama(reader, i);
      break;
    case 257:
      resource = new Panorama(reader, i);
      break;
    case 258:
      resource = new Panorama(reader, i);
      break;
    case 259:
      resource = new Panorama(reader, i);
      break;
    case 8192:
      resource = new LargeBufferSource(reader);
      break;
    case 1024:
      resource = new SceneDataHeader(reader);
      break;
    case 16384:
      resource = new PanoramaSettings(reader);
      break;
    case 512:
      resource = new SoundResource(reader);
      break;
    default:
      throw new IOException("Error reading resource type");
    }
    return resource;
  }

  public SoundResource findSound()
  {
    for (int i = 0; i < this.children.length; i++) {
      // Matches on the kind field rather than the class, so the cast holds only while each child
      // with kind 12288 is a SoundResource.
      if (this.children[i].kind != 12288) continue;
      return (SoundResource)this.children[i];
    }
    return null;
  }
}
