/*
 * Runs one ball-and-paddle level on top of ArcadeScreen. A static initializer picks sprite-sheet
 * regions, grid layout and fixed-point physics for the current tile size. initLevel builds the
 * offscreen board, animations and scaled outline tables, and loadLevelFile passes a bundled level
 * record to parseLevel, which fills the cells grid and the per-row Cell lists returned by
 * getColumns. The public hooks onCellHit, onPaddleHit, onBallLost, onBallCaught, canAct, canMove
 * and onDeactivated then drive scoring, bonuses, lives and level changes by switching on the tag
 * each sprite keeps in timers[2]. saveState writes score, level and lives as three ints, and
 * onUpdate reads them back in that order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one session: the paddle in players, every moving ball in bubbles, the brick
 * grid in cells, and the HUD values. The static layout and physics fields are shared by all
 * instances and are set once, when the class loads, so they reflect the tile size in effect at
 * that moment.
 */
public final class GameConfig extends ArcadeScreen {
    /**
     * Sound key that loadSounds loads when useThemeSound is set.
     */
    private static String themeKey = "theme";
    /**
     * When true, initImages also loads the two host images into hostLeftImage and hostRightImage.
     */
    public static boolean useHostImages = true;
    /**
     * When true, loadSounds loads only the theme and returns, so the effect sound ids below keep
     * their starting value of -1.
     */
    private static boolean useThemeSound = true;
    /**
     * Lets startTheme start the theme only once; loadLevelFile clears it, and so does setPaused
     * when pausing.
     */
    private boolean musicPlaying = false;
    /**
     * Sound ids returned by loadSoundId; each stays -1 until loadSounds assigns it.
     */
    private static int soundTheme = -1;
    private static int lostLifeSound = -1;
    private static int levelUpSound = -1;
    private static int bonusSound = -1;
    private static int invaderSound = -1;
    private static int bombSound = -1;
    private static int gameOverSound = -1;
    private static int fallSound = -1;
    /**
     * Current score; addScore grants a life each time it crosses a multiple of 5000, and saveState
     * persists it.
     */
    private int score;
    /**
     * Remaining lives; onBallLost ends the game only when the last ball is lost while this is zero
     * or less.
     */
    private int lives;
    /**
     * RGB triples handed to WireShape and GameCanvas.stepColor as the rest, anchor and target
     * colours of effect shapes.
     */
    private static int[] yellowColors = {255, 255, 0};
    private static int[] redColors = {230, 0, 0};
    private static int[] purpleColors = {207, 0, 230};
    private static int[] greenColors = {22, 230, 0};
    private static int[] orangeColors = {230, 109, 0};
    private static int[] pinkColors = {215, 83, 134};
    private static int[] maroonColors = {207, 69, 111};
    private static int[] darkRedColors = {49, 0, 18};
    /**
     * Pixel regions inside bounce.png, each group giving the x, y, width and height of one strip
     * of frames. The static initializer derives most of them from earlier ones, so the strips sit
     * side by side or stacked.
     */
    private static int zeroX;
    private static int ballY;
    public static int capSize;
    public static int ballH;
    public static int zeroY;
    public static int pieceY;
    public static int cellW;
    public static int cellH;
    private static int zeroZ;
    private static int rowY;
    private static int rowW;
    private static int rowH;
    private static int playerX;
    private static int playerY;
    private static int playerW;
    private static int playerH;
    public static int bigX;
    public static int bigY;
    public static int bigW;
    public static int bigH;
    private static int padX;
    private static int padY;
    private static int shapeW;
    private static int shapeH;
    private static int fxX;
    private static int fxY;
    private static int fxW;
    private static int fxH;
    public static int wallX;
    public static int wallY;
    public static int wallW;
    public static int wallH;
    private static int bubbleX;
    private static int bubbleY;
    private static int bubbleW;
    private static int bubbleH;
    private static int hudX;
    private static int hudY;
    private static int hudW;
    private static int hudH;
    private static int digitX;
    private static int digitY;
    private static int digitW;
    private static int digitH;
    private static int scoreX;
    private static int scoreY;
    private static int scoreW;
    private static int scoreH;
    public static int tickX;
    public static int tickY;
    public static int tickW;
    public static int tickH;
    private static int dotX;
    private static int dotY;
    private static int dotW;
    private static int dotH;
    public static int splashX;
    public static int splashY;
    public static int splashSize;
    public static int splashH;
    public static int hitX;
    public static int hitY;
    public static int hitSize;
    public static int hitH;
    public static int burstX;
    public static int burstY;
    public static int burstSize;
    public static int burstH;
    public static int flashX;
    public static int flashY;
    public static int flashSize;
    public static int flashH;
    public static int sparkX;
    public static int sparkY;
    public static int sparkSize;
    public static int sparkH;
    private static int smokeX;
    private static int smokeY;
    private static int smokeSize;
    private static int smokeH;
    /**
     * Grid layout used by placeCell: top margin, left margin, horizontal gap between cells, and
     * the column and row counts that size the cells array.
     */
    private static int gridTop;
    private static int gridLeft;
    private static int gridGap;
    private static int gridCols;
    public static int gridRows;
    /**
     * Factor applied to an ArcTrail radius on every canMove call for a tag-12 sprite.
     */
    private static long bounceScale;
    /**
     * Physics values in FixedPoint form, chosen per tile size in the static initializer; larger
     * tiles get proportionally larger values.
     */
    public static long baseSpeed;
    public static long bounceImpulse;
    public static long paddleAccel;
    public static long paddleFriction;
    public static long paddleMaxSpeed;
    public static long maxFallSpeed;
    public static long gravityValue;
    public static long dragValue;
    /**
     * Integer tunings derived from tileSize. In onCellHit, a paddle whose inner width is below
     * widthThreshold turns a split roll into bonus 15, which widens the paddle in canAct.
     */
    public static int tuneIn;
    public static int tuneIo;
    public static int widthThreshold;
    public static int tuneIq;
    /**
     * bounceImage is the shared sprite sheet, loaded lazily; boardImage is the offscreen board
     * that receives the background and the static cells.
     */
    private Image bounceImage;
    private Image boardImage;
    private Image backgroundImage;
    Image hostLeftImage;
    Image hostRightImage;
    /**
     * Graphics of boardImage; every background erase and cell redraw draws through it, and
     * hostSprite shows the result.
     */
    private Graphics boardGraphics;
    /**
     * Outline point lists as fixed-point x,y pairs, written for an 18-pixel tile and rescaled by
     * scaleTable in initLevel.
     */
    private long[][] bounceTable;
    private long[][] dropTable;
    private long[][] spinTable;
    private long[][] pathTable;
    private long[][] bonusPathTable;
    private long[][] bounceTablePaths;
    /**
     * Frame strips cut from the sprite sheet by initImages. The pop and effect strips are copied
     * before use, so each pop keeps its own frame and loop count.
     */
    private Animation backgroundAnim;
    private Animation ballAnim;
    private Animation pieceAnim;
    /**
     * Three pop strips, used in onCellHit for the type-8 hit, the type-7 hit and the final break,
     * in that order.
     */
    private Animation[] popAnims;
    private Animation fxAnim;
    private Animation bufferAnim;
    private Animation digitAnim;
    private Animation hudAnim;
    private Animation rowAnim;
    private Animation tickAnim;
    private Animation dotAnim;
    private Animation splashAnim;
    private Animation hitAnim;
    private Animation burstAnim;
    private Animation sparkAnim;
    private Animation flashAnim;
    private Animation smokeAnim;
    private Animation wallAnim;
    private Animation bubbleAnim;
    private Animation scoreAnim;
    private Animation playerAnim;
    /**
     * Shows the offscreen board through bufferAnim and is added to the screen before any other
     * sprite.
     */
    private Sprite hostSprite;
    /**
     * markerSprite draws the horizontal joints between cells and highlightSprite the vertical
     * ones. fallbackSprite supplies only a position and bounds for an empty grid slot.
     */
    private Sprite markerSprite;
    private Sprite highlightSprite;
    private Sprite fallbackSprite;
    /**
     * players keeps the paddle at index 0 and bubbles every ball in play. columns holds one Vector
     * of Cell per grid row, and effects lists the live WireShape effect sprites.
     */
    private Vector unusedList;
    private Vector players;
    private Vector bubbles;
    private Vector unusedBubbles;
    private Vector columns;
    private Vector effects;
    /**
     * Brick sprites indexed [column][row]; null marks an empty slot.
     */
    private Sprite[][] cells;
    /**
     * Bricks of types 6, 7 and 8 still standing; walls are not counted, so a level can be cleared
     * with walls left.
     */
    private int activeEnemies;
    /**
     * Balls in play; when onBallLost brings this to zero it costs a life or ends the game.
     */
    private int pendingSprites;
    /**
     * Zero-based level; the title shows level + 1, and loadLevelFile maps the level to a record
     * index.
     */
    private int level;
    /**
     * Type-13 bonuses collected in a row, used to scale their points.
     */
    private int bonusCount;
    /**
     * True from spawnPlayer until the intro effect (tag 19) finishes, so the end of the title does
     * not show the fire prompt early.
     */
    boolean awaitingFire;
    /**
     * Set when a type-17 bonus is chosen. The next brick broken while a plain ball exists then
     * drops type 15 and clears this flag.
     */
    private boolean bonusArmed = false;
    /**
     * Pixel bounding box of the placed cells, recomputed by parseLevel.
     */
    private int minPx;
    private int maxPx;
    private int minPy;
    private int maxPy;
    /**
     * The same box in fixed point, exposed as public world limits.
     */
    public long worldLeft;
    public long worldRight;
    public long worldTop;
    public long worldBottom;
    /**
     * Percent values passed to GameCanvas.chance when onCellHit picks a bonus; advanceLevel moves
     * each toward its bound once per level.
     */
    private int chanceSkip = 100;
    private int chanceSpawn = 70;
    private int chanceFlash = 90;
    private int chanceSplit = 90;
    private int chanceArm = 50;
    private int chanceIdle = 50;
    /**
     * Game action of the most recent key press; minDirection and maxDirection treat it like a held
     * key until the next keyPressed changes it.
     */
    protected int lastKey;
    /**
     * Scratch column and row pair that redrawCell overwrites for each neighbour it tests.
     */
    private int[] cell = new int[2];
    /**
     * Overlay sprites registered by addOverlay, oldest first.
     */
    private Vector timedSprites = new Vector();

