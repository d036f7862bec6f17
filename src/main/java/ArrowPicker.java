/**
 * Lets the player step one framed item through a grid of columns by rows, set here to 4 by 1. To
 * move, it slides the item off screen and swaps in the item for the new cell, with blinking arrows
 * beside it and an optional ring of touch areas. The constructor builds a cursor group that holds
 * the frame sprite and anchors it to one Scroller per axis. handleKey starts a slide (mode 2 to
 * 1), and canMove adjusts the slide speed each tick. onMotionEvent wraps column or row and
 * rebuilds the frame on event 7, and returns to mode 2 on event 9. Choosing an item enters mode 3,
 * which resumeSelection or timer 126 leave.
 */
public final class ArrowPicker extends SpriteGroup implements ActionSink {
  /**
   * gridSize in fixed point; static, so every constructor call rewrites it and the two values
   * below for all pickers.
   */
  private static int baseSize;
  /**
   * Starting slide speed: baseSize divided by (speedBase + speedStep), both in fixed point.
   */
  private static int swipeSpeed;
  /**
   * Speed change per canMove tick: baseSize divided by fixed-point 4, so a quarter of a grid cell.
   */
  private static int swipeStep;
  public static byte ACTIVE;
  private int columns;
  private int rows;
  private int column;
  private int row;
  private int xOffset;
  private int yOffset;
  private int originX;
  private int originY;
  private int width;
  private int height;
  private SpriteGroup cursorGroup;
  private Sprite frameSprite;
  private Sprite arrowUp;
  private Sprite arrowDown;
  private Sprite arrowLeft;
  private Sprite arrowRight;
  private MenuListener screen;
  private SpriteGroup arrowLayer;
  private SpriteGroup popupLayer;
  private Attributes hSlider;
  private Attributes vSlider;
  /**
   * 2 accepts keys, 1 while a slide runs, 3 after a choice or activate(); handleKey only reacts in
   * mode 2.
   */
  private int mode;
  /**
   * Added to the running slide speed in canMove; onMotionEvent flips its sign so the speed built
   * up on the way out shrinks again on the way back.
   */
  private int moveDelta;
  /**
   * Item id passed to createItem, chooseItem and onItemChanged on the screen.
   */
  private int animId;

  public ArrowPicker(int kind, MenuListener screen, int id, int style, int column, int row, int originX, int originY) {
    // Gap in pixels kept between each arrow and the cursor's edge.
    this.xOffset = this.yOffset = GameMenuCanvas.gridSize;
    // Holds the divisor only for a moment; the next line replaces it with the actual speed.
    swipeSpeed = GameCanvas.speedBase + GameCanvas.speedStep;
    swipeSpeed = GameCanvas.fixedDiv(baseSize = GameCanvas.toFixed(GameMenuCanvas.gridSize), swipeSpeed);
    swipeStep = GameCanvas.toFixed(4);
    swipeStep = GameCanvas.fixedDiv(baseSize, swipeStep);
    this.columns = 4;
    this.rows = 1;
    this.animId = 12046;
    this.column = column;
    this.row = row;
    this.screen = screen;
    // Screen width and height become the far limits of the horizontal and vertical slides in
    // updateHSlider and updateVSlider.
    this.width = screen.getBounds()[2];
    this.height = screen.getBounds()[3];
    this.frameSprite = screen.createItem(12046, column, row);
    this.originX = originX;
    this.originY = originY;
    this.mode = 2;
    this.cursorGroup = new SpriteGroup();
    ((Sprite)this.cursorGroup).position[0] = originX;
    ((Sprite)this.cursorGroup).position[1] = originY;
    // Routes the cursor's motion, move and timer callbacks to this picker.
    this.cursorGroup.listener = this;
    this.cursorGroup.addSprite(this.frameSprite);
    this.cursorGroup.layout();
    screen.addLayer(this.cursorGroup);
    // Scroller id 15 drives x and id 16 drives y; onMotionEvent tells the two axes apart by these
    // ids.
    this.hSlider = new Scroller(this.cursorGroup, 15);
    this.hSlider.setProperty(4, 7);
    this.hSlider.setProperty(10220222, 0);
    this.hSlider.setProperty(3, 0);
    this.cursorGroup.setAnchorX(this.hSlider);
    this.vSlider = new Scroller(this.cursorGroup, 16);
    this.vSlider.setProperty(4, 7);
    this.vSlider.setProperty(10220222, 0);
    this.vSlider.setProperty(3, 0);
    this.cursorGroup.setAnchorY(this.vSlider);
    // Limits must be set before the first slide, so both are computed unconditionally here.
    this.updateHSlider(true);
    this.updateVSlider(true);
    this.arrowLayer = new SpriteGroup();
    // With 4 columns and 1 row only the left and right arrows are built; arrowUp and arrowDown
    // stay null and every use of them is guarded by rows > 1.
    if (this.columns > 1) {
      this.arrowLeft = new Sprite(((GameMenuCanvas)GameCanvas.instance).arrowSprites[1]);
      ((Sprite)this.arrowLeft).position[1] = originY;
      this.arrowLayer.addSprite(this.arrowLeft);
      this.arrowRight = new Sprite(((GameMenuCanvas)GameCanvas.instance).arrowSprites[3]);
      ((Sprite)this.arrowRight).position[1] = originY;
      this.arrowLayer.addSprite(this.arrowRight);
    }
    if (this.rows > 1) {
      this.arrowUp = new Sprite(((GameMenuCanvas)GameCanvas.instance).arrowSprites[0]);
      ((Sprite)this.arrowUp).position[0] = originX;
      this.arrowLayer.addSprite(this.arrowUp);
      this.arrowDown = new Sprite(((GameMenuCanvas)GameCanvas.instance).arrowSprites[2]);
      ((Sprite)this.arrowDown).position[0] = originX;
      this.arrowLayer.addSprite(this.arrowDown);
    }
    // Runs after layout() so the cursor bounds used for alignment are current.
    this.positionArrows();
    screen.addLayer(this.arrowLayer);
    this.arrowLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
  }

