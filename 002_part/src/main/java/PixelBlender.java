class PixelBlender
{
  // Mixes rgb with the colour (r,g,b); percent is the share of rgb, the result is opaque
  static int blendPixel(int rgb,int percent,int r,int g,int b)
  {
    // The ends return the inputs exactly; in between each channel is floored, so 50 gives the
    // average rounded down.
    if (percent==100) { return rgb; }
    if (percent==0) { return 0xFF000000|r<<16|g<<8|b; }
    return 0xFF000000|
          ((percent*((rgb&0x00FF0000)>>16)+
            (100-percent)*r)/100)<<16|
          ((percent*((rgb&0x0000FF00)>>8)+
            (100-percent)*g)/100)<<8|
          ((percent*(rgb&0x000000FF)+
            (100-percent)*b)/100);
  }

  // Cross-fade: out gets percent of to and the rest of from
  static void blend(int[] from, int[] to, int[] out, int percent)
  {
    // percent 25 takes 75% of from and 25% of to; to and out must be at least as long as from.
    int rest = 100 - percent;
    for (int j = 0; j < from.length; j++) {
      int a = from[j];
      int b = to[j];
      out[j] = 0xFF000000
          | (rest * ((a & 0xFF0000) >> 16) + percent * ((b & 0xFF0000) >> 16)) / 100 << 16
          | (rest * ((a & 0xFF00) >> 8) + percent * ((b & 0xFF00) >> 8)) / 100 << 8
          | (rest * (a & 0xFF) + percent * (b & 0xFF)) / 100;
    }
  }
}
