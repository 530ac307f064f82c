/*
 * Runs as an applet that reads its settings from page parameters, loads a skin and a media file on
 * a background thread, and then shows the chosen starting panorama. init() must run first: it
 * checks the required parameters, copies optional tuning values into static defaults of the
 * renderer and viewer classes, and builds the skin, the media controller, the script controller
 * and a player class found by reflection from the mark code. start() and stop() create and join
 * the loading thread. paint() draws an error message, the loaded skin or a loading overlay,
 * depending on the shared failed flag and on whether the skin is ready. Any failure sets failed,
 * which stops the thread from starting and makes paint show errorMessage.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.im.InputContext;
import java.io.IOException;
import java.util.StringTokenizer;

public class StudioViewer extends java.applet.Applet implements Runnable, StreamLoadable{
    /**
     * Set with version in the static initializer and printed by printAppInfo at the start of init.
     */
    static String appName;
    /**
     * Created in init around the media controller, and stays null if init returns early on a bad
     * parameter.
     */
    public PanoramaController javascript;
    MediaController media;
    Skin skin;
    String skinImagesUrl;
    String skinUrl;
    String mediaUrl;
    String mediaFileUrl;
    Thread thread;
    /**
     * Positive number from the MarkCode parameter, which also forms the name of the player class
     * loaded in init.
     */
    int markCode;
    /**
     * Null until init creates it by reflection, and paint draws its overlay only while the skin is
     * not ready.
     */
    ImageLoader player;
    /**
     * Zero-based index passed to media.selectResource once both loads succeed.
     */
    int initialPanorama;
    String errorMessage;
    /**
     * Once true, start() never launches the loader and paint() shows errorMessage instead of the
     * skin.
     */
    boolean failed;
    /**
     * init starts it true, stop() sets it true, and start() clears it just before each new thread
     * starts.
     */
    boolean stopped;
    static String version;
    
    public void stop() {
        if(thread != null) {
            stopped = true;
            // The loading thread is awaited, so the next start() creates a fresh one that loads
            // alone, and what it started is stopped below.
            try {
                thread.join();
            } catch(InterruptedException e) {
            }
            thread = null;
        }
        if(media != null) {
            // Called whether or not a thread was running, so playback halts on every stop once
            // media exists.
            media.stopPlayback(true);
        }
    }
    
    public void start() {
        // A failed init or load leaves the applet showing its error, and starting again does not
        // retry.
        if(failed)
            return;
        // Prevents a second loader while one is still referenced, and stop() clears the reference
        // after joining.
        if(thread == null) {
            thread = new Thread(this);
            thread.setName("ShowViewer");
            stopped = false;
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
    }
    
    public InputContext getInputContext() {
        return null;
    }
    
    /**
     * Satisfies StreamLoadable by moving the reader past its fixed block, and none of the values
     * read are stored.
     */
    public void load(ConfigReader lc) throws IOException {
        // Reads and discards eight key/point pairs
        for(int i = 0; i < 8; i++) {
            lc.readWord();
            lc.readPoint();
        }
        
    }
    
    /**
     * Skips the background clear that AWT's default update does, so each repaint draws straight
     * over the last one.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    public void run() {
        // The readiness checks let a thread started again after stop() skip a skin or media that
        // already loaded.
        if(!skin.ready)
            try {
                skin.load();
            }
            catch(IOException ex) {
                // Either load failure ends the thread with failed set, and the repaint replaces
                // the view with errorMessage.
                failed = true;
                errorMessage = "Error loading skin";
                ex.printStackTrace();
                repaint();
                return;
            }
        if(!media.loaded)
            try {
                media.load();
            }
            catch(IOException ex) {
                skin.reset();
                failed = true;
                errorMessage = "Error loading Media file";
                ex.printStackTrace();
                repaint();
                return;
            }
        media.selectResource(initialPanorama);
    }
    
    public void paint(Graphics graphics) {
        java.awt.Rectangle rectangle = getBounds();
        java.awt.FontMetrics fontmetrics = getFontMetrics(getFont());
        if(failed) {
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, rectangle.width, rectangle.height);
            graphics.setColor(Color.black);
            int i = rectangle.height / 2;
            // The message is centred horizontally with its baseline at mid-height, so a 400-wide
            // applet and a 100-pixel message give x = 150.
            int j = (rectangle.width - fontmetrics.stringWidth(errorMessage)) / 2;
            graphics.drawString(errorMessage, j, i);
        } else
            if(skin.ready) {
                skin.paintBackground(graphics);
                // The skin draws into its own buffer graphics here, not into the graphics passed
                // to paint.
                skin.paint(skin.bufferGraphics);
            } else
                if(player != null)
                    player.paintOverlay(graphics, skin.loadPercent);
    }
    
    public void printAppInfo() {
        System.out.println("---- Applet Info ---");
        System.out.println("Applet name: " + appName);
        System.out.println("Applet version: " + version);
    }
    
    public void init() {
        printAppInfo();
        failed = false;
        stopped = true;
        thread = null;
	String markCodeText = getParameter("MarkCode");
	try {
            // new Integer throws for a missing or non-numeric value, and a zero or negative value
            // is sent to the same catch, so all three cases set failed.
            markCode = new Integer(markCodeText);
            if(markCode <= 0)
		throw new Exception("");
	}
	catch(Exception ex) {
            failed = true;
            errorMessage = "Parameter 'MarkCode' must be present";
	}
        skinImagesUrl = getParameter("Skin Images URL");
	skinUrl = getParameter("Skin File URL");
	if(skinUrl == null) {
            errorMessage = "Parameter 'Skin File URL' not corret";
            failed = true;
	}
	mediaUrl = getParameter("Media URL");
	if(mediaUrl == null) {
            errorMessage = "Parameter 'Media URL' not corret";
            failed = true;
	}
        mediaFileUrl = getParameter("Media File URL");
	if(mediaFileUrl == null) {
            errorMessage = "Parameter 'Media File URL' not corret";
            failed = true;
	}
        String memoryManagerText = getParameter("Panorama Memory Manager");
        // Each optional setting follows one pattern: a missing, unparsable or out-of-range value
        // throws into an empty catch and leaves the static default unchanged. Here only 0, 1 or 2
        // are taken, so "3" leaves sharedLoadMode as it was.
        try {
            int memoryManager = new Integer(memoryManagerText);
            if(memoryManager < 0 || memoryManager > 2)
                throw new Exception("");
            PanoramaPlayer.sharedLoadMode = memoryManager;
        }
        catch(Exception _ex) {}
        String flatFrameRateText = getParameter("Flat Frame Rate");
        try {
            int flatRate = new Integer(flatFrameRateText);
            if(flatRate < 1)
                throw new Exception("");
            // These are static fields, so the value applies to every user of the class in the same
            // JVM, not only to this applet.
            PanoramaRenderer.defaultFps = flatRate;
        }
        catch(Exception _ex) {}
        String flatPlayXShiftText = getParameter("Flat Play X Shift");
        try {
            int xShift = new Integer(flatPlayXShiftText);
            if(xShift < 1)
                throw new Exception("");
            PanoramaRenderer.defaultPanSpeed = xShift;
        }
        catch(Exception _ex) {}
        String flatPlayYShiftText = getParameter("Flat Play Y Shift");
        try {
            int yShift = new Integer(flatPlayYShiftText);
            if(yShift < 1)
                throw new Exception("");
            PanoramaRenderer.defaultTiltSpeed = yShift;
        }
        catch(Exception _ex) {}
        String flatDragXMaxShiftText = getParameter("Flat Drag X Max Shift");
        try {
            int maxYaw = new Integer(flatDragXMaxShiftText);
            if(maxYaw < 1)
                throw new Exception("");
            PanoramaRenderer.defaultMaxYaw = maxYaw;
        }
        catch(Exception _ex) {}
        String flatDragYMaxShiftText = getParameter("Flat Drag Y Max Shift");
        try {
            int maxPitch = new Integer(flatDragYMaxShiftText);
            if(maxPitch < 1)
                throw new Exception("");
            PanoramaRenderer.defaultMaxPitch = maxPitch;
        }
        catch(Exception _ex) {}
        String immHighQualityText = getParameter("Imm High Quality");
        // Case is ignored, so "YES" sets true, while any other text or a missing parameter leaves
        // highQuality as it was.
        if(immHighQualityText != null && immHighQualityText.toLowerCase().equals("yes"))
            PanoramaViewer.highQuality = true;
        else
            if(immHighQualityText != null && immHighQualityText.toLowerCase().equals("no"))
                PanoramaViewer.highQuality = false;
        String immFrameRateText = getParameter("Imm Frame Rate");
        try {
            int defaultRate = new Integer(immFrameRateText);
            if(defaultRate < 1)
                throw new Exception("");
            PanoramaViewer.frameRate = defaultRate;
        }
        catch(Exception _ex) {}
        String immPlayXShiftText = getParameter("Imm Play X Shift");
        try {
            // The immersive settings parse as doubles and must be above zero, while the flat ones
            // above are integers of at least 1.
            double xStep = new Double(immPlayXShiftText);
            if(xStep <= 0.0D)
                throw new Exception("");
            PanoramaViewer.defaultPanSpeed = xStep;
        }
        catch(Exception _ex) {}
        String immPlayYShiftText = getParameter("Imm Play Y Shift");
        try {
            double yStep = new Double(immPlayYShiftText);
            if(yStep <= 0.0D)
                throw new Exception("");
            PanoramaViewer.defaultTiltSpeed = yStep;
        }
        catch(Exception _ex) {}
        String immDragXMaxShiftText = getParameter("Imm Drag X Max Shift");
        try {
            double maxYaw = new Double(immDragXMaxShiftText);
            if(maxYaw <= 0.0D)
                throw new Exception("");
            PanoramaViewer.defaultMaxYaw = maxYaw;
        }
        catch(Exception _ex) {}
        String immDragYMaxShiftText = getParameter("Imm Drag Y Max Shift");
        try {
            double maxPitch = new Double(immDragYMaxShiftText);
            if(maxPitch <= 0.0D)
                throw new Exception("");
            PanoramaViewer.defaultMaxPitch = maxPitch;
        }
        catch(Exception _ex) {}
        String immZoomStepText = getParameter("Imm Zoom Step");
        try {
            double zoomStep = new Double(immZoomStepText);
            if(zoomStep <= 0.0D)
                throw new Exception("");
            PanoramaViewer.zoomStep = zoomStep;
        }
        catch(Exception _ex) {}
	String initialPanoramaText = getParameter("Initial Panorama");
	try {
            // The parameter counts from 1, so "3" becomes index 2, and a missing, unparsable or
            // non-positive value falls back to the first panorama.
            int startingPanorama = new Integer(initialPanoramaText);
            if(startingPanorama < 1)
                throw new Exception("");
            initialPanorama = startingPanorama - 1;
	}
	catch(Exception ex) {
            initialPanorama = 0;
	}
        // Every check above only sets failed, so the last failing parameter's message is the one
        // shown. Returning here leaves skin and media null. start() then never runs the thread,
        // and paint() takes the failed branch before touching skin.
        if(failed) {
            System.out.println(errorMessage);
            return;
        }
        skin = new Skin(this, this, skinImagesUrl, skinUrl);
        String helpFileUrl = getParameter("Help File URL");
        // An absent or empty Help File URL leaves skin.helpUrl as it was, and a URL that fails to
        // build sets it to null, which skips the window size and popup settings.
        if(helpFileUrl != null && !helpFileUrl.equals(""))
        {
            try
            {
                skin.helpUrl = new UrlLoader(getCodeBase(), helpFileUrl);
            }
            catch(Exception ex)
            {
                skin.helpUrl = null;
            }
            if(skin.helpUrl != null)
            {
                String dimensionsStr = getParameter("Help Window Size");
                if(dimensionsStr != null)
                {
                    // Brackets and commas are delimiters, so "(640,480)" yields 640 and 480. Both
                    // must be positive integers or neither is stored, and a missing second token
                    // also keeps the default.
                    StringTokenizer st = new StringTokenizer(dimensionsStr, "(,)");
                    try
                    {
                        String token = st.nextToken();
                        int w = new Integer(token);
                        if(w <= 0)
                            throw new Exception("");
                        token = st.nextToken();
                        int h = new Integer(token);
                        if(h <= 0)
                            throw new Exception("");
                        skin.helpWindowSize.x = w;
                        skin.helpWindowSize.y = h;
                    }
                    catch(Exception ex) {
                    }
                }
                String popupHelp = getParameter("POPUP Help");
                // Popup help is on by default, and only a case-insensitive "no" turns it off.
                skin.popupHelp = true;
                if(popupHelp != null && popupHelp.toLowerCase().equals("no"))
                    skin.popupHelp = false;
            }
        }
        media = new MediaController(this);
        javascript = new PanoramaController(media);
        try
        {
            // The player class is looked up by its mark code
            String playerClass = new StringBuffer("JLM").append(String.valueOf(markCode)).append("SCv1").toString();
            // For mark code 5 the name is JLM5SCv1. A class that is absent, cannot be created, is
            // not an ImageLoader or fails in init lands in the catch below.
            player = (ImageLoader)Class.forName(playerClass).newInstance();
            player.init(this, markCode);
        }
        catch(Exception ex)
        {
            // Unlike the parameter checks, this failure comes after skin and media exist, yet
            // start() still refuses to run and paint() shows the message.
            failed = true;
            errorMessage = "Parameter 'MarkCode' not valid";
        }
    }
    
    /**
     * Runs once when the class loads, before any init call.
     */
    static
    {
        appName = "Sample Viewer Applet Without Audio";
        version = "1.3.3";
    }
}
