/*
 * Drives a movement screen on a node map. handleTurn is polled each tick: it builds a path of
 * direction steps between nodes from cardOrder and directionMask, slides a fixed-point cursor
 * toward the next node, and commits the move once the cursor passes it. Positions are longs with x
 * in the high int and y in the low int. cursorPos2 is the cursor, pendingFlags the destination (-1
 * when none), headerA the target node and moveCost the velocity per step, and updateCamera or
 * updateCursorView2 rederives the view after each cursor change. The class also handles cheat
 * keys, caches slot images behind a dirty bitmask, and draws links, effects and thick lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppTHQpuqu
  extends GameMidlet
{
  public static void activate()
  {
    isActive = true;
  }
  
  public static boolean isAvailable()
  {
    return true;
  }
  
  /**
   * Clears the flag that makes handleTurn queue command 67, then calls markItemsTimed.
   */
  public final void deactivate()
  {
    isActive = false;
    markItemsTimed();
  }
  
  public static void reset()
  {
    refreshScreen();
  }
  
  /**
   * The order of the branches sets their priority: a slide in flight comes first, then the
   * remaining path steps, then load and timing checks, and fresh input only last. A zero cursor
   * means it was never placed, so it is snapped to the active unit's node before anything reads
   * it.
   */
  public static void handleTurn()
  {
    if (cursorPos2 == 0L) {
      resetCursor();
    }
    if (showHandWarning()) {
      return;
    }
    GameUnit side = activeSide;
    if (hasTarget())
    {
      // Moves the cursor by one moveCost step. Only once it has passed the destination is the move
      // snapped and command 69 queued.
      if (advanceCursor())
      {
        commitMove(true);
        
        setPendingCommand(69);
      }
    }
    else {
      // Mid-path: the next recorded step becomes the new target node, and the rest of the path
      // waits for later ticks.
      if (!atPathEnd())
      {
        advancePath();
        setLabel((byte)0);
        return;
      }
      // The gap of 200 against animStep rate-limits this branch, matching the limit in
      // checkMoveInput.
      if ((runNextLoadStep()) && (getFrameTime() - animStep > 200))
      {
        // Above 200, animStep is restamped so the next pass waits again. Otherwise only the screen
        // is refreshed.
        if (getElapsedPercent() > 200)
        {
          animStep = getFrameTime();
          setLabel((byte)1);
        }
        else
        {
          refreshScreen();
        }
      }
      else if (isActive)
      {
        setPendingCommand(67);
      }
      else if (checkGameOver())
      {
        setLabel((byte)2);
      }
      else if (extractField(16L) > 0)
      {
        setLabel((byte)1);
      }
      else
      {
        // A zero mask means no input was accepted, which falls through to trigger 8.
        int moveCode = checkMoveInput();
        if (moveCode != 0)
        {
          // nextStep gives -1 where cardOrder holds no neighbour. buildPath clears the path for a
          // -1 target, so it can be called before the check.
          headerA = nextStep(side.node, moveCode);
          buildPath(side.node, headerA);
          // the step is taken only onto a visited node, unless the cheat toggle is on
          if ((headerA == -1) || !((cheatsEnabled && cheatToggle) || (headerA >= 0 && isBitSet(side.visitedNodes, headerA))))
          {
            // A rejected step leaves no target, so the next tick starts again from input.
            headerA = -1;
            return;
          }
          isSwapped = false;
          

          setLabel((byte)0);
        }
        else
        {
          trigger((byte)8);
        }
      }
    }
  }
  
  /**
   * Direction flags are saved before the cursor moves, so hasCrossedTarget can see whether either
   * axis comparison flipped after moveCost is added.
   */
  public static final boolean advanceCursor()
  {
    updateTargetDirection();
    cursorPos2 = addPacked(cursorPos2, moveCost);
    updateCamera();
    return hasCrossedTarget();
  }
  
  /**
   * cardOrder holds four neighbours per node, indexed by directionCode. For example, node 5 moving
   * with code 1 reads cardOrder[(5 << 2) + 1], which is cardOrder[21].
   */
  public static final byte nextStep(int cell, int dir)
  {
    return cardOrder[((cell << 2) + directionCode(dir))];
  }
  
  /**
   * Snaps the cursor onto the active unit's node and drops the path, the target node and the
   * destination. Does nothing while no unit is active.
   */
  public static final void resetCursor()
  {
    if (activeSide == null) {
      return;
    }
    cursorPos2 = positionOf(activeSide.node);
    updateCamera();
    clearPath();
    headerA = -1;
    pendingFlags = -1L;
  }
  
  /**
   * Snaps the cursor onto the destination, which the last step may have overshot, and clears the
   * destination so hasTarget turns false. The move is applied only when that position is the
   * target node's own position; a halfway destination from setTargetFromMove does not apply it.
   */
  public static final void commitMove(boolean withHint)
  {
    cursorPos2 = pendingFlags;
    pendingFlags = -1L;
    if (isCursorAtTarget()) {
      applyPendingMove(withHint);
    }
    updateCursorView2();
  }
  
  /**
   * Refuses input only when field 17 is at least 2 and field 16 is zero or less. Every other
   * combination accepts input.
   */
  public static boolean canAcceptInput()
  {
    if ((extractField(17L) >= 2) && (extractField(16L) <= 0)) {
      return false;
    }
    return true;
  }
  
  /**
   * True when there is no target node (-1), and also when the cursor sits exactly on the target's
   * packed position.
   */
  public static final boolean isCursorAtTarget()
  {
    if ((headerA != -1) && (cursorPos2 != positionOf(headerA))) {
      return false;
    }
    return true;
  }
  
  /**
   * Zeroing moveCost stops the slide. The unit then takes the target node and the target is
   * cleared, so the optional hint runs after the node has changed.
   */
  public static final void applyPendingMove(boolean withHint)
  {
    moveCost = 0L;
    refreshScreen();
    
    activeSide.node = headerA;
    headerA = -1;
    if (withHint) {
      hintMove();
    }
  }
  
  public static final boolean hasTarget()
  {
    if (pendingFlags != -1L) {
      return true;
    }
    return false;
  }
  
  /**
   * Compares each axis's current "cursor before destination" test with the one saved by
   * updateTargetDirection. For example, x saved as 100 < 120 (true) and x now 124 makes the test
   * false, so the cursor has crossed. Reaching 120 exactly also flips it.
   */
  public static final boolean hasCrossedTarget()
  {
    if ((targetEast != highInt(cursorPos2) < highInt(pendingFlags)) || (targetSouth != lowInt(cursorPos2) < lowInt(pendingFlags))) {
      return true;
    }
    return false;
  }
  
  /**
   * Camera x follows the cursor x less an offset, clamped between zero and a right limit that
   * depends on layout and screen size. Camera y is a quarter of (base - cursor y) and never goes
   * below zero, because the subtraction binds before >> 2.
   */
  public static final void updateCamera()
  {
    if ((!LayoutRects.swapped) && (ScreenSize.current != ScreenSize.initial)) {
      cameraX2 = clamp(highInt(cursorPos2) - 491520, 0, intToFixed(240));
    } else {
      cameraX2 = clamp(highInt(cursorPos2) - 491520, 0, intToFixed(480 - clipWidth - 0));
    }
    cameraY2 = max(0, 983040 - lowInt(cursorPos2) >> 2);
    updateCursorView2();
  }
  
  private static final void updateCursorView2()
  {
    // The subtraction binds before >> 3, so cursorY is (y - intToFixed(200)) shifted right by
    // three.
    cursorX2 = (highInt(cursorPos2) - intToFixed(91));
    cursorY = (lowInt(cursorPos2) - intToFixed(200) >> 3);
  }
  
  /**
   * Records which side of the destination the cursor is on for each axis. It must run before the
   * cursor moves.
   */
  private static final void updateTargetDirection()
  {
    targetEast = (highInt(cursorPos2) < highInt(pendingFlags));
    targetSouth = (lowInt(cursorPos2) < lowInt(pendingFlags));
  }
  
  /**
   * Returns 0 within 200 of getFrameTime's units after the last accepted input. Any non-zero mask
   * restamps animStep, so a held key repeats at most once per interval.
   */
  private static final int checkMoveInput()
  {
    if (getFrameTime() - animStep <= 200) {
      return 0;
    }
    int mask = getFlagMask(false, true, true, true, true);
    if (mask != 0) {
      animStep = getFrameTime();
    }
    return mask;
  }
  
  /**
   * Vertical wins over horizontal, so a mask with both up-negative and left-negative gives 1, not
   * 2. Positive vertical gives 0, negative horizontal 2, positive horizontal 3, and no direction
   * gives -1.
   */
  private static final int directionCode(int dir)
  {
    int horizontal = horizontalDir(dir);
    int vertical = verticalDir(dir);
    int code = -1;
    if (vertical < 0) {
      code = 1;
    } else if (vertical > 0) {
      code = 0;
    } else if (horizontal < 0) {
      code = 2;
    } else if (horizontal > 0) {
      code = 3;
    }
    return code;
  }
  
  public static void refreshView()
  {
    drawView();
  }
  
  public static void checkTimeout()
  {
    if (getElapsedPercent() >= 1100) {
      setPendingCommand(69);
    }
  }
  
  /**
   * Sets the destination halfway from the cursor to the target node: cursor x 100 and node x 140
   * give 100 + 40 / 2 = 120 on that half.
   */
  public static void setTargetFromMove()
  {
    pendingFlags = addPacked(cursorPos2, divPacked(subPacked(positionOf(headerA), cursorPos2), 2));
    updateMoveCost();
  }
  
  public static void confirmTarget()
  {
    setTarget(headerA);
  }
  
  /**
   * A -1 node leaves the destination and moveCost unchanged.
   */
  public static final void setTarget(byte target)
  {
    if (target == -1) {
      return;
    }
    pendingFlags = positionOf(target);
    updateMoveCost();
  }
  
  /**
   * Packs the x into the high int and the y into the low int, the layout that highInt and lowInt
   * read everywhere else.
   */
  public static long positionOf(byte cell)
  {
    return packLong(cellX(cell), cellY(cell));
  }
  
  public static void selectCurrentPosition()
  {
    headerA = activeSide.node;
    pendingFlags = positionOf(headerA);
    updateMoveCost();
  }
  
  /**
   * Sets moveCost to the direction from the cursor to the destination, scaled so each axis is
   * 40960 * d / |d|. A purely rightward move gives x 40960 and y 0. dirty4 records bit 0x8 of that
   * vector's packedDirection.
   */
  private static final void updateMoveCost()
  {
    long diff = subPacked(pendingFlags, cursorPos2);
    int dx = highInt(diff);
    int dy = lowInt(diff);
    int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
    
    moveCost = packLong(fixedDiv(fixedMul(40960, dx), dist), fixedDiv(fixedMul(40960, dy), dist));
    
    dirty4 = ((packedDirection(moveCost) & 0x8) != 0);
  }
  
  /**
   * MapData.nodes stores four bytes per node: byte 0 is x, byte 1 is y and byte 2 the linked node
   * that hasLink reads.
   */
  private static final int cellX(int cell)
  {
    return intToFixed(MapData.nodes[(cell << 2)]);
  }
  
  /**
   * Y is flipped against cursorRow and, unless the layout is swapped, shifted by yOffset. With
   * cursorRow 300, stored y 40 and yOffset 20 the result is intToFixed(280).
   */
  private static final int cellY(int cell)
  {
    return intToFixed(cursorRow - MapData.nodes[((cell << 2) + 1)] + (LayoutRects.swapped ? 0 : LayoutRects.yOffset));
  }
  
  /**
   * One-directional: true only when to is the link stored on from, not the reverse.
   */
  public static final boolean hasLink(byte from, byte to)
  {
    if (MapData.nodes[((from << 2) + 2)] == to) {
      return true;
    }
    return false;
  }
  
  /**
   * Draws dots of sprite 59 between the icon centres of two nodes. A dot uses frame 1 when
   * isCardAvailable holds and frame 0 otherwise, and the pair of active node and target gets its
   * own colour. Dots are spaced 15 pixels apart along the line. For links of 15 pixels or less, dx
   * becomes half the distance and the divisor 7, while dy keeps its scaled value.
   */
  private static final void drawLink(int from, int to)
  {
    int fromIcon;
    int fromWidth = (fromIcon = iconIndex(from)) < 0 ? 1 : getFrameWidth(fromIcon);
    int x1 = computeLimit(from, true) + (fromWidth >> 1);
    int y1 = computeLimit(from, false);
    int toIcon;
    int toWidth = (toIcon = iconIndex(to)) < 0 ? 1 : getFrameWidth(toIcon);
    int x2 = computeLimit(to, true) + (toWidth >> 1);
    int y2 = computeLimit(to, false);
    

    boolean available = isCardAvailable(from, to);
    
    boolean movePair = isMovePair(from, to);
    Graphics g = graphics;
    g.setColor(movePair ? 16711680 : 0);
    int dx = x2 - x1;
    int dy = y2 - y1;
    int dist = fixedToInt(fixedSqrt(intToFixed(dx * dx + dy * dy)));
    int divisor = 15;
    dx = dx * 15 / dist;
    dy = dy * 15 / dist;
    if (dist <= 15)
    {
      dx = dist >> 1;
      divisor = 7;
    }
    int x = x1 + dx;
    int y = y1 + dy;
    // At least one dot is drawn. A 60-pixel link gives 60 / 15 = 4 dots.
    for (int count = max(1, dist / divisor); --count >= 0;)
    {
      drawOutfitTransformed(g, 59, x, y, available ? 1 : 0);
      x += dx;
      y += dy;
    }
    // Only an available link between the active node and the target stores its midpoint, shifted
    // by the clip origin and less 2, in animTotal and animDelay.
    if ((available) && (movePair))
    {
      animTotal = (clipX + min(x1, x2) + (abs(x1 - x2) >> 1) - 2);
      animDelay = (clipY + min(y1, y2) + (abs(y1 - y2) >> 1) - 2);
    }
  }
  
  /**
   * Matches the active node and the target node in either order.
   */
  private static final boolean isMovePair(int first, int second)
  {
    if (((second != headerA) || (first != activeSide.node)) && ((first != headerA) || (second != activeSide.node))) {
      return false;
    }
    return true;
  }
  
  /**
   * At each node, the walk takes the direction that stepBit selects for the destination and stores
   * it in hasMove, ending the list with -1. The loop exits only on reaching to, so the tables must
   * lead there. difficulty is reset to 0 because entry 0 is the step the caller is taking. Equal
   * or -1 endpoints clear the path and return 0.
   */
  public static final int buildPath(byte from, byte to)
  {
    if ((from == to) || (from == -1) || (to == -1))
    {
      clearPath();
      return 0;
    }
    difficulty = 0;
    byte count = 0;
    byte step = from;
    do
    {
      hasMove[count] = stepBit(step, to);
      step = nextStep(step, hasMove[count]);count++;
    } while (step != to);
    hasMove[count] = -1;
    return count;
  }
  
  public static final void clearPath()
  {
    hasMove[0] = -1;
    difficulty = -1;
  }
  
  /**
   * The second argument selects a 2-bit field of directionMask[cell], returned as a single bit.
   * For example, field value 2 gives 1 << 2 = 4.
   */
  private static final byte stepBit(byte cell, byte dir)
  {
    return (byte)(1 << (directionMask[cell] >> (dir << 1) & 0x3));
  }
  
  public static boolean isPathEnd()
  {
    return atPathEnd();
  }
  
  /**
   * Looks one entry past the current step for the -1 terminator. After clearPath, difficulty is
   * -1, so this reads hasMove[0], which is also -1.
   */
  private static final boolean atPathEnd()
  {
    if (hasMove[(difficulty + 1)] == -1) {
      return true;
    }
    return false;
  }
  
  private static final void advancePath()
  {
    difficulty += 1;
    headerA = nextStep(activeSide.node, hasMove[difficulty]);
  }
  
  /**
   * Marks every node on the path from the active node as visited without moving the unit, then
   * clears the path and fires trigger 10. At most 8 steps are applied.
   */
  public static final void applyPath(byte target)
  {
    byte from = activeSide.node;
    buildPath(from, target);
    for (byte index = 0; (index < 8) && (hasMove[index] != -1); index = (byte)(index + 1)) {
      from = nextStep(from, hasMove[index]);
      GameUnit side = activeSide;
      side.visitedNodes = ((int)setBit((long)side.visitedNodes, (long)from, true));
    }
    clearPath();
    trigger((byte)10);
  }
  
  /**
   * Centres a panel of panelWidth on the cursor's screen x, clamped below at 0 and then capped so
   * the panel ends at clipWidth. With x 100, margin 10, panel 60 and clipWidth 120: 100 - 10 - 30
   * = 60, capped at 50.
   */
  public static final int computeViewX()
  {
    int viewX = max(0, fixedToInt(highInt(cursorPos2) - cameraX2) - LayoutRects.marginLeft - (LayoutRects.panelWidth >> 1));
    return min(viewX, clipWidth - LayoutRects.marginLeft - LayoutRects.panelWidth);
  }
  
  /**
   * Equals max(column * rowHeight, cursor y - 58) - (marginTop + headerHeight). With rowHeight 20,
   * column 2, cursor y 100 and a top of 30: max(40, 42) - 30 = 12.
   */
  public static final int computeTilePixelY(int column)
  {
    int offset = fixedToInt(lowInt(cursorPos2)) - 58;
    int columnOffsetY = LayoutRects.marginTop + LayoutRects.headerHeight;
    int tileOffsetX = column * LayoutRects.rowHeight;
    int scrollY = min(columnOffsetY, columnOffsetY - offset + tileOffsetX);
    return -scrollY + tileOffsetX;
  }
  
  /**
   * Sets the target and the destination without recomputing moveCost, unlike setTarget.
   */
  public static final void selectTarget(byte target)
  {
    headerA = target;
    pendingFlags = positionOf(headerA);
  }
  
  /**
   * While cheatsEnabled is set, maps key codes to state edits. Unmatched codes fall to the spell
   * ranges in default and otherwise leave processed false. hasSound, once true, stays true here.
   */
  public final void handleKey3(int key)
  {
    if (!cheatsEnabled) {
      return;
    }
    boolean processed = true;
    switch (key)
    {
    // Sets unlock bits 0 to 17 on the active unit.
    case 276: 
      for (int index = 0; index < 18; index++)
      {
        GameUnit side = AppTHQpuqu.activeSide;
        side.unlockFlags = ((int)setBit((long)side.unlockFlags, (long)index, true));
      }
      break;
    case 4112: 
      players[0].setHealth(players[0].health >> 1, null);
      break;
    case 4113: 
      players[1].setHealth(players[1].health >> 1, null);
      break;
    case 4114: 
      players[0].health = players[0].maxHealth;
      break;
    // Outside mode 2, gives player 0 stats of 30 when a move is available, otherwise zeroes player
    // 1's health. In mode 2 it resets the cached count instead.
    case 4369: 
      if (gameMode != 2)
      {
        if (isMoveAvailable()) {
          for (int index = 0; index < 4; index++) {
            players[0].stats[index] = 30;
          }
        } else {
          players[1].health = 0;
        }
      }
      else if (gameMode == 2) {
        resetCachedCount();
      }
      showTimedPanel("Will win after next move", 2000, 8, 96, 96, false);
      break;
    case 8738: 
      if (isMoveAvailable()) {
        for (int index = 0; index < 4; index++) {
          players[1].stats[index] = 30;
        }
      } else {
        if (gameMode == 2) {}
        players[0].health = 0;
      }
      showTimedPanel("Will lose after next move", 2000, 8, 96, 96, false);
      break;
    case 14707: 
      // Raises cellWidth and the unit's experience by the same 200.
      cellWidth += 200;
      AppTHQpuqu.activeSide.addExperience(200, false);
      showTimedPanel("XP Now: " + AppTHQpuqu.activeSide.experience, 2000, 8, 96, 96, false);
      break;
    case 17476: 
      for (int index = 0; index < 45; index++) {
        AppTHQpuqu.activeSide.setSpellKnown(index, true);
      }
      break;
    case 18067: 
      cellHeight += 500;
      AppTHQpuqu.activeSide.addGold(500, false);
      break;
    case 25185: 
      for (int index = 0; index < 4; index++) {
        players[0].stats[index] += 5;
      }
      players[0].updateStats(true);
      break;
    case 25186: 
      for (int index = 0; index < 4; index++) {
        players[0].stats[index] = players[0].maxStats[index];
      }
      players[0].updateStats(true);
      break;
    case 25187: 
      if (gameMode != 2) {
        for (int index = 0; index < 4; index++) {
          players[1].stats[index] = players[1].maxStats[index];
        }
      }
      players[1].updateStats(true);
      break;
    case 25208: 
      // Flips the toggle that lets handleTurn step onto unvisited nodes.
      cheatToggle = (!cheatToggle);
      break;
    // Both codes set item bits 0 to 25. Only 26214 also sets the order bit at the index
    // findBitIndex returns.
    case 26214: 
    case 26215: 
      for (int index = 0; index < 26; index++)
      {
        GameUnit side = AppTHQpuqu.activeSide;
        side.itemMask = setBit(side.itemMask, index, true);
        if (key == 26214)
        {
          GameUnit current = AppTHQpuqu.activeSide;
          current.itemOrderMask = setBit(current.itemOrderMask, findBitIndex(current.itemMask, index, 26, 26, true), true);
        }
      }
      break;
    case 30340: 
      cachedCount = ((byte)(cachedCount + 1));
      break;
    case 30788: 
      pickCandidate();
      break;
    case 34953: 
      setCell(currentCell, (byte)16);
      markDirty((byte)4);
      pickCandidate();
      break;
    case 39312: 
    case 39313: 
    case 39314: 
    case 39315: 
    case 39316: 
    case 39318: 
    case 39319: 
      // The low nibble picks the attribute: 39314 is 0x9992, so index 2. The panel line moves 10
      // pixels down per index.
      int temp = 0xF & key;
      players[0].attributes[temp] += 1;
      players[0].recalcAttributes();
      showTimedPanel(getLabelPrefix() + "=" + players[0].attributes[temp], 2000, 10, 96, 50 + 10 * temp, false);
      break;
    default: 
      // Codes 12544 to 12612 edit activeState and 12800 to 12868 the active unit. The offset is
      // read as two decimal digits packed in hex nibbles, so 12835 (offset 0x23) selects spell 23.
      boolean useFirst = (12544 <= key) && (key <= 12612);
      
      boolean isSpellKey = ((12800 <= key) && (key <= 12868)) || (useFirst);
      GameUnit target = AppTHQpuqu.activeSide;
      if (useFirst) {
        target = activeState;
      }
      if (isSpellKey)
      {
        int digit16 = key - (useFirst ? 12544 : 12800);
        int digit10 = (digit16 >> 4) * 10 + (digit16 & 0xF);
        
        // at most six spells equipped: drop one before toggling another
        if (countSetBits(target.equippedSpells) >= 6)
        {
          int first = findBitIndex(target.equippedSpells, 0, 45, 45, true);
          int again = findBitIndex(target.equippedSpells, 0, 45, 45, true);
          target.equippedSpells = setBit(target.equippedSpells, first, !isBitSet(target.equippedSpells, again));
        }
        // Toggles whether the spell is known, then separately toggles its equipped bit.
        target.setSpellKnown(digit10, !target.knowsSpell(digit10));
        target.equippedSpells = setBit(target.equippedSpells, digit10, !isBitSet(target.equippedSpells, digit10));
        break;
      }
      processed = false;
    }
    hasSound = (hasSound) || (processed);
  }
  
  public static final String getLabelPrefix()
  {
    return "";
  }
  
  /**
   * Creates images only once, each sized from the width (high) and height (low) packed in
   * randomTable, and only for slots whose bit is set in the constant mask 4. A full redraw is
   * marked so their contents are painted before use.
   */
  public static final void loadImages()
  {
    if (images2 == null)
    {
      images2 = new Image[5];
      cachedGraphics = new Graphics[5];
      int i = 5;
      while (--i >= 0) {
        if (isBitSet(4L, i))
        {
          images2[i] = Image.createImage(highInt(randomTable[i]), lowInt(randomTable[i]));
          cachedGraphics[i] = images2[i].getGraphics();
        }
      }
      markDirty((byte)4);
    }
  }
  
  /**
   * Drops every image and its Graphics and requests garbage collection. loadImages rebuilds them
   * on next use.
   */
  public static final void releaseImages()
  {
    if (images2 != null)
    {
      int i = 5;
      while (--i >= 0)
      {
        images2[i] = null;
        cachedGraphics[i] = null;
      }
      images2 = null;
      cachedGraphics = null;
      System.gc();
    }
  }
  
  /**
   * Type 4 means a full redraw: dirtyMask2 becomes 4, and fullRedraw makes drawSlotContent repaint
   * the corners too. Any other type sets its own bit, but only if mask 4 enables that slot.
   */
  public static final void markDirty(byte type)
  {
    if (type == 4)
    {
      dirtyMask2 = 4;
      fullRedraw = true;
    }
    else if (isBitSet(4L, type))
    {
      dirtyMask2 = ((byte)(int)setBit((long)dirtyMask2, (long)type, true));
    }
  }
  
  /**
   * Passes every slot whose bit is clear in mask 0, which is all five, and drawSlot skips slots
   * not enabled. fullRedraw is cleared only after every slot has run.
   */
  public static final void redrawDirty()
  {
    if (images2 == null) {
      loadImages();
    }
    int i = 5;
    while (--i >= 0) {
      if (!isBitSet(0L, i)) {
        drawSlot(i);
      }
    }
    fullRedraw = false;
  }
  
  /**
   * Repaints the slot's image only while its dirty bit is set, clearing the bit afterwards. It
   * always blits the image at the slotPositions entry with anchor 20, which is TOP | LEFT.
   */
  public static final void drawSlot(int type)
  {
    if (images2 == null) {
      loadImages();
    }
    if (isBitSet(4L, type))
    {
      long loc = slotPositions[type];
      int x = highInt(loc);
      int y = lowInt(loc);
      if (isBitSet(dirtyMask2, type))
      {
        drawSlotContent(type, x, y);
        dirtyMask2 = ((byte)(int)setBit((long)dirtyMask2, (long)type, false));
      }
      if (type == 2) {
        graphics.drawImage(images2[type], x, y + 0, 20);
      } else {
        graphics.drawImage(images2[type], x, y, 20);
      }
    }
  }
  
  private static Image[] images2;
  private static Graphics[] cachedGraphics;
  private static Graphics activeGraphics;
  /**
   * Swaps the shared graphics for the slot's own and translates by the slot position, so code
   * drawing in screen coordinates lands inside the image. The translate back and the restore must
   * both follow, or later drawing would go to the image or be shifted.
   */
  public static final void drawSlotContent(int type, int x, int y)
  {
    activeGraphics = graphics;
    graphics = cachedGraphics[type];
    graphics.translate(-x, -y);
    switch (type)
    {
    case 2: 
      if (fullRedraw) {
        drawCorners();
      }
      drawSpellGrid(false, true);
      break;
    default: 
      break;
    }
    graphics.translate(x, y);
    graphics = activeGraphics;
  }
  
  /**
   * Clipped to effectClip and reset afterwards. The frame starts at (targetX - 1) * 4 + 3 and
   * steps back by the absolute polarX of the rotation's upper 16 bits scaled by 180 / angleScale.
   */
  public static final void drawSpinEffect(Effect effect)
  {
    setClipRect(effectClip, 0, 0);
    int baseFrame = (effect.targetX - 1 << 2) + 3;
    int frame = baseFrame - abs(polarX((effect.rotation >>> 16) * 180 / effect.angleScale(), 3));
    drawOutfitTransformed(graphics, 57, effect.x, effect.y, frame);
    resetClip();
  }
  
  /**
   * Reseeding from x and variant replays the same random sequence every frame, so each particle
   * keeps its path while only progress changes. Each particle's factor t is 4096 plus a random
   * multiple of 81, scaled by progress, and only particles with t at most 1024 are drawn.
   */
  public static final void drawParticleBurst(Effect effect)
  {
    int progress = effect.progress();
    int originX = effect.targetX;
    int originY = effect.targetY;
    int count = effect.amount;
    int variant = effect.variant;
    Effect.seed = effect.x + (variant << 1);
    for (int n = 0; n < count; n++)
    {
      int t = fixedMul(4096 + Effect.random(++Effect.seed) % 50 * 81, progress);
      int offsetX = -((effect.x - originX) * t) >> 10;
      int offsetY = -((effect.y - originY) * t) >> 10;
      if (t <= 1024)
      {
        int px = offsetX + polarX((t >> 1) % 360, 20480);
        int py = offsetY + polarY((t >> 1) % 360, 20480);
        int jitterX = Effect.random(++Effect.seed) % 48;
        int jitterY = Effect.random(++Effect.seed) % 48;
        // variant picks a group of four frames, and the frame within it comes from how far t is
        // below 1024.
        drawOutfitTransformed(graphics, 63, fixedToInt(effect.x + px) + jitterX, fixedToInt(effect.y + py) + jitterY, (variant - 1 << 2) + (12 * (1024 - t) >> 10 & 3));
      }
    }
  }
  
  /**
   * Seeding from amount keeps the debris pattern identical each frame. targetX gives the piece
   * count and targetY the colour and palette. phase is progress * 4 / 1024, and dy gains a term
   * growing with progress.
   */
  public static final void drawExplosion(Effect effect)
  {
    int count = effect.targetX;
    Effect.seed = effect.amount;
    int progress = effect.progress();
    int palette = paletteIndex(effect.targetY);
    int phase = progress << 2 >> 10;
    graphics.setColor(blendColor(effect.targetY, 16777215, progress >> 2));
    for (int n = 0; n < count; n++)
    {
      int angle;
      int dx = fixedMul(polarX(angle = -90 - Effect.random(++Effect.seed) % 180, 360448), Effect.random(++Effect.seed) % 4096);
      int dy = fixedMul(polarY(angle, 720896), Effect.random(++Effect.seed) % 4096) + (180224 * progress >> 10);
      drawOutfitTransformed(graphics, 64, effect.x + fixedToInt(dx * progress >> 10) + Effect.random(++Effect.seed) % 24, effect.y + fixedToInt(dy * progress >> 10) + Effect.random(++Effect.seed) % 24, 
        (palette - 1 << 2) + phase);
    }
    // grows for the first half of the effect, then shrinks
    int size;
    if ((size = 77 * progress >> 10) > 38) {
      size = 77 - size;
    }
    // At progress 512 the size is 77 * 512 >> 10 = 38. At 1024 it is 77, above 38, so it becomes
    // 0.
    drawGlow(graphics, effect.x - (size >> 1) + 12, effect.y - (size >> 1) + 12, size);
  }
  
  /**
   * Draws width parallel one-pixel lines stacked across the main axis. Backing up half the width
   * and stepping n from 1 centres the band: width 4 gives offsets -1 to 2, and width 0 draws
   * nothing.
   */
  public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int width)
  {
    int stepX;
    int stepY;
    if (abs(x2 - x1) > abs(y1 - y2))
    {
      stepX = 0;
      stepY = 1;
      y1 -= width >> 1;
      y2 -= width >> 1;
    }
    else
    {
      x1 -= width >> 1;
      x2 -= width >> 1;
      stepX = 1;
      stepY = 0;
    }
    for (int n = 1; n < width + 1; n++) {
      drawLine(g, x1 + stepX * n, y1 + stepY * n, x2 + stepX * n, y2 + stepY * n);
    }
  }
  
  public static boolean cheatsEnabled;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int cursorRow;
  public static int menuPage;
  public static long effectClip;
  public static int gameState2;
  public static int frameCount2;
  public static int elapsedTime3;
  public static int pointerX;
  public static int animState;
  public static int selectedIndex;
  public static long[] slotPositions;
  public static long[] randomTable;
  public static int[][] labelData;
  public static byte cachedCount;
  public static int currentCell;
  public static int menuIndex;
  public static GameUnit[] players;
  public static byte gameMode;
  public static boolean gameOver;
  public static boolean drawEnabled;
  public static int cellWidth;
  public static int cellHeight;
  public static byte[] cellOwners;
  public static byte[] cellRotation;
  public static byte[] cellFlags;
  public static byte[] cardSuits;
  public static GameUnit activeSide;
  public static GameUnit activeState;
  public static long gameSeed;
  public static long flagsWork;
  public static boolean isSwapped;
  public static boolean isActive;
  public static StringBuffer statusText;
  public static byte[] cardOrder;
  public static int[] directionMask;
  public static int cameraX2;
  public static int cameraY2;
  public static int cursorX2;
  public static int cursorY;
  /**
   * Target node of the current step, -1 when none.
   */
  public static byte headerA;
  /**
   * Cursor position, packed x high and y low. 0 means not yet placed.
   */
  public static long cursorPos2;
  /**
   * Destination of the slide, -1 when none, which is exactly what hasTarget tests.
   */
  public static long pendingFlags;
  public static long moveCost;
  public static boolean dirty4;
  /**
   * Direction bits of the current path, ended by -1.
   */
  public static byte[] hasMove;
  /**
   * Index in hasMove of the step being taken, -1 when there is no path.
   */
  public static byte difficulty;
  public static long limit2;
  public static boolean targetEast;
  public static boolean targetSouth;
  /**
   * Time of the last accepted input or restamp, shared by handleTurn and checkMoveInput.
   */
  public static int animStep;
  public static int animTotal;
  public static int animDelay;
  public static boolean cheatToggle;
  public static boolean hasSound;
  /**
   * One bit per image slot whose content must be repainted.
   */
  public static byte dirtyMask2;
  public static boolean fullRedraw;
}
