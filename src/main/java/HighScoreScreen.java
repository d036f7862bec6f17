/*
 * Keeps a per-category high-score table, lets the player type a name for a new score, and draws
 * the table as scrolling rows. The constructor loads the table and last player name from the
 * "highscore_agent" record, falling back to generated defaults if reading throws. startEntry
 * builds the name-entry layer and sets state 2. The confirm key in onKeyPressed then inserts the
 * score, rewrites the whole record and hands control back. buildListScreen sets state 1 and
 * renders one image per row, blinking the row just inserted.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen
    extends Sprite implements ActionSink {


    /**
     * Screen mode: 2 while the name-entry layer is up, 1 after buildListScreen; onKeyPressed
     * reacts only in mode 2.
     */
    private int state;
    private Font2 font;
    private int scoreCount;
    private int categoryCount;

    /**
     * Indexed [category][rank], with rank 0 the highest score; names runs in parallel with the
     * same indices.
     */
    private int[][] scores;
    private String[][] names;
    /**
     * Nine 'M' characters, used only to measure a name's width, matching the nine-character limit
     * of the name field.
     */
    private String nameMask;

    private GameMenuCanvas menuCanvas;

    /**
     * Rank of the most recent insertion, or -1; buildListScreen blinks that row once and then
     * clears it.
     */
    private int insertIndex;
    private int category;
    private int score;
    private Sprite doneItem;

    private TextEntry nameField;

    private Container labelRect;
    private Container fieldRect;

    /**
     * Static, so the last confirmed name survives across instances and prefills the next entry; it
     * is also the first value in the saved record.
     */
    private static String playerName = "";

    public static String defaultName = "player";

    private boolean dirty;
    private boolean initialized;
    private int keyHoldCount;

    private static int columnGap = GameMenuCanvas.gridSize / 4;

    public HighScoreScreen(GameMenuCanvas canvas, int categories, int scoreCount) {
        dirty = false;
        initialized = false;
        labelRect = new Container(-1, 1, 32, GameCanvas.width);
        fieldRect = new Container(-1, 1, 33, GameCanvas.width);
        keyHoldCount = 0;

        // The table is fixed at 4 categories of 10 entries; loadScores and the save in
        // onKeyPressed read and write exactly this many pairs.
        this.scoreCount = 10;
        this.categoryCount = 4;
        this.menuCanvas = canvas;
        this.insertIndex = -1;
        this.font = this.menuCanvas.getFont();
        this.scores = new int[this.categoryCount][this.scoreCount];
        this.names = new String[this.categoryCount][this.scoreCount];
        ((Sprite) this).timers[2] = 12071;

        for(int cat = 0; cat < this.categoryCount; ++cat) {
            for(int i = 0; i < this.scoreCount; ++i) {
                this.names[cat][i] = defaultName;
            }
        }

        StringBuffer mask = new StringBuffer();

        for(int i = 0; i < 9; ++i) {
            mask.append("M");
        }

        this.nameMask = mask.toString();

        try {
            // If the record is missing or short, initScores overwrites every slot, including any
            // partly loaded ones.
            this.loadScores();
        } catch (Exception e) {
            e.printStackTrace();
            this.initScores();
        }

    }

    /**
     * Fills each category from the last rank upward, so rank 0 ends highest. With lowest 1000 and
     * step 500, rank 9 gets 1000, rank 8 gets 1500, up to 5500 at rank 0.
     */
    private final void initScores() {
        for(int cat = 0; cat < this.categoryCount; ++cat) {
            int value = this.menuCanvas.getLowestDefaultScore();

            for(int i = this.scoreCount - 1; i >= 0; --i) {
                this.scores[cat][i] = value;
                this.names[cat][i] = defaultName;
                value += this.menuCanvas.getDefaultScoreStep();
            }
        }

    }

    public final void onKeyPressed(int key) {
        switch(this.state) {
            case 2:
                // 35 and 42 are the MIDP pound and star key codes, matching the "#" and "*" hints
                // on the done and cancel buttons.
                if (key != 17 && key != 35) {
                    if (key == 15 || key == 42) {
                        this.menuCanvas.currentScreen.hide();
                        if (this.listener == null) {
                            this.menuCanvas.enterMode((byte) 103);
                            this.menuCanvas.showOptions();
                        } else {
                            // With a listener set, the caller gets code 12071201 for cancel
                            // instead of the default return to the options menu.
                            this.listener.onTimer(this, 12071201);
                        }
                        return;
                    }

                    this.nameField.onKeyPressed(key);
                    this.updateDoneButton();
                    return;
                }

                // Confirm does nothing while the name is empty, which matches the done button
                // being hidden then.
                if (this.nameField.getText().length() > 0) {
                    playerName = this.nameField.getText();
                    this.menuCanvas.currentScreen.hide();
                    int entryCategory = this.category;
                    int entryScore = this.score;
                    int catIndex = entryCategory;
                    HighScoreScreen self = this;
                    int value = entryScore;
                    self.insertIndex = -1;

                    int position;
                    // Finds the first rank whose score is less than or equal to the new one, so a
                    // tie is placed above the existing entry. In [900, 800, 700, …], a score of
                    // 800 goes to rank 1 and the old 800 moves to rank 2.
                    for(position = 0; position < self.scoreCount; ++position) {
                        if (self.scores[catIndex][position] <= value) {
                            self.insertIndex = position;
                            break;
                        }
                    }

                    if (self.insertIndex == -1) {
                        // A score below every entry leaves the table unchanged, but the name and
                        // table are still saved below.
                        position = -1;
                    } else {
                        // shift lower entries down to make room for the new one
                        for(position = self.scoreCount - 1; position > self.insertIndex; --position) {
                            // Copies from the bottom upward so no entry is overwritten before it
                            // moves; the old last entry falls off the table.
                            self.scores[catIndex][position] = self.scores[catIndex][position - 1];
                            self.names[catIndex][position] = self.names[catIndex][position - 1];
                        }

                        self.scores[catIndex][self.insertIndex] = value;
                        self.names[catIndex][self.insertIndex] = playerName;
                        position = self.insertIndex;
                    }

                    this.insertIndex = position;

                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        // Write order must match loadScores exactly: name first, then an int and a
                        // UTF string for each slot, category by category.
                        out.writeUTF(playerName);

                        for(int cat = 0; cat < this.categoryCount; ++cat) {
                            for(int i = 0; i < this.scoreCount; ++i) {
                                out.writeInt(this.scores[cat][i]);
                                out.writeUTF(this.names[cat][i]);
                            }
                        }

                        out.close();
                        GameMenuCanvas.writeRecord("highscore_agent", bytes.toByteArray());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (this.listener != null) {
                        this.listener.onTimer(this, 12071202);
                    } else {
                        // Without a listener, the canvas shows the table; buildListScreen can then
                        // highlight the new rank through insertIndex.
                        this.menuCanvas.showHighscoreTable();
                        this.menuCanvas.onHighscoreReady();
                    }
                }
            // Mode 2 falls through to this empty branch after handling, and other modes ignore
            // keys entirely.
            default:
        }
    }

    /**
     * Must run before any key reaches onKeyPressed in mode 2, because it creates nameField and
     * doneItem.
     */
    public final void startEntry(int category, int score) {
        this.category = category;
        this.score = score;
        this.state = 2;
        SpriteGroup fadeGroup = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
        fadeGroup.setBackground(GameMenuCanvas.getOutlineColor());
        MessageLabel labelFont = new MessageLabel(this.menuCanvas.getFont(), fieldRect, this.nameMask, null);
        int[] labelBounds = labelFont.getBounds();
        // Computed from the measured width of the name mask, doubled, plus the column gap, and
        // used as the field's container size.
        int labelHeight = (labelBounds[2] << 1) + columnGap;
        Container labelOffset = new Container(-1, 1, 34, labelHeight);
        Sprite enter_name = this.menuCanvas.createTextBox(fadeGroup, this.menuCanvas.lookupPrefixed("G_ENTER_NAME" , "enter your name"), (short)0, 0, new int[]{GameMenuCanvas.gridSize, GameMenuCanvas.gridSize, GameMenuCanvas.gridSize, GameMenuCanvas.gridSize * 3});
        if (this.menuCanvas.languageId == 12046) {
        	TextWidget.layoutMode = 0;
        	WrappedText.forceWrap = true;
        }
        
        // Limited to 9 characters and prefilled with the last confirmed name, so confirming again
        // without editing reuses it.
        this.nameField = new TextEntry(this, this.menuCanvas.getFont(), labelOffset, GameMenuCanvas.getOutlineColor(), 9, (Container)null);
        this.nameField.setText(playerName);
        this.nameField.setBackground(GameMenuCanvas.getOutlineColor());
        ((Sprite) this.nameField).position[0] = GameCanvas.width / 2;
        this.nameField.alignBottom(enter_name.getBottom() - GameMenuCanvas.gridSize);
        fadeGroup.addSprite(this.nameField);
        this.doneItem = this.menuCanvas.createTextBox(
        		fadeGroup, 
        		GameMenuCanvas.showKeyHints ? ("# " + this.menuCanvas.lookupPrefixed("G_DONE", "done")) : this.menuCanvas.lookupPrefixed("G_DONE", "done"), 
        				(short)6021, 0);
        this.doneItem.alignBottom(GameCanvas.height);
        this.doneItem.alignRight(GameCanvas.width);
        // Set here and then updated by updateDoneButton, which clears it again if the prefilled
        // name is empty.
        this.doneItem.listener = this;
        this.updateDoneButton();
        Sprite b = this.menuCanvas.createTextBox(fadeGroup,
        		GameMenuCanvas.showKeyHints ? ("* " + this.menuCanvas.lookupPrefixed("G_CANCEL", "cancel")) : this.menuCanvas.lookupPrefixed("G_CANCEL" , "cancel"),(short)6022,
        		0);
        b.alignBottom(GameCanvas.height);
        b.alignLeft(0);
        b.listener = this;
        // Tags the layer with 6023 so canMove recognizes it and applies the held-key repeat to the
        // name field.
        fadeGroup.timers[2] = 6023;
        fadeGroup.listener = this;
        this.menuCanvas.addLayer(fadeGroup);
        this.menuCanvas.currentScreen = fadeGroup;
    }

    /**
     * Called after each typed key so the done button appears only once the name has at least one
     * character.
     */
    private final void updateDoneButton() {
        String text = this.nameField.getText();
        if (text.length() == 0) {
            this.doneItem.hide();
            // Clearing the listener stops the hidden button from reporting to this screen.
            this.doneItem.listener = null;
        } else {
            this.doneItem.show();
            this.doneItem.listener = this;
        }

    }

    /**
     * Tells whether a score would enter the table. Unless displayCurrent is set, a score equal to
     * any existing entry is rejected. Otherwise it qualifies only if it is strictly greater than
     * some entry. With a lowest entry of 1000, a score of 1000 returns false, even though the
     * insertion rule in onKeyPressed would accept it as a tie.
     */
    public final boolean checkScore(int category, int score, boolean displayCurrent) {
        int i;
        if (!displayCurrent) {
            for(i = 0; i < this.scoreCount; ++i) {
                if (this.scores[category][i] == score) {
                    return false;
                }
            }
        }

        for(i = 0; i < this.scoreCount; ++i) {
            if (this.scores[category][i] < score) {
                return true;
            }
        }

        return false;
    }

    public final SpriteGroup buildListScreen(int listCategory) {
        this.state = 1;
        SpriteGroup screen = new SpriteGroup(0, 0, GameCanvas.width, GameCanvas.height);
        screen.setBackground(GameMenuCanvas.getOutlineColor());
        int scrollPos = 0;
        int y = GameCanvas.height;
        MessageLabel scoreLabel = null;
        MessageLabel nameLabel = null;
        scrollPos += GameMenuCanvas.gridSize;
        // Both labels are reused for every row and only have their text changed before painting
        // into that row's image.
        scoreLabel = new MessageLabel(this.font, this.labelRect, "0000000", null);
        nameLabel = new MessageLabel(this.font, this.fieldRect, this.nameMask, null);
        int[] bounds = nameLabel.getBounds();
        // Each row image is twice the mask width plus the gap, leaving room for the name on the
        // left half and the score on the right half.
        int rowWidth = (bounds[2] << 1) + columnGap;
        int rowHeight = bounds[3];
        int spacing = GameMenuCanvas.gridSize / 6;
        

        // row 0 is the title, the following rows hold the entries
        for(int row = 0; row <= this.scoreCount; ++row) {
            Image rowImage = null;
            Animation rowAnim = null;
           

            if (row > 0) {
                // Scores are padded to 7 digits, the same width as the "0000000" template used to
                // size the label.
                scoreLabel.setText(GameCanvas.padNumber(this.scores[listCategory][row - 1], 7));
                nameLabel.setText(this.names[listCategory][row - 1]);
            } 
            else if (menuCanvas.languageId == 12046){
                scoreLabel.setText(" ");
            } 
            else {
                scoreLabel.setText(this.menuCanvas.lookupPrefixed("G_HIGHSCORES", "highscores"));
            }

            rowImage = GameCanvas.createImage(rowWidth, rowHeight, 0);
            Graphics g = rowImage.getGraphics();
            int[] color = GameMenuCanvas.getOutlineColor();
            g.setColor(color[0], color[1], color[2]);
            g.fillRect(0, 0, rowWidth, rowHeight);
            if (row > 0) {
                // Subtracting the label's top bound moves the glyphs up so they start at the
                // image's top edge.
                scoreLabel.paint(g, rowImage.getWidth() / 2 + columnGap / 2, 0 - scoreLabel.getBounds()[1]);
                nameLabel.paint(g, rowImage.getWidth() / 2 - columnGap / 2, 0 - nameLabel.getBounds()[1]);
            } else {
                scoreLabel.paint(g, rowImage.getWidth() / 2 - scoreLabel.getBounds()[2] / 2, 0 - scoreLabel.getBounds()[1]);
            }

            rowAnim = new Animation(rowImage);
            Sprite rowSprite = new Sprite(rowAnim);
            rowSprite.position[0] = GameCanvas.width / 2;
            // Every row starts below the visible area, and its scroller moves it toward the
            // accumulated scrollPos.
            rowSprite.alignTop(y);
            if (this.insertIndex >= 0 && row - 1 == this.insertIndex) {
                rowSprite.setBlinkPeriod(6);
                // Cleared after one use so that later rebuilds of the list do not blink again.
                this.insertIndex = -1;
            }

            Scroller scroller = new Scroller(rowSprite, 16);
            scroller.setProperty(1, scrollPos);
            scroller.setProperty(4, 9);
            scroller.setProperty(10220222, 0);
            int offset = 0 - GameMenuCanvas.gridSize / 2;
            scroller.setProperty(3, offset);
            rowSprite.setAnchorY(scroller);
            screen.addSprite(rowSprite);
            // The title row is followed by four times the normal spacing. The extra gridSize/3 is
            // added only to the start position, not to scrollPos, so rows start further apart than
            // where they stop.
            y += rowImage.getHeight() + (row == 0 ? spacing << 2 : spacing);
            scrollPos += rowImage.getHeight() + (row == 0 ? spacing << 2 : spacing);
            y += GameMenuCanvas.gridSize / 3;
        }

        return screen;
    }

    private final void loadScores() throws Exception {
        // Reads fields in the same order that onKeyPressed writes them; any short or missing
        // record throws to the constructor's fallback.
        DataInputStream in = GameMenuCanvas.openRecordStream("highscore_agent");
        playerName = in.readUTF();

        for(int cat = 0; cat < this.categoryCount; ++cat) {
            for(int i = 0; i < this.scoreCount; ++i) {
                this.scores[cat][i] = in.readInt();
                this.names[cat][i] = in.readUTF();
            }
        }

        in.close();
    }

    public final void onDeactivated(Sprite sprite) {
    }

    /**
     * Runs for sprites that report to this screen. Only the entry layer tagged 6023 is handled,
     * and the method always allows the move.
     */
    public final boolean canMove(Sprite sprite) {
    	// a key held for 8 consecutive checks is passed on to the name field
        switch(sprite.timers[2]) {
            case 6023:
                if (this.menuCanvas.isKeyDown(Canvas.UP)) {
                    // One counter serves both directions and is reset whenever neither key is
                    // down. On the 8th consecutive check it forwards the game action (Canvas.UP is
                    // 1, Canvas.DOWN is 6) and starts counting again from zero.
                    ++this.keyHoldCount;
                    if (this.keyHoldCount != 8) {
                        break;
                    }
                    this.nameField.onKeyPressed(1);
                } else if (this.menuCanvas.isKeyDown(Canvas.DOWN)) {
                    ++this.keyHoldCount;
                    if (this.keyHoldCount != 8) {
                        break;
                    }
                    this.nameField.onKeyPressed(6);
                }

                this.keyHoldCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The remaining callbacks for sprites reporting to this screen always allow the action or do
     * nothing.
     */
    public final boolean canAct(Sprite sprite) {
        return true;
    }

    public final boolean onMotionEvent(Sprite sprite, int axis, int event) {
        return true;
    }

    public final void onTimer(Sprite sprite, int code) {
    }
}
