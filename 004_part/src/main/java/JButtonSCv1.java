/*
 * Skinned push button drawn from one image strip. initialize reads the name, strip, click mode,
 * position, hint component and hint text from the parser. It slices the strip into one frame per
 * state and registers the button as its own mouse listener. Mouse events, setEnabled and setState
 * change a single state index, which picks the frame that paint draws. paint also copies that
 * frame into the owning skin's offscreen buffer. Presses and releases reach registered
 * ActionListeners as ActionEvents: id 0 with command "PressButton", or id 1 with command
 * "ReleaseButton".
 */
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.Vector;

class JButtonSCv1 extends Canvas implements SkinComponent, MouseListener
{ static public int normalState=0, hoverState=1, pressedState=2, disabledState=3, disabledPressedState=4, pressedHoverState=5;
  /**
   * In pressOnlyMode each press toggles between pressed and released. In pressAndReleaseMode a
   * press pushes the button and the mouse release lets it go.
   */
  static public int pressAndReleaseMode=0, pressOnlyMode=1;
  int clickMode;
  Skin owner=null;
  private int state=normalState;
  private Image[] frames;
  private String hintText;
  private Vector listeners;
  JHintSCv1 hint=null;

  /**
   * The click mode name is compared case-insensitively, and any name other than "pressandrelease"
   * gives pressOnlyMode. Frames stay null until initialize slices them, and paint draws nothing
   * until initialize sets owner.
   */
  JButtonSCv1(String name, String clickModeName) throws IOException
  { listeners=new Vector();
    setName(name);
    frames=null;
    clickMode=pressOnlyMode; if (clickModeName.toLowerCase().equals("pressandrelease")) clickMode=pressAndReleaseMode;
  }

  /**
   * Leaves listeners and frames null, so initialize must run before listeners are added or the
   * button is painted.
   */
  JButtonSCv1() throws IOException
  {
  }

  public void paint(Graphics g)
  { if (owner==null) return;
    g.drawImage(frames[state],0,0,this);
    refresh();
  }

  /**
   * Cuts the strip into four equal-width slices: normal, hover, pressed and disabled, from left to
   * right. A 200x40 strip gives 50x40 frames taken at x 0, 50, 100 and 150. One pixel buffer
   * serves every slice, so each frame is waited for through the MediaTracker before the next grab
   * refills it. An interrupted wait becomes an IOException naming the button.
   */
  private void splitFrames(Image img) throws IOException
  { int width=img.getWidth(this), height=img.getHeight(this);
    int[] buffer = new int[width/4*height];
    try
    { MediaTracker tracker=new MediaTracker(this);
      // Normal
      PixelGrabber px = new PixelGrabber(img, 0, 0, width/4, height, buffer, 0, width/4);
      px.grabPixels();
      MemoryImageSource src = new MemoryImageSource(width/4, height, buffer, 0, width/4);
      frames[normalState]=this.createImage(src);
      tracker.addImage(frames[normalState],0); tracker.waitForID(0);
      // Hovered
      px = new PixelGrabber(img, width/4, 0, width/4, height, buffer, 0, width/4);
      px.grabPixels();
      src = new MemoryImageSource(width/4, height, buffer, 0, width/4);
      frames[hoverState]=this.createImage(src);
      tracker.addImage(frames[hoverState],1); tracker.waitForID(1);
      // Pressed
      px = new PixelGrabber(img, width/2, 0, width/4, height, buffer, 0, width/4);
      px.grabPixels();
      src = new MemoryImageSource(width/4, height, buffer, 0, width/4);
      frames[pressedState]=this.createImage(src);
      tracker.addImage(frames[pressedState],2); tracker.waitForID(2);
      // Disabled
      px = new PixelGrabber(img, width*3/4, 0, width/4, height, buffer, 0, width/4);
      px.grabPixels();
      src = new MemoryImageSource(width/4, height, buffer, 0, width/4);
      frames[disabledState]=this.createImage(src);
      tracker.addImage(frames[disabledState],3); tracker.waitForID(3);

      // These two states have no slice of their own and show the pressed image.
      frames[pressedHoverState]=frames[pressedState];
      frames[disabledPressedState]=frames[pressedState];
    }
    catch (InterruptedException e)
    { throw new IOException("Error reading Button component with name "+getName());
    }
  }

