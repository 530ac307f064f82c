/*
 * Timed image entry with child Nodes, read field by field from a ResourceParser. The image loads
 * lazily through loadImage, and scaleToDisplay converts coordinates from the reference size to the
 * display size.
 */
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.IOException;

class ImageElement
{
  private String imageName;
  public String source;
  private Point referenceSize;
  private Point displaySize;
  public int duration;
  public Node[] children;
  public Image image = null;

  Point2D.Double scaleToDisplay(double x, double y) {
    // Example: referenceSize 800x600 and displaySize 400x300 map (100, 60) to (50, 30).
    return new Point2D.Double(this.displaySize.x * x / this.referenceSize.x, this.displaySize.y * y / this.referenceSize.y);
  }

  public boolean loadImage(ShowViewer showViewer)
  {
    // The fetch happens once. On failure image stays null and false is returned, so a later call
    // tries again.
    if (this.image == null)
      try {
        this.image = ResourceParser.fetchImage(showViewer, new ResourceLocator(showViewer.getCodeBase(), showViewer.mediaUrl, this.imageName));
      }
      catch (Exception e) {
        return false;
      }
    return true;
  }

  public ImageElement(ResourceParser reader) throws IOException {
    // Each readWord skips a field label, so the reads must follow the stream's field order
    // exactly.
    reader.readWord();
    reader.readWord();
    this.duration = reader.readInt();
    reader.readWord();
    this.source = reader.readQuoted();
    reader.readWord();
    this.displaySize = reader.readPoint();
    reader.readWord();
    this.referenceSize = reader.readPoint();
    reader.readWord();
    this.imageName = reader.readQuoted();
    reader.readWord();
    int i = reader.readInt();
    this.children = new Node[i];
    for (int j = 0; j < i; j++)
      this.children[j] = Node.readNode(reader);
  }
}
