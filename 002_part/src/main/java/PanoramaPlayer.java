/*
 * Abstract panorama view that drives a scene from a downloaded image, the mouse, the keyboard and
 * skin buttons, leaving rendering and hotspot hit testing to subclasses. loadPanorama fetches or
 * reuses the scene's image, then calls initView and initControls. stopAndRelease undoes the
 * listener and button wiring and may free the image. The pointer position maps to yaw and pitch
 * through updateViewFromPoint, and input lights the stop button or the four direction buttons
 * through highlightDirection. The flags moved, running and finished, together with the scene's
 * timer settings, decide in isTimeToMove when the view advances.
 */
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

abstract class PanoramaPlayer extends PlayerThread implements EventHandler, MouseListener, MouseMotionListener, ActionListener, KeyListener
{
	public void mouseClicked(MouseEvent mouseevent)
    {
    }
	
    /**
     * Callers treat 0 as no hotspot and any other value as a 1-based index into config.hotspots.
     */
    protected abstract int hotspotAt(int i, int j);

    /**
     * Clamps the point into the canvas, then scales its offset from the centre by the limits. On a
     * 400-pixel-wide canvas, x = 300 gives yaw = 100 * yawLimit / 200, which is half the limit.
     */
    protected void updateViewFromPoint(int x, int y)
    {
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;
        if(x >= canvas.getBounds().width)
            x = canvas.getBounds().width - 1;
        if(y >= canvas.getBounds().height)
            y = canvas.getBounds().height - 1;
        int centerX = canvas.getBounds().width >> 1;
        int centerY = canvas.getBounds().height >> 1;
        // At the right edge the yaw is close to yawLimit; at the center it is 0.
        yaw = ((double)(x - centerX) * yawLimit) / (double)centerX;
        pitch = ((double)(y - centerY) * pitchLimit) / (double)centerY;
        // Pitch sign is flipped when the config is not flat.
        if(!config.flat)
            pitch = -pitch;
        // Direction codes match highlightDirection: 0 left, 1 right, 2 up, 3 down and -1 none. A
        // point exactly on the centre gives -1 on that axis, and on both axes it lights the stop
        // button.
        int horizontal = -1;
        int vertical = -1;
        if(x - centerX > 0)
            horizontal = 1;
        else
        if(x - centerX < 0)
            horizontal = 0;
        if(y - centerY > 0)
            vertical = 3;
        else
        if(y - centerY < 0)
            vertical = 2;
        highlightDirection(horizontal, vertical);
    }

    /**
     * A view spot, when given, overrides the scene's rotation, start position, hotspot flag and
     * direction.
     */
    PanoramaPlayer(MediaPlayerController mediaplayercontroller, JCanvasSCv1 jcanvasscv1, SkinResource skinresource, ViewSpot viewspot)
    {
        super(mediaplayercontroller, jcanvasscv1, skinresource);
        hint = null;
        hotspotIndex = -1;
        pressed = false;
        setName("PanoramaPlayer");
        config = (SceneObject)skinresource;
        buttons = new JButtonSCv1[8];
        buttonMap = new int[5];
        autoRotate = config.autoRotate;
        if(viewspot != null)
        {
            autoRotate = viewspot.locked;
            startPoint = viewspot.position;
            hasHotspot = viewspot.enabled;
            selectedIndex = viewspot.direction;
        } else
        {
            autoRotate = config.autoRotate;
            startPoint = config.startPoint;
            hasHotspot = config.hasHotspot;
            selectedIndex = config.selectedIndex;
        }
        // Without the hotspot flag the stored direction is cleared, and initControls will not
        // highlight one.
        if(!hasHotspot)
            selectedIndex = -1;
        // With no hotspots there is nothing to rotate, so auto-rotate is forced off.
        if(config.hotspots.length == 0)
            autoRotate = false;
        // The hint may be absent from the skin, so showHint and stopAndRelease check it for null.
        hint = (JHintSCv1)mediaplayercontroller.viewer.skin.findComponent("JHintSCv1", "HintHotSpot");
        moved = false;
        frameCount = 0;
    }

    public void mouseEntered(MouseEvent mouseevent)
    {
    }

    public void mouseExited(MouseEvent mouseevent)
    {
    }

    /**
     * Highlights one direction button with no second axis; -1 lights the stop button instead.
     */
    protected void setDirection(int i)
    {
        highlightDirection(i, -1);
    }

