import java.io.IOException;

/**
 * Slide show, type 2049: cross-fade steps and switches, then the slides as full resources.
 */
class ContainerNode extends Resource {
   public ContainerNode(ResourceParser in) throws IOException {
      super(in);
      kind = 20480;
      in.readWord();
      depth = in.readInt();
      in.readWord();
      enabled = in.readInt() != 0;
      in.readWord();
      expanded = in.readInt() != 0;
      in.readWord();
      children2 = new Resource[in.readInt()];
      for (int i = 0; i < children2.length; i++)
         children2[i] = readResource(in);
   }

   public Resource[] children2;
   public int depth;
   public boolean enabled, expanded;
}
