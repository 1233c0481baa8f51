/*
 * Runs an 8x8 tile-matching board shared by one unit (mode 2) or two GameUnit sides through static
 * state. startGame builds the units and color masks, and fillBoard seeds a board with no starting
 * triples, giving each cell a timed drop-in. handleCursorInput moves the cursor and queues
 * commands 64, 65 and 66 for the human; when activePlayer is not 0 it hands off to runAiStep,
 * which walks aiStage through a plan row from aiTables. drawEnemyTurn applies the action chosen by
 * its first argument to the active and opposing units and posts floating text. saveState and
 * loadState must keep the same byte order.
 */
import javax.microedition.lcdui.Image;

public class AppTHQpuqu extends GameMidlet {
  public static int menuCursor;
  public static int scrollOffset;
  public static int columnWidth;
  public static int cellWidth;
  public static int boardX;
  public static int boardY;
  public static int cellHeight;
  public static int bottomY;
  public static int maxItems;
  public static int menuPage;
  public static int labelCount;
  public static long baseTime;
  public static int clipWidth;
  public static int clipHeight;
  public static int bestScore;
  public static int colorIndex;
  public static boolean showHelpGuide;
  public static int dropY;
  public static int phaseStartTime;
  public static long lastTime;
  public static long[] boardKeys;
  public static boolean debugMode;
  /**
   * Shared scratch text: it is read back as textBuffer.toString() right after drawAlignedString
   * calls, so those calls must come just before the read.
   */
  public static StringBuffer textBuffer = new StringBuffer(1000);
  public static boolean cycleFlag;
  public static int comboCount;
  public static byte cachedCount;
  public static boolean restoreSaved;
  public static boolean restoredGame;
  // Low 5 bits: tile type; bits 6 and 7: tile flags.
  public static byte[] board;
  public static int selectedCell;
  public static int swapTargetCell;
  public static int cursorCell;
  /**
   * Packed pixel x,y from packXY; snapCursorPosition sets it directly, and updateCursorPosition
   * sets it with the sliding offset applied.
   */
  public static long cursorPosition;
  public static int previousCursorCell;
  public static int cursorMoveTime;
  public static int cursorMoveDir;
  public static int keyRepeatDelay;
  public static boolean firstKeyPress;
  public static int lastKeyTime;
  public static int lastKeyMask;
  public static int pendingCell;
  public static int pendingCount;
  public static byte activePlayer;
  public static GameUnit[] gameUnits;
  public static byte playerCount;
  public static byte[] unusedColorMasks;
  public static byte gameMode;
  public static boolean turnFlag;
  /**
   * A value of 5 makes every equipped action in drawEnemyTurn also restore 20 health to the active
   * unit.
   */
  public static int hintLevel;
  public static boolean hasPendingMessage;
  public static byte[] playerCounters;
  public static int aiLastActionTime;
  /**
   * AI step state: 0 picks a plan, 1 and 5 queue command 66, 2 moves the cursor, 3 toggles the
   * selection, 4 picks a skill, and anything else resets to 0.
   */
  public static byte aiStage;
  public static boolean roundFinished;
  public static int lastFrameTime;
  public static boolean busyFlag;
  public static byte candidateCount;
  /**
   * One plan row per candidate: [0] target cell, [2] direction bits for the swap, [3] tile type,
   * and [4] is compared with 3 when choosing a skill.
   */
  public static int[][] aiTables;
  public static int level;
  /**
   * Holds -rows << 12, so a drop of 8 rows starts at -32768; stopCellFall zeroes it.
   */
  public static int[] cellFallOffsets;
  public static int[] cellFallStartTimes;
  public static int fallingCellCount;
  public static boolean[] cellFlags;
  public static GameClock gameClock;
  public static int nextFrameTime;
  public static int animTimer;
  public static int nextIdleEffectTime;
  public static int gainedTotal;
  public static int dealtTotal;
  public static boolean hintVisible;
  public static int hintCell;
  public static boolean skipIntroOnce;
  public static int chosenCandidate;
  /**
   * stopCellFall passes the stopped cell's index to setBit here.
   */
  public static long fallingCellMask;
  public static long savedTotal;
  public static byte[] savedHistory;
  public static byte savedLevel;
  public static boolean savedFirstRun;
  public static byte savedSlot;
  public static int savedBest;
  public static byte savedFlags;
  public static byte tutorialStep;
  public static byte savedChoice;
  public static byte[] attackMap;
  public static byte[][] cardLayers;
  public static byte introStage;
  public static GameUnit firstUnit;
  public static GameUnit secondUnit;
  public static byte[] unitColorCosts;
  public static byte[] skillColorCosts;
  public static boolean inGame;
  public static byte[] deckBytes;
  private static Image[] tileImages;
  public static int[] colorTable;
  public static int frameCount;

