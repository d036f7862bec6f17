/**
 * Moves a sprite along one axis using a fixed-point position and velocity, with optional
 * acceleration clamped between a minimum and maximum speed, and bounces it off a lower and an
 * upper limit. attach resets the state and reads the starting coordinate. Each update re-reads the
 * coordinate if something else moved the sprite, advances, handles an edge hit, then writes the
 * integer part back. Edge hits are reported through fireEvent, and a false result ends the update
 * before the sprite is moved. Once the bounce count exceeds maxBounces, mode chooses between
 * wrapping to the other edge, stopping at the edge, or dropping that limit.
 */
public final class Scroller
extends Attributes {
    // 127 means bounce without limit
    private int maxBounces = 127;
    /**
     * Counts edge hits at either limit since attach.
     */
    private int bounceCount = 0;
    private int acceleration;
    private int maxSpeed = GameCanvas.maxValue;
    private int minSpeed = 0;
    private int position;
    /**
     * The integer coordinate last written to the sprite, compared in update to spot moves made
     * elsewhere.
     */
    private int lastPosition;
    private int minLimit;
    private int maxLimit;
    /**
     * Fixed point; its sign is the direction of travel, and zero halts update entirely.
     */
    private int velocity;

    public Scroller(Sprite sprite, int n) {
        super(sprite, n);
        // Runs after this class's field initializers, so the reset state and start position set in
        // attach are what remain once construction ends.
        this.attach(sprite, n);
    }

    @Override
    public final void attach(Sprite sprite, int n) {
        super.attach(sprite, n);
        this.counter = 0;
        this.bounceCount = 0;
        this.velocity = 0;
        this.lowerBound = Integer.MIN_VALUE;
        this.upperBound = Integer.MAX_VALUE;
        this.minLimit = GameCanvas.minValue;
        this.maxLimit = GameCanvas.maxValue;
        // Any mode other than 7 or 9 takes the branch that removes the limit once bounces run out.
        this.mode = 10;
        this.maxBounces = 127;
        // axis 15 is horizontal
        if (n == 15) {
            this.position = GameCanvas.toFixed(sprite.position[0]);
            return;
        }
        this.position = GameCanvas.toFixed(sprite.position[1]);
    }

    @Override
    public final void update() {
        // Acceleration alone never starts motion, since nothing here runs while velocity is zero.
        if (this.velocity != 0 && this.target != null) {
            if (this.axis == 15) {
                // A differing coordinate means the sprite was moved elsewhere, so the fixed-point
                // position restarts from it; otherwise the sub-pixel fraction is kept.
                if (this.lastPosition != ((Sprite)this.target).position[0]) {
                    this.position = GameCanvas.toFixed(((Sprite)this.target).position[0]);
                }
            } else if (this.lastPosition != ((Sprite)this.target).position[1]) {
                this.position = GameCanvas.toFixed(((Sprite)this.target).position[1]);
            }
            if (this.acceleration != 0) {
                // Acceleration works on speed, not signed velocity: positive values speed up in
                // either direction and negative ones slow down. Example: velocity -3, acceleration
                // 1 and maxSpeed 3 give -4, clamped to -3.
                if (this.velocity >= 0) {
                    this.velocity += this.acceleration;
                    if (this.velocity > this.maxSpeed) {
                        this.velocity = this.maxSpeed;
                    } else if (this.velocity < this.minSpeed) {
                        this.velocity = this.minSpeed;
                    }
                } else {
                    this.velocity -= this.acceleration;
                    if (this.velocity < 0 - this.maxSpeed) {
                        this.velocity = 0 - this.maxSpeed;
                    } else if (this.velocity > 0 - this.minSpeed) {
                        this.velocity = 0 - this.minSpeed;
                    }
                }
            }
            this.position += this.velocity;
            // An edge counts only while moving toward it, so a sprite already beyond a limit and
            // moving away is left alone.
            if (this.position <= this.minLimit && this.velocity < 0) {
                this.bounceCount++;
                // Example: maxBounces 2 bounces on the first two hits and takes the mode branch on
                // the third.
                if (this.bounceCount > this.maxBounces && this.maxBounces != 127) {
                    switch (this.mode) {
                        case 7: {
                            int edge = this.minLimit;
                            if (this.fireEvent(7)) {
                                if (this.velocity < 0) {
                                    // Wrapping carries the overshoot: with limits 0 and 100,
                                    // position -5 becomes 95, with velocity unchanged.
                                    this.position = this.maxLimit + (this.position - edge);
                                }
                                break;
                            }
                            return;
                        }
                        case 9: {
                            // Mode 9 pins the position to the edge and zeroes velocity, which
                            // stops all later updates.
                            this.position = this.minLimit;
                            if (this.fireEvent(9)) {
                                this.velocity = 0;
                                break;
                            }
                            return;
                        }
                        default: {
                            // The default mode resets this limit to the global minimum, so the
                            // sprite carries on past it.
                            this.minLimit = GameCanvas.minValue;
                            if (!this.fireEvent(10)) {
                                return;
                            }
                            break;
                        }
                    }
                } else {
                    // Pins the position to the edge and points the velocity back inside; the upper
                    // edge does the same by negating the velocity.
                    this.position = this.minLimit;
                    this.velocity = Math.abs(this.velocity);
                    // A refused event returns before syncPosition, so the sprite keeps its old
                    // coordinate this frame even though the internal position and velocity have
                    // already changed.
                    if (!this.fireEvent(1)) {
                        return;
                    }
                }
            } else if (this.position >= this.maxLimit && this.velocity > 0) {
                this.bounceCount++;
                if (this.bounceCount > this.maxBounces && this.maxBounces != 127) {
                    switch (this.mode) {
                        case 7: {
                            int edge = this.maxLimit;
                            if (this.fireEvent(7)) {
                                if (this.velocity > 0) {
                                    this.position = this.minLimit + (this.position - edge);
                                }
                                break;
                            }
                            return;
                        }
                        case 9: {
                            this.position = this.maxLimit;
                            if (this.fireEvent(9)) {
                                this.velocity = 0;
                                break;
                            }
                            return;
                        }
                        default: {
                            this.maxLimit = GameCanvas.maxValue;
                            if (!this.fireEvent(10)) {
                                return;
                            }
                            break;
                        }
                    }
                } else {
                    this.position = this.maxLimit;
                    this.velocity = 0 - this.velocity;
                    if (!this.fireEvent(0)) {
                        return;
                    }
                }
            }
            this.syncPosition();
        }
    }

    private final void syncPosition() {
        // Stores the integer part both in the sprite and in lastPosition, so the next update can
        // tell whether anything else moved the sprite.
        this.lastPosition = GameCanvas.fromFixed(this.position);
        // Property 5 from the base class chooses the axis here; 15 writes x, anything else writes
        // y.
        if (this.getProperty(5) == 15) {
            ((Sprite)this.target).position[0] = this.lastPosition;
            return;
        }
        ((Sprite)this.target).position[1] = this.lastPosition;
    }

    @Override
    public final int getProperty(int n) {
        // Property 3 gives velocity in whole units, 10220220 the raw fixed-point velocity, 2212041
        // the raw fixed-point position, and 10220222 maxBounces; others go to the base class.
        switch (n) {
            case 3: {
                return GameCanvas.fromFixed(this.velocity);
            }
            case 2212041: {
                return this.position;
            }
            case 10220220: {
                return this.velocity;
            }
            case 10220222: {
                return this.maxBounces;
            }
            default: {
                return super.getProperty(n);
            }
        }
    }

    @Override
    public final boolean setProperty(int n, int n2) {
        // Limits arrive in whole units, kept raw in the base bounds and converted to fixed point.
        // Property 3 takes whole units while 2212041 and 10220220 take raw fixed-point values.
        // Unknown properties go to the base class and still return true.
        switch (n) {
            case 0: {
                this.upperBound = n2;
                this.maxLimit = GameCanvas.toFixed(n2);
                return true;
            }
            case 1: {
                this.lowerBound = n2;
                this.minLimit = GameCanvas.toFixed(n2);
                return true;
            }
            case 3: {
                this.velocity = GameCanvas.toFixed(n2);
                return true;
            }
            case 905071: {
                this.acceleration = n2;
                return true;
            }
            case 905072: {
                // Absolute values keep the speed clamps in update symmetric in both directions.
                this.maxSpeed = Math.abs(n2);
                return true;
            }
            case 1110031: {
                this.minSpeed = Math.abs(n2);
                return true;
            }
            case 2212041: {
                this.position = n2;
                return true;
            }
            case 10220220: {
                this.velocity = n2;
                return true;
            }
            case 10220222: {
                this.maxBounces = n2;
                return true;
            }
            default: {
                super.setProperty(n, n2);
                return true;
            }
        }
    }

    public final void snapToEdge() {
        // Zero velocity counts as heading for the lower limit.
        if (this.velocity > 0) {
            this.position = this.maxLimit;
        } else {
            this.position = this.minLimit;
        }
        this.syncPosition();
    }
}
