import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MegaMazeGame extends ArcadeScreen {

	private static String themeKey = "theme";

	private static boolean useThemeSound = true;
	private boolean themeStarted = false;

	private static int themeSoundId = -1;

	private static int lostLifeSoundId = -1;

	private static int levelUpSoundId = -1;

	private static int bonusSoundId = -1;

	private static int explosionSoundId = -1;

	private static int bombSoundId = -1;

	private static int gameOverSoundId = -1;

	private static int jumpSoundId = -1;

	private static int[][] pathColors = {{144, 179, 81}, {141, 119, 15}, {19, 142, 174}, {112, 0, 162}, {81, 166, 37},
			{160, 65, 95}};

	private static int[] wallColorDark = {33, 67, 21};

	private static int[] scoreColorOrange = {255, 89, 0};

	private static int[] scoreColorPink = {255, 0, 177};

	private static int[] scoreColorCream = {231, 204, 121};

	private static int[] scoreColorSalmon = {255, 157, 133};

	private static int[] scoreColorYellow = {255, 224, 0};

	private static int[] paletteCyan = {0, 255, 212};

	private static int[] paletteGreen = {127, 255, 0};

	private static int[] paletteLime = {97, 255, 0};

	private static int[] paletteYellow = {228, 255, 0};

	private static int[] paletteLightGreen = {200, 246, 0};

	private static int[] paletteOlive = {155, 186, 0};

	private static int[] paletteSlate = {48, 93, 109};

	private static int[] backgroundColor = {48, 93, 109};

	public static int boardLeft;

	public static int boardTop;

	public static int boardWidth;

	public static int boardHeight;

	private static int cellsStart;

	private static int rowsStart;

	private static int tileRunW;

	private static int tileRunH;

	public static int wallX;

	public static int wallY;

	public static int wallW;

	public static int wallH;

	private static int r1X;

	private static int r1Y;

	private static int r1W;

	private static int r1H;

	private static int r11X;

	private static int r11Y;

	private static int r11W;

	private static int r11H;

	public static int r2X;

	public static int r2Y;

	public static int r2W;

	public static int r2H;

	public static int r3X;

	public static int r3Y;

	public static int r3W;

	public static int r3H;

	public static int r4X;

	public static int r4Y;

	public static int r4W;

	public static int r4H;

	public static int r5X;

	public static int r5Y;

	public static int r5W;

	public static int r5H;

	public static int r6X;

	public static int r6Y;

	public static int r6W;

	public static int r6H;

	public static int r7X;

	public static int r7Y;

	public static int r7W;

	public static int r7H;

	private static int r8X;

	private static int r8Y;

	private static int r8W;

	private static int r8H;

	private static int r9X;

	private static int r9Y;

	private static int r9W;

	private static int r9H;

	private static int r10X;

	private static int r10Y;

	private static int r10W;

	private static int r10H;

	public static int cols = 19;

	public static int rows = 19;

	private static int cellW;

	private static int cellH;

	private static int originX;

	private static int originY;

	private static int inset;

	private static int hubSize;

	private static int wallPad;

	private Image bgImage;

	private Image mazeBuffer;

	private Graphics bufferGraphics;

	private Animation bgSprite;

	private Animation mazeSprite;

	private Animation wallSprite;

	private Animation dotSprite;

	private Animation powerSprite;

	private Animation tunnelSprite;

	private Animation flashSprite;

	private Animation markerSprite;

	private Animation bulletSprite;

	private Animation spawnTimer;

	private Animation pelletSprite;

	private Animation spriteRow;

	private Animation portalSprite;

	private Animation bonusSprite;

	private Animation lockSprite;

	private Animation chaseLink;

	private Animation powerRing;

	private Animation wallSpriteA;

	private Animation wallSpriteB;

	private Animation wallSpriteC;

	private Animation wallSpriteD;

	private SpriteGroup introLayer;

	private Sprite playerTarget;

	private Sprite playerMarker;

	private MazeWalker player;

	private SpriteGroup sceneLayer;

	private Vector enemies;

	private Vector spawnPoints;

	private Vector reserveEnemies;

	private Vector pickups;

	private int bgOffsetY;

	private Vector effects;

	private long[][] loopOffsets;

	private long[][] burstOffsets;

	private long[][] ringOffsets;

	private int score;

	private int chainBonus;

	private int level;

	private int lives;

	private int[][] cellFlags;

	protected Junction[][] mazeCells;

	private Vector junctions;

	private Junction startCell;

	private int activeEnemies;

	private int bullets;

	private int shipDir;

	private boolean chasing = false;

	private boolean firing = true;

	private boolean levelEnding;

	private int wandererCount;

	private int runnerCount;

	private int idleTicks;

	private int spawnQuota;

	private int spawnLimit;

	public static long tileSpeed;

	private static long chaseSpeed;

	public static long maxFillLevel = 5L;

	private static int startLives = 5;

	private static int startBullets = 5;

	private static int tileHalf = tileSize / 2;

	private static long wanderSpeed;

	private static long runSpeed;

	private static int chaseBoost = 240;

	private static int turnBoost = 72;

	private static int scoreUnit = 1440;

	private static int shotSpeed = 480;

	private static int kickSpeed = 120;

	private static int hitSpeed = 120;

	private static int minSpeed = 48;

	private static int speedStep = 12;

	private static int pulseSpeed = 120;

	private static int maxBounce = 4;

	private static int maxPower = 8;

	private static int powerStep = 1;

	private static long baseSpeed;

	private static long maxSpeed;

	private static long speedDecay;

	private static long speedGain;

	private int enemySpeed = hitSpeed;

	private int maxEnemies = maxBounce;

	private int frightSpeed = pulseSpeed;

	private long spawnRateInit = baseSpeed;

	private long spawnRate;

	private int enemyStep = 40;

	private int enemyStartSpeed;

	public static MegaMazeGame instance;

	private static int screenW;

	private int lastKey;

	private int[] tmpPoint = new int[2];

	private int[] tmpCell = new int[2];

	private Vector recentSprites = new Vector();

	public final void initConstants() {
		super.initConstants();
		headerColor = new int[]{6, 0, 80};
		selectionColor = new int[]{0, 136, 0};
		borderColorOuter = new int[]{156, 63, 176};
		borderColorInner = new int[]{0, 0, 0};

		configureLevel();
	}

	// sprite sheet regions, grid metrics and speeds for the current tile size
	private static void configureLevel() {
		screenW = GameMenuCanvas.gameWidth;
		switch (tileSize) {
			case 8 : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 1;
				boardHeight = tileSize - 1;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 1;
				wallH = tileSize - 1;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = (boardWidth << 1) - 1;
				tileRunH = (boardWidth << 1) - 1;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 3;
				r11H = 3;
				r8X = 0;
				r8Y = r11Y + r11H;
				r8W = 5;
				r8H = 7;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 5;
				r9H = 7;
				r10X = 0 + (r11W << 2);
				r10Y = r11Y;
				r10W = 9;
				r10H = 3;
				cellW = 6;
				cellH = 6;
				inset = 2;
				originX = 6;
				originY = 2;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 0;
				chaseSpeed = (tileSpeed = FixedPoint.parse("1.0")) << 1;
				wanderSpeed = FixedPoint.parse("0.4");
				runSpeed = FixedPoint.parse("1.6");
				baseSpeed = FixedPoint.parse("1.0");
				maxSpeed = FixedPoint.parse("1.34");
				speedDecay = FixedPoint.parse("0.055");
				speedGain = FixedPoint.parse("0.024");

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
			case 12 : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 1;
				boardHeight = tileSize - 1;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 1;
				wallH = tileSize - 1;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = (boardWidth << 1) - 1;
				tileRunH = (boardWidth << 1) - 1;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 5;
				r11H = 5;
				r8X = r11W << 2;
				r8Y = r11Y;
				r8W = 6;
				r8H = 7;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 6;
				r9H = 7;
				r10X = 0;
				r10Y = r8Y + r8H;
				r10W = 11;
				r10H = 5;
				cellW = 9;
				cellH = 9;
				inset = 2;
				originX = 2;
				originY = 2;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 2;
				chaseSpeed = (tileSpeed = FixedPoint.parse("1.34")) << 1;
				wanderSpeed = FixedPoint.parse("0.6");
				runSpeed = FixedPoint.parse("2.4");
				baseSpeed = FixedPoint.parse("1.34");
				maxSpeed = FixedPoint.parse("2");
				speedDecay = FixedPoint.parse("0.08");
				speedGain = FixedPoint.parse("0.036");

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
			case 24 : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 2;
				boardHeight = tileSize - 2;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 2;
				wallH = tileSize - 2;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = 42;
				tileRunH = 42;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 10;
				r11H = 10;
				r8X = r11W << 2;
				r8Y = r11Y;
				r8W = 12;
				r8H = 14;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 12;
				r9H = 14;
				r10X = 0;
				r10Y = r8Y + r8H;
				r10W = 22;
				r10H = 10;
				cellW = GameMenuCanvas.gameWidth >= 352 ? 18 : 16;
				cellH = GameMenuCanvas.gameWidth >= 352 ? 18 : 16;
				inset = 3;
				if (GameCanvas.width >= 352) {
					originX = 8 + (GameMenuCanvas.gameWidth - 360) / 2;
				} else {
					originX = 8;
				}
				originY = 4;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 2;
				chaseSpeed = (tileSpeed = FixedPoint.parse("2.68")) << 1;
				wanderSpeed = FixedPoint.parse("1.2");
				runSpeed = FixedPoint.parse("4.8");
				baseSpeed = FixedPoint.parse("2.68");
				maxSpeed = FixedPoint.parse("4");
				speedDecay = FixedPoint.parse("0.16");
				speedGain = FixedPoint.parse("0.072");

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
			case 36 : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 2;
				boardHeight = tileSize - 2;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 2;
				wallH = tileSize - 2;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = (boardWidth << 1) - 2;
				tileRunH = (boardWidth << 1) - 2;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 18;
				r11H = 18;
				r8X = r11W << 2;
				r8Y = r11Y;
				r8W = 16;
				r8H = 20;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 14;
				r9H = 20;
				r10X = 0;
				r10Y = r8Y + r8H;
				r10W = 26;
				r10H = 14;
				cellW = 24;
				cellH = 24;
				inset = 6;
				originX = 12;
				originY = 12;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 4;
				chaseSpeed = (tileSpeed = FixedPoint.parse("2.0") << 1) << 1;
				wanderSpeed = FixedPoint.parse("0.9") << 1;
				runSpeed = FixedPoint.parse("3.6") << 1;
				baseSpeed = FixedPoint.parse("2.0") << 1;
				maxSpeed = FixedPoint.parse("3") << 1;
				speedDecay = FixedPoint.parse("0.12") << 1;
				speedGain = FixedPoint.parse("0.05") << 1;

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
			case 48 : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 4;
				boardHeight = tileSize - 4;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 4;
				wallH = tileSize - 4;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = 84;
				tileRunH = 84;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 20;
				r11H = 20;
				r8X = r11W << 2;
				r8Y = r11Y;
				r8W = 24;
				r8H = 28;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 24;
				r9H = 28;
				r10X = 0;
				r10Y = r8Y + r8H;
				r10W = 44;
				r10H = 20;
				cellW = 32;
				cellH = 32;
				inset = 6;
				originY = 10;
				originX = 8 + (GameMenuCanvas.gameWidth - 640) / 2;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 4;
				chaseSpeed = (tileSpeed = FixedPoint.parse("2.68") << 1) << 1;
				wanderSpeed = FixedPoint.parse("1.2") << 1;
				runSpeed = FixedPoint.parse("4.8") << 1;
				baseSpeed = FixedPoint.parse("2.68") << 1;
				maxSpeed = FixedPoint.parse("4") << 1;
				speedDecay = FixedPoint.parse("0.16") << 1;
				speedGain = FixedPoint.parse("0.072") << 1;

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
			case 72 : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 4;
				boardHeight = tileSize - 4;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 4;
				wallH = tileSize - 4;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = (boardWidth << 1) - 4;
				tileRunH = (boardWidth << 1) - 4;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 36;
				r11H = 36;
				r8X = r11W << 2;
				r8Y = r11Y;
				r8W = 32;
				r8H = 40;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 28;
				r9H = 40;
				r10X = 0;
				r10Y = r8Y + r8H;
				r10W = 52;
				r10H = 28;
				cellW = 48;
				cellH = 48;
				inset = 12;
				originX = 24;
				originY = 24;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 8;
				chaseSpeed = (tileSpeed = FixedPoint.parse("2.0") << 2) << 2;
				wanderSpeed = FixedPoint.parse("0.9") << 2;
				runSpeed = FixedPoint.parse("3.6") << 2;
				baseSpeed = FixedPoint.parse("2.0") << 2;
				maxSpeed = FixedPoint.parse("3") << 2;
				speedDecay = FixedPoint.parse("0.12") << 2;
				speedGain = FixedPoint.parse("0.05") << 2;

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
			default : {
				boardLeft = 0;
				boardTop = 0;
				boardWidth = tileSize - 1;
				boardHeight = tileSize - 1;
				r1X = 0;
				r1Y = 0 + boardHeight;
				r1W = boardWidth;
				r1H = boardHeight;
				wallX = boardWidth << 2;
				wallY = r1Y;
				wallW = tileSize - 1;
				wallH = tileSize - 1;
				r3X = 0;
				r3Y = r1Y + r1H;
				r3W = boardWidth;
				r3H = boardHeight;
				r2X = wallX;
				r2Y = r3Y;
				r2W = boardWidth;
				r2H = boardHeight;
				r4X = 0;
				r4Y = r3Y + r3H;
				r4W = boardWidth;
				r4H = boardHeight;
				r5X = r2X;
				r5Y = r4Y;
				r5W = boardWidth;
				r5H = boardHeight;
				r6X = 0;
				r6Y = r4Y + r4H;
				r6W = boardWidth;
				r6H = boardHeight;
				r7X = wallX;
				r7Y = r6Y;
				r7W = boardWidth;
				r7H = boardHeight;
				cellsStart = 0;
				rowsStart = r6Y + r6H;
				tileRunW = (boardWidth << 1) - 1;
				tileRunH = (boardWidth << 1) - 1;
				r11X = 0;
				r11Y = rowsStart + tileRunH;
				r11W = 9;
				r11H = 9;
				r8X = r11W << 2;
				r8Y = r11Y;
				r8W = 8;
				r8H = 10;
				r9X = r8X + r8W * 10;
				r9Y = r8Y;
				r9W = 7;
				r9H = 10;
				r10X = 0;
				r10Y = r8Y + r8H;
				r10W = 13;
				r10H = 7;
				cellW = 12;
				cellH = 12;
				inset = 3;
				originX = 6;
				originY = 6;
				hubSize = boardWidth - boardWidth / 3;
				wallPad = 2;
				chaseSpeed = (tileSpeed = FixedPoint.parse("2.0")) << 1;
				wanderSpeed = FixedPoint.parse("0.9");
				runSpeed = FixedPoint.parse("3.6");
				baseSpeed = FixedPoint.parse("2.0");
				maxSpeed = FixedPoint.parse("3");
				speedDecay = FixedPoint.parse("0.12");
				speedGain = FixedPoint.parse("0.05");

				int[][] is = {{0, 215, 255}, {18, 145, 152}, {31, 125, 106}};

				break;
			}
		}
	}

	private Image loadSheet() {
		if (bgImage == null) {
			try {
				bgImage = GameCanvas.createImage("megamaze.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bgImage;
	}

	public MegaMazeGame(GameMenuCanvas menu) {
		super(menu);
		instance = this;
	}

	private void buildScene() {
		((GameCanvas) app).setTickRate(24);

		effects = new Vector();
		cellFlags = new int[rows][cols];
		try {
			Image img;
			if (tileSize == 24 && GameMenuCanvas.gameWidth < 352) {
				img = GameCanvas.createImage("mmbg_320.png");
			} else {
				img = GameCanvas.createImage("mmbg.png");
			}
			bgSprite = new Animation(img);
			bgOffsetY = img.getHeight() / 2;
		} catch (Exception ex) {
		}

		mazeBuffer = GameCanvas.createImage(GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight, 0);
		bufferGraphics = mazeBuffer.getGraphics();

		mazeSprite = new Animation(mazeBuffer);
		Image sheet = loadSheet();

		wallSprite = new Animation(sheet, r8X, r8Y, r8W, r8H, 10);

		dotSprite = new Animation(sheet, r9X, r9Y, r9W, r9H, 1);

		powerSprite = new Animation(sheet, 0, 0, boardWidth, boardHeight, 8);
		powerSprite.setFrameDelay(2);
		powerSprite.setMode(1);
		powerSprite.setBounds(new int[]{0 - hubSize / 2, 0 - hubSize / 2, hubSize, hubSize});

		tunnelSprite = new Animation(sheet, 0, rowsStart, tileRunW, tileRunH, 4);
		tunnelSprite.setFrameDelay(2);
		tunnelSprite.pause();

		flashSprite = new Animation(sheet, wallX, wallY, wallW, wallH,
				4);
		flashSprite.setFrameDelay(2);

		lockSprite = new Animation(sheet, 0, r6Y, r6W, r6H, 4);
		lockSprite.setFrameDelay(2);

		chaseLink = new Animation(false);
		chaseLink.addFrame(flashSprite.getFrameAt(0));
		chaseLink.addFrame(lockSprite.getFrameAt(1));
		chaseLink.addFrame(flashSprite.getFrameAt(2));
		chaseLink.addFrame(lockSprite.getFrameAt(3));
		chaseLink.setFrameDelay(2);

		markerSprite = new Animation(sheet, 0, r1Y, r1W, r1H, 4);
		markerSprite.pause();

		bulletSprite = new Animation(sheet, 0, r11Y, r11W, r11H, 4);
		bulletSprite.setFrameDelay(2);
		bulletSprite.setMode(1);

		spawnTimer = new Animation(sheet, r2X, r2Y, r2W, r2H, 4);
		spawnTimer.setFrameDelay(2);

		pelletSprite = new Animation(sheet, 0, r3Y, r3W, r3H, 4);
		pelletSprite.setFrameDelay(2);

		spriteRow = new Animation(sheet, 0, r4Y, r4W, r4H, 4);
		spriteRow.setFrameDelay(2);

		portalSprite = new Animation(sheet, r5X, r5Y, r5W, r5H, 4);
		portalSprite.setFrameDelay(2);

		bonusSprite = new Animation(sheet, r7X, r7Y, r7W, r7H, 4);
		bonusSprite.setFrameDelay(2);

		powerRing = new Animation(sheet, r10X, r10Y, r10W, r10H, 4);
		powerRing.setFrameDelay(2);

		wallSpriteA =
				app.arrowSprites[1];
		wallSpriteB =
				app.arrowSprites[3];
		wallSpriteC =
				app.arrowSprites[0];
		wallSpriteD =
				app.arrowSprites[2];

		playerTarget = new Sprite(mazeSprite);
		playerTarget.position[0] = screenW / 2;
		playerTarget.alignTop(0);
		playerTarget.priority = 0;
		addSprite(playerTarget);

		sceneLayer = new SpriteGroup(0, 0, mazeBuffer.getWidth(),
				mazeBuffer.getHeight());
		sceneLayer.alignTop(playerTarget.getBounds()[1]);
		sceneLayer.alignLeft(playerTarget.getBounds()[0]);
		addSprite(sceneLayer);
		addHudItem(app.getProperty("G_SCORE"), 7);
		Animation icon = new Animation(powerSprite.getFrameAt(0));
		addHudIcon("lives", icon, 1);

		Animation bullet = new Animation(bulletSprite.getFrameAt(0));
		addHudIcon("bullets", bullet, 2);
		ringOffsets = new long[][]{{FixedPoint.fromInt(-20L), FixedPoint.fromInt(-5L)},
				{FixedPoint.fromInt(20L), FixedPoint.fromInt(-5L)}, {FixedPoint.fromInt(-15L),
				FixedPoint.fromInt(20L)}, {FixedPoint.fromInt(0L), FixedPoint.fromInt(-20L)},
				{FixedPoint.fromInt(15L), FixedPoint.fromInt(20L)}, {FixedPoint.fromInt(-20L),
				FixedPoint.fromInt(-5L)}};
		ShapeUtil.prepare(ringOffsets);

		loopOffsets = new long[][]{{FixedPoint.fromInt(-11L), FixedPoint.fromInt(0L)},
				{FixedPoint.fromInt(-6L), FixedPoint.fromInt(-11L)},
				{FixedPoint.fromInt(6L), FixedPoint.fromInt(-11L)}, {FixedPoint.fromInt(11L),
				FixedPoint.fromInt(0L)}, {FixedPoint.fromInt(6L), FixedPoint.fromInt(11L)},
				{FixedPoint.fromInt(-6L), FixedPoint.fromInt(11L)},
				{FixedPoint.fromInt(-11L), FixedPoint.fromInt(0L)}};
		ShapeUtil.prepare(loopOffsets);

		burstOffsets = new long[][]{{FixedPoint.fromInt(-15L), FixedPoint.fromInt(-5L)},
				{FixedPoint.fromInt(-5L), FixedPoint.fromInt(-15L)},
				{FixedPoint.fromInt(5L), FixedPoint.fromInt(-15L)},
				{FixedPoint.fromInt(15L), FixedPoint.fromInt(-5L)},
				{FixedPoint.fromInt(-15L), FixedPoint.fromInt(5L)},
				{FixedPoint.fromInt(-5L), FixedPoint.fromInt(15L)},
				{FixedPoint.fromInt(5L), FixedPoint.fromInt(15L)},
				{FixedPoint.fromInt(15L), FixedPoint.fromInt(5L)},
				{FixedPoint.fromInt(-10L), FixedPoint.fromInt(5L)},
				{FixedPoint.fromInt(-10L), FixedPoint.fromInt(-5L)},
				{FixedPoint.fromInt(10L), FixedPoint.fromInt(5L)},
				{FixedPoint.fromInt(10L), FixedPoint.fromInt(-5L)},
				{FixedPoint.fromInt(5L), FixedPoint.fromInt(10L)},
				{FixedPoint.fromInt(-5L), FixedPoint.fromInt(10L)},
				{FixedPoint.fromInt(5L), FixedPoint.fromInt(-10L)},
				{FixedPoint.fromInt(-5L), FixedPoint.fromInt(-10L)}};
		ShapeUtil.prepare(burstOffsets);

		if (ArcadeScreen.centerGroup != null) {
			ArcadeScreen.centerGroup.redrawMode = SpriteGroup.normalRedrawMode;
		}
	}

	private final void advanceLevel() {
		level++;
		if (level % 2 == 0) {
			if (spawnRateInit < maxSpeed) {
				spawnRateInit += speedGain;
			}
		} else {
			if (enemyStep < 80) {
				enemyStep += 5;
			}
		}

		if (enemySpeed > minSpeed) {
			enemySpeed -= speedStep;
		}

		if (level % 5 == 0 && maxEnemies < maxPower) {
			maxEnemies += powerStep;
		}
	}

	public final void onJunction(MazeWalker dialog, Junction junction) {
		switch (dialog.timers[2]) {
			case 13 :
				junction.markSidesRun(dialog);
				int newDirection = dialog.direction;

				switch (shipDir) {
					case 0 :
						if (dialog.direction == 4 || dialog.direction == 16) {
							newDirection = 2;
						}
						break;
					case 1 :
						if (dialog.direction == 2 || dialog.direction == 8) {
							newDirection = 4;
						}
						break;
					case 2 :
						if (dialog.direction == 4 || dialog.direction == 16) {
							newDirection = 8;
						}
						break;
					case 3 :
						if (dialog.direction == 2 || dialog.direction == 8) {
							newDirection = 16;
						}
						break;
				}

				if ((junction.flags & newDirection) > 0) {
					dialog.direction = newDirection;
				}
				return;
			case 18 :
				if (chasing) {
					// while the player is powered up, enemies steer away from it
					int e = junction.flags;
					int n = player.position[0] - dialog.position[0];
					int n2 = player.position[1] - dialog.position[1];
					if (Math.abs(n) >= Math.abs(n2) && n2 != 0) {
						if (tryDown(dialog, e, n2) || tryRight(dialog, e, n)) {
							return;
						}
					} else {
						if (tryRight(dialog, e, n)) {
							return;
						}
						if (tryDown(dialog, e, n2)) {
							return;
						}
					}
					turnToExit(dialog, junction);
					return;
				}
				if (GameCanvas.chance(dialog.chaseChance)) {
					chaseHit(dialog, player, junction);
					return;
				}
				turnToExit(dialog, junction);
				return;
			case 22 :
			case 23 :
			case 24 :
			case 25 :
			case 26 :
				turnToExit(dialog, junction);
				return;
			case 28 :
				if ((junction.flags & 0x40) > 0) {
					dialog.direction = 16;
					return;
				}
				chaseHit(dialog, (Sprite) ((Sprite) dialog).userData, junction);
		}
	}

	private final void chaseHit(MazeWalker dialog, Sprite sprite, Junction junction) {
		int e = junction.flags;
		int n = sprite.position[0] - dialog.position[0];
		int n2 = sprite.position[1] - dialog.position[1];

		if (Math.abs(n) <= Math.abs(n2) && n2 != 0) {
			if (tryUp(dialog, e, n2)) {
				return;
			}

			if (tryLeft(dialog, e, n)) {
				return;
			}
		} else {
			if (tryLeft(dialog, e, n)) {
				return;
			}

			if (tryUp(dialog, e, n2)) {
				return;
			}
		}

		turnToExit(dialog, junction);
	}

	private static boolean tryLeft(MazeWalker dialog, int n, int n2) {
		if (n2 > 0 && (n & 8) > 0 && dialog.direction != 2) {
			dialog.direction = 8;
			return true;
		}

		if (n2 < 0 && (n & 2) > 0 && dialog.direction != 8) {
			dialog.direction = 2;
			return true;
		}

		return false;
	}

	private static boolean tryUp(MazeWalker dialog, int n, int n2) {
		if (n2 > 0 && (n & 16) > 0 && dialog.direction != 4) {
			dialog.direction = 16;
			return true;
		}

		if (n2 < 0 && (n & 4) > 0 && dialog.direction != 16) {
			dialog.direction = 4;
			return true;
		}

		return false;
	}

	private static boolean tryRight(MazeWalker dialog, int n, int n2) {
		if (n2 < 0 && (n & 8) > 0 && dialog.direction != 2) {
			dialog.direction = 8;
			return true;
		}

		if (n2 > 0 && (n & 2) > 0 && dialog.direction != 8) {
			dialog.direction = 2;
			return true;
		}

		return false;
	}

	private static boolean tryDown(MazeWalker dialog, int n, int n2) {
		if (n2 < 0 && (n & 16) > 0 && dialog.direction != 4) {
			dialog.direction = 16;
			return true;
		}

		if (n2 > 0 && (n & 4) > 0 && dialog.direction != 16) {
			dialog.direction = 4;
			return true;
		}

		return false;
	}

	private static void turnToExit(MazeWalker dialog, Junction junction) {
		int n = junction.flags;

		switch (dialog.direction) {
			case 2 :
				n &= -9;
				break;
			case 4 :
				n &= -17;
				break;
			case 8 :
				n &= -3;
				break;
			case 16 :
				n &= -5;
		}

		int n2 = 2 << GameCanvas.random(4);
		while ((n2 & n) == 0) {
			if ((n2 <<= 1) > 16) {
				n2 = 2;
			}
		}
		dialog.direction = n2;
	}

	private final void showReadyBanner() {
		state = 1;

		introLayer = new SpriteGroup();

		int[] position = player.position;

		Sprite sprite = new Sprite(position[0], position[1], wallSpriteA);
		sprite.alignRight(position[0] - (cellW + cellW / 2));
		introLayer.addSprite(sprite);

		sprite = new Sprite(position[0], position[1], wallSpriteB);
		sprite.alignLeft(position[0] + (cellW + cellW / 2));
		introLayer.addSprite(sprite);

		sprite = new Sprite(position[0], position[1], wallSpriteD);
		sprite.alignTop(position[1] + (cellH + cellH / 2));
		introLayer.addSprite(sprite);

		sprite = new Sprite(position[0], position[1], wallSpriteC);
		sprite.alignBottom(position[1] - (cellH + cellH / 2));
		introLayer.addSprite(sprite);

		introLayer.setBlinkPeriod(GameMenuCanvas.BLINK_PERIOD);

		sceneLayer.addSprite(introLayer);
	}

	private final void showLevelText() {
		state = 2;

		showMessage(app.getProperty("G_LEVEL") + " " + (level + 1),
				(short) 7, 48);
	}

	private final int[] findLeftOpen(int r, int c) {
		tmpPoint[0] = -1;
		tmpPoint[1] = -1;

		if ((cellFlags[r][c] & 8) <= 0) {
			return tmpPoint;
		}

		r++;

		while (r < rows) {
			if ((cellFlags[r][c] & 0x4) > 0 ||
					(cellFlags[r][c] & 0x10) > 0) {
				tmpPoint[0] = r;
				tmpPoint[1] = c;
				return tmpPoint;
			}
			r++;
		}

		return tmpPoint;
	}

	private final int[] findDownOpen(int r, int c) {
		tmpPoint[0] = -1;
		tmpPoint[1] = -1;

		if ((cellFlags[r][c] & 0x10) <= 0) {
			return tmpPoint;
		}

		c++;

		while (c < cols) {
			if ((cellFlags[r][c] & 0x2) > 0 ||
					(cellFlags[r][c] & 0x8) > 0) {
				tmpPoint[0] = r;
				tmpPoint[1] = c;
				return tmpPoint;
			}
			c++;
		}

		return tmpPoint;
	}

	private int[] cellCenter(int col, int row) {
		tmpCell[0] = col * cellW + cellW / 2 + originX;
		tmpCell[1] = row * cellH + cellH / 2 + originY;
		return tmpCell;
	}

	public final int[] cellAt(int n, int n2) {
		tmpCell[0] = (n - originX) / cellW;
		tmpCell[1] = (n2 - originY) / cellH;
		return tmpCell;
	}

	private final Effect spawnEffect(int n, int n2, int n3, int n4) {
		Effect effect;
		(effect = new Effect(n, n2, 4, wallSprite)).setHorizontalAlign(1);
		effect.setVerticalAlign(2);
		effect.priority = 500;
		effect.setValue(n3);
		effect.setLifetime((short) 32767);
		effect.setFlag(1024, true);
		return effect;
	}

	private final Sprite spawnCountPopup(int n, int n2, int n3) {
		SpriteGroup spriteGroup = new SpriteGroup();

		Effect effect = spawnEffect(0, 0, n3, 32767);
		Sprite sprite = effect;
		effect.setVerticalAlign(0);
		sprite.alignLeft(0);
		spriteGroup.addSprite(sprite);

		Sprite sprite2;
		(sprite2 = new Sprite(dotSprite)).alignRight(0);
		sprite2.position[1] = sprite.position[1];
		spriteGroup.addSprite(sprite2);

		spriteGroup.position[0] = n;
		spriteGroup.position[1] = n2;
		sceneLayer.addSprite(spriteGroup);
		trackSprite(spriteGroup);
		return spriteGroup;
	}

	private final Sprite spawnPopup(int n, int n2, int n3) {
		Sprite sprite = spawnEffect(n, n2, n3, 32767);
		sceneLayer.addSprite(sprite);
		trackSprite(sprite);
		return sprite;
	}

	public final void trackSprite(Sprite sprite) {
		if (recentSprites.size() == 5) {
			((Sprite) recentSprites.elementAt(0)).remove();
			recentSprites.removeElementAt(0);
		}

		Attributes scroller;
		(scroller = new Scroller(sprite, 16)).setProperty(3, 0 - tileSize / 4);
		scroller.setProperty(10220222, 0);
		scroller.setProperty(4, 10);
		sprite.setAnchorY(scroller);
		sprite.setLimits(0, 0 - tileSize, GameCanvas.width, 32767);
		sprite.clampVertical((byte) 19);
		sprite.timers[2] = 6;
		recentSprites.addElement(sprite);
	}

	private void saveState() throws IOException {
		ByteArrayOutputStream byteArrayOutputStream =
				new ByteArrayOutputStream();
		DataOutputStream dataOutputStream;
		(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeInt(score);
		dataOutputStream.writeInt(level);
		dataOutputStream.writeInt(lives);
		dataOutputStream.writeInt(bullets);
		dataOutputStream.close();
		app.saveGame(byteArrayOutputStream.toByteArray());
	}

	public final void onUpdate() throws IOException {
		DataInputStream dataInputStream = app.openSaveStream();
		level = 0;
		score = 0;
		int n = dataInputStream.readInt();
		int n2 = dataInputStream.readInt();
		lives = dataInputStream.readInt();
		bullets = dataInputStream.readInt();
		dataInputStream.close();
		buildScene();
		setHudValue(app.getProperty("G_SCORE"), score = n);
		setLives(lives);
		setBullets(bullets);
		while (level < n2) {
			advanceLevel();
		}

		resetLevel();
		resetGame();
		showLevelText();
		startTheme();
	}

	private void resetLevel() {
		try {
			saveState();
		} catch (Exception ex) {
		}

		themeStarted = false;

		spawnPoints = new Vector();
		activeEnemies = 0;
		spawnQuota = maxEnemies;
		spawnLimit = maxEnemies / 2;
		wandererCount = 0;
		runnerCount = 0;
		idleTicks = 0;

		loadLevel(level);
	}

	private void loseLife() {
		GameMenuCanvas.playSound(lostLifeSoundId, 1);
		state = 5;
		lives--;

		try {
			if (lives >= 0) {
				saveState();
			} else {
				app.clearSaveGame();
			}
		} catch (Exception ex) {
		}

		Enumeration enumeration = enemies.elements();
		while (enumeration.hasMoreElements()) {
			releaseEnemy((MazeWalker) enumeration.nextElement());
		}

		enumeration = pickups.elements();
		while (enumeration.hasMoreElements()) {
			releaseEnemy((MazeWalker) enumeration.nextElement());
		}

		resetEnemies();
		player.remove();
		playerMarker.remove();
		Sprite sprite = spawnPath(player.position[0], player.position[1],
				burstOffsets, paletteGreen, paletteCyan, 48, 4);

		levelEnding = true;

		sprite.timers[2] = 19;
	}

	private void checkWaveClear() {
		if (levelEnding || enemies.size() != 0 || pickups.size() != 0 ||
				state != 5) {
			return;
		}

		scheduleEvent(9, 48);
	}

	private final void releaseEnemy(MazeWalker dialog) {
		dialog.timers[2] = 28;
		((Sprite) dialog).userData = spawnPoints.elementAt(GameCanvas.random(
				spawnPoints.size()));
		dialog.savedSpeed = dialog.speed;
		dialog.speed = runSpeed;

		switch (dialog.direction) {
			case 4 :
				if (dialog.canMove(16)) {
					dialog.direction = 16;
				}
				break;
			case 16 :
				if (dialog.canMove(4)) {
					dialog.direction = 4;
				}
				break;
			case 2 :
				if (dialog.canMove(8)) {
					dialog.direction = 8;
				}
				break;
			case 8 :
				if (dialog.canMove(2)) {
					dialog.direction = 2;
				}
				break;
		}
	}

	private final void resetEnemies() {
		Enumeration enumeration = spawnPoints.elements();

		while (enumeration.hasMoreElements()) {
			Sprite sprite;
			(sprite = (Sprite) enumeration.nextElement()).layer.setFrame(0);
			sprite.layer.pause();
			sprite.setTimer(0, (byte) 0);
		}
	}

	private final void advanceTimer() {
		state = 4;

		Sprite sprite;
		(sprite = (Sprite) spawnPoints.elementAt(GameCanvas.random(spawnPoints.size()))).layer.resume();
		sprite.setTimer(2, (byte) 2);
	}

	private void resetGame() {
		if (enemies != null) {
			Enumeration enumeration = enemies.elements();
			while (enumeration.hasMoreElements()) {
				((Sprite) enumeration.nextElement()).remove();
			}
		}

		chainBonus = 100;
		chasing = false;
		reserveEnemies = new Vector();
		enemies = new Vector();
		pickups = new Vector();
		activeEnemies = 0;
		bullets = 5;
		setBullets(bullets);

		firing = false;
		spawnRate = spawnRateInit;
		enemyStartSpeed = enemyStep;
		player = new MazeWalker(startCell, powerSprite, this);
		player.listener = this;
		player.priority = 100;
		player.timers[2] = 13;
		player.setBlinkPeriod(1);
		sceneLayer.addSprite(player);
		player.userData = startCell;

		shipDir = -1;
		(playerMarker = new Sprite(markerSprite)).hide();
		updatePlayerMarker();
		sceneLayer.addSprite(playerMarker);

		WireShape wireShape =
				WireShape.fromPolyline(burstOffsets);
		wireShape.setRestPos(paletteLightGreen);
		wireShape.setDepth(4);
		wireShape.setAnchor(paletteOlive);
		wireShape.setTarget(paletteOlive, 24);
		wireShape.setScale(FixedPoint.fromInt(15L));
		wireShape.setScaleRange(0L, Long.MAX_VALUE, 0L - FixedPoint.one / 2L);
		Sprite sprite = new Sprite(player.position[0], player.position[1],
				new Animation(wireShape));
		sprite.timers[2] = 29;
		sprite.priority = 10;
		sprite.listener = this;
		sceneLayer.addSprite(sprite);
	}

	private final void updatePlayerMarker() {
		switch (shipDir) {
			case -1 :
			case 1 :
				playerMarker.position[0] = player.position[0];
				playerMarker.alignBottom(player.getBounds()[1]);
				break;
			case 0 :
				playerMarker.position[1] = player.position[1];
				playerMarker.alignRight(player.getBounds()[0]);
				break;
			case 2 :
				playerMarker.position[1] = player.position[1];
				playerMarker.alignLeft(player.getRight());
				break;
			case 3 :
				playerMarker.position[0] = player.position[0];
				playerMarker.alignTop(player.getBottom());
				break;
		}

		markerSprite.setFrame((shipDir >= 0 ? shipDir : 1));
	}

	public final void fillBox(Vector vector) {
		GameMenuCanvas.playSound(jumpSoundId, 1);

		Junction junction = (Junction) vector.elementAt(0);
		Junction junction2 = (Junction) vector.elementAt(1);
		Junction junction3 = (Junction) vector.elementAt(2);
		vector.elementAt(3);

		int n = junction.y + inset;
		int n2 = junction.x + inset;
		int n3 = junction2.x - inset;
		int n4 = junction3.y - inset;
		int n5 = ((int[]) (int[]) vector.elementAt(4))[4];
		int n6 = n2 + (n3 - n2) / 2;
		int n7 = n + (n4 - n) / 2;
		int n8 = n6;
		int n9 = n7;
		int n10 = 0;
		int n11 = 0;
		int n12 = 0;

		if (tileSize > 8) {
			while (n6 - n12 > n2 + wallPad || n7 - n12 > n +
					wallPad) {
				int n13 = 0;
				n12 += 2;
				if (n6 - n12 > n2 + 2) {
					n8 = n6 - n12;
					n10 = (n12 << 1) + 1;
				}

				if (n7 - n12 > n + 2) {
					n9 = n7 - n12;
					n11 = (n12 << 1) + 1;
				}
			}
		} else {
			n8 = n2;
			n9 = n;
			n10 = n3 - n2;
			n11 = n4 - n;
		}

		Sprite sprite2 = new Sprite();
		sprite2.timers[2] = 14;
		sprite2.userData = new int[]{n2, n3, n6, n7, 0, n, n4, n5, n8, n9, n10, n11};
		sprite2.listener = this;
		addSprite(sprite2);

		int[][] outline = {{n2 - n6, n - n7}, {n3 - n6, n - n7}, {n3 - n6, n4 - n7}, {n2 - n6, n4 - n7},
				{n2 - n6, n - n7}};

		WireShape wireShape;
		(wireShape = new WireShape(outline)).setRestPos(pathColors[n5 - 1]);
		wireShape.setDepth(2);
		wireShape.setAnchor(pathColors[n5]);
		wireShape.setTarget(paletteSlate, 18);
		wireShape.setScaleRange(FixedPoint.fromInt(1L), FixedPoint.fromInt(10L), FixedPoint.parse("0.25"));
		addEffect(new Sprite(playerTarget.getBounds()[0] + n6, playerTarget.getBounds()[1] + n7,
				new Animation(wireShape)));

		WireShape wireShape2;
		(wireShape2 = new WireShape(outline)).setRestPos(pathColors[n5]);
		wireShape2.setDepth(2);
		wireShape2.setAnchor(pathColors[n5 - 1]);
		wireShape2.setTarget(paletteSlate, 18);
		wireShape2.setScale(FixedPoint.fromInt(10L));
		wireShape2.setScaleRange(FixedPoint.fromInt(1L), FixedPoint.fromInt(5L), 0L - FixedPoint.parse("0.25"));
		addEffect(new Sprite(n6, n7, new Animation(wireShape2)));

		addScore(10 *
				(1 + (n5 - 1)));
		spawnPopup(n6, n7, 10 *
				(1 + (n5 - 1)));

		boolean levelTrue = true;
		Enumeration enumeration = junctions.elements();

		while (enumeration.hasMoreElements()) {
			if (((int[]) (int[]) (vector = (Vector) enumeration.nextElement()).elementAt(4))[4] < 1) {
				levelTrue = false;
				break;
			}
		}

		if (levelTrue) {
			player.speed = 0L;
			state = 3;

			clearEnemies();
			resetEnemies();
			scheduleEvent(16, 48);
		}
	}

	private final MazeWalker spawnFlyer(int n, int n2) {
		MazeWalker dialog = new MazeWalker(n, n2, spawnTimer, this);
		dialog.timers[2] = 22;
		dialog.speed = wanderSpeed;
		runnerCount++;
		return dialog;
	}

	private final MazeWalker spawnWanderer(int n, int n2) {
		MazeWalker dialog = new MazeWalker(n, n2, pelletSprite, this);
		dialog.timers[2] = 24;
		dialog.speed = wanderSpeed;
		return dialog;
	}

	private final MazeWalker spawnChaser(int n, int n2) {
		MazeWalker dialog = new MazeWalker(n, n2, spriteRow, this);
		dialog.timers[2] = 23;
		dialog.speed = wanderSpeed;
		wandererCount++;
		return dialog;
	}

	private final void loadLevel(int n) {
		// the maze entry index is fixed; the level number does not select it
		int entry = 0;
		byte[][] array = new byte[rows][cols];

		int n2 = 0;
		String string = "";
		try {

			InputStream resourceAsStream;
			string =
					new String(GameMenuCanvas.findRecord(resourceAsStream = GameCanvas.resourceClass.getResourceAsStream(
							"/levels_megamaze.bin"), GameCanvas.padNumber(entry, 2) +
							".txt"));
			resourceAsStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				char char1;
				while ((char1 = string.charAt(n2)) == ' ' ||
						char1 == '\n') {
					n2++;
				}
				if (string.charAt(n2) == 'X') {
					array[j][i] = 0xA;
				} else if (string.charAt(n2) == '-') {
					array[j][i] = 0xB;
				} else {
					if (string.charAt(n2) == 'O') {
						array[j][i] = '\u0011';
					} else {
						if (string.charAt(n2) == 'S') {
							array[j][i] = '\f';
						} else {
							if (string.charAt(n2) == 'V') {
								array[j][i] = '\u001b';
							}
						}
					}
				}

				n2++;
			}
		}

		buildMazeGrid(array);
	}

	private final void buildMazeGrid(byte[][] array) {
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				cellFlags[j][i] = 0;
				if (array[j][i] == 0xA) {
					cellFlags[j][i] |=
							0x1;
				} else if (array[j][i] == '\f') {
					cellFlags[j][i] =
							cellFlags[j][i] | '\u0001' |
									' ';
				} else if (array[j][i] == '\u001b') {
					cellFlags[j][i] =
							cellFlags[j][i] | '\u0001' |
									'A';
				} else {
					if (array[j][i] == '\u0011') {
						Sprite sprite2 = new Sprite(tunnelSprite.copy());
						int[] array2 = cellCenter(j, i);
						sprite2.position[0] = array2[0];
						sprite2.position[1] = array2[1];
						sprite2.priority = 95;
						sprite2.timers[2] = 17;
						sprite2.listener = this;
						sprite2.layer.pause();
						spawnPoints.addElement(sprite2);
						sceneLayer.addSprite(sprite2);
					}
				}
			}
		}

		mazeCells = new Junction[rows][cols];
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				if ((cellFlags[j][i] & 0x1) <= 0) {
					continue;
				}
				cellFlags[j][i] &=
						-31;
				if (isOpenCell(j - 1, i)) {
					cellFlags[j][i] |= 0x2;
				}
				if (isOpenCell(j + 1, i)) {
					cellFlags[j][i] |= 0x8;
				}
				if (isOpenCell(j, i - 1)) {
					cellFlags[j][i] |= 0x4;
				}
				if (isOpenCell(j, i + 1)) {
					cellFlags[j][i] |= 0x10;
				}
				// straight corridors get no junction
				if ((cellFlags[j][i] & 0xA) == 10 &&
						(cellFlags[j][i] & 0x14) == 0 ||
						(cellFlags[j][i] & 0x14) == 20 &&
								(cellFlags[j][i] & 0xA) == 0) {
					continue;
				}

				Junction junction = new Junction(j, i, cellCenter(j,
						i)[0], cellCenter(j, i)[1], cellFlags[j][i]);
				mazeCells[j][i] = junction;
				if ((cellFlags[j][i] & 0x20) <= 0) {
					continue;
				}
				startCell = junction;
			}
		}

		// collect the rectangular regions bounded by four junctions
		junctions = new Vector();
		for (int i = 0; i < cols; i++) {
			for (int j = 0; j < rows; j++) {
				Vector vector = new Vector();
				int[] newArray = {j, i};
				Junction junction;
				if ((junction = mazeCells[newArray[0]][newArray[1]]) == null ||
						(junction.flags & 0x18) < 24) {
					continue;
				}

				Junction junction2;
				while (true) {
					if ((newArray = findLeftOpen(newArray[0], newArray[1]))[0] != -1 &&
							newArray[1] != -1) {
						if (((junction2 = mazeCells[newArray[0]][newArray[1]]).flags & 0x12) < 18) {
							continue;
						}
					} else {
						junction2 = null;
					}
					break;
				}

				if (junction2 == null) {
					continue;
				}
				newArray[0] = j;
				newArray[1] = i;
				Junction junction3;

				while (true) {
					if ((newArray = findDownOpen(newArray[0], newArray[1]))[0] != -1 &&
							newArray[1] != -1) {
						if (((junction3 = mazeCells[newArray[0]][newArray[1]]).flags & 0xC) < 12) {
							continue;
						}
					} else {
						junction3 = null;
					}
					break;
				}
				if (junction3 == null) {
					continue;
				}

				Junction junction4 =
						mazeCells[junction2.col][junction3.row];

				if (junction4 == null) {
					continue;
				}

				vector.addElement(junction);
				vector.addElement(junction2);
				vector.addElement(junction3);
				vector.addElement(junction4);

				int[] newArray2 = {junction.x, junction.y, junction2.x - junction.x,
						junction4.y - junction.y};

				Enumeration elements = spawnPoints.elements();
				boolean killAllTrue = false;
				while (elements.hasMoreElements()) {
					Sprite sprite3;
					sprite3 = (Sprite) elements.nextElement();
					if (GameCanvas.intersects(sprite3.getBounds(), newArray2)) {
						killAllTrue = true;
					}
				}

				if (killAllTrue) {
					continue;
				}
				Enumeration enumeration2 = vector.elements();
				while (enumeration2.hasMoreElements()) {
					((Junction) enumeration2.nextElement()).paths.addElement(vector);
				}
				vector.addElement(new int[5]);
				junctions.addElement(vector);
			}
		}
		bufferGraphics.setColor(backgroundColor[0], backgroundColor[1],
				backgroundColor[2]);
		bufferGraphics.fillRect(0, 0, mazeBuffer.getWidth(),
				mazeBuffer.getHeight());

		bgSprite.draw(bufferGraphics, screenW / 2, bgOffsetY);
	}

	private final boolean isOpenCell(int n, int n2) {
		if (n < 0 || n >= rows || n2 < 0 || n2 >= cols) {
			return false;
		}
		if ((cellFlags[n][n2] & 0x1) > 0) {
			return true;
		}

		return false;
	}

	public final void onDeactivated(Sprite sprite) {
		switch (sprite.timers[2]) {
			case 1 :
				if (app.updateHighScore(score)) {
					showMessage(app.getProperty("G_NEW_HIGH_SCORE"),
							(short) 2, 48);
				} else {
					app.showMenu();
				}
				return;
			case 2 :
				app.showMenu();
				return;
			case 3 :
				advanceLevel();
				resetLevel();
				showLevelText();
				return;
			case 7 :
				showReadyBanner();
				return;
			case 8 :
				advanceTimer();
				return;
			case 9 :
				if (lives >= 0) {
					setLives(lives);
					resetGame();
					showReadyBanner();
					return;
				}

				GameMenuCanvas.playSound(gameOverSoundId,
						1);
				showMessage(app.getProperty("G_GAME_OVER"),
						(short) 1, 48);
				return;
			case 19 :
				levelEnding = false;
				checkWaveClear();
			case 4 :
			case 5 :
				effects.removeElement(sprite);
				return;
			case 30 :
			case 15 :
				GameMenuCanvas.playSound(levelUpSoundId,
						1);
				player.remove();
				playerMarker.remove();
				advanceLevel();
				resetLevel();
				resetGame();
				showLevelText();
				return;
			case 16 :
				player.setBlinkPeriod(1);
				playerMarker.setBlinkPeriod(1);
				WireShape wireShape =
						WireShape.fromPolyline(burstOffsets);
				wireShape.setRestPos(paletteLightGreen);
				wireShape.setDepth(4);
				wireShape.setAnchor(paletteOlive);
				wireShape.setTarget(paletteOlive, 24);
				wireShape.setScale(FixedPoint.parse(
						"0.1"));
				wireShape.setScaleRange(0L, Long.MAX_VALUE,
						FixedPoint.one / 2L);
				Sprite sprite2 = new Sprite(player.position[0],
						player.position[1], new Animation(wireShape));
				sprite2.timers[2] = 30;
				sprite2.priority = 10;
				sprite2.listener = this;
				sceneLayer.addSprite(sprite2);
				return;
			case 21 :
				firing = false;
				return;
			case 29 :
				player.setBlinkPeriod(0);
				return;
		}
		super.onDeactivated(sprite);
	}

	public final boolean canMove(Sprite sprite) {
		switch (sprite.timers[2]) {
			case 13 :
				switch (state) {
					default:
						break;
					case 4:
						if (((GameCanvas) app).isKeyDown(Canvas.LEFT) || lastKey == Canvas.LEFT) {
							shipDir = 0;
						} else if (((GameCanvas) app).isKeyDown(Canvas.UP) || lastKey == Canvas.UP) {
							shipDir = 1;
						} else if (((GameCanvas) app).isKeyDown(Canvas.RIGHT) || lastKey == Canvas.RIGHT) {
							shipDir = 2;
						} else if (((GameCanvas) app).isKeyDown(Canvas.DOWN) || lastKey == Canvas.DOWN) {
							shipDir = 3;
						}

						lastKey = 0;

						switch (shipDir) {
							case 0 :
								if (player.canMove(2)) {
									player.move(chaseSpeed, 2);
								}
								break;
							case 1 :
								if (player.canMove(4)) {
									player.move(chaseSpeed, 4);
								}
								break;
							case 2 :
								if (player.canMove(8)) {
									player.move(chaseSpeed, 8);
								}
								break;
							case 3 :
								if (player.canMove(16)) {
									player.move(chaseSpeed, 16);
								}
								break;
						}
						player.update();
						updatePlayerMarker();
				}
				return true;
			case 14 : {
				// animates a filled region growing outward from its centre
				int[] b = (int[]) (int[]) sprite.userData;

				int n17 = b[0];
				int n6 = b[1];
				int n18 = b[2];
				int n7 = b[3];
				int n19 = 0;
				int y1 = b[5];
				int n8 = b[6];
				int n20 = b[7];
				int n21 = b[8];
				int n22 = b[9];
				int n23 = b[10];
				int n24 = b[11];

				bufferGraphics.setClip(n21, n22, n23, n24);

				int n25 = 1;
				switch (tileSize) {
					case 8 :
					case 12 :
					case 18 :
					case 24 :
						n25 = 1;
						break;
					case 36 :
						n25 = 2;
						break;
					case 48 :
						n25 = 3;
						break;
					case 72 :
						n25 = 4;
						break;
				}
				for (int n26 = 0; n26 < n25; n26++) {
					if ((n19 = b[4]) % 4 == 0) {
						bufferGraphics.setColor(pathColors[n20][0],
								pathColors[n20][1], pathColors[n20][2]);
					} else {
						bufferGraphics.setColor(pathColors[n20 - 1][0],
								pathColors[n20 - 1][1], pathColors[n20 - 1][2]);
					}

					int n2 = n18 - n19 > n17 + wallPad ? n18 - n19 : n17 + wallPad + 1;
					int n3 = n7 - n19 > y1 + wallPad ? n7 - n19 : y1 + wallPad + 1;
					int rectW = (n18 - n2) << 1;
					int rectH = (n7 - n3) << 1;
					b[4] += 2;
					if (n7 - b[4] < y1 &&
							n18 - b[4] < n17) {
						if (tileSize > 8) {
							bufferGraphics.setClip(0, 0, mazeBuffer.getWidth(),
									mazeBuffer.getHeight());
							bufferGraphics.setColor(wallColorDark[0],
									wallColorDark[1], wallColorDark[2]);

							bufferGraphics.drawRect(n17, y1, n6 - n17,
									n8 - y1);
							bufferGraphics.setColor(paletteSlate[0],
									paletteSlate[1], paletteSlate[2]);

							bufferGraphics.drawRect(n17 + 1, y1 + 1, n6 - n17 -
									2, n8 - y1 - 2);
						} else {
							bufferGraphics.setClip(0, 0, mazeBuffer.getWidth(),
									mazeBuffer.getHeight());
							bufferGraphics.setColor(wallColorDark[0],
									wallColorDark[1], wallColorDark[2]);
							bufferGraphics.drawRect(n17, y1, n6 - n17,
									n8 - y1);
							bufferGraphics.drawRect(n2, n3, rectW, rectH);
						}
						return false;
					}

					bufferGraphics.drawRect(n2, n3, rectW, rectH);
				}
				return true;
			}
			case 18 :
			case 22 :
			case 23 :
			case 24 :
			case 25 :
			case 26 :
			case 28 :
				((MazeWalker) sprite).update();
				return true;
		}

		return super.canMove(sprite);
	}

	public final void onTimer(Sprite sprite, int n) {
		switch (sprite.timers[2]) {
			case 13 :
				switch (n) {
					case 4 :
						player.setTimer(turnBoost, (byte) 5);
						Enumeration enumeration = enemies.elements();
						while (enumeration.hasMoreElements()) {
							Sprite sprite3;
							if ((sprite3 = (Sprite) enumeration.nextElement()).timers[2] != 28 &&
									sprite3.hasFlag(512)) {
								sprite3.setLayer(chaseLink);
							}
						}
						return;
					case 5 :
						chainBonus = 100;
						chasing = false;

						enumeration = enemies.elements();
						while (enumeration.hasMoreElements()) {
							Sprite sprite3;
							if ((sprite3 = (Sprite) enumeration.nextElement()).timers[2] != 28) {
								sprite3.setLayer(flashSprite);
								sprite3.setFlag(512, false);
							}
						}
						return;
				}
				return;
			case 17 :
				switch (n) {
					case 1 :
						sprite.layer.resume();
						sprite.setTimer(24, (byte) 2);
						return;
					case 2 :
						MazeWalker dialog = null;
						sprite.setTimer(24, (byte) 3);

						if (activeEnemies >= maxEnemies && (reserveEnemies.size() <= 0 ||
								GameCanvas.random(3) >= 2)) {
							int n2;
							int n3 = n2 = sprite.position[0];
							int y = sprite.position[1];
							if (pickups.size() > 0) {
								return;
							}

							if (idleTicks > scoreUnit &&
									wandererCount >= spawnQuota &&
									runnerCount >= spawnQuota) {
								(dialog =
										new MazeWalker(n3, y, bonusSprite,
												this)).timers[2] =
										26;
								dialog.speed = runSpeed;
							} else {
								if (level >= 3 &&
										GameCanvas.random(3) == 0) {
									(dialog = new MazeWalker(n3, y, portalSprite,
											this)).timers[2] =
											25;
									dialog.speed = wanderSpeed;
								} else {
									if (bullets < startBullets &&
											runnerCount < spawnLimit) {
										dialog = spawnFlyer(n3, y);
									} else {
										if (wandererCount < spawnQuota &&
												runnerCount < spawnLimit) {
											int n6;
											if ((n6 = GameCanvas.random(6)) < 3) {
												dialog = spawnChaser(n3, y);
											} else if (n6 < 5) {
												dialog = spawnFlyer(n3, y);
											} else {
												dialog = spawnWanderer(n3, y);
											}
										} else {
											if (wandererCount < spawnQuota) {
												int n6;
												if ((n6 = GameCanvas.random(3)) < 2) {
													dialog = spawnChaser(n3, y);
												} else {
													dialog = spawnWanderer(n3, y);
												}
											} else if (runnerCount < spawnLimit) {
												int n6;
												if ((n6 = GameCanvas.random(3)) < 2) {
													dialog = spawnFlyer(n3, y);
												} else {
													dialog = spawnWanderer(n3, y);
												}
											}
										}
									}
								}
							}

							if (dialog == null) {
								dialog = spawnWanderer(n3, y);
							}

							((Sprite) dialog).priority = 90;
							dialog.direction = 4;
							dialog.setTimer(shotSpeed, (byte) 6);
							dialog.listener = this;
							sceneLayer.addSprite(dialog);
							pickups.addElement(dialog);
						} else {
							int n2;
							int n4 = n2 = sprite.position[0];
							int o = sprite.position[1];
							activeEnemies++;
							if (reserveEnemies.size() > 0) {
								dialog = (MazeWalker) reserveEnemies.elementAt(0);
								reserveEnemies.removeElement(dialog);
								dialog.direction = 4;
								dialog.setPosition(n4, o);
								dialog.listener = this;
								dialog.show();
								enemies.addElement(dialog);
							} else {
								(dialog = new MazeWalker(n4, o, flashSprite,
										this)).direction = 4;
								dialog.speed = spawnRate;
								dialog.chaseChance = enemyStartSpeed;
								dialog.priority = 90;
								dialog.timers[2] = 18;
								dialog.listener = this;
								sceneLayer.addSprite(dialog);
								enemies.addElement(dialog);
								spawnRate -= speedDecay;
								enemyStartSpeed += 5;
							}
						}
						return;
					case 3 :
						sprite.layer.setFrame(0);
						sprite.layer.pause();

						if (activeEnemies < maxEnemies) {
							sprite.setTimer(enemySpeed, (byte) 1);
							return;
						}
						sprite.setTimer(frightSpeed, (byte) 1);
						return;
				}
				super.onTimer(sprite, n);
				return;
			case 22 :
			case 23 :
			case 24 :
				switch (n) {
					case 6 :
						sprite.setBlinkPeriod(1);
						sprite.setTimer(kickSpeed, (byte) 7);
						return;
					case 7 :
						despawn(sprite, false);
						pickups.removeElement(sprite);
						return;
				}
				return;
		}
	}

	public final boolean canAct(Sprite sprite) {
		switch (sprite.getType()) {
			case 18 :
				switch (state) {
					case 4 :
						if (sprite.position[0] != player.position[0] &&
								sprite.position[1] != player.position[1] || !sprite.overlaps(player)) {
							return true;
						}

						if (sprite.hasFlag(512)) {
							spawnPath(sprite.position[0], sprite.position[1],
									burstOffsets, paletteLime, paletteYellow, 12, 1);
							releaseEnemy((MazeWalker) sprite);
							sprite.setLayer(powerRing);
							addScore(chainBonus);
							spawnPopup(sprite.position[0], sprite.position[1], chainBonus);
							chainBonus += 100;
							return true;
						}
						loseLife();
				}
				return true;
			case 21 : {
				Sprite sprite2 = sprite;
				Sprite sprite3 = null;
				Enumeration enumeration = enemies.elements();
				while (enumeration.hasMoreElements()) {
					if ((sprite3 = (Sprite) enumeration.nextElement()).getType() == 28) {
						sprite3 = null;
						continue;
					}

					if (!sprite3.overlaps(sprite2)) {
						sprite3 = null;
						continue;
					}

					GameMenuCanvas.playSound(explosionSoundId, 1);
					activeEnemies--;
					sprite3.hide();
					sprite3.listener = null;
					int n2 = sprite3.position[0];
					int y = sprite3.position[1];
					WireShape wireShape;
					(wireShape = new WireShape(loopOffsets)).setRestPos(paletteYellow);
					wireShape.setDepth(1);
					wireShape.setAnchor(paletteSlate);
					wireShape.setTarget(paletteSlate, 48);
					wireShape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 5L);
					wireShape.setSpin(0, 0, 2);
					wireShape.setAngle(GameCanvas.random(360));
					wireShape.startMotion(FixedPoint.one, FixedPoint.one / 4L);
					addEffect(new Sprite(n2, y, new Animation(wireShape)));
					sprite3.setLayer(flashSprite);
					sprite3.setFlag(512, false);
					int n3 = (Integer) sprite2.userData;
					addScore(n3);
					spawnPopup(sprite3.position[0], sprite3.position[1], n3);
					sprite2.userData = new Integer(n3 + 100);
					break;
				}
				if (sprite3 != null) {
					enemies.removeElement(sprite3);
					reserveEnemies.addElement(sprite3);
					((Sprite) spawnPoints.elementAt(GameCanvas.random(spawnPoints.size()))).setTimer(enemySpeed, (byte) 1);
				}

				Enumeration enumeration2 = pickups.elements();
				Sprite sprite4 = null;
				while (enumeration2.hasMoreElements()) {
					if (!(sprite4 = (Sprite) enumeration2.nextElement()).overlaps(sprite2)) {
						sprite4 = null;
						continue;
					}

					GameMenuCanvas.playSound(explosionSoundId, 1);
					sprite4.remove();
					switch (sprite4.getType()) {
						case 22 :
							despawn(sprite4, false);
							break;
						case 23 :
							despawn(sprite4, false);
							break;
						case 24 :
							despawn(sprite4, false);
							break;
						case 25 :
							collectPickup(sprite4);
							break;
						case 26 :
							despawn(sprite4, true);
					}

					break;
				}
				if (sprite4 != null) {
					pickups.removeElement(sprite4);
				}
				return true;
			}
			case 22 :
				if (state == 4) {
					if (sprite.position[0] == player.position[0] ||
							sprite.position[1] == player.position[1]) {
						if (sprite.overlaps(player)) {
							GameMenuCanvas.playSound(bonusSoundId, 1);
							sprite.remove();
							pickups.removeElement(sprite);
							bullets += startBullets;
							setBullets(bullets);
							spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorOrange);
							spawnCountPopup(sprite.position[0], sprite.position[1], 5);
						}
					}
				}
				return true;
			case 23 :
				if (state == 4) {
					if (sprite.position[0] == player.position[0] ||
							sprite.position[1] == player.position[1]) {
						if (sprite.overlaps(player)) {
							GameMenuCanvas.playSound(bonusSoundId, 1);
							sprite.remove();
							pickups.removeElement(sprite);
							addScore(250);
							spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorCream);
							scatterEnemies();
						}
					}
				}
				return true;
			case 24 :
				if (state == 4) {
					if (sprite.position[0] == player.position[0] ||
							sprite.position[1] == player.position[1]) {
						if (sprite.overlaps(player)) {
							GameMenuCanvas.playSound(bonusSoundId, 1);
							sprite.remove();
							pickups.removeElement(sprite);
							addScore(250);
							spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorPink);
							spawnPopup(sprite.position[0], sprite.position[1], 250);
						}
					}
				}
				return true;
			case 25 :
				if (state != 4) {
					return true;
				}
				if (sprite.position[0] == player.position[0] ||
						sprite.position[1] == player.position[1]) {
					if (sprite.overlaps(player)) {
						sprite.remove();
						pickups.removeElement(sprite);
						spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorSalmon);
						break;
					}
				}

				Enumeration enumeration3 = enemies.elements();
				while (enumeration3.hasMoreElements()) {
					Sprite sprite5;
					if ((sprite5 = (Sprite) enumeration3.nextElement()).getType() != 28 &&
							((sprite.position[0] == sprite5.position[0] || sprite.position[1] == sprite5.position[1]) &&
									sprite.overlaps(sprite5))) {
						GameMenuCanvas.playSound(explosionSoundId, 1);
						sprite.remove();
						pickups.removeElement(sprite);
						spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorSalmon);
						spawnPath(sprite5.position[0], sprite5.position[1], burstOffsets, paletteLime, paletteYellow, 12, 1);
						sprite5.hide();
						sprite5.listener = null;
						activeEnemies--;
						sprite5.setLayer(flashSprite);
						sprite5.setFlag(512, false);
						reserveEnemies.addElement(sprite5);
						addScore(600);
						spawnPopup(sprite5.position[0], sprite5.position[1], 600);
						((Sprite) spawnPoints.elementAt(GameCanvas.random(spawnPoints.size()))).setTimer(enemySpeed / 2, (byte) 1);
					}
				}

				Enumeration enumeration4 = reserveEnemies.elements();
				while (enumeration4.hasMoreElements()) {
					enemies.removeElement(enumeration4.nextElement());
				}

				Sprite sprite6 = null;
				Enumeration enumeration5 = pickups.elements();
				while (enumeration5.hasMoreElements()) {
					sprite6 = (Sprite) enumeration5.nextElement();
					if (sprite.position[0] == sprite6.position[0] ||
							sprite.position[1] == sprite6.position[1]) {
						if (sprite6 != sprite && sprite.overlaps(sprite6)) {
							despawn(sprite6, false);
							int n5;
							switch (sprite6.getType()) {
								case 25 :
									n5 = 1000;
									break;
								case 26 :
									n5 = 750;
									break;
								default:
									n5 = 500;
									break;
							}

							addScore(n5);
							spawnPopup(sprite6.position[0], sprite6.position[1],
									n5);
							break;
						}
					}
					sprite6 = null;
				}
				if (sprite6 != null) {
					pickups.removeElement(sprite6);
				}
				return true;
			case 26 :
				if (state != 4 ||
						sprite.position[0] != player.position[0] &&
								sprite.position[1] != player.position[1] ||
						!sprite.overlaps(player)) {
					return true;
				}
				break;
			case 28 : {
				int[] bounds = sprite.getBounds();
				Enumeration enumeration6 = spawnPoints.elements();
				while (enumeration6.hasMoreElements()) {
					Sprite spawnPoint = (Sprite) enumeration6.nextElement();
					if (GameCanvas.intersects(bounds, spawnPoint.getBounds())) {
						switch (state) {
							case 4 :
								((MazeWalker) sprite).restoreSpeed();
								sprite.setId((short) 18);
								sprite.hide();
								sprite.listener = null;
								activeEnemies--;
								sprite.setLayer(flashSprite);
								sprite.setFlag(512, false);
								enemies.removeElement(sprite);
								reserveEnemies.addElement(sprite);
								spawnPoint.setTimer(enemySpeed, (byte) 1);
								return true;
							default:
								enemies.removeElement(sprite);
								pickups.removeElement(sprite);
								checkWaveClear();
								return false;
						}
					}
				}
				return true;
			}
			default:
				return true;
		}

		loseLife();
		return true;
	}

	private final void scatterEnemies() {
		chasing = true;
		player.setTimer(chaseBoost, (byte) 4);

		Enumeration enumeration = enemies.elements();
		while (enumeration.hasMoreElements()) {
			MazeWalker dialog;
			if ((dialog = (MazeWalker) enumeration.nextElement()).timers[2] == 28) {
				continue;
			}
			dialog.setLayer(lockSprite);
			dialog.setFlag(512, true);
			int n2 = player.position[0] - dialog.position[0];
			int n3 = player.position[1] - dialog.position[1];
			if (n2 > 0 && dialog.canMove(2)) {
				dialog.direction = 2;
			} else {
				if (n2 < 0 && dialog.canMove(8)) {
					dialog.direction = 8;
				}
			}
			if (n3 > 0 && dialog.canMove(4)) {
				dialog.direction = 4;
				continue;
			}
			if (n3 < 0 && dialog.canMove(16)) {
				dialog.direction = 16;
			}
		}
	}

	private final void collectPickup(Sprite sprite) {
		sprite.remove();
		pickups.removeElement(sprite);
		spawnPath(sprite.position[0], sprite.position[1], ringOffsets,
				scoreColorSalmon);
		addScore(500);
		spawnPopup(sprite.position[0], sprite.position[1], 500);
		clearEnemies();
		loseLife();
	}

	private final void clearEnemies() {
		Enumeration enumeration = enemies.elements();

		while (enumeration.hasMoreElements()) {
			Sprite sprite;
			spawnPath((sprite =
					(Sprite) enumeration.nextElement()).position[0], sprite.position[1],
					burstOffsets, paletteLime, paletteYellow, 12, 1);
			sprite.listener = null;
			sprite.remove();
			activeEnemies--;
			addScore(100);
			spawnPopup(sprite.position[0], sprite.position[1], 100);
		}

		enemies.removeAllElements();

		enumeration = pickups.elements();
		while (enumeration.hasMoreElements()) {
			despawn((Sprite) enumeration.nextElement(), true);
		}
	}

	private final void despawn(Sprite sprite, boolean b) {
		sprite.remove();
		switch (sprite.timers[2]) {
			case 26 :
				spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorYellow);
				if (!b) {
					return;
				}
				addScore(250);
				spawnPopup(sprite.position[0], sprite.position[1], 250);
				return;
			case 25 :
				spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorSalmon);
				if (!b) {
					return;
				}
				addScore(500);
				spawnPopup(sprite.position[0], sprite.position[1], 500);
				return;
			case 24 :
				spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorPink);
				return;
			case 23 :
				spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorCream);
				wandererCount--;
				return;
			case 22 :
				spawnPath(sprite.position[0], sprite.position[1], ringOffsets, scoreColorOrange);
				runnerCount--;
		}

	}

	private final void addEffect(Sprite sprite) {
		if (effects.size() == 3) {
			Sprite sprite2;
			(sprite2 = (Sprite) effects.elementAt(0)).remove();
		}

		sprite.timers[2] = 4;
		sprite.listener = this;
		sprite.priority = 10;
		effects.addElement(sprite);
		sceneLayer.addSprite(sprite);
	}

	private Sprite spawnPath(int n, int n2, long[][] array, int[] array2) {
		WireShape wireShape =
				new WireShape(array);
		wireShape.setRestPos(array2);
		wireShape.setDepth(1);
		wireShape.setAnchor(paletteSlate);
		wireShape.setTarget(paletteSlate, 18);
		wireShape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 2L);

		Sprite sprite = new Sprite(n, n2, new Animation(wireShape));

		addEffect(sprite);
		return sprite;
	}

	private final Sprite spawnPath(int n, int n2, long[][] array, int[] array2, int[] array3, int n3, int n4) {
		WireShape wireShape = WireShape.fromPolyline(array);
		wireShape.setRestPos(array2);
		wireShape.setDepth(n4);
		wireShape.setAnchor(array3);
		wireShape.setTarget(array3, n3);
		wireShape.setScaleRange(FixedPoint.one, Long.MAX_VALUE, FixedPoint.one / 3L);
		Sprite sprite = new Sprite(n, n2, new Animation(wireShape));
		addEffect(sprite);
		return sprite;
	}

	private void addScore(int n) {
		int i = score;
		// an extra life every 5000 points
		if ((score += n) / 5000 > i / 5000) {
			lives++;
			setLives(lives);
			spawnCountPopup(player.position[0], player.position[1], 1);
		}
		setHudValue(app.getProperty("G_SCORE"), score);
	}

	private void setLives(int i) {
		setHudValue("lives", lives = i);
	}

	private void setBullets(int i) {
		setHudValue("bullets", bullets = i);
	}

	public final Drawable getGameView() {
		GameMenuCanvas app = this.app;
		int left = ArcadeScreen.playAreaLeft;
		int y = getBounds()[1] - hudSize;
		return app.createCustomItem(left, y, GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight + hudSize);
	}

	public final void onHide() {
		bgImage = null;
		if (bgSprite != null) {
			bgSprite.clear();
		}
	}

	public final void onShow() {
		if (!offerSavedGame()) {
			restartGame();
		}
	}

	public final void restartGame() {
		buildScene();
		level = 0;
		score = 0;
		setLives(3);
		setBullets(startLives);
		resetLevel();
		resetGame();
		showLevelText();
		startTheme();
	}

	public final void loadFromStream(DataInputStream dataInputStream) throws IOException {
		dataInputStream.readInt();
		dataInputStream.readInt();
		dataInputStream.readInt();
		dataInputStream.readInt();
		dataInputStream.close();
	}

	public final void setPaused(boolean b) {
		super.setPaused(b);
		if (b) {
			try {
				if (lives >= 0)
					saveState();
			} catch (Exception ex) {
			}

			GameCanvas.soundPlayer.stopSound(themeSoundId);
			themeStarted = false;
		} else {
			resumeScreen();
			startTheme();
		}
	}

	public final boolean updateFrame() {
		switch (state) {
			case 4 :
				++idleTicks;
		}

		return true;
	}

	public final void keyReleased(int n) {
	}

	public final void keyPressed(int n) {
		int gameAction = ((GameCanvas) app).getGameAction(n);
		lastKey = gameAction;

		switch (state) {
			case 1 :
				introLayer.remove();
				playerMarker.show();
				advanceTimer();
				return;
			case 4 :
				switch (gameAction) {
					case 8 :
						if (bullets > 0 && !firing) {
							GameMenuCanvas.playSound(bombSoundId, 1);
							bullets--;
							setBullets(bullets);
							firing = true;
							int initX = player.position[0];
							int initY = player.position[1];
							Sprite bullet;
							(bullet = new Sprite(initX, initY, bulletSprite)).timers[2] = 21;
							bullet.priority = 97;
							int[] bounds = sceneLayer.getBounds();
							bullet.setLimits(bounds[0], bounds[1],
									bounds[0] + bounds[2],
									bounds[1] + bounds[3]);
							bullet.clampVertical((byte) 19);
							bullet.clampHorizontal((byte) 19);
							bullet.listener = this;
							bullet.userData = new Integer(100);
							sceneLayer.addSprite(bullet);

							Attributes a = null;
							switch (shipDir) {
								case -1 :
								case 1 :
									(a = new Scroller(bullet, 16)).setProperty(3, 0 - tileHalf);
									break;
								case 0 :
									(a = new Scroller(bullet, 15)).setProperty(3, 0 - tileHalf);
									break;
								case 2 :
									(a = new Scroller(bullet, 15)).setProperty(3, tileHalf);
									break;
								case 3 :
									(a = new Scroller(bullet, 16)).setProperty(3, tileHalf);
									break;
							}

							a.setProperty(10220222, 127);
							bullet.setAnchorX(a);
							return;
						}
				}
		}
	}

	public final void loadSounds() {
		if (useThemeSound) {
			themeSoundId = app.loadSoundId(themeKey);
		} else {
			lostLifeSoundId = app.loadSoundId("lostlife");
			levelUpSoundId = app.loadSoundId("levelup");
			bonusSoundId = app.loadSoundId("bonus");
			explosionSoundId = app.loadSoundId("explosion");
			bombSoundId = app.loadSoundId("bomb");
			gameOverSoundId = app.loadSoundId("gameover");
			jumpSoundId = app.loadSoundId("jump");
		}
	}

	public final int getScore() {
		if (state == 23010805 || state == -1) {
			return 0;
		}

		return score;
	}

	public final void startTheme() {
		if (!themeStarted && state != 23010805) {
			GameMenuCanvas.playSound(themeSoundId, 0);
			themeStarted = true;
		}
	}

	public final boolean isDone() {
		goBack();
		return false;
	}
}
