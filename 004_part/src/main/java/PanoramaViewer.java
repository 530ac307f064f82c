/*
 * Drives a cube-map panorama on top of PanoramaPlayer. initView creates the CubeMapView renderer,
 * loadImageData cuts a horizontal strip of face images into it, and prepare runs on each tick to
 * set velocities and zoom and to render. A texture reload takes two prepare calls: the first
 * clears ready and sets loading when the canvas size or focal distance no longer fits, and the
 * next loads fallbackTexture under loadLock. Redraws happen only when the size, motion, zoom or
 * auto-pan state changed. In default-view mode, modes 0 and 1 pan, modes 2 and 3 tilt, and edge
 * flags from the renderer reverse the direction.
 */
import java.awt.Point;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class PanoramaViewer extends PanoramaPlayer {
   /**
    * Shared defaults that the constructor copies into the inherited speed and frame-rate fields;
    * fullscreenFrameRate sets the timer delay while the canvas overlay is active.
    */
   static int defaultFrameRate = 30;
   static int fullscreenFrameRate = 15;
   static double defaultMaxYawSpeed = 1.7D;
   static double defaultMaxPitchSpeed = 1.7D;
   static double defaultPanSpeed = 0.2D;
   static double defaultTiltSpeed = 0.2D;
   /**
    * Amount added or subtracted by each zoom call; zooming in lowers zoomLevel.
    */
   static double zoomStep = 1.0D;
   static boolean dragging = false;
   /**
    * Set by prepare when a reload is needed, so that the following prepare call does the reload.
    */
   private boolean loading;
   private CubeMapView renderer;

   /**
    * Maps view angles to a canvas point using the current canvas size.
    */
   protected Point projectToScreen(double angleX, double angleY) {
      return this.renderer.projectPoint(angleX, angleY, this.canvasWidth, this.canvasHeight);
   }

   /**
    * loadImageData and prepare both dereference renderer, so this must run first; starting yaw and
    * roll come from the inherited offsets.
    */
   protected void initView() {
      this.renderer = new CubeMapView(this.sceneConfig.boundedPan, this.panoWidth, this.panoHeight, this.heightOffset, this.canvas.getBackground());
      this.zoomLevel = this.sceneConfig.defaultZoom;
      this.renderer.yawDeg = this.offsetX;
      this.renderer.rollDeg = this.pitchOffset;
   }

   /**
    * The null check means a second call does nothing.
    */
   protected void release() {
      if (this.renderer != null) {
         this.renderer.dispose();
         this.renderer = null;
      }

      System.gc();
   }

   /**
    * A lower zoomLevel is closer, and the result is clamped to [minZoom, maxZoom]. Example: with
    * minZoom 30 and zoomLevel 30.5, zooming in gives 29.5, which is clamped to 30.
    */
   protected void zoom(boolean zoomIn) {
      if (zoomIn) {
         this.zoomLevel -= zoomStep;
      } else {
         this.zoomLevel += zoomStep;
      }

      if (this.zoomLevel > this.sceneConfig.maxZoom) {
         this.zoomLevel = this.sceneConfig.maxZoom;
      } else if (this.zoomLevel < this.sceneConfig.minZoom) {
         this.zoomLevel = this.sceneConfig.minZoom;
      }

   }

   /**
    * Resets the shared speed fields to the class defaults each time a viewer is created, and
    * starts with no pending reload.
    */
   PanoramaViewer(TourPlayer player, JCanvasSCv1 view, Resource resource, ViewSpot spot) {
      super(player, view, resource, spot);
      frameRate = defaultFrameRate;
      maxYawSpeed = defaultMaxYawSpeed;
      maxPitchSpeed = defaultMaxPitchSpeed;
      panSpeed = defaultPanSpeed;
      tiltSpeed = defaultTiltSpeed;
      this.loading = false;
   }

   /**
    * Any failure becomes a single IOException, including an interrupted grab or a division by zero
    * when no face is enabled.
    */
   protected void loadImageData(SmartPanoramaImage strip) throws IOException {
      try {
         int faceCount = 0;

         for(int face = 0; face < 6; ++face) {
            if (this.sceneConfig.faceEnabled[face]) {
               ++faceCount;
            }
         }

         // Enabled faces sit side by side in the strip, separated by 2-pixel gaps
         int faceWidth = (strip.width - (faceCount - 1) * 2) / faceCount;
         // Example: six enabled faces in a 3082-pixel strip give (3082 - 10) / 6 = 512 pixels per
         // face.
         int faceHeight = strip.height;
         int faceSize = faceWidth * faceHeight;
         this.sceneConfig.overlayImage = null;
         this.sceneConfig.overlayImage = strip.image;
         int column = 0;

         for(int face = 0; face < 6; ++face) {
            if (this.sceneConfig.faceEnabled[face]) {
               // The slot for each enabled face starts at x = (faceWidth + 2) * column, which
               // skips the gap after each earlier enabled face; disabled faces take no slot.
               int[] facePixels = new int[faceSize];
               (new PixelGrabber(this.sceneConfig.overlayImage, (faceWidth + 2) * column, 0, faceWidth, faceHeight, facePixels, 0, faceWidth)).grabPixels();
               Object cleared = null;
               // The renderer stores the face under its index 0 to 5, while column counts only
               // enabled faces.
               this.renderer.setFace(face, facePixels, faceWidth, faceHeight);
               ++column;
            }
         }

         System.gc();
         // Renders once at the current angles and zoom into the shared pixel buffer, then pushes
         // that buffer through pixelSource to the canvas.
         this.renderer.updateView(this.renderer.yawDeg, this.renderer.rollDeg, this.zoomLevel, this.canvasWidth, this.canvasHeight, this.pixels);
         this.pixelSource.newPixels();
         this.canvas.drawImageNow();
         System.gc();
      } catch (Exception e) {
         throw new IOException("Error initilizing panorama");
      }
   }

   public void prepare() {
      if (this.loading) {
         this.loading = false;
         this.sceneConfig.loadLock.acquire(this);

         try {
            // Load errors are swallowed and texture is kept, but the label is still cleared and
            // ready is still set.
            this.loadImageData(this.sceneConfig.fallbackTexture);
            this.sceneConfig.texture.release();
            this.sceneConfig.texture = null;
            this.sceneConfig.loadLock.release(this);
         } catch (Exception ignored) {
         }

         this.canvas.setLabel(0, "");
         this.canvas.repaint();
         this.sceneConfig.loadLock.release(this);
         app.showMessage("Showing panorama " + this.sceneConfig.title);
         this.ready = true;
      } else if (this.hqLoaded) {
         this.sceneConfig.loadLock.acquire(this);
         // A reload is needed when the canvas was resized or when the focal distance for the
         // current size and zoom exceeds the texture height in pixels.
         if (this.canvasWidth != this.canvas.getBounds().width || this.canvasHeight != this.canvas.getBounds().height || this.renderer.focalDistance(this.canvas.getBounds().width, this.canvas.getBounds().height, this.zoomLevel) > (double)this.sceneConfig.texture.height) {
            this.ready = false;
            this.loading = true;
            this.hqLoaded = false;
            this.canvas.setLabel(0, "Changing to HQ panorama...");
            this.canvas.repaint();
         }

         this.sceneConfig.loadLock.release(this);
      }

      // In default-view mode, currentMode sets a constant motion; otherwise motion stops unless
      // the mouse is held.
      if (this.useDefaultView) {
         switch(this.currentMode) {
         case 0:
            this.yawVelocity = -panSpeed;
            this.pitchVelocity = 0.0D;
            break;
         case 1:
            this.yawVelocity = panSpeed;
            this.pitchVelocity = 0.0D;
            break;
         case 2:
            this.pitchVelocity = tiltSpeed;
            this.yawVelocity = 0.0D;
            break;
         case 3:
            this.pitchVelocity = -tiltSpeed;
            this.yawVelocity = 0.0D;
         }
      } else if (!this.mouseHeld) {
         this.yawVelocity = 0.0D;
         this.pitchVelocity = 0.0D;
      }

      // -1 means no target; zooming in goes on until pitchDeg reaches lastProgress.
      if (this.lastProgress != -1.0D) {
         // Example: switchToHotspot(50) with a zoom range of 30 to 90 sets lastProgress to 60, and
         // zoom(true) runs each tick until pitchDeg is at or below 60.
         if (this.renderer.pitchDeg <= this.lastProgress) {
            this.lastProgress = -1.0D;
            this.finished = true;
         } else {
            this.zoom(true);
         }
      }

      // leftKeyDown zooms in and rightKeyDown zooms out; left wins when both are held.
      if (this.leftKeyDown) {
         this.zoom(true);
      } else if (this.rightKeyDown) {
         this.zoom(false);
      }

      int flags;
      // A resize reallocates the buffers and always redraws, even when nothing moves. Example:
      // with the overlay active the delay is 1000 / 15 = 66 ms.
      if (this.canvasWidth != this.canvas.getBounds().width || this.canvasHeight != this.canvas.getBounds().height) {
         this.canvasWidth = this.canvas.getBounds().width;
         this.canvasHeight = this.canvas.getBounds().height;
         this.allocateBuffers(this.canvasWidth, this.canvasHeight);
         this.autoRotate = autoPanEnabled;
         if (this.canvas.overlayActive) {
            this.timer.setDelay(1000 / fullscreenFrameRate);
         } else {
            this.timer.setDelay(1000 / defaultFrameRate);
         }

         // updateView returns the edge flags used below; the new yaw and roll are the old values
         // plus this tick's velocity.
         flags = this.renderer.updateView(this.renderer.yawDeg + this.yawVelocity, this.renderer.rollDeg + this.pitchVelocity, this.zoomLevel, this.canvasWidth, this.canvasHeight, this.pixels);
         if (this.sceneConfig.reportHotspot) {
            app.onPanoramaHotSpot(this.sceneConfig.hotspotId, this.renderer.yawDeg + this.sceneConfig.hotspotOffset, this.zoomLevel, this);
         }

         this.updateHotspotPositions();
         // lastTime holds the zoom of the last render, so a zoom change alone triggers the next
         // redraw.
         this.lastTime = this.zoomLevel;
         this.pixelSource.newPixels();
         this.canvas.repaint();
      } else if ((this.yawVelocity != 0.0D || this.pitchVelocity != 0.0D || this.lastTime != this.zoomLevel || this.autoRotate != this.autoPanEnabled) && !PanoramaPlayer.mouseDown) {
         this.autoRotate = this.autoPanEnabled;
         flags = this.renderer.updateView(this.renderer.yawDeg + this.yawVelocity, this.renderer.rollDeg + this.pitchVelocity, this.zoomLevel, this.canvasWidth, this.canvasHeight, this.pixels);
         if (this.sceneConfig.reportHotspot) {
            app.onPanoramaHotSpot(this.sceneConfig.hotspotId, this.renderer.yawDeg + this.sceneConfig.hotspotOffset, this.zoomLevel, this);
         }

         this.updateHotspotPositions();
         this.lastTime = this.zoomLevel;
         this.pixelSource.newPixels();
         this.canvas.repaint();
      } else {
         flags = 0;
      }

      // Reverse the automatic pan direction when the view hits an edge
      if (this.useDefaultView) {
         int previousMode = this.currentMode;
         // Each mode reverses on its own edge bit: mode 3 on bit 2 and mode 2 on bit 1, and with
         // bounded pan, mode 0 on bit 8 and mode 1 on bit 4.
         if (this.currentMode == 3 && (flags & 2) != 0) {
            this.currentMode = 2;
         } else if (this.currentMode == 2 && (flags & 1) != 0) {
            this.currentMode = 3;
         } else if (this.sceneConfig.boundedPan) {
            if (this.currentMode == 0 && (flags & 8) != 0) {
               this.currentMode = 1;
            } else if (this.currentMode == 1 && (flags & 4) != 0) {
               this.currentMode = 0;
            }
         } else if (!this.sceneConfig.boundedPan && (this.renderer.yawDeg <= this.offsetX && this.renderer.yawDeg + this.yawVelocity > this.offsetX || this.renderer.yawDeg >= this.offsetX && this.renderer.yawDeg + this.yawVelocity < this.offsetX)) {
            ++this.currentHotspotIndex;
         }

         // A change of direction updates the selected button and also advances
         // currentHotspotIndex.
         if (this.currentMode != previousMode) {
            this.selectButton(this.currentMode);
            ++this.currentHotspotIndex;
         }
      }

   }

   /**
    * Maps a percentage to a zoom target that prepare zooms in toward: 0 gives minZoom and 100
    * gives maxZoom.
    */
   protected void switchToHotspot(int percent) {
      this.lastProgress = (this.sceneConfig.maxZoom - this.sceneConfig.minZoom) * (double)percent / 100.0D + this.sceneConfig.minZoom;
   }
}
