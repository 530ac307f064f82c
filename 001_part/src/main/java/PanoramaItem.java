/*
 * Reads one panorama resource whose extra fields depend on an integer type. Type 3 carries view
 * settings: optional timer values, flat and bounded flags, zoom limits, origin, dragging, start
 * pan, interactivity and a counted list of hot spots. Type 2 reads a mute flag and a source
 * string, and type 1 a source string only. Other types stop after width and height. A lock is
 * created for every item so a loader thread and other users can take turns filling decoder and
 * image.
 */
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;

class PanoramaItem extends Resource {
   public PanoramaItem(ConfigReader cfg) throws IOException {
      super(cfg);
      resourceType = 4096;
      cfg.readWord();

      type = cfg.readInt();
      cfg.readWord();
      width = cfg.readInt();
      cfg.readWord();
      height = cfg.readInt();

      if(type == 3) {
         // Scales the inherited duration by 1000 for type 3 items only.
         duration *= 1000;
         // The timer block is optional. When the next word is not "EnableTimer", that word counts
         // as the key for flat, and the timer defaults to off, no loop, mode 0 and a count of 1.
         if(cfg.readWord().equals("EnableTimer")) {
            timerEnabled = cfg.readInt() != 0;
            cfg.readWord();
            timerLoop = cfg.readInt() != 0;
            cfg.readWord();
            timerMode = cfg.readInt();
            cfg.readWord();
            timerCount = cfg.readInt();
            cfg.readWord();
         }
         else {
            timerEnabled = false;
            timerLoop = false;
            timerMode = 0;
            timerCount = 1;
         }

         flat = cfg.readInt() != 0;
         cfg.readWord();
         bounded = cfg.readInt() != 0;
         cfg.readWord();
         // Hundredths, e.g. 150 becomes 1.5.
         minZoom = cfg.readInt()/100.0;
         cfg.readWord();
         maxZoom = cfg.readInt()/100.0;
         cfg.readWord();
         initialZoom = cfg.readInt()/100.0;
         cfg.readWord();
         origin = cfg.readPoint();
         cfg.readWord();
         dragEnabled = cfg.readInt() != 0;
         cfg.readWord();
         initialPan = cfg.readInt();
         cfg.readWord();
         interactive = cfg.readInt() != 0;
         cfg.readWord();
         // Each HotSpotRegion consumes its own keys and values, so the reader ends right after the
         // last one.
         hotSpots = new HotSpotRegion[cfg.readInt()];
         for(int i = 0; i < hotSpots.length; i++)
            hotSpots[i] = new HotSpotRegion(cfg);
      }

      else if(type == 2) {
         cfg.readWord();
         muted = cfg.readInt() != 0;
         cfg.readWord();
         source = cfg.readString();
      }

      else if(type == 1) {
         cfg.readWord();
         source = cfg.readString();
      }
      lock = new SingleSlotLock();
   }

   public int width, height;
   private int type;

   // panorama item

   public int timerMode, timerCount;
   public boolean timerEnabled, timerLoop;
   public boolean flat, bounded;
   public double minZoom, maxZoom, initialZoom;
   public int initialPan;
   public boolean interactive;
   public boolean muted;
   public boolean dragEnabled;
   public Point origin;
   public HotSpotRegion[] hotSpots;
   /**
    * Nothing in this class sets colorTable, decoder or image; they stay null until other code
    * fills them.
    */
   public int[][] colorTable;
   public SmartImageLoader decoder;
   public String source;
   SingleSlotLock lock;
   public Image image;
}
