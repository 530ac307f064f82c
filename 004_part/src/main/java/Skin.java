/*
 * Loads a skin description through a ResourceParser and lays its components onto an applet. load
 * resolves skinPath against the code base and reads the skin through a SkinLoader when cacheName
 * is null, or straight from the URL otherwise. It then checks the header, hands the parser to
 * componentFactory, reads the background, and builds components by class name from '#'-prefixed
 * words until "$". Components go onto the applet with JCanvasSCv1 instances first; JViewerSCv1
 * instances stay in the list but are never added. An IOException resets everything, and paintSkin
 * draws the background offscreen and then refreshes the visible components.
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

class Skin {
    /**
     * Read from the skin header and used as the denominator of loadPercent.
     */
    int totalComponents;
    Applet applet;
    boolean loaded;
    Image[] backgroundImages;
    ResourceParser reader;
    Color defaultForeground;
    /**
     * Counts background images that loaded as non-null; only readBackground raises it.
     */
    int loadedImageCount;
    public boolean popupHelp;
    Color backgroundColor;
    Point[] imageOffsets;
    String skinPath;
    String skinName;
    String basePath;
    Image offscreenImage;
    Vector components;
    public ResourceLocator helpUrl = null;
    String cacheName;
    public Point helpWindowSize;
    int skinVersion;
    Font defaultFont;
    int loadPercent;
    ChunkVisitor componentFactory;
    public Image restoreImage;
    Graphics offscreenGraphics;
    Color defaultBackground;

    /**
     * The background goes into offscreenGraphics, and each visible component then refreshes
     * itself.
     */
    void paintSkin(Graphics graphics) {
        drawBackground(offscreenGraphics);
        for (int i = 0; i < components.size(); i++) {
            SkinComponent component = (SkinComponent) components.elementAt(i);
            if (((Component) component).isVisible()) {
                component.refresh();
            }
        }
    }
    
    /**
     * Expects "#background" (case-insensitive), a label and a color, a label and an image count,
     * then a label, an image, a label and an offset point for each image. A negative count raises
     * IOException, and a count of zero leaves both arrays empty.
     */
    public void readBackground() throws IOException {
        try {
            if (!reader.readWord().toLowerCase().equals("#background")) {
                throw new IOException("Error reading Background component");
            } else {
                reader.readWord();
                backgroundColor = reader.readColor();
                reader.readWord();
                int imageCount = reader.readInt();
                if (imageCount < 0) {
                    throw new IOException("Error reading Background component");
                } else {
                    backgroundImages = new Image[imageCount];
                    imageOffsets = new Point[imageCount];
                    for (int i = 0; i < imageCount; i++) {
                        reader.readWord();
                        backgroundImages[i] = reader.readImage(true);
                        if (backgroundImages[i] != null) {
                            loadedImageCount++;
                        }
                        reader.readWord();
                        imageOffsets[i] = reader.readPoint();
                    }
                    return;
                } 
            }
        } catch (IOException e) {
            throw e;
        }
    }
    
    void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColor);
        // The background color fills the whole applet unless there is exactly one image whose size
        // matches the applet bounds; for example, a single 400x300 image on a 400x300 applet skips
        // the fill.
        if (backgroundImages.length != 1) {
            graphics.fillRect(0, 0, applet.getBounds().width, applet.getBounds().height);
        } else {
            if (backgroundImages[0].getWidth(applet) != applet.getBounds().width || backgroundImages[0].getHeight(applet) != applet.getBounds().height) {
                graphics.fillRect(0, 0, applet.getBounds().width, applet.getBounds().height);
            }
        } 
        for (int i = 0; i < backgroundImages.length; i++) {
            graphics.drawImage(backgroundImages[i], imageOffsets[i].x, imageOffsets[i].y, applet);
        }
    }
    
    /**
     * Returns the first component whose name and fully qualified class name both match, or null.
     */
    Component findComponent(String className, String name) {
        for (int i = 0; i < components.size(); i++) {
            Component component = (Component) components.elementAt(i);
            if (component.getName().equals(name) && component.getClass().getName().equals(className)) {
                return component;
            }
        }
        return null;
    }
    
    /**
     * Clears components, strips the applet and restores the colors and font captured in the
     * constructor.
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
    
    public void printSkinInfo() {
        System.out.println("---- Skin Info ---");
        System.out.println(new StringBuffer().append("Skin name: ").append(skinName).toString());
        System.out.println(new StringBuffer().append("Skin version: ").append(skinVersion).toString());
    }
    
    /**
     * "$" ends the component list. Otherwise the first character is dropped and the rest is taken
     * as a class name, instantiated through its no-argument constructor and left to read its own
     * settings. Any failure other than IOException is reported as ClassNotFoundException, so load
     * can skip ahead.
     */
    public boolean loadComponent(String component) throws IOException, ClassNotFoundException {
        if (component.equals("$")) {
            return false;
        }
        SkinComponent sc;
        String className = component.substring(1);
        try {
            sc = (SkinComponent) Class.forName(className).newInstance();
            sc.initialize(this, reader);
            // Close and Minimize buttons are read but not kept
            if (!(className.equals("JButtonSCv1") && (((JButtonSCv1) sc).getName().equals("Close") || ((JButtonSCv1) sc).getName().equals("Minimize")))) {
                components.addElement(sc);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ClassNotFoundException(new StringBuffer().append("Unknown component ").append(className).toString());
        } 
        // With a cacheName set, progress is loadedImageCount over totalComponents capped at 100;
        // for example, 3 of 12 gives 25. When both are 0 the division yields NaN, which casts to
        // 0.
        if (cacheName != null) {
            if (loadedImageCount > totalComponents) {
                loadPercent = 100;
            } else {
                loadPercent = (int) ((double) loadedImageCount / totalComponents * 100);
            }
            applet.repaint();
        }
        return true;
    }
    
    public void load() throws IOException {
        SkinLoader streamer = null;
        InputStream dataStream = null;
        try {
            ResourceLocator skinUrl = new ResourceLocator(applet.getCodeBase(), skinPath);
            // A null cacheName, which includes any path containing ".skz", reads through a
            // SkinLoader and its entries; otherwise the URL stream is parsed with cacheName.
            if (cacheName == null) {
                streamer = new SkinLoader(this, skinUrl.url);
                streamer.load();
                dataStream = streamer.openMainStream();
                reader = new ResourceParser(dataStream, streamer.entries);
            } else {
                dataStream = skinUrl.openStream();
                reader = new ResourceParser(applet, cacheName, dataStream);
            }
            reader.readWord();
            skinVersion = reader.readInt();
            
            // Only versions up to 1 are accepted.
            if (skinVersion > 1) {
                throw new IOException("Skin version not correct");
            }
            reader.readWord();
            skinName = reader.readQuoted();
            String help1 = reader.readWord();
            // A "Description" word is followed by a line count, that many quoted lines, then
            // another word and quoted string; any other word is taken as a label with one quoted
            // value.
            if (help1.equals("Description")) {
                int lines = reader.readInt();
                for (int i = 0; i < lines; i++) {
                    reader.readQuoted();
                }
                reader.readWord();
                reader.readQuoted();
            } else {
                reader.readQuoted();
            }
            String help2 = reader.readWord();
            // The HelpURL string, its label and its point are read and discarded. If the word is
            // not "HelpURL", it has already been consumed and the component count follows
            // directly.
            if (help2.equals("HelpURL")) {
                reader.readQuoted();
                reader.readWord();
                reader.readPoint();
                reader.readWord();
            } 
            totalComponents = reader.readInt();
            reader.readWord();
            componentFactory.visit(reader);
            readBackground();
            boolean cycle = true;
            String tmp = "";

            while (cycle) {
                try {
                    // tmp is non-empty only when recovery found a '#' line, which is then used as
                    // the next token without another read.
                    if (tmp.equals("")) {
                        tmp = reader.readWord();
                    }
                    cycle = loadComponent(tmp);
                    tmp = "";
                } catch (ClassNotFoundException e) {
                    // skip ahead to the next line starting with '#'
                    String line;
                    while (true) {
                        line = reader.readLine();
                        if (line != null) {
                            line = line.trim();
                        }
                        // Recovery stops at end of input, which ends the component loop, or at the
                        // first non-empty trimmed line starting with '#' (character 35).
                        if (line == null) {
                            cycle = false;
                            break;
                        } else if (!line.equals("") && line.charAt(0) == 35) {
                            tmp = line;
                            break;
                        }
                    }
                }
            }

            applet.removeAll();
            // The applet stays hidden while components are added and is shown again once loading
            // succeeds.
            applet.setVisible(false);
        
            // canvases go in first
            for (int i = 0; i < components.size(); i++) {
                Component component = (Component) components.elementAt(i);
                if (component.getClass().getName().equals("JViewerSCv1")) {
                    continue;
                }
                if (component.getClass().getName().equals("JCanvasSCv1")) {
                    applet.add(component);
                }
            }
        
            for (int i = 0; i < components.size(); i++) {
                Component component = (Component) components.elementAt(i);
                if (component.getClass().getName().equals("JViewerSCv1") || component.getClass().getName().equals("JCanvasSCv1")) {
                    continue;
                }
                applet.add(component);
            }
            loaded = true;
            printSkinInfo();
            applet.setVisible(true);
            dataStream.close();
        } catch (IOException e) {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception e2) {
            }
            reset();
            throw e;
        }
        // Failure to load restore.gif is ignored and leaves restoreImage null.
        try {
            restoreImage = ResourceParser.fetchImage(applet, new ResourceLocator(applet.getCodeBase(), "restore.gif"));
        } catch (Exception e) {
        } 
    }
    
    public Skin(Applet applet, ChunkVisitor componentFactory, String cacheName, String skinPath) {
        // The offscreen buffer is sized to the applet bounds at construction time.
        offscreenImage = applet.createImage(applet.getBounds().width, applet.getBounds().height);
        offscreenGraphics = offscreenImage.getGraphics();
        this.cacheName = cacheName;
        this.skinPath = skinPath;
        if (skinPath.toLowerCase().indexOf(".skz") != -1) {
            this.cacheName = null;
        }
        // basePath is the directory part of skinPath, for example "skins/blue/main.skn" gives
        // "skins/blue", or empty when there is no slash.
        if (skinPath.lastIndexOf("/") == -1) {
            basePath = "";
        } else {
            basePath = skinPath.substring(0, skinPath.lastIndexOf("/"));
        }
        this.applet = applet;
        this.componentFactory = componentFactory;
        backgroundImages = null;
        imageOffsets = null;
        defaultBackground = applet.getBackground();
        defaultForeground = applet.getForeground();
        defaultFont = applet.getFont();
        components = new Vector();
        applet.setLayout(null);
        loadPercent = 0;
        loadedImageCount = 0;
        loaded = false;
        helpWindowSize = new Point(800, 600);
        popupHelp = true;
    }
}
