import java.io.IOException;

/**
 * Base of the media players: the controller, the canvas they draw on and the media's text block,
 * which goes to the controller's text panel.
 */
abstract class PlayerThread extends Thread
{
  protected MediaPlayerController controller;
  protected JCanvasSCv1 canvas;
  protected SceneDataHeader header;
  protected JTextPanelSCv1 textPanel;
  /**
   * The state flags are changed under this object's monitor, which is also the one waited on and
   * notified.
   */
  protected boolean stopped;
  protected boolean paused;
  protected boolean finished;
  protected boolean running;
  protected int frameRate;

  /**
   * Idempotent; running makes a panorama leave its scene, finished ends a slide show, and waiting
   * threads are woken to see it.
   */
  public synchronized void pause()
  {
    if (stopped)
      return;
    stopped = true;
    finished = true;
    running = true;
    paused = false;
    controller.activeItem = null;
    notifyAll();
  }

  /**
   * Only unpausing notifies waiters; pausing just sets the flag.
   */
  public synchronized void setPaused(boolean paused)
  {
    this.paused = paused;
    if (!paused)
      notifyAll();
  }

  public synchronized void startPlayback() throws IOException
  {
    // Resets the stop flags so the player can run; running is left as it is.
    stopped = false;
    finished = false;
    paused = false;
    if (header != null && textPanel != null)
      textPanel.setContent(header.entryNames, header.mode, header.columnCount, header.size);
  }

  PlayerThread(MediaPlayerController controller, JCanvasSCv1 canvas, SkinResource resource)
  {
    // Raised to the highest priority before the thread starts.
    setPriority(MAX_PRIORITY);
    this.controller = controller;
    this.canvas = canvas;
    this.textPanel = controller.textPanel;
    // header may be null; startPlayback then skips the text panel.
    this.header = resource.findTextHeader();
    controller.activeItem = null;
  }
}
