/*
 * Runs a background thread that loads a map texture, then at about 30 frames per second scrolls
 * and rescales a view of it into a pixel buffer, overlays sublayer sprites, and can tint a wedge
 * of pixels around one sublayer with a light colour. Mouse, key and navigation-button handlers
 * only write the speed fields, and the animation loop reads them on its next frame to move the
 * projection. Each frame the loop projects the viewport into backgroundPixels, recomputes sprite
 * screen positions, builds the light map, and blends the light into outputPixels. It then pushes
 * outputPixels to the image that draw paints. loadMap must succeed before any other buffer is
 * used, and releaseResources nulls all of them once the loop stops.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/*******************************************************

   The MapPlayer class animates and displays a scrollable map
   with its sublayer images.

********************************************************/

class MapPlayer extends Thread 
	implements Processor, MouseListener, MouseMotionListener, KeyListener, ActionListener, Drawable  {

	// animation parameters

	protected volatile boolean stopped;
	/**
	 * Visitor objects that notifyFrameListeners visits; in this class that happens only when
	 * loadMap fails.
	 */
	protected Vector listeners;
	protected Panorama map;
	protected JMapSCv1 canvas;
	protected TourPlayer player;
	/**
	 * While true, the loop treats every frame as idle and applies no scrolling or zooming; a press
	 * on empty map space sets it back to false.
	 */
	public static boolean suppressInput = false;

	// projection parameters

	protected ImageScaler projection;
	protected int width;
	protected int height;
	protected double worldWidth;
	protected double worldHeight;
	protected double viewOffsetY;
	protected Image sourceImage;
	protected Image backBuffer;
	protected int[] backgroundPixels;
	protected int[] outputPixels;
	protected MemoryImageSource imageSource;
	/**
	 * Screen point of each sublayer's centre, indexed like map.sublayers; a point outside
	 * 0..width-1 or 0..height-1 means the sprite is hidden and cannot be picked.
	 */
	protected Point[] screenPositions;
	/**
	 * Hotspot number from the last hover test, 1-based, with 0 meaning none.
	 */
	protected int lastSelected;

	// light parameters

	protected boolean lightEnabled;
	/**
	 * Compared with lightEnabled in the idle branch of run; enableLight and disableLight each
	 * leave the two flags unequal.
	 */
	protected boolean redrawPending;
	protected boolean percentRadius;
	/**
	 * Light radius as a percentage of the larger screen side, used only when percentRadius is
	 * true.
	 */
	protected int lightRadiusPercent;
	/**
	 * Percent taken off full light strength in the fixed-radius mode; 25 gives a shade weight of
	 * 768 out of 1024.
	 */
	protected int softness;
	protected Color lightColor;
	/**
	 * Index into map.sublayers of the sprite the light is centred on.
	 */
	protected int targetIndex;
	/**
	 * Per-pixel angle around the light target in 20-bit fixed-point radians, from 0 up to 2*pi, or
	 * -1 for pixels outside the light circle.
	 */
	protected int[] angles;
	/**
	 * Precomputed atan2 values for every offset from -width..width-1 by -height..height-1, so the
	 * per-pixel loop needs no trigonometry.
	 */
	protected int[] angleTable;
	/**
	 * Per-pixel light weight from 0 to 1024, where 1024 means pure light colour.
	 */
	protected int[] shadePixels;

	/**
	 * Light direction in degrees, 0 up to 360, set by setView; tilt is the full angular width of
	 * the lit wedge in degrees.
	 */
	protected double heading;
	protected double tilt;
	/**
	 * Heading and tilt used for the last light pass; a difference triggers a redraw on an idle
	 * frame.
	 */
	protected double lastHeading;	
	protected double lastTilt;

	// scrolling speed parameters

	static int frameRate = 30;
	/**
	 * Per-frame change added to projection.centerX; verticalSpeed does the same for centerY.
	 */
	protected double horizontalSpeed;
	protected double verticalSpeed;
	/**
	 * Per-frame change added to projection.scale, set by the zoom buttons and the A and Z keys.
	 */
	protected double turnSpeed;
	static double defaultPanSpeedX = 1.7;
	static double defaultPanSpeedY = 1.7;
	static double defaultMoveSpeed = 0.2;
	static double defaultTurnRate = 0.2;
	static double maxTurnSpeed = 2.0;
	protected double maxHorizontalSpeed = defaultPanSpeedX;
	protected double maxVerticalSpeed = defaultPanSpeedY;
	protected double moveSpeed = defaultMoveSpeed;
	protected double turnRate = defaultTurnRate;

	// dragging parameters

	protected boolean dragging;
	/**
	 * Last pointer position, clamped to the canvas while dragging and used for the popup hit test.
	 */
	protected int mouseX;
	protected int mouseY;
	

	/**
	 * Composes a frame off-screen: the projected map, then the sprites, then any popup overlay,
	 * and only then copies the result to g, so partial frames are never shown.
	 */
	public void draw(Graphics g){
		Graphics backBufferGraphics = backBuffer.getGraphics();
		backBufferGraphics.drawImage(sourceImage, 0, 0, canvas);
		drawObjects(backBufferGraphics);
		backBufferGraphics.dispose();
		
		if(canvas.popupMenu != null) canvas.popupMenu.applyOverlay(backBuffer);

		g.drawImage(backBuffer, 0, 0, canvas);
	}

	/**
	 * Setting redrawPending differently from lightEnabled makes the idle branch of run recompute
	 * the light, and drawLight then copies the unlit background.
	 */
	public void disableLight() {
		redrawPending = true;
		lightEnabled = false;
	}

	public void mouseClicked(MouseEvent event) {
	}
	
	/**
	 * Restores outputPixels from backgroundPixels and then recolours the pixels whose angle lies
	 * within tilt/2 of the heading. Pixel angles come from computeLightMap, so that method must
	 * run first for the same radius and target.
	 */
	protected void drawLight() {
		// clear light pixels from last frame

		System.arraycopy(backgroundPixels, 0, outputPixels, 0, width * height);
		// The copy above always runs, so turning the light off leaves a plain map.
		if (!lightEnabled)
	   		return;

		Point p = screenPositions[targetIndex];
		if (p.x < 0 || p.y < 0 || p.x >= width || p.y >= height)
	   		return;

		int radius; 

		// set light radius as a percentage of screen size or to the screen diagonal

		if (percentRadius)
	  		radius = lightRadiusPercent * (width > height ? width : height) / 100;
		else
	   		radius = (int) Math.sqrt(width * width + height * height);

		// clip light region to screen

		Rectangle lightRegion = new Rectangle( 
		p.x - radius, p.y - radius, radius * 2, radius * 2);
		Rectangle screenRegion = new Rectangle( 0, 0, width, height);
		if (!lightRegion.intersects(screenRegion))
	   		return;
		Rectangle r = lightRegion.intersection(screenRegion);
		
		// light each pixel based on its location and angular distance from viewer

		double attenuation = 1024.0 / (radius * radius);
		int startY = r.y;
		int endY = r.y + r.height;
		int startX = r.x;
		int endX = r.x + r.width;
		// pi in 20-bit fixed point
		int halfMax = 3294198;
		int max = halfMax * 2;
		// Tilt in degrees becomes half its angle in 20-bit fixed point. Tilt 60 gives 549033,
		// about 30 degrees, so the lit wedge spans heading plus or minus 30 degrees. The -1 that
		// enableLight stores gives a negative t, which lights nothing until setView is called.
		int t = (int)(tilt * Math.PI/180 * 512 * 1024);
		// A heading of 90 gives 1647099, which is pi/2 in the same fixed point as the angles
		// array.
		int a = (int)(heading * Math.PI / 180.0 * 1024 * 1024);
		int l = lightColor.getRGB();
		int lr = (l >> 16) & 0xff;
		int lg = (l >> 8) & 0xff;
		int lb = l & 0xff;
		
		for (int dy = startY; dy < endY; dy++) {
			int i = dy * width + startX;
			for (int dx = startX; dx <endX; dx++) {
		   		// A value of -1 marks a pixel outside the light circle, left as background.
		   		int alpha = angles[i];
		   		if (alpha >= 0) {
			 		// Takes the shortest way round the circle. With alpha 6000000, about 328
			 		// degrees, and a equal to 0, dist becomes max minus 6000000, which is 588396,
			 		// about 32 degrees.
			 		int dist = alpha - a;
			 		if (dist < 0)
						dist = -dist;

			 		if (dist > halfMax)
						dist = max - dist;

			 		if (dist < t) {
						// blend background and light color by the shade weight (0..1024)
						int shade = shadePixels[i];
						int inverse = 1024 - shade;
						int c = backgroundPixels[i];
						int r1 = (c >> 16) & 0xff;
						int g = (c >> 8) & 0xff;
						int b = c & 0xff;
						// Linear blend in 1/1024 steps. A shade of 512 gives half background and
						// half light colour, and the shift by 10 divides by 1024.
						r1 = (r1 * inverse + lr * shade) >> 10;
						g = (g * inverse + lg * shade) >> 10;
						b = (b * inverse + lb * shade) >> 10;
						r1 = r1 << 16;
						g = g << 8;
						// The constant sets alpha to 0xff so the pixel is opaque in the default
						// RGB colour model.
						c = -16777216 | r1 | g | b;
						outputPixels[i] = c;
					}
				}

		   		// The index advances for every column, lit or not, so it stays at dy * width + dx.
		   		i++;
			}
		}
	}

	protected Point toScreen(double wx, double wy) {
		return projection.toScreenPoint(wx, wy, width, height);
	}
	
	/**
	 * Stops all panning when the button is released. If the release lands on a sublayer with
	 * children and a popup menu exists, it fills the menu with one item per child and opens it at
	 * the pointer.
	 */
	public void mouseReleased(MouseEvent event) {
		horizontalSpeed = 0.0;
		verticalSpeed = 0.0;
		dragging = false;
		PanoramaPlayer.mouseDown=false;
		// The result is 1-based, so 0 means no sprite and i - 1 is the array index.
		int i = findObjectAt(event.getX(), event.getY());
		if (i != 0) {
	   		ImageElement element = map.sublayers[i - 1];
	   		if (element.children.length > 0 && canvas.popupMenu != null ) {
	   			for(int n = 0; n < element.children.length; n++){
	   				Node nodeChild = element.children[n];
	   				canvas.popupMenu.addItem(nodeChild.label, nodeChild);
	   			}
				canvas.popupMenu.show(event.getX(), event.getY());
				return;
	   		}
		}
	}

	/**
	 * Only sources whose runtime class name is JButtonSCv1 are handled. Each button sets one
	 * motion and zeroes the others, so only one motion applies at a time.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource().getClass().getName().equals("JButtonSCv1")  ) {
			
			// The zoom buttons zoom only while held: the PressButton command starts a change of
			// maxTurnSpeed per frame to projection.scale, and any other command stops it.
			if (event.getSource() == player.zoomInMapButton) {System.out.println("0");
				if (event.getActionCommand().equals("PressButton")) {System.out.println("1");
	   				turnSpeed = -maxTurnSpeed;
				} else {System.out.println("2");	
	   				turnSpeed = 0.0;
				} horizontalSpeed = 0.0;
				verticalSpeed = 0.0;
			} else if (event.getSource() == player.zoomOutMapButton) {System.out.println("4");
				if (event.getActionCommand().equals("PressButton")) {System.out.println("5");

	   				turnSpeed = maxTurnSpeed;
				} else {System.out.println("6");

	  				turnSpeed = 0.0;
				} horizontalSpeed = 0.0;
				verticalSpeed = 0.0;
			} else if (event.getSource() == player.leftMapButton) {
				turnSpeed = 0.0;
				horizontalSpeed = -moveSpeed;
				verticalSpeed = 0.0;
			} else if (event.getSource() == player.rightMapButton) {
				turnSpeed = 0.0;
				horizontalSpeed = moveSpeed;
				verticalSpeed = 0.0;
			} else if (event.getSource() == player.upMapButton) {
				turnSpeed = 0.0;
				horizontalSpeed = 0.0;
				verticalSpeed = turnRate;
			} else if (event.getSource() == player.downMapButton) {
				turnSpeed = 0.0;
				horizontalSpeed = 0.0;
				verticalSpeed = -turnRate;
			} else if (event.getSource() == player.stopMapButton) {
				turnSpeed = 0.0;
				horizontalSpeed = 0.0;
				verticalSpeed = 0.0;
			}
		}
		// Returns focus to the canvas so the A and Z keys keep reaching keyPressed after a button
		// click.
		canvas.requestFocus();
	}

	/**
	 * Viewport size is read once here. Every buffer loadMap allocates is width * height, so later
	 * canvas resizes are not followed.
	 */
	MapPlayer(TourPlayer player, JMapSCv1 canvas, Panorama map) {
		super("MapPlayer");
		this.player = player;
		this.canvas = canvas;
		this.map = map;
		width = canvas.getBounds().width;
		height = canvas.getBounds().height;
		dragging = false;
		lastSelected = 0;
		listeners = new Vector();
		lightEnabled = false;
	}

	public void mousePressed(MouseEvent event) {
		// The popup hit test uses the last moved position, not this event's, so a press on an open
		// popup is left to the popup.
		if (canvas.popupMenu == null || !canvas.popupMenu.containsPoint(mouseX, mouseY) ) {
		int i = findObjectAt(event.getX(), event.getY());
		if (i == 0) { 
			dragging = true;
			PanoramaPlayer.mouseDown=true;
			MapPlayer.suppressInput=false;
		  	canvas.requestFocus();
		  	turnSpeed = 0.0;
		  	// Reuses the drag handler so the press itself sets a pan speed in proportion to the
		  	// pointer's distance from the centre.
		  	mouseDragged(event);
		  	if (canvas.label != null) {
				canvas.label.setText(map.caption);
	    	}
		} else {
	   		if (canvas.label != null)	
				canvas.label.setText(map.sublayers[i - 1].source);
		} 
		}
		canvas.requestFocus();
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Shows the sublayer's source as a tooltip only when the pointer enters a different sprite, so
	 * moving within one sprite does not re-show it. Leaving all sprites hides it. The hint
	 * position adds the canvas origin to x and y.
	 */
	protected void updateHover(int i, int x, int y) {
		if (canvas.hint != null) { 
			if (i != lastSelected && i != 0) {
				canvas.hint.showText
				(null, canvas.getBounds().x + x, canvas.getBounds().y + y, 
				map.sublayers[i - 1].source);
			}
			if (i == 0) {
				canvas.hint.hideHint();
	  		}
		}
		lastSelected = i;
	}

	/**
	 * Converts each sublayer's display coordinates to world coordinates centred on 0, with y
	 * flipped to grow upward and shifted by viewOffsetY. This is the same transform run uses for
	 * the start position.
	 */
	protected void updateScreenPositions() {
		for (int i = 0; i < map.sublayers.length; i++) {
		   Point2D.Double d = map.sublayers[i].scaleToDisplay(worldWidth, worldHeight);	
		   screenPositions[i] = 
				toScreen(d.x - worldWidth * 0.5, 
						 worldHeight * 0.5 - d.y + viewOffsetY);
		}
	}

	/**
	 * A and Z zoom only while held; keyReleased zeroes turnSpeed.
	 */
	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_A) {
			turnSpeed = -maxTurnSpeed;
		}		
		if (event.getKeyCode() == KeyEvent.VK_Z) {
			turnSpeed = maxTurnSpeed;
		}	
	}

	public void mouseMoved(MouseEvent event) {
		mouseX = event.getX();
		mouseY = event.getY();
		
		// Passing 0 to updateHover hides any tooltip while the pointer is over the popup.
		if(canvas.popupMenu != null && canvas.popupMenu.containsPoint(mouseX, mouseY)) updateHover(0, mouseX, mouseY);
		else
		// search for hot spot
		{
		int i = findObjectAt(mouseX, mouseY);

		// change cursor to pointing finger if cursor is over hot spot

		if (i != 0)
	   		canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
		else
	   		canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR)); 
	   	}
	}

	/**
	 * Returns the 1-based index of the sprite whose image rectangle contains (x, y), or 0 for
	 * none. It also updates the tooltip, so callers get that side effect on every call.
	 */
	protected int findObjectAt(int x, int y) {
		// search for hot spot
		int selected = 0;

		if (x < 0) 
		   x = 0;
		else if (x >= width) 
		   x = width - 1;

		if (y < 0)
		   y = 0;
		else if (y >= height)
		   y = height - 1;

		// Every sprite is tested, so where sprites overlap the one with the highest index wins,
		// matching the one drawObjects paints last.
		for (int i = 0; i < map.sublayers.length; i++) {
  	 		ImageElement v = map.sublayers[i];
	   		if (v.image != null) {
				// Only sprites whose centre is on screen can be picked, the same rule drawObjects
				// uses to draw them.
				if (screenPositions[i].x >= 0 && screenPositions[i].y >= 0 && 
		   			screenPositions[i].x < width && 
		   			screenPositions[i].y < height &&
		   			x>=screenPositions[i].x - v.image.getWidth(canvas)*0.5 &&
		   			y>=screenPositions[i].y - v.image.getHeight(canvas)*0.5 &&
		   			x< screenPositions[i].x + v.image.getWidth(canvas)*0.5 && 
		   			y<screenPositions[i].y + v.image.getHeight(canvas)*0.5 )
		   			selected = i + 1;
	   		}
		}	
		// update tooltip when hot spot entered or left

		updateHover(selected, x, y);
		return selected;
	}

	/**
	 * Draws each loaded sprite centred on its screen position, rounding by adding 0.5. A sprite
	 * whose centre is off screen is skipped even if part of it would be visible.
	 */
	protected void drawObjects(Graphics graphics) {
		for (int i = 0; i < map.sublayers.length; i++) {
	  	 	ImageElement element = map.sublayers[i];

	   		if (element.image != null) {
				// draw sprite if within viewport
				if (screenPositions[i].x >= 0 && screenPositions[i].y >= 0 &&  
		   		screenPositions[i].x < width && 
		   		screenPositions[i].y < height)
		   			graphics.drawImage(element.image, 
		   				(int) (screenPositions[i].x - element.image.getWidth(canvas) *
				  				0.5 + 0.5),
				 		(int) (screenPositions[i].y - 
				 			   element.image.getHeight(canvas) * 0.5 + 0.5), canvas);
	   		}
		}
	}

	/**
	 * Sets the pan speed from the pointer's offset from the view centre. On a 640 pixel wide view,
	 * x = 480 gives (480 - 320) * 1.7 / 320 = 0.85 per frame, and the right edge gives nearly the
	 * full 1.7.
	 */
	public void mouseDragged(MouseEvent event) {
		
		mouseX = event.getX();
		mouseY = event.getY();
		
		// The cursor changes only when the pointer is not over the popup.
		if(canvas.popupMenu == null || !canvas.popupMenu.containsPoint(mouseX, mouseY) ){
		// search for hot spot

			int i = findObjectAt(event.getX(), event.getY());

		// change cursor to pointing finger if cursor is over hot spot

			if (i != 0)
				canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
			else
				canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR)); 
		}

		// require mouse is within viewport for dragging

		if (mouseX < 0)
	   		mouseX = 0;
		else if (mouseX >= canvas.getBounds().width) 
	   		mouseX = canvas.getBounds().width - 1;

		if (mouseY < 0)
	   		mouseY = 0;
		else if (mouseY >= canvas.getBounds().height)
	   		mouseY = canvas.getBounds().height - 1;

		// adjust translation speed based on mouse drag

		double mx = width * 0.5;
		double my = height * 0.5;
		horizontalSpeed = 
		(mouseX - mx) * maxHorizontalSpeed / mx;
		// Screen y grows downward, so it is negated: dragging above the centre gives a positive
		// verticalSpeed.
		verticalSpeed = - ((mouseY - my) * maxVerticalSpeed) /my;
	}

	/**
	 * Thread body. It loads the map, or on failure frees resources and notifies listeners, then
	 * animates until requestStop sets stopped, and finally unregisters its handlers and frees
	 * everything.
	 */
	public void run() {
		// notifyFrameListeners runs only on this failure path.
		if (!loadMap()) {
			releaseResources();
			notifyFrameListeners();
			return;
		}
		// main animation loop

		long t = 1000 / 30;

		// set start position and add listeners
  		projection.centerX = worldWidth * map.position.x / 1000 - worldWidth*0.5;
  		// map.position is in thousandths of the world size. x = 500 puts centerX at 0, the world
  		// centre, and y = 0 puts centerY at worldHeight/2 + viewOffsetY, the top.
  		projection.centerY = worldHeight * 0.5 - worldHeight*map.position.y/1000 + viewOffsetY;
  		projection.scale = map.defaultZoom;
       turnSpeed = 0.0;
  		// Handlers are added only after loadMap, so no input event can reach the null buffers used
  		// before loading.
  		canvas.addMouseListener(this);
  		canvas.addMouseMotionListener(this);
  		canvas.addKeyListener(this);
  		canvas.addItem(this);

  		// render frames until stopped
  		boolean forceUpdate = true;

  		// stopped is volatile, so a requestStop from another thread is seen by the next check, at
  		// most about one frame later.
  		while (!stopped) {

     			long time = System.currentTimeMillis();
           
     			// forceUpdate makes the first frame take the moving branch, which fills the
     			// buffers even when nothing is moving.
     			if ((horizontalSpeed == 0.0 && verticalSpeed == 0.0 && turnSpeed == 0.0 ||
					suppressInput) && !forceUpdate) {
          			// Nothing in this class sets lightEnabled and redrawPending equal again, so
          			// after enableLight or disableLight this branch runs on every idle frame.
          			if (lightEnabled != redrawPending) {
	      				// redraw map after light state change
               		computeLightMap();
               		drawLight(); 
               		lastHeading = heading;
               		lastTilt = tilt;
               		imageSource.newPixels();
               		canvas.repaint();
         			} else if (heading != lastHeading || tilt != lastTilt) {
         	   			// redraw map after tilt/heading change
      		   		drawLight();
      		   		lastHeading = heading;
       		   		lastTilt = tilt;
           			imageSource.newPixels();
         	   		canvas.repaint();
          			}
          		} else {
                // Moving branch: computeViewport gets the speeds added to the current centre and
                // scale, and fills backgroundPixels.
                forceUpdate = false;
           
		   		// compute new roll
		   		double newRoll = projection.scale + turnSpeed;
		 
		   		// redraw viewport after movement
		   		int result = projection.computeViewport
					(projection.centerX + horizontalSpeed, 
					projection.centerY + verticalSpeed, newRoll, width, 
					height, backgroundPixels);
			
		   		// The bits come from projection.computeViewport: 4 and 8 stop horizontal motion, and 1 and
		   		// 2 stop vertical motion. This keeps a held drag from pushing against the scroll
		   		// edge every frame.
		   		if ((result & 4) != 0 || (result & 8) != 0)
					// cancel horizontal motion after reaching scroll limits
					horizontalSpeed = 0.0;

		  		// When the view hits a scroll edge, the speed on that axis is dropped.
		  		if ((result & 1) != 0 || (result & 2) != 0)
					// cancel vertical motion after reaching scroll limits
					verticalSpeed = 0.0;

		   		// These must run in this order: sprite positions feed the light target, the light
		   		// map feeds drawLight, and drawLight reads the fresh backgroundPixels.
		   		updateScreenPositions();
		  		computeLightMap();
		   		drawLight();
				lastHeading = heading;  
				lastTilt = tilt;

		   // draw new map frame

		   		imageSource.newPixels();
		   		canvas.repaint();
				}

				// Runs on idle frames too, so the buttons follow speed changes made by input
				// handlers.
				updateButtons();

				// Sleeps only for what is left of the 33 ms frame budget (1000 / 30); a slow frame
				// is followed at once by the next.
				long dt = System.currentTimeMillis() - time; 

				// update animation every 1/30 second

				if (t - dt > 0) {
		   			try {
			   		Thread.sleep(t - dt);
		   			} catch (Exception exception) {}
				}

		}

		// Handlers are removed before the buffers are nulled, so late events do not reach freed
		// arrays.
		canvas.removeMouseListener(this);
		canvas.removeMouseMotionListener(this);
		canvas.removeKeyListener(this);
		canvas.removeItem(this);
		releaseResources();
	}

	/**
	 * Also called after a failed load, so it checks each button for null and each buffer may still
	 * be unset.
	 */
	protected void releaseResources()
	{
		// free remaining references

		if (player.rightMapButton != null) {
		player.rightMapButton.setState(JButtonSCv1.disabledState);
		player.rightMapButton.clearListeners();
		}
		if (player.leftMapButton != null) {
		player.leftMapButton.setState(JButtonSCv1.disabledState);
		player.leftMapButton.clearListeners();
		}
		if (player.upMapButton != null) {
		player.upMapButton.setState(JButtonSCv1.disabledState);
		player.upMapButton.clearListeners();
		}
		if (player.downMapButton != null) {
		player.downMapButton.setState(JButtonSCv1.disabledState);
		player.downMapButton.clearListeners();
		}
		if (player.stopMapButton != null) {
		player.stopMapButton.setState(JButtonSCv1.disabledState);
		player.stopMapButton.clearListeners();
		}
		if (player.zoomInMapButton != null) {
		player.zoomInMapButton.setState(JButtonSCv1.disabledState);
		player.zoomInMapButton.clearListeners();
		}
		if (player.zoomOutMapButton != null) {
		player.zoomOutMapButton.setState(JButtonSCv1.disabledState);
		player.zoomOutMapButton.clearListeners();
		}
  		// Drops the texture, pyramid and sprite images so they can be collected once the player
  		// ends.
  		map.overlayImage = null;

  		map.texture = null;

  		if (projection != null) {
	   		projection.clear();
	   		projection = null;
		}
  		backgroundPixels = null;
  		outputPixels = null;
  		backBuffer = null;
  		sourceImage = null;
  		imageSource = null;
  		screenPositions = null;
  		angles = null;
  		shadePixels = null;
  		angleTable = null;
  		for (int i = 0; i < map.sublayers.length; i++)
	   		map.sublayers[i].image = null;
	}


	/**
	 * Synchronized so notifyAll is legal. The loop polls stopped, and process uses it to cancel a
	 * load in progress.
	 */
	public synchronized void requestStop() {
		stopped = true;
		notifyAll();
	}

	/**
	 * Calls Thread.start, which throws IllegalThreadStateException if this thread has already been
	 * started.
	 */
	public synchronized void startPlaying() {
 		stopped = false;
 		start();
	}

	public void keyReleased(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_A) {
			turnSpeed = 0.0;
		}		
		if (event.getKeyCode() == KeyEvent.VK_Z) {
			turnSpeed = 0.0;
		}	
	}

	public void addListener(Visitor listener) {
		listeners.add(listener);
	}

	/**
	 * Returns false if the texture load throws or is cancelled, or if grabbing pixels or building
	 * the pyramid fails. In those cases no buttons are enabled.
	 */
	protected boolean loadMap() {
		player.setStatus(2, "Loading map ...");
		map.texture = new SmartPanoramaImage();

		// Registers this player for load progress callbacks; process shows the percentage and can
		// cancel the load.
		map.texture.processor = this;
		boolean source=false;
		try 
		{
			ResourceLocator rl = new ResourceLocator(player.host.getCodeBase(), player.resourcePath, map.name); 
		map.texture.load(true, canvas, rl.url );
		} 
		catch (Exception ex)
		{
	   		source=true;
		}
		if (map.texture.cancelled || source)
		{
	   		return false;
	
		}
		map.overlayImage = map.texture.image;

		map.width = map.texture.width;
		map.height = map.texture.height;
		screenPositions = new Point[map.sublayers.length];

		for (int i = 0; i < map.sublayers.length; i++) {
	   		map.sublayers[i].loadImage(player.host);
	   		screenPositions[i] = new Point(-1, -1);
		}

		// allocate output buffers

		backgroundPixels = new int[width * height];
		angles = new int[width * height];
		shadePixels = new int[width * height]; 
		outputPixels = new int[width * height];
		// outputPixels is the live backing store of sourceImage. setAnimated(true) lets each
		// newPixels call in run resend it, and drawLight writes into it in place.
		imageSource = new MemoryImageSource(width, height, ColorModel.getRGBdefault(),
          outputPixels, 0, width);
		imageSource.setAnimated(true);
		imageSource.setFullBufferUpdates(false);
		sourceImage = canvas.createImage(imageSource);
		backBuffer = canvas.createImage(width, height);

		// initialize image projection parameters

		worldWidth = map.texture.startPitch;
		// The loaded texture supplies the world size and the vertical view offset passed to
		// ImageScaler.
		worldHeight = map.texture.startYaw;
		viewOffsetY = map.texture.rotation;
		// Index (y + height) * 2 * width + (x + width) holds atan2(y, x) times 2^20, rounded, over
		// the range -pi..pi.
		angleTable = new int[width * 2 * height * 2];
		int index = 0;
		for(int y = -height; y < height; y++)
	 		for (int x = -width; x < width; x++)
	    		angleTable[index++] = (int)
	      		(Math.atan2(y, x) * 1024 * 1024 + 0.5);
		try {
		PixelGrabber g;
		int[] pixels = new int[map.width * map.height];
	        g = new PixelGrabber(map.overlayImage,
	           	   0, 0, map.width, map.height,
	           	   pixels, 0, map.width);
		// Blocks until every pixel of the overlay image has been copied into pixels.
		g.grabPixels();
		projection = new ImageScaler(worldWidth, worldHeight, 
		   viewOffsetY, map.minZoom, map.maxZoom, true, true, canvas.getBackground());
		projection.buildPyramid(pixels, map.width, map.height);
		// The pyramid is built by now, so the full-size copy is released.
		pixels = null;
		System.gc();
		}
		catch (Exception ex) {
	  		return false;
		}

		// enable navigation buttons

		if (player.rightMapButton != null) {
		// Buttons are enabled and listened to only after a successful load; releaseResources
		// undoes both.
		player.rightMapButton.setState(JButtonSCv1.normalState);
		player.rightMapButton.addActionListener(this);
		}
		if (player.leftMapButton != null) {
		player.leftMapButton.setState(JButtonSCv1.normalState);
		player.leftMapButton.addActionListener(this);
		}
		if (player.upMapButton != null) {
		player.upMapButton.setState(JButtonSCv1.normalState);
		player.upMapButton.addActionListener(this);
		}
		if (player.downMapButton != null) {
		player.downMapButton.setState(JButtonSCv1.normalState);
		player.downMapButton.addActionListener(this);
		}
		if (player.stopMapButton != null) {
		player.stopMapButton.setState(JButtonSCv1.normalState);
		player.stopMapButton.addActionListener(this);
		}
		if (player.zoomInMapButton != null) {
		player.zoomInMapButton.setState(JButtonSCv1.normalState);
		player.zoomInMapButton.addActionListener(this);
		}
		if (player.zoomOutMapButton != null) {
		player.zoomOutMapButton.setState(JButtonSCv1.normalState);
		player.zoomOutMapButton.addActionListener(this);
		}

		
		// Clears the loading text once setup is complete.
		player.setStatus(2, ""); // remove progress info from screen.

		return true;
	}

