/*
 * An applet that reads its HTML parameters in init, checks them, and copies many of them into
 * static settings of the slide show and panorama renderer classes. It then builds a skin view, a
 * media player controller and a renderer whose class is found by reflection from the mark code.
 * start runs this object on a background thread whose run loads the skin, then opens the media,
 * then plays if asked. stop sets a flag, waits for that thread and stops the player. Any failure
 * sets failed and a message, which paint draws centred in place of the skin.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.im.InputContext;
import java.io.IOException;
import java.util.StringTokenizer;

public class ShowViewer extends Applet implements Runnable, Loader
{
    /**
     * Printed by printAppInfo when init begins.
     */
    static String appVersion = "3.1.1";
    static String appName = "Panoview Show Applet / Not Supported: Video/Audio";

    /**
     * Set by init on a bad or missing parameter or renderer class, and by run on a load error;
     * start then does nothing and paint shows message.
     */
    boolean failed;

    /**
     * Read by run after both loads succeed; only a parameter of "yes", in any case, turns it on.
     */
    boolean playOnStart;
    boolean mute;
    boolean looping;
    boolean continuousPlaying;

    String skinImagesUrl;
    String skinFileUrl;

    String mediaUrl;
    String mediaFileUrl;

    /**
     * True after init and stop, and set false just before start launches a new thread.
     */
    boolean stopped;
    /**
     * Each failing check in init overwrites this, so only the last one is shown: with both 'Skin
     * File URL' and 'Media URL' missing, the Media URL text wins.
     */
    String message;

    Thread thread;
    /**
     * A positive integer from the MarkCode parameter, also used to build the renderer class name.
     */
    int markCode;
    SkinView skin;
    MediaPlayerController player;
    SkinImageLoader renderer;

    public void stop()
    {
        // The loading thread is awaited, so a later start() creates a fresh one that loads alone,
        // and what it started is stopped below, even when no thread is running.
        if ( thread != null )
        {
            stopped = true;
            try { thread.join(); } catch (InterruptedException e) {}
            thread = null;
        }
        if (player!=null)
            player.stop(true);
    }

    public void start()
    {
        // When init failed early, skin and player were never created, so run must not be started.
        if (failed)
            return;
        // At most one loading thread exists at a time.
        if ( thread == null )
        {
            thread = new Thread(this);
            thread.setName("ShowViewer");
            stopped = false;
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
    }

    /**
     * Returning null leaves this component with no input context for input methods.
     */
    public InputContext getInputContext()
    {
        return null;
    }

    public void load(FileParser lc) throws IOException
    {
        // Reads and discards eight word and point pairs, moving the parser past that block.
        for (int i=0; i < 8; i+=1)
        {
            lc.readWord();
            lc.readPoint();
        }
    }

    public void update(Graphics g)
    {
        // Calls paint directly, without the default update's background clear, so each frame is
        // drawn straight over the last one.
        paint(g);
    }

    public void run()
    {
        // The loaded checks let a restart after stop skip work already done.
        if (!skin.loaded)
            try
            {
                skin.load();
            }
            catch (IOException e)
            {
                failed = true;
                message = "Error loading skin";
                e.printStackTrace();
                repaint();
                return;
            }
        if (!player.loaded)
            try
            {
                player.open();
            }
            catch (IOException e)
            {
                // On media failure the skin is reset, and failed makes paint draw the message
                // instead of the skin.
                skin.reset();
                failed = true;
                message = "Error loading Media file";
                e.printStackTrace();
                repaint();
                return;
            }
        // Reached only when both the skin and the media loaded without error.
        if (playOnStart)
            player.play();
    }

    public void paint(Graphics g)
    {
        Rectangle bounds = getBounds();
        FontMetrics fm = getFontMetrics(getFont());

        if (failed)
        {
            g.setColor(Color.white);
            g.fillRect(0,0,bounds.width,bounds.height);

            g.setColor(Color.black);

            int y = bounds.height/2;
            // Centres the text: a width of 400 and a message width of 100 give x = 150; y is the
            // baseline at half height.
            int x = (bounds.width - fm.stringWidth(message))/2;
            g.drawString(message,x,y);
        }
        else
            if (skin.loaded)
            {
                // The background goes onto g, while the skin draws itself into its own offscreen
                // graphics.
                skin.paintBackground(g);
                skin.paint(skin.offscreenGraphics);
            }
            else
                if ( renderer != null )
                    renderer.paintPlaceholder(g,skin.progress);
    }

    public void printAppInfo()
    {
        System.out.println( "---- Applet Info ---" );
        System.out.println( "Applet name: "+appName );
        System.out.println( "Applet version: "+appVersion );
    }

    public void init()
    {
        printAppInfo();

        failed = false;
        stopped = true;
        thread = null;

        String strmarkCode = getParameter("MarkCode");
        StringTokenizer st;
        try
        {
            // A missing value, non-numeric text and a value of zero or less all land in the catch:
            // "0" fails, "12" passes.
            markCode = new Integer(strmarkCode).intValue();
            if (markCode <= 0)
                throw new Exception("");
        }
        catch (Exception e)
        {
            failed = true;
            message = "Parameter 'MarkCode' must be present";
        }

        // Unlike the URLs below, this one is not checked for null.
        skinImagesUrl = getParameter("Skin Images URL");

        skinFileUrl = getParameter("Skin File URL");
        if (skinFileUrl == null)
        {
            message = "Parameter 'Skin File URL' not corret";
            failed = true;
        }

        mediaUrl = getParameter( "Media URL" );
        if (mediaUrl == null)
        {
            message = "Parameter 'Media URL' not corret";
            failed = true;
        }

        mediaFileUrl = getParameter( "Media File URL" );
        if (mediaFileUrl == null)
        {
            message = "Parameter 'Media File URL' not corret";
            failed = true;
        }

        playOnStart = false;
        String strPlay = getParameter("Play On Start");
        if(strPlay!=null)
            if (strPlay.toLowerCase().equals("yes"))
                playOnStart = true;

        mute = false;
        String strMute=getParameter("Mute");
        if ( strMute!=null)
            if (strMute.toLowerCase().equals("yes"))
                mute=true;

        // Looping and continuous playing default to on, and only "no", in any case, turns them
        // off.
        looping = true;
        String strLoop = getParameter("Loop");
        if ( strLoop != null)
            if (strLoop.toLowerCase().equals("no"))
                looping = false;

        continuousPlaying = true;
        String strContinuousPlaying = getParameter("Continuous Playing");
        if ( strContinuousPlaying != null)
            if (strContinuousPlaying.toLowerCase().equals("no"))
                continuousPlaying = false;

        SlideShowPlayer.linkTarget = getParameter( "Sliding Show Zoomed Image Frame" );
        // A missing parameter becomes the empty string, so the static target is never null.
        if (SlideShowPlayer.linkTarget==null || SlideShowPlayer.linkTarget.equals(""))
            SlideShowPlayer.linkTarget="";

        SlideShowPlayer.popupTarget = getParameter( "Sliding Show Image URL Frame" );
        if (SlideShowPlayer.popupTarget == null || SlideShowPlayer.popupTarget.equals(""))
            SlideShowPlayer.popupTarget = "";

        // Only 0, 1 or 2 is accepted; a missing, non-numeric or out-of-range value leaves the
        // static mode at its current value.
        String strDocMode = getParameter( "Sliding Memory Manager" );
        try
        {
            int v = new Integer(strDocMode).intValue();
            if (v<0 || v>2)
                throw new Exception("");
            SlideShowPlayer.playMode = v;
        }
        catch (Exception e)
        {
        }

        String strPanorMode = getParameter( "Panorama Memory Manager" );
        try
        {
            int v = new Integer(strPanorMode).intValue();
            if (v<0 || v>2)
                throw new Exception("");
            PanoramaPlayer.mode = v;
        }
        catch (Exception e)
        {
        }

        // The integer settings that follow need a value of at least 1; anything else keeps the
        // current static value.
        String strFlatPlayV = getParameter( "Flat Frame Rate" );
        try
        {
            int v = new Integer(strFlatPlayV).intValue();
            if (v < 1)
                throw new Exception("");
            CylindricalPanoramaRenderer.targetFps = v;
        }
        catch (Exception e)
        {
        }

        String strFlatPlayXSh = getParameter( "Flat Play X Shift" );
        try
        {
            int v = new Integer(strFlatPlayXSh).intValue();
            if (v < 1)
                throw new Exception("");
            CylindricalPanoramaRenderer.defaultPanSpeed = v;
        }
        catch (Exception e)
        {
        }

        String strFlatPlayYSh = getParameter( "Flat Play Y Shift" );
        try
        {
            int v = new Integer(strFlatPlayYSh).intValue();
            if (v < 1)
                throw new Exception("");
            CylindricalPanoramaRenderer.defaultTiltSpeed = v;
        }
        catch (Exception e)
        {
        }

        String strFlatDragXMax = getParameter( "Flat Drag X Max Shift" );
        try
        {
            int v = new Integer(strFlatDragXMax).intValue();
            if (v < 1)
                throw new Exception("");
            CylindricalPanoramaRenderer.defaultMaxYaw = v;
        }
        catch (Exception e)
        {
        }

        String strFlatDragYMax = getParameter( "Flat Drag Y Max Shift" );
        try
        {
            int v = new Integer(strFlatDragYMax).intValue();
            if (v < 1)
                throw new Exception("");
            CylindricalPanoramaRenderer.defaultMaxPitch = v;
        }
        catch (Exception e)
        {
        }

        // Only "yes" or "no" changes the setting; a missing or other value leaves it as it is.
        String value = getParameter( "Imm High Quality" );
        if (value!=null && value.toLowerCase().equals("yes"))
            SphericalPanoramaRenderer.highQuality = true;
        else if (value!=null && value.toLowerCase().equals("no"))
            SphericalPanoramaRenderer.highQuality = false;

        String strImmPlayV = getParameter( "Imm Frame Rate" );
        try
        {
            int v = new Integer(strImmPlayV).intValue();
            if (v < 1)
                throw new Exception("");
            SphericalPanoramaRenderer.targetFps = v;
        }
        catch (Exception e)
        {
        }

        String strImmPlayXSh = getParameter( "Imm Play X Shift" );
        try
        {
            // The double settings must be positive: "0.5" is stored, while "0", "-1" or a missing
            // value (parsing null throws) leave the default.
            double v = new Double(strImmPlayXSh).doubleValue();
            if (v <= 0)
                throw new Exception("");
            SphericalPanoramaRenderer.defaultPanSpeed = v;
        }
        catch (Exception e)
        {
        }

        String strImmPlayYSh = getParameter( "Imm Play Y Shift" );
        try
        {
            double v = new Double(strImmPlayYSh).doubleValue();
            if (v <= 0)
                throw new Exception("");
            SphericalPanoramaRenderer.defaultTiltSpeed = v;
        }
        catch (Exception e)
        {
        }

        String strImmDragXMax = getParameter( "Imm Drag X Max Shift" );
        try
        {
            double v = new Double(strImmDragXMax).doubleValue();
            if (v <= 0)
                throw new Exception("");
            SphericalPanoramaRenderer.defaultMaxYaw = v;
        }
        catch (Exception e)
        {
        }

        String strImmDragYMax = getParameter( "Imm Drag Y Max Shift" );
        try
        {
            double v = new Double(strImmDragYMax).doubleValue();
            if (v <= 0)
                throw new Exception("");
            SphericalPanoramaRenderer.defaultMaxPitch = v;
        }
        catch (Exception e)
        {
        }

        String strImmZoomMax = getParameter( "Imm Zoom Step" );
        try
        {
            double v = new Double(strImmZoomMax).doubleValue();
            if (v <= 0)
                throw new Exception("");
            SphericalPanoramaRenderer.zoomStep = v;
        }
        catch (Exception e)
        {
        }

        // Stopping here leaves skin and player null, which the guards in start and paint rely on.
        if (failed)
        {
            System.out.println(message);
            return;
        }

        skin = new SkinView(this,this,skinImagesUrl,this.skinFileUrl);

        String helpFileUrl = getParameter("Help File URL");
        if (helpFileUrl!=null && !helpFileUrl.equals(""))
        {
            try
            {
                // The help file is resolved against the applet's code base; any exception clears
                // it, which also skips the size and popup settings.
                skin.helpUrl = new UrlResource(getCodeBase(),helpFileUrl);
            }
            catch (Exception e)
            {
                skin.helpUrl = null;
            }
            if (skin.helpUrl!=null)
            {
                String strHelpPopSize = getParameter("Help Window Size");
                if (strHelpPopSize!=null)
                {
                    // "(640,480)" splits on the brackets and comma into 640 and 480; a missing
                    // token or a value of zero or less throws before either field is set, so the
                    // size is changed in full or not at all.
                    st = new StringTokenizer(strHelpPopSize, "(,)");
                    try
                    {
                        String strHelpPopupX = st.nextToken();
                        int helpPopupX = new Integer(strHelpPopupX).intValue();
                        if (helpPopupX <= 0)
                            throw new Exception("");

                        String strHelpPopupY = st.nextToken();
                        int helpPopupY = new Integer(strHelpPopupY).intValue();
                        if (helpPopupY <= 0)
                            throw new Exception("");

                        skin.helpWindowSize.x = helpPopupX;
                        skin.helpWindowSize.y = helpPopupY;
                    }
                    catch (Exception e)
                    {
                    }
                }

                String helpPopup = getParameter("POPUP Help");
                // Popup help is on by default whenever the help URL resolved, and only "no" turns
                // it off.
                skin.popupHelp = true;
                if ( helpPopup!= null && helpPopup.toLowerCase().equals("no") )
                    skin.popupHelp = false;
            }
        }

        // Created before the renderer lookup, so it exists even if that lookup fails.
        player = new MediaPlayerController(this);

        try
        {
            // the renderer class is chosen by the mark code
            String strRenderer = "JLM"+String.valueOf(markCode)+"SCv1";
            // With mark code 12 the name is "JLM12SCv1"; a missing class, a failed instantiation
            // or a class that is not a SkinImageLoader sets failed, and start then loads nothing.
            renderer = (SkinImageLoader) (Class.forName(strRenderer)).newInstance();
            renderer.setup(this,markCode);
        }
        catch (Exception e)
        {
            failed = true;
            message = "Parameter 'MarkCode' not valid";
        }
    }
}
