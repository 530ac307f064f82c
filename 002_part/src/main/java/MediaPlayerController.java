/*
 * Reads a binary media description from the applet's code base and turns it into media items, maps
 * and company data. It binds the skin's widgets to that data and runs one player thread at a time
 * over the viewer canvas. open() reads a leading tag word, parses through readV10 or
 * readLegacyData (both call readResources), then calls bindControls, which needs mediaItems
 * already filled. Widget events reach actionPerformed, itemStateChanged and mousePressed, which
 * route to play, stop, setPaused, switchTo or setCurrentItem; startMedia builds a player for
 * currentMedia and stopMedia drops it. Players report back through onPlaybackEnded and
 * onPlaybackError. playState, currentIndex, currentMedia and playerThread are shared by all these
 * paths, and play, stop, setPaused, startMedia, stopMedia and both callbacks are synchronized on
 * the controller.
 */
import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
* Esta clase encapsula el ciclo de vida y la lógica del reproductor multimedia.
*/
class MediaPlayerController implements ActionListener, ItemListener, ViewHook, MouseListener {

  /**
   * Values of playState, which starts at STOPPED_STATE. play refuses to start in RUNNING or
   * PAUSED, while setPaused and applyPause do nothing in STOPPED.
   */
  private static final int RUNNING_STATE = 0;
  private static final int STOPPED_STATE = 1;
  private static final int PAUSED_STATE = 2;

  /**
   * Slots in messages. setStatus joins the slots in index order, so the internal message always
   * comes before the status-line text.
   */
  private static final int INTERNAL_LINE = 0;
  private static final int STATUS_LINE = 1;

  /**
   * MAP_SELECTED is matched against the ID of events from mapView, and URL_RESOURCE against a map
   * item's type. PANORAMA_RESOURCE and SLIDE_RESOURCE are the two media types that startMedia,
   * stopMedia and the media list handle.
   */
  private static final int MAP_SELECTED = 0;
  private static final int URL_RESOURCE = 4;
  private static final int PANORAMA_RESOURCE = 4096;
  private static final int SLIDE_RESOURCE = 20480;

  /**
   * When true, onPlaybackEnded moves on to the next item and wraps to the first after the last.
   */
  public boolean continuousPlaying;
  public int playState = STOPPED_STATE;

  /**
   * Supplies the skin, the file URLs, applet parameters, the code base and the browser status bar
   * used when the skin has no status label.
   */
  ShowViewer viewer;
  /** Widget de renderizado multimedia, siendo la base sobre la cual son renderizados todos sus widgets hijos */
  JViewerSCv1 viewerCanvas;
  /**
   * Widgets found by name in bindControls; a skin may lack any of them except viewerCanvas, so
   * they are checked for null before use.
   */
  JTextListSCv1 mediaList;
  JComboBoxSCv1 mediaCombo;
  JButtonSCv1 stopButton;
  JButtonSCv1 playButton;
  JButtonSCv1 pauseButton;

  JButtonSCv1 upButton;
  JButtonSCv1 downButton;
  JButtonSCv1 rightButton;
  JButtonSCv1 leftButton;
  JButtonSCv1 zoomInButton;
  JButtonSCv1 zoomOutButton;
  JButtonSCv1 stopPanoramaButton;
  JButtonSCv1 hotSpotButton;

  JButtonSCv1 helpButton;
  JLabelSCv1 statusLabel;
  JImageListSCv1 imageList;
  JTextPanelSCv1 textPanel;
  JTextPanelSCv1 slidingTextPanel;
  JButtonSCv1 mailButton;

  JButtonSCv1 forwardButton;
  JButtonSCv1 backwardButton;

  JButtonSCv1 muteButton;
  JButtonSCv1 loopButton;
  JButtonSCv1 continuousButton;
  JComboBoxSCv1 mapCombo;
  JMapSCv1 mapView;
  public boolean loop;

  /**
   * Filled by readResources and never empty after a successful open. The combo lists every item in
   * this order, while mediaList holds only the panorama and slide entries.
   */
  public SkinResource []mediaItems;

  private SceneObject company;
  JImageSCv1 companyLogo;

  JTextPanelSCv1 companyTextPanel;
  private SceneDataHeader companyInfo;
  private TourHeader companyEntry;

  /**
   * Set true only when open has parsed the file and bound the controls; set false when it fails.
   */
  boolean loaded = false;

  /**
   * At most one player exists at a time; startMedia replaces it and stopMedia sets it to null.
   * currentIndex stays -1 until bindControls picks the first item.
   */
  private PlayerThread playerThread;
  private SkinResource currentMedia = null;
  private int currentIndex = -1;

  /**
   * Only used while open parses the description stream.
   */
  private FileParser reader;
  public FlagResource hotSpots;

  /**
   * maps is null when the file defines no map sections; currentMap is the section last passed to
   * loadMap or the first one read.
   */
  private SkinSection currentMap = null;
  private SkinSection []maps = null;

