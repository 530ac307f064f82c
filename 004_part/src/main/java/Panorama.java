/*
 * Reads one image resource from the parser in a fixed order: the base fields, then each value or
 * group of values behind one discarded key word, so moving a field here means changing the stream
 * layout too. Hundredths become doubles, nonzero integers become flags, and the sub-layers come
 * last as a counted list. The kind is 4096 for every type, which is what PanoramaLoader tests
 * before casting and loading the texture under loadLock.
 */
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;

/**
 * Image resource of types 256-259: panorama, map, slide or logo. Every value is preceded by one
 * key word; zoom values and the hotspot offset are written in hundredths.
 */
class Panorama extends Resource {
   public Panorama(ResourceParser in, int type) throws IOException {
      super(in);
      kind = 4096;
      // title takes the description already read by the base constructor.
      title = description;
      in.readWord();
      imagePath = in.readQuoted();
      hasImagePath = !imagePath.equals("");
      in.readWord();
      caption = in.readQuoted();
      in.readWord();
      label = in.readQuoted();
      in.readWord();
      width = in.readInt();
      height = in.readInt();
      in.readWord();
      position = in.readPoint();
      in.readWord();
      // Dividing by 100.0 keeps the fraction: 250 becomes 2.5, where integer division would give
      // 2.
      minZoom = in.readInt() / 100.0;
      maxZoom = in.readInt() / 100.0;
      defaultZoom = in.readInt() / 100.0;
      in.readWord();
      fullFaces = in.readInt() != 0;
      in.readWord();
      boundedPan = in.readInt() != 0;
      in.readWord();
      // Six face flags follow a single key word, one integer each.
      for (int i = 0; i < faceEnabled.length; i++)
         faceEnabled[i] = in.readInt() != 0;
      in.readWord();
      autoPan = in.readInt() != 0;
      in.readWord();
      useDefaultView = in.readInt() != 0;
      in.readWord();
      groupIndex = in.readInt();
      in.readWord();
      timerEnabled = in.readInt() != 0;
      in.readWord();
      timerMode = in.readInt();
      in.readWord();
      timerCount = in.readInt();
      in.readWord();
      timerLoop = in.readInt() != 0;
      in.readWord();
      zoomPage = in.readInt() != 0;
      in.readWord();
      // hasOverlay and overlayIndex share one key word, as do the three values read after the next
      // one.
      hasOverlay = in.readInt() != 0;
      overlayIndex = in.readInt();
      in.readWord();
      tint = in.readColor();
      in.readWord();
      looping = in.readInt() != 0;
      durationMs = in.readInt();
      overlayDelay = in.readInt();
      in.readWord();
      reportHotspot = in.readInt() != 0;
      hotspotId = in.readInt();
      hotspotOffset = in.readInt() / 100.0;
      in.readWord();
      // The count sizes the array and each ImageElement reads its own fields, so a count that
      // disagrees with the data leaves the parser out of step.
      sublayers = new ImageElement[in.readInt()];
      for (int i = 0; i < sublayers.length; i++)
         sublayers[i] = new ImageElement(in);
      // Serializes image loading between the player, the background loader and the release.
      loadLock = new SyncGuard();
   }

   public String title, imagePath, caption, label;
   public boolean hasImagePath, fullFaces, boundedPan, autoPan, useDefaultView, timerEnabled, timerLoop, zoomPage;
   public boolean hasOverlay, looping, reportHotspot;
   public int width, height, groupIndex, timerMode, timerCount, overlayIndex, durationMs, overlayDelay, hotspotId;
   public double minZoom, maxZoom, defaultZoom, hotspotOffset;
   public boolean[] faceEnabled = new boolean[6];
   public Point position;
   public Color tint;
   public ImageElement[] sublayers;
   /**
    * None of these is set here; PanoramaLoader fills texture later, and a null texture means not
    * yet loaded or a failed load.
    */
   public SmartPanoramaImage texture, fallbackTexture, overlay;
   public Image overlayImage;
   SyncGuard loadLock;
}
