/*
 * Shows one image over the background colour, either at the top-left corner or centred, and draws
 * a label near the lower right corner when the label is not empty. load must run before setImage
 * or paint, because it reads the name, bounds, colours and font, and it creates imageBounds and
 * the empty label that both methods use. setImage records the image size in imageBounds. paint
 * fills the four strips around that rectangle and, when autoRedraw is set, draws the image through
 * the component's own Graphics rather than g.
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;

class JCanvasSCv1 extends Canvas implements Paintable
{

private String label;
private int labelAlign;
public Rectangle imageBounds;
public boolean autoRedraw;
private SkinView owner;
private Image image;

JCanvasSCv1(){}

public synchronized void setImage(Image image,boolean center)
{
this.image=image;
if(image!=null)
{
imageBounds.width=image.getWidth(this);
imageBounds.height=image.getHeight(this);
if(center)centerImage();
else
{
imageBounds.x=0;
imageBounds.y=0;
}
}
if(autoRedraw)repaint();
}

public void paint(Graphics g)
{
Rectangle r;
r=getBounds();
g.setColor(getBackground());
if(image==null)g.fillRect(0,0,r.width,r.height);
else
{
g.fillRect(0,0,imageBounds.x,getBounds().height);
g.fillRect(0,0,getBounds().width,imageBounds.y);
g.fillRect(imageBounds.x+imageBounds.width,0,r.width,r.height);
g.fillRect(0,imageBounds.y+imageBounds.height,r.width,r.height);
if(autoRedraw)drawImageNow();
}

if(!label.equals(""))
{
g.setColor(getForeground());
int x=0,y=0;
if(labelAlign==0)
{
x=getBounds().width-g.getFontMetrics().stringWidth(label)-5;
y=getBounds().height-g.getFontMetrics().getMaxDescent()-g.getFontMetrics().getLeading()-5;
}
g.drawString(label,x,y);
g.setColor(getBackground());
}
}


private void centerImage()
{
if(image!=null)
{
// A 100-pixel-wide canvas and a 60-pixel-wide image give x=20; an image wider than the canvas gets
// a negative offset and is cropped evenly on both sides.
imageBounds.x=(getBounds().width-imageBounds.width)/2;
imageBounds.y=(getBounds().height-imageBounds.height)/2;
}
}

public synchronized void drawImageNow()
{
if(image!=null)
{
Graphics g=getGraphics();
g.drawImage(image,imageBounds.x,imageBounds.y,this);
g.dispose();
}
}

public void load(SkinView s,FileParser r) throws IOException
{

autoRedraw=false;
owner=s;
r.readWord();
setName(r.readString());
r.readWord();
setBounds(r.readRectangle());
r.readWord();
setBackground(r.readColor());
r.readWord();
setForeground(r.readColor());
r.readWord();
setFont(r.readFont());
imageBounds= new Rectangle();
label="";
}

public void update(Graphics g)
{
paint(g);
}

public void refresh(){}

}
