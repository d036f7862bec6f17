/*
 * Draws a set of line segments as a multi-frame trail that can scale back and forth, spin between
 * angle limits and fly outward from the origin. segments holds the source geometry and transformed
 * holds its scaled, rotated and moved copies. Each paint call advances scale, angle and motion,
 * rebuilds transformed, writes its endpoints into frame 0 of vertexBuffer and draws every stored
 * frame in its own colour from colors. Each frame is then copied one slot back, so setDepth sets
 * the trail length. Colours start at restPos and step down by stepDelta per older frame. setTarget
 * fades restPos over several paints, after which frames are cleared until paint returns false.
 */
import javax.microedition.lcdui.Graphics;

public final class WireShape implements Drawable {
  /**
   * Colour setAnchor measures against restPos; the array is kept by reference.
   */
  private int[] anchor = GameCanvas.defaultTailColor;
  /**
   * Colour of the newest frame as three components.
   */
  private int[] restPos = GameCanvas.defaultHeadColor;
  /**
   * Fixed-point copy of restPos that paint reduces by accel while stepsLeft is positive.
   */
  private long[] velocity = new long[] { FixedPoint.fromInt(restPos[0]), FixedPoint.fromInt(restPos[1]), FixedPoint.fromInt(5L) };
  /**
   * Amount each component drops from one trail frame to the next older one.
   */
  private long[] stepDelta = new long[] { FixedPoint.fromInt(5L), FixedPoint.fromInt(5L), FixedPoint.fromInt(5L) };
  /**
   * One colour row per trail frame, index 0 the newest.
   */
  private int[][] colors = new int[1][3];
  private long[] accel = new long[] { FixedPoint.fromInt(5L), FixedPoint.fromInt(5L), FixedPoint.fromInt(5L) };
  /**
   * -1 means no fade is running, so paint never returns false; 0 means the fade is done and the
   * trail is being cleared.
   */
  private int stepsLeft = -1;
  private Motion[] segments;
  private Motion[] transformed;
  /**
   * Indexed [frame][endpoint][x or y], with two endpoints per segment, so segment i uses rows 2i
   * and 2i+1.
   */
  private int[][][] vertexBuffer;
  private int[] boundsInt;
  private long[] boundsLong;
  private boolean boundsDirty;
  /**
   * True whenever a scale other than one is set or scaling runs; paint then rebuilds transformed
   * from segments with the scale applied.
   */
  private boolean rotating = false;
  private boolean transformDirty = false;
  private boolean scaling = false;
  /**
   * NO_VALUE until setScale is called; paint skips applyScale while it stays that way.
   */
  private long scale = Motion.NO_VALUE;
  private long minScale;
  private long maxScale;
  private long scaleStep;
  private boolean moving = false;
  private long startSpeed;
  private long acceleration;
  private long distance;
  private long[][] offsets;
  /**
   * Once set by a non-zero angle or an active spin it never clears, since setAngle only clears it
   * when it is already false.
   */
  private boolean rotatingDirty = false;
  private boolean angleDirty = false;
  private boolean spinning = false;
  private int angle = 0;
  private int spinMin;
  private int spinMax;
  private int spinStep;
  private boolean lockPosition = false;
  /**
   * 91 entries: sines of 0 to 89 degrees, plus exactly one at 90 so 90 and 270 give exact plus and
   * minus one.
   */
  private static long[] st = new long[91];

  static {
    for (int i = 0; i < 90; ++i) {
      WireShape.st[i] = FixedPoint.sin(Motion.toRadians(FixedPoint.fromInt(i)));
    }
    st[90] = FixedPoint.one;
  }

  // sine of a whole-degree angle in [0, 360) from the first-quadrant table
  private static long lookupSine(final int n) {
    if (n < 90) {
      return st[n];
    }
    if (n < 180) {
      // Second quadrant mirrors the first: 120 reads st[60].
      return st[90 - (n - 90)];
    }
    if (n < 270) {
      // Third quadrant is the first negated: 200 gives -st[20].
      return 0L - st[n - 180];
    }
    // Fourth quadrant reads st[360 - n] negated: 300 gives -st[60].
    return 0L - st[90 - (n - 180 - 90)];
  }

