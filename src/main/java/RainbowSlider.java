/*
 * Moves and draws a paddle: a bar of variable width held between two reel sprites that slides
 * along one screen edge. canUpdate turns held input into a fixed-point velocity with acceleration,
 * a speed cap and friction. It clamps the position to the screen and to game.minDirection and
 * game.maxDirection, and moves width one pixel toward targetWidth, which decelerate, expand and
 * resetReels change. updateAndDraw lines the reels up with the bar ends and draws them. drawAt
 * paints the bar either as a scrolling line gradient or as nested rectangles whose colours cycle
 * with frameCounter. The bounds methods report the bar plus both caps.
 */
import javax.microedition.lcdui.Graphics;

public final class RainbowSlider extends SpriteGroup {

	private Sprite leftReel;
	private Sprite rightReel;
	/**
	 * Static, so it is shared by every instance. 0 selects the line-gradient drawing; any other
	 * value selects the nested rectangles.
	 */
	public static int renderMode = 1;
	/**
	 * Incremented by every canUpdate call. drawAt uses frameCounter / 2 % 7, so each palette row
	 * lasts two calls.
	 */
	private int frameCounter = 0;
	/**
	 * Seven RGB rows each. drawAt layers A to D from the outermost to the innermost rectangle, all
	 * at the same row index.
	 */
	private int[][] shadeColorsA = {
		{0x15, 0xff, 0x00},
		{0x00, 0xff, 0x73},
		{0x00, 0xff, 0xfa},
		{0x00, 0x7b, 0xff},
		{0x0d, 0x00, 0xff},
		{0x62, 0x00, 0xff},
		{0x9d, 0xff, 0x00}
	};
	private int[][] shadeColorsB = {
		{0x00, 0xff, 0xa7},
		{0x00, 0xcd, 0xff},
		{0x00, 0x46, 0xff},
		{0x43, 0x00, 0xff},
		{0xc9, 0x00, 0xff},
		{0xff, 0x00, 0xde},
		{0x00, 0xff, 0x20},
	};
	private int[][] shadeColorsC = {
		{0x00, 0x53, 0xff},
		{0x35, 0x00, 0xff},
		{0xbc, 0x00, 0xff},
		{0xff, 0x00, 0xb8},
		{0xff, 0x00, 0x31},
		{0xff, 0x24, 0x00},
		{0x00, 0xdb, 0xff},
	};
	private int[][] shadeColorsD = {
		{0x17, 0x00, 0xff},
		{0x9e, 0x00, 0xff},
		{0xff, 0x00, 0xd6},
		{0xff, 0x00, 0x4f},
		{0xff, 0x39, 0x00},
		{0xff, 0x8d, 0x00},
		{0x00, 0x71, 0xff},
	};

	/**
	 * highlightColor and shadowColor colour the two arcs. baseColor and brightColor bound the
	 * gradient.
	 */
	private static int[] highlightColor = {0xb8, 0x00, 0xff};
	private static int[] shadowColor = {0x03, 0x00, 0x3f};
	private static int[] brightColor = {0x65, 0xc3, 0xff};
	private static int[] baseColor = {0x00, 0x6b, 0xb1};

	/**
	 * Static and overwritten by every constructor from ArcadeScreen.tileSize. It selects the
	 * drawing branch in drawAt.
	 */
	private static int tileSize;
	private int height;
	/**
	 * Inner bar width in pixels, without caps. It changes by at most one per canUpdate call toward
	 * targetWidth.
	 */
	private int width;
	private int targetWidth;
	private int startOffset;
	private int maxPos;
	/**
	 * 0 and 1 move vertically along the left and right edges; 2 and 3 move horizontally along the
	 * top and bottom. The constructor always sets 3.
	 */
	private int orientation;
	/**
	 * Bar centre on the movement axis. fixedPos holds the same value in fixed point, so velocities
	 * below one pixel still add up.
	 */
	private int pos;
	private GameConfig game;
	private ArcTrail leftArc;
	private ArcTrail rightArc;
	private long velocity;
	private long fixedPos;

	/**
	 * One RGB row per pixel of height. bandIndex is the row where drawing starts and advances each
	 * draw, which scrolls the gradient.
	 */
	private int[][] gradientTable;
	private int bandIndex;
	PlayerSprite sprite;

