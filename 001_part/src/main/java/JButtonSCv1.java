/*
 * Implements an image button drawn on a Canvas with six visual states. The up, hover, down and
 * disabled images are cut from one strip, and the two combined states reuse the down image.
 * readFrom() loads the button from configuration and registers it as its own mouse listener. Mouse
 * presses and releases change currentState, request a repaint and send "PressButton" or
 * "ReleaseButton" ActionEvents to the registered listeners. In toggle mode each press alternates
 * between down and up; in press-and-release mode the release brings the button back up. Painting
 * also copies the current image into the owner's buffer graphics.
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

class JButtonSCv1 extends Canvas implements MouseListener,ObjectReader
{

/**
 * One of the STATE_ values; it doubles as the index into stateImages, so those values must stay 0
 * to 5.
 */
private int currentState;

private String hintText;
private Image stateImages[];
public static int STATE_UP=0,STATE_HOVER=1,STATE_DOWN=2,STATE_DISABLED=3;
public static int STATE_DISABLED_DOWN=4,STATE_DOWN_HOVER=5,MODE_PRESS_AND_RELEASE=0;
JHintSCv1 hintDisplay;
public static int MODE_TOGGLE=1;
private Vector listeners;
Skin owner;
int mode;

JButtonSCv1() throws IOException
{
}

/**
 * Leaves owner and stateImages null, so paint() draws nothing until readFrom() supplies both.
 */
JButtonSCv1(String name,String mode) throws IOException
{
owner=null;
hintDisplay=null;
currentState=STATE_UP;
listeners= new Vector();
setName(name);
stateImages=null;
this.mode=MODE_TOGGLE;
// Only "pressandrelease", in any letter case, selects press-and-release; every other string,
// including an empty one, gives toggle mode.
if(mode.toLowerCase().equals("pressandrelease"))this.mode=MODE_PRESS_AND_RELEASE;
}

public void paint(Graphics g)
{
if(owner!=null)
{
// After drawing on screen, release() mirrors the same image into the skin's buffer at the button's
// position.
g.drawImage(stateImages[currentState],0,0,this);
release();
}
}

// the source image holds the up, hover, down and disabled states side by side
private void splitStates(Image source) throws IOException
{
// Each state is a quarter of the strip; a 200x40 strip yields four 50x40 images cut at x 0, 50,
// 100 and 150.
int buffer[],width,height;
width=source.getWidth(this);
height=source.getHeight(this);
// One buffer is reused for all four cuts, and each image is loaded through the tracker before the
// next grab overwrites the buffer.
buffer= new int[(width/4)*height];
try
{
MediaTracker tracker=new MediaTracker(this);
PixelGrabber grabber=new PixelGrabber(source, 0, 0, width/4, height, buffer,0, width/4);
grabber.grabPixels();
MemoryImageSource imageSource=new MemoryImageSource(width/4,height,buffer,0,width/4);
stateImages[STATE_UP]=createImage(imageSource);
tracker.addImage(stateImages[STATE_UP],0);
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
stateImages[STATE_DOWN]=createImage(imageSource);
tracker.addImage(stateImages[STATE_DOWN],2);
tracker.waitForID(2);

grabber=new PixelGrabber(source, (width*3)/4, 0, width/4, height, buffer,0, width/4);
grabber.grabPixels();
imageSource=new MemoryImageSource(width/4,height,buffer,0,width/4);
stateImages[STATE_DISABLED]=createImage(imageSource);
tracker.addImage(stateImages[STATE_DISABLED],3);
tracker.waitForID(3);

// The combined states have no artwork of their own and share the down image.
stateImages[STATE_DOWN_HOVER]=stateImages[STATE_DOWN];
stateImages[STATE_DISABLED_DOWN]=stateImages[STATE_DOWN];
}catch(InterruptedException e){throw new IOException("Error reading Button component with name "+getName());}
}

public void addListener(ActionListener l)
{
listeners.addElement(l);
}

/**
 * A press from an up or hover state goes down and sends PressButton (id 0). A press while already
 * down goes back up and sends ReleaseButton (id 1), which is how toggle mode alternates.
 */