  public final void refresh(final int n) {
    // Raises this group, the popup ring if it exists and the cursor to priority 512, then asks the
    // screen to redraw its layers in that order.
    this.priority = 512;
    if (this.popupLayer != null) {
      this.popupLayer.priority = 512;
    }
    this.cursorGroup.priority = 512;
    this.screen.refreshLayers();
  }

  private void positionArrows() {
    if (this.columns > 1) {
      // Places the left arrow's right edge xOffset pixels left of the cursor and the right arrow's
      // left edge xOffset pixels past it; the vertical pair is placed the same way above and
      // below.
      this.arrowLeft.alignRight(this.cursorGroup.getBounds()[0] - this.xOffset);
      this.arrowRight.alignLeft(this.cursorGroup.getRight() + this.xOffset);
    }
    if (this.rows > 1) {
      this.arrowUp.alignBottom(this.cursorGroup.getBounds()[1] - this.yOffset);
      this.arrowDown.alignTop(this.cursorGroup.getBottom() + this.yOffset);
    }
  }

  public final void handleKey(final int n) {
    final int gameAction = GameCanvas.instance.getGameAction(n);
    switch (this.mode) {
    case 2: {
      // Down and right keep the positive defaults; up and left negate both before falling through.
      int speed = ArrowPicker.swipeSpeed;
      this.moveDelta = ArrowPicker.swipeStep;
      switch (gameAction) {
      case 1:
      case 50:
        // With a single row the up/down branch changes nothing and the mode stays 2.
        if (this.rows > 1) {
          speed = 0 - ArrowPicker.swipeSpeed;
          this.moveDelta = 0 - ArrowPicker.swipeStep;
        }
        // falls through: same slide, opposite direction
      case 6:
      case 56:
        if (this.rows > 1) {
          // Limits are refreshed before the speed is set, so the slide starts from the current
          // frame's bounds.
          this.updateVSlider(true);
          this.vSlider.setProperty(10220220, speed);
          this.mode = 1;
        }
        break;
      case 2:
      case 52:
        if (this.columns > 1) {
          speed = 0 - ArrowPicker.swipeSpeed;
          this.moveDelta = 0 - ArrowPicker.swipeStep;
        }
        // falls through: same slide, opposite direction
      case 5:
      case 54:
        if (this.columns > 1) {
          this.updateHSlider(true);
          this.hSlider.setProperty(10220220, speed);
          this.mode = 1;
        }
        break;
      case 8:
      case 53: {
        // If the screen accepts the choice the picker just enters mode 3; otherwise the cursor is
        // sent between narrow limits around its current x.
        if (this.screen.chooseItem(this.animId, this.cursorGroup)) {
          this.mode = 3;
          break;
        }
        // Example with gridSize 24 and x 100: property 3 becomes 8 and the limits become 96 and
        // 104, until timer 126 from setTimer below restores the origin in onTimer.
        this.hSlider.setProperty(3, GameMenuCanvas.gridSize / 3);
        this.hSlider.setProperty(1, ((Sprite)this.cursorGroup).position[0] - GameMenuCanvas.gridSize / 6);
        this.hSlider.setProperty(0, ((Sprite)this.cursorGroup).position[0] + GameMenuCanvas.gridSize / 6);
        this.hSlider.setProperty(10220222, 127);
        this.cursorGroup.setTimer(24, (byte)126);
        this.mode = 3;
        break;
      }
      default:
        break;
      }
      if (this.mode != 1 && this.mode != 3 && this.mode != 3) {
        break;
      }
      // Arrows stay hidden for the whole slide or choice; event 9, timer 126 and resumeSelection
      // show or blink them again.
      this.arrowLayer.hide();
      break;
    }
    default:
      break;
    }
  }

