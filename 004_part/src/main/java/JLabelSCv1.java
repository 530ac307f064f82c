/*
 * Wraps an AWT Label as a skin element whose name, colors, font, text, alignment and bounds are
 * read from a resource stream in that order. Each time it paints, it also clears its own area in
 * the owner Skin's offscreen buffer.
 */
import java.awt.Graphics;
import java.awt.Label;
import java.io.IOException;

class JLabelSCv1 extends Label
    implements SkinComponent
{
    Skin owner;

    public void paint(Graphics g)
    {
        super.paint(g);
        // refresh fills this label's bounds in the owner's offscreen graphics with the background
        // color.
        refresh();
    }

    public void initialize(Skin skinloader, ResourceParser resourceparser)
        throws IOException
    {
        owner = skinloader;
        // The discarded readWord results are the tokens ahead of each value.
        resourceparser.readWord();
        setName(resourceparser.readQuoted());
        resourceparser.readWord();
        setBackground(resourceparser.readColor());
        resourceparser.readWord();
        setForeground(resourceparser.readColor());
        resourceparser.readWord();
        setFont(resourceparser.readFont());
        resourceparser.readWord();
        setText(resourceparser.readQuoted());
        resourceparser.readWord();
        String s = resourceparser.readWord();
        // RIGHT is the default; only the words CENTER or LEFT, in any letter case, change it.
        setAlignment(Label.RIGHT);
        if(s.toUpperCase().equals("CENTER"))
        {
            setAlignment(Label.CENTER);
        } else
        if(s.toUpperCase().equals("LEFT"))
        {
            setAlignment(Label.LEFT);
        }
        resourceparser.readWord();
        setBounds(resourceparser.readRectangle());
    }

    public void refresh()
    {
        if(owner != null)
        {
            owner.offscreenGraphics.setColor(getBackground());
            owner.offscreenGraphics.fillRect(getBounds().x, getBounds().y, getBounds().width, getBounds().height);
        }
    }
}
