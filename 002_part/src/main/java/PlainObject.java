import java.io.IOException;

/**
 * Slide show, types 20480 and 2049: cross-fade steps and switches, then the slides as full
 * resources.
 */
class PlainObject extends SkinResource {
   public PlainObject(FileParser r) throws IOException {
      super(r);
      // type is always set to 20480 here.
      type = 20480;
      r.readWord();
      fadeSteps = r.readInt();
      r.readWord();
      crossFade = r.readInt() != 0;
      r.readWord();
      showThumbnails = r.readInt() != 0;
      r.readWord();
      // Each slide is read in turn by readResource; a negative count throws
      // NegativeArraySizeException.
      slides = new SkinResource[r.readInt()];
      for (int i = 0; i < slides.length; i++)
         slides[i] = readResource(r);
   }

   public SkinResource[] slides;
   public int fadeSteps;
   public boolean crossFade, showThumbnails;
}