  public final void activate() {
    // Only an idle picker can be put into mode 3; in any other mode the call is ignored.
    if (this.mode == 2) {
      this.mode = 3;
      this.arrowLayer.hide();
    }
  }

  public final void resumeSelection() {
    if (this.mode == 3) {
      this.mode = 2;
      this.arrowLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
      // Takes back the cursor's callbacks in case another listener was set while the choice was
      // open.
      this.cursorGroup.listener = this;
    }
  }

  private void updateVSlider(final boolean b) {
    // When b is false, only a limit that is not pinned to originY is recalculated; onMotionEvent
    // pins one side to the origin before calling this.
    if (b || this.vSlider.getProperty(1) != this.originY) {
      // Lower limit is the frame's top, upper is screen height plus the frame's bottom, so the
      // slide can carry the frame fully out of view.
      this.vSlider.setProperty(1, 0 + this.frameSprite.getBounds()[1]);
    }
    if (b || this.vSlider.getProperty(0) != this.originY) {
      this.vSlider.setProperty(0, this.height + this.frameSprite.getBottom());
    }
  }

  private void updateHSlider(final boolean b) {
    if (b || this.hSlider.getProperty(1) != this.originX) {
      // Example: frame at x 40, width 20, screen width 240 gives a lower limit of -60 and an upper
      // limit of 200, just past either edge.
      this.hSlider.setProperty(1, 0 - (this.frameSprite.getBounds()[0] + this.frameSprite.getBounds()[2]));
    }
    if (b || this.hSlider.getProperty(0) != this.originX) {
      this.hSlider.setProperty(0, this.width - this.frameSprite.getBounds()[0]);
    }
  }

  public final void onDeactivated(final Sprite sprite) {
  }

  public final boolean canMove(final Sprite sprite) {
    // Other sprites always move freely; only the cursor's slide speed is shaped here.
    if (sprite != this.cursorGroup) {
      return true;
    }
    if (this.mode == 1) {
      final int n = this.hSlider.getProperty(10220220);
      final int property = this.vSlider.getProperty(10220220);
      if (n != 0) {
        // The new speed is accepted only while its size stays at least swipeSpeed. Example with
        // swipeSpeed 10 and step 4: 10 rises to 14, 18 and so on. After the sign flip it drops
        // back to 10, and the next value, 6, is refused, so the speed never falls below 10.
        if (n + this.moveDelta >= ArrowPicker.swipeSpeed || n + this.moveDelta <= 0 - ArrowPicker.swipeSpeed) {
          this.hSlider.setProperty(10220220, n + this.moveDelta);
        }
      } else if (property != 0 && (property + this.moveDelta >= ArrowPicker.swipeSpeed || property + this.moveDelta <= 0 - ArrowPicker.swipeSpeed)) {
        this.vSlider.setProperty(10220220, property + this.moveDelta);
      }
    }
    return true;
  }

  public final boolean canAct(final Sprite sprite) {
    return true;
  }

  public final boolean onMotionEvent(final Sprite sprite, final int n, final int n2) {
    switch (n2) {
    case 7:
      // Event 7 reverses the acceleration so the incoming item slows as it reaches the origin.
      this.moveDelta = 0 - this.moveDelta;
      switch (n) {
      case 15: {
        // A negative property 3 pins the lower limit to originX and advances the column; otherwise
        // the upper limit is pinned and the column goes back. Either way the column wraps, 3 to 0
        // or 0 to 3.
        if (this.hSlider.getProperty(3) < 0) {
          this.hSlider.setProperty(1, this.originX);
          ++this.column;
          if (this.column == this.columns) {
            this.column = 0;
          }
        } else {
          this.hSlider.setProperty(0, this.originX);
          --this.column;
          if (this.column < 0) {
            this.column = this.columns - 1;
          }
        }
        // Switches property 4 from 7 to 9; event 9's handler and onTimer put it back to 7.
        this.hSlider.setProperty(4, 9);
        break;
      }
      case 16: {
        if (this.vSlider.getProperty(3) < 0) {
          this.vSlider.setProperty(1, this.originY);
          ++this.row;
          if (this.row == this.rows) {
            this.row = 0;
          }
        }
        else {
          this.vSlider.setProperty(0, this.originY);
          --this.row;
          if (this.row < 0) {
            this.row = this.rows - 1;
          }
        }
        this.vSlider.setProperty(4, 9);
        break;
      }
      default:
        break;
      }
      // Hiding and showing the cursor around clearHeldKeys drops any key still held from the
      // swipe.
      this.cursorGroup.hide();
      GameCanvas.instance.clearHeldKeys();
      this.cursorGroup.show();
      this.frameSprite.remove();
      // The item for the new cell replaces the old frame, and only the unpinned slide limits are
      // refitted to it.
      this.frameSprite = this.screen.createItem(this.animId, this.column, this.row);
      this.updateHSlider(false);
      this.updateVSlider(false);
      this.cursorGroup.clear();
      this.cursorGroup.addSprite(this.frameSprite);
      this.cursorGroup.layout();
      break;
    case 9: {
      // Event 9 ends the slide: speeds and properties return to rest values, the cursor snaps to
      // the origin, and the screen is told which item is now shown.
      this.mode = 2;
      this.hSlider.setProperty(3, 0);
      this.hSlider.setProperty(4, 7);
      this.vSlider.setProperty(3, 0);
      this.vSlider.setProperty(4, 7);
      this.updateHSlider(true);
      this.updateVSlider(true);
      ((Sprite)this.cursorGroup).position[0] = this.originX;
      ((Sprite)this.cursorGroup).position[1] = this.originY;
      this.arrowLayer.show();
      this.arrowLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
      this.positionArrows();
      this.screen.onItemChanged(this.animId);
      break;
    }
    default:
      break;
    }
    return true;
  }