  public static final void drawEnemyTurn(int numActions, int direction, boolean act1, int magnitude, int eff,
      int dmgMod, boolean equip) {
    // Starts as magnitude, and each branch replaces it with the amount actually produced; the "+"
    // text and the totals use this result.
    int actSrc = magnitude;
    GameUnit actGem = gameUnits[activePlayer];
    GameUnit tgtGem = getOtherUnit();

    // Actions 1 to 4 feed mana slot numActions - 1 with magnitude * eff.
    if (numActions >= 1 && numActions <= 4) {
      prepareManaAction();

      actSrc = actGem.collectMana(numActions - 1, magnitude * eff);
    } else if ((numActions == 7 || numActions == 16) && (gameMode != 2)) {
      prepareAttackAction();

      // Example: magnitude 3 and dmgMod 2 give tot = 3 + 8 = 11; a statValue of 50 then gives 11 +
      // 550/100 = 16, using integer division.
      int tot = magnitude + (dmgMod << 2);
      actSrc = tot + tot * GameUnit.statValue(actGem.stats[4]) / 100;

      // With hasMove true the damage goes to applyDirection for the other side; otherwise
      // takeDamage's return value replaces actSrc.
      if (AppTHQpuqu.hasMove()) {
        AppTHQpuqu.applyDirection(actSrc, tgtGem, AppTHQpuqu.getOtherSide());
      } else if (tgtGem != null) {
        actSrc = tgtGem.takeDamage(actSrc, actGem);
      }

      // The third applyRule argument tells the branches apart: 3 for attack, 4 for shield, 5 for
      // gain.
      actGem.applyEffect(applyRule((byte) 4, 0, 3, tgtGem), tgtGem);
    } else if (numActions == 6) {
      prepareShieldAction();

      actSrc = actGem.applyShield(actSrc, true);

      // The shield amount counts toward dealtTotal, and only when player 0 is acting.
      setChannelEnabled(false, actSrc);

      if (tgtGem != null) {
        tgtGem.applyEffect(applyRule((byte) 4, 0, 4, actGem), actGem);
      }
    } else if (numActions == 5) {
      prepareGainAction();

      actGem.restoreHealth(actSrc, false);

      setChannelEnabled(true, actSrc);

      if (tgtGem != null) {
        tgtGem.applyEffect(applyRule((byte) 4, 0, 5, actGem), actGem);
      }
    } else if (numActions == 8) {
      prepareCoinAction();

      // Adds the raw magnitude; cachedCount is a byte, so totals past 127 wrap.
      cachedCount += magnitude;
    }

    if (equip) {
      String str;
      boolean resMember;

      // Magnitude 5 picks a cell 0 to 4 steps from direction; otherwise the target moves
      // (magnitude >> 1) columns when act1 is set, or that many rows (8 cells each) when it is
      // not. Example: direction 10, magnitude 4, act1 false gives 10 + 2 * 8 = 26.
      int dir = magnitude == 5 ? encodeTile(direction, act1 ? 2 : 4, randomInt(5))
          : direction + (magnitude >> 1) * (act1 ? 1 : 8);

      int srcX = 0;
      int srcY = 0;

      if (dir >= 0) {
        // 24-pixel cells, with x centered by +12. For cell 26 (col 2, row 3) this gives x 60 and y
        // 72. A negative dir leaves 0,0.
        srcX = (dir & 7) * 24 + 12;

        srcY = (dir >> 3) * 24;
      }

      resMember = false;

      int strGem = GameUnit.statIndexFor(numActions);

      if (strGem >= 0) {
        // Chance, in percent from statBonus, of placing a rare tile at dir.
        resMember |= randomInt(100) < GameUnit.statBonus(actGem.stats[strGem], 8);
      }

      if (magnitude >= 3) {
        showFloatingText(buildText("+").append(actSrc).toString(), 1300, mapTileType(numActions), srcX, srcY, true);
      }

      int dy = 96;

      // strGem is reassigned inside the condition, and short-circuiting skips the stat roll
      // entirely when magnitude > 3.
      if (magnitude > 3 || ((strGem = GameUnit.statIndexFor(numActions)) >= 0
          && randomInt(100) < GameUnit.statBonus(actGem.stats[strGem], 4))) {
        hasPendingMessage = true;

        if (magnitude > 3) {
          adjustScore(act1, direction, magnitude);

          str = numberText(magnitude).toString();
          drawAlignedString(labelText(25), 0, str);

          showFloatingText(textBuffer.toString(), 2000, 9, 96, dy, false);

          dy += getFontHeight(9);

          if (gameMode != 2) {
            showFloatingText(getString(26), 2000, 8, 96, dy, false);

            dy += getFontHeight(8);
          }

          // Magnitude 5 forces a rare tile; magnitude 4 calls fillSlots instead.
          if (magnitude == 5) {
            resMember = true;
          } else {
            fillSlots((byte) 1);
          }

          triggerEvent((byte) 2, magnitude, 0);
        } else {
          // Reached when the stat roll succeeds with magnitude 3 or less.
          if (gameMode != 2) {
            showFloatingText(getString(34), 2000, 8, 96, dy, false);

            dy += getFontHeight(8);

            showFloatingText(getString(35), 2000, 8, 96, dy, false);

            dy += getFontHeight(8);
          }
        }
      }

      if (resMember) {
        // randomRareType yields types 9 to 12.
        setCell(dir, randomRareType());

        showFloatingText(getString(27), 2000, 8, 96, dy, false);

        dy += getFontHeight(8);
      }

      if (hintLevel == 5) {
        setChannelEnabled(true, 20);

        actGem.restoreHealth(20, false);

        if (activePlayer == 0) {
          showFloatingText(getString(28), 2000, 9, 96, dy, false);

          dy += getFontHeight(9);

          str = AppTHQpuqu.numberText(20).toString();
          drawAlignedString(labelText(29), 0, str);

          showFloatingText(textBuffer.toString(), 1300, 8, 96, dy, false);
        }
      }
    }
  }

