/*
 * setMapImage resets the map and clears its layers, after which addLayer and addLayerItem rebuild
 * them; the Layer that addLayer returns is the handle for adding items. Mouse movement tracks the
 * topmost layer under the pointer, switching the cursor, showing or hiding the caption hint and
 * repainting the highlight. mouseReleased either picks an action directly or opens the popup, and
 * the popup reports back through select. load must run before use, because it looks up the popup
 * and hint by name and registers the mouse listeners.
 */
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Floor map: the map image with its layers, areas in image pixels that carry named actions. A
 * click on a layer picks its action, through the popup when there are several (or always, when
 * unique popups are asked for); the chosen action goes to the item listeners as an ItemEvent.
 */
class JMapSCv1 extends Canvas implements Paintable, ItemSelectable, MouseListener, MouseMotionListener
{
    static Hashtable<String, Image> images;
    private Image mapImage;
    private boolean highlightOnRollOver, uniquePopup;
    private Vector layers = new Vector();
    /**
     * The layer under the pointer, or null; it is compared by identity to detect changes.
     */
    private Layer hovered;
    private JPopupMenuSCv1 popupMenu;
    private JHintSCv1 hint;
    /**
     * A chain of item listeners built by AWTEventMulticaster; null when none are registered.
     */
    private ItemListener listeners;

    static class Layer
    {
        String caption;
        Rectangle bounds;
        int blendMode, size;
        Color color;
        /**
         * names and items are parallel: name i labels item i in the popup.
         */
        Vector names = new Vector(), items = new Vector();
    }

    public void load(SkinView v, FileParser r) throws IOException
    {
        r.readWord();
        setName(r.readString());
        r.readWord();
        setBounds(r.readRectangle());
        r.readWord();
        setBackground(r.readColor());
        r.readWord();
        popupMenu = (JPopupMenuSCv1)v.findComponent("JPopupMenuSCv1", r.readString());
        r.readWord();
        hint = (JHintSCv1)v.findComponent("JHintSCv1", r.readString());
        // The popup or hint lookup may give null; the mouse handlers check both before using them.
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public void refresh()
    {
    }

    public void setMapImage(Image image, boolean highlightOnRollOver, boolean uniquePopup)
    {
        mapImage = image;
        this.highlightOnRollOver = highlightOnRollOver;
        this.uniquePopup = uniquePopup;
        // All layers are dropped, so layers for a new image must be added after this call.
        layers.removeAllElements();
        hovered = null;
        repaint();
    }

    /** blendMode 0 tints the whole area, 1 draws rings; size is the ring size in percent. */
    public Object addLayer(String caption, SkinLayer layer, Rectangle bounds, int blendMode, Color color, int size)
    {
        // The bounds object is kept as passed, in image pixels; the returned Layer is the handle
        // that addLayerItem casts back.
        Layer l = new Layer();
        l.caption = caption;
        l.bounds = bounds;
        l.blendMode = blendMode;
        l.color = color;
        l.size = size;
        layers.addElement(l);
        return l;
    }

    public void addLayerItem(Object layer, String name, Object item)
    {
        ((Layer)layer).names.addElement(name);
        ((Layer)layer).items.addElement(item);
    }

    public void addItemListener(ItemListener l)
    {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void removeItemListener(ItemListener l)
    {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    public Object[] getSelectedObjects()
    {
        // The map keeps no selection; choices go straight to the listeners through select.
        return null;
    }

    void select(Object item)
    {
        // Called both by the map itself and by the popup when a row is released.
        if (listeners != null)
            listeners.itemStateChanged(new ItemEvent(this, 0, item, ItemEvent.SELECTED));
    }

    // The map image is stretched over the component; layers are in image pixels.
    private Rectangle toView(Rectangle r)
    {
        // Example: a component of 400 by 300 and an image of 800 by 600 give sx=sy=0.5, so layer
        // bounds (100,200,50,40) become (50,100,25,20). mapImage must be set before this is
        // called.
        double sx = (double)getBounds().width / mapImage.getWidth(this);
        double sy = (double)getBounds().height / mapImage.getHeight(this);
        return new Rectangle((int)(r.x * sx), (int)(r.y * sy), (int)(r.width * sx), (int)(r.height * sy));
    }

    private Layer layerAt(int x, int y)
    {
        if (mapImage == null)
            return null;
        // The last layer added lies on top.
        for (int i = layers.size() - 1; i >= 0; i--)
            if (toView(((Layer)layers.elementAt(i)).bounds).contains(x, y))
                return (Layer)layers.elementAt(i);
        return null;
    }

    public void update(Graphics g)
    {
        paint(g);
    }

    public void paint(Graphics g)
    {
        if (mapImage == null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getBounds().width, getBounds().height);
            return;
        }
        g.drawImage(mapImage, 0, 0, getBounds().width, getBounds().height, this);
        if (hovered != null && highlightOnRollOver) {
            Rectangle r = toView(hovered.bounds);
            Color c = hovered.color;
            // Alpha 128 makes the highlight about half transparent over the map.
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 128));
            if (hovered.blendMode == 0)
                g.fillRect(r.x, r.y, r.width, r.height);
            else {
                // rings of size percent of the shorter side, every third of the radius
                int radius = Math.min(r.width, r.height) * hovered.size / 200;
                for (int k = 1; k <= 3; k++) {
                    int d = radius * k / 3;
                    g.drawOval(r.x + r.width / 2 - d, r.y + r.height / 2 - d, 2 * d, 2 * d);
                }
            }
        }
    }

    public void mouseMoved(MouseEvent e)
    {
        Layer l = layerAt(e.getX(), e.getY());
        // The cursor, hint and repaint change only when the pointer passes to another layer or off
        // all layers.
        if (l == hovered)
            return;
        hovered = l;
        setCursor(new java.awt.Cursor(l != null ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
        if (hint != null) {
            // Adding the component's location turns the event position into parent coordinates for
            // the hint.
            if (l != null)
                hint.showText(this, getBounds().x + e.getX(), getBounds().y + e.getY(), l.caption);
            else
                hint.hideHint();
        }
        repaint();
    }

    public void mouseReleased(MouseEvent e)
    {
        Layer l = layerAt(e.getX(), e.getY());
        // Clicks outside the layers or on layers without items do nothing.
        if (l == null || l.items.isEmpty())
            return;
        if (hint != null)
            hint.hideHint();
        // A single item is selected directly unless unique popups are asked for; without a popup
        // the first item is always taken.
        if (popupMenu == null || (l.items.size() == 1 && !uniquePopup))
            select(l.items.elementAt(0));
        else {
            String names[] = new String[l.names.size()];
            l.names.copyInto(names);
            popupMenu.open(this, getBounds().x + e.getX(), getBounds().y + e.getY(), names, l.items.toArray());
        }
    }

    public void mouseExited(MouseEvent e)
    {
        // Leaving the map clears the highlight and hides the hint.
        hovered = null;
        if (hint != null)
            hint.hideHint();
        repaint();
    }

    public void mouseDragged(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }
}
