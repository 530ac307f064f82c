/*
 * Plays one panorama scene on a shared canvas as a loader thread. run first calls loadPanorama,
 * which loads the scene texture under the scene's loadLock, lets the subclass set up the view and
 * pixel data, and then wires the canvas listeners and the navigation buttons. run then starts a
 * Swing timer, tries a high-quality texture, and polls every 500 ms until shouldStop or a hotspot
 * jump sets finished. The pointer's offset from the canvas centre sets yaw and pitch velocities.
 * Sublayer hotspots are projected to screen points, drawn centred there and hit-tested for hints
 * and clicks. cleanup undoes the wiring before the controller is told the scene ended.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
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
import java.io.IOException;

import javax.swing.Timer;

abstract class PanoramaPlayer extends LoaderThread implements Processor, MouseListener, MouseMotionListener, KeyListener, ActionListener, Drawable {
   /**
    * Copied from autoPanEnabled once when run starts; later presses of the hotspot button change
    * only autoPanEnabled.
    */
   protected boolean autoRotate;
   protected int canvasHeight;
   protected double panoHeight;
   protected double pitchVelocity;
   /**
    * Direction mode 0 to 3, taken from the view, the scene or a direction button; set to -1 at
    * construction when the default view is off.
    */
   protected int currentMode;
   protected Timer timer;
   protected int canvasWidth;
   /**
    * Pitch velocity reached when the pointer is on the top or bottom canvas edge;
    * updateMouseVelocity scales it linearly from the centre.
    */
   static double maxPitchSpeed = 0.0D;
   protected int mouseX;
   protected boolean hqLoaded;
   public static boolean mouseDown = false;
   protected boolean hotspotActive;
   /**
    * Last value passed to updateHint; it starts at -1 so the first hover over any hotspot counts
    * as a change and shows its hint.
    */
   protected int lastHotspot;
   protected double yawVelocity;
   protected JHintSCv1 hint = null;
   protected double panoWidth;
   protected double lastProgress;
   protected long startTime;
   /**
    * Row-major ARGB pixels, canvas width times canvas height, from which pixelSource produces
    * sourceImage.
    */
   protected int[] pixels;
   protected boolean useDefaultView;
   /**
    * Set by key, mouse-press and button input; shouldStop reads it so timerLoop scenes keep
    * running after the user interacts.
    */
   protected boolean interactionPending;
   protected Image sourceImage;
   protected double offsetX;
   protected boolean leftKeyDown;
   /**
    * One screen point per sublayer, indexed like sceneConfig.sublayers; the initial (-1,-1) fails
    * the on-canvas checks in drawHotspots and hitTestHotspot.
    */
   protected Point[] hotspotPoints;
   protected PanoramaWindowLauncher launcher;
   protected boolean rightKeyDown;
   /**
    * Compared with timerCount by timer mode 1 of shouldStop.
    */
   protected int currentHotspotIndex;
   /**
    * Maps direction button index 1..4 to mode 0..3 for actionPerformed; slot 0, the stop button,
    * stays 0.
    */
   protected int[] buttonModes;
   /**
    * Start direction in thousandths of the panorama width and height, read by loadPanorama.
    */
   protected Point startPoint;
   static double panSpeed = 0.0D;
   protected Panorama sceneConfig;
   /**
    * Timer ticks per second; run uses a timer period of 1000 / frameRate milliseconds.
    */
   static int frameRate;
   protected boolean autoPanEnabled;
   protected double lastTime;
   protected boolean mouseHeld;
   protected double zoomLevel;
   protected Image frameImage;
   /**
    * When false, draw only fills the canvas with its background colour.
    */
   protected boolean ready;
   protected double heightOffset;
   /**
    * Yaw counterpart of maxPitchSpeed, reached at the left or right canvas edge.
    */
   static double maxYawSpeed;
   protected double pitchOffset;
   protected int mouseY;
   static double tiltSpeed = 0.0D;
   protected MemoryImageSource pixelSource;
   protected JButtonSCv1[] buttons;
   /**
    * With 0, cleanup frees the textures; with 2, loadPanorama also starts the shared background
    * loader; other values keep textures cached.
    */
   static int loadMode = 0;
   /**
    * Static and only assigned while null, so at most one background loader is created for all
    * players.
    */
   static PanoramaLoader loadThread = null;

   protected abstract void prepare();

   /**
    * Centres each sublayer image on its projected point and rounds by adding 0.5 before
    * truncation: a point at x 100 with an image 31 wide gives 100 - 15.5 + 0.5 = 85. A hotspot
    * whose centre lies off the canvas is skipped even if part of its image would show.
    */
   protected void drawHotspots(Graphics graphics) {
      for(int i = 0; i < this.sceneConfig.sublayers.length; ++i) {
         ImageElement element = this.sceneConfig.sublayers[i];
         if(element.image != null && this.hotspotPoints[i].x >= 0 && this.hotspotPoints[i].y >= 0 && this.hotspotPoints[i].x < this.canvasWidth && this.hotspotPoints[i].y < this.canvasHeight) {
            graphics.drawImage(element.image, (int)((double)this.hotspotPoints[i].x - (double)element.image.getWidth(this.canvas) * 0.5D + 0.5D), (int)((double)this.hotspotPoints[i].y - (double)element.image.getHeight(this.canvas) * 0.5D + 0.5D), this.canvas);
         }
      }

   }

   /**
    * A and Z share leftKeyDown and rightKeyDown with zoom buttons 6 and 7 in actionPerformed; the
    * flags stay set until keyReleased.
    */
   public void keyPressed(KeyEvent event) {
      if(event.getKeyCode() == KeyEvent.VK_A) {
         this.interactionPending = true;
         this.leftKeyDown = true;
      }

      if(event.getKeyCode() == KeyEvent.VK_Z) {
         this.interactionPending = true;
         this.rightKeyDown = true;
      }

   }

   /**
    * Reuses a cached texture if one exists; otherwise it loads the low-quality one. It then loads
    * the sublayer images, derives the panorama size and start offsets, and lets the subclass build
    * the view. The lock is released on a cancelled load, on an IOException, and after the player
    * has been added as a drawable.
    */
   protected void loadPanorama() throws IOException {
      LoaderThread.app.releaseMaps();
      this.sceneConfig.loadLock.acquire(this);
      try {
         // Either texture may still be present from an earlier visit when loadMode kept it.
         if(this.sceneConfig.fallbackTexture == null && this.sceneConfig.texture == null) {
            boolean loaded = this.loadPanoramaData(false);
            // A cancelled load returns without adding listeners, buttons or the drawable; run then
            // carries on and the process callback has already marked the player finished.
            if(!loaded) {
               this.sceneConfig.loadLock.release(this);
               return;
            }

            // A background loader is started once, only when loadMode is 2.
            if(loadMode == 2 && loadThread == null) {
               loadThread = new PanoramaLoader(LoaderThread.app, LoaderThread.app.mediaItems);
               loadThread.start();
            }
         }

         // Sublayer images are loaded on every visit because cleanup always drops them.
         for(int i = 0; i < this.sceneConfig.sublayers.length; ++i) {
            this.sceneConfig.sublayers[i].loadImage(LoaderThread.app.host);
         }


         LoaderThread.app.showMessage("Showing panorama " + this.sceneConfig.title);
         // The high-quality texture, stored in fallbackTexture, wins when both are loaded.
         SmartPanoramaImage image = this.sceneConfig.fallbackTexture != null?this.sceneConfig.fallbackTexture:this.sceneConfig.texture;
         // The texture's startPitch and startYaw become panoWidth and panoHeight, and its rotation
         // becomes heightOffset; updateHotspotPositions uses the same three values.
         this.panoWidth = (double)image.startPitch;
         this.panoHeight = (double)image.startYaw;
         this.heightOffset = (double)image.rotation;
         // Offsets are measured from the panorama centre, with y flipped: for panoWidth 4000 and
         // startPoint.x 250, offsetX = 1000 - 2000 = -1000; for panoHeight 1000 and startPoint.y
         // 500, pitchOffset = 500 - 500 + heightOffset = heightOffset.
         this.offsetX = this.panoWidth * (double)this.startPoint.x / 1000.0D - this.panoWidth * 0.5D;
         this.pitchOffset = this.panoHeight * 0.5D - this.panoHeight * (double)this.startPoint.y / 1000.0D + this.heightOffset;
         // initView and loadImageData run before initButtons, which registers the canvas
         // listeners, so input cannot reach the player before its view and image exist.
         this.initView();
         this.loadImageData(image);
         this.initButtons();
      } catch (IOException e) {
         this.sceneConfig.loadLock.release(this);
         throw e;
      }

      // Info-panel scrolling starts only when the resource has a header.
      if(super.header != null && this.infoPanel != null) {
         this.infoPanel.startScrolling();
      }

      // The scene sound plays on channel 0; its onUpdate callback sets hotspotActive, which the
      // third timer mode of shouldStop waits for.
      LoaderThread.playSound(0, super.sound, this, this);
      // The player is added as a drawable only after the buffers, view and buttons are ready, and
      // the lock is released last.
      this.canvas.addDrawable(this);
      this.sceneConfig.loadLock.release(this);
   }

   /**
    * Focus is taken so the A and Z keys reach keyListener, and the press point sets the initial
    * velocity. A press on a hotspot cancels the hold and activates it.
    */
   public void mousePressed(MouseEvent event) {
      this.canvas.requestFocus();
      this.mouseHeld = true;
      MapPlayer.suppressInput = true;
      mouseDown = false;
      this.useDefaultView = false;
      this.updateMouseVelocity(event.getX(), event.getY());
      this.interactionPending = true;
      int hotspot = this.hitTestHotspot(event.getX(), event.getY());
      if(hotspot != 0) {
         this.mouseHeld = false;
         MapPlayer.suppressInput = false;
         this.activateHotspot(hotspot);
      }

   }

   public void mouseExited(MouseEvent event) {
   }

   public void keyTyped(KeyEvent event) {
   }

   /**
    * Status slot 1 is shared with the load percentage written by process.
    */
   public void onStatus(StreamLoader loader, int code, String message) {
      LoaderThread.app.setStatus(1, message);
   }

   /**
    * Shows the overlay map first when the scene has one, then resets the thread state in the
    * superclass and starts a new run.
    */
   public synchronized void restart() throws IOException {
      if(this.sceneConfig.hasOverlay) {
         LoaderThread.app.showMapForHotSpot(this.sceneConfig.overlayIndex, this);
      }

      super.restart();
      this.start();
   }

   protected abstract Point projectToScreen(double x, double y);

   /**
    * Stop rules apply only to scenes with timerEnabled: timer mode 0 stops after duration
    * milliseconds, mode 1 when the hotspot index reaches timerCount, others once hotspot audio has
    * played; with timerLoop set, user interaction delays the stop.
    */
   protected boolean shouldStop(long elapsed) {
      if(super.finished) {
         return true;
      } else {
         if(this.sceneConfig.timerEnabled) {
            if(this.sceneConfig.timerMode == 0) {
               if((!this.sceneConfig.timerLoop || !this.interactionPending) && (double)elapsed > this.sceneConfig.duration) {
                  return true;
               }
            } else if(this.sceneConfig.timerMode == 1) {
               if(!this.interactionPending && this.currentHotspotIndex == this.sceneConfig.timerCount) {
                  return true;
               }
            } else if(this.hotspotActive && (!this.sceneConfig.timerLoop || !this.interactionPending)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Same cursor feedback as mouseMoved; in addition, the drag position updates the velocity, so
    * dragging steers the view.
    */
   public void mouseDragged(MouseEvent event) {
      this.mouseX = event.getX();
      this.mouseY = event.getY();
      if(this.hitTestHotspot(event.getX(), event.getY()) != 0) {
         this.canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
      } else {
         this.canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
      }

      this.updateMouseVelocity(event.getX(), event.getY());
   }

   /**
    * highQuality picks imagePath and stores the result in fallbackTexture; otherwise name is used
    * and the result goes to texture. It returns false, storing nothing, when the load was
    * cancelled through process.
    */
   protected boolean loadPanoramaData(boolean highQuality) throws IOException {
      SmartPanoramaImage image = new SmartPanoramaImage();
      String path;
      if(highQuality) {
         LoaderThread.app.showMessage("Loading panorama HQ " + this.sceneConfig.title);
         path = this.sceneConfig.imagePath;
      } else {
         LoaderThread.app.showMessage("Loading panorama " + this.sceneConfig.title);
         path = this.sceneConfig.name;
      }

      // Load progress is reported to process, which can set image.cancelled.
      image.processor = this;
      // The URL is resolved against the applet code base and the application's resource path.
      ResourceLocator locator = new ResourceLocator(LoaderThread.app.host.getCodeBase(), LoaderThread.app.resourcePath, path);

      try {
         image.load(true, this.canvas, locator.url);
         if(image.cancelled) {
            image = null;
            return false;
         }
      } catch (IOException e) {
         image = null;
         throw e;
      }

      if(highQuality) {
         this.sceneConfig.fallbackTexture = image;
      } else {
         this.sceneConfig.texture = image;
      }

      return true;
   }

   /**
    * Only the cursor and, through hitTestHotspot, the hint change; velocity follows the pointer
    * only while dragging.
    */
   public void mouseMoved(MouseEvent event) {
      this.mouseX = event.getX();
      this.mouseY = event.getY();
      if(this.hitTestHotspot(event.getX(), event.getY()) != 0) {
         this.canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
      } else {
         this.canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
      }

   }

   protected abstract void initView();

   // Returns the 1-based index of the hotspot under the point, or 0 if there is none.
   protected int hitTestHotspot(int x, int y) {
      if(x < 0) {
         x = 0;
      } else if(x >= this.canvasWidth) {
         x = this.canvasWidth - 1;
      }

      if(y < 0) {
         y = 0;
      } else if(y >= this.canvasHeight) {
         y = this.canvasHeight - 1;
      }

      int index;
      // The lowest-indexed match wins when hotspot images overlap.
      for(index = 0; index < this.sceneConfig.sublayers.length; ++index) {
         ImageElement element = this.sceneConfig.sublayers[index];
         // Each hotspot covers a half-open box centred on its point: for a point (100,50) and a 20
         // by 10 image, x must lie in [90,110) and y in [45,55).
         if(element.image != null && this.hotspotPoints[index].x >= 0 && this.hotspotPoints[index].y >= 0 && this.hotspotPoints[index].x < this.canvasWidth && this.hotspotPoints[index].y < this.canvasHeight && x >= (double)this.hotspotPoints[index].x - (double)element.image.getWidth(this.canvas) * 0.5D && y >= (double)this.hotspotPoints[index].y - (double)element.image.getHeight(this.canvas) * 0.5D && x < (double)this.hotspotPoints[index].x + (double)element.image.getWidth(this.canvas) * 0.5D && y < (double)this.hotspotPoints[index].y + (double)element.image.getHeight(this.canvas) * 0.5D) {
            index = index + 1;
            this.updateHint(index, x, y);
            return index;
         }
      }

      index = 0;
      this.updateHint(index, x, y);
      return index;
   }

   /**
    * The view, when given, overrides the scene's start direction, default-view flag, mode and
    * hotspot display; view.locked becomes autoPanEnabled.
    */
   PanoramaPlayer(TourPlayer tour, JCanvasSCv1 targetCanvas, Resource resource, ViewSpot view) {
      super(tour, targetCanvas, resource);
      this.lastHotspot = -1;
      this.leftKeyDown = false;
      this.rightKeyDown = false;
      this.lastProgress = -1.0D;
      this.mouseHeld = false;
      super.setName("PanoramaPlayer");
      this.sceneConfig = (Panorama)resource;
      this.buttons = new JButtonSCv1[8];
      this.buttonModes = new int[5];
      this.autoPanEnabled = this.sceneConfig.autoPan;
      this.hotspotPoints = new Point[this.sceneConfig.sublayers.length];

      for(int i = 0; i < this.hotspotPoints.length; ++i) {
         this.hotspotPoints[i] = new Point(-1, -1);
      }

      if(view != null) {
         this.autoPanEnabled = view.locked;
         this.startPoint = view.position;
         this.useDefaultView = view.enabled;
         this.currentMode = view.direction;
      } else {
         this.autoPanEnabled = this.sceneConfig.autoPan;
         this.startPoint = this.sceneConfig.position;
         this.useDefaultView = this.sceneConfig.useDefaultView;
         this.currentMode = this.sceneConfig.groupIndex;
      }

      // Without a default view no direction button is preselected, hence mode -1.
      if(!this.useDefaultView) {
         this.currentMode = -1;
      }

      // With no sublayers there is nothing to draw, so hotspot display is turned off.
      if(this.sceneConfig.sublayers.length == 0) {
         this.autoPanEnabled = false;
      }

      // The hint component may be absent; updateHint and cleanup check for null.
      this.hint = (JHintSCv1)tour.host.skin.findComponent("JHintSCv1", "HintHotSpot");
      this.interactionPending = false;
      this.currentHotspotIndex = 0;
      this.hotspotActive = false;
      this.canvasWidth = targetCanvas.getBounds().width;
      this.canvasHeight = targetCanvas.getBounds().height;
      // Buffers are sized to the canvas bounds at construction and are not resized later in this
      // class.
      this.allocateBuffers(this.canvasWidth, this.canvasHeight);
      this.hqLoaded = false;
      this.ready = true;
   }

   /**
    * Resets stop and direction buttons 0..4 to normal, then presses one button per direction: 0
    * for button 1, 1 for button 2, 2 for button 3 and 3 for button 4. Horizontal 1 with vertical
    * 2, for example, presses buttons 2 and 3. Any other value presses nothing, except that both
    * being -1 presses the stop button.
    */
   protected void updateButtons(int horizontal, int vertical) {
      int[] directions = new int[2];

      for(int i = 0; i < 5; ++i) {
         if(this.buttons[i] != null) {
            this.buttons[i].setState(JButtonSCv1.normalState);
         }
      }

      directions[0] = horizontal;
      directions[1] = vertical;
      if(horizontal == -1 && vertical == -1) {
         if(this.buttons[0] != null) {
            this.buttons[0].setState(JButtonSCv1.disabledPressedState);
         }

      } else {
         for(int i = 0; i < directions.length; ++i) {
            switch(directions[i]) {
            case 0:
               if(this.buttons[1] != null) {
                  this.buttons[1].setState(JButtonSCv1.disabledPressedState);
               }
               break;
            case 1:
               if(this.buttons[2] != null) {
                  this.buttons[2].setState(JButtonSCv1.disabledPressedState);
               }
               break;
            case 2:
               if(this.buttons[3] != null) {
                  this.buttons[3].setState(JButtonSCv1.disabledPressedState);
               }
               break;
            case 3:
               if(this.buttons[4] != null) {
                  this.buttons[4].setState(JButtonSCv1.disabledPressedState);
               }
            }
         }

      }
   }

   /**
    * Copies the pixel image into the off-screen frame, overlays the hotspots there, and then draws
    * the finished frame to the canvas in one call.
    */
   public void draw(Graphics graphics) {
      if(this.ready) {
         Graphics frameGraphics = this.frameImage.getGraphics();
         frameGraphics.drawImage(this.sourceImage, 0, 0, this.canvas);
         // autoPanEnabled, which the hotspot button toggles, controls whether hotspot images are
         // shown.
         if(this.autoPanEnabled) {
            this.drawHotspots(frameGraphics);
         }

         graphics.drawImage(this.frameImage, 0, 0, this.canvas);
      } else {
         Rectangle bounds = this.canvas.getBounds();
         graphics.setColor(this.canvas.getBackground());
         graphics.fillRect(0, 0, bounds.width, bounds.height);
      }

   }

   public void keyReleased(KeyEvent event) {
      if(event.getKeyCode() == KeyEvent.VK_A) {
         this.leftKeyDown = false;
      }

      if(event.getKeyCode() == KeyEvent.VK_Z) {
         this.rightKeyDown = false;
      }

   }

   /**
    * Scales each sublayer position to the panorama size and shifts it into the same centre-based,
    * y-flipped frame as the start offsets. The subclass then projects it. It must run after
    * loadPanorama has set panoWidth, panoHeight and heightOffset.
    */
   protected void updateHotspotPositions() {
      for(int i = 0; i < this.sceneConfig.sublayers.length; ++i) {
         ImageElement element = this.sceneConfig.sublayers[i];
         Point2D.Double point = element.scaleToDisplay(this.panoWidth, this.panoHeight);
         this.hotspotPoints[i] = this.projectToScreen(point.x - this.panoWidth * 0.5D, this.panoHeight * 0.5D - point.y + this.heightOffset);
      }

   }

   protected abstract void loadImageData(SmartPanoramaImage image) throws IOException;

   /**
    * Registers this player on the canvas and takes the shared buttons from the application, any of
    * which may be null. Each existing button is reset to normal and gets this player as a
    * listener.
    */
   protected void initButtons() {
      this.canvas.addMouseListener(this);
      this.canvas.addMouseMotionListener(this);
      this.canvas.addKeyListener(this);
      // Direction buttons 1..4 map to modes 0..3; updateButtons uses the same pairing in the other
      // direction.
      this.buttonModes[1] = 0;
      this.buttonModes[2] = 1;
      this.buttonModes[3] = 2;
      this.buttonModes[4] = 3;
      this.buttons[0] = LoaderThread.app.stopPanoramaButton;
      this.buttons[1] = LoaderThread.app.leftPanoramaButton;
      this.buttons[2] = LoaderThread.app.rightPanoramaButton;
      this.buttons[3] = LoaderThread.app.upPanoramaButton;
      this.buttons[4] = LoaderThread.app.downPanoramaButton;
      this.buttons[5] = LoaderThread.app.hotSpotButton;
      this.buttons[6] = LoaderThread.app.zoomInButton;
      this.buttons[7] = LoaderThread.app.zoomOutButton;

      for(int i = 0; i < this.buttons.length; ++i) {
         if(this.buttons[i] != null) {
            this.buttons[i].setState(JButtonSCv1.normalState);
            this.buttons[i].addActionListener(this);
         }
      }

      // With no sublayers the hotspot button is disabled and loses its listeners; otherwise it is
      // shown pressed while hotspots are displayed.
      if(this.buttons[5] != null) {
         if(this.sceneConfig.sublayers.length == 0) {
            this.buttons[5].setState(JButtonSCv1.disabledState);
            this.buttons[5].clearListeners();
         } else if(this.autoPanEnabled) {
            this.buttons[5].setState(JButtonSCv1.pressedState);
         }
      }

      // Shows the start direction as the pressed button.
      if(this.useDefaultView) {
         this.selectButton(this.currentMode);
      }

   }

   /**
    * Mode -1 presses the stop button, as updateButtons treats both directions being -1.
    */
   protected void selectButton(int mode) {
      this.updateButtons(mode, -1);
   }

   /**
    * Frees the old buffers and then builds an animated MemoryImageSource over a new pixel array,
    * plus an off-screen frame image of the same size.
    */
   protected void allocateBuffers(int width, int height) {
      this.pixels = null;
      this.pixelSource = null;
      this.sourceImage = null;
      this.frameImage = null;
      this.pixels = new int[width * height];
      this.pixelSource = new MemoryImageSource(width, height, ColorModel.getRGBdefault(), this.pixels, 0, width);
      // Animated with partial updates, so later newPixels calls can refresh only changed regions
      // of sourceImage.
      this.pixelSource.setAnimated(true);
      this.pixelSource.setFullBufferUpdates(false);
      this.sourceImage = this.canvas.createImage(this.pixelSource);
      this.frameImage = this.canvas.createImage(width, height);
      // Waits until sourceImage is produced so the first draw has an image; an interrupted wait is
      // ignored.
      MediaTracker tracker = new MediaTracker(this.canvas);
      tracker.addImage(this.sourceImage, 0);

      try {
         tracker.waitForID(0);
      } catch (Exception e) {
         ;
      }

      tracker.removeImage(this.sourceImage, 0);
      tracker = null;
   }

   /**
    * Channel 0 is the scene sound from loadPanorama and channel 1 the hotspot sound from
    * activateHotspot. When the hotspot sound updates, the jump that activateHotspot deferred is
    * carried out here in the same way, and then any window launcher opens.
    */
   public void onUpdate(MuLawAudioStream stream) {
      if(stream == LoaderThread.mixer.getChannel(0)) {
         this.hotspotActive = true;
      } else if(stream == LoaderThread.mixer.getChannel(1)) {
         if(LoaderThread.app.targetPosition != null) {
            if(LoaderThread.app.targetPosition.kind == 1) {
               ViewSpot view = (ViewSpot)LoaderThread.app.targetPosition;
               if(view.zoomFirst) {
                  this.switchToHotspot(view.zoom);
               } else {
                  super.finished = true;
               }
            } else {
               super.finished = true;
            }
         }

         if(this.launcher != null) {
            this.launcher.setApplet(LoaderThread.app.host);
         }
      }

   }

   protected void resetVelocity() {
      this.pitchVelocity = 0.0D;
      this.yawVelocity = 0.0D;
   }

   /**
    * A hint is shown only when the pointer moves onto a different nonzero hotspot, so moving
    * within hotspot 2 does not re-show it; 0 hides the hint. Positions are shifted by the canvas
    * origin, and the text comes from the 1-based hotspot's sublayer source.
    */
   protected void updateHint(int hotspot, int x, int y) {
      if(this.hint != null) {
         if(hotspot != this.lastHotspot && hotspot != 0) {
            this.hint.showText((Component)null, this.canvas.getBounds().x + x, this.canvas.getBounds().y + y, this.sceneConfig.sublayers[hotspot - 1].source);
         }

         if(hotspot == 0) {
            this.hint.hideHint();
         }
      }

      this.lastHotspot = hotspot;
   }

   public void run() {
      try {
         this.timer = null;
         this.loadPanorama();
         this.lastTime = -1.0D;
         this.autoRotate = this.autoPanEnabled;
         // startTime is set only after the first load, so elapsed time excludes loading, and
         // process skips stop checks while it is still 0.
         this.startTime = System.currentTimeMillis();
         if(!super.finished) {
            // frameRate must be nonzero; 25 gives a 40 ms period, while 0 throws
            // ArithmeticException, which the catch below reports as a playback error. No timer is
            // started when the first load already finished the player.
            this.timer = new Timer(1000 / frameRate, new ActionForwarder(this));
            this.timer.start();
         }

         // The high-quality texture loads while the low-quality view is already running; any
         // failure is ignored, and hqLoaded becomes true only on success.
         this.sceneConfig.loadLock.acquire(this);
         if(this.sceneConfig.fallbackTexture == null && this.sceneConfig.hasImagePath) {
            try {
               boolean loaded = this.loadPanoramaData(true);
               if(loaded) {
                  this.hqLoaded = true;
               }
            } catch (Exception e) {
               ;
            }
         }

         this.sceneConfig.loadLock.release(this);

         // Stop rules are checked every 500 ms; hotspot jumps and the process callback can also
         // set finished directly.
         while(!super.finished) {
            sleep(500L);
            if(this.shouldStop(System.currentTimeMillis() - this.startTime)) {
               super.finished = true;
            }
         }

         if(this.timer != null) {
            this.timer.stop();
         }

         this.cleanup();
         // A stopped player does not hand control on; a failure always reports through onPlaybackError.
         if(!super.stopped) {
            super.controller.onPlaybackEnded(this);
         }
      } catch (Exception e) {
         this.cleanup();
         super.controller.onPlaybackError(this);
      }

   }

   /**
    * Only events whose source class is named JButtonSCv1 change state; all others just return
    * focus to the canvas.
    */
   public void actionPerformed(ActionEvent event) {
      if(event.getSource().getClass().getName().equals("JButtonSCv1")) {
         // Zoom buttons 6 and 7 set the same flags as A and Z: PressButton sets a flag and any
         // other command clears it.
         if(event.getSource() == this.buttons[6]) {
            if(event.getActionCommand().equals("PressButton")) {
               this.leftKeyDown = true;
            } else {
               this.leftKeyDown = false;
            }
         }

         if(event.getSource() == this.buttons[7]) {
            if(event.getActionCommand().equals("PressButton")) {
               this.rightKeyDown = true;
            } else {
               this.rightKeyDown = false;
            }
         }

         // The hotspot button only toggles hotspot display and returns without refocusing the
         // canvas, as do the zoom buttons.
         if(event.getSource() == this.buttons[5]) {
            this.autoPanEnabled = !this.autoPanEnabled;
            return;
         }

         if(event.getSource() == this.buttons[6]) {
            this.interactionPending = true;
            return;
         }

         if(event.getSource() == this.buttons[7]) {
            this.interactionPending = true;
            return;
         }

         // The pressed stop or direction button is shown pressed and the others normal. Pressing
         // button 3, for example, sets currentMode to buttonModes[3] = 2.
         for(int i = 0; i < 5; ++i) {
            if(event.getSource() == this.buttons[i]) {
               this.buttons[i].setState(JButtonSCv1.disabledPressedState);
               this.currentMode = this.buttonModes[i];
            } else if(this.buttons[i] != null) {
               this.buttons[i].setState(JButtonSCv1.normalState);
            }
         }

         // The stop button turns the default view off; a direction button turns it on.
         if(event.getSource() == this.buttons[0]) {
            this.useDefaultView = false;
         } else {
            this.useDefaultView = true;
         }

         this.interactionPending = true;
      }

      this.canvas.requestFocus();
   }

   /**
    * Takes a 1-based hotspot index. It scans the sublayer's children three times: the last child
    * of kind 1, 2 or 3 becomes the target position, the last child of kind 4 becomes the launcher,
    * and the first child of kind 0 is played on channel 1. When a sound plays, the jump and the
    * launcher wait for onUpdate. Otherwise a ViewSpot with zoomFirst switches hotspot in place,
    * and any other target finishes the player.
    */
   public void activateHotspot(int hotspot) {
      // The previous hotspot's sound and pending jump are dropped before the new one is read.
      LoaderThread.stopSound(1);
      this.launcher = null;
      LoaderThread.app.targetPosition = null;
      ImageElement element = this.sceneConfig.sublayers[hotspot - 1];

      int i;
      for(i = 0; i < element.children.length; ++i) {
         Node child = element.children[i];
         if(child.kind == 2 || child.kind == 3 || child.kind == 1) {
            LoaderThread.app.targetPosition = (SizeChunk)child;
         }
      }

      for(i = 0; i < element.children.length; ++i) {
         Node child = element.children[i];
         if(child.kind == 4) {
            this.launcher = (PanoramaWindowLauncher)child;
         }
      }

      for(i = 0; i < element.children.length; ++i) {
         Node child = element.children[i];
         if(child.kind == 0) {
            LoaderThread.playSound(1, ((NamedResource)child).resource, this, this);
            return;
         }
      }

      if(LoaderThread.app.targetPosition != null) {
         if(LoaderThread.app.targetPosition.kind == 1) {
            ViewSpot view = (ViewSpot)LoaderThread.app.targetPosition;
            if(view.zoomFirst) {
               this.switchToHotspot(view.zoom);
            } else {
               super.finished = true;
            }
         } else {
            super.finished = true;
         }
      }

      if(this.launcher != null) {
         this.launcher.setApplet(LoaderThread.app.host);
      }

   }

   /**
    * Stops sounds, hides the hint and disables every button, clearing its listeners so an ended
    * player gets no more events. It then detaches from the canvas, drops buffers and sublayer
    * images, and calls the subclass release before the application refreshes.
    */
   protected void cleanup() {
      LoaderThread.stopSounds();
      if(this.hint != null) {
         this.hint.hideHint();
      }

      if(super.header != null && this.infoPanel != null) {
         this.infoPanel.reset();
      }

      for(int i = 0; i < this.buttons.length; ++i) {
         if(this.buttons[i] != null) {
            this.buttons[i].setState(JButtonSCv1.disabledState);
            this.buttons[i].clearListeners();
         }
      }

      // Textures are kept when loadMode is not 0 so a later visit can reuse them.
      if(loadMode == 0) {
         this.sceneConfig.overlayImage = null;
         if(this.sceneConfig.texture != null) {
            this.sceneConfig.texture.release();
            this.sceneConfig.texture = null;
         }

         if(this.sceneConfig.fallbackTexture != null) {
            this.sceneConfig.fallbackTexture.release();
            this.sceneConfig.fallbackTexture = null;
         }
      }

      this.canvas.removeMouseListener(this);
      this.canvas.removeMouseMotionListener(this);
      this.canvas.removeKeyListener(this);
      this.canvas.removeDrawable(this);
      this.pixels = null;
      this.pixelSource = null;
      this.sourceImage = null;
      this.frameImage = null;

      // Sublayer images are always dropped, which is why loadPanorama reloads them on each visit.
      for(int i = 0; i < this.sceneConfig.sublayers.length; ++i) {
         this.sceneConfig.sublayers[i].image = null;
      }

      this.release();
      if(LoaderThread.app != null) {
         LoaderThread.app.refreshPanorama(this);
      }

      System.gc();
   }

   public void mouseEntered(MouseEvent event) {
   }

   protected abstract void release();

   /**
    * Clamps the point to the canvas, then sets velocity in proportion to its offset from the
    * centre. With width 400 the centre is 200, so x 300 gives yawVelocity = 100 * maxYawSpeed /
    * 200 = half of maxYawSpeed.
    */
   protected void updateMouseVelocity(int x, int y) {
      if(x < 0) {
         x = 0;
      }

      if(y < 0) {
         y = 0;
      }

      if(x >= this.canvas.getBounds().width) {
         x = this.canvas.getBounds().width - 1;
      }

      if(y >= this.canvas.getBounds().height) {
         y = this.canvas.getBounds().height - 1;
      }

      int centerX = this.canvas.getBounds().width >> 1;
      int centerY = this.canvas.getBounds().height >> 1;
      this.yawVelocity = (double)(x - centerX) * maxYawSpeed / (double)centerX;
      this.pitchVelocity = (double)(y - centerY) * maxPitchSpeed / (double)centerY;
      // Negated so a pointer above the centre gives a positive pitch velocity.
      this.pitchVelocity = -this.pitchVelocity;
      int horizontal = -1;
      int vertical = -1;
      // Right of centre is direction 1 and left is 0; below is 3 and above is 2. Exactly on the
      // centre line leaves -1, so no button of that axis is pressed.
      if(x - centerX > 0) {
         horizontal = 1;
      } else if(x - centerX < 0) {
         horizontal = 0;
      }

      if(y - centerY > 0) {
         vertical = 3;
      } else if(y - centerY < 0) {
         vertical = 2;
      }

      this.updateButtons(horizontal, vertical);
   }

   /**
    * The info panel pauses and resumes with the player, but only when a header exists.
    */
   public synchronized void setPaused(boolean paused) {
      super.setPaused(paused);
      if(super.header != null && this.infoPanel != null) {
         this.infoPanel.pauseScrolling(paused);
      }

   }

   public void mouseClicked(MouseEvent event) {
   }

   /**
    * Releasing stops the motion and marks the stop button pressed, whether or not the press hit a
    * hotspot.
    */
   public void mouseReleased(MouseEvent event) {
      this.selectButton(-1);
      this.resetVelocity();
      this.mouseHeld = false;
      MapPlayer.suppressInput = false;
      this.canvas.requestFocus();
   }

   /**
    * Progress callback from a texture load. The stop rules run only once startTime is set, so a
    * stop can cancel the high-quality load but not the first load, unless the player was stopped
    * or finished in another way. A cancelled load makes loadPanoramaData return false.
    */
   public void process(SmartPanoramaImage image, int percent) {
      if(this.startTime != 0L && this.shouldStop(System.currentTimeMillis() - this.startTime)) {
         super.finished = true;
      }

      if(super.stopped || super.finished) {
         image.cancelled = true;
      }

      LoaderThread.app.setStatus(1, "Loaded ... " + percent + "%");
   }

   protected abstract void switchToHotspot(int index);
}