  public static final void setChannelEnabled(boolean flag, int amount) {
    // Only the human side's totals accumulate: flag true adds to gainedTotal, false adds to
    // dealtTotal.
    if ((activePlayer != 0)) {
      return;
    }

    if (flag) {
      gainedTotal += amount;
    } else {
      dealtTotal += amount;
    }
  }

  /**
   * Gives the style index passed to showFloatingText for the "+" amount; actions 7, 8, 16 and any
   * others fall to 6.
   */
  public static final int mapTileType(int actionId) {
    switch (actionId) {
      case 1: {
        return 4;
      }
      case 2: {
        return 5;
      }
      case 3: {
        return 7;
      }
      case 4: {
        return 1;
      }
      case 5: {
        return 3;
      }
      case 6: {
        return 2;
      }
      default: {
        return 6;
      }
    }
  }

  public static final void stopCellFall(int cell) {
    cellFallOffsets[cell] = 0;
    // Each startCellFall increments and each stop decrements, so the calls must pair or
    // fallingCellCount drifts.
    fallingCellCount--;
    fallingCellMask = setBit(fallingCellMask, cell, true);
  }

  public static final void startCellFall(int cell, int rows, int delay) {
    cellFallOffsets[cell] = -rows << 12;
    // The drop begins delay ms after the current game clock time.
    cellFallStartTimes[cell] = gameClock.time + delay;
    fallingCellCount++;
  }

  public static final GameUnit getOtherUnit() {
    if (gameMode != 2) {
      return gameUnits[getOtherSide()];
    } else {
      return null;
    }

  }

