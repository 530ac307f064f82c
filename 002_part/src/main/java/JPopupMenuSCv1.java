import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
 * Action menu of the map: a panel of TintCanvas rows, each blending its colour with the skin image
 * behind the menu at the given opacity. A chosen row is handed back to the map that opened it.
 */
class JPopupMenuSCv1 extends Panel implements Paintable, MouseListener
{
    /**
     * Pixel padding on each side of a row, so a row is the font height plus 4.
     */
    static int padding = 2;
    Color highlightColor, highlightTextColor, backgroundColor, textColor;
    int itemHeight, itemWidth, textDescent, opacity;
    int backgroundPixels[];
    private SkinView skin;
    private JMapSCv1 map;

    public void load(SkinView v, FileParser r) throws IOException
    {
        skin = v;
        setVisible(false);
        setLayout(null);
        r.readWord();
        setName(r.readString());
        r.readWord();
        // Percentage of the background that shows through each row.
        opacity = r.readInt();
        r.readWord();
        // This second word is read and not kept.
        r.readWord();
        highlightTextColor = r.readColor();
        r.readWord();
        textColor = r.readColor();
        r.readWord();
        backgroundColor = r.readColor();
        r.readWord();
        highlightColor = r.readColor();
        r.readWord();
        setFont(r.readFont());
        FontMetrics metrics = getFontMetrics(getFont());
        itemHeight = metrics.getHeight() + 2 * padding;
        textDescent = metrics.getDescent();
    }

    public void refresh()
    {
    }

    /** Shows one row per caption at (x,y) in the applet, kept inside the applet. */
    public void open(JMapSCv1 map, int x, int y, String captions[], Object items[])
    {
        this.map = map;
        // Any rows from an earlier opening are removed before new ones are added.
        close();
        FontMetrics metrics = getFontMetrics(getFont());
        itemWidth = 0;
        for (int i = 0; i < captions.length; i++)
            itemWidth = Math.max(itemWidth, metrics.stringWidth(captions[i]) + 2 * padding);
        int height = itemHeight * captions.length;
        // Clamped into the applet. With an applet 300 wide and a menu 80 wide, x=250 becomes 220.
        // A menu wider than the applet goes to x=0.
        x = Math.max(0, Math.min(x, skin.applet.getBounds().width - itemWidth));
        y = Math.max(0, Math.min(y, skin.applet.getBounds().height - height));
        setBounds(x, y, itemWidth, height);
        // The rows blend with the skin image that lies behind the menu.
        backgroundPixels = new int[itemWidth * height];
        try {
            new PixelGrabber(skin.offscreenImage, x, y, itemWidth, height, backgroundPixels, 0, itemWidth).grabPixels();
        } catch (InterruptedException e) {
            backgroundPixels = null;
        }
        for (int i = 0; i < captions.length; i++) {
            // items must have at least as many entries as captions, or indexing throws.
            TintCanvas row = new TintCanvas(captions[i], items[i], this);
            row.addMouseListener(this);
            add(row);
        }
        setVisible(true);
        // The rows are made visible only after the panel is.
        for (int i = 0; i < getComponentCount(); i++)
            getComponent(i).setVisible(true);
    }

    public void close()
    {
        setVisible(false);
        removeAll();
    }

    public void mouseEntered(MouseEvent e)
    {
        ((TintCanvas)e.getSource()).highlight();
    }

    public void mouseExited(MouseEvent e)
    {
        ((TintCanvas)e.getSource()).clearHighlight();
    }

    public void mouseReleased(MouseEvent e)
    {
        Object item = ((TintCanvas)e.getSource()).tag;
        // The menu closes before the map is told, so it is already gone when item listeners run.
        // map is the one passed to the latest open.
        close();
        map.select(item);
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }
}
