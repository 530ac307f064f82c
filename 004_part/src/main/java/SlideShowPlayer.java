/*
 * Runs a slide show on its own thread: run loads every thumbnail, then repeatedly loads the
 * current slide, shows it for its duration in 100 ms ticks and advances index, wrapping when
 * app.loop is set. Listener callbacks on the event thread interrupt it: a thumbnail choice sets
 * advanceRequested and rewinds index, and the play button opens a zoom page. State both threads
 * touch (currentItem, index, advanceRequested, loadTimer) is changed in blocks synchronized on
 * this, where waitWhilePaused also waits. With crossFade, each image is centred into swapped
 * buffers and blended into pixels, shown through a MemoryImageSource.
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
   extends LoaderThread
   implements ActionListener, Processor, ItemListener, MouseListener, MouseMotionListener {
   /**
    * After each swap in loadCurrentImage this holds the previously shown frame, which the cross
    * fade blends away from.
    */
   private int[] backBuffer;
   /**
    * Receives the new image centred in the view; the constructor fills it with the canvas
    * background color, so the first fade starts from the background.
    */
   private int[] frontBuffer;
   /**
    * Slide being loaded or shown; null after the last slide when not looping, which the mouse
    * handlers check before using it.
    */
   private Panorama currentItem=null;  
   private ContainerNode slideShow;
   
   private SoundResource currentSound;
   private SceneDataHeader currentInfo;
   /**
    * Shared by all players; 0 drops each slide's texture once the show moves past it, and 0 or 1
    * makes cleanup drop every texture.
    */
   static int loadMode=1;
   
   private JImageListSCv1 thumbnails;
   private JButtonSCv1 playButton;
   private JTextPanelSCv1 slidingTextPanel;

   /**
    * Periodic timer that flashes the thumbnail selection while an image loads; its ticks arrive in
    * actionPerformed.
    */
   private TimerThread loadTimer=null;
 
   /**
    * Position of currentItem in slideShow.slides; -1 until loadThumbnails sets it to 0.
    */
   private int index=-1;
   /**
    * Set by the duration check or by itemStateChanged to end the display loop in run; cleared at
    * the start of loadCurrentImage.
    */
   private boolean advanceRequested;

   /*implements MouseListener*/
   public void mouseClicked (MouseEvent e) {
      // Only slides with a non-empty label open a window on click.
      synchronized (this) {
         if (currentItem!=null && currentItem.label!=null && !currentItem.label.equals(""))
            new PanoramaWindowLauncher (app.host).setParameters (currentItem.description,currentItem.label,framePath,800,600,false); 
      } 
   }

   public void onCancel (MuLawAudioStream s) {
   }

   public void mousePressed (MouseEvent e) {
   }

   /*implements ItemListener*/
   public void itemStateChanged (ItemEvent e) {
      synchronized (this) {
         // Ends the display loop in run and, through the cancelled flag below, any texture load in
         // progress, so the chosen slide comes next.
         advanceRequested=true;
         if (loadTimer!=null) {
            loadTimer.terminate();
            loadTimer=null;
            try { loadTimer.join (); } catch (Exception ex) {}
         }
         
         // Example: choosing thumbnail 3 leaves index 2, and either run's advance step or the
         // cancelled-load branch in loadCurrentImage raises it to 3 and loads that slide.
         index=thumbnails.getSelectedIndex ()-1; // incremented again before the next image is loaded
         if (currentItem.texture!=null) currentItem.texture.cancelled=true;
      }
   } 
    
   /*implements ActionListener*/
   public void actionPerformed (ActionEvent e) {    
      if (e.getSource () == playButton && e.getActionCommand ().equals ("PressButton")) {
         synchronized (this) {
            try {
               // The base is the slide name minus its last six characters; for abc-f.jpg (9
               // characters) the base is abc and the page opened is abc-z.htm.
               String filebase = (currentItem.name).substring (0, (currentItem.name).length () - 6);
               String zoomName = filebase + "-z.htm";
               ResourceLocator locator = new ResourceLocator (app.host.getCodeBase (), app.resourcePath, zoomName);
               new PanoramaWindowLauncher (app.host).setParameters (currentItem.description,locator.url.toString(),linkTarget, currentItem.width, currentItem.height, true); 
            } catch (Exception ex) {
            }
         }
      } else if (e.getSource () == this.loadTimer) {
         if (thumbnails!=null) {
            if (thumbnails.getSelectedIndex ()>=0) thumbnails.selectIndex (-1);
            else thumbnails.selectIndex (index);
         }
      } else if (e.getSource () != playButton)  {
         // Any other action source replays the show's sound on channel 0.
         LoaderThread.playSound (0,sound,this,this);
      }
   }

   /**
    * Blocks the player thread while paused and not stopped, freezing both text panels; a notifyAll
    * on this, as in stopLoading, wakes it to check again.
    */
   private synchronized void waitWhilePaused () {
      while (paused && !stopped) {
         try { 
            if (header!=null && infoPanel!=null) this.infoPanel.pauseScrolling (paused); // pause immediate
            if (currentInfo!=null && slidingTextPanel!=null) slidingTextPanel.pauseScrolling (paused); // pause immediate
            wait ();
         } catch (Exception e) {
         }
      }
      // resume real scrolling after leaving wait
      if (!stopped) {
         if (header!=null && infoPanel!=null) this.infoPanel.pauseScrolling (paused); // pause immediate
         if (currentInfo!=null && slidingTextPanel!=null) slidingTextPanel.pauseScrolling (paused); // pause immediate
      }
   }

   /**
    * Progress callback from a texture load: once stopped it cancels the load, otherwise it shows
    * the percentage in status slot 1.
    */
   public void process (SmartPanoramaImage pi,int percent) {
      if (stopped) pi.cancelled=true;
      else app.setStatus (1,new StringBuffer ("Loaded ... ").append (percent).append ("%").toString ());
   }
   
   public void mouseEntered (MouseEvent e) {
   }

   /**
    * Main loop: load an image, show it for duration seconds in 100 ms steps while not paused and not
    * overridden, then advance.
    */
   public void run () {
      long interval=0; // time the current image has been shown
      long deltaT=0; // to take into account the loading/drawing interval
      int stepT=100; // Timer interval
      try {
         // Registers on the shared canvas; both exits of run remove these listeners again.
         this.canvas.addMouseListener (this);
         this.canvas.addMouseMotionListener (this);
         
         loadThumbnails ();
                  
         while (!finished) {
            loadCurrentImage ();
            
            interval=0;
            // Leaves when finished or when advanceRequested is set by the duration check below or
            // by itemStateChanged.
            while (!finished && !advanceRequested) {
               waitWhilePaused ();
               long prevTime = System.currentTimeMillis ();
          
               // While channel 1 (the slide's own sound) plays, the slide stays up and interval
               // does not grow.
               if (mixer!=null && mixer.getChannel (1)!=null && mixer.getChannel (1).isPlaying ()) {
                    Thread.sleep (stepT);
                    continue;
               }

               // The item's duration is its display time in seconds; a duration of 5 advances after 50
               // ticks of 100 ms.
               if (interval>=currentItem.duration*1000) {
                  this.advanceRequested=true;
                  continue;
               }
               
               try {
                  // Sleeps only what remains of the 100 ms tick; if the loop's work took 30 ms it
                  // sleeps 70, and at 100 ms or more it does not sleep, yet interval still grows
                  // by 100.
                  deltaT = System.currentTimeMillis () - prevTime;
                  if (stepT-deltaT>0) Thread.sleep (stepT-deltaT);
               } catch (Exception ex) {
               }
               interval += stepT;
            }
            // advance to the next image
            synchronized (this) {
               if (loadMode==0) currentItem.texture=null; // release mem immediate   
               // Past the last slide the show wraps to slide 0 when looping, or sets finished with
               // currentItem null, ending the outer loop.
               if (++index==slideShow.slides.length) {
                  if (app.loop) {
                     index=0;
                     this.currentItem=(Panorama) slideShow.slides[index];
                     if (thumbnails!=null) thumbnails.selectIndex (index);
                  } else { 
                     finished=true;
                     currentItem=null;
                   }
               } else {   
                 this.currentItem=(Panorama) slideShow.slides[index];
                 if (thumbnails!=null) thumbnails.selectIndex (index); // reset selection
               }
            }
         } // end main loop
       
         // Releases sounds, text panels and textures before the listeners are removed on this
         // normal exit.
         cleanup ();
      
         this.canvas.removeMouseListener (this);
         this.canvas.removeMouseMotionListener (this);
       
         // Normal completion hands control back through onPlaybackEnded, which is skipped if the player
         // was stopped from outside; errors use onPlaybackError instead.
         if (!stopped) this.controller.onPlaybackEnded (this);      
      } catch (Exception e) {
         // Same teardown on any exception, including an IOException from thumbnail or image
         // loading, then reports to the controller through onPlaybackError.
         cleanup ();
      
         this.canvas.removeMouseListener (this);
         this.canvas.removeMouseMotionListener (this);
	      this.controller.onPlaybackError (this);
      }
   }

   /**
    * Loads each slide's thumbnail once, as overlay is kept across runs, and adds it to the list;
    * the name has its fifth character from the end set to 't', so photo-f.jpg becomes photo-t.jpg.
    * An IOException clears the overlay so a later run retries it, and propagates to run.
    */
   private void loadThumbnails () throws IOException {

      app.showMessage ("Loading sliding show thumbnails ... please wait");
      
      // Hidden while items are added and shown again after the loop.
      if (thumbnails != null) thumbnails.setVisible (false);
      for (int i=0;i<slideShow.slides.length;i++) {
         if (stopped) return;
         Panorama p=(Panorama) slideShow.slides[i];
         if (p.overlay==null) {
            p.overlay=new SmartPanoramaImage ();
            StringBuffer name=new StringBuffer (p.name);
            name.setCharAt (name.length ()-5,'t');

            ResourceLocator locator = new ResourceLocator (app.host.getCodeBase (), app.resourcePath, name.toString ());
            try {
               p.overlay.load (false,this.canvas,locator.url);
               if (thumbnails!=null) thumbnails.addItem (p.description,p.overlay.image,p);
            } catch (IOException e) {
               p.overlay=null;
               throw e;
            }
         } else if (thumbnails!=null) thumbnails.addItem (p.description,p.overlay.image,p);
      }
      if (thumbnails!=null) thumbnails.setVisible (true);
            
      app.showMessage ("Thumbnails loaded");
      
      if (header!=null && infoPanel!=null) this.infoPanel.setText (header.entries,header.mode,header.width,header.displaySize);
      
      // Honours a pause requested during thumbnail loading before any sound starts.
      waitWhilePaused ();
      
      if (stopped) return;
      
      // Without a show sound the header text scrolls at once; with one, onEnd starts it when
      // channel 0 finishes.
      if (this.sound==null) {
         if (header!=null && infoPanel!=null) this.infoPanel.startScrolling ();
      } else LoaderThread.playSound (0,this.sound,this,this);
      
      this.currentItem=(Panorama) slideShow.slides[0];
      index = 0;
      if (thumbnails!=null) thumbnails.selectIndex (0);
   }

   /**
    * Passed to the window launcher in mouseClicked together with the slide's label.
    */
   static String framePath;
   /**
    * Cleared when the host parameter is "no" in any case; when false, no load timer is created.
    */
   static boolean flickerThumbnails=true;
   /**
    * Passed to the launcher when the play button opens a zoom page.
    */
   static String linkTarget;

   /**
    * Blend output and backing array of the MemoryImageSource during a cross fade; sized to the
    * canvas like both buffers.
    */
   private int[] pixels;

   public void onUpdate (MuLawAudioStream s) {
   }
   
   /**
    * Wakes waitWhilePaused so a paused player sees the stop; exceptions from the superclass are
    * swallowed.
    */
   public synchronized void stopLoading () {
      try {
         super.stopLoading ();
         notifyAll ();
      } catch (Exception e) {
      }
   }

   public void mouseExited (MouseEvent e) {
   }

   public void mouseReleased (MouseEvent e) {
   }

   /**
    * Starts the thread again after the superclass reset; run then reloads thumbnails, reusing
    * overlays already loaded.
    */
   public synchronized void restart () throws IOException {
      super.restart ();

      start ();
   }

   /**
    * Loads currentItem's texture if needed, shows it, then starts its text or sound. A cancelled
    * load moves to the next slide by index and recurses; a load error clears the texture and
    * propagates to run.
    */
   private void loadCurrentImage () throws IOException {
      synchronized (this) {advanceRequested=false;}
         
      app.showMessage ("Loading image " + this.currentItem.description);
      currentInfo=this.currentItem.findTextHeader ();
      currentSound=this.currentItem.findSound ();
                  
      if (this.currentItem.texture==null) {
         synchronized (this) {
            if (this.advanceRequested) return; // avoid loading images when just requesting next one 
            this.currentItem.texture=new SmartPanoramaImage ();
            this.currentItem.texture.processor=this;
            
            // The timer fires every 250 ms and toggles the thumbnail selection through
            // actionPerformed until the load finishes.
            if (flickerThumbnails) {
               loadTimer=new TimerThread ("Timer Load Sliding");
               loadTimer.setPeriod (250);
               loadTimer.addListener (this);
               loadTimer.restart ();
            }
         }
         ResourceLocator locator = new ResourceLocator (app.host.getCodeBase (), app.resourcePath, this.currentItem.name);
         try {
            this.currentItem.texture.load (true,this.canvas,locator.url); 
            if (loadTimer!=null) {
               loadTimer.terminate();
               loadTimer=null;
               try { loadTimer.join (); } catch (Exception ex) {}
            }
            // Cancelled by itemStateChanged, or by process once stopped; unless stopped, the next
            // slide by index is loaded instead.
            if (this.currentItem.texture.cancelled) {
               if (stopped) return;
               this.currentItem.texture=null;
               this.currentItem=(Panorama) slideShow.slides[++index];
               loadCurrentImage (); 
               return;
            } else if (thumbnails!=null) thumbnails.selectIndex (index); // reset selection
         } catch (IOException e) {
            this.currentItem.texture=null;
            throw e;
         }
      }
      // Marked not shown during the transition and set shown again once the image is in place.
      this.canvas.setImageShown (false);
      
      if (this.slideShow.crossFade) {
         MemoryImageSource source=null;
         MediaTracker tracker=null;
         Image cache=null;
         int[] tmp;
         try {
            // swap back and front buffers
            tmp=backBuffer;
            // After the swap backBuffer holds the last image shown, and frontBuffer is overwritten
            // with the new one.
            backBuffer=frontBuffer;
            frontBuffer=tmp;
   
            int imageWidth=this.currentItem.texture.width;
            int imageHeight=this.currentItem.texture.height;
            int viewWidth=this.canvas.getBounds ().width;
            int viewHeight=this.canvas.getBounds ().height;
   
            // clear background
            if (imageWidth<this.canvas.getBounds ().width || imageHeight<this.canvas.getBounds ().height) { 
               int color=this.canvas.getBackground ().getRGB ();
               for (int i=0;i<frontBuffer.length;i++) frontBuffer[i]=color;
            }     
            int x0,x0I,wI;
            int y0,y0I,hI;
            // Each axis either centres the image in the view or crops the image's centre to the
            // view; a 400-wide image in a 600-wide view gives x0 100 and x0I 0, an 800-wide one
            // gives x0 0 and x0I 100.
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
   
            // Copies the chosen region into frontBuffer starting at row y0, column x0, with a scan
            // width of viewWidth so rows line up with the view.
            PixelGrabber gb=new PixelGrabber (this.currentItem.texture.image,x0I,y0I,wI,hI,frontBuffer,y0*viewWidth+x0,viewWidth);
            gb.grabPixels ();
         
            // create ImageProducer from the blended pixels
            source=new MemoryImageSource (viewWidth,viewHeight,ColorModel.getRGBdefault (),pixels,0,viewWidth);
            // Animated with full-buffer updates so each newPixels call after a blend redraws the
            // whole image from pixels.
            source.setAnimated (true);
            source.setFullBufferUpdates (true);
            cache=this.canvas.createImage (source);
            
            // Waits until the image built from pixels is ready before putting it on the canvas.
            tracker = new MediaTracker (this.canvas);
            tracker.addImage (cache,0);
            try {
               tracker.waitForID (0);
            } catch (Exception ex) {
            }
            
            this.canvas.setImage (cache,true);
            // Runs fadeSteps+1 blends with percentages from 0 up to 100; with fadeSteps 4 they are
            // 0, 25, 50, 75 and 100.
            for (int i=0;i<=this.slideShow.fadeSteps;i++) {
                double value=(double) i/this.slideShow.fadeSteps*100.0;
                PixelBlender.blend (backBuffer,frontBuffer,pixels,(int) value); 
               source.newPixels ();
               this.canvas.drawImageNow ();
               Thread.sleep (1);
               // Returns early on stop or a new selection, skipping the cursor, button and text
               // setup below.
               if (stopped || advanceRequested) return;
            }
         } catch (Exception e) {
            // Any failure in the fade path falls back to showing the texture image directly.
            this.canvas.setImage (this.currentItem.texture.image,true);
         }
      } else this.canvas.setImage (this.currentItem.texture.image,true);
      this.canvas.setImageShown (true);

      // A non-empty label marks the slide as clickable.
      if (!this.currentItem.label.equals ("")) this.canvas.setCursor (new Cursor (Cursor.HAND_CURSOR));
      else this.canvas.setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
      
      if (playButton != null) {
         // The zoom button is enabled only for slides with a zoom page.
         if (this.currentItem.zoomPage) playButton.setEnabled (true);
         else playButton.setEnabled (false);
      }

      if (stopped) return;
            
      if (slidingTextPanel != null) {
         slidingTextPanel.reset ();
             
         if (currentInfo!=null) slidingTextPanel.setText (currentInfo.entries,currentInfo.mode,currentInfo.width,currentInfo.displaySize);
      }

      waitWhilePaused ();
      
      if (stopped) return;
      
      // Stops the previous slide's sound on channel 1; with a new sound, onEnd starts the slide
      // text when it ends.
      stopSound (1); // sound
   
      if (currentSound == null) {
         if (currentInfo!=null && slidingTextPanel != null) slidingTextPanel.startScrolling ();
      } else playSound (1,currentSound,this,this);
      
      app.showMessage ("Showing image " + this.currentItem.description);
   }
   
   /**
    * The end of channel 0 starts the header panel, any other channel the slide's text panel, each
    * only if not already scrolling.
    */
   public void onEnd (MuLawAudioStream s) {
      if (s==mixer.channels[0]) {
         if (header!=null && infoPanel!=null && !this.infoPanel.isScrolling ()) // start immediate
            this.infoPanel.startScrolling ();
      } else if (currentInfo!=null && slidingTextPanel!=null && !slidingTextPanel.isScrolling ()) slidingTextPanel.startScrolling ();
   }

   public void mouseDragged (MouseEvent e) {
   }

   /**
    * Shows the label in status slot 1 while the pointer moves over a clickable slide.
    */
   public void mouseMoved (MouseEvent e) {
      synchronized (this) {
         if (currentItem != null && currentItem.label != null && !currentItem.label.equals ("")) {        
            app.setStatus (1,currentItem.label);
            this.canvas.setCursor (new Cursor (Cursor.HAND_CURSOR));
         } else this.canvas.setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Stops all sounds and text, drops textures in load modes 0 and 1, leaving currentItem at the
    * last slide, and resets the shared widgets; thumbnails in overlay are kept.
    */
   private synchronized void cleanup () {
      LoaderThread.stopSounds ();           
      
      if (this.header!=null && this.infoPanel!=null) this.infoPanel.reset (); // stop immediate
      if (currentInfo!=null && slidingTextPanel!=null) slidingTextPanel.reset (); // stop immediate
         
      if (loadMode==0 || loadMode==1) {
           for (int i=0;i < slideShow.slides.length;i++) {
              currentItem=(Panorama) slideShow.slides[i];      
              currentItem.texture=null;
         }
      }
       
      // The button and list belong to the TourPlayer, so their listeners and state are cleared
      // rather than the widgets discarded.
      if (playButton!=null) {
         playButton.clearListeners ();
         playButton.setState (JButtonSCv1.disabledState);
      }
      if (thumbnails!=null) {
          thumbnails.removeItemListener (this);
          thumbnails.clearSelection();
      }
      System.gc ();
   }

   /**
    * Takes the shared thumbnail list, text panel and zoom button from the TourPlayer and sizes
    * three pixel arrays to the canvas bounds at this moment; a 640x480 canvas gives 307200 ints
    * each.
    */
   public SlideShowPlayer (TourPlayer player, JCanvasSCv1 canvas, ContainerNode node) { 
      super (player, canvas, node); // invoke super constructor
       
      setName ("SlidePlayer");

      String value;

      // Any case of "no" turns flickering off; the flag is static, so it stays off for later
      // players too.
      if ((value=player.host.getParameter ("Thumbnails Flickering On Loading"))!=null && value.toLowerCase ().equals ("no")) flickerThumbnails=false;
                           
      this.slideShow=node;                  
      this.thumbnails=player.imageList; // shared
      // With thumbnails off for this show, the shared list is disabled and this player keeps no
      // reference, so each later use is skipped.
      if (!this.slideShow.showThumbnails) {
         if (thumbnails!=null) thumbnails.setEnabled (false);
         thumbnails=null;
      }
      if (thumbnails!=null) thumbnails.addItemListener (this);
      this.slidingTextPanel=player.slidingTextPanel; // shared
      this.playButton=player.zoomInButton; // shared
      if (playButton!=null) playButton.addActionListener (this); 
              
      // init background buffer
      int width=canvas.getBounds ().width;
      int height=canvas.getBounds ().height;

      int sum=width*height;
      backBuffer=new int[sum];
      frontBuffer=new int[sum];
      
      int color=canvas.getBackground ().getRGB ();
      for (int i=0;i<sum;i++) frontBuffer[i]=color;
      
      pixels=new int[sum];
   }
}
