/*
 * Runs one arcade screen in which a ship, steered by the direction keys, bounces through rocks and
 * fights enemy drops that chase, crawl along edges, fire and expire. Each frame, updateFrame moves
 * the ship through updatePlayer and its swept collision in moveAndCollide, then randomly spawns
 * drops. The sprite callbacks canMove, canAct, onTimer and onDeactivated each dispatch on a kind
 * code stored in a sprite's timers[2]. They share the rock and drop vectors, score, shield and the
 * state value (1 playing, 2 ship destroyed, 3 level clear). The static sheet rectangles and speeds
 * set by setupLevelConfig must exist before loadImages cuts frames. saveState and onUpdate move
 * progress as four ints in one fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Meteor Z 遊戲畫面：飛船、隕石、掉落物與各種特效。
 */
public final class MeteorGame extends ArcadeScreen {

  // 遊戲主題音
  private static String themeKey = "theme";
  /**
   * While true, loadSounds fetches only the theme id and returns, so the other effect ids below
   * keep -1.
   */
  private static boolean useThemeSound = true;
  /**
   * Guards startTheme so the theme is started once; spawnWave and setPaused clear it so it can
   * start again.
   */
  private boolean themeStarted = false;
  private static int themeSoundId = -1;
  private static int lostLifeSoundId  = -1;
  private static int levelUpSoundId   = -1;
  private static int bonusSoundId     = -1;
  private static int explosionSoundId = -1;
  private static int bombSoundId      = -1;
  private static int gameOverSoundId  = -1;
  /**
   * RGB triples fed to WireShape colour setters and to GameCanvas.stepColor; each burst kind picks
   * one of these.
   */
  private static int[] colorNormal  = {0x00, 0xff, 0x00};
  private static int[] colorBig     = {0x00, 0xff, 0x00};
  private static int[] colorSplit   = {0x00, 0xff, 0x00};
  private static int[] colorMine    = {0x00, 0xff, 0xc7};
  private static int[] colorBomb    = {0x00, 0xff, 0xc7};
  private static int[] colorSpecial = {0xff, 0x00, 0xad};

  public static final int[] colorGreen = {0x00, 0xab, 0x00};
  private static int[] colorLaser      = {0x00, 0xff, 0x00};
  private static int[] colorTrail    = {0x00, 0xff, 0x00};
  private static int[] colorGlow     = {0x00, 0xff, 0xc6};
  private static int[] colorGlowAlt   = {0xff, 0x00, 0x85};
  private static int[] colorRing       = {0x00, 0x5a, 0x64};

  // ===================== Config 定數 =====================
  public static int originX, originY;
  /**
   * Size of one ship frame on the sheet; playerFrames cuts eight such frames from the origin, so
   * cellSheetX = cellWidth << 3 starts the shield strip right after them (64 at tile size 8).
   */
  public static int cellWidth, cellHeight;

  // shield sprite
  private static int cellSheetX, cellSheetY;
  private static int cellImgWidth, cellImgHeight;

  // exhaust sprite
  private static int shipSheetX, shipSheetY;
  private static int shipWidth, shipHeight;

  // missile sprite
  private static int rockSheetX, rockSheetY;
  private static int rockWidth, rockHeight;

  // enemy shot sprite
  private static int bigSheetX, bigSheetY;
  private static int bigWidth, bigHeight;

  // layout regions
  private static int layoutOffset0;
  private static int layoutRowA;
  private static int layoutWidthA,  layoutWidthB,  layoutSpan;
  private static int layoutColX,    layoutRowB;
  private static int shieldWidth,   shieldHeight;
  private static int layoutDoubleX, layoutRowC;
  private static int layoutHalfA,   layoutHalfB;
  private static int layoutZero,    layoutBottomY;

  public static int smallSize, smallHalf, smallDouble, smallRowY;
  public static int smallSizeB, smallHalfB, smallQuad, smallRowB;
  public static int smallSizeC, smallHalfC;

  public static int layoutPad, layoutTailY;

  public static int midSize, midHalf;
  public static int midSheetX, midSheetY;
  public static int midSheetW, midSheetH;

  public static int fragSheetX, fragSheetY, fragSize, fragHalf;

  private static int hudSheetX, hudSheetY, hudCount, hudFrames;
  private static int pickupBaseY, pickupRowY, pickupCount, pickupFrames;

  /**
   * Field size in FixedPoint form; the wrap logic in wrapPosition and canMove compares positions
   * against these.
   */
  public static long worldWidth;
  public static long worldHeight;

  private static long scaleSmall;
  private static long maxSpeedHolder;
  private static long thrustHolder;
  /**
   * Half a ship cell in FixedPoint. It is the ship's collision radius in moveAndCollide and the
   * margin past each edge before wrapPosition moves an object to the other side.
   */
  public  static long halfRadius;
  /**
   * Wrap limits, each halfRadius beyond the field, so an object is fully off-screen before it
   * reappears opposite.
   */
  private static long minX, maxX, minY, maxY;
  /**
   * At most this many player missiles live at once; missilesUsed rises in fireMissile and falls
   * when a kind-4 sprite is deactivated.
   */
  private static long missileLimit = 3L;
  /**
   * Lifetime handed to setLifetime for player missiles, so each one expires after this many ticks
   * if it hits nothing.
   */
  private static long bulletRange = 18L;
  private static long missileSpeed;
  private static long bulletSpeed;
  /**
   * Lifetime of enemy shots created in canMove.
   */
  private static long shotRange = 32L;

  /**
   * Shake lengths in frames. updatePlayer removes one shield point per shake frame, so ramming a
   * rock or an enemy costs 25 shield and an enemy shot costs shotCooldown, 10.
   */
  private static int cooldownShort = 25;
  private static int cooldownLong = 25;
  private static int shotCooldown = 10;
  /**
   * Frames between course changes (onTimer code 1) for drop kinds 10, 11 and 12 respectively,
   * paired with the speeds they move at.
   */
  private static int pickupTimerA = 36;

  private static long speedA;
  private static int pickupTimerB = 24;
  private static long speedB;
  private static int pickupTimerC = 24;
  private static long speedC;
  private static long speedD;

  /**
   * Shield gained when a missile destroys a shield drop (kind 13); collecting it with the ship
   * gives pickupShieldBonus instead.
   */
  private static int shotShieldBonus = 10;
  private static int pickupShieldBonus = 25;
  /**
   * A kind 13 to 15 drop drifts for dropLifetime frames, then blinks for dropFadeTime more before
   * onTimer removes it, 760 frames in all.
   */
  private static short dropLifetime = 640;
  private static short dropFadeTime = 120;
  /**
   * Set to 1 on every third level, where the wave is made of enemy drops instead of rocks; 0
   * otherwise.
   */
  private int waveFlag;
  private static long speedE;
  public static long speedF;
  private static long speedG;
  /**
   * Per-frame fire odds for enemy kinds 10, 11 and 12: canMove fires when random(interval) is 0,
   * about one shot per 100 frames for kind 10 at the start. advanceLevel lowers them to floors of
   * 20, 10 and 5.
   */
  private int spawnIntervalA = 100;
  private int spawnIntervalB = 100;
  private int spawnIntervalC = 55;
  /**
   * Divisors for the random drop spawns in updateFrame; spawnChanceA shrinks by 20 on two of every
   * three levels, down to 120.
   */
  private int spawnChanceA = 720;
  private int spawnChanceB = 540;
  /**
   * Rock count at the start of a rock wave and the split counts handed to Asteroid.split for large
   * and medium rocks.
   */
  private static  int baseAsteroids;
  private static  int bonusBaseA;
  private static  int bonusBaseB;

  /**
   * Combined speed of new rocks: spawnWave splits it into vx and vy whose magnitudes add up to
   * this value.
   */
  private static long waveSpeed;

  /**
   * waveCountA drops start a drop wave; each enemy destroyed in that wave brings a new one until
   * spawnedCount reaches waveCountB.
   */
  private              int  waveCountA  = 2;
  private              int  waveCountB  = 8;
  /**
   * Upper bound for the roll in spawnSmallAsteroid and the branch key in spawnRandomPickup;
   * advanceLevel caps it at 3.
   */
  private              int  difficulty  = 0;

  // ----------------- 動畫資源 -----------------
  private Animation playerFrames;
  protected Animation[] sizeFrames;
  private Animation bonusFrames;     // 導彈
  private Animation sideFrames;      // 敵方子彈
  private Animation shieldFrames;    // 護盾
  private Animation pickupFrameSet;  // 噴射火焰
  private Animation smallFrames;
  private Animation smallFrames2;
  private Animation[] pieceFrames;
  private Animation midFrames;
  private Animation midFrames2;
  private Animation fragFrames;

  private Animation effectFrames;
  private Animation hudFrames2;

  // 背景圖
  private Animation bgImage;

  // ----------------- 精靈與集合 -----------------
  private Sprite backgroundSprite;
  private Sprite playerSprite;
  private Sprite shieldSprite;
  private Sprite shipAimSprite;

  private Vector asteroidList; // 隕石
  private Vector effectList;   // 爆炸特效
  private Vector shotList;     // 掉落物

  /**
   * Outline paths in pixel or FixedPoint units: fanPath is the closed triangle drawn by
   * showLevelClear, bigShape the closed hexagon of rock and ship bursts, midShape the closed star
   * used for drop bursts.
   */
  protected int[][] fanPath;
  protected int[][] smallPath;
  private long[][] bigShape;
  private long[][] midShape;

  private Image backgroundImage;
  private int score;
  private int level;
  /**
   * Heading 0 to 7 clockwise from north; it is also the ship frame index and selects the missile
   * rotation.
   */
  private int shipDirection;
  private Motion shipMotion;
  private int missilesUsed;
  /**
   * Remaining frames of the hit shake; while it is above zero the shield shows, one shield point
   * drains each frame, and isLevelClear reports false.
   */
  private int shakeTimer = 0;
  private int shieldLevel;
  private int spawnedCount;
  /**
   * Highest shieldLevel allowed; it starts at 100 and addScore raises it by 10 per 10000 points,
   * up to 999.
   */
  private int shieldCap;

  private static int fieldWidth;
  private static int fieldHeight;

  /**
   * Game action of the latest key press, counted by updatePlayer as held for one frame so a quick
   * tap still thrusts; cleared after each use.
   */
  private int lastKeyAction;
  /**
   * Floating score and shield labels, oldest first; addOverlay keeps at most five.
   */
  private Vector overlayList = new Vector();
  /**
   * Scratch Motion reused by canAct to measure a missile's distance from a rock centre.
   */
  private Motion probe = new Motion();