	public RainbowSlider(GameConfig game, Animation anim, int oriented) {
		tileSize = ArcadeScreen.tileSize;
		width = GameConfig.tuneIn;
		targetWidth = width;
		this.game = game;
		orientation = 3;
		leftReel = new Sprite();
		rightReel = new Sprite();
		height = anim.getExtent()[3];
		timers[2] = (short) 1;
		gradientTable = new int[height][3];
		int[] diff = new int[3];
		for(int i = 0; i < 3; i++) {
			// Step per row for each channel. Height must be at least 2, or height/2 is zero and
			// the division throws. Example: a channel gap of 88 and height 8 give 88/4 + 1 = 23.
			diff[i] = ((brightColor[i] - baseColor[i])/(height/2)) + 1;
		}
		// Rows 0 and height-1 hold the static baseColor array itself, not a copy, so writing into
		// a table row can change baseColor.
		int[] currentcolor = baseColor;
		for(int i = 0; i <= height/2; i++) {
			gradientTable[i] = currentcolor;
			currentcolor = GameCanvas.addVectors(currentcolor, diff);
		}
		int[] currentcolor_2 = baseColor;
		// Fills from the bottom edge up, so both edges start at baseColor and brighten toward the
		// middle. Row height/2 is written by both loops and keeps this loop's value.
		for(int i = height - 1; i >= height/2; i--) {
			gradientTable[i] = currentcolor_2;
			currentcolor_2 = GameCanvas.addVectors(currentcolor_2, diff);
		}
		leftArc = new ArcTrail( 0 - GameConfig.capSize / 2 - 1, 0 - GameConfig.capSize / 2 - 1, GameConfig.capSize - 1, GameConfig.capSize - 1, 90, 180);
		leftArc.setSegmentCount(4);
		leftArc.filled = false;
		leftArc.setColor(highlightColor);
		leftArc.setTargetColor(shadowColor);

		rightArc = new ArcTrail( 0 - GameConfig.capSize / 2 - 1, 0 - GameConfig.capSize / 2 - 1, GameConfig.capSize - 1, GameConfig.capSize - 1, 270, 180);
		rightArc.setSegmentCount(4);
		rightArc.filled = false;
		rightArc.setColor(highlightColor);
		rightArc.setTargetColor(shadowColor);

		// Vertical orientations use frames 2 and 3 and pin the bar to the left or right edge.
		// Horizontal ones use frames 0 and 1 and pin it to the top or bottom. pos starts at
		// mid-axis.
		switch(orientation) {
			case 0:
				leftReel.setLayer(new Animation(anim.getFrameAt(2)));
				rightReel.setLayer(new Animation(anim.getFrameAt(3)));
				leftReel.alignLeft(0);
				rightReel.alignLeft(0);
				startOffset = 0;
				maxPos = GameMenuCanvas.gameHeight;
				pos = GameMenuCanvas.gameHeight / 2;
				position[0] = GameConfig.capSize / 2;
				break;
			case 1:
				leftReel.setLayer(new Animation(anim.getFrameAt(2)));
				rightReel.setLayer(new Animation(anim.getFrameAt(3)));
				leftReel.alignRight(GameMenuCanvas.gameWidth);
				rightReel.alignRight(GameMenuCanvas.gameWidth);
				startOffset = 0;
				maxPos = GameMenuCanvas.gameHeight;
				pos = GameMenuCanvas.gameHeight / 2;
				position[0] = GameMenuCanvas.gameWidth - GameConfig.capSize / 2;
				break;
			case 2:
				leftReel.setLayer(new Animation(anim.getFrameAt(0)));
				rightReel.setLayer(new Animation(anim.getFrameAt(1)));
				leftReel.alignTop(0);
				rightReel.alignTop(0);
				startOffset = 0;
				maxPos = GameMenuCanvas.gameWidth;
				pos = GameMenuCanvas.gameWidth / 2;
				position[1] = GameConfig.capSize / 2;
				break;
			case 3:
				leftReel.setLayer(new Animation(anim.getFrameAt(0)));
				rightReel.setLayer(new Animation(anim.getFrameAt(1)));
				leftReel.alignBottom(GameMenuCanvas.gameHeight);
				rightReel.alignBottom(GameMenuCanvas.gameHeight);
				startOffset = 0;
				maxPos = GameMenuCanvas.gameWidth;
				pos = GameMenuCanvas.gameWidth / 2;
				position[1] = GameMenuCanvas.gameHeight - GameConfig.capSize / 2;
				break;
			default:
				break;
		}

		// Closed rectangle: the fifth point repeats the first. Half extents are width/2 + capSize
		// along the axis and capSize/2 across it.
		int[][] outline1 = null;
		switch(orientation) {
			case 0:
			case 1:
				outline1 = new int[][]
										 {
											 {
												 0 - GameConfig.capSize / 2,
												 0 - width / 2 - GameConfig.capSize
											 },
											 {
												 GameConfig.capSize / 2,
												 0 - width / 2 - GameConfig.capSize
											 },
											 {
												 GameConfig.capSize / 2,
												 width / 2 + GameConfig.capSize
											 },
											 {
												 0 - GameConfig.capSize / 2,
												 width / 2 + GameConfig.capSize
											 },
											 {
												 0 - GameConfig.capSize / 2,
												 0 - width / 2 - GameConfig.capSize
											 },
										 };
				break;
			case 2:
			case 3:
				outline1 = new int[][]
										 {
											 {
												 0 - width / 2 - GameConfig.capSize,
												 0 - GameConfig.capSize / 2
											 },
											 {
												 width / 2 + GameConfig.capSize,
												 0 - GameConfig.capSize / 2
											 },
											 {
												 width / 2 + GameConfig.capSize,
												 GameConfig.capSize / 2
											 },
											 {
												 0 - width / 2 - GameConfig.capSize,
												 GameConfig.capSize / 2
											 },
											 {
												 0 - width / 2 - GameConfig.capSize,
												 0 - GameConfig.capSize / 2
											 }
										 };
				break;
			default:
				break;
		}

		new WireShape(outline1);
		// Seeds fixedPos so the first movement step starts from the centred pos.
		fixedPos = FixedPoint.fromInt(pos);
		position[0] = pos;
		if(GameConfig.useHostImages) {
			sprite = new PlayerSprite(game.hostLeftImage);
			sprite.alignBottom(0 - height / 2);
			addSprite(sprite);
		}
		setLimits(0 - (tileSize << 2), 0 - (tileSize << 2), tileSize << 3, tileSize << 3);
	}

