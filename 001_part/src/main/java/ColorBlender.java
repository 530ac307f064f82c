class ColorBlender
{
  // Mixes rgb with the colour (r,g,b); percent is the share of rgb, the result is opaque
  static int blend(int rgb,int percent,int r,int g,int b)
  {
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
}
