/*
 * Runs an arcade mini-game screen inside GameMenuCanvas: it places the play area on the display,
 * keeps a HUD strip of named numeric items, and drives a small state machine for modal dialogs and
 * held messages. onKeyPressed and canUpdate check state first and forward to the subclass hooks
 * keyPressed and updateFrame only in normal play, so game logic is frozen while a dialog or
 * message holds the screen. offerSavedGame and goBack build confirmation dialogs whose answers
 * onKeyPressed resolves. showMessage and scheduleEvent hold the screen until dismissFocus hands
 * control back. Layout sizes are static, derived from the grid size at class load and in
 * initConstants.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ArcadeScreen extends AbstractWidget implements ActionSink
{
    /**
     * HUD strip height; -1 until initConstants copies it from GameMenuCanvas.hudSize. The
     * constructor layout, insertItem and paintBackground all read it.
     */
    public static int hudSize = -1;

    /**
     * Set from the grid size here at class load, before the static block below reads it, and again
     * in initConstants.
     */
    public static int tileSize = GameMenuCanvas.gridSize;

    /**
     * Left x of the play area: half the spare display width, e.g. display 240 and game 200 give
     * 20.
     */
    public static int playAreaLeft;

    private static int labelMarginA;

    private static int labelMarginB;

    private static int menuMarginA;

    private static int menuMarginB;

    /**
     * Padding passed to every TextWidget that showMessage builds; filled by initConstants.
     */
    private static int[] menuPadding;

    /**
     * Distance the frame around a showMessage box reaches past the text image on every side.
     */
    private static int strokeWidth;

    /**
     * Pixels each edge of bounds moves per frame in the grow and shrink phases of canUpdate, so
     * width and height change by twice this.
     */
    private static int blinkStep;

    public GameMenuCanvas app;

    /**
     * Screen mode. 23010800 is set by showMessage and scheduleEvent, 23010805 by goBack and
     * 23010806 by offerSavedGame; onKeyPressed and canUpdate treat every other value as normal
     * play. Set to -1 when the player quits to the menu.
     */
    public int state;

    /**
     * State in force when goBack opened the quit dialog; restored if the player answers no.
     */
    private int savedState;

    /**
     * Phase of the held message; canUpdate moves 23010801 to 23010802 to 23010803, and
     * onKeyPressed uses it to choose between dismissing at once and starting the shrink.
     */
    private int animState;

    /**
     * Dialog layer shown by goBack or offerSavedGame; null after closeDialog.
     */
    private SpriteGroup dialog;

    /**
     * Set once the constructor offsets the play area in either direction; decides whether
     * centerGroup is built.
     */
    private static boolean centered;

    /**
     * Static, so shared by every screen instance; holds a sprite drawing getGameView when the play
     * area is offset, and is redrawn by refreshCenterGroup and setPaused and taken down by remove.
     */
    public static SpriteGroup centerGroup;

    private static long startTime;

    /**
     * Container built from the font height and the game width less one tile; passed to every
     * TextWidget and MessageLabel this screen creates.
     */
    public Container playfield;

    private static int cellSize24;

    private static int cellSizeA;

    private static int cellSizeB;

    private static int cellSizeC;

    private static int rowHeightA;

    private static int rowHeightB;

    private static int panelHeight;

    private static int borderInset;

    private static int rowOffsetB;

    private static int rowGapA;

    private static int rowOffsetC;

    private static int columnUnit;

    private static int rowGapB;

    private static int columnWidthTotal;

    private static int rowOffsetD;

    private static int padUnit;

    private static int columnWidthFull;

    private static int rowOffsetE;

    private static int marginA;

    private static int marginB;

    /**
     * HUD layer holding the panel sprite and the labels; built by the first insertItem and dropped
     * by remove.
     */
    private SpriteGroup itemGroup;

    private int itemSpacing;

    private int labelX;

    private int labelY;

    private int topRow;

    /**
     * Right edge for the next HUD label; labels are added from right to left.
     */
    private int nextItemX;

    /**
     * HUD labels by name, searched by setHudValue.
     */
    private Hashtable items;

    /**
     * Three-entry color arrays set in the static block; headerColor and the two border colors go
     * to Graphics.setColor as red, green and blue.
     */
    public static int[] headerColor;

    public static int[] selectionColor;

    public static int[] borderColorOuter;

    public static int[] borderColorInner;

    public static int[] frameColorA;

    public static int[] frameColorB;

    /**
     * Message rectangle as x, y, width, height, widened and narrowed by the grow and shrink
     * phases; growth stops once width passes targetBounds[2] plus 2.
     */
    private int[] bounds;

    private int[] targetBounds;

    /**
     * Sprite holding the screen in state 23010800: the message group from showMessage or the bare
     * sprite from scheduleEvent; null when nothing is held.
     */
    private Sprite focusedItem;

    /**
     * Frames counted in the hold phase; the hold ends when this equals animTotalFrames, which
     * showMessage sets from its lifetime argument.
     */
    private int animFrame;

    private int animTotalFrames;

    private int state2;

    /**
     * HUD background loaded from hud.png; null when hudSize is not positive or loading fails, and
     * paintBackground then draws stripes and borders instead.
     */
    private Animation hudImage;

    public void initConstants()
    {
        tileSize = GameMenuCanvas.gridSize;
        hudSize = GameMenuCanvas.hudSize;
        System.out.println("Init ArcadeGame Constants With Grid Size:" + tileSize + " and HUD Size: " + hudSize);
        playAreaLeft = (GameCanvas.width - GameMenuCanvas.gameWidth) / 2;
        labelMarginA = 14;
        labelMarginB = 18;
        menuMarginA = 9;
        menuMarginB = 9;
        strokeWidth = 2;
        blinkStep = 6;
        menuPadding = new int[]
        { menuMarginA, labelMarginA, menuMarginB, labelMarginB };
    }

    /**
     * Lays out the screen on the display and sets up sound, the centered backdrop, the HUD image
     * and the text container. loadSounds and getGameView are subclass overrides called from here,
     * so they run before the subclass constructor body and its field initializers and must not
     * rely on fields set there.
     */
    public ArcadeScreen(final GameMenuCanvas app)
    {
        super(GameMenuCanvas.gameWidth, GameMenuCanvas.gameHeight);
        // itemSpacing uses tileSize as it stands before initConstants below reloads it.
        this.itemSpacing = tileSize / 2;
        this.labelX = this.itemSpacing;
        this.labelY = this.itemSpacing;
        this.items = new Hashtable();
        this.bounds = new int[4];
        this.targetBounds = new int[4];
        this.state2 = 0;
        this.initConstants();
        this.app = app;
        this.loadSounds();
        // A negative volume leaves the player volume as it is.
        if (GameMenuCanvas.volume >= 0)
        {
            GameCanvas.soundPlayer.setVolume(GameMenuCanvas.volume);
        }
        // The default top edge leaves room for the HUD strip above the play area.
        this.alignTop(hudSize);
        ArcadeScreen.centered = false;
        // With vertical slack a third of it goes above: display 320, game 260 and HUD 24 give
        // slack 36 and a top of 12 + 24 = 36.
        if (GameMenuCanvas.gameHeight + hudSize < GameCanvas.height)
        {
            this.alignTop((GameCanvas.height - (GameMenuCanvas.gameHeight + hudSize)) / 3 + hudSize);
            ArcadeScreen.centered = true;
        }
        // Horizontal slack is split evenly, the same as playAreaLeft.
        if (GameMenuCanvas.gameWidth < GameCanvas.width)
        {
            this.alignLeft((GameCanvas.width - GameMenuCanvas.gameWidth) / 2);
            ArcadeScreen.centered = true;
        }
        // When the play area is offset, the game view is also drawn through its own layer at
        // priority 0.
        if (ArcadeScreen.centered)
        {
            final Sprite sprite2 = new Sprite(new Animation(this.getGameView()));
            ArcadeScreen.centerGroup = new SpriteGroup();
            ArcadeScreen.centerGroup.priority = 0;
            ArcadeScreen.centerGroup.redrawMode = SpriteGroup.normalRedrawMode;
            ArcadeScreen.centerGroup.addSprite(sprite2);
            ((GameCanvas) this.app).addLayer(ArcadeScreen.centerGroup);
        }
        // A missing or unreadable hud.png is ignored; hudImage stays null.
        try
        {
            if (hudSize > 0)
            {
                this.hudImage = new Animation(GameCanvas.createImage("hud.png"));
            }
        }
        catch (final Exception ex)
        {
        }
        final Font2 font;
        this.playfield = new Container((font = app.getFont()).fontHeight, 3, 26, GameMenuCanvas.gameWidth - ArcadeScreen.tileSize);
    }

    /**
     * Sets the HUD layer back to normal redraw and reapplies its background; does nothing before
     * the first HUD item exists.
     */
    public final void resumeScreen()
    {
        if (this.itemGroup != null)
        {
            this.itemGroup.redrawMode = SpriteGroup.normalRedrawMode;
            this.itemGroup.setBackground(ArcadeScreen.selectionColor);
        }
    }

    public final void refreshCenterGroup()
    {
        if (ArcadeScreen.centerGroup != null)
        {
            ArcadeScreen.centerGroup.redrawMode = SpriteGroup.normalRedrawMode;
        }
    }

    /**
     * Reuses resumeScreen, so the HUD redraws normally and gets its background back.
     */
    public void onPause()
    {
        this.resumeScreen();
    }

    public void refresh()
    {
        this.refreshCenterGroup();
    }

    /**
     * Reads a save through loadFromStream; any exception, including one from opening the stream,
     * returns false and shows nothing. On success the subclass already holds the saved data, a
     * warning with two answers is shown, '#' to start new and '*' to use the save, and state
     * 23010806 lets onKeyPressed resolve the choice.
     */
    public final boolean offerSavedGame()
    {
        try
        {
            this.loadFromStream(this.app.openSaveStream());
        }
        catch (final Exception ex)
        {
            return false;
        }
        this.state = 23010806;
        this.dialog = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
        this.app.createTextBox(this.dialog, this.app.lookupPrefixed("G_ERASE_WARNING", "Starting a new game will erase the currently saved game."), (short) 0, 0);
        // The start-new box sits bottom right and the use-saved box bottom left; the key prefix is
        // added only when GameMenuCanvas.showKeyHints is set.
        Sprite sprite2;
        (sprite2 = this.app.createTextBox(this.dialog, GameMenuCanvas.showKeyHints ? ("#" + this.app.lookupPrefixed("G_START_NEW", "start new")) : this.app.lookupPrefixed("G_START_NEW", "start new"), (short) 10242, 0)).alignBottom(GameCanvas.height - 1);
        sprite2.alignRight(GameCanvas.width - 1);
        sprite2.listener = this;
        Sprite sprite3;
        (sprite3 = this.app.createTextBox(this.dialog, GameMenuCanvas.showKeyHints ? ("*" + this.app.lookupPrefixed("G_USE_SAVED", "use saved")) : this.app.lookupPrefixed("G_USE_SAVED", "use saved"), (short) 10243, 0)).alignBottom(GameCanvas.height - 1);
        sprite3.alignLeft(0);
        sprite3.listener = this;
        ((GameCanvas) this.app).addLayer(this.dialog);
        return true;
    }

    /**
     * Opens the quit confirmation: keeps the current state so a no answer can restore it, then
     * switches to 23010805, which stops updateFrame and keyPressed and makes canPause refuse until
     * '*' or '#' is pressed.
     */
    public final void goBack()
    {
        this.savedState = this.state;
        this.state = 23010805;
        this.dialog = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
        this.app.createTextBox(this.dialog, this.app.lookupPrefixed("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."), (short) 0, 0);
        Sprite sprite2;
        (sprite2 = this.app.createTextBox(this.dialog, GameMenuCanvas.showKeyHints ? ("# " + this.app.lookupPrefixed("G_YES", "yes")) : this.app.lookupPrefixed("G_YES", "yes"), (short) 10240, 0)).alignBottom(GameCanvas.height - 1);
        sprite2.alignRight(GameCanvas.width - 1);
        sprite2.listener = this;
        Sprite sprite3;
        (sprite3 = this.app.createTextBox(this.dialog, GameMenuCanvas.showKeyHints ? ("* " + this.app.lookupPrefixed("G_NO", "no")) : this.app.lookupPrefixed("G_NO", "no"), (short) 10241, 0)).alignBottom(GameCanvas.height - 1);
        sprite3.alignLeft(0);
        sprite3.listener = this;
        ((GameCanvas) this.app).addLayer(this.dialog);
    }

    /**
     * Takes the dialog off the screen and out of the app's layers and clears the field; with no
     * dialog open it throws NullPointerException.
     */
    public void closeDialog()
    {
        this.dialog.remove();
        this.app.getLayers().removeSprite(this.dialog);
        this.dialog = null;
    }

    public abstract void onHide();

    public abstract void onShow();

    public abstract void restartGame();

    /**
     * Called by offerSavedGame with the save stream; throwing here means no saved game is offered.
     */
    public abstract void loadFromStream(final DataInputStream p0) throws IOException;

    /**
     * Called when the player picks the saved game; if it throws, restartGame runs instead.
     */
    public abstract void onUpdate() throws IOException;

    /**
     * Per-frame game step; canUpdate returns its result in normal play and skips it while the
     * screen is held.
     */
    public abstract boolean updateFrame();

    /**
     * Gets raw key codes only in normal play; dialog and message states consume keys in
     * onKeyPressed.
     */
    public abstract void keyPressed(final int p0);

    public abstract void keyReleased(final int p0);

    public abstract void loadSounds();

    public abstract int getScore();

    public abstract void startTheme();

    public abstract boolean isDone();

    public abstract Drawable getGameView();

    private static int unusedCounter;

    /**
     * Adds a label to the HUD under the given name, building the HUD layer on first use: it spans
     * the game width and hudSize, its bottom sits on this widget's top edge, and its left on
     * playAreaLeft. Labels fill right to left: with tileSize 24 and game width 240 the spacing is
     * 12 and the first right edge is 228; a 40-pixel label moves the next edge to 228 - 52 = 176.
     */
    private void insertItem(final String name, final NumericLabel numericLabel, final int n)
    {
        if (this.itemGroup == null)
        {
            final Sprite panelSprite = new Sprite(new Animation(new BoundedPanel(this)));
            if (this.itemGroup == null)
            {
                this.itemGroup = new SpriteGroup(0, 0, GameMenuCanvas.gameWidth, ArcadeScreen.hudSize);
                // A new table replaces the constructor's; reusing a name replaces the table entry,
                // but the earlier label stays in the layer.
                this.items = new Hashtable();
                this.nextItemX = GameMenuCanvas.gameWidth - this.labelX;
                this.topRow = this.labelY;
                this.itemGroup.priority = 0;
                ((GameCanvas) this.app).addLayer(this.itemGroup);
                this.itemGroup.setBackground(ArcadeScreen.selectionColor);
                this.itemGroup.addSprite(panelSprite);
                this.itemGroup.redrawMode = SpriteGroup.normalRedrawMode;
                this.itemGroup.alignBottom(this.getBounds()[1]);
                this.itemGroup.alignLeft(ArcadeScreen.playAreaLeft);
            }
        }
        System.out.println("Name is " + name + " Item is " + numericLabel);
        this.items.put(name, numericLabel);
        numericLabel.alignRight(this.nextItemX);
        this.nextItemX -= numericLabel.getBounds()[2] + this.itemSpacing;
        // Labels are centered on the strip's mid-height; one taller than the strip is moved down
        // so its top is at 0.
        numericLabel.position[1] = ArcadeScreen.hudSize / 2;
        if (numericLabel.getBounds()[1] < 0)
        {
            numericLabel.alignTop(0);
        }
        this.itemGroup.addSprite(numericLabel);
    }

    /**
     * Adds a text-and-number HUD item; the name is also the key for setHudValue.
     */
    public final void addHudItem(final String s, final int n)
    {
        this.insertItem(s, new NumericLabel(s, n), 1);
    }

    /**
     * Adds an icon-and-number HUD item under the given key.
     */
    public final void addHudIcon(final String s, final Animation animation, final int n)
    {
        this.insertItem(s, new NumericLabel(animation, null, n, 0), 1);
    }

    /**
     * The key must have been added first: Hashtable.get returns null for an unknown key and
     * setValue then throws NullPointerException. Normal redraw is restored so the new value
     * appears.
     */
    public final void setHudValue(final String s, final int n)
    {
        NumericLabel numericLabel;
        (numericLabel = (NumericLabel) this.items.get(s)).setValue(n);
        this.itemGroup.redrawMode = SpriteGroup.normalRedrawMode;
    }

    /**
     * Draws the HUD strip background at (n, n2). Without hud.png it draws a headerColor line on
     * each odd row and a two-line frame; drawRect with width w - 1 covers w pixels, so the outer
     * frame matches the game width and the inner one sits one pixel inside. With the image it
     * draws it at the strip's horizontal middle and half height. Returns true in both cases.
     */
    public final boolean paintBackground(final Graphics graphics, final int n, final int n2)
    {
        if (this.hudImage == null)
        {
            graphics.setColor(ArcadeScreen.headerColor[0], ArcadeScreen.headerColor[1], ArcadeScreen.headerColor[2]);
            for (int i = 1; i < ArcadeScreen.hudSize; i += 2)
            {
                graphics.drawLine(ArcadeScreen.playAreaLeft, n2 + i, GameMenuCanvas.gameWidth, n2 + i);
            }
            graphics.setColor(ArcadeScreen.borderColorOuter[0], ArcadeScreen.borderColorOuter[1], ArcadeScreen.borderColorOuter[2]);
            graphics.drawRect(n, n2, GameMenuCanvas.gameWidth - 1, ArcadeScreen.hudSize - 1);
            graphics.setColor(ArcadeScreen.borderColorInner[0], ArcadeScreen.borderColorInner[1], ArcadeScreen.borderColorInner[2]);
            graphics.drawRect(n + 1, n2 + 1, GameMenuCanvas.gameWidth - 3, ArcadeScreen.hudSize - 3);
        }
        else
        {
            this.hudImage.draw(graphics, this.position[0] + GameMenuCanvas.gameWidth / 2, ArcadeScreen.hudSize / 2 + n2);
        }
        return true;
    }

    /**
     * Refuses to pause while either confirmation dialog is up; System.currentTimeMillis() must
     * also be at least 2500.
     */
    public final boolean canPause()
    {
        return this.state != 23010805 && this.state != 23010806 && System.currentTimeMillis() >= 2500L;
    }

    public final int getState()
    {
        return this.state;
    }

    /**
     * Default listener callbacks: moves, actions and motion events are accepted, deactivation and
     * timers are ignored.
     */
    public void onDeactivated(final Sprite sprite)
    {
    }

    public boolean canMove(final Sprite sprite)
    {
        return true;
    }

    public boolean canAct(final Sprite sprite)
    {
        return true;
    }

    public boolean onMotionEvent(final Sprite sprite, final int axis, final int event)
    {
        return true;
    }

    public void onTimer(final Sprite sprite, final int code)
    {
    }

    /**
     * Shows a framed message and holds the screen in state 23010800. The text is rendered to an
     * image, striped with headerColor on each even row, and the text sprite is drawn back on top
     * so the stripes sit behind it. A filled borderColorInner frame and a borderColorOuter outline
     * reach strokeWidth past the image: a 100×20 image gives a 104×24 fill and a 103×23 outline,
     * the one-pixel trim matching drawRect's extra pixel. Returns the image sprite, whose userData
     * is the whole group.
     */
    public final Sprite showMessage(final String s, final short timeout, final int n)
    {
        // One message is held at a time; the previous one is detached from this listener before
        // removal.
        if (this.focusedItem != null)
        {
            this.focusedItem.listener = null;
            this.focusedItem.remove();
        }
        final SpriteGroup spriteGroup = new SpriteGroup();
        final TextWidget textWidget;
        (textWidget = new TextWidget(this.app.getFont(), this.playfield, s, ArcadeScreen.menuPadding)).setBackground(ArcadeScreen.selectionColor);
        Image image;
        final Graphics graphics = (image = textWidget.renderImage()).getGraphics();
        graphics.setColor(ArcadeScreen.headerColor[0], ArcadeScreen.headerColor[1], ArcadeScreen.headerColor[2]);
        for (int i = 0; i < image.getHeight(); i += 2)
        {
            graphics.drawLine(0, i, GameMenuCanvas.gameWidth, i);
        }
        textWidget.setBackground(null);
        final Sprite sprite2;
        (sprite2 = new Sprite(new Animation(textWidget))).position[0] = image.getWidth() / 2;
        sprite2.alignTop(0);
        sprite2.updateAndDraw(0, 0, graphics);
        final Sprite sprite3;
        final int[] bounds = (sprite3 = new Sprite(new Animation(image))).getBounds();
        final EmptyFrame emptyFrame = new EmptyFrame(bounds[0] - ArcadeScreen.strokeWidth, bounds[1] - ArcadeScreen.strokeWidth, bounds[2] + (ArcadeScreen.strokeWidth << 1), bounds[3] + (ArcadeScreen.strokeWidth << 1));
        emptyFrame.filled = true;
        emptyFrame.setColor(ArcadeScreen.borderColorInner);
        spriteGroup.addSprite(new Sprite(new Animation(emptyFrame)), 0);
        final EmptyFrame emptyFrame2 = new EmptyFrame(bounds[0] - ArcadeScreen.strokeWidth, bounds[1] - ArcadeScreen.strokeWidth, bounds[2] + (ArcadeScreen.strokeWidth << 1) - 1, bounds[3] + (ArcadeScreen.strokeWidth << 1) - 1);
        emptyFrame2.filled = false;
        emptyFrame2.setColor(ArcadeScreen.borderColorOuter);
        spriteGroup.addSprite(new Sprite(new Animation(emptyFrame2)), 0);
        spriteGroup.addSprite(sprite3, 255);
        this.state = 23010800;
        this.animState = 23010807;
        // A positive n becomes the group's lifetime and is also the hold-phase frame count;
        // timeout goes into timer slot 2.
        if (n > 0)
        {
            spriteGroup.setLifetime((short) n);
        }
        // Centered horizontally, a third of the way down the game area.
        spriteGroup.position[0] = GameMenuCanvas.gameWidth / 2;
        spriteGroup.position[1] = GameMenuCanvas.gameHeight / 3;
        spriteGroup.timers[2] = timeout;
        this.animFrame = 0;
        this.animTotalFrames = n;
        this.addSprite(spriteGroup);
        this.focusedItem = spriteGroup;
        this.focusedItem.listener = this;
        sprite3.userData = spriteGroup;
        return sprite3;
    }

    /**
     * In normal play returns updateFrame's result; in state 23010800 it steps the message
     * animation instead and returns true. animStates with no case here, such as 23010807 from
     * showMessage and 23010800 from scheduleEvent, change nothing, so those holds wait for
     * onKeyPressed or another dismissFocus call.
     */
    public final boolean canUpdate()
    {
        switch (this.state)
        {
            default:
            {
                return this.updateFrame();
            }
            case 23010800:
            {
                switch (this.animState)
                {
                    case 23010801:
                    {
                        // Grow phase: each edge moves out by blinkStep, so width gains 12 per
                        // frame; with a target width of 40 it stops after four frames at 48, the
                        // first value above 42.
                        this.bounds[0] -= ArcadeScreen.blinkStep;
                        this.bounds[1] -= ArcadeScreen.blinkStep;
                        this.bounds[2] += ArcadeScreen.blinkStep << 1;
                        this.bounds[3] += ArcadeScreen.blinkStep << 1;
                        if (this.bounds[2] > this.targetBounds[2] + 2)
                        {
                            this.animState = 23010802;
                            break;
                        }
                        break;
                    }
                    case 23010802:
                    {
                        // The increment comes before the compare, so a total of 0 or less never
                        // matches and the hold ends through a key press.
                        ++this.animFrame;
                        if (this.animFrame == this.animTotalFrames)
                        {
                            this.animState = 23010803;
                            break;
                        }
                        break;
                    }
                    case 23010803:
                    {
                        // Shrink phase mirrors the grow; once width reaches 0 or below the message
                        // is dismissed.
                        this.bounds[0] += ArcadeScreen.blinkStep;
                        this.bounds[1] += ArcadeScreen.blinkStep;
                        this.bounds[2] -= ArcadeScreen.blinkStep << 1;
                        this.bounds[3] -= ArcadeScreen.blinkStep << 1;
                        if (this.bounds[2] <= 0)
                        {
                            this.dismissFocus();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return true;
    }

    public final void onKeyReleased(final int n)
    {
        this.keyReleased(n);
    }

    /**
     * Routes a key by state. A held message is dismissed at once in its static phases, jumps to
     * shrinking during grow or hold, and ignores keys while shrinking. In both dialogs '*' (42) or
     * game action 15 and '#' (35) or game action 17 pick the answer, and other keys are swallowed.
     * Every other state passes the raw key code to keyPressed.
     */
    public final void onKeyPressed(final int n)
    {
        final int gameAction = ((GameCanvas) this.app).getGameAction(n);
        switch (this.state)
        {
            case 23010800:
            {
                switch (this.animState)
                {
                    case 23010800:
                    case 23010807:
                    {
                        this.dismissFocus();
                        break;
                    }
                    case 23010801:
                    case 23010802:
                    {
                        this.animState = 23010803;
                        return;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 23010805:
            {
                // No to quitting: closes the dialog, restores the state from before goBack and
                // suspends the app.
                if (n == 42 || gameAction == 42 || gameAction == 15)
                {
                    this.closeDialog();
                    this.state = this.savedState;
                    this.app.setSuspended(true);
                    return;
                }
                // Yes to quitting: state -1 falls to the default branches, the menu is shown and
                // startTime is reset.
                if (n == 35 || gameAction == 35 || gameAction == 17)
                {
                    this.state = -1;
                    this.closeDialog();
                    this.app.showMenu();
                    ArcadeScreen.startTime = 0L;
                    return;
                }
                break;
            }
            case 23010806:
            {
                // Use saved: onUpdate continues from the data loadFromStream read; if it throws,
                // the trace is printed and a fresh game starts.
                if (n == 42 || gameAction == 42 || gameAction == 15)
                {
                    this.state = 0;
                    this.dialog.remove();
                    this.refreshCenterGroup();
                    try
                    {
                        this.onUpdate();
                    }
                    catch (final Exception ex)
                    {
                        ex.printStackTrace();
                        this.restartGame();
                    }
                    return;
                }
                // Start new: the loaded save is ignored and restartGame builds a fresh game.
                if (n == 35 || gameAction == 35 || gameAction == 17)
                {
                    this.state = 0;
                    this.refreshCenterGroup();
                    this.dialog.remove();
                    this.restartGame();
                    return;
                }
                break;
            }
            default:
            {
                this.keyPressed(n);
                break;
            }
        }
    }

    /**
     * Ends the hold: 23010804 is neither the held nor a dialog value, so canUpdate and
     * onKeyPressed go back to the subclass hooks. The field is cleared before removal, so a later
     * showMessage finds nothing to detach.
     */
    public final void dismissFocus()
    {
        this.state = 23010804;
        this.animState = 23010804;
        final Sprite focusedItem = this.focusedItem;
        this.focusedItem = null;
        if (focusedItem != null)
        {
            focusedItem.remove();
        }
    }

    /**
     * Holds the screen like a message but with a bare sprite: n goes into timer slot 2 and a
     * positive n2 becomes its lifetime. animState 23010800 has no step in canUpdate, so
     * updateFrame stays stopped until a key press reaches dismissFocus.
     */
    public final void scheduleEvent(final int n, final int n2)
    {
        this.focusedItem = new Sprite();
        final Sprite focusedItem = this.focusedItem;
        final short userData = (short) n;
        focusedItem.timers[2] = userData;
        if (n2 > 0)
        {
            this.focusedItem.setLifetime((short) n2);
        }
        this.focusedItem.listener = this;
        this.state = 23010800;
        this.animState = 23010800;
        this.addSprite(this.focusedItem);
    }

    /**
     * Pausing sets the shared centerGroup and the HUD layer to redraw mode 804001; resuming puts
     * both back to normal. Layers not yet built are skipped.
     */
    public void setPaused(final boolean b)
    {
        if (b)
        {
            if (ArcadeScreen.centerGroup != null)
            {
                ArcadeScreen.centerGroup.redrawMode = 804001;
            }
            if (this.itemGroup != null)
            {
                this.itemGroup.redrawMode = 804001;
            }
        }
        else
        {
            if (ArcadeScreen.centerGroup != null)
            {
                ArcadeScreen.centerGroup.redrawMode = SpriteGroup.normalRedrawMode;
            }
            if (this.itemGroup != null)
            {
                this.itemGroup.redrawMode = SpriteGroup.normalRedrawMode;
            }
        }
    }

    /**
     * Places a text label vertically centered on (n, n2) at priority 250, passes it through
     * addShadow and adds it to this screen.
     */
    public final Sprite createLabel(final String s, final int n, final int n2, final int n3)
    {
        final Sprite sprite;
        (sprite = new Sprite(n, n2, new Animation(new MessageLabel(this.app.getFont(), this.playfield, s, null)))).priority = 250;
        final Font2 font;
        sprite.alignTop(n2 - (font = this.app.getFont()).fontHeight / 2);
        this.addShadow(sprite);
        this.addSprite(sprite);
        return sprite;
    }

    /**
     * Attaches a Scroller as the sprite's vertical anchor and limits it to the display width, from
     * one tile above the top down to 32767. The y is saved first and written back last, so the
     * sprite keeps its place whatever these calls do to it.
     */
    public void addShadow(final Sprite sprite)
    {
        final int n = sprite.position[1];
        final Scroller scroller = new Scroller(sprite, 16);
        scroller.setProperty(3, 0 - ArcadeScreen.tileSize / 4);
        scroller.setProperty(10220222, 0);
        scroller.setProperty(4, 10);
        sprite.setAnchorY(scroller);
        sprite.setLimits(0, 0 - ArcadeScreen.tileSize, GameCanvas.width, 32767);
        sprite.clampVertical((byte) 19);
        sprite.position[1] = n;
    }

    /**
     * Besides removing itself, takes down the shared centerGroup and the HUD layer; only the HUD
     * field is cleared, so a later insertItem builds a fresh layer.
     */
    public final void remove()
    {
        super.remove();
        if (ArcadeScreen.centerGroup != null)
        {
            ArcadeScreen.centerGroup.remove();
        }
        if (this.itemGroup != null)
        {
            this.itemGroup.remove();
            this.itemGroup = null;
        }
    }

    /**
     * Derives layout sizes from the grid size at class load. Each listed size uses cells of 4/3
     * the grid and a border inset of 2/3; any other falls back to cells of 24 and an inset of 12.
     * For grid 24: cells 32, rowHeightA 64, rowOffsetB 88, rowOffsetC 100, panelHeight 112,
     * columnWidthTotal 12 × 9 = 108 and columnWidthFull 108 + 48 = 156. tileSize already holds the
     * grid size because its initializer comes earlier in textual order.
     */
    static
    {
        ArcadeScreen.unusedCounter = 0;
        switch (GameMenuCanvas.gridSize)
        {
            case 12:
            {
                cellSize24 = (ArcadeScreen.cellSizeA = (ArcadeScreen.cellSizeB = 16));
                ArcadeScreen.cellSizeC = ArcadeScreen.cellSizeA;
                ArcadeScreen.rowHeightA = ArcadeScreen.cellSizeB + ArcadeScreen.cellSizeC;
                ArcadeScreen.rowHeightB = ArcadeScreen.tileSize;
                ArcadeScreen.rowOffsetB = ArcadeScreen.rowHeightA + ArcadeScreen.rowHeightB;
                ArcadeScreen.rowGapA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowOffsetC = ArcadeScreen.rowOffsetB + ArcadeScreen.rowGapA;
                ArcadeScreen.columnUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowGapB = ArcadeScreen.tileSize / 2;
                ArcadeScreen.panelHeight = ArcadeScreen.rowOffsetC + ArcadeScreen.rowGapB;
                ArcadeScreen.borderInset = 8;
                ArcadeScreen.columnWidthTotal = ArcadeScreen.columnUnit * 9;
                ArcadeScreen.rowOffsetD = ArcadeScreen.rowOffsetB;
                ArcadeScreen.padUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.columnWidthFull = ArcadeScreen.columnWidthTotal + (ArcadeScreen.padUnit << 2);
                ArcadeScreen.rowOffsetE = ArcadeScreen.rowOffsetD;
                ArcadeScreen.marginA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.marginB = ArcadeScreen.tileSize / 2;
                break;
            }
            case 24:
            {
                cellSize24 = (ArcadeScreen.cellSizeA = (ArcadeScreen.cellSizeB = 32));
                ArcadeScreen.cellSizeC = ArcadeScreen.cellSizeA;
                ArcadeScreen.rowHeightA = ArcadeScreen.cellSizeB + ArcadeScreen.cellSizeC;
                ArcadeScreen.rowHeightB = ArcadeScreen.tileSize;
                ArcadeScreen.rowOffsetB = ArcadeScreen.rowHeightA + ArcadeScreen.rowHeightB;
                ArcadeScreen.rowGapA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowOffsetC = ArcadeScreen.rowOffsetB + ArcadeScreen.rowGapA;
                ArcadeScreen.columnUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowGapB = ArcadeScreen.tileSize / 2;
                ArcadeScreen.panelHeight = ArcadeScreen.rowOffsetC + ArcadeScreen.rowGapB;
                ArcadeScreen.borderInset = 16;
                ArcadeScreen.columnWidthTotal = ArcadeScreen.columnUnit * 9;
                ArcadeScreen.rowOffsetD = ArcadeScreen.rowOffsetB;
                ArcadeScreen.padUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.columnWidthFull = ArcadeScreen.columnWidthTotal + (ArcadeScreen.padUnit << 2);
                ArcadeScreen.rowOffsetE = ArcadeScreen.rowOffsetD;
                ArcadeScreen.marginA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.marginB = ArcadeScreen.tileSize / 2;
                break;
            }
            case 36:
            {
                cellSize24 = (ArcadeScreen.cellSizeA = (ArcadeScreen.cellSizeB = 48));
                ArcadeScreen.cellSizeC = ArcadeScreen.cellSizeA;
                ArcadeScreen.rowHeightA = ArcadeScreen.cellSizeB + ArcadeScreen.cellSizeC;
                ArcadeScreen.rowHeightB = ArcadeScreen.tileSize;
                ArcadeScreen.rowOffsetB = ArcadeScreen.rowHeightA + ArcadeScreen.rowHeightB;
                ArcadeScreen.rowGapA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowOffsetC = ArcadeScreen.rowOffsetB + ArcadeScreen.rowGapA;
                ArcadeScreen.columnUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowGapB = ArcadeScreen.tileSize / 2;
                ArcadeScreen.panelHeight = ArcadeScreen.rowOffsetC + ArcadeScreen.rowGapB;
                ArcadeScreen.borderInset = 24;
                ArcadeScreen.columnWidthTotal = ArcadeScreen.columnUnit * 9;
                ArcadeScreen.rowOffsetD = ArcadeScreen.rowOffsetB;
                ArcadeScreen.padUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.columnWidthFull = ArcadeScreen.columnWidthTotal + (ArcadeScreen.padUnit << 2);
                ArcadeScreen.rowOffsetE = ArcadeScreen.rowOffsetD;
                ArcadeScreen.marginA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.marginB = ArcadeScreen.tileSize / 2;
                break;
            }
            case 48:
            {
                cellSize24 = (ArcadeScreen.cellSizeA = (ArcadeScreen.cellSizeB = 64));
                ArcadeScreen.cellSizeC = ArcadeScreen.cellSizeA;
                ArcadeScreen.rowHeightA = ArcadeScreen.cellSizeB + ArcadeScreen.cellSizeC;
                ArcadeScreen.rowHeightB = ArcadeScreen.tileSize;
                ArcadeScreen.rowOffsetB = ArcadeScreen.rowHeightA + ArcadeScreen.rowHeightB;
                ArcadeScreen.rowGapA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowOffsetC = ArcadeScreen.rowOffsetB + ArcadeScreen.rowGapA;
                ArcadeScreen.columnUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowGapB = ArcadeScreen.tileSize / 2;
                ArcadeScreen.panelHeight = ArcadeScreen.rowOffsetC + ArcadeScreen.rowGapB;
                ArcadeScreen.borderInset = 32;
                ArcadeScreen.columnWidthTotal = ArcadeScreen.columnUnit * 9;
                ArcadeScreen.rowOffsetD = ArcadeScreen.rowOffsetB;
                ArcadeScreen.padUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.columnWidthFull = ArcadeScreen.columnWidthTotal + (ArcadeScreen.padUnit << 2);
                ArcadeScreen.rowOffsetE = ArcadeScreen.rowOffsetD;
                ArcadeScreen.marginA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.marginB = ArcadeScreen.tileSize / 2;
                break;
            }
            case 72:
            {
                cellSize24 = (ArcadeScreen.cellSizeA = (ArcadeScreen.cellSizeB = 96));
                ArcadeScreen.cellSizeC = ArcadeScreen.cellSizeA;
                ArcadeScreen.rowHeightA = ArcadeScreen.cellSizeB + ArcadeScreen.cellSizeC;
                ArcadeScreen.rowHeightB = ArcadeScreen.tileSize;
                ArcadeScreen.rowOffsetB = ArcadeScreen.rowHeightA + ArcadeScreen.rowHeightB;
                ArcadeScreen.rowGapA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowOffsetC = ArcadeScreen.rowOffsetB + ArcadeScreen.rowGapA;
                ArcadeScreen.columnUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowGapB = ArcadeScreen.tileSize / 2;
                ArcadeScreen.panelHeight = ArcadeScreen.rowOffsetC + ArcadeScreen.rowGapB;
                ArcadeScreen.borderInset = 48;
                ArcadeScreen.columnWidthTotal = ArcadeScreen.columnUnit * 9;
                ArcadeScreen.rowOffsetD = ArcadeScreen.rowOffsetB;
                ArcadeScreen.padUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.columnWidthFull = ArcadeScreen.columnWidthTotal + (ArcadeScreen.padUnit << 2);
                ArcadeScreen.rowOffsetE = ArcadeScreen.rowOffsetD;
                ArcadeScreen.marginA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.marginB = ArcadeScreen.tileSize / 2;
                break;
            }
            default:
            {
                cellSize24 = (ArcadeScreen.cellSizeA = (ArcadeScreen.cellSizeB = 24));
                ArcadeScreen.cellSizeC = ArcadeScreen.cellSizeA;
                ArcadeScreen.rowHeightA = ArcadeScreen.cellSizeB + ArcadeScreen.cellSizeC;
                ArcadeScreen.rowHeightB = ArcadeScreen.tileSize;
                ArcadeScreen.rowOffsetB = ArcadeScreen.rowHeightA + ArcadeScreen.rowHeightB;
                ArcadeScreen.rowGapA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowOffsetC = ArcadeScreen.rowOffsetB + ArcadeScreen.rowGapA;
                ArcadeScreen.columnUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.rowGapB = ArcadeScreen.tileSize / 2;
                ArcadeScreen.panelHeight = ArcadeScreen.rowOffsetC + ArcadeScreen.rowGapB;
                ArcadeScreen.borderInset = 12;
                ArcadeScreen.columnWidthTotal = ArcadeScreen.columnUnit * 9;
                ArcadeScreen.rowOffsetD = ArcadeScreen.rowOffsetB;
                ArcadeScreen.padUnit = ArcadeScreen.tileSize / 2;
                ArcadeScreen.columnWidthFull = ArcadeScreen.columnWidthTotal + (ArcadeScreen.padUnit << 2);
                ArcadeScreen.rowOffsetE = ArcadeScreen.rowOffsetD;
                ArcadeScreen.marginA = ArcadeScreen.tileSize / 2;
                ArcadeScreen.marginB = ArcadeScreen.tileSize / 2;
                break;
            }
        }
        ArcadeScreen.startTime = 0L;
        ArcadeScreen.headerColor = new int[]
        { 8, 39, 3 };
        ArcadeScreen.selectionColor = new int[]
        { 1, 13, 1 };
        ArcadeScreen.borderColorOuter = new int[]
        { 1, 13, 1 };
        ArcadeScreen.borderColorInner = new int[]
        { 1, 13, 1 };
        ArcadeScreen.frameColorA = new int[]
        { 105, 255, 92 };
        ArcadeScreen.frameColorB = new int[]
        { 200, 255, 92 };
    }
}
