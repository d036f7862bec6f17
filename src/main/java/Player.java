/*
 * Moves a ball sprite each update with fixed-point physics. Drag pulls horizontal speed toward
 * zero, gravity is added up to a capped fall speed, then a swept step finds the earliest cell
 * collision, advances to it, bounces and recurses for the rest of the step. Without a cell hit the
 * ball moves fully, is tested against paddles, is reflected off the side walls and the top, and is
 * reported lost once it leaves the play height. While flag 512 is set, the ball instead rides an
 * anchor slider at a clamped horizontal offset.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends Sprite {
    // Previous step position (fixed point).
    private long prevX;
    private long prevY;

    // Cached reference to the active level.
    private GameConfig level;

    // Motion state.
    private Motion velocity;

    // Collision counter.
    private int hits;

    // Collision radius (fixed point).
    private long radius;

    // Cells hit at the earliest collision time.
    private Vector hitList;

    // Drag and gravity (fixed point).
    public long drag = GameConfig.dragValue;
    public long gravity = GameConfig.gravityValue;

    /**
     * In mode 0 the ball bounces off every cell it hits. In any other mode it bounces only off
     * cells whose user-data sprite has timers[2] equal to 18. In mode 1 each cell or paddle hit
     * also counts toward a limit of five, at which the level removes the ball.
     */
    private int mode = 0;
    public int counter = 0;

    // Position (fixed point).
    private long x;
    private long y;
    private Animation renderer;

    private RainbowSlider anchor;

    // Anchor offset in pixels.
    private int offsetX;
    /**
     * Pending speed, applied at the next canUpdate and then cleared; only positive values take
     * effect.
     */
    private long impulse;

    static {
        FixedPoint.parse("1");
        Motion motion = new Motion(0, 0);
        Motion motion2 = new Motion();
        Motion motion3 = new Motion();
    }

    /**
     * The collision radius is half the sprite's extent width, and the trail circle is centred on
     * the position. For example, a width of 16 gives radius 8 and an arc at (−8, −8) of size 15 ×
     * 15. x and y are still zero when the velocity is set, so the ball starts at rest.
     */
    public Player(GameConfig level, Animation sprite) {
        super(sprite);
        Motion motion2 = new Motion();
        Motion motion3 = new Motion();
        this.level = level;
        velocity = new Motion(0, 0);
        new Vector();
        hitList = new Vector();
        hits = 0;
        ArcTrail arc;
        int halfW = sprite.getExtent()[2] / 2;
        radius = FixedPoint.fromInt(halfW);
        (arc = new ArcTrail(-halfW, -halfW, (halfW << 1) - 1, (halfW << 1) - 1, 0, 360)).setColor(new int[]{21, 58, 91});
        boolean flag = false;
        ArcTrail arc1 = arc;
        arc.filled = flag;
        arc.setSegmentCount(6);
        arc.setTargetColor(new int[]{8, 22, 74});
        velocity.setVelocity(x, y);
        renderer = new Animation(arc);
        int n = 0;
        Player self = this;
        timers[2] = (short) n;
    }

    public final void setImpulse(long l) {
        impulse = l;
    }

    public final void setMode(int newMode) {
        mode = newMode;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * The trail is drawn first so the sprite paints over it.
     */
    public final boolean drawAt(int x, int y, Graphics graphics) {
        renderer.draw(graphics, x, y);
        return super.drawAt(x, y, graphics);
    }

    /**
     * The offset is clamped to ± half the slider width; for example, with a 40-pixel slider, a
     * ball 30 pixels right of its position rides at offset 20. The hit counter also drops by one,
     * allowing one extra hit before the mode-1 limit.
     */
    public final void setAnchor(RainbowSlider anchor) {
        setFlag(512, true);
        this.anchor = anchor;
        offsetX = position[0] - anchor.position[0];
        hits--;
        if (offsetX < 0 - anchor.getWidth() / 2) {
            offsetX = 0 - anchor.getWidth() / 2;
            return;
        }
        if (offsetX > anchor.getWidth() / 2) {
            offsetX = anchor.getWidth() / 2;
            return;
        }
        return;
    }

    /**
     * Sets only the fixed-point coordinates; the pixel position follows on the next canUpdate.
     */
    public final void setPosition(long newX, long newY) {
        x = newX;
        y = newY;
    }

    /**
     * Always returns true.
     */
    public final boolean canUpdate() {
        if (impulse > 0L) {
            velocity.setSpeed(impulse);
            impulse = 0L;
        }
        // An anchored ball follows the slider, aligned to the slider's screen-bounds y, and skips
        // physics entirely.
        if (hasFlag(512)) {
            position[0] = anchor.position[0] + offsetX;
            RainbowSlider slider = anchor;
            alignBottom(slider.getScreenBounds()[1]);
            x = FixedPoint.fromInt(position[0]);
            y = FixedPoint.fromInt(position[1]);
            return true;
        }
        long componentsY[] = velocity.getVelocity();
        // Drag shrinks the horizontal speed toward zero but never past it: a speed smaller than
        // the drag becomes exactly 0 instead of changing sign.
        if (componentsY[0] > 0L) {
            componentsY[0] -= drag;
            if (componentsY[0] < 0L) {
                componentsY[0] = 0L;
            }
        } else {
            componentsY[0] += drag;
            if (componentsY[0] > 0L) {
                componentsY[0] = 0L;
            }
        }
        // Gravity is added every update, then the result is capped at the maximum fall speed.
        componentsY[1] += gravity;
        if (componentsY[1] > GameConfig.maxFallSpeed) {
            componentsY[1] = GameConfig.maxFallSpeed;
        }
        velocity.setVelocity(componentsY[0], componentsY[1]);
        // Integrates one full time step; moveStep may split it across several collisions.
        moveStep(Motion.STEP);
        position[0] = (int) FixedPoint.toInt(x);
        position[1] = (int) FixedPoint.toInt(y);
        Motion motion = velocity;
        Player self = this;
        long posX = self.x;
        long posY = self.y;
        // Keeps the motion's position in step with the ball, since cell bounces read it.
        motion.setPosition(posX, posY);
        return true;
    }

    public final String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("x=").append(FixedPoint.toString(x));
        stringbuffer.append(", y=").append(FixedPoint.toString(y));
        stringbuffer.append("  vx=").append(FixedPoint.toString(velocity.getVelocity()[0]));
        stringbuffer.append(", vy=").append(FixedPoint.toString(velocity.getVelocity()[1]));
        return stringbuffer.toString();
    }

    /**
     * The sweep's bounding box spans the start and end positions, padded by the radius plus one
     * STEP on each side, so cells barely touched still get tested.
     */
    private final void moveStep(long step) {
        long[] v = velocity.getVelocity();
        prevX = x;
        prevY = y;
        long nextX = x + FixedPoint.multiply(v[0], step);
        long nextY = y + FixedPoint.multiply(v[1], step);
        long bboxMinX = prevX - radius < nextX - radius ? (prevX - radius - Motion.STEP) : (nextX - radius - Motion.STEP);
        long bboxMinY = prevY - radius < nextY - radius ? (prevY - radius - Motion.STEP) : (nextY - radius - Motion.STEP);
        long bboxMaxX = prevX + radius > nextX + radius ? (prevX + radius + Motion.STEP) : (nextX + radius + Motion.STEP);
        long bboxMaxY = prevY + radius > nextY + radius ? (prevY + radius + Motion.STEP) : (nextY + radius + Motion.STEP);

        // Sweep the grid cells covered by the motion and advance to the earliest hit.
        if (bboxMaxY >= level.worldTop && bboxMinY <= level.worldBottom
                && bboxMaxX >= level.worldLeft && bboxMinX <= level.worldRight) {
            // Grid rows from the box's top to its bottom, clamped to 0 through gridRows − 1, limit
            // which cell lists are scanned.
            int col = GameConfig.toColumn(bboxMinY);
            int i = col > 0 ? col : 0;
            col = GameConfig.toColumn(bboxMaxY);
            if (col >= GameConfig.gridRows) {
                col = GameConfig.gridRows - 1;
            }

            // Starting at Long.MAX_VALUE lets any non-negative hit time win. Equal times are
            // collected in hitList, so simultaneous hits are all handled.
            long earliestTime = Long.MAX_VALUE;
            Cell earliestCell = null;
            Vector columns = level.getColumns();
            hitList.removeAllElements();

            Enumeration colEnum;
            for (int r = i; r <= col; ++r) {
                colEnum = ((Vector) columns.elementAt(r)).elements();

                while (colEnum.hasMoreElements()) {
                    Cell cell = (Cell) colEnum.nextElement();
                    long[] bounds = cell.getBounds();
                    if (overlaps(bboxMinX, bboxMinY, bboxMaxX - bboxMinX, bboxMaxY - bboxMinY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                        // A negative time means this cell is not hit within the step.
                        long hitTime = cell.timeToHit(x, y, radius, velocity, step);
                        if (hitTime >= 0L && hitTime < earliestTime) {
                            earliestTime = hitTime;
                            earliestCell = cell;
                            hitList.removeAllElements();
                            hitList.addElement(cell);
                        } else if (hitTime >= 0L && hitTime == earliestTime) {
                            hitList.addElement(cell);
                        }
                    }
                }
            }

            if (earliestCell != null) {
                // Advance only up to the moment of contact.
                x += FixedPoint.multiply(v[0], earliestTime);
                y += FixedPoint.multiply(v[1], earliestTime);
                Enumeration hitEnum = hitList.elements();

                while (hitEnum.hasMoreElements()) {
                    Cell cell = (Cell) hitEnum.nextElement();
                    Sprite sprite;
                    if (mode == 0 || (sprite = (Sprite) cell.userData).timers[2] == 18) {
                        velocity.setPosition(x, y);
                        cell.bounce(velocity);
                    }

                    level.onCellHit(this, cell);
                    if (mode == 1) {
                        ++hits;
                        if (hits >= 5) {
                            // Returning here skips the rest of the step and any remaining hits.
                            level.removeBall(this);
                            return;
                        }
                    }
                }

                // The remainder of the step is spent by recursion, so one update can bounce
                // several times.
                long remainingTime = step - earliestTime;
                moveStep(remainingTime);
                return;
            }
        }

        // With no cell hit, the whole step is taken.
        x += FixedPoint.multiply(v[0], step);
        y += FixedPoint.multiply(v[1], step);
        checkPlatforms();
        Player self = this;
        // The side walls clamp the ball to within one radius of the edge and reverse its
        // horizontal speed.
        if (x < self.radius) {
            self.x = self.radius;
            self.velocity.setVelocity(0L - self.velocity.getVelocity()[0], self.velocity.getVelocity()[1]);
        } else if (self.x > FixedPoint.fromInt(GameMenuCanvas.gameWidth) - self.radius) {
            self.x = FixedPoint.fromInt(GameMenuCanvas.gameWidth) - self.radius;
            self.velocity.setVelocity(0L - self.velocity.getVelocity()[0], self.velocity.getVelocity()[1]);
        }

        int offset;
        // At the top the vertical speed is reversed, with a random jitter of up to STEP/10 added
        // in opposite directions to the two components. This keeps repeated bounces from retracing
        // the same path.
        if (self.y < self.radius) {
            self.y = self.radius;
            offset = GameCanvas.random((int) Motion.STEP / 10);
            int dir;
            if ((dir = GameCanvas.random(2)) > 0) {
                self.velocity.setVelocity(self.velocity.getVelocity()[0] + offset, 0L - self.velocity.getVelocity()[1] - offset);
            } else {
                self.velocity.setVelocity(self.velocity.getVelocity()[0] - offset, 0L - self.velocity.getVelocity()[1] + offset);
            }
        }

        Player self1 = this;
        // The ball is lost once its top is below gameHeight or its bottom is above 0; otherwise
        // the step ends here.
        if (self1.getBounds()[1] <= GameMenuCanvas.gameHeight) {
            self1 = this;
            if (self1.getBottom() >= 0) {
                return;
            }
        }

        level.onBallLost(self1);
        return;
    }

    /**
     * Only sliders with a positive inner width are tested, and the first overlapping one is
     * handled before returning.
     */
    public final void checkPlatforms() {
        Enumeration players = level.getPaddles().elements();

        while (players.hasMoreElements()) {
            RainbowSlider slider = (RainbowSlider) players.nextElement();
            long bounds[] = slider.getWorldBounds();
            if (slider.getInnerWidth() > 0) {
                long xx = bounds[0];
                long yy = bounds[1];
                long w = bounds[2];
                long h = bounds[3];
                w = bounds[2];
                yy = bounds[1];
                xx = bounds[0];
                Player self = this;
                if (overlaps(x - self.radius, self.y - self.radius, self.radius << 1, self.radius << 1, xx, yy, w, h)) {
                    // Push the ball out on the slider's side and aim it away from a point behind that side.
                    long targetX = 0L;
                    long targetY = 0L;
                    int placement = 0;
                    // Orientation 0 pushes the ball to the slider's right and 1 to its left; 2
                    // pushes it below and 3 above. The aim point lies baseSpeed behind the ball on
                    // the slider's axis. Other values leave the ball in place and aim from (0, 0).
                    switch (placement = slider.getOrientation()) {
                        case 0:
                            x = bounds[0] + bounds[2] + radius;
                            targetX = x - GameConfig.baseSpeed;
                            targetY = FixedPoint.fromInt(slider.position[1]);
                            break;
                        case 1:
                            x = bounds[0] - radius;
                            targetX = x + GameConfig.baseSpeed;
                            targetY = FixedPoint.fromInt(slider.position[1]);
                            break;
                        case 2:
                            y = bounds[1] + bounds[3] + radius;
                            targetX = FixedPoint.fromInt(slider.position[0]);
                            targetY = y - GameConfig.baseSpeed;
                            break;
                        case 3:
                            y = bounds[1] - radius;
                            targetX = FixedPoint.fromInt(slider.position[0]);
                            targetY = y + GameConfig.baseSpeed;
                            break;
                        default:
                            break;
                    }

                    level.onPaddleHit(this, slider);
                    // Once no bricks remain, the ball stops and is handed to the slider.
                    if (level.getBricksLeft() == 0) {
                        velocity.setVelocity(0L, 0L);
                        level.onBallCaught(this, slider);
                        return;
                    }
                    if (mode == 1) {
                        hits++;
                        if (hits >= 5) {
                            level.removeBall(this);
                            return;
                        }
                    }

                    // The direction away from the aim point is normalised, then scaled to
                    // bounceImpulse. For example, with orientation 3 and the ball over the
                    // slider's centre, dx is 0 and dy is −baseSpeed, giving a velocity of (0,
                    // −bounceImpulse). Hits farther from the centre leave at steeper sideways
                    // angles.
                    long dx = x - targetX;
                    long dy = y - targetY;
                    long magnitude = FixedPoint.sqrt(FixedPoint.multiply(dx, dx) + FixedPoint.multiply(dy, dy));
                    dx = FixedPoint.divide(dx, magnitude);
                    dy = FixedPoint.divide(dy, magnitude);
                    dx = FixedPoint.multiply(dx, GameConfig.bounceImpulse);
                    dy = FixedPoint.multiply(dy, GameConfig.bounceImpulse);
                    velocity.setVelocity(dx, dy);
                    return;
                }
            }
        }
    }

    /**
     * Zeroes every arc value of the trail's first frame.
     */
    public final void clearShape() {
        ArcTrail shape = (ArcTrail) renderer.getFrameAt(0);

        for (int i = 0; i < shape.arcs.length; ++i) {
            for (int j = 0; j < shape.arcs[i].length; ++j) {
                shape.arcs[i][j] = 0;
            }
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    private static boolean overlaps(long x, long y, long w, long h, long ox, long oy, long ow, long oh) {
        if (ox + ow >= x && ox <= x + w && oy + oh >= y && oy <= y + h) {
            return true;
        }

        return false;
    }
}