    static {
        int[][] palette = {{240, 223, 19}, {255, 111, 1}, {240, 1, 75}};
        // Menu colours for the superclass screens, set before the layout is chosen.
        ArcadeScreen.headerColor = new int[]{6, 0, 80};
        ArcadeScreen.selectionColor = new int[]{0, 136, 0};
        ArcadeScreen.borderColorOuter = new int[]{156, 63, 176};
        ArcadeScreen.borderColorInner = new int[]{0, 0, 0};
        // Picks layout and physics by tile size. The default branch covers 18 and any size not
        // listed, and its physics values are the base that sizes 36 and 72 multiply by two and by
        // four.
        switch (ArcadeScreen.tileSize) {
            case 8:
                padX = 0;
                padY = 0;
                shapeW = 11;
                shapeH = 11;
                zeroY = 0;
                // Pieces start right below the first row of shapes, which is shapeH tall and holds
                // the pop strips.
                pieceY = shapeH;
                cellW = 9;
                cellH = 9;
                // Effect frames start right after the three cellW-wide piece frames on the same
                // row.
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                // The ball row sits below the piece row; for size 8 it starts at 11 + 9 = 20.
                ballY = pieceY + cellH;
                capSize = 4;
                ballH = 4;
                // Digits follow the four capSize-wide ball frames, the HUD label follows the ten
                // digit frames, and the score label follows the HUD label. For size 8 these start
                // at 16, 66 and 71.
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 5;
                digitH = 7;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 7;
                scoreH = hudH;
                zeroZ = 0;
                // For size 8 a one-pixel gap separates the digit row from this row (20 + 7 + 1 =
                // 28); the other sizes have none.
                rowY = hudY + digitH + 1;
                rowW = 6;
                rowH = 6;
                // rowAnim uses x 0 and playerAnim uses x rowW, so the five two-frame effect strips
                // start at 2*rowW, each two frames after the one before. For size 8 they start at
                // 12, 24, 36, 48 and 60.
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                // For size 8 the dot and tick strips sit right under the ball row; the other sizes
                // place them under the effect row.
                dotX = 0;
                dotY = ballY + ballH;
                dotW = 1;
                dotH = 4;
                tickX = dotW;
                tickY = dotY;
                tickW = 3;
                tickH = 1;
                // Smoke has four capSize frames, starting one row frame in and one row below the
                // effect strips. The bubble strip follows it on that same row.
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                // The wall frame sits below the smoke row and has the size of a piece.
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                // Fixed region passed to an Animation in initImages.
                bigX = 54;
                bigY = 47;
                bigW = 24;
                bigH = 8;
                // Size 8 grid: 9 by 9 cells starting 11 pixels from the left and 2 from the top, 3
                // pixels apart.
                gridTop = 2;
                gridLeft = 11;
                gridGap = 3;
                gridCols = 9;
                gridRows = 9;
                // Physics come from decimal strings parsed by FixedPoint; the bounce impulse rises
                // to 5.75 when the canvas is at least 150 pixels tall.
                bounceScale = FixedPoint.parse("1.1");
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                bounceImpulse = GameCanvas.height >= 150 ? FixedPoint.parse("5.75") : FixedPoint.parse("5.5");
                paddleAccel = FixedPoint.parse("1.6");
                paddleFriction = FixedPoint.parse("1");
                paddleMaxSpeed = FixedPoint.parse("5");
                maxFallSpeed = FixedPoint.fromInt(4L);
                gravityValue = FixedPoint.parse("0.11");
                dragValue = FixedPoint.parse("0.008");
                // For size 8 these come to 16, 4, 32 and 4.
                tuneIn = ArcadeScreen.tileSize << 1;
                tuneIo = ArcadeScreen.tileSize / 2;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
            // Same plan as size 8 with larger strips. The row below the digits starts with no gap,
            // and the dot strip moves under the effect row.
            case 12:
                padX = 0;
                padY = 0;
                shapeW = 16;
                shapeH = 16;
                zeroY = 0;
                pieceY = shapeH;
                cellW = 12;
                cellH = 12;
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                ballY = pieceY + cellH;
                capSize = 6;
                ballH = 6;
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 6;
                digitH = 7;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 7;
                scoreH = hudH;
                zeroZ = 0;
                rowY = hudY + digitH;
                rowW = 8;
                rowH = 8;
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                dotX = 0;
                dotY = rowY + rowH;
                dotW = 2;
                dotH = 5;
                tickX = dotW;
                tickY = dotY;
                tickW = 4;
                tickH = 2;
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                bigX = 60;
                bigY = 59;
                bigW = 36;
                bigH = 11;
                gridTop = 6;
                gridLeft = 18;
                gridGap = 4;
                gridCols = 9;
                gridRows = 9;
                bounceScale = FixedPoint.parse("1.1");
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                bounceImpulse = FixedPoint.parse("8.5");
                paddleAccel = FixedPoint.parse("2.6");
                paddleFriction = FixedPoint.parse("2");
                paddleMaxSpeed = FixedPoint.parse("7");
                maxFallSpeed = FixedPoint.fromInt(7L);
                gravityValue = FixedPoint.parse("0.17");
                dragValue = FixedPoint.parse("0.013");
                tuneIn = ArcadeScreen.tileSize << 1;
                // tuneIo is a third of the tile here and in every later branch, against half for
                // size 8.
                tuneIo = ArcadeScreen.tileSize / 3;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
            // Size 24 doubles the grid to 18 by 18 and sets gridLeft by subtracting 280 from the
            // game width and halving; a 480-pixel width gives 100.
            case 24:
                padX = 0;
                padY = 0;
                shapeW = 32;
                shapeH = 32;
                zeroY = 0;
                pieceY = shapeH;
                cellW = 24;
                cellH = 24;
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                ballY = pieceY + cellH;
                capSize = 12;
                ballH = 12;
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 12;
                digitH = 14;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 14;
                scoreH = hudH;
                zeroZ = 0;
                rowY = hudY + digitH;
                rowW = 16;
                rowH = 16;
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                dotX = 0;
                dotY = rowY + rowH;
                dotW = 4;
                dotH = 10;
                tickX = dotW;
                tickY = dotY;
                tickW = 8;
                tickH = 4;
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                bigX = 120;
                bigY = 118;
                bigW = 72;
                bigH = 22;
                gridTop = 12;
                gridLeft = (GameMenuCanvas.gameWidth - 280) / 2;
                gridGap = 8;
                gridCols = 18;
                gridRows = 18;
                bounceScale = FixedPoint.parse("1.1");
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                // Boards taller than 420 pixels get the stronger impulse.
                bounceImpulse = GameMenuCanvas.gameHeight <= 420 ? FixedPoint.parse("17") : FixedPoint.parse("19.5");
                paddleAccel = FixedPoint.parse("5.2");
                paddleFriction = FixedPoint.parse("4");
                paddleMaxSpeed = FixedPoint.parse("14");
                maxFallSpeed = FixedPoint.fromInt(14L);
                gravityValue = FixedPoint.parse("0.34");
                dragValue = FixedPoint.parse("0.026");
                tuneIn = ArcadeScreen.tileSize << 1;
                tuneIo = ArcadeScreen.tileSize / 3;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
            // Size 36 keeps the 9 by 9 grid and places it one row height plus 2 below the top.
            case 36:
                padX = 0;
                padY = 0;
                shapeW = 48;
                shapeH = 48;
                zeroY = 0;
                pieceY = shapeH;
                cellW = 36;
                cellH = 36;
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                ballY = pieceY + cellH;
                capSize = 18;
                ballH = 18;
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 16;
                digitH = 20;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 26;
                scoreH = hudH;
                zeroZ = 0;
                rowY = hudY + digitH;
                rowW = 24;
                rowH = 24;
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                dotX = 0;
                dotY = rowY + rowH;
                dotW = 4;
                dotH = 16;
                tickX = dotW;
                tickY = dotY;
                tickW = 12;
                tickH = 4;
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                bigX = 180;
                bigY = 176;
                bigW = 108;
                bigH = 32;
                gridTop = rowH + 2;
                gridLeft = 30;
                gridGap = 12;
                gridCols = 9;
                gridRows = 9;
                bounceScale = FixedPoint.parse("1.1");
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                // Physics here are the default-branch values shifted left once, which doubles a
                // fixed-point number.
                bounceImpulse = FixedPoint.fromInt(13L) << 1;
                paddleAccel = FixedPoint.parse("4") << 1;
                paddleFriction = FixedPoint.parse("3") << 1;
                paddleMaxSpeed = FixedPoint.parse("14") << 1;
                maxFallSpeed = FixedPoint.fromInt(10L) << 1;
                gravityValue = FixedPoint.parse("0.25") << 1;
                dragValue = FixedPoint.parse("0.02") << 1;
                tuneIn = ArcadeScreen.tileSize << 1;
                tuneIo = ArcadeScreen.tileSize / 3;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
            // Size 48 mirrors size 24 at twice the scale: it takes 560 from the width before
            // halving, and every physics value is the size 24 value doubled.
            case 48:
                padX = 0;
                padY = 0;
                shapeW = 64;
                shapeH = 64;
                zeroY = 0;
                pieceY = shapeH;
                cellW = 48;
                cellH = 48;
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                ballY = pieceY + cellH;
                capSize = 24;
                ballH = 24;
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 24;
                digitH = 28;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 28;
                scoreH = hudH;
                zeroZ = 0;
                rowY = hudY + digitH;
                rowW = 32;
                rowH = 32;
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                dotX = 0;
                dotY = rowY + rowH;
                dotW = 8;
                dotH = 20;
                tickX = dotW;
                tickY = dotY;
                tickW = 16;
                tickH = 8;
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                bigX = 240;
                bigY = 236;
                bigW = 144;
                bigH = 44;
                gridTop = 24;
                gridLeft = (GameMenuCanvas.gameWidth - 560) / 2;
                gridGap = 16;
                gridCols = 18;
                gridRows = 18;
                bounceScale = FixedPoint.parse("1.1");
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                // Here the height split between the two impulses is 840 pixels.
                bounceImpulse = GameMenuCanvas.gameHeight <= 840 ? FixedPoint.parse("34") : FixedPoint.parse("39");
                paddleAccel = FixedPoint.parse("5.2") << 1;
                paddleFriction = FixedPoint.parse("4") << 1;
                paddleMaxSpeed = FixedPoint.parse("14") << 1;
                maxFallSpeed = FixedPoint.fromInt(14L) << 1;
                gravityValue = FixedPoint.parse("0.34") << 1;
                dragValue = FixedPoint.parse("0.026") << 1;
                tuneIn = ArcadeScreen.tileSize << 1;
                tuneIo = ArcadeScreen.tileSize / 3;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
            // Size 72 uses the default physics shifted left twice, four times the base values.
            case 72:
                padX = 0;
                padY = 0;
                shapeW = 96;
                shapeH = 96;
                zeroY = 0;
                pieceY = shapeH;
                cellW = 72;
                cellH = 72;
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                ballY = pieceY + cellH;
                capSize = 36;
                ballH = 36;
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 32;
                digitH = 40;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 52;
                scoreH = hudH;
                zeroZ = 0;
                rowY = hudY + digitH;
                rowW = 48;
                rowH = 48;
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                dotX = 0;
                dotY = rowY + rowH;
                dotW = 8;
                dotH = 32;
                tickX = dotW;
                tickY = dotY;
                tickW = 24;
                tickH = 8;
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                bigX = 360;
                bigY = 352;
                bigW = 216;
                bigH = 64;
                gridTop = rowH + 2;
                gridLeft = 60;
                gridGap = 24;
                gridCols = 9;
                gridRows = 9;
                bounceScale = FixedPoint.parse("1.1");
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                bounceImpulse = FixedPoint.fromInt(13L) << 2;
                paddleAccel = FixedPoint.parse("4") << 2;
                paddleFriction = FixedPoint.parse("3") << 2;
                paddleMaxSpeed = FixedPoint.parse("14") << 2;
                maxFallSpeed = FixedPoint.fromInt(10L) << 2;
                gravityValue = FixedPoint.parse("0.25") << 2;
                dragValue = FixedPoint.parse("0.02") << 2;
                tuneIn = ArcadeScreen.tileSize << 1;
                tuneIo = ArcadeScreen.tileSize / 3;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
            // Default layout, used for a tile size of 18 and any other unlisted size: a 9 by 9
            // grid 15 pixels from the left, one row height plus 1 from the top, with cells 6
            // pixels apart.
            default:
                padX = 0;
                padY = 0;
                shapeW = 24;
                shapeH = 24;
                zeroY = 0;
                pieceY = shapeH;
                cellW = 18;
                cellH = 18;
                fxX = cellW * 3;
                fxY = pieceY;
                fxW = cellW;
                fxH = cellH;
                zeroX = 0;
                ballY = pieceY + cellH;
                capSize = 9;
                ballH = 9;
                digitX = capSize << 2;
                digitY = ballY;
                digitW = 8;
                digitH = 10;
                hudX = digitX + digitW * 10;
                hudY = digitY;
                hudW = digitW;
                hudH = digitH;
                scoreX = hudX + hudW;
                scoreY = hudY;
                scoreW = 13;
                scoreH = hudH;
                zeroZ = 0;
                rowY = hudY + digitH;
                rowW = 12;
                rowH = 12;
                splashX = rowW << 1;
                splashY = rowY;
                splashSize = rowW;
                splashH = rowH;
                hitX = splashX + (splashSize << 1);
                hitY = rowY;
                hitSize = rowW;
                hitH = rowH;
                burstX = hitX + (hitSize << 1);
                burstY = rowY;
                burstSize = rowW;
                burstH = rowH;
                flashX = burstX + (burstSize << 1);
                flashY = rowY;
                flashSize = rowW;
                flashH = rowH;
                sparkX = flashX + (flashSize << 1);
                sparkY = rowY;
                sparkSize = rowW;
                sparkH = rowH;
                dotX = 0;
                dotY = rowY + rowH;
                dotW = 2;
                dotH = 8;
                tickX = dotW;
                tickY = dotY;
                tickW = 6;
                tickH = 2;
                smokeX = rowW;
                smokeY = sparkY + sparkH;
                smokeSize = capSize;
                smokeH = ballH;
                wallX = 0;
                wallY = smokeY + smokeH;
                wallW = cellW;
                wallH = cellH;
                bubbleX = smokeX + (smokeSize << 2);
                bubbleY = splashY + splashH;
                bubbleW = shapeW;
                bubbleH = shapeH;
                playerX = 0 + rowW;
                playerY = rowY;
                playerW = rowW;
                playerH = rowH;
                bigX = 90;
                bigY = 88;
                bigW = 54;
                bigH = 16;
                gridTop = rowH + 1;
                gridLeft = 15;
                gridGap = 6;
                gridCols = 9;
                gridRows = 9;
                bounceScale = FixedPoint.parse("1.1");
                // baseSpeed uses the same formula in every branch: twice GameMenuCanvas.gridSize,
                // in fixed point.
                baseSpeed = FixedPoint.fromInt(GameMenuCanvas.gridSize << 1);
                bounceImpulse = FixedPoint.fromInt(13L);
                paddleAccel = FixedPoint.parse("4");
                paddleFriction = FixedPoint.parse("3");
                paddleMaxSpeed = FixedPoint.parse("14");
                maxFallSpeed = FixedPoint.fromInt(10L);
                gravityValue = FixedPoint.parse("0.25");
                dragValue = FixedPoint.parse("0.02");
                tuneIn = ArcadeScreen.tileSize << 1;
                tuneIo = ArcadeScreen.tileSize / 3;
                widthThreshold = ArcadeScreen.tileSize << 2;
                tuneIq = ArcadeScreen.tileSize / 2;
                break;
        }
    }

