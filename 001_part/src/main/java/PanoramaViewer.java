/*
 * Runs an interactive panorama. loadScene() pads the scene image into a texture, builds a
 * per-hotspot mask with an optional ring pattern, and hands both to a PanoramaEngine that renders
 * into pixelBuffer. A MemoryImageSource then pushes that buffer to the canvas. run() calls
 * loadPanorama() and then loops at a fixed frame rate, turning buttons, drags and keys into yaw,
 * pitch and zoom changes, rendering only when something changed. The loop ends when finished is
 * set or shouldAdvance() agrees. The canvas must be laid out before construction, because every
 * buffer is sized from its bounds.
 */
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class PanoramaViewer extends PanoramaPlayer implements KeyListener
{
private boolean zoomInKeyDown=false;
private boolean zoomOutKeyDown=false;
private PanoramaEngine engine;
private MemoryImageSource imageSource;
private int width,height;
private Image frameImage;
private int pixelBuffer[];
/**
 * The requested zoom, clamped by adjustZoom() to the engine's range and passed to each render.
 */
private double zoom;
/**
 * One byte per screen pixel, passed to the engine and read by hitTest(), where 0 means no hotspot.
 */
private byte mask[];
/**
 * Texture-sized hotspot map holding c+1 for hotspot c, with bit 0x80 set on pixels blended with
 * the region colour.
 */
private byte maskRows[][];
/**
 * The ARGB value for each hotspot: the region's RGB with blendAmount in the alpha byte.
 */
private int maskPalette[];
protected boolean cachedFlag;
static int frameRate=30;
/**
 * A value of -1 means no zoom animation is pending.
 */
private double zoomTarget=-1.0;
private double horizontalFov;
private double verticalFov;
private double verticalOffset;
private double headingTarget;
private double pitchTarget;
static double defaultMaxPitch=1.7;
static double defaultMaxYaw=1.7;
static double defaultPanSpeed=0.2;
static double defaultTiltSpeed=0.2;
static double zoomStep=1;
static boolean highQuality=false;

PanoramaViewer(JCanvasSCv1 canvas,Resource scene,Hotspot hotspot)
{
super(canvas,scene,hotspot);
// These are static fields of PanoramaPlayer, so each construction resets them for every player.
PanoramaPlayer.framesPerSecond=frameRate;
PanoramaPlayer.maxYaw=defaultMaxYaw;
PanoramaPlayer.maxPitch=defaultMaxPitch;
PanoramaPlayer.panSpeed=defaultPanSpeed;
PanoramaPlayer.tiltSpeed=defaultTiltSpeed;
maskRows=null;
maskPalette=null;
mask=null;
width=canvas.getBounds().width;
height=canvas.getBounds().height;
pixelBuffer=new int[height*width];
// The screen mask exists only for scenes with hotspots; without it, hitTest() reports 0
// everywhere.
if(super.scene.hotSpots.length!=0)mask= new byte[width*height];

imageSource=new MemoryImageSource(width,height,ColorModel.getRGBdefault(),pixelBuffer,0,width);
// With an animated source, each newPixels() call pushes the re-rendered buffer into frameImage
// without creating a new image.
imageSource.setAnimated(true);
imageSource.setFullBufferUpdates(false);
frameImage=canvas.createImage(imageSource);
MediaTracker tracker=new MediaTracker(canvas);
tracker.addImage(frameImage,0);
// Waits for the first frame; an interruption is ignored.
try{tracker.waitForID(0);}
catch(Exception e)
{
}
}

protected void loadScene() throws IOException
{
try
{
int buffer[];
canvas.setAutoRedraw(false);
canvas.setImage(frameImage,true);
horizontalFov=scene.decoder.roll;
verticalFov=scene.decoder.pitch;
verticalOffset=scene.decoder.heading;
scene.width=scene.decoder.width;
scene.height=scene.decoder.height;


// Scene pixels become angles centred on the image. For fov 360 and width 3600, x=900 gives
// 90-180=-90. For fov 90 and height 900, y=300 gives 30, then 60, then 15; the y axis is flipped
// so that up is positive.
headingTarget=(horizontalFov*initialPoint.x)/(double)scene.width;
pitchTarget=(verticalFov*initialPoint.y)/(double)scene.height;
headingTarget-=horizontalFov/2.0;
pitchTarget=verticalFov-pitchTarget;
pitchTarget-=verticalFov/2.0;
pitchTarget+=verticalOffset;

int textureY=scene.height;
int textureWidth,textureHeight;


// the texture covers the full 360 degrees and is symmetric around the horizon
if(horizontalFov==360.0)textureWidth=scene.width;
else
	textureWidth=(int)((double)(scene.width*360)/horizontalFov); 
	
	// A vertical offset grows the texture so that it is symmetric about the horizon; fov 60 with
	// offset 10 gives (30+10)*2=80 degrees, so 600 rows become 800.
	if(verticalOffset==0.0)textureHeight=scene.height;
	else
	{
		double worldEast;
		// Only the size of the offset matters; an offset of -10 also gives 80 degrees.
		if(verticalOffset>0)worldEast=(verticalFov/2.0+verticalOffset)*2;
		else 	worldEast=(verticalFov/2.0-verticalOffset)*2;
		
		textureHeight=(int)((worldEast*(double)scene.height)/verticalFov);
		
	}
	
	


// A 180 degree scene 1800 pixels wide gives a texture 3600 wide; cells the grab does not fill stay
// 0.
buffer=new int[textureWidth*textureHeight];
// The image is centred horizontally, for example (3600-1800)>>1 gives 900 columns each side. With
// a negative offset the padding rows go above the image, otherwise below.
int offset=(textureWidth-scene.width)>>1;
if(verticalOffset<0)offset+=(textureHeight-scene.height)*textureWidth;

PixelGrabber input=new PixelGrabber(scene.image,0,0,scene.width,scene.height,buffer,offset,textureWidth);
input.grabPixels();

scene.colorTable=new int[textureHeight][textureWidth];
// The flat buffer is split into rows for the engine.
for(int c=0;c<textureHeight;c++)System.arraycopy(buffer,(c*textureWidth),scene.colorTable[c],0,textureWidth);



if(scene.hotSpots.length!=0)
{
maskRows= new byte[textureHeight][textureWidth];
int neighbours[]=new int[8];
maskPalette= new int[scene.hotSpots.length];
Rectangle area;
int bound;
int radius;
int radius2;
int x,y;
int area2;
for(int c=0;c<scene.hotSpots.length;c++)
{
HotSpotRegion region=scene.hotSpots[c];
int alpha=region.blendAmount;
maskPalette[c]=region.color.getRGB()&0x00ffffff;
maskPalette[c]|=alpha<<24;
// The region's rectangle gets the same padding shift as the image, so that hotspots line up with
// the texture.
area=new Rectangle(region.area);
area.x+=(textureWidth-scene.width)>>1;
if(verticalOffset<0)area.y+=textureHeight-scene.height;


int red=region.color.getRed();
int green=region.color.getGreen();
int blue=region.color.getBlue();

// The radius is half the shorter side, scaled by sizePercent: 100x60 at 100% gives 30, and the
// ring width is 30/6.5=4.6, rounded to 5.
bound=((area.height>>1));
if((area.height)>(area.width))bound=(area.width)>>1;
bound=(bound*region.sizePercent)/100;
double band=(bound/6.5);
int ring;
if((band-(int)band)<0.5)ring=(int)band;
else ring=(int)(band)+1;

// squared radii of the ring borders, from the outside in
neighbours[0]=bound*bound;
// With bound 30 and ring 5, the blended bands are radii 25 to 30, 15 to 20, 5 to 10 and the centre
// point.
neighbours[1]=(bound-ring)*(bound-ring);
neighbours[2]=(bound-ring*2)*(bound-ring*2);
neighbours[3]=(bound-ring*3)*(bound-ring*3);
neighbours[4]=(bound-ring*4)*(bound-ring*4);
neighbours[5]=(bound-ring*5)*(bound-ring*5);
neighbours[6]=(bound-ring*6)*(bound-ring*6);
neighbours[7]=0;



// x and y run from about minus half the size upward, so (0,0) falls at the rectangle's centre.
y=-(area.height)>>1;
for(int c2=area.y;c2<(area.y+area.height);c2++)
{
area2=y*y;
x=-(area.width)>>1;
for(int c3=area.x;c3<(area.x+area.width);c3++)
{
// Every pixel of the rectangle is tagged, so a later region overwrites an earlier one where they
// overlap.
maskRows[c2][c3]=(byte)(c+1);
// bit 0x80 marks the pixels that get blended with the region colour
switch(region.blendMode)
{
// Mode 0 blends the whole rectangle, mode 1 only the ring bands; any other mode tags pixels
// without blending.
case 0:maskRows[c2][c3]|=0x80;break;

case 1:radius2=(area2+x*x);
if(
(radius2<=neighbours[0]&&radius2>=neighbours[1])||
(radius2<=neighbours[2]&&radius2>=neighbours[3])||

(radius2<=neighbours[4]&&radius2>=neighbours[5])||
(radius2<=neighbours[6]&&radius2>=neighbours[7]))maskRows[c2][c3]|=0x80;
}
x++;
}
y++;
}
}
}


engine=new PanoramaEngine(horizontalFov,verticalFov,verticalOffset,horizontalFov/2.0,1.0,horizontalFov,pixelBuffer,height,
		width,mask,scene.colorTable,textureHeight,textureWidth,maskRows,maskPalette);
engine.minZoom=scene.minZoom;
engine.maxZoom=scene.maxZoom;
engine.zoom=scene.initialZoom;
zoom=engine.zoom;
// The first frame is pushed and drawn explicitly, because auto-redraw was switched off above.
engine.render(headingTarget,pitchTarget,zoom,autoPlay);

imageSource.newPixels();
canvas.drawImageNow();
buffer=null;
System.gc();
}
catch(Exception e)
{
// Any failure, including an interrupted grab, surfaces as this IOException, and the original cause
// is dropped.
throw new IOException("Error initilizing panorama");
}
}

public void run()
{
int renderMode;
double lastZoom;
int lightIndex;
long startTime;
long renderTime;
long totalTime;
long maxTime;
try
{
loadPanorama();
// The frame budget in milliseconds; 30 frames per second gives 33.
maxTime=1000/framesPerSecond;
lastZoom=-1.0;
long framePeriod;
// Remembers autoPlay at the last render, so that toggling autoPlay forces a redraw.
cachedFlag=autoPlay;
totalTime=0;
while(finished==false)
{
startTime=System.currentTimeMillis();
// While a control is active, index 0 or 1 pans and 2 or 3 tilts; otherwise motion stops unless a
// drag is in progress, which keeps yaw and pitch as they are.
if(hotspotActive)
{
switch(currentIndex)
{
case 0:yaw=-panSpeed;pitch=0;break; 
case 1:yaw=panSpeed;pitch=0;break; 
case 2:yaw=0;pitch=tiltSpeed;break; 
case 3:yaw=0;pitch=-tiltSpeed;break; 
}
}
else
{
if(dragging==false){yaw=0;pitch=0;}
}

// Zooming towards a target ends playback once the zoom reaches it.
if(zoomTarget!=-1.0)
{
// Zooming in lowers the value, so playback ends once it falls to the target.
if(engine.zoom<=zoomTarget)
{
finished=true;
zoomTarget=-1.0;
}
else adjustZoom(true);
}


if(zoomInKeyDown)adjustZoom(true);
else
{
if(zoomOutKeyDown)adjustZoom(false);
}

renderMode=0;
// Rendering is skipped when nothing changed, but the canvas is still redrawn below.
if(engine.needsRedraw()||yaw!=0||pitch!=0||lastZoom!=zoom||cachedFlag!=autoPlay)
{
cachedFlag=autoPlay;
renderMode=engine.render(engine.yaw+yaw,engine.pitch+pitch,zoom,autoPlay);
lastZoom=zoom;
imageSource.newPixels();
}

canvas.drawImageNow();
if(hotspotActive&&scene.bounded)
{
lightIndex=currentIndex;
// When render sets bit 2, the index switches between 0 and 1, reversing the pan, and each switch
// counts a frame.
if((renderMode&2)!=0)
{
if(currentIndex==0)currentIndex=1;
else currentIndex=0;
}
if(currentIndex!=lightIndex)
{
selectButton(currentIndex);
frameCount++;
}
}
else
{
if(hotspotActive&&(scene.bounded==false))
{

// An unbounded pan counts each crossing of headingTarget in either direction.
if((engine.yaw<=headingTarget)&&((engine.yaw+yaw)>headingTarget))
{
frameCount++;
}
else
{
if((engine.yaw>=headingTarget)&&((engine.yaw+yaw)<headingTarget))
{
frameCount++;
}
}
}
}
canvas.setCursor(hitTest(mouseX,mouseY)!=0?new Cursor(Cursor.HAND_CURSOR):new Cursor(Cursor.MOVE_CURSOR));

renderTime=System.currentTimeMillis()-startTime;
// The loop sleeps for the rest of the budget; a 13 ms render in a 33 ms budget sleeps 20 ms.
framePeriod=maxTime-renderTime;
if(framePeriod>0)Thread.sleep(framePeriod);
totalTime+=System.currentTimeMillis()-startTime;
if(shouldAdvance(totalTime))finished=true;
}
release();
// A normal end is reported only when not stopped; an error is reported after release() in every
// case.
if(stopped==false)listener.onPlaybackEnded(this);
}catch(Exception e)
{
release();
listener.onPlaybackError(this);

}
}

/**
 * Drops all buffers and the engine, so no rendering may happen afterwards.
 */
protected void clearButtonStates()
{
pixelBuffer=null;
imageSource=null;
mask=null;
maskRows=null;
maskPalette=null;
frameImage=null;
if(engine!=null)
{
engine.release();
engine=null;
}
System.gc();
}

/**
 * A lower value zooms in: with step 1, zoom 50 becomes 49, and the result is kept within minZoom
 * and maxZoom.
 */
protected void adjustZoom(boolean in)
{
if(in)zoom-=zoomStep;
else zoom+=zoomStep;

if((zoom)>engine.maxZoom)zoom=engine.maxZoom;
else
{
if((zoom)<engine.minZoom)zoom=engine.minZoom;
}
}


protected int hitTest(int x,int y)
{
byte result;
// Coordinates are clamped into the canvas; (-5,400) on a 300-pixel-high canvas becomes (0,299).
if(x<0)x=0;
if(y<0)y=0;
if(x>=canvas.getBounds().width)x=canvas.getBounds().width-1;
if(y>=canvas.getBounds().height)y=canvas.getBounds().height-1;

if(mask!=null)result=mask[y*width+x];
else result=0;
updateHint(result,x,y);
return result;
}

protected void onButtonSelected(int value)
{
// Maps a percentage to a zoom target: with min 10 and max 90, a value of 25 gives 10+25*80/100=30.
zoomTarget=engine.minZoom+((value*(engine.maxZoom-engine.minZoom)/100.0));
}

public void mousePressed(MouseEvent event)
{
super.mousePressed(event);
// Dragging uses mode 1 unless highQuality is set, and a release always returns to mode 2.
if(highQuality)engine.setMode(2);
else engine.setMode(1);
}

public void mouseReleased(MouseEvent event)
{
super.mouseReleased(event);
engine.setMode(2);
}

public void keyTyped(KeyEvent event){}

public void keyReleased(KeyEvent event)
{
// A zooms in and Z zooms out for as long as the key is held.
if(event.getKeyCode()==KeyEvent.VK_A)zoomInKeyDown=false;
if(event.getKeyCode()==KeyEvent.VK_Z)zoomOutKeyDown=false;
}

public void keyPressed(KeyEvent event)
{
super.keyPressed(event);
if(event.getKeyCode()==KeyEvent.VK_A)zoomInKeyDown=true;
if(event.getKeyCode()==KeyEvent.VK_Z)zoomOutKeyDown=true;
}

public void actionPerformed(ActionEvent event)
{

super.actionPerformed(event);

// Buttons 6 and 7 behave like held A and Z keys: PressButton starts zooming and any other command
// stops it.
if(event.getSource()==buttons[6])
{
if(event.getActionCommand().equals("PressButton"))zoomInKeyDown=true;	
else zoomInKeyDown=false;
}

if(event.getSource()==buttons[7])
{
if(event.getActionCommand().equals("PressButton"))zoomOutKeyDown=true;	
else zoomOutKeyDown=false;
}

}

}