	/**
	 * The one-shot reel animations are added to game, not to this group, so they stay after the
	 * reels are removed. Setting targetWidth to 0 stops movement in canUpdate and shrinks width
	 * one pixel per call.
	 */
	public final void resetReels(Animation anim) {
		Animation droppingReels;
		droppingReels= anim.copy();
		droppingReels.setMaxLoops(1);
		game.addSprite(new Sprite(((Sprite)leftReel).position[0] ,((Sprite)leftReel).position[1], droppingReels));

		droppingReels= anim.copy();
		droppingReels.setMaxLoops(1);
		game.addSprite(new Sprite(((Sprite)rightReel).position[0] ,((Sprite)rightReel).position[1], droppingReels));
		targetWidth = 0;
		rightReel.remove();
		leftReel.remove();
		if(sprite != null) {
			sprite.startSlide();
		}
		setLifetime((short) 256);
	}

	/**
	 * If the new target would be negative, it is set to tuneIq instead of clamped to zero. Always
	 * returns true.
	 */
	public final boolean decelerate() {
		targetWidth -= GameConfig.tuneIo;
		if(targetWidth < 0) {
			targetWidth = GameConfig.tuneIq;
		}
		return true;
	}

	/**
	 * Checks before adding, so the target can end up to tuneIo - 1 above widthThreshold.
	 */
	public final void expand() {
		if(targetWidth < GameConfig.widthThreshold) targetWidth += GameConfig.tuneIo;
	}

