/*
 * Renders a scrolling panorama on a canvas and turns hot-spot rectangles into a per-pixel lookup
 * map and a tinted copy of the image. loadScene grabs the scene pixels, places the viewport around
 * the start point, and builds coverage and panoramaImage. run then drives a frame loop that moves
 * by yaw and pitch and calls scrollImage to redraw and learn which edges were hit. The loop also
 * counts ticks and sets the cursor from hitTest. canvas.imageBounds is shared state: its x and y
 * hold the negated image offset, which scrollImage rewrites and hitTest reads.
 */
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class PanoramaRenderer extends PanoramaPlayer {
   /**
    * Drops the hot-spot map and the tinted image, so hitTest returns 0 and scrollImage falls back
    * to the scene image.
    */
   protected void clearButtonStates() {
      coverage = null;
      panoramaImage = null;
      System.gc();
   }

   protected void loadScene() throws IOException {
      try {
         final int pixelCount = scene.width * scene.height;
         int[] pixels = new int[pixelCount];
         // Copies the whole scene into pixels, one int per pixel in rows of scene.width.
         new PixelGrabber(scene.image, 0, 0, scene.width, scene.height, pixels, 0, scene.width).grabPixels();

         coverage = null;
         panoramaImage = null;
         // Clearing the image and repainting before setting the scene image blanks the canvas
         // between scenes.
         canvas.setImage(null, true);
         canvas.repaint();
         canvas.setImage(scene.image, true);

         /*
            ** SPECIAL: Certain things need to be different depending on the state of the bounded variable.
         */

         canvas.imageBounds.x = initialPoint.x - canvas.getBounds().width / 2;
         canvas.imageBounds.y = initialPoint.y - canvas.getBounds().height / 2;
         // Only bounded scenes clamp horizontally; otherwise x wraps around in scrollImage.
         if (scene.bounded) {
            if(canvas.imageBounds.x < 0)
               canvas.imageBounds.x = 0;
            if(canvas.imageBounds.x >= canvas.imageBounds.width)
               canvas.imageBounds.x = canvas.imageBounds.width - 1;
         }
         if(canvas.imageBounds.y < 0)
            canvas.imageBounds.y = 0;
         if(canvas.imageBounds.y >= canvas.imageBounds.height)
            canvas.imageBounds.y = canvas.imageBounds.height - 1;
         // The clamped values are the top-left image point to show; negating them turns them into
         // the draw offset used by scrollImage and hitTest.
         canvas.imageBounds.x *= -1;
         canvas.imageBounds.y *= -1;

         // Without hot spots, coverage stays null and no tinted image is made.
         if (scene.hotSpots.length == 0)
            return;

         coverage = new byte[pixelCount];
         for(int i = 0; i < pixelCount; i++)
            coverage[i] = 0;

         int[] distances = new int[8];

         // Each spot stamps its number (pass + 1) into coverage over its whole rectangle, so a
         // later spot overrides an earlier one where they overlap. The rectangle must lie inside
         // the scene.
         for(int pass = 0; pass < scene.hotSpots.length; pass++) {
            HotSpotRegion spot = scene.hotSpots[pass];
            Rectangle r = spot.area;
            int read = spot.color.getRed();
            int grn = spot.color.getGreen();
            int blu = spot.color.getBlue();

            // Compute maximum radius

            int rad = r.height >> 1;
            if (r.height > r.width)
               rad = r.width >> 1;

            // Compute adjusted radius

            rad = (rad * spot.sizePercent) / 100;

            // Compute increment for ring radius

            double dInc = (double) rad / 6.5;
            // The radius is split into 6.5 steps rounded half up. For example, an 80-pixel-tall,
            // 100-pixel-wide area at 100 percent gives rad 40 and 40/6.5 = 6.15, so inc is 6.
            int inc;
            if (dInc - (int) dInc < .5)
               inc = (int) dInc;
            else
               inc = (int) dInc + 1;

            // Compute comparative distances for each alpha ring

            distances[0] = rad * rad;
            distances[1] = (rad - inc) * (rad - inc);
            distances[2] = (rad - inc * 2) * (rad - inc * 2);
            distances[3] = (rad - inc * 3) * (rad - inc * 3);
            distances[4] = (rad - inc * 4) * (rad - inc * 4);
            distances[5] = (rad - inc * 5) * (rad - inc * 5);
            distances[6] = (rad - inc * 6) * (rad - inc * 6);
            // With rad 40 and inc 6, the squared bounds are 1600, 1156, 784, 484, 256, 100, 16 and
            // 0, so ring blending tints distances 34–40, 22–28, 10–16 and 0–4.
            distances[7] = 0;
            int i = r.y * scene.width;
            // px and py measure from the rectangle's centre, so px*px + py*py is the squared
            // distance the rings compare against.
            int py = -r.height >> 1;
            for(int y = r.y; y < r.y + r.height; y++) {
               final int by = py*py;
               int px = -r.width >> 1;
               for(int x = r.x; x < r.x + r.width; x++) {
                  coverage[i+x] = (byte) (pass + 1);

                  // Modes other than 0 and 1 mark coverage but leave the pixels untinted.
                  switch (spot.blendMode) {
                     case 0: // flat blend
                        pixels[i + x] = ColorBlender.blend(pixels[i + x], spot.blendAmount, read, grn, blu);
                        break;
                     case 1: // ring blend
                        int d = by + px*px;
                        if ( (d <= distances[0] && d >= distances[1]) ||
                             (d <= distances[2] && d >= distances[3]) ||
                             (d <= distances[4] && d >= distances[5]) ||
                             (d <= distances[6] && d >= distances[7]) )
                           pixels[i + x] = ColorBlender.blend(pixels[i + x], spot.blendAmount, read, grn, blu);
                        break;
                  }
                  px++;
               }
               py++;
               i += scene.width;
            }
         }

         // The tinted pixels become panoramaImage; the scene image itself is left unchanged.
         MemoryImageSource mis = new MemoryImageSource(scene.width, scene.height, pixels, 0, scene.width);
         mis.setAnimated(true);
         mis.setFullBufferUpdates(true);
         panoramaImage = canvas.createImage(mis);
         mis.newPixels();
         pixels = null;
         System.gc();
      }
      catch(Exception e) {
         throw new IOException("Error initilizing panorama");
      }
   }
   /**
    * Any button selection ends the run loop after its current frame.
    */
   protected void onButtonSelected(int index) {
      finished = true;
   }
   // returns the hot spot number under the given canvas point, 0 if none
   protected int hitTest(int x, int y) {
      if(coverage == null)
         return 0;
      if (x < 0)
         x = 0;
      if (y < 0)
         y = 0;
      if (x >= canvas.getBounds().width)
         x = canvas.getBounds().width - 1;
      if (y >= canvas.getBounds().height)
         y = canvas.getBounds().height - 1;
      int moveX = x, moveY = y;
      x -= canvas.imageBounds.x;
      y -= canvas.imageBounds.y;

      // Off-image points only occur when the scene is no larger than the canvas on that axis;
      // those return 0.
      if (scene.width <= canvas.getBounds().width && (x >= scene.width || x < 0))
         return 0;
      if (scene.height <= canvas.getBounds().height && (y >= scene.height  || y < 0))
         return 0;

      // wrap the offset around the panorama width
      if (!scene.bounded) {
         // For example, with width 2000 an x of 2100 maps to column 100.
         x %= scene.width;
      }
      int index = y * scene.width + x;
      byte ret = coverage[index];

      // The hint gets the clamped canvas point rather than the image point.
      updateHint(ret, moveX, moveY);
      return ret;
   }

   PanoramaRenderer(JCanvasSCv1 canvas, Resource parent, Hotspot scene) {
      super(canvas, parent, scene);
      // Per-instance speeds and limits start from the class-wide defaults.
      framesPerSecond = defaultFps;
      maxYaw = defaultMaxYaw;
      maxPitch = defaultMaxPitch;
      panSpeed = defaultPanSpeed;
      tiltSpeed = defaultTiltSpeed;
   }

   public void run() {
      try {
         loadPanorama();
         // At the default 30 frames per second, each frame aims for 1000/30 = 33 ms.
         long delay = 1000 / framesPerSecond, tm = 0;
         int disp = 0;
         while (!finished) {
            long t0 = System.currentTimeMillis();

            // Index 0 pans left, 1 right, 2 up and 3 down, each by one speed step per frame; other
            // indices keep the last yaw and pitch.
            if (hotspotActive) {
               switch (currentIndex) {
                  case 0:
                     yaw = -panSpeed;
                     pitch = 0;
                     break;
                  case 1:
                     yaw = panSpeed;
                     pitch = 0;
                     break;
                  case 2:
                     pitch = -tiltSpeed;
                     yaw = 0;
                     break;
                  case 3:
                     pitch = tiltSpeed;
                     yaw = 0;
                     break;
               }
               disp += Math.abs(yaw);
            } else {
               if (!dragging) {
                  yaw = 0;
                  pitch = 0;
               }
            }

            // The casts drop any fractional speed.
            int ret = scrollImage((int) yaw, (int) pitch);
            // Bounded scenes reverse direction at an edge and count each reversal as a tick.
            if (hotspotActive && scene.bounded) {
               // Hitting the right edge (bit 1) turns the pan to index 0 and the left edge (bit 2)
               // to index 1. Only an actual change counts as a tick.
               int idx = currentIndex;
               if ((ret & 1) != 0)
                  currentIndex = 0;
               if ((ret & 2) != 0)
                  currentIndex = 1;

               // Did we change direction?
               
               if (currentIndex != idx) {
                  selectButton(currentIndex);
                  frameCount++;
               }
            }
            else if (hotspotActive && !scene.bounded && disp >= scene.width) {
               // An unbounded pan counts one tick per full image width travelled. For example, a
               // width of 2000 at speed 1 ticks every 2000 frames, and the leftover displacement
               // is kept.
               frameCount++;
               disp -= scene.width;
            }

            if(hitTest(mouseX, mouseY) != 0)
               canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
            else
               canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));

            // Sleeps only for whatever part of the frame budget is left after drawing.
            long dd = System.currentTimeMillis() - t0;
            if(delay - dd > 0)
               Thread.sleep(delay - dd);

            // tm sums each frame's total time, sleep included, and shouldAdvance decides from it
            // when to stop.
            tm += System.currentTimeMillis() - t0;
            if (shouldAdvance(tm))
               finished = true;
         }

         release();
         // A cancelled run skips onPlaybackEnded, but release happens on every exit path.
         if (!stopped)
            super.listener.onPlaybackEnded(PanoramaRenderer.this);
      } catch(Exception e) {
         release();
         super.listener.onPlaybackError(PanoramaRenderer.this);
      }
   }


   static {
      // Pan and tilt move one pixel per frame unless changed elsewhere.
      defaultPanSpeed = 1;
      defaultTiltSpeed = 1;
   }


   // returns edge bits: 1 right, 2 left, 4 top, 8 bottom
   private int scrollImage(final int dx, final int dy) {
      Image img;
      // The tinted hot-spot image is drawn only in auto-play mode and only once it exists.
      if(autoPlay && panoramaImage != null)
         img = panoramaImage;
      else
         img = scene.image;

      Rectangle vp = canvas.getBounds();
      Rectangle ir = canvas.imageBounds;
      Graphics g = canvas.getGraphics();
      int ret = 0;

      if (vp.height < ir.height) {
         int y = -ir.y + dy;
         ir.y = -y;
         if (ir.height - y < vp.height) {
            ir.y = -(ir.height - vp.height);
            ret |= 8;
         }
         else if (y < 0) {
            ir.y = 0;
            ret |= 4;
         }
      }
      else {
         // Shift binds looser than minus, so an image shorter than the viewport is centred
         // vertically, and no edge bits are set.
         ir.y = vp.height - ir.height >> 1;
      }

      if (vp.width < ir.width) {
         int x = -ir.x + dx;

         if (scene.bounded) {
            ir.x = -x;
            if (ir.width - x < vp.width) {
               ir.x = -(ir.width - vp.width);
               ret |= 1;
            }
            else if (x < 0) {
               ir.x = 0;
               ret |= 2;
            }
         }
         else {
            // Wraps x into the image. For example, with width 2000 and x = -5, x becomes 1995.
            if (x >= ir.width)
               x %= ir.width;
            if (x < 0)
               x = ir.width + x;
            ir.x = -x;
         }

         g.drawImage(img, ir.x, ir.y, canvas);

         // With x = 1995 on a 640-pixel view, only 5 pixels of the first copy show, so a second
         // copy is drawn at 5 to fill the rest.
         if (!scene.bounded && ir.width - x < vp.width)
            // draw right portion
            g.drawImage(img, ir.width - x, ir.y, canvas);
      }
      else {
         ir.x = vp.width - ir.width >> 1;
         g.drawImage(img, ir.x, ir.y, canvas);
      }
      // The Graphics comes from getGraphics, so it is disposed here after each frame.
      g.dispose();
      return ret;
   }

   /**
    * One byte per scene pixel holding the hot-spot number under it, or 0 for none.
    */
   private byte[] coverage;
   private Image panoramaImage;

   static int defaultPanSpeed;
   static int defaultTiltSpeed;
   static int defaultFps = 30;
   static int defaultMaxYaw = 10;
   static int defaultMaxPitch = 10;
}
