import java.io.IOException;

/**
 * Slide show, types 20480 and 2049: cross-fade steps and switches, then the slides as full
 * resources.
 */
class PlainObject extends SkinResource {
   public PlainObject(FileParser r) throws IOException {
      super(r);
      type = 20480;
      r.readWord();
      depth = r.readInt();
      r.readWord();
      enabled = r.readInt() != 0;
      r.readWord();
      expanded = r.readInt() != 0;
      r.readWord();
      children2 = new SkinResource[r.readInt()];
      for (int i = 0; i < children2.length; i++)
         children2[i] = readResource(r);
   }

   public SkinResource[] children2;
   public int depth;
   public boolean enabled, expanded;
}