    /**
     * Keys A and Z only set moved, the same flag the zoom buttons set.
     */
    public void keyPressed(KeyEvent keyevent)
    {
        if(keyevent.getKeyCode() == KeyEvent.VK_A)
            moved = true;
        if(keyevent.getKeyCode() == KeyEvent.VK_Z)
            moved = true;
    }

    /**
     * True when the view should advance: after a finished jump, while running, or in looped mode
     * when the timing or frame-count condition holds and no user move happened.
     */
    protected boolean isTimeToMove(long time)
    {
        if(finished)
            return true;
        if(running)
            return true;
        if(config.timerEnabled)
        {
            // Mode 0 compares the elapsed time with config.duration. For example, time 5001
            // against duration 5000 fires, unless looping is on and the user has moved. Mode 1
            // fires only when frameCount equals timerCount exactly.
            if(config.timerMode == 0)
            {
                if((!config.timerLoop || !moved) && time > config.duration)
                    return true;
            } else
            if(config.timerMode == 1 && !moved && frameCount == config.timerCount)
                return true;
        }
        return false;
    }

    protected abstract void initView() throws IOException;

    public void mouseReleased(MouseEvent mouseevent)
    {
        // Releasing the mouse lights the stop button, zeroes yaw and pitch and ends the press.
        setDirection(-1);
        resetMotion();
        pressed = false;
    }

    public void keyTyped(KeyEvent keyevent)
    {
    }

    public void keyReleased(KeyEvent keyevent)
    {
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
        // Records the pointer position and shows a hand cursor over a hotspot and a move cursor
        // elsewhere.
        mouseX = mouseevent.getX();
        mouseY = mouseevent.getY();
        if(hotspotAt(mouseevent.getX(), mouseevent.getY()) != 0)
            canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
        else
            canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
    }

    protected void initControls()
    {
        // Attaches this player as mouse, motion and key listener, which stopAndRelease removes
        // again. Slots 1 to 4 are the direction buttons, and buttonMap turns a slot into its
        // direction code, so slot 3 (up) gives 2.
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addKeyListener(this);
        buttons[0] = controller.stopPanoramaButton;
        buttons[1] = controller.leftButton;
        buttonMap[1] = 0;
        buttons[2] = controller.rightButton;
        buttonMap[2] = 1;
        buttons[3] = controller.upButton;
        buttonMap[3] = 2;
        buttons[4] = controller.downButton;
        buttonMap[4] = 3;
        buttons[5] = controller.hotSpotButton;
        buttons[6] = controller.zoomInButton;
        buttons[7] = controller.zoomOutButton;
        for(int i = 0; i < buttons.length; i++)
        {
            // Zoom buttons (slots 6 and 7) are only wired when the config is not flat.
            if(i <= 5 && buttons[i] != null)
            {
                buttons[i].setState(JButtonSCv1.NORMAL);
                buttons[i].addListener(this);
            }
            if(i > 5 && !config.flat && buttons[i] != null)
            {
                buttons[i].setState(JButtonSCv1.NORMAL);
                buttons[i].addListener(this);
            }
        }

        // The auto-rotate button is disabled and detached when there are no hotspots.
        if(buttons[5] != null)
            if(config.hotspots.length == 0)
            {
                buttons[5].setState(JButtonSCv1.DISABLED);
                buttons[5].clearListeners();
            } else
            if(autoRotate)
                buttons[5].setState(JButtonSCv1.CHECKED);
        // With hotspots on, the saved direction is lit at start.
        if(hasHotspot)
            setDirection(selectedIndex);
    }

    /**
     * i is a hotspot index or 0, and j, k are canvas coordinates that are shifted by the canvas
     * origin for the hint. A caption is shown only when the index changes to a hotspot, so moving
     * within one hotspot does not redraw it.
     */
    protected void showHint(int i, int j, int k)
    {
        if(hint != null)
        {
            if(i != hotspotIndex && i != 0)
                hint.showText(null, canvas.getBounds().x + j, canvas.getBounds().y + k, config.hotspots[i - 1].caption);
            if(i == 0)
                hint.hideHint();
        }
        hotspotIndex = i;
    }