  public static final int getOtherSide() {
    if (gameMode != 2) {
      // Parses as (1 + activePlayer) & 1, so side 0 gives 1 and side 1 gives 0.
      return 1 + activePlayer & 1;
    } else {
      return -1;
    }

  }

  public static final boolean hasTileFlag(int pos, boolean high) {
    // high selects bit 7 (128); otherwise bit 6 (64) is tested.
    return (board[pos] & (high ? 128 : 64)) != 0;
  }

  public static final void setTileFlag(int pos, boolean high, boolean set) {
    if (set) {
      board[pos] = (byte) (board[pos] | (high ? 128 : 64));
    } else {
      // 127 and 191 each clear just one flag bit and keep the 5 type bits.
      board[pos] &= high ? 127 : 191;
    }
  }

  public static final void handleCursorInput(boolean pressed) {
    if (isInputBlocked()) {
      return;
    }

    if (activePlayer != 0) {
      runAiStep(pressed);
      return;
    }

    int keys = getFlagMask(false, true, true, true, true);

    if (isFirePressed()) {
      // Fire toggles: if a cell is selected it is cleared, otherwise the cursor cell is selected.
      selectedCell = selectedCell != -1 ? -1 : cursorCell;
      queueCommand(65);
      refreshSelection();
      return;
    }

    if (keys != 0) {
      int row = cursorCell >> 3;
      int col = cursorCell & 7;
      // Only directions that stay on the 8x8 board.
      int dirs = getFlagMask(false, row > 0, row < 7, col > 0, col < 7);

      if (dirs != 0) {
        byte next = encodeTile(cursorCell, dirs, 1);

        // A held direction moves the cursor subject to the repeat delay; any other call turns the
        // direction into a swap request (command 64) toward the neighbour.
        if (pressed) {
          if (gameClock.time - cursorMoveTime > keyRepeatDelay || firstKeyPress) {
            moveCursorTo(next);
            cursorMoveDir = dirs;
            refreshSelection();
          }
        } else {
          swapTargetCell = next;
          queueCommand(64);
        }
      } else {
        // The direction would leave the board, so only the time and key mask are recorded.
        lastKeyTime = gameClock.time;
        lastKeyMask = keys;
      }

      firstKeyPress = false;
      return;
    }

    // With no keys down, the next press moves at once and repeat restarts at 400 ms.
    keyRepeatDelay = 400;
    firstKeyPress = true;
  }

  public static final void moveCursorTo(int cell) {
    if (cursorCell == previousCursorCell) {
      previousCursorCell = cursorCell;
    }

    cursorMoveTime = gameClock.time;
    cursorCell = cell;
    // Key repeat speeds up while a direction is held.
    keyRepeatDelay = maxInt(70, keyRepeatDelay * 5 >> 3);
  }

  private static void runAiStep(boolean pressed) {
    int now = gameClock.time;

    // The AI acts at most once every 500 ms of game clock.
    if (now - aiLastActionTime > 500) {
      aiLastActionTime = now;
      int[] plan = aiTables[getChosenMoveIndex()];

      if (pressed) {
        if (aiStage == 0) {
          chooseAiPlan();
        }

        if (aiStage == 2) {
          moveCursorTo(plan[0]);
          aiStage = 3;
          return;
        }

        if (aiStage == 1) {
          queueCommand(66);
          aiStage = 4;
          return;
        }

        if (aiStage == 4) {
          GameUnit unit = gameUnits[1];
          int pick = randomInt(gameUnits[1].readySkillCount());
          // Picks the pick-th ready skill; the loop below finds that skill's position among the
          // known skills and stores it as selectedSkill.
          int skill = nthSetBit(unit.readySkillMask, pick, 45, 45, true);
          int index = bitCount(gameUnits[1].knownSkillMask);

          while (--index >= 0) {
            if (skill == nthSetBit(gameUnits[1].knownSkillMask, index, 45, 45, true)) {
              GameMidlet.selectedSkill = index;
            }
          }

          aiStage = 5;
          return;
        }

        if (aiStage == 5) {
          aiStage = 6;
          queueCommand(66);
          return;
        }

        if (aiStage == 3) {
          selectedCell = selectedCell != -1 ? -1 : cursorCell;
          queueCommand(65);
          return;
        }

        aiStage = 0;
        return;
      }

      // Any call with pressed false sends a swap from the cursor toward plan[2].
      swapTargetCell = encodeTile(cursorCell, plan[2], 1);
      queueCommand(64);
    }
  }

