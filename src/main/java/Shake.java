/**
 * Shake: a vertical behaviour that moves its sprite under gravity, in GameCanvas int fixed point. It makes the
 * host hop back onto the paddle (end mode 9: stop at the ground and fire event 9), fall off it, and bonus capsules
 * fall (end mode 10: no ground, keep falling).
 */
public final class Shake
extends Attributes {
    /**
     * A sixteenth of toFixed(1) added to the velocity each tick, so the speed grows by one whole
     * pixel per tick every 16 ticks.
     */
    private int gravity = GameCanvas.toFixed(1) / 16;
    private int velocity;
    private int position;
    /**
     * Until property 21100213 sets it, the ground check in end mode 9 cannot trigger short of the
     * position reaching Integer.MAX_VALUE.
     */
    private int ground = Integer.MAX_VALUE;
    private int rebounds;
    private int delay;

    public Shake(Sprite sprite) {
        super(sprite, 16);
        // Calls attach so that a new Shake starts in end mode 10 (falling, no ground) from the
        // sprite's current y.
        this.attach(sprite, 16);
    }

    public final void attach(Sprite sprite, int n) {
        super.attach(sprite, n);
        this.mode = 10;
        // Re-read on every attach, so the first update moves the sprite from where it stands and
        // not from an earlier host's height.
        this.position = GameCanvas.toFixed(sprite.position[1]);
    }

    public final void update() {
        if (this.target == null) {
            return;
        }
        // While the delay counts down, velocity and position stay as they are. For example, delay
        // 3 moves the sprite on the fourth update.
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        // Velocity is updated before position. From rest with gravity g, the position is g after
        // one tick and 3g after two.
        this.velocity += this.gravity;
        this.position += this.velocity;
        // The check applies only while falling. After a rebound the velocity is negative, so the
        // sprite can rise off the ground without being clamped again.
        if (this.mode == 9 && this.velocity > 0 && this.position >= this.ground) {
            this.position = this.ground;
            if (this.rebounds > 0) {
                this.rebounds--;
                // The full speed is reversed, so each rebound climbs back about as high as the
                // drop.
                this.velocity = 0 - this.velocity;
            } else {
                this.velocity = 0;
                // When fireEvent(9) returns false, the target's y is not written this tick.
                if (!this.fireEvent(9)) {
                    return;
                }
            }
        }
        this.target.position[1] = GameCanvas.fromFixed(this.position);
    }

    public final int getProperty(int n) {
        switch (n) {
            case 3: {
                // Property 3 is read and written in whole pixels. 10220220 is the same velocity in
                // raw fixed point.
                return GameCanvas.fromFixed(this.velocity);
            }
            case 10220220: {
                return this.velocity;
            }
            case 21100210: {
                return this.gravity;
            }
            case 21100212: {
                return this.delay;
            }
            case 21100213: {
                return this.ground;
            }
            case 21100214: {
                return this.rebounds;
            }
            default: {
                return super.getProperty(n);
            }
        }
    }

    public final boolean setProperty(int n, int n2) {
        switch (n) {
            // velocity in whole pixels per tick
            case 3: {
                // Negative values move the sprite up, since gravity adds positive velocity.
                this.velocity = GameCanvas.toFixed(n2);
                return true;
            }
            // velocity, fixed
            case 10220220: {
                this.velocity = n2;
                return true;
            }
            // gravity, fixed pixels per tick per tick
            case 21100210: {
                this.gravity = n2;
                return true;
            }
            // ticks to wait before moving
            case 21100212: {
                this.delay = n2;
                return true;
            }
            // ground, fixed: end mode 9 stops here
            case 21100213: {
                this.ground = n2;
                return true;
            }
            // rebounds off the ground before the end mode applies
            case 21100214: {
                this.rebounds = n2;
                return true;
            }
            default: {
                return super.setProperty(n, n2);
            }
        }
    }
}