  /**
   * Each value comes after a word that is read and discarded. The frames are sliced before
   * setBounds because the button's size is taken from one frame. A null owner leaves hint unset
   * and the loaded image count unchanged.
   */
  public void initialize(Skin owner, ResourceParser parser) throws IOException
  { this.owner=owner;
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    this.state=normalState;
    listeners=new Vector();

    parser.readWord(); setName(parser.readQuoted());
    parser.readWord(); Image baseFrames=parser.readImage(true); if (owner!=null) owner.loadedImageCount++;
    frames=new Image[6]; splitFrames(baseFrames);
    parser.readWord();
    String clickModeName=parser.readWord();
    this.clickMode=pressOnlyMode; if (clickModeName.toLowerCase().equals("pressandrelease")) this.clickMode=pressAndReleaseMode;
    parser.readWord(); Point posn=parser.readPoint();
    setBounds(posn.x,posn.y,frames[state].getWidth(this),frames[state].getHeight(this));
    parser.readWord(); String hintName=parser.readQuoted(); if (owner!=null) hint=(JHintSCv1)owner.findComponent("JHintSCv1",hintName);
    parser.readWord(); hintText=parser.readQuoted();

    this.addMouseListener(this);
    // The strip is not needed once sliced, so its image data is flushed.
    baseFrames.flush(); baseFrames=null; System.gc();
  }

  /**
   * Draws the current frame into the skin's offscreen buffer at the button's own position, keeping
   * that buffer in step with what paint shows.
   */
  public void refresh()
  { if (owner!=null) owner.offscreenGraphics.drawImage(frames[state],this.getBounds().x,this.getBounds().y,this);
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  { if (!this.isEnabled()) return;
    if (clickMode==pressAndReleaseMode)
    { if ((e!=null)&&this.contains(e.getX(),e.getY())) state=hoverState;
      else state=normalState;
      this.repaint();
      ActionEvent a_e=new ActionEvent(this, 1, "ReleaseButton");
      for (int i=0; i<listeners.size(); i++) ((ActionListener)listeners.elementAt(i)).actionPerformed(a_e);
    }
  }

  public void update(Graphics g)
  { paint(g);
  }

  public void mouseEntered(MouseEvent e)
  { if (state==normalState) state=hoverState;
    else if (state==pressedState) state=pressedHoverState;
    this.repaint();
    // The hint appears one pixel past the button's bottom-right corner, and only when there is
    // hint text.
    if ((hint!=null)&&(!hintText.equals("")))
    { Rectangle r=this.getBounds();
      hint.showText(this,r.x+r.width+1,r.y+r.height+1,hintText);
    }
  }

  public void mouseExited(MouseEvent e)
  { if (state==hoverState) state=normalState;
    else if (state==pressedHoverState) state=pressedState;
    this.repaint();
    if (hint!=null) hint.hideHint();
  }

  public void mousePressed(MouseEvent e)
  { if (!this.isEnabled()) return;
    ActionEvent a_e;
    if ((state==pressedState)||(state==pressedHoverState))
    { if ((e!=null)&&this.contains(e.getX(),e.getY())) state=hoverState;
      else state=normalState;
      a_e=new ActionEvent(this, 1, "ReleaseButton");
    }
    else
    { if ((e!=null)&&this.contains(e.getX(),e.getY())) state=pressedHoverState;
      else state=pressedState;
      a_e=new ActionEvent(this, 0, "PressButton");
    }
    this.repaint();

    for (int i=0; i<listeners.size(); i++) ((ActionListener)listeners.elementAt(i)).actionPerformed(a_e);
  }

  public void setState(int state)
  { if (this.state==state) return;
    // Calls super.setEnabled directly so the overriding setEnabled does not remap the state just
    // chosen. Any state that is not disabled re-enables the component.
    if ((state==disabledState)||(state==disabledPressedState)) super.setEnabled(false);
    else super.setEnabled(true);
    this.state=state;
    this.repaint();
  }

  public void clearListeners()
  { listeners.removeAllElements();
  }

  public void setEnabled(boolean enabled)
  { if (enabled)
    { if (state==disabledState) state=normalState;
      if (state==disabledPressedState) state=pressedState;
    }
    else
    { if ((state==normalState)||(state==hoverState)) state=disabledState;
      if ((state==pressedState)||(state==pressedHoverState)) state=disabledPressedState;
    }
    super.setEnabled(enabled);
    this.repaint();
  }

  public void addActionListener(ActionListener listener)
  { listeners.addElement(listener);
  }
  
}
