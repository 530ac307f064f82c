/*
 * Resource built from the parser and then given kind code 8192.
 */
import java.io.IOException;

class LargeBufferSource extends Resource {
   public LargeBufferSource(ResourceParser parser) throws IOException {
      super(parser);
      this.kind = 8192;
   }
}
