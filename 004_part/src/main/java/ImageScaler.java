import java.awt.Color;
import java.awt.Point;
import java.util.Arrays;

class ImageScaler
{
  public double centerX;
  public double centerY;
  public double scale;
  public double maxScale;
  public double minScale;
  private double baseWidth;
  private double baseHeight;
  private double minScaleLimit;
  private double maxScaleLimit;
  private double scaledWidth;
  private double scaledHeight;
  private double originY;
  private double offsetX;
  private double offsetY;
  private boolean clampX;
  private boolean fitToHeight;
  private Color background;
  private ValueBlock[] levels;
  private int levelCount;
  private int[] fillBuffer;
  public SyncGuard cache;

  public void clear()
  {
    for (int i = 0; i < this.levelCount; i++) {
      this.levels[i].values = null;
      this.levels[i] = null;
    }
    this.levels = null;
    System.gc();
  }

  public double computeWidth(int paramInt1, int paramInt2, double paramDouble) {
    return this.baseWidth * paramInt1 / paramDouble;
  }

  public Point toScreenPoint(double paramDouble1, double paramDouble2, int paramInt1, int paramInt2)
  {
    Point localPoint = new Point((int)(paramInt1 * (0.5D - (this.centerX - paramDouble1) / this.scale) + 0.5D), (int)(paramInt2 * (0.5D - paramInt1 * (paramDouble2 - this.centerY) / (this.scale * paramInt2)) + 0.5D));
    if (!this.fitToHeight)
    {
      while (localPoint.x < 0) localPoint.x = (int)(localPoint.x + this.scaledWidth);
      while (localPoint.x >= this.scaledWidth) localPoint.x = (int)(localPoint.x - this.scaledWidth);
    }
    return localPoint;
  }

  ImageScaler(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, double paramDouble5, boolean paramBoolean1, boolean paramBoolean2, Color paramColor)
  {
    this.baseWidth = paramDouble1;
    this.baseHeight = paramDouble2;
    this.originY = paramDouble3;
    this.clampX = paramBoolean1;
    this.fitToHeight = paramBoolean2;
    this.background = paramColor;
    this.maxScaleLimit = paramDouble5;
    this.minScaleLimit = paramDouble4;
    int i = paramColor.getRGB();
    this.fillBuffer = new int[2048];
    for (int j = 0; j < 2048; j++) this.fillBuffer[j] = i;
    this.levelCount = 0;
    this.cache = new SyncGuard();
  }

  public int computeViewport(double paramDouble1, double paramDouble2, double paramDouble3, int paramInt1, int paramInt2, int[] paramArrayOfInt) {
    int i = this.levels[0].start;
    int j = this.levels[0].count;
    if (!this.fitToHeight)
    {
      if (i * paramInt2 > j * paramInt1) this.maxScale = (paramInt1 * this.baseWidth * j / (paramInt2 * i)); else this.maxScale = this.baseWidth;
      if (this.maxScaleLimit < this.maxScale) this.maxScale = this.maxScaleLimit;
    } else {
      if (i * paramInt2 > j * paramInt1) this.maxScale = this.baseWidth; else this.maxScale = (paramInt1 * this.baseWidth * j / (paramInt2 * i));
      if (this.maxScaleLimit < this.maxScale) this.maxScale = this.maxScaleLimit;
    }
    if (this.minScaleLimit > this.maxScale) this.minScale = this.maxScale; else this.minScale = this.minScaleLimit;
    while (paramDouble1 < -180.0D) paramDouble1 += 360.0D;
    while (paramDouble1 > 180.0D) paramDouble1 -= 360.0D;
    if (paramDouble3 < this.minScale) paramDouble3 = this.minScale; else if (paramDouble3 > this.maxScale) paramDouble3 = this.maxScale;
    this.scaledWidth = (this.baseWidth * paramInt1 / paramDouble3);
    this.scaledHeight = (this.scaledWidth * j / i);
    double d1 = (paramDouble1 + this.baseWidth * 0.5D) * this.scaledWidth / this.baseWidth;
    double d2 = (this.baseHeight * 0.5D - (paramDouble2 - this.originY)) * this.scaledHeight / this.baseHeight;
    this.offsetX = (d1 - paramInt1 * 0.5D);
    this.offsetY = (d2 - paramInt2 * 0.5D);
    int k = 0;
    if (this.clampX)
    {
      if (paramDouble3 < this.baseWidth) {
        if (this.offsetX < 0.0D)
        {
          k |= 4;
          this.offsetX = 0.0D;
        }
        if (this.offsetX + paramInt1 > this.scaledWidth)
        {
          k |= 8;
          this.offsetX = (this.scaledWidth - paramInt1);
        }
      } else {
        k |= 4;
        k |= 8;
        this.offsetX = ((this.scaledWidth - paramInt1) * 0.5D);
      }
    }
    if (paramDouble3 * paramInt2 / paramInt1 < this.baseHeight) {
      if (this.offsetY < 0.0D)
      {
        k |= 1;
        this.offsetY = 0.0D;
      }
      if (this.offsetY + paramInt2 > this.scaledHeight)
      {
        k |= 2;
        this.offsetY = (this.scaledHeight - paramInt2);
      }
    } else {
      k |= 1;
      k |= 2;
      this.offsetY = ((this.scaledHeight - paramInt2) * 0.5D);
    }
    if (k != 0)
    {
      this.centerX = ((this.offsetX + paramInt1 * 0.5D) * this.baseWidth / this.scaledWidth - this.baseWidth * 0.5D);
      this.centerY = (this.baseHeight * 0.5D - (this.offsetY + paramInt2 * 0.5D) * this.baseHeight / this.scaledHeight + this.originY);
    } else {
      this.centerX = paramDouble1;
      this.centerY = paramDouble2;
    }
    this.scale = paramDouble3;
    if (this.fillBuffer.length < paramInt1) {
      this.fillBuffer = new int[paramInt1];
      Arrays.fill(this.fillBuffer, this.background.getRGB());
    }
    for (int m = 0; m < paramInt2; m++) System.arraycopy(this.fillBuffer, 0, paramArrayOfInt, m * paramInt1, paramInt1);
    int m = 0;
    for (int n = 1; (n < this.levelCount) && (this.levels[n].start >= this.scaledWidth); n++) m = n;
    resample(this.levels[m].values, this.levels[m].start, this.levels[m].count, this.scaledWidth, this.scaledHeight, this.offsetX, this.offsetY, paramArrayOfInt, paramInt1, paramInt2);
    return k;
  }