  private SkinView skin;
  /**
   * When non-null, onPlaybackEnded jumps to the item matching its width and height instead of the
   * next one, and startMedia passes it as the panorama's starting view when its type is 1.
   */
  public Dimensions activeItem = null;

  /**
   * Status slots joined by setStatus. Every slot must be non-null when setStatus runs, so
   * showMessage, which blanks them all, has to be called first, as bindControls does.
   */
  String messages[] = new String[10];

  /**
   * mediaPath locates the description file read by open; dataFile is the base handed to
   * UrlResource and FileParser for the files it refers to.
   */
  String mediaPath, dataFile;
  String mailAddress;

  /**
   * Both come from applet parameters and are passed to the map view in loadMap.
   */
  boolean showUniqueActionPopup;
  boolean highlightOnRollOver = false;

  /**
   * Copies playback settings from the viewer. The parameter checks ignore case, and only an exact
   * "yes" turns rollover highlighting on and only an exact "no" turns the single-action popup off.
   */
  public MediaPlayerController(ShowViewer viewer)
  {
    super();

    this.viewer = viewer;
    this.skin = viewer.skin;
    this.mediaPath = viewer.mediaFileUrl;
    this.dataFile = viewer.mediaUrl;

    this.loop = viewer.looping;
    this.continuousPlaying = viewer.continuousPlaying;

    String s = viewer.getParameter("HighLight On RollOver");
    if (s != null && s.toLowerCase().equals("yes"))
            highlightOnRollOver = true;

    showUniqueActionPopup = true;

    s = viewer.getParameter("Show Unique Action Popup");
    if (s != null && s.toLowerCase().equals("no"))
            showUniqueActionPopup = false;
  }

  private void loadMap(SkinSection obj)
  {
    // currentMap is set before loading, so it stays set even when the image load fails below.
    currentMap = obj;

    setStatus(STATUS_LINE,"Loading map");
    // The map image is loaded once and kept on the section, so selecting the same map again from
    // mapCombo reuses it without a download.
    if (currentMap.panorama == null)
    {
      currentMap.panorama = new PanoramaImageLoader();
      try
      {
        UrlResource  	locator;
        locator = new UrlResource(viewer.getCodeBase(),dataFile,currentMap.author);
        currentMap.panorama.load(false,mapView,locator.url);
      }
      catch (Exception e)
      {
        // On failure the map view is hidden and the layers are not added; the error text stays on
        // the status line.
        mapView.setVisible(false);
        setStatus(STATUS_LINE,"Error loading map");
        return;
      }
    }

    mapView.setMapImage(currentMap.panorama.image,highlightOnRollOver,showUniqueActionPopup);

    if (currentMap.layers != null)
    {

      for (int i=0; i < currentMap.layers.length; i++)
      {

        SkinLayer layer = currentMap.layers[i];

        // addLayer returns a handle that the layer's items are attached to in the inner loop.
        Object layerHandle = mapView.addLayer(layer.caption,layer,layer.bounds,layer.width,layer.background,layer.height);

        if (layer.items != null)
        {

          for (int j=0; j < layer.items.length; j++)
          {

            SkinComponent item = layer.items[j];

            mapView.addLayerItem(layerHandle,item.name,item);
          }
        }
      }
      // The map view is shown only when the section has layers; a section without layers leaves
      // its visibility as it was.
      mapView.setVisible(true);
    }
    setStatus(STATUS_LINE,"");
  }

  /**
   * Makes index the current item and syncs the selectors and navigation buttons. Out-of-range
   * indexes, such as -1 from mediaIndex or currentIndex+1 on the last item, return with nothing
   * changed. The widget named as source is not reselected, as it already shows the choice.
   */
  public synchronized void setCurrentItem(Object source, int index)
  {
    if (index < 0 || index >= mediaItems.length)
        return;

    if (source != mediaList && mediaList != null)
    {
      // The list holds only panoramas and slides, so the row is found by matching its data. With
      // items [panorama, other, slide], index 2 gives row 1; an item not in the list gives -1.
      int position = -1;
      for (int i=0; i < mediaList.buttons.size(); i++)
        if (((SkinCanvas)mediaList.buttons.elementAt(i)).data == mediaItems[index])
            position = i;
      mediaList.setSelectedPosition(position);
    }

    if (source != mediaCombo && mediaCombo != null)
        mediaCombo.select(index);

    currentIndex = index;
    currentMedia = mediaItems[currentIndex];

    if (forwardButton != null)
    {

      // Forward is disabled on the last item and Backward on the first, and each is enabled
      // elsewhere, so a skin may have either button alone.
      if ((currentIndex == (mediaItems.length - 1)))
          forwardButton.setState(JButtonSCv1.DISABLED);
      else
          forwardButton.setState(JButtonSCv1.NORMAL);
    }

    if (backwardButton != null)
    {

      if (currentIndex == 0)
          backwardButton.setState(JButtonSCv1.DISABLED);
      else
          backwardButton.setState(JButtonSCv1.NORMAL);
    }
  }

