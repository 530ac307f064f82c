/**
 * Holds two projected vertices ordered so that first has the smaller screenY, with equal screenY
 * keeping end as first. It also holds the differences, second minus first, in screen position,
 * extents and heading, so deltaY is never negative.
 */
class PointPair
{
  public double deltaX;
  public double deltaY;
  public double deltaExtentZ;
  public double deltaExtentY;
  public double deltaHeading;
  public Vertex3D first;
  public Vertex3D second;

  PointPair(Vertex3D start, Vertex3D end)
  {
    // order the vertices from top to bottom on screen
    if (start.screenY < end.screenY) {
      this.first = start;
      this.second = end;
    } else {
      this.first = end;
      this.second = start;
    }
    this.deltaX = (this.second.screenX - this.first.screenX);
    this.deltaY = (this.second.screenY - this.first.screenY);
    this.deltaExtentZ = (this.second.extentZ - this.first.extentZ);
    this.deltaExtentY = (this.second.extentY - this.first.extentY);
    this.deltaHeading = (this.second.heading - this.first.heading);
  }
}
