/**
 * One level of an image pyramid: the pixels with their width (start) and height (count).
 */
class ValueBlock {
  int[] values;
  int start;
  int count;

  /**
   * The array is kept as given, without a copy.
   */
  ValueBlock(int[] values, int width, int height) {
    this.values = values;
    this.start = width;
    this.count = height;
  }
}
