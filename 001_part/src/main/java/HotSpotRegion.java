/*
 * Reads one hot-spot definition from the config reader in a fixed field order. Every value follows
 * one skipped key word, and two words precede the origin pair. The name, tint settings, colour and
 * rectangle are read in turn, then a counted list of nested nodes.
 */
import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;

class HotSpotRegion {

  public HotSpotRegion(ConfigReader t) throws IOException {
    t.readWord();
    t.readWord();
    originX = t.readInt();
    originY = t.readInt();

    t.readWord();
    name = t.readString();

    t.readWord();
    blendMode = t.readInt();
    t.readWord();
    sizePercent = t.readInt();
    t.readWord();
    blendAmount = t.readInt();
    t.readWord();
    color = t.readColor();

    t.readWord();
    area = t.readRectangle();

      // A count of zero gives an empty elements array, not null.
      t.readWord();
      elements = new ResourceNode[t.readInt()];
      for(int i = 0; i < elements.length; i++)
         elements[i] = ResourceNode.readNode(t);
  }

  public int sizePercent;
  public Rectangle area;
  public Color color;
  public int blendMode;
  public int blendAmount;
  public String name;
  public ResourceNode[] elements;
  private int originX, originY;
}
