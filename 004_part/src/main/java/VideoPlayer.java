/*
 * Plays a streamed video resource. restart opens a VideoDataSource, connects a MemoryImageSource
 * over a pixel array to the canvas and starts the thread. run then takes frames, writes each
 * frame's sample data to mixer channel 0 and copies its pixels to the screen once the playback
 * clock reaches its timestamp. onStatus with status 6 pauses info scrolling and sound and sets
 * frameReady; run then restarts its timing, resumes scrolling and sets channel 0 back to the
 * mixer's paused state. stopLoading closes the decoder and waits for it.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

class VideoPlayer extends LoaderThread {
   private VideoDataSource decoder;
   /**
    * Set when awaitFrame really blocked, so run restarts its frame timer after a pause.
    */
   private boolean waiting;
   private MemoryImageSource imageSource;
   /**
    * Set by onStatus and cleared by run, under the monitor, before each nextFrame call.
    */
   private boolean frameReady;
   private ResourceLocator source;
   private int[] pixels;
   private Image image;

   /**
    * Blocks while paused and not stopped; the info panel's scrolling follows the paused state
    * before and after the wait.
    */
   private synchronized void awaitFrame() {
      this.waiting = false;

      while(this.paused && !this.stopped) {
         try {
            if (header != null && infoPanel != null) {
               infoPanel.pauseScrolling(paused);
            }

            wait();
            this.waiting = true;
         } catch (Exception e) {
         }
      }

      if (header != null && infoPanel != null) {
         infoPanel.pauseScrolling(this.paused);
      }

   }

   /**
    * Returns early when already stopped; otherwise it stops the base loader, then closes the
    * decoder and joins it, so the caller waits for it to end. Exceptions are ignored.
    */
   public synchronized void stopLoading() {
      try {
         if (this.stopped) {
            return;
         }

         super.stopLoading();
         if (this.decoder != null) {
            this.decoder.close();
            this.decoder.join();
         }
      } catch (Exception e) {
      }

   }

   /**
    * elapsed is the playback clock in milliseconds, compared against each frame's count; it grows
    * only by the time measured on each pass.
    */
   public void run() {
      playSound(0, null, this, this);
      long elapsed = 0L;

      while(!this.finished) {
         long startTime = System.currentTimeMillis();
         this.awaitFrame();
         if (this.waiting) {
            startTime = System.currentTimeMillis();
         }

         ImageData frame;
         synchronized(this) {
            this.frameReady = false;
            // A null frame from nextFrame ends playback.
            frame = (ImageData)this.decoder.nextFrame();
         }

         if (this.frameReady && header != null && infoPanel != null) {
            if (infoPanel.isScrolling()) {
               infoPanel.pauseScrolling(false);
            } else {
               infoPanel.startScrolling();
            }
         }

         if (this.frameReady) {
            startTime = System.currentTimeMillis();
            if (mixer != null) {
               mixer.getChannel(0).setPaused(mixer.isPaused());
            }
         }

         if (frame == null) {
            this.finished = true;
         } else {
            // Hold the frame back until playback time catches up with its timestamp
            if (frame.count > elapsed) {
               // Example: a frame stamped 400 with elapsed at 370 sleeps 30 ms before it is drawn.
               try {
                  Thread.sleep(frame.count - elapsed);
               } catch (Exception e) {
               }
            }

            // Checked again after the sleep so that no frame is drawn once finished is set.
            if (!this.finished) {
               if (mixer != null) {
                  mixer.writeSamples(0, frame.indexes);
               }

               // Copies exactly pixels.length values, an array sized from the video dimensions in
               // restart.
               System.arraycopy(frame.pixels, 0, this.pixels, 0, this.pixels.length);
               this.imageSource.newPixels();
               this.canvas.drawImageNow();
            }

            elapsed += System.currentTimeMillis() - startTime;
         }
      }

      stopSounds();
      if (header != null && infoPanel != null) {
         infoPanel.reset();
      }

      // Only a natural end, not stopLoading, reports back through controller.
      if (!this.stopped) {
         controller.onPlaybackEnded(this);
      }

   }

   public VideoPlayer(TourPlayer player, JCanvasSCv1 view, LargeBufferSource resource) {
      super(player, view, resource);
      this.setName("VideoPlayer");
   }

   /**
    * The image must be fully built before super.restart and start; on an IOException the decoder
    * is closed and the exception is rethrown.
    */
   public synchronized void restart() throws IOException {
      try {
         this.source = new ResourceLocator(app.host.getCodeBase(), app.resourcePath, descriptor.name);
         this.decoder = new VideoDataSource(this.source.url, VideoDataSource.bufferSize);
         this.decoder.listener = this;
         this.decoder.open();
         this.pixels = new int[this.decoder.getVideoWidth() * this.decoder.getVideoHeight()];
         this.imageSource = new MemoryImageSource(this.decoder.getVideoWidth(), this.decoder.getVideoHeight(), this.pixels, 0, this.decoder.getVideoWidth());
         this.imageSource.setAnimated(true);
         this.imageSource.setFullBufferUpdates(true);
         this.image = this.canvas.createImage(this.imageSource);
         MediaTracker tracker = new MediaTracker(this.canvas);
         tracker.addImage(this.image, 0);

         try {
            // Blocks until the tracker reports the image ready; an interruption is ignored.
            tracker.waitForID(0);
         } catch (Exception ignored) {
         }

         this.canvas.setImage(this.image, true);
         super.restart();
         app.showMessage("Playing " + descriptor.description);
         this.start();
      } catch (IOException e) {
         if (this.decoder != null) {
            this.decoder.close();
         }

         throw e;
      }
   }

   public void onStatus(StreamLoader stream, int status, String message) {
      app.setStatus(1, message);
      if (status == 6) {
         if (header != null && infoPanel != null) {
            infoPanel.pauseScrolling(true);
         }

         if (mixer != null) {
            mixer.getChannel(0).setPaused(true);
         }

         this.frameReady = true;
      }
   }
}
