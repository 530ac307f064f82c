/*
 * A canvas button for skins whose look comes from one strip image cut into four equal-width state
 * frames. currentState selects the frame, which is drawn both on screen and into the owning
 * SkinView's offscreen buffer. load reads the name, image, mode, position, hint component and hint
 * text from a FileParser in that fixed order and sizes the button to one frame. Mouse presses
 * alternate between checked and released states and send PressButton (id 0) or ReleaseButton (id
 * 1) ActionEvents to every listener; in press-and-release mode the mouse release also sends
 * ReleaseButton.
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

class JButtonSCv1 extends Canvas implements MouseListener,Paintable
{

private int currentState;

private String hintText;
private Image stateImages[];
/**
 * These are indices into stateImages. PRESSED and STATE_DOWN_HOVER reuse the CHECKED frame, and
 * PRESSED is the disabled form of a checked button.
 */
public static int NORMAL=0,STATE_HOVER=1,CHECKED=2,DISABLED=3;
/**
 * MODE_PRESS_AND_RELEASE is a mode value, not a state, and shares the number 0 with NORMAL.
 */
public static int PRESSED=4,STATE_DOWN_HOVER=5,MODE_PRESS_AND_RELEASE=0;
JHintSCv1 hintDisplay;
public static int MODE_TOGGLE=1;
private Vector listeners;
SkinView owner;
int mode;

/**
 * Leaves every field unset, so load must run before listeners are added or mouse events arrive.
 */
JButtonSCv1() throws IOException
{
}

/**
 * Builds a button with no owner, so paint draws nothing; any mode text other than pressandrelease,
 * in any case, means toggle.
 */
JButtonSCv1(String name,String mode) throws IOException
{
owner=null;
hintDisplay=null;
currentState=NORMAL;
listeners= new Vector();
setName(name);
stateImages=null;
this.mode=MODE_TOGGLE;
if(mode.toLowerCase().equals("pressandrelease"))this.mode=MODE_PRESS_AND_RELEASE;
}

public void paint(Graphics g)
{
if(owner!=null)
{
// Draws the current frame, then copies it into the owner's offscreen buffer so the buffer matches
// the screen.
g.drawImage(stateImages[currentState],0,0,this);
refresh();
}
}

// the source image holds the up, hover, down and disabled states side by side
private void splitStates(Image source) throws IOException
{
int buffer[],width,height;
width=source.getWidth(this);
height=source.getHeight(this);
// One quarter-width buffer serves all four grabs; a 120 by 30 strip gives four 30 by 30 frames cut
// at x 0, 30, 60 and 90. Integer division drops leftover columns, so a width of 122 also gives
// 30-pixel frames. Each image is waited on before the next grab refills the buffer.
buffer= new int[(width/4)*height];
try
{
MediaTracker tracker=new MediaTracker(this);
PixelGrabber grabber=new PixelGrabber(source, 0, 0, width/4, height, buffer,0, width/4);
grabber.grabPixels();
MemoryImageSource imageSource=new MemoryImageSource(width/4,height,buffer,0,width/4);
stateImages[NORMAL]=createImage(imageSource);
tracker.addImage(stateImages[NORMAL],0);
tracker.waitForID(0);


grabber=new PixelGrabber(source, width/4, 0, width/4, height, buffer,0, width/4);
grabber.grabPixels();
imageSource=new MemoryImageSource(width/4,height,buffer,0,width/4);
stateImages[STATE_HOVER]=createImage(imageSource);
tracker.addImage(stateImages[STATE_HOVER],1);
tracker.waitForID(1);

grabber=new PixelGrabber(source, width/2, 0, width/4, height, buffer,0, width/4);
grabber.grabPixels();
imageSource=new MemoryImageSource(width/4,height,buffer,0,width/4);
stateImages[CHECKED]=createImage(imageSource);
tracker.addImage(stateImages[CHECKED],2);
tracker.waitForID(2);

grabber=new PixelGrabber(source, (width*3)/4, 0, width/4, height, buffer,0, width/4);
grabber.grabPixels();
imageSource=new MemoryImageSource(width/4,height,buffer,0,width/4);
stateImages[DISABLED]=createImage(imageSource);
tracker.addImage(stateImages[DISABLED],3);
tracker.waitForID(3);

stateImages[STATE_DOWN_HOVER]=stateImages[CHECKED];
stateImages[PRESSED]=stateImages[CHECKED];
}catch(InterruptedException e){throw new IOException("Error reading Button component with name "+getName());}
}

public void addListener(ActionListener l)
{
listeners.addElement(l);
}

