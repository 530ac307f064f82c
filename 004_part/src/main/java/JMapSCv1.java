/*
 * Serves as a drawing surface that paints a list of Drawable items in insertion order, so later
 * items land over earlier ones. When the list is empty it paints a plain background instead.
 * initialize links it by name to a popup menu, a label and a hint from the same Skin. It also
 * hands itself to the popup as the canvas that the popup attaches its listeners to and repaints.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

class JMapSCv1 extends Canvas
    implements SkinComponent
{

    Vector items;
    JPopupMenuSCv1 popupMenu;
    static Hashtable cache = null;
    private boolean enabled;
    JHintSCv1 hint;
    public Skin owner;
    JLabelSCv1 label;

    public void addItem(Drawable drawable)
    {
        items.add(drawable);
    }

    public void removeItem(Drawable drawable)
    {
        items.remove(drawable);
    }

    /**
     * With no items, the whole component is filled with the background color.
     */
    public void paint(Graphics g)
    {
        if(!items.isEmpty())
        {
            for(int i = 0; i < items.size(); i++)
            {
                ((Drawable)items.get(i)).draw(g);
            }

        } else
        {
            Rectangle rectangle = getBounds();
            g.setColor(getBackground());
            g.fillRect(0, 0, rectangle.width, rectangle.height);
        }
    }

    public void initialize(Skin skinloader, ResourceParser resourceparser)
        throws IOException
    {
        owner = skinloader;
        resourceparser.readWord();
        setName(resourceparser.readQuoted());
        resourceparser.readWord();
        setBounds(resourceparser.readRectangle());
        resourceparser.readWord();
        setBackground(resourceparser.readColor());
        resourceparser.readWord();
        popupMenu = (JPopupMenuSCv1)skinloader.findComponent("JPopupMenuSCv1", resourceparser.readQuoted());
        if(popupMenu != null)
        {
            // The popup must receive this canvas through setCanvas before its show or dismiss
            // runs, because both methods use it.
            popupMenu.setCanvas(this);
        }
        resourceparser.readWord();
        label = (JLabelSCv1)skinloader.findComponent("JLabelSCv1", resourceparser.readQuoted());
        resourceparser.readWord();
        hint = (JHintSCv1)skinloader.findComponent("JHintSCv1", resourceparser.readQuoted());
    }

    /**
     * Calling paint directly skips the background clear that the default update performs before
     * painting.
     */
    public void update(Graphics graphics) {
        paint(graphics);
    }

    public void refresh()
    {
    }

    JMapSCv1()
    {
        items = new Vector();
        enabled = false;
    }
}
