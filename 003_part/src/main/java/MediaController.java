/*
 * Controls a media show. load() reads a media description through a MediaReader into mediaItems,
 * plus optional map, company and mail sections, and then initControls binds whichever skin
 * components exist, so load must succeed before any playback call. Buttons, the media list, the
 * combo box and map hotspots all lead into play, stop, pause, selectMedia and switchMedia. These
 * build a MediaPlayer for the current entry through startMedia and tear it down through stopMedia.
 * playState, currentIndex, currentMedia and player are shared by these synchronized methods and by
 * the player callbacks, which ignore any player other than the current one.
 */
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;

class MediaController
  implements ActionListener, ItemListener, PlayerCallback, MouseListener
{
  ShowViewer viewer;
  private ResourceLoader skin;
  private MediaReader mediaReader;
  /**
   * Copied from the viewer; within this class it only drives the Loop button state.
   */
  public boolean loop = false;
  /**
   * When true, onPlaybackEnded advances to the next entry instead of stopping.
   */
  public boolean continuousPlaying = false;
  JButtonSCv1 playButton;
  JButtonSCv1 stopButton;
  JButtonSCv1 pauseButton;
  JButtonSCv1 zoomInButton;
  JButtonSCv1 zoomOutButton;
  JButtonSCv1 forwardButton;
  JButtonSCv1 backwardButton;
  JButtonSCv1 muteButton;
  JButtonSCv1 loopButton;
  JButtonSCv1 continuousButton;
  JButtonSCv1 helpButton;
  JButtonSCv1 leftPanoramaButton;
  JButtonSCv1 rightPanoramaButton;
  JButtonSCv1 stopPanoramaButton;
  JButtonSCv1 upPanoramaButton;
  JButtonSCv1 downPanoramaButton;
  JButtonSCv1 hotSpotPanoramaButton;
  JButtonSCv1 mailButton;
  JViewerSCv1 viewerPanel;
  JLabelSCv1 statusLabel;
  JTextListSCv1 mediaList;
  JComboBoxSCv1 mediaCombo;
  JTextPanelSCv1 companyTextPanel;
  JTextPanelSCv1 textPanel;
  JTextPanelSCv1 slidingTextPanel;
  JMapSCv1 map;
  JImageSCv1 companyLogo;
  JImageListSCv1 imageList;
  private MapInfo mapInfo = null;
  private CompanyInfo companyInfo;
  private PanoramaMedia companyMedia;
  /**
   * Set only after load, including initControls, completes without an IOException.
   */
  boolean loaded = false;
  /**
   * 1 means stopped (initial value, set by stop), 0 playing (set by play and pause(false)), 2
   * paused (set by pause(true)).
   */
  public int playState = 1;
  String mediaUrl;
  String baseUrl;
  String mailAddress;

  /**
   * Filled by load with every read entry except type 8192; its indices are the ones selectMedia,
   * the combo box and the Forward and Backward buttons use.
   */
  public MediaEntry[] mediaItems;
  /**
   * Stays -1 until initControls picks the first entry.
   */
  private int currentIndex = -1;
  /**
   * When non-null, onPlaybackEnded jumps to the entry with its groupId and itemId, and panorama
   * players receive it cast to PanoramaOptions.
   */
  public MediaSelection selection = null;
  /**
   * Replaced by startMedia and set to null by stopMedia.
   */
  private MediaPlayer player;
  private MediaEntry currentMedia = null;

  // one slot per status segment, joined with " / " for display
  String[] statusLines = new String[10];

  /**
   * Only copies settings from the viewer; nothing is read or bound until load() runs.
   */
  public MediaController(ShowViewer viewer)
  {
    this.viewer = viewer;
    this.skin = viewer.skin;
    this.mediaUrl = viewer.mediaUrl;
    this.baseUrl = viewer.baseUrl;
    this.loop = viewer.loop;
    this.continuousPlaying = viewer.continuousPlaying;
  }

  /**
   * Called only from load() after mediaItems is filled, since it reads mediaItems.length and
   * mediaItems[0]. Only a missing Viewer component is fatal; every other control is optional and
   * skipped when the skin lacks it.
   */
  private void initControls()
    throws IOException
  {
    this.viewerPanel = ((JViewerSCv1)this.skin.findComponent("JViewerSCv1", "Viewer"));
    if (this.viewerPanel == null) {
      throw new IOException("Component Viewer doesn't exists");
    }
    this.statusLabel = ((JLabelSCv1)this.skin.findComponent("JLabelSCv1", "Status"));
    // Goes to the Status label when the skin has one, otherwise to the viewer's status line, as
    // setStatus decides.
    resetStatus("Initializing ... please wait");
    this.helpButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Help"));

    if (this.helpButton != null) {
       // Help responds only when the skin defines a help URL; otherwise it is shown disabled.
       if (this.skin.helpUrl != null)
         this.helpButton.addActionListener(this);
      else {
        this.helpButton.setState(JButtonSCv1.DISABLED);
      }
    }
    this.playButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Play"));
    if (this.playButton != null) {
      this.playButton.addActionListener(this);
    }
    this.stopButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Stop"));
    if (this.stopButton != null) {
      this.stopButton.addActionListener(this);
    }
    this.pauseButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Pause"));
    if (this.pauseButton != null) {
      this.pauseButton.addActionListener(this);
      // Starts disabled; play() enables it and stop() disables it again.
      this.pauseButton.setState(JButtonSCv1.DISABLED);
    }
    this.forwardButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Forward"));
    if (this.forwardButton != null) {
      this.forwardButton.addActionListener(this);
      // With a single entry there is nothing to go forward to; Backward starts disabled because
      // the selection starts at index 0.
      if (this.mediaItems.length == 1) {
        this.forwardButton.setState(JButtonSCv1.DISABLED);
      }
    }
    this.backwardButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Backward"));
    if (this.backwardButton != null) {
      this.backwardButton.addActionListener(this);
      this.backwardButton.setState(JButtonSCv1.DISABLED);
    }
    this.muteButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Mute"));
    if (this.muteButton != null) {
      this.muteButton.setState(JButtonSCv1.DISABLED);
    }
    this.loopButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Loop"));
    if (this.loopButton != null) {
      this.loopButton.addActionListener(this);
      if (this.loop)
        this.loopButton.setState(JButtonSCv1.SELECTED);
      else {
        this.loopButton.setState(JButtonSCv1.ENABLED);
      }
    }
    this.continuousButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "ContinuousPlaying"));
    if (this.continuousButton != null) {
      this.continuousButton.addActionListener(this);
      if (this.continuousPlaying)
        this.continuousButton.setState(JButtonSCv1.SELECTED);
      else {
        this.continuousButton.setState(JButtonSCv1.ENABLED);
      }
    }
    this.zoomInButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "ZoomIn"));
    this.zoomOutButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "ZoomOut"));
    if (this.zoomInButton != null) {
      this.zoomInButton.setState(JButtonSCv1.DISABLED);
    }
    if (this.zoomOutButton != null) {
      this.zoomOutButton.setState(JButtonSCv1.DISABLED);
    }
    this.leftPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "LeftPanorama"));

    if (this.leftPanoramaButton != null) {
      this.leftPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.rightPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "RightPanorama"));

    if (this.rightPanoramaButton != null) {
      this.rightPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.stopPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "StopPanorama"));

    if (this.stopPanoramaButton != null) {
      this.stopPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.stopPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "StopPanorama"));

    if (this.stopPanoramaButton != null) {
      this.stopPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.upPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "UpPanorama"));

    if (this.upPanoramaButton != null) {
      this.upPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.downPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "DownPanorama"));

    if (this.downPanoramaButton != null) {
      this.downPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.hotSpotPanoramaButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "HotSpotPanorama"));

    if (this.hotSpotPanoramaButton != null) {
      this.hotSpotPanoramaButton.setState(JButtonSCv1.DISABLED);
    }
    this.imageList = ((JImageListSCv1)this.skin.findComponent("JImageListSCv1", "ImageList"));
    if (this.imageList != null) {
      this.imageList.setEnabled(false);
    }
    this.textPanel = ((JTextPanelSCv1)this.skin.findComponent("JTextPanelSCv1", "TextPanel"));

    this.slidingTextPanel = ((JTextPanelSCv1)this.skin.findComponent("JTextPanelSCv1", "SlidingShowTextPanel"));

    // Default selection, replaced below by the list's selected entry when a MediaList exists.
    this.currentMedia = this.mediaItems[0];
    this.currentIndex = 0;

    this.mediaCombo = ((JComboBoxSCv1)this.skin.findComponent("JComboBoxSCv1", "MediaCombo"));
    if (this.mediaCombo != null) {
      this.mediaCombo.addItemListener(this);
      for (int i = 0; i < this.mediaItems.length; i++) {
        // Every entry is added in order, so combo positions equal mediaItems indices, which
        // itemStateChanged relies on.
        this.mediaCombo.addItem(this.mediaItems[i].name, this.mediaItems[i]);
      }
    }
    this.mediaList = ((JTextListSCv1)this.skin.findComponent("JTextListSCv1", "MediaList"));
    if (this.mediaList != null) {
      this.mediaList.addItemListener(this);
      // Hidden while it is filled and shown again afterwards.
      this.mediaList.setVisible(false);
      for (int i = 0; i < this.mediaItems.length; i++) {
        // Entries of any type other than 4096 or 20480 are not added, so list positions can differ
        // from mediaItems indices.
        switch (this.mediaItems[i].type) {
        case 4096:
          this.mediaList.addItem("Panorama", this.mediaItems[i].name, this.mediaItems[i]);

          break;
        case 20480:
          this.mediaList.addItem("Sliding", this.mediaItems[i].name, this.mediaItems[i]);

          break;
        }
      }
      this.mediaList.setVisible(true);
      // mediaIndex maps the list's selected data back to its mediaItems index, giving -1 when it
      // matches no entry.
      this.currentMedia = ((MediaEntry)this.mediaList.getSelectedData());
      this.currentIndex = mediaIndex(this.currentMedia);
    }
    if (this.companyMedia != null) {
      setStatus(1, "Loading company info");
      this.companyLogo = ((JImageSCv1)this.skin.findComponent("JImageSCv1", "CompanyLogo"));
      if (this.companyLogo != null) {
        this.companyLogo.addMouseListener(this);
      }
      // Failures here are not rethrown: the error stays in status slot 1 for two seconds and setup
      // goes on.
      try
      {
        if (this.companyLogo != null) {
          this.companyMedia.imageLoader = new ImageLoader();
          UrlResolver resolver = new UrlResolver(this.viewer.getCodeBase(), this.baseUrl, ((MediaEntry)this.companyMedia).sourceUrl);

          this.companyMedia.imageLoader.load(false, this.companyLogo, resolver.url);

          this.companyLogo.setImage(this.companyMedia.imageLoader.image);
          // The hand cursor marks a logo that mousePressed opens as a link.
          if (!this.companyMedia.linkUrl.equals("")) {
            this.companyLogo.setCursor(new Cursor(Cursor.HAND_CURSOR));
          }
        }
      }
      catch (Exception e) {
        setStatus(1, "Error loading company info");
        try {
          Thread.sleep(2000L);
        }
        catch (Exception ex)
        {
        }
      }
    }if (this.companyInfo != null) {
      setStatus(1, "Loading company info");
      this.companyTextPanel = ((JTextPanelSCv1)this.skin.findComponent("JTextPanelSCv1", "CompanyTextPanel"));

      if (this.companyTextPanel != null) {
        this.companyTextPanel.setContent(this.companyInfo.text, this.companyInfo.font, this.companyInfo.foreground, this.companyInfo.background);

        this.companyTextPanel.refresh();
      }
    }
    // The Mail button is wired only when load read a non-empty address.
    if ((this.mailAddress != null) && (!this.mailAddress.equals(""))) {
      this.mailButton = ((JButtonSCv1)this.skin.findComponent("JButtonSCv1", "Mail"));
      if (this.mailButton != null) {
        this.mailButton.addActionListener(this);
      }
    }
    if (this.mapInfo != null) {
      this.map = ((JMapSCv1)this.skin.findComponent("JMapSCv1", "Map"));
      if (this.map != null) {
        this.map.addItemListener(this);
        setStatus(1, "Loading map");
        this.mapInfo.imageLoader = new ImageLoader();

        boolean doBlend = false;

        try {
          UrlResolver resolver = new UrlResolver(this.viewer.getCodeBase(), this.baseUrl, this.mapInfo.imagePath);

          this.mapInfo.imageLoader.load(false, this.map, resolver.url);

          // Hidden while its image and hotspots are set up, and shown again once all are added.
          this.map.setVisible(false);
          String controlString = this.viewer.getParameter("HighLight On RollOver");
          // Both parameters are compared case-insensitively: blending needs "yes", and the popup
          // stays on unless the value is "no".
          if ((controlString != null) && (controlString.toLowerCase().equals("yes")))
          {
            doBlend = true;
          }

          boolean showPopup = true;
          controlString = this.viewer.getParameter("Show Unique Action Popup");
          if ((controlString != null) && (controlString.toLowerCase().equals("no")))
          {
            showPopup = false;
          }

          this.map.setMapImage(this.mapInfo.imageLoader.image, doBlend, showPopup);

          if (this.mapInfo.hotSpots != null) {
            for (int i = 0; i < this.mapInfo.hotSpots.length; i++) {
              MapHotSpot hotspot = this.mapInfo.hotSpots[i];

              // addHotSpot returns a handle that this hotspot's actions are attached to.
              Object cookie = this.map.addHotSpot(hotspot.label, hotspot, hotspot.x, hotspot.y, hotspot.width, hotspot.height);
              if (hotspot.items != null) {
                for (int j = 0; j < hotspot.items.length; j++) {
                  MapItem item = hotspot.items[j];
                  // Items with actionType 2 get no action on the map.
                  if (item.actionType != 2) {
                    this.map.addAction(cookie, item.tag, item);
                  }
                }

              }

            }

          }

          this.map.setVisible(true);
        } catch (Exception e) {
          setStatus(1, "Error loading map");
          try {
            Thread.sleep(2000L);
          }
          catch (Exception ex)
          {
          }
        }
      }

    }

    // Clears every segment, including any earlier error, once setup ends.
    resetStatus("Ready");
  }

  /**
   * Keeps the ContinuousPlaying button's look in step with the flag; actionPerformed passes true
   * on a press and false otherwise.
   */
  public synchronized void setContinuous(boolean continuous) {
    if (this.continuousButton != null) {
      if (continuous)
        this.continuousButton.setState(JButtonSCv1.SELECTED);
      else {
        this.continuousButton.setState(JButtonSCv1.ENABLED);
      }
    }
    this.continuousPlaying = continuous;
  }

  /**
   * Same pattern as setContinuous, for the Loop button and flag.
   */
  public synchronized void setLoop(boolean loop) {
    if (this.loopButton != null) {
      if (loop)
        this.loopButton.setState(JButtonSCv1.SELECTED);
      else {
        this.loopButton.setState(JButtonSCv1.ENABLED);
      }
    }
    this.loop = loop;
  }

  public synchronized void setMute(boolean mute) {
  }

  /**
   * Does nothing without a selection or unless stopped; buttons and playState are set before
   * startMedia so a failure can roll them back.
   */
  public synchronized void play() {
    try {
      if (this.currentMedia == null) {
        return;
      }
      if ((this.playState == 0) || (this.playState == 2)) {
        return;
      }
      if (this.pauseButton != null) {
        this.pauseButton.setState(JButtonSCv1.ENABLED);
      }
      if (this.playButton != null) {
        this.playButton.setState(JButtonSCv1.ACTIVE);
      }
      this.playState = 0;
      startMedia();
    }
    catch (Exception e) {
      this.playState = 1;
      if (this.pauseButton != null) {
        this.pauseButton.setState(JButtonSCv1.DISABLED);
      }
      if (this.playButton != null) {
        this.playButton.setState(JButtonSCv1.ENABLED);
      }
      resetStatus(new StringBuffer("Error playing media ").append(this.currentMedia.name).append(" ").append(e.getMessage()).toString());

      this.viewerPanel.reset();
    }
  }

  /**
   * true pauses and false resumes; ignored while stopped. If applying the state to the player
   * fails, playback is stopped and waited for.
   */
  public synchronized void pause(boolean onOff) {
    try {
      if (this.playState == 1) {
        return;
      }
      if (!onOff) {
        this.playState = 0;
      }
      else this.playState = 2;

      refreshPause();
    } catch (Exception e) {
      stop(true);
    }
  }

  /**
   * Applies playState to the player: state 2 pauses it and shows "Paused" in slot 1, state 0
   * resumes and clears that slot; does nothing while stopped.
   */
  public synchronized void refreshPause()
    throws IOException
  {
    if (this.playState == 1) {
      return;
    }
    boolean pause = false;
    if (this.playState == 2) {
      pause = true;
    }

    this.player.setPaused(pause);
    if (pause) {
      setStatus(1, "Paused");
    }
    else setStatus(1, "");
  }

  /**
   * The stream must hold, in order: two tokens, the entry count and the entries; two tokens and a
   * map flag; two tokens and a company info flag; a token and a company media flag; a token, a
   * mail flag and, when set, a token and the address. Each flagged section is read only when its
   * int is 1.
   */
  public synchronized void load()
    throws IOException
  {
    InputStream input = null;
    try {
      input = new UrlResolver(this.viewer.getCodeBase(), this.mediaUrl).openStream();

      this.mediaReader = new MediaReader(this.viewer, this.baseUrl, input);
      this.mediaReader.skipToken();

      this.mediaReader.skipToken();
      int mediaListCount = this.mediaReader.readInt();
      // A count of 0 passes here but then fails the k check below, since no entries are kept.
      if (mediaListCount < 0) {
        throw new IOException("Error reading media file: number of resources <=0");
      }

      this.mediaItems = new MediaEntry[mediaListCount];

      int k = 0;
      for (int i = 0; i < mediaListCount; i++) {
        MediaEntry media = MediaEntry.read(this.mediaReader);

        // Entries of type 8192 are dropped. Example: count 5 with two such entries leaves k = 3,
        // and the array is trimmed to length 3.
        if (media.type != 8192) {
          this.mediaItems[k] = media;
          k++;
        }

      }

      if (k <= 0) {
        throw new IOException("Error reading media file: number of resources <=0");
      }

      MediaEntry[] temp = new MediaEntry[k];
      for (int i = 0; i < temp.length; i++) {
        temp[i] = this.mediaItems[i];
      }
      this.mediaItems = temp;

      // Shares the trimmed array through MapHotSpot's static field.
      MapHotSpot.all = this.mediaItems;

      this.mediaReader.skipToken();

      this.mediaReader.skipToken();
      if (this.mediaReader.readInt() == 1) {
        this.mapInfo = new MapInfo(this.mediaReader);
      }
      this.mediaReader.skipToken();

      this.mediaReader.skipToken();
      if (this.mediaReader.readInt() == 1) {
        this.companyInfo = ((CompanyInfo)MediaEntry.read(this.mediaReader));
      }

      this.mediaReader.skipToken();
      if (this.mediaReader.readInt() == 1) {
        this.companyMedia = ((PanoramaMedia)MediaEntry.read(this.mediaReader));
      }

      this.mediaReader.skipToken();

      if (this.mediaReader.readInt() == 1) {
        this.mediaReader.skipToken();
        this.mailAddress = this.mediaReader.readString();
      } else {
        this.mailAddress = null;
      }
      // Controls are bound while the stream is still open, and loaded turns true only after both
      // steps succeed.
      initControls();
      input.close();
      this.loaded = true;
    } catch (IOException e) {
      // Any IOException, including one from initControls, closes the stream, clears loaded and is
      // rethrown.
      try {
        if (input != null)
          input.close(); 
      }
      catch (Exception ex) {  }
      this.loaded = false;
      throw e;
    }
  }

  /**
   * Indices outside mediaItems are ignored. The widget that raised the change is not updated
   * again; the other widgets follow the new index.
   */
  public synchronized void selectMedia(Object source, int index) {
    if ((index < 0) || (index >= this.mediaItems.length)) {
      return;
    }
    if ((source != this.mediaList) && (this.mediaList != null)) {
      this.mediaList.selectPosition(index);
    }
    if ((source != this.mediaCombo) && (this.mediaCombo != null)) {
      this.mediaCombo.select(index);
    }
    this.currentIndex = index;
    this.currentMedia = this.mediaItems[index];
    // Example with 3 entries: index 2 disables Forward and enables Backward, and index 0 does the
    // opposite.
    if (this.forwardButton != null) {
      if (this.currentIndex == this.mediaItems.length - 1) {
        this.forwardButton.setState(JButtonSCv1.DISABLED);
      }
      else {
        this.forwardButton.setState(JButtonSCv1.ENABLED);
      }

    }

    if (this.backwardButton != null) {
      if (this.currentIndex == 0) {
        this.backwardButton.setState(JButtonSCv1.DISABLED);
      }
      else {
        this.backwardButton.setState(JButtonSCv1.ENABLED);
      }
    }
  }

  /**
   * Moves playback to another entry while playing or paused; it is not synchronized itself, but
   * every step it calls is.
   */
  private void switchMedia(Object source, int index)
  {
    if ((index < 0) || (index >= this.mediaItems.length)) {
      return;
    }
    try
    {
      // A change of media type hides the old region, while the same type keeps it shown; either
      // way the running player is halted and waited for.
      if (this.currentMedia.type != this.mediaItems[index].type)
        stopMedia(true, true);
      else {
        stopMedia(false, true);
      }
      selectMedia(source, index);

      startMedia();
    } catch (Exception e) { stop(false);
      resetStatus(new StringBuffer("Error playing media ").append(this.currentMedia.name).append(" ").append(e.getMessage()).toString());
    }
  }

  /**
   * Picks the viewer region and player class by currentMedia.type, 4096 or 20480, and throws
   * IOException when the skin lacks that region. Panorama media with sound gets
   * PanoramaPlayerWithSound.
   */
  public synchronized void startMedia() throws IOException
  {
    resetStatus("Playing media ... please wait");
    switch (this.currentMedia.type) {
    case 4096:
      JCanvasSCv1 canvas = (JCanvasSCv1)this.viewerPanel.getRegion("PanoramaViewer", false);

      if (canvas == null) {
        throw new IOException("The skin hasn't panorama region");
      }

      this.viewerPanel.showRegion("PanoramaViewer", true);
      if (((PanoramaMedia)this.currentMedia).sound)
        this.player = new PanoramaPlayerWithSound(this, canvas, (PanoramaMedia)this.currentMedia, (PanoramaOptions)this.selection);

      else {
        this.player = new PanoramaPlayer(this, canvas, (PanoramaMedia)this.currentMedia, (PanoramaOptions)this.selection);
      }
      break;
    case 20480:
      JCanvasSCv1 slideCanvas = (JCanvasSCv1)this.viewerPanel.getRegion("SlideViewer", false);

      if (slideCanvas == null) {
        throw new IOException("The skin hasn't slide region");
      }

      this.viewerPanel.showRegion("SlideViewer", true);
      // The image list is usable only while slides show; stopMedia disables it again.
      if (this.imageList != null) {
        this.imageList.setEnabled(true);
      }
      this.player = new SlideShowPlayer(this, slideCanvas, (SlideMedia)this.currentMedia);
    }

    this.player.startPlayback();
  }

  /**
   * refresh hides the media's region; waitPlay halts the player and waits until it is no longer
   * alive.
   */
  public synchronized void stopMedia(boolean refresh, boolean waitPlay) throws IOException
  {
    resetStatus("Stopping media ... please wait");
    switch (this.currentMedia.type) {
    case 4096:
      JCanvasSCv1 panoramic = (JCanvasSCv1)this.viewerPanel.getRegion("PanoramaViewer", false);

      if (refresh)
        this.viewerPanel.showRegion("PanoramaViewer", false);
      break;
    case 20480:
      JCanvasSCv1 sliding = (JCanvasSCv1)this.viewerPanel.getRegion("SlideViewer", false);

      if (this.imageList != null) {
        this.imageList.setEnabled(false);
      }
      if (refresh)
        this.viewerPanel.showRegion("SlideViewer", false);
      break;
    }

    if (waitPlay) {
      this.player.halt();
      // Waiting gives up this monitor, and a callback of the halted player, no longer current,
      // returns at once.
      MediaPlayer halted = this.player;
      this.player = null;

      try {
        while (halted.isAlive())
          wait(50);
      }
      catch (Exception ex)
      {
      }
    }
    // Without waitPlay the player is only dropped, not halted; false comes from stop(false), which
    // the player callbacks and failure paths use.
    this.player = null;
    System.gc();
  }

  /**
   * Resets buttons and viewer and marks the state stopped before tearing the media down; errors
   * from stopMedia are swallowed. When already stopped it returns before "Stopped" is shown.
   */
  public synchronized void stop(boolean waitPlay)
  {
    try
    {
      if (this.playState == 1) {
        return;
      }
      if (this.pauseButton != null) {
        this.pauseButton.setState(JButtonSCv1.DISABLED);
      }
      if (this.playButton != null) {
        this.playButton.setState(JButtonSCv1.ENABLED);
      }

      this.viewerPanel.reset();

      this.playState = 1;
      stopMedia(true, waitPlay);
    } catch (Exception ex) {
    }
    resetStatus("Stopped");
  }

  /**
   * Must run before any setStatus call, since statusLines starts with null elements that setStatus
   * dereferences.
   */
  public void resetStatus(String s)
  {
    for (int i = 0; i < this.statusLines.length; i++) {
      this.statusLines[i] = "";
    }
    setStatus(0, s);
  }

  /**
   * code selects a slot and must be 0 to 9. Non-empty slots are joined with " / ": slot 0 "Playing
   * media" and slot 1 "Paused" give "Playing media / Paused".
   */
  public void setStatus(int code, String message)
  {
    this.statusLines[code] = message;
    String statusMsg = "";
    for (int i = 0; i < this.statusLines.length - 1; i++) {
      if (!this.statusLines[i].equals("")) {
        statusMsg = new StringBuffer(String.valueOf(statusMsg)).append(this.statusLines[i]).toString();
      }
      if (!this.statusLines[(i + 1)].equals("")) {
        statusMsg = new StringBuffer(String.valueOf(statusMsg)).append(" / ").toString();
      }
    }
    if (this.statusLabel != null)
      this.statusLabel.setText(statusMsg);
    else
      this.viewer.showStatus(statusMsg);
  }

  public void mouseClicked(MouseEvent event)
  {
  }

  /**
   * Registered only on the company logo; opens the company link, resolved against the code base,
   * in an 800 by 600 window and ignores any failure.
   */
  public void mousePressed(MouseEvent event) {
    try {
      new HtmlLauncher(this.viewer).openPage("3DVista", new UrlResolver(this.viewer.getCodeBase(), this.companyMedia.linkUrl).url.toString(), "", 800, 600, false);
    }
    catch (Exception ex)
    {
    }
  }

  public void mouseReleased(MouseEvent event)
  {
  }

  public void mouseEntered(MouseEvent event)
  {
  }

  public void mouseExited(MouseEvent event)
  {
  }

  public void actionPerformed(ActionEvent event) {
    // "PressButton" means a press; any other command from Pause, Mute, Loop or ContinuousPlaying
    // releases that toggle with false.
    if (event.getActionCommand().equals("PressButton"))
    {
      if (event.getSource() == this.playButton)
        play();
      else if (event.getSource() == this.stopButton)
        stop(true);
      else if (event.getSource() == this.pauseButton)
        pause(true);
      else if (event.getSource() == this.forwardButton) {
        // When stopped, Forward and Backward only change the selection; otherwise they switch
        // playback. Out-of-range targets, such as index 3 with 3 entries, are ignored by the range
        // checks.
        if (this.playState == 1)
          selectMedia(this, this.currentIndex + 1);
        else
          switchMedia(this, this.currentIndex + 1);
      }
      else if (event.getSource() == this.backwardButton) {
        if (this.playState == 1)
          selectMedia(this, this.currentIndex - 1);
        else
          switchMedia(this, this.currentIndex - 1);
      }
      else if (event.getSource() == this.muteButton) {
        setMute(true);
      } else if (event.getSource() == this.loopButton) {
        setLoop(true);
      } else if (event.getSource() == this.continuousButton) {
        setContinuous(true);
      } else if (event.getSource() == this.helpButton) {
        if (this.skin.helpUrl != null) {
          HtmlLauncher hl = new HtmlLauncher(this.viewer);

          if (this.skin.helpPopup)
            hl.openPage("Help", this.skin.helpUrl.toString(), "", this.skin.helpWindowSize.x, this.skin.helpWindowSize.y, true);
          else
            hl.openPage("Help", this.skin.helpUrl.toString(), "", this.skin.helpWindowSize.x, this.skin.helpWindowSize.y, false);
        }
      }
      else if (event.getSource() == this.mailButton) {
        // Opens a mailto link for the address read by load, in a 1 by 1 window.
        new HtmlLauncher(this.viewer).openPage("Send Mail", new StringBuffer("mailto:").append(this.mailAddress).toString(), "", 1, 1, true);
      }

    }
    else if (event.getSource() == this.pauseButton) {
      pause(false);
    } else if (event.getSource() == this.muteButton) {
      setMute(false);
    } else if (event.getSource() == this.loopButton) {
      setLoop(false);
    } else if (event.getSource() == this.continuousButton)
      setContinuous(false);
  }

  // List positions can differ from mediaItems indices, so an entry is matched through its data.
  private int mediaIndex(Object entry)
  {
    for (int i = 0; i < this.mediaItems.length; i++) {
      if (this.mediaItems[i] == entry)
        return i;
    }
    return -1;
  }

  public void itemStateChanged(ItemEvent event)
  {
    if (event.getSource() == this.mediaList) {
      if (this.playState != 1)
        switchMedia(this.mediaList, mediaIndex(this.mediaList.getSelectedData()));
      else
        selectMedia(this.mediaList, mediaIndex(this.mediaList.getSelectedData()));
    }
    else if (event.getSource() == this.mediaCombo) {
      if (this.playState != 1)
        switchMedia(this.mediaCombo, this.mediaCombo.getSelectedIndex());
      else {
        selectMedia(this.mediaCombo, this.mediaCombo.getSelectedIndex());
      }
    }
    else if ((event.getSource() == this.map) && 
      (event.getID() == 0)) {
      MapItem item = (MapItem)event.getItem();

      // actionType 4 items are launched as links; all others are matched to an entry by itemId and
      // groupId.
      if (item.actionType != 4) {
        int i = 0;
        while (i < this.mediaItems.length) {
          if ((this.mediaItems[i].itemId == ((MediaSelection)item).itemId) && (this.mediaItems[i].groupId == ((MediaSelection)item).groupId))
            break;
          i++;
        }
        // If nothing matches, i ends at mediaItems.length, which selectMedia and switchMedia
        // reject, so a stopped controller plays the entry already selected.
        if (this.playState == 1) {
          selectMedia(this, i);
          play();
        } else {
          switchMedia(this, i);
        }
      }
      else
        ((HtmlLauncher)item).launch(this.viewer);
    }
  }

  public synchronized void onPlaybackError(MediaPlayer player) {
    // Callbacks from a player that stopMedia has already dropped are ignored.
    if (player != this.player) return;
    // Stops without waiting, then replaces "Stopped" with the error.
    stop(false);
    resetStatus("Error playing media");
  }

  // Moves on to the selected media, or the next one when playing continuously.
  public synchronized void onPlaybackEnded(MediaPlayer player) {
    if (player != this.player) return;
    // A pending selection takes precedence over continuous playing.
    if (this.selection != null) {
      try
      {
        int i;
        for (i = 0; i < this.mediaItems.length; i++) {
          if ((this.mediaItems[i].groupId == ((MediaSelection)this.selection).groupId) && (this.mediaItems[i].itemId == ((MediaSelection)this.selection).itemId))
          {
            break;
          }
        }
        // An unmatched selection leaves i at mediaItems.length; the failed array access lands in
        // the catch and playback stops.
        if (this.currentMedia.type != this.mediaItems[i].type)
          stopMedia(true, false);
        else {
          stopMedia(false, false);
        }
        selectMedia(this, i);
        startMedia();
      } catch (Exception e) {
        stop(false);
        resetStatus(new StringBuffer("Error playing media ").append(this.currentMedia.name).append(" ").append(e.getMessage()).toString());
      }

    }
    else if (this.continuousPlaying) {
      // Wraps around: with 3 entries, index 2 moves to 0.
      int i = (this.currentIndex + 1) % this.mediaItems.length;
      try
      {
        if (this.currentMedia.type != this.mediaItems[i].type)
          stopMedia(true, false);
        else {
          stopMedia(false, false);
        }
        selectMedia(this, i);
        startMedia();
      } catch (Exception e) {
        stop(false);
        resetStatus(new StringBuffer("Error playing media ").append(this.currentMedia.name).append(" ").append(e.getMessage()).toString());
      }
    } else {
      // With neither a selection nor continuous playing, the show stops.
      stop(false);
    }
  }
}
