/*
 * Loads a skin description and turns it into AWT components placed on the applet. load reads
 * either a packed archive, through SkinArchiveLoader, or a plain stream. It then checks the
 * header, hands the resources to the Loader, reads the background, and instantiates each #-tagged
 * component by class name until a $ tag or the end of input. SkinArchiveLoader updates totalSteps,
 * loadedImages and progress directly while unpacking. paint and paintBackground draw into the
 * offscreen buffer created in the constructor, and reset undoes a failed load.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class SkinView {
	Applet applet;
    String skinName, skinPath, baseDirectory, archiveName;
    FileParser reader;
    Vector components;
    /**
     * progress is recomputed as loadedImages times 100 over totalSteps.
     */
    int totalSteps, loadedImages, skinVersion, progress;
    Loader resolver;
    Image[] backgroundImages;
    Point[] imagePositions;
    Color backgroundColor;
    public Point helpWindowSize;
    public boolean popupHelp;
    public UrlResource helpUrl = null;
    Color defaultBackground, defaultForeground;
    Font defaultFont;
    /**
     * Set only after a complete load; reset clears it.
     */
    boolean loaded;
    Image offscreenImage;
    Graphics offscreenGraphics;

	/**
	 * Redraws the background into the offscreen buffer, then asks each visible component to
	 * refresh; every entry must be both Paintable and a Component.
	 */
	void paint(Graphics g) {
        paintBackground(offscreenGraphics);
        for (int i = 0; i < components.size(); i++) {
            Paintable p = (Paintable)components.elementAt(i);
            if (((Component)p).isVisible())
                p.refresh();
        }
    }
        
	/**
	 * The fill is skipped only when there is exactly one image matching the applet size, e.g. a
	 * single 640x480 image on a 640x480 applet, since it covers every pixel. readBackground must
	 * have set both arrays.
	 */
	void paintBackground(Graphics g) {
        g.setColor(backgroundColor);
        if (backgroundImages.length != 1 || backgroundImages[0].getWidth(applet) != applet.getBounds().width || backgroundImages[0].getHeight(applet) != applet.getBounds().height)
            g.fillRect(0, 0, applet.getBounds().width, applet.getBounds().height);
        for (int i = 0; i < backgroundImages.length; i++)
            g.drawImage(backgroundImages[i], imagePositions[i].x, imagePositions[i].y, applet);
    }
            
    /**
     * Expects a #background tag in any case, a labelled colour, a labelled image count, then a
     * labelled image and a labelled position for each image. A negative count is rejected, and
     * zero leaves empty arrays so the background is a plain colour fill. Each image that decodes
     * counts toward loadedImages.
     */
    public void readBackground() throws IOException {
        try {
            String tag = reader.readWord().toLowerCase();
            if (!tag.equals("#background"))
                throw new IOException("Error reading Background component");
            tag = reader.readWord();					
            backgroundColor = reader.readColor();	
            tag = reader.readWord();					
            int bitmapCount = reader.readInt();
            if (bitmapCount < 0)						
                throw new IOException("Error reading Background component");
            backgroundImages = new Image[bitmapCount];
            imagePositions = new Point[bitmapCount];
            for (int i = 0; i < bitmapCount; i++) {     
                tag = reader.readWord();				
                backgroundImages[i] = reader.readImage(true);
                if (backgroundImages[i] != null)
                    loadedImages++;
                tag = reader.readWord();				
                imagePositions[i] = reader.readPoint();
            }
        }
        catch (IOException e) {
            throw e;
        }
    }

    /**
     * Matches on both the component name and the fully qualified class name; the first match wins,
     * and null means none was found.
     */
    Component findComponent(String className, String label) {
        for (int i = 0; i < components.size(); i++) {
            Component component = (Component)components.elementAt(i);
            if (component.getName().equals(label) && component.getClass().getName().equals(className))
                return component;
        }
        return null;
    }
    
    public void printSkinInfo() {
        System.out.println("---- Skin Info ---");
        System.out.println("Skin name: "+skinName);
        System.out.println("Skin version: "+skinVersion);
    }

    /**
     * Clears every component and restores the applet colours and font captured by the constructor,
     * so a later load starts from an empty applet.
     */
    public void reset() {
        components.removeAllElements();
        applet.removeAll();
        applet.setBackground(defaultBackground);
        applet.setForeground(defaultForeground);
        applet.setFont(defaultFont);
        loaded = false;
        System.gc();
    }

    /**
     * A $ tag ends the component list and returns false. Otherwise the leading character is
     * dropped and the rest is used as a class name, e.g. #Foo loads class Foo, which needs an
     * accessible no-argument constructor. The new instance then reads its own data from the shared
     * reader.
     */
    public boolean loadComponent(String tag) throws IOException, ClassNotFoundException {
        if (tag.equals("$"))
            return false;
        String className = tag.substring(1);
        try {
            Paintable component = (Paintable)Class.forName(className).newInstance();
            component.load(this, reader);
            // JButtonSCv1 components named Close or Minimize are still loaded, so their data is
            // consumed, but they are not kept in components.
            if (!className.equals("JButtonSCv1") || (!((JButtonSCv1)component).getName().equals("Close") && !((JButtonSCv1)component).getName().equals("Minimize")))
                components.addElement(component);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            // Any failure other than an IOException, such as a failed cast or construction,
            // becomes a ClassNotFoundException so that load can skip the component.
            throw new ClassNotFoundException ("Unknown component "+className);
        }
        // Progress is recomputed here only on the plain-stream path; on the archive path it is
        // updated while unpacking.
        if (archiveName != null) {
            progress = (int)(((double)loadedImages/totalSteps)*100);
            applet.repaint();
        }
        return true;
    }
    
    /**
     * The reader is consumed strictly in order: version, name, description, optional help block,
     * step count, Loader data, background, then components.
     */
    public void load() throws IOException {
        InputStream is = null;
        boolean endReached = false, b = true;
        String tag = "";
        try {
            UrlResource skinLocator = new UrlResource(applet.getCodeBase(), skinPath);
            // A null archiveName, forced by the constructor for .skz paths, unpacks the whole
            // archive first and parses its main entry with the unpacked entries passed to the
            // reader.
            if (archiveName == null) {  
                SkinArchiveLoader archive = new SkinArchiveLoader (this, skinLocator.url);
                archive.load();
                is = archive.getMainStream();
                reader = new FileParser (is, archive.images);
            }
            else {
                is = skinLocator.openStream();
                reader = new FileParser (applet, archiveName, is);
            }
            tag = reader.readWord();
            skinVersion = reader.readInt();
            // Versions above 1 are rejected before anything else is read.
            if (skinVersion > 1)
                throw new IOException ("Skin version not correct");
            tag = reader.readWord();
            skinName = reader.readString();
            tag = reader.readWord();
                                            				
            // The description is either a counted block of lines followed by a labelled string, or
            // a single string right after the label.
            if (tag.equals("Description")) {										
                int lines = reader.readInt();									
                for (int i = 0; i < lines; i++)									
                    reader.readString();					
                tag = reader.readWord();										
                reader.readString();
            }				
            else {									
                String description = reader.readString();							
            }	
                                                           
            tag = reader.readWord();												
            // With or without the help block, exactly one word comes before the step count read
            // next.
            if (tag.equals("HelpURL")) {                                        
                String helpURL = reader.readString();      
                tag = reader.readWord();										
                Point helpPageSize = reader.readPoint();                        
                tag = reader.readWord();										
            }                                                                   
                                                                
            // totalSteps is taken from the stream here, replacing any value set while unpacking an
            // archive.
            totalSteps = reader.readInt();                                   
            tag = reader.readWord();                                            
            resolver.load(reader);
            readBackground();          
            String lastComp = "";
            // lastComp holds a tag found while skipping an unknown component, and is used instead
            // of reading a fresh word.
            while (b) {
                try {
                    if (lastComp.equals(""))
                        tag = reader.readWord();
                    else 
                        tag = lastComp;
                    b = loadComponent(tag);
                    lastComp = "";
                }
                catch (ClassNotFoundException e) {
                    // skip lines until the next component tag
                    endReached = false;							
                    // The whole trimmed line starting with # becomes the next tag, and running out
                    // of lines ends the loop.
                    do {
                        tag = reader.readLine();
                        if (tag != null)
                            tag = tag.trim();
                        if (tag == null) {
                            b = false;
                            endReached = true;
                            break;
                        }
                    }
                    while (tag.equals("") || tag.charAt(0) != '#');
                    if (!endReached)
                        lastComp = tag;
                }
            }
                                                    				
            // The applet stays hidden while children are added. Every component except JViewerSCv1
            // instances is attached; those stay only in components.
            applet.removeAll();
            applet.setVisible(false);
            for (int i = 0; i <  components.size(); i++) {
                Component c = (Component)components.elementAt(i);
                if (!c.getClass().getName().equals("JViewerSCv1"))
                    applet.add(c);
            }
            loaded = true;
            printSkinInfo();
            applet.setVisible(true);
            is.close();
        }
        catch (IOException e) {
            // An IOException closes the stream, resets the view and is rethrown, so no partial
            // skin is left on the applet.
            try {
                if (is != null)
                    is.close();
            }
            catch (Exception brror) {}
            reset();
            throw e;
        }
    }

    /**
     * The applet must already be displayable, because createImage returns null otherwise.
     */
    public SkinView (Applet a, Loader l, String archiveName, String skinPath) {	
        offscreenImage = a.createImage(a.getBounds().width, a.getBounds().height);
        offscreenGraphics = offscreenImage.getGraphics();
        this.archiveName = archiveName;		
        this.skinPath = skinPath;
        // Any path containing .skz, in any case, is treated as an archive by clearing archiveName.
        if (skinPath.toLowerCase().indexOf(".skz") != -1)    
            this.archiveName = null;
        // Everything before the last slash becomes the base directory: skins/blue/main.skz gives
        // skins/blue, and a bare file name gives an empty string.
        if (skinPath.lastIndexOf("/") == -1)
            baseDirectory = "";
        else
            baseDirectory = skinPath.substring(0, skinPath.lastIndexOf("/"));
        applet = a;
        resolver = l;
        backgroundImages = null;
        imagePositions = null;
        // The defaults are captured here so that reset can restore them.
        defaultBackground = applet.getBackground();		
        defaultForeground = applet.getForeground();		
        defaultFont = applet.getFont();		
        components = new Vector();		
        // A null layout means each component's own bounds decide where it is placed.
        applet.setLayout(null);					
        progress = 0;
        loadedImages = 0;
        loaded = false;	
        helpWindowSize = new Point(800, 600);  
        popupHelp = true;		
    }

}