  public WireShape(final int[][] array) {
    this.spinMin = 0;
    this.spinMax = 0;
    this.spinStep = 0;
    this.maxScale = Motion.NO_VALUE;
    this.scaleStep = Motion.NO_VALUE;
    this.minScale = Motion.NO_VALUE;
    // n points give n - 1 segments joining neighbours; for example 3 points give 2 segments and 4
    // endpoint rows in frame 0.
    this.segments = new Motion[array.length - 1];
    this.transformed = new Motion[array.length - 1];
    this.vertexBuffer = new int[1][array.length - 1 << 1][2];
    this.boundsInt = new int[4];
    this.boundsLong = new long[4];
    for (int i = 0; i < array.length - 1; ++i) {
      this.segments[i] = new Motion(array[i][0], array[i][1], array[i + 1][0], array[i + 1][1]);
      this.transformed[i] = new Motion(array[i][0], array[i][1], array[i + 1][0], array[i + 1][1]);
    }
    // Runs the default colour through setRestPos and setStep so colors is filled, then fills frame
    // 0 with untransformed endpoints.
    this.setRestPos(this.restPos);
    this.setStep(this.stepDelta);
    this.applyOffset(0, 0);
    this.boundsDirty = true;
  }

  public WireShape(final long[][] array) {
    this.spinMin = 0;
    this.spinMax = 0;
    this.spinStep = 0;
    this.maxScale = Motion.NO_VALUE;
    this.scaleStep = Motion.NO_VALUE;
    this.minScale = Motion.NO_VALUE;
    this.segments = new Motion[array.length - 1];
    this.transformed = new Motion[array.length - 1];
    this.vertexBuffer = new int[1][array.length - 1 << 1][2];
    this.boundsInt = new int[4];
    this.boundsLong = new long[4];
    for (int i = 0; i < array.length - 1; ++i) {
      this.segments[i] = new Motion();
      this.segments[i].setPosition(array[i][0], array[i][1]);
      // Points are fixed-point here; each segment stores its start and the delta to the next
      // point.
      this.segments[i].setVelocity(array[i + 1][0] - array[i][0], array[i + 1][1] - array[i][1]);
      this.transformed[i] = new Motion();
      this.transformed[i].setPosition(array[i][0], array[i][1]);
      this.transformed[i].setVelocity(array[i + 1][0] - array[i][0], array[i + 1][1] - array[i][1]);
    }
    this.setRestPos(this.restPos);
    this.setStep(this.stepDelta);
    this.applyOffset(0, 0);
    this.boundsDirty = true;
  }

  private WireShape(final Motion[] array) {
    this.spinMin = 0;
    this.spinMax = 0;
    this.spinStep = 0;
    this.maxScale = Motion.NO_VALUE;
    this.scaleStep = Motion.NO_VALUE;
    this.minScale = Motion.NO_VALUE;
    this.segments = new Motion[array.length];
    this.transformed = new Motion[array.length];
    this.vertexBuffer = new int[1][array.length << 1][2];
    this.boundsInt = new int[4];
    this.boundsLong = new long[4];
    for (int i = 0; i < array.length; ++i) {
      // These Motion objects are stored as given, while transformed gets new copies built from
      // their start and next position.
      this.segments[i] = array[i];
      this.transformed[i] = new Motion(array[i].getPosition()[0], array[i].getPosition()[1], array[i].nextPosition()[0], array[i].nextPosition()[1]);
    }
    this.setRestPos(this.restPos);
    this.setStep(this.stepDelta);
    this.applyOffset(0, 0);
    this.boundsDirty = true;
  }

  public static WireShape fromPolyline(final long[][] array) {
    // Points are taken in pairs, each pair making its own segment: 4 points give segments 0-1 and
    // 2-3, not a connected line.
    final Motion[] array2 = new Motion[array.length / 2];
    for (int i = 0; i < array.length; i += 2) {
      array2[i / 2] = new Motion();
      array2[i / 2].setPosition(array[i][0], array[i][1]);
      array2[i / 2].setVelocity(array[i + 1][0] - array[i][0], array[i + 1][1] - array[i][1]);
    }
    return new WireShape(array2);
  }