  private static final void chooseAiPlan() {
    int[] plan = aiTables[getChosenMoveIndex()];
    int type = plan[3];

    // Example: a unit at level 5 uses a skill 20 + 10 = 30% of the time, and only when plan[4] is
    // 3 and the move type is not 7 or 16.
    if (!isSkillLocked() && plan[4] == 3 && !(type == 7 || type == 16) && gameUnits[1].canUseSkill()
        && randomInt(100) < 20 + (gameUnits[1].level << 1)) {
      aiStage = 1;
      return;
    }

    aiStage = 2;
  }

  // Cell index is row * 8 + column.
  public static final byte encodeTile(int cell, int dirs, int step) {
    // Example: for cell 28 (row 3, col 4), if dirX gives 1 and dirY gives 0 with step 1, the
    // result is 29; the byte cast keeps results within byte range.
    return (byte) (cell + dirX(dirs) * step + (dirY(dirs) << 3) * step);
  }

  public static final void startGame() {
    hintVisible = false;
    hintCell = -1;
    // Mode 2 has a single unit and color mask; every other mode has two.
    gameUnits = new GameUnit[gameMode != 2 ? 2 : 1];
    unusedColorMasks = new byte[gameMode != 2 ? 2 : 1];
    gameUnits[0] = firstUnit;
    unusedColorMasks[0] = computeUnusedColorMask(0);
    playerCount = 1;

    if (gameMode != 2) {
      gameUnits[1] = secondUnit;
      unusedColorMasks[1] = computeUnusedColorMask(1);
      playerCount = 2;
    }

    // The restore path leaves the board, units and counters untouched and only resets the cursor
    // and turn state below.
    if (restoreSaved && gameMode != 1) {
      restoredGame = true;
    } else {
      board = new byte[64];
      pendingCell = -1;
      pendingCount = 0;
      activePlayer = 0;
      selectedCell = -1;
      swapTargetCell = -1;
      fillBoard();
      gameUnits[0].reset();

      if (gameMode != 2) {
        gameUnits[1].reset();
      }

      // skipIntroOnce suppresses initRound for one start only, because it is cleared right after.
      if (!skipIntroOnce && gameMode != 1) {
        initRound((byte) 0);
      }

      skipIntroOnce = false;

      if (hasStartBonus()) {
        // The start bonus gives player 0 ten mana in each of the four colors.
        for (int i = 0; i < 4; i++) {
          gameUnits[0].collectMana(i, 10);
        }
      }

      playerCounters[0] = 0;
      playerCounters[1] = 0;
      gainedTotal = 0;
      dealtTotal = 0;
      hintLevel = 0;
      resetHud();
      restoredGame = false;
    }

    hasPendingMessage = false;
    turnFlag = false;
    // Cell 28 is row 3, column 4.
    cursorCell = 28;
    snapCursorPosition();
    selectedCell = -1;
    comboCount = 0;
    EffectLayer.reset();
    lastKeyMask = 0;
    roundFinished = false;
    updateTurnFlag(true);
    setPhase((byte) 4);
  }

  private static final void snapCursorPosition() {
    previousCursorCell = cursorCell;
    // Setting previousCursorCell equal to cursorCell stops updateCursorPosition from sliding.
    cursorPosition = packXY((cursorCell & 7) * 24 + boardX, (cursorCell >> 3) * 24 + boardY);
  }

  // Bit c is set when no known skill costs color c.
  private static final byte computeUnusedColorMask(int player) {
    GameUnit unit = gameUnits[player];
    int present = 0;
    int count = bitCount(unit.knownSkillMask);

    for (int i = 0; i < count; i++) {
      loadSkillCosts(nthSetBit(unit.knownSkillMask, i, 45, 45, true));

      for (int c = 0; c < 4; c++) {
        if (skillColorCosts[c] > 0) {
          present |= 1 << c;
        }
      }
    }

    // Example: skills costing colors 0 and 2 give present 0101, so the mask is 1010.
    return (byte) (0xf & ~present);
  }

