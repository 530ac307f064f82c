/*
 * Pans and zooms a large RGB image into a view-sized pixel buffer. buildPyramid must run first: it
 * keeps the source as level 0 and adds successively halved copies. computeViewport then clamps the
 * requested centre and scale and fills the buffer with the background colour. It picks a pyramid
 * level and bilinearly resamples it into place. The centre and scale actually shown are left in
 * public fields, which toScreenPoint uses to map image coordinates back to pixels.
 */
import java.awt.Color;
import java.awt.Point;
import java.util.Arrays;

class ImageScaler
{
  /**
   * Centre and scale shown after the last computeViewport; they differ from the request when
   * clamping applies.
   */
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
  /**
   * True stops the image at its left and right edges; false lets it wrap around horizontally in
   * resample.
   */
  private boolean clampX;
  /**
   * When true, maxScale is the larger of the two fill scales so the whole image can fit, and
   * toScreenPoint does no horizontal wrapping.
   */
  private boolean fitToHeight;
  private Color background;
  /**
   * Pyramid levels from largest to smallest; each ValueBlock's start and count serve as width and
   * height.
   */
  private ValueBlock[] levels;
  private int levelCount;
  /**
   * One row of background pixels, copied into every output row; it grows when the view is wider.
   */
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

  /**
   * Pixel width of the whole image at viewScale, the same as scaledWidth in computeViewport:
   * baseWidth 360, viewWidth 400 and viewScale 90 give 1600. viewHeight is unused.
   */
  public double computeWidth(int viewWidth, int viewHeight, double viewScale) {
    return this.baseWidth * viewWidth / viewScale;
  }

  /**
   * Inverts the centring in computeViewport. centerX,centerY lands on the middle pixel, one unit
   * moves viewWidth/scale pixels on both axes, and y grows upward. Adding 0.5 before truncation
   * rounds.
   */
  public Point toScreenPoint(double x, double y, int viewWidth, int viewHeight)
  {
    Point point = new Point((int)(viewWidth * (0.5D - (this.centerX - x) / this.scale) + 0.5D), (int)(viewHeight * (0.5D - viewWidth * (y - this.centerY) / (this.scale * viewHeight)) + 0.5D));
    // x is folded into 0..scaledWidth so points across the wrap seam still land on screen;
    // scaledWidth is from the last computeViewport.
    if (!this.fitToHeight)
    {
      while (point.x < 0) point.x = (int)(point.x + this.scaledWidth);
      while (point.x >= this.scaledWidth) point.x = (int)(point.x - this.scaledWidth);
    }
    return point;
  }

  ImageScaler(double baseWidth, double baseHeight, double originY, double minScaleLimit, double maxScaleLimit, boolean clampX, boolean fitToHeight, Color background)
  {
    this.baseWidth = baseWidth;
    this.baseHeight = baseHeight;
    this.originY = originY;
    this.clampX = clampX;
    this.fitToHeight = fitToHeight;
    this.background = background;
    this.maxScaleLimit = maxScaleLimit;
    this.minScaleLimit = minScaleLimit;
    int i = background.getRGB();
    this.fillBuffer = new int[2048];
    for (int j = 0; j < 2048; j++) this.fillBuffer[j] = i;
    this.levelCount = 0;
    this.cache = new SyncGuard();
  }

