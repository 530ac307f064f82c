import java.awt.Point;
import java.io.IOException;

class Hotspot extends CoordinatePair
{
  public boolean enabled;
  public boolean locked;
  public boolean zoomFirst;
  public Point position;
  public int zoom;
  public int direction;

  /**
   * Fields are read in the file's fixed order (zoomFirst, zoom, position, enabled, direction, locked),
   * not in declaration order; flags count as true only when exactly 1.
   */
  Hotspot(ConfigReader reader) throws IOException
  {
    super(reader);
    // Type 1 marks a hotspot, matching the case 1 branch in ResourceNode.readNode.
    super.type=1;
    reader.readWord(); //Read ZoomFirst
    zoomFirst=(reader.readInt()==1);
    reader.readWord(); //Read Zoom
    zoom=reader.readInt();
    reader.readWord(); //Read Position
    position=reader.readPoint();
    reader.readWord(); //Read Enabled
    enabled=(reader.readInt()==1);
    reader.readWord(); //Read Direction
    direction=reader.readInt();
    reader.readWord(); //Read Locked
    locked=(reader.readInt()==1);
  }
}
