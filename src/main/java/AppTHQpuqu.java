/**
 * Runs the turn logic of a two-player tile board game on an 8x8 board, keeping all shared state in
 * static fields: the board, per-column refill flags, the swap cells fromSlot and pendingCell2, the
 * players array with activePlayer, and gameMode, which switches rule sets. A swap goes through
 * swapPending and showStartMessage. drawCandidates rebuilds cleared areas and marked lines, drops
 * tiles down the flagged columns and refills them from the top. resetLevel then passes the turn.
 * Pieces are picked from a hand mask by the GameMidlet.coins index and played through dropPiece
 * and placePiece, which pay stock costs. The refresh methods request commands 67 and 69 to leave a
 * state.
 */
public class AppTHQpuqu extends GameMidlet {

    public static int clipY;
    public static int clipWidth;
    public static int cursorRow;
    public static int gameState2;
    public static long lastTickTime2;
    public static int selectedIndex;
    public static long borderImage;
    public static int retryCount;
    public static int scrollOffset;
    public static int timerValue;
    public static int selectedItem;
    public static int scrollX;
    public static int bonusPoints;
    public static int columnWidth;
    public static int pointerX;
    public static int elapsedTime3;
    public static int currentMenu;
    public static int adCounter;
    public static int tempCounter;
    public static int tempIndex;
    public static int tempOffset;
    public static int tempLimit;
    public static int tempStep;
    /**
     * Shared text builder: getSummary and the counter messages insert text at its front and read
     * the whole buffer back with toString.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static int labelCount;
    public static int labelRowEnd;
    public static int labelColumnEnd;
    public static int labelTimer;
    public static byte cachedCount;
    /**
     * Bits 0-7 mark rows and bits 8-15 mark columns for clearMarkedCells, which clears the mask
     * after re-rolling them.
     */
    public static int dirtyMask;
    public static boolean resumePending;
    /**
     * 64 cells in row-major order, cell = row * 8 + column, so cell & 7 is the column and cell >>
     * 3 the row; only the low five bits are read as the tile type, with 0 meaning empty.
     */
    public static byte[] board;
    /**
     * fromSlot and pendingCell2 are the two cells of a swap, with -1 meaning none; swapPending
     * indexes board with both, so both must be 0-63 when it runs.
     */
    public static int fromSlot;
    public static int pendingCell2;
    public static int currentCell;
    public static int savedCell;
    public static int swapState;
    public static int swapTimer;
    public static int swapStep;
    public static int delayFrames;
    public static int turnTimer;
    public static int turnStep;
    public static int frameCount2;
    public static int mapIndex;
    public static byte activePlayer;
    public static GameUnit[] players;
    public static byte playerCount;
    public static byte gameMode;
    public static boolean hasHint;
    public static boolean busyFlag;
    public static int activeDepth;
    public static int hintLevel;
    public static boolean hasPendingMessage;
    /**
     * Indexed by player; a nonzero entry makes resetLevel spend one unit instead of passing the
     * turn to that player.
     */
    public static byte[] counters;
    public static int bottomY;
    public static byte aiStage;
    public static boolean flagCheck;
    public static boolean alternateMode;
    public static int accumulatedCost;
    public static int dropY;
    public static boolean isDemo;
    public static boolean blackWon;
    public static byte candidateCount;
    public static int[] cellValues;
    public static int activeTileCount;
    /**
     * One flag per board column marking it for the drop-and-refill pass; drawCandidates clears all
     * eight at its end.
     */
    public static boolean[] flags;
    public static byte[] candidateCells;
    public static byte candidateTotal;
    public static FontCache player;
    public static boolean screenReady;
    public static boolean gameOver;
    public static boolean flagU;
    public static boolean drawEnabled;
    public static int lastMoveTime;
    public static int lastActionTime;
    public static boolean lockShown;
    public static int gridX;
    public static int chosenCandidate;
    public static long boardHash;
    public static byte handCount;
    public static byte introStage;
    public static byte[] cardRankAlt;
    public static byte[] firstRunesData;
    public static GameUnit activeSide;
    public static GameUnit activeState;
    public static long bitmask;
    /**
     * Lasts for one finishTurn call only, which always clears it.
     */
    public static boolean skipTick;
    public static byte[] frameTable;
    public static byte[] attackMap;
    public static byte[] attackMask;
    public static byte[] cardOrder;
    public static boolean dirty4;
    public static byte[] moveTable;
    public static int lastDelay;
    public static int lastInputTime;
    private static int pendingCount;
    public static int[] colorTable;

