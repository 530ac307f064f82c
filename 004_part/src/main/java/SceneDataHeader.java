/*
 * Reads a text-scene header resource. Each field is a discarded word followed by an integer, read
 * in a fixed order, then a count and that many quoted strings. The compressed flag and variant
 * choose the display mode: compressed with variant 0 or 1 gives mode 0 or 1 and takes displaySize
 * from primaryDim. Any other combination gives mode 2 with secondaryDim.
 */
import java.io.IOException;
import java.util.Vector;

class SceneDataHeader extends Resource
{
  private int variant;
  private int secondaryDim;
  private int primaryDim;
  public String[] entries;
  public int width;
  public int mode;
  public int displaySize;
  private boolean compressed;

  public SceneDataHeader(ResourceParser parser)
    throws IOException
  {
    super(parser);
    this.kind = 16384;
    parser.readWord();
    this.compressed = parser.readInt() != 0;

    parser.readWord();
    this.variant = parser.readInt();

    parser.readWord();
    this.primaryDim = parser.readInt();

    parser.readWord();
    this.secondaryDim = parser.readInt();

    parser.readWord();
    this.width = parser.readInt();

    parser.readWord();
    int count = parser.readInt();

    // Negative counts are rejected, while zero yields an empty entries array.
    if (count < 0) {
      throw new IOException("Invalid entry count");
    }
    Vector list = new Vector();
    for (int index = 0; index < count; index++) {
      list.addElement(parser.readQuoted());
    }
    this.entries = new String[list.size()];
    list.copyInto(this.entries);
    if ((this.compressed) && (this.variant == 0)) {
      this.mode = 0;
      this.displaySize = this.primaryDim;
    }
    else if ((this.compressed) && (this.variant == 1)) {
      this.mode = 1;
      this.displaySize = this.primaryDim;
    }
    else {
      this.mode = 2;
      this.displaySize = this.secondaryDim;
    }
  }
}
