/*
 * Plays a slide show on the shared canvas as a player thread. It first loads every slide's
 * thumbnail into the shared list. It then loops: it loads each slide's full image, draws it
 * (cross-fading from the previous frame when enabled), and keeps it up for its duration in 100 ms
 * steps. Between steps it honours pause, and it moves on when the time runs out or a thumbnail
 * click asks to. When the last slide is passed, it wraps if the controller loops and finishes
 * otherwise. cleanup then frees the images and detaches from the shared thumbnail list, text panel
 * and zoom button.
 */
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;

class SlideShowPlayer
   extends PlayerThread
   implements ActionListener, EventHandler, ItemListener, MouseListener, MouseMotionListener {
   /**
    * Holds the previous frame during a fade. It swaps roles with frontBuffer for each faded slide.
    */
   private int[] backBuffer;
   /**
    * Holds the current slide centred at view size; it is filled with the background colour at
    * construction.
    */
   private int[] frontBuffer;
   private SceneObject currentItem=null;  
   private PlainObject slideShow;
   
   private SceneDataHeader currentInfo;
   /**
    * Static, so it applies to every player. 0 frees each slide's image when leaving it, and 0 or 1
    * frees them all in cleanup.
    */
   static int playMode=1;
   
   private JImageListSCv1 thumbnails;
   private JButtonSCv1 playButton;
   private JTextPanelSCv1 slidingTextPanel;

   private TimerThread loadTimer=null;
 
   /**
    * Stays -1 until the thumbnails are loaded; after that it indexes slideShow.slides.
    */
   private int index=-1;
   /**
    * Set when the current slide's time is up or a thumbnail is clicked. It ends the display loop
    * and aborts an ongoing fade or load.
    */
   private boolean advanceRequested;

   /*implements MouseListener*/
   public void mouseClicked (MouseEvent e) {
      synchronized (this) {
         // Opens the slide's link text in an 800 by 600 popup; empty text does nothing.
         if (currentItem.text!=null && !currentItem.text.equals(""))
            new OpenUrlComponent (controller.viewer).configure (currentItem.label,currentItem.text,popupTarget,800,600,false); 
      } 
   }

   public void mousePressed (MouseEvent e) {
   }

   /*implements ItemListener*/
   public void itemStateChanged (ItemEvent e) {
      synchronized (this) {
         // Setting this flag ends the inner display loop of run.
         advanceRequested=true;
         if (loadTimer!=null) {
            loadTimer.stopTimer();
            loadTimer=null;
            try { loadTimer.join (); } catch (Exception ex) {}
         }
         
         // For example, clicking thumbnail 3 sets index to 2, and the advance step's ++index lands
         // on 3.
         index=thumbnails.getSelectedPosition ()-1; // incremented again before the next image is loaded
         // Cancelling the image still loading makes loadCurrentImage jump to the newly chosen
         // slide.
         if (currentItem.secondary!=null) currentItem.secondary.cancelled=true;
      }
   } 
    
   /*implements ActionListener*/
   public void actionPerformed (ActionEvent e) {    
      if (e.getSource () == playButton && e.getActionCommand ().equals ("PressButton")) {
         synchronized (this) {
            try {
               // Drops the last six characters of the slide path and appends the zoom page suffix,
               // so "abcdefghij" gives "abcd-z.htm". Failures are swallowed.
               String filebase = (currentItem.path).substring (0, (currentItem.path).length () - 6);
               String zoomName = filebase + "-z.htm";
               UrlResource locator = new UrlResource (controller.viewer.getCodeBase (), controller.dataFile, zoomName);
               new OpenUrlComponent (controller.viewer).configure (currentItem.label,locator.url.toString(),linkTarget, currentItem.imageWidth, currentItem.imageHeight, true); 
            } catch (Exception ex) {
            }
         }
      } else if (e.getSource () == this.loadTimer) {
         // Each 250 ms tick of the load timer toggles the selection between none and the current
         // slide, so the thumbnail blinks while the image loads.
         if (thumbnails!=null) {
            if (thumbnails.getSelectedPosition ()>=0) thumbnails.setSelectedPosition (-1);
            else thumbnails.setSelectedPosition (index);
         }
      }
   }

   /**
    * Blocks the player thread while paused, holding the info panels' scrolling in step;
    * pause's notifyAll wakes it.
    */
   private synchronized void waitWhilePaused () {
      // Loops because wait can return while still paused.
      while (paused && !stopped) {
         try { 
            if (header!=null && textPanel!=null) textPanel.setPaused (paused); // pause immediate
            if (currentInfo!=null && slidingTextPanel!=null) slidingTextPanel.setPaused (paused); // pause immediate
            wait ();
         } catch (Exception e) {
         }
      }
      // resume real scrolling after leaving wait
      if (!stopped) {
         if (header!=null && textPanel!=null) textPanel.setPaused (paused); // pause immediate
         if (currentInfo!=null && slidingTextPanel!=null) slidingTextPanel.setPaused (paused); // pause immediate
      }
   }

   public void handle (PanoramaImageLoader pi,int percent) {
      // Cancelling the loader from its progress callback is how a stop interrupts an image
      // download.
      if (stopped) pi.cancelled=true;
      else controller.setStatus (1,new StringBuffer ("Loaded ... ").append (percent).append ("%").toString ());
   }
   
   public void mouseEntered (MouseEvent e) {
   }

   public void run () {
      long interval=0; // time the current image has been shown
      long deltaT=0; // to take into account the loading/drawing interval
      int stepT=100; // Timer interval
      try {
         canvas.addMouseListener (this);
         canvas.addMouseMotionListener (this);
         // the canvas paints the slide itself, so it stays shown when the canvas repaints
         canvas.autoRedraw=true;
         
         loadThumbnails ();
                  
         while (!finished) {
            loadCurrentImage ();
            
            interval=0;
            while (!finished && !advanceRequested) {
               waitWhilePaused ();
               long prevTime = System.currentTimeMillis ();

               // Duration is in seconds and interval in milliseconds. A 5-second slide ends after
               // 50 steps of 100 ms.
               if (interval>=currentItem.duration*1000) {
                  this.advanceRequested=true;
                  continue;
               }
               
               try {
                  deltaT = System.currentTimeMillis () - prevTime;
                  if (stepT-deltaT>0) Thread.sleep (stepT-deltaT);
               } catch (Exception ex) {
               }
               interval += stepT;
            }
            // advance to the next image
            synchronized (this) {
               // Only mode 0 drops the image here; the other modes keep it cached for the next
               // loop.
               if (playMode==0) currentItem.secondary=null; // release mem immediate   
               // Past the last slide, it wraps to 0 when the controller loops and otherwise ends
               // the outer loop.
               if (++index==slideShow.slides.length) {
                  if (controller.loop) {
                     index=0;
                     this.currentItem=(SceneObject) slideShow.slides[index];
                     if (thumbnails!=null) thumbnails.setSelectedPosition (index);
                  } else { 
                     finished=true;
                     currentItem=null;
                   }
               } else {   
                 this.currentItem=(SceneObject) slideShow.slides[index];
                 if (thumbnails!=null) thumbnails.setSelectedPosition (index); // reset selection
               }
            }
         } // end main loop
       
         cleanup ();
      
         canvas.removeMouseListener (this);
         canvas.removeMouseMotionListener (this);
       
         // Reports a natural end only; a stop through pause does not call back.
         if (!stopped) controller.onPlaybackEnded (this);      
      } catch (Exception e) {
         // On any failure, it releases the same resources as a normal end before reporting the
         // error.
         cleanup ();
      
         canvas.removeMouseListener (this);
         canvas.removeMouseMotionListener (this);
         controller.onPlaybackError (this);
      }
   }

   /**
    * Loads every child's thumbnail, then starts the header text, and selects
    * the first slide.
    */
   private void loadThumbnails () throws IOException {

      controller.showMessage ("Loading sliding show thumbnails ... please wait");
      
      // Hidden while items are added, then shown when all are in.
      if (thumbnails != null) thumbnails.setVisible (false);
      for (int i=0;i<slideShow.slides.length;i++) {
         if (stopped) return;
         SceneObject p=(SceneObject) slideShow.slides[i];
         // A thumbnail already loaded on the slide is reused, so a replay only adds list items.
         if (p.thumbnail==null) {
            p.thumbnail=new PanoramaImageLoader ();
            StringBuffer name=new StringBuffer (p.path);
            // The thumbnail file name replaces the fifth character from the end of the slide path
            // with 't'; "abcdefgh" becomes "abctefgh".
            name.setCharAt (name.length ()-5,'t');

            UrlResource locator = new UrlResource (controller.viewer.getCodeBase (), controller.dataFile, name.toString ());
            try {
               p.thumbnail.load (false,canvas,locator.url);
               if (thumbnails!=null) thumbnails.addItem (p.label,p.thumbnail.image,p);
            } catch (IOException e) {
               // Clearing the loader lets a later run retry this thumbnail before the error
               // propagates.
               p.thumbnail=null;
               throw e;
            }
         } else if (thumbnails!=null) thumbnails.addItem (p.label,p.thumbnail.image,p);
      }
      if (thumbnails!=null) thumbnails.setVisible (true);
            
      controller.showMessage ("Thumbnails loaded");
      
      if (header!=null && textPanel!=null) textPanel.setContent (header.entryNames,header.mode,header.columnCount,header.size);
      
      // A pause during thumbnail loading holds the show here before its first slide.
      waitWhilePaused ();
      
      if (stopped) return;
      
      if (header!=null && textPanel!=null) textPanel.activate ();
      
      // The first slide is set here, before the main loop, because run advances only after a slide
      // has been shown.
      this.currentItem=(SceneObject) slideShow.slides[0];
      index = 0;
      if (thumbnails!=null) thumbnails.setSelectedPosition (0);
   }

   static String popupTarget;
   static boolean flickerThumbnails=true;
   static String linkTarget;

   private int[] pixels;

   public synchronized void pause () {
      super.pause ();
      notifyAll ();
   }

   public void mouseExited (MouseEvent e) {
   }

   public void mouseReleased (MouseEvent e) {
   }

   public synchronized void startPlayback () throws IOException {
      super.startPlayback ();

      // Thread.start may run only once, so each player instance can start playback once.
      start ();
   }

   private void loadCurrentImage () throws IOException {
      // Cleared here so that a request arriving during the load can be noticed.
      synchronized (this) {advanceRequested=false;}
         
      controller.showMessage ("Loading image " + this.currentItem.label);
      currentInfo=this.currentItem.findTextHeader ();
                  
      if (this.currentItem.secondary==null) {
         synchronized (this) {
            // When a thumbnail click has already asked to move on, the load is skipped and the
            // main loop advances right away.
            if (this.advanceRequested) return; // avoid loading images when just requesting next one 
            this.currentItem.secondary=new PanoramaImageLoader ();
            this.currentItem.secondary.listener=this;
            
            if (flickerThumbnails) {
               loadTimer=new TimerThread ("Timer Load Sliding", false);
               loadTimer.setInterval (250);
               loadTimer.addListener (this);
               loadTimer.startTimer ();
            }
         }
         UrlResource locator = new UrlResource (controller.viewer.getCodeBase (), controller.dataFile, this.currentItem.path);
         try {
            this.currentItem.secondary.load (true,canvas,locator.url); 
            if (loadTimer!=null) {
               loadTimer.stopTimer();
               loadTimer=null;
               try { loadTimer.join (); } catch (Exception ex) {}
            }
            // The load was cancelled by a thumbnail click, which set index one before the chosen
            // slide, or by a stop. The method then moves to the next slide and starts over.
            if (this.currentItem.secondary.cancelled) {
               if (stopped) return;
               this.currentItem.secondary=null;
               this.currentItem=(SceneObject) slideShow.slides[++index];
               loadCurrentImage (); 
               return;
            } else if (thumbnails!=null) thumbnails.setSelectedPosition (index); // reset selection
         } catch (IOException e) {
            this.currentItem.secondary=null;
            throw e;
         }
      }
      
      // Cross-fade path: it builds the new frame in frontBuffer and blends from backBuffer into
      // pixels, which the canvas image shows.
      if (this.slideShow.crossFade) {
         MemoryImageSource source=null;
         MediaTracker tracker=null;
         Image cache=null;
         int[] tmp;
         try {
            // swap back and front buffers
            tmp=backBuffer;
            backBuffer=frontBuffer;
            frontBuffer=tmp;
   
            int imageWidth=this.currentItem.secondary.imageWidth;
            int imageHeight=this.currentItem.secondary.imageHeight;
            int viewWidth=canvas.getBounds ().width;
            int viewHeight=canvas.getBounds ().height;
   
            // clear background
            if (imageWidth<canvas.getBounds ().width || imageHeight<canvas.getBounds ().height) { 
               int color=canvas.getBackground ().getRGB ();
               for (int i=0;i<frontBuffer.length;i++) frontBuffer[i]=color;
            }     
            int x0,x0I,wI;
            int y0,y0I,hI;
            // Narrower images are centred in the view and wider ones are cropped around their
            // centre. An 800-wide image in a 600-wide view grabs from x 100, and a 400-wide image
            // lands at x 100.
            if (imageWidth<viewWidth) {
               x0I=0;
               x0=(viewWidth-imageWidth)/2;
               wI=imageWidth;
            } else {
               x0I=(imageWidth-viewWidth)/2;
               x0=0;
               wI=viewWidth;
            }
            if (imageHeight<viewHeight) {
               y0I=0;
               y0=(viewHeight-imageHeight)/2;
               hI=imageHeight;
            } else {
               y0I=(imageHeight-viewHeight)/2;
               y0=0;
               hI=viewHeight;
            }
   
            // Writes the grabbed block straight into frontBuffer at its offset in the view, one
            // view row apart per image row.
            PixelGrabber gb=new PixelGrabber (this.currentItem.secondary.image,x0I,y0I,wI,hI,frontBuffer,y0*viewWidth+x0,viewWidth);
            gb.grabPixels ();
         
            // create ImageProducer from the blended pixels
            source=new MemoryImageSource (viewWidth,viewHeight,ColorModel.getRGBdefault (),pixels,0,viewWidth);
            // An animated source with full-buffer updates re-reads the whole pixels array on every
            // newPixels call.
            source.setAnimated (true);
            source.setFullBufferUpdates (true);
            cache=canvas.createImage (source);
            
            tracker = new MediaTracker (canvas);
            tracker.addImage (cache,0);
            try {
               // Waits until the first frame is produced, before the image goes onto the canvas.
               tracker.waitForID (0);
            } catch (Exception ex) {
            }
            
            canvas.setImage (cache,true);
            for (int i=0;i<=this.slideShow.fadeSteps;i++) {
                // Steps run from 0 to fadeSteps inclusive. With 4 steps, the new slide's share is
                // 0, 25, 50, 75 and then 100 percent.
                double value=(double) i/this.slideShow.fadeSteps*100.0;
                PixelBlender.blend (backBuffer,frontBuffer,pixels,(int) value); 
               source.newPixels ();
               canvas.drawImageNow ();
               Thread.sleep (1);
               // A stop or a new request cuts the fade short and skips the cursor and panel setup
               // below.
               if (stopped || advanceRequested) return;
            }
         } catch (Exception e) {
            // If anything in the fade fails, the slide is shown directly without blending.
            canvas.setImage (this.currentItem.secondary.image,true);
         }
      } else canvas.setImage (this.currentItem.secondary.image,true);

      // A hand cursor marks slides that carry a link.
      if (!this.currentItem.text.equals ("")) canvas.setCursor (new Cursor (Cursor.HAND_CURSOR));
      else canvas.setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
      
      if (playButton != null) {
         if (this.currentItem.zoomPage) playButton.setEnabled (true);
         else playButton.setEnabled (false);
      }

      if (stopped) return;
            
      if (slidingTextPanel != null) {
         // The previous slide's scrolling text is stopped before the new slide's text is loaded.
         slidingTextPanel.deactivate ();
             
         if (currentInfo!=null) slidingTextPanel.setContent (currentInfo.entryNames,currentInfo.mode,currentInfo.columnCount,currentInfo.size);
      }

      // The new text starts only after any pause ends.
      waitWhilePaused ();
      
      if (stopped) return;
      
      if (currentInfo!=null && slidingTextPanel != null) slidingTextPanel.activate ();
      
      controller.showMessage ("Showing image " + this.currentItem.label);
   }
   
   public void mouseDragged (MouseEvent e) {
   }

   public void mouseMoved (MouseEvent e) {
      synchronized (this) {
         // Hovering a linked slide puts its link text in the status area.
         if (currentItem != null && currentItem.text != null && !currentItem.text.equals ("")) {        
            controller.setStatus (1,currentItem.text);
            canvas.setCursor (new Cursor (Cursor.HAND_CURSOR));
         } else canvas.setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Stops scrolling, frees textures in load modes 0 and 1, and detaches from the
    * shared button and thumbnail list.
    */
   private synchronized void cleanup () {
      if (header!=null && textPanel!=null) textPanel.deactivate (); // stop immediate
      if (currentInfo!=null && slidingTextPanel!=null) slidingTextPanel.deactivate (); // stop immediate
         
      if (playMode==0 || playMode==1) {
           for (int i=0;i < slideShow.slides.length;i++) {
              // This loop leaves currentItem on the last slide.
              currentItem=(SceneObject) slideShow.slides[i];      
              currentItem.secondary=null;
         }
      }
       
      if (playButton!=null) {
         // Clears every listener of the shared zoom button, not only this player's, and disables
         // it.
         playButton.clearListeners ();
         playButton.setState (JButtonSCv1.DISABLED);
      }
      if (thumbnails!=null) {
          thumbnails.removeItemListener (this);
          thumbnails.clearSelection();
      }
      System.gc ();
   }

   public SlideShowPlayer (MediaPlayerController player, JCanvasSCv1 canvas, PlainObject node) { 
      super (player, canvas, node); // invoke super constructor
       
      setName ("SlidePlayer");

      String value;

      // A "no" value, in any letter case, turns flickering off for every player from then on,
      // because the flag is static.
      if ((value=player.viewer.getParameter ("Thumbnails Flickering On Loading"))!=null && value.toLowerCase ().equals ("no")) flickerThumbnails=false;
                           
      this.slideShow=node;                  
      this.thumbnails=player.imageList; // shared
      // With thumbnails switched off for this show, the shared list is disabled and this player
      // ignores it.
      if (!this.slideShow.showThumbnails) {
         if (thumbnails!=null) thumbnails.setEnabled (false);
         thumbnails=null;
      }
      if (thumbnails!=null) thumbnails.addItemListener (this);
      this.slidingTextPanel=player.slidingTextPanel; // shared
      this.playButton=player.zoomInButton; // shared
      if (playButton!=null) playButton.addListener (this); 
              
      // init background buffer
      int width=canvas.getBounds ().width;
      int height=canvas.getBounds ().height;

      // All three buffers are sized from the canvas bounds at construction. A later resize of the
      // canvas is not reflected.
      int sum=width*height;
      backBuffer=new int[sum];
      frontBuffer=new int[sum];
      
      int color=canvas.getBackground ().getRGB ();
      for (int i=0;i<sum;i++) frontBuffer[i]=color;
      
      pixels=new int[sum];
   }
}
