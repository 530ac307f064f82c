/*
 * Draws one popup menu entry as a caption over a solid colour blended with the slice of the menu's
 * background behind it. The pixels live in an animated MemoryImageSource: updatePixels refills the
 * array and pushes it to the image, and setSize reallocates both. highlight and clearHighlight
 * swap between the menu's normal and highlight colours and rebuild. The constructor stacks each
 * entry below the components the menu already holds.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;

class TintCanvas extends Canvas
{

    public void highlight()
    {
        // The guard skips the pixel rebuild when the entry is already highlighted.
        if(highlighted)
            return;
        highlighted = true;
        baseColor = menu.highlightColor;
        tintColor = menu.highlightTextColor;
        updatePixels();
        repaint();
    }

    public void clearHighlight()
    {
        if(!highlighted) {
            return;
        } else {
            highlighted = false;
            baseColor = menu.backgroundColor;
            tintColor = menu.textColor;
            updatePixels();
            repaint();
            return;
        }
    }

    public void paint(Graphics g)
    {
        g.drawImage(image, 0, 0, this);
        g.setColor(tintColor);
        // The baseline sits padding plus the font descent above the bottom edge.
        g.drawString(caption, JPopupMenuSCv1.padding, menu.itemHeight - JPopupMenuSCv1.padding - menu.textDescent);
    }

    public void update(Graphics g)
    {
        // Paints straight over the old contents instead of clearing first, because the image is as
        // large as the canvas.
        paint(g);
    }

    // Blends the base color with the menu's background pixels at the given opacity.
    private void updatePixels()
    {
        int size = getBounds().height * getBounds().width;
        int red = baseColor.getRed();
        int outRed = red;
        int green = baseColor.getGreen();
        int outGreen = green;
        int blue = baseColor.getBlue();
        int outBlue = blue;
        int inverse = 100 - opacity;
        // The background is read as rows of the item's width, starting at row getBounds().y.
        int src = getBounds().y * getBounds().width;
        for(int dst = 0; dst < size; dst++)
        {
            if(menu.backgroundPixels != null)
            {
                int pixel = menu.backgroundPixels[src];
                int bgRed = (pixel & 0xff0000) >> 16;
                int bgGreen = (pixel & 0xff00) >> 8;
                int bgBlue = pixel & 0xff;
                // opacity is a percentage weighting the background. With opacity 25, background
                // red 200 and base red 100, the result is (25*200 + 75*100)/100 = 125. Without
                // background pixels, the base colour is used as it is.
                outRed = (opacity * bgRed + inverse * red) / 100;
                outGreen = (opacity * bgGreen + inverse * green) / 100;
                outBlue = (opacity * bgBlue + inverse * blue) / 100;
            }
            // The alpha is 255, so every pixel is opaque.
            pixels[dst] = 255 << 24 | outRed << 16 | outGreen << 8 | outBlue;
            src++;
        }

        // Because the source is animated, newPixels sends the refilled array to the image.
        pixelSource.newPixels();
    }

    public void setVisible(boolean flag)
    {
        // Rebuilds the pixels before showing so that the tint matches the menu's current
        // background.
        if(flag)
            updatePixels();
        super.setVisible(flag);
    }

    TintCanvas(String s, Object obj, JPopupMenuSCv1 jpopupmenuscv1)
    {
        tag = obj;
        caption = s;
        opacity = jpopupmenuscv1.opacity;
        menu = jpopupmenuscv1;
        highlighted = false;
        baseColor = jpopupmenuscv1.backgroundColor;
        tintColor = jpopupmenuscv1.textColor;
        setSize(jpopupmenuscv1.itemWidth, jpopupmenuscv1.itemHeight);
        // Stacks the entries: with itemHeight 20 and three components already in the menu, this
        // one sits at y = 60.
        setLocation(0, jpopupmenuscv1.itemHeight * jpopupmenuscv1.getComponentCount());
    }

    public void setSize(int i, int j)
    {
        // Every resize allocates a pixel array and an image of the new size, and the constructor's
        // setSize call creates the first ones.
        super.setSize(i, j);
        Rectangle rectangle = getBounds();

        pixels = new int[rectangle.width * rectangle.height];
        pixelSource = new MemoryImageSource(rectangle.width, rectangle.height, pixels, 0, rectangle.width);
        pixelSource.setFullBufferUpdates(true);
        pixelSource.setAnimated(true);
        image = createImage(pixelSource);
    }

    Object tag;
    String caption;
    private int opacity;
    private JPopupMenuSCv1 menu;
    private boolean highlighted;
    private Color baseColor;
    private Color tintColor;
    private int pixels[];
    private MemoryImageSource pixelSource;
    private Image image;
}