  public final void setRestPos(final int[] array) {
    // Copies the three values, so later changes to the caller's array do not affect the colour.
    this.restPos = new int[] { array[0], array[1], array[2] };
    this.velocity[0] = FixedPoint.fromInt(array[0]);
    this.velocity[1] = FixedPoint.fromInt(array[1]);
    this.velocity[2] = FixedPoint.fromInt(array[2]);
    this.updateVertices();
  }

  public final void setAnchor(final int[] anchor) {
    this.anchor = anchor;
    for (int i = 0; i < 3; ++i) {
      // Step = (restPos - anchor) / (depth + 1). Example: restPos 255, anchor 0, depth 4 gives 51,
      // so frames get 255, 204, 153 and 102.
      this.stepDelta[i] = FixedPoint.divide(FixedPoint.fromInt(this.restPos[i] - anchor[i]), FixedPoint.fromInt(this.vertexBuffer.length + 1));
    }
    this.setStep(this.stepDelta);
  }

  public final void setTarget(final int[] array, final int stepsLeft) {
    for (int i = 0; i < 3; ++i) {
      // Per-paint fade = (restPos - target) / (steps + 1). Example: 200 toward 0 over 9 steps
      // drops 20 per paint.
      this.accel[i] = FixedPoint.divide(FixedPoint.fromInt(this.restPos[i] - array[i]), FixedPoint.fromInt(stepsLeft + 1));
    }
    this.stepsLeft = stepsLeft;
  }

  private void setStep(final long[] stepDelta) {
    this.stepDelta = stepDelta;
    this.updateVertices();
  }

  private void updateVertices() {
    // Despite the name this computes colours. Example: restPos (200,100,50) with step 60 gives
    // (200,100,50), (140,40,0), (80,0,0) for three frames.
    long[] clampDiff = new long[] { FixedPoint.fromInt(this.restPos[0]), FixedPoint.fromInt(this.restPos[1]), FixedPoint.fromInt(this.restPos[2]) };
    for (int i = 0; i < this.colors.length; ++i) {
      this.colors[i][0] = (int)FixedPoint.toInt(clampDiff[0]);
      this.colors[i][1] = (int)FixedPoint.toInt(clampDiff[1]);
      this.colors[i][2] = (int)FixedPoint.toInt(clampDiff[2]);
      clampDiff = clampDiff(clampDiff, this.stepDelta);
    }
  }

  private static long[] clampDiff(final long[] array, final long[] array2) {
    final long fromInt = FixedPoint.fromInt(255L);
    final long[] array3 = new long[3];
    for (int i = 0; i < 3; ++i) {
      long n;
      // Each component is start minus step, clamped to 0 through fixed-point 255. Example: 100 -
      // 30 gives 70, and 10 - 30 gives 0.
      if ((n = array[i] - array2[i]) < 0L) {
        n = 0L;
      }
      if (n > fromInt) {
        n = fromInt;
      }
      array3[i] = n;
    }
    return array3;
  }

  public final void setDepth(final int n) {
    if (n <= 0) {
      // A depth of zero or less leaves no frames, so paint draws nothing.
      this.vertexBuffer = new int[0][][];
      return;
    }
    final int[][][] vertexBuffer = new int[n][this.vertexBuffer[0].length][2];
    // Up to n existing frames are kept by reference; any extra frames start as zero coordinates.
    // colors is rebuilt to match the new length.
    System.arraycopy(this.vertexBuffer, 0, vertexBuffer, 0, Math.min(n, this.vertexBuffer.length));
    this.vertexBuffer = vertexBuffer;
    this.colors = new int[n][3];
    this.updateVertices();
  }

  public final void setAngle(final int angle) {
    // Any non-zero angle, active spin or earlier rotation marks the angle to be applied on the
    // next paint.
    if (angle != 0 || this.spinning || this.rotatingDirty) {
      this.angleDirty = true;
      this.rotatingDirty = true;
      this.angle = angle;
      return;
    }
    this.rotatingDirty = false;
    this.angleDirty = false;
    this.angle = angle;
  }

