/*
 * Animated player figure cut from one sprite sheet, sized by the current grid size. It is its own
 * listener, so Sprite's callback timer drives an idle loop that now and then shows the walk, jump
 * or fall pose and then returns to idle. release and startSlide hand vertical motion to a Shake
 * attribute as the Y anchor and switch to the hit animation with the timer stopped. When
 * onMotionEvent gets n2 equal to 9 and n equal to 16, the anchor's final position is copied back,
 * the anchor dropped and the idle loop restarted.
 */
import javax.microedition.lcdui.Image;

public final class PlayerSprite
extends Sprite
implements ActionSink {
    private Animation idleFrame;
    private Animation walkFrame;
    private Animation jumpFrame;
    private Animation fallFrame;
    private Animation hitFrame;
    private int frameWidth;
    private int frameHeight;
    private static int unitSize;
    private static boolean initialized = false;

    public PlayerSprite(Image image) {
        // Frame size follows the grid size, and unlisted sizes fall back to 48 by 55. unitSize is
        // static, so the most recently built player sets it for all of them.
        switch (unitSize = GameMenuCanvas.gridSize) {
            case 8: {
                this.frameWidth = 21;
                this.frameHeight = 24;
                break;
            }
            case 12: {
                this.frameWidth = 32;
                this.frameHeight = 37;
                break;
            }
            case 24: {
                this.frameWidth = 64;
                this.frameHeight = 73;
                break;
            }
            case 36: {
                this.frameWidth = 96;
                this.frameHeight = 110;
                break;
            }
            case 48: {
                this.frameWidth = 128;
                this.frameHeight = 146;
                break;
            }
            case 72: {
                this.frameWidth = 192;
                this.frameHeight = 220;
                break;
            }
            default: {
                this.frameWidth = 48;
                this.frameHeight = 55;
            }
        }
        this.loadFrames(image);
        this.setLayer(this.idleFrame);
        this.listener = this;
        // The first idle tick comes after 24 updates, with code 1.
        this.setTimer(24, (byte)1);
    }

    public final void loadFrames(Image image) {
        boolean bl = false;
        // Checked against the old hit animation before it is replaced, so swapping the sheet in
        // the middle of a hit keeps the hit animation showing.
        if (this.layer == this.hitFrame) {
            bl = true;
        }
        // The four poses sit side by side on the top row; the hit animation starts one frame
        // height down.
        this.idleFrame = new Animation(image, 0, 0, this.frameWidth, this.frameHeight, 1);
        this.walkFrame = new Animation(image, this.frameWidth, 0, this.frameWidth, this.frameHeight, 1);
        this.jumpFrame = new Animation(image, this.frameWidth << 1, 0, this.frameWidth, this.frameHeight, 1);
        this.fallFrame = new Animation(image, this.frameWidth * 3, 0, this.frameWidth, this.frameHeight, 1);
        this.hitFrame = new Animation(image, 0, this.frameHeight, this.frameWidth, this.frameHeight, 2);
        this.hitFrame.setFrameDelay(2);
        if (bl) {
            this.setLayer(this.hitFrame);
            return;
        }
        this.setLayer(this.idleFrame);
    }

    public final void release() {
        // A second call while the first anchor is still attached is ignored.
        if (this.anchorY != null) {
            return;
        }
        Attributes attributes = new Shake(this);
        // Values are fixed point: for a grid of 24 the first is 24/18, about 1.33, and the next is
        // minus 6.
        attributes.setProperty(21100210, GameCanvas.fixedDiv(GameCanvas.toFixed(unitSize), GameCanvas.toFixed(18)));
        attributes.setProperty(10220220, GameCanvas.toFixed(0 - unitSize / 4));
        attributes.setProperty(21100213, GameCanvas.toFixed(this.position[1]));
        attributes.setProperty(21100214, 0);
        attributes.setProperty(4, 9);
        this.setAnchorY(attributes);
        this.setLayer(this.hitFrame);
        // A zero count stops the idle timer, because Sprite.update only counts it down while it is
        // positive.
        this.setTimer(0, (byte)0);
    }

    public final void startSlide() {
        // Like release but without the guard, so it replaces any running anchor; it also uses zero
        // and 10 where release uses minus a quarter unit and 9.
        Attributes attributes = new Shake(this);
        attributes.setProperty(21100210, GameCanvas.fixedDiv(GameCanvas.toFixed(unitSize), GameCanvas.toFixed(18)));
        attributes.setProperty(10220220, 0);
        attributes.setProperty(21100213, GameCanvas.toFixed(this.position[1]));
        attributes.setProperty(21100214, 0);
        attributes.setProperty(4, 10);
        this.setAnchorY(attributes);
        this.setLayer(this.hitFrame);
        this.setTimer(0, (byte)0);
    }

    public final void onDeactivated(Sprite sprite) {
    }

    public final boolean canMove(Sprite sprite) {
        return true;
    }

    public final boolean canAct(Sprite sprite) {
        return true;
    }

    public final boolean onMotionEvent(Sprite sprite, int n, int n2) {
        switch (n2) {
            case 9: {
                if (n == 16) {
                    // Reads the anchor's fixed-point result before setAnchorY(null) invalidates
                    // and drops it.
                    this.position[1] = GameCanvas.fromFixed(this.anchorY.getProperty(21100213));
                    this.setAnchorY(null);
                    this.setLayer(this.idleFrame);
                    this.setTimer(12, (byte)1);
                    return false;
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    public final void onTimer(Sprite sprite, int code) {
        switch (code) {
            case 1: {
                // Only the idle pose rolls: one chance in three per tick, then walk 3 in 5, jump 1
                // in 5, fall 1 in 5. Otherwise the tick is rescheduled after 12 updates.
                if (this.layer == this.idleFrame && GameCanvas.random(3) == 0) {
                    switch (GameCanvas.random(5)) {
                        case 0: 
                        case 3: 
                        case 4: {
                            this.setLayer(this.walkFrame);
                            // Walk lasts 2 updates, and jump and fall last 24, before code 2
                            // restores idle and restarts the 24-update tick.
                            this.setTimer(2, (byte)2);
                            return;
                        }
                        case 1: {
                            this.setLayer(this.jumpFrame);
                            this.setTimer(24, (byte)2);
                            return;
                        }
                        case 2: {
                            this.setLayer(this.fallFrame);
                            this.setTimer(24, (byte)2);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                this.setTimer(12, (byte)1);
                break;
            }
            case 2: {
                this.setLayer(this.idleFrame);
                this.setTimer(24, (byte)1);
                return;
            }
            default: {
                break;
            }
        }
    }
}
