/*
 * Loads a packed splash archive from a URL, checks it and builds splash components from a script
 * inside it. loadFromUrl reads the whole stream into one array; verifyPackage checks an XOR
 * checksum and tail markers and unpacks named entries into resources, decoding images and keeping
 * other files as raw bytes; parseSplashScript reads splash.ski for origin, background and an
 * optional progress strip before creating components. The applet then draws with paintBackground
 * and paintProgress, and dispose removes the components and drops resources.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

class SplashScreenLoader {

  /**
   * Maps a byte to 0..255, so 0xFF gives 255 instead of -1.
   */
  protected int unsignedByte (byte b) {
     return b & 0xff;
  }
    
  /**
   * Builds a 32-bit little-endian value from four bytes at index; bytes 0x10, 0, 0, 0 give 16.
   */
  protected int readIntLE (byte[] buffer,int index) {
	 int retVal;
	 retVal=unsignedByte (buffer[index+3]); retVal=retVal*256+unsignedByte (buffer[index+2]); retVal=retVal*256+unsignedByte (buffer[index+1]); retVal=retVal*256+unsignedByte (buffer[index]);
	 return retVal;
  }

  /**
   * Decodes with the platform default charset.
   */
  protected String readString (byte[] buffer,int index,int size) {
      return new String (buffer,index,size);
  }

  private Applet applet;
  private Hashtable resources;
  private Vector components;
  public SplashScreenLoader (Applet applet) {
      this.applet = applet;
    this.resources=new Hashtable ();
    this.components=new Vector ();
    currentFrame=0;
  }

  /**
   * Reads the archive backwards from its end: a 16-byte checksum, before it the tail marker, a
   * 4-byte length and a pack name that must match, then the 4-byte length of the entry block.
   * Entries follow a type byte that must be 0, each a length-prefixed name and a length-prefixed
   * data block. Any mismatch returns false.
   */
  protected boolean verifyPackage (byte[] buffer) {
      int i;
    
      // get checksum
      int size=buffer.length;
      byte[] checksum=new byte[16];
      int maxSize=size-checksum.length;
        int index=0;
	  // XORs every byte before the checksum into 16 slots in turn; byte 0 goes to slot 0 and byte
	  // 17 to slot 1.
	  for (i=0;i<maxSize;i++) {
		  checksum[index]^=buffer[i];
		  index=(index+1)%16;
	  }
      
      // verify checksum
      for (i=0,index=maxSize;i<checksum.length;i++,index++) {    
          if (checksum[i]!=buffer[index]) return false;
      }  
      
      // skip header
      int pos=maxSize;
      String header="3DVISTA PACKED OBJECT TAIL";
      int headerLen=header.length ();
      pos-=headerLen;
      if (header.compareTo (readString (buffer,pos,headerLen)) != 0) return false;
      
      // The 4-byte length sits just before the tail marker, and the name it measures sits before
      // that.
      pos-=4;      
      int len=readIntLE (buffer,pos);
      pos-=len;
      if (!readString (buffer,pos,len).equals ("Splash pack")) return false;                
         
      // read data
      pos-=4;
      // lastPos marks the end of the entry block; the stored length counts back to its start.
      int lastPos=pos;
      pos-=readIntLE (buffer,pos);
	  int type=unsignedByte (buffer[pos]);
	  if (type!=0) return false;
           
      for (pos+=1;pos<lastPos;) {
         len=readIntLE (buffer,pos); pos+=4;
         String name=readString (buffer,pos,len).substring (0);
         pos+=len;

         // Keeps only what follows the last backslash, so a stored dir\logo.gif becomes logo.gif.
         int slash=name.lastIndexOf ('\\');
         if (slash>=0) name=name.substring (slash+1);
         
         len=readIntLE (buffer,pos) ; pos+=4;
         byte[] data=new byte[len];
         System.arraycopy (buffer,pos,data,0,len);
         pos+=len;
         
         // Names containing .jpg, .gif or .jpeg in any case are decoded to images and waited for;
         // everything else, splash.ski included, stays as raw bytes.
         if (name.toLowerCase ().indexOf (".jpg")!=-1 || name.toLowerCase ().indexOf (".gif")!=-1 || name.toLowerCase ().indexOf (".jpeg")!=-1) {
	    	 MediaTracker tracker=new MediaTracker (this.applet);
	    	 Image im=Toolkit.getDefaultToolkit ().createImage (data);
	    	 tracker.addImage (im,0);
	    	 try {
	    		 tracker.waitForID (0);
	    	 } catch (Exception ex) {
          return false;
         }         
         resources.put (name,im);
      } else resources.put (name,data);    
      }

      return true;
  }

  /**
   * Fills the whole applet area with the background color read from the script.
   */
  public void paintBackground (Graphics g) {
      g.setColor (background);
      g.fillRect (0,0,applet.getBounds ().width,applet.getBounds ().height);
  }

  private Color background;
  private Point hotspotSize;
  private Image splashImage;
  private JImageSCv1 progressComponent;
  /**
   * Strip frame last drawn; it only grows, so the progress display never steps back.
   */
  private int currentFrame;

  /**
   * Script class names carry a one-character prefix that is stripped, and "$" ends the script.
   * Only JImageSCv1 and JLabelSCv1 are built, by reflection, and an image named Progress becomes
   * the progress area. IOException propagates; other failures become ClassNotFoundException so the
   * script loop can skip ahead.
   */
  protected boolean createComponent (String className,ResourceParser parser) throws IOException, ClassNotFoundException {
      if (className.equals ("$")) return false; // end of script
      
      className=className.substring (1);

      if (!className.equals ("JImageSCv1") && !className.equals ("JLabelSCv1")) throw new ClassNotFoundException ("Unknown component "+className);
      else try {
         SkinComponent component=(SkinComponent) Class.forName (className).newInstance ();
         component.initialize (null,parser);
         components.addElement (component);
         if (className.equals ("JImageSCv1") && ((JImageSCv1) component).getName ().equals ("Progress"))
            progressComponent=(JImageSCv1) component;
   } catch (IOException ex) {
         throw ex;
   } catch (Exception ex) {
         throw new ClassNotFoundException ("Unknown component "+className);
   }
   return true;
  }
  
  private Point origin;
  /**
   * Reads origin and background, and if the next integer is 1 the strip frame size and the strip
   * image name, which must already be in resources. Then creates components until the end marker
   * or end of input.
   */
  protected boolean parseSplashScript () {
      if (!resources.containsKey ("splash.ski")) return false;
      try {
	      ByteArrayInputStream stream=new ByteArrayInputStream ((byte[]) resources.get ("splash.ski"));
	      ResourceParser parser=new ResourceParser (stream,resources);
	      parser.readWord (); // skip property
	      origin=parser.readPoint ();
	      parser.readWord (); // skip property
	      background=parser.readColor ();
	      parser.readWord (); // skip property
	      if (parser.readInt ()==1) {
	          parser.readWord (); // skip property
	          hotspotSize=parser.readPoint ();
	         parser.readWord (); // skip property
	         String name=parser.readQuoted ();
	         if (!resources.containsKey (name)) {
	             return false;
	         } else splashImage = (Image)resources.get (name);         
	      }
	      
         
	      boolean success=true;
	      String className="";
         loop:
	      while (success) {
	         try {
	             if (className.equals ("")) className=parser.readWord ();
	             success=createComponent (className,parser);
	             className="";
	          } catch (ClassNotFoundException ex) {
	              for (;;) {
                 String word=parser.readLine ();
                 if (word!=null) word=word.trim ();
                 if (word==null) {
                     success=false;
                     break loop;
                 }
                 if (!word.equals ("") && word.charAt(0)=='#') {
                     className=word;
                     break;
                 }
	            }
	         }
	      }
	      // align components
	      Rectangle bounds=applet.getBounds ();
	      // Shifts every component by half the difference between applet size and origin; width
	      // 600 with origin.x 400 moves each one 100 right.
	      int xAlign=(bounds.width-origin.x)/2;
	      int yAlign=(bounds.height-origin.y)/2;
	      for (int i=0;i<components.size ();i++) {
	          Component component=(Component) components.elementAt (i);
	          Point p=component.getLocation ();
	          p.x+=xAlign;
	          p.y+=yAlign;
	          component.setLocation (p.x,p.y);
	          // Only labels become applet children; image components are drawn by paintComponents.
	          if (component.getClass ().getName ().equals ("JLabelSCv1")) applet.add (component);
	      }
	  } catch (Exception ex) {
	      return false;
	  }
      return true;
  }
  
  /**
   * Paints every component except the progress one at its own location, then draws frame
   * currentFrame of the strip, hotspotSize.x wide, into the progress component's bounds.
   */
  public void paintComponents (Graphics g) {
	    for (int i=0;i<components.size ();i++) {
	        Component component=(Component) components.elementAt (i);
	        if (progressComponent!=component) {
	            Point p=component.getLocation ();
	            g.translate (p.x,p.y);
	            component.paint (g);
	            g.translate (-p.x,-p.y);  
	         }
	    }
	  
	    if (progressComponent!=null && splashImage!=null)     
	        g.drawImage (splashImage,progressComponent.getBounds ().x,progressComponent.getBounds ().y,progressComponent.getBounds ().x+progressComponent.getBounds ().width,progressComponent.getBounds ().y+progressComponent.getBounds ().height,
		       hotspotSize.x*currentFrame,0,hotspotSize.x*(currentFrame+1),hotspotSize.y,applet); 
    }
  
  public void dispose () {
      int i;
      for (i=0;i<components.size () ;i++)
          applet.remove ((Component) components.elementAt (i));     
      components=null;
      resources=null;
      splashImage=null;
	  System.gc ();
  }

  /**
   * Maps percent to a strip frame: a 1000-wide strip with 100-wide frames has 10 frames, so 45%
   * gives frame 4 and 100% is capped at 9. Frames up to that are painted one at a time about 100
   * ms apart by busy-waiting on the calling thread.
   */
  public void paintProgress (int percent,Graphics g) {
      if (progressComponent!=null && splashImage!=null) {
          
          int maxFrame=splashImage.getWidth (applet)/hotspotSize.x;
          int frame=maxFrame*percent/100;
          if (frame>maxFrame-1) frame=maxFrame-1;
          // flick frames
          while (currentFrame<frame) {
              paintComponents (g);
              currentFrame++;
              long t=System.currentTimeMillis ()+100;
              while (t>System.currentTimeMillis ()); // ease drawing
	        }
	     
	        paintComponents (g);
      }
  }

  /**
   * Reads the stream in chunks of up to 4096 bytes until read returns 0 or less, joins them into
   * one array and runs verifyPackage, then parseSplashScript. Returns false on an open or read
   * failure, a bad package or a script that fails to parse.
   */
  public boolean loadFromUrl (URL url) {
    int chunkSize = 4096; 
    Vector data = new Vector ();
	int fileSize = 0;
    InputStream in;
    boolean first = true;
    try {
      in = url.openStream ();
    } catch (IOException ex) { 
	    return false;
    }
	
    while (first) {
      byte[] buffer = new byte[chunkSize];
      int cursor = 0;
      int bytesRead;
      try {
            bytesRead = in.read (buffer);    
      } catch (IOException ex) {
              try {
               if (in!=null) in.close ();
          } catch (Exception e2) {}
    	    return false;
      }
      if (bytesRead <= 0) {
        first = false;
      } else {
        // Short reads are trimmed so the chunk lengths add up to fileSize when copied.
        if (bytesRead < chunkSize) { // set buffer size to the read bytes
         byte[] tempBuffer = new byte[bytesRead];
         System.arraycopy (buffer, 0, tempBuffer, 0, bytesRead);
         buffer = tempBuffer;
        }
        data.add(buffer);
        fileSize += bytesRead;
      }
    }
    try {
      in.close ();
    } catch (IOException ex) {}
    byte[] buffer=new byte[fileSize];
	
    int cursor=0;
	for (int i=0;i<data.size ();i++) {
		byte[] chunk=(byte[]) data.elementAt (i);
		System.arraycopy (chunk,0,buffer,cursor,chunk.length);
		cursor+=chunk.length;
	}

	if (!verifyPackage (buffer)) {
	    return false;
	}
	
	
	// The joined array is not needed once entries are copied into resources.
	buffer=null;
	data=null;
	System.gc ();
   
	if (!parseSplashScript ()) return false;

    return true;
  }
}