  public final void setSpin(final int spinMin, final int spinMax, final int spinStep) {
    // A zero step stops spinning but keeps the current angle and limits.
    if (spinStep == 0) {
      this.spinning = false;
      return;
    }
    this.spinning = true;
    this.spinMin = spinMin;
    this.spinMax = spinMax;
    this.spinStep = spinStep;
  }

  public final void setScale(final long scale) {
    // A scale of exactly one with no scaling range turns the scale step off entirely.
    if (scale == FixedPoint.one && !this.scaling) {
      this.rotating = false;
      this.transformDirty = false;
      this.scale = scale;
      return;
    }
    this.transformDirty = true;
    this.rotating = true;
    this.scale = scale;
  }

  public final void setScaleRange(final long minScale, final long maxScale, final long scaleStep) {
    if (scaleStep == 0L) {
      this.scaling = false;
      return;
    }
    this.scaling = true;
    this.minScale = minScale;
    this.maxScale = maxScale;
    this.scaleStep = scaleStep;
  }

  public final void startMotion(final long startSpeed, final long acceleration) {
    this.startSpeed = startSpeed;
    this.acceleration = acceleration;
    this.distance = 0L;
    // Resets the travelled distance; each paint then adds the current speed to it and acceleration
    // to the speed.
    this.offsets = new long[this.transformed.length][2];
    this.moving = true;
    for (int i = 0; i < this.offsets.length; ++i) {
      final Motion segment = this.segments[i];
      final long[] delta = segment.getVelocity();
      final long[] start = segment.getPosition();
      // unit vector from the origin towards the segment's midpoint
      this.offsets[i][0] = start[0] + delta[0] / 2L;
      this.offsets[i][1] = start[1] + delta[1] / 2L;
      final long length;
      // Normalises the midpoint: (3,4) has length 5 and becomes (0.6,0.8). A segment whose
      // midpoint is at the origin gets zero and does not move.
      if ((length = FixedPoint.sqrt(FixedPoint.multiply(this.offsets[i][0], this.offsets[i][0]) + FixedPoint.multiply(this.offsets[i][1], this.offsets[i][1]))) > 0L) {
        this.offsets[i][0] = FixedPoint.divide(this.offsets[i][0], length);
        this.offsets[i][1] = FixedPoint.divide(this.offsets[i][1], length);
      }
      else {
        this.offsets[i][0] = 0L;
        this.offsets[i][1] = 0L;
      }
    }
  }

  private void applyOffset(final int n, final int n2) {
    for (int i = 0; i < this.transformed.length; ++i) {
      final int[] startInt = this.transformed[i].getPixelPosition();
      final int[] endInt = this.transformed[i].getEndInt();
      final int n3 = i << 1;
      // Only frame 0 is written; older frames get their values from the copy-back at the end of
      // paint.
      this.vertexBuffer[0][n3][0] = startInt[0] + n;
      this.vertexBuffer[0][n3][1] = startInt[1] + n2;
      this.vertexBuffer[0][n3 + 1][0] = endInt[0] + n;
      this.vertexBuffer[0][n3 + 1][1] = endInt[1] + n2;
    }
  }

  public final Motion[] getSegments() {
    // Returns the live transformed array, which the next paint overwrites.
    return this.transformed;
  }

  public final void lock() {
    this.lockPosition = true;
  }

