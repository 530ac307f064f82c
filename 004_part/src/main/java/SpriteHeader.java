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

  SpriteHeader(ResourceParser reader)
    throws IOException
  {
    super(reader);
    super.kind = 1;
    reader.readWord();
    this.visible = (reader.readInt() == 1);
    reader.readWord();
    this.columns = reader.readInt();
    reader.readWord();
    this.offset = reader.readPoint();
    reader.readWord();
    this.tiled = (reader.readInt() == 1);
    reader.readWord();
    this.rows = reader.readInt();
    reader.readWord();
    this.flipped = (reader.readInt() == 1);
  }
}