public void mousePressed(MouseEvent evt)
{
ActionEvent action;
int c,size;
if(!isEnabled())return;
// A press on an unchecked button checks it and sends PressButton; a press on a checked one
// releases it and sends ReleaseButton. A null event, or one outside the bounds, picks the variant
// without hover.
if(currentState!=CHECKED&&(currentState!=STATE_DOWN_HOVER))
{
if(evt!=null&&contains(evt.getX(),evt.getY()))
{
currentState=STATE_DOWN_HOVER;
}
else
{
currentState=CHECKED;
}
action=new ActionEvent(this,0,"PressButton");
}
else
{
if(evt!=null&&contains(evt.getX(),evt.getY()))currentState=STATE_HOVER;
else
{
currentState=NORMAL;
}
action=new ActionEvent(this,1,"ReleaseButton");
}
repaint();
// Listeners are notified after the repaint request, in the order they were added.
for(c=0,size=listeners.size();c<size;c++)((ActionListener)listeners.elementAt(c)).actionPerformed(action);
}

public void mouseReleased(MouseEvent evt)
{
ActionEvent action;
int c;
if(!isEnabled())return;
// Toggle buttons ignore the release; press-and-release buttons return to the up state and send
// ReleaseButton.
if(mode==MODE_PRESS_AND_RELEASE)
{
if(evt!=null&&contains(evt.getX(),evt.getY()))currentState=STATE_HOVER;
else
{
currentState=NORMAL;
}
repaint();
action=new ActionEvent(this,1,"ReleaseButton");
for(c=0;c<listeners.size();c++)((ActionListener)listeners.elementAt(c)).actionPerformed(action);
}
}

public void update(Graphics g)
{
// Paints at once instead of letting the default update clear the background first.
paint(g);
}

public void mouseEntered(MouseEvent evt)
{
Rectangle r;
if(currentState==NORMAL)currentState=STATE_HOVER;
else
{
if(currentState==CHECKED)currentState=STATE_DOWN_HOVER;
}
repaint();
// The hint appears one pixel past the button's bottom-right corner, and only when a hint component
// exists and the text is non-empty.
if(hintDisplay!=null&&!hintText.equals(""))
{
r=getBounds();
hintDisplay.showText(this,r.x+r.width+1,r.y+r.height+1,hintText);
}
}

public void mouseClicked(MouseEvent evt)
{

}

public void mouseExited(MouseEvent evt)
{
if(currentState==STATE_HOVER)currentState=NORMAL;
else
{
if(currentState==STATE_DOWN_HOVER)currentState=CHECKED;
}
repaint();
if(hintDisplay!=null)hintDisplay.hideHint();
}

/**
 * Requires owner to be set; paint calls this only when it is.
 */
public void refresh()
{
owner.offscreenGraphics.drawImage(stateImages[currentState],getBounds().x,getBounds().y,this);
}

/**
 * Tokens come as keyword-then-value pairs in a fixed order: name, image, mode, location, hint
 * component and hint text. The keyword words are read but not checked.
 */
public void load(SkinView s,FileParser r) throws IOException
{

owner=s;
setCursor(new Cursor(Cursor.HAND_CURSOR));
currentState=NORMAL;
 listeners= new Vector();
Image buttonsImage;
r.readWord();
setName(r.readString());
r.readWord();
 buttonsImage=r.readImage(true);
owner.loadedImages++;
stateImages= new Image[6];
splitStates(buttonsImage);
r.readWord();
String mode=r.readWord();
this.mode=MODE_TOGGLE;
if(mode.toLowerCase().equals("pressandrelease"))this.mode=MODE_PRESS_AND_RELEASE;

r.readWord();
Point location=r.readPoint();
// The bounds take the size of one frame, a quarter of the strip's width.
setBounds(location.x,location.y,stateImages[currentState].getWidth(this),stateImages[currentState].getHeight(this));
r.readWord();
// The hint component must already be in the view for findComponent to return it; if it returns
// null, mouseEntered shows no hint.
hintDisplay=(JHintSCv1)s.findComponent("JHintSCv1",r.readString());
r.readWord();
hintText=r.readString();
addMouseListener(this);
// The full strip is released once its frames have been copied.
buttonsImage.flush();
buttonsImage=null;
System.gc();
}

public void setEnabled(boolean value)
{
// Disabling maps the up and hover states to DISABLED and the checked states to PRESSED, so
// re-enabling restores up or checked but not hover.
if(value)
{
if(currentState==DISABLED)currentState=NORMAL;
if(currentState==PRESSED)currentState=CHECKED;
}
else
{
if(currentState==NORMAL||currentState==STATE_HOVER)currentState=DISABLED;
if(currentState==CHECKED||currentState==STATE_DOWN_HOVER)currentState=PRESSED;
}
super.setEnabled(value);
repaint();

}

public void clearListeners()
{
listeners.removeAllElements();
}

public void setState(int value)
{
if(currentState==value)return;
// Sets the state directly: DISABLED and PRESSED also disable the component, and any other value
// enables it, without the state mapping that setEnabled applies.
if(value==DISABLED||value==PRESSED)super.setEnabled(false);
else super.setEnabled(true);
currentState=value;
repaint();
}



}