  public final void onTimer(final Sprite sprite, final int code) {
    switch (code) {
    // Code 126 is the timer started by a refused choice in handleKey; it puts the cursor back at
    // the origin and returns to mode 2.
    case 126: {
      ((Sprite)this.cursorGroup).position[0] = this.originX;
      ((Sprite)this.cursorGroup).position[1] = this.originY;
      this.updateHSlider(true);
      this.updateVSlider(true);
      this.hSlider.setProperty(10220222, 0);
      this.hSlider.setProperty(3, 0);
      this.arrowLayer.show();
      this.arrowLayer.setBlinkPeriod(ArrowPicker.ACTIVE);
      this.positionArrows();
      this.mode = 2;
      break;
    }
    case 12051:
      this.resumeSelection();
      return;
    default:
      break;
    }
  }

  /**
   * Removes every layer this picker added to the screen.
   */
  public final void release() {
    if (this.popupLayer != null) {
      this.popupLayer.remove();
    }
    this.cursorGroup.remove();
    this.arrowLayer.remove();
  }

  public final void setOriginY(final int originY) {
    // Moves the cursor and the left and right arrows to the new y. The up and down arrows are not
    // touched.
    this.originY = originY;
    ((Sprite)this.cursorGroup).position[1] = this.originY;
    ((Sprite)this.arrowLeft).position[1] = this.originY;
    ((Sprite)this.arrowRight).position[1] = this.originY;
    if (this.popupLayer != null) {
      this.popupLayer.remove();
    }
    this.popupLayer = new SpriteGroup();
    // four touch areas around the cursor, each reporting its own command id
    final int top = this.cursorGroup.getBounds()[1];
    final int left = this.cursorGroup.getBounds()[0];
    final int bottom = this.cursorGroup.getBottom();
    final Sprite leftArea = new Sprite(new Animation(new EmptyFrame(0, top, left, bottom - top)));
    leftArea.listener = this;
    leftArea.timers[2] = (short)13032;
    this.popupLayer.addSprite(leftArea);
    final int right = this.cursorGroup.getRight();
    final int rightTop = this.cursorGroup.getBounds()[1];
    final int rightWidth = GameCanvas.width - this.cursorGroup.getRight();
    final int rightBottom = this.cursorGroup.getBottom();
    final Sprite rightArea = new Sprite(new Animation(new EmptyFrame(right, rightTop, rightWidth, rightBottom - rightTop)));
    rightArea.listener = this;
    rightArea.timers[2] = (short)13033;
    this.popupLayer.addSprite(rightArea);
    final Sprite topArea = new Sprite(new Animation(new EmptyFrame(this.cursorGroup.getBounds()[0], 0, this.cursorGroup.getRight() - this.cursorGroup.getBounds()[0], this.cursorGroup.getBounds()[1])));
    topArea.listener = this;
    topArea.timers[2] = (short)13034;
    this.popupLayer.addSprite(topArea);
    final Sprite bottomArea = new Sprite(new Animation(new EmptyFrame(this.cursorGroup.getBounds()[0], this.cursorGroup.getBottom(), this.cursorGroup.getRight() - this.cursorGroup.getBounds()[0], GameCanvas.height - this.cursorGroup.getBottom())));
    bottomArea.listener = this;
    bottomArea.timers[2] = (short)13035;
    this.popupLayer.addSprite(bottomArea);
    // The ring starts hidden and at the picker's own priority.
    this.popupLayer.priority = this.priority;
    this.screen.addLayer(this.popupLayer);
    this.popupLayer.hide();
  }

  static {
    // Blink period passed to every setBlinkPeriod call in this class.
    ArrowPicker.ACTIVE = 6;
  }
}
