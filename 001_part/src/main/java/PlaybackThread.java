/*
 * Base for the panorama player threads. Construction takes the resource's first multichoice and
 * toggle children and the controller's text panel; restart clears the stop flags and fills the
 * text panel from the region; stopPlayback sets the flags and wakes waiting threads. Every
 * instance reports to the one static controller.
 */
import java.io.IOException;

abstract class PlaybackThread extends Thread
{
  protected boolean stopped;
  protected boolean paused;
  protected JCanvasSCv1 canvas;
  protected Resource resource;
  protected JTextPanelSCv1 textPanel;
  public static MediaController controller;
  protected MultiChoiceItem region;
  protected ToggleItem imageResource;
  public PanoramaListener listener;

  public synchronized void stopPlayback() throws IOException
  {
    if (stopped)
      return;
    stopped=true;
    paused=true;
    // Clearing the pending hotspot means onPlaybackEnded falls back to advancing to the next resource.
    controller.pendingCoord=null;
    notifyAll();
  }

  public synchronized void restart() throws IOException
  {
    stopped=false;
    paused=false;
    if (region!=null && textPanel!=null)
      textPanel.setContent(region.labels,region.kind,
               region.rowCount,region.selected);
  }

  PlaybackThread(JCanvasSCv1 canvas, Resource resource)
  {
    super();
    setPriority(Thread.MAX_PRIORITY);
    this.resource = resource;
    this.canvas=canvas;
    this.listener = this.controller;
    this.textPanel = controller.textPanel;
    this.region = resource.getRegion();
    this.imageResource = resource.getImage();
    // The pending hotspot is consumed here, after startPlayer has already read it.
    controller.pendingCoord=null;
  }
}