  public void buildPyramid(int[] paramArrayOfInt, int paramInt1, int paramInt2)
  {
    clear();
    this.levelCount = 1;
    int i = paramInt1 / 2;
    int j = paramInt2 / 2;
    while ((i > 100) && (j > 100)) {
      i /= 2;
      j /= 2;
      this.levelCount += 1;
    }
    this.levels = new ValueBlock[this.levelCount];
    this.levels[0] = new ValueBlock(paramArrayOfInt, paramInt1, paramInt2);
    int k = paramInt1 * paramInt2;
    for (int m = 0; m < k; m++) paramArrayOfInt[m] = (0xFFFFFF & paramArrayOfInt[m]);
    for (int m = 1; m < this.levelCount; m++)
    {
      int i1 = this.levels[(m - 1)].start / 2;
      int i2 = this.levels[(m - 1)].count / 2;
      int[] arrayOfInt = new int[i1 * i2];
      resample(this.levels[(m - 1)].values, this.levels[(m - 1)].start, this.levels[(m - 1)].count, i1, i2, 0.0D, 0.0D, arrayOfInt, i1, i2);
      k = i1 * i2;
      for (int n = 0; n < k; n++) arrayOfInt[n] &= 16777215;
      this.levels[m] = new ValueBlock(arrayOfInt, i1, i2);
    }
  }

  private void resample(int[] paramArrayOfInt1, int paramInt1, int paramInt2, double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, int[] paramArrayOfInt2, int paramInt3, int paramInt4)
  {
    int i = paramInt1 - 1;
    int j = paramInt2 - 1;
    double d1 = i / paramDouble1;
    double d2 = j / paramDouble2;
    int[] arrayOfInt1 = new int[paramInt3];
    int[] arrayOfInt2 = new int[paramInt3];
    int[] arrayOfInt3 = new int[paramInt3];
    int[] arrayOfInt4 = new int[paramInt3];
    for (int k = 0; k < paramInt3; k++)
    {
      int m = 0;
      double d3 = (paramDouble3 + k) * d1;
      if (!this.clampX) {
        while (d3 < 0.0D) d3 += paramInt1;
        while (d3 >= paramInt1) d3 -= paramInt1;
      } else if ((d3 < 0.0D) || (d3 >= i)) {
        arrayOfInt3[k] = -1;
        arrayOfInt4[k] = -1;
        m = 1;
      }if (m == 0)
      {
        if (d3 < i)
        {
          arrayOfInt3[k] = ((int)d3);
          arrayOfInt4[k] = (arrayOfInt3[k] + 1);
        } else {
          arrayOfInt3[k] = i;
          arrayOfInt4[k] = 0;
        }
        arrayOfInt2[k] = ((int)((d3 - arrayOfInt3[k]) * 256.0D + 0.5D));
        arrayOfInt1[k] = (256 - arrayOfInt2[k]);
      }
    }
    int k = 0;
    for (int m = 0; m < paramInt4; m++) {
      double d4 = (paramDouble4 + m) * d2;
      if ((d4 < 0.0D) || (d4 >= j)) k += paramInt3;
      else {
        int n = (int)d4;
        int i1 = n + 1;
        int i2 = 256 - (int)((d4 - n) * 256.0D + 0.5D);
        for (int i3 = 0; i3 < paramInt3; i3++)
        {
          int i4 = arrayOfInt3[i3];
          int i5 = arrayOfInt4[i3];
          if (i4 >= 0) {
            int i6 = arrayOfInt1[i3];
            int i7 = arrayOfInt2[i3];
            int i8 = i6 * i2;
            int i9 = (i6 <<= 8) - i8;
            int i10 = i7 * i2;
            int i11 = (i7 <<= 8) - i10;
            int i12 = i4 + n * paramInt1;
            int i13 = paramArrayOfInt1[i12];
            int i14 = paramArrayOfInt1[(i12 + paramInt1)];
            i12 = i5 + n * paramInt1;
            int i15 = paramArrayOfInt1[i12];
            int i16 = paramArrayOfInt1[(i12 + paramInt1)];
            paramArrayOfInt2[k] = (0xFF000000 | (i13 >> 16) * i8 + (i14 >> 16) * i9 + (i15 >> 16) * i10 + (i16 >> 16) * i11 >> 16 << 16 | (i13 >> 8 & 0xFF) * i8 + (i14 >> 8 & 0xFF) * i9 + (i15 >> 8 & 0xFF) * i10 + (i16 >> 8 & 0xFF) * i11 >> 16 << 8 | (i13 & 0xFF) * i8 + (i14 & 0xFF) * i9 + (i15 & 0xFF) * i10 + (i16 & 0xFF) * i11 >> 16);
          }

          k++;
        }
      }
    }
  }
}
