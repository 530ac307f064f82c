/*
 * Runs a multimedia tour of panoramas, videos and slide shows inside a skin of named components.
 * load() opens the tour file and checks its "V20" header. readTourDescription then parses the
 * media items, maps, tour sound and company data, and bindComponents finds each skin component by
 * type and name, registers this object as its listener and sets the starting button states. play
 * and playMedia call startMedia, which creates one loader thread for the current item and restarts
 * it. That thread reports back through onPlaybackEnded or onPlaybackError, and stop and stopMedia
 * tear it down. A separate MapPlayer shows map panoramas; every use of the panorama field is
 * bracketed by syncGuard, and the state field (0 playing, 1 stopped, 2 paused) is shared by all
 * the playback methods.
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

/**
 * Listens to the skin's buttons, combos, lists, map popup menu and company logo, and receives
 * callbacks from loader threads (onPlaybackEnded, onPlaybackError) and from the map player
 * (visit). The methods that change playback or selection are synchronized on this instance, so a
 * callback from a loader thread waits until a user action running on another thread has finished.
 */
class TourPlayer implements ActionListener, ItemListener, MouseListener, Transform, Visitor {
    /**
     * Playback state: 0 while playing, 1 while stopped (the constructor's value), 2 while paused;
     * play only proceeds from 1 and pause is ignored in 1.
     */
    public int state;
    /**
     * When true, onPlaybackEnded restarts the current item after it finishes, unless
     * targetPosition is set, which takes precedence.
     */
    public boolean loop;
    /**
     * Media items in file order, indexed by currentIndex; readResources rejects a count below one,
     * so after loading this always has at least one entry.
     */
    public Resource[] mediaItems;
    /**
     * When true and neither targetPosition nor loop applies, onPlaybackEnded moves on to the next
     * item, wrapping from the last item back to the first.
     */
    public boolean continuous;
    public AudioMixer audioPlayer;
    public SoundResource tourSound;
    /**
     * Ten status slots that setStatus joins with " / "; slot 0 carries the main message and slot 1
     * secondary text such as "Paused". Every slot must be non-null before setStatus runs, which
     * showMessage ensures by clearing them all to "".
     */
    String[] statusLines;
    boolean autoStart;
    boolean initialized;
    String resourceFile;
    String resourcePath;
    boolean showMapLabels;
    String tourName;
    JLabelSCv1 statusLabel;
    /* GUI */
    JViewerSCv1 viewer;
    JImageListSCv1 imageList;
    JButtonSCv1 helpButton, infoButton;
    JLabelSCv1 tourNameLabel;
    JTextPanelSCv1 textPanel, slidingTextPanel, companyTextPanel;
    JImageSCv1 companyLogo;
    JPopupMenuSCv1 popupMenu;
    JComboBoxSCv1 mediaCombo, mapCombo;
    JMapSCv1 mapViewer;
    JButtonSCv1 zoomInMapButton, zoomOutMapButton;
    JButtonSCv1 leftMapButton, rightMapButton, stopMapButton, upMapButton, downMapButton;
    JButtonSCv1 zoomInButton, zoomOutButton, leftPanoramaButton, rightPanoramaButton, upPanoramaButton, downPanoramaButton;
    JButtonSCv1 playButton, stopButton, pauseButton, forwardButton, backwardButton, maximizeButton;
    JButtonSCv1 stopPanoramaButton, muteButton, loopButton, continuousButton, mailButton, hotSpotButton;
    JTextListSCv1 mediaList;
    String mailAddress;
    /**
     * Optional company text, logo media and settings; each stays null when its presence flag in
     * the tour file is not 1.
     */
    private SceneDataHeader companyInfo;
    /**
     * maps is null when the tour file declares zero maps, and every map method checks for that.
     */
    private Panorama companyMedia, maps[];
    private PanoramaSettings companyInfoRef;
    ShowViewer host;
    /**
     * Guard acquired with a caller-supplied source object around each access to the panorama map
     * player, as in onPanoramaHotSpot, refreshPanorama and loadMap.
     */
    public SyncGuard syncGuard;
    /**
     * Loader thread playing the current item; startMedia sets it and stopMedia clears it, so
     * togglePause and a joining stopMedia need it to be non-null.
     */
    private LoaderThread mediaThread;
    private Skin skin;
    /**
     * Map player for the displayed map; it stays null until the first loadMap, and loadMap
     * replaces it only when a different map is requested.
     */
    public MapPlayer panorama = null;
    /**
     * Stays -1 until bindComponents selects the first item or the media list's selection.
     */
    private int currentIndex;
    private Resource currentMedia;
    /**
     * When set, its height and width name the item that onPlaybackEnded jumps to (matched against
     * index and size), and a target of kind 1 is the starting view for panoramas.
     */
    public SizeChunk targetPosition;
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Reports a failed map: the running map player is asked to stop and is joined before the
     * message is shown. The panorama field itself is left pointing at the stopped player.
     */
    public void visit(MapPlayer player) {
        if (panorama != null) {
            panorama.requestStop();
            try {
                panorama.join();
            } catch (Exception ex) {
            }
        }
        showMessage("Error loading map");
    }

