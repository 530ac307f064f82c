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

      if(kind == 3) {
         extra *= 1000;
         // The timer block is optional; when it is absent the defaults are one count and no delay.
         if(r.readWord().equals("EnableTimer")) {
            looped = r.readInt() != 0;
            r.readWord();
            timerEnabled = r.readInt() != 0;
            r.readWord();
            repeatCount = r.readInt();
            r.readWord();
            frame = r.readInt();
            r.readWord();
         }
         else {
            looped = false;
            timerEnabled = false;
            repeatCount = 0;
            frame = 1;
         }

         animated = r.readInt() != 0;
         r.readWord();
         wrap = r.readInt() != 0;
         r.readWord();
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
      this(r);
   }

   public int imageWidth, imageHeight;
   private int kind;

   public int repeatCount, frame;
   public boolean looped, timerEnabled;
   public boolean animated, wrap, autoRotate;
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
