/*
 * Draws the game's HUD and menu screens: equipment rows, the unlock row list, the selection grid,
 * a three-layer scrolling backdrop with drifting sparks, unit details, a rising message overlay,
 * wrapped labels, soft keys and a progress bar. Every drawing routine brackets its work in
 * GameMidlet.pushArea or pushClip and a matching popArea, so child offsets nest and the stack must
 * stay balanced on every path. Text goes through the shared textBuffer, which formatString or
 * loadString refill just before each draw. layoutText stores a box in textX/textY/textW/textH, and
 * applyClip, drawLabelAt and drawLabel then read that box, so layoutText must run first.
 */
import javax.microedition.lcdui.Graphics;

public class AppTHQpuqu extends GameMidlet {

  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int cursorRow;
  public static long messageTime;
  public static int clipHeight2;
  public static int tempIndex;
  public static int tempRow;
  public static int tempColumn;
  public static int tempValue;
  public static int tempState;
  public static int menuCursor;
  public static int menuPage;
  public static int lastKey;
  public static int bonusPoints;
  public static int paddingExtra;
  public static int rowHeight2;
  public static int tickValue;
  /**
   * Shared scratch buffer for composed text; callers refill it with formatString or loadString and
   * draw its toString() at once, so the contents never outlive one draw call.
   */
  public static StringBuffer textBuffer = new StringBuffer(1000);
  public static long storedTime;
  public static boolean storedFlag;
  public static GameUnit[] playerUnits;
  public static byte boardSizeY;
  public static byte[] slotData;
  public static boolean pathFlag;
  public static byte rowSlot;
  public static byte slotType;
  public static byte cursorSlot;
  public static int[] valueTable;
  public static GameUnit activeSide;
  public static long storedStamp;
  public static byte[] attackMask;
  public static int cameraX2;
  public static int cameraY2;
  public static int cursorX2;
  public static int cursorY;
  public static byte fontIndex;
  public static Menu activeDialog;
  public static boolean hasDetails;
  /**
   * Origin of the selected equipment row, written by drawEquipRow only when that row is both
   * selected and current.
   */
  private static int pointerX;
  private static int pointerY;
  /**
   * Set by layoutText when centering shrank the text box on either axis; drawLabel then draws the
   * current menu instead of the raw string.
   */
  public static boolean layoutClipped;
  /**
   * Text box from the last layoutText call; applyClip offsets these four values, so they are only
   * meaningful after layoutText.
   */
  public static int textX;
  public static int textY;
  public static int textW;
  public static int textH;
  /**
   * Holds what wrapLine returned plus one line of the height font; layoutText uses it as the text
   * block height.
   */
  public static int textWidth;
  /**
   * Six packed spark states: fixed-point x position above bit 8, frame in bits 4 to 7, type in
   * bits 0 to 3 (see resetSpark).
   */
  public static int[] sparkStates;
  public static int nextSparkTime;
  /**
   * True only while drawMessage is inside its visible window; cleared at the start of every
   * drawMessage call.
   */
  public static boolean messageShown;
  public static boolean infoShown;
  /**
   * One-shot anchor override for drawLabel's fallback text; -1 means anchor 3 is used, and
   * drawLabel resets it after each use.
   */
  public static int pendingIcon;
  public static boolean skipBackground;
  public static int currentItemIndex;
  public static boolean isDone;
  public static boolean forceMessage;
  public static boolean altFlag;