  public final boolean paint(final Graphics graphics, final int n, final int n2) {
    if (this.scaling) {
      // Scale bounces between the limits: with 0.5 to 1.5 and step 0.25, 1.25 reaches 1.5, is
      // clamped, and the step turns to -0.25.
      this.scale += this.scaleStep;
      if (this.scale <= this.minScale) {
        this.scale = this.minScale;
        this.scaleStep = 0L - this.scaleStep;
      } else if (this.scale >= this.maxScale) {
        this.scale = this.maxScale;
        this.scaleStep = 0L - this.scaleStep;
      }
      this.setScale(this.scale);
    }
    if (this.spinning) {
      // previous is wrapped by the same 360 as angle so the limit-crossing test compares values on
      // the same turn.
      int previous = this.angle;
      this.angle += this.spinStep;
      if (this.angle < 0) {
        previous += 360;
        this.angle += 360;
      } else if (this.angle >= 360) {
        previous -= 360;
        this.angle -= 360;
      }
      // bounce back when the spin crosses one of the limits
      if (this.spinMin != this.spinMax) {
        // Example: min 30, step -10, previous 35 gives 25, which is clamped to 30 and the step
        // becomes +10.
        if (this.angle <= this.spinMin && previous > this.spinMin) {
          this.angle = this.spinMin;
          this.spinStep = 0 - this.spinStep;
        } else if (this.angle >= this.spinMax && previous < this.spinMax) {
          this.angle = this.spinMax;
          this.spinStep = 0 - this.spinStep;
        }
      }
      this.setAngle(this.angle);
    }
    // Motion changes positions every frame, so it forces a full rebuild each paint.
    this.transformDirty |= this.moving;
    // Starts from the untouched segments each time, so scaling never builds up across frames.
    if (this.rotating && (this.transformDirty || this.angleDirty)) {
      for (int i = 0; i < this.segments.length; ++i) {
        this.transformed[i].copyFrom(this.segments[i]);
        if (this.scale != Motion.NO_VALUE) {
          this.transformed[i].applyScale(this.scale);
        }
      }
    }
    if (this.rotatingDirty && (this.angleDirty || this.transformDirty)) {
      final long sin = lookupSine(this.angle);
      // Cosine is the sine 90 degrees ahead, wrapped: angle 300 reads lookupSine(30).
      final long cos = this.angle < 270 ? lookupSine(this.angle + 90) : lookupSine(this.angle - 270);
      for (int i = 0; i < this.segments.length; ++i) {
        // When no scale was applied, a fresh copy is taken so the rotation is applied once and not
        // stacked on the previous frame's.
        if (!this.rotating) {
          this.transformed[i].copyFrom(this.segments[i]);
        }
        this.transformed[i].rotate(sin, cos);
      }
    }
    if (this.moving) {
      this.distance += this.startSpeed;
      this.startSpeed += this.acceleration;
      for (int i = 0; i < this.segments.length; ++i) {
        // Motion always forces the blocks above to run, so this copy only happens when neither
        // scale nor rotation is in use.
        if (!this.rotating && !this.rotatingDirty) {
          this.transformed[i].copyFrom(this.segments[i]);
        }
        final long[] start = this.transformed[i].getPosition();
        // Moves each segment's start along its unit vector: offset (0.6,0.8) at distance 10 shifts
        // it by (6,8).
        this.transformed[i].setPosition(start[0] + FixedPoint.multiply(this.offsets[i][0], this.distance), start[1] + FixedPoint.multiply(this.offsets[i][1], this.distance));
      }
    }
    this.boundsDirty |= this.transformDirty || this.angleDirty;
    this.transformDirty = false;
    this.angleDirty = false;
    if (this.vertexBuffer.length > 0 && this.vertexBuffer[0] != null) {
      // Unlocked shapes bake the offset into the stored frame, so the trail stays where it was
      // drawn; locked shapes store it unshifted and add the offset when drawing, so the whole
      // trail follows the current offset.
      if (!this.lockPosition) {
        this.applyOffset(n, n2);
      } else {
        this.applyOffset(0, 0);
      }
    }
    // Oldest frame is drawn first so newer frames cover it.
    for (int i = this.vertexBuffer.length - 1; i >= 0; --i) {
      if (this.vertexBuffer[i] != null) {
        final int[] color = this.colors[i];
        final int[][] lines = this.vertexBuffer[i];
        if (!this.lockPosition) {
          graphics.setColor(color[0], color[1], color[2]);
          for (int j = 0; j < lines.length - 1; j += 2) {
            graphics.drawLine(lines[j][0], lines[j][1], lines[j + 1][0], lines[j + 1][1]);
          }
        } else {
          graphics.setColor(color[0], color[1], color[2]);
          for (int j = 0; j < lines.length - 1; j += 2) {
            graphics.drawLine(lines[j][0] + n, lines[j][1] + n2, lines[j + 1][0] + n, lines[j + 1][1] + n2);
          }
        }
      }
    }
    // shift the trail one frame back
    int emptyCount = 0;
    // Walks from the back so each frame moves exactly one slot; with depth 3, frame 1 goes to 2
    // before frame 0 goes to 1. A null source empties the slot behind it.
    for (int i = this.vertexBuffer.length - 1; i > 0; --i) {
      if (this.vertexBuffer[i - 1] != null) {
        for (int j = 0; j < this.vertexBuffer[i - 1].length; ++j) {
          System.arraycopy(this.vertexBuffer[i - 1][j], 0, this.vertexBuffer[i][j], 0, 2);
        }
      } else {
        this.vertexBuffer[i] = null;
        ++emptyCount;
      }
    }
    // Ends the shape only after a fade finished and every frame behind frame 0 is empty.
    if (emptyCount >= this.vertexBuffer.length - 1 && this.stepsLeft == 0) {
      return false;
    }
    if (this.stepsLeft > 0) {
      // Fades the head colour by accel, then recomputes the trail step and the colours from the
      // new restPos.
      this.velocity = clampDiff(this.velocity, this.accel);
      this.restPos[0] = (int)FixedPoint.toInt(this.velocity[0]);
      this.restPos[1] = (int)FixedPoint.toInt(this.velocity[1]);
      this.restPos[2] = (int)FixedPoint.toInt(this.velocity[2]);
      this.setAnchor(this.anchor);
      this.updateVertices();
      --this.stepsLeft;
    } else if (this.stepsLeft == 0) {
      // After the fade, frame 0 is emptied each paint so the copy-back clears the trail one frame
      // at a time.
      this.vertexBuffer[0] = null;
    }
    return true;
  }

