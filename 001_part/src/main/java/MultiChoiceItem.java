/*
 * Reads a multiple-choice resource from the config: flags, a style, two candidate indices, a row
 * count and a counted list of label strings. The constructor then fixes kind and selected from
 * those values, after which callers only need the public fields.
 */
import java.io.IOException;

class MultiChoiceItem extends Resource {
   public MultiChoiceItem(ConfigReader cfg) throws IOException {
      super(cfg);
      // Marks this resource's type so other code can tell it apart from other Resource subclasses.
      resourceType = 16384;
      cfg.readWord();
      hasIndex = cfg.readInt() != 0;
      cfg.readWord();
      style = cfg.readInt();
      cfg.readWord();
      selectedIndex = cfg.readInt();
      cfg.readWord();
      fallbackIndex = cfg.readInt();
      cfg.readWord();
      rowCount = cfg.readInt();
      cfg.readWord();
      labels = new String[cfg.readInt()];
      for (int i = 0; i < labels.length; i++)
      labels[i] = cfg.readString();
      // If hasIndex is set, style 0 or 1 becomes kind 0 or 1 with selectedIndex. Anything else,
      // including an unset flag, gives kind 2 with fallbackIndex.
      if (hasIndex && style == 0) {
         kind = 0;
         selected = selectedIndex;
      }
      else if (hasIndex && style == 1) {
         kind = 1;
         selected = selectedIndex;
      }
      else {
         kind = 2;
         selected = fallbackIndex;
      }
   }

// multichoice item

   public int kind;
   public int selected;
   public int rowCount;
   public String[] labels;
   private boolean hasIndex;
   private int fallbackIndex, selectedIndex, style;
}
