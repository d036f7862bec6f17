import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of invader sprites that moves, fires and takes hits as a single sprite.
 */
public final class InvaderGrid extends Sprite implements ActionSink {   	

	private InvasionScreen game;

	
	private byte LIVING = 1;

	/**
	 * The cell size chooses the hit-box table (cellGap) below.
	 */
	private static final int scale = GameMenuCanvas.gridSize; // cell size
	private Vector sprites = new Vector(); // explosions and score labels moving with the grid

	// [col][row]
	private byte[][] cells;
	/**
	 * One animation per row; each of its frames spans all 11 columns.
	 */
	private Animation[] invaderAnims;
	private int[] idleTicks; // how many frames each column has gone w/o firing
	private int[] bounds = new int[4];
	
	private int cols, rows;
	private int liveCount;
	private int frameHeight, frameWidth;
	private int cellHeight, cellWidth;
	private int tick;
	private int animInterval = 8;
	/**
	 * Speed, drop and increment values are fixed-point; positions use posX/posY in fixed-point and
	 * position[] in pixels.
	 */
	private int speed = GameMenuCanvas.scaleValue(GameCanvas.parseValue("0.5"));

	private int dropAmount = GameMenuCanvas.scaleValue(GameCanvas.toFixed(2));
	private int dropBelow = GameMenuCanvas.scaleValue(GameCanvas.toFixed(1)); 
	
	// Table for defaults
	private int maxSpeed = GameMenuCanvas.scaleValue(GameCanvas.toFixed(18));
	private int maxSpeedInc = GameMenuCanvas.scaleValue(GameCanvas.parseValue("1.0"));
	private int speedInc = GameMenuCanvas.scaleValue(GameCanvas.parseValue("0.06"));
	
	private int posX, posY;
	private int left, right, bottom;
	private int fireChance;
	private int fireModulo = 12;
	
	private int fireIdle = 3;
	
	/** Frame padding for a /cell/. x, y, width and height. */
	private int cellGap[];
		
	/**
	 * moveState is compared with these two values: shift moves sideways, drop moves down.
	 */
	private static int shift = 0;
	private static int drop = 1;
	// 0 = moving sideways, 1 = dropping
	private int moveState = 0;
	private int[] rect = new int[4];

	// Internal clipping bounds cache for drawAt
	private int[] cache = new int[4];

