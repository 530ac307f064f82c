class PixelBlender
{
  static void blend(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int paramInt)
  {
    int i = 100 - paramInt;
    for (int j = 0; j < paramArrayOfInt1.length; j++) {
      int k = paramArrayOfInt1[j];
      int m = (k & 0xFF0000) >> 16;
      int n = (k & 0xFF00) >> 8;
      int i1 = k & 0xFF;
      int i2 = paramArrayOfInt2[j];
      int i3 = (i2 & 0xFF0000) >> 16;
      int i4 = (i2 & 0xFF00) >> 8;
      int i5 = i2 & 0xFF;
      int i6 = i * m + paramInt * i3;
      int i7 = i * n + paramInt * i4;
      int i8 = i * i1 + paramInt * i5;
      paramArrayOfInt3[j] = (0xFF000000 | i6 / 100 << 16 | i7 / 100 << 8 | i8 / 100);
    }
  }
}
