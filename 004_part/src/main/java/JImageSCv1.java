/*
 * Shows an image over a background fill, optionally centered, with an optional string on top, as a
 * skin element whose properties initialize reads from a resource stream in a fixed order. paint
 * draws in one of two ways: into the owner Skin's offscreen graphics at the component's position,
 * or into any other graphics at the origin. In the second case it then calls refresh, which paints
 * into the offscreen buffer as well.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;

class JImageSCv1 extends Canvas
    implements SkinComponent
{
    /**
     * Baseline position of the text when alignment is 0, relative to the component's corner.
     */
    Point offset;
    Skin owner;
    boolean centered;
    Image image;
    boolean autoSize;
    /**
     * 0 draws the text at offset, 1 at the bottom-right corner inset by 5 pixels, and any other
     * value at the graphics origin.
     */
    int alignment;
    String text;

    public void initialize(Skin skinloader, ResourceParser resourceparser)
        throws IOException
    {
        owner = skinloader;
        offset = new Point(0, 0);
        // Each discarded readWord call consumes the token ahead of a value, so the reads must
        // follow the resource's order.
        resourceparser.readWord();
        setName(resourceparser.readQuoted());
        resourceparser.readWord();
        setBounds(resourceparser.readRectangle());
        resourceparser.readWord();
        setBackground(resourceparser.readColor());
        resourceparser.readWord();
        setForeground(resourceparser.readColor());
        resourceparser.readWord();
        setFont(resourceparser.readFont());
        resourceparser.readWord();
        image = resourceparser.readImage(false);
        resourceparser.readWord();
        autoSize = resourceparser.readBoolean();
        resourceparser.readWord();
        centered = resourceparser.readBoolean();
        alignment = 0;
        // With autoSize the image sets the component's size, and only then is the owner's
        // loadedImageCount incremented.
        if(image != null && autoSize)
        {
            if(skinloader != null)
            {
                skinloader.loadedImageCount++;
            }
            setSize(image.getWidth(this), image.getHeight(this));
        }
    }

    JImageSCv1()
    {
        autoSize = true;
        centered = true;
        owner = null;
    }

    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        int i = 0;
        int j = 0;
        // When drawing into the shared offscreen buffer, paint at the component's position
        if(owner != null && g == owner.offscreenGraphics)
        {
            j = getBounds().x;
            i = getBounds().y;
        }
        if(image != null)
        {
            // Centering offsets: bounds of 100x40 and a 60x20 image give k=20 and l=10.
            int k = (getBounds().width - image.getWidth(this)) / 2;
            int l = (getBounds().height - image.getHeight(this)) / 2;
            // The bounds are filled only when the image falls short in either dimension, which
            // clears the uncovered margin.
            if(image.getWidth(this) < getBounds().width || image.getHeight(this) < getBounds().height)
            {
                g.setColor(getBackground());
                g.fillRect(j, i, getBounds().width, getBounds().height);
            }
            if(centered)
            {
                g.drawImage(image, j + k, i + l, this);
            } else
            {
                g.drawImage(image, j, i, this);
            }
        } else
        {
            g.setColor(getBackground());
            g.fillRect(j, i, getBounds().width, getBounds().height);
        }
        if(text != null && !text.equals(""))
        {
            if(alignment == 0)
            {
                g.setColor(getForeground());
                g.drawString(text, j + offset.x, i + offset.y);
            } else
            {
                g.setColor(getForeground());
                int textX = 0;
                int textY = 0;
                if(alignment == 1)
                {
                    // A 30-pixel string in width 100 gives x=65; y sits above the descent and
                    // leading, also inset by 5.
                    textX = (getBounds().width - g.getFontMetrics().stringWidth(text)) - 5;
                    textY = ((getBounds().height - g.getFontMetrics().getMaxDescent()) - g.getFontMetrics().getLeading()) - 5;
                }
                g.drawString(text, textX, textY);
            }
        }
        // refresh paints into the offscreen graphics, where this check is false, so the call
        // doesn't recurse.
        if(owner != null && g != owner.offscreenGraphics)
        {
            refresh();
        }
    }

    public void setImage(Image image)
    {
        this.image = image;
        if(image != null && autoSize)
        {
            setSize(image.getWidth(this), image.getHeight(this));
        }
        repaint();
    }

    public void refresh()
    {
        if(owner != null)
        {
            paint(owner.offscreenGraphics);
        }
    }

}