    /**
     * Rebuilds the whole status text after replacing one slot. Each slot but the last is appended
     * when it is non-empty, followed by " / " whenever the next slot is non-empty. Example: slots
     * "Ready", "Paused", "" give "Ready / Paused", and an empty slot 0 with "Paused" in slot 1
     * gives " / Paused". The text goes to the skin's Status label if there is one, otherwise to
     * the host's status line.
     */
    public void setStatus(int position, String text) {
        String tempStatus = "";
        statusLines[position] = text;
        for (int i = 0; i < statusLines.length - 1; ++i) {
            if (!statusLines[i].equals(""))
                tempStatus += statusLines[i];
            if (!statusLines[i + 1].equals(""))
                tempStatus += " / ";
        }
        if (statusLabel != null) {
            statusLabel.setText(tempStatus);
        } else {
            host.showStatus(tempStatus);
        }
    }

    private ResourceParser resourceReader;

    /**
     * Reads a leading word that is not checked, then the item count, then that many resources; a
     * count of zero or less fails loading before the array is created.
     */
    private void readResources() throws IOException {
        resourceReader.readWord();
        int count = resourceReader.readInt();
        if (count <= 0) {
            throw new IOException("Error reading media file: number of resources <=0");
        }
        mediaItems = new Resource[count];
        for (int i = 0; i < mediaItems.length; i++) {
            mediaItems[i] = Resource.readResource(resourceReader);
        }
    }

    /**
     * Clears every slot first, so the message shows alone instead of being joined to older
     * secondary text.
     */
    public void showMessage(String msg) {
        for (int i = 0; i < statusLines.length; ++i)
            statusLines[i] = "";
        setStatus(0, msg);
    }

    /**
     * Does nothing without a mixer, which matches bindComponents disabling the mute button in that
     * case.
     */
    public synchronized void setMuted(boolean muted) {
        if (audioPlayer == null)
            return;
        if (muteButton != null) {
            if (muted)
                muteButton.setState(JButtonSCv1.pressedState);
            else
                muteButton.setState(JButtonSCv1.normalState);
        }
        // The mute state is kept on the mixer. bindComponents reads it back with isMuted, and the
        // constructor seeds it from host.mute.
        audioPlayer.setMuted(muted);
    }

    /**
     * Out-of-range indexes are ignored. The list and combo are synced except for the component
     * that the selection came from, which already shows it. Only the selection and currentMedia
     * change; playback is started by callers such as playMedia.
     */
    public synchronized void selectMedia(Object source, int index) {
        if (index < 0 || index >= mediaItems.length)
            return;
        if (source != mediaList && mediaList != null)
            mediaList.selectIndex(index);
        if (source != mediaCombo && mediaCombo != null)
            mediaCombo.select(index);
        currentIndex = index;
        currentMedia = mediaItems[currentIndex];
        // Forward is disabled on the last item and backward on the first, and each is enabled
        // elsewhere, so a skin may have either button alone.
        if (forwardButton != null) {
            if (currentIndex == mediaItems.length - 1)
                forwardButton.setState(JButtonSCv1.disabledState);
            else
                forwardButton.setState(JButtonSCv1.normalState);
        }
        if (backwardButton != null) {
            if (currentIndex == 0)
                backwardButton.setState(JButtonSCv1.disabledState);
            else
                backwardButton.setState(JButtonSCv1.normalState);
        }
    }

    public synchronized void setLooping(boolean looping) {
        if (loopButton != null) {
            if (looping)
                loopButton.setState(JButtonSCv1.pressedState);
            else
                loopButton.setState(JButtonSCv1.normalState);
        }
        loop = looping;
    }