  /**
   * Loads the sprite sheet once and caches it; on failure it prints the trace and returns null.
   * onHide drops the cache so the next loadImages reads the file again.
   */
  private Image loadBackgroundImage() {
    if (backgroundImage == null) {
      try {
        backgroundImage = GameCanvas.createImage("meteorz.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return backgroundImage;
  }
  /**
   * Sets the shared menu colours, then fills the size-dependent statics that loadImages and
   * buildPaths read, so it must run before either.
   */
  public final void initConstants() {
    super.initConstants();
    ArcadeScreen.headerColor = new int[]{6, 0, 80};
  	ArcadeScreen.selectionColor      = new int[]{0,0x88,0};
  	ArcadeScreen.borderColorOuter      = new int[]{0x9c, 0x3f, 0xb0};
  	ArcadeScreen.borderColorInner      = new int[]{0x00, 0x00, 0x00};
    setupLevelConfig();
  }

  /**
   * 依畫面尺寸設定精靈圖座標與各項速度參數
   */
  private static void setupLevelConfig() {
    // The field size comes from the menu canvas, so setupLevelConfig has to run after that canvas
    // knows its game area.
    fieldWidth  = GameMenuCanvas.gameWidth;
    fieldHeight = GameMenuCanvas.gameHeight;
    worldWidth = FixedPoint.fromInt(fieldWidth);
    worldHeight = FixedPoint.fromInt(fieldHeight);

    // The tile size picks one table of sheet rectangles and speeds; any size not listed falls to
    // the default table with 20-pixel cells. Within a table, later rectangles are derived from
    // earlier ones, so their order matters.
    switch (ArcadeScreen.tileSize) {
      case 8:
        originX      = 0;originY      = 0;cellWidth     = 8;cellHeight    = 10;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = 10;cellImgHeight = 10;

        rockSheetX  = 96;rockSheetY  = 88;rockWidth   = 2;rockHeight  = 2;
        bigSheetX   = 96;bigSheetY   = 82;bigWidth    = 2;bigHeight   = 2;
        shipSheetX  = 96;shipSheetY  = 84;shipWidth   = 4;shipHeight  = 4;

        // Rock frames sit in a vertical stack. At tile size 8: layoutRowB = 10 + 36 = 46,
        // layoutRowC = 46 + 18 = 64, layoutBottomY = 46 + 36 = 82, layoutTailY = 82 + 8 = 90,
        // fragSheetX = 32, pickupBaseY = 32 + 16 = 48 and hudSheetX = 48 + 5 * 10 = 98.
        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 36;layoutWidthB  = 36;
        layoutSpan    = 33;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 18;shieldHeight   = 18;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 9;layoutHalfB   = 9;
        layoutZero    = 0;layoutBottomY = layoutRowB + (shieldHeight << 1);
        smallSize     = cellWidth;smallHalf     = 8;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = cellWidth;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = cellWidth;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = cellWidth;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = cellWidth;
        fragHalf      = smallHalf;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 5;pickupFrames  = 7;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        // scaleSmall multiplies an ArcTrail radius each frame in canMove; maxSpeedHolder caps ship
        // speed at half a tile per frame; thrustHolder is the per-axis push for each held
        // direction.
        scaleSmall     = FixedPoint.parse("0.48");
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.parse("0.44");
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        // With halfRadius 4 at tile size 8, the ship may reach x = -4 before wrapPosition moves
        // it.
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(4L);
        bulletSpeed    = FixedPoint.parse("1.6");
        speedA         = FixedPoint.parse("0.83");
        speedB         = FixedPoint.fromInt(2L);
        speedC         = FixedPoint.parse("1.8");
        speedD         = FixedPoint.parse("0.83");
        speedE         = FixedPoint.parse("0.83");
        speedF         = FixedPoint.parse("0.43");
        speedG         = FixedPoint.parse("0.18");
        break;
      case 12:
        originX      = 0;originY      = 0;cellWidth     = 13;cellHeight    = 14;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = 14;cellImgHeight = 14;

        rockSheetX  = 144;rockSheetY  = 131;rockWidth   = 3;rockHeight  = 3;
        bigSheetX   = 144;bigSheetY   = 122;bigWidth    = 3;bigHeight   = 3;
        shipSheetX  = 144;shipSheetY  = 125;shipWidth   = 6;shipHeight  = 6;

        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 54;layoutWidthB  = 54;
        layoutSpan    = 49;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 27;shieldHeight   = 27;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 13;layoutHalfB   = 13;
        layoutZero    = 0;layoutBottomY = layoutRowB + (shieldHeight << 1);
        smallSize     = 12;smallHalf     = 12;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = smallSize;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = smallSize;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = smallSize;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = smallSize;
        fragHalf      = 13;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 6;pickupFrames  = 7;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        scaleSmall     = FixedPoint.parse("0.73");
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.parse("0.6");
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(6L);
        bulletSpeed    = FixedPoint.parse("2.4");
        speedA         = FixedPoint.parse("1.3");
        speedB         = FixedPoint.fromInt(2L);
        speedC         = FixedPoint.parse("2.7");
        speedD         = FixedPoint.parse("1.3");
        speedE         = FixedPoint.parse("1.3");
        speedF         = FixedPoint.parse("0.7");
        speedG         = FixedPoint.parse("0.27");
        break;
      case 24:
        originX      = 0;originY      = 0;cellWidth     = 26;cellHeight    = 26;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = cellWidth;cellImgHeight = cellHeight;

        rockSheetX  = 288;rockSheetY  = 242;rockWidth   = 6;rockHeight  = 6;
        bigSheetX   = 288;bigSheetY   = 260;bigWidth    = 4;bigHeight   = 4;
        shipSheetX  = 288;shipSheetY  = 248;shipWidth   = 12;shipHeight  = 12;

        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 108;layoutWidthB  = 108;
        layoutSpan    = 98;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 54;shieldHeight   = 54;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 26;layoutHalfB   = 26;
        layoutZero    = 0;layoutBottomY = layoutRowB + (shieldHeight << 1);
        smallSize     = 24;smallHalf     = 24;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = smallSize;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = smallSize;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = smallSize;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = smallSize;
        fragHalf      = smallHalf;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 12;pickupFrames  = 14;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        scaleSmall     = FixedPoint.parse("1.46");
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.parse("1.34");
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(12L);
        bulletSpeed    = FixedPoint.parse("4.8");
        speedA         = FixedPoint.parse("2.6");
        speedB         = FixedPoint.fromInt(4L);
        speedC         = FixedPoint.parse("5.4");
        speedD         = FixedPoint.parse("2.6");
        speedE         = FixedPoint.parse("2.6");
        speedF         = FixedPoint.parse("1.4");
        speedG         = FixedPoint.parse("0.54");
        break;
      case 36:
        originX      = 0;originY      = 0;cellWidth     = 40;cellHeight    = 40;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = cellWidth;cellImgHeight = cellHeight;

        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 160;layoutWidthB  = 160;
        layoutSpan    = 148;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 80;shieldHeight   = 80;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 40;layoutHalfB   = 40;
        // This table builds layoutBottomY from layoutRowC; the result equals the other tables'
        // formula: 200 + 160 = 360 either way.
        layoutZero    = 0;layoutBottomY = layoutRowC + (layoutHalfB << 1);
        smallSize     = 36;smallHalf     = 36;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = smallSize;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = smallSize;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = smallSize;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = smallSize;
        fragHalf      = smallHalf;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 16;pickupFrames  = 20;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        rockSheetX  = 432;rockSheetY  = 388;rockWidth   = 8;rockHeight  = 8;
        bigSheetX   = 432;bigSheetY   = 360;bigWidth    = 8;bigHeight   = 8;
        shipSheetX  = 432;shipSheetY  = 368;shipWidth   = 20;shipHeight  = 20;

        // The 36 table is the default table's speeds doubled with << 1, and the 72 table uses <<
        // 2, so motion scales with tile size.
        scaleSmall     = FixedPoint.parse("1.1") << 1;
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.fromInt(1L) << 1;
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(9L) << 1;
        bulletSpeed    = FixedPoint.fromInt(4L) << 1;
        speedA         = FixedPoint.fromInt(2L) << 1;
        speedB         = FixedPoint.fromInt(3L) << 1;
        speedC         = FixedPoint.fromInt(4L) << 1;
        speedD         = FixedPoint.fromInt(2L) << 1;
        speedE         = FixedPoint.fromInt(2L) << 1;
        speedF         = FixedPoint.fromInt(1L) << 1;
        speedG         = FixedPoint.parse("0.4") << 1;
        break;
      case 48:
        originX      = 0;originY      = 0;cellWidth     = 52;cellHeight    = 52;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = cellWidth;cellImgHeight = cellHeight;

        rockSheetX  = 576;rockSheetY  = 484;rockWidth   = 12;rockHeight  = 12;
        bigSheetX   = 576;bigSheetY   = 520;bigWidth    = 8;bigHeight   = 8;
        shipSheetX  = 576;shipSheetY  = 496;shipWidth   = 24;shipHeight  = 24;

        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 216;layoutWidthB  = 216;
        layoutSpan    = 196;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 108;shieldHeight   = 108;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 52;layoutHalfB   = 52;
        layoutZero    = 0;layoutBottomY = layoutRowB + (shieldHeight << 1);
        smallSize     = 48;smallHalf     = 48;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = smallSize;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = smallSize;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = smallSize;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = smallSize;
        fragHalf      = smallHalf;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 24;pickupFrames  = 28;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        scaleSmall     = FixedPoint.parse("1.46") << 1;
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.parse("1.34") << 1;
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(12L) << 1;
        bulletSpeed    = FixedPoint.parse("4.8") << 1;
        speedA         = FixedPoint.parse("2.6") << 1;
        speedB         = FixedPoint.fromInt(4L) << 1;
        speedC         = FixedPoint.parse("5.4") << 1;
        speedD         = FixedPoint.parse("2.6") << 1;
        speedE         = FixedPoint.parse("2.6") << 1;
        speedF         = FixedPoint.parse("1.4") << 1;
        speedG         = FixedPoint.parse("0.54") << 1;
        break;
      case 72:
        originX      = 0;originY      = 0;cellWidth     = 80;cellHeight    = 80;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = cellWidth;cellImgHeight = cellHeight;

        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 320;layoutWidthB  = 320;
        layoutSpan    = 296;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 160;shieldHeight   = 160;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 80;layoutHalfB   = 80;
        layoutZero    = 0;layoutBottomY = layoutRowC + (layoutHalfB << 1);
        smallSize     = 72;smallHalf     = 72;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = smallSize;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = smallSize;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = smallSize;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = smallSize;
        fragHalf      = smallHalf;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 32;pickupFrames  = 40;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        rockSheetX  = 864;rockSheetY  = 776;rockWidth   = 16;rockHeight  = 16;
        bigSheetX   = 864;bigSheetY   = 720;bigWidth    = 16;bigHeight   = 16;
        shipSheetX  = 864;shipSheetY  = 736;shipWidth   = 40;shipHeight  = 40;

        scaleSmall     = FixedPoint.parse("1.1") << 2;
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.fromInt(1L) << 2;
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(9L) << 2;
        bulletSpeed    = FixedPoint.fromInt(4L) << 2;
        speedA         = FixedPoint.fromInt(2L) << 2;
        speedB         = FixedPoint.fromInt(3L) << 2;
        speedC         = FixedPoint.fromInt(4L) << 2;
        speedD         = FixedPoint.fromInt(2L) << 2;
        speedE         = FixedPoint.fromInt(2L) << 2;
        speedF         = FixedPoint.fromInt(1L) << 2;
        speedG         = FixedPoint.parse("0.4") << 2;
        break;
      // Fallback table for tile sizes not listed above; the 36 and 72 tables derive their speeds
      // from these values by shifting.
      default:
        originX      = 0;originY      = 0;cellWidth     = 20;cellHeight    = 20;
        cellSheetX    = cellWidth << 3;cellSheetY    = 0;cellImgWidth = cellWidth;cellImgHeight = cellHeight;

        layoutOffset0 = 0;
        layoutRowA    = cellHeight;
        layoutWidthA  = 80;layoutWidthB  = 80;
        layoutSpan    = 74;layoutColX    = layoutWidthA;layoutRowB    = layoutRowA + layoutWidthB;
        shieldWidth    = 40;shieldHeight   = 40;
        layoutDoubleX = layoutWidthA << 1;layoutRowC    = layoutRowB + shieldHeight;
        layoutHalfA   = 20;layoutHalfB   = 20;
        layoutZero    = 0;layoutBottomY = layoutRowC + (layoutHalfB << 1);
        smallSize     = 18;smallHalf     = 18;
        smallDouble   = smallSize << 1;smallRowY     = layoutBottomY;
        smallSizeB = smallSize;smallHalfB   = smallHalf;
        smallQuad        = smallSize << 2;
        smallRowB        = smallRowY;
        smallSizeC   = smallSize;smallHalfC   = smallHalf;
        layoutPad     = 0;
        layoutTailY   = layoutBottomY + smallHalf;
        midSize       = smallSize;midHalf       = smallHalf;
        midSheetX     = midSize << 1;
        midSheetY     = layoutTailY;
        midSheetW     = smallSize;
        midSheetH     = smallHalf;
        fragSheetX    = midSize << 2;
        fragSheetY    = layoutTailY;
        fragSize      = smallSize;
        fragHalf      = smallHalf;
        pickupBaseY   = fragSheetX + (fragSize << 1);
        pickupRowY    = fragSheetY;
        pickupCount   = 8;pickupFrames  = 10;
        hudSheetX     = pickupBaseY + pickupCount * 10;
        hudSheetY     = pickupRowY;
        hudCount      = pickupCount;
        hudFrames     = pickupFrames;

        rockSheetX  = 216;rockSheetY  = 194;rockWidth   = 4;rockHeight  = 4;
        bigSheetX   = 216;bigSheetY   = 180;bigWidth    = 4;bigHeight   = 4;
        shipSheetX  = 216;shipSheetY  = 184;shipWidth   = 10;shipHeight  = 10;

        scaleSmall     = FixedPoint.parse("1.1");
        maxSpeedHolder = FixedPoint.fromInt(ArcadeScreen.tileSize / 2);
        thrustHolder   = FixedPoint.fromInt(1L);
        halfRadius     = FixedPoint.fromInt(cellWidth / 2);
        minX           = 0L - halfRadius;
        maxX           = worldWidth + halfRadius;
        minY           = 0L - halfRadius;
        maxY           = worldHeight + halfRadius;
        missileSpeed   = FixedPoint.fromInt(9L);
        bulletSpeed    = FixedPoint.fromInt(4L);
        speedA         = FixedPoint.fromInt(2L);
        speedB         = FixedPoint.fromInt(3L);
        speedC         = FixedPoint.fromInt(4L);
        speedD         = FixedPoint.fromInt(2L);
        speedE         = FixedPoint.fromInt(2L);
        speedF         = FixedPoint.fromInt(1L);
        speedG         = FixedPoint.parse("0.4");
        break;
    }
    // These starting counts are the same for every tile size, and rocks start at speedE.
    baseAsteroids  = 2;
    bonusBaseA     = 2;
    bonusBaseB     = 2;
    waveSpeed = speedE;
  }

  public MeteorGame(GameMenuCanvas app) {
    super(app);
  }

  /**
   * Stores the current score, level and shield values
   */
  private void saveState() throws IOException {
    // Writes score, level, shieldCap and shieldLevel as four ints in that order; onUpdate and
    // loadFromStream read them back in the same order.
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bo);
    dout.writeInt(score);
    dout.writeInt(level);
    dout.writeInt(shieldCap);
    dout.writeInt(shieldLevel);
    dout.close();
    app.saveGame(bo.toByteArray());
  }

  public final void onUpdate() throws IOException {
    // Restores a saved game. level and score are reset first so the loop below can replay
    // advanceLevel from level 1. With a saved level of 4 it runs three times (levels 2, 3, 4), and
    // the call for level 3 raises difficulty once, so the wave tuning matches a game that reached
    // level 4.
    DataInputStream din = this.app.openSaveStream();
    level = 1;
    score = 0;
    // Locals hold the saved score, level and shield until initGame and the level replay have run;
    // the fields are set from them afterwards.
    int score = din.readInt();
    int level = din.readInt();
    shieldCap = din.readInt();
    int shieldLevel = din.readInt();
    this.shieldLevel = shieldLevel;
    din.close();
    initGame();
    this.score = score;
    setHudValue(app.getProperty("G_SCORE"), this.score);

    while (this.level < level) this.advanceLevel();

    // startLevel resets the shield to 100, so the saved shield is applied after it.
    spawnWave();
    startLevel();
    setShield(shieldLevel);
  }

  /**
   * Starts the theme and sets the shield to 100. It places a new ship at the field centre facing
   * north, with a FixedPoint Motion at the same spot, then sets state 1 so updateFrame moves and
   * spawns again.
   */
  private final void startLevel() {
    startTheme();
    setShield(100);
    playerSprite = new Sprite(GameMenuCanvas.gameWidth / 2, GameMenuCanvas.gameHeight / 2, playerFrames);
    playerSprite.priority = 100;
    addSprite(playerSprite);
    shipDirection = 0;
    shipMotion = new Motion();
    shipMotion.setPosition(FixedPoint.fromInt(playerSprite.position[0]), FixedPoint.fromInt(playerSprite.position[1]));
    state = 1;
  }

  private void initGame() {
    ((GameCanvas) app).setTickRate(24);
    // New vectors for effects and drops. Priorities give the draw order: the ship at 100 (from
    // startLevel), the exhaust at 95 and the shield at 85, over the background added at layer 0.
    effectList  = new Vector();
    shotList    = new Vector();
    loadImages();
    // Add background
    backgroundSprite = new Sprite(bgImage);
    backgroundSprite.position[0] = fieldWidth / 2;
    backgroundSprite.alignTop(0);
    addSprite(backgroundSprite, 0);

    // Add ship's exhaust animation
    shipAimSprite = new Sprite(pickupFrameSet);
    shipAimSprite.priority = 95;
    addSprite(shipAimSprite);
    // Add shield
    shieldSprite = new Sprite(shieldFrames);
    shieldSprite.priority = 85;
    addSprite(shieldSprite);
    shieldSprite.hide();

    // Registers the score and shield HUD fields, which setHudValue later updates by the same
    // property keys.
    addHudItem(this.app.getProperty("G_SCORE"), 7);
    addHudItem(this.app.getProperty("M_SHIELD"), 3);

    buildPaths();
    refreshCenterGroup();
  }

  /** 建立升級三角形、護盾線段與爆炸碎片的外形 */
  private final void buildPaths() {
    // Builds an equilateral triangle of height layoutSpan from r = sqrt(3) / 3 (about 0.577). At
    // tile size 8: half span 16, len = 16 / 0.577, about 27.7, so m0 is about 27. That puts the
    // apex at (0, -16) and the base corners near (13, 8) and (-13, 8).
    long r = FixedPoint.divide(
      FixedPoint.sqrt(FixedPoint.fromInt(3L)),
        FixedPoint.fromInt(3L)
    );
    long len = FixedPoint.divide(
      FixedPoint.fromInt(layoutSpan / 2),
        r
    );
    int m0 = (int) FixedPoint.toInt(len);

    // The first vertex is repeated at the end so the outline closes when drawn point to point.
    this.fanPath = new int[][] {
      {0, 0 - layoutSpan / 2},
      {m0 / 2, layoutSpan / 4},
      {0 - m0 / 2, layoutSpan / 4},
      {0, 0 - layoutSpan / 2}
    };
    this.smallPath = new int[][] {
      {0 - shieldWidth / 2, 0},
      {shieldWidth / 2, 0}
    };

    // 以尺寸18為基準比例縮放
    long scale = FixedPoint.divide(FixedPoint.fromInt(ArcadeScreen.tileSize), FixedPoint.fromInt(18L));
    // Vertices are authored for tile size 18 and multiplied by tileSize / 18; at tile size 24 the
    // factor is about 1.33, so (-11, 0) becomes about (-14.7, 0). When the size is 18 the factor
    // would be 1, so the multiply is skipped.
    this.bigShape = new long[][] {
      {FixedPoint.fromInt(-11L), FixedPoint.fromInt( 0L)},
      {FixedPoint.fromInt( -6L), FixedPoint.fromInt(-11L)},
      {FixedPoint.fromInt( 6L), FixedPoint.fromInt(-11L)},
      {FixedPoint.fromInt( 11L), FixedPoint.fromInt( 0L)},
      {FixedPoint.fromInt( 6L), FixedPoint.fromInt( 11L)},
      {FixedPoint.fromInt( -6L), FixedPoint.fromInt( 11L)},
      {FixedPoint.fromInt(-11L), FixedPoint.fromInt( 0L)}
    };
    if ( ArcadeScreen.tileSize != 18 ) {
      for (int i = 0; i < bigShape.length; i++) {
        bigShape[i][0] = FixedPoint.multiply(bigShape[i][0], scale);
        bigShape[i][1] = FixedPoint.multiply (bigShape[i][1], scale);
      }
    }

    this.midShape = new long[][] {
      {FixedPoint.fromInt(-20L), FixedPoint.fromInt( -5L)},
      {FixedPoint.fromInt( 20L), FixedPoint.fromInt( -5L)},
      {FixedPoint.fromInt(-15L), FixedPoint.fromInt( 20L)},
      {FixedPoint.fromInt(  0L), FixedPoint.fromInt(-20L)},
      {FixedPoint.fromInt( 15L), FixedPoint.fromInt( 20L)},
      {FixedPoint.fromInt(-20L), FixedPoint.fromInt( -5L)}
    };
    if ( ArcadeScreen.tileSize != 18 ) {
      for (int i = 0; i < midShape.length; i++) {
        midShape[i][0] = FixedPoint.multiply(midShape[i][0], scale);
        midShape[i][1] = FixedPoint.multiply (midShape[i][1], scale);
      }
    }
  }

  /**
   * Cuts every animation from the sheet using the rectangles chosen in setupLevelConfig. A failed
   * background load is ignored. playerFrames is paused because updatePlayer selects its frame from
   * shipDirection rather than letting it play.
   */
  private void loadImages() {
    try {
      this.bgImage = new Animation(GameCanvas.createImage("mbg.png"));
    } catch (Exception e) {}
    // load images
    Image image = loadBackgroundImage();

    // player ship frames
    playerFrames  = new Animation(image, 0, 0, cellWidth, cellHeight, 8);
    playerFrames.pause();
    bonusFrames = new Animation(image, rockSheetX, rockSheetY, rockWidth, rockHeight, 4);
    sideFrames  = new Animation(image, bigSheetX, bigSheetY, bigWidth, bigHeight, 4);
    shieldFrames = new Animation(image, cellSheetX, 0, cellImgWidth, cellImgHeight, 4);
    shieldFrames.setMode(1);
    pickupFrameSet = new Animation(image, shipSheetX, shipSheetY, shipWidth, shipHeight, 2);

    // 3 size asteroid frames
    sizeFrames = new Animation[3];
    // Index 0 is the largest rock (36 pixels square at tile size 8), 1 is half that and 2 a
    // quarter, matching the sizes that onAsteroidHit scores as 10, 50 and 100.
    sizeFrames[0] = new Animation(image, 0, layoutRowA,  layoutWidthA,  layoutWidthB, 4, 15, 3);
    sizeFrames[0].setFrameDelay(2);
    sizeFrames[1] = new Animation(image, layoutColX,    layoutRowB,    shieldWidth,   shieldHeight,   6, 15, 4);
    sizeFrames[1].setFrameDelay(2);
    sizeFrames[2] = new Animation(image, layoutDoubleX, layoutRowC,  layoutHalfA,   layoutHalfB,   8, 15, 4);
    sizeFrames[2].setFrameDelay(2);
    smallFrames  = new Animation(image, 0, layoutBottomY, smallSize, smallHalf,  2);
    smallFrames.setFrameDelay(2);
    smallFrames2 = new Animation(image, smallDouble, smallRowY, smallSizeB, smallHalfB,  2);
    smallFrames2.setFrameDelay(2);
    midFrames  = new Animation(image, 0, layoutTailY, midSize, midHalf,  2);
    midFrames.setFrameDelay(2);
    midFrames2  = new Animation(image, midSheetX, midSheetY, midSheetW, midSheetH,  2);
    midFrames2.setFrameDelay(2);
    fragFrames  = new Animation(image, fragSheetX, fragSheetY, fragSize, fragHalf,  2);
    fragFrames.setFrameDelay(2);

    // 四個方向的碎片圖
    int eJ1 = smallQuad;
    // Four facings of the edge crawler sit side by side, stepping by twice their width. At tile
    // size 8 they start at x = 32, 48, 64 and 80; spawnPickup and canMove pick them by index.
    pieceFrames = new Animation[4];
    for (int i = 0; i < 4; i++) {
      pieceFrames[i] = new Animation(image, eJ1,smallRowB,smallSizeC,smallHalfC,2);
      pieceFrames[i].setFrameDelay(2);
      eJ1 += smallSizeC << 1;
    }

    // effectFrames draws the numbers of floating score labels in makeRing; hudFrames2 is the
    // shield icon beside a shield label.
    effectFrames = new Animation(image, pickupBaseY, pickupRowY, pickupCount, pickupFrames, 10);

    hudFrames2 = new Animation(image, hudSheetX, hudSheetY, hudCount, hudFrames, 1);
  }

  // Add score, raise the shield cap on every 10000 points
  private void addScore(int score) {
    // Adds points and raises shieldCap by 10 when the score crosses a multiple of 10000. From 9990
    // + 20 = 10010, 10010 / 10000 = 1 is greater than 9990 / 10000 = 0, so the cap rises once,
    // even if one gain crosses two thresholds. It reads playerSprite for the burst position, so
    // the ship must exist.
    int s1 = this.score;
    this.score += score;
    if (this.score / 10000 > s1 / 10000) {
      shieldCap += 10;
      if (shieldCap > 999) shieldCap = 999;
      int shipX  = playerSprite.position[0];
      int shipY  = playerSprite.position[1];
      WireShape shape = new WireShape(bigShape);
      shape.setRestPos(colorGlow);
      shape.setDepth(1);
      shape.setAnchor(colorGlowAlt);
      shape.setTarget(colorRing, 24);
      shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 5L);
      shape.setSpin(0, 0, 2);
      Sprite maskSprite = new Sprite(shipX, shipY, new Animation(shape));
      maskSprite.priority = 80;
      addEffect(maskSprite);
    }
    setHudValue(app.getProperty("G_SCORE"), this.score);
  }

  // 護盾已滿時改為加分
  private void addShield(int shield) {
    // A full shield turns the bonus into ten points per shield point: 25 shield becomes 250
    // points. Otherwise the shield is raised and clamped to shieldCap.
    if (shieldLevel == shieldCap) {
      addScore(shield * 10);
      return;
    }
    shieldLevel += shield;
    if (shieldLevel > shieldCap) shieldLevel = shieldCap;
    setShield(shieldLevel);
  }

  /**
   * Any value of zero or more only updates the HUD; the ship is destroyed once the shield goes
   * below zero.
   */
  private void setShield(int shield) {
    shieldLevel = shield;
    // Destruction clears the save, sets state 2 so canAct skips all collisions, hides the ship's
    // parts and spawns three bursts at its last position.
    if (shieldLevel >= 0) {
      setHudValue(app.getProperty("M_SHIELD"), shield);
      return;
    }
    // 護盾耗盡：飛船爆炸
    app.stopSound();
    app.clearSaveGame();
    state = 2;
    playerSprite.remove();
    shieldSprite.hide();
    shipAimSprite.hide();
    int shipX  = playerSprite.position[0];
    int shipY  = playerSprite.position[1];
    GameMenuCanvas.playSound(lostLifeSoundId, 1);
    WireShape shape = new WireShape(bigShape);
    shape.setRestPos(colorGlow);
    shape.setDepth(1);
    shape.setAnchor(colorGlowAlt);
    shape.setTarget(colorRing, 64);
    shape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 5L);
    shape.setSpin(0, 0, 2);
    Sprite maskSprite = new Sprite(shipX, shipY, new Animation(shape));
    maskSprite.priority = 80;
    addEffect(maskSprite);
    // addEffect has just set kind 6, so kind 9 must be written after it; otherwise onDeactivated
    // would not show the game-over message when this burst ends.
    maskSprite.timers[2] = 9; // 爆炸結束後顯示遊戲結束
    maskSprite.listener = this;
    spawnAsteroidPiece(playerSprite.position[0], playerSprite.position[1], bigShape, colorGlow);
    spawnAsteroidPiece(playerSprite.position[0], playerSprite.position[1], bigShape, colorGlowAlt);
  }

