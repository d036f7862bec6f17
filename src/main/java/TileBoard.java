/*
 * An image split into a 9 by 9 grid of cells that start covered by a backdrop and are uncovered as
 * sprites pass over them. The board paints into its own off-screen image, which is its layer. The
 * world background, offset to line up with the board's position, goes under the backdrop, and
 * uncovering a cell repaints just that cell from the background. overlaps replaces the bounds
 * test: it uncovers the first covered cell a sprite touches and, while ready is set, asks the
 * world to spawn a trail at that cell's centre.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBoard
extends Sprite {
    private boolean[][] covered;
    private Image buffer;
    private Graphics bufferGraphics;
    private Animation backdrop;
    private int width;
    private int height;
    private InvasionScreen world;
    private int gridSize = 9;
    private int cellSize;
    private boolean ready = false;
    private int[] scratchRect = new int[4];

    public TileBoard(int n, int n2, Animation animation, InvasionScreen invasionScreen) {
        this.position[0] = n;
        this.position[1] = n2;
        this.world = invasionScreen;
        this.backdrop = animation;
        this.width = this.backdrop.getExtent()[2];
        this.height = this.backdrop.getExtent()[3];
        // Cell size comes from the width alone and is used for rows too: width 180 gives 20-pixel
        // cells.
        this.cellSize = this.width / this.gridSize;
        this.buffer = GameCanvas.createImage(this.width, this.height, 0);
        this.bufferGraphics = this.buffer.getGraphics();
        this.setLayer(new Animation(this.buffer));
        this.redrawBackground();
        this.backdrop.draw(this.bufferGraphics, this.width / 2, this.height / 2);
        this.covered = new boolean[this.gridSize][this.gridSize];
        for (int row = 0; row < this.gridSize; ++row) {
            for (int col = 0; col < this.gridSize; ++col) {
                // Indexed by column first, then row.
                this.covered[col][row] = true;
            }
        }
        // Uncovers a fixed start pattern: the two top corners and a wedge widening over the bottom
        // three rows. ready is still false here, so no trails spawn.
        this.revealCell(0, 0, null);
        this.revealCell(8, 0, null);
        this.revealCell(1, 0, null);
        this.revealCell(7, 0, null);
        this.revealCell(0, 1, null);
        this.revealCell(8, 1, null);
        for (int i = 3; i < 6; ++i) {
            this.revealCell(i, 6, null);
        }
        for (int i = 2; i < 7; ++i) {
            this.revealCell(i, 7, null);
        }
        for (int i = 1; i < 8; ++i) {
            this.revealCell(i, 8, null);
        }
        this.ready = true;
    }

    private void redrawBackground() {
        Animation animation = this.world.backgroundFrame;
        System.out.println("Background is " + animation);
        // Offsets by the board's position relative to the world background, so the piece painted
        // lines up with the background at the board's place.
        animation.draw(this.bufferGraphics, this.width / 2 - (this.position[0] - ((Sprite)this.world.background).position[0]), this.height / 2 - (this.position[1] - ((Sprite)this.world.background).position[1]));
    }

    @Override
    public final boolean overlaps(Sprite sprite) {
        int[] spriteBounds = sprite.getBounds();
        if (!GameCanvas.intersects(spriteBounds, this.getBounds())) {
            return false;
        }
        boolean topDown = false;
        // Sprites with id 2 scan from the top row down; others scan from the bottom row up.
        if (sprite.timers[2] == 2) {
            topDown = true;
        }
        int row = topDown ? 0 : this.gridSize - 1;
        while (topDown ? row < this.gridSize : row >= 0) {
            this.scratchRect[0] = this.position[0] - this.width / 2;
            this.scratchRect[1] = this.position[1] - this.height / 2 + row * this.cellSize;
            this.scratchRect[2] = this.width;
            this.scratchRect[3] = this.cellSize;
            // Whole-row test first, so rows the sprite cannot touch skip the cell checks.
            if (GameCanvas.intersects(spriteBounds, this.scratchRect)) {
                for (int col = 0; col < this.gridSize; ++col) {
                    // Only covered cells count, so a sprite over uncovered cells reports no
                    // overlap.
                    if (this.covered[col][row]) {
                        this.scratchRect[0] = this.position[0] - this.width / 2 + col * this.cellSize;
                        this.scratchRect[1] = this.position[1] - this.height / 2 + row * this.cellSize;
                        this.scratchRect[2] = this.cellSize;
                        this.scratchRect[3] = this.cellSize;
                        if (GameCanvas.intersects(spriteBounds, this.scratchRect)) {
                            this.revealCell(col, row, sprite);
                            if (!topDown) {
                                // clear the rest of the column below without spawning trails
                                this.ready = false;
                                while (row < this.gridSize - 1) {
                                    ++row;
                                    this.revealCell(col, row, null);
                                }
                                this.ready = true;
                            }
                            // Each call uncovers at most one cell with a trail.
                            return true;
                        }
                    }
                }
            }
            row += topDown ? 1 : -1;
        }
        return false;
    }

    private void revealCell(int n, int n2, Sprite sprite) {
        int x = n * this.cellSize;
        int y = n2 * this.cellSize;
        // Clipping to the cell limits the repaint to it, replacing the backdrop there with
        // background.
        this.bufferGraphics.setClip(x, y, this.cellSize, this.cellSize);
        this.redrawBackground();
        this.covered[n][n2] = false;
        if (this.ready) {
            // The trail point is the cell centre in world coordinates: board x 100, width 180,
            // cell 20 and column 2 give 100 - 90 + 40 + 10 = 60.
            this.world.spawnTrail(this.position[0] - this.width / 2 + x + this.cellSize / 2, this.position[1] - this.height / 2 + y + this.cellSize / 2, sprite);
        }
    }
}
