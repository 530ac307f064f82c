/*
 * Shows a panoramic view built from up to six cube faces and draws them into a caller-supplied
 * pixel array. updateView converts the requested angles to radians. It then lets clampPitch and
 * clampToFrustum pull them back inside the limits fixed in the constructor, and keeps the accepted
 * angles in the yawRad, pitchRad and rollRad fields. The faces are rotated by the opposite of
 * those angles, transformed for the focal distance derived from pitchRad, and drawn in slot order.
 * setFace must fill slots before anything is drawn, projectPoint reads the angles left by the last
 * updateView, and dispose ends use of the object.
 */
import java.awt.Color;
import java.awt.Point;

class CubeMapView {
  /**
   * Angles accepted by the last updateView, converted back to degrees after clamping, so they can
   * differ from the requested ones.
   */
  public double pitchDeg;
  public double rollDeg;
  public double yawDeg;
  /**
   * One slot per cube face, indexed 0 to 5 as in setFace; null slots are skipped in every loop.
   */
  private PyramidRenderer[] faces;
  private double centerAngle;
  private double fovX;
  private double fovY;
  /**
   * Yaw limits in radians are symmetric: the right edge is bounded by halfFovXRad and the left
   * edge by its negative.
   */
  private double halfFovXRad;
  private double leftYawLimit;
  /**
   * Pitch limits in radians, centerAngle plus or minus half of fovY; clampPitch keeps the top and
   * bottom view edges inside them.
   */
  private double lowerPitchLimit;
  private double upperPitchLimit;
  /**
   * When false, clampToFrustum accepts any yaw, and clampPitch may open the limits up to the
   * poles.
   */
  private boolean clamped;
  /**
   * Accepted view angles in radians, set during updateView and read back by projectPoint.
   */
  private double yawRad;
  private double pitchRad;
  private double rollRad;
  private int lastWidth=0;
  private int lastHeight=0;

  /**
   * faces is null afterwards, so updateView and setFace must not be called after this.
   */
  public void dispose() {
	  for (int i=0; i<6; i++) {
		  if(faces[i]!=null)
			  faces[i].release();
	  }
	  faces=null;  
  }
  
  private void transformFaces(int panelWidth,int panelHeight, double distance) {
    int i;
    for (i = 0; i < 6; i++) {
      if (faces[i] != null) {
        faces[i].stepAll(panelWidth,panelHeight,distance);
        faces[i].selectLevel(distance);
      }
    }
  }

