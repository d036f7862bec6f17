/*
 * Lays out and draws a string in one system font relative to an anchor point, with the vertical
 * origin on the baseline. layout measures the text, places it left, right or centred on the anchor
 * according to align, computes padded bounds and then re-applies any earlier wrap width. wrap
 * breaks the text at spaces into a Vector of child WrappedText lines and stacks them so the block
 * is centred vertically on the anchor. After wrapping, paint and setColor act on the children
 * instead of drawing the single string, while the parent keeps the bounds and highlight of the
 * whole block.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText implements Drawable {
    /**
     * Static, so it changes how every instance splits long words the next time it wraps.
     */
    public static boolean forceWrap = false;

    /* Position of this text, relative to this text's parent */
    private int lineY = 0;
    /**
     * Horizontal start of the string relative to the anchor; lineY holds the baseline y of this
     * line within its parent block.
     */
    private int textX = 0;
    private int[] offset = { 0,0 };
    private int baseline = 0;
    private int descent = 0; 
    /**
     * Integer.MAX_VALUE means the text has not been wrapped; layout passes this value to wrap,
     * which ignores it.
     */
    private int wrapWidth = Integer.MAX_VALUE;

    /* Bounds and layout styling */
    private int[] bounds = new int[4]; // x,y,width,height
    private int[] padding; // insets in pixels: top, left, bottom, right
    private int lineSpacing;
    private int align;

    private Font font;
    private int[] color;
    private String text; // Java strings are immutable; must reassign to change
    private int textWidth = 0;
    private int emWidth;
    /**
     * Null while the text is drawn as one line; after wrap it holds one child WrappedText per
     * line.
     */
    private Vector<Object> lines;
    /**
     * Null means no fill; otherwise RGB for a rectangle painted behind the bounds.
     */
    private int[] highlight;

    private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static int[] defaultColor = GameCanvas.defaultTextColor;
    private static int[] defaultPadding = { 0,0,0,0 };
    private static int defaultAlign = 2; // centered
    private static int defaultSpacing = 0;

    public WrappedText(String t) {
        this.font = WrappedText.defaultFont;
        this.align = WrappedText.defaultAlign;
        this.color = WrappedText.defaultColor;
        this.lineSpacing = WrappedText.defaultSpacing;
        this.padding = WrappedText.defaultPadding;
        this.highlight = null;
        this.text = t;
        layout();
    }

    /**
     * Each setter that can change a measurement re-runs layout, which also re-wraps at the stored
     * width.
     */
    public final void setFont(Font f) { this.font = f; layout(); }

    public final void setText(String t) { this.text = t; layout(); }

    /**
     * Children are recoloured too, because paint draws them with their own color.
     */
    public final void setColor(int[] c) {
        this.color = c;
        if (lines != null) {
            for (Enumeration e = lines.elements(); e.hasMoreElements();) {
                WrappedText wt = (WrappedText) e.nextElement();
                wt.setColor(c);
            }
        }
    }

    public final void setHighlight(int[] hc) { this.highlight = hc; }

    public final boolean paint(Graphics g, int parentX, int parentY) {
        if (highlight != null) {
            g.setColor(highlight[0], highlight[1], highlight[2]);
            g.fillRect(parentX + bounds[0] + offset[0], parentY + bounds[1] + offset[1], bounds[2], bounds[3]);
        }
        // Without lines the string itself is drawn; with lines only the children are drawn, each
        // at its own lineY.
        if (lines == null) {
            g.setFont(font);
            g.setColor(color[0], color[1], color[2]);
            // lineY is a baseline position, so subtracting baseline gives the top edge needed for
            // the TOP anchor.
            g.drawString(text, parentX + textX + offset[0], parentY + lineY + offset[1] - baseline, Graphics.TOP | Graphics.LEFT);
            return true;
        }
        for (Enumeration e = lines.elements(); e.hasMoreElements();) {
            WrappedText wt = (WrappedText) e.nextElement();
            wt.paint(g, parentX, parentY);
        }
        return true;
    }

    public final int[] getBounds() { return bounds; }

    /**
     * Child lines reach this method with wrapWidth still at MAX_VALUE, so the final wrap call
     * returns at once for them.
     */
    private void layout() {
        textWidth = font.stringWidth(text);
        emWidth = font.stringWidth("M");
        int height = font.getHeight();
        baseline = font.getBaselinePosition();
        descent = height - baseline;

        switch (align) {
            case 1: // text ends at the anchor
                textX = 0;
                textX -= textWidth;
                break;

            case 2: // text centered on the anchor
                textX = 0;
                textX -= (textWidth / 2);
                // Halving rounds down and the width is rebuilt from textX, so the centred width is
                // always even. For example, a width of 45 gives textX -22 and textWidth 44.
                textWidth = 0 - (textX<<1);
                break;

            default:
                textX = 0;
                break;
        }

        // The box starts at the top padding above the font's ascent and is exactly one font height
        // plus the vertical padding tall.
        bounds[0] = textX - padding[1];
        bounds[1] = 0 - baseline - padding[0];
        bounds[2] = textWidth + padding[1] + padding[3];
        bounds[3] = baseline + descent + padding[0] + padding[2];
        wrap(wrapWidth);
        return;
    }

    public final void setPadding(int[] p) {
        this.padding = p;
        layout();
    }

    public final void wrap(int width) {
        // A non-positive or unset width keeps the existing layout unchanged.
        if ((width <= 0) || (width == Integer.MAX_VALUE)) return;
        // Empty text drops any previous lines, so it is drawn as a single empty string.
        if (text.equals("")) { lines = null; return; }
        wrapWidth = width;

        Vector<Object> words = new Vector<Object>();
        StringBuffer line = new StringBuffer();
        lines = new Vector<Object>();

        System.out.println("wrap width is:"+wrapWidth+" force wrap is:"+forceWrap);
        /* Chop into words */
        for (int i = 0; i < text.length(); i++) {
            StringBuffer word = new StringBuffer();
            while (i < text.length()) {
                // Splitting is only on spaces, so a "\n" becomes its own word only when spaces
                // surround it. Two adjacent spaces produce an empty word, and a trailing space
                // produces none.
                if (text.charAt(i) == ' ') break; /* do not chew up newlines for processing*/
                word.append(text.charAt(i));
                i++;
            }
            words.addElement(word.toString());
        }

        if (forceWrap) {
            /* Split words exceeding the wrap width */
            Vector<Object> chunks = new Vector<Object>();
            for (Enumeration e = words.elements(); e.hasMoreElements();) {
                String word = (String) e.nextElement();
                if (font.stringWidth(word) > width) {
                    // A word wider than the limit is cut into equal character runs, with any
                    // leftover characters in the last one. For example, a 10-letter word 250 px
                    // wide with width 100 gives 3 chunks of 3, 3 and 4 letters.
                    int chunkCount = (font.stringWidth(word) / width) + 1;
                    int chunkLength = (word.length() / chunkCount);
                    int s = 0;
                    for (int i = 0; i < (chunkCount - 1); i++) {
                        chunks.addElement(word.substring(s, s + chunkLength));
                        s += + chunkLength;
                    }
                    chunks.addElement(word.substring(s));
                } else {
                    chunks.addElement(word);
                }
            }
            words = chunks;
        }
 
        /* Build new text based on wrapping constraint */
        Enumeration iterator = words.elements();
        String word = iterator.nextElement().toString();
        while (true) {
            // A word joins the line only if the result stays strictly narrower than width, but an
            // empty line always takes the word, so a word that can never fit gets a line of its
            // own.
            if ((font.stringWidth(line + " " + word) < width) || (line.length() == 0)) {
                if (line.length() > 0) line.append(' ');
                line.append(word);

                if (iterator.hasMoreElements()) {
                    /* Each hard return closes the current line */
                    for (word = iterator.nextElement().toString(); word.equals("\n"); word = iterator.nextElement().toString()) {
                        lines.addElement(new WrappedText(line.toString()));
                        line = new StringBuffer();
                        if (!iterator.hasMoreElements()) break;
                    }
                    if (word != null) continue;
                } else {
                    word = null;
                }
            }
            /* No room for this word, or no words left */
            lines.addElement(new WrappedText(line.toString()));
            if (word == null) break;
            line = new StringBuffer();
        }

        /* Lay out wrapped text lines */
        int lineY = 0 - ((baseline + descent + lineSpacing) * lines.size() / 2);

        for (Enumeration e = lines.elements(); e.hasMoreElements();) {
            WrappedText l = (WrappedText) e.nextElement();
            l.lineY = lineY;
            // setFont already runs layout, but align is copied afterwards, so layout must be run
            // again to position the line with that alignment.
            l.setFont(font);
            l.align = align;
            l.layout();
            l.setColor(color);
            lineY += (baseline + descent + lineSpacing);
        }

        // Horizontal bounds use the full wrap width rather than the widest line, so the highlight
        // spans the whole wrap width.
        switch (align) {
            case 1:
                bounds[0] = 0;
                bounds[0] -= wrapWidth;
                break;

            case 2:
                bounds[0] = 0;
                bounds[0] -= wrapWidth / 2;
                break;

            default:
                bounds[0] = 0;
                break;
        }

        bounds[0] -= padding[1];
        // The top is the first line's baseline minus the ascent and the top padding; the height is
        // the line height times the number of lines plus the vertical padding.
        bounds[1] = 0 - (((baseline + descent + lineSpacing) * lines.size()) / 2) - baseline - padding[0];
        bounds[2] = wrapWidth + padding[1] + padding[3];
        bounds[3] = (((baseline + descent + lineSpacing) * lines.size()) + padding[0] + padding[2]);

        /* Update offsets */
        updateOffsets();
    }

    /**
     * Child lines draw with their own offset, so the parent's offset is copied to them to keep the
     * whole block moving together.
     */
    private void updateOffsets() {
        if (lines == null) return;
        for (Enumeration e = lines.elements(); e.hasMoreElements();) {
            WrappedText l = (WrappedText) e.nextElement();
            l.offset[0] = offset[0];
            l.offset[1] = offset[1];
        }
        return;
    }
}