public void mousePressed(MouseEvent evt)
{
ActionEvent action;
int c,size;
if(!isEnabled())return;
if(currentState!=STATE_DOWN&&(currentState!=STATE_DOWN_HOVER))
{
// A null event counts as the pointer being outside, so a press made from code lands in the plain
// down or up state.
if(evt!=null&&contains(evt.getX(),evt.getY()))
{
currentState=STATE_DOWN_HOVER;
}
else
{
currentState=STATE_DOWN;
}
action=new ActionEvent(this,0,"PressButton");
}
else
{
if(evt!=null&&contains(evt.getX(),evt.getY()))currentState=STATE_HOVER;
else
{
currentState=STATE_UP;
}
action=new ActionEvent(this,1,"ReleaseButton");
}
repaint();
// Listeners are called on the calling thread after the repaint has only been requested, so they
// see the new state value before it is drawn.
for(c=0,size=listeners.size();c<size;c++)((ActionListener)listeners.elementAt(c)).actionPerformed(action);
}

public void mouseReleased(MouseEvent evt)
{
ActionEvent action;
int c;
if(!isEnabled())return;
// In toggle mode a release does nothing, and the button stays down until the next press.
if(mode==MODE_PRESS_AND_RELEASE)
{
if(evt!=null&&contains(evt.getX(),evt.getY()))currentState=STATE_HOVER;
else
{
currentState=STATE_UP;
}
repaint();
action=new ActionEvent(this,1,"ReleaseButton");
for(c=0;c<listeners.size();c++)((ActionListener)listeners.elementAt(c)).actionPerformed(action);
}
}

public void update(Graphics g)
{
paint(g);
}

public void mouseEntered(MouseEvent evt)
{
Rectangle r;
// Only the up and down states gain their hover variants; disabled states are left as they are.
if(currentState==STATE_UP)currentState=STATE_HOVER;
else
{
if(currentState==STATE_DOWN)currentState=STATE_DOWN_HOVER;
}
repaint();
if(hintDisplay!=null&&!hintText.equals(""))
{
r=getBounds();
// The hint is placed one pixel beyond the button's bottom-right corner, in the parent's
// coordinates.
hintDisplay.showHint(this,r.x+r.width+1,r.y+r.height+1,hintText);
}
}

public void mouseClicked(MouseEvent evt)
{

}

public void mouseExited(MouseEvent evt)
{
if(currentState==STATE_HOVER)currentState=STATE_UP;
else
{
if(currentState==STATE_DOWN_HOVER)currentState=STATE_DOWN;
}
repaint();
if(hintDisplay!=null)hintDisplay.hideHint();
}

public void release()
{
// Requires owner, so this may only run after readFrom(); it draws at the button's location in the
// back buffer.
owner.bufferGraphics.drawImage(stateImages[currentState],getBounds().x,getBounds().y,this);
}

/**
 * Reads, in fixed order, the name, image strip, mode, location, hint component name and hint text,
 * each after a discarded keyword.
 */
public void readFrom(Skin s,ConfigReader r) throws IOException
{

owner=s;
setCursor(new Cursor(Cursor.HAND_CURSOR));
currentState=STATE_UP;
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
// Only the position comes from configuration; the size is that of one state image, which is a
// quarter of the strip width.
setBounds(location.x,location.y,stateImages[currentState].getWidth(this),stateImages[currentState].getHeight(this));
r.readWord();
// The hint is looked up by name in the skin; if the result is null, hints stay off because
// mouseEntered() checks for it.
hintDisplay=(JHintSCv1)s.findComponent("JHintSCv1",r.readString());
r.readWord();
hintText=r.readString();
addMouseListener(this);
// The strip is flushed because only the four cut images are kept.
buttonsImage.flush();
buttonsImage=null;
System.gc();
}

/**
 * Each state maps to its disabled counterpart and back, keeping down as down; a hover state
 * disabled and then enabled returns as UP.
 */
public void setEnabled(boolean value)
{
if(value)
{
if(currentState==STATE_DISABLED)currentState=STATE_UP;
if(currentState==STATE_DISABLED_DOWN)currentState=STATE_DOWN;
}
else
{
if(currentState==STATE_UP||currentState==STATE_HOVER)currentState=STATE_DISABLED;
if(currentState==STATE_DOWN||currentState==STATE_DOWN_HOVER)currentState=STATE_DISABLED_DOWN;
}
super.setEnabled(value);
repaint();

}

public void removeListeners()
{
listeners.removeAllElements();
}

/**
 * Sets the state directly and no listener events are sent. Disabled states disable the component
 * and all other states enable it, bypassing the mapping in setEnabled().
 */
public void setState(int value)
{
if(currentState==value)return;
if(value==STATE_DISABLED||value==STATE_DISABLED_DOWN)super.setEnabled(false);
else super.setEnabled(true);
currentState=value;
repaint();
}



}