    /**
     * Loads the sprite sheet on first use and keeps it. If creation throws, the trace is printed
     * and null is returned; after onHide clears the field, the next call loads the sheet again.
     */
    private Image loadBounceImage() {
        if (this.bounceImage == null) {
            try {
                this.bounceImage = GameCanvas.createImage("bounce.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.bounceImage;
    }

    /**
     * Only hands the engine to the superclass; the game objects are built later by initLevel.
     */
    public GameConfig(GameMenuCanvas engine) {
        super(engine);
    }

    /**
     * Builds what a session needs in a fixed order: tick rate, empty lists, images and animations,
     * then the board sprite and HUD items, then the outline tables. initImages must run before the
     * sprites are made, because they are built from its animations.
     */
    private void initLevel() {
        this.app.setTickRate(24);
        this.unusedList = new Vector();
        this.players = new Vector();
        this.bubbles = new Vector();
        this.unusedBubbles = new Vector();
        this.columns = new Vector();
        this.effects = new Vector();
        this.initImages();
        this.hostSprite = new Sprite(this.bufferAnim);
        this.addSprite(this.hostSprite, 0);
        // Tag 9 has no case in onDeactivated, so that event goes to the superclass.
        this.hostSprite.timers[2] = (short) 9;
        this.hostSprite.alignTop(0);
        this.hostSprite.position[0] = GameMenuCanvas.gameWidth / 2;
        this.markerSprite = new Sprite(this.tickAnim);
        this.highlightSprite = new Sprite(this.dotAnim);
        this.fallbackSprite = new Sprite(this.pieceAnim);
        // HUD items are keyed by the property text, and setHudValue later finds them through the
        // same getProperty lookups.
        this.addHudItem(this.app.getProperty("G_SCORE"), 7);
        this.addHudItem(this.app.getProperty("G_LIVES"), 1);
        // Six-point outline used for bursts at the paddle or at a caught bonus, by checkLevelClear
        // and spawnPath.
        this.bounceTable = new long[][]{{FixedPoint.fromInt(-20L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(20L), FixedPoint.fromInt(-5L)},
                {FixedPoint.fromInt(-15L), FixedPoint.fromInt(20L)}, {FixedPoint.fromInt(0L), FixedPoint.fromInt(-20L)},
                {FixedPoint.fromInt(15L), FixedPoint.fromInt(20L)}, {FixedPoint.fromInt(-20L), FixedPoint.fromInt(-5L)}};
        // Each table is built fresh and then scaled in place, so repeated initLevel calls never
        // scale a table twice.
        scaleTable(this.bounceTable);
        this.dropTable = new long[][]{{FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)},
                {FixedPoint.fromInt(-5L), FixedPoint.fromInt(15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(15L)},
                {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}};
        scaleTable(this.dropTable);
        this.spinTable = new long[][]{{FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)},
                {FixedPoint.fromInt(0L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)}};
        scaleTable(this.spinTable);
        // Sixteen-point polyline for spawnEffect and for the intro shape in spawnPlayer.
        this.pathTable = new long[][]{{FixedPoint.fromInt(-15L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)},
                {FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)}, {FixedPoint.fromInt(15L), FixedPoint.fromInt(-5L)},
                {FixedPoint.fromInt(-15L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(15L)},
                {FixedPoint.fromInt(5L), FixedPoint.fromInt(15L)}, {FixedPoint.fromInt(15L), FixedPoint.fromInt(5L)},
                {FixedPoint.fromInt(-10L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(-10L), FixedPoint.fromInt(-5L)},
                {FixedPoint.fromInt(10L), FixedPoint.fromInt(5L)}, {FixedPoint.fromInt(10L), FixedPoint.fromInt(-5L)},
                {FixedPoint.fromInt(5L), FixedPoint.fromInt(10L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(10L)},
                {FixedPoint.fromInt(5L), FixedPoint.fromInt(-10L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-10L)}};
        scaleTable(this.pathTable);
        // Closed outline that starts and ends at 0,0, drawn at the paddle when addScore grants a
        // life.
        this.bonusPathTable = new long[][]{{FixedPoint.fromInt(0L), FixedPoint.fromInt(0L)}, {FixedPoint.fromInt(-10L), FixedPoint.fromInt(-15L)},
                {FixedPoint.fromInt(-20L), FixedPoint.fromInt(-25L)}, {FixedPoint.fromInt(-20L), FixedPoint.fromInt(-35L)},
                {FixedPoint.fromInt(-10L), FixedPoint.fromInt(-40L)}, {FixedPoint.fromInt(-5L), FixedPoint.fromInt(-40L)},
                {FixedPoint.fromInt(0L), FixedPoint.fromInt(-30L)}, {FixedPoint.fromInt(5L), FixedPoint.fromInt(-40L)},
                {FixedPoint.fromInt(10L), FixedPoint.fromInt(-40L)}, {FixedPoint.fromInt(20L), FixedPoint.fromInt(-35L)},
                {FixedPoint.fromInt(20L), FixedPoint.fromInt(-25L)}, {FixedPoint.fromInt(10L), FixedPoint.fromInt(-15L)},
                {FixedPoint.fromInt(0L), FixedPoint.fromInt(0L)}};
        scaleTable(this.bonusPathTable);
        // Seven-point outline, scaled like the others.
        this.bounceTablePaths = new long[][]{{FixedPoint.fromInt(-9L), FixedPoint.fromInt(0L)}, {FixedPoint.fromInt(-4L), FixedPoint.fromInt(-9L)},
                {FixedPoint.fromInt(-4L), FixedPoint.fromInt(-9L)}, {FixedPoint.fromInt(9L), FixedPoint.fromInt(0L)},
                {FixedPoint.fromInt(4L), FixedPoint.fromInt(9L)}, {FixedPoint.fromInt(-4L), FixedPoint.fromInt(9L)},
                {FixedPoint.fromInt(-9L), FixedPoint.fromInt(0L)}};
        scaleTable(this.bounceTablePaths);
        // Puts the shared center group back to normal redraw when one exists.
        if (ArcadeScreen.centerGroup != null) {
            ArcadeScreen.centerGroup.redrawMode = SpriteGroup.normalRedrawMode;
        }
    }

    /**
     * Reports Integer.MIN_VALUE while game action 2 is held or was the last action pressed, and 0
     * otherwise.
     */
    public final int minDirection() {
        // Needs a paddle in the list; elementAt throws ArrayIndexOutOfBoundsException on an empty
        // Vector.
        this.players.elementAt(0);
        if (!this.app.isKeyDown(2) && this.lastKey != 2) {
            return 0;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Mirror of minDirection for game action 5, reporting Integer.MAX_VALUE.
     */
    public final int maxDirection() {
        this.players.elementAt(0);
        if (!this.app.isKeyDown(5) && this.lastKey != 5) {
            return 0;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the live Vector rather than a copy, so callers see the changes made by spawnPlayer
     * and canAct.
     */
    public final Vector getPaddles() {
        return this.players;
    }

    /**
     * The live per-row lists of Cell collision data; onCellHit removes entries as bricks break.
     */
    public final Vector getColumns() {
        return this.columns;
    }

    /**
     * Creates a board buffer the size of the game area, loads the background and the sheet, then
     * cuts every strip from the sheet. Load exceptions are printed, not rethrown.
     */
    private final void initImages() {
        this.boardImage = GameCanvas.createImage(GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight, 0);
        this.boardGraphics = this.boardImage.getGraphics();
        this.bufferAnim = new Animation(this.boardImage);
        Image image = null;
        try {
            this.backgroundImage = GameCanvas.createImage("bounce_bg.png");
            this.backgroundAnim = new Animation(this.backgroundImage);
            // Reuses a sheet kept from an earlier session unless onHide has cleared it.
            image = this.loadBounceImage();
            if (useHostImages) {
                this.hostLeftImage = GameCanvas.createImage("host_2_left.png");
                this.hostRightImage = GameCanvas.createImage("host_2_right.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Animation(image, bigX, bigY, bigW, bigH, 1);
        // Four frames from the ball strip; spawnPlayer gives this animation to the paddle.
        this.ballAnim = new Animation(image, 0, ballY, capSize, ballH, 4);
        // Three piece frames. parseLevel shows frame 0 for type 8, frame 1 for type 7 and frame 2
        // for type 6, and onCellHit steps a brick through them as it weakens.
        this.pieceAnim = new Animation(image, 0, pieceY, cellW, cellH, 3);
        this.wallAnim = new Animation(image, 0, wallY, wallW, wallH, 1);
        // Tile sizes up to 18 cut their digits from the sheet.
        if (ArcadeScreen.tileSize <= 18) {
            this.digitAnim = new Animation(image, digitX, digitY, digitW, digitH, 10);
        } else {
            // large screens render the digits as text instead of bitmap frames
            Container font = new Container(this.app.getFontHeight(), 0, 58, ArcadeScreen.tileSize);
            this.digitAnim = new Animation(false);
            for (int digit = 0; digit < 10; digit++) {
                // Each frame index equals the digit it shows, matching the order of the bitmap
                // strip.
                MessageLabel label = new MessageLabel(this.app.getFont(), font, String.valueOf(digit), null);
                this.digitAnim.addFrame(label);
            }
        }
        // Single-frame strips. rowAnim draws plain balls and playerAnim flash balls after a paddle
        // hit, while tickAnim draws horizontal joints and dotAnim vertical ones.
        this.hudAnim = new Animation(image, hudX, hudY, hudW, hudH, 1);
        this.scoreAnim = new Animation(image, scoreX, scoreY, scoreW, scoreH, 1);
        this.rowAnim = new Animation(image, 0, rowY, rowW, rowH, 1);
        this.playerAnim = new Animation(image, playerX, playerY, playerW, playerH, 1);
        this.tickAnim = new Animation(image, tickX, tickY, tickW, tickH, 1);
        this.dotAnim = new Animation(image, 0, dotY, dotW, dotH, 1);
        // Two-frame strips with a frame delay of 2, each using the strip size for both width and
        // height.
        this.splashAnim = new Animation(image, splashX, splashY, splashSize, splashSize, 2);
        this.splashAnim.setFrameDelay(2);
        this.hitAnim = new Animation(image, hitX, hitY, hitSize, hitSize, 2);
        this.hitAnim.setFrameDelay(2);
        this.burstAnim = new Animation(image, burstX, burstY, burstSize, burstSize, 2);
        this.burstAnim.setFrameDelay(2);
        this.sparkAnim = new Animation(image, sparkX, sparkY, sparkSize, sparkSize, 2);
        this.sparkAnim.setFrameDelay(2);
        this.flashAnim = new Animation(image, flashX, flashY, flashSize, flashSize, 2);
        this.flashAnim.setFrameDelay(2);
        this.smokeAnim = new Animation(image, smokeX, smokeY, smokeSize, smokeSize, 4);
        this.smokeAnim.setFrameDelay(2);
        // The pop strips start at x 0, 2*shapeW and 4*shapeW, because each holds two shapeW
        // frames.
        this.popAnims = new Animation[3];
        this.popAnims[0] = new Animation(image, 0, 0, shapeW, shapeH, 2);
        this.popAnims[0].setMode(1);
        this.popAnims[1] = new Animation(image, 0 + (shapeW << 1), 0, shapeW, shapeH, 2);
        this.popAnims[1].setMode(1);
        this.popAnims[2] = new Animation(image, 0 + (shapeW << 2), 0, shapeW, shapeH, 2);
        this.popAnims[2].setMode(1);
        this.bubbleAnim = new Animation(image, bubbleX, bubbleY, bubbleW, bubbleH, 2);
        this.bubbleAnim.setMode(1);
        // Five-frame effect that onCellHit chains after the break pop.
        this.fxAnim = new Animation(image, fxX, fxY, fxW, fxH, 5);
        this.fxAnim.setFrameDelay(2);
    }

    /**
     * Erases the area given by a bounds array, reading its entries as x, y, width and height.
     */
    private final void drawSlice(int[] bounds) {
        this.drawBackground(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Copies background pixels onto the board at x, y. The background is centred horizontally and
     * aligned to the bottom, so board x maps to source x - offsetX and board y to y + (image
     * height - game height); a 200-wide image on a 240-wide board gives an offsetX of 20, so board
     * x 50 reads source x 30. A negative x or source y shrinks the copied size and clamps the
     * destination to 0. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private final void drawBackground(int x, int y, int width, int height) {
        int offsetX = 0;
        if (this.backgroundImage != null) {
            offsetX = (GameMenuCanvas.gameWidth - this.backgroundImage.getWidth()) / 2;
        }
        int srcY = y + (this.backgroundImage.getHeight() - GameMenuCanvas.gameHeight);
        this.boardGraphics.drawRegion(this.backgroundImage, x - offsetX, srcY < 0 ? 0 : srcY, x < 0 ? width + x : width,
                srcY < 0 ? height + srcY : height, 0, x < 0 ? 0 : x, y < 0 ? 0 : y, 20);
    }

    /**
     * Repaints one grid slot and its four joints on the board. An occupied slot is drawn; an empty
     * one only moves fallbackSprite there so that its bounds can be erased when redraw is true. A
     * vertical joint needs both diagonal neighbours on the adjacent row, and a horizontal joint
     * needs the side neighbour. A missing joint is erased only when redraw is true; parseLevel
     * passes false because it has just painted the full background.
     */
    private final void redrawCell(int col, int row, boolean redraw) {
        Sprite cellSprite;
        if (this.cells[col][row] != null) {
            this.cells[col][row].updateAndDraw(0, 0, this.boardGraphics);
            cellSprite = this.cells[col][row];
        } else {
            cellSprite = this.fallbackSprite;
            placeCell(this.fallbackSprite, col, row);
            if (redraw) {
                this.drawSlice(cellSprite.getBounds());
            }
        }

        // joint towards the row above
        this.highlightSprite.position[0] = cellSprite.position[0];
        // The vertical joint is centred on the cell, and its bottom touches the cell's top edge.
        this.highlightSprite.alignBottom(cellSprite.getBounds()[1]);
        boolean joined = false;
        if (this.cells[col][row] != null && row > 0) {
            // Odd rows sit shifted right, so their upper neighbours are in columns col and col+1,
            // while even rows use col-1 and col. For row 2, column 3 the test checks (2,1) and
            // then (3,1).
            if (row % 2 == 1) {
                this.cell[0] = col;
            } else {
                this.cell[0] = col - 1;
            }
            this.cell[1] = row - 1;
            if (inBounds(this.cell[0], this.cell[1]) && this.cells[this.cell[0]][this.cell[1]] != null) {
                if (row % 2 == 1) {
                    this.cell[0] = col + 1;
                } else {
                    this.cell[0] = col;
                }
                this.cell[1] = row - 1;
                joined = inBounds(this.cell[0], this.cell[1]) && this.cells[this.cell[0]][this.cell[1]] != null;
            }
        }
        if (joined) {
            this.highlightSprite.updateAndDraw(0, 0, this.boardGraphics);
        } else if (redraw) {
            this.drawSlice(this.highlightSprite.getBounds());
        }

        // joint towards the row below
        this.highlightSprite.position[0] = cellSprite.position[0];
        // The same neighbour test runs against the row below, with the joint hanging from the
        // cell's bottom edge.
        this.highlightSprite.alignTop(cellSprite.getBottom());
        joined = false;
        if (this.cells[col][row] != null && row < gridRows - 1) {
            if (row % 2 == 1) {
                this.cell[0] = col;
            } else {
                this.cell[0] = col - 1;
            }
            this.cell[1] = row + 1;
            if (inBounds(this.cell[0], this.cell[1]) && this.cells[this.cell[0]][this.cell[1]] != null) {
                if (row % 2 == 1) {
                    this.cell[0] = col + 1;
                } else {
                    this.cell[0] = col;
                }
                this.cell[1] = row + 1;
                joined = inBounds(this.cell[0], this.cell[1]) && this.cells[this.cell[0]][this.cell[1]] != null;
            }
        }
        if (joined) {
            this.highlightSprite.updateAndDraw(0, 0, this.boardGraphics);
        } else if (redraw) {
            this.drawSlice(this.highlightSprite.getBounds());
        }

        // joint towards the left neighbour
        this.markerSprite.position[1] = cellSprite.position[1];
        // The left joint ends at the cell's left edge; its erase covers gridGap by cellH, starting
        // at the joint's left.
        this.markerSprite.alignRight(cellSprite.getBounds()[0]);
        if (this.cells[col][row] != null && col > 0 && this.cells[col - 1][row] != null) {
            this.markerSprite.updateAndDraw(0, 0, this.boardGraphics);
        } else if (redraw) {
            this.drawBackground(this.markerSprite.getBounds()[0], cellSprite.getBounds()[1], gridGap, cellH);
        }

        // joint towards the right neighbour
        this.markerSprite.position[1] = cellSprite.position[1];
        // The right joint starts at the cell's right edge; drawing it returns early, because
        // nothing needs erasing.
        this.markerSprite.alignLeft(cellSprite.getRight());
        if (this.cells[col][row] != null && col < gridCols - 1 && this.cells[col + 1][row] != null) {
            this.markerSprite.updateAndDraw(0, 0, this.boardGraphics);
            return;
        }
        if (redraw) {
            this.drawBackground(this.markerSprite.getBounds()[0], cellSprite.getBounds()[1], gridGap, cellH);
        }
    }

    /**
     * True when both indices fall inside the grid; the neighbour tests check it before indexing
     * cells.
     */
    private static boolean inBounds(int col, int row) {
        return col >= 0 && col <= gridCols - 1 && row >= 0 && row <= gridRows - 1;
    }

    /**
     * Resolves a hit between a ball and a Cell whose userData is the brick sprite. A mode-1 ball
     * first turns any non-wall brick into type 6, so that brick breaks at once. Types step from 8
     * to 7 to 6 with a pop at each step, and a type 6 breaks and may drop a bonus. A wall (18)
     * bounces the ball, scores 50 × (counter + 1) and returns. Every other path ends by scoring 5
     * × counter and, from the second hit on, showing a combo label.
     */
    public final void onCellHit(Player ball, Cell hitCell) {
        Sprite target = (Sprite) hitCell.userData;
        short type = target.timers[2];
        if (ball.getMode() == 1 && type != 18) {
            target.timers[2] = (short) 6;
        }
        switch (target.timers[2]) {
            case 6: {
                this.activeEnemies--;
                // The break pop plays once and then chains into the effect strip, which also plays
                // once.
                Animation pop = this.popAnims[2].copy();
                pop.setMaxLoops(1);
                Animation fx = this.fxAnim.copy();
                fx.setMaxLoops(1);
                pop.setParent(fx);
                this.placeSprite(target.position[0], target.position[1], pop);
                // Scans the whole grid for the slot holding this sprite. It drops the slot's Cell
                // from that row's list so later collision checks skip it, clears the slot and
                // erases it from the board.
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < gridCols; col++) {
                        if (this.cells[col][row] == target) {
                            Cell data = (Cell) target.userData;
                            ((Vector) this.columns.elementAt(row)).removeElement(data);
                            this.cells[col][row] = null;
                            this.redrawCell(col, row, true);
                        }
                    }
                }
                // A plain ball is any entry in bubbles still tagged 0; flash balls carry tag 22.
                boolean hasPlainBall = false;
                Enumeration enumeration = this.bubbles.elements();
                while (enumeration.hasMoreElements()) {
                    Sprite other = (Sprite) enumeration.nextElement();
                    if (other.timers[2] == 0) {
                        hasPlainBall = true;
                        break;
                    }
                }
                int bonusType;
                // With no plain ball left, the drop is an extra plain ball (0), and an armed flag
                // forces 15. A successful chanceSkip roll gives 13. Otherwise the rolls go in
                // order: chanceSpawn gives 0, chanceFlash 14, chanceSplit 15 or 13 depending on
                // paddle width, and chanceArm 17 and sets the armed flag; anything else gives 13.
                if (!hasPlainBall) {
                    bonusType = 0;
                } else if (this.bonusArmed) {
                    this.bonusArmed = false;
                    bonusType = 15;
                } else if (!GameCanvas.chance(this.chanceSkip)) {
                    if (GameCanvas.chance(this.chanceSpawn)) {
                        bonusType = 0;
                    } else if (GameCanvas.chance(this.chanceFlash)) {
                        bonusType = 14;
                    } else if (GameCanvas.chance(this.chanceSplit)) {
                        RainbowSlider paddle = (RainbowSlider) this.players.elementAt(0);
                        // A paddle narrower than widthThreshold gets the widening bonus 15, a
                        // wider one the plain 13.
                        bonusType = paddle.getInnerWidth() < widthThreshold ? 15 : 13;
                    } else if (GameCanvas.chance(this.chanceArm)) {
                        this.bonusArmed = true;
                        bonusType = 17;
                    } else {
                        GameCanvas.chance(this.chanceIdle);
                        bonusType = 13;
                    }
                } else {
                    bonusType = 13;
                }
                int x = target.position[0];
                int y = target.position[1];
                Sprite bonus = null;
                switch (bonusType) {
                    // A new plain ball appears at the broken brick and counts toward
                    // pendingSprites, so a life is lost only when this ball and every other ball
                    // are gone.
                    case 0: {
                        Player extraBall = new Player(this, this.rowAnim);
                        extraBall.setPosition(FixedPoint.fromInt(x), FixedPoint.fromInt(y));
                        extraBall.priority = 95;
                        this.bubbles.addElement(extraBall);
                        this.pendingSprites++;
                        this.addSprite(extraBall);
                        break;
                    }
                    // Types 13, 15, 16 and 17 become falling sprites set up below, each tagged
                    // with its bonus type, which canAct switches on.
                    case 13:
                        bonus = new Sprite(x, y, this.splashAnim);
                        break;
                    // A flash ball starts in mode 1 with no drag and tag 22; onPaddleHit swaps its
                    // hitAnim layer for playerAnim at its first paddle contact.
                    case 14: {
                        Player flashBall = new Player(this, this.hitAnim);
                        flashBall.setPosition(FixedPoint.fromInt(x), FixedPoint.fromInt(y));
                        flashBall.priority = 95;
                        flashBall.setMode(1);
                        flashBall.timers[2] = (short) 22;
                        this.bubbles.addElement(flashBall);
                        flashBall.drag = 0L;
                        this.pendingSprites++;
                        this.addSprite(flashBall);
                        break;
                    }
                    case 15:
                        bonus = new Sprite(x, y, this.burstAnim);
                        break;
                    case 16:
                    case 17:
                        bonus = new Sprite(x, y, this.sparkAnim);
                        break;
                    default:
                        break;
                }
                if (bonus != null) {
                    bonus.timers[2] = (short) bonusType;
                    bonus.listener = this;
                    bonus.priority = 92;
                    // The vertical limit reaches one sprite height below the board, so the bonus
                    // can fall out of view. The Shake anchor gets a random value below half a
                    // tile.
                    bonus.setLimits(0, 0, GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight + bonus.getBounds()[3]);
                    bonus.clampVertical((byte) 19);
                    Shake shake = new Shake(bonus);
                    shake.setProperty(21100212, GameCanvas.random(ArcadeScreen.tileSize / 2));
                    shake.setProperty(3, 0);
                    bonus.setAnchorY(shake);
                    this.addSprite(bonus);
                }
                // counter counts the bricks hit since the ball last touched the paddle and drives
                // combo scoring.
                ball.counter++;
                GameMenuCanvas.playSound(invaderSound, 1);
                break;
            }
            // Second stage: frame 2 marks the brick as one hit from breaking. It is redrawn on the
            // board at once, because bricks are painted there rather than added as live sprites.
            case 7: {
                target.layer.setFrame(2);
                target.timers[2] = (short) 6;
                target.updateAndDraw(0, 0, this.boardGraphics);
                Animation pop = this.popAnims[1].copy();
                pop.setMaxLoops(1);
                this.placeSprite(target.position[0], target.position[1], pop);
                ball.counter++;
                GameMenuCanvas.playSound(bombSound, 1);
                break;
            }
            // First stage of a three-hit brick: it shows frame 1 and becomes type 7.
            case 8: {
                target.layer.setFrame(1);
                target.timers[2] = (short) 7;
                target.updateAndDraw(0, 0, this.boardGraphics);
                Animation pop = this.popAnims[0].copy();
                pop.setMaxLoops(1);
                this.placeSprite(target.position[0], target.position[1], pop);
                ball.counter++;
                GameMenuCanvas.playSound(bombSound, 1);
                break;
            }
            // Walls never break. The ball loses gravity and drag and gets bounceImpulse, and with
            // counter 2 the award is 150 points. The early return skips the combo label and the
            // base score.
            case 18: {
                Animation pop = this.bubbleAnim.copy();
                pop.setMaxLoops(1);
                this.placeSprite(target.position[0], target.position[1], pop);
                ball.gravity = 0L;
                ball.drag = 0L;
                ball.setImpulse(bounceImpulse);
                this.addScore(50 * (ball.counter + 1));
                this.addEffectAt(target.position[0], target.position[1], 50 * (ball.counter + 1));
                GameMenuCanvas.playSound(bombSound, 1);
                return;
            }
            default:
                break;
        }
        // With counter 3, a group shows the number 3 with the hudAnim label just to its left, at
        // the brick's position.
        if (ball.counter > 1) {
            // combo counter shown next to the hit cell
            SpriteGroup combo = new SpriteGroup();
            Effect number = this.makeEffect(0, 0, ball.counter, 32767);
            number.setVerticalAlign(0);
            number.alignLeft(0);
            combo.addSprite(number);
            Sprite label = new Sprite(this.hudAnim);
            label.alignRight(0);
            label.position[1] = number.position[1];
            combo.addSprite(label);
            combo.position[0] = target.position[0];
            combo.position[1] = target.position[1];
            this.addSprite(combo);
            this.addOverlay(combo);
        }
        // Base points grow with the chain: the third brick in a row is worth 15.
        this.addScore(5 * ball.counter);
    }

    /**
     * Shifts the bonus odds by one level. chanceSkip drops by 4 while above 10 (100 down to 8),
     * chanceSpawn by 3 (70 down to 10), and chanceFlash and chanceSplit by 2 (90 down to 10).
     * chanceArm climbs by 2 up to 70 and chanceIdle up to 100. onUpdate replays this to rebuild
     * the odds for a saved level.
     */
    private final void advanceLevel() {
        if (this.chanceSkip > 10) {
            this.chanceSkip -= 4;
        }
        if (this.chanceSpawn > 10) {
            this.chanceSpawn -= 3;
        }
        if (this.chanceFlash > 10) {
            this.chanceFlash -= 2;
        }
        if (this.chanceSplit > 10) {
            this.chanceSplit -= 2;
        }
        if (this.chanceArm < 70) {
            this.chanceArm += 2;
        }
        if (this.chanceIdle < 100) {
            this.chanceIdle += 2;
        }
        this.level++;
    }

    /**
     * Resets the chain and restores physics: mode-0 balls get normal drag and gravity, mode-1
     * balls get none. A flash ball still showing hitAnim switches to playerAnim with a red burst
     * at the paddle; since its layer then changes, this happens only once. Each paddle hit scores
     * one point per ball in play.
     */
    public final void onPaddleHit(Player ball, RainbowSlider paddle) {
        ball.counter = 0;
        if (ball.getMode() == 0) {
            ball.drag = dragValue;
            ball.gravity = gravityValue;
        } else {
            ball.gravity = 0L;
            ball.drag = 0L;
            if (((Sprite) ball).layer == this.hitAnim) {
                ball.setLayer(this.playerAnim);
                this.spawnPath(paddle.position[0], paddle.position[1], this.bounceTable, redColors);
            }
        }
        this.addScore(this.bubbles.size());
        GameMenuCanvas.playSound(bombSound, 1);
        if (paddle.sprite != null) {
            paddle.sprite.release();
        }
    }

    /**
     * Removes a lost ball. When it was the last one, zero or fewer lives ends the game and clears
     * the save; otherwise a life is taken and the game saved. Starting with 4 lives, the losses at
     * 4, 3, 2 and 1 continue play and the loss at 0 ends the game. If other balls remain, the
     * level may already be clear.
     */
    public final void onBallLost(Player ball) {
        this.bubbles.removeElement(ball);
        ball.remove();
        this.pendingSprites--;
        if (this.pendingSprites == 0) {
            if (this.lives <= 0) {
                GameMenuCanvas.playSound(gameOverSound, 1);
                try {
                    this.app.clearSaveGame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Tag 21 makes onDeactivated run the high-score check when this message ends.
                this.showMessage(this.app.getProperty("G_GAME_OVER"), (short) 21, 48);
                return;
            }
            GameMenuCanvas.playSound(lostLifeSound, 1);
            this.setLives(this.lives - 1);
            // Tag 10 makes onDeactivated respawn the paddle and ball after the message, unless the
            // level turned out to be clear.
            this.showMessage(this.app.getProperty("G_LOST_LIFE"), (short) 10, 48);
            try {
                // Saved after the decrement, so a resumed game starts with the reduced count.
                this.saveState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.checkLevelClear();
        }
    }

    /**
     * Bricks still needed to clear the level.
     */
    public final int getBricksLeft() {
        return this.activeEnemies;
    }

    /**
     * One-shot animation sprites, drawn above the board at priority 80 and below balls (95) and
     * bonuses (92).
     */
    private final void placeSprite(int x, int y, Animation animation) {
        Sprite sprite = new Sprite(x, y, animation);
        sprite.priority = 80;
        this.addSprite(sprite);
    }

    /**
     * Builds an Effect that shows value with digitAnim frames. It has priority 100, lifetime 32767
     * and flag 1024 set.
     */
    private final Effect makeEffect(int x, int y, int value, int limit) {
        Effect effect = new Effect(x, y, 4, this.digitAnim);
        effect.setHorizontalAlign(1);
        effect.setVerticalAlign(2);
        effect.priority = 100;
        effect.setValue(value);
        effect.setLifetime((short) 32767);
        effect.setFlag(1024, true);
        return effect;
    }

    /**
     * Shows a score number at x, y and registers it as an overlay, which gives it a Scroller
     * anchor and counts it toward the five-overlay limit.
     */
    private final Sprite addEffectAt(int x, int y, int value) {
        Effect effect = this.makeEffect(x, y, value, 32767);
        this.addSprite(effect);
        this.addOverlay(effect);
        return effect;
    }

    /**
     * Gives the sprite a Scroller anchor, limits it to the canvas width starting one tile above
     * the top, tags it 11 and queues it.
     */
    public final void addOverlay(Sprite sprite) {
        // at most five floating overlays; the oldest is dropped first
        if (this.timedSprites.size() == 5) {
            ((Sprite) this.timedSprites.elementAt(0)).remove();
            this.timedSprites.removeElementAt(0);
        }
        Attributes scroller = new Scroller(sprite, 16);
        scroller.setProperty(3, 0 - ArcadeScreen.tileSize / 4);
        scroller.setProperty(10220222, 0);
        scroller.setProperty(4, 10);
        sprite.setAnchorY(scroller);
        sprite.setLimits(0, 0 - ArcadeScreen.tileSize, GameCanvas.width, 32767);
        sprite.clampVertical((byte) 19);
        sprite.timers[2] = (short) 11;
        this.timedSprites.addElement(sprite);
    }

    /**
     * Writes score, level and lives as three big-endian ints (12 bytes) and passes them to the
     * app's save slot; onUpdate reads them back in the same order.
     */
    private void saveState() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(this.score);
        output.writeInt(this.level);
        output.writeInt(this.lives);
        output.close();
        this.app.saveGame(stream.toByteArray());
    }

    /**
     * Resumes a saved session. Level and score are zeroed before initLevel; then score and lives
     * are restored and advanceLevel is replayed until level reaches the saved value, so a save at
     * level 3 runs it three times and the bonus odds match. Finally the level is loaded and the
     * title and theme are started.
     */
    public final void onUpdate() throws IOException {
        DataInputStream stream = this.app.openSaveStream();
        this.level = 0;
        this.score = 0;
        int savedScore = stream.readInt();
        int savedLevel = stream.readInt();
        this.lives = stream.readInt();
        stream.close();
        this.initLevel();
        this.score = savedScore;
        this.setHudValue(this.app.getProperty("G_SCORE"), this.score);
        this.setLives(this.lives);
        while (this.level < savedLevel) {
            this.advanceLevel();
        }
        // loadLevelFile saves again, so the resumed state is written back at once.
        this.loadLevelFile();
        this.spawnPlayer();
        this.showLevelTitle();
        this.startTheme();
    }

    /**
     * Prepares the current level: saves progress, empties the lists, creates one row Vector per
     * grid row and a fresh cells array, then parses the level record. Past 80 the index is 70 +
     * (level - 80) % 10, so level 85 loads record 75 and level 93 loads record 73.
     */
    private void loadLevelFile() {
        this.musicPlaying = false;
        try {
            this.saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.unusedList.removeAllElements();
        this.unusedBubbles.removeAllElements();
        this.columns.removeAllElements();
        for (int row = 0; row < gridRows; row++) {
            this.columns.addElement(new Vector());
        }
        this.activeEnemies = 0;
        int levelIndex = this.level;
        // past level 80 the last ten levels repeat
        if (levelIndex >= 80) {
            levelIndex = (levelIndex - 80) % 10 + 70;
        }
        this.cells = new Sprite[gridCols][gridRows];
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/levels_bounce.bin");
            // The record is found by name, padNumber(levelIndex, 3) followed by .txt, inside
            // levels_bounce.bin. Its bytes become the level text in the platform default charset.
            byte[] data = GameMenuCanvas.findRecord(resourceAsStream, GameCanvas.padNumber(levelIndex, 3) + ".txt");
            this.parseLevel(new String(data));
            resourceAsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a life. It resets the bonus chain and ball count, removes old paddles and balls from
     * the screen and the lists, then adds a new paddle and one blinking ball anchored to it.
     * awaitingFire stays true until the intro shape, tagged 19, finishes; its end shows the fire
     * prompt and the ball.
     */
    private void spawnPlayer() {
        this.bonusCount = 0;
        this.pendingSprites = 0;
        Enumeration enumeration = this.players.elements();
        while (enumeration.hasMoreElements()) {
            ((Sprite) enumeration.nextElement()).remove();
        }
        Enumeration ballEnumeration = this.bubbles.elements();
        while (ballEnumeration.hasMoreElements()) {
            ((Sprite) ballEnumeration.nextElement()).remove();
        }
        this.players.removeAllElements();
        this.bubbles.removeAllElements();
        RainbowSlider paddle = new RainbowSlider(this, this.ballAnim, 3);
        paddle.priority = 90;
        this.addSprite(paddle);
        this.players.addElement(paddle);
        Player ball = new Player(this, this.rowAnim);
        ball.position[0] = paddle.position[0];
        ball.priority = 95;
        this.addSprite(ball);
        this.bubbles.addElement(ball);
        ball.setAnchor(paddle);
        ball.setBlinkPeriod(1);
        this.pendingSprites++;
        Sprite anchor = (RainbowSlider) this.players.elementAt(0);
        this.awaitingFire = true;
        WireShape shape = WireShape.fromPolyline(this.pathTable);
        shape.setRestPos(pinkColors);
        shape.setDepth(4);
        shape.setAnchor(maroonColors);
        shape.setTarget(maroonColors, 24);
        shape.setScale(FixedPoint.fromInt(15L));
        shape.setScaleRange(0L, Long.MAX_VALUE, 0L - FixedPoint.one / 2L);
        Sprite intro = new Sprite(anchor.position[0], anchor.position[1], new Animation(shape));
        intro.timers[2] = (short) 19;
        intro.priority = 70;
        intro.listener = this;
        this.addSprite(intro);
    }

    /**
     * Parks the ball on the paddle, then tests whether the level is finished now that the ball is
     * resting.
     */
    public final void onBallCaught(Player ball, RainbowSlider paddle) {
        ball.setAnchor(paddle);
        this.checkLevelClear();
    }

    /**
     * Declares the level clear only when no bricks remain and every ball has flag 512 set;
     * keyPressed clears that flag when it launches the balls. On success the state becomes 1, the
     * complete message shows and a burst tagged 5 starts at the paddle; its end in onDeactivated
     * advances the level. Returns whether the level was cleared.
     */
    private final boolean checkLevelClear() {
        if (this.activeEnemies > 0) {
            return false;
        }
        Enumeration enumeration = this.bubbles.elements();
        while (enumeration.hasMoreElements()) {
            Player ball = (Player) enumeration.nextElement();
            if (!ball.hasFlag(512)) {
                return false;
            }
        }
        this.state = 1;
        this.showMessage(this.app.getProperty("G_LEVEL_COMPLETE"), (short) 0, 48);
        RainbowSlider paddle = (RainbowSlider) this.players.elementAt(0);
        WireShape shape = new WireShape(this.bounceTable);
        shape.setRestPos(pinkColors);
        shape.setDepth(4);
        shape.setAnchor(maroonColors);
        shape.setTarget(maroonColors, 48);
        shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 4L);
        shape.startMotion(FixedPoint.one, FixedPoint.one / 4L);
        Sprite burst = new Sprite(paddle.position[0], paddle.position[1], new Animation(shape));
        burst.timers[2] = (short) 5;
        burst.listener = this;
        burst.priority = 70;
        this.addSprite(burst);
        if (paddle.sprite != null) {
            paddle.sprite.release();
        }
        return true;
    }

    /**
     * State 2 is the state in which keyPressed listens for launch keys.
     */
    private final void showPressFire() {
        this.state = 2;
        this.showMessage(this.app.getProperty("G_PRESS_FIRE"), (short) 4, 48);
    }

    /**
     * onDeactivated ends tag 3 by showing the fire prompt, unless the intro is still running.
     */
    private final void showLevelTitle() {
        this.state = 4;
        this.showMessage(this.app.getProperty("G_LEVEL") + " " + (this.level + 1), (short) 3, 48);
    }

    /**
     * Builds the grid from level text. Lines end with '\n'. Each '0', '1', '2' or 'X' places a
     * cell in the current column and moves on, '-' skips a column, and other characters are
     * ignored. Parsing stops after gridRows lines or at a line that starts with '\n'. The row
     * "0-1X" gives a type 6 at column 0, a gap, a type 7 at column 2 and a wall at column 3.
     */
    private final void parseLevel(String text) {
        int row = 0;
        int col = 0;
        this.minPx = Integer.MAX_VALUE;
        this.maxPx = Integer.MIN_VALUE;
        this.minPy = Integer.MAX_VALUE;
        this.maxPy = Integer.MIN_VALUE;
        for (int c = 0; c < gridCols; c++) {
            for (int r = 0; r < gridRows; r++) {
                this.cells[c][r] = null;
            }
        }
        char ch;
        // index moves forward inside the inner loop; when that loop stops on '\n', the outer
        // increment steps past it, row advances and col returns to 0.
        for (int index = 0; index < text.length() && row < gridRows && (ch = text.charAt(index)) != '\n'; index++) {
            for (; ch != '\n'; ch = text.charAt(index)) {
                if (ch != '0' && ch != 'X' && ch != '1' && ch != '2') {
                    if (ch == '-') {
                        col++;
                    }
                } else {
                    Animation animation = null;
                    int type = 0;
                    // '0' is a one-hit brick (type 6), '1' takes two hits (7) and '2' three (8);
                    // only these count toward activeEnemies, and 'X' walls do not.
                    switch (ch) {
                        case '0':
                            type = 6;
                            animation = this.pieceAnim.copy();
                            animation.setFrame(2);
                            this.activeEnemies++;
                            break;
                        case '1':
                            type = 7;
                            animation = this.pieceAnim.copy();
                            animation.setFrame(1);
                            this.activeEnemies++;
                            break;
                        case '2':
                            type = 8;
                            animation = this.pieceAnim.copy();
                            this.activeEnemies++;
                            break;
                        case 'X':
                            type = 18;
                            animation = this.wallAnim.copy();
                            break;
                        default:
                            break;
                    }
                    Sprite piece = new Sprite(animation);
                    piece.timers[2] = (short) type;
                    placeCell(piece, col, row);
                    this.cells[col][row] = piece;
                    // The Cell is centred on the sprite with radius cellW / 2, and userData links
                    // Cell and sprite both ways, so onCellHit can get from a collision to the
                    // brick.
                    Cell data = new Cell(FixedPoint.fromInt(piece.position[0]), FixedPoint.fromInt(piece.position[1]), FixedPoint.fromInt(cellW / 2));
                    ((Vector) this.columns.elementAt(row)).addElement(data);
                    data.userData = piece;
                    piece.userData = data;
                    col++;
                    // Grows the pixel bounding box that becomes the world bounds below.
                    if (piece.getBounds()[0] < this.minPx) {
                        this.minPx = piece.getBounds()[0];
                    }
                    if (piece.getRight() > this.maxPx) {
                        this.maxPx = piece.getRight();
                    }
                    if (piece.getBounds()[1] < this.minPy) {
                        this.minPy = piece.getBounds()[1];
                    }
                    if (piece.getBottom() > this.maxPy) {
                        this.maxPy = piece.getBottom();
                    }
                }
                index++;
            }
            row++;
            col = 0;
        }
        new Sprite(this.pieceAnim);
        // Paints the whole background once, centred and aligned to the bottom, then draws every
        // slot without erasing, since the background is fresh.
        this.boardGraphics.drawImage(this.backgroundImage, (GameMenuCanvas.gameWidth - this.backgroundImage.getWidth()) / 2,
                GameMenuCanvas.gameHeight - this.backgroundImage.getHeight(), 20);
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                this.redrawCell(c, r, false);
            }
        }
        // The world bounds cover only the placed cells, converted to fixed point.
        this.worldLeft = FixedPoint.fromInt(this.minPx);
        this.worldRight = FixedPoint.fromInt(this.maxPx);
        this.worldTop = FixedPoint.fromInt(this.minPy);
        this.worldBottom = FixedPoint.fromInt(this.maxPy);
    }

    /**
     * Returns (pixel - gridTop) / cellW using Java integer division, which truncates toward zero.
     * With the default layout (gridTop 13, cellW 18), a value of 49 gives 2 and a value of 0 gives
     * 0.
     */
    public static int toColumn(long value) {
        int pixel = (int) FixedPoint.toInt(value);
        return (pixel - gridTop) / cellW;
    }

    /**
     * The left edge is gridLeft + col × (cellW + gridGap), plus 2 × gridGap on odd rows, and rows
     * stack with no vertical gap. With the default layout, row 0 column 2 starts at 63, row 1
     * column 2 at 75, and row 1's top is 13 + 18 = 31.
     */
    private static void placeCell(Sprite sprite, int col, int row) {
        // odd rows are shifted to form the staggered grid
        if (row % 2 == 0) {
            sprite.alignLeft(gridLeft + col * (cellW + gridGap));
        } else {
            sprite.alignLeft(gridLeft + (gridGap << 1) + col * (cellW + gridGap));
        }
        sprite.alignTop(gridTop + row * cellH);
    }

    /**
     * Switches on the tag that a finished message or effect sprite carries in timers[2]; tags not
     * listed go to the superclass.
     */
    public final void onDeactivated(Sprite sprite) {
        switch (sprite.timers[2]) {
            // End of the title: prompts for fire unless the intro effect will do it.
            case 3:
                if (!this.awaitingFire) {
                    this.showPressFire();
                    return;
                }
                break;
            // End of the fire prompt: the screen keeps waiting in state 2.
            case 4:
                this.state = 2;
                return;
            // End of the level-complete burst: the odds advance and the next level loads. The
            // title then shows if balls are still held; otherwise a fresh paddle and ball are
            // spawned.
            case 5:
                GameMenuCanvas.playSound(levelUpSound, 1);
                this.advanceLevel();
                this.loadLevelFile();
                if (this.pendingSprites > 0) {
                    this.showLevelTitle();
                    return;
                }
                this.spawnPlayer();
                return;
            // End of the lost-life message: respawns unless the level is clear, in which case
            // checkLevelClear has already started the transition.
            case 10:
                if (!this.checkLevelClear()) {
                    this.spawnPlayer();
                    return;
                }
                break;
            // Effect sprites leave the effects list here, so spawnEffect and spawnPath count only
            // live ones.
            case 12:
            case 23:
                this.effects.removeElement(sprite);
                return;
            // A type-13 bonus ending here breaks the pickup chain.
            case 13:
                this.bonusCount = 0;
                return;
            // End of the intro: the fire prompt shows and the first ball becomes visible.
            case 19:
                this.dismissFocus();
                this.showPressFire();
                ((Player) this.bubbles.elementAt(0)).show();
                this.awaitingFire = false;
                return;
            case 20:
                this.app.showMenu();
                return;
            // End of the game-over message: a new high score shows another message, tagged 20,
            // which returns to the menu when it ends.
            case 21:
                if (this.app.updateHighScore(this.score)) {
                    this.showMessage(this.app.getProperty("G_NEW_HIGH_SCORE"), (short) 20, 48);
                    return;
                }
                this.app.showMenu();
                return;
            default:
                super.onDeactivated(sprite);
                break;
        }
    }

    /**
     * For tag-12 sprites, steps the ArcTrail colour toward the colour in userData, sets dark red
     * as its target and grows its radius by bounceScale on each call, so 10 becomes 11 and then
     * 12.1. An exception from the multiply leaves the radius unchanged. Such sprites always get
     * true; other tags use the superclass rule.
     */
    public final boolean canMove(Sprite sprite) {
        switch (sprite.timers[2]) {
            case 12: {
                int[] color = (int[]) sprite.userData;
                ArcTrail trail = (ArcTrail) sprite.layer.getFrameAt(0);
                int[] blended = GameCanvas.stepColor(trail.getColor(), color);
                trail.setColor(blended);
                trail.setTargetColor(darkRedColors);
                try {
                    trail.setRadius(FixedPoint.multiply(trail.radius, bounceScale));
                } catch (Exception e) {
                }
                return true;
            }
            default:
                return super.canMove(sprite);
        }
    }

    /**
     * Checks each falling bonus against the paddle and returns false to consume one that overlaps;
     * true lets it continue. With no paddle list, or an empty one, every sprite is allowed.
     */
    public final boolean canAct(Sprite sprite) {
        if (this.players == null) {
            return true;
        }
        if (this.players.size() == 0) {
            return true;
        }
        RainbowSlider paddle = (RainbowSlider) this.players.elementAt(0);
        switch (sprite.timers[2]) {
            // Type 13 pays 25 × bonusCount, so three catches in a row pay 25, 50 and 75; the
            // caught sprite also loses its listener.
            case 13:
                if (sprite.overlaps(paddle)) {
                    GameMenuCanvas.playSound(bonusSound, 1);
                    this.bonusCount++;
                    this.addScore(25 * this.bonusCount);
                    this.addEffectAt(sprite.position[0], sprite.position[1], 25 * this.bonusCount);
                    this.spawnPath(sprite.position[0], sprite.position[1], this.bounceTable, yellowColors);
                    sprite.listener = null;
                    return false;
                }
                break;
            // Type 14 adds a mode-1 ball while bricks remain. With no bricks left, an overlapping
            // type 14 passes to the type-15 check and widens the paddle instead.
            case 14:
                if (this.activeEnemies > 0 && sprite.overlaps(paddle)) {
                    GameMenuCanvas.playSound(bonusSound, 1);
                    Player extraBall = new Player(this, this.playerAnim);
                    extraBall.setPosition(FixedPoint.fromInt(sprite.position[0]), FixedPoint.fromInt(sprite.position[1]));
                    this.spawnPath(sprite.position[0], sprite.position[1], this.bounceTable, redColors);
                    extraBall.drag = 0L;
                    extraBall.gravity = 0L;
                    extraBall.timers[2] = (short) 22;
                    extraBall.listener = this;
                    extraBall.priority = 95;
                    extraBall.setMode(1);
                    this.bubbles.addElement(extraBall);
                    this.pendingSprites++;
                    this.addSprite(extraBall);
                    return false;
                }
                // no break: continues with the case 15 check
            case 15:
                if (sprite.overlaps(paddle)) {
                    GameMenuCanvas.playSound(bonusSound, 1);
                    paddle.expand();
                    this.spawnPath(sprite.position[0], sprite.position[1], this.bounceTable, purpleColors);
                    return false;
                }
                break;
            // Type 16 calls resetReels on the paddle with the smoke strip and empties players,
            // after which canAct allows everything.
            case 16:
                if (sprite.overlaps(paddle)) {
                    ((RainbowSlider) this.players.elementAt(0)).resetReels(this.smokeAnim);
                    this.players.removeAllElements();
                    this.spawnEffect(sprite.position[0], sprite.position[1], orangeColors, redColors, 36);
                    return false;
                }
                break;
            // Type 17 slows the paddle; its green effect is retagged 0, so its end goes to the
            // superclass.
            case 17:
                if (sprite.overlaps(paddle)) {
                    GameMenuCanvas.playSound(fallSound, 1);
                    paddle.decelerate();
                    Sprite effect = this.spawnEffect(sprite.position[0], sprite.position[1], greenColors, darkRedColors, 24);
                    effect.timers[2] = (short) 0;
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Plays a red burst where the ball was, retagged 0 like the type-17 effect, then runs the
     * normal loss path.
     */
    public final void removeBall(Player ball) {
        Sprite effect = this.spawnEffect(ball.position[0], ball.position[1], redColors, darkRedColors, 24);
        effect.timers[2] = (short) 0;
        this.onBallLost(ball);
    }

    /**
     * Spawns a spinning burst built from the polyline; when three effects are listed, the oldest
     * sprite is removed first. Tag 23 lets onDeactivated drop it from the list.
     */
    private final Sprite spawnEffect(int x, int y, int[] color, int[] targetColor, int size) {
        if (this.effects.size() == 3) {
            ((Sprite) this.effects.elementAt(0)).remove();
        }
        WireShape shape = WireShape.fromPolyline(this.pathTable);
        shape.setRestPos(color);
        shape.setDepth(1);
        shape.setAnchor(targetColor);
        shape.setTarget(targetColor, size);
        shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 4L);
        shape.setSpin(0, 0, 10);
        Sprite effect = new Sprite(x, y, new Animation(shape));
        effect.timers[2] = (short) 23;
        effect.priority = 70;
        effect.listener = this;
        this.addSprite(effect);
        this.effects.addElement(effect);
        return effect;
    }

    /**
     * Like spawnEffect, but draws the given outline without spin, starting from color with dark
     * red as anchor and target.
     */
    private Sprite spawnPath(int x, int y, long[][] path, int[] color) {
        if (this.effects.size() == 3) {
            ((Sprite) this.effects.elementAt(0)).remove();
        }
        WireShape shape = new WireShape(path);
        shape.setRestPos(color);
        shape.setDepth(1);
        shape.setAnchor(darkRedColors);
        shape.setTarget(darkRedColors, 18);
        shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 2L);
        Sprite effect = new Sprite(x, y, new Animation(shape));
        effect.listener = this;
        effect.priority = 70;
        effect.timers[2] = (short) 23;
        this.addSprite(effect);
        this.effects.addElement(effect);
        return effect;
    }

    /**
     * Adds points and updates the HUD. A life is granted when score / 5000 rises: 4990 + 25 = 5015
     * moves it from 0 to 1. A jump across two multiples at once still grants only one life. The
     * life also puts a closed outline and the score label at the paddle as overlays.
     */
    private void addScore(int points) {
        int previous = this.score;
        this.score += points;
        // an extra life every 5000 points
        if (this.score / 5000 > previous / 5000) {
            this.setLives(this.lives + 1);
            Sprite paddle = (RainbowSlider) this.players.elementAt(0);
            if (paddle != null) {
                WireShape shape = new WireShape(this.bonusPathTable);
                shape.setRestPos(yellowColors);
                shape.setDepth(1);
                shape.setAnchor(redColors);
                shape.setTarget(darkRedColors, 24);
                shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 50L);
                Sprite heart = new Sprite(paddle.position[0], paddle.position[1], new Animation(shape));
                heart.priority = 70;
                this.addSprite(heart);
                this.addOverlay(heart);
                Sprite label = new Sprite(paddle.position[0], paddle.position[1], this.scoreAnim);
                label.priority = 100;
                this.addOverlay(label);
                this.addSprite(label);
            }
        }
        this.setHudValue(this.app.getProperty("G_SCORE"), this.score);
    }

    /**
     * Stores lives and shows the new value in the HUD.
     */
    private void setLives(int lives) {
        this.lives = lives;
        this.setHudValue(this.app.getProperty("G_LIVES"), lives);
    }

    /**
     * Rescales outline points in place by tileSize / 18. At tile 36 the factor is 2, so (-20, -5)
     * becomes (-40, -10); tile 18 skips the loop.
     */
    private static void scaleTable(long[][] table) {
        long factor = FixedPoint.divide(FixedPoint.fromInt(ArcadeScreen.tileSize), FixedPoint.fromInt(18L));
        if (ArcadeScreen.tileSize != 18) {
            for (int index = 0; index < table.length; index++) {
                table[index][0] = FixedPoint.multiply(table[index][0], factor);
                table[index][1] = FixedPoint.multiply(table[index][1], factor);
            }
        }
    }

    /**
     * Covers the game area plus the HUD strip above it, starting hudSize pixels above this
     * screen's top.
     */
    public final Drawable getGameView() {
        return this.app.createCustomItem(ArcadeScreen.playAreaLeft, this.getBounds()[1] - ArcadeScreen.hudSize,
                GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight + ArcadeScreen.hudSize);
    }

    /**
     * Drops the image references on hide; loadBounceImage and initImages create them again.
     */
    public final void onHide() {
        this.bounceImage = null;
        this.backgroundImage = null;
        if (this.backgroundAnim != null) {
            this.backgroundAnim.clear();
        }
    }

    /**
     * Starts a new game unless offerSavedGame returns true.
     */
    public final void onShow() {
        if (!this.offerSavedGame()) {
            this.restartGame();
        }
    }

    /**
     * New-game path: build the objects, set four lives, load the level, spawn, show the title and
     * start music, ending the same way as onUpdate.
     */
    public final void restartGame() {
        this.initLevel();
        this.setLives(4);
        this.loadLevelFile();
        this.spawnPlayer();
        this.showLevelTitle();
        this.startTheme();
    }

    public final void loadFromStream(DataInputStream stream) throws IOException {
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.close();
    }

    /**
     * Pausing saves only while lives or balls remain, so a finished game does not overwrite the
     * save that onBallLost cleared; pausing also stops the theme. Resuming restores the screen and
     * restarts the theme.
     */
    public final void setPaused(boolean paused) {
        super.setPaused(paused);
        if (paused) {
            try {
                if (this.lives > 0 || this.pendingSprites > 0)
                    this.saveState();
            } catch (Exception e) {
            }
            GameCanvas.soundPlayer.stopSound(soundTheme);
            this.musicPlaying = false;
            return;
        }
        this.resumeScreen();
        this.startTheme();
    }

    /**
     * Always reports true.
     */
    public final boolean updateFrame() {
        return true;
    }

    public final void keyReleased(int key) {
    }

    /**
     * Records the action. In state 2, each listed launch action sets state 0 and releases every
     * ball by clearing flag 512 and calling clearShape and checkPlatforms on it. If the level is
     * already clear, checkLevelClear starts the transition and nothing launches.
     */
    public final void keyPressed(int key) {
        this.lastKey = this.app.getGameAction(key);
        switch (this.state) {
            case 2:
                switch (this.lastKey) {
                    case 8:
                    case 15:
                    case 17:
                    case 35:
                    case 42:
                    case 53: {
                        if (this.checkLevelClear()) {
                            return;
                        }
                        this.state = 0;
                        Enumeration enumeration = this.bubbles.elements();
                        while (enumeration.hasMoreElements()) {
                            Player ball = (Player) enumeration.nextElement();
                            ball.setFlag(512, false);
                            ball.clearShape();
                            ball.checkPlatforms();
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * With useThemeSound set, only the theme id is loaded; otherwise the seven effect ids are
     * loaded and soundTheme stays -1.
     */
    public final void loadSounds() {
        if (useThemeSound) {
            soundTheme = this.app.loadSoundId(themeKey);
            return;
        }
        lostLifeSound = this.app.loadSoundId("lostlife");
        levelUpSound = this.app.loadSoundId("levelup");
        bonusSound = this.app.loadSoundId("bonus");
        invaderSound = this.app.loadSoundId("invader");
        bombSound = this.app.loadSoundId("bomb");
        gameOverSound = this.app.loadSoundId("gameover");
        fallSound = this.app.loadSoundId("fall");
    }

    /**
     * Reports 0 while state is 23010805 or -1.
     */
    public final int getScore() {
        if (this.state != 23010805 && this.state != -1) {
            return this.score;
        }
        return 0;
    }

    /**
     * Plays the theme once until musicPlaying is reset; state 23010805 suppresses it.
     */
    public final void startTheme() {
        if (!this.musicPlaying && this.state != 23010805) {
            GameMenuCanvas.playSound(soundTheme, 0);
            this.musicPlaying = true;
        }
    }

    /**
     * Navigates back and reports false.
     */
    public final boolean isDone() {
        this.goBack();
        return false;
    }
}
