/*
 * Reads an on/off resource from the config, where only an exact value of 1 means enabled; the path
 * constructor leaves it disabled.
 */
import java.io.IOException;

class ToggleItem extends Resource {
   public boolean enabled = false;

   public ToggleItem(ConfigReader cfg) throws IOException {
      super(cfg);
      resourceType = 12288;
      cfg.readWord();
      if (cfg.readInt() == 1) {
         enabled = true;
      } else {
         enabled = false;
      }
   }  
   public ToggleItem(String path) throws IOException {
      super(path);
      resourceType = 12288;
   }
}