  // 最多同時保留3個爆炸特效
  private final void addEffect(Sprite effect) {
    // When three effects are live, the oldest sprite is removed here; its vector entry is dropped
    // by onDeactivated for kind 6, not by this method.
    if (effectList.size() == 3) {
      Sprite oldEffect = (Sprite) effectList.elementAt(0);
      oldEffect.remove();
    }
    effect.timers[2] = 6;
    effect.listener = this;
    effectList.addElement(effect);
    addSprite(effect);
  }

  /**
   * Each missile is kind 4 and lives bulletRange ticks. Its velocity starts straight up and is
   * rotated by 45 degrees per heading step, so heading 2 rotates it 90 degrees to the east. Speed
   * is set after the position so the rotated direction keeps missileSpeed.
   */
  private final void fireMissile() {
    GameMenuCanvas.playSound(bombSoundId, 1);
    Sprite shotSprite = new Sprite(bonusFrames);
    shotSprite.priority = 90;
    int shotType = 4;
    shotSprite.timers[2] = (short) shotType;
    shotSprite.listener = this;
    shotSprite.setLifetime((short) (int) bulletRange);
    addSprite(shotSprite);
    missilesUsed++;
    Motion motion = new Motion();
    motion.setVelocity(0L, 0L - missileSpeed); // 初始方向朝上
    switch (shipDirection) {
      case 1: // NE
        motion.rotate(FixedPoint.fromInt(45L));
        break;
      case 2: // E
        motion.rotate(FixedPoint.fromInt(90L));
        break;
      case 3: // SE
        motion.rotate(FixedPoint.fromInt(135L));
        break;
      case 4: // S
        motion.rotate(FixedPoint.fromInt(180L));
        break;
      case 5: // SW
        motion.rotate(FixedPoint.fromInt(225L));
        break;
      case 6: // W
        motion.rotate(FixedPoint.fromInt(270L));
        break;
      case 7: // NW
        motion.rotate(FixedPoint.fromInt(315L));
        break;
      default:
        break;
    }
    motion.setScreenPosition(playerSprite.position[0], playerSprite.position[1]);
    shotSprite.userData = motion;
    motion.setSpeed(missileSpeed);
  }

