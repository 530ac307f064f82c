import java.io.IOException;

/**
 * Video entry, type 8192; the viewer drops it from the media list.
 */
class BranchObject extends SkinResource {
   public BranchObject(FileParser r) throws IOException {
      // Setting type after super(r) overrides any type the base constructor set.
      super(r);
      type = 8192;
   }
}