    /**
     * The "PressButton" command turns a control on; any other command arrives only for the toggles
     * (pause, mute, loop, continuous) and turns that setting off.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("PressButton")) {
            if (e.getSource() == playButton) {
                play();
            } else if (e.getSource() == stopButton) {
                stop(true);
            } else if (e.getSource() == pauseButton) {
                pause(true);
            } else if (e.getSource() == forwardButton) {
                // Forward and backward only move the selection while stopped, and otherwise play
                // the neighbour at once; stepping past either end is ignored by the range checks
                // in selectMedia and playMedia.
                if (state == 1) {
                    selectMedia(this, currentIndex + 1);
                } else {
                    playMedia(this, currentIndex + 1);
                }
            } else if (e.getSource() == backwardButton) {
                if (state == 1) {
                    selectMedia(this, currentIndex - 1);
                } else {
                    playMedia(this, currentIndex - 1);
                }
            } else if (e.getSource() == muteButton) {
                setMuted(true);
            } else if (e.getSource() == loopButton) {
                setLooping(true);
            } else if (e.getSource() == continuousButton) {
                setContinuous(true);
            } else if (e.getSource() == helpButton) {
                if (skin.helpUrl != null) {
                    PanoramaWindowLauncher p = new PanoramaWindowLauncher(host);
                    // popupHelp selects the final flag passed to the launcher; the title, URL and
                    // window size are the same in both branches.
                    if (skin.popupHelp)
                        p.setParameters("Help", skin.helpUrl.toString(), "", skin.helpWindowSize.x, skin.helpWindowSize.y, true);
                    else
                        p.setParameters("Help", skin.helpUrl.toString(), "", skin.helpWindowSize.x, skin.helpWindowSize.y, false);
                }
            } else if (e.getSource() == infoButton) {
                if (host.tourInfoFile != null)
                    new PanoramaWindowLauncher(host).setParameters("Info", host.tourInfoFile.toString(), "", 640, 480, false);
            } else if (e.getSource() == mailButton) {
                PanoramaWindowLauncher p = new PanoramaWindowLauncher(host);
                // A bare address gets the mailto: scheme prefixed, and an address that already
                // contains it is passed unchanged.
                if (mailAddress.indexOf("mailto:") == -1)
                    p.setParameters("Send Mail", "mailto:" + mailAddress, "", 1, 1, true);
                else
                    p.setParameters("Send Mail", mailAddress, "", 1, 1, true);
            } else if (e.getSource() == maximizeButton) {
                // Maximize toggles the overlay of the panorama canvas, and only while that canvas
                // is visible; for video or slide shows it does nothing.
                JCanvasSCv1 canvas = (JCanvasSCv1) viewer.getComponentByName("PanoramaViewer", false);
                if (canvas != null && canvas.isVisible() == true) {
                    if (canvas.overlayActive == true)
                        canvas.hideOverlay();
                    else
                        canvas.showOverlay();
                }
            }
        } else {
            if (e.getSource() == pauseButton) {
                pause(false);
            } else if (e.getSource() == muteButton) {
                setMuted(false);
            } else if (e.getSource() == loopButton) {
                setLooping(false);
            } else if (e.getSource() == continuousButton) {
                setContinuous(false);
            }
        }
    }

    public synchronized void setContinuous(boolean continuous) {
        if (continuousButton != null) {
            if (continuous)
                continuousButton.setState(JButtonSCv1.pressedState);
            else
                continuousButton.setState(JButtonSCv1.normalState);
        }
        this.continuous = continuous;
    }

    /**
     * Resets all mixer channels, then hides the current kind's viewer region only when reset is
     * true. Callers pass true only when the next item is of another kind, so two panoramas in a
     * row keep the same region on screen. The slide show's image list is disabled even without
     * reset.
     */
    public synchronized void stopMedia(boolean reset, boolean join) throws IOException {
        showMessage("Stopping media ... please wait");
        if (audioPlayer != null)
            audioPlayer.resetAll();
        switch (currentMedia.kind) {
            case 4096: // panorama
                if (reset)
                    viewer.showByName("PanoramaViewer", false);
                break;
            case 8192: // video
                if (reset)
                    viewer.showByName("VideoViewer", false);
                break;
            case 20480: // slide show
                if (imageList != null)
                    imageList.setEnabled(false);
                if (reset)
                    viewer.showByName("SlideViewer", false);
                break;
        }
        // With join, this waits for the loader thread to finish, giving up this monitor meanwhile
        // so that the thread's own end callback is not shut out. onPlaybackEnded calls this without join
        // because it runs on that thread and could not wait for itself. mediaThread must be
        // non-null when join is true.
        if (join) {
            mediaThread.stopLoading();
            try {
                while (mediaThread.isAlive())
                    wait(50);
            } catch (Exception e) {
            }
        }
        // The thread reference is dropped whether or not it was joined, and collection is
        // requested to free the media just released.
        mediaThread = null;
        System.gc();
    }

    /**
     * Stops the current item, resetting the viewer region only when the new item's kind differs,
     * then selects and starts the new one. On failure playback is stopped without joining, and the
     * error names currentMedia, which is already the new item if the failure came from startMedia.
     */
    private void playMedia(Object source, int index) {
        if (index < 0 || index >= mediaItems.length)
            return;
        try {
            if (currentMedia.kind != mediaItems[index].kind) {
                stopMedia(true, true);
            } else {
                stopMedia(false, true);
            }
            selectMedia(source, index);
            startMedia();
        } catch (Exception e) {
            stop(false);
            showMessage("Error playing media " + currentMedia.description + " " + e.getMessage());
        }
    }

    /**
     * Moves the map view to the given angles only when the loaded map has a sublayer whose
     * duration equals id; the guard is released on both the matched and the unmatched path.
     */
    public void onPanoramaHotSpot(int id, double longitude, double latitude, Object source) {
        syncGuard.acquire(source);
        if (panorama != null) {
            for (int i = 0; i < panorama.map.sublayers.length; ++i) {
                if (panorama.map.sublayers[i].duration == id) {
                    panorama.setView(longitude, latitude);
                    syncGuard.release(source);
                    return;
                }
            }
        }
        syncGuard.release(source);
    }

    /**
     * Picks the skin region for the current kind, fails with an IOException when the skin lacks
     * it, shows it, and builds the matching loader thread. The current item's kind must be one of
     * the three handled, because restart is called on mediaThread after the switch.
     */
    public synchronized void startMedia() throws IOException {
        JCanvasSCv1 canvas;
        showMessage("Playing media ... please wait");
        switch (currentMedia.kind) {
            case 4096: // panorama
                canvas = (JCanvasSCv1) viewer.getComponentByName("PanoramaViewer", false);
                if (canvas == null)
                    throw new IOException("The skin hasn't panorama region");
                viewer.showByName("PanoramaViewer", true);
                // Panoramas with fullFaces use PanoramaView, and the others use PanoramaViewer. A
                // target of kind 1 is their starting view.
                ViewSpot view = targetPosition != null && targetPosition.kind == 1 ? (ViewSpot) targetPosition : null;
                if (((Panorama) currentMedia).fullFaces == true)
                    mediaThread = new PanoramaView(this, canvas, (Panorama) currentMedia, view);
                else
                    mediaThread = new PanoramaViewer(this, canvas, (Panorama) currentMedia, view);
                break;
            case 8192: // video
                canvas = (JCanvasSCv1) viewer.getComponentByName("VideoViewer", false);
                if (canvas == null)
                    throw new IOException("The skin hasn't video region");
                viewer.showByName("VideoViewer", true);
                mediaThread = new VideoPlayer(this, canvas, (LargeBufferSource) currentMedia);
                break;
            case 20480: // slide show
                canvas = (JCanvasSCv1) viewer.getComponentByName("SlideViewer", false);
                if (canvas == null)
                    throw new IOException("The skin hasn't slide region");
                viewer.showByName("SlideViewer", true);
                if (imageList != null)
                    imageList.setEnabled(true);
                mediaThread = new SlideShowPlayer(this, canvas, (ContainerNode) currentMedia);
                break;
        }
        mediaThread.restart();
    }