  /***
   * Initializes game related variables for the current level
   */
  private final void spawnWave() {
    // Saves first, so a resumed game starts from the beginning of this wave. It then clears the
    // per-wave counters and builds a fresh rock list.
    try { // 儲存進度
     saveState();
    } catch (Exception e) {}
    themeStarted = false;

    missilesUsed = 0;
    spawnedCount = 0;
    asteroidList = new Vector();
    state        = 1;

    // A drop wave contains no rocks, only waveCountA enemy drops, and ends when they and any later
    // ones are gone.
    if (waveFlag == 1) {
      for (int i = 0; i < waveCountA; i++)
        spawnSmallAsteroid();
      return;
    }
    for (int i = 0; i < baseAsteroids; i++) {
      // vx is waveSpeed / 4 plus a random part up to waveSpeed / 2, and vy takes the rest. With
      // waveSpeed 2.0, vx lies between 0.5 and 1.5 and |vx| + |vy| stays 2.0.
      long vx = GameCanvas.randomLong(waveSpeed / 2L) + waveSpeed / 4L;
      long vy = waveSpeed - vx;
      // 大隕石從畫面四邊之一進入
      Asteroid outer = new Asteroid(this, 0, 0, 0);
      // Each rock is placed just outside one random edge. Its velocity along the entry axis points
      // into the field, and along the other axis it takes a random sign.
      switch (GameCanvas.random(4)) {
        case 0: // left
          outer.position[1] = GameCanvas.random(fieldHeight);
          vy = GameCanvas.random(2) == 0 ? vy : 0 - vy;
          outer.alignRight(0);
          break;
        case 1: // right
          outer.position[1] = GameCanvas.random(fieldHeight);
          vx = 0 - vx;
          vy = GameCanvas.random(2) == 0 ? vy : 0 - vy;
          outer.alignLeft(fieldWidth);
          break;
        case 2: // top
          outer.position[0] = GameCanvas.random(fieldWidth);
          vx = GameCanvas.random(2) == 0 ? vx : 0 - vx;
          outer.alignBottom(0);
          break;
        case 3: // bottom
          outer.position[0] = GameCanvas.random(fieldWidth);
          vy = 0 - vy;
          vx = GameCanvas.random(2) == 0 ? vx : 0 - vx;
          outer.alignTop(fieldHeight);
          break;
        default:
          break;
      }
      outer.setVelocity(vx, vy);
      addAsteroid(outer);
    }
  }

  private final void spawnSmallAsteroid() {
    // The counter rises even when the roll spawns nothing, so replacements in a drop wave still
    // stop at waveCountB.
    ++spawnedCount;
    // Rolls the enemy kind: 0 spawns kind 10, 1 spawns kind 12, 2 spawns kind 11, and any other
    // result spawns nothing.
    switch (GameCanvas.random(difficulty)) {
    case 0: spawnPickup((short) 10); return;
    case 1: spawnPickup((short) 12); return;
    case 2: spawnPickup((short) 11); break;
    default: break;
    }
  }

  private final void spawnRandomPickup() {
    // Shield drops only up to difficulty 1. At 2, rolls 8 to 11 of 12 give kind 15 (a third). At 3
    // the split is 9/14 shield, 3/14 kind 15 and 2/14 kind 14.
    if (difficulty <= 1) {
      spawnPickup((short) 13);
    } else if(difficulty == 2){
      int roll = GameCanvas.random(12);
      if (roll >= 8) spawnPickup((short) 15);
      else           spawnPickup((short) 13);
    } else {
      int roll = GameCanvas.random(14);
      if (roll < 9) spawnPickup((short) 13);
      else if (roll < 12) spawnPickup((short) 15);
      else spawnPickup((short) 14);
    }
  }