  /**
   * Keeps the horizontal view inside the yaw limits. It rotates the four screen corners, at depth
   * distance, by the requested yaw and roll and measures each corner's yaw with atan2. It sets
   * yawRad and pitchRad and returns 0 when nothing changed, 4 when the right edge was pulled back,
   * 8 for the left edge, and 12 when the view is wider than the allowed span; in that case
   * pitchRad shrinks by the excess and yaw becomes 0.
   */
  private int clampToFrustum(double lastYawRad,
      double lastPitchRad,int panelWidth,int panelHeight, double yaw_cos, double yaw_sin, double roll_cos,double roll_sin,
      double distance) {
    double ulX;
    double ulY;
    double urX;
    double urY;
    double llX;
    double llY;
    double lrX;
    double lrY;
    double lCorner0Yaw;
    double lCorner1Yaw;
    double rCorner2Yaw;
    double rCorner3Yaw;
    double lYawClamp;
    double rYawClamp;
    int returnCode;

    returnCode = 0;
    // Unclamped views pass through unchanged.
    if (clamped == false) {
    	pitchRad=lastPitchRad;
    	yawRad=lastYawRad;
        return (0);
    }
    Vertex3D ul = new Vertex3D(-(double) panelWidth * 0.5,
        (double) panelHeight * 0.5, distance,0,0);
    Vertex3D ur = new Vertex3D((double) panelWidth * 0.5,
        (double) panelHeight * 0.5, distance,0,0);
    Vertex3D ll = new Vertex3D(-(double) panelWidth * 0.5,
        -(double) panelHeight * 0.5, distance,0,0);
    Vertex3D lr = new Vertex3D((double) panelWidth * 0.5,
        -(double) panelHeight * 0.5, distance,0,0);
    ul.rotateYaw(yaw_cos, yaw_sin, roll_cos,roll_sin);
    ur.rotateYaw(yaw_cos, yaw_sin, roll_cos,roll_sin);
    ll.rotateYaw(yaw_cos, yaw_sin, roll_cos,roll_sin);
    lr.rotateYaw(yaw_cos, yaw_sin, roll_cos,roll_sin);
    lYawClamp = 0.0;
    rYawClamp = 0.0;
    lCorner0Yaw = Math.atan2(ul.camX, ul.camY);
    // Corner angles are unwrapped relative to the requested yaw: a left corner must not lie above
    // it, so one that atan2 wrapped past pi is moved down by 2 pi; right corners are moved up the
    // same way.
    if (lCorner0Yaw > lastYawRad) {
      lCorner0Yaw = lCorner0Yaw - 2.0 * Math.PI;
    }
    // Each clamp is the overshoot past its limit and is positive only when the limit is crossed;
    // on each side the larger corner value wins. With fovX 180 the limits are plus and minus
    // 1.571, so a right corner at 1.7 gives 0.129 and a left corner at -1.4 gives -0.171.
    lYawClamp = leftYawLimit - lCorner0Yaw;
    lCorner1Yaw = Math.atan2(ll.camX, ll.camY);
    if (lCorner1Yaw > lastYawRad) {
      lCorner1Yaw = lCorner1Yaw - 2.0 * Math.PI;
    }
    lCorner1Yaw = leftYawLimit - lCorner1Yaw;
    if (lCorner1Yaw > lYawClamp) {
      lYawClamp = lCorner1Yaw;
    }
    rCorner2Yaw = Math.atan2(ur.camX, ur.camY);
    if (rCorner2Yaw < lastYawRad) {
      rCorner2Yaw = rCorner2Yaw + 2.0 * Math.PI;
    }
    rYawClamp = rCorner2Yaw - halfFovXRad;
    rCorner3Yaw = Math.atan2(lr.camX, lr.camY);
    if (rCorner3Yaw < lastYawRad) {
      rCorner3Yaw = rCorner3Yaw + 2.0 * Math.PI;
    }
    rCorner3Yaw = rCorner3Yaw - halfFovXRad;
    if (rCorner3Yaw > rYawClamp) {
      rYawClamp = rCorner3Yaw;
    }
    // The sum is the width beyond the allowed span; in the example above it is -0.042, so only the
    // right branch applies and yaw drops by 0.129.
    if (lYawClamp + rYawClamp > 0.0) {
      pitchRad = lastPitchRad - (lYawClamp + rYawClamp);
      yawRad = 0.0;
      returnCode = 12;
    }
    else if (rYawClamp > 0.0) {
      yawRad = lastYawRad - rYawClamp;
      pitchRad=lastPitchRad;
      returnCode = 4;
    }
    else if (lYawClamp > 0.0) {
      yawRad = lastYawRad + lYawClamp;
      pitchRad=lastPitchRad;
      returnCode = 8;
    } 
    else {
      yawRad = lastYawRad;
      pitchRad=lastPitchRad;
      returnCode = 0;
    }
    return (returnCode);
  }

