/*
 * Drives a panorama viewer by faking clicks on the owner's skin buttons and media combo box.
 * initButtons fills the owner's button fields from skin components looked up by name, or builds
 * defaults when a name is missing. Each action method then presses and releases, or just presses,
 * the matching field. The owner field names differ from the skin names, so each method's meaning
 * comes from the mapping in initButtons. The other methods therefore expect initButtons to have
 * run first.
 */
import java.awt.event.ItemEvent;
import java.io.IOException;

public class PanoramaController {
   /**
    * zoomInButton holds the "StopPanorama" component.
    */
   public void Stop() {
      owner.zoomInButton.mousePressed(null);
      owner.zoomInButton.mouseReleased(null);
   }

   PanoramaController(MediaController owner) {
      this.owner = owner;
   }

   /**
    * Pan numbers are 1-based. For example, 1 selects combo entry 0, and 0 or anything above the
    * resource count is ignored.
    */
   public void SelectPan(int panNumber) {
      if (panNumber <= 0 || panNumber > owner.resources.length)
         return;

      owner.resourceChooser.select(panNumber-1);
      // The synthetic ItemEvent makes the owner react as if the user had picked the entry.
      owner.itemStateChanged(new ItemEvent(owner.resourceChooser, 0, null, 0));
   }


   /**
    * Releases both zoom components ("ZoomOut" in menuButton, "ZoomIn" in prevButton) so no zoom
    * stays held.
    */
   public void ZoomStop() {
      owner.menuButton.mouseReleased(null);
      owner.prevButton.mouseReleased(null);
   }

   /**
    * nextButton holds the "HotSpotPanorama" component.
    */
   public void HotSpot() {
      owner.nextButton.mousePressed(null);
      owner.nextButton.mouseReleased(null);
   }

   /**
    * fullscreenButton holds the "RightPanorama" component.
    */
   public void GoRight() {
      owner.fullscreenButton.mousePressed(null);
      owner.fullscreenButton.mouseReleased(null);
   }

   /**
    * Uses the same 1-based range as SelectPan and returns an empty string when the number is
    * outside it.
    */
   public String GetPanName(int panNumber) {
      if(panNumber <= 0 || panNumber > owner.resources.length)
         return "";

      return owner.resources[panNumber-1].title;
   }

   /**
    * stopButton holds the "LeftPanorama" component.
    */
   public void GoLeft() {
      owner.stopButton.mousePressed(null);
      owner.stopButton.mouseReleased(null);
   }

   public void initButtons() throws IOException {
      resources = owner.skin;
      // Without a skin, no button fields are assigned here.
      if(resources == null)
         return;

      owner.helpButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "Help");
      if (owner.helpButton == null)
         owner.helpButton = new JButtonSCv1("Help", "PressAndRelease");
      owner.pauseButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "Mute");
      if (owner.pauseButton == null)
         owner.pauseButton = new JButtonSCv1("Mute", "NotPressAndRelease");
      owner.prevButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "ZoomIn");
      if (owner.prevButton == null)
         owner.prevButton = new JButtonSCv1("ZoomIn", "PressAndRelease");
      owner.menuButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "ZoomOut");
      if (owner.menuButton == null)
         owner.menuButton = new JButtonSCv1("ZoomOut", "PressAndRelease");
      owner.stopButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "LeftPanorama");
      if (owner.stopButton == null)
         owner.stopButton = new JButtonSCv1("LeftPanorama", "NotPressAndRelease");
      owner.fullscreenButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "RightPanorama");
      if (owner.fullscreenButton == null)
         owner.fullscreenButton = new JButtonSCv1("RightPanorama", "NotPressAndRelease");
      owner.zoomInButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "StopPanorama");
      if (owner.zoomInButton == null)
         owner.zoomInButton = new JButtonSCv1("StopPanorama", "NotPressAndRelease");
      owner.rewindButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "UpPanorama");
      if (owner.rewindButton == null)
         owner.rewindButton = new JButtonSCv1("UpPanorama", "NotPressAndRelease");
      owner.zoomOutButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "DownPanorama");
      if (owner.zoomOutButton == null)
         owner.zoomOutButton = new JButtonSCv1("DownPanorama", "NotPressAndRelease");
      owner.nextButton = (JButtonSCv1)resources.findComponent("JButtonSCv1", "HotSpotPanorama");
      if (owner.nextButton == null)
         owner.nextButton = new JButtonSCv1("HotSpotPanorama", "NotPressAndRelease");
      owner.resourceChooser = (JComboBoxSCv1)resources.findComponent("JComboBoxSCv1", "MediaCombo");
      if (owner.resourceChooser == null)
         owner.resourceChooser = new JComboBoxSCv1("MediaCombo");
   }

   /**
    * Stops any zoom first, then presses without releasing, so zooming out lasts until ZoomStop or
    * ZoomIn runs.
    */
   public void ZoomOut() {
      ZoomStop();
      owner.menuButton.mousePressed(null);
   }

   public void Mute() {
      owner.pauseButton.mousePressed(null);
      owner.pauseButton.mouseReleased(null);
   }

   /**
    * Same pattern as ZoomOut, using the "ZoomIn" component held in prevButton.
    */
   public void ZoomIn() {
      ZoomStop();
      owner.prevButton.mousePressed(null);
   }

   /**
    * zoomOutButton holds the "DownPanorama" component.
    */
   public void GoDown() {
      owner.zoomOutButton.mousePressed(null);
      owner.zoomOutButton.mouseReleased(null);
   }

   public int GetPanCount() {
      return owner.resources.length;
   }

   public void OpenHelp() {
      owner.helpButton.mousePressed(null);
      owner.helpButton.mouseReleased(null);
   }

   /**
    * rewindButton holds the "UpPanorama" component.
    */
   public void GoUp() {
      owner.rewindButton.mousePressed(null);
      owner.rewindButton.mouseReleased(null);
   }

   MediaController owner;
   Skin resources;
};
