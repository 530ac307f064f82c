/**
 * Bundles pixel ints, short indexes and a count, stored as passed.
 */
class ImageData {
   public int[] pixels;
   public short[] indexes;
   public int count;
   
   ImageData (int[] pixels, short[] indexes, int count) {
      this.pixels=pixels;
      this.indexes=indexes;
      this.count=count;
   }
}