  /**
   * Returns clampPitch's code (0, 1 or 3) ORed with clampToFrustum's (0, 4, 8 or 12); for example,
   * 5 means roll was limited and the right edge was pulled back.
   */
  public int updateView(double yaw_deg, double roll_deg, double pitch_deg,int panelWidth,int panelHeight,int[] pixels) {
    int i;
    double distance;
    int retVal;
    double lastPitchRad = Math.PI * pitch_deg / 180.0;
    double lastYawRad = Math.PI * yaw_deg / 180.0;
    double lastRollRad = Math.PI * roll_deg / 180.0;
    // Yaw is wrapped into -pi..pi before the corner unwrapping in clampToFrustum compares against
    // it; 270 degrees becomes -90.
    while (lastYawRad > Math.PI) {
      lastYawRad = lastYawRad - 2.0 * Math.PI;
    }
    while (lastYawRad < -Math.PI) {
      lastYawRad = lastYawRad + 2.0 * Math.PI;
    }
    double yaw_cos = Math.cos(lastYawRad);
    double yaw_sin = Math.sin(lastYawRad);
    double roll_cos = Math.cos(lastRollRad);
    double roll_sin = Math.sin(lastRollRad);
    // Half the panel width divided by the tangent of half the pitch angle: 90 degrees on an 800
    // pixel wide panel gives 400.
    distance = 0.5 * (double) panelWidth * Math.cos(lastPitchRad * 0.5) /
        Math.sin(lastPitchRad * 0.5);

    // clampPitch reads pitchRad from the field, so it is stored first; clampPitch may then replace
    // it and rollRad.
    pitchRad = lastPitchRad;
    retVal = clampPitch(lastRollRad,panelWidth,panelHeight, yaw_cos, yaw_sin, roll_cos,roll_sin,distance);

    // A nonzero code means rollRad or pitchRad may have changed, so the roll terms and the
    // distance are rebuilt from the fields before the yaw check uses them.
    if (retVal != 0) {
    	roll_cos = Math.cos(rollRad);
    	roll_sin = Math.sin(rollRad);
        distance = 0.5 * (double) panelWidth * Math.cos(pitchRad * 0.5) /
            Math.sin(pitchRad * 0.5);
    }
    
    int returnCode=clampToFrustum(lastYawRad,pitchRad,panelWidth,panelHeight,yaw_cos,yaw_sin,roll_cos,roll_sin,distance);
    // Yaw terms and distance are rebuilt from the clamped yawRad and pitchRad.
    if (returnCode!=0) {
        yaw_cos = Math.cos(yawRad);
        yaw_sin = Math.sin(yawRad);
        distance = 0.5 * (double) panelWidth * Math.cos(pitchRad * 0.5) / Math.sin(pitchRad * 0.5);
    }
    
    // Negated sines rotate the faces by the opposite angles, the same convention projectPoint
    // uses.
    rotateFaces(yaw_cos, -yaw_sin, roll_cos,-roll_sin);
    transformFaces(panelWidth,panelHeight,distance);
    for (i = 0; i < 6; i++) {
      if (faces[i] != null) {
        faces[i].renderSpans(panelWidth,panelHeight,pixels);
      }
    }
    lastWidth=panelWidth;
    lastHeight=panelHeight;
    yawDeg = 180.0 * yawRad / Math.PI;
    rollDeg = 180.0 * this.rollRad / Math.PI;
    pitchDeg = pitchRad * 180.0 / Math.PI;
    retVal |= returnCode;
    return (retVal);
  }

  public double focalDistance(int panelWidth, int panelHeight, double fovYDegrees) {
    double pitchRad;

    // Dividing by 360 turns the full angle in degrees into half of it in radians; 90 degrees on an
    // 800 pixel wide panel gives 400.
    pitchRad = Math.PI * fovYDegrees / 360.0;
    return (0.5 * (double) panelWidth * Math.cos(pitchRad) /
        Math.sin(pitchRad));
  }

