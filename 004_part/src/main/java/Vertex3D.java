/**
 * Holds a point's base coordinates, its rotated camera-space position and its projected screen
 * position. setValues and the constructor store the base triple and copy it into the camera
 * fields. rotateYaw rotates the base point with the pitch pair and then the yaw pair, while
 * rotatePitch uses the yaw pair first. Each writes camX, camZ and camY from the base values, so
 * repeated calls do not accumulate. projectToScreen divides by camY with the focal length, centres
 * the result in the viewport and flips screenY so that positive camZ goes up. It marks the point
 * visible only inside the viewport bounds.
 */
class Vertex3D
{
  private double rotCosA;
  private double rotSinA;
  private double rotSinB;
  public double camX;
  public double camZ;
  public double camY;
  public double screenX;
  public boolean visible;
  public double screenY;
  public double extentY;
  public double extentZ;
  public double heading;
  public double depth;
  public double scale;

  void rotateYaw(double yawCos, double yawSin, double pitchCos, double pitchSin)
  {
    double x = this.rotCosA;
    double z = pitchCos * this.rotSinA + pitchSin * this.rotSinB;
    double y = pitchCos * this.rotSinB - pitchSin * this.rotSinA;

    this.camX = (yawCos * x + yawSin * y);
    this.camZ = z;
    this.camY = (yawCos * y - yawSin * x);
  }

  Vertex3D(double x, double z, double y, double depth, double scale) {
    setValues(x, z, y, depth, scale);
  }

  public void copyFrom(Vertex3D other)
  {
    this.rotCosA = other.rotCosA;
    this.rotSinA = other.rotSinA;
    this.rotSinB = other.rotSinB;
    this.depth = other.depth;
    this.scale = other.scale;
    this.camX = other.camX;
    this.camZ = other.camZ;
    this.camY = other.camY;
  }

  void projectToScreen(int width, int height, double focal)
  {
    this.screenX = (this.camX * focal / this.camY + width * 0.5D);
    this.screenY = (-this.camZ * focal / this.camY + height * 0.5D);
    this.visible = ((this.screenX >= 0.0D) && (this.screenX < width) && (this.screenY >= 0.0D) && (this.screenY < height));
  }

  void rotatePitch(double yawCos, double yawSin, double pitchCos, double pitchSin)
  {
    double x = yawCos * this.rotCosA + yawSin * this.rotSinB;
    double z = this.rotSinA;
    double y = yawCos * this.rotSinB - yawSin * this.rotCosA;

    this.camX = x;
    this.camZ = (pitchCos * z + pitchSin * y);
    this.camY = (pitchCos * y - pitchSin * z);
  }

  public void setValues(double x, double z, double y, double depth, double scale)
  {
    this.rotCosA = x;
    this.rotSinA = z;
    this.rotSinB = y;
    this.depth = depth;
    this.scale = scale;
    this.camX = x;
    this.camZ = z;
    this.camY = y;
  }
}