  /**
   * Events with the "PressButton" command come from a press; other events from pause, mute, loop
   * and continuous turn that setting off again, so these buttons act as toggles. Forward and
   * Backward only move the selection while stopped and restart playback on the new item otherwise.
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (evt.getActionCommand().equals("PressButton"))  //press button action
    {
      if (evt.getSource() == playButton)
          play();
      else if (evt.getSource() == stopButton)
          stop(true);
      else if (evt.getSource() == pauseButton)
          setPaused(true);
      else if (evt.getSource() == forwardButton)  //forward button action
      {
        if (playState == STOPPED_STATE)
            setCurrentItem(this,currentIndex + 1);
        else
            switchTo(this,currentIndex+1);
      }
      else if (evt.getSource() == backwardButton)  //backward button action
      {
        if (playState == STOPPED_STATE)
            setCurrentItem(this,currentIndex - 1);
        else
            switchTo(this,currentIndex - 1);
      }
      else if (evt.getSource() == muteButton)  //mute button action
          setMute(true);
      else if (evt.getSource() == loopButton)  //loop button action
          setLoop(true);
      else if (evt.getSource() == continuousButton)  //continuous play button action
          setContinuous(true);
      else if (evt.getSource() == helpButton)  //help button action
      {
        // Help opens only when the skin gives a help URL; the last argument of configure picks a
        // popup window when the skin asks for one.
        if (skin.helpUrl != null)
        {
          OpenUrlComponent child;
          child = new OpenUrlComponent(viewer);
          if (skin.popupHelp)
              child.configure("Help",skin.helpUrl.toString(),"",skin.helpWindowSize.x,skin.helpWindowSize.y,true);
          else
              child.configure("Help",skin.helpUrl.toString(),"",skin.helpWindowSize.x,skin.helpWindowSize.y,false);
        }
      }
      else if (evt.getSource() == mailButton)  //mail button action
      {
        OpenUrlComponent child;
        child = new OpenUrlComponent(viewer);
        // A bare address gets the "mailto:" prefix added, while an address that already contains
        // it is used unchanged.
        if (mailAddress.indexOf("mailto:") == -1)
            child.configure("Send Mail","mailto:" + mailAddress,"",1,1,true);
        else
            child.configure("Send Mail",mailAddress,"",1,1,true);
      }
    }
    else if (evt.getSource() == pauseButton)  //pause button action
    {
      setPaused(false);
    }
    else if (evt.getSource() == muteButton)  //mute button action
    {
      setMute(false);
    }
    else if (evt.getSource() == loopButton)  //loop button action
    {
      setLoop(false);
    }
    else if (evt.getSource() == continuousButton)  //continuous play action
    {
      setContinuous(false);
    }
  }

  /**
   * Keeps the Loop button's checked look in step with the flag; setContinuous does the same for
   * continuous play.
   */
  public synchronized void setLoop(boolean flag)
  {
    if (loopButton != null)
    {
      if (flag)
          loopButton.setState(JButtonSCv1.CHECKED);
      else
          loopButton.setState(JButtonSCv1.NORMAL);
    }
    loop = flag;
  }

  public synchronized void setContinuous(boolean flag)
  {
    if (continuousButton != null)
    {
      if (flag)
          continuousButton.setState(JButtonSCv1.CHECKED);
      else
          continuousButton.setState(JButtonSCv1.NORMAL);
    }
    continuousPlaying = flag;
  }

  public synchronized void setMute(boolean flag)
  {
  }

  /**
   * Stores msg in its slot and rebuilds the whole line. With slot 0 "Ready", slot 1 "Paused" and
   * the rest empty, i=0 adds "Ready" and then " / " because slot 1 is filled, and i=1 adds
   * "Paused", giving "Ready / Paused". The text goes to the skin's label when there is one and
   * otherwise to the browser status bar.
   */
  public void setStatus(int line, String msg)
  {
    messages[line] = msg;
    msg = "";
    for (int i=0; i < messages.length-1; i++)
    {
      if (!messages[i].equals(""))
          msg += messages[i];
      if (!messages[i+1].equals(""))
          msg += " / ";
    }
    if (statusLabel != null)
        statusLabel.setText(msg);
    else
        viewer.showStatus(msg);
  }

  /**
   * Blanks every slot first, so the status shows only msg until a later setStatus call adds text
   * to another slot.
   */
  public void showMessage(String msg)
  {
    for (int i=0; i < messages.length; i++)
        messages[i] = "";
    setStatus(INTERNAL_LINE,msg);
  }

  public void mouseClicked(MouseEvent evt){}

  public void mouseEntered(MouseEvent evt){}

  public void mouseExited(MouseEvent evt){}

  /**
   * Only companyLogo registers this listener here. A press opens the company text, resolved
   * against the code base, in an 800 by 600 window; any failure is ignored.
   */
  public void mousePressed(MouseEvent evt)
  {
    try
    {
      UrlResource  	locator;
      OpenUrlComponent  child;
      child = new OpenUrlComponent(viewer);
      locator = new UrlResource(viewer.getCodeBase(),company.text);
      child.configure("Tour Viewer",locator.url.toString(),"",800,600,false);
    }
    catch (Exception exception)
    {
    }
  }

