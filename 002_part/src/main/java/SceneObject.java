/*
 * Builds one scene record from the skin stream: the shared resource fields, then the kind and
 * image size, then fields that depend on the kind. A panorama reads its timer, zoom limits, start
 * point and the hotspot layers, each of which reads itself from the same parser. A slide reads its
 * zoom-page flag and link text, and a link-only scene reads just the text. The other fields start
 * empty for the image loaders to fill later.
 */
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;

class SceneObject extends SkinResource {
   /**
    * The kind decides which fields follow: 3 panorama, 2 a slide with a zoom page flag and link,
    * 1 link only.
    */
   public SceneObject(FileParser r) throws IOException {
      super(r);
      type = 4096;
      r.readWord();
      kind = r.readInt();
      r.readWord();
      imageWidth = r.readInt();
      r.readWord();
      imageHeight = r.readInt();

      // Any kind other than 1, 2 or 3 reads nothing past the image size.
      if(kind == 3) {
         // The inherited duration is scaled by a thousand only for panoramas.
         duration *= 1000;
         // The timer block is optional. When the word read here is not its marker, defaults apply
         // and that word stands as the label before the flat flag.
         if(r.readWord().equals("EnableTimer")) {
            timerEnabled = r.readInt() != 0;
            r.readWord();
            timerLoop = r.readInt() != 0;
            r.readWord();
            timerMode = r.readInt();
            r.readWord();
            timerCount = r.readInt();
            r.readWord();
         }
         else {
            timerEnabled = false;
            timerLoop = false;
            timerMode = 0;
            timerCount = 1;
         }

         flat = r.readInt() != 0;
         r.readWord();
         bounded = r.readInt() != 0;
         r.readWord();
         // Zooms are stored in hundredths; a stored 150 becomes 1.5.
         minZoom = r.readInt()/100.0;
         r.readWord();
         maxZoom = r.readInt()/100.0;
         r.readWord();
         initialZoom = r.readInt()/100.0;
         r.readWord();
         startPoint = r.readPoint();
         r.readWord();
         hasHotspot = r.readInt() != 0;
         r.readWord();
         selectedIndex = r.readInt();
         r.readWord();
         autoRotate = r.readInt() != 0;
         r.readWord();
         hotspots = new SkinLayer[r.readInt()];
         for(int i = 0; i < hotspots.length; i++)
            hotspots[i] = new SkinLayer(r);
      }

      else if(kind == 2) {
         r.readWord();
         zoomPage = r.readInt() != 0;
         r.readWord();
         text = r.readString();
      }

      else if(kind == 1) {
         r.readWord();
         text = r.readString();
      }
      // Serializes image loading between the background loader and other users.
      slot = new SingleSlotLock();
   }

   /** The V10 panorama types 256-258 keep the same fields. */
   public SceneObject(FileParser r, int typeCode) throws IOException {
      // The type code is ignored, so these types parse exactly like the plain constructor.
      this(r);
   }

   public int imageWidth, imageHeight;
   private int kind;

   public int timerMode, timerCount;
   public boolean timerEnabled, timerLoop;
   public boolean flat, bounded, autoRotate;
   public double minZoom, maxZoom, initialZoom;
   public int selectedIndex;
   public boolean hasHotspot;
   public boolean zoomPage;
   public Point startPoint;
   public SkinLayer[] hotspots;
   public int[][] columns;
   public PanoramaImageLoader secondary, thumbnail;
   public String text;
   SingleSlotLock slot;
   public Image image;
}
