/*
 * Forwards any AWT action event to prepare() on the PanoramaPlayer supplied at construction,
 * ignoring the event's contents.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder
  implements ActionListener
{
  private final PanoramaPlayer target;

  public void actionPerformed(ActionEvent e)
  {
    this.target.prepare();
  }

  ActionForwarder(PanoramaPlayer panoramaPlayer) {
    this.target = panoramaPlayer;
  }
}