  private static final boolean isColorUnused(int type) {
    type--;

    if (hasMove()) {
      // Cost rows hold 4 entries each, and typeId is clamped to rows 13 to 29. A typeId of 40
      // therefore reads index 116 + type.
      int row = clamp(13, gameUnits[1].typeId, 29);
      return unitColorCosts[(row << 2) + type] <= 0;
    }

    return (unusedColorMasks[activePlayer] & 1 << type) != 0;
  }

  public static final void fillBoard() {
    cellFallOffsets = new int[64];
    cellFallStartTimes = new int[64];
    fallingCellCount = 0;
    byte prev = 0;
    byte prev2 = 0;
    byte cell = 0;

    for (int row = 0; row <= 7; row++) {
      for (int col = 0; col <= 7; col++) {
        byte type;

        // Avoid starting with three matching tiles in a row or column.
        if (row > 1) {
          do {
            // From row 2 on, the type must not form a triple with the two cells above; the loop
            // also rerolls when col > 1 and it forms one with the two tiles to the left.
            type = randomTypeAvoiding((byte) (board[cell - 8] & 0x1f), (byte) (board[cell - 16] & 0x1f));
          } while (col > 1 && formsTriple(type, prev, prev2));
        } else {
          type = randomTypeAvoiding(prev, prev2);
        }

        setCell((int) cell, type);
        prev2 = prev;
        prev = type;
        // The base delay falls 50 ms per row toward the bottom (550 ms at row 0, 200 ms at row 7),
        // with a column term and up to 99 ms of random jitter added.
        startCellFall(cell, 8, (7 - row) * 50 + 200 - sinScaled(col * 180 >> 3, 200) + randomInt(100));
        cell++;
      }
    }
  }

  public static final boolean formsTriple(byte first, byte second, byte third) {
    // All three pairs must be compatible, so wild types can join a triple.
    return typesCompatible(first, second) && typesCompatible(second, third) && typesCompatible(first, third);
  }

  public static final byte randomTypeAvoiding(byte first, byte second) {
    byte type;
    // Rerolls until the type makes no triple with the two given types.
    while (formsTriple(type = randomGemType(), first, second)) {
    }
    return type;
  }

  public static final byte randomGemType() {
    int roll = randomInt(100);
    byte type;

    // In mode 2, rolls 0 to 4 give type 8, which also takes the rare range. Otherwise rolls 0 and
    // 1 give rare types, and type 7 becomes 16 when the roll is below 10.
    if (gameMode == 2 && roll < 5) {
      type = 8;
    } else if (roll < 2) {
      type = randomRareType();
    } else if ((type = (byte) (1 + randomInt(7))) == 7 && roll < 10) {
      type = 16;
    }

    return type;
  }

  public static final byte randomRareType() {
    return (byte) (9 + randomInt(4));
  }

