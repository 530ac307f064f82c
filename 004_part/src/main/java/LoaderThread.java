/*
 * Base for loader threads that play a scene's sound and show its text. The constructor writes the
 * player and its audio player into static fields shared by every instance. The static sound
 * helpers therefore act on whichever mixer the most recently constructed loader installed, and
 * they do nothing while it is null. stopLoading, restart and setPaused are synchronized and change
 * the stopped, finished and paused flags together. stopLoading and setPaused call notifyAll so
 * that threads waiting on this object see the new state. Of the listener callbacks, only onStatus
 * does anything: it forwards messages to status slot 1 of the player.
 */
import java.io.IOException;

/**
 * Base loader thread sharing a single static audio mixer and app among all instances.
 */
abstract class LoaderThread extends Thread
  implements LoaderListener, StatusListener
{
  protected SoundResource sound;
  protected SceneDataHeader header;
  protected JTextPanelSCv1 infoPanel;
  protected JCanvasSCv1 canvas;
  protected boolean stopped;
  public Transform controller;
  protected boolean paused;
  protected boolean finished;
  public static AudioMixer mixer;
  public static TourPlayer app;
  protected Resource descriptor;

  public void onCancel(MuLawAudioStream stream)
  {
  }

  /**
   * A second call returns at once. Otherwise sounds are stopped, finished is set along with
   * stopped, and paused is cleared before notifyAll, so a thread waiting on this object is not
   * left paused.
   */
  public synchronized void stopLoading() throws IOException {
    if (this.stopped) {
      return;
    }
    stopSounds();
    this.stopped = true;
    this.finished = true;
    this.paused = false;
    app.targetPosition = null;
    notifyAll();
  }

  public static void stopSounds()
  {
    if (mixer == null) {
      return;
    }
    mixer.resetAll();
    // After the mixer is reset, channels 0 through 8 are removed.
    for (int i = 0; i < 9; i++)
      mixer.removeChannel(i);
  }

  public void onEnd(MuLawAudioStream stream)
  {
  }

  public void onStatus(StreamLoader loader, int code, String message)
  {
    app.setStatus(1, message);
  }

  public void onUpdate(MuLawAudioStream stream)
  {
  }

  public synchronized void setPaused(boolean paused)
  {
    this.paused = paused;
    if (!this.paused)
      notifyAll();
  }

  /**
   * A non-null sound replaces the channel with the sound file; null adds an empty channel.
   * Errors are swallowed.
   */
  public static void playSound(int channel, SoundResource sound, LoaderListener listener, StatusListener statusListener)
  {
    // Does nothing until a loader has been constructed and has installed the mixer.
    if (mixer == null) {
      return;
    }
    try
    {
      if (sound != null)
      {
        // Any channel already at this index is removed before the new sound is opened there. The
        // sound's URL is resolved from the applet code base, the resource path and the sound name.
        mixer.removeChannel(channel);

        ResourceLocator locator = new ResourceLocator(app.host.getCodeBase(), app.resourcePath, sound.name);

        mixer.openChannel(sound.looping, channel, locator.url, listener, statusListener);
      }
      else {
        mixer.addChannel(channel, null, listener, statusListener);
      }
    }
    catch (Exception e)
    {
    }
  }

  public synchronized void restart() throws IOException {
    this.stopped = false;
    this.finished = false;
    // Player state 2 makes a restarted loader start paused; any other state clears paused.
    if (app.state == 2)
      this.paused = true;
    else
      this.paused = false;
    // The info panel text is restored only when both the header and the panel exist.
    if ((this.header == null) || (this.infoPanel == null)) {
      return;
    }
    this.infoPanel.setText(this.header.entries, this.header.mode, this.header.width, this.header.displaySize);
  }

  public void onBegin(MuLawAudioStream stream)
  {
  }

  public static void stopSound(int channel)
  {
    if (mixer == null) {
      return;
    }
    mixer.resetChannel(channel);
    mixer.removeChannel(channel);
  }

  LoaderThread(TourPlayer player, JCanvasSCv1 canvas, Resource descriptor)
  {
    setPriority(Thread.MAX_PRIORITY);
    app = player;
    this.descriptor = descriptor;
    this.canvas = canvas;
    mixer = app.audioPlayer;
    this.controller = app;
    this.infoPanel = app.textPanel;

    this.header = descriptor.findTextHeader();
    this.sound = descriptor.findSound();
    app.targetPosition = null;
  }
}