	public final boolean drawAt(int x, int y, Graphics graphics) {

		// Children such as the host sprite are drawn first, so the bar is painted over them.
		super.drawAt(x, y, graphics);
		int base;
		int colorIndex;
		int posX;
		int posY;
		if (renderMode == 0) {

			int topX;
			int topY;

			topX = x - width/2;
			topY = y - height/2;
			switch(tileSize) {
				// Same as the default branch, but the whole gradient is shifted down one row.
				case 24:
					colorIndex = bandIndex;
					base = 1;
					topY++;
					posY = topY;
					for(int i = 0; i < height - 2; i++) {
						graphics.setColor(gradientTable[colorIndex][0], gradientTable[colorIndex][1], gradientTable[colorIndex][2]);
						graphics.drawLine(topX, posY, topX + width, posY);
						colorIndex += base;
						// Index bounces between the table ends. With 8 rows it runs ...6, 7, 7,
						// 6... at the top and ...1, 0, 1... at the bottom.
						if(colorIndex == gradientTable.length) {
							colorIndex--;
							base = -1;
						} else if(colorIndex == -1) {
							colorIndex += 2;
							base = 1;
						}
						posY++;
					}

					bandIndex = (bandIndex + 1) % gradientTable.length;
					// Outer dark and shaded lines are drawn over the first and last gradient rows
					// to form the bar's rim.
					graphics.setColor(0x00, 0x00, 0x00);
					graphics.drawLine(topX, topY - 1, topX + width, topY - 1);
					graphics.drawLine(topX, topY + height - 2, topX + width, topY + height - 2);
					graphics.setColor(0x59, 0x31, 0x5a);
					graphics.drawLine(topX, topY, topX + width, topY);
					graphics.drawLine(topX, topY + height - 3, topX + width, topY + height - 3);
					graphics.setColor(0x97, 0x52, 0x7c);
					graphics.drawLine(topX, topY + 1, topX + width, topY + 1);
					graphics.drawLine(topX, topY + height - 4, topX + width, topY + height - 4);
					break;
				// Small tiles use a fixed line pattern and ignore gradientTable and bandIndex.
				case 12:
					graphics.setColor(0x00, 0x00, 0x00);
					graphics.drawLine(topX, topY, topX + width, topY);
					graphics.drawLine(topX, topY + height - 1, topX + width, topY + height - 1);
					graphics.setColor(0x59, 0x31, 0x5a);
					graphics.drawLine(topX, topY + 1, topX + width, topY + 1);
					graphics.drawLine(topX, topY + 4, topX + width, topY + 4);
					graphics.setColor(0x00, 0x6d, 0xb2);
					graphics.drawLine(topX, topY + 2, topX + width, topY + 2);
					graphics.setColor(0x65, 0xc3, 0xff);
					graphics.drawLine(topX, topY + 3, topX + width, topY + 3);
					break;
				case 8:
					graphics.setColor(0x00, 0x00, 0x00);
					graphics.drawLine(topX, topY, topX + width, topY);
					graphics.drawLine(topX, topY + height - 1, topX + width, topY + height - 1);
					graphics.setColor(0x00, 0x6d, 0xb2);
					graphics.drawLine(topX, topY + 1, topX + width, topY + 1);
					graphics.setColor(0x65, 0xc3, 0xff);
					graphics.drawLine(topX, topY + 2, topX + width, topY + 2);
					break;
				default:
					colorIndex = bandIndex;
					base = 1;
					posY = topY;
					for(int i = 0; i < height - 2; i++) {
						graphics.setColor(gradientTable[colorIndex][0], gradientTable[colorIndex][1], gradientTable[colorIndex][2]);
						graphics.drawLine(topX, posY, topX + width, posY);
						colorIndex += base;
						if(colorIndex == gradientTable.length) {
							colorIndex--;
							base = -1;
						} else if(colorIndex == -1) {
							colorIndex += 2;
							base = 1;
						}
						posY++;
					}

					bandIndex = (bandIndex + 1) % gradientTable.length;
					graphics.setColor(0x00, 0x00, 0x00);
					graphics.drawLine(topX, topY - 1, topX + width, topY - 1);
					graphics.drawLine(topX, topY + height - 2, topX + width, topY + height - 2);
					graphics.setColor(0x59, 0x31, 0x5a);
					graphics.drawLine(topX, topY, topX + width, topY);
					graphics.drawLine(topX, topY + height - 3, topX + width, topY + height - 3);
					graphics.setColor(0x97, 0x52, 0x7c);
					graphics.drawLine(topX, topY + 1, topX + width, topY + 1);
					graphics.drawLine(topX, topY + height - 4, topX + width, topY + height - 4);
					break;
			}
		} else {
			int arcColor;
			colorIndex = frameCounter / 2 % 7;
			posX = x - width / 2;
			posY = y - height / 2;
			// Inset step per layer. Example: height 16 gives 2, so A fills 16 rows, B 12 from +2,
			// C 8 from +4 and D 4 from +6.
			arcColor = height / 8;
			switch(tileSize) {
				default:
					switch(tileSize) {
						case 18:
							// 18-pixel tiles draw one row higher.
							posY--;
							break;
						default:
							break;
					}
					graphics.setColor(shadeColorsA[colorIndex][0], shadeColorsA[colorIndex][1], shadeColorsA[colorIndex][2]);
					graphics.fillRect(posX, posY, width, height);
					graphics.setColor(shadeColorsB[colorIndex][0], shadeColorsB[colorIndex][1], shadeColorsB[colorIndex][2]);
					graphics.fillRect(posX, posY + arcColor, width, height - (arcColor << 1));
					graphics.setColor(shadeColorsC[colorIndex][0], shadeColorsC[colorIndex][1], shadeColorsC[colorIndex][2]);
					graphics.fillRect(posX, posY + (arcColor << 1), width, height - (arcColor << 2));
					graphics.setColor(shadeColorsD[colorIndex][0], shadeColorsD[colorIndex][1], shadeColorsD[colorIndex][2]);
					graphics.fillRect(posX, posY + arcColor * 3, width, height - arcColor * 6);
					break;
				case 12:
					graphics.setColor(shadeColorsA[colorIndex][0], shadeColorsA[colorIndex][1], shadeColorsA[colorIndex][2]);
					graphics.fillRect(posX, posY, width, height);
					graphics.setColor(shadeColorsB[colorIndex][0], shadeColorsB[colorIndex][1], shadeColorsB[colorIndex][2]);
					graphics.fillRect(posX, posY + 1, width, height - 2);
					graphics.setColor(shadeColorsC[colorIndex][0], shadeColorsC[colorIndex][1], shadeColorsC[colorIndex][2]);
					// C is a fixed two-row strip here rather than an inset layer.
					graphics.fillRect(posX, posY + 2, width, 2);
					break;
				case 8:
					graphics.setColor(shadeColorsA[colorIndex][0], shadeColorsA[colorIndex][1], shadeColorsA[colorIndex][2]);
					graphics.fillRect(posX, posY, width, height);
					graphics.setColor(shadeColorsB[colorIndex][0], shadeColorsB[colorIndex][1], shadeColorsB[colorIndex][2]);
					graphics.fillRect(posX, posY + 1, width, height - 2);
					break;
			}
		}
		return true;
	}