  public static final boolean typesCompatible(int type, int other) {
    // Equal types always match. Types 1 to 4 also match 9 to 15; 5, 6 and 8 match only themselves;
    // 7 and 16 pair with each other; other types match 1 to 4 and 9 to 15.
    if (type == other) {
      return true;
    }

    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
        return other >= 9 && other <= 15;
      case 5:
      case 6:
      case 8:
        return false;
      case 7:
        return other == 16;
      case 16:
        return other == 7;
      default:
        return (other >= 1 && other <= 4) || (other >= 9 && other <= 15);
    }
  }

  // Wraps value + delta into the range min..max.
  private static final int wrap(int min, int max, int value, int delta) {
    int result = value + delta;

    if (result > max) {
      // Only one wrap is applied, so the delta must stay within one range width. Example:
      // wrap(-24, 192, 200, 0) gives 200 - 217 = -17.
      result -= max - min + 1;
    } else if (result < min) {
      result += max - min + 1;
    }

    return result;
  }

  public static final int getChosenMoveIndex() {
    // Callers that index aiTables with the result need candidateCount > 0.
    if (candidateCount <= 0) {
      return -1;
    }

    if (activePlayer == 0) {
      return 0;
    }

    return chosenCandidate;
  }

  public static final void updateIdleSparkle() {
    if (getScreenState() != 8 && getScreenState() != 2) {
      if (gameClock.time > nextIdleEffectTime) {
        int tries = 0;
        int cell = randomInt(64);

        // Probes forward from a random cell, wrapping with & 0x3f, and sparkles the first tile of
        // type 1 to 4.
        while (tries < 64) {
          byte type = (byte) (board[cell] & 0x1f);

          if (type >= 1 && type <= 4) {
            EffectLayer.spawnSparkle(cell);
            break;
          }

          tries++;
          cell++;
          cell &= 0x3f;
        }

        // The next sparkle comes 400 to 3399 ms later.
        nextIdleEffectTime = gameClock.time + (400 + randomInt(3000));
      }
    }
  }

  public static final void updateCursorPosition() {
    int x = (cursorCell & 7) * 24 + boardX;
    int y = (cursorCell >> 3) * 24 + boardY;

    // Slide from the previous cell for 200 ms after a move.
    if (previousCursorCell != cursorCell) {
      int remaining = 200 - (gameClock.time - cursorMoveTime);

      if (remaining <= 0) {
        previousCursorCell = cursorCell;
      } else {
        int fromX = (previousCursorCell & 7) * 24 + boardX;

        if (fromX != x) {
          // Example: 100 ms remaining on a one-cell move with dirX giving 1 shifts x back by 100 *
          // 24 / 200 = 12 pixels.
          x = wrap(-24, 192, x, remaining * minInt(absInt(x - fromX), 24) / 200 * -dirX(cursorMoveDir));
        }

        int fromY = (previousCursorCell >> 3) * 24 + boardY;

        if (fromY != y) {
          y = wrap(-24, 192, y, remaining * minInt(absInt(y - fromY), 24) / 200 * -dirY(cursorMoveDir));
        }
      }
    }

    cursorPosition = packXY(x, y);
  }

  public static final boolean canPlayerAct() {
    // Only the human side may act, when no animation runs and screen state is 3, 4 or 6.
    return activePlayer == 0 && !isAnimating()
        && (getScreenState() == 3 || getScreenState() == 4 || getScreenState() == 6);
  }

  public static void advanceTutorialStep() {
    // Only advances step 1 to step 2.
    if (tutorialStep == 1) {
      tutorialStep++;
    }
  }

  public static final int saveState(byte[] bs, int offset) {
    // Layout: 8-byte total, 10 history bytes, level, first-run, slot, 4-byte best, flags,
    // tutorialStep, choice, for 27 bytes in all; it returns the next free offset.
    int pos = writeLong(bs, offset, savedTotal);

    for (int i = 0; i < 10; i++) {
      bs[pos++] = savedHistory[i];
    }

    bs[pos++] = savedLevel;
    bs[pos++] = (byte) (savedFirstRun ? 1 : 0);
    bs[pos++] = savedSlot;
    pos = writeInt(bs, pos, savedBest);
    bs[pos++] = savedFlags;
    bs[pos++] = tutorialStep;
    bs[pos++] = savedChoice;
    return pos;
  }

  public static final int loadState(byte[] bs, int offset) {
    // Fields are read in exactly saveState's order, with the offset moved past the 8- and 4-byte
    // values here.
    savedTotal = readLong(bs, offset);
    offset += 8;

    for (int i = 0; i < 10; i++) {
      savedHistory[i] = bs[offset++];
    }

    savedLevel = bs[offset++];
    savedFirstRun = bs[offset++] == 1;
    savedSlot = bs[offset++];
    savedBest = readInt(bs, offset);
    offset += 4;
    savedFlags = bs[offset++];
    tutorialStep = bs[offset++];
    savedChoice = bs[offset++];
    return offset;
  }

  public static final void resetSavedState() {
    // savedHistory is not cleared; slot, best and choice are set to -1.
    savedTotal = 0L;
    savedLevel = 0;
    savedFirstRun = true;
    savedSlot = -1;
    savedBest = -1;
    savedFlags = 0;
    tutorialStep = 0;
    savedChoice = -1;
  }

}
