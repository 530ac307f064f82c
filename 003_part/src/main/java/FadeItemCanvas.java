/*
 * A popup menu item drawn from its own pixel buffer. updatePixels fills the buffer with textColor
 * mixed, at the menu's alpha percentage, with the rows of the menu's pixelSource array that lie
 * behind the item. paint then draws that image and the item text in fillColor. highlight and
 * unhighlight swap both colors for the menu's highlight or normal pair and rebuild the buffer.
 * setSize must run before updatePixels because it allocates the buffer and its image source, and
 * the constructor calls it for that reason.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;

class FadeItemCanvas extends Canvas
{
  private Image image;
  private Color fillColor;
  private Color textColor;
  /**
   * Weight in percent of the menu's background pixel in the blend; the item color gets 100 minus
   * this.
   */
  private int alpha;
  private MemoryImageSource pixelSource;
  private int[] pixels;
  String text;
  Object tag;
  private JPopupMenuSCv1 popupMenu;
  private boolean highlighted;

  public void highlight()
  {
    // Repeated calls return without rebuilding the pixels or repainting.
    if (this.highlighted) {
      return;
    }
    this.highlighted = true;
    this.textColor = this.popupMenu.highlightColor;
    this.fillColor = this.popupMenu.highlightFill;
    updatePixels();

    repaint();
  }

  public void unhighlight() {
    if (!this.highlighted) {
      return;
    }
    this.highlighted = false;
    this.textColor = this.popupMenu.normalColor;
    this.fillColor = this.popupMenu.normalFill;
    updatePixels();

    repaint();
  }

  public void paint(Graphics g)
  {
    g.drawImage(this.image, 0, 0, this);

    g.setColor(this.fillColor);
    // The baseline sits MARGIN plus the font descent above the item's bottom edge, so descenders
    // end MARGIN pixels above it.
    g.drawString(this.text, JPopupMenuSCv1.MARGIN, this.popupMenu.itemHeight - JPopupMenuSCv1.MARGIN - this.popupMenu.descent);
  }

  public void update(Graphics g)
  {
    // Skips the default update, which clears the canvas first, since the image already covers
    // every pixel of the bounds.
    paint(g);
  }

  // Blends the base color with the menu's background pixels behind this item.
  private void updatePixels() {
    int temp = getBounds().height * getBounds().width;
    int red = this.textColor.getRed();
    int r = red;
    int green = this.textColor.getGreen();
    int g = green;
    int blue = this.textColor.getBlue();
    int b = blue;
    int defaultAlpha = 100 - this.alpha;

    // The menu array is read from row bounds.y with this item's width as the row length, so its
    // rows must be as wide as the item; item pixel j maps to menu index y*width + j.
    int i = getBounds().y * getBounds().width;
    for (int j = 0; j < temp; i++) {
      if (this.popupMenu.pixelSource != null) {
        int rgb = this.popupMenu.pixelSource[i];
        int sr = (rgb & 0xFF0000) >> 16;
        int sg = (rgb & 0xFF00) >> 8;
        int sb = rgb & 0xFF;
        // Example with alpha 30: background red 200 and item red 100 give (30*200 + 70*100) / 100
        // = 130. Without menu pixels the plain color is written.
        r = (this.alpha * sr + defaultAlpha * red) / 100;
        g = (this.alpha * sg + defaultAlpha * green) / 100;
        b = (this.alpha * sb + defaultAlpha * blue) / 100;
      }

      // The top byte is set to 0xFF so every pixel is opaque.
      this.pixels[j] = (0xFF000000 | r << 16 | g << 8 | b);

      j++;
    }

    // Pushes the whole buffer to the image, which works because setSize made the source animated
    // with full-buffer updates.
    this.pixelSource.newPixels();
  }

  public void setVisible(boolean visible) {
    if (visible) {
      // Rebuilt before showing so the item matches the menu pixels present at that moment.
      updatePixels();
    }
    super.setVisible(visible);
  }

  FadeItemCanvas(String text, Object tag, JPopupMenuSCv1 popupMenu)
  {
    this.tag = tag;
    this.text = text;
    this.alpha = popupMenu.alphaValue;
    this.popupMenu = popupMenu;
    this.highlighted = false;
    this.textColor = popupMenu.normalColor;
    this.fillColor = popupMenu.normalFill;
    setSize(popupMenu.itemWidth, popupMenu.itemHeight);
    // Stacks items vertically: the y offset is itemHeight times the number of components the menu
    // holds when this item is built.
    setLocation(0, popupMenu.itemHeight * popupMenu.getComponentCount());
  }

  public void setSize(int width, int height)
  {
    super.setSize(width, height);
    Rectangle bounds = getBounds();
    // Buffer and image are recreated on each resize so their size matches the bounds that
    // updatePixels reads.
    this.pixels = new int[bounds.width * bounds.height];
    this.pixelSource = new MemoryImageSource(bounds.width, bounds.height, this.pixels, 0, bounds.width);

    this.pixelSource.setFullBufferUpdates(true);
    this.pixelSource.setAnimated(true);
    this.image = createImage(this.pixelSource);
  }
}