    /**
     * Re-rolls every cell of the rows (bits 0-7) and columns (bits 8-15) marked in the dirty mask.
     */
    public static final void clearMarkedCells() {
        // Only game mode 2 uses line clearing; with an empty mask nothing is re-rolled.
        if ((gameMode == 2 ? 1 : 0) == 0 || dirtyMask == 0) {
            return;
        }
        int index = 16;
        while (--index >= 0) {
            // Example: bit 3 re-rolls row 3, cells 24-31; bit 10 re-rolls column 2, cells 2, 10,
            // ..., 58. A cell where a marked row and a marked column cross is re-rolled twice.
            if (isBitSet(dirtyMask, index)) {
                if (index < 8) {
                    for (int col = 0; col < 8; col++) {
                        markCell((index << 3) + col);
                    }
                } else {
                    for (int col = 0; col < 8; col++) {
                        markCell((index - 8) + (col << 3));
                    }
                }
            }
        }
        dirtyMask = 0;
    }

    /**
     * Replaces a single cell, counting removed tiles of type 8, and flags its column.
     */
    public static final void markCell(int cell) {
        if ((byte) (board[cell] & 31) == 8) {
            // The type is read before the cell is replaced, so the count reflects the removed
            // tile; in mode 2, canMoveNow and isActivePlayerTurn compare this count with
            // cardRankAlt2().
            cachedCount = (byte) (cachedCount + 1);
        }
        setCell(cell, drawCell(cell, true, true));

        boolean[] zArr = flags;
        // The column is flagged so the drop pass in drawCandidates refills it.
        int i2 = cell & 7;
        zArr[i2] = true;
    }

    /**
     * Sets the cached count to the required tile count.
     */
    public static final void resetCachedCount() {
        cachedCount = (byte) cardRankAlt2();
    }

