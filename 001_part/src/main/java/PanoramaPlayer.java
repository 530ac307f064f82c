/*
 * Drives an interactive panorama as a playback thread and turns mouse, key and skin-button input
 * into view angles, button states and hotspot navigation. The constructor picks the start state
 * from the entry hotspot or the scene. loadPanorama decodes the image under the scene's lock, then
 * calls loadScene and initButtons, which attach this object to the canvas and buttons. Subclasses
 * supply hitTest (0 for none, otherwise a one-based hotspot index), loadScene, onButtonSelected
 * and clearButtonStates. release undoes initButtons and frees the image unless it is shared.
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

abstract class PanoramaPlayer 
  extends PlaybackThread 
  implements MouseListener, MouseMotionListener, 
	     ActionListener, KeyListener, StateListener  {

    /**
     * These fields are static, so their limits and speeds are shared by every player; lookAt
     * scales the mouse offset by maxYaw and maxPitch.
     */
    static int framesPerSecond = 0;
    static double maxYaw = 0.0;
    static double maxPitch = 0.0;
    static double panSpeed = 0.0;
    static double tiltSpeed = 0.0;
    
    /**
     * At 0, release frees the decoded image. At 2, the first successful decode also starts one
     * background PanoramaLoader, shared through loaderThread.
     */
    static int sharedLoadMode = 0;
    static PanoramaLoader loaderThread = null;

    protected boolean autoPlay;
    protected boolean needsRedraw;

    protected double yaw;
    protected double pitch;
    protected boolean dragging = false;
    protected PanoramaItem scene;

    // Attributes: ==============================================================
    protected JHintSCv1 hint = null;

    /**
     * Slots 0 to 4 are the direction buttons set by updateButtons, slot 5 toggles autoPlay, and
     * slots 6 and 7 only request a redraw; initButtons fills them from the controller.
     */
    protected JButtonSCv1[] buttons;
    /**
     * Maps direction slots 1 to 4 to direction codes 0 to 3, which a button click copies into
     * currentIndex.
     */
    protected int[] buttonIndexMap;

    /**
     * Holds the last value passed to updateHint, so the hint is shown once per change of hotspot
     * rather than on every call.
     */
    protected int lastButton = -1;
    protected int mouseX;
    protected int mouseY;
    protected int frameCount;
    protected boolean finished;

    /**
     * Holds a direction code (0 left, 1 right, 2 up, 3 down, as lookAt derives them), or -1 when
     * dragging is disabled at start.
     */
    protected int currentIndex;
    protected boolean hotspotActive;
    protected Point  initialPoint;
    protected ExternalViewer activeHotspot;

    // Operations: ==============================================================
    protected abstract void clearButtonStates();

    protected abstract void loadScene() throws IOException;


    /**
     * A non-null hotSpot overrides the scene's own start point, drag flag and initial direction.
     * When drag is disabled, currentIndex becomes -1, and a scene with no hotspots never
     * autoplays.
     */
    PanoramaPlayer(JCanvasSCv1 canvas, Resource res, Hotspot hotSpot) { 
	super(canvas, res);
	this.setName("PanoramaPlayer");
	scene = (PanoramaItem) res;
	
	buttons = new JButtonSCv1[8];
	buttonIndexMap = new int[5];
	
	autoPlay = scene.interactive;

	// Set initial point and type of panning...
        if (hotSpot != null) {
	    autoPlay = hotSpot.locked;
	    initialPoint = hotSpot.position;
	    hotspotActive = hotSpot.enabled;
	    currentIndex = hotSpot.direction;
	} else {
	    autoPlay = scene.interactive;
	    initialPoint = scene.origin;
	    hotspotActive = scene.dragEnabled;
	    currentIndex = scene.initialPan;
	}
	if (!hotspotActive) currentIndex =  -1;
	
	// No hotspots => no animated pan
	if (scene.hotSpots.length == 0) autoPlay = false;

	hint = (JHintSCv1)controller.viewer.skin.findComponent("JHintSCv1", "HintHotSpot");

	needsRedraw = false;
	frameCount = 0;

    }
	
    /**
     * This is the progress callback from SmartImageLoader. Once this thread is stopped, setting
     * cancelled makes the loader abandon its read before the next chunk; a state of 45 shows
     * "Loaded ... 45%".
     */
    public void notifyState(SmartImageLoader source, int state) {
	if (stopped) source.cancelled = true;
	controller.setStatus(1, new StringBuffer("Loaded ... ").append(state).append("%").toString(), 1);
    }

    protected void resetDrag() {
        pitch = 0;
        yaw = 0;
    }

    protected abstract int hitTest(int i, int j);

    protected void selectButton(int i) {
	updateButtons(i, -1);
    }

    /**
     * Clamps the point to the canvas and maps its offset from the centre linearly to angles. On a
     * 400-pixel-wide canvas, left is 200, so x=300 with maxYaw 10 gives yaw (300-200)*10/200 = 5,
     * and x=0 gives -10.
     */
    protected void lookAt(int x, int y) {

        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x >= canvas.getBounds().width)    x = canvas.getBounds().width - 1;
        if (y >= canvas.getBounds().height)    y = canvas.getBounds().height - 1;

	int left = canvas.getBounds().width >> 1;
	int top = canvas.getBounds().height >> 1;
	
        yaw = ((x - left) * maxYaw / (double)left );
        pitch = ((y - top)  * maxPitch / (double)top );

	// The vertical sense is inverted unless the scene is flat.
	if (!scene.flat) pitch = -pitch;

	// Update buttons
	int hDir = -1;
	int vDir = -1;
	// A point right of centre gives 1 and left of centre gives 0; below gives 3 and above gives 2.
	// On a centre line the code stays -1, and the exact centre leaves both at -1, which
	// updateButtons shows on slot 0.
	if (x - left > 0) { hDir = 1; }
	else if (x - left < 0) { hDir = 0; }
	if (y - top > 0) { vDir = 3; }
	else if (y - top < 0) { vDir = 2; }
	updateButtons(hDir, vDir);
    }
	
    public void mouseClicked(MouseEvent e) { }
	
    /**
     * A press first steers toward the point; if the point lies on a hotspot, the drag ends and
     * that hotspot is followed instead.
     */
    public void mousePressed(MouseEvent e) {
	canvas.requestFocus();
	dragging = true;
	
	hotspotActive = false;
	// Calculate mouse displacement
	lookAt(e.getX(), e.getY());
	
	needsRedraw = true;

	int button = hitTest(e.getX(), e.getY());
	if (button != 0) {
	    dragging = false;
	    enterPanorama(button);
	}
    }

    /**
     * button is the one-based index from hitTest, so hotSpots[button - 1] is the clicked region.
     * When several elements qualify, the last matching element in each loop wins.
     */
    public void enterPanorama(int button) {

	activeHotspot = null;
	controller.pendingCoord = null;

	HotSpotRegion hSpot = scene.hotSpots[button - 1];

	// First, search for a moveTo action...
	for (int i = 0; i < hSpot.elements.length; i++) {
	    ResourceNode action = hSpot.elements[i];
	    if (action.type == 2  ||
		action.type == 3 ||
		action.type == 1) {
		
		controller.pendingCoord = (CoordinatePair)action;
	    }
	}

	// .. Then a open hotSpot action..
	for (int i = 0; i < hSpot.elements.length; i++) {
	    ResourceNode action = hSpot.elements[i];
	    if (action.type == 4 ) {
		activeHotspot = (ExternalViewer)action;
	    }
	}

	// Evaluate opening region before opening the new
	if (controller.pendingCoord != null) {
	    // A type 1 target with zoomFirst passes its zoom value to onButtonSelected and keeps
	    // playing. Any other target sets paused, which makes shouldAdvance return true.
	    if (((ResourceNode)controller.pendingCoord).type == 1) {
		Hotspot hotspot = (Hotspot)controller.pendingCoord;
		if (hotspot.zoomFirst) { 
		    onButtonSelected(hotspot.zoom);
		} else paused = true;
	    } else paused = true;
	} 

	if (activeHotspot != null) {
	    activeHotspot.attachApplet(controller.viewer);
	}


    }
    protected abstract void onButtonSelected(int i);

    public void mouseEntered(MouseEvent e) { }

    public void mouseExited(MouseEvent e) { }

    /**
     * selectButton(-1) reaches updateButtons(-1, -1), which presses slot 0; resetDrag then zeroes
     * yaw and pitch.
     */
    public void mouseReleased(MouseEvent e) {
	selectButton(-1);
	resetDrag();
	dragging = false;
    }

    /**
     * Resets slots 0 to 4 to up, then presses one slot per direction code: 0 presses slot 1, 1
     * presses slot 2, 2 presses slot 3 and 3 presses slot 4. With both codes at -1, only slot 0 is
     * pressed. Null slots are skipped.
     */
    protected void updateButtons(int hDir, int vDir) {
	int[] indices = new int[2];
	int i;

	for (i = 0; i < 5; i++) 
	    if (buttons[i] != null) 
		buttons[i].setState(JButtonSCv1.STATE_UP);


	indices[0] = hDir;
	indices[1] = vDir;

	if (hDir == -1 && vDir == -1) {
	    if (buttons[0] != null) buttons[0].setState(JButtonSCv1.STATE_DISABLED_DOWN);
	} else {
	    for (i = 0; i < indices.length; i++) {
		switch (indices[i]) {
		case 0 :
		    if (buttons[1] != null) buttons[1].setState(JButtonSCv1.STATE_DISABLED_DOWN);
		    break;
		case 1 : 
		    if (buttons[2] != null) buttons[2].setState(JButtonSCv1.STATE_DISABLED_DOWN);
		    break;
		case 2 : 
		    if (buttons[3] != null) buttons[3].setState(JButtonSCv1.STATE_DISABLED_DOWN);
		    break;
		case 3 : 
		    if (buttons[4] != null) buttons[4].setState(JButtonSCv1.STATE_DISABLED_DOWN);
		    break;
		}
	    }
	}
	
    }

    /**
     * button is a hitTest result; the canvas-relative point is shifted by the canvas origin before
     * the hint is placed.
     */
    protected void updateHint(int button, int x, int y) {
        //Show hint
	if (hint != null) {
	    if (button != lastButton && button != 0) {
		hint.showHint(null, canvas.getBounds().x + x, canvas.getBounds().y + y, scene.hotSpots[button-1].name);
	    }
	    if (button == 0) {
		hint.hideHint();
	    }
	}
	lastButton = button;
    }

    public void mouseMoved(MouseEvent e) {
	mouseX = e.getX();
	mouseY = e.getY();
        // The cursor shows a hand over a hotspot and the move cursor elsewhere.
        if (hitTest(e.getX(), e.getY()) != 0 ) {
	    canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
	} else {
	    canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));

	}
    }

    /**
     * Unlike mouseMoved, a drag also steers the view through lookAt.
     */
    public void mouseDragged(MouseEvent e) {
	    mouseX = e.getX();
	    mouseY = e.getY();

	    if (hitTest(e.getX(), e.getY()) != 0 ) {
		canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
	    } else {
		canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));

	    }
	    lookAt(e.getX(), e.getY());
	}

    /**
     * Resets through PlaybackThread, then starts this thread again.
     */
    public synchronized void restart() throws IOException {
	super.restart();
	start();
    }

    /**
     * Returns true when playback should move on to the next resource. A finished jump and paused
     * playback always advance.
     */
    protected boolean shouldAdvance(long now) {

	if (finished) return true;
	if (paused) return true;
       
	if (scene.timerEnabled) {

	    // 0: advance after a deadline, 1: advance after a frame count
	    if (scene.timerMode == 0) {
		// In deadline mode, a looping timer keeps playing while a redraw is pending; otherwise now
		// is compared against scene.duration.
		if (scene.timerLoop && needsRedraw) return false;
		    
		// Check if it's the time to change 
		// to another interactive resource.
		if (now > scene.duration)
		    return true;

	    } else if (scene.timerMode == 1) {
		// Frame-count mode advances only when frameCount equals timerCount exactly and no redraw
		// is pending; with timerCount 100 it fires at frame 100.
		if (!(needsRedraw)) {
		    if (frameCount == scene.timerCount) {
			return true;
		    }
		}
	    }
	}
	return false;
    }

    /**
     * Decodes the image at most once per scene while holding scene.lock. When a decoder is already
     * present, the method skips straight to loadScene and initButtons.
     */
    protected void loadPanorama() throws IOException {
	
	scene.lock.acquire(this);

	if (scene.decoder == null) {
	    controller.setMessage(new StringBuffer("Loading panorama ").append(scene.title).toString(), 1);
	    scene.decoder = new SmartImageLoader();

	    // Asign the progress listener..
	    scene.decoder.progressListener = this;

	    UrlLoader loader = new UrlLoader(controller.viewer.getCodeBase(), controller.resourcePath, scene.label);

	    try {
	        scene.decoder.load(true, canvas, loader.url);

		// Try to recover from a cancelled loading
		if (scene.decoder.cancelled) {
		    // A cancelled load clears the decoder and returns without loading the scene or the
		    // buttons.
		    scene.decoder = null;
		    scene.lock.release(this);
		    return;
		}
	    } catch (IOException e) {
		// Drops the partial decoder and releases the lock before rethrowing, so the scene is not
		// left locked or half-loaded.
		scene.decoder = null;
		scene.lock.release(this);
		throw e;
	    } 

	    // Shared load mode ==========================
	    if ( (sharedLoadMode == 2) &&
		 (loaderThread == null) ) {
		// Started at most once across all players, because loaderThread is static and is never
		// reset here.
		loaderThread = new PanoramaLoader(controller, controller.resources);
		loaderThread.start();
	    }
	    // Shared load mode ==========================

	}

	scene.lock.release(this);

	controller.setMessage("", 1);

	// This is a one-shot step: the flag is cleared after the first tracked load.
	if (controller.trackViewer) {
	    controller.viewerComponent.track("PanoramaViewer", true, false);
	    controller.trackViewer = false;
	}

	// loadScene runs before initButtons, so the subclass has the image before input listeners are
	// attached.
	scene.image = scene.decoder.image;

	loadScene();
	initButtons();

	if (region != null && textPanel != null)
	    textPanel.activate();

    }

    protected void initButtons() {

	// These listeners are removed in release; calling this twice without a release registers this
	// object twice.
	canvas.addMouseListener(this);
	canvas.addMouseMotionListener(this);
	canvas.addKeyListener(this);
	
	buttons[0] = PlaybackThread.controller.zoomInButton;
	buttons[1] = PlaybackThread.controller.stopButton;
	// Slot 0 gets no entry, so its buttonIndexMap value stays 0.
	buttonIndexMap[1] = 0;
	buttons[2] = PlaybackThread.controller.fullscreenButton;
	buttonIndexMap[2] = 1;
	buttons[3] = PlaybackThread.controller.rewindButton;
	buttonIndexMap[3] = 2;
	buttons[4] = PlaybackThread.controller.zoomOutButton;
	buttonIndexMap[4] = 3;

	buttons[5] = PlaybackThread.controller.nextButton;
	buttons[6] = PlaybackThread.controller.prevButton;
	buttons[7] = PlaybackThread.controller.menuButton;
	
	int i;
	
	// Slots 0 to 5 are always armed; slots 6 and 7 are armed only for non-flat scenes.
	for (i = 0; i < buttons.length; i++) { 
	    if (i <=  5) { 
		if (buttons[i] != null) {
		    buttons[i].setState(JButtonSCv1.STATE_UP);
		    buttons[i].addListener(this); 
		}
	    }
	    if (i > 5) {
		if (!(scene.flat))
		    if (buttons[i] != null) {
			buttons[i].setState(JButtonSCv1.STATE_UP);
			buttons[i].addListener(this);
		    }
	    }
	}
	
	// With no hotspots, the autoplay button is disabled and detached; otherwise it shows pressed
	// while autoPlay is on.
	if (buttons[5] != null) {
	    if (scene.hotSpots.length == 0) {
		buttons[5].setState(JButtonSCv1.STATE_DISABLED);
		buttons[5].removeListeners();
	    } else {
		if (autoPlay) buttons[5].setState(JButtonSCv1.STATE_DOWN);
	    }
	}
	
	// Presses the start direction's button, since currentIndex holds a direction code as
	// updateButtons expects.
	if(hotspotActive)
	  selectButton(currentIndex);
    }


    public void actionPerformed(ActionEvent action) { 

	canvas.requestFocus();

	Object source;
        // Only sources whose runtime class name is exactly JButtonSCv1 are handled; any other
        // action source is ignored.
        if ((source = action.getSource()).getClass().getName().equals("JButtonSCv1")) {
		
	    if (source == buttons[5]) {

		autoPlay = !autoPlay;
		
	    } else if (source == buttons[6]) {
		needsRedraw = true;
	    } else if (source == buttons[7]) {
		needsRedraw = true;
	    } else {
	    	
	        int i;
		// Slots 0 to 4 act as a radio group: the clicked slot is pressed and records its
		// direction, and the others go up. Clicking slot 0 clears hotspotActive, and any other
		// slot sets it.
		for (i = 0; i < 5; i++) {
		    if (source == buttons[i]) {
			buttons[i].setState(JButtonSCv1.STATE_DISABLED_DOWN);
			currentIndex = buttonIndexMap[i];
		    } else if (buttons[i] != null){ 
			buttons[i].setState(JButtonSCv1.STATE_UP);
		    }
		}

		if (source == buttons[0]) hotspotActive = false;
		else hotspotActive = true;

		needsRedraw = true;
	    }
	}
    }

    public void keyTyped(KeyEvent e) { }

    public void keyPressed(KeyEvent e) {

        if (e.getKeyCode() == KeyEvent.VK_A) { 
	    needsRedraw = true;
	    }
        if (e.getKeyCode() == KeyEvent.VK_Z) {
	    needsRedraw = true;
	}
    }

    public void keyReleased(KeyEvent event) { }

     /**
      * Undoes initButtons and loadPanorama: hides the hint, disables and detaches every button,
      * removes the canvas listeners and returns the canvas to automatic redraw.
      */
     protected void release() {
	 if (hint != null) hint.hideHint();
	 
	if (region != null  && textPanel !=  null )
	    textPanel.deactivate();

	 int i = 0;
	 for (i = 0; i < buttons.length; i++) {
	     if (buttons[i] != null) {
		 buttons[i].setState(JButtonSCv1.STATE_DISABLED);
		 buttons[i].removeListeners(); 
	     }
	 }

	scene.colorTable = null;

	// In shared mode the decoded image is kept for reuse. Otherwise the decoder is dropped; a load
	// that failed has left none.
	if (sharedLoadMode == 0) {
	    scene.image = null;
	    if (scene.decoder != null)
		scene.decoder.release();
	    scene.decoder = null;
	}
	 
	 canvas.removeMouseListener(this);
	 canvas.removeMouseMotionListener(this);
	 canvas.removeKeyListener(this);

	// Lets the subclass reset its own button state once every button has been detached.
	clearButtonStates();
	canvas.setAutoRedraw(true);
	System.gc();
     }

}
// END =======================================================================