  /**
   * Draws row i of the left or right equipment column. When boardSizeY is 2 no inventory lookup
   * happens, slot stays -1 and no title or stats are drawn. owned needs both a found slot and its
   * bit set in usedMask.
   */
  private static final void drawEquipRow(int i, boolean highlight, boolean isLeft, boolean isCurrent, boolean isInactive, boolean flag) {
    boolean selected = i == GameMidlet.selectedRow && isCurrent;
    int slot = -1;
    boolean owned = false;
    if (boardSizeY != 2) {
      GameUnit p = isLeft ? playerUnits[0] : playerUnits[1];
      slot = findEntryIndex(p.inventory, i, 45, 45, true);
      owned = slot >= 0 && isBitSet(p.usedMask, slot);
    }
    // Left rows start at x 0 and right rows are right-aligned in the panel; rows stack downward by
    // equipRowHeight.
    int baseX = isLeft ? 0 : (Layout.equipPanelWidth - Layout.equipRowWidth), baseY = i * Layout.equipRowHeight;
    GameMidlet.pushArea(Layout.equipRowArea, baseX, baseY);
    Graphics g = GameMidlet.graphics;
    drawScrollbar(owned);
    // Details appear if any of four cases holds; for example flag false with isCurrent true shows
    // them whatever highlight and isInactive are.
    boolean showDetails = !flag && isCurrent || !highlight && !isInactive && isCurrent
        || highlight && isInactive && isCurrent || !highlight && isInactive && flag;
    if (showDetails && slot >= 0) {
      GameMidlet.pushArea(Layout.equipTitleArea);
      GameMidlet.drawText(g, 0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, getRowTitle(slot),
                 10, 10, 20);
      GameMidlet.popArea();

      GameMidlet.pushArea(Layout.equipStatsArea, 1, 0);
      // The stat loop reads attackMask right after loadRow(slot), so this call has to come first.
      loadRow(slot);

      // Four stat columns spaced by equipStatSpacing; a value of zero or less leaves its column
      // empty instead of shifting the others.
      for (int t = 0; t < 4; t++)
        if (attackMask[t] > 0) {
          GameMidlet.pushArea(Layout.equipStatArea, t * Layout.equipStatSpacing, 0);
          formatString(null);
          textBuffer.append(attackMask[t]);
          GameMidlet.drawSpriteFrame(g, 37, 0, (GameMidlet.clipHeight >> 1) - 3, t);
          GameMidlet.drawString(10, textBuffer.toString(), 9, (GameMidlet.clipHeight >> 1) - 3 - 2, 20);
          GameMidlet.popArea();
        }

      GameMidlet.popArea();
    }
    GameMidlet.popArea();
    // Only the selected row in the current column records its origin for the pointer.
    if (selected) {
      pointerX = baseX;
      pointerY = baseY;
    }
  }

  /**
   * The list scrolls by prevState rows, plus a slide that fades out over 300 units of idle time.
   * Example: rowHeight2 40 and idle time 150 give 40 - 150*40/300 = 20 px, negated when selection
   * flag 8 is set; past 300 the offset is 0.
   */
  public static final void drawRowList() {
    int i = -GameMidlet.prevState * rowHeight2, j = ((getIdleTime() > 300 ? 0 : (hasSelectionFlag(8) ? -1 : 1) * (rowHeight2 - getIdleTime() * rowHeight2 / 300)) +
           i);
    // Row k-4 is shown only if its unlockMask bit is set; otherwise drawRow gets -1 and draws the
    // locked placeholder.
    for (int k = 4; k < 4 + GameMidlet.getStateLimit(); k++) {
      int index = isBitSet(activeSide.unlockMask, k - 4) ? k - 4 : -1;
      drawRow(index, j);
      j += rowHeight2;
    }

    GameMidlet.pushArea(Layout.rowListFrameArea);
    drawButtonFrame(0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, (byte)3);
    GameMidlet.popArea();

    drawTitle(GameMidlet.getString(47), -1);
  }