  /**
   * Returns edge flags 1 top, 2 bottom, 4 left, 8 right. A flag is set when the view is pushed
   * back inside that edge, and both flags of an axis are set when that axis is centred. Left and
   * right are only checked with clampX. pixels needs at least viewWidth*viewHeight entries.
   */
  public int computeViewport(double x, double y, double viewScale, int viewWidth, int viewHeight, int[] pixels) {
    int i = this.levels[0].start;
    int j = this.levels[0].count;
    if (!this.fitToHeight)
    {
      // maxScale is the zoom-out limit: either the scale where scaled height equals viewHeight or
      // baseWidth, where scaled width equals viewWidth. Without fitToHeight the smaller is chosen
      // so the image covers the view. Example: level 0 3600x1800, view 400x300, baseWidth 360
      // gives 400*360*1800/(300*3600) = 240.
      if (i * viewHeight > j * viewWidth) this.maxScale = (viewWidth * this.baseWidth * j / (viewHeight * i)); else this.maxScale = this.baseWidth;
      if (this.maxScaleLimit < this.maxScale) this.maxScale = this.maxScaleLimit;
    } else {
      if (i * viewHeight > j * viewWidth) this.maxScale = this.baseWidth; else this.maxScale = (viewWidth * this.baseWidth * j / (viewHeight * i));
      if (this.maxScaleLimit < this.maxScale) this.maxScale = this.maxScaleLimit;
    }
    // minScale drops to maxScale when the limit would exceed it, so the clamp below always has
    // minScale <= maxScale.
    if (this.minScaleLimit > this.maxScale) this.minScale = this.maxScale; else this.minScale = this.minScaleLimit;
    while (x < -180.0D) x += 360.0D;
    while (x > 180.0D) x -= 360.0D;
    if (viewScale < this.minScale) viewScale = this.minScale; else if (viewScale > this.maxScale) viewScale = this.maxScale;
    // Continuing the example with baseHeight 180, originY 0 and viewScale 90: scaledWidth 1600 and
    // scaledHeight 800. Centre (0,0) maps to pixel (800,400), giving offsets (600,250) with no
    // flags set.
    this.scaledWidth = (this.baseWidth * viewWidth / viewScale);
    this.scaledHeight = (this.scaledWidth * j / i);
    // d1 and d2 are the requested centre in scaled-image pixels: x counts from the horizontal
    // middle, and y counts upward from originY at the vertical middle.
    double d1 = (x + this.baseWidth * 0.5D) * this.scaledWidth / this.baseWidth;
    double d2 = (this.baseHeight * 0.5D - (y - this.originY)) * this.scaledHeight / this.baseHeight;
    this.offsetX = (d1 - viewWidth * 0.5D);
    this.offsetY = (d2 - viewHeight * 0.5D);
    int k = 0;
    if (this.clampX)
    {
      if (viewScale < this.baseWidth) {
        if (this.offsetX < 0.0D)
        {
          k |= 4;
          this.offsetX = 0.0D;
        }
        if (this.offsetX + viewWidth > this.scaledWidth)
        {
          k |= 8;
          this.offsetX = (this.scaledWidth - viewWidth);
        }
      } else {
        k |= 4;
        k |= 8;
        this.offsetX = ((this.scaledWidth - viewWidth) * 0.5D);
      }
    }
    // The left side is the vertical extent the view shows in base units; once it reaches
    // baseHeight the image is centred vertically instead.
    if (viewScale * viewHeight / viewWidth < this.baseHeight) {
      if (this.offsetY < 0.0D)
      {
        k |= 1;
        this.offsetY = 0.0D;
      }
      if (this.offsetY + viewHeight > this.scaledHeight)
      {
        k |= 2;
        this.offsetY = (this.scaledHeight - viewHeight);
      }
    } else {
      k |= 1;
      k |= 2;
      this.offsetY = ((this.scaledHeight - viewHeight) * 0.5D);
    }
    if (k != 0)
    {
      // After any clamp the centre is recomputed by inverting d1 and d2 on the adjusted offsets,
      // so it reports what is actually shown.
      this.centerX = ((this.offsetX + viewWidth * 0.5D) * this.baseWidth / this.scaledWidth - this.baseWidth * 0.5D);
      this.centerY = (this.baseHeight * 0.5D - (this.offsetY + viewHeight * 0.5D) * this.baseHeight / this.scaledHeight + this.originY);
    } else {
      this.centerX = x;
      this.centerY = y;
    }
    this.scale = viewScale;
    if (this.fillBuffer.length < viewWidth) {
      this.fillBuffer = new int[viewWidth];
      Arrays.fill(this.fillBuffer, this.background.getRGB());
    }
    for (int m = 0; m < viewHeight; m++) System.arraycopy(this.fillBuffer, 0, pixels, m * viewWidth, viewWidth);
    int m = 0;
    // Chooses the smallest level whose width still reaches scaledWidth, stopping at the first
    // narrower one; level 0 is used if level 1 is already too narrow.
    for (int n = 1; (n < this.levelCount) && (this.levels[n].start >= this.scaledWidth); n++) m = n;
    resample(this.levels[m].values, this.levels[m].start, this.levels[m].count, this.scaledWidth, this.scaledHeight, this.offsetX, this.offsetY, pixels, viewWidth, viewHeight);
    return k;
  }

  /**
   * Level count example: 1600x800 starts at 800x400, halves to 400x200, then 200x100 ends the loop
   * because 100 is not above 100. That gives three levels: 1600x800, 800x400 and 400x200.
   */
  public void buildPyramid(int[] pixels, int width, int height)
  {
    clear();
    this.levelCount = 1;
    int i = width / 2;
    int j = height / 2;
    while ((i > 100) && (j > 100)) {
      i /= 2;
      j /= 2;
      this.levelCount += 1;
    }
    this.levels = new ValueBlock[this.levelCount];
    this.levels[0] = new ValueBlock(pixels, width, height);
    int k = width * height;
    // Clears the alpha byte in the caller's array in place, because resample extracts red with an
    // arithmetic >>16 that needs the top byte zero.
    for (int m = 0; m < k; m++) pixels[m] = (0xFFFFFF & pixels[m]);
    for (int m = 1; m < this.levelCount; m++)
    {
      int i1 = this.levels[(m - 1)].start / 2;
      int i2 = this.levels[(m - 1)].count / 2;
      int[] values = new int[i1 * i2];
      resample(this.levels[(m - 1)].values, this.levels[(m - 1)].start, this.levels[(m - 1)].count, i1, i2, 0.0D, 0.0D, values, i1, i2);
      k = i1 * i2;
      // resample writes alpha 0xFF, so each new level is masked again before it serves as the next
      // source.
      for (int n = 0; n < k; n++) values[n] &= 16777215;
      this.levels[m] = new ValueBlock(values, i1, i2);
    }
  }

