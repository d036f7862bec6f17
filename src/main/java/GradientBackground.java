/*
 * Paints a full-screen background in one of four colour schemes chosen by the menu's selected
 * slot. It draws a flat base fill, then a vertical gradient from a top colour toward a middle
 * colour on every second row. It then draws two four-line bevelled frames, one along the screen
 * edges and one around a rectangle given to the constructor. The constructor writes the scheme
 * into static colour arrays and precomputes a 16-entry table of edge colours running from the
 * light to the dark edge colour. Colour state is static, so the most recently constructed instance
 * decides what every instance paints.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientBackground implements Drawable {
    /**
     * Upper clamp for gradient channels: 255 in fixed point.
     */
    private static final long maxChannel = FixedPoint.fromInt(255L);

    private static int[] topColor = new int[]{150, 168, 81};
    private static int[] midColor = new int[]{100, 116, 55};
    private static int[] baseColor = new int[]{55, 85, 25};
    /**
     * Running per-channel colour accumulator, reused by the constructor for the edge table and by
     * paint for the gradient.
     */
    private static long[] gradientValues = new long[3];
    private static long[] gradientSteps = new long[3];
    /**
     * Edge colours: entry 0 is the light edge colour, and each later entry moves one sixteenth of
     * the way toward the dark edge colour.
     */
    private static int[][] gradientTable = new int[16][3];
    private static int[] lightEdge = new int[]{218, 189, 106};
    private static int[] darkEdge = new int[]{176, 149, 71};
    private static long[] edgeSteps = new long[3];

    /**
     * Returned by getBounds; it covers the whole screen whatever rectangle the constructor
     * receives.
     */
    private int[] bounds = new int[]{0, 0, GameCanvas.width, GameCanvas.height};
    private int top;
    private int left;
    private int bottom;
    private int right;

    /**
     * Base fill colour for the selected slot; slots 0 to 2 have their own colour, and any other
     * value gets the default. Each call builds a new array.
     */
    public static int[] getPalette() {
        switch (((GameMenuCanvas) GameCanvas.instance).selectedSlot) {
            case 0:
                return new int[]{91, 38, 97};
            case 1:
                return new int[]{0, 60, 109};
            case 2:
                return new int[]{55, 86, 37};
        }

        return new int[]{104, 0, 32};
    }

    /**
     * The given rectangle is the inner frame's area: right and bottom are exclusive, as left plus
     * width and top plus height.
     */
    public GradientBackground(int left, int top, int width, int height) {
        int slot = ((GameMenuCanvas) GameCanvas.instance).selectedSlot;

        switch (slot) {
            case 0:
                baseColor = getPalette();
                topColor = new int[]{164, 70, 158};
                midColor = new int[]{100, 34, 90};
                lightEdge = new int[]{118, 88, 188};
                darkEdge = new int[]{125, 91, 198};
                break;
            case 1:
                baseColor = getPalette();
                topColor = new int[]{0, 179, 163};
                midColor = new int[]{0, 124, 140};
                lightEdge = new int[]{0, 159, 183};
                darkEdge = new int[]{0, 94, 145};
                break;
            case 2:
                baseColor = getPalette();
                topColor = new int[]{121, 188, 85};
                midColor = new int[]{82, 130, 70};
                lightEdge = new int[]{86, 218, 218};
                darkEdge = new int[]{80, 175, 175};
                break;
            default:
                baseColor = getPalette();
                topColor = new int[]{196, 109, 46};
                midColor = new int[]{167, 93, 37};
                lightEdge = new int[]{211, 105, 97};
                darkEdge = new int[]{186, 85, 85};
                break;
        }

        int[] bounds = {left, top, width, height};
        this.top = top;
        this.left = left;
        bottom = top + height;
        right = left + width;
        // With 16 steps, each edge step is (dark minus light) / 16 per channel; the gradient steps
        // computed here are recomputed in paint.
        int stepCount = gradientTable.length;
        computeSteps(stepCount);
        gradientValues = new long[]{FixedPoint.fromInt(lightEdge[0]), FixedPoint.fromInt(lightEdge[1]), FixedPoint.fromInt(lightEdge[2])};

        // Entry i gets light + i × step, truncated to int. For example, the default red channel
        // goes from 211 toward 186, stepping −25/16 ≈ −1.56, so entry 1 is about 209. Entry 15
        // stops one step short of the dark colour.
        for (int i = 0; i < gradientTable.length; ++i) {
            for (int channel = 0; channel < 3; ++channel) {
                gradientTable[i][channel] = (int) FixedPoint.toInt(gradientValues[channel]);
                gradientValues[channel] += edgeSteps[channel];
            }

            // Keeps every table colour within 0–255, the range Graphics.setColor accepts without
            // throwing.
            gradientTable[i] = clampColors(gradientTable[i]);
        }
    }

    /**
     * Per-channel fixed-point increments that spread a colour difference over `steps` steps. Each
     * call writes both the top-to-middle gradient steps and the light-to-dark edge steps into the
     * shared static arrays.
     */
    private static final void computeSteps(int steps) {
        for (int ch = 0; ch < 3; ++ch) {
            gradientSteps[ch] = FixedPoint.divide(FixedPoint.fromInt(midColor[ch] - topColor[ch]), FixedPoint.fromInt(steps));
            edgeSteps[ch] = FixedPoint.divide(FixedPoint.fromInt(darkEdge[ch] - lightEdge[ch]), FixedPoint.fromInt(steps));
        }
    }

    /**
     * Clamps in place and returns the same array.
     */
    private int[] clampColors(int[] colors) {
        for (int ch = 0; ch < 3; ++ch) {
            int idx = ch;
            int v;
            if ((v = colors[ch]) < 0) {
                v = 0;
            }

            if (v > 255) {
                v = 255;
            }

            colors[idx] = v;
        }

        return colors;
    }

    /**
     * The x and y arguments are ignored: everything is drawn relative to the screen origin, and
     * the method always returns true.
     */
    public final boolean paint(Graphics graphics, int x, int y) {
        graphics.setColor(baseColor[0], baseColor[1], baseColor[2]);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        topColor = new int[]{topColor[0], topColor[1], topColor[2]};
        // The gradient step is (mid − top) / screen height, but only height/2 lines are drawn with
        // one step each. The gradient therefore ends about halfway toward midColor; with a height
        // of 320, the last line is top + 159/320 of the difference.
        computeSteps(GameCanvas.height);
        midColor = new int[]{midColor[0], midColor[1], midColor[2]};
        computeSteps(GameCanvas.height);
        gradientValues[0] = FixedPoint.fromInt(topColor[0]);
        gradientValues[1] = FixedPoint.fromInt(topColor[1]);
        gradientValues[2] = FixedPoint.fromInt(topColor[2]);

        // Only even rows are drawn; the odd rows keep the base fill, giving a striped look.
        for (int row = 0; row < GameCanvas.height; row += 2) {
            graphics.setColor((int) FixedPoint.toInt(gradientValues[0]), (int) FixedPoint.toInt(gradientValues[1]), (int) FixedPoint.toInt(gradientValues[2]));
            graphics.drawLine(0, row, GameCanvas.width, row);

            for (int step = 0; step < 3; ++step) {
                gradientValues[step] += gradientSteps[step];
                // Clamping each channel keeps the next setColor call within 0–255.
                if (gradientValues[step] < 0L) {
                    gradientValues[step] = 0L;
                } else if (gradientValues[step] > maxChannel) {
                    gradientValues[step] = maxChannel;
                }
            }
        }

        // Outer frame: top, bottom, left and right edges, four lines each, narrowing inwards.
        int lineX = 0;
        int length = GameCanvas.width;
        int lineY = 0;

        // Top edge: table entries 15 down to 12. Each line moves one row down and is inset one
        // pixel at both ends, because x grows by 1 while the length shrinks by 2.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[gradientTable.length - i - 1][0], gradientTable[gradientTable.length - i - 1][1], gradientTable[gradientTable.length - i - 1][2]);
            graphics.drawLine(lineX, lineY, lineX + length, lineY);
            lineX++;
            length -= 2;
            lineY++;
        }

        lineX = 0;
        length = GameCanvas.width;
        lineY = GameCanvas.height - 1;

        // Bottom edge: entries 0 to 3, starting at the last row and moving up.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[i][0], gradientTable[i][1], gradientTable[i][2]);
            graphics.drawLine(lineX, lineY, lineX + length, lineY);
            lineX++;
            length -= 2;
            lineY--;
        }

        lineX = 0;
        length = GameCanvas.height - 1;
        lineY = 0;

        // Left edge: entries 11 down to 8, moving one column right and one row down per line.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[11 - i][0], gradientTable[11 - i][1], gradientTable[11 - i][2]);
            graphics.drawLine(lineX, lineY, lineX, lineY + length);
            lineX++;
            length -= 2;
            lineY++;
        }

        lineX = GameCanvas.width - 1;
        length = GameCanvas.height - 1;
        lineY = 0;

        // Right edge: entries 4 to 7, starting at the last column and moving left.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[i + 4][0], gradientTable[i + 4][1], gradientTable[i + 4][2]);
            graphics.drawLine(lineX, lineY, lineX, lineY + length);
            lineX--;
            length -= 2;
            lineY++;
        }

        // Inner frame around the given area, widening outwards.
        lineX = this.left;
        length = this.right - this.left;
        lineY = this.bottom;

        // Lines below the inner area start on the bottom row and widen by one pixel at each end
        // per row outward; they reuse the outer top edge's colours.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[gradientTable.length - i - 1][0], gradientTable[gradientTable.length - i - 1][1], gradientTable[gradientTable.length - i - 1][2]);
            graphics.drawLine(lineX, lineY, lineX + length, lineY);
            lineX--;
            length += 2;
            lineY++;
        }

        lineX = this.left - 1;
        length = this.right - this.left;
        lineY = this.top - 1;

        // Lines above start one row above the area and one pixel left of it, moving up and
        // widening.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[i][0], gradientTable[i][1], gradientTable[i][2]);
            graphics.drawLine(lineX, lineY, lineX + length, lineY);
            lineX--;
            length += 2;
            lineY--;
        }

        lineX = this.right;
        lineY = this.top - 1;
        length = this.bottom - this.top;

        // Right side starts at the right column and moves outward to the right, lengthening by 2
        // per line.
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[11 - i][0], gradientTable[11 - i][1], gradientTable[11 - i][2]);
            graphics.drawLine(lineX, lineY, lineX, lineY + length);
            lineX++;
            length += 2;
            lineY--;
        }

        // Left side is one pixel longer than the right so it joins the corner lines drawn above
        // and below.
        lineX = this.left - 1;
        lineY = this.top - 1;
        length = this.bottom - this.top + 1;

        for (int i = 0; i < 4; ++i) {
            graphics.setColor(gradientTable[i + 4][0], gradientTable[i + 4][1], gradientTable[i + 4][2]);
            graphics.drawLine(lineX, lineY, lineX, lineY + length);
            lineX--;
            length += 2;
            lineY--;
        }

        return true;
    }

    /**
     * Returns the shared field array itself, so a caller's changes show in later calls.
     */
    public final int[] getBounds() {
        return bounds;
    }
}