  /**
   * index -1 marks a locked row: it uses sprite 97 and string 57 and skips drawHeader. An unlocked
   * row uses sprite 82+index and gets a highlighted header when it rests at y 0.
   */
  public static final void drawRow(int index, int y) {
    GameMidlet.pushArea(Layout.rowArea, y, 0);
    drawPanel((byte)2, true, -1);

    GameMidlet.pushArea(Layout.rowIconArea);
    int j = 97;
    if (index != -1) {
      j = 82 + index;
      drawHeader(false, y == 0, GameMidlet.getTime());
    }
    GameMidlet.drawSprite(GameMidlet.graphics, j, 0, 0);
    GameMidlet.popArea();

    GameMidlet.pushArea(Layout.rowLabelArea);
    GameMidlet.drawString(8, index == -1 ? GameMidlet.getString(57) : GameMidlet.getStringAt(index), 3);
    GameMidlet.popArea();
    GameMidlet.popArea();

    // The hint string shows only for a locked row sitting at rest position y 0, so it stays hidden
    // during slides.
    if (index == -1 && y == 0) {
      GameMidlet.pushArea(Layout.rowHintArea);
      GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, GameMidlet.getString(58), 8, 8,
                 17);
      GameMidlet.popArea();
    }
  }

  public static final void drawSelectionGrid() {
    // k is the slide time left out of 300; once it reaches 0 or below, the cursor has arrived.
    int i = 0, j = 0, k = 300 - getIdleTime();

    // l scrolls the grid up by however much offset plus margin plus 2 exceeds the visible height.
    // Example: 100 + 20 + 2 - 110 gives l = -12; it is 0 when the grid fits.
    int l = 0 - GameMidlet.max(0, Layout.gridOffset + Layout.gridMargin + 2 - Layout.gridVisibleHeight);
    GameMidlet.pushArea(Layout.gridArea, 0, l);
    int i1 = 0, j1 = 0, k1 = getPileHeight();
    // Cells go left to right, overlapping by one pixel, and wrap to a new line once x passes
    // cameraX - 2; the position of cell lives is kept for the cursor.
    for (byte b0 = 0; b0 < k1; b0++) {
      if (b0 == GameMidlet.lives) {
        i = i1;
        j = j1;
      }

      GameMidlet.pushArea(Layout.gridCellArea, i1, j1);
      // Only the current cell gets a highlighted header, and only after the slide has finished.
      drawHeader(true, (b0 == GameMidlet.lives) && (k <= 0), GameMidlet.getTime());
      drawPanel((byte)2, false, -1);

      GameMidlet.drawSprite(GameMidlet.graphics, 74 + b0, 3, 2);
      GameMidlet.popArea();

      i1 += Layout.gridCellWidth - 1;
      if (i1 > GameMidlet.cameraX - 2) {
        i1 = 0;
        j1 += Layout.gridCellHeight;
      }

    }

    GameMidlet.popArea();

    if (!hasDetails) {
      // cursor slides in from the previous cell while the idle timer runs
      if (k > 0) {
        // During the slide the cursor is pulled back toward the previous cell by k/300 of a cell
        // in currentItemIndex's direction. Example: k 150 and cell width 30 give 15 px.
        i -= k * Layout.gridCellWidth / 300 * GameMidlet.horizontalDir(currentItemIndex);
        j -= k * Layout.gridCellHeight / 300 * GameMidlet.verticalDir(currentItemIndex);
      }

      // Adding l keeps the cursor aligned with the scrolled grid.
      GameMidlet.pushArea(Layout.gridCursorArea, i, j + l);
      drawButtonFrame(0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, (byte)3);
      GameMidlet.popArea();
    }

    GameMidlet.pushArea(Layout.gridInfoArea, 0, 0);
    drawPanel((byte)1, true, -1);

    GameMidlet.pushArea(Layout.gridInfoTextArea, 0, 0);

    GameMidlet.drawString(8, getMenuText(GameMidlet.lives), 17);
    // lives & 3 picks one of four strings starting at 218.
    GameMidlet.drawString(8, GameMidlet.getString(218 + (GameMidlet.lives & 3)), 33);
    GameMidlet.popArea();
    Menu menu = activeDialog;
    GameMidlet.pushArea(menu.areaId);
    menu.draw(GameMidlet.graphics, 0, 0);
    GameMidlet.popArea();

    drawPanels();
    // With details open, the frame surrounds the info area instead of a grid cell.
    if (hasDetails) drawButtonFrame(0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, (byte)3);

    GameMidlet.popArea();

  }

  public static void showInfo() {
    infoShown = true;
  }

  /**
   * Clears both overlay flags and notifies GameMidlet so it can react to the message closing.
   */
  public static final void hideInfo() {
    infoShown = false;
    messageShown = false;
    GameMidlet.onMessageHidden();
  }

  /**
   * Forwards bit 8 of the active mask as drawMainScreen's enabled flag.
   */
  public static final void updateFromFlags(boolean layout) {
    drawMainScreen((GameMidlet.getActiveMask() & 8) != 0);
  }

  /**
   * True only when bits 4 and 8 of the active mask are both clear.
   */
  public static final boolean isIdleInput() {
    return (GameMidlet.getActiveMask() & 4) == 0
        && (GameMidlet.getActiveMask() & 8) == 0;
  }

  public static final void drawPlainBackground() {
    drawHorizontalGradient(5360865, 10347502, 0, Layout.backgroundHeight);
  }

  /**
   * When input is idle, only a flat gradient is drawn. Otherwise far, middle and foreground layers
   * scroll at different rates, then the board is updated and rendered on top.
   */
  public static final void drawMainScreen(boolean enabled) {
    if (isIdleInput()) {
      drawPlainBackground();
    } else {
      GameMidlet.pushClip(clipX, clipY, clipWidth, clipHeight2);

      // Without enabled, the camera follows the Backdrop offsets, scaled by 5/8 and 15/8 in
      // swapped layout; for example offsetX 800 gives cameraX2 500. cursorY then becomes half of
      // -cameraY2.
      if (!enabled) {
        if (Layout.swapped) {
          cameraX2 = Backdrop.offsetX * 5 >> 3;
          cameraY2 = Backdrop.offsetY * 0xf >> 3;
        } else {
          cameraX2 = Backdrop.offsetX;
          cameraY2 = Backdrop.offsetY;
        }
        cursorY = -cameraY2 >> 1;
      }
      int i1 = -GameMidlet.fixedToInt(cameraX2);
      int j1 = -GameMidlet.fixedToInt(cameraY2);
      int i = 0;
      int j = GameMidlet.fixedToInt(cursorY) * 3;
      // Far layer x moves by 3/8 of cursorX2 relative to the camera when enabled, and stays at 0
      // otherwise; its y shift is three times cursorY, and the sparks get half of that.
      if (enabled) i = i1 + (-GameMidlet.fixedToInt(cursorX2) * 3 >> 3);
      Graphics g_1 = GameMidlet.graphics;
      drawHorizontalGradient(5360865, 10347502, 0, GameMidlet.clipHeight - 246);
      drawSparks(enabled, i1, j >> 1);

      // far layer, three tiles of 240 pixels
      int x = i;
      int k = GameMidlet.clipHeight - (enabled ? 150 : 220) - j;
      GameMidlet.drawSprite(g_1, 44, x, k);
      x += 240;
      GameMidlet.drawSprite(g_1, 45, x, k);
      x += 240;
      GameMidlet.drawSprite(g_1, 44, x, k);

      // middle layer
      int k1 = GameMidlet.fixedToInt(cursorY) * 15 >> 3;
      if (enabled) i = i1 + (-GameMidlet.fixedToInt(cursorX2) >> 2);
      x = i;
      k = GameMidlet.clipHeight - (enabled ? 130 : 150) - k1;
      GameMidlet.drawSprite(g_1, 42, x, k);
      x += 240;
      GameMidlet.drawSprite(g_1, 43, x, k);
      x += 240;
      GameMidlet.drawSprite(g_1, 42, x, k);

      // foreground
      x = i1;
      // The foreground uses the full camera offset i1/j1 with no parallax scaling.
      k = GameMidlet.clipHeight - j1;
      GameMidlet.drawSprite(g_1, 39, x, k);
      x += 240;
      GameMidlet.drawSprite(g_1, 40, x, k);
      GameMidlet.drawSprite(g_1, 41, 34 + i1, k);
      GameMidlet.drawSprite(g_1, 49, 248 + i1, GameMidlet.clipHeight - 219 - j1);
      Board.update(GameMidlet.getTime());
      Board.render(0);
      // Pops the clip pushed before the layers.
      GameMidlet.popArea();
    }
    // Runs after either branch, including the idle one.
    if (enabled && !isDone && !showsPath())
      recalculate();
  }

  /**
   * Spreads six sparks over twice clipWidth with random jitter up to clipWidth/8; for example with
   * clipWidth 240, spark 3 starts at 240 plus up to 29. This must run before drawSparks, which
   * reads sparkStates.
   */
  public static final void initSparks() {
    sparkStates = new int[6];
    for (int i = 0; i < 6; i++) {
      resetSpark(i, (i * clipWidth << 1) / 6 + GameMidlet.randomInt(clipWidth >> 3));
    }
  }

  /**
   * Sparks move one speed step per 50 time units, only while isAnimating holds; at other times
   * they are drawn in place. Type picks the height, and type/3 picks the speed and the sprite 46 +
   * group.
   */
  public static final void drawSparks(boolean flag, int i, int j) {
    Graphics g_1 = GameMidlet.graphics;

    boolean flag1 = (GameMidlet.getTime() > nextSparkTime && isAnimating());
    if (flag1) nextSparkTime = GameMidlet.getTime() + 50;
    for (int k = 0; k < 6; k++) {
      int l = sparkStates[k] & 0xf;
      int i1 = (sparkStates[k] & 0xf0) >> 4;
      int j1 = sparkStates[k] >> 8;
      int k1 = Backdrop.sparkHeights[l];
      int l1 = l / 3;
      if (flag1) {
        j1 += Backdrop.sparkSpeeds[l1];
        // Writes back only the new position, keeping the frame and type byte.
        sparkStates[k] = j1 << 8 | 0xff & sparkStates[k];
      }
      int i2 = 46 + l1;
      // A spark past 480 px (compared in fixed point) respawns left of the view, up to half
      // clipWidth off.
      if (j1 > GameMidlet.intToFixed(480)) {
        resetSpark(k, -GameMidlet.randomInt(clipWidth >> 1));
      } else {
        GameMidlet.drawSpriteFrame(g_1, i2, GameMidlet.fixedToInt(j1) + i, GameMidlet.clipHeight - k1 - j, i1);
      }
    }
  }

  /**
   * a picks group 0 to 2 and b is a type inside that group, so b/3 equals a. Group 0 always uses
   * frame 0; the others pick frame 0 or 1. Types 0 to 2 also start 96, 114 or 106 px further left.
   */
  public static final void resetSpark(int row, int x) {
    int a = GameMidlet.randomInt(3);
    int b = a * 3 + GameMidlet.randomInt(3);
    int c = b / 3 == 0 ? 0 : GameMidlet.randomInt(2);
    switch (b) {
      case 0: x -= 96; break;
      case 1: x -= 114; break;
      case 2: x -= 106; break;
    }
    // packed spark state: position << 8 | frame << 4 | type
    sparkStates[row] = GameMidlet.intToFixed(x) << 8 | (c << 4 | b);
  }

  /**
   * The icon chosen depends on whether the unit is a caster, a force or neither. With
   * detailsIconSize 0 no icon is drawn, and all text shifts right by the gap between detailsWidth
   * and detailsTextWidth.
   */
  public static final void drawItemDetails(GameUnit unit) {
    Graphics g = GameMidlet.graphics;
    GameMidlet.pushArea(Layout.detailsArea);
    drawPanel((byte)1, true, -1);

    int i = 0;
    if (Layout.detailsIconSize > 0) {
      GameMidlet.pushArea(Layout.detailsIconArea);
      drawHeader(unit.isCaster() || unit.type == 17, true, GameMidlet.getTime());

      if (unit.isCaster())
        GameMidlet.drawSprite(g, 74 + getCasterRowOffset(), 0, 0);
      else if (unit.isForce())
        GameMidlet.drawSprite(g, 82 + (tierIndex(unit.type) - 4), 0, 0);
      else GameMidlet.drawSprite(g, 95, 0, 0);

      GameMidlet.popArea();
    } else {
      i = Layout.detailsWidth - Layout.detailsTextWidth;
    }
    GameMidlet.pushArea(Layout.detailsTitleArea, i, 0);

    String str = unit.name;
    // Types 18 and 19 show fixed strings in place of unit.name.
    if (unit.type == 18) str = GameMidlet.getString(236);
    else if (unit.type == 19) str = GameMidlet.getString(245);

    GameMidlet.drawString(8, str, 20);

    formatString(null);
    // Casters get string 218+type before the level label.
    if (unit.isCaster()) {
      loadString(218 + unit.type);
      textBuffer.append(' ');
    }
    textBuffer.append(GameMidlet.getString(11)).append(' ').append(unit.level);
    GameMidlet.drawString(10, textBuffer.toString(), 0, GameMidlet.getFontHeight(8), 20);
    GameMidlet.popArea();

    if (unit.isCaster()) {
      GameMidlet.pushArea(Layout.detailsStatsArea, i, 0);

      int k1 = 0;
      String str1 = null;
      // Only units below level 20 look up a pile limit; a nonzero result is formatted and placed
      // into template string 12 through replaceParam.
      if (unit.level < 20) {
        k1 = getPileLimit(unit.level);
        if (k1 != 0)
          str1 = formatValue(k1).toString();
      }

      GameMidlet.drawSprite(g, 34, 0, 0);
      formatString(" ").append(unit.attack).append(' ');
      GameMidlet.drawString(10, textBuffer.toString(), 10, 10, 36);
      // The defense icon sits after the attack text: 10 px for the attack icon, plus the text
      // width, plus 1 px.
      int k = 10 + (GameMidlet.getTextWidth(10, textBuffer.toString()) + 1);
      GameMidlet.drawSprite(g, 35, k, 0);
      k += 11;
      formatString(" ").append(unit.defense);
      GameMidlet.drawString(10, textBuffer.toString(), k, 10, 36);
      if (k1 != 0) {
        loadString(12);
        GameMidlet.replaceParam(textBuffer, 0, str1);
        GameMidlet.drawString(10, textBuffer.toString(), 0, 10, 20);
      }

      GameMidlet.popArea();
    }

    GameMidlet.pushArea(Layout.detailsListArea);
    // Seven stat rows use labels 267 through 273; only rows 0 to 3 get an icon, using frame k of
    // sprite 26.
    for (int k = 0; k < 7; k++) {
      GameMidlet.pushArea(Layout.detailsListRowArea, 0, k * Layout.detailsListRowHeight);
      if (0 <= k && k <= 3) {
        GameMidlet.pushArea(Layout.detailsListIconArea, 0, 0);
        GameMidlet.drawSpriteFrame(g, 26, GameMidlet.cameraX >> 1, 0, k);
        GameMidlet.popArea();
      }
      GameMidlet.pushArea(Layout.detailsListLabelArea);
      GameMidlet.drawString(10, GameMidlet.getString(267 + k), 20);
      GameMidlet.popArea();

      GameMidlet.pushArea(Layout.detailsListValueArea);
      formatString(null).append(unit.stats[k]);
      GameMidlet.drawString(10, textBuffer.toString(), 20);
      GameMidlet.popArea();
      GameMidlet.popArea();
    }
    GameMidlet.popArea();

    GameMidlet.popArea();
  }

  /**
   * With a null string, a centered sprite is drawn only in state 38 while no item is active, or in
   * state 77 after elapsed 1000; in any other case it returns before pushing, so no pop is owed.
   */
  public static final void drawMessage(String str) {
    messageShown = false;
    Graphics g_1 = GameMidlet.graphics;
    if (str == null) {
      if (!(GameMidlet.getCurrentState() == 38 && !isItemActive() || GameMidlet.getCurrentState() == 77 && GameMidlet.getElapsedPercent() > 1000)) {
        return;
      }
      GameMidlet.pushArea(Layout.centerArea, 0, Layout.swapped ? -0xf : 0);
      GameMidlet.drawSprite(g_1, 17, GameMidlet.cameraX >> 1, GameMidlet.clipHeight >> 1);
    } else {
      GameMidlet.pushRect(messageTime);

      int font = fontSize();
      int font1 = fontSize();
      int i = cursorRow / 3;
      if (infoShown && !isItemActive()) {
        // The message stays visible until elapsed 1550, or 2550 when forceMessage is set; hideInfo
        // closes it once that window ends.
        if (GameMidlet.getElapsedPercent() <= (forceMessage ? 2550 : 1550)) {
          messageShown = true;
          // message rises while the timer runs
          i += (1550 - GameMidlet.getElapsedPercent()) * (Layout.screenHeight / 3) / 1550;
          GameMidlet.drawText(g_1, 0, i, GameMidlet.cameraX, GameMidlet.clipHeight, str, font, font1,
                     17);
          // Adds level lines: string 49 with the gain when more than one level was gained, else
          // string 48, then string 50 with the current level.
          if (forceMessage) {
            i += GameMidlet.getFontHeight(font);
            boolean flag2 = activeSide.level - activeSide.startLevel > 1;
            loadString(flag2 ? 49 : 48);
            if (flag2)
              appendIntPair(textBuffer, 0, activeSide.level - activeSide.startLevel);
            GameMidlet.drawText(g_1, 0, i, GameMidlet.cameraX, GameMidlet.clipHeight, textBuffer.toString(), 8, 8,
                       17);
            i += GameMidlet.getFontHeight(8);
            loadString(50);
            appendIntPair(textBuffer, 0, activeSide.level);
            GameMidlet.drawText(g_1, 0, i, GameMidlet.cameraX, GameMidlet.clipHeight, textBuffer.toString(), 8, 8,
                       17);

          }
        } else {
          hideInfo();
        }
      } else {
        hideInfo();
      }
    }
    GameMidlet.popArea();
  }

  /**
   * Nothing is drawn while a slow or active item runs; i == -1 selects fontSize().
   */
  public static final void drawTitle(String str, int i) {
    if (isSlowItem() || isItemActive()) {
      return;
    }

    if (str != null) {
      GameMidlet.pushArea(Layout.centerArea);
      GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, str,
                 i == -1 ? fontSize() : i, i == -1 ? fontSize() : i, 3);
      GameMidlet.popArea();
    }
  }

  public static final int fontSize() {
    return 9;
  }

  /**
   * Measures str inside the packed rect and, when asked, centers a shrunk box. Example: w 200 and
   * text width 120 give textW 120 and textX += 100 - 60 = 40. The height used is at least two
   * lines of font.
   */
  public static final void layoutText(long data, int font, int height, String str, boolean vCenter, boolean hCenter) {
    int w = GameMidlet.unpackRectWidth(data), h = GameMidlet.unpackRectHeight(data);
    textWidth = GameMidlet.wrapLine(w, h, str, font, height) + GameMidlet.getFontHeight(height);

    int th = GameMidlet.max(GameMidlet.getFontHeight(font) << 1, textWidth);
    int tw = GameMidlet.getTextWidth(font, str);
    textX = GameMidlet.unpackRectX(data);
    textY = GameMidlet.unpackRectY(data);
    textW = w;
    textH = h;
    layoutClipped = false;
    if (hCenter && tw < w) {
      textW = GameMidlet.min(textW, tw);
      textX += (w >> 1) - (textW >> 1);
      if (w != textW) layoutClipped = true;
    }
    if (vCenter && th < h) {
      textH = GameMidlet.min(textH, th);
      textY += (h >> 1) - (textH >> 1);

      if (h != textH) layoutClipped = true;
    }
  }

  public static final boolean isLayoutClipped() {
    return layoutClipped;
  }

  /**
   * Lays out str in labelRect and draws the panel. If the box was not shrunk and a current menu
   * exists, the menu and its decorations are drawn instead of the text.
   */
  public static final void drawLabel(String str, byte id, boolean vhCenter, int adjustment) {
    AppTHQpuqu.layoutText(Layout.labelRect, 8, 10, str, vhCenter, vhCenter);
    drawLabelAt(id, adjustment);

    Menu menu = GameMidlet.getCurrentEntry();
    if (!AppTHQpuqu.isLayoutClipped() && menu != null) {
      if (Menu.hasTopDecoration())
        AppTHQpuqu.drawMenuDecoration(1, Layout.menuTopDecorationArea, menu);
      menu.draw(GameMidlet.graphics, 0, 0);
      if (Menu.hasBottomDecoration)
        AppTHQpuqu.drawMenuDecoration(4, Layout.menuBottomDecorationArea, menu);
      return;
    }
    // This clip is popped at the end of the method.
    AppTHQpuqu.applyClip(0, adjustment, 0, 0);
    GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.cameraX, GameMidlet.clipHeight, str, 8, 10, pendingIcon != -1 ? pendingIcon : 3);
    pendingIcon = -1;
    GameMidlet.popArea();
  }

  public static final void drawLabelAt(byte id, int adjustment) {
    // Grows the laid-out box by menuCursor, lastKey plus adjustment, menuPage and bonusPoints
    // before drawing the panel.
    AppTHQpuqu.applyClip(-menuCursor, -lastKey + adjustment, menuPage, bonusPoints);
    drawPanel(id, true, -1);
    GameMidlet.popArea();
  }

  /**
   * Pushes a clip relative to the last layoutText box; the caller owns the matching popArea.
   */
  public static final void applyClip(int x, int y, int w, int h) {
    GameMidlet.pushClip(AppTHQpuqu.textX + x, AppTHQpuqu.textY + y, AppTHQpuqu.textW + w, AppTHQpuqu.textH + h);
  }

  public static final void drawPlayerInfo() {
    Graphics g_1 = GameMidlet.graphics;
    GameMidlet.pushArea(Layout.playerInfoArea);
    // Swapped layout draws the bar's edge strips as vertical lines; otherwise the same pattern is
    // drawn as horizontal lines.
    if (Layout.swapped) {
      drawVerticalGradient(10557207, 12524572, 2, GameMidlet.cameraX - 2);
      drawVLine(g_1, 3, 0, GameMidlet.clipHeight, 14688545);
      drawVLine(g_1, 3, 2, 4, 14959170);
      drawVLine(g_1, 3, GameMidlet.clipHeight - 5, GameMidlet.clipHeight - 3, 14959170);
      drawVLine(g_1, 0, 0, GameMidlet.clipHeight, 9875634);
      drawVLine(g_1, 1, 0, GameMidlet.clipHeight, 4608080);
      drawVLine(g_1, 0, 1, 3, 16777215);
      drawVLine(g_1, 0, GameMidlet.clipHeight - 4, GameMidlet.clipHeight - 2, 16777215);
    } else {
      drawHorizontalGradient(10557207, 12524572, 2, GameMidlet.clipHeight - 2);
      drawLine2(g_1, 0, 3, GameMidlet.cameraX, 14688545);
      drawLine2(g_1, 2, 3, 4, 14959170);
      drawLine2(g_1, GameMidlet.cameraX - 5, 3, GameMidlet.cameraX - 3, 14959170);
      drawLine2(g_1, 0, 0, GameMidlet.cameraX, 9875634);
      drawLine2(g_1, 0, 1, GameMidlet.cameraX, 4608080);
      drawLine2(g_1, 1, 0, 3, 16777215);
      drawLine2(g_1, GameMidlet.cameraX - 4, 0, GameMidlet.cameraX - 2, 16777215);
    }
    GameMidlet.popArea();

  }

  public static final void drawSoftKeys() {
    if (!skipBackground) {
      drawPlayerInfo();
    }
    if (!GameMidlet.isSoftKeysHidden()) {
      String left = GameMidlet.getLeftSoftKeyLabel();
      String right = GameMidlet.getRightSoftKeyLabel();
      GameMidlet.pushArea(Layout.softKeyArea);
      // In swapped layout both labels use anchor 10; otherwise the left label uses 6 and the right
      // label uses 10.
      int anchor = 10;
      GameMidlet.pushArea(Layout.leftSoftKeyArea);
      if (!Layout.swapped) {
        anchor = 6;
      }
      GameMidlet.drawString(8, left, anchor);
      GameMidlet.popArea();
      GameMidlet.pushArea(Layout.rightSoftKeyArea);
      if (!Layout.swapped) {
        anchor = 10;
      }
      GameMidlet.drawString(8, right, anchor);
      GameMidlet.popArea();
      GameMidlet.popArea();
    }
  }

  public static final void drawBox(String str) {
    GameMidlet.pushArea(Layout.progressTextArea);
    GameMidlet.drawString(8, str, 3);
    GameMidlet.popArea();

    GameMidlet.pushArea(Layout.progressBarArea);
    // Progress is indexBuffer[1] out of indexBuffer[0]; a total of 0 is drawn as full (1 of 1),
    // which also avoids dividing by zero.
    int i_9 = GameMidlet.indexBuffer[1], j_11 = GameMidlet.indexBuffer[0];
    if (j_11 == 0) {
      i_9 = 1;
      j_11 = 1;

    }

    Graphics g_1 = GameMidlet.graphics;
    // The fill starts at 1/8 of the width and takes the other 7/8 in proportion. Example: cameraX
    // 160 with 3 of 6 gives 20 + 420/6 = 90 px.
    int k_10 = (GameMidlet.cameraX >> 3) + (GameMidlet.cameraX * i_9 * 7 >> 3) / j_11;
    drawFrame(0, false);

    fillRectColor(g_1, 1, 1, GameMidlet.cameraX - 3, GameMidlet.clipHeight - 3, 3355443);
    drawVLine(g_1, 1, 1, GameMidlet.clipHeight - 2, 4473924);
    drawVLine(g_1, GameMidlet.cameraX - 2, 1, GameMidlet.clipHeight - 2, 4473924);

    drawLine2(g_1, 2, GameMidlet.clipHeight - 2, GameMidlet.cameraX - 3, 4473924);

    drawVLine(g_1, 1, 2, 3, 3355443);
    drawVLine(g_1, GameMidlet.cameraX - 2, 2, 3, 3355443);
    fillRectColor(g_1, 2, 2, GameMidlet.cameraX - 4, 2, 2236962);

    drawVLine(g_1, 1, 1, GameMidlet.clipHeight - 3, 1162222);
    drawVLine(g_1, k_10 - 1, 1, GameMidlet.clipHeight - 3, 1162222);
    drawLine2(g_1, 1, GameMidlet.clipHeight - 2, k_10 - 1, 1162222);
    drawLine2(g_1, 2, 1, k_10 - 2, 1136025);
    drawLine2(g_1, 2, 4, k_10 - 2, 21896);
    drawLine2(g_1, 2, 5, k_10 - 2, 1149115);
    fillRectColor(g_1, 2, 2, k_10 - 3, 2, 2241382);
    drawVLine(g_1, 1, 2, 3, 1136025);
    drawVLine(g_1, k_10 - 1, 2, 3, 1136025);

    GameMidlet.popArea();
  }

  /**
   * flag1 holds when compareValues with mode 2 returns nonzero for the cursor slot and the current
   * value. The menu frame appears after elapsed 400. Prompts and hints appear once elapsed reaches
   * 150 or nothing blocks; when the mode 3 comparison is non-negative, the opposite variant is
   * drawn as well.
   */
  public static final void updateTimers(boolean flag) {
    boolean flag1 = (GameMidlet.compareValues(getSlotValue(cursorSlot), currentValue(), 2) != 0);
    if (GameMidlet.getElapsedPercent() > 400) {
      drawMenuFrame(flag, true, flag1, false);
    }
    if (GameMidlet.getElapsedPercent() >= 150 || !isBlocked()) {
      drawPrompt(flag1, true);
      if (GameMidlet.compareValues(getSlotValue(cursorSlot), currentValue(),
              0 != 0 ? 1 : 3) >= 0)
        drawPrompt(!flag1, false);

      drawHint(flag1, true);
      if (GameMidlet.compareValues(getSlotValue(cursorSlot), currentValue(),
              0 != 0 ? 1 : 3) >= 0)
        drawHint(!flag1, false);
    }
  }

}