	public final boolean updateAndDraw(int xOffset, int yOffset, Graphics g) {
		super.updateAndDraw(xOffset, yOffset, g);
		// Swaps the host image only on the call where position[0] crosses mid-screen: to
		// hostRightImage when moving into the left half, and back when moving into the right half.
		if(position[0] < GameMenuCanvas.gameWidth / 2 && lastPosition[0] >= GameMenuCanvas.gameWidth / 2) {
			if(sprite != null) sprite.loadFrames(game.hostRightImage);
		} else if(position[0] >= GameMenuCanvas.gameWidth / 2 && lastPosition[0] < GameMenuCanvas.gameWidth / 2) {
			if(sprite != null) sprite.loadFrames(game.hostLeftImage);
		}
		switch(orientation) {
			case 0:
			case 1:
				// The reels are not added to this group, so they are re-aligned to the current
				// width and drawn explicitly here.
				leftReel.alignBottom(pos - width / 2);
				rightReel.alignTop(pos + width / 2);
				break;
			case 2:
			case 3:
				leftReel.alignRight(pos - width / 2);
				rightReel.alignLeft(pos + width / 2);
				break;
		}
		leftReel.updateAndDraw(xOffset, yOffset, g);
		rightReel.updateAndDraw(xOffset, yOffset, g);

		return true;
	}

	/**
	 * The reels are not children of the group, so they must be removed separately.
	 */
	public final void remove() {
		leftReel.remove();
		rightReel.remove();
		super.remove();
	}

