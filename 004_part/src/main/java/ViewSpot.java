/*
 * Reads a view-spot action node of kind 1: after the base fields, six values each behind a
 * discarded key word; the flags are true only when their integer is exactly 1, so 2 reads false.
 */
import java.awt.Point;
import java.io.IOException;

class ViewSpot extends SizeChunk
{
  public int zoom;
  public int direction;
  public boolean enabled;
  public boolean zoomFirst;
  public Point position;
  public boolean locked;

  ViewSpot(ResourceParser reader)
    throws IOException
  {
    super(reader);
    super.kind = 1;
    reader.readWord();
    this.zoomFirst = (reader.readInt() == 1);
    reader.readWord();
    this.zoom = reader.readInt();
    reader.readWord();
    this.position = reader.readPoint();
    reader.readWord();
    this.enabled = (reader.readInt() == 1);
    reader.readWord();
    this.direction = reader.readInt();
    reader.readWord();
    this.locked = (reader.readInt() == 1);
  }
}