    public synchronized void setPaused(boolean flag)
    {
        // Also pauses or resumes the text panel when both the header and the panel exist.
        super.setPaused(flag);
        if(header != null && textPanel != null)
            textPanel.setPaused(flag);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // Only events whose source class is named JButtonSCv1 change state. Every event returns
        // keyboard focus to the canvas so that keys A and Z keep arriving.
        if(actionevent.getSource().getClass().getName().equals("JButtonSCv1"))
        {
            if(actionevent.getSource() == buttons[5])
            {
                // The hotspot button toggles rotation without touching the direction buttons.
                autoRotate = !autoRotate;
                return;
            }
            if(actionevent.getSource() == buttons[6])
            {
                moved = true;
                return;
            }
            if(actionevent.getSource() == buttons[7])
            {
                moved = true;
                return;
            }
            // The pressed button among slots 0 to 4 is lit and its direction code is stored; the
            // others return to normal.
            for(int i = 0; i < 5; i++)
            {
                if(actionevent.getSource() == buttons[i])
                {
                    buttons[i].setState(JButtonSCv1.PRESSED);
                    selectedIndex = buttonMap[i];
                } else
                if(buttons[i] != null)
                    buttons[i].setState(JButtonSCv1.NORMAL);
            }

            // The stop button turns the hotspot flag off, and any direction button turns it on.
            if(actionevent.getSource() == buttons[0])
                hasHotspot = false;
            else
                hasHotspot = true;
            moved = true;
        }
        canvas.requestFocus();
    }

    public void loadHotspot(int i)
    {
        // i is 1-based. The last item of type 1, 2 or 3 in the hotspot's layer becomes the
        // controller's active item, and the last item of type 4 becomes the URL component.
        hotspot = null;
        controller.activeItem = null;
        SkinLayer layer = config.hotspots[i - 1];
        for(int j = 0; j < layer.items.length; j++)
        {
            SkinComponent item = layer.items[j];
            if(item.type == 2 || item.type == 3 || item.type == 1)
                controller.activeItem = (Dimensions)item;
        }

        for(int k = 0; k < layer.items.length; k++)
        {
            SkinComponent child = layer.items[k];
            if(child.type == 4)
                hotspot = (OpenUrlComponent)child;
        }

        // A view spot with zoomFirst zooms first through onSelectHotspot. Any other active item
        // sets running, which isTimeToMove reports. With no active item, running is left as it is.
        if(controller.activeItem != null)
            if(((SkinComponent) (controller.activeItem)).type == 1)
            {
                ViewSpot s = (ViewSpot)controller.activeItem;
                if(s.zoomFirst)
                    onSelectHotspot(s.zoom);
                else
                    running = true;
            } else
            {
                running = true;
            }
        if(hotspot != null)
            hotspot.attachApplet(controller.viewer);
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
        // Dragging acts like moving, but it also steers the view from the pointer position.
        mouseX = mouseevent.getX();
        mouseY = mouseevent.getY();
        if(hotspotAt(mouseevent.getX(), mouseevent.getY()) != 0)
            canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
        else
            canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
        updateViewFromPoint(mouseevent.getX(), mouseevent.getY());
    }

    protected abstract void onSelectHotspot(int i);

    protected abstract void onStop();

    public void handle(PanoramaImageLoader smartloader, int i)
    {
        // This is the progress callback from PanoramaImageLoader. Once this player is stopped, it
        // sets the loader's cancelled flag, which ends the download before the next chunk.
        if(stopped)
            smartloader.cancelled = true;
        controller.setStatus(1, (new StringBuffer("Loaded ... ")).append(i).append("%").toString());
    }

    protected void loadPanorama()
        throws IOException
    {
        // The loader is cached in config.secondary, so a later call for the same scene skips the
        // download. config.slot is released on every exit path, including cancel and IOException,
        // and the exception is rethrown.
        config.slot.acquire(this);
        if(config.secondary == null)
        {
            controller.showMessage((new StringBuffer("Loading panorama ")).append(config.label).toString());
            config.secondary = new PanoramaImageLoader();
            config.secondary.listener = this;
            UrlResource locator = new UrlResource(controller.viewer.getCodeBase(), controller.dataFile, config.path);
            try
            {
                config.secondary.load(true, canvas, locator.url);
                // A cancelled load is dropped so the next call downloads again, and the view is
                // not built.
                if(config.secondary.cancelled)
                {
                    config.secondary = null;
                    config.slot.release(this);
                    return;
                }
            }
            catch(IOException ioexception)
            {
                config.secondary = null;
                config.slot.release(this);
                throw ioexception;
            }
            // In mode 2, the first download also starts one shared background PanoramaLoader over
            // all media items.
            if(mode == 2 && loaderThread == null)
            {
                loaderThread = new PanoramaLoader(controller, controller.mediaItems);
                loaderThread.start();
            }
        }
        config.slot.release(this);
        controller.showMessage((new StringBuffer("Showing panorama ")).append(config.label).toString());
        // The view is built only after the image is in config.image, and the controls are wired
        // after the view.
        config.image = config.secondary.image;
        initView();
        initControls();
        if(header != null && textPanel != null)
            textPanel.activate();
    }