  public void mouseReleased(MouseEvent evt){}

  // The list shows only panoramas and slide shows, so a list entry is matched to its media index
  // through the item it carries.
  private int mediaIndex(Object item)
  {
    for (int i=0; i < mediaItems.length; i++)
      if (mediaItems[i] == item)
          return i;
    // Items are compared by identity; -1 is rejected as out of range by setCurrentItem and
    // switchTo.
    return -1;
  }

  /**
   * List and combo changes switch playback while playing and only move the selection while
   * stopped. A map item either plays its media or, for a URL item, opens its link. A mapCombo
   * change loads the chosen map.
   */
  public void itemStateChanged(ItemEvent evt)
  {
    if (evt.getSource() == mediaList)
    {
      if (playState != STOPPED_STATE)
          switchTo(mediaList,mediaIndex(mediaList.getSelectedValue()));
      else
          setCurrentItem(mediaList,mediaIndex(mediaList.getSelectedValue()));
    }
    else if (evt.getSource() == mediaCombo)
    {
      if (playState != STOPPED_STATE)
          switchTo(mediaCombo,mediaCombo.getSelectedIndex());
      else
          setCurrentItem(mediaCombo,mediaCombo.getSelectedIndex());
    }
    else if (evt.getSource() == mapView && evt.getID() == MAP_SELECTED)
    {
      // Media items on the map carry the target's flags and order in their width and height.
      SkinComponent obj = (SkinComponent)evt.getItem();
      if (obj.type != URL_RESOURCE)
      {
        int index = 0;
        // Same lookup as in onPlaybackEnded: flags pairs with width and order with height. With no match,
        // index reaches mediaItems.length, setCurrentItem ignores it, and play or switchTo then
        // acts on the item that was current before.
        while (index < mediaItems.length)
        {
          if (mediaItems[index].flags == ((Dimensions)obj).width &&
             mediaItems[index].order == ((Dimensions)obj).height)
              break;
          else
              index++;
        }

        // Unlike the list and combo, a map click while stopped also starts playback at once.
        if (playState == STOPPED_STATE)
        {
            setCurrentItem(this,index);
            play();
        }
        else
            switchTo(this,index);
      }
      else
      {
        // URL items are link components and only need attaching to the viewer.
        OpenUrlComponent child = (OpenUrlComponent)obj;
        child.attachApplet(viewer);
      }
    }
    else if (evt.getSource() == mapCombo && mapView != null)
    {
      loadMap((SkinSection)mapCombo.getSelectedValue());
    }
  }

