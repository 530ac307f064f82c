import java.awt.Point;
import java.io.IOException;

class SpriteHeader extends SizeChunk
{
  public int columns;
  public int rows;
  public boolean tiled;
  public boolean visible;
  public Point offset;
  public boolean flipped;

  SpriteHeader(ResourceParser paramResourceFactory)
    throws IOException
  {
    super(paramResourceFactory);
    super.kind = 1;
    paramResourceFactory.readWord();
    this.visible = (paramResourceFactory.readInt() == 1);
    paramResourceFactory.readWord();
    this.columns = paramResourceFactory.readInt();
    paramResourceFactory.readWord();
    this.offset = paramResourceFactory.readPoint();
    paramResourceFactory.readWord();
    this.tiled = (paramResourceFactory.readInt() == 1);
    paramResourceFactory.readWord();
    this.rows = paramResourceFactory.readInt();
    paramResourceFactory.readWord();
    this.flipped = (paramResourceFactory.readInt() == 1);
  }
}
