/*
 * Builds one piece of on-screen text that is drawn either by a WrappedText using a system font or
 * by a MessageLabel, chosen by the static layoutMode when the widget is constructed. Later
 * setText, setBackground, paint and getBounds calls are forwarded to whichever of the two was
 * built. renderImage turns the widget into an Image: it sizes the image from the widget's bounds,
 * fills it with the background colour or the mask colour, and draws the text into it. When no
 * background was set, the mask colour is then made transparent.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextWidget implements Drawable {
    public static int instanceCount;
    /** Vertical offset of system-font text measured on the language screen (GameMenuCanvas, Chinese only). */
    public static int verticalOffset;
    /**
     * RGB components in 0–255, passed by reference to each WrappedText when it is constructed;
     * MessageLabel text does not read it here.
     */
    public static int[] textColor = { 255,255,0 };
    /**
     * Read only in the constructor, so changing it affects only widgets built afterwards.
     */
    public static int layoutMode = 1; // 0 = WrappedText, 1 = MessageLabel
    
    /**
     * Which of these two is set depends on layoutMode at construction; every method below tests
     * plainText for null and otherwise uses label.
     */
    private WrappedText plainText;
    private MessageLabel label;
    /**
     * Remembered only for renderImage, where null selects the mask-colour fill that is later made
     * transparent.
     */
    private int[] background = null;
    private Container container;
    /**
     * Assigned only on the WrappedText path, which is why getBaselinePosition reads it only when
     * plainText is set.
     */
    private Font font;

    public TextWidget(Font2 f, Container c, String text, int[] padding) {
        container = c;
        switch (layoutMode) {
            case 0:
                // The bitmap font's total height picks a bold system font size: up to 13 gives
                // SMALL, up to 18 gives MEDIUM, and anything larger gives LARGE. For example, a
                // height of 16 selects SIZE_MEDIUM.
                if ((f.ascent + f.descent) <= 9) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                else if ((f.ascent + f.descent) <= 13) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                else if ((f.ascent + f.descent) <= 18) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                else if ((f.ascent + f.descent) <= 26) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                else if ((f.ascent + f.descent) <= 34) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                else font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                plainText = new WrappedText(text);
                plainText.setFont(font);
                plainText.setColor(TextWidget.textColor);
                // The width is measured before padding is applied, so it is the bare single-line
                // width; wrapping happens only when that line is wider than the container.
                if (plainText.getBounds()[2] > container.width) {
                    plainText.wrap(container.width);
                }
                if (padding != null) {
                    // The array is copied before the swaps so the caller's array is left
                    // unchanged. The swaps exchange entries 0 and 1 and entries 2 and 3, so
                    // {1,2,3,4} becomes {2,1,4,3}, matching WrappedText's top, left, bottom, right
                    // order.
                    padding = new int[] { padding[0], padding[1], padding[2], padding[3] };
                    int temp = padding[3];
                    padding[3] = padding[2];
                    padding[2] = temp;
                    temp = padding[1];
                    padding[1] = padding[0];
                    padding[0] = temp;
                    plainText.setPadding(padding);
                }
                break;

            case 1:
                // On this path the padding is handed over in the caller's order without any
                // swapping.
                label = new MessageLabel(f, container, text, padding);
                break;
        }
    }

    public final void setText(String text) {
        if (plainText != null) plainText.setText(text);
        else label.setText(text);
    }

    public final void setBackground(int[] color) {
        if (plainText != null) plainText.setHighlight(color);
        else label.setBackground(color);
        // The reference is stored as well so that renderImage can fill the whole image with the
        // same colour.
        background = color;
    }

    public final Image renderImage() {
        // The image size comes from the sprite's bounds, with entries 2 and 3 giving width and
        // height.
        Sprite textSprite = new Sprite(new Animation(this));
        int imageWidth = textSprite.getBounds()[2];
        int imageHeight = textSprite.getBounds()[3];
        Image renderedImage = GameCanvas.createImage(textSprite.getBounds()[2],
                              textSprite.getBounds()[3],0);
        Graphics g = renderedImage.getGraphics();

        if (background == null) {
            g.setColor(GameCanvas.maskColor[0], GameCanvas.maskColor[1], GameCanvas.maskColor[2]);
            g.fillRect(0, 0, imageWidth, imageHeight);
        } else {
            g.setColor(background[0], background[1], background[2]);
            g.fillRect(0, 0, imageWidth, imageHeight);
        }

        /* Anchor the sprite horizontally according to the container's alignment */
        switch (container.getAlignment()) {
            // Alignment 0 puts the anchor at the left edge, 1 at the right edge and 2 in the
            // middle of the image.
            case 0:
                textSprite.position[0] = 0;
                break;

            case 1:
                textSprite.position[0] = imageWidth;
                break;

            case 2:
                textSprite.position[0] = imageWidth / 2;
                break;
        }
        textSprite.alignTop(0);
        textSprite.updateAndDraw(0,0, g);
        // Only an image without a background colour has its mask-coloured pixels made transparent;
        // with a background colour the image stays opaque.
        if (background == null) renderedImage = GameCanvas.makeTransparent(renderedImage, GameCanvas.maskColor);
        return renderedImage;
    }

    public final int getBaselinePosition() { return ((plainText != null)? font.getBaselinePosition() : 0); }

    /* Drawable interface implementation */

    public final boolean paint(Graphics g, int parentX, int parentY) {
        if (plainText != null) return plainText.paint(g, parentX, parentY);
        else return label.paint(g, parentX, parentY);
    }

    public final int[] getBounds() {
        if (plainText != null) return plainText.getBounds();
        else return label.getBounds();
    }

}
