import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Shows one image inside a border that is imageList.padding wide on every side, so a 16x12 image
 * with padding 3 makes a 22x18 frame.
 */
class ThumbnailFrame extends SkinCanvas {
	private Image image;
    private JImageListSCv1 imageList;
	
    public void deselect() {
      // Returning early skips a repaint when the state would not change.
      if (!selected) return;
      selected=false;
      repaint ();
    }	
    
    public void update (Graphics g) {
    	paint (g);
    }
    
    /**
     * The thumbnail is drawn inside a padding border, coloured when selected and background
     * otherwise.
     */
    public void paint (Graphics g) {
        // Offsets stay 0 for a component's own graphics, whose origin is already the frame's
        // corner.
        int offsetX=0, offsetY=0;
        // Drawing on the shared skin graphics needs the list's and button's offsets; other
        // graphics are already local.
        if (g==((SkinButtonGroup) imageList).skin.offscreenGraphics) {
            offsetX=imageList.getBounds ().x+getBounds ().x;
            offsetY=imageList.getBounds ().y+getBounds ().y;
        }
                
        Rectangle rect=getBounds ();
        g.drawImage (image,offsetX+imageList.padding,offsetY+imageList.padding,this); 
        
        // With zero padding the four strips are empty, so selection shows nothing.
        if (imageList.padding>0 && selected) g.setColor (imageList.color); 
        else g.setColor (imageList.getBackground ());
        
        // Each strip is padding thick and the corners are filled twice; with padding 2 on a 20x16
        // frame the top is 20x2 and the left 2x16.
        g.fillRect (offsetX,offsetY,rect.width,imageList.padding); // top
        g.fillRect (offsetX,offsetY,imageList.padding,rect.height); // left
        g.fillRect (offsetX,offsetY+rect.height-imageList.padding,rect.width,imageList.padding); // bottom
        g.fillRect (offsetX+rect.width-imageList.padding,offsetY,imageList.padding,rect.height); // right

        // After painting to a component's own graphics, the frame is also painted into the skin
        // image.
        if (g!=((SkinButtonGroup) imageList).skin.offscreenGraphics) paintToView ();
    }
    
    public void paintToView () {
    	((SkinButtonGroup) imageList).skin.offscreenGraphics.setClip (imageList.getBounds ().x,imageList.getBounds ().y,imageList.getBounds ().width,imageList.getBounds ().height);
    	// This call does not recurse again because g is then the offscreen graphics.
    	paint (((SkinButtonGroup) imageList).skin.offscreenGraphics);
    	((SkinButtonGroup) imageList).skin.offscreenGraphics.setClip (0,0,((SkinButtonGroup) imageList).skin.offscreenImage.getWidth (this),((SkinButtonGroup) imageList).skin.offscreenImage.getHeight (this));
    }
    
    public void select() {
       if (selected) return;
       selected=true;
       repaint ();
    }
    
    ThumbnailFrame (JImageListSCv1 imageList,String text,Image im,Object reference) {
      super (text,reference);
      
      this.imageList=imageList;
      this.image=im;
      // Size is the image plus padding on each side; the image must already report its size here.
      setSize ((2*imageList.padding)+im.getWidth (this),(2*imageList.padding)+im.getHeight (this)); 
      // Setting selected first makes deselect paint the unselected border.
      selected=true; // force deselect
      deselect();
    }
 }