  private final void spawnPickup(short type) {
    // Builds a drop of the given kind just outside a random edge. Each kind gets its own frames,
    // motion and first timer, and every drop goes into shotList, which isLevelClear must find
    // empty.
    Animation frames = null;
    switch (type) {
      case 10: {frames = smallFrames;   break;}
      case 11: {frames = smallFrames2;  break;}
      case 12: {frames = pieceFrames[0]; break;}
      case 13: {frames = midFrames;      break;}
      case 14: {frames = midFrames2;     break;}
      case 15: {frames = fragFrames;     break;}
      default: break;
    }
    Sprite drop = new Sprite(frames);
    drop.timers[2] = type;
    drop.priority = 250;
    drop.listener = this;
    switch (GameCanvas.random(4)) {
    case 0: // left
      drop.position[1] = GameCanvas.random(fieldHeight);
      drop.alignRight(0);
      break;
    case 1: // right
      drop.position[1] = GameCanvas.random(fieldHeight);
      drop.alignLeft(fieldWidth);
      break;
    case 2: // top
      drop.position[0] = GameCanvas.random(fieldWidth);
      drop.alignBottom(0);
      break;
    case 3: // bottom
      drop.position[0] = GameCanvas.random(fieldWidth);
      drop.alignTop(fieldHeight);
      break;
    default:
      break;
    }
    addSprite(drop);

    // init motion
    Motion motion = new Motion();
    motion.setScreenPosition(drop.position[0], drop.position[1]);
    drop.userData = motion;
    // Kinds 10 and 11 wander and re-aim on timer code 1. Kind 12 crawls along an edge. Kinds 13 to
    // 15 drift and, after dropLifetime, receive timer code 3, which starts their fade.
    switch (type) {
      case 10:
        motion.randomizeDirection(speedA);
        drop.setTimer(pickupTimerA, (byte) 1);
        break;
      case 11:
        motion.randomizeDirection(speedB);
        drop.setTimer(pickupTimerB, (byte) 1);
        break;
      // The crawler is re-placed at a corner, given the facing frame for that side and a velocity
      // along the edge; the Motion is then moved to the new spot.
      case 12: // 沿畫面邊緣移動
        switch (GameCanvas.random(4)) {
          case 0:
            drop.alignBottom(0);
            drop.alignLeft(0);
            drop.setLayer(pieceFrames[1]);
            motion.setVelocity(0L, speedC);
            break;
          case 1:
            drop.alignTop(fieldHeight);
            drop.alignRight(fieldWidth);
            drop.setLayer(pieceFrames[3]);
            motion.setVelocity(0L, 0L - speedC);
            break;
          case 2:
            drop.alignRight(fieldWidth);
            drop.alignTop(0);
            drop.setLayer(pieceFrames[0]);
            motion.setVelocity(0L - speedC, 0L);
            break;
          case 3:
            drop.alignLeft(0);
            drop.alignBottom(fieldHeight);
            drop.setLayer(pieceFrames[2]);
            motion.setVelocity(speedC, 0L);
            break;
          default:
            break;
        }
        motion.setScreenPosition(drop.position[0], drop.position[1]);
        drop.setTimer(pickupTimerC, (byte) 1);
        break;
      case 13:
      case 14:
      case 15:
        motion.randomizeDirection(speedD);
        drop.setTimer(dropLifetime, (byte) 3);
        break;
      default:
        break;
    }
    shotList.addElement(drop);
  }

  /**
   * Keeps the rock vector and the drawn sprite in step; rocks leave the vector through
   * removeAsteroid or a kind-5 deactivation.
   */
  public final void addAsteroid(Asteroid p) {
    asteroidList.addElement(p);
    addSprite(p);
  }

  /**
   * Advances the level; every third level raises the difficulty
   */
  private final void advanceLevel() {
    // Levels cycle in threes, keyed on level % 3. Levels 3, 6, 9 and so on become drop waves with
    // more drops, higher difficulty and slower rocks. The other two levels each add speedG to
    // waveSpeed. Starting at E, speeds run E+G, E-G, E, E+G, so they rise and fall around E and do
    // not climb.
    level++;
    switch (level % 3) {
    case  0:
      waveCountA++;
      waveCountB++;
      difficulty++;
      if (difficulty > 3) difficulty = 3;
      // Every third drop wave tunes one thing further. Level 3 raises large-rock splits and enemy
      // fire for kind 11. Level 6 raises medium-rock splits and fire for kind 10. Level 9 adds a
      // base rock, lowers both split counts and raises fire for kind 12.
      switch ((level / 3) % 3) {
        case 0:
          baseAsteroids++;
          bonusBaseB--;
          bonusBaseA--;
          spawnIntervalC--;
          if (spawnIntervalC < 5) spawnIntervalC = 5;
          break;
        case 1:
          bonusBaseA++;
          spawnIntervalB -= 2;
          if (spawnIntervalB < 10) spawnIntervalB = 10;
          break;
        case 2:
          bonusBaseB++;
          spawnIntervalA -= 5;
          if (spawnIntervalA < 20) spawnIntervalA = 20;
          break;
        default:
          break;
      }
      waveFlag = 1;
      // Subtracting two steps cancels the two +speedG steps of the previous two levels.
      waveSpeed -= speedG << 1;
      break;
    case  1:
      waveSpeed += speedG;
      waveFlag = 0;
      spawnChanceA -= 20;
      if (spawnChanceA < 120)
        spawnChanceA = 120;
      break;
    case  2:
      waveSpeed += speedG;
      waveFlag = 0;
      spawnChanceA -= 20;
      if (spawnChanceA < 120)
        spawnChanceA = 120;
      break;
    default:
      break;
    }
  }

  /***
   * Processes keys and moves the ship
   */
  private final void updatePlayer() {
    // Reads the ship velocity, adds thrustHolder on each axis of the held direction, writes it
    // back and clamps the speed to maxSpeedHolder. Diagonals are tested before single directions
    // so two keys give a diagonal heading. Only single directions honour the one-frame
    // lastKeyAction.
    long[] forces = shipMotion.getVelocity();
    // Move
    if (((GameCanvas) app).isKeyDown(Canvas.UP) && ((GameCanvas) app).isKeyDown(Canvas.RIGHT)) {
      shipDirection = 1;
      forces[0] += thrustHolder;
      forces[1] -= thrustHolder;
      shipAimSprite.show();
    } else if (((GameCanvas) app).isKeyDown(Canvas.UP) && ((GameCanvas) app).isKeyDown(Canvas.LEFT)) {
      shipDirection = 7;
      forces[0] -= thrustHolder;
      forces[1] -= thrustHolder;
      shipAimSprite.show();
    } else if (((GameCanvas) app).isKeyDown(Canvas.DOWN) && ((GameCanvas) app).isKeyDown(Canvas.RIGHT)) {
      shipDirection = 3;
      forces[0] += thrustHolder;
      forces[1] += thrustHolder;
      shipAimSprite.show();
    } else if (((GameCanvas) app).isKeyDown(Canvas.DOWN) && ((GameCanvas) app).isKeyDown(Canvas.LEFT)) {
      shipDirection = 5;
      forces[0] -= thrustHolder;
      forces[1] += thrustHolder;
      shipAimSprite.show();
    } else {
      // 單一方向：按住或剛按下的按鍵
      if (((GameCanvas) app).isKeyDown(Canvas.UP) || lastKeyAction == Canvas.UP) {
        // Every thrusting branch shows the exhaust; it is hidden only when no direction is active.
        shipDirection = 0;
        forces[1] -= thrustHolder;
        shipAimSprite.show();
      } else if (((GameCanvas) app).isKeyDown(Canvas.DOWN) || lastKeyAction == Canvas.DOWN) {
        shipDirection = 4;
        forces[1] += thrustHolder;
        shipAimSprite.show();
      } else if (((GameCanvas) app).isKeyDown(Canvas.LEFT) || lastKeyAction == Canvas.LEFT) {
        shipDirection = 6;
        forces[0] -= thrustHolder;
        shipAimSprite.show();
      } else if (((GameCanvas) app).isKeyDown(Canvas.RIGHT) || lastKeyAction == Canvas.RIGHT) {
        shipDirection = 2;
        forces[0] += thrustHolder;
        shipAimSprite.show();
      } else {
        shipAimSprite.hide();
      }
    }
    // 清除按鍵緩衝
    lastKeyAction = 0;

    // The velocity is written back explicitly so the change does not depend on getVelocity
    // returning the live array.
    shipMotion.setVelocity(forces[0], forces[1]);

    // Capping the speed after thrust keeps the ship from ever exceeding half a tile per frame,
    // however long a key is held.
    if (shipMotion.getSpeed() > maxSpeedHolder) {
      shipMotion.setSpeed(maxSpeedHolder);
    }
    moveAndCollide(FixedPoint.one);
    wrapPosition(shipMotion);

    playerSprite.position[0] = shipMotion.getPixelPosition()[0];
    playerSprite.position[1] = shipMotion.getPixelPosition()[1];

    playerFrames.setFrame(shipDirection);

    // 噴射火焰放在飛船尾端
    switch (shipDirection) {
      // The exhaust sits on the side of the ship opposite its heading. getBounds()[0] and [1] are
      // the left and top edges, while getRight and getBottom give the other two.
      case 0: // N
        shipAimSprite.position[0] = playerSprite.position[0];
        shipAimSprite.position[1] = playerSprite.getBottom();
        break;
      case 1: // NE
        shipAimSprite.position[0] = playerSprite.getBounds()[0];
        shipAimSprite.position[1] = playerSprite.getBottom();
        break;
      case 2: // E
        shipAimSprite.position[1] = playerSprite.position[1];
        shipAimSprite.position[0] = playerSprite.getBounds()[0];
        break;
      case 3: // SE
        shipAimSprite.position[0] = playerSprite.getBounds()[0];
        shipAimSprite.position[1] = playerSprite.getBounds()[1];
        break;
      case 4: // S
        shipAimSprite.position[0] = playerSprite.position[0];
        shipAimSprite.position[1] = playerSprite.getBounds()[1];
        break;
      case 5: // SW
        shipAimSprite.position[0] = playerSprite.getRight();
        shipAimSprite.position[1] = playerSprite.getBounds()[1];
        break;
      case 6: // W
        shipAimSprite.position[1] = playerSprite.position[1];
        shipAimSprite.position[0] = playerSprite.getRight();
        break;
      case 7: // NW
        shipAimSprite.position[0] = playerSprite.getRight();
        shipAimSprite.position[1] = playerSprite.getBottom();
        break;
      default:
        break;
    }

    // On ship hit, decrement shield
    if (shakeTimer > 0) {
      // Each shake frame drains one shield point. isLevelClear is false during a shake, so a clear
      // reached mid-shake is checked again when the timer hits zero.
      shakeTimer--;
      setShield(shieldLevel - 1);
      if(shakeTimer == 0 && isLevelClear()) {
        showLevelClear(playerSprite.position[0], playerSprite.position[1]);
      }
    } else
      shieldSprite.hide();
    // Move shield with the ship
    shieldSprite.position[0] = playerSprite.position[0];
    // Keeping the shield on the ship every frame lets startCooldown simply show it.
    shieldSprite.position[1] = playerSprite.position[1];
  }

