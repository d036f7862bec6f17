/*
 * Draws an arc, a full circle by default, followed by a fading trail of where it was drawn in
 * earlier frames. Each paint moves every stored arc record one slot older, writes the current
 * rectangle and angles into slot 0, then draws from oldest to newest so the newest lands on top.
 * Each slot's colour is the base colour stepped once more per slot, so changing the colour, target
 * colour or segment count rebuilds that table.
 */
import javax.microedition.lcdui.Graphics;

public final class ArcTrail extends EmptyFrame {
    private int startAngle;
    private int arcAngle;
    public long radius;
    private int[] colorStep = new int[]{5, 5, 5};
    private int[][] colors = new int[1][3];
    /**
     * Each record holds x, y, width, height, start angle and arc angle, in the order fillArc and
     * drawArc take them; slot 0 is the newest.
     */
    public int[][] arcs = new int[1][6];

    public ArcTrail(int n) {
        // Radius 10 gives the rectangle -10,-10,20,20 centred on the paint point, with angles 0 to
        // 360.
        this(-n, -n, n << 1, n << 1, 0, 360);
        this.radius = FixedPoint.fromInt(n);
    }

    public ArcTrail(int n, int n2, int n3, int n4, int n5, int n6) {
        super(n, n2, n3, n4);
        this.startAngle = n5;
        this.arcAngle = n6;
    }

    public final void setRadius(long l) {
        this.radius = l;
        int n = (int)FixedPoint.toInt(l);
        this.setRect(-n, -n, n << 1, n << 1);
    }

    public final void setColor(int[] nArray) {
        this.color = nArray;
        this.rebuildColors();
    }

    public final void setTargetColor(int[] nArray) {
        for (int i = 0; i < 3; ++i) {
            // Integer division, then plus one: colour 200 toward 100 over 4 segments gives a step
            // of 26.
            this.colorStep[i] = (this.color[i] - nArray[i]) / this.arcs.length + 1;
        }
        this.rebuildColors();
    }

    private final void rebuildColors() {
        int[] nArray = this.color;
        for (int i = 0; i < this.colors.length; ++i) {
            this.colors[i] = nArray;
            nArray = GameCanvas.stepColor(nArray, this.colorStep);
        }
    }

    public final void setSegmentCount(int n) {
        int[][] nArray = new int[n][this.arcs[0].length];
        // Records are kept up to the new length and extra slots start zeroed; colours are then
        // rebuilt from scratch.
        System.arraycopy(this.arcs, 0, nArray, 0, Math.min(n, this.arcs.length));
        this.arcs = nArray;
        this.colors = new int[n][3];
        this.rebuildColors();
    }

    public final boolean paint(Graphics graphics, int n, int n2) {
        // shift the trail so each arc takes the place of the newer one
        for (int i = this.arcs.length - 1; i > 0; --i) {
            for (int j = 0; j < this.arcs[0].length; ++j) {
                System.arraycopy(this.arcs[i - 1], 0, this.arcs[i], 0, 6);
            }
        }
        // Only the newest record takes the paint offset, so older records keep the screen position
        // of their own frame.
        this.arcs[0][0] = this.rect[0] + n;
        this.arcs[0][1] = this.rect[1] + n2;
        this.arcs[0][2] = this.rect[2];
        this.arcs[0][3] = this.rect[3];
        this.arcs[0][4] = this.startAngle;
        this.arcs[0][5] = this.arcAngle;
        for (int i = this.arcs.length - 1; i >= 0; --i) {
            graphics.setColor(this.colors[i][0], this.colors[i][1], this.colors[i][2]);
            if (this.filled) {
                graphics.fillArc(this.arcs[i][0], this.arcs[i][1], this.arcs[i][2], this.arcs[i][3], this.arcs[i][4], this.arcs[i][5]);
            } else {
                graphics.drawArc(this.arcs[i][0], this.arcs[i][1], this.arcs[i][2], this.arcs[i][3], this.arcs[i][4], this.arcs[i][5]);
            }
        }
        return true;
    }
}
