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

  Point2D.Double scaleToDisplay(double paramDouble1, double paramDouble2) {
    return new Point2D.Double(this.displaySize.x * paramDouble1 / this.referenceSize.x, this.displaySize.y * paramDouble2 / this.referenceSize.y);
  }

  public boolean loadImage(ShowViewer showViewer)
  {
    if (this.image == null)
      try {
        this.image = ResourceParser.fetchImage(showViewer, new ResourceLocator(showViewer.getCodeBase(), showViewer.mediaUrl, this.imageName));
      }
      catch (Exception localException) {
        return false;
      }
    return true;
  }

  public ImageElement(ResourceParser paramResourceFactory) throws IOException {
    paramResourceFactory.readWord();
    paramResourceFactory.readWord();
    this.duration = paramResourceFactory.readInt();
    paramResourceFactory.readWord();
    this.source = paramResourceFactory.readQuoted();
    paramResourceFactory.readWord();
    this.displaySize = paramResourceFactory.readPoint();
    paramResourceFactory.readWord();
    this.referenceSize = paramResourceFactory.readPoint();
    paramResourceFactory.readWord();
    this.imageName = paramResourceFactory.readQuoted();
    paramResourceFactory.readWord();
    int i = paramResourceFactory.readInt();
    this.children = new Node[i];
    for (int j = 0; j < i; j++)
      this.children[j] = Node.readNode(paramResourceFactory);
  }
}