  /**
   * Angles are in degrees. Example: centreAngle 0 and fovY 180 give pitch limits of plus and minus
   * pi/2, and fovX 360 gives yaw limits of plus and minus pi.
   */
  CubeMapView(boolean clamped, double fovX, double fovY, double centreAngle,Color color) {
    faces = new PyramidRenderer[6];
    this.clamped = clamped;
    this.fovX = fovX;
    this.fovY = fovY;
    this.centerAngle = centreAngle;
    this.upperPitchLimit = (this.centerAngle + 0.5 * this.fovY) * Math.PI /
        180.0;
    this.lowerPitchLimit = (this.centerAngle - 0.5 * this.fovY) * Math.PI /
        180.0;
    halfFovXRad = 0.5 * fovX * Math.PI / 180.0;
    leftYawLimit = -0.5 * this.fovX * Math.PI / 180.0;
  }

  private void rotateFaces(double yaw_cos, double yaw_sin,double roll_cos,double roll_sin) {
    int i;

    for (i = 0; i < 6; i++) {
      if (faces[i] != null) {
        faces[i].updateQuads(yaw_cos, yaw_sin,roll_cos,roll_sin);
        // Clipping follows the rotation and uses 0.1, the same depth projectPoint requires of
        // camY.
        faces[i].clipQuads(0.1);
      }
    }

  }

