import java.awt.Point;
import java.io.IOException;

class Hotspot extends CoordinatePair
{
  public boolean enabled;
  public boolean locked;
  public boolean visible;
  public Point position;
  public int width;
  public int height;

  /**
   * Fields are read in the file's fixed order (visible, width, position, enabled, height, locked),
   * not in declaration order; flags count as true only when exactly 1.
   */
  Hotspot(ConfigReader reader) throws IOException
  {
    super(reader);
    // Type 1 marks a hotspot, matching the case 1 branch in ResourceNode.readNode.
    super.type=1;
    reader.readWord(); //Read Visible
    visible=(reader.readInt()==1);
    reader.readWord(); //Read Width
    width=reader.readInt();
    reader.readWord(); //Read Position
    position=reader.readPoint();
    reader.readWord(); //Read Enabled
    enabled=(reader.readInt()==1);
    reader.readWord(); //Read Height
    height=reader.readInt();
    reader.readWord(); //Read Locked
    locked=(reader.readInt()==1);
  }
}
