/*
 * Runs one wave-shooter game on top of ArcadeScreen: it builds each wave of an invader grid and
 * four bunkers, moves the player's ship from key input, spawns bullets, a bonus saucer and
 * short-lived effect sprites, and keeps score, lives and level. Sprites call back into this class
 * through canAct, canMove, onMotionEvent, onTimer and onDeactivated, and each callback branches on
 * the sprite id stored in timers[2]. The int field state controls the flow: 4 while the grid
 * slides in, 1 while playing, 2 after the ship is hit, 3 while a new ship arrives. Messages carry
 * timer ids that come back through onDeactivated, which chains level clear, level start, lost
 * life, game over and high score.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Space Invaders-inspired wave-shooter
// Sprite ids (timers[2]): 1=player bullet, 2=enemy bullet, 3=saucer, 4=ship, 5=bunker, 10=ship arrival effect, 12=invader grid, 15=hit spark
// Timer/message ids: 6=next ship, 7=game over, 8=leave after new high score, 13=level cleared, 14=start level
public final class InvasionScreen extends ArcadeScreen
{
    // === Invasion HUD & layout ===
    private static String themeKey = "theme";
    /**
     * Running score; addScore also grants a life at each 5000-point boundary it crosses.
     */
    private int score;
    /**
     * Sound handle for the theme; it stays -1 until loadSounds runs.
     */
    private static int themeId = -1;
    private static int stepSize = 1;

    // === Effect colours ===
    private static int[] colorA = {0xa5, 0x99, 0x92};
    /**
     * Burst and trail colours are RGB triples with one 0-255 int per channel.
     */
    private static int[] colorB = {0x62, 0xe3, 0x4b};
    public static final int[] colorOrange = {0xff, 0xb7, 0x3c};
    public static final int[] colorPurple = {0xd1, 0x31, 0xef};
    public static final int[] colorPink = {0xfd, 0x53, 0x6f};
    private static int[] colorBrown = {0x4a, 0x14, 0x02};
    /**
     * Colour that each trail spark fades toward; spawnTrail derives its per-channel step from the
     * gap to this base.
     */
    private static int[] colorBase = {0xad, 0x38, 0x17};
    private static int[] colorAmber = {0xff, 0xa0, 0x00};

    // === Grid, bunkers, bullets, ship ===
    private InvaderGrid grid;
    /**
     * Fixed-point polyline point lists built and scaled to the tile size in initSprites; pathSwarm
     * shapes the ship arrival effect and pathBurst the explosion bursts.
     */
    private long[][] pathDive, pathWeave, pathZigzag, pathSwarm, pathLoop;
    public long[][] pathBurst;
    private Animation[] invaderFrames;
    private Animation shipFrame, playerBulletFrame;
    private Animation[] enemyBulletFrames;
    private Animation explosionFrame, saucerFrame;
    public Animation backgroundFrame, explosionAnim;
    private Sprite saucer, ship;
    public Sprite background;
    /**
     * Exactly four bunkers, rebuilt by each buildWave call and read by index 0 for the ship's
     * height.
     */
    private TileBoard[] bunkers = new TileBoard[4];
    /**
     * playerShots counts player bullets in flight (at most one, because keyPressed only fires when
     * it is below 1); lives goes to -1 on the final loss, and every check treats lives >= 0 as
     * still playing.
     */
    private int playerShots, lives;
    /**
     * Zero-based level; the level message shows level + 1.
     */
    public int level;
    /**
     * True while the bunkers still stand; while set, both kinds of bullet stop at a bunker.
     */
    private boolean introActive;
    /**
     * Ship pixels per frame and player bullet speed, passed through GameMenuCanvas.scaleValue so
     * they follow the screen size; enemy bullets move at half of shotOffset.
     */
    private int moveStep = GameMenuCanvas.scaleValue(GameCanvas.parseValue("3"));
    private int shotOffset = GameMenuCanvas.scaleValue(GameCanvas.parseValue("9"));
    /**
     * shipX holds the ship's x in fixed point so moves below one pixel build up; shipY is the rest
     * height that the recoil dip returns to; saucerTimer counts frames in state 1 toward the next
     * saucer.
     */
    private int shipX, saucerTimer, shipY;
    /**
     * Factor by which a trail spark's radius grows each frame; over its 8-frame life that is about
     * 1.15^8, roughly 3 times.
     */
    private long speedFactor;
    /**
     * Holds the live trail sparks (id 15), oldest first, so spawnTrail can cap them at three.
     */
    private Vector enemyBullets = new Vector();
    private boolean themeStarted;

    // === Currently unused state ===
    private int lastKey = -1;
    private boolean paused = false;
    private long lastTick = -1;
    private boolean playing = false;
    private boolean gameOver = false;

    public InvasionScreen(GameMenuCanvas main)
    {
        super(main);
        // Parsed once here so canMove does not have to parse the string on every frame.
        speedFactor = FixedPoint.parse("1.15");
    }

    private final void updateHud()
    {
        // The score is always shown; lives are shown only while they are 0 or more, so the HUD
        // keeps its last value after the final loss.
        setHudValue(app.getProperty("G_SCORE"), score);
        if(lives >= 0)
        {
            setHudValue(app.getProperty("G_LIVES"), lives);
        }
    }

    public final void addScore(final int scoreValue)
    {
        int previousScore;
        previousScore = this.score;
        // Example: from 4980, adding 30 gives 5010; 5010 / 5000 = 1 is more than 4980 / 5000 = 0,
        // so one life is added. One large award that crosses several boundaries still adds only
        // one life.
        this.score = this.score + scoreValue;
        // An extra life for every 5000 points
        if(this.score / 5000 > previousScore / 5000)
        {
            ++this.lives;
            createLabel("+1", ship.position[0], ship.position[1], 250);
        }

        this.updateHud();
    }

    public final void advanceLevel()
    {
        // The level is raised before saving, so a restored game starts at the next level rather
        // than repeating the one just cleared.
        this.incrementLevel();

        try
        {
            // A failed save is ignored so that clearing a level never stops the game.
            this.saveState();
        }
        catch(Exception exception)
        {
            ;
        }

        // Timer id 13 arrives in onDeactivated after 96 ticks; it removes the wave and shows the
        // next level message.
        this.scheduleEvent(13, 96);
    }

    private final void incrementLevel()
    {
        ++this.level;
    }

    private final void buildWave()
    {
        // State 4 blocks ship input in updateFrame until the grid's slide-in ends in
        // onMotionEvent.
        this.state = 4;
        this.introActive = true;
        // An 11-column by 5-row grid; invaderFrames supplies one animation per row.
        this.grid = new InvaderGrid(this, 11, 5);
        this.addSprite(this.grid, 190);

        for(int i = 0; i < this.invaderFrames.length; ++i)
        {
            this.grid.setAnimation(i, this.invaderFrames[i]);
        }

        // Centres the grid horizontally, and alignBottom(0) starts its bottom edge at y = 0, from
        // where the Scroller below moves it down.
        this.grid.alignLeft((GameMenuCanvas.gameWidth - this.grid.getBounds()[2]) / 2);
        this.grid.alignBottom(0);
        ((InvaderGrid)this.grid).timers[2] = 12;
        this.grid.listener = this;
        // The Scroller drives the grid's y; when it raises motion event 9, onMotionEvent snaps it
        // to its edge, detaches it and starts play.
        Scroller gridScroll = new Scroller(this.grid, 16);
        gridScroll.setProperty(3, ArcadeScreen.tileSize / 3);
        gridScroll.setProperty(0, ArcadeScreen.tileSize * 2 + ArcadeScreen.tileSize / 2);
        gridScroll.setProperty(10220222, 0);
        gridScroll.setProperty(4, 9);
        this.grid.setAnchorY(gridScroll);
        int spacing=3*ArcadeScreen.tileSize;
        // Centres the span of three gaps between the four bunkers. Example with a width of 240 and
        // a tile size of 18: spacing is 54, startX is (240 - 162) / 2 = 39, so the bunkers sit at
        // x 39, 93, 147 and 201, all at y = 12 tiles.
        int startX = (GameMenuCanvas.gameWidth - (spacing*3)) / 2;

        for(int i = 0; i < 4; ++i)
        {
            this.bunkers[i] = new TileBoard(startX, ArcadeScreen.tileSize  * 12,  this.explosionFrame, this);
            ((TileBoard)this.bunkers[i]).timers[2] = 5;
            this.addSprite(this.bunkers[i], 170);
            startX += spacing;
        }
    }

    private final void moveShipLeft(final int limit)
    {
        // The ship's centre may not go left of half its own width, or left of limit if that is
        // larger. With Integer.MIN_VALUE, as updateFrame passes, only the half width applies: for
        // an 18-pixel ship at x 10 with a step of 3, the result 7 is clamped to 9.
        int clamp = Math.max(limit, this.ship.getBounds()[2] / 2);
        this.shipX -= this.moveStep;
        ((Sprite)this.ship).position[0] = GameCanvas.fromFixed(this.shipX);

        if(((Sprite)this.ship).position[0] < clamp)
        {
            ((Sprite)this.ship).position[0] = clamp;
            // After clamping, shipX is reset from the pixel value so that the fixed-point position
            // does not drift past the edge.
            this.shipX = GameCanvas.toFixed(((Sprite)this.ship).position[0]);
        }
    }

    private final void moveShipRight(final int limit)
    {
        // Mirror of moveShipLeft: the centre stays at least half the ship's width inside the right
        // edge of the play area.
        int clamp = Math.min(limit, GameMenuCanvas.gameWidth - this.ship.getBounds()[2] / 2);
        this.shipX += this.moveStep;
        ((Sprite)this.ship).position[0] = GameCanvas.fromFixed(this.shipX);

        if(((Sprite)this.ship).position[0] > clamp)
        {
            ((Sprite)this.ship).position[0] = clamp;
            this.shipX = GameCanvas.toFixed(((Sprite)this.ship).position[0]);
        }
    }

    public final void fireEnemyBullet(final int x, final int y, final int bulletType)
    {
        if(this.playerShots >= 1)
        {
            return;
        }

        System.out.println("Fire Enemy Bullet!");
        // Enemy bullets fall at half the player bullet speed; the positive speed moves them down.
        int speed = this.shotOffset / 2;
        Animation frame = null;
        // Type 0 uses frame 2, types 1 and 2 share frame 0, and any other type uses frame 1.
        // spawnTrail later picks the spark colour from whichever frame the bullet carries.
        switch(bulletType)
        {
            case 0:
                frame = this.enemyBulletFrames[2];
                break;
            case 1:
                frame = this.enemyBulletFrames[0];
                break;
            case 2:
                frame = this.enemyBulletFrames[0];
                break;
            default:
                frame = this.enemyBulletFrames[1];
        }

        Sprite bullet = new Sprite(x, y, frame);
        ((Sprite)bullet).timers[2] = 2;
        this.addSprite(bullet, 180);
        Scroller bulletScroll = new Scroller(bullet, 16);
        bulletScroll.setProperty(10220220, speed);
        bulletScroll.setProperty(10220222, 0);
        bulletScroll.setProperty(4, 10);
        bullet.setAnchorY(bulletScroll);
        // The bullet is limited to the range from y = 0 to the game height; clampVertical applies
        // that limit in the mode given by the flag byte.
        bullet.setLimits(Integer.MIN_VALUE, 0, Integer.MAX_VALUE, GameMenuCanvas.gameHeight);
        bullet.clampVertical((byte)19);
        bullet.listener = this;
    }

    private final void onShipDestroyed()
    {
        // State 2 blocks input and further hits on the ship while the explosion plays.
        this.state = 2;
        this.ship.hide();
        // The hidden ship lives 96 more ticks; its deactivation (id 4) in onDeactivated then shows
        // the lost-life or game-over message.
        this.ship.setLifetime((short)96);
        this.addSprite(new Sprite(((Sprite)this.ship).position[0], ((Sprite)this.ship).position[1], this.explosionAnim.copy()));
        --this.lives;

        if(this.lives >= 0)
        {
            this.updateHud();
        }

        try
        {
            // While lives remain, the reduced count is saved; on the final loss the save is
            // cleared so the dead game cannot be resumed.
            if(this.lives >= 0) this.saveState(); else this.app.clearSaveGame();
        }
        catch(Exception exception)
        {
            ;
        }

        this.spawnPathSprite(((Sprite)this.ship).position[0], ((Sprite)this.ship).position[1], this.pathBurst, colorA);
        this.spawnPathSprite(((Sprite)this.ship).position[0], ((Sprite)this.ship).position[1], this.pathBurst, colorB);
    }

    private final void spawnShip()
    {
        // State 3 lasts until the arrival effect (id 10) ends, when onDeactivated shows the ship
        // and sets state 1.
        this.state = 3;
        this.ship = new Sprite(this.shipFrame);
        TileBoard bunker = this.bunkers[0];
        // The ship's top is placed two tiles below the top of the first bunker, so buildWave must
        // have run before this call.
        this.ship.alignTop(bunker.getBounds()[1] + ArcadeScreen.tileSize * 2);
        // Stored as the rest height that onTimer restores after each shot's recoil dip.
        this.shipY = ((Sprite)this.ship).position[1];
        ((Sprite)this.ship).position[0] = GameMenuCanvas.gameWidth / 2;
        ((Sprite)this.ship).timers[2] = 4;
        this.ship.setBlinkPeriod(1);
        this.ship.listener = this;
        this.addSprite(this.ship);
        // shipX starts in sync with the centred pixel position that the move methods step from.
        this.shipX = GameCanvas.toFixed(((Sprite)this.ship).position[0]);
        InvasionScreen screen = this;
        WireShape wireShape = WireShape.fromPolyline(pathSwarm);

        wireShape.setRestPos(colorA);
        wireShape.setDepth(4);
        wireShape.setAnchor(colorB);
        wireShape.setTarget(colorB, 40);
        wireShape.setScale(FixedPoint.fromInt(15L));
        wireShape.setScaleRange(0L, Long.MAX_VALUE,-FixedPoint.one / 3L);
        // The arrival effect is drawn above most sprites at priority 201, and its listener is this
        // screen so that its end comes back as id 10.
        Sprite arrival = new Sprite(((Sprite)screen.ship).position[0], ((Sprite)screen.ship).position[1], new Animation(wireShape));
        ((Sprite)arrival).timers[2] = 10;
        arrival.priority = 201;
        arrival.listener = screen;
        screen.addSprite(arrival);
    }

    /**
     * Creates a spinning wire burst in path's shape that starts in startColor, heads toward
     * colorBrown, starts at a random angle and sits at priority 175. The sprite is returned so
     * callers can change it further.
     */
    public final Sprite spawnPathSprite(final int x, final int y, final long[][] path, final int[] startColor)
    {
        WireShape shape = new WireShape(path);
        shape.setRestPos(startColor);
        shape.setDepth(1);
        shape.setAnchor(colorBrown);
        shape.setTarget(colorBrown, 48);
        shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 5L);
        shape.setSpin(0, 0, 2);
        shape.setAngle(GameCanvas.random(360));
        shape.startMotion(FixedPoint.one, FixedPoint.one / 4L);
        Sprite sprite = new Sprite(x, y, new Animation(shape));
        sprite.priority = 175;
        this.addSprite(sprite);
        return sprite;
    }

    public final void spawnTrail(final int x, final int y, final Sprite bullet)
    {
        // At most three sparks at a time: the oldest one goes
        if(this.enemyBullets.size() == 3)
        {
            // Removes the oldest spark; its Vector entry is dropped in onDeactivated under id 15,
            // not here.
            Sprite oldest=(Sprite) this.enemyBullets.elementAt(0);
            oldest.remove();
        }

        int[] color = null;
        // Player bullets (id 1) make colorA sparks; enemy bullets are coloured by frame, with
        // frame 0 purple, frame 1 pink and any other orange; any other id uses amber.
        switch(bullet.timers[2])
        {
            case 1:
                color = colorA;
                break;
            case 2:
                Animation frame = bullet.layer;
                if(frame == this.enemyBulletFrames[0])
                {
                    color = colorPurple;
                }
                else if(frame == this.enemyBulletFrames[1])
                {
                    color = colorPink;
                }
                else
                {
                    color = colorOrange;
                }
                break;
            default:
                color = colorAmber;
        }

        int[] colorStep = new int[3];
        for(int ci = 0; ci < 3; ++ci)
        {
            // Per-channel step that canMove passes to GameCanvas.stepColor each frame. For colorA:
            // red (165 - 173) / 8 + 1 = 0, green (153 - 56) / 8 + 1 = 13, blue (146 - 23) / 8 + 1
            // = 16.
            colorStep[ci] = (color[ci] - colorBase[ci]) / 8 + 1;
        }

        ArcTrail trail = new ArcTrail(ArcadeScreen.tileSize / 6);
        trail.filled = false;
        trail.setColor(color);
        trail.setSegmentCount(1);
        Sprite spark = new Sprite(x, y, new Animation(trail));
        // The step array rides on the sprite so canMove can read it back without a lookup.
        spark.userData = colorStep;
        ((Sprite)spark).timers[2] = 15;
        spark.listener = this;
        // The spark lasts 8 ticks, the same count the colour step is divided by.
        spark.setLifetime((short)8);
        spark.priority = 171;
        this.addSprite(spark);
        this.enemyBullets.addElement(spark);
    }

    private static void scalePath(long[][] path)
    {
        // Paths are designed for a tile size of 18
        long scaleRatio = FixedPoint.divide(FixedPoint.fromInt(ArcadeScreen.tileSize), FixedPoint.fromInt(18L));
        if(ArcadeScreen.tileSize != 18)
            for(int i = 0; i < path.length; ++i)
            {
                path[i][0] = FixedPoint.multiply(path[i][0], scaleRatio);
                path[i][1] = FixedPoint.multiply(path[i][1], scaleRatio);
            }
    }

    public final boolean canAct(final Sprite sprite)
    {
        // Each case returns false when it has handled a collision for the sprite; every other path
        // returns true.
        switch(sprite.timers[2])
        {
            case 1:
                // Outside state 2, a player bullet that overlaps the grid goes no further.
                if(this.state != 2 && this.grid.overlaps(sprite))
                    return false;

                if(this.saucer != null && this.saucer.overlaps(sprite))
                {
                    InvasionScreen invadersGame = this;
                    invadersGame.saucer.setAnchorX(null);
                    invadersGame.saucer.setLayer(invadersGame.explosionAnim.copy());
                    invadersGame.saucer.listener = null;
                    invadersGame.spawnPathSprite(((Sprite)invadersGame.saucer).position[0], ((Sprite)invadersGame.saucer).position[1], invadersGame.pathBurst, colorPink);
                    invadersGame.spawnPathSprite(((Sprite)invadersGame.saucer).position[0], ((Sprite)invadersGame.saucer).position[1], invadersGame.pathBurst, colorPink);
                    // A saucer hit is worth (level + 1) * 100: 100 on the first level, 300 on the
                    // third.
                    int points = (invadersGame.level + 1) * 100;
                    invadersGame.addScore(points);
                    Sprite label = invadersGame.spawnLabel(String.valueOf(points), ((Sprite)invadersGame.saucer).position[0], ((Sprite)invadersGame.saucer).position[1], 250);
                    int delay = 24;
                    // The saucer's points label stays 24 ticks instead of the 4 that spawnLabel
                    // sets.
                    label.setLifetime((short)delay);
                    label.show();
                    // Clearing the field lets updateFrame spawn a new saucer at its next
                    // 1440-frame check.
                    invadersGame.saucer = null;
                    return false;
                }

                if(this.introActive)
                {
                    for(int i = 0; i < 4; ++i)
                    {
                        if(this.bunkers[i].overlaps(sprite))
                            return false;
                    }
                }

                // Looks for an enemy bullet (id 2) hit by this player bullet; the first one found
                // is removed for 5 points.
                for(Sprite other = (Sprite) this.firstSprite(); other != null; other = other.prevSprite)
                {
                    if(other.timers[2] == 2 && other.overlaps(sprite))
                    {
                        other.remove();
                        this.addScore(5);
                        // The spark sits at the midpoint of the two bullets: a player bullet at
                        // (40, 100) and an enemy bullet at (50, 90) give (45, 95).
                        this.spawnTrail(sprite.position[0] + (other.position[0] - sprite.position[0]) / 2, sprite.position[1] + (other.position[1] - sprite.position[1]) / 2, sprite);
                        return false;
                    }
                }
                break;
            case 2:
                if(this.introActive)
                {
                    for(int i = 0; i < 4; ++i)
                    {
                        if(this.bunkers[i].overlaps(sprite))
                            return false;
                    }
                }

                // Enemy bullets only destroy the ship in state 1, so they pass over it while it is
                // arriving or exploding.
                if(sprite.overlaps(this.ship) && this.state == 1)
                {
                    this.onShipDestroyed();
                    return false;
                }
                break;
            case 4:
                // The grid reached the ship: game over
                if(this.state == 1 && this.grid.overlaps(sprite))
                {
                    // Lives are set to 0 so that the decrement in onShipDestroyed makes them -1,
                    // which leads to game over whatever count was left.
                    this.lives = 0;
                    this.updateHud();
                    this.onShipDestroyed();
                }
        }

        return true;
    }

    public final void onDeactivated(final Sprite sprite)
    {
        int spriteId = sprite.timers[2];

        switch(spriteId)
        {
            // Frees the single shot slot so keyPressed can fire again.
            case 1:
                --this.playerShots;
                return;
            case 3:
                this.saucer = null;
                return;
            case 4:
                // onShipDestroyed has already decremented lives, so 0 here means the last life is
                // now in use.
                if(this.lives >= 0)
                {
                    // Message id 6 comes back here when it ends and calls spawnShip.
                    this.showMessage(app.getProperty("G_LOST_LIFE") , (short)6, 96);
                }
                else
                {
                    try
                    {
                        app.clearSaveGame();
                    }
                    catch(Exception e)
                    {
                        ;
                    }

                    this.showMessage(app.getProperty("G_GAME_OVER"), (short)7, 96);
                }

                return;
            case 6:
                this.spawnShip();
                return;
            case 7:
                // On a new high score, message id 8 is shown before leaving; otherwise the menu
                // opens at once.
                if(app.updateHighScore(this.score))
                {
                    this.showMessage(app.getProperty("G_NEW_HIGH_SCORE"), (short)8, 96);
                }
                else
                {
                    app.showMenu();
                }

                return;
            case 8:
                app.showMenu();
                return;
            case 10:
                this.ship.show();
                this.state = 1;
                return;
            case 13:
                // Level cleared: the old wave is removed and the message for the
                // already-incremented level is shown; id 14 then builds the next wave.
                InvasionScreen screen = this;
                screen.grid.remove();

                for(int i = 0; i < 4; ++i)
                {
                    screen.bunkers[i].remove();
                }

                this.showMessage(this.app.getProperty("G_LEVEL")+" " + (this.level + 1), (short)14, 96);
                return;
            case 14:
                this.buildWave();

                // Only the first level creates a ship here; on later levels the ship from the
                // cleared level stays in play.
                if(this.level == 0)
                {
                    this.spawnShip();
                }
                break;
            case 15:
                // Keeps the Vector that spawnTrail caps at three entries in line with the sparks
                // still alive.
                this.enemyBullets.removeElement(sprite);
        }
    }

    public final boolean onMotionEvent(final Sprite sprite, final int axis, final int event)
    {
        int spriteId = sprite.timers[2];
        switch(spriteId)
        {
            case 12:
                // Event 9 ends the grid's slide-in: it snaps to its end point, loses its Scroller,
                // and syncPos updates the grid's position from the result.
                if(event == 9)
                {
                    ((Scroller)sprite.anchorY).snapToEdge();
                    sprite.setAnchorY(null);
                    ((InvaderGrid)sprite).syncPos();

                    // Only state 4 is changed to 1, so a wave that finishes arriving after the
                    // ship was hit leaves state 2 as it is.
                    if(this.state == 4)
                    {
                        this.state = 1;
                    }

                    return false;
                }
            // A grid event other than 9 falls through to this default.
            default:
                return true;
        }
    }

    public final void onTimer(final Sprite sprite, final int code)
    {
        switch(code)
        {
            // Timer code 1 is the one keyPressed arms after the recoil dip; the case falls through
            // to an empty default.
            case 1:
                ((Sprite)this.ship).position[1] = this.shipY;
            default:
        }
    }

    public final boolean canMove(final Sprite sprite)
    {
        int spriteId = sprite.timers[2];
        switch(spriteId)
        {
            case 15:
                int[] colorStep = (int[])(int[])sprite.userData;
                ArcTrail trail = (ArcTrail)sprite.layer.getFrameAt(0);
                // Each frame the spark's colour moves by its stored step and is aimed at
                // colorBase, fading out over its 8 ticks.
                int[] color = GameCanvas.stepColor(trail.getColor(), colorStep);
                trail.setColor(color);
                trail.setTargetColor(colorBase);

                try
                {
                    // The spark's radius grows by speedFactor each frame; any exception in the
                    // fixed-point multiply is ignored and the old radius kept.
                    trail.setRadius(FixedPoint.multiply(trail.radius, this.speedFactor));
                }
                catch(Exception e)
                {
                    ;
                }

                return true;
            default:
                return true;
        }
    }

    public final void setPaused(final boolean paused)
    {
        super.setPaused(paused);

        if(paused)
        {
            // Clearing themeStarted lets startTheme play the theme again when the game resumes.
            GameCanvas.soundPlayer.stopSound(themeId);
            this.themeStarted = false;
        }
        else
        {
            resumeScreen();
            startTheme();
        }

    }

    public final void onHide()
    {
    }

    public final void loadFromStream(final DataInputStream in) throws IOException
    {
        // The three ints follow saveState's order (score, level, lives); they are read and
        // discarded, and the stream is closed.
        in.readInt();
        in.readInt();
        in.readInt();
        in.close();
    }

    private void saveState() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout of three big-endian ints: score, level, lives. onUpdate and loadFromStream
        // read them in this order.
        out.writeInt(this.score);
        out.writeInt(this.level);
        out.writeInt(this.lives);
        out.close();
        app.saveGame(bytes.toByteArray());
    }

    /**
     * Resumes a saved game: it reads the record written by saveState, rebuilds the sprites and
     * HUD, then starts a wave and a ship at once without the level message.
     */
    public final void onUpdate() throws IOException
    {
        DataInputStream in = this.app.openSaveStream();
        this.level = 0;
        this.score = 0;
        int savedScore = in.readInt();
        int savedLevel = in.readInt();

        this.lives = in.readInt();
        in.close();
        this.score = savedScore;

        // The level is raised one step at a time from 0; a negative saved level leaves it at 0.
        while(this.level < savedLevel)
        {
            this.incrementLevel();
        }

        this.initSprites();
        this.updateHud();
        this.buildWave();
        this.spawnShip();
    }

    public final void onShow()
    {
        // When no saved game is taken up, a new game starts.
        if(!this.offerSavedGame() )
        {
            this.restartGame();
        }

    }

    public final void restartGame()
    {
        // Two lives in reserve: with the ship in play, the game ends on the third loss, when lives
        // reach -1.
        this.lives = 2;
        this.score = 0;
        this.level = 0;
        this.initSprites();
        this.updateHud();
        // Message id 14 builds the first wave and, because the level is 0, spawns the ship.
        this.showMessage(this.app.getProperty("G_LEVEL")+" " + (this.level + 1), (short)14, 96);
    }

    private final void initSprites()
    {
        this.setBackground(GameCanvas.defaultBackground);

        InvasionScreen invadersGame = this;
        InvasionScreen screen = this;
        // Each path is a closed or open polyline of fixed-point points, designed for an 18-pixel
        // tile and scaled straight after it is built.
        screen.pathDive = new long[][]{{FixedPoint.fromInt(-20L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(20L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-15L), FixedPoint.fromInt(20L)}, {FixedPoint.fromInt(0L), FixedPoint.fromInt(-20L)}, {FixedPoint.fromInt(15L), FixedPoint.fromInt(20L)}, {FixedPoint.fromInt(-20L), FixedPoint.fromInt(-5L)}};
        scalePath(screen.pathDive);
        screen.pathWeave = new long[][]{{FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(15L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}};
        scalePath(screen.pathWeave);
        screen.pathZigzag = new long[][]{{FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(0L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}};
        scalePath(screen.pathZigzag);
        screen.pathSwarm = new long[][]{{FixedPoint.fromInt(-15L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(15L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-15L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(15L)}, {FixedPoint.fromInt(15L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(-10L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(-10L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(10L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(10L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(10L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(10L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-10L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-10L)}};
        scalePath(screen.pathSwarm);
        screen.pathLoop = new long[][]{{FixedPoint.fromInt(0L), FixedPoint.fromInt(0L)}, {FixedPoint.fromInt(-10L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(-20L), FixedPoint.fromInt(-25L)}, {FixedPoint.fromInt(-20L), FixedPoint.fromInt(-35L)}, {FixedPoint.fromInt(-10L), FixedPoint.fromInt(-40L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-40L)}, {FixedPoint.fromInt(0L), FixedPoint.fromInt(-30L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-40L)}, {FixedPoint.fromInt(10L), FixedPoint.fromInt(-40L)}, {FixedPoint.fromInt(20L), FixedPoint.fromInt(-35L)}, {FixedPoint.fromInt(20L), FixedPoint.fromInt(-25L)}, {FixedPoint.fromInt(10L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(0L), FixedPoint.fromInt(0L)}};
        scalePath(screen.pathLoop);
        screen.pathBurst = new long[][]{{FixedPoint.fromInt(-9L), FixedPoint.fromInt(0L)}, {FixedPoint.fromInt(-4L), FixedPoint.fromInt(-9L)}, {FixedPoint.fromInt(-4L), FixedPoint.fromInt(-9L)}, {FixedPoint.fromInt(9L), FixedPoint.fromInt(0L)}, {FixedPoint.fromInt(4L), FixedPoint.fromInt(9L)}, {FixedPoint.fromInt(-4L), FixedPoint.fromInt(9L)}, {FixedPoint.fromInt(-9L), FixedPoint.fromInt(0L)}};
        scalePath(screen.pathBurst);
        Image invasionImage = null;
        Image invadersImage = null;

        // If an image fails to load, the error is printed and the Animation constructors below
        // still receive null.
        try
        {
            invasionImage = GameCanvas.createImage("invasion.png");
            invadersImage = GameCanvas.createImage("invaders.png");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        invadersGame.invaderFrames = new Animation[5];
        // Each invader row takes an 11-tile-wide strip from the sheet, one tile high. Rows 1 and 2
        // share the strip at y 0, and rows 3 and 4 the strip at 2 tiles.
        invadersGame.invaderFrames[0] = new Animation(invasionImage, 0, ArcadeScreen.tileSize  * 4, 11 * ArcadeScreen.tileSize, ArcadeScreen.tileSize, 2, 16, 127);
        invadersGame.invaderFrames[1] = new Animation(invasionImage, 0, 0, 11 * ArcadeScreen.tileSize, ArcadeScreen.tileSize, 2, 16, 127);
        invadersGame.invaderFrames[2] = new Animation(invasionImage, 0, 0, 11 * ArcadeScreen.tileSize, ArcadeScreen.tileSize, 2, 16, 127);
        invadersGame.invaderFrames[3] = new Animation(invasionImage, 0, ArcadeScreen.tileSize  * 2, 11 * ArcadeScreen.tileSize, ArcadeScreen.tileSize, 2, 16, 127);
        invadersGame.invaderFrames[4] = new Animation(invasionImage, 0, ArcadeScreen.tileSize  * 2, 11 * ArcadeScreen.tileSize, ArcadeScreen.tileSize, 2, 16, 127);
        invadersGame.shipFrame = new Animation(invadersImage, 0, 0, ArcadeScreen.tileSize , ArcadeScreen.tileSize, 1);
        invadersGame.playerBulletFrame = new Animation(invadersImage, 0, ArcadeScreen.tileSize, ArcadeScreen.tileSize / 9, ArcadeScreen.tileSize / 3, 1);
        int bulletWidth = Math.max(ArcadeScreen.tileSize / 9, 1);
        // Enemy bullets are at least 1 by 3 pixels, so they stay visible on small tile sizes.
        int bulletHeight = Math.max(ArcadeScreen.tileSize / 3, 3);
        invadersGame.enemyBulletFrames = new Animation[3];
        invadersGame.enemyBulletFrames[0] = new Animation(invadersImage, ArcadeScreen.tileSize / 9, ArcadeScreen.tileSize, bulletWidth, bulletHeight, 1);
        invadersGame.enemyBulletFrames[1] = new Animation(invadersImage, ArcadeScreen.tileSize / 9 * 2, ArcadeScreen.tileSize, bulletWidth, bulletHeight, 1);
        invadersGame.enemyBulletFrames[2] = new Animation(invadersImage, ArcadeScreen.tileSize / 9 * 3, ArcadeScreen.tileSize, bulletWidth, bulletHeight, 1);
        invadersGame.explosionAnim = new Animation(invadersImage, ArcadeScreen.tileSize, 0, ArcadeScreen.tileSize, ArcadeScreen.tileSize, 4, 15, 2);
        // The explosion plays through once; callers use copy() so each explosion has its own
        // playback.
        invadersGame.explosionAnim.setMaxLoops(1);
        invadersGame.explosionAnim.setParent((Animation)null);
        invadersGame.explosionAnim.setFrameDelay(2);
        invadersGame.explosionFrame = new Animation(invadersImage, ArcadeScreen.tileSize * 3, 0, ArcadeScreen.tileSize + ArcadeScreen.tileSize / 2, ArcadeScreen.tileSize + ArcadeScreen.tileSize / 2, 1);
        // At a tile size of 8 the saucer is 5 pixels high; at other sizes it is two thirds of a
        // tile.
        if(ArcadeScreen.tileSize == 8)
        {
            invadersGame.saucerFrame = new Animation(invadersImage, ArcadeScreen.tileSize * 4 + ArcadeScreen.tileSize / 2, 0, ArcadeScreen.tileSize + ArcadeScreen.tileSize / 2, 5, 2, 16, 127);
        }
        else
        {
            invadersGame.saucerFrame = new Animation(invadersImage, ArcadeScreen.tileSize * 4 + ArcadeScreen.tileSize / 2, 0, ArcadeScreen.tileSize + ArcadeScreen.tileSize / 2, ArcadeScreen.tileSize / 3 * 2, 2, 16, 127);
        }

        invadersGame.saucerFrame.setFrameDelay(6);
        invadersGame = this;

        try
        {
            invadersGame.backgroundFrame = new Animation(GameCanvas.createImage("ibg.png"));
            invadersGame.background = new Sprite(invadersGame.backgroundFrame);
            int backgroundX = GameMenuCanvas.gameWidth / 2;
            invadersGame.background.position[0] = backgroundX;
            // The background is centred horizontally with its bottom on the bottom of the play
            // area, at the lowest priority, 0.
            invadersGame.background.alignBottom(GameMenuCanvas.gameHeight);
            invadersGame.addSprite(invadersGame.background, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ArcadeScreen arcadeScreen = this;
        // The HUD items created here are the ones updateHud fills by the same property keys.
        this.addHudItem(arcadeScreen.app.getProperty("G_SCORE"), 7);
        arcadeScreen.addHudItem(arcadeScreen.app.getProperty("G_LIVES"), 1);
        this.startTheme();
    }

    public final boolean updateFrame()
    {
        switch(this.state)
        {
            case 1:
                InvasionScreen invadersGame;
                // Ship movement is read while keys are held, each frame in state 1; left takes
                // precedence over right.
                if(this.app.isKeyDown(2))
                {
                    invadersGame = this;
                    this.moveShipLeft(Integer.MIN_VALUE);
                }
                else if(this.app.isKeyDown(5))
                {
                    invadersGame = this;
                    this.moveShipRight(Integer.MAX_VALUE);
                }
                else
                {
                    invadersGame = this;
                    int step = stepSize;
                    invadersGame = this;
                    int currentStep = stepSize;
                }

                if(this.app.isKeyDown(24))
                {
                    this.grid.dropBomb();
                }

                invadersGame = this;

                // Once the grid reaches the bunkers they are destroyed
                if(invadersGame.introActive && invadersGame.grid.getBottom() >= invadersGame.bunkers[0].getBounds()[1])
                {
                    invadersGame.introActive = false;

                    for(int i = 0; i < invadersGame.bunkers.length; ++i)
                    {
                        invadersGame.bunkers[i].remove();
                        invadersGame.addSprite(new Sprite(((Sprite)invadersGame.bunkers[i]).position[0], ((Sprite)invadersGame.bunkers[i]).position[1], invadersGame.explosionAnim.copy()));
                    }
                }

                ++this.saucerTimer;

                // Every 1440 frames of play a saucer is launched if none is on screen; the counter
                // resets either way.
                if(this.saucerTimer == 1440)
                {
                    this.saucerTimer = 0;
                    invadersGame = this;
                    if(invadersGame.saucer == null)
                    {
                        invadersGame.saucer = new Sprite(invadersGame.saucerFrame);
                        invadersGame.saucer.alignTop(ArcadeScreen.tileSize / 2);
                        invadersGame.saucer.listener = invadersGame;
                        ((Sprite)invadersGame.saucer).timers[2] = 3;
                        // Horizontal limits extend half the saucer's width past each edge, so it
                        // can leave the screen fully before the clamp flag acts.
                        invadersGame.saucer.setLimits(0 - invadersGame.saucer.getBounds()[2] / 2, Integer.MIN_VALUE, GameMenuCanvas.gameWidth + invadersGame.saucer.getBounds()[2] / 2, Integer.MAX_VALUE);
                        invadersGame.saucer.clampHorizontal((byte)19);
                        invadersGame.addSprite(invadersGame.saucer, 190);
                        Scroller saucerScroll = new Scroller(invadersGame.saucer, 15);
                        saucerScroll.setProperty(4, 10);
                        saucerScroll.setProperty(1, Integer.MIN_VALUE);
                        saucerScroll.setProperty(0, Integer.MAX_VALUE);
                        saucerScroll.setProperty(10220222, 0);
                        invadersGame.saucer.setAnchorX(saucerScroll);

                        // The saucer enters from a random side
                        if(GameCanvas.random(2) == 0)
                        {
                            // Either the saucer starts past the left edge (right side at 0) and
                            // moves right by a ninth of a tile per step, or it starts past the
                            // right edge and moves left.
                            invadersGame.saucer.alignRight(0);
                            saucerScroll.setProperty(3, ArcadeScreen.tileSize / 9);
                        }
                        else
                        {
                            invadersGame.saucer.alignLeft(GameMenuCanvas.gameWidth);
                            saucerScroll.setProperty(3, 0 - ArcadeScreen.tileSize / 9);
                        }
                    }
                }
            // Every state, including state 1 falling through, returns true.
            default:
                return true;
        }
    }

    public final Sprite spawnLabel(final String text, final int xPos, final int yPos, final int duration)
    {
        MessageLabel label = new MessageLabel(app.getFont(), this.playfield, text, null);
        Sprite msgSprite = new Sprite(xPos, yPos, new Animation(label));
        // Vertically centres the label on yPos using the font height; the priority of 250 draws it
        // above the game sprites.
        msgSprite.alignTop(yPos - app.getFont().fontHeight / 2);
        msgSprite.priority = 250;
        this.addSprite(msgSprite);
        msgSprite.setBlinkPeriod(1);
        msgSprite.setLifetime((short)4);
        return msgSprite;
    }

    public final void keyPressed(int keyCode)
    {
        int key = ((GameCanvas)this.app).getGameAction(keyCode);

        switch(this.state)
        {
            case 1:
                switch(key)
                {
                    case 8:
                        InvasionScreen invadersGame;
                        // Only one player bullet may be in flight; onDeactivated frees the slot
                        // when the bullet ends.
                        if((invadersGame = this).playerShots < 1)
                        {
                            ++invadersGame.playerShots;
                            Sprite bullet;
                            (bullet = new Sprite(invadersGame.playerBulletFrame)).alignTop((invadersGame.ship).getBounds()[1]);
                            bullet.timers[2] = 1;
                            bullet.position[0] = ((Sprite)invadersGame.ship).position[0];
                            invadersGame.addSprite(bullet, 180);
                            Scroller bulletScroll;
                            (bulletScroll = new Scroller(bullet, 16)).setProperty(10220220, 0 - invadersGame.shotOffset);
                            bulletScroll.setProperty(10220222, 0);
                            bulletScroll.setProperty(4, 10);
                            bullet.setAnchorY(bulletScroll);
                            bullet.setLimits(Integer.MIN_VALUE, 0,  Integer.MAX_VALUE, Integer.MAX_VALUE);
                            bullet.clampVertical((byte)19);
                            bullet.alignTop((invadersGame.ship).getBounds()[1]);
                            bullet.listener = invadersGame;
                            // Recoil: the ship dips and is put back by resetShipY
                            (invadersGame.ship).position[1] = invadersGame.shipY + ArcadeScreen.tileSize / 12;
                            invadersGame.ship.setTimer(2, (byte)1);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void keyReleased(final int keyCode)
    {
        ((GameCanvas)this.app).getGameAction(keyCode);
    }

    public final void loadSounds()
    {
        themeId = app.loadSoundId(themeKey);
    }

    public final int getScore()
    {
        // States 23010805 and -1 report a score of 0 instead of the running score.
        return this.state != 23010805 && this.state != -1 ? this.score : 0;
    }

    public final void startTheme()
    {
        // The guard keeps the theme from restarting while it is already marked as playing.
        if(!this.themeStarted && this.state != 23010805)
        {
            GameMenuCanvas.playSound(themeId, 0);
            this.themeStarted = true;
        }

    }

    public final boolean isDone()
    {
        // Leaves the screen via goBack and reports false to the caller.
        this.goBack();
        return false;
    }

    public final void resetScore()
    {
        this.score = 0;
    }

    public final Drawable getGameView() {
        // The view starts hudSize above the play area's top and is that much taller, so the HUD
        // strip is included.
        return this.app.createCustomItem(ArcadeScreen.playAreaLeft, this.getBounds()[1] - ArcadeScreen.hudSize, GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight + ArcadeScreen.hudSize);
    }
}
