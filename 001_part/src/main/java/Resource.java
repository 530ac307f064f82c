/*
 * Tree of resources parsed through ConfigReader. readResource reads a type code and builds the
 * matching subclass, whose constructor reads its child resources recursively, then order and
 * index, title, tag and duration in that fixed order. getImage and getRegion return the first
 * child of toggle or multichoice type, or null.
 */
import java.io.IOException;

class Resource
{
  public String title;
  public int order;
  public int resourceType;
  public int index;
  protected String label;
  protected int duration;
  protected Resource[] children;
  public final static int T_PANORAMA    = 0x00001000;
  public final static int T_MULTICHOICE = 0x00004000;
  public final static int T_TOGGLE      = 0x00003000;

  public ToggleItem getImage()
  {
    for (int i=0;i<children.length;i++)
      if (children[i].resourceType==Resource.T_TOGGLE)
        return (ToggleItem)children[i];
    return null;
  }

  public static Resource readResource(ConfigReader reader) throws IOException
  {
    Resource rp=null;
    reader.readWord(); //Read resource type
    // Any code other than the three constants aborts the whole read with an IOException.
    switch (reader.readInt())
    {
      case Resource.T_PANORAMA:
        rp=new PanoramaItem(reader);
        break;
      case Resource.T_MULTICHOICE:
        rp=new MultiChoiceItem(reader);
        break;
      case Resource.T_TOGGLE:
        rp=new ToggleItem(reader);
        break;
      default:
        throw new IOException("Error reading resource type");
    }
    return rp;
  }
  public Resource(String label) throws IOException {
    // children stays null on this path, and getImage and getRegion loop over children.
    this.label=label;
  }
  public Resource(ConfigReader reader) throws IOException
  {
    reader.readWord(); //Read children
    // A count of zero gives a leaf; a negative count throws NegativeArraySizeException.
    children=new Resource[reader.readInt()];
    for(int i=0;i<children.length;i++)
      children[i]=readResource(reader);
    reader.readWord(); //Read order
    order=reader.readInt();
    // Order and index come from two numbers after a single keyword; onPlaybackEnded matches them against
    // hotspot offsets.
    index=reader.readInt();
    reader.readWord(); //Read title
    title=reader.readString();
    reader.readWord(); //Read tag
    label=reader.readString();
    reader.readWord(); //Read duration
    duration=reader.readInt();
  }
  public MultiChoiceItem getRegion()
  {
    for (int i=0;i<children.length;i++)
      if (children[i].resourceType==Resource.T_MULTICHOICE)
        return (MultiChoiceItem)children[i];
    return null;
  }
}