  private static void wrapPosition(Motion motion) {
    // Moves an object past minX or maxX across by the field width plus two half radii, and the
    // same vertically. With a 240-pixel field and halfRadius 10, x = -11 becomes -11 + 260 = 249,
    // just inside maxX = 250.
    long[] pos = motion.getPosition();
    if (pos[0] < minX) pos[0] += worldWidth + (halfRadius << 1);
    else if (pos[0] > maxX) pos[0] -= worldWidth + (halfRadius << 1);
    if (pos[1] < minY) pos[1] += worldHeight + (halfRadius << 1);
    else if (pos[1] > maxY) pos[1] -= worldHeight + (halfRadius << 1);
    motion.setPosition(pos[0], pos[1]);
  }

  private final void moveAndCollide(long dt) {
    // Swept collision over one step of length dt. Every rock is asked for the time until the ship
    // circle touches its cell, and the earliest non-negative time wins. This catches contacts a
    // fast ship would otherwise pass through between frames.
    long bestT = Long.MAX_VALUE;
    long[] pos = shipMotion.getPosition();
    long[] vel = shipMotion.getVelocity();
    Cell bestBox = null; Asteroid hit = null;
    Enumeration e = asteroidList.elements();
    while (e.hasMoreElements()) {
      Asteroid p = (Asteroid) e.nextElement();
      Cell box = p.getCell();
      long hitTime = box.timeToHit(pos[0], pos[1], halfRadius, shipMotion, dt);
      if (hitTime >= 0L && hitTime < bestT) { bestT = hitTime; bestBox = box; hit = p; }
    }

    // On a hit the ship moves exactly to the contact point, bounces off the cell, destroys the
    // rock and starts a short shake. The rest of the step is then spent on the rebound.
    if (bestBox != null) {
      // Move up to the moment of contact
      pos[0] += FixedPoint.multiply(vel[0], bestT);
      pos[1] += FixedPoint.multiply(vel[1], bestT);
      shipMotion.setPosition(pos[0], pos[1]);

      // Bounce off the asteroid and destroy it
      bestBox.bounce(shipMotion);
      // onAsteroidHit removes the rock from asteroidList, so the recursive call cannot hit the
      // same rock again.
      onAsteroidHit(hit);
      startCooldown(cooldownShort);

      // Without velocity there is nothing left to sweep, so the remaining time is skipped.
      if (vel[0] == 0L && vel[1] == 0L)
        return;
      // Use the remaining time for the rebound
      moveAndCollide(dt - bestT);
    } else {
      // No hit; move normally
      pos[0] += FixedPoint.multiply(vel[0], dt);
      pos[1] += FixedPoint.multiply(vel[1], dt);
      shipMotion.setPosition(pos[0], pos[1]);
    }
  }

  /**
   * Expose the ship sprite and motion; onShipHit starts the same short shake as ramming a rock.
   */
  public final Sprite getShipSprite() { return this.playerSprite; }
  public final Motion getShipMotion() { return shipMotion; }
  public final void onShipHit() { this.startCooldown(cooldownShort); }

  private void startCooldown(int frame) {
    // A running shake is never restarted or extended, so hits that overlap in time cost shield
    // only once.
    if (shakeTimer > 0) return;
    shakeTimer = frame;
    shieldSprite.show(); // 顯示護盾
  }

  public final void onAsteroidHit(Asteroid a) {
    int  baseScore = 0;
    GameMenuCanvas.playSound(explosionSoundId, 1);
    // Case 0 falls into case 1 on purpose. A large rock scores 10 and splits into bonusBaseA
    // pieces, then baseScore is no longer 0, so the medium split is skipped. Both sizes are then
    // removed and burst.
    switch (a.getSize()) {
    case  0:
      baseScore = 10;
      a.split(bonusBaseA);
    case  1:
      if(baseScore == 0) {
        baseScore = 50;
        a.split(bonusBaseB);
      }
      removeAsteroid(a);
      spawnAsteroidPiece(a.position[0], a.position[1], bigShape, colorLaser);
      break;
    // The smallest rock does not split. If it was the last thing on the field, the level-clear
    // flash replaces the burst.
    case  2:
      baseScore = 100;
      removeAsteroid(a);
      if(isLevelClear()) {
        showLevelClear(a.position[0], a.position[1]);
        break;
      }
      spawnAsteroidPiece(a.position[0], a.position[1], bigShape, colorTrail);
      break;
    default:
      break;
    }

    addScore(baseScore);
    makeFlash(a.position[0], a.position[1], baseScore);
  }

  private void resolveHit (Sprite a, Sprite m) {
    // 敵方子彈不會摧毀敵方飛行物
    if (a != null && a.timers[2] == 16)
      switch (m.timers[2])
      {
        // An attacker of kind 16 leaves enemies of kinds 10 to 12 untouched.
        case 10: case 11: case 12: return;
        default: break;
      }
    // a is the missile, or null when the ship rammed the drop or a bomb was collected. Both
    // sprites leave the field before the drop is scored by its kind.
    GameMenuCanvas.playSound(explosionSoundId, 1);

    if(a != null) {
      a.remove();
      a.timers[2] = 4;
    }

    m.remove();
    shotList.removeElement(m);

    switch (m.timers[2]) {
    case 10:
      addScore(100);
      makeFlash(m.position[0], m.position[1], 100);
      // In a drop wave each destroyed enemy is replaced until spawnedCount reaches waveCountB. At
      // level 3 that means 3 at the start and up to 6 replacements (3 and 9).
      if(spawnedCount < waveCountB && waveFlag == 1)
        spawnSmallAsteroid();
      break;
    case 11:
      addScore(500);
      makeFlash(m.position[0], m.position[1], 500);
      if(spawnedCount < waveCountB && waveFlag == 1)
        spawnSmallAsteroid();
      break;
    case 12:
      addScore(250);
      makeFlash(m.position[0], m.position[1], 250);
      if(spawnedCount < waveCountB && waveFlag == 1)
        spawnSmallAsteroid();
      break;
    case 13: // 護盾補給
      addShield(shotShieldBonus);
      makeShieldBubble(m.position[0], m.position[1], shotShieldBonus);
      break;
    // A shot bomb destroys every rock through onAsteroidHit. It works on a copied array because
    // each call removes entries from asteroidList.
    case 14: // 炸彈：摧毀所有隕石
      Sprite[] rocks = new Sprite[asteroidList.size()];
      asteroidList.copyInto(rocks);
      for (int i = 0; i < rocks.length; i++)
        onAsteroidHit((Asteroid) rocks[i]);
      break;
    case 15:
      addScore(500);
      makeFlash(m.position[0], m.position[1], 500);
      break;
    default:
      break;
    }
    if(isLevelClear()) {
      showLevelClear(m.position[0], m.position[1]);
      return;
    }
    // A burst marks where the drop died, coloured by kind: hexagons for enemies, stars for the
    // three pickups.
    switch(m.timers[2]) {
      case 11:
        spawnAsteroidPiece(m.position[0], m.position[1], bigShape, colorBig);
        return;
      case 12:
        spawnAsteroidPiece(m.position[0], m.position[1], bigShape, colorSplit);
        return;
      case 13:
        spawnMissile(m.position[0], m.position[1], midShape, colorMine);
        return;
      case 14:
        spawnMissile(m.position[0], m.position[1], midShape, colorBomb);
        return;
      case 15:
        spawnMissile(m.position[0], m.position[1], midShape, colorSpecial);
        return;
      default:
        spawnAsteroidPiece(m.position[0], m.position[1], bigShape, colorNormal);
        return;
    }
  }