    /**
     * Checks whether the cell under the current selection is owned by the active side and not yet used.
     */
    public static boolean hasMovableSide() {
        // hasMovableSide, moveActiveSide, canAdvanceSide and getSummary all resolve the selection
        // with the same arguments, so they act on the same cell; changing one call alone would
        // make them disagree.
        int cell = applyDirectionCell(activeSide.ownedCells, GameMidlet.delay, 26, 26, true);
        if (isBitSet(activeSide.ownedCells, cell) && !isBitSet(activeSide.usedCells, cell)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the cell under the current selection as used by the active side.
     */
    public static final void moveActiveSide() {
        GameUnit side = activeSide;
        // setBit returns the new mask, so the result must be stored back into usedCells.
        side.usedCells = setBit(side.usedCells, applyDirectionCell(side.ownedCells, GameMidlet.delay, 26, 26, true), true);
    }

    /**
     * Checks whether the selected cell is free for the active side and fewer than three moves are recorded.
     */
    public final boolean canAdvanceSide() {
        if (!activeSide.containsCell(applyDirectionCell(activeSide.ownedCells, GameMidlet.delay, 26, 26, true))
                && countSetBits(activeSide.moveMask) < 3) {
            return true;
        }
        return false;
    }

    /**
     * Ends the turn, storing the active side's moves unless the tick was skipped.
     */
    public static void finishTurn() {
        drawCandidatesTimed(3, GameMidlet.delay);
        if (!skipTick) {
            // bitmask keeps its previous value when setSkipTick was called before this turn end.
            bitmask = activeSide.moveMask;
        }
        // Cleared unconditionally, so a skip affects one turn end only.
        skipTick = false;
        trigger((byte) 12);
    }

    public static void setSkipTick() {
        skipTick = true;
    }

    /**
     * Redraws the candidates when the delay changed, then updates the scroll.
     */
    public static void tickGame() {
        // While the hand warning is shown, nothing else is updated this tick.
        if (showHandWarning()) {
            return;
        }
        if (lastDelay != GameMidlet.delay) {
            // Redrawn only when the selection GameMidlet.delay differs from lastDelay.
            drawCandidatesTimed(3, GameMidlet.delay);
        }
        updateScroll();
    }

    public final String getSummary() {
        if ((gameMode == 2 ? 1 : 0) != 0) {
            // Mode 2 names the selected cell from string 361 onwards; other modes use string 274
            // onwards by the active state's frame value, the same range placePiece uses for
            // pieces. The text goes to the front of textBuffer and the whole buffer is returned.
            tryPlayOp(152);
            GameMidlet.insertText(textBuffer, 0, GameMidlet.getString(361 + applyDirectionCell(activeSide.ownedCells,
                    GameMidlet.delay, 26, 26, true)));
        } else {
            tryPlayOp(150);
            GameMidlet.insertText(textBuffer, 0, GameMidlet.getString(274 + GameMidlet.getFrameValue(13, activeState.kind, 29)));
        }
        return textBuffer.toString();
    }

    /**
     * Takes the given amount from a randomly chosen stock slot that both the attack map and the unit allow.
     */
    public static final void applyDirection(int cell, GameUnit unit, int dir) {
        int found = -1;

        // The search starts at a random slot and wraps with & 3, so each of the four slots is
        // tried once; a start of 2 checks 2, 3, 0, 1.
        int slot = GameMidlet.randomInt(4);
        for (int i2 = 0; i2 < 4; i2++) {
            // attackMap holds four entries per kind, so the row starts at frame value * 4; the
            // slot must be allowed there and the unit must still have stock in it.
            if ((attackMap[(GameMidlet.getFrameValue(13, players[1].kind, 29) << 2) + slot] > 0 ? 1 : 0) != 0 && unit.stock[slot] > 0) {
                found = slot;
                break;
            }
            slot = (slot + 1) & 3;
        }
        // When no slot qualifies nothing is taken.
        if (unit != null && found >= 0) {
            unit.changeStock(found, -cell);
        }
    }

    public static boolean canContinue() {
        // Continuing needs the game unlocked, player 0 to move, a hand active whenever canCall()
        // holds outside demo mode, and isStageTwo() false; && binds tighter than ||, which groups
        // the third test.
        if (isLocked()
                || (activePlayer == 0 ? 1 : 0) == 0
                || (canCall() && !isDemoMode() ? 1 : 0) != 0 && !isHandActive()
                || isStageTwo()) {
            return false;
        }
        return true;
    }

    public static void startRound() {
        if (!hasHand()) {
            // checkPendingRedraw reads this flag to request command 67.
            gameOver = true;
        }
    }

    public static void startGame3() {
        // The timer started here drives player.time, which refreshBoard and resetLevel read;
        // handleFrame stops it and clears screenReady.
        player.start();
        screenReady = true;
        gameOver = false;
        updateTimers2();
    }

    /**
     * Shows the end-of-game message once the game is over, then requests command 69 when it has expired.
     */
    public final void updateRound() {
        int text;
        // z is true outside mode 2; z2 holds the message back there while players[1] (when
        // isActivePlayerTurn() is true) or players[0] still has a nonzero state, unless hasMove()
        // and wasLastTile2() both hold.
        boolean z = (gameMode == 2 ? 1 : 0) == 0;
        boolean z2 = z && (!hasMove() || !wasLastTile2()) && players[isActivePlayerTurn() ? 1 : 0].state != 0;
        if (!z2 && !lockShown) {
            // lockShown makes the message show once; later calls take the second branch.
            lockShown = true;
            labelCount = 0;
            if (isLocked()) {
                // Text 38 or 42 when locked, 36 or 37 otherwise, the first of each pair when
                // isActivePlayerTurn() is true.
                text = isActivePlayerTurn() ? 38 : 42;
            } else {
                text = isActivePlayerTurn() ? 36 : 37;
            }
            showMessage(GameMidlet.getString(text), 4000, 9, 96, 144, false);
        } else if (lockShown && labelCount <= 0) {
            if ((gameMode == 2 ? 1 : 0) == 0) {
                // Outside mode 2, activePlayer becomes 0 when isActivePlayerTurn() is true and 1
                // otherwise, before command 69 is requested.
                activePlayer = (byte) (isActivePlayerTurn() ? 0 : 1);
            }
            GameMidlet.setPendingCommand(69);
        }
        // The board keeps updating on every call, whichever branch ran.
        refreshBoard();
    }

    /**
     * Applies the outcome of the finished move for the active game mode and resets the selection.
     */
    public final void handleFrame() {
        // State 18 skips the move outcome and instead spends one introStage when canCall() holds
        // and stages remain.
        if (GameMidlet.getCurrentState() != 18) {
            trigger((byte) 7);
            fromSlot = -1;
            // The outcome is applied only when isActivePlayerTurn() is true; the branches are
            // tried in order, so hasMove() takes priority over the game mode.
            if (isActivePlayerTurn()) {
                if (hasMove()) {
                    int cell = GameMidlet.getFrameValue(13, activeState.kind, 29);
                    activeSide.markTile(cell, true);
                    // The tile is always marked, but joins the hand only while the hand mask has
                    // fewer than six bits; a hand of six keeps its size.
                    if (countSetBits(activeSide.handMask) < 6) {
                        GameUnit side = activeSide;
                        side.handMask = setBit(side.handMask, cell, true);
                    }
                } else if ((gameMode == 2 ? 1 : 0) != 0) {
                    moveActiveSide();
                } else if ((gameMode == 0 ? 1 : 0) != 0) {
                    // Mode 0 stores the gained cell, or -1, in gridX before the piece state is
                    // reset and the masks are applied.
                    gridX = hasPendingWork();
                    resetPieceState();
                    activeSide.applyPrimary(activeState.primaryMask, true);
                    activeSide.applySecondary(activeState.secondaryMask, true);
                } else if ((gameMode == 1 ? 1 : 0) != 0) {
                    activeSide.applyPrimary(activeState.primaryMask, true);
                    activeSide.applySecondary(activeState.secondaryMask, true);
                }
            }
        } else if (canCall() && introStage > 0) {
            introStage = (byte) (introStage - 1);
        }
        // This cleanup runs in every state, including 18, so the timer always stops and both
        // players are refreshed.
        pendingCell2 = -1;
        player.stop();
        screenReady = false;
        resetScreen2();
        refreshPlayers(true);
    }

    public final boolean isHandActive2() {
        if (!isSwappedState() && isActivePlayerTurn() && ((gameMode == 0 ? 1 : 0) != 0 || hasMove())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cell gained by the active side, or -1 when there is none.
     */
    public static final int hasPendingWork() {
        if (isFlagThreeSet()) {
            // With flag three set but a kind other than 18, -1 is returned without checking flag
            // two.
            if (activeState.kind == 18) {
                // The gained cell comes from firstRunesData by the active side's kind and is also
                // added to its owned cells.
                byte b1 = firstRunesData[activeSide.kind];
                activeSide.ownedCells = setBit(activeSide.ownedCells, b1, true);
                return b1;
            }
        } else if (isFlagTwoSet()) {
            return activeSide.counterChoice(players[1].lastChoice);
        }
        return -1;
    }

    /**
     * Requests command 67 once the game is over and no hand is shown.
     */
    public static final boolean checkPendingRedraw() {
        // Returns false and requests nothing until startRound has set gameOver and no hand is
        // shown.
        if (!gameOver
                || hasHand()) {
            return false;
        }
        GameMidlet.setPendingCommand(67);
        return true;
    }

    /**
     * Swaps the tiles of the source and target cells.
     */
    public static void swapPending() {
        // The source type is saved first because setCell overwrites the source before the target
        // is written; only the low five type bits are copied.
        byte b1 = (byte) (board[fromSlot] & 31);
        setCell(fromSlot, (byte) (board[pendingCell2] & 31));
        setCell(pendingCell2, b1);
        markDirty((byte) 2);
        // onSwap and event 17 run only in state 11.
        if (GameMidlet.getCurrentState() == 11) {
            onSwap();
            trigger((byte) 17);
        }
    }

    /**
     * Updates the timer, both players and the board, and requests command 69 when the state has run long enough.
     */
    public static void refreshBoard() {
        player.update();
        boolean z = true;
        // z2 marks states 6 and 11 always, and 7 only with activeDepth 0, since && binds tighter
        // than ||; the board is marked dirty in those states or while activeTileCount is positive.
        boolean z2 = GameMidlet.getCurrentState() == 6 || GameMidlet.getCurrentState() == 11 || GameMidlet.getCurrentState() == 7 && activeDepth == 0;
        if (!z2 && activeTileCount <= 0) {
            z = false;
        }
        if (z) {
            markDirty((byte) 2);
        }
        players[0].reset();
        // Mode 2 uses only players[0], so players[1] is left alone.
        if ((gameMode == 2 ? 1 : 0) == 0) {
            players[1].reset();
        }
        tryAiEvent();
        Board.update(player.time);
        updateViewTarget();
        checkTimeout2();
        // These states wait for an elapsed percent of 200 before command 69; otherwise only state
        // 4 requests it, at 100.
        if (z2) {
            if (GameMidlet.getElapsedPercent() >= 200) {
                GameMidlet.setPendingCommand(69);
                return;
            }
            return;
        }
        if (GameMidlet.getCurrentState() == 4 && GameMidlet.getElapsedPercent() >= 100) {
            GameMidlet.setPendingCommand(69);
        }
    }

    public static void redrawBoth() {
        redrawSide(true);
        redrawSide(false);
    }

    /**
     * Updates the timer and board, requesting command 69 once more than 100 has elapsed.
     */
    public static void redrawScreen() {
        player.update();
        Board.update(player.time);
        // Strictly greater than 100, unlike the >= tests in refreshBoard.
        if (GameMidlet.getElapsedPercent() > 100) {
            GameMidlet.setPendingCommand(69);
        }
    }

    /**
     * Clears the area around each candidate cell, then lets the remaining tiles fall and refills the columns.
     */
    public static void drawCandidates() {
        if (hasHint) {
            trigger((byte) 3);
        }
        candidateTotal = 0;
        markCandidates(true);
        markCandidates(false);
        // Each candidate clears a 3x3 block around it, trimmed at the edges: w is 2 in column 0 or
        // 7, and the row count is 2 in row 0 or 7.
        for (int i2 = 0; i2 < candidateTotal; i2++) {
            byte cell = candidateCells[i2];
            int bit = cell & 7;
            int row = cell >> 3;
            int w = bit > 0 && bit < 7 ? 3 : 2;
            int count = w * (row > 0 && row < 7 ? 3 : 2);
            // The start moves to the block's top-left corner, one left and one up where the edge
            // allows.
            if (bit > 0) {
                cell--;
            }
            if (row > 0) {
                cell -= 8;
            }
            for (int k = 0; k < count; k++) {
                clearCell(cell);
                setCell(cell, drawCell(cell, true, true));
                // After the last cell of a block row the index jumps to the block's first column
                // in the next row; cell 27 (row 3, column 3) gives count 9 from 18, visiting
                // 18-20, 26-28 and 34-36, while cell 0 visits 0, 1, 8, 9.
                if (k % w == w - 1) {
                    cell += 8 - (w - 1);
                } else {
                    cell++;
                }
            }
            // The candidate's column and its neighbours are flagged, clamped to 0-7.
            flags[bit] = true;
            flags[GameMidlet.max(bit - 1, 0)] = true;
            flags[GameMidlet.min(bit + 1, 7)] = true;
        }
        // Marked rows and columns are re-rolled before the drop, so their columns are refilled
        // too.
        clearMarkedCells();
        for (int i3 = 0; i3 <= 7; i3++) {
            if (flags[i3]) {
                // The third setTileHeight argument starts at 300 when hintLevel is above 1, else
                // 400, and grows by 50 for each tile moved or added in this column.
                int score = hintLevel > 1 ? 300 : 400;
                int cell2 = 56 + i3;
                byte empty = 0;
                // Walk the column bottom-up, moving tiles down over the empty cells below them.
                for (int k2 = 7; k2 >= 0; k2--) {
                    if ((byte) (board[cell2] & 31) == 0) {
                        empty = (byte) (empty + 1);
                    } else if (empty > 0) {
                        // A tile moves down by the number of empty cells found below it; with rows
                        // 6 and 7 empty, row 5 moves to row 7 and row 0 to row 2. Vacated cells
                        // are overwritten by tiles from above or by the refill.
                        int newCell = cell2 + (empty << 3);
                        setCell(newCell, (byte) (board[cell2] & 31));
                        setTileHeight(newCell, empty, score);
                        score += 50;
                    }
                    cell2 -= 8;
                }
                // The top empty rows get new random tiles, from row empty-1 up to row 0, each
                // passed the same empty count as moved tiles; two empties fill rows 1 then 0.
                for (int k3 = empty - 1; k3 >= 0; k3--) {
                    int newCell2 = i3 + (k3 << 3);
                    setCell(newCell2, randomTileType());
                    setTileHeight(newCell2, empty, score);
                    score += 50;
                }
            }
        }
        // Clears all eight column flags, 7 down to 0, so the next pass starts clean.
        int i5 = 8;
        while (true) {
            int i6 = i5;
            i5--;
            if (i6 <= 0) {
                return;
            } else {
                flags[i5] = false;
            }
        }
    }

    /**
     * Flags the columns touched by every flagged tile in the given direction.
     */
    private static final void markCandidates(boolean z) {
        // Nothing is flagged while activeDepth is zero or below; it is checked again after each
        // flagged tile, so the scan stops once it drops.
        if (activeDepth <= 0) {
            return;
        }
        for (int i2 = 0; i2 < 64; i2++) {
            if (isTileFlagSet(i2, z)) {
                int count = getFlagMask(i2, z);
                if (z) {
                    // With z true, count consecutive columns from the tile's own are flagged,
                    // wrapping with & 7: column 6 with count 3 flags 6, 7 and 0. With z false only
                    // its own column is flagged.
                    for (int k = 0; k < count; k++) {
                        flags[(i2 + k) & 7] = true;
                    }
                } else {
                    boolean[] zArr = flags;
                    int i4 = i2 & 7;
                    zArr[i4] = true;
                }
                if (activeDepth <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Records the swapped cells, applies the swap penalty and shows the message at the current cell.
     */
    public static void showStartMessage() {
        // Both swapped cells are set as bits in boardHash before the selection is dropped.
        boardHash = setBit(boardHash, fromSlot, true);
        boardHash = setBit(boardHash, pendingCell2, true);
        // The condition is constant true, so the selection is always reset to -1.
        fromSlot = true ? -1 : currentCell;
        // The swap costs 5: taken from a random allowed stock slot when hasMove() holds, otherwise
        // through applyBonus.
        if (hasMove()) {
            applyDirection(5, players[activePlayer], 0);
        } else {
            players[activePlayer].applyBonus(5, null);
        }
        // The message is placed at the current cell, 24 units per cell: cell 19 (row 2, column 3)
        // gives x 72, y 48.
        showMessage(GameMidlet.getString(33), 2000, 8, (currentCell & 7) * 24, (currentCell >> 3) * 24, true);
    }

    /**
     * Resets the round state and passes the turn to the next player unless an extra turn is pending.
     */
    public static void resetLevel() {
        delayFrames = 400;
        hintLevel = 0;
        fromSlot = -1;
        pendingCell2 = -1;
        hasPendingMessage = false;
        // placePiece sets flagCheck when a piece is played; then the move flags are cleared and
        // frameCount2 raised to at least 1; otherwise the round counter advances and event 4
        // fires.
        if (!flagCheck) {
            frameCount2++;
            trigger((byte) 4);
        } else {
            flagCheck = false;
            blackWon = false;
            isDemo = false;
            if (frameCount2 == 0) {
                frameCount2++;
            }
        }
        // The turn is not passed at all when canCall() holds outside demo mode.
        boolean z = canCall() && !isDemoMode();
        if (!z) {
            // A pending resume keeps the turn with the current player once and is cleared.
            if (frameCount2 <= 0 || resumePending) {
                resumePending = false;
            } else {
                int index = (activePlayer + 1) & 1;
                // index is the other player; with its counter at zero the turn passes, otherwise
                // one unit is spent, the remaining count shown, and the current player moves
                // again.
                if (counters[index] == 0) {
                    // Leaving player 0 saves currentCell and leaving player 1 restores it, so
                    // player 0 resumes at its own cursor.
                    if (activePlayer == 0) {
                        savedCell = currentCell;
                    } else {
                        currentCell = savedCell;
                    }
                    // Wraps by playerCount; with two players 1 becomes 0.
                    activePlayer = (byte) (((byte) (activePlayer + 1)) % playerCount);
                } else {
                    counters[index] = (byte) (counters[index] - 1);
                    tryPlayOp(39);
                    insertNumber(textBuffer, 0, counters[index]);
                    showMessage(textBuffer.toString(), 2000, 8, 96, 96, false);
                }
            }
            advanceTurn();
        }
        markDirty((byte) 4);
        // Both time marks come from player.time, with bottomY set 500 earlier.
        mapIndex = player.time;
        bottomY = player.time - 500;
        aiStage = 0;
        refreshPlayers(false);
    }

    /**
     * Refreshes both players, or only the first one in game mode 2.
     */
    public static final void refreshPlayers(boolean z) {
        players[0].refresh(z);
        if ((gameMode == 2 ? 1 : 0) == 0) {
            players[1].refresh(z);
        }
    }

    /**
     * Raises the stored value of the active state's kind by one, up to three.
     */
    public static final void updateScoreCell() {
        int value;
        // The assignment runs only when the first two tests pass; values are capped at 3, so 2
        // becomes 3 and 3 stays 3.
        if (canTakeScore() && isActivePlayerTurn() && (value = extractField(activeState.kind)) < 3) {
            setField(activeState.kind, value + 1);
        }
    }

    public static void decrementLives() {
        if (canCall()) {
            introStage = (byte) (introStage - 1);
        }
    }

    /**
     * Checks that the game mode is 0 or 3.
     */
    public static boolean canTakeScore() {
        if (gameMode == 0 || gameMode == 3) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the game has been decided for the current game mode.
     */
    public static boolean canMoveNow() {
        if ((gameMode == 2 ? 1 : 0) != 0) {
            // Mode 2 is tested before hasMove(), so there only the count and players[0]'s hit
            // points decide; other modes end when either side is threatened (with hasMove()) or
            // either side's hit points reach zero.
            return cachedCount >= cardRankAlt2() || players[0].hitPoints <= 0;
        }
        if (hasMove()) {
            return isThreatened(0, true) || isThreatened(1, true);
        }
        return players[0].hitPoints <= 0 || players[1].hitPoints <= 0;
    }

    /**
     * Checks whether the first player has won in the selected game mode.
     */
    public static boolean isActivePlayerTurn() {
        // hasMove() is tested before mode 2 here, the opposite order to canMoveNow; the result is
        // isThreatened(0, true), the mode 2 count test, or players[1] out of hit points.
        if (hasMove()) {
            return isThreatened(0, true);
        }
        if ((gameMode == 2 ? 1 : 0) != 0) {
            return cachedCount >= cardRankAlt2();
        }
        return players[1].hitPoints <= 0;
    }

    /**
     * Drops all tiles in and shows the round start messages.
     */
    public static void showRoundMenu() {
        int i2 = 0;
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                // Every cell is set to 8 rows with a third argument of 200 for row 7 plus 50 per
                // row above (row 0 gets 350 more), minus a sine over the columns (angle col * 180
                // >> 3, 0 to 157), plus 0-99 at random.
                setTileHeight(i2, 8, (((7 - row) * 50) + 200)
                        - GameMidlet.sinScaled((col * 180) >> 3, 200) + GameMidlet.randomInt(100));
                i2++;
            }
        }
        int y = 96;
        candidateCount = 0;
        // In state 2 the stocks are emptied first unless hasMove() holds, players[1]'s only
        // outside mode 2.
        if (GameMidlet.getCurrentState() == 2) {
            if (!hasMove()) {
                boolean z = (gameMode == 2 ? 1 : 0) == 0;
                for (int i3 = 0; i3 < 4; i3++) {
                    players[0].stock[i3] = 0;
                    if (z) {
                        players[1].stock[i3] = 0;
                    }
                }
                refreshPlayers(true);
            }
            busyFlag = true;
            if (!isLocked()) {
                showMessage(GameMidlet.getString(31), 2000, 9, 96, 96, false);
                // The second message sits one style-9 font height below the first, or at 96 when
                // the first is not shown.
                y = 96 + GameMidlet.getFontHeight(9);
            }
            showMessage(GameMidlet.getString(32), 2000, 8, 96, y, false);
            return;
        }
        showMessage(GameMidlet.getString(43), 2000, 9, 96, 96, false);
        int y2 = 96 + GameMidlet.getFontHeight(9);
        showMessage(GameMidlet.getString(44), 2000, 8, 96, y2, false);
    }

    /**
     * Clears the round flags and shows the other side's remaining counter.
     */
    public static void showUndoMessage() {
        busyFlag = false;
        hasPendingMessage = false;
        hintLevel = 0;
        aiStage = 0;
        // A negative result from getOtherSide shows no message.
        int e8 = getOtherSide();
        if (e8 >= 0 && counters[e8] > 0) {
            tryPlayOp(39);
            insertNumber(textBuffer, 0, counters[e8]);
            showMessage(textBuffer.toString(), 2000, 8, 96, 96, false);
        }
        refreshPlayers(false);
    }

    /**
     * Collects and sorts the candidates; the second player sometimes picks a random one instead of the first.
     */
    public static void pickCandidate() {
        candidateCount = 0;
        buildScanOrder(true);
        buildScanOrder(false);
        // Sorting runs only with at least one candidate, over indices 0 to candidateCount-1.
        if (candidateCount > 0) {
            sortCandidates(0, candidateCount - 1);
        }
        // Only player 1 picks: with more than one candidate it takes a random one 10% of the time,
        // otherwise the first after sorting; for player 0 chosenCandidate is left unchanged.
        if (activePlayer == 1) {
            if (candidateCount > 1
                    && GameMidlet.randomInt(100) < 10) {
                chosenCandidate = GameMidlet.randomInt(candidateCount);
                return;
            }
            chosenCandidate = 0;
        }
    }

    /**
     * Handles the selection keys of the first player, or lets the computer take its turn.
     */
    public final void handleInput() {
        player.update();
        Board.update(player.time);
        if (showHandWarning()) {
            return;
        }
        // Mode 2 takes no selection input here.
        if ((gameMode == 2 ? 1 : 0) != 0) {
            return;
        }
        if ((activePlayer == 0 ? 1 : 0) == 0) {
            runAiTurn(true);
        } else if (GameMidlet.getFrameTime() - lastInputTime > 200) {
            int delta = applyDirectionCount(false, true, true, true, true);
            int dir = GameMidlet.verticalDir(delta);
            // A vertical step wins over horizontal in the same frame; it moves GameMidlet.coins
            // within 0 to getPileTop()-1, and the timer restarts only if the value changed, so
            // stepping up at 0 does nothing.
            if (dir != 0) {
                int coins = GameMidlet.coins;
                GameMidlet.coins = GameMidlet.clamp(GameMidlet.coins + dir, 0, getPileTop() - 1);
                if (coins != GameMidlet.coins) {
                    restartTimer(true);
                    return;
                }
                return;
            }
            int dir2 = GameMidlet.horizontalDir(delta);
            // Right while showing side 0, or left while showing side 1, switches sides, but only
            // when the hand being switched to has a piece, so reverseSide never clamps against an
            // empty hand from here.
            if ((!flagU && dir2 > 0
                    || flagU && dir2 < 0)
                    && (flagU && countSetBits(players[0].handMask) > 0
                    || !flagU && countSetBits(players[1].handMask) > 0)) {
                reverseSide();
            }
        }
    }

    /**
     * Redraws the selection, optionally restarting the input timer.
     */
    public static final void restartTimer(boolean z) {
        if (z) {
            // lastInputTime is reset only on request, restarting the 200 throttle in handleInput.
            lastInputTime = GameMidlet.getFrameTime();
        }
        drawCandidatesTimed(4, 0);
        GameMidlet.advance();
        refreshScreen();
    }

    /**
     * Switches the viewed side and keeps the selection within its hand.
     */
    public static final void reverseSide() {
        flagU = !flagU;
        lastMoveTime = GameMidlet.getFrameTime();
        // flagU picks the viewed hand, false for players[0] and true for players[1]; the index is
        // clamped to its last piece, so coins 4 with three pieces becomes 2.
        GameMidlet.coins = GameMidlet.min(GameMidlet.coins, countSetBits(players[flagU ? 1 : 0].handMask) - 1);
        drawCandidatesTimed(4, 0);
        GameMidlet.advance();
    }

    public static void startRound2() {
        if (!hasHand()) {
            GameMidlet.coins = 0;
            drawEnabled = true;
            // The view starts on players[1]'s hand when player 1 is to move or player 0 has no
            // pieces.
            flagU = activePlayer == 1 || countSetBits(players[0].handMask) == 0;
            if (flagU) {
                GameMidlet.coins = 0;
            }
            // The turn timer starts and both time marks are set equal, unless wasLastTile(20)
            // holds.
            if (!wasLastTile((byte) 20)) {
                startTurnTimer();
                lastMoveTime = GameMidlet.getFrameTime();
                lastActionTime = lastMoveTime;
            }
        }
        // The redraw and event 5 run even when a hand is already shown.
        drawCandidatesTimed(4, 0);
        trigger((byte) 5);
    }

    public static boolean isFirstSide() {
        if (activePlayer == 0) {
            return true;
        }
        return false;
    }

    public static void endTurn() {
        if (!hasHand()) {
            lastMoveTime = GameMidlet.getFrameTime();
        }
        trigger((byte) 6);
        refreshScreen();
    }

    /**
     * Plays the selected piece of the active player and ends the turn.
     */
    public static void dropPiece() {
        GameUnit unit = players[activePlayer];
        // The piece comes from the hand mask at index GameMidlet.coins; a negative result makes
        // placePiece do nothing, though endTurn still runs.
        placePiece(applyDirectionCell(unit.handMask, GameMidlet.coins, 45, 45, true));
        endTurn();
        if ((activePlayer == 0 ? 1 : 0) != 0) {
            onPlayerMove();
        } else {
            onOpponentMove();
        }
    }

    /**
     * Plays the given piece unless the opponent blocks it, then pays its cost.
     */
    public static final void placePiece(int cell) {
        // A negative cell plays nothing and pays no cost.
        if (cell >= 0) {
            hasPendingMessage = false;
            blackWon = false;
            isDemo = false;
            GameUnit side = getOtherUnit();
            int blocked = 0;
            if (cell >= 0) {
                // attackMask is read right after loadRow(cell), here and in updatePieceCells.
                loadRow(cell);
                for (int i3 = 0; i3 < 4; i3++) {
                    // Each slot the piece uses that the opponent's effect mask also covers gives a
                    // 10% chance to block; the first hit stops the scan.
                    if (attackMask[i3] > 0
                            && GameUnit.effectAt((short) side.effectMask, i3) > 0
                            && GameMidlet.randomInt(100) < 10) {
                        blocked = 1;
                        break;
                    }
                }
            }
            if (blocked == 0) {
                // flagCheck tells resetLevel a piece was played; alternateMode records whether
                // player 0 played it.
                flagCheck = true;
                alternateMode = activePlayer == 0;
                accumulatedCost = 0;
                dropY = 0;
                showMessage(GameMidlet.getString(274 + cell), 3000, 9, 96, 96, false);
                // frameTable holds six bytes per piece, run as two ops three bytes apart; piece 5
                // runs ops at 30 and 33, the first flagged when byte 33 is 20.
                int op = cell * 6;
                executeOp(op, frameTable[op + 3] == 20);
                executeOp(op + 3, false);
                fillSlots((byte) 0);
                Board.onPiecePlaced(cell);
            } else {
                showMessage(GameMidlet.getString(30), 3000, 8, 96, 96, false);
            }
            // The cost is paid whether or not the piece was blocked.
            updatePieceCells(cell);
        }
    }

    /**
     * Takes the cost of the given piece from the active player's stock.
     */
    private static final void updatePieceCells(int cell) {
        loadRow(cell);
        GameUnit unit = players[activePlayer];
        for (int i2 = 0; i2 < 4; i2++) {
            // Each of the four stock slots loses the piece's attackMask amount; zero entries leave
            // a slot unchanged.
            unit.changeStock(i2, -attackMask[i2]);
        }
    }
}
