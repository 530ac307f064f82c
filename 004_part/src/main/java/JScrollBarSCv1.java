/*
 * Implements a skinned scroll bar whose thumb image slides along a track of trackLength pixels
 * that starts at trackOffset. value and thumbPosition are kept in proportion. Setters and clicks
 * change value and recompute the thumb, drags move the thumb and recompute value, and every path
 * repaints and notifies AdjustmentListeners. paint draws into the owner Skin's offscreen graphics
 * at the component's position, or at the origin for ordinary repaints and then into the offscreen
 * buffer through refresh. initialize must run first, since it creates the listener list and sets
 * the owner, track geometry and orientation.
 */
import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Vector;

class JScrollBarSCv1 extends Canvas
    implements Adjustable, MouseListener, MouseMotionListener, SkinComponent
{

    private int value;
    private int minimum;
    private int maximum;
    private Image thumb;
    public static int VERTICAL = 1;
    private Image track;
    private int previousValue;
    /**
     * Leading edge of the thumb along the axis, in component pixels, from trackOffset to
     * trackOffset plus trackLength.
     */
    private int thumbPosition;
    private int orientation;
    private int trackLength;
    private int trackOffset;
    Vector listeners;
    /**
     * Last pointer position from a press or a drag; each drag moves the thumb by the change since
     * then.
     */
    private int lastX;
    private int blockIncrement;
    public static int HORIZONTAL = 0;
    private Skin owner;
    private Point thumbOffset;
    private int lastY;

    public int getUnitIncrement()
    {
        return -1;
    }

    public void mouseReleased(MouseEvent me)
    {
    }

    public void setUnitIncrement(int i)
    {
    }

    public void mouseMoved(MouseEvent me)
    {
    }

    public int getMinimum()
    {
        return minimum;
    }

    public void mouseExited(MouseEvent me)
    {
    }

    public void mousePressed(MouseEvent me)
    {
        lastX = me.getX();
        lastY = me.getY();
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int i)
    {
        if(i > maximum)
        {
            i = maximum;
        } else
        if(i < minimum)
        {
            i = minimum;
        } else
        if(i == value)
        {
            // A request outside the range is clamped and still repaints and fires, even if value
            // already equals that bound; an in-range request equal to value returns silently.
            return;
        }
        previousValue = value;
        value = i;
        updateThumbPosition();
        repaint();
        fireAdjustment();
    }

    JScrollBarSCv1()
    {
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    public void updateThumbPosition()
    {
        // Linear map: minimum 0, maximum 100, trackLength 200, trackOffset 10 and value 25 give
        // 25/100*200+10 = 60.
        thumbPosition = (int)((double)(value - minimum) / (maximum - minimum) * trackLength + trackOffset);
    }

    public void fireAdjustment()
    {
        AdjustmentEvent ae = new AdjustmentEvent(this, 0, previousValue, value);
        for(int i = 0; i < listeners.size(); i++)
        {
            ((AdjustmentListener)listeners.elementAt(i)).adjustmentValueChanged(ae);
        }
    }

    public int getMaximum()
    {
        return maximum;
    }

    public void mouseEntered(MouseEvent me)
    {
    }

    public void update(Graphics g)
    {
        paint(g);
    }

    public void mouseClicked(MouseEvent me)
    {
        // A click steps value by blockIncrement toward the click, judged against the thumb's
        // leading edge: right or below increases value, left or above decreases it.
        if(orientation == HORIZONTAL)
        {
            if(thumbPosition < me.getX())
            {
                setValue(value + blockIncrement);
            } else
            {
                setValue(value - blockIncrement);
            }
        } else
        if(thumbPosition > me.getY())
        {
            setValue(value - blockIncrement);
        } else
        {
            setValue(value + blockIncrement);
        }
    }

    public int getVisibleAmount()
    {
        return -1;
    }

    public void removeAdjustmentListener(AdjustmentListener adjustmentlistener)
    {
    }

    public int getBlockIncrement()
    {
        return blockIncrement;
    }

    public void addAdjustmentListener(AdjustmentListener adjustmentlistener)
    {
        listeners.addElement(adjustmentlistener);
    }

    public void mouseDragged(MouseEvent me)
    {
        int i = me.getX();
        int j = me.getY();
        int k = 0;
        if(orientation == HORIZONTAL)
        {
            k = i - lastX;
        } else
        {
            k = j - lastY;
        }
        thumbPosition += k;
        // Clamping the thumb to the track pins value at minimum or maximum when dragging past
        // either end.
        if(thumbPosition < trackOffset)
        {
            thumbPosition = trackOffset;
        } else
        if(thumbPosition > trackLength + trackOffset)
        {
            thumbPosition = trackLength + trackOffset;
        }
        previousValue = value;
        updateValueFromThumb();
        repaint();
        fireAdjustment();
        // Storing the new pointer position makes the next drag apply only the further movement.
        lastX = i;
        lastY = j;
    }

    public void paint(Graphics g)
    {
        int i = 0;
        int j = 0;
        if(g == owner.offscreenGraphics)
        {
            j = getBounds().x;
            i = getBounds().y;
        }
        if(track != null)
        {
            g.drawImage(track, j, i, this);
        } else
        {
            // With no track image, the bounds are filled with the graphics' current color.
            g.fillRect(j, i, getBounds().width, getBounds().height);
        }
        if(orientation == HORIZONTAL)
        {
            g.drawImage(thumb, j + thumbPosition, i + thumbOffset.y, this);
        } else
        {
            g.drawImage(thumb, j + thumbOffset.x, i + thumbPosition, this);
        }
        // refresh paints into the offscreen graphics, where this check is false, so the call
        // doesn't recurse.
        if(g != owner.offscreenGraphics)
        {
            refresh();
        }
    }

    public void setMinimum(int i)
    {
        minimum = i;
        // Raising minimum pulls maximum and value up with it; a clamped value also becomes
        // previousValue, and listeners are notified either way.
        if(maximum < minimum)
        {
            maximum = minimum;
        }
        if(value < minimum)
        {
            value = minimum;
            previousValue = value;
        }
        updateThumbPosition();
        repaint();
        fireAdjustment();
    }

    public void refresh()
    {
        paint(owner.offscreenGraphics);
    }

    public void updateValueFromThumb()
    {
        // Inverse of updateThumbPosition, truncated: with the numbers above, thumbPosition 60
        // gives 50/200*100+0 = 25.
        value = (int)((double)(thumbPosition - trackOffset) / trackLength * (maximum - minimum) + minimum);
    }

    public void setVisibleAmount(int i)
    {
    }

    public void setBlockIncrement(int i)
    {
        blockIncrement = i;
    }

    public void initialize(Skin skinloader, ResourceParser resourceparser)
        throws IOException
    {
        // Range and value start at zero, and each click moves by 1 until setBlockIncrement changes
        // it.
        minimum = 0;
        maximum = 0;
        value = 0;
        blockIncrement = 1;
        owner = skinloader;
        resourceparser.readWord();
        setName(resourceparser.readQuoted());
        resourceparser.readWord();
        setBackground(resourceparser.readColor());
        resourceparser.readWord();
        track = resourceparser.readImage(false);
        resourceparser.readWord();
        thumb = resourceparser.readImage(true);
        resourceparser.readWord();
        thumbOffset = resourceparser.readPoint();
        resourceparser.readWord();
        // Any orientation word other than VERTICAL, in any letter case, gives HORIZONTAL.
        String s = resourceparser.readWord().toUpperCase();
        if(s.toUpperCase().equals("VERTICAL"))
        {
            orientation = VERTICAL;
        } else
        {
            orientation = HORIZONTAL;
        }
        resourceparser.readWord();
        trackLength = resourceparser.readInt();
        resourceparser.readWord();
        Rectangle rectangle = resourceparser.readRectangle();
        // A track image sets the size, overriding the rectangle's width and height; each loaded
        // image increments the owner's loadedImageCount.
        if(track != null)
        {
            setBounds(rectangle.x, rectangle.y, track.getWidth(this), track.getHeight(this));
            skinloader.loadedImageCount++;
        } else
        {
            setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        }
        if(thumb != null)
        {
            skinloader.loadedImageCount++;
        }
        // Make the thumb offset relative to the scrollbar's own origin
        thumbOffset.x -= rectangle.x;
        thumbOffset.y -= rectangle.y;
        // The thumb's starting coordinate along the axis becomes trackOffset, the position that
        // maps to minimum.
        if(orientation == HORIZONTAL)
        {
            trackOffset = thumbOffset.x;
        } else
        {
            trackOffset = thumbOffset.y;
        }
        addMouseListener(this);
        addMouseMotionListener(this);
        listeners = new Vector();
        // With minimum, maximum and value all zero, this call returns at the equality check
        // without repainting or firing.
        setValue(0);
    }

    public void setMaximum(int i)
    {
        maximum = i;
        // Mirrors setMinimum: the new maximum pulls minimum and value down when needed, then the
        // thumb is recomputed and listeners are notified.
        if(minimum > maximum)
        {
            minimum = maximum;
        }
        if(value > maximum)
        {
            value = maximum;
            previousValue = value;
        }
        updateThumbPosition();
        repaint();
        fireAdjustment();
    }

    public int getOrientation()
    {
        return orientation;
    }

}
