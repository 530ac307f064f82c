/*
 * Canvas that paints a list of Drawables in order or, when that list is empty, fills its
 * background around an optional image, then draws an optional text label. showOverlay stretches it
 * over the whole applet and shows the skin's restore image near the bottom-right corner. A press
 * on that image calls hideOverlay, which puts the canvas back in the rectangle read by initialize.
 * A Swing timer keeps the restore image visible for the overlay's first three seconds; after that
 * it shows only while the pointer is over it.
 */
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Timer;

class JCanvasSCv1 extends Canvas implements SkinComponent
{
	private Image image;
	private String label;
	private int labelAlignment;
	public boolean imageShown;
	private Skin owner;
    protected boolean hovered = false;

	protected Vector drawables = new Vector();

	public Rectangle imageBounds;
	protected Rectangle restBounds;
	protected Rectangle hitArea;

	public boolean overlayActive = false;
	protected Timer hideTimer;

	JCanvasSCv1()
	{
		// The Swing timer repeats by default, so the listener stops it after its first tick.
		// Clearing hovered hides the restore image on the next repaint.
		hideTimer = new javax.swing.Timer(3000, new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				hovered = false;
				repaint();
				hideTimer.stop();
			}
		});
		hideTimer.setInitialDelay(3000);
		hitArea = new Rectangle();

	}

	public void showOverlay()
	{
		overlayActive = true;
        hovered = true;

		Rectangle overlayBounds = new Rectangle(0, 0, owner.applet.getBounds().width, owner.applet.getBounds().height);
		// The hit area sits 10 pixels in from the right and bottom edges. An 800x600 applet and a
		// 32x32 restore image give a 32x32 area at (758, 558).
		hitArea.setRect(overlayBounds.width - owner.restoreImage.getWidth(this) - 10,
			overlayBounds.height - owner.restoreImage.getHeight(this) - 10,
			owner.restoreImage.getWidth(this), owner.restoreImage.getHeight(this));

		hideTimer.start();

		this.setBounds(overlayBounds);

	}

    protected void processMouseMotionEvent(MouseEvent e) {
           if (overlayActive && (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_MOVED)) {
		   boolean isHit = hitArea.contains(e.getX(), e.getY());
		   // While the timer runs, hovered is left true so pointer movement cannot cut the first
		   // three seconds short.
		   if (!hideTimer.isRunning() && isHit != hovered)
		   {
			   hovered = isHit;
			   repaint();
		   }
		   // Motion over the restore image shows a hand cursor and is not passed on to mouse
		   // motion listeners.
		   if (isHit)
		   {
			   setCursor(new Cursor(Cursor.HAND_CURSOR));
			   return;
		   }
        }
        super.processMouseMotionEvent(e);
    }

	public void hideOverlay()
	{
		overlayActive = false;
		hideTimer.stop();

		this.setBounds(restBounds);
	}

	protected void processMouseEvent(MouseEvent e) {
           // A press on the restore image ends the overlay and is not delivered to other mouse
           // listeners. Presses elsewhere go through as usual.
           if (overlayActive && e.getID() == MouseEvent.MOUSE_PRESSED && hitArea.contains(e.getX(), e.getY())) {
            hideOverlay();
			return;
        }
		super.processMouseEvent(e);

    }

	public void paint(Graphics g)
	{
		if (!drawables.isEmpty())
		{
			for (int i = 0; i < drawables.size(); i++)
			{
				((Drawable) drawables.get(i)).draw(g);
			}

		}
		else
		{
			Rectangle r = this.getBounds();
			g.setColor(this.getBackground());
			// With an image, only the four strips around imageBounds are filled, so the image area
			// is not cleared. The image itself is drawn by drawImageNow, and only while imageShown
			// is set.
			if (image == null)
			{
				g.fillRect(0, 0, r.width, r.height);
			}
			else
			{
				// Sides
				g.fillRect(0, 0, imageBounds.x, this.getBounds().height);
				g.fillRect(0, 0, this.getBounds().width, imageBounds.y);
				g.fillRect(imageBounds.x + imageBounds.width, 0, r.width, r.height);
				g.fillRect(0, imageBounds.y + imageBounds.height, r.width, r.height);

				if (imageShown)
				{
					drawImageNow();

				}
			}
		}
		// Relies on label having been set by initialize or setLabel.
		if (!label.equals(""))
		{
			g.setColor(getForeground());
			int x = 0, y = 0;
			// Alignment 0 places the label in the bottom right corner
			if (labelAlignment == 0)
			{
				// Only alignment 0 computes a position: 5 pixels in from the right edge, with the
				// baseline raised by descent, leading and 5 pixels from the bottom. Any other
				// alignment leaves x and y at 0.
				x = this.getBounds().width - g.getFontMetrics().stringWidth(label) - 5;
				y = this.getBounds().height - g.getFontMetrics().getMaxDescent() - g.getFontMetrics().getLeading() - 5;
			}
			g.drawString(label, x, y);
			g.setColor(this.getBackground());
		}
		if (overlayActive && hovered)
			g.drawImage(owner.restoreImage, hitArea.x, hitArea.y, this);
	}

    public void update(Graphics g)
	{
		paint(g);
	}

	public void refresh()
	{

	}

	public void setLabel(int alignment, String label)
	{
		this.label = label;
		labelAlignment = alignment;
	}

	public void initialize(Skin owner, ResourceParser parser) throws IOException
	{
		imageShown = false;
		this.owner = owner;
		parser.readWord();
		this.setName(parser.readQuoted());
		parser.readWord();
		restBounds = parser.readRectangle();
		this.setBounds(restBounds);
		parser.readWord();
		this.setBackground(parser.readColor());
		parser.readWord();
		this.setForeground(parser.readColor());
		parser.readWord();
		this.setFont(parser.readFont());
		imageBounds = new Rectangle();
		label = "";

	}

	public void removeDrawable(Drawable d)
	{
		drawables.remove(d);
	}
	public void addDrawable(Drawable d)
	{
		drawables.add(d);
	}

	private void centerImage()
	{
		if (image == null) return;
		// A 400x300 canvas and a 100x50 image give (150, 125). An image larger than the canvas
		// gets negative offsets.
		imageBounds.x = (this.getBounds().width - imageBounds.width) / 2;
		imageBounds.y = (this.getBounds().height - imageBounds.height) / 2;
	}

	public synchronized void setImage(Image image, boolean centered)
	{
		this.image = image;
		if (image != null)
		{
			imageBounds.width = image.getWidth(this);
			imageBounds.height = image.getHeight(this);
			if (centered) centerImage();
			else imageBounds.x = imageBounds.y = 0;
		}
		if (imageShown) repaint();
	}

	/**
	 * Draws on a Graphics taken from the component rather than the one passed to paint, and
	 * disposes it afterwards. Being synchronized with setImage, it reads image and imageBounds as
	 * a matching pair.
	 */
	public synchronized void drawImageNow()
	{
		Graphics g;
		if (image != null)
		{
			g = this.getGraphics();
			g.drawImage(image, imageBounds.x, imageBounds.y, this);
			g.dispose();
		}
	}

	public void setImageShown(boolean imageShown)
	{
		this.imageShown = imageShown;
		this.repaint();
	}

}