  public final int[] getBounds() {
    // Bounds are recalculated only after a scale, angle or motion change; the same array is
    // returned and refreshed in place.
    if (this.boundsDirty) {
      this.computeBounds();
    }
    return this.boundsInt;
  }

  public final long[] getBoundsFixed() {
    if (this.boundsDirty) {
      this.computeBounds();
    }
    return this.boundsLong;
  }

  private void computeBounds() {
    // Union of the segment boxes as x, y, width, height; needs at least one segment. Example:
    // (0,0,10,10) and (5,-5,10,10) give (0,-5,15,15).
    System.arraycopy(this.transformed[0].getBoundsLong(), 0, this.boundsLong, 0, 4);
    for (int i = 1; i < this.transformed.length; ++i) {
      final long[] boundsLong;
      final long n = ((boundsLong = this.transformed[i].getBoundsLong())[0] < this.boundsLong[0]) ? boundsLong[0] : this.boundsLong[0];
      final long n2 = (this.boundsLong[0] + this.boundsLong[2] > boundsLong[0] + boundsLong[2]) ? (this.boundsLong[0] + this.boundsLong[2]) : (boundsLong[0] + boundsLong[2]);
      final long n3 = (boundsLong[1] < this.boundsLong[1]) ? boundsLong[1] : this.boundsLong[1];
      final long n4 = (this.boundsLong[1] + this.boundsLong[3] > boundsLong[1] + boundsLong[3]) ? (this.boundsLong[1] + this.boundsLong[3]) : (boundsLong[1] + boundsLong[3]);
      this.boundsLong[0] = n;
      this.boundsLong[1] = n3;
      this.boundsLong[2] = n2 - n;
      this.boundsLong[3] = n4 - n3;
    }
    this.boundsInt[0] = (int)FixedPoint.toInt(this.boundsLong[0]);
    this.boundsInt[1] = (int)FixedPoint.toInt(this.boundsLong[1]);
    this.boundsInt[2] = (int)FixedPoint.toInt(this.boundsLong[2]);
    this.boundsInt[3] = (int)FixedPoint.toInt(this.boundsLong[3]);
    this.boundsDirty = false;
  }
}
