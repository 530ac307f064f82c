/**
 * Cross-fades two RGB pixel arrays into result, weighting second by percent and first by 100 minus
 * percent, with opaque alpha; second and result must be at least as long as first.
 */
class PixelBlender
{
  static void blend(int[] first, int[] second, int[] result, int percent)
  {
    int i = 100 - percent;
    for (int j = 0; j < first.length; j++) {
      int k = first[j];
      int m = (k & 0xFF0000) >> 16;
      int n = (k & 0xFF00) >> 8;
      int i1 = k & 0xFF;
      int i2 = second[j];
      int i3 = (i2 & 0xFF0000) >> 16;
      int i4 = (i2 & 0xFF00) >> 8;
      int i5 = i2 & 0xFF;
      int i6 = i * m + percent * i3;
      int i7 = i * n + percent * i4;
      int i8 = i * i1 + percent * i5;
      result[j] = (0xFF000000 | i6 / 100 << 16 | i7 / 100 << 8 | i8 / 100);
    }
  }
}
