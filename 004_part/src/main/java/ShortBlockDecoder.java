/**
 * Turns a byte array into count shorts. All bytes after the first go to
 * BitPlaneEncoder.encodeImage, which fills rows of four shorts, and the rows are then copied in
 * order into one result array. The row count is rounded up, so count 10 gives three rows, of which
 * only the first two values of the last row are kept.
 */
class ShortBlockDecoder {
   private BitPlaneEncoder decoder = new BitPlaneEncoder();

   // The first byte is the decoder offset; the rest holds the values in blocks of four.
   public short[] decode(byte[] data, int count) {
      int blockCount;
      if(count % 4 != 0) {
         blockCount = count / 4 + 1;
      } else {
         blockCount = count / 4;
      }

      byte[] payload = new byte[data.length - 1];
      System.arraycopy(data, 1, payload, 0, data.length - 1);
      byte offset = data[0];
      short[]  result = new short[count];
      short[][] blocks = new short[blockCount][4];
      this.decoder.setOffset(offset);
      this.decoder.encodeImage(payload, blocks, blockCount, 4, 0, 0);

      for(int i = 0; i < blockCount - 1; ++i) {
         System.arraycopy(blocks[i], 0, result, i * 4, 4);
      }

      if(count % 4 != 0) {
         for(int i = 0; i < count % 4; ++i) {
            result[(blockCount - 1) * 4 + i] = blocks[blockCount - 1][i];
         }
      } else {
         System.arraycopy(blocks[blockCount - 1], 0, result, (blockCount - 1) * 4, 4);
      }

      return result;
   }
}
