/*
 * Implements a translucent popup list drawn onto an owner canvas's image rather than shown as a
 * component of its own. Callers add label and value pairs with addItem, which grows the bounds.
 * show then keeps the menu inside the owner, allocates a pixel buffer and attaches mouse, motion
 * and key listeners to the owner. applyOverlay blends the menu area of a given image row by row
 * with a shade color and draws the labels on it. Choosing a row fires an ItemEvent to registered
 * listeners, and dismiss clears every item, detaches the listeners and repaints.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.Vector;

class JPopupMenuSCv1 extends Canvas
    implements SkinComponent, ItemSelectable, MouseListener, MouseMotionListener, KeyListener
{

    protected Color selectedColor;
    protected Vector listeners;
    protected Rectangle bounds;
    protected Canvas owner;
    protected Vector values;
    protected Image buffer;
    protected Color backColor;
    protected Vector labels;
    /**
     * ARGB pixels of the menu area, width times height long, shared with source so that newPixels
     * pushes edits into buffer.
     */
    protected int pixels[];
    protected Color textColor;
    protected int itemHeight;
    static int padding = 2;
    protected Font font;
    protected MemoryImageSource source;
    protected Color shadowColor;
    protected int descent;
    /**
     * -1 means no row is highlighted.
     */
    protected int selectedIndex;
    protected int alpha;
    /**
     * When false, showing a menu with exactly one item selects that item at once instead of
     * displaying the menu.
     */
    public boolean autoSelect;
    /**
     * True only between show and dismiss; key handling and applyOverlay do nothing otherwise.
     */
    protected boolean active;

    public void keyPressed(KeyEvent keyevent)
    {
        if(active)
        {
            switch(keyevent.getKeyCode())
            {
            case KeyEvent.VK_ESCAPE:
                dismiss();
                break;

            case KeyEvent.VK_ENTER:
                // Enter does nothing until a row is highlighted.
                if(selectedIndex >= 0)
                {
                    fireSelection(selectedIndex);
                    dismiss();
                }
                break;

            default:
                break;

            // Up and Down start at row 0 when nothing is selected and stop at the first and last
            // rows instead of wrapping.
            case KeyEvent.VK_UP:
                if(selectedIndex < 0)
                {
                    selectedIndex = 0;
                } else
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                }
                owner.repaint();
                break;

            case KeyEvent.VK_DOWN:
                if(selectedIndex < 0)
                {
                    selectedIndex = 0;
                } else
                if(selectedIndex < labels.size() - 1)
                {
                    selectedIndex++;
                }
                owner.repaint();
                break;
            }
        }
    }

    public void mouseReleased(MouseEvent me)
    {
    }

    public void mouseEntered(MouseEvent me)
    {
    }

    public void refresh()
    {
    }

    protected void fireSelection(int i)
    {
        // The event carries the chosen row's value object, and listeners are called in the order
        // they were added.
        ItemEvent ie = new ItemEvent(this, 0, values.get(i), ItemEvent.SELECTED);
        for(int j = 0; j < listeners.size(); j++)
        {
            ((ItemListener)listeners.get(j)).itemStateChanged(ie);
        }
    }

    public void setCanvas(Canvas canvas)
    {
        owner = canvas;
    }

    public boolean containsPoint(int i, int j)
    {
        return bounds.contains(i, j);
    }

    public void keyReleased(KeyEvent keyevent)
    {
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
        if(bounds.contains(mouseevent.getX(), mouseevent.getY()))
        {
            // The row comes from the pointer's height: with bounds.y 100, itemHeight 14 and y 131,
            // (131-100)/14 = 2, the third row.
            selectedIndex = (mouseevent.getY() - bounds.y) / itemHeight;
            owner.repaint();
            owner.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
    }

    JPopupMenuSCv1()
    {
        autoSelect = true;
        labels = new Vector();
        values = new Vector();
        bounds = new Rectangle();
        bounds.setRect(0.0D, 0.0D, 0.0D, 0.0D);
        selectedIndex = -1;
        active = false;
        pixels = null;
        buffer = null;
        source = null;
        owner = null;
        listeners = new Vector();
    }

    public void mouseClicked(MouseEvent me)
    {
    }

    public void addItem(String s, Object obj)
    {
        // Width needed for a label plus padding on both sides, e.g. a 40-pixel string needs 44;
        // the menu keeps the widest such value.
        int i = getFontMetrics(font).stringWidth(s) + 2 * padding;
        if(i >= bounds.width)
        {
            bounds.width = i;
        }
        // Each item adds one row's height, so bounds.height stays itemHeight times the item count
        // until dismiss resets it.
        bounds.height += itemHeight;
        labels.add(s);
        values.add(obj);
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
        mouseMoved(mouseevent);
    }

    public void addItemListener(ItemListener il)
    {
        listeners.add(il);
    }

    public void show(int i, int j)
    {
        if(autoSelect || labels.size() != 1)
        {
            bounds.setLocation(i, j);
            // The menu is shifted to end at the owner's right or bottom edge, e.g. owner width
            // 200, menu width 60 and x 170 give x 140.
            if(bounds.x + bounds.width > owner.getBounds().width)
            {
                bounds.x = owner.getBounds().width - bounds.width;
            }
            if(bounds.y + bounds.height > owner.getBounds().height)
            {
                bounds.y = owner.getBounds().height - bounds.height;
            }
            pixels = new int[bounds.width * bounds.height];
            source = new MemoryImageSource(bounds.width, bounds.height, ColorModel.getRGBdefault(), pixels, 0, bounds.width);
            // An animated source with partial updates lets applyOverlay refill pixels and call
            // newPixels to refresh buffer without creating a new image.
            source.setAnimated(true);
            source.setFullBufferUpdates(false);
            buffer = owner.createImage(source);
            selectedIndex = -1;
            active = true;
            owner.repaint();
            // The listeners attach to the owner, so menu input arrives through the owner's events
            // until dismiss removes them.
            owner.addMouseListener(this);
            owner.addMouseMotionListener(this);
            owner.addKeyListener(this);
        } else
        {
            fireSelection(0);
            dismiss();
        }
    }

    public Object[] getSelectedObjects()
    {
        return values.toArray();
    }

    public void applyOverlay(Image image)
    {
        // pixels, source and buffer exist only while active, so nothing is drawn otherwise.
        if(!active)
        {
            return;
        }
        // Copies the menu area of the image into pixels; if the grab fails, the image is left
        // unchanged.
        try
        {
            (new PixelGrabber(image, bounds.x, bounds.y, bounds.width, bounds.height, pixels, 0, bounds.width)).grabPixels();
        }
        catch(Exception exception)
        {
            return;
        }
        int pixelWeight = (int)Math.round((double)(alpha * 256) * 0.01D);// alpha is a percentage
        // The two weights sum to 256: alpha 50 gives pixelWeight round(12800*0.01) = 128 and
        // colorWeight 128, an even mix of the image and the shade.
        int colorWeight = 256 - pixelWeight;
        int shadowRgb = shadowColor.getRGB();
        int backRgb = backColor.getRGB();
        int shadowRed = shadowRgb >> 16 & 0xff;
        int shadowGreen = shadowRgb >> 8 & 0xff;
        int shadowBlue = shadowRgb & 0xff;
        int backRed = backRgb >> 16 & 0xff;
        int backGreen = backRgb >> 8 & 0xff;
        int backBlue = backRgb & 0xff;
        int offset = 0;
        // Each row spans width times itemHeight consecutive pixels, and offset carries across
        // rows, so the rows are blended top to bottom.
        int rowPixels = bounds.width * itemHeight;
        for(int row = 0; row < labels.size(); row++)
        {
            int red = 0;
            int green = 0;
            int blue = 0;
            // The highlighted row is tinted with backColor, and every other row with shadowColor.
            if(row == selectedIndex)
            {
                red = backRed;
                green = backGreen;
                blue = backBlue;
            } else
            {
                red = shadowRed;
                green = shadowGreen;
                blue = shadowBlue;
            }
            for(int n = 0; n < rowPixels; n++)
            {
                int pixel = pixels[offset];
                // Each channel becomes (pixel*pixelWeight + shade*colorWeight) >> 8, packed with
                // full opacity.
                int blended = 0xff000000 | (((pixel >> 16 & 0xff) * pixelWeight + (red * colorWeight)) >> 8) << 16 | (((pixel >> 8 & 0xff) * pixelWeight + (green * colorWeight)) >> 8) << 8 | ((pixel & 0xff) * pixelWeight + (blue * colorWeight)) >> 8;
                pixels[offset] = blended;
                offset++;
            }

        }

        // Pushes the blended pixels into buffer before buffer is drawn back over the image at the
        // menu position.
        source.newPixels();
        Graphics g = image.getGraphics();
        g.drawImage(buffer, bounds.x, bounds.y, owner);
        g.setFont(font);
        for(int row = 0; row < labels.size(); row++)
        {
            g.setColor(row != selectedIndex ? textColor : selectedColor);
            // The baseline sits padding plus descent above the row's bottom: bounds.y 100,
            // itemHeight 14, padding 2, descent 3 and row 0 give 100+14-2-3 = 109.
            g.drawString((String)labels.get(row), bounds.x + padding, ((bounds.y + (itemHeight * (row + 1))) - padding) - descent);
        }
        g.dispose();

    }

    public void mouseExited(MouseEvent mouseevent)
    {
    }

    public void removeItemListener(ItemListener il)
    {
        listeners.remove(il);
    }

    public void keyTyped(KeyEvent keyevent)
    {
    }

    public void dismiss()
    {
        // Items are discarded, so each show needs fresh addItem calls.
        labels.removeAllElements();
        values.removeAllElements();
        bounds.setRect(0.0D, 0.0D, 0.0D, 0.0D);
        selectedIndex = -1;
        active = false;
        source = null;
        pixels = null;
        buffer = null;
        owner.removeMouseListener(this);
        owner.removeMouseMotionListener(this);
        owner.removeKeyListener(this);
        System.gc();
        if(owner != null)
        {
            owner.repaint();
        }
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        // Any press closes the menu, and only a press inside it selects the row under the pointer.
        if(bounds.contains(mouseevent.getX(), mouseevent.getY()))
        {
            fireSelection((mouseevent.getY() - bounds.y) / itemHeight);
        }
        dismiss();
    }

    public void initialize(Skin skinloader, ResourceParser resourceparser)
        throws IOException
    {
        // The component stays invisible; the menu appears only through applyOverlay.
        setVisible(false);
        resourceparser.readWord();
        setName(resourceparser.readQuoted());
        resourceparser.readWord();
        alpha = resourceparser.readInt();
        resourceparser.readWord();
        resourceparser.readWord();// skips an unused token
        shadowColor = resourceparser.readColor();
        resourceparser.readWord();
        textColor = resourceparser.readColor();
        resourceparser.readWord();
        backColor = resourceparser.readColor();
        resourceparser.readWord();
        selectedColor = resourceparser.readColor();
        resourceparser.readWord();
        font = resourceparser.readFont();
        FontMetrics fontmetrics = getFontMetrics(font);
        // A row is the font's line height plus 2 pixels, and descent places text baselines in
        // applyOverlay.
        itemHeight = fontmetrics.getHeight() + 2;
        descent = fontmetrics.getDescent();

    }
}