  /**
   * Bilinear resampling with 8-bit fixed-point weights. Source positions step by
   * (sourceWidth-1)/scaledWidth per target pixel from startX and startY. Column indexes and
   * weights are computed once and reused for every row. Target pixels whose source falls outside
   * the image are left untouched, so the background shows through.
   */
  private void resample(int[] source, int sourceWidth, int sourceHeight, double scaledWidth, double scaledHeight, double startX, double startY, int[] target, int targetWidth, int targetHeight)
  {
    int i = sourceWidth - 1;
    int j = sourceHeight - 1;
    double d1 = i / scaledWidth;
    double d2 = j / scaledHeight;
    int[] leftWeight = new int[targetWidth];
    int[] rightWeight = new int[targetWidth];
    int[] leftColumn = new int[targetWidth];
    int[] rightColumn = new int[targetWidth];
    for (int k = 0; k < targetWidth; k++)
    {
      int m = 0;
      double d3 = (startX + k) * d1;
      // Without clampX positions wrap around the source width; with it, positions outside
      // 0..sourceWidth-1 are marked -1 and skipped.
      if (!this.clampX) {
        while (d3 < 0.0D) d3 += sourceWidth;
        while (d3 >= sourceWidth) d3 -= sourceWidth;
      } else if ((d3 < 0.0D) || (d3 >= i)) {
        leftColumn[k] = -1;
        rightColumn[k] = -1;
        m = 1;
      }if (m == 0)
      {
        if (d3 < i)
        {
          leftColumn[k] = ((int)d3);
          rightColumn[k] = (leftColumn[k] + 1);
        } else {
          // Reached only when wrapping: a position inside the last column blends with column 0
          // across the seam.
          leftColumn[k] = i;
          rightColumn[k] = 0;
        }
        // Example: d3 = 2.25 gives columns 2 and 3 with weights 192 and 64.
        rightWeight[k] = ((int)((d3 - leftColumn[k]) * 256.0D + 0.5D));
        leftWeight[k] = (256 - rightWeight[k]);
      }
    }
    int k = 0;
    for (int m = 0; m < targetHeight; m++) {
      double d4 = (startY + m) * d2;
      // Rows outside the source skip a whole target row while keeping the running index k in step.
      if ((d4 < 0.0D) || (d4 >= j)) k += targetWidth;
      else {
        int n = (int)d4;
        int i1 = n + 1;
        int i2 = 256 - (int)((d4 - n) * 256.0D + 0.5D);
        for (int i3 = 0; i3 < targetWidth; i3++)
        {
          int i4 = leftColumn[i3];
          int i5 = rightColumn[i3];
          if (i4 >= 0) {
            int i6 = leftWeight[i3];
            int i7 = rightWeight[i3];
            // i2 is the upper-row weight. i8..i11 are the upper-left, lower-left, upper-right and
            // lower-right weights, summing to 65536 so >>16 returns each channel to 0..255.
            int i8 = i6 * i2;
            int i9 = (i6 <<= 8) - i8;
            int i10 = i7 * i2;
            int i11 = (i7 <<= 8) - i10;
            int i12 = i4 + n * sourceWidth;
            int i13 = source[i12];
            int i14 = source[(i12 + sourceWidth)];
            i12 = i5 + n * sourceWidth;
            int i15 = source[i12];
            int i16 = source[(i12 + sourceWidth)];
            // Each channel's weighted sum is shifted down 16 bits and back into position, with
            // alpha forced to 0xFF.
            target[k] = (0xFF000000 | (i13 >> 16) * i8 + (i14 >> 16) * i9 + (i15 >> 16) * i10 + (i16 >> 16) * i11 >> 16 << 16 | (i13 >> 8 & 0xFF) * i8 + (i14 >> 8 & 0xFF) * i9 + (i15 >> 8 & 0xFF) * i10 + (i16 >> 8 & 0xFF) * i11 >> 16 << 8 | (i13 & 0xFF) * i8 + (i14 & 0xFF) * i9 + (i15 & 0xFF) * i10 + (i16 & 0xFF) * i11 >> 16);
          }

          k++;
        }
      }
    }
  }
}