  // 過關特效，結束後進入下一關
  private final void showLevelClear(int x, int y) {
    // Plays a growing triangle of kind 8 whose deactivation moves to the next level. State 3 stops
    // spawning in updateFrame and makes isLevelClear false, so the flash is started only once. It
    // does not pass through addEffect, so the three-effect cap does not remove it.
    GameMenuCanvas.playSound(levelUpSoundId, 1);
    WireShape advShape = new WireShape(this.fanPath);
    advShape.setRestPos(colorTrail);
    advShape.setDepth(4);
    advShape.setAnchor(colorLaser);
    advShape.setTarget(colorRing, 48);
    advShape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 6L);
    advShape.setSpin(0, 0, 2);
    Sprite flashSprite = new Sprite(x, y, new Animation(advShape));
    flashSprite.priority = 80;
    flashSprite.timers[2] = 8; // new level
    flashSprite.listener = this;
    state = 3;
    addSprite(flashSprite);
  }

  private final void removeAsteroid(Asteroid a) {
    asteroidList.removeElement(a);
    a.remove();
  }

  private Sprite spawnAsteroidPiece(int x, int y, long[][] shape, int[] rgb) {
    // Hexagon burst that spins from a random angle and drifts outward through startMotion;
    // addEffect tags it kind 6 and enforces the three-effect cap.
    WireShape advShape = new WireShape(shape);
    advShape.setRestPos(rgb);
    advShape.setDepth(1);
    advShape.setAnchor(colorRing);
    advShape.setTarget(colorRing, 48);
    advShape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 5L);
    advShape.setSpin(0, 0, 2);
    advShape.setAngle(GameCanvas.random(360));
    advShape.startMotion(FixedPoint.one, FixedPoint.one / 4L);
    Sprite piece = new Sprite(x, y, new Animation(advShape));
    piece.priority = 80;
    addEffect(piece);
    return piece;
  }

  private Sprite spawnMissile(int x, int y, long[][] shape, int[] rgb) {
    // Same burst style without startMotion and with a smaller target value, used where drops
    // vanish or are collected.
    WireShape advShape = new WireShape(shape);
    advShape.setRestPos(rgb);
    advShape.setDepth(1);
    advShape.setAnchor(colorRing);
    advShape.setTarget(colorRing, 32);
    advShape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 5L);
    advShape.setSpin(0, 0, 2);
    advShape.setAngle(GameCanvas.random(360));
    Sprite m = new Sprite(x, y, new Animation(advShape));
    m.priority = 80;
    addEffect(m);
    return m;
  }

  // 場上沒有隕石與掉落物時即過關
  private final boolean isLevelClear() {
    // Clear only while playing, with no shake running and both rocks and drops gone. The state
    // test makes later checks in the same frame return false once showLevelClear has set state 3.
    return (state == 1 && shakeTimer == 0 &&
      asteroidList.size() == 0 && shotList.size() == 0) ? true : false;
  }

  private final Effect makeRing(int x, int y, int value, int limit) {
    // Builds a number label drawn from effectFrames, centred horizontally, with the largest short
    // value as its lifetime and flag 1024 set.
    Effect ring = new Effect(x, y, 4, effectFrames);
    ring.setHorizontalAlign(1);
    ring.setVerticalAlign(2);
    ring.priority = 300;
    ring.setValue(value);
    ring.setLifetime((short) 32767);
    ring.setFlag(1024, true);
    return ring;
  }

  private final Sprite makeShieldBubble(int x, int y, int cd) {
    // 數字與護盾圖示組合
    SpriteGroup shieldGroup = new SpriteGroup();
    // The number's left edge and the icon's right edge both sit at the group origin, so the pair
    // meets at (x, y). valueSprite and bubbleSprite are the same object.
    Effect bubbleSprite = makeRing(0, 0, cd, 32767);
    Sprite valueSprite = bubbleSprite;
    bubbleSprite.setVerticalAlign(0);
    valueSprite.alignLeft(0);
    shieldGroup.addSprite(valueSprite);

    Sprite bubbleSprite2 = new Sprite(hudFrames2);
    bubbleSprite2.alignRight(0);
    bubbleSprite2.position[1] = valueSprite.position[1];
    shieldGroup.addSprite(bubbleSprite2);

    shieldGroup.position[0] = x;
    shieldGroup.position[1] = y;
    addSprite(shieldGroup);
    addOverlay(shieldGroup);
    return shieldGroup;
  }

  private final Sprite makeFlash(int x, int y, int baseScore) {
    // Score label shown where a thing was destroyed or collected.
    Effect flashGhost = makeRing(x, y, baseScore, 32767);
    addSprite(flashGhost);
    addOverlay(flashGhost);
    return flashGhost;
  }

  public final void addOverlay(Sprite t) {
    // 最多同時顯示5個飄浮文字
    if (overlayList.size() == 5) {
      // When five labels are showing, the oldest is removed from the field and the list before the
      // new one is added.
      Sprite first = (Sprite) overlayList.elementAt(0);
      first.remove();
      overlayList.removeElementAt(0);
    }
    // 向上飄移並淡出
    Attributes group = new Scroller(t, 16);
    // A Scroller drives the label upward by a quarter tile per step. Vertical limits run from one
    // tile above the top, and the label is tagged kind 17, which onDeactivated passes to the
    // superclass.
    group.setProperty(3, 0 - ArcadeScreen.tileSize / 4);
    group.setProperty(10220222, 0);
    group.setProperty(4, 10);

    t.setAnchorY(group);
    t.setLimits(0, 0 - ArcadeScreen.tileSize, GameCanvas.width, 32767);
    t.clampVertical((byte) 19);

    int overlayType = 17;
    t.timers[2] = (short) overlayType;
    overlayList.addElement(t);
  }

  public final Drawable getGameView () {
    // The view starts hudSize above the play bounds so the HUD row is drawn with the field.
    return app.createCustomItem(
      ArcadeScreen.playAreaLeft,
        getBounds()[1] - ArcadeScreen.hudSize,
        GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight + ArcadeScreen.hudSize);
  }
  public final void onHide() {
    // 釋放圖片記憶體
    backgroundImage = null;
    // Releases the cached sheet and background frames; loadImages reloads them when a game is
    // built again.
    if (bgImage != null) {
        bgImage.clear();
    }
  }
  public final void onShow() {
    // A new game starts only when no saved game is offered instead.
    if (!offerSavedGame()) {
      restartGame();
    }
  }

  public final void restartGame() {
    // level and shieldCap are reset before spawnWave because spawnWave saves them straight away.
    initGame();
    shieldCap = 100;
    this.level = 1;
    this.difficulty = 0;
    spawnWave();
    startLevel();
  }

  /**
   * Skips the saved score, level and shield values
   */
  public final void loadFromStream(DataInputStream din)
      throws IOException {
    // Reads past the four saved ints in saveState order without applying them, then closes the
    // stream.
    din.readInt();
    din.readInt();
    din.readInt();
    din.readInt();
    din.close();
  }

  public final void setPaused(boolean paused) {
    super.setPaused(paused);
    // Saves only while the ship is alive, since destruction already cleared the save. It stops the
    // theme and clears themeStarted so resuming plays it again.
    if (paused) {
      try { // 儲存進度
       if (shieldLevel >= 0)
         saveState();
      } catch (Exception e) {}
      GameCanvas.soundPlayer.stopSound(themeSoundId);
      themeStarted = false;
      return;
    }
    this.resumeScreen();
    this.startTheme();
  }

  public final boolean updateFrame() {
    switch(state) {
      case 1: // playing
        updatePlayer();
        // Usually (1 - 1/spawnChanceA) it rolls a further 1 in spawnChanceA / 2 chance to add an
        // enemy; otherwise it spawns one unconditionally. At 720 that is a forced spawn 1 time in
        // 720, or else a 1 in 360 try.
        if (GameCanvas.random(spawnChanceA) != 0) {
          if (GameCanvas.random(spawnChanceA / 2) == 0) {
            // 依場上隕石大小估算數量
            int cd = 0;
            // Rocks are weighted by size (large 4, medium 2, small 1). A single large rock, a
            // weight of 4 or more, or four drops in a drop wave blocks the spawn. The break then
            // leaves the whole case, skipping the pickup roll too.
            Enumeration e = asteroidList.elements();
            while(e.hasMoreElements()) {
              Asteroid p = (Asteroid) e.nextElement();
              switch(p.getSize()){
                case 0: cd += 4; continue;
                case 1: cd += 2; continue;
                case 2: cd++; continue;
                default: continue;
              }
            }
            if (cd >= 4 || waveFlag == 1 && shotList.size() >= 4)
              break;
            spawnSmallAsteroid();
          }
        } else {
          spawnSmallAsteroid();
        }

        // A pickup is rolled, 1 in spawnChanceB, only when at least four rocks are up, or four
        // drops are up in a drop wave.
        if (asteroidList.size() < 4 && (waveFlag != 1 || shotList.size() < 4)
          || GameCanvas.random(spawnChanceB) != 0) {
          break;
        }
        spawnRandomPickup();
        break;
      case 3: // level clear
        updatePlayer();
        break;
      default:
        break;
    }
    return true;
  }

  public final void keyReleased(int keyCode) {
  }

  public final void keyPressed(int keyGame) {
    // Stores the action for updatePlayer. While playing, FIRE or keys 35 and 42 launch a missile
    // if fewer than missileLimit are alive.
    int kv = ((GameCanvas) app).getGameAction(keyGame);
    lastKeyAction = kv;

    switch (state) {
      case 1: // playing
        if (kv == Canvas.FIRE) {
          if (missilesUsed < missileLimit)
            fireMissile();
        }
        switch (keyGame) {
          case 35: // #
          case 42: // *
            if (missilesUsed < missileLimit) fireMissile();
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  public final void loadSounds() {
    // With the theme flag set, only the theme id is loaded and the effect ids keep -1.
    if(useThemeSound) {
      themeSoundId   = app.loadSoundId(themeKey);
      return;
    }
    lostLifeSoundId  = app.loadSoundId("lostlife");
    levelUpSoundId   = app.loadSoundId("levelup");
    bonusSoundId     = app.loadSoundId("bonus");
    explosionSoundId = app.loadSoundId("explosion");
    bombSoundId      = app.loadSoundId("bomb");
    gameOverSoundId  = app.loadSoundId("gameover");
  }

  public final int getScore() {
    // Reports zero for the two listed state values and the live score otherwise.
    return (state == -1 || state == 23010805) ? 0 : score;
  }

  public final void startTheme() { // 播放主題音樂（只播一次）
    // Skipped while the state holds the same special value that getScore reports as zero.
    if(!themeStarted && state != 23010805) {
      GameMenuCanvas.playSound(themeSoundId, 0);
      themeStarted = true;
    }
  }

  public final boolean isDone() {
    // Leaves the screen through goBack and always answers false.
    goBack();
    return false;
  }

  public final void onTimer(Sprite sprite, int code) {
    switch (code) {
    // Timer code 1 re-aims a wandering drop. Kind 10 chases the ship at speedB one time in four
    // and otherwise wanders at speedA. Kind 11 alternates chasing and wandering, tracked by flag
    // 512. Kind 12 reverses at random. Each re-arms its own interval, and every branch returns, so
    // code 1 never falls into code 3.
    case  1: { // 計時到：改變移動方向
      Motion motion = (Motion) sprite.userData;
      switch (sprite.timers[2]) {
      case 10:
        if (GameCanvas.random(4) == 0) { // 追向飛船
          motion.setDirection(playerSprite.position[0] - sprite.position[0], playerSprite.position[1] - sprite.position[1]);
          motion.setSpeed(speedB);
          sprite.setTimer(pickupTimerA, (byte) 1);
          return;
        }
        motion.randomizeDirection(speedA);
        sprite.setTimer(pickupTimerA, (byte) 1);
        return;
      case 11: // 隨機移動與追向飛船交替
        if (sprite.hasFlag(512)) {
          motion.randomizeDirection(speedB);
          sprite.setFlag(512, false);
          sprite.setTimer(pickupTimerB, (byte) 1);
          return;
        }
        motion.setDirection(playerSprite.position[0] - sprite.position[0], playerSprite.position[1] - sprite.position[1]);
        motion.setSpeed(speedB);
        sprite.setFlag(512, true);
        sprite.setTimer(pickupTimerB, (byte) 1);
        return;
      case 12:
        if(GameCanvas.random(2) == 0) motion.flip(true, true);
        sprite.setTimer(pickupTimerC, (byte) 1);
        return;
      default:
        return;
      }
    }
    // Code 3 starts the fade: the drop blinks and code 4 follows after dropFadeTime frames.
    case  3: // 掉落物開始消失
      sprite.setBlinkPeriod(1);
      sprite.setTimer(dropFadeTime, (byte) 4);
      return;
    // Code 4 removes an expired drop. The removal comes before the level-clear test so the test
    // sees the drop gone, and otherwise a star burst marks the spot.
    case  4: // 掉落物消失
      sprite.remove();
      shotList.removeElement(sprite);
      if (isLevelClear()) {
        showLevelClear(playerSprite.position[0], playerSprite.position[1]);
        return;
      }

      switch(sprite.timers[2]) {
        case 13:
          spawnMissile(sprite.position[0], sprite.position[1], midShape, colorMine);
          return;
        case 14:
          spawnMissile(sprite.position[0], sprite.position[1], midShape, colorBomb);
          break;
        case 15:
          spawnMissile(sprite.position[0], sprite.position[1], midShape, colorSpecial);
          return;
        default:
          break;
      }
      return;
    default: break;
    }
  }

  // 每格更新各精靈的移動
  public final boolean canMove(Sprite sprite) {
    // Moves sprites each frame by kind. Missiles and enemy shots add their raw velocity and wrap
    // at exactly the field size, with no halfRadius margin.
    int cd1 = -1;
    switch (sprite.timers[2]) {
      case 4:   // 飛船導彈
      case 16: { // 敵方子彈
        Sprite expSprite = sprite;
        Motion motion = (Motion) expSprite.userData;
        long[] balloonVel = motion.getVelocity();
        long[] pos = motion.getPosition();
        pos[0] += balloonVel[0];
        pos[1] += balloonVel[1];
        if (pos[0] < 0L) pos[0] += worldWidth;
        else if (pos[0] > worldWidth) pos[0] -= worldWidth;
        if (pos[1] < 0L) pos[1] += worldHeight;
        else if (pos[1] > worldHeight) pos[1] -= worldHeight;
        motion.setPosition(pos[0], pos[1]);
        expSprite.position[0] = motion.getPixelPosition()[0];
        expSprite.position[1] = motion.getPixelPosition()[1];
        return true;
      }
      // Kind 7 steps the arc colour toward the RGB target stored in userData and multiplies its
      // radius by scaleSmall each frame.
      case 7: { // 外形顏色漸變並縮放
        int[] r2 = (int[]) sprite.userData;
        ArcTrail shieldShape = (ArcTrail) sprite.layer.getFrameAt(0);
        int[] rect = shieldShape.getColor();
        rect = GameCanvas.stepColor(rect, r2);
        shieldShape.setColor(rect);
        shieldShape.setTargetColor(colorRing);
        shieldShape.setRadius(FixedPoint.multiply(
              shieldShape.radius, scaleSmall));
        return true;
      }
      // Cases 12, 11 and 10 fall through on purpose. cd1 = -1 marks that no roll is made yet, so
      // each kind rolls only its own interval; for kind 12 at 55 that is one shot in 55 frames.
      // All of them then fall into the shared movement of cases 13 to 15.
      case 12:
        cd1 = GameCanvas.random(spawnIntervalC);
      case 11:
        if (cd1 == -1)
          cd1 = GameCanvas.random(spawnIntervalB);
      case 10:
        if (cd1 == -1)
          cd1 = GameCanvas.random(spawnIntervalA);
        if (cd1 == 0) { // 發射敵方子彈
          Sprite m = sprite;
          Sprite shotSprite = new Sprite(m.position[0], m.position[1], sideFrames);
          shotSprite.priority = 90;
          int shotType = 16;
          shotSprite.timers[2] = (short) shotType;
          shotSprite.listener = this;
          shotSprite.setLifetime((short) (int) shotRange);
          addSprite(shotSprite);

          Motion motion = null;
          // Kind 10 fires at a random field point and kind 11 at the ship. Kind 12 fires
          // perpendicular to its edge by facing frame: frame 0 down, 1 right, 2 up, 3 left, aimed
          // 100 pixels away.
          switch (m.timers[2]) {
          case 10: // 隨機方向
            motion = new Motion(m.position[0], m.position[1], GameCanvas.random(fieldWidth), GameCanvas.random(fieldHeight));
            break;
          case 12: { // 朝碎片面向的方向
            Animation f0 = m.layer;
            if (f0 == pieceFrames[0]) {
              motion = new Motion(m.position[0], m.position[1], m.position[0], m.position[1] + 100);
              break;
            }
            if (f0 == pieceFrames[1]) {
              motion = new Motion(m.position[0], m.position[1], m.position[0] + 100, m.position[1]);
              break;
            }
            if (f0 == pieceFrames[2]) {
              motion = new Motion(m.position[0], m.position[1], m.position[0], m.position[1] - 100);
              break;
            }
            if (f0 == pieceFrames[3]) {
              motion = new Motion(m.position[0], m.position[1], m.position[0] - 100, m.position[1]);
            }
            break;
          }
          default: // 朝向飛船
            motion = new Motion(m.position[0], m.position[1], playerSprite.position[0], playerSprite.position[1]);
            break;
          }
          shotSprite.userData = motion;
          motion.setSpeed(bulletSpeed);
        }
      case 13:
      case 14:
      case 15: {
        // The sprite is drawn at the position read before advancing, so it trails its Motion by
        // one step; wrapPosition then keeps the Motion in the field.
        Motion motion = (Motion) sprite.userData;
        int[] spriteBox = motion.getPixelPosition();
        long[] next = motion.nextPosition();
        sprite.position[0] = spriteBox[0];
        sprite.position[1] = spriteBox[1];
        motion.setPosition(next[0], next[1]);
        wrapPosition(motion);
        // When the crawler passes an edge it is snapped back inside and sent along a fixed axis
        // back into the field; its course timer restarts.
        if (sprite.timers[2] == 12) {
          // bounce at screen edges
          if (sprite.getBounds()[0] < 0) {
            sprite.alignLeft(0);
            motion.setVelocity(speedC, 0L);
            sprite.setTimer(pickupTimerC, (byte) 1);
          } else if (sprite.getRight() > fieldWidth) {
            sprite.alignRight(fieldWidth);
            motion.setVelocity(0L - speedC, 0L);
            sprite.setTimer(pickupTimerC, (byte) 1);
          } else if (sprite.getBounds()[1] < 0) {
            sprite.alignTop(0);
            motion.flip(false, true);
            motion.setVelocity(0L, speedC);
            sprite.setTimer(pickupTimerC, (byte) 1);
          } else if (sprite.getBottom() > fieldHeight) {
            sprite.alignBottom(fieldHeight);
            motion.flip(false, true);
            motion.setVelocity(0L, 0L - speedC);
            sprite.setTimer(pickupTimerC, (byte) 1);
          }
        }
        break;
      }
    default: break;
    }
    return true;
  }

  // 檢查各精靈與隕石、掉落物及飛船的碰撞
  public final boolean canAct(Sprite sprite) {
    // After the ship is destroyed (state 2) no collision is handled.
    if (state == 2) return true;
    switch (sprite.timers[2]) {
    // A missile first passes a bounding-box test against a rock. It then must lie within the
    // rock's radius, using the magnitude probe reports for the offset from the rock centre. Only
    // the first rock or drop hit counts, and the method returns right after it.
    case  4: { // 飛船導彈
      int flX = sprite.position[0];
      int flY = sprite.position[1];
      Enumeration e = asteroidList.elements();
      while(e.hasMoreElements()) {
        Asteroid p = (Asteroid) e.nextElement();
        int[] box = p.getBounds();
        int x = p.position[0];
        int y = p.position[1];
        if (flX >= box[0] && flX <= box[0] + box[2] && flY >= box[1]
            && flY <= box[1] + box[3]) {
          probe.setDirection(flX - x, flY - y);
          if (probe.getSpeed() <= p.getRadius()) {
            onAsteroidHit(p);
            sprite.remove();
            return true;
          }
        }
      }
      Enumeration e1 = shotList.elements();
      while(e1.hasMoreElements()) {
        Sprite m = (Sprite) e1.nextElement();
        if (GameCanvas.containsPoint(flX, flY, m.getBounds())) {
          resolveHit(sprite, m);
          return true;
        }
      }
      return true;
    }
    // Ramming an enemy costs a long shake and destroys it, scoring as if shot, with a null
    // attacker.
    case 10:
    case 11:
    case 12:
      if (sprite.overlaps(playerSprite)) {
        startCooldown(cooldownLong);
        resolveHit(null, sprite);
      }
      break;
    // The drop is removed before isLevelClear runs so the test sees it gone. addShield turns the
    // bonus into points when the shield is full.
    case 13: // 護盾補給
      if (sprite.overlaps(playerSprite)) {
        GameMenuCanvas.playSound(bonusSoundId, 1);
        sprite.remove();
        shotList.removeElement(sprite);
        if (isLevelClear()) {
          showLevelClear(playerSprite.position[0], playerSprite.position[1]);
        } else {
          spawnMissile(sprite.position[0], sprite.position[1], midShape, colorMine);
        }
        addShield(pickupShieldBonus);
        makeShieldBubble(sprite.position[0], sprite.position[1], pickupShieldBonus);
      }
      break;
    case 14: // 炸彈
      if (sprite.overlaps(playerSprite)) {
        GameMenuCanvas.playSound(explosionSoundId, 1);
        // Collecting a bomb destroys enemies through resolveHit and every rock, each loop working
        // on a copied array because both remove entries from their vectors.
        Sprite[] missiles = new Sprite[shotList.size()];
        shotList.copyInto(missiles);
        for (int i = 0; i < missiles.length; i++) {
          switch(missiles[i].timers[2]) {
            case 10: case 11: case 12:
              resolveHit(null, missiles[i]);
              break;
            default:
              break;
          }
        }

        Sprite[] rocks = new Sprite[asteroidList.size()];
        asteroidList.copyInto(rocks);
        for (int i = 0; i < rocks.length; i++) {
          Asteroid a_1 = (Asteroid) rocks[i];
          int  baseScore_1 = 0;
          switch(a_1.getSize()) {
            case 0:
              baseScore_1 = 10;
            case 1:
              if(baseScore_1 == 0) {
                baseScore_1 = 50;
              }
              // Unlike onAsteroidHit, a rock destroyed by a collected bomb uses splitOnce instead
              // of split with a count. Scoring and bursts are the same.
              a_1.splitOnce();
              removeAsteroid(a_1);
              spawnAsteroidPiece(a_1.position[0], a_1.position[1], bigShape, colorLaser);
              break;
            case 2:
              baseScore_1 = 100;
              removeAsteroid(a_1);
              if (isLevelClear()) {
                showLevelClear(a_1.position[0], a_1.position[1]);
                break;
              }
              spawnAsteroidPiece(a_1.position[0], a_1.position[1], bigShape, colorTrail);
              break;
            default:
              break;
          }
          addScore(baseScore_1);
          makeFlash(a_1.position[0], a_1.position[1], baseScore_1);
        }

        sprite.remove();
        shotList.removeElement(sprite);
        if (isLevelClear()) {
          showLevelClear(playerSprite.position[0], playerSprite.position[1]);
          break;
        }
        spawnMissile(sprite.position[0], sprite.position[1], midShape, colorBomb);
      }
      break;
    // Collecting a kind-15 drop gives 1000 points, twice the 500 for shooting it.
    case 15: // 加分
      if (sprite.overlaps(playerSprite)) {
        GameMenuCanvas.playSound(bonusSoundId, 1);
        sprite.remove();
        shotList.removeElement(sprite);
        if (isLevelClear()) {
          showLevelClear(playerSprite.position[0], playerSprite.position[1]);
        } else {
          spawnMissile(sprite.position[0], sprite.position[1], midShape, colorSpecial);
        }
        addScore(1000);
        makeFlash(sprite.position[0], sprite.position[1], 1000);
      }
      break;
    // An enemy shot inside the ship's bounds starts a 10-frame shake; this is the only path that
    // returns false.
    case 16: // 敵方子彈
      if(GameCanvas.containsPoint(sprite.position[0], sprite.position[1], playerSprite.getBounds())) {
        startCooldown(shotCooldown);
        return false;
      }
      break;
    default: break;
    }
    return true;
  }

  public final void onDeactivated(Sprite p) {
    // Runs when a sprite ends, by kind. Missiles free a missile slot. Rocks, effects and kind-10
    // drops leave their vectors. A finished level-clear flash advances the level, and a finished
    // ship burst shows game over. The short codes passed to showMessage here, 1 and 2, match cases
    // 1 and 2.
    switch (p.timers[2]) {
    case 1:
      if (app.updateHighScore(score)) {
        // Indicate new high score
        this.showMessage(app.getProperty("G_NEW_HIGH_SCORE"), (short) 2, 48);
        return;
      }
      app.showMenu();
      return;
    case 2:
      app.showMenu();
      return;
    case 3:
      advanceLevel();
      spawnWave();
      return;
    case 4:
      missilesUsed--; // 導彈消失
      return;
    case 5:
      asteroidList.removeElement(p);
      return;
    case 6:
      effectList.removeElement(p);
      return;
    case 8: // 過關特效結束
      advanceLevel();
      spawnWave();
      // After a level-clear flash, the new level gets min(3, level / 6 + 1) pickups: one up to
      // level 5, two from level 6, and three from level 12.
      int rocksB = Math.min(3, level / 6 + 1);
      for (int i = 0; i < rocksB; i++) {
        spawnRandomPickup();
      }
      return;
    case 9: // 飛船爆炸結束
      effectList.removeElement(p);
      GameMenuCanvas.playSound(gameOverSoundId, 1);
      showMessage(app.getProperty("G_GAME_OVER"), (short) 1, 48);
      return;
    case 10:
      shotList.removeElement(p);
      return;
    case 16:
      return;
    default:
      super.onDeactivated(p);
      return;
    }
  }
}
