/*
 * Base game object holding a position, a current Animation layer, optional X and Y anchor
 * attributes that move it, a listener for callbacks, and flag bits. update saves the previous
 * position and runs the lifetime and callback timers, the anchors and the layer's animation, then
 * applies each axis's limit mode. updateAndDraw handles blinking and draws at position plus an
 * offset. Every failure goes through fail, which deactivates the sprite by dropping listener and
 * anchors, clearing the active bit and telling the old listener. Bounds are computed from the
 * layer, offset by position, into arrays the sprite reuses.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Byte slots: 0 and 1 hold the horizontal and vertical limit modes, 2 the blink counter, 3 the
     * blink period, 5 the step last passed to update, and 6 the code handed to onTimer.
     */
    private byte[] animData = new byte[7];
    /**
     * Slot 0 counts down the lifetime, slot 1 the listener callback, and slot 2 holds the id read
     * by getType.
     */
    public short[] timers = new short[3];
    public Sprite prevSprite;
    public Sprite nextSprite;
    /**
     * Defaults to Animation.empty, so the shown constructors never leave it null.
     */
    public Animation layer;
    public Attributes anchorX;
    public Attributes anchorY;
    private int[] bounds = new int[]{0, 0, 0, 0};
    /**
     * Left, top, right and bottom edges in position coordinates; created lazily and read only by
     * the limit modes in update.
     */
    private int[] limits;
    /**
     * Final arrays, so anchors and other code move the sprite by writing into them in place.
     */
    public final int[] position = new int[]{0, 0};
    public final int[] lastPosition = new int[]{0, 0};
    public int priority = Integer.MAX_VALUE;
    // bit 0x40: active, bit 1: visible
    int flags = 4396353;
    public Object userData;
    public ActionSink listener;
    private int[] savedPosition = new int[2];
    /**
     * getBounds and getDefaultBounds hand out these reused arrays, so a caller that keeps a result
     * must copy it before the next call.
     */
    private int[] cachedBounds = new int[]{0, 0, 0, 0};
    private int[] defaultBounds = new int[4];

    public Sprite() {
        this(0, 0, Animation.empty);
    }

    public Sprite(Animation animation) {
        this(0, 0, animation);
    }

    public Sprite(int n, int n2) {
        this(n, n2, Animation.empty);
    }

    public Sprite(int n, int n2, Animation animation) {
        this.position[0] = n;
        this.position[1] = n2;
        this.lastPosition[0] = n;
        this.lastPosition[1] = n2;
        this.layer = animation;
        this.anchorX = null;
        this.anchorY = null;
        this.layer.syncBounds();
    }

    public void setLayer(Animation animation) {
        this.layer = animation;
    }

    public final void setFlag(int n, boolean bl) {
        if (bl) {
            this.flags |= n;
            return;
        }
        this.flags &= ~n;
    }

    public final boolean hasFlag(int n) {
        if ((this.flags & n) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Inactive sprites return false without drawing or blinking; a failed draw deactivates the
     * sprite.
     */
    public boolean updateAndDraw(int n, int n2, Graphics graphics) {
        boolean bl = true;
        if ((this.flags & 0x40) == 0) {
            return false;
        }
        // blinking: toggle visibility every animData[3] frames
        if (this.animData[3] > 0) {
            this.animData[2]++;
            // Example: period 4 flips visibility on counts 4, 8 and 12, so the sprite is shown for
            // four frames and hidden for four.
            if (this.animData[2] % this.animData[3] == 0) {
                if ((this.flags & 1) > 0) {
                    this.flags &= ~1;
                } else {
                    this.flags |= 1;
                }
            }
        }
        if ((this.flags & 1) > 0) {
            // A hidden sprite skips drawing and still counts as success.
            bl = this.drawAt(this.position[0] + n, this.position[1] + n2, graphics);
        }
        if (!bl) {
            this.deactivate(this.listener);
        }
        return bl;
    }

    public boolean drawAt(int n, int n2, Graphics graphics) {
        if (!this.layer.draw(graphics, n, n2)) {
            return this.fail();
        }
        return true;
    }

    boolean update(byte by) {
        this.animData[5] = by;
        if ((this.flags & 0x40) == 0) {
            return false;
        }
        // Refreshes the reused default-bounds array at the position before this step's movement.
        this.getDefaultBounds();
        this.lastPosition[0] = this.position[0];
        this.lastPosition[1] = this.position[1];
        // Example: setLifetime(3) survives two updates and deactivates on the third; a zero count
        // means no lifetime.
        if (this.timers[0] > 0 && --this.timers[0] <= 0) {
            return this.fail();
        }
        // Counts down only while there is a listener; it fires once on reaching zero and stays
        // there until setTimer rearms it.
        if (this.listener != null && this.timers[1] > 0 && --this.timers[1] <= 0) {
            this.listener.onTimer(this, this.animData[6]);
        }
        // Anchors run only while their enable bits are set; the default flags value has both
        // 0x10000 and 0x20000 set.
        if (this.anchorX != null && (this.flags & 0x10000) > 0) {
            this.anchorX.update();
        }
        if (this.anchorY != null && (this.flags & 0x20000) > 0) {
            this.anchorY.update();
        }
        if (this.listener != null && !this.listener.canMove(this)) {
            return this.fail();
        }
        if (!this.canUpdate()) {
            return this.fail();
        }
        // When advance returns false, the parent layer is rewound and takes over; a layer without
        // a parent ends the sprite.
        if (!this.layer.paused && !this.layer.advance(by)) {
            Animation parent = this.layer.parent;
            if (parent == null) {
                return this.fail();
            }
            parent.rewind();
            this.setLayer(parent);
        }
        // limit modes: 7 wraps around, 9 clamps, 19 removes the sprite when outside
        switch (this.animData[0]) {
            case 7:
                if (this.position[0] < this.limits[0]) {
                    // Example: limits 0 to 100 and x -3 give 97. lastPosition shifts by the same
                    // span, so the frame's movement stays the same.
                    this.position[0] = this.position[0] + (this.limits[2] - this.limits[0]);
                    this.lastPosition[0] += this.limits[2] - this.limits[0];
                    break;
                }
                if (this.position[0] > this.limits[2]) {
                    this.position[0] = this.position[0] - (this.limits[2] - this.limits[0]);
                    this.lastPosition[0] -= this.limits[2] - this.limits[0];
                }
                break;
            case 9:
                if (this.position[0] < this.limits[0]) {
                    this.position[0] = this.limits[0];
                    break;
                }
                if (this.position[0] > this.limits[2]) {
                    this.position[0] = this.limits[2];
                }
                break;
            case 19:
                // The range is inclusive; one step outside ends the sprite.
                if (this.position[0] >= this.limits[0] && this.position[0] <= this.limits[2]) {
                    break;
                }
                return this.fail();
            default:
                break;
        }
        switch (this.animData[1]) {
            case 7:
                if (this.position[1] < this.limits[1]) {
                    this.position[1] = this.position[1] + (this.limits[3] - this.limits[1]);
                    this.lastPosition[1] += this.limits[3] - this.limits[1];
                    break;
                }
                if (this.position[1] > this.limits[3]) {
                    this.position[1] = this.position[1] - (this.limits[3] - this.limits[1]);
                    this.lastPosition[1] -= this.limits[3] - this.limits[1];
                }
                break;
            case 9:
                if (this.position[1] < this.limits[1]) {
                    this.position[1] = this.limits[1];
                    break;
                }
                if (this.position[1] > this.limits[3]) {
                    this.position[1] = this.limits[3];
                }
                break;
            case 19:
                if (this.position[1] >= this.limits[1] && this.position[1] <= this.limits[3]) {
                    break;
                }
                return this.fail();
            default:
                break;
        }
        return true;
    }

    /**
     * Shared exit for failure paths; it returns false so callers can pass the result straight up.
     */
    final boolean fail() {
        this.deactivate(this.listener);
        return false;
    }

    public boolean canUpdate() {
        return true;
    }

    public final void setAnchorX(Attributes attributes) {
        // An attribute reporting invalid is refused with NullPointerException. The old anchor is
        // invalidated before the new one is stored, and the new one gets one update at once.
        if (attributes != null && !attributes.isValid()) {
            throw new NullPointerException();
        }
        if (this.anchorX != null) {
            this.anchorX.invalidate();
        }
        this.anchorX = attributes;
        if (this.anchorX != null) {
            this.anchorX.update();
        }
    }

    public final void setAnchorY(Attributes attributes) {
        // Same rules as setAnchorX, for the vertical anchor.
        if (attributes != null && !attributes.isValid()) {
            throw new NullPointerException();
        }
        if (this.anchorY != null) {
            this.anchorY.invalidate();
        }
        this.anchorY = attributes;
        if (this.anchorY != null) {
            this.anchorY.update();
        }
    }

    public void alignLeft(int n) {
        // Keeps the gap between position and bounds: bounds starting 5 left of position and n 100
        // give x 105, putting the left edge at 100.
        int offset = this.getBounds()[0] - this.position[0];
        this.position[0] = n - offset;
    }

    public void alignRight(int n) {
        // Same as alignLeft but using the right edge, which is left plus width.
        int offset = this.getBounds()[0] + this.getBounds()[2] - this.position[0];
        this.position[0] = n - offset;
    }

    public void alignTop(int n) {
        int offset = this.getBounds()[1] - this.position[1];
        this.position[1] = n - offset;
    }

    public void alignBottom(int n) {
        int offset = this.getBounds()[1] + this.getBounds()[3] - this.position[1];
        this.position[1] = n - offset;
    }

    /**
     * Takes edges, not a width and height.
     */
    public final void setLimits(int n, int n2, int n3, int n4) {
        if (this.limits == null) {
            this.limits = new int[4];
        }
        this.limits[0] = n;
        this.limits[1] = n2;
        this.limits[2] = n3;
        this.limits[3] = n4;
    }

    /**
     * Builds the area covered while anchors move. An anchored axis spans from the anchor's
     * property 1 to its property 0, widened by the sprite's current extent around position; an
     * unanchored axis keeps its current bounds. Example: x 50, bounds starting at 40 and 20 wide,
     * and an anchor from 0 to 100 give left -10 and width 120.
     */
    public final void computeBounds() {
        int left = this.position[0];
        int right = this.position[0];
        if (this.anchorX != null) {
            left = this.anchorX.getProperty(1);
            right = this.anchorX.getProperty(0);
        }
        int top = this.position[1];
        int bottom = this.position[1];
        if (this.anchorY != null) {
            top = this.anchorY.getProperty(1);
            bottom = this.anchorY.getProperty(0);
        }
        int offsetLeft = this.position[0] - this.getBounds()[0];
        int offsetTop = this.position[1] - this.getBounds()[1];
        int offsetRight = this.getRight() - this.position[0];
        int offsetBottom = this.getBottom() - this.position[1];
        this.bounds[0] = left - offsetLeft;
        this.bounds[1] = top - offsetTop;
        this.bounds[2] = right + offsetRight - this.bounds[0];
        this.bounds[3] = bottom + offsetBottom - this.bounds[1];
        if (this.anchorX == null) {
            this.bounds[0] = this.getBounds()[0];
            this.bounds[2] = this.getBounds()[2];
        }
        if (this.anchorY == null) {
            this.bounds[1] = this.getBounds()[1];
            this.bounds[3] = this.getBounds()[3];
        }
        this.savedPosition[0] = this.position[0];
        this.savedPosition[1] = this.position[1];
    }

    boolean canProceed(byte by) {
        // Inactive sprites are refused; otherwise the listener's canAct decides, and a refusal
        // deactivates the sprite.
        if ((this.flags & 0x40) == 0) {
            return false;
        }
        boolean bl = true;
        if (this.listener != null) {
            bl = this.listener.canAct(this);
        }
        if (bl) {
            return true;
        }
        return this.fail();
    }

    void deactivate(ActionSink actionSink) {
        // The listener is cleared before notifying, so a further fail inside onDeactivated
        // notifies nobody; the argument is the listener that gets told.
        this.listener = null;
        if (this.anchorX != null) {
            this.anchorX.invalidate();
            this.anchorX = null;
        }
        if (this.anchorY != null) {
            this.anchorY.invalidate();
            this.anchorY = null;
        }
        this.flags &= ~0x40;
        if (actionSink != null) {
            actionSink.onDeactivated(this);
        }
    }

    public int[] getBounds() {
        // Uses the layer's extent when it has one; otherwise it falls back to getDefaultBounds and
        // the layer's raw bounds.
        int[] extent = this.layer.getExtent();
        if (extent == null) {
            return this.getDefaultBounds();
        }
        this.cachedBounds[0] = extent[0] + this.position[0];
        this.cachedBounds[1] = extent[1] + this.position[1];
        this.cachedBounds[2] = extent[2];
        this.cachedBounds[3] = extent[3];
        return this.cachedBounds;
    }

    public final int getRight() {
        return this.getBounds()[0] + this.getBounds()[2];
    }

    public final int getTop() {
        return this.getBounds()[1];
    }

    public final int getBottom() {
        return this.getBounds()[1] + this.getBounds()[3];
    }

    public final void clampHorizontal(byte by) {
        if (this.limits == null) {
            this.limits = new int[4];
        }
        this.animData[0] = by;
    }

    public final void clampVertical(byte by) {
        if (this.limits == null) {
            this.limits = new int[4];
        }
        this.animData[1] = by;
    }

    public int[] getDefaultBounds() {
        int[] layerBounds = this.layer.bounds;
        this.defaultBounds[0] = layerBounds[0] + this.position[0];
        this.defaultBounds[1] = layerBounds[1] + this.position[1];
        this.defaultBounds[2] = layerBounds[2];
        this.defaultBounds[3] = layerBounds[3];
        return this.defaultBounds;
    }

    public boolean overlaps(Sprite sprite) {
        // Both sprites must be active, and the test uses the layers' raw bounds, not their
        // extents.
        if ((this.flags & 0x40) != 0 && (sprite.flags & 0x40) != 0) {
            if (GameCanvas.intersects(this.getDefaultBounds(), sprite.getDefaultBounds())) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void show() {
        // Ends any blinking and leaves the sprite visible.
        this.flags |= 1;
        this.animData[3] = 0;
        this.flags |= 0x1000;
    }

    public final void setBlinkPeriod(int n) {
        // Restarts the counter with the sprite visible; periods of zero or below leave blinking
        // off.
        this.animData[2] = 0;
        this.animData[3] = (byte)n;
        this.flags |= 1;
    }

    public final void hide() {
        // Ends any blinking and leaves the sprite hidden.
        this.flags &= ~1;
        this.animData[3] = 0;
        this.flags &= ~0x1000;
    }

    public void remove() {
        this.deactivate(this.listener);
        this.flags |= 0x400;
    }

    public final short getType() {
        return this.timers[2];
    }

    public final void setId(short s) {
        this.timers[2] = s;
    }

    public void onKeyPressed(int n) {
    }

    public void onKeyReleased(int n) {
    }

    public final void setLifetime(short s) {
        // Zero means expire on the next update, not live forever.
        if (s == 0) {
            this.timers[0] = 1;
            return;
        }
        this.timers[0] = s;
    }

    /**
     * The count is kept as a short; the code is what onTimer receives when the count runs out.
     */
    public final void setTimer(int n, byte by) {
        this.timers[1] = (short)n;
        this.animData[6] = by;
    }
}
