/*
 * Builds a resource node from the config, skips one word, then reads an X and Y offset.
 */
import java.io.IOException;

class CoordinatePair extends ResourceNode {

   CoordinatePair(ConfigReader t) throws IOException {
      super(t);
      t.readWord();
      offsetX = t.readInt();
      offsetY = t.readInt();
   }
   public int offsetX;
   public int offsetY;
}
