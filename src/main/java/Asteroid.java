/*
 * Moves an asteroid in fixed-point world coordinates through its own Motion, wrapping at the world
 * edges, and checks each frame for a hit on the ship through a Cell. canUpdate adds velocity to
 * position, wraps, copies the pixel position to the sprite and the cell, then tests the ship.
 * split and splitOnce remove the asteroid and add next-size pieces through the game. The align
 * overrides keep the Motion in step when the sprite is moved from outside.
 */
import javax.microedition.lcdui.Graphics;

public final class Asteroid extends Sprite
{
    private MeteorGame game;
    private Motion motion;
    private Cell cell;
    /**
     * Half the frame width in fixed point; also the margin past each world edge before wrapping.
     */
    private long radius;
    private long minX;
    private long maxX;
    private long minY;
    private long maxY;
    private WireShape sprite;
    private int size;
    /**
     * Scratch Motion shared by every asteroid and handed to Cell.timeToHit.
     */
    private static Motion tempMotion;
    
    static {
        Asteroid.tempMotion = new Motion();
    }
    
    /**
     * size indexes game.sizeFrames and picks the outline: 0 and 1 get a WireShape, while 2 returns
     * early without one, so drawAt paints only the frame.
     */
    public Asteroid(final MeteorGame game, final int n, final int n2, final int size) {
        super(n, n2, game.sizeFrames[size]);
        this.game = game;
        this.size = size;
        (this.motion = new Motion()).setPosition(FixedPoint.fromInt(n), FixedPoint.fromInt(n2));
        this.radius = FixedPoint.fromInt(game.sizeFrames[size].getExtent()[2]) / 2L;
        this.minX = 0L - this.radius;
        this.maxX = MeteorGame.worldWidth + this.radius;
        this.minY = 0L - this.radius;
        this.maxY = MeteorGame.worldHeight + this.radius;
        this.timers[2] = 5;
        this.listener = game;
        this.priority = 200;
        this.cell = new Cell(FixedPoint.fromInt(n), FixedPoint.fromInt(n2), this.radius);
        switch (size) {
            case 0: {
                this.sprite = new WireShape(game.fanPath);
                break;
            }
            case 1: {
                this.sprite = new WireShape(game.smallPath);
                break;
            }
            case 2: {
                return;
            }
        }
        this.sprite.setRestPos(MeteorGame.colorGreen);
        this.sprite.setDepth(1);
        this.sprite.setAnchor(GameCanvas.defaultTailColor);
        this.sprite.lock();
        this.sprite.setSpin(0, 0, 15);
    }
    
    /**
     * Each align override moves the sprite, then copies its new pixel position into motion so the
     * next canUpdate starts from there.
     */
    @Override
    public final void alignTop(final int n) {
        super.alignTop(n);
        this.motion.setScreenPosition(this.position[0], this.position[1]);
    }
    
    @Override
    public final void alignLeft(final int n) {
        super.alignLeft(n);
        this.motion.setScreenPosition(this.position[0], this.position[1]);
    }
    
    @Override
    public final void alignBottom(final int n) {
        super.alignBottom(n);
        this.motion.setScreenPosition(this.position[0], this.position[1]);
    }
    
    @Override
    public final void alignRight(final int n) {
        super.alignRight(n);
        this.motion.setScreenPosition(this.position[0], this.position[1]);
    }
    
    /**
     * A hit needs both the sprite overlap and a non-negative timeToHit; the ship then bounces off
     * the cell and the game hears of both the ship hit and this asteroid.
     */
    @Override
    public final boolean canUpdate() {
        final long[] acceleration = this.motion.getVelocity();
        final long[] velocity = this.motion.getPosition();
        velocity[0] += acceleration[0];
        velocity[1] += acceleration[1];
        // wrap around the world edges
        if (velocity[0] < this.minX) {
            velocity[0] += MeteorGame.worldWidth + (this.radius << 1);
        }
        else if (velocity[0] > this.maxX) {
            velocity[0] -= MeteorGame.worldWidth + (this.radius << 1);
        }
        if (velocity[1] < this.minY) {
            velocity[1] += MeteorGame.worldHeight + (this.radius << 1);
        }
        else if (velocity[1] > this.maxY) {
            velocity[1] -= MeteorGame.worldHeight + (this.radius << 1);
        }
        this.motion.setPosition(velocity[0], velocity[1]);
        final int[] screenPosition = this.motion.getPixelPosition();
        this.position[0] = screenPosition[0];
        this.position[1] = screenPosition[1];
        final long[] position = this.motion.getPosition();
        this.cell.setPosition(position[0], position[1]);
        if (this.overlaps(this.game.getShipSprite())) {
            final Motion shipMotion = this.game.getShipMotion();
            final long[] shipVelocity = shipMotion.getPosition();
            if (this.cell.timeToHit(shipVelocity[0], shipVelocity[1], MeteorGame.halfRadius, Asteroid.tempMotion, Motion.STEP) >= 0L) {
                this.cell.bounce(this.game.getShipMotion());
                this.game.onShipHit();
                this.game.onAsteroidHit(this);
            }
        }
        return true;
    }
    
    public final Cell getCell() {
        return this.cell;
    }
    
    public final long getRadius() {
        return this.radius;
    }
    
    @Override
    public final boolean drawAt(final int n, final int n2, final Graphics graphics) {
        if (this.sprite != null) {
            this.sprite.paint(graphics, n, n2);
        }
        return super.drawAt(n, n2, graphics);
    }
    
    public final void setVelocity(final long n, final long n2) {
        this.motion.setVelocity(n, n2);
    }
    
    public final int getSize() {
        return this.size;
    }
    
    /**
     * Replaces this asteroid with n next-size pieces spread evenly, starting half a step in: n = 3
     * gives 60, 180 and 300 degrees. Each starts with this asteroid's velocity reversed and speed
     * raised by speedF before rotating; n must be positive, since 360 / n throws
     * ArithmeticException for 0.
     */
    public final void split(final int n) {
        this.remove();
        final int n2 = 360 / n;
        int n3 = n2 / 2;
        final long speed = this.motion.getSpeed();
        for (int i = 0; i < n; ++i) {
            final Asteroid piece = new Asteroid(this.game, this.position[0], this.position[1], this.size + 1);
            final Motion motion = piece.motion;
            motion.setPosition(0L, 0L);
            motion.setVelocity(0L - this.motion.getVelocity()[0], 0L - this.motion.getVelocity()[1]);
            motion.setSpeed(speed + MeteorGame.speedF);
            motion.rotate(FixedPoint.fromInt(n3));
            motion.setScreenPosition(this.position[0], this.position[1]);
            this.game.addAsteroid(piece);
            n3 += n2;
        }
    }
    
    /**
     * Replaces this asteroid with one next-size piece moving the same way, faster by speedF.
     */
    public final void splitOnce() {
        this.remove();
        final long speed = this.motion.getSpeed();
        final Asteroid piece = new Asteroid(this.game, this.position[0], this.position[1], this.size + 1);
        final Motion motion = piece.motion;
        motion.setPosition(0L, 0L);
        motion.setVelocity(this.motion.getVelocity()[0], this.motion.getVelocity()[1]);
        motion.setSpeed(speed + MeteorGame.speedF);
        motion.setScreenPosition(this.position[0], this.position[1]);
        this.game.addAsteroid(piece);
    }
}
