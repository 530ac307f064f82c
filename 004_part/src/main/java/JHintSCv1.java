/*
 * Tooltip canvas shown inside the applet. showText or showAt sizes the hint to the given lines and
 * places it inside the parent, away from the component it describes, then starts a TimerThread.
 * Timer ticks arrive through actionPerformed and onTick: the first tick shows the hint, and the
 * next hides it and ends the timer. hideHint hides the hint at once. The synchronized methods keep
 * the timer thread and UI callers from changing timer and showCount at the same time.
 */
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

class JHintSCv1 extends Canvas implements ActionListener, SkinComponent
{
  private Vector lines;
  private Container parent;
  private int showDelay, hideDelay, showCount;
  private int width,lineHeight,descent;
  private TimerThread timer;
  private Skin owner;

	public JHintSCv1()
	{
  }

  public void initialize(Skin owner, ResourceParser parser) throws IOException
  { this.parent=owner.applet;
    this.owner=owner;

    parser.readWord(); setName(parser.readQuoted());
    parser.readWord(); this.setBackground(parser.readColor());
    parser.readWord(); this.setForeground(parser.readColor());
    parser.readWord(); this.setFont(parser.readFont());
    parser.readWord(); showDelay=parser.readInt();
    parser.readWord(); hideDelay=parser.readInt();
  }

  private void resizeToFit()
  { FontMetrics fm=this.getFontMetrics(this.getFont());
    width=0; for (int i=0; i<lines.size(); i++)
    { int w=fm.stringWidth((String)lines.elementAt(i));
      if (w>width) width=w;
    }
    width+=2;
    lineHeight=fm.getHeight()+2;
    descent=fm.getDescent();
    if (width>parent.getBounds().width) width=parent.getBounds().width;
    int height=lineHeight*lines.size();
    if (height>parent.getBounds().height) height=parent.getBounds().height;
    this.setSize(width,height);
  }

  public void refresh()
  {
  }

  public void update(Graphics g)
  { paint(g);
  }

  public void paint(Graphics g)
  { int y=lineHeight-1-descent;
    for (int i=0; i<lines.size(); i++)
    { g.drawString((String)lines.elementAt(i),1,y);
      y+=lineHeight;
    }
  }

  private void setLines(Vector lines)
  { this.lines=new Vector();
    for (int i=0; i<lines.size(); i++) this.lines.addElement((String)lines.elementAt(i));
    resizeToFit();
  }

  public synchronized void showAt(Component c, int x, int y, Vector lines)
  { this.setVisible(false);
    this.setLines(lines);

    // Keeps the hint inside the parent with a 2-pixel margin: in a 400-wide parent, a 122-wide
    // hint asked for at x 350 moves to x 276. If it then overlaps c, it is moved so it ends one
    // pixel above and left of c's top-left corner.
    Rectangle r=parent.getBounds();
    if (r.width-x<this.getBounds().width) x=r.width-this.getBounds().width-2;
    if (r.height-y<this.getBounds().height) y=r.height-this.getBounds().height-2;

    if (c!=null)
    { Rectangle r1=c.getBounds();
      Rectangle r2=this.getBounds();
      if (r1.intersects(r2))
      { x=r1.x-r2.width-1;
        y=r1.y-r2.height-1;
      }
    }
    this.setBounds(x,y,this.getBounds().width,this.getBounds().height);
    
    showCount=0;
    // A new timer is started on every show, ending the previous one. The first tick uses
    // hideDelay as the delay before showing, and after that showDelay is how long it stays visible.
    if (timer!=null) timer.terminate();
    timer=new TimerThread("Timer");
    timer.setPeriod(hideDelay);
    timer.addListener(this);
    timer.restart();
  }

  public synchronized void showText(Component c, int x, int y, String text)
  { Vector lines=new Vector();
    lines.addElement(text);
    this.showAt(c,x,y,lines);
  }

  public synchronized void onTick( TimerThread tick )
  { if (tick.finished) return;
    if (showCount==0)
    { this.setVisible(true);
      tick.setPeriod(showDelay);
      showCount++;
    }
    else
    { this.setVisible(false);
      tick.terminate();
    }
  }

  public synchronized void hideHint()
  { this.setVisible(false);
    if (timer!=null)
    { timer.terminate();
      timer=null;
    }
  }

  public void actionPerformed(ActionEvent e)
  { onTick((TimerThread)e.getSource());
  }
}