  /**
   * Looks up each widget by class and name, registers this controller on those that send events
   * and sets their starting states. Only a missing Viewer aborts with an IOException, which open
   * passes on. It reads mediaItems[0] and, when there are maps, calls loadMap, so the resources
   * and maps must already be parsed.
   */
  private void bindControls() throws IOException
  {
    viewerCanvas = (JViewerSCv1)skin.findComponent("JViewerSCv1","Viewer");
    if (viewerCanvas == null)
    {
      throw new IOException("Component Viewer doesn't exists");
    }

    statusLabel = (JLabelSCv1)skin.findComponent("JLabelSCv1","Status");

    // Blanks every status slot before the first setStatus call below.
    showMessage("Initializing ... please wait");

    helpButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Help");
    if (helpButton != null)
    {
      if (skin.helpUrl != null)
          helpButton.addListener(this);
      else
          helpButton.setState(JButtonSCv1.DISABLED);
    }

    playButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Play");
    if (playButton != null)
        playButton.addListener(this);

    stopButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Stop");
    if (stopButton != null)
        stopButton.addListener(this);

    pauseButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Pause");
    if (pauseButton != null)
    {
      pauseButton.addListener(this);
      // Pause stays disabled until play enables it.
      pauseButton.setState(JButtonSCv1.DISABLED);
    }

    forwardButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Forward");
    if (forwardButton != null)
    {
      forwardButton.addListener(this);
      // With a single item there is nothing to move forward to.
      if (mediaItems.length == 1)
          forwardButton.setState(JButtonSCv1.DISABLED);
    }

    backwardButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Backward");
    if (backwardButton != null)
    {
      backwardButton.addListener(this);
      // Playback starts at index 0, so there is nothing to move back to.
      backwardButton.setState(JButtonSCv1.DISABLED);
    }

    muteButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Mute");
    if (muteButton != null)
        muteButton.setState(JButtonSCv1.DISABLED);

    loopButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Loop");
    if (loopButton != null)
    {
      loopButton.addListener(this);
      if (loop)
          loopButton.setState(JButtonSCv1.CHECKED);
      else
          loopButton.setState(JButtonSCv1.NORMAL);
    }

    continuousButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","ContinuousPlaying");
    if (continuousButton != null)
    {
      continuousButton.addListener(this);
      if (continuousPlaying)
          continuousButton.setState(JButtonSCv1.CHECKED);
      else
          continuousButton.setState(JButtonSCv1.NORMAL);
    }

    // The zoom, panorama navigation and hotspot buttons start disabled and get no listener here.
    zoomInButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","ZoomIn");
    zoomOutButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","ZoomOut");

    if (zoomInButton != null)
        zoomInButton.setState(JButtonSCv1.DISABLED);
    if (zoomOutButton != null)
        zoomOutButton.setState(JButtonSCv1.DISABLED);

    leftButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","LeftPanorama");
    if (leftButton != null)
        leftButton.setState(JButtonSCv1.DISABLED);

    rightButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","RightPanorama");
    if (rightButton != null)
        rightButton.setState(JButtonSCv1.DISABLED);

    stopPanoramaButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","StopPanorama");
    if (stopPanoramaButton != null)
        stopPanoramaButton.setState(JButtonSCv1.DISABLED);

    stopPanoramaButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","StopPanorama");
    if (stopPanoramaButton != null)
        stopPanoramaButton.setState(JButtonSCv1.DISABLED);

    upButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","UpPanorama");
    if (upButton != null)
        upButton.setState(JButtonSCv1.DISABLED);

    downButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","DownPanorama");
    if (downButton != null)
        downButton.setState(JButtonSCv1.DISABLED);

    hotSpotButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","HotSpotPanorama");
    if (hotSpotButton != null)
        hotSpotButton.setState(JButtonSCv1.DISABLED);

    imageList = (JImageListSCv1)skin.findComponent("JImageListSCv1","ImageList");
    if (imageList != null)
        imageList.setEnabled(false);

    textPanel = (JTextPanelSCv1)skin.findComponent("JTextPanelSCv1","TextPanel");

    slidingTextPanel = (JTextPanelSCv1)skin.findComponent("JTextPanelSCv1","SlidingShowTextPanel");

    // The first item is the default; a media list, when present, replaces it with the list's own
    // selection below.
    currentMedia = mediaItems[0];
    currentIndex = 0;

    // The combo lists every item in mediaItems order, so its selected index is the media index
    // that itemStateChanged passes on.
    mediaCombo = (JComboBoxSCv1)skin.findComponent("JComboBoxSCv1","MediaCombo");
    if (mediaCombo != null)
    {
      mediaCombo.addItemListener(this);
      for (int i=0; i < mediaItems.length; i++)
      {
        mediaCombo.addEntry(mediaItems[i].label,mediaItems[i]);
      }
    }

    mapCombo = (JComboBoxSCv1)skin.findComponent("JComboBoxSCv1","MapCombo");
    if (mapCombo != null && maps != null)
    {
      mapCombo.addItemListener(this);
      for (int i=0; i < maps.length; i++)
      {
        mapCombo.addEntry(maps[i].name,maps[i]);
      }
    }

    mediaList = (JTextListSCv1)skin.findComponent("JTextListSCv1","MediaList");
    if (mediaList != null)
    {
      mediaList.addItemListener(this);
      // Only panorama and slide items get a row; other types stay reachable through the combo or
      // the map.
      mediaList.setVisible(false);
      for (int i=0; i < mediaItems.length; i++)
      {
        switch (mediaItems[i].type)
        {
          case PANORAMA_RESOURCE:
            mediaList.addEntry("Panorama",mediaItems[i].label,mediaItems[i]);
            break;
          case SLIDE_RESOURCE:
            mediaList.addEntry("Sliding",mediaItems[i].label,mediaItems[i]);
            break;
        }
      }
      mediaList.setVisible(true);
      currentMedia = (SkinResource)mediaList.getSelectedValue();
      // The list's selection is mapped back to its position in mediaItems.
      currentIndex = mediaIndex(currentMedia);
    }

    // The logo image is loaded through a PanoramaImageLoader kept on company.secondary. The hand
    // cursor appears only when the company text is non-empty, since that text is what mousePressed
    // opens.
    if (company != null)
    {
      setStatus(STATUS_LINE,"Loading company info");
      companyLogo = (JImageSCv1)skin.findComponent("JImageSCv1","CompanyLogo");
      if (companyLogo != null)
          companyLogo.addMouseListener(this);
      try
      {
        UrlResource locator;
        if (companyLogo != null)
        {
          company.secondary = new PanoramaImageLoader();
          locator = new UrlResource(viewer.getCodeBase(),dataFile,company.path);
          company.secondary.load(false,companyLogo,locator.url);
          companyLogo.setImage(company.secondary.image);
          if (! company.text.equals(""))
              companyLogo.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
      }
      catch (Exception e)
      {
        setStatus(STATUS_LINE,"Error loading company info");
        // After a failed load, setup pauses two seconds and then goes on, leaving the error on the
        // status line.
        try { Thread.sleep(2000); } catch (Exception i) { }
      }
    }

    if (companyInfo != null)
    {
      setStatus(STATUS_LINE,"Loading company info");
      companyTextPanel = (JTextPanelSCv1)skin.findComponent("JTextPanelSCv1","CompanyTextPanel");
      if (companyTextPanel != null)
      {
        companyTextPanel.setContent(companyInfo.entryNames,companyInfo.mode,companyInfo.columnCount,companyInfo.size);
        companyTextPanel.activate();
      }
    }

    // The Mail button gets a listener only when an address exists, so the mail branch of
    // actionPerformed always has a non-null address.
    if (mailAddress != null && ! mailAddress.equals(""))
    {
      mailButton = (JButtonSCv1)skin.findComponent("JButtonSCv1","Mail");
      if (mailButton != null)
          mailButton.addListener(this);
    }

    if (maps != null)
    {
      mapView = (JMapSCv1)skin.findComponent("JMapSCv1","Map");
      if (mapView != null)
      {
        mapView.addItemListener(this);
        // The first map section is shown at startup; mapCombo can switch to others.
        loadMap(maps[0]);
      }
    }

    // Clears every status slot before showing "Ready".
    showMessage("Ready");
  }

  /**
   * Reads a tag word, a resource count and that many resources, keeps those of any type but 8192
   * and then trims the array. A count of zero or less, or no kept item, throws. Example: a count
   * of 5 with two entries of type 8192 gives found = 3 and a three-item array.
   */
  private void readResources() throws IOException
  {
    reader.readWord();
    int count = reader.readInt();
    if (count <= 0)
        throw new IOException("Error reading media file: number of resources <=0");

    mediaItems = new SkinResource[count];
    int found = 0;
    for (int i=0; i < count; i++)
    {
      SkinResource item = SkinResource.readResource(reader);
      // entries of type 8192 are left out of the media list
      if (item.type != 8192)
      {
        mediaItems[found] = item;
        found++;
      }
    }

    if (found <= 0)
        throw new IOException("Error reading media file: number of resources <=0");

    // Trimming makes mediaItems.length equal the number kept, which the range checks and the wrap
    // in onPlaybackEnded rely on.
    SkinResource []items = new SkinResource[found];
    for (int i=0; i < items.length; i++)
        items[i] = mediaItems[i];
    mediaItems = items;
  }

  /**
   * Legacy layout: resources, then an optional single map, company info, company logo object and
   * mail address. Each optional block is a tag word and an int that must be 1 for the block to
   * follow, and the tag words are read and dropped.
   */
  public synchronized void readLegacyData() throws IOException
  {
    readResources();

    // Assigned before any SkinSection is built from the stream.
    SkinLayer.resources = mediaItems;

    reader.readWord();

    reader.readWord();
    if (reader.readInt() == 1)
    {
      currentMap = new SkinSection(reader);
      maps = new SkinSection[1];
      maps[0] = currentMap;
    }
    else
    {
      // With no map, bindControls skips the map combo and the map view.
      maps = null;
      currentMap = null;
    }

    reader.readWord();

    reader.readWord();
    if (reader.readInt() == 1)
    {
      companyInfo = (SceneDataHeader)SkinResource.readResource(reader);
    }

    reader.readWord();
    if (reader.readInt() == 1)
    {
      company = (SceneObject)SkinResource.readResource(reader);
    }

    reader.readWord();
    if (reader.readInt() == 1)
    {
      reader.readWord();
      mailAddress = reader.readString();
    }
    else
        mailAddress = null;
  }

  /**
   * V10 layout: a tag word, the resources, then the names of the map images, the map sections,
   * optional hotspots, company info, company object and a tour header whose path is the mail
   * address. Each optional block is a tag word and an int that must be 1.
   */
  public synchronized void readV10() throws IOException
  {
    int count;

    reader.readWord();

    readResources();
    reader.readWord();
    reader.readWord();

    //legge i nomi di tutte le immagini della mappa
    //creando una hashtable chiamata JMapSCv1.images

    count = reader.readInt();

    // Each read replaces the shared image table. An image that fails to load is skipped and leaves
    // no entry for its name.
    JMapSCv1.images = new Hashtable<String, Image>();

    for (int i=0; i < count; i++)
    {
      try
      {
        String name = reader.readString();
        Image image = FileParser.loadImage(viewer,new UrlResource(viewer.getCodeBase(),dataFile,name));
        JMapSCv1.images.put(name, image);
      }
      catch (Exception e){}
    }

    reader.readWord();

    // A count of zero or less leaves maps and currentMap null.
    count = reader.readInt();

    SkinLayer.resources = mediaItems;

    if (count > 0)
    {
      maps = new SkinSection[count];
      for (int i=0; i < count; i++)
          maps[i] = new SkinSection(reader);
    }
    else
        maps = null;

    if (count > 0)
        currentMap = maps[0];
    else
        currentMap = null;

    reader.readWord();

    reader.readWord();
    if (reader.readInt() == 1)
        hotSpots = (FlagResource)SkinResource.readResource(reader);
    else
        hotSpots = null;

    reader.readWord();
    if (reader.readInt() == 1)
        companyInfo = (SceneDataHeader)SkinResource.readResource(reader);

    reader.readWord();
    if (reader.readInt() == 1)
        company = (SceneObject)SkinResource.readResource(reader);

    reader.readWord();
    if (reader.readInt() == 1)
    {
      companyEntry = (TourHeader)SkinResource.readResource(reader);
      // The mail address is taken from the tour header's path.
      mailAddress = companyEntry.path;
    }
    else
        mailAddress = null;
  }

  /**
   * Opens the description file and parses it, choosing readV10 when the first word is "V10" and
   * readLegacyData otherwise, then binds the controls. On an IOException it closes the stream,
   * marks the controller unloaded and rethrows.
   */
  public synchronized void open() throws IOException
  {
    InputStream buffer = null;
    try
    {
      UrlResource locator;
      locator = new UrlResource(viewer.getCodeBase(),mediaPath);

      buffer = locator.openStream();
      reader = new FileParser(viewer,dataFile,buffer);

      String tag = reader.readWord();

      if (tag.equals("V10"))
      {
        // The format tag is stored in a static field of SkinResource before any resource is
        // parsed, as the resources are read after it.
        SkinResource.formatVersion = tag;
        readV10();
      }
      else
      {
        SkinResource.formatVersion = "V00";
        readLegacyData();
      }

      bindControls();
      loaded = true;
      buffer.close();
    }
    catch (IOException e)
    {
      try
      {
        if (buffer != null)
            buffer.close();
      }
      catch (Exception i) { }
      loaded = false;
      throw e;
    }
  }

  /**
   * Ends playback without waiting for the player and shows an error.
   */
  public synchronized void onPlaybackError(PlayerThread obj)
  {
    // A player stopped meanwhile has already been replaced or released.
    if (obj.stopped) return;
    stop(false);
    showMessage("Error playing media");
  }

  /**
   * Chooses what follows a finished item: the item matching activeItem, the next item when playing
   * continuously, or a stop. The canvas is removed only when the next item's type differs, and the
   * ending player is not waited for.
   */
  public synchronized void onPlaybackEnded(PlayerThread obj)
  {
    int index;
    if (obj.stopped) return;

    if (activeItem != null)
    {
      try
      {
        // Same match as in itemStateChanged. If nothing matches, index reaches mediaItems.length,
        // mediaItems[index] throws, and the catch stops playback with an error message.
        index = 0;

        while (index < mediaItems.length)
        {
          if (mediaItems[index].order == activeItem.height &&
             mediaItems[index].flags == activeItem.width)
              break;
          else
              index++;
        }

        if (currentMedia.type != mediaItems[index].type)
            stopMedia(true,false);
        else
            stopMedia(false,false);

        setCurrentItem(this,index);

        startMedia();
      }
      catch (Exception e)
      {
        stop(false);
        showMessage("Error playing media " + currentMedia.label + " " + e.getMessage());
      }
    }
    else if (continuousPlaying)
    {
      // Wraps past the end: with 3 items and currentIndex 2, (2 + 1) % 3 gives 0.
      index = (currentIndex + 1) % mediaItems.length;
      try
      {
        if ((currentMedia).type != mediaItems[index].type)
            stopMedia(true,false);
        else
            stopMedia(false,false);

        setCurrentItem(this,index);

        startMedia();
      }
      catch (Exception e)
      {
        stop(false);
        showMessage("Error playing media " + currentMedia.label  + " " + e.getMessage());
      }
    }
    else
        stop(false);
  }

  /**
   * Has no effect while stopped. flag true pauses and false resumes; a failure while applying the
   * change stops playback and waits for the player.
   */
  public synchronized void setPaused(boolean flag)
  {
    try
    {
      if (playState == STOPPED_STATE)
          return;
      if (! flag)
          playState = RUNNING_STATE;
      else
          playState = PAUSED_STATE;

      applyPause();
    }
    catch (Exception e)
    {
      stop(true);
    }
  }

  /**
   * Passes the paused state on to the player and shows "Paused" on the status line, or clears that
   * slot when resuming.
   */
  public synchronized void applyPause() throws IOException
  {
    if (playState == STOPPED_STATE)
    {
      return;
    }

    boolean flag;

    if (playState == PAUSED_STATE)
        flag = true;
    else
        flag = false;

    playerThread.setPaused(flag);

    if (flag)
        setStatus(STATUS_LINE,"Paused");
    else
        setStatus(STATUS_LINE,"");
  }

  /**
   * Starts the current item only from the stopped state. The state is set to RUNNING before
   * startMedia, and the catch puts back the stopped state, the button states and the canvas when
   * the start fails.
   */
  public synchronized void play()
  {
    try
    {
      if (currentMedia == null || playState == RUNNING_STATE || playState == PAUSED_STATE)
          return;
      if (pauseButton != null)
          pauseButton.setState(JButtonSCv1.NORMAL);
      if (playButton != null)
          playButton.setState(JButtonSCv1.PRESSED);
      playState = RUNNING_STATE;
      startMedia();
    }
    catch (Exception e)
    {
      playState = STOPPED_STATE;
      if (pauseButton != null)
          pauseButton.setState(JButtonSCv1.DISABLED);
      if (playButton != null)
          playButton.setState(JButtonSCv1.NORMAL);
      showMessage("Error playing media " + currentMedia.label + " " + e.getMessage());
      viewerCanvas.reset();
    }
  }

  /**
   * Does nothing when already stopped. Otherwise it resets the buttons and canvas, marks the state
   * stopped before releasing the player, ignores any release failure and always ends by showing
   * "Stopped".
   */
  public synchronized void stop(boolean wait)
  {
    try
    {
      if (playState == STOPPED_STATE)
          return;
      if (pauseButton != null)
          pauseButton.setState(JButtonSCv1.DISABLED);
      if (playButton != null)
          playButton.setState(JButtonSCv1.NORMAL);
      viewerCanvas.reset();
      playState = STOPPED_STATE;
      stopMedia(true,wait);
    }
    catch (Exception e)
    {
    }
    showMessage("Stopped");
  }

  /**
   * Changes items during playback. Out-of-range indexes are ignored; the canvas is removed only
   * when the media type changes, and the old player is waited for before the new one starts.
   */
  private void switchTo(Object source, int index)
  {
    if (index < 0 || index >= mediaItems.length)
        return;

    try
    {
      if (currentMedia.type != mediaItems[index].type)
          stopMedia(true,true);
      else
          stopMedia(false,true);

      setCurrentItem(source,index);

      startMedia();
    }
    catch (Exception e)
    {
      stop(false);
      showMessage("Error playing media " + currentMedia.label + " " + e.getMessage());
    }
  }

  /**
   * Hides the current type's canvas when remove is set and disables the image list for slides,
   * then releases the player.
   */
  public synchronized void stopMedia(boolean remove, boolean wait) throws IOException
  {
    JCanvasSCv1 canvas;
    showMessage("Stopping media ... please wait");

    switch (currentMedia.type)
    {
      case PANORAMA_RESOURCE:
        canvas = (JCanvasSCv1)viewerCanvas.getCanvas("PanoramaViewer", false);
        if (remove)
            viewerCanvas.showCanvas("PanoramaViewer", false);
        break;
      case SLIDE_RESOURCE:
        canvas = (JCanvasSCv1)viewerCanvas.getCanvas("SlideViewer", false);
        if (imageList != null)
            imageList.setEnabled(false);
        if (remove)
            viewerCanvas.showCanvas("SlideViewer", false);
        break;
    }

    // With wait set the old player is paused and joined before being dropped, so two players never
    // draw on one canvas. Callers that run on the player's own thread, such as onPlaybackEnded, pass false,
    // since joining the current thread would wait on itself.
    if (wait)
    {
      playerThread.pause();
      // Waiting gives up this monitor, so a callback of the ending player is not shut out.
      try { while (playerThread.isAlive()) wait(50); } catch (Exception i) {}
    }
    // playerThread stays null from here until startMedia creates the next player; without wait,
    // the old player is dropped without being paused.
    playerThread = null;
    System.gc();
  }

  /**
   * Shows the canvas region for the current type and builds its player: a panorama renderer or a
   * slide show player. A skin without the needed region gives an IOException, which play and
   * switchTo catch.
   */
  public synchronized void startMedia() throws IOException
  {
    JCanvasSCv1 canvas;
    showMessage("Playing media ... please wait");

    SceneObject obj;

    switch (currentMedia.type)
    {

      case PANORAMA_RESOURCE:
        canvas = (JCanvasSCv1)viewerCanvas.getCanvas("PanoramaViewer", false);
        if (canvas == null)
        {
          throw new IOException("The skin hasn't panorama region");
        }
        viewerCanvas.showCanvas("PanoramaViewer", true);
        obj = (SceneObject)currentMedia;
        // The flat flag chooses the cylindrical renderer; otherwise the spherical one is used.
        // The active spot is passed as the starting view when it is of type 1, otherwise null.
        ViewSpot view = (activeItem != null && activeItem.type == 1) ? (ViewSpot)activeItem : null;
        if (obj.flat)
            playerThread = new CylindricalPanoramaRenderer(this,canvas,obj,view);
        else
            playerThread = new SphericalPanoramaRenderer(this,canvas,obj,view);

        break;
      case SLIDE_RESOURCE:
        canvas = (JCanvasSCv1)viewerCanvas.getCanvas("SlideViewer", false);
        if (canvas == null)
        {
          throw new IOException("The skin hasn't slide region");
        }
        viewerCanvas.showCanvas("SlideViewer", true);
        if (imageList != null)
            imageList.setEnabled(true);
        // Slides turn the image list on for as long as the show runs; stopMedia turns it off.
        playerThread = new SlideShowPlayer(this,canvas,(PlainObject)currentMedia);
        break;
    }

    // The new player is started only after it is stored in playerThread, so stopMedia and
    // applyPause can reach it.
    playerThread.startPlayback();
  }
}
