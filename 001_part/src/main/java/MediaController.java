/*
 * Drives playback of the panorama resources listed in a media file. load reads the optional skin
 * image and the resource list through ConfigReader, then wires up the skin's viewer, text panel,
 * buttons and chooser. play, selectResource and the chooser start or switch a player: startPlayer
 * builds a PanoramaRenderer or PanoramaViewer thread for currentResource, and releasePlayer tears
 * it down. Player threads call back onPlaybackEnded or onPlaybackError; the first follows
 * pendingCoord if set, otherwise it moves on to the next resource. load must succeed before play,
 * since the other methods index resources.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;

class MediaController implements ActionListener,ItemListener,PanoramaListener
{
  /**
   * Index into resources. It is -1 until initComponents sets it to 0, and setCurrent keeps it in
   * step with currentResource.
   */
  private int currentIndex;
  String[] titles;
  public JCanvasSCv1 canvas;
  /**
   * 1 means stopped and 0 means playing; play sets 0 and stopPlayback sets 1.
   */
  public int state=1;
  private ConfigReader reader;
  JTextPanelSCv1 textPanel;
  String codeBasePath;
  String resourcePath;
  public Skin skin;
  private Resource currentResource;
  public Resource[] resources;
  public JImageSCv1 panoramaImage;
  public ToggleItem skinImage;
  public JViewerSCv1 viewerComponent;
  JComboBoxSCv1 resourceChooser;
  JButtonSCv1 stopButton;
  JButtonSCv1 zoomOutButton;
  JButtonSCv1 rewindButton;
  JButtonSCv1 zoomInButton;
  JButtonSCv1 nextButton;
  JButtonSCv1 fullscreenButton;
  private PlaybackThread playbackThread;
  JButtonSCv1 pauseButton;
  JButtonSCv1 prevButton;
  JButtonSCv1 menuButton;
  JButtonSCv1 helpButton;
  StudioViewer viewer;
  boolean loaded = false;
  public boolean enabled;
  /**
   * When set, onPlaybackEnded jumps to the resource whose index and order equal its offsetY and
   * offsetX. Every PlaybackThread constructor and stopPlayback clear it.
   */
  public CoordinatePair pendingCoord=null;
  // Set while the panorama canvas is hidden; the player shows it again once its image has loaded.
  boolean trackViewer=true;

  public synchronized void stopPlayback(boolean keepSkinImage)
  {
    try {
      // Already stopped: nothing to release. Exceptions below are swallowed so that the error
      // paths calling this cannot fail again.
      if (state==1) return;
      viewerComponent.reset();
      state=1;
      releasePlayer(true,keepSkinImage);
    } catch (Exception e) {}
  }

  public synchronized void selectResource(int index)
  {
    // While playing, the chosen resource replaces the one on screen.
    if (state!=1) { switchTo(null, index); return; }
    setCurrent(null, index);
    play();
  }

  public void setStatus(int percent,String text,int message)
  {
    // percent is used as a slot index, so it must be 0..9. Every slot must already hold a string,
    // which setMessage ensures by filling all of them with "".
    titles[percent]=text;
    String status="";
    // Joins the slots with " / " before each non-empty successor. Slots "A","","B" give "A / B".
    for (int i=0;i<titles.length;i++)
    {
      if (!titles[i].equals("")) {
        status+=titles[i];}
      if (i+1<titles.length && !titles[i+1].equals("")) {
        status+=" / "; }
    }
    // Only route 1 writes to a visible canvas or panorama image label. Every other value, such as
    // the 0 used for errors, goes to the applet status bar.
    if (message==1)
    {
      if (canvas!=null && canvas.isVisible())
      {
        canvas.setLabel(0,status);
        canvas.repaint();
      }
      else if (panoramaImage!=null && panoramaImage.isVisible())
      {
        panoramaImage.setLabel(1,status);

        panoramaImage.repaint();
      }
      else viewer.showStatus(status);
    }
    else
      viewer.showStatus(status);
  }

  public synchronized void setPaused(boolean paused) {}

  public MediaController(StudioViewer viewer)
  {
    this.currentResource=null;
    this.currentIndex=-1;
    this.pendingCoord = null;
    this.canvas = null;
    this.panoramaImage = null;
    this.enabled = true;

    // Starts with null slots; setMessage must run before any direct setStatus call.
    titles = new String[10];
    this.viewer = viewer;
    this.skin = viewer.skin;
    codeBasePath = viewer.mediaFileUrl;
    resourcePath = viewer.mediaUrl;
    // Static, so every PlaybackThread reports to the most recently built controller. It must be
    // set before any thread is constructed.
    PlaybackThread.controller=this;
  }

  public void setMessage(String message,int severity)
  {
    // Clearing all slots makes the message the whole status text.
    for(int i=0;i<titles.length;i++)
      titles[i]="";
    setStatus(0,message,severity);
  }

  public synchronized void onPlaybackEnded(PlaybackThread thread)
  {
    int nextIndex;
    // A thread stopped meanwhile has already been replaced or released.
    if (thread.stopped) return;
    if (pendingCoord!=null)
    {
      int i;
      try
      {
        // Linear match on index and order. If nothing matches, i equals resources.length, the next
        // line throws, and the catch stops playback with an error message.
        for (i=0;i<resources.length;i++)
          if (resources[i].index==pendingCoord.offsetY &&
                 resources[i].order==pendingCoord.offsetX)
            break;

        // A change of resource type needs the component removed. false for keepSkinImage skips
        // stopping and waiting for the thread, which is the one calling back here.
        if (currentResource.resourceType!=resources[i].resourceType)
          releasePlayer(true,false);
        else
          releasePlayer(false,false);
        setCurrent(this, i);
        startPlayer();
      }
      catch (Exception e)
      {
        stopPlayback(false);
        setMessage("Error playing media "+currentResource.title+" "+e.getMessage(),0);
      }
      return;
    }
    // Wraps round: with 3 resources, index 2 goes to 0.
    nextIndex = (currentIndex+1)%resources.length;
    try
    {
      releasePlayer(false,false);
      setCurrent(this, nextIndex);
      startPlayer();
    } catch (Exception e)
    {
      stopPlayback(false);
      setMessage("Error playing media "+currentResource.title+" "+e.getMessage(),0);
    }
  }

  public synchronized void setCurrent(Object requester,int current)
  {
    // Out-of-range indexes are ignored silently.
    if (current<0 || current>=resources.length) return;
    // The chooser is not re-selected when it made the request itself, so its own selection is not
    // echoed back.
    if (requester!=resourceChooser && resourceChooser!=null)
      resourceChooser.select(current);
    currentIndex=current;
    currentResource=resources[current];
  }

  public synchronized void onPlaybackError(PlaybackThread thread)
  {
    if (thread.stopped) return;
    stopPlayback(false);
    setMessage("Error playing media",0);
  }

  public void actionPerformed(ActionEvent event) {
    if (event.getActionCommand().equals("PressButton")) {
      if (event.getSource()==pauseButton) {
        setPaused(true);
      }
      else if (event.getSource()==helpButton) {
        if (skin.helpUrl!=null) {

          ExternalViewer external=new ExternalViewer(viewer);
          if (skin.popupHelp)
            external.configure("Help",skin.helpUrl.toString(),"",skin.helpWindowSize.x,skin.helpWindowSize.y,true);
          else
            external.configure("Help",skin.helpUrl.toString(),"",skin.helpWindowSize.x,skin.helpWindowSize.y,false);
        }
      }
    }
    else if (event.getSource()==pauseButton) {
      setPaused(false);
    }
  }

  public synchronized void releasePlayer(boolean removeComponent,boolean keepSkinImage) throws IOException
  {
    // Only panoramas have a component to tear down. Needs currentResource non-null.
    switch (currentResource.resourceType)
    {
      case Resource.T_PANORAMA:
       if (removeComponent)
       {
         viewerComponent.removeRegion("PanoramaViewer",false);
         trackViewer=true;
       }
       break;
    }
    if (keepSkinImage)
    {
      // Requires a live playbackThread. Its stopPlayback also clears pendingCoord, so the later
      // onPlaybackEnded callback advances normally.
      playbackThread.stopPlayback();
      // Waiting gives up this monitor, so a callback of the ending thread is not shut out.
      try { while (playbackThread.isAlive()) wait(50); } catch (Exception e) {}
    }
    playbackThread=null;
    System.gc();
  }

  /**
   * Same as the hotspot path of onPlaybackEnded, except that keepSkinImage is true, so the running
   * thread is stopped and awaited before the next player starts.
   */
  private void switchTo(Object requester, int current)
  {
    if (current<0 || current>=resources.length) return;
    try
    {
      if (currentResource.resourceType!=resources[current].resourceType)
      {
        releasePlayer(true,true);
      }
      else
      {
        releasePlayer(false,true);
      }
      setCurrent(requester, current);
      startPlayer();
    } catch (Exception e)
    {
      stopPlayback(false);
      setMessage("Error playing media "+currentResource.title+" "+e.getMessage(),0);
    }
  }

  public synchronized void startPlayer() throws IOException
  {
    switch (currentResource.resourceType)
    {
      case Resource.T_PANORAMA:
        // The canvas region is looked up once and cached for later panoramas.
        if (canvas==null)
        {
          canvas=(JCanvasSCv1)viewerComponent.findRegion("PanoramaViewer",false);
          if (canvas==null)
            throw new IOException("The skin hasn't panorama region");
        }
        // Flat panoramas use PanoramaRenderer and the rest use PanoramaViewer; both receive the
        // pending coordinate as their starting view when it is of type 1.
        Hotspot view=(pendingCoord!=null&&pendingCoord.type==1)?(Hotspot)pendingCoord:null;
        // view is captured before the thread is built, because the PlaybackThread constructor
        // clears pendingCoord.
        if (((PanoramaItem)currentResource).flat)
         playbackThread=new PanoramaRenderer(canvas,(PanoramaItem)currentResource,
            view);
        else playbackThread=new PanoramaViewer(canvas,(PanoramaItem)currentResource,
            view);
        break;
    }
    playbackThread.restart();
  }

  /**
   * Throws if the skin has no Viewer component. The button and chooser fields must already be
   * assigned when load calls this.
   */
  private void initComponents() throws IOException
  {
    //initialize javascript
    viewer.javascript.initButtons();
    //Initialize components
    viewerComponent=(JViewerSCv1)skin.findComponent("JViewerSCv1","Viewer");
    if (viewerComponent==null)
      throw new IOException("Component Viewer doesn't exists");

    panoramaImage = (JImageSCv1)viewerComponent.findRegion("PanoramaViewer",true);

    if (skin.helpUrl!=null)
      helpButton.addListener(this);
    else
      helpButton.setState(JButtonSCv1.STATE_DISABLED);
    // All transport buttons start disabled; only help may be active, and only when a help URL
    // exists.
    prevButton.setState(JButtonSCv1.STATE_DISABLED);
    menuButton.setState(JButtonSCv1.STATE_DISABLED);
    stopButton.setState(JButtonSCv1.STATE_DISABLED);
    fullscreenButton.setState(JButtonSCv1.STATE_DISABLED);
    zoomInButton.setState(JButtonSCv1.STATE_DISABLED);
    rewindButton.setState(JButtonSCv1.STATE_DISABLED);
    zoomOutButton.setState(JButtonSCv1.STATE_DISABLED);
    nextButton.setState(JButtonSCv1.STATE_DISABLED);
    textPanel=(JTextPanelSCv1)skin.findComponent("JTextPanelSCv1","TextPanel");
    // Selects the first resource without going through setCurrent, so the chooser is not touched
    // before its entries exist.
    currentResource=resources[0];
    currentIndex=0;
    resourceChooser.addItemListener(this);
    for (int i=0;i<resources.length;i++)
      resourceChooser.addEntry(resources[i].title,resources[i]);
  }

  public void itemStateChanged(ItemEvent event)
  {
    if (event.getSource()==resourceChooser)
    {
      // While playing, a selection switches at once; while stopped, it only becomes current for
      // the next play.
      if (state!=1) switchTo(resourceChooser,resourceChooser.getSelectedIndex());
      else setCurrent(resourceChooser,resourceChooser.getSelectedIndex());
    }
  }

  public synchronized void play()
  {
    try {
      // Ignored when nothing is current or playback is already running. On failure, state goes
      // back to 1 and the viewer is reset.
      if (currentResource==null || state==0) return;
      state=0;
      startPlayer();
    }
    catch (Exception e)
    {
      state=1;
      setMessage("Error playing media "+currentResource.title+" "+e.getMessage(),0);
      viewerComponent.reset();
    }
  }

  public synchronized void load() throws IOException
  {
    InputStream inStream=null;
    try {
      inStream=(new UrlLoader(viewer.getCodeBase(),codeBasePath)).
                               openStream();
      reader=new ConfigReader(viewer,resourcePath,inStream);
      // Reads the keywords in a fixed order: SkinImage, Enabled flag, optional skin image
      // resource, Resources, Size count, then each resource.
      reader.readWord(); //Read SkinImage
      reader.readWord(); //Read Enabled
      if (reader.readInt()==1)
      {
        skinImage=(ToggleItem)Resource.readResource(reader);
      }
      else skinImage=null;
      reader.readWord(); //Read Resources
      reader.readWord(); //Read Size
      int size=reader.readInt();
      // Zero is rejected too: initComponents reads resources[0], and onPlaybackEnded takes an
      // index modulo the length.
      if (size<=0) throw new IOException("Error reading media file: number of resources <=0");
      resources=new Resource[size];
      for (int i=0;i<size;i++)
      {
        Resource resource=Resource.readResource(reader);
        resources[i]=resource;
      }
      initComponents();
      // loaded turns true only after every resource and component has been set up. Any IOException
      // closes the stream, clears loaded and is rethrown.
      loaded = true;
      inStream.close();
    }
    catch (IOException e)
    {
      try {
        if (inStream!=null) inStream.close();
      } catch (Exception ce) {}
      loaded = false;
      throw e;
    }
  }
}