    public synchronized void startPlayback()
        throws IOException
    {
        // Runs the base start-up, then starts this thread.
        super.startPlayback();
        start();
    }

    protected void highlightDirection(int i, int j)
    {
        // Resets the stop and four direction buttons, then presses up to two of them. (1, 3)
        // lights right and down, while (-1, -1) lights only stop. Codes outside 0 to 3 press
        // nothing.
        int directions[] = new int[2];
        for(int k = 0; k < 5; k++)
            if(buttons[k] != null)
                buttons[k].setState(JButtonSCv1.NORMAL);

        directions[0] = i;
        directions[1] = j;
        if(i == -1 && j == -1)
        {
            if(buttons[0] != null)
                buttons[0].setState(JButtonSCv1.PRESSED);
            return;
        }
        for(int l = 0; l < directions.length; l++)
        {
            switch(directions[l])
            {
            case 0:
                if(buttons[1] != null)
                    buttons[1].setState(JButtonSCv1.PRESSED);
                break;

            case 1:
                if(buttons[2] != null)
                    buttons[2].setState(JButtonSCv1.PRESSED);
                break;

            case 2:
                if(buttons[3] != null)
                    buttons[3].setState(JButtonSCv1.PRESSED);
                break;

            case 3:
                if(buttons[4] != null)
                    buttons[4].setState(JButtonSCv1.PRESSED);
                break;
            }
        }

    }

    protected void stopAndRelease()
    {
        // Hides the hint, disables and detaches all eight buttons and removes the canvas listeners
        // before onStop. Only mode 0 drops the image and its loader; other modes keep
        // config.secondary so that loadPanorama can reuse it.
        if(hint != null)
            hint.hideHint();
        if(header != null && textPanel != null)
            textPanel.deactivate();
        for(int i = 0; i < buttons.length; i++)
            if(buttons[i] != null)
            {
                buttons[i].setState(JButtonSCv1.DISABLED);
                buttons[i].clearListeners();
            }

        config.columns = null;
        if(mode == 0)
        {
            config.image = null;
            // A load that failed has left no loader.
            if(config.secondary != null)
                config.secondary.release();
            config.secondary = null;
        }
        canvas.removeMouseListener(this);
        canvas.removeMouseMotionListener(this);
        canvas.removeKeyListener(this);
        onStop();
        System.gc();
    }

    protected void resetMotion()
    {
        pitch = 0.0D;
        yaw = 0.0D;
    }

    public void mousePressed(MouseEvent mouseevent)
    {
        // A press turns hotspot mode off and steers the view. A press on a hotspot ends the press
        // and loads that hotspot instead.
        canvas.requestFocus();
        pressed = true;
        hasHotspot = false;
        updateViewFromPoint(mouseevent.getX(), mouseevent.getY());
        moved = true;
        int i;
        if((i = hotspotAt(mouseevent.getX(), mouseevent.getY())) != 0)
        {
            pressed = false;
            loadHotspot(i);
        }
    }

    protected JButtonSCv1 buttons[];
    protected int buttonMap[];
    protected SceneObject config;
    protected boolean pressed;
    protected int hotspotIndex;
    protected JHintSCv1 hint;
    protected int mouseX;
    protected int mouseY;
    protected double pitch;
    protected double yaw;
    protected boolean autoRotate;
    protected int frameCount;
    protected int selectedIndex;
    protected Point startPoint;
    protected boolean hasHotspot;
    /**
     * These view limits and speeds are static, so every player shares them.
     */
    static double yawLimit = 0.0D;
    static double tiltSpeed = 0.0D;
    static double pitchLimit = 0.0D;
    static double panSpeed = 0.0D;
    protected boolean moved;
    protected OpenUrlComponent hotspot;
    static int counter = 0;
    /**
     * Shared by all players: 0 frees the image on stop, and 2 starts the background loader after
     * the first download.
     */
    static int mode = 0;
    /**
     * Holds the single background loader, which is created at most once.
     */
    static PanoramaLoader loaderThread = null;


}