  /**
   * Maps a direction in degrees to a panel pixel with the view left by the last updateView. It
   * builds a unit vector from the angles, rotates it like the faces and projects it with the same
   * focal distance. Directions with camY at or below 0.1 return (-1, -1); others are rounded by
   * adding 0.5 before truncating.
   */
  public Point projectPoint(double yawDegrees, double pitchDegrees,int panelWidth,int panelHeight) {
    double yaw_cos;
    double yaw_sin;
    double roll_cos;
    double roll_sin;
    double distance;
    double yawRad;
    double pitchRad;
    yawRad = yawDegrees * Math.PI / 180.0;
    pitchRad = pitchDegrees * Math.PI / 180.0;
    Vertex3D p = new Vertex3D(Math.sin(yawRad) * Math.cos(pitchRad), Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad),0,0);
    yaw_cos = Math.cos(this.yawRad);
    yaw_sin = Math.sin(this.yawRad);
    roll_cos = Math.cos(this.rollRad);
    roll_sin = Math.sin(this.rollRad);
    p.rotatePitch(yaw_cos, -yaw_sin, roll_cos,-roll_sin);
    Point screenPt;
    if (p.camY > 0.1) {
      distance = 0.5 * (double) panelWidth * Math.cos(this.pitchRad * 0.5) /
          Math.sin(this.pitchRad * 0.5);
      p.projectToScreen(panelWidth, panelHeight, distance);
      screenPt = new Point((int) (p.screenX + 0.5), (int) (p.screenY + 0.5));
    }
    else {
      screenPt = new Point( -1, -1);
    }
    p = null;
    return (screenPt);
  }

  
  /**
   * Each face takes four corners of a cube with half-size 1, whose last two arguments run (0,0),
   * (1,0), (1,1), (0,1). A value outside 0 to 5 leaves faces unchanged, and a face already in the
   * slot is replaced.
   */
  public void setFace(int whichFace,int[] pixels,int panelWidth,int panelHeight) {
        switch (whichFace) {
        case 0: //front
        {
            faces[whichFace] = new PyramidRenderer(
                    new Vertex3D( -1, 1, 1, 0, 0),
                    new Vertex3D( 1, 1, 1, 1, 0),
                    new Vertex3D( 1, -1, 1, 1, 1),
                    new Vertex3D( -1, -1, 1, 0, 1),pixels,panelWidth,panelHeight);
        }
        break;
        case 1: //right
        {
            faces[whichFace] = new PyramidRenderer(
                    new Vertex3D( 1, 1, 1, 0, 0),
                    new Vertex3D( 1, 1, -1, 1, 0),
                    new Vertex3D( 1, -1, -1, 1, 1),
                    new Vertex3D( 1, -1, 1, 0, 1),pixels,panelWidth,panelHeight);
        }
        break;
        case 2: //rear
        {
            faces[whichFace] = new PyramidRenderer(
                    new Vertex3D( 1, 1, -1, 0, 0),
                    new Vertex3D( -1, 1, -1, 1, 0),
                    new Vertex3D( -1, -1, -1, 1, 1),
                    new Vertex3D( 1, -1, -1, 0, 1),pixels,panelWidth,panelHeight);
        }
        break;
        case 3: //left
        {
            faces[whichFace] = new PyramidRenderer(
                    new Vertex3D( -1, 1, -1, 0, 0),
                    new Vertex3D( -1, 1, 1, 1, 0),
                    new Vertex3D( -1, -1, 1, 1, 1),
                    new Vertex3D( -1, -1, -1, 0, 1),pixels,panelWidth,panelHeight);
        }
        break;
        case 4: //top
        {
            faces[whichFace] = new PyramidRenderer(
                    new Vertex3D( -1, 1, -1, 0, 0),
                    new Vertex3D( 1, 1, -1, 1, 0),
                    new Vertex3D( 1, 1, 1, 1, 1),
                    new Vertex3D( -1, 1, 1, 0, 1),pixels,panelWidth,panelHeight);
        }
        break;
        case 5: //bottom
        {
            faces[whichFace] = new PyramidRenderer(
                    new Vertex3D( -1, -1, 1, 0, 0),
                    new Vertex3D( 1, -1, 1, 1, 0),
                    new Vertex3D( 1, -1, -1, 1, 1),
                    new Vertex3D( -1, -1, -1, 0, 1),pixels,panelWidth,panelHeight);
        }
        break;
        }
  }

  /**
   * Keeps the top and bottom view edges, at roll plus or minus half the vertical view angle,
   * inside the pitch limits and stores the result in rollRad. Returns 0 when roll is kept, 1 when
   * it was moved onto a limit, and 3 when the view was also too tall and pitchRad was narrowed.
   */
  private int clampPitch(double roll,int panelWidth,int panelHeight,double yaw_cos, double yaw_sin,double roll_cos,double roll_sin,double distance) {
    double rollSlopeAngle;
    double lYClip;
    double uYClip;
    double lYRoll;
    double uYRoll;

    // Half the vertical view angle, whose tangent is height over width times tan(pitchRad/2); an
    // 800 by 600 panel at pitchRad pi/2 gives atan(0.75), about 0.644.
    rollSlopeAngle=Math.atan(((double)panelHeight * Math.tan(pitchRad*.5))/(double)panelWidth);
    lYClip = lowerPitchLimit;
    uYClip = upperPitchLimit;
    lYRoll=roll+rollSlopeAngle;
    uYRoll=roll-rollSlopeAngle;
    if (clamped == false) {
      // In an unclamped view whose limits come within 0.1 degree of a pole, the centre may reach
      // exactly plus or minus pi/2, because the edge limit is offset by the slope.
      if (0.5 * this.fovY + this.centerAngle >= 89.9) {
        uYClip = Math.PI / 2.0 + rollSlopeAngle;
      }
      if ( -0.5 * this.fovY + this.centerAngle <= -89.9) {
        lYClip = -Math.PI / 2.0 - rollSlopeAngle;
      }
    }
    // If the vertical view exceeds fovY, pitchRad is narrowed so that the vertical angle equals
    // fovY, and roll is centred on centerAngle.
    if ((rollSlopeAngle)*2.>this.fovY*Math.PI/180.) {
      pitchRad=2.*Math.atan((double)panelWidth*Math.tan(0.5*this.fovY*Math.PI/180.)/(double)panelHeight);
      this.rollRad=centerAngle*Math.PI/180.;
      return(3);
    }

    // A top edge above the upper limit is placed on it; the bottom edge is handled the same way
    // against the lower limit.
    if (lYRoll > uYClip) {
        rollRad = uYClip-rollSlopeAngle;
        return(1);
      }
      else if (uYRoll < lYClip) {
        rollRad = lYClip+rollSlopeAngle;
        return(1);
      }
      else { 
    	  rollRad=roll;
    	  return (0);
      }
  }
}