    /**
     * Turns off the highlight on the map player, if one exists, under the guard.
     */
    public void refreshPanorama(Object source) {
        syncGuard.acquire(source);
        if (panorama != null) {
            panorama.disableLight();
        }
        syncGuard.release(source);
    }

    /**
     * The mixer is unpaused before the early return, so calling play while already playing or
     * paused still resumes audio.
     */
    public synchronized void play() {
        try {
            if (audioPlayer != null)
                audioPlayer.setPaused(false);
            // Only a stopped player with a current item goes on: state 0 (playing) or 2 (paused)
            // returns here, so resuming from pause goes through pause(false) instead.
            if (currentMedia == null || state == 0 || state == 2)
                return;
            if (pauseButton != null)
                pauseButton.setState(JButtonSCv1.normalState);
            if (playButton != null)
                playButton.setState(JButtonSCv1.disabledPressedState);
            // The state is set to playing before startMedia. If startMedia throws, the catch block
            // sets it back to stopped and resets the buttons.
            state = 0;
            startMedia();
            // The first map is loaded automatically on the first play when maps exist and no map
            // player is running yet.
            if (panorama == null && maps != null && maps.length > 0)
                loadMap(maps[0], this);
            // Channel 9 carries the tour sound. It is decoded only if the channel is
            // empty, and stop removes it.
            if (tourSound != null && audioPlayer != null && audioPlayer.getChannel(9) == null) {
                LoaderThread.playSound(9, tourSound, null, null);
            }
        } catch (Exception e) {
            if (audioPlayer != null)
                audioPlayer.setPaused(true);
            state = 1;
            if (pauseButton != null)
                pauseButton.setState(JButtonSCv1.disabledState);
            if (playButton != null)
                playButton.setState(JButtonSCv1.normalState);
            showMessage("Error playing media " + currentMedia.description + " " + e.getMessage());
            viewer.reset();
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Frees cached panorama images only under memory pressure. After a collection the free share
     * of the heap is computed: for example 20 MB free of 64 MB total is 31.25%, below 33, so
     * textures are released, while 30 MB of 64 MB (about 47%) returns at once.
     */
    public void releaseMaps() {
        System.gc();
        double freeMemoryRate = 100.0 * Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory();
        if (freeMemoryRate >= 33.0f)
            return;
        // PanoramaPlayer.loadMode is set to 0 before any texture is released.
        PanoramaPlayer.loadMode = 0;
        for (int i = 0; i < mediaItems.length; i++) {
            // Only panorama items other than the one playing are released, and each one under its
            // own loadLock so that a loader working on it is not disturbed mid-change.
            if (mediaItems[i].kind != 4096 || mediaItems[i] == currentMedia)
                continue;
            Panorama pano = (Panorama) mediaItems[i];
            pano.loadLock.acquire(this);
            if (pano.overlayImage != null)
                pano.overlayImage = null;
            if (pano.texture != null) {
                pano.texture.release();
                pano.texture = null;
            }
            if (pano.fallbackTexture != null) {
                pano.fallbackTexture.release();
                pano.fallbackTexture = null;
            }
            pano.loadLock.release(this);
        }
        System.gc();
    }

    /**
     * Audio is reset, paused and the tour sound channel removed even when already stopped, but
     * then a stopped player returns early without showing "Stopped". The state is set to stopped
     * before stopMedia, and any exception from stopMedia is swallowed so the "Stopped" message
     * still appears.
     */
    public synchronized void stop(boolean join) {
        try {
            if (audioPlayer != null) {
                audioPlayer.resetAll();
                audioPlayer.setPaused(true);
                audioPlayer.removeChannel(9);
            }
            if (state == 1)
                return;
            if (pauseButton != null)
                pauseButton.setState(JButtonSCv1.disabledState);
            if (playButton != null)
                playButton.setState(JButtonSCv1.normalState);
            viewer.reset();
            state = 1;
            stopMedia(true, join);
        } catch (Exception e) {
        }
        showMessage("Stopped");
    }

    public void mouseEntered(MouseEvent e) {
    }

    /**
     * pause(true) sets the paused state and pause(false) the playing state, and togglePause
     * applies whichever is now set. A stopped player ignores both, and a failure stops playback,
     * waiting for the thread.
     */
    public synchronized void pause(boolean pause) {
        try {
            if (state == 1)
                return;
            if (!pause)
                state = 0;
            else
                state = 2;
            togglePause();
        } catch (Exception e) {
            stop(true);
        }
    }

    /**
     * Derives the pause flag from state, so it must be called after state is updated, and applies
     * it to both the mixer and the loader thread. Slot 1 shows "Paused" while paused and is
     * cleared on resume.
     */
    public synchronized void togglePause() throws IOException {
        if (state == 1)
            return;
        boolean pause;
        if (state == 2)
            pause = true;
        else
            pause = false;
        if (audioPlayer != null) {
            audioPlayer.setPaused(pause);
        }
        mediaThread.setPaused(pause);
        if (pause) {
            setStatus(1, "Paused");
        } else {
            setStatus(1, "");
        }
    }

    /**
     * Chooses what follows a finished item in order of priority: the targetPosition item, the same
     * item again when looping, the next item when continuous, otherwise stop. stopMedia is called
     * without join because this runs on the ending thread itself.
     */
    public synchronized void onPlaybackEnded(LoaderThread thr) {
        int nextIndex;
        // A thread stopped meanwhile has already been replaced or released.
        if (thr.stopped)
            return;
        // targetPosition is not cleared here, so every later end of playback jumps to the same
        // target again. If no item matches, nextIndex ends equal to the array length, the lookup
        // throws, and the catch stops playback with an error message.
        if (targetPosition != null) {
            try {
                for (nextIndex = 0; nextIndex < mediaItems.length; nextIndex++)
                    if (mediaItems[nextIndex].index == targetPosition.height && mediaItems[nextIndex].size == targetPosition.width)
                        break;
                if (currentMedia.kind != mediaItems[nextIndex].kind) {
                    stopMedia(true, false);
                } else {
                    stopMedia(false, false);
                }
                selectMedia(this, nextIndex);
                startMedia();
            } catch (Exception e) {
                stop(false);
                showMessage("Error playing media " + currentMedia.description + " " + e.getMessage());
            }
        } else if (loop) {
            try {
                stopMedia(false, false);
                startMedia();
            } catch (Exception e) {
                stop(false);
                showMessage("Error playing media " + currentMedia.description + " " + e.getMessage());
            }
        } else if (continuous) {
            // Wraps around: with 5 items and currentIndex 4, (4 + 1) % 5 gives 0, so the tour
            // starts again at the first item.
            nextIndex = (currentIndex + 1) % mediaItems.length;
            try {
                if (currentMedia.kind != mediaItems[nextIndex].kind) {
                    stopMedia(true, false);
                } else {
                    stopMedia(false, false);
                }
                selectMedia(this, nextIndex);
                startMedia();
            } catch (Exception e) {
                stop(false);
                showMessage("Error playing media " + currentMedia.description + " " + e.getMessage());
            }
        } else {
            stop(false);
        }
    }

    /**
     * Errors from a thread already stopped are ignored, like late end callbacks; otherwise
     * playback stops without joining, because this runs on the failing thread.
     */
    public synchronized void onPlaybackError(LoaderThread thr) {
        if (thr.stopped)
            return;
        stop(false);
        showMessage("Error playing media");
    }

    /**
     * Returns at once when the skin has no map component. A new MapPlayer is built only for a
     * different map; the old one is stopped, unregistered and joined first, so two map threads
     * never draw together. The same map keeps its running player.
     */
    private void loadMap(Panorama map, Object source) {
        syncGuard.acquire(source);
        if (mapViewer == null) {
            syncGuard.release(source);
            return;
        }
        if (panorama == null || map != panorama.map) {
            if (panorama != null) {
                panorama.requestStop();
                panorama.removeListener(this);
                try {
                    panorama.join();
                } catch (Exception e) {
                }
            }
            panorama = new MapPlayer(this, mapViewer, map);
            panorama.addListener(this);
            panorama.startPlaying();
        }
        // When the playing panorama has an overlay, the highlight is enabled with its overlay
        // settings once for each map sublayer whose duration equals the panorama's overlayIndex.
        if (currentMedia != null && currentMedia.kind == 4096) {
            Panorama panoView = (Panorama) currentMedia;
            if (panoView.hasOverlay == true) {
                for (int i = 0; i < panorama.map.sublayers.length; ++i) {
                    if (panorama.map.sublayers[i].duration == panoView.overlayIndex) {
                        panorama.enableLight(panoView.overlayIndex,
                                panoView.tint,
                                panoView.looping,
                                panoView.durationMs,
                                panoView.overlayDelay);
                    }
                }
            }
        }
        syncGuard.release(source);
    }

    /**
     * Searches the maps in order and loads the first one with a sublayer whose duration equals id,
     * keeping the map combo in step. It returns false when there are no maps or nothing matches.
     */
    public boolean showMapForHotSpot(int id, Object source) {
        int i, j;
        Panorama map;
        if (maps == null)
            return false;
        for (i = 0; i < maps.length; ++i) {
            map = maps[i];
            for (j = 0; j < map.sublayers.length; ++j) {
                if (map.sublayers[j].duration == id) {
                    loadMap(map, source);
                    if (mapCombo != null)
                        mapCombo.select(i);
                    return true;
                }
            }
        }
        return false;
    }

    public void itemStateChanged(ItemEvent e) {
        Node item;
        int i;
        // The media list and media combo start playback at once unless stopped; while stopped they
        // only change the selection.
        if (e.getSource() == mediaList) {
            if (state != 1) {
                playMedia(mediaList, mediaList.getSelectedIndex());
            } else {
                selectMedia(mediaList, mediaList.getSelectedIndex());
            }
        } else if (e.getSource() == mediaCombo) {
            if (state != 1) {
                playMedia(mediaCombo, mediaCombo.getSelectedIndex());
            } else {
                selectMedia(mediaCombo, mediaCombo.getSelectedIndex());
            }
        } else if (e.getSource() == popupMenu) {
            item = (Node) e.getItem();
            // items of kind 4 open a window, the others refer to a media item
            if (item.kind != 4) {
                for (i = 0; i < mediaItems.length; i++) {
                    if (mediaItems[i].size == ((SizeChunk) item).width && mediaItems[i].index == ((SizeChunk) item).height) {
                        if (state == 1) {
                            selectMedia(this, i);
                            play();
                        } else {
                            playMedia(this, i);
                        }
                    }
                }
            } else {
                ((PanoramaWindowLauncher) item).setApplet(host);
            }
        } else if (e.getSource() == mapCombo && mapViewer != null) {
            // The map combo is handled only when the skin also has a map component.
            loadMap((Panorama) mapCombo.getSelectedObject(), this);
        }
    }

    /*
     *  Fills the GUI reference properties using IDs
     *
     */
    private void bindComponents() throws IOException {
        /**(1) Viewer */
        viewer = (JViewerSCv1) skin.findComponent("JViewerSCv1", "Viewer");
        if (viewer == null)
            throw new IOException("Component Viewer doesn't exists");
        statusLabel = (JLabelSCv1) skin.findComponent("JLabelSCv1", "Status");
        // Status slots are cleared here before any other setStatus call, so later calls such as
        // setStatus(1, ...) find no null slot.
        showMessage("Initializing ... please wait");
        /**(2) Tour name */
        tourNameLabel = (JLabelSCv1) skin.findComponent("JLabelSCv1", "TourNameLabel");
        if (tourNameLabel != null)
            tourNameLabel.setText(tourName);
        /**(3) Help */
        helpButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Help");
        if (helpButton != null) {
            if (skin.helpUrl != null)
                helpButton.addActionListener(this);
            else
                helpButton.setState(JButtonSCv1.disabledState);
        }
        /**(4) Tour Information */
        infoButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Info");
        if (infoButton != null) {
            if (host.tourInfoFile != null)
                infoButton.addActionListener(this);
            else
                infoButton.setState(JButtonSCv1.disabledState);
        }
        /**(5) Play button */
        playButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Play");
        if (playButton != null)
            playButton.addActionListener(this);
        /**(6) Stop button */
        stopButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Stop");
        if (stopButton != null)
            stopButton.addActionListener(this);
        /**(7) Pause button */
        pauseButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Pause");
        if (pauseButton != null) {
            pauseButton.addActionListener(this);
            pauseButton.setState(JButtonSCv1.disabledState);
        }
        /**(8)Forward button */
        forwardButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Forward");
        if (forwardButton != null) {
            forwardButton.addActionListener(this);
            // Forward starts enabled unless there is only one item, and backward starts disabled
            // because the first item is selected.
            if (mediaItems.length == 1)
                forwardButton.setState(JButtonSCv1.disabledState);
        }
        /**(9)Previous button */
        backwardButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Backward");
        if (backwardButton != null) {
            backwardButton.addActionListener(this);
            backwardButton.setState(JButtonSCv1.disabledState);
        }
        /**(10) Maximize button */
        maximizeButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "MaximizeCanvas");
        if (maximizeButton != null) {
            maximizeButton.addActionListener(this);
            maximizeButton.setState(JButtonSCv1.normalState);
        }
        /**(11) Mute button */
        muteButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Mute");
        // Without a mixer the mute button is disabled and gets no listener; otherwise its state is
        // read back from the mixer, which the constructor seeded from host.mute.
        if (muteButton != null) {
            if (audioPlayer != null) {
                muteButton.addActionListener(this);
                if (audioPlayer.isMuted() == true)
                    muteButton.setState(JButtonSCv1.pressedState);
                else
                    muteButton.setState(JButtonSCv1.normalState);
            } else
                muteButton.setState(JButtonSCv1.disabledState);
        }
        /**(12) Loop button */
        loopButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Loop");
        if (loopButton != null) {
            loopButton.addActionListener(this);
            if (loop == true)
                loopButton.setState(JButtonSCv1.pressedState);
            else
                loopButton.setState(JButtonSCv1.normalState);
        }
        /**(13) ContinuousButton */
        continuousButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "ContinuousPlaying");
        if (continuousButton != null) {
            continuousButton.addActionListener(this);
            if (continuous == true)
                continuousButton.setState(JButtonSCv1.pressedState);
            else
                continuousButton.setState(JButtonSCv1.normalState);
        }
        /**(14) PanoramaButtons */
        zoomInButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "ZoomIn");
        // Panorama and map navigation buttons start disabled, and this class registers no listener
        // on them.
        if (zoomInButton != null)
            zoomInButton.setState(JButtonSCv1.disabledState);
        zoomOutButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "ZoomOut");
        if (zoomOutButton != null)
            zoomOutButton.setState(JButtonSCv1.disabledState);
        leftPanoramaButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "LeftPanorama");
        if (leftPanoramaButton != null)
            leftPanoramaButton.setState(JButtonSCv1.disabledState);
        rightPanoramaButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "RightPanorama");
        if (rightPanoramaButton != null)
            rightPanoramaButton.setState(JButtonSCv1.disabledState);
        stopPanoramaButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "StopPanorama");
        if (stopPanoramaButton != null)
            stopPanoramaButton.setState(JButtonSCv1.disabledState);
        upPanoramaButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "UpPanorama");
        if (upPanoramaButton != null)
            upPanoramaButton.setState(JButtonSCv1.disabledState);
        downPanoramaButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "DownPanorama");
        if (downPanoramaButton != null)
            downPanoramaButton.setState(JButtonSCv1.disabledState);
        hotSpotButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "HotSpotPanorama");
        if (hotSpotButton != null)
            hotSpotButton.setState(JButtonSCv1.disabledState);
        /**(15) MapButtons */
        zoomInMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "ZoomInMap");
        if (zoomInMapButton != null)
            zoomInMapButton.setState(JButtonSCv1.disabledState);
        zoomOutMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "ZoomOutMap");
        if (zoomOutMapButton != null)
            zoomOutMapButton.setState(JButtonSCv1.disabledState);
        leftMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "LeftMap");
        if (leftMapButton != null)
            leftMapButton.setState(JButtonSCv1.disabledState);
        rightMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "RightMap");
        if (rightMapButton != null)
            rightMapButton.setState(JButtonSCv1.disabledState);
        stopMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "StopMap");
        if (stopMapButton != null)
            stopMapButton.setState(JButtonSCv1.disabledState);
        upMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "UpMap");
        if (upMapButton != null)
            upMapButton.setState(JButtonSCv1.disabledState);
        downMapButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "DownMap");
        if (downMapButton != null)
            downMapButton.setState(JButtonSCv1.disabledState);
        /* ImageList */
        imageList = (JImageListSCv1) skin.findComponent("JImageListSCv1", "ImageList");
        if (imageList != null)
            imageList.setEnabled(false);
        /**(16) Text Panel */
        textPanel = (JTextPanelSCv1) skin.findComponent("JTextPanelSCv1", "TextPanel");
        slidingTextPanel = (JTextPanelSCv1) skin.findComponent("JTextPanelSCv1", "SlidingShowTextPanel");
        /* Current resource index */
        currentMedia = mediaItems[0];
        currentIndex = 0;
        /**(17) MediaCombo */
        mediaCombo = (JComboBoxSCv1) skin.findComponent("JComboBoxSCv1", "MediaCombo");
        if (mediaCombo != null) {
            mediaCombo.addItemListener(this);
            for (int i = 0; i < mediaItems.length; i++)
                mediaCombo.addEntry(mediaItems[i].description, mediaItems[i]);
        }
        /**(18) MapCombo */
        mapCombo = (JComboBoxSCv1) skin.findComponent("JComboBoxSCv1", "MapCombo");
        if (mapCombo != null && maps != null) {
            mapCombo.addItemListener(this);
            for (int i = 0; i < maps.length; i++)
                mapCombo.addEntry(maps[i].description, maps[i]);
        }
        /**(19) MediaList */
        mediaList = (JTextListSCv1) skin.findComponent("JTextListSCv1", "MediaList");
        if (mediaList != null) {
            mediaList.addItemListener(this);
            // The list is hidden while being filled; items of any kind other than video, slide
            // show or panorama are left out, so its indexes match mediaItems only when every item
            // is of those three kinds.
            mediaList.setVisible(false);
            for (int i = 0; i < mediaItems.length; i++) {
                if (mediaItems[i].kind == 8192)
                    mediaList.addItem("Video", mediaItems[i].description, mediaItems[i]);
                else if (mediaItems[i].kind == 20480)
                    mediaList.addItem("Sliding", mediaItems[i].description, mediaItems[i]);
                else if (mediaItems[i].kind == 4096)
                    mediaList.addItem("Panorama", mediaItems[i].description, mediaItems[i]);
            }
            mediaList.setVisible(true);
            currentMedia = (Resource) mediaList.getSelectedValue();
            currentIndex = mediaList.getSelectedIndex();
        }
        /**(20) Company info image */
        if (companyMedia != null) {
            setStatus(1, "Loading company info");
            companyLogo = (JImageSCv1) skin.findComponent("JImageSCv1", "CompanyLogo");
            // add the mouse listener
            if (companyLogo != null)
                companyLogo.addMouseListener(this);
            try {
                if (companyLogo != null) {
                    companyMedia.texture = new SmartPanoramaImage();
                    ResourceLocator locator = new ResourceLocator(host.getCodeBase(), resourcePath, companyMedia.name);
                    companyMedia.texture.load(false, companyLogo, locator.url);
                    companyLogo.setImage(companyMedia.texture.image);
                    // I change the cursor
                    if (companyMedia.label.equals("") != true)
                        companyLogo.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }
            } catch (Exception e) {
                setStatus(1, "Error loading company info");
                try {
                    Thread.sleep(2000);
                } catch (Exception e1) {
                }
            }
        }
        if (companyInfo != null) {
            setStatus(1, "Loading company info");
            companyTextPanel = (JTextPanelSCv1) skin.findComponent("JTextPanelSCv1", "CompanyTextPanel");
            if (companyTextPanel != null) {
                companyTextPanel.setText(companyInfo.entries, companyInfo.mode, companyInfo.width, companyInfo.displaySize);
                companyTextPanel.startScrolling();
            }
        }
        /** CompanyMail */
        if (mailAddress != null && mailAddress.equals("") != true) {
            mailButton = (JButtonSCv1) skin.findComponent("JButtonSCv1", "Mail");
            if (mailButton != null) {
                mailButton.addActionListener(this);
            }
        }
        /**(21) Map */
        if (maps != null) {
            mapViewer = (JMapSCv1) skin.findComponent("JMapSCv1", "Map");
            if (mapViewer != null) {
                // The map's popup menu is bound only when maps exist, and its autoSelect comes
                // from the host's showUniqueActionPopup setting.
                popupMenu = mapViewer.popupMenu;
                if (popupMenu != null) {
                    popupMenu.addItemListener(this);
                    popupMenu.autoSelect = showMapLabels;
                }
            }
        }
        showMessage("Ready");
    }

    /**
     * Reads the tour definition from the resource reader
     *
     * @see ResourceParser
     */
    public synchronized void readTourDescription() throws IOException {
        // The tour file is read strictly in this order: two words and the quoted tour name, the
        // media items, two words and the map count, two words and the tour sound flag, then a word
        // and a flag each for company text, company logo and settings. A flag of 1 means the
        // resource follows, and any other value means it is absent.
        resourceReader.readWord();
        resourceReader.readWord();
        tourName = resourceReader.readQuoted();
        readResources();
        // Maps
        resourceReader.readWord();
        resourceReader.readWord();
        int count = resourceReader.readInt();
        // The media array is published to SceneHeader before the map resources are parsed; keep
        // this order.
        SceneHeader.resourceTypes = mediaItems;
        if (count > 0) {
            maps = new Panorama[count];
            for (int i = 0; i < maps.length; i++) {
                maps[i] = (Panorama) Resource.readResource(resourceReader);
            }
        } else
            maps = null;
        // Any previous map player reference is dropped, so the first play loads a map again.
        panorama = null;
        // Tour sound
        resourceReader.readWord();
        resourceReader.readWord();
        if (resourceReader.readInt() == 1)
            tourSound = (SoundResource) Resource.readResource(resourceReader);
        else
            tourSound = null;
        /* CompanyInfo */
        resourceReader.readWord();
        if (resourceReader.readInt() == 1) {
            companyInfo = (SceneDataHeader) Resource.readResource(resourceReader);
        }
        /* CompanyMedia */
        resourceReader.readWord();
        if (resourceReader.readInt() == 1) {
            companyMedia = (Panorama) Resource.readResource(resourceReader);
        }
        // PanoramaSettings
        resourceReader.readWord();
        if (resourceReader.readInt() == 1) {
            companyInfoRef = (PanoramaSettings) Resource.readResource(resourceReader);
            // The settings resource's name is used as the mail address, and no settings means no
            // mail button.
            mailAddress = companyInfoRef.name;
        } else {
            mailAddress = null;
        }
    }

    /**
     * Creates a player for the tour of the given viewer
     *
     * @param host   ShowViewer instance from which the settings are taken
     */
    public TourPlayer(ShowViewer host) {
        // Builds the player in the stopped state with no current item; load must run before any
        // playback or GUI method, since mediaItems, viewer and skin components are only set there.
        maps = null;
        initialized = false;
        /* CompanyInfo */
        companyInfo = null;
        companyMedia = null;
        /* PanoramaSettings */
        companyInfoRef = null;
        state = 1; // stopped
        currentMedia = null;
        currentIndex = -1;
        targetPosition = null;
        // Slots start as null and become "" at the first showMessage in bindComponents.
        statusLines = new String[10];
        this.host = host;
        skin = host.skin;
        resourceFile = host.mediaFileUrl;
        resourcePath = host.mediaUrl;
        loop = host.loop;
        continuous = host.continuousPlaying;
        autoStart = host.highlightOnRollOver;
        showMapLabels = host.showUniqueActionPopup;
        syncGuard = new SyncGuard();
        try {
            audioPlayer = new AudioMixer();
            audioPlayer.setPaused(true);
            audioPlayer.setMuted(host.mute);
            // The mixer and this player are stored in static fields of LoaderThread, so loader
            // threads reach whichever player was constructed last. If the mixer cannot be created,
            // audioPlayer stays null, which disables mute and tour sound.
            LoaderThread.mixer = audioPlayer;
            LoaderThread.app = this;
        } catch (Exception e) {
            audioPlayer = null;
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Opens the page linked to the company logo.
     *
     * @param e mouse event on the company logo
     */
    public void mousePressed(MouseEvent e) {
        // Any failure, including a missing company media resource, is swallowed, so a click on the
        // logo then does nothing.
        try {
            new PanoramaWindowLauncher(host).setParameters("Example Tours",
                    new ResourceLocator(host.getCodeBase(), companyMedia.label).url.toString(), "", 800, 600, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the tour description and binds the skin components.
     */
    public synchronized void load() throws IOException {
        InputStream stream = null;
        try {
            // The file path is resolved against the host's code base, and the first word must be
            // "V20" or loading fails.
            stream = new ResourceLocator(host.getCodeBase(), resourceFile).openStream();
            resourceReader = new ResourceParser(host, resourcePath, stream);
            if (!resourceReader.readWord().equals("V20")) {
                throw new IOException("Error reading resources");
            }
            readTourDescription();
            bindComponents();
            // initialized is set only after parsing and binding both succeed. On an IOException
            // the stream is closed, initialized is set false, and the exception is rethrown to the
            // caller.
            initialized = true;
            stream.close();
        } catch (IOException e) {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception ex) {
            }
            initialized = false;
            throw e;
        }
    }

}
