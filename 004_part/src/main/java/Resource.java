import java.io.IOException;

class Resource
{
  protected String name;
  public int kind;
  public int index;
  protected int level;
  public int size;
  protected Resource[] children;
  public String description;

  public SceneDataHeader findMediaChild()
  {
    for (int i = 0; i < this.children.length; i++) {
      // Scene headers and settings share kind 16384, so the class tells them apart.
      if (!(this.children[i] instanceof SceneDataHeader)) continue;
      return (SceneDataHeader)this.children[i];
    }
    return null;
  }

  public Resource(String paramString) throws IOException {
    this.name = paramString;
  }

  public Resource(ResourceParser paramResourceFactory) throws IOException {
    paramResourceFactory.readWord();
    this.children = new Resource[paramResourceFactory.readInt()];
    for (int i = 0; i < this.children.length; i++)
      this.children[i] = readResource(paramResourceFactory);
    paramResourceFactory.readWord();
    this.size = paramResourceFactory.readInt();
    this.index = paramResourceFactory.readInt();
    paramResourceFactory.readWord();
    this.description = paramResourceFactory.readQuoted();
    paramResourceFactory.readWord();
    this.name = paramResourceFactory.readQuoted();
    paramResourceFactory.readWord();
    this.level = paramResourceFactory.readInt();
  }

  public PanoramaSettings findScriptChild()
  {
    for (int i = 0; i < this.children.length; i++) {
      if (!(this.children[i] instanceof PanoramaSettings)) continue;
      return (PanoramaSettings)this.children[i];
    }
    return null;
  }

  public static Resource readResource(ResourceParser paramResourceFactory)
    throws IOException
  {
    Object localObject1 = null;
    paramResourceFactory.readWord();
    int i = paramResourceFactory.readInt();
    Resource localObject2;
    switch (i)
    {
    case 2049:
      localObject2 = new ContainerNode(paramResourceFactory);
      break;
    case 256:
      localObject2 = new Panorama(paramResourceFactory, i);
      break;
    case 257:
      localObject2 = new Panorama(paramResourceFactory, i);
      break;
    case 258:
      localObject2 = new Panorama(paramResourceFactory, i);
      break;
    case 259:
      localObject2 = new Panorama(paramResourceFactory, i);
      break;
    case 8192:
      localObject2 = new LargeBufferSource(paramResourceFactory);
      break;
    case 1024:
      localObject2 = new SceneDataHeader(paramResourceFactory);
      break;
    case 16384:
      localObject2 = new PanoramaSettings(paramResourceFactory);
      break;
    case 512:
      localObject2 = new ColorChunk(paramResourceFactory);
      break;
    default:
      throw new IOException("Error reading resource type");
    }
    return localObject2;
  }

  public ColorChunk findTrackChild()
  {
    for (int i = 0; i < this.children.length; i++) {
      if (((Resource)this.children[i]).kind != 12288) continue;
      return (ColorChunk)this.children[i];
    }
    return null;
  }
}