public void mouseEntered(MouseEvent event) {}

/**
 * Targets the last sublayer whose duration equals groupIndex; if none matches, targetIndex keeps
 * its previous value.
 */
public void enableLight( int groupIndex, Color color, boolean 
	   percent, int radius, int softness) {
	for (int i = 0; i < map.sublayers.length; i++) {
		if (map.sublayers[i].duration == groupIndex) {
	   		targetIndex = i;
		}
	}
	lightColor = color;
	percentRadius = percent;
	lightRadiusPercent = radius;
	this.softness = softness;
	// Setting heading and tilt to -1 lights nothing until setView supplies a positive tilt.
	lastHeading = -1.0;
	heading = -1.0;
	tilt = -1.0;
	lastTilt = -1.0;
	redrawPending = false;
	lightEnabled = true;
}

/**
 * Negates the heading and wraps it into 0..360, so 90 becomes 270 and -30 becomes 30.
 */
public void setView(double heading, double tilt) {

		// convert to positive headings from map
		heading = -heading;
		while (heading >= 360) {
	  	heading -= 360;
		}
		while (heading < 0) {
	  	heading += 360;
		}
		this.heading = heading;
		this.tilt = tilt;
	}

	/**
	 * Lets each registered Visitor inspect this player.
	 */
	protected void notifyFrameListeners() {
		for (int i = 0; i < listeners.size(); i++) {
	   		((Visitor)listeners.get(i)).visit(this);
		}
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Load progress callback. Setting cancelled while stopped lets loadMap return false as soon as
	 * the load stops.
	 */
	public void process(SmartPanoramaImage tx, int complete) {
		if (stopped)
	   		tx.cancelled= true;
		String name =map.caption != "" ? map.caption : map.name;
		player.setStatus(2, "Loading map \"" + name + "\" ... " + complete + "%");
	}
	
	public void removeListener(Visitor listener) {
		listeners.remove(listener);
	}

	/**
	 * Fills angles and shadePixels inside the clipped square around the light target. Pixels
	 * inside the circle get their angle measured from the target, with y flipped to grow upward;
	 * all others get -1.
	 */
	protected void computeLightMap() {
		if (!lightEnabled)
  		   return;
		// Same on-screen and radius checks as drawLight, so both work on the same rectangle.
		Point p = screenPositions[targetIndex];
		if (p.x < 0 || p.y < 0 || p.x >= width || p.y >= height)
	   		return;
		int radius; 

		// set light radius as a percentage of screen size or to the screen diagonal

		if (percentRadius)
	   		radius = lightRadiusPercent * (width > height ? width : height) / 100;
		else
	  		radius = (int) Math.sqrt(width * width + height * height);
		// clip light region to screen

		Rectangle r = 
		new Rectangle( p.x - radius, p.y - radius, radius * 2, radius * 2);
		Rectangle s = new Rectangle(0, 0, width, height);
		if (!r.intersects(s))
	   		return;
	
		r = r.intersection(s);
		
		// compute shadow buffer
		// store each pixel's angle and shade relative to the light target

		int i;
		// Radius example: with 25 percent on 640 by 480 the radius is 160; without percent it is
		// the diagonal, 800, which covers the whole screen.
		double radiusSquared = radius * radius;
		int startY = r.y;
		int endY = r.y + r.height;
		int startX = r.x;
		int endX = r.x + r.width;

		if (percentRadius) {
			// Percent mode fades linearly from 1024 at the target to about 0 at the radius. With
			// radius 160, a pixel 80 away gets 1024 - 512 = 512.
			double attenuation = 1024.0 / radius;
			// 2 * pi in 20-bit fixed point
			int max = 6588397;
			for (int dy = startY; dy < endY; dy++) {
		 		int dys = p.y - dy; 
				dys*=dys;
				i = dy * width + startX;

		   		for (int dx = startX; dx < endX; dx++) {
int dxs=p.x - dx; 
dxs*=dxs;
					if (radiusSquared > dxs+ dys) {
					
						// p.y - dy and dx - p.x always lie strictly between -height..height and
						// -width..width, so the index stays inside angleTable.
						int alpha = angleTable[(p.y - dy + height) * width * 2 + 
						dx - p.x + width];
					  	// Adding 2*pi maps atan2's -pi..pi range to 0..2*pi, the range drawLight
					  	// assumes.
					  	if (alpha < 0)
							alpha += max;
					  	angles[i] = alpha;
					  	shadePixels[i] = 1024- 
							(int)(1.0*Math.sqrt(dxs+dys) * attenuation + 0.5);
					} else
						angles[i] = -1;
					i++;
		   		}
			}
		} else {
			// Fixed-radius mode gives every pixel in the circle the same weight; softness 25 gives
			// 768.
			int shade = (int) (1024 * (100 - softness) * 0.01);
			// 2 * pi in 20-bit fixed point
			int max = 6588397;
			for (int dy = startY; dy < endY; dy++) {
		 		int dys = p.y - dy; 
				dys*=dys;
		 		i = dy * width + startX;

		 		for (int dx = startX; dx < endX; dx++) {
					int dxs = dx - p.x;
					if (radiusSquared > dxs * dxs + dys) {
						int alpha = angleTable[(p.y - dy + height) * width * 2 + 
						dx - p.x + width];
						if (alpha < 0)
						alpha += max;
					
						angles[i] = alpha;
						shadePixels[i] = shade;
		   			} else
		    			angles[i] = -1;
					i++;
				}
		  	}
		}
	}

	/**
	 * Shows the button for the current direction in the pressed state, and shows the stop button
	 * pressed when both speeds are zero.
	 */
	protected void updateButtons() {
		if (player.rightMapButton != null) {
			player.rightMapButton.setState(horizontalSpeed > 0.0 ? 
		JButtonSCv1.disabledPressedState : JButtonSCv1.normalState);
		}
		if (player.leftMapButton != null) {
			player.leftMapButton.setState(horizontalSpeed < 0.0 ? 
		JButtonSCv1.disabledPressedState : JButtonSCv1.normalState);
		}
		if (player.upMapButton != null) {
			player.upMapButton.setState(verticalSpeed > 0.0 ? 
		JButtonSCv1.disabledPressedState : JButtonSCv1.normalState);
		}
		if (player.downMapButton != null) {
			player.downMapButton.setState(verticalSpeed < 0.0 ? 
		JButtonSCv1.disabledPressedState : JButtonSCv1.normalState);
		}
		if (player.stopMapButton != null) {
			player.stopMapButton.setState(verticalSpeed == 0 && horizontalSpeed == 0 ? 
		JButtonSCv1.disabledPressedState : 
		JButtonSCv1.normalState);
		}
	}

}
