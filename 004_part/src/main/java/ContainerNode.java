import java.io.IOException;

/**
 * Slide show, type 2049: cross-fade steps and switches, then the slides as full resources.
 */
class ContainerNode extends Resource {
   public ContainerNode(ResourceParser in) throws IOException {
      super(in);
      kind = 20480;
      // The word before each value is read and not checked; only the values are kept.
      in.readWord();
      fadeSteps = in.readInt();
      in.readWord();
      crossFade = in.readInt() != 0;
      in.readWord();
      showThumbnails = in.readInt() != 0;
      in.readWord();
      // A count of zero gives an empty slide array, and the slides are read in file order.
      slides = new Resource[in.readInt()];
      for (int i = 0; i < slides.length; i++)
         slides[i] = readResource(in);
   }

   public Resource[] slides;
   public int fadeSteps;
   public boolean crossFade, showThumbnails;
}