	/**
	 * The grid is always 11 columns by 5 rows; rows and columns are not used.
	 */
	public InvaderGrid(InvasionScreen game, int rows, int columns) {
		this.game = game;
		this.cells = new byte[11][5];
		this.invaderAnims = new Animation[5];
				
		this.rows = 5;
		this.cols = 11;
		this.bottom = this.rows - 1;
		this.right = this.cols - 1;
		this.left = 0;
		// When this count reaches 0 the level advances.
		this.liveCount = this.cols * this.rows;		
		this.idleTicks = new int[this.cols];
		
		// Fill grid
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 11; col++) {
				cells[col][row] = LIVING;
			}
		}


		// cellGap is the hit box inside a cell: x and y offsets, then width and height.
		switch (scale) {
			case 12:
				cellGap = new int[] {1, 0, 10, 10};
				break;
			case 24:
				cellGap = new int[] {2, 1, 20, 20};
				break;
			case 36:
				cellGap = new int[] {4, 2, 28, 26};
				break;
			case 48:
				cellGap = new int[] {4, 2, 40, 40};
				break;
			case 72:
				cellGap = new int[] {8, 4, 56, 52};
				break;
			default:
				cellGap = new int[] {2, 1, 14, 13};
				break;
		}

		// Increase speed by level
		speed += GameCanvas.scaleBy(speed, GameCanvas.fixedMul(game.level, GameCanvas.toFixed(5)));
		speedInc += GameCanvas.scaleBy(speed, GameCanvas.fixedMul(game.level, GameCanvas.toFixed(50)));

		if (speedInc > maxSpeedInc) {
			speedInc = maxSpeedInc;
		}   			
		// A column fires when random(fireChance) is 0, so a lower value fires more often. Level 3
		// gives 79; the floor is fireModulo (12).
		fireChance = 100 - (game.level*7);

		if (fireChance < fireModulo) {
			fireChance = fireModulo;
		}


		System.out.println("Speed is " + GameCanvas.fixedToString(speed));
		System.out.println("Vel inc is " + GameCanvas.fixedToString(speedInc));
	}
	
	/**Checks for collisions with a sprite, and marks the invader it hits as
	 * "dead". */
	public final boolean overlaps(Sprite s) {
		int[] sBoundingBox = s.getDefaultBounds();

		// Check if it's in this grid's bounds
		if (!GameCanvas.intersects(getBounds(), sBoundingBox)) {
			return false;
		}
		
		for (int row = 0; row <= bottom; row ++) {
			// This rect is only a prefilter for the row. Its height reaches from this row to the
			// living bottom edge.
			rect[0] = left * cellWidth + this.position[0];
			rect[1] = row * cellHeight + this.position[1];
			rect[2] = (right - left + 1) * cellWidth;
			rect[3] = (bottom + 1) * cellHeight;

			// Optimization only: Check if it's in the living part of the grid
			if (GameCanvas.intersects(sBoundingBox, rect)) {
				for (int col = left; col <= right; col++) {
					if (cells[col][row] == LIVING) {
						rect[0] = col * cellWidth + cellGap[0]  + this.position[0];
						rect[1] = row * cellHeight + cellGap[1] + this.position[1]; 
						rect[2] = cellGap[2];
						rect[3] = cellGap[3];
								
						if (GameCanvas.intersects(sBoundingBox, rect)) {
							// Only a sprite with timers[2] equal to 1 kills the invader. Any other
							// value still reports a hit and leaves the cell alive.
							switch (s.timers[2]) {
								case 1:								
									System.out.println("Removing invader at " + col + "," + row);
									cells[col][row] = 0;
									// And keep track of how many are left
									liveCount --;
									
									// The edges shrink inward so that collision, firing and the
									// bounds height only cover living columns and rows.
									updateLeftEdge(col);
									updateRightEdge(col);
									updateBottomEdge(row);
									
									if (liveCount == 0) {
										game.advanceLevel();
									}
									
									// Increase fire rate.
									// Speed that grid moves increases as there are less enemies.
									if (fireChance > fireModulo) {
										fireChance --;
									}
									
									int velocity = Math.abs(speed) + speedInc;
									speedInc += GameMenuCanvas.scaleValue(GameCanvas.parseValue("0.0005"));
									
									if (velocity > maxSpeed) {
										velocity = maxSpeed;
									}

									// The magnitude grows toward maxSpeed while the sign, which is
									// the direction, is kept.
									if (speed < 0)
										speed = 0 - velocity;
									else
										speed = velocity;				
									
									
									System.out.println("Speed is " + GameCanvas.fixedToString(speed));

									Sprite explosion = new Sprite(game.explosionAnim.copy());
									// Placed relative to the grid first, then shifted into screen
									// coordinates below.
									explosion.alignLeft(col*cellWidth);
									explosion.alignTop(row*cellHeight);
									explosion.listener = this;
									game.addSprite(explosion, 190);
									// Grid will manage explosion
									this.sprites.addElement(explosion);
									// Convert to screen coordinates
									explosion.position[0] += position[0];
									explosion.position[1] += position[1];
									
									// Add the path sprite
									int[] color;
									switch (row) {
										case 0:
											color = InvasionScreen.colorOrange;				
											break;
										case 1:
										case 2:
											color = InvasionScreen.colorPurple;
											break;
										default:
											color = InvasionScreen.colorPink;
									}
									game.spawnPathSprite(col*cellWidth + position[0] + cellWidth/2, row*cellHeight + position[1] + cellHeight/2, game.pathBurst, color);								
									// Higher rows are worth more
									int points = (rows - row) * 10;
									game.addScore(points);
									
									Sprite plusPoints = game.spawnLabel(String.valueOf(points), col*cellWidth + position[0] + cellWidth/2, row*cellHeight + position[1] + cellHeight/2, 250);
									// Grid will manage cleanup.
									explosion.userData = plusPoints;
									this.sprites.addElement(plusPoints);		
									
									return true;
								default:
									return true;
							}
						}
					}
				}	
			}
		}				

		return false;
	}
	
   
	public final boolean canUpdate() {        
		// Animation timing is based on speed
		tick++;

		// Convert speed to the animation interval
		animInterval = GameMenuCanvas.scaleToTarget(9) - GameCanvas.fromFixed(Math.abs(speed));

		if (animInterval < 1) {
			animInterval = 1;
		}

		if (tick % animInterval == 0) {
			for (int i = 0; i < rows; i++) {
				invaderAnims[i].update();
			}			
		}

		if (game.getState() == 1) {
			// Movement and firing happen only while anchorY is null.
			if (anchorY == null) {		
				int initX = position[0];
				int initY = position[1];

				int dist = Math.abs(speed);

				if (moveState == shift) {
					moveHorizontal(dist);
				} else {
					moveVertical(dist);
				}

				// Move sprites with sub elements
				for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
					Sprite member = (Sprite) e.nextElement();
					// Explosions and labels shift by the same delta as the grid, so they stay on
					// their cells.
					member.position[0] += position[0] - initX;
					member.position[1] += position[1] - initY;        			
				}

				// Track idles for fire delays
				for (int i = 0; i < cols; i++) {
					idleTicks[i]++;
				}

				// Columns idle long enough may fire at random
				for (int col = 0; col < cols; col++) {
					if (idleTicks[col] >= fireModulo && GameCanvas.random(fireChance) == 0) {        	
						fireFromColumn(col);
					}
				}            	
			}
		}

		return true;
	}
	
	private void moveHorizontal(int dist) {
		if (dist == 0) {
			return;
		}

		// Movement is tracked in fixed-point posX, and position[0] is the truncated pixel value.
		int initX = posX;
		if (speed > 0) {
			posX += dist;
		} else {
			posX -= dist;
		}

		position[0] = GameCanvas.fromFixed(posX);		

		// Snap to prevent position past screen end due to lag overflow
		if (speed > 0 && getRight() >= GameMenuCanvas.gameWidth + (cols - (right + 1)) * cellWidth + cellGap[1]) {
			// Snap to finish at right
			alignRight(GameMenuCanvas.gameWidth + ((cols - (right + 1)) * cellWidth) + cellGap[1]);
			posX = GameCanvas.toFixed(position[0]);

			// flag for rebound
			speed = 0 - speed;
			// The leftover distance, in fixed-point, is spent on the drop in the same tick.
			dist -= Math.abs(posX - initX);
			moveState = drop;
			dropBelow = posY + dropAmount;
		} else if (speed < 0) {
			if (getBounds()[0] <= (0 - left*cellWidth) - cellGap[1]) {
				// Snap to finish at left
				alignLeft(0-left*cellWidth - cellGap[1]);
				posX = GameCanvas.toFixed(position[0]);    			

				// flag for rebound
				speed = 0 - speed;
				dist -= Math.abs(posX - initX);
				moveState = drop;
				dropBelow = posY + dropAmount;
			} else {
				// No edge reached, no remaining distance for a drop
				dist = 0;
			}
		} else {
			dist = 0;
		}

		if (dist > 0) {
			moveVertical(dist);
		}
	}    

	private void moveVertical(int dist) {
		if (dist == 0) {
			return;
		}
		int initY = posY;
		posY += dist;

		// moveVertical and moveHorizontal call each other with the remaining distance. Each snap
		// reduces dist, which ends the recursion.
		if (posY >= dropBelow) {
			// Limit bottom - snap down
			posY = dropBelow;
			position[1] = GameCanvas.fromFixed(posY);

			// Carry the remainder into sideways movement
			dist -= Math.abs(posY - initY);
			// reset to shift
			moveState = shift;
			moveHorizontal(dist);

		} else {
			position[1] = GameCanvas.fromFixed(posY);
		}
	}
	
    
	public final void alignLeft(int x) {
		super.alignLeft(x);	
		// Keeps fixed-point posX in step with the pixel position, or the next move would jump
		// back.
		posX = GameCanvas.toFixed(position[0]);
	}
	
	public final void alignRight(int x) {
		super.alignRight(x);	
		posX = GameCanvas.toFixed(position[0]);
	}
		
	public final void alignTop(int y) {
		super.alignTop(y);	
		posY = GameCanvas.toFixed(position[1]);
	}
	
	public final void alignBottom(int y) {
		super.alignBottom(y);	
		posY = GameCanvas.toFixed(position[1]);
	}

	public final void syncPos() {
		posX = GameCanvas.toFixed(position[0]);
		posY = GameCanvas.toFixed(position[1]);
	}
		
	public final void setAnimation(int row, Animation animation) {
		this.invaderAnims[row] = animation;

		// Compute grid bounds from the row animation's extent
		bounds[2] = animation.getExtent()[2];
		bounds[3] = animation.getExtent()[3] * rows;
		
		frameHeight = animation.getExtent()[3];
		frameWidth = animation.getExtent()[2];
		cellWidth = frameWidth/cols;
		cellHeight = frameHeight;
	}

	public final int[] getBounds() {
		bounds[0] = position[0];
		bounds[1] = position[1];
		return bounds;		
	}

	// Draw a row at a time, clipping to runs of contiguous living cells.
    public final boolean drawAt(int gridX, int gridY, Graphics g) {
    	// The clip is saved so it can be restored after each run of living cells.
    	cache[0] = g.getClipX();
    	cache[1] = g.getClipY();
    	cache[2] = g.getClipWidth();
    	cache[3] = g.getClipHeight();    	
    	
		int x = gridX + frameWidth/2;
		int y = gridY + frameHeight/2;
		for (int row = 0; row < rows; row++) {	
			int left = x - frameWidth/2;
			int top = y - frameHeight/2;
			int renderWidth = 0;
			int offset = 0;
			int col = 0;
			
			// Dead cells are skipped one at a time. Neighbouring living cells are merged into one
			// clip, so the row animation is drawn once per run.
			while (offset < frameWidth) {
				if (cells[col][row] <= 0) {
					col ++;
					offset += cellWidth;
					continue;
				}
				for (; offset + renderWidth + cellWidth <= frameWidth && cells[col][row] == LIVING; renderWidth += cellWidth, col ++) {}
				g.clipRect(left + offset, top, renderWidth, frameHeight);
				invaderAnims[row].draw(g, x, y);
				// Consume the space
				offset += renderWidth;
				renderWidth = 0;
				g.setClip(cache[0], cache[1], cache[2], cache[3]);
			}
			
			y += frameHeight;
		}    	

		return true;
    }
          
    
	// Fires from a random column between the left and right edges
	public final void dropBomb() {
		// The chosen column may be empty; fireFromColumn() then searches for another.
		int len = right - left + 1;
		if (len < 1) {
			len = 1;
		}

		fireFromColumn(GameCanvas.random(len) + left);	
	}

	// Fires from the specified column
	private void fireFromColumn(int col) {
		// Find the lowest live row in col.
		int row = bottom;		
		// Finds the lowest living invader in the column, starting at the living bottom row.
		while (row >= 0 && cells[col][row] != LIVING) {
			row--;
			
			// look for a new col to fire from
			if (row < 0) {
				int len = right - left;
				
				if (len < 1) {
					len = 1;
				}
				col = GameCanvas.random(len) + left;				
				final int defaultCol = col;

				// Go through all columns from a random one until one is valid.
				do {
					// Only columns that have been idle long enough
					if (idleTicks[col] >= fireIdle) {	
						// does column have a row live?
						int rowAlive = 0;
						for (int i = 0; i < this.rows; i++) {
							if (cells[col][i] == LIVING) {
								rowAlive ++;								
							}
						}
												
						if (rowAlive != 0) {
							fireFromColumn(col);
							return;
						}
					}
					
					
					col ++;
					if (col > right) {
						col = left;
					}
				} while (col != defaultCol);
				return;
			}
		}

		// Reset so this column must wait fireModulo ticks before the random fire check in
		// canUpdate() applies to it again.
		idleTicks[col] = 0;
		int bulletX = col*cellWidth + cellWidth/2 + position[0];
		int bulletY = row*cellHeight + cellHeight/2 + position[1];
		// Sometimes skew the spawn point by a tad
		switch (GameCanvas.random(2)) {
			case 0:
				// For example, scale 36 moves the spawn point 4 px left.
				bulletX -= scale/9;
				break;
			default:
				break;
		}

		game.fireEnemyBullet(bulletX, bulletY, row);
	}

	// Sets the left boundary of the grid for optimizing things
	private final void updateLeftEdge(int dead) {		
		// Move the farthest left col if dead
		if (dead == this.left) {
			// Check if col is empty 	
			boolean empty = true;
			for (int row = 0; row < this.rows; row++) {
				if (this.cells[dead][row] == LIVING) {
					empty = false;					
				}
			}
			
			if (empty && this.left < this.cols - 1) {
				this.left ++;
				updateLeftEdge(this.left);
			}	   				
		}
	}

	private final void updateRightEdge(int dead) {
		if (dead == this.right) {
			boolean empty = true;
			for (int row = 0; row < this.rows; row++) {
				if (this.cells[dead][row] == LIVING) {
					empty = false;					
				}
			}
			if (empty && this.right > 0) {
				this.right --;
				updateRightEdge(this.right);
			}
		}
	}

	// Sets the bottom-most row for optimizing fire() operations
	private final void updateBottomEdge(int dead) {
		// Check if row is empty
		if (dead == this.bottom) {
			boolean empty = true;
			for (int col = 0; col < this.cols; col++) {
				if (this.cells[col][dead] == LIVING) {
					empty = false;					
				}
			}
			
			if (empty && this.bottom > 0) {
				this.bottom --;
				updateBottomEdge(this.bottom);
			}
		}		
    	// The grid height is trimmed to the lowest row that still has a living invader.
    	bounds[3] = (bottom + 1) * cellHeight;
	}
	
	// Removes a finished explosion and its score label
    public final void onDeactivated(Sprite s) {
    	sprites.removeElement(s);
    	// userData must be the score label set in overlaps(); the cast fails otherwise.
    	sprites.removeElement(s.userData); // text label
    	((Sprite)s.userData).remove();
    }

	// Has no effect for a grid's collisions
	public final boolean canMove(Sprite s) {
		return true;
	}
	
	// Has no effect for a grid's collisions
	public final boolean canAct(Sprite s) {
		return true;
	}

    public final boolean onMotionEvent(Sprite s, int axis, int event) {
    	return true;
    }     
	
    public final void onTimer(Sprite s, int code) {
    }
}