	public final boolean canUpdate() {
		frameCounter++;
		// A zero targetWidth, as after resetReels, freezes movement. The frame counter and width
		// easing below still run.
		if (targetWidth != 0) {
			if (!game.app.paused) {
				int lowerLimit = game.minDirection();
				int upperLimit = game.maxDirection();
				// Horizontal orientations take their push from a non-zero game limit; vertical
				// ones use keys 1 and 6. A negative push wins when both apply.
				if (((orientation == 2 || orientation == 3) && lowerLimit != 0)
						|| ((orientation == 0 || orientation == 1) && game.app.isKeyDown(1))
						) {
					velocity -= GameConfig.paddleAccel;
					if (velocity < -GameConfig.paddleMaxSpeed) {
						velocity = -GameConfig.paddleMaxSpeed;
					}
				} else if (
						((orientation == 2 || orientation == 3) && upperLimit != 0)
								|| ((orientation == 0 || orientation == 1) && game.app.isKeyDown(6))
						) {
					velocity += GameConfig.paddleAccel;
					if (velocity > GameConfig.paddleMaxSpeed) {
						velocity = GameConfig.paddleMaxSpeed;
					}
				} else if (velocity < 0) {
					// Friction moves velocity toward zero and never past it: 3 with friction 2
					// gives 1, then 0 instead of -1.
					velocity += GameConfig.paddleFriction;
					if (velocity > 0) velocity = 0;
				} else if (velocity > 0) {
					velocity -= GameConfig.paddleFriction;
					if (velocity < 0) velocity = 0;
				}
				if (velocity > 0) {
					fixedPos += velocity;
					pos = (int) FixedPoint.toInt(fixedPos);
					// Keeps the bar and its cap inside [0, maxPos]. Resetting fixedPos drops any
					// sub-pixel remainder.
					if (pos > maxPos - (width / 2 + GameConfig.capSize)) {
						pos = maxPos - (width / 2 + GameConfig.capSize);
						fixedPos = FixedPoint.fromInt(pos);
					}
					// A limit of 0 means no limit. Reaching a limit also zeroes velocity.
					if (upperLimit != 0 && pos > upperLimit) {
						velocity = 0;
						pos = upperLimit;
						fixedPos = FixedPoint.fromInt(upperLimit);
					}
				} else if (velocity < 0) {
					fixedPos += velocity;
					pos = (int) FixedPoint.toInt(fixedPos);
					if (pos < 0 + width / 2 + GameConfig.capSize) {
						pos = 0 + width / 2 + GameConfig.capSize;
						fixedPos = FixedPoint.fromInt(pos);

					}
					if (lowerLimit != 0 && pos < lowerLimit) {
						velocity = 0;
						pos = lowerLimit;
						fixedPos = FixedPoint.fromInt(lowerLimit);
					}
				}
				switch (orientation) {
					case 0:
					case 1:
						position[1] = pos;
						break;
					case 2:
					case 3:
						position[0] = pos;
						break;
				}
			}
		}
		// Cleared on every call, paused or not.
		game.lastKey = 0;
		if(targetWidth > width) width++;
		else if(targetWidth < width) width--;
		switch(orientation) {
			case 0:
			case 1:
				leftReel.alignBottom(pos - width / 2);
				rightReel.alignTop(pos + width / 2);
				break;
			case 2:
			case 3:
				leftReel.alignRight(pos - width / 2);
				rightReel.alignLeft(pos + width / 2);
				// Keeps the bar at most capSize/2 above the bottom edge and snaps the reels there.
				if(position[1] > GameMenuCanvas.gameHeight - GameConfig.capSize / 2) {
					leftReel.alignBottom(GameMenuCanvas.gameHeight);
					rightReel.alignBottom(GameMenuCanvas.gameHeight);
					position[1] = GameMenuCanvas.gameHeight - GameConfig.capSize / 2;
				}
				break;
			default:
				break;
		}
		return true;
	}

	public final int getInnerWidth() {
		return width;
	}

	/**
	 * Adds both end caps to the inner width.
	 */
	public final int getWidth() {
		return width + (GameConfig.capSize << 1);
	}

	public final int getOrientation() {
		return orientation;
	}

	/**
	 * Fixed-point box: the left cap edge, y, the full width and ballH high. The same array is
	 * refilled on every call, so callers that keep it must copy it.
	 */
	public final long[] getWorldBounds() {
		worldBounds[0] = FixedPoint.fromInt(position[0] - width/2 - GameConfig.capSize);
		worldBounds[1] = FixedPoint.fromInt(position[1]);
		worldBounds[2] = FixedPoint.fromInt(width + (GameConfig.capSize<<1));
		worldBounds[3] = FixedPoint.fromInt(GameConfig.ballH);
		return worldBounds;
	}

	/**
	 * Integer copy of getWorldBounds, with the same shared-array rule.
	 */
	public final int[] getScreenBounds() {
		screenBounds[0] = position[0] - width/2 - GameConfig.capSize;
		screenBounds[1] = position[1];
		screenBounds[2] = width + (GameConfig.capSize<<1);
		screenBounds[3] = GameConfig.ballH;
		return screenBounds;
	}

	public final int[] getBounds() {
		return getScreenBounds();
	}

	public final int[] getDefaultBounds() {
		return getScreenBounds();
	}

	/**
	 * Field initialisers run before the constructor body whatever their place in the class, so
	 * these arrays exist on first use.
	 */
	private long[] worldBounds = new long[4];
	private int[] screenBounds = new int[4];
}
