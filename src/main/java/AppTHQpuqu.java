import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/**
 * The game on top of the GameMidlet engine. Every field and most methods are static, so all
 * callers read and write one shared copy of the state whatever instance is running;
 * createCharacter, handleCharacterInput and getFooter (the quest description) are among the
 * instance methods.
 *
 * The battle runs an 8x8 tile-matching board shared by one unit (mode 2) or two SongData sides,
 * the players array with activePlayer, and gameMode switches rule sets. The board holds 64 bytes
 * indexed row*8+col, and the low five bits of each byte hold the tile type. startMatch builds the
 * sides and colour masks, and fillBoard seeds a board with no starting triples, giving each cell a
 * timed drop-in. handleCursorInput moves the cursor and queues commands 64, 65 and 66 for the
 * human; when activePlayer is not 0 it hands off to runAiStep, which walks aiStage through a plan
 * row from aiTables. swapFrom and swapTo are the two cells of a swap, which goes through
 * swapPending and finishSwap. scanGroups marks runs through tile flags and raises
 * activeDepth; clearAndRefill rebuilds cleared areas and marked lines, drops tiles down the
 * flagged columns and refills them from the top, and passTurn then passes the turn.
 * buildScanOrder, scanLines and addCandidate fill aiTables with scored moves, which
 * sortCandidates then orders highest first. Spells are picked from a hand mask and played through
 * castSelectedSpell and castSpell, which pay their mana costs; executeOp interprets three-byte ops from
 * spellOps against the active side and its opponent, and chains amounts through
 * accumulatedCost. applyRun applies the action chosen by its first argument to the active
 * and opposing sides and posts floating text. The refresh methods request commands 67 and 69 to
 * leave a state.
 *
 * Tutorial hints come into triggerEvent, which turns game events into hint ids with addAction.
 * Each id is queued once in hintQueue and is marked as seen in the seenHints bitmask when it leaves
 * the queue, so it can never be queued again.
 *
 * Quests live in parallel slot arrays of up to three entries with a cursor, and a slot's stage 0,
 * 1 or 2 picks its giver, target or return location; most of their values come from GameMidlet's
 * tables, table 11 for the quests and table 12 for the speakers. Finishing a quest pays its
 * rewards and may call levelUp, which leaves levelUpPending set until clearLevelUp runs. Character
 * creation, stat spending, companion swaps and random route events work on the same state.
 *
 * The travel map links locations through four direction slots in mapExits, and neighbor maps a
 * slot to the facing slot in the linked location; updatePairs records a placed or removed road
 * event both as bits in routeMask and as a row in gateTable, and exit index location * 4 +
 * direction addresses both mapExits and the bits of routeMask. handleTurn is polled each tick:
 * it builds a path of direction steps between nodes from mapExits and directionMask, slides a
 * fixed-point cursor toward the next node, and commits the move once the cursor passes it.
 * Positions are longs with x in the high int and y in the low int: mapCursor is the cursor,
 * destination the end of the slide (-1 when none), targetNode the node being travelled to and
 * velocity the step added per tick, and updateCamera or updateCursorView rederives the view
 * after each cursor change.
 *
 * The drawing code draws the screens, the board, the panels, a three-layer scrolling backdrop
 * with drifting sparks, the particle effects (Effect, whose records reseed Effect.rngState so
 * the same record gives the same random layout every frame) and a rising message overlay through
 * the shared GameMidlet.graphics. All drawing shares one clip stack, where every pushClip or
 * applyClipRect must be matched by popClip, and the shared textBuffer and lineBuffer, so one
 * string must be used before the next text getter runs. beginMode sets phaseIndex and then lets
 * getModeTime and getModeText configure activeDialog, and updateScroll pages that dialog with a
 * 200 ms throttle. layoutText stores a box in textX/textY/textW/textH, which applyClip,
 * drawLabelAt and drawLabel then read. Page transitions copy the visible list into the page arrays
 * with capturePage, then time slide and incoming phases against pageTransitionStart. Animations
 * are timed by comparing GameMidlet.getFrameTime() with lastMoveTime, lastActionTime and
 * lastInputTime. handleCommand, applyRefresh, loadSlot and unloadSlot keep loadedMask, wantedMask
 * and resourceMask in step, filling static byte arrays from resources and nulling them when a
 * scene no longer wants them.
 *
 * The game record: saveState and loadState walk the same fields in the same order, so a field
 * added to one must be added to the other at the same position, and the block writers they call
 * (writeState and readState, writeFlags and readFlags, finishWrite and finishRead) keep the same
 * byte order.
 */
public class AppTHQpuqu extends GameMidlet {

    public static int clipY;
    public static int clipWidth;
    public static int screenHeight;
    public static int boardOriginY;
    public static long boardRect;
    public static int clipHeight;
    public static long frameRect;
    public static int count;
    public static int panelExtraHeight;
    public static int panelsY;
    public static int rightPanelX;
    public static int visibleRows;
    public static int boxPadX;
    public static int boxPadWidth;
    public static int boxPadY;
    public static int boxPadHeight;
    public static int trackY;
    public static int listBannerY;
    public static int infoBannerY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int cursorShiftX;
    public static int rightSlideWidth;
    /**
     * Shared text builder: getSummary and the counter messages load a string into it, fill its
     * numbered markers and read the whole buffer back with toString.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);

    /**
     * Number of live entries at the front of floatingTexts and floatingTextData; drawBoard shrinks
     * it as texts expire.
     */
    public static int floatingTextCount;
    public static int floatingTextBottom;

    /**
     * Tick of the last drawBoard pass, compared with player.elapsed so texts only rise once per
     * new tick even if the board is drawn several times.
     */
    public static int floatingTextTick;
    public static int floatingTextLayer;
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
     * swapFrom and swapTo are the two cells of a swap, with -1 meaning none; swapPending
     * indexes board with both, so both must be 0-63 when it runs.
     */
    public static int swapFrom;
    public static int swapTo;
    public static int cursorCell;
    public static int savedCell;
    public static int previousCursorCell;
    public static int cursorMoveTime;
    public static int cursorMoveDir;
    public static int keyRepeatDelay;
    public static int turnTimer;
    public static int lastKeyMask;
    public static int roundCount;
    public static int turnStartTime;
    public static byte activePlayer;
    public static SongData[] players;
    public static byte playerCount;
    public static byte gameMode;
    public static boolean busyFlag;
    public static int activeDepth;

  /**
   * A value of 5 makes every action of a run (fromRun) in applyRun also restore 20 health to the
   * active unit.
   */
    public static int hintLevel;
    public static boolean hasPendingMessage;
    /**
     * Indexed by player; a nonzero entry makes passTurn spend one unit instead of passing the
     * turn to that player.
     */
    public static byte[] skippedTurns = new byte[2];
    public static int aiLastActionTime;

  /**
   * AI step state: 0 picks a plan, 1 and 5 queue command 66, 2 moves the cursor, 3 toggles the
   * selection, 4 picks a skill, and anything else resets to 0.
   */
    public static byte aiStage;
    public static boolean spellCast;
    public static boolean playedByHuman;
    public static int accumulatedCost;
    public static int dropY;
    public static boolean tilesCleared;
    public static boolean tilesRetyped;
    public static byte candidateCount;

  /**
   * Holds -rows << 12, so a drop of 8 rows starts at -32768; stopCellFall zeroes it.
   */
    public static int[] fallOffsets;
    public static int activeTileCount;
    /**
     * One flag per board column marking it for the drop-and-refill pass; clearAndRefill clears all
     * eight at its end.
     */
    public static boolean[] flags = new boolean[8];
    public static byte[] candidateCells = new byte[64];
    public static byte candidateTotal;
    /**
     * The battle clock: it runs on the frame clock, so it stands still while the game is paused;
     * pauseBattle pauses it and handleFrame resets it at the end of the battle.
     */
    public static GameClock player = new GameClock(GameMidlet.getTimer());
    public static boolean screenReady;
    public static boolean gameOver;
    public static boolean showOpponentHand;
    public static boolean roundStartView;
    public static int lastMoveTime;
    public static int lastActionTime;
    public static boolean lockShown;
    public static int gridX;
    public static int chosenCandidate;

  /**
   * stopCellFall passes the stopped cell's index to setBit here.
   */
    public static long boardHash;

    /**
     * Number of live entries in hintQueue; the queue is empty at zero.
     */
    public static byte hintCount;

    public static byte introStage;
    // Per slot, the quest's place (stage 1), where its creatures are.
    public static byte[] questPlaces = new byte[3];
    public static byte[] firstRunesData;
    public static SongData activeSide;
    public static SongData activeState;

    public static boolean gameOverPending;
	/**
	 * Bits tested by applyRule reasons 0 and 1 to cancel or lower what the unit's effects would
	 * give.
	 */
    public static long bitmask;
    /**
     * Lasts for one finishTurn call only, which always clears it.
     */
    public static boolean skipTick;

	/**
	 * Three-byte ops of opcode, value and parameter, read by executeOp.
	 */
    public static byte[] spellOps;

	/**
	 * Four bytes per row, which loadRow copies into attackMask.
	 */
    public static byte[] attackMap;
    public static byte[] attackMask = new byte[4];

    // Four exits per location: the location each exit leads to, or -1.
    public static byte[] mapExits;
    public static boolean facingLeft;
    public static byte[] moveTable;

    /**
     * Grid movement in handleCharacterInput waits until the frame time is more than 200 past this.
     */
    public static int lastInputTime;

    /**
     * Last value given to setSoftKeyState, kept so feedback only plays on the 0 to 1 change.
     */
    private static int softKeyState;
    public static int[] colorTable;

    /**
     * Re-rolls every cell of the rows (bits 0-7) and columns (bits 8-15) marked in the dirty mask.
     */
    public static final void clearMarkedCells() {
        // Only game mode 2 uses line clearing; with an empty mask nothing is re-rolled.
        if (gameMode != 2 || dirtyMask == 0) {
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
        if ((board[cell] & 31) == 8) {
            // The type is read before the cell is replaced, so the count reflects the removed
            // tile; in mode 2, canMoveNow and isActivePlayerTurn compare this count with
            // runeDifficulty().
            cachedCount++;
        }
        setCell(cell, drawCell(cell, true, true));

        // The column is flagged so the drop pass in clearAndRefill refills it.
        flags[cell & 7] = true;
    }

    /**
     * Sets the cached count to the required tile count.
     */
    public static final void resetCachedCount() {
        cachedCount = (byte) runeDifficulty();
    }

    /**
     * Number of type 8 tiles that mode 2 needs: the attunement difficulty of the rune under the
     * current selection, the same rune moveActiveSide attunes when the match is won.
     */
    public static final int runeDifficulty() {
        return attunementDifficulties[findBitIndex(activeSide.runeMask, GameMidlet.runeRow, 26, 26, true)];
    }

    /**
     * Checks whether the cell under the current selection is owned by the active side and not yet used.
     */
    public static boolean hasMovableSide() {
        // hasMovableSide, moveActiveSide, canAdvanceSide and getSummary all resolve the selection
        // with the same arguments, so they act on the same cell; changing one call alone would
        // make them disagree.
        int cell = findBitIndex(activeSide.runeMask, GameMidlet.runeRow, 26, 26, true);
        if (isBitSet(activeSide.runeMask, cell) && !isBitSet(activeSide.attunedMask, cell)) {
            return true;
        }
        return false;
    }

    /**
     * True when the spell on the selected row of the known-spell list (state 67, row
     * GameMidlet.knownSpellRow) is already in the hand, so choosing it takes it out rather than
     * adding it.
     */
    public static final boolean isRemoveMode() {
        return isBitSet(activeSide.handSpellMask, findBitIndex(activeSide.knownSpellMask, GameMidlet.knownSpellRow,
                countSetBits(activeSide.knownSpellMask), 45, true));
    }

    /**
     * Marks the cell under the current selection as used by the active side.
     */
    public static final void moveActiveSide() {
        SongData side = activeSide;
        // setBit returns the new mask, so the result must be stored back into attunedMask.
        side.attunedMask = setBit(side.attunedMask, findBitIndex(side.runeMask, GameMidlet.runeRow, 26, 26, true), true);
    }

    /**
     * Checks whether the selected cell is free for the active side and fewer than three moves are recorded.
     */
    public final boolean canAdvanceSide() {
        if (!activeSide.hasEffect(findBitIndex(activeSide.runeMask, GameMidlet.runeRow, 26, 26, true))
                && countSetBits(activeSide.equippedMask) < 3) {
            return true;
        }
        return false;
    }

    /**
     * Ends the turn, storing the active side's moves unless the tick was skipped.
     */
    public static void finishTurn() {
        beginMode(3, GameMidlet.runeRow);
        if (!skipTick) {
            // bitmask keeps its previous value when setSkipTick was called before this turn end.
            bitmask = activeSide.equippedMask;
        }
        // Cleared unconditionally, so a skip affects one turn end only.
        skipTick = false;
        trigger((byte) 12);
    }

    public static void setSkipTick() {
        skipTick = true;
    }

    /**
     * Reloads the dialog text when the selection changed, then updates the scroll.
     */
    public static void tickGame() {
        // While the hand warning is shown, nothing else is updated this tick.
        if (showHandWarning()) {
            return;
        }
        if (modeNextState != GameMidlet.runeRow) {
            // Reloaded only when the selection GameMidlet.runeRow differs from the one
            // beginMode stored last.
            beginMode(3, GameMidlet.runeRow);
        }
        updateScroll();
    }

    public final String getSummary() {
        if (gameMode == 2) {
            // Mode 2 names the selected cell from string 361 onwards; other modes use string 274
            // onwards by the active state's frame value, the same range castSpell uses for
            // pieces. The name fills marker {0} of textBuffer and the whole buffer is returned.
            loadText(152);
            GameMidlet.replaceMarkers(textBuffer, 0, GameMidlet.getString(361 + findBitIndex(activeSide.runeMask,
                    GameMidlet.runeRow, 26, 26, true)));
        } else {
            loadText(150);
            GameMidlet.replaceMarkers(textBuffer, 0, GameMidlet.getString(274 + GameMidlet.getDbValue(13, activeState.kind, 29)));
        }
        return textBuffer.toString();
    }

    /**
     * The start message of a mode 2 game, which has no opponent and so no "who starts" text: the
     * summary naming the selected rune, shown like the other start messages at height y.
     */
    public static final void showModeMessage(int y) {
        showMessage(GameMidlet.app.getSummary(), 2000, 9, 96, y, false);
    }

    /**
     * Takes the given amount from a randomly chosen stock slot that both the attack map and the unit allow.
     */
    public static final void applyDirection(int cell, SongData unit, int dir) {
        int found = -1;

        // The search starts at a random slot and wraps with & 3, so each of the four slots is
        // tried once; a start of 2 checks 2, 3, 0, 1.
        int slot = GameMidlet.randomInt(4);
        for (int i = 0; i < 4; i++) {
            // attackMap holds four entries per kind, so the row starts at frame value * 4; the
            // slot must be allowed there and the unit must still have stock in it.
            if ((attackMap[(GameMidlet.getDbValue(13, players[1].kind, 29) << 2) + slot] > 0) && unit.curValues[slot] > 0) {
                found = slot;
                break;
            }
            slot = (slot + 1) & 3;
        }
        // When no slot qualifies nothing is taken.
        if (unit != null && found >= 0) {
            unit.addStat(found, -cell);
        }
    }

    public static boolean canContinue() {
        // Continuing needs the game unlocked, player 0 to move, a hand active whenever canCall()
        // holds outside demo mode, and isStageTwo() false; && binds tighter than ||, which groups
        // the third test.
        if (isLocked()
                || activePlayer != 0
                || (canCall() && !isDemoMode()) && !isHintQueued()
                || isStageTwo()) {
            return false;
        }
        return true;
    }

    public static void startRound() {
        if (!hasQueuedHint()) {
            // checkPendingRedraw reads this flag to request command 67.
            gameOver = true;
        }
    }

    public static void pauseBattle() {
        // Pauses the battle: the battle clock (player.elapsed, which refreshBoard and passTurn
        // read) stands still until it is started again; handleFrame resets it and clears
        // screenReady.
        player.pause();
        screenReady = true;
        gameOver = false;
        refreshSelection();
    }

    /**
     * Shows the end-of-game message once the game is over, then requests command 69 when it has
     * expired.
     */
    public final void updateRound() {
        int text;
        // twoSides is true outside mode 2; holdMessage holds the message back there while
        // players[1] (when isActivePlayerTurn() is true) or players[0] still has a nonzero state,
        // unless isLearningMode() and canMoveNow() both hold: in mode 3 the mana needs decide and
        // hit points stay up.
        boolean twoSides = gameMode != 2;
        boolean holdMessage = twoSides && (!isLearningMode() || !canMoveNow()) && players[isActivePlayerTurn() ? 1 : 0].lastStamina != 0;
        if (!holdMessage && !lockShown) {
            // lockShown makes the message show once; later calls take the second branch.
            lockShown = true;
            floatingTextCount = 0;
            if (isLocked()) {
                // Text 38 or 42 when locked, 36 or 37 otherwise, the first of each pair when
                // isActivePlayerTurn() is true.
                text = isActivePlayerTurn() ? 38 : 42;
            } else {
                text = isActivePlayerTurn() ? 36 : 37;
            }
            showMessage(GameMidlet.getString(text), 4000, 9, 96, 144, false);
        } else if (lockShown && floatingTextCount <= 0) {
            if (gameMode != 2) {
                // Outside mode 2, activePlayer becomes 0 when isActivePlayerTurn() is true and 1
                // otherwise, before command 69 is requested.
                activePlayer = (byte) (isActivePlayerTurn() ? 0 : 1);
            }
            GameMidlet.setPendingAction(69);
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
            swapFrom = -1;
            // The outcome is applied only when isActivePlayerTurn() is true; the branches are
            // tried in order, so isLearningMode() takes priority over the game mode.
            if (isActivePlayerTurn()) {
                if (isLearningMode()) {
                    int cell = GameMidlet.getDbValue(13, activeState.kind, 29);
                    activeSide.setSpellKnown(cell, true);
                    // The tile is always marked, but joins the hand only while the hand mask has
                    // fewer than six bits; a hand of six keeps its size.
                    if (countSetBits(activeSide.handSpellMask) < 6) {
                        SongData side = activeSide;
                        side.handSpellMask = setBit(side.handSpellMask, cell, true);
                    }
                } else if (gameMode == 2) {
                    moveActiveSide();
                } else if (gameMode == 0) {
                    // Mode 0 stores the gained cell, or -1, in gridX before the piece state is
                    // reset and the masks are applied.
                    gridX = hasPendingWork();
                    resetPieceState();
                    activeSide.addMp(activeState.mp, true);
                    activeSide.addRecovery(activeState.hp, true);
                } else if (gameMode == 1) {
                    activeSide.addMp(activeState.mp, true);
                    activeSide.addRecovery(activeState.hp, true);
                }
            }
        } else if (canCall() && introStage > 0) {
            introStage--;
        }
        // This cleanup runs in every state, including 18, so the timer always stops and both
        // players are refreshed; a battle taken up from the game record is over too.
        swapTo = -1;
        player.reset();
        screenReady = false;
        restoreSaved = false;
        reset();
        refreshPlayers(true);
    }

    public final boolean isHandActive2() {
        if (!isCompanionSwapped() && isActivePlayerTurn() && (gameMode == 0 || isLearningMode())) {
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
                byte rune = firstRunesData[activeSide.kind];
                activeSide.runeMask = setBit(activeSide.runeMask, rune, true);
                return rune;
            }
        } else if (isFlagTwoSet()) {
            return activeSide.findFirstRune(players[1].kind);
        }
        return -1;
    }

    /**
     * Requests command 67 once the game is over and no tutorial hint is queued.
     */
    public static final boolean checkPendingRedraw() {
        // Returns false and requests nothing until startRound has set gameOver and no hint is
        // queued.
        if (!gameOver
                || hasQueuedHint()) {
            return false;
        }
        GameMidlet.setPendingAction(67);
        return true;
    }

    /**
     * The test of checkPendingRedraw without its request: startRound has set gameOver and no hint
     * is queued. Battle input and the spell panels stand still while it holds.
     */
    public static final boolean isLocked() {
        return gameOver && !hasQueuedHint();
    }

    /**
     * Starts the swap that command 64 requested toward swapTo: it runs from the selected
     * cell, or from the cursor cell when none is selected, so swapPending always has its source.
     */
    public static void beginSwap() {
        if (swapFrom == -1) {
            swapFrom = cursorCell;
        }
    }

    /**
     * Swaps the tiles of the source and target cells.
     */
    public static void swapPending() {
        // The source type is saved first because setCell overwrites the source before the target
        // is written; only the low five type bits are copied.
        byte fromType = (byte) (board[swapFrom] & 31);
        setCell(swapFrom, (byte) (board[swapTo] & 31));
        setCell(swapTo, fromType);
        markDirty((byte) 2);
        // onSwap and event 17 run only in state 11.
        if (GameMidlet.getCurrentState() == 11) {
            onSwap();
            trigger((byte) 17);
        }
    }

    /**
     * The sound of the swap made in state 11 (see the battle sounds beside applyRun).
     */
    private static final void onSwap() {
        GameMidlet.queueType3Op(SOUND_SWAP, 100, 0);
    }


    /**
     * Updates the timer, both players and the board, and requests command 69 when the state has run long enough.
     */
    public static void refreshBoard() {
        player.update();
        boolean dirty = true;
        // boardActive marks states 6 and 11 always, and 7 only with activeDepth 0, since && binds
        // tighter than ||; the board is marked dirty in those states or while activeTileCount is
        // positive.
        boolean boardActive = GameMidlet.getCurrentState() == 6 || GameMidlet.getCurrentState() == 11 || GameMidlet.getCurrentState() == 7 && activeDepth == 0;
        if (!boardActive && activeTileCount <= 0) {
            dirty = false;
        }
        if (dirty) {
            markDirty((byte) 2);
        }
        players[0].flush();
        // Mode 2 uses only players[0], so players[1] is left alone.
        if (gameMode != 2) {
            players[1].flush();
        }
        updateIdleSparkle();
        Effect.update(player.elapsed);
        updateCursorPosition();
        endRoundStartView();
        // These states wait for an elapsed percent of 200 before command 69; otherwise only state
        // 4 requests it, at 100.
        if (boardActive) {
            if (GameMidlet.getStateElapsed() >= 200) {
                GameMidlet.setPendingAction(69);
                return;
            }
            return;
        }
        if (GameMidlet.getCurrentState() == 4 && GameMidlet.getStateElapsed() >= 100) {
            GameMidlet.setPendingAction(69);
        }
    }

    public static void redrawBoth() {
        scanGroups(true);
        scanGroups(false);
    }

    /**
     * Updates the timer and board, requesting command 69 once more than 100 has elapsed.
     */
    public static void redrawScreen() {
        player.update();
        Effect.update(player.elapsed);
        // Strictly greater than 100, unlike the >= tests in refreshBoard.
        if (GameMidlet.getStateElapsed() > 100) {
            GameMidlet.setPendingAction(69);
        }
    }

    /**
     * Clears the area around each candidate cell, then lets the remaining tiles fall and refills the columns.
     */
    public static void clearAndRefill() {
        if (busyFlag) {
            trigger((byte) 3);
        }
        candidateTotal = 0;
        markCandidates(true);
        markCandidates(false);
        // Each candidate clears a 3x3 block around it, trimmed at the edges: w is 2 in column 0 or
        // 7, and the row count is 2 in row 0 or 7.
        for (int i = 0; i < candidateTotal; i++) {
            byte cell = candidateCells[i];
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
                applyClearedCell(cell);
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
        for (int col = 0; col <= 7; col++) {
            if (flags[col]) {
                // The startCellFall delay starts at 300 when hintLevel is above 1, else 400, and
                // grows by 50 for each tile moved or added in this column.
                int score = hintLevel > 1 ? 300 : 400;
                int src = 56 + col;
                byte empty = 0;
                // Walk the column bottom-up, moving tiles down over the empty cells below them.
                for (int step = 7; step >= 0; step--) {
                    if ((board[src] & 31) == 0) {
                        empty++;
                    } else if (empty > 0) {
                        // A tile moves down by the number of empty cells found below it; with rows
                        // 6 and 7 empty, row 5 moves to row 7 and row 0 to row 2. Vacated cells
                        // are overwritten by tiles from above or by the refill.
                        int newCell = src + (empty << 3);
                        setCell(newCell, (byte) (board[src] & 31));
                        startCellFall(newCell, empty, score);
                        score += 50;
                    }
                    src -= 8;
                }
                // The top empty rows get new random tiles, from row empty-1 up to row 0, each
                // passed the same empty count as moved tiles; two empties fill rows 1 then 0.
                for (int topRow = empty - 1; topRow >= 0; topRow--) {
                    int topCell = col + (topRow << 3);
                    setCell(topCell, randomGemType());
                    startCellFall(topCell, empty, score);
                    score += 50;
                }
            }
        }
        // Clears all eight column flags, 7 down to 0, so the next pass starts clean.
        int column = 8;
        while (true) {
            int before = column;
            column--;
            if (before <= 0) {
                return;
            } else {
                flags[column] = false;
            }
        }
    }

    /**
     * Flags the columns touched by every flagged tile in the given direction.
     */
    private static final void markCandidates(boolean isRowMove) {
        // Nothing is flagged while activeDepth is zero or below; it is checked again after each
        // flagged tile, so the scan stops once it drops.
        if (activeDepth <= 0) {
            return;
        }
        for (int cell = 0; cell < 64; cell++) {
            if (hasTileFlag(cell, isRowMove)) {
                int count = collectRun(cell, isRowMove);
                if (isRowMove) {
                    // With isRowMove true, count consecutive columns from the tile's own are
                    // flagged, wrapping with & 7: column 6 with count 3 flags 6, 7 and 0. With
                    // isRowMove false only its own column is flagged.
                    for (int k = 0; k < count; k++) {
                        flags[(cell + k) & 7] = true;
                    }
                } else {
                    flags[cell & 7] = true;
                }
                if (activeDepth <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Records the swapped cells, applies the swap penalty and shows the message at the current
     * cell.
     */
    public static void finishSwap() {
        // Both swapped cells are set as bits in boardHash before the selection is dropped.
        boardHash = setBit(boardHash, swapFrom, true);
        boardHash = setBit(boardHash, swapTo, true);
        swapFrom = -1;
        // The swap costs 5: taken from a random allowed stock slot when isLearningMode() holds,
        // otherwise through applyBonus.
        if (isLearningMode()) {
            applyDirection(5, players[activePlayer], 0);
        } else {
            players[activePlayer].consume(5, null);
        }
        // The message is placed at the current cell, 24 units per cell: cell 19 (row 2, column 3)
        // gives x 72, y 48.
        showMessage(GameMidlet.getString(33), 2000, 8, (cursorCell & 7) * 24, (cursorCell >> 3) * 24, true);
    }

    /**
     * Resets the round state and passes the turn to the next player unless an extra turn is pending.
     */
    public static void passTurn() {
        keyRepeatDelay = 400;
        hintLevel = 0;
        swapFrom = -1;
        swapTo = -1;
        hasPendingMessage = false;
        // castSpell sets spellCast when a piece is played; then the move flags are cleared and
        // roundCount raised to at least 1; otherwise the round counter advances and event 4
        // fires.
        if (!spellCast) {
            roundCount++;
            trigger((byte) 4);
        } else {
            spellCast = false;
            tilesRetyped = false;
            tilesCleared = false;
            if (roundCount == 0) {
                roundCount++;
            }
        }
        // The turn is not passed at all when canCall() holds outside demo mode.
        boolean keepTurn = canCall() && !isDemoMode();
        if (!keepTurn) {
            // A pending resume keeps the turn with the current player once and is cleared.
            if (roundCount <= 0 || resumePending) {
                resumePending = false;
            } else {
                int index = (activePlayer + 1) & 1;
                // index is the other player; with its counter at zero the turn passes, otherwise
                // one unit is spent, the remaining count shown, and the current player moves
                // again.
                if (skippedTurns[index] == 0) {
                    // Leaving player 0 saves cursorCell and leaving player 1 restores it, so
                    // player 0 resumes at its own cursor.
                    if (activePlayer == 0) {
                        savedCell = cursorCell;
                    } else {
                        cursorCell = savedCell;
                    }
                    // Wraps by playerCount; with two players 1 becomes 0.
                    activePlayer = (byte) (((byte) (activePlayer + 1)) % playerCount);
                } else {
                    skippedTurns[index]--;
                    loadText(39);
                    insertNumber(textBuffer, 0, skippedTurns[index]);
                    showMessage(textBuffer.toString(), 2000, 8, 96, 96, false);
                }
            }
            // The new turn restarts the idle wait of the move hint (drawSelectedSpell).
            refreshSelection();
        }
        markDirty((byte) 4);
        // Both time marks come from player.elapsed, with aiLastActionTime set 500 earlier.
        turnStartTime = player.elapsed;
        aiLastActionTime = player.elapsed - 500;
        aiStage = 0;
        refreshPlayers(false);
    }

    /**
     * Refreshes both players, or only the first one in game mode 2.
     */
    public static final void refreshPlayers(boolean force) {
        players[0].update(force);
        if (gameMode != 2) {
            players[1].update(force);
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

    public static void decrementIntroStage() {
        if (canCall()) {
            introStage--;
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
     * Checks for game mode 3, learning the opponent's spell: the match is won by filling the
     * spell's mana needs, and hits drain mana instead of hit points.
     */
    public static boolean isLearningMode() {
        if (gameMode == 3) {
            return true;
        }
        return false;
    }

    /**
     * Checks for game mode 1, the quick battle that action 65 starts from the map: it has no
     * tutorial (canCall is false there) and no saved board to resume, player 0 always starts it,
     * and the engine skips its save messages and result screens (condition 17 and the paint of
     * states 26, 27, 68, 69, 71, 105 and 136).
     */
    public static boolean isDemoMode() {
        if (gameMode == 1) {
            return true;
        }
        return false;
    }


    /**
     * Checks whether the game has been decided for the current game mode.
     */
    public static boolean canMoveNow() {
        if (gameMode == 2) {
            // Mode 2 is tested before isLearningMode(), so there only the count and players[0]'s
            // hit points decide; other modes end when either side is threatened (with
            // isLearningMode()) or either side's hit points reach zero.
            return cachedCount >= runeDifficulty() || players[0].stamina <= 0;
        }
        if (isLearningMode()) {
            return isThreatened(0, true) || isThreatened(1, true);
        }
        return players[0].stamina <= 0 || players[1].stamina <= 0;
    }

    /**
     * Checks whether the first player has won in the selected game mode.
     */
    public static boolean isActivePlayerTurn() {
        // isLearningMode() is tested before mode 2 here, the opposite order to canMoveNow; the
        // result is isThreatened(0, true), the mode 2 count test, or players[1] out of hit points.
        if (isLearningMode()) {
            return isThreatened(0, true);
        }
        if (gameMode == 2) {
            return cachedCount >= runeDifficulty();
        }
        return players[1].stamina <= 0;
    }

    /**
     * Drops all tiles in and shows the round start messages.
     */
    public static void showRoundMenu() {
        int cell = 0;
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                // Every cell is set to 8 rows with a third argument of 200 for row 7 plus 50 per
                // row above (row 0 gets 350 more), minus a sine over the columns (angle col * 180
                // >> 3, 0 to 157), plus 0-99 at random.
                startCellFall(cell, 8, (((7 - row) * 50) + 200)
                        - GameMidlet.sinScaled((col * 180) >> 3, 200) + GameMidlet.randomInt(100));
                cell++;
            }
        }
        int y = 96;
        candidateCount = 0;
        // In state 2 the stocks are emptied first unless isLearningMode() holds, players[1]'s only
        // outside mode 2.
        if (GameMidlet.getCurrentState() == 2) {
            if (!isLearningMode()) {
                boolean twoSides = gameMode != 2;
                for (int slot = 0; slot < 4; slot++) {
                    players[0].curValues[slot] = 0;
                    if (twoSides) {
                        players[1].curValues[slot] = 0;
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
        // Outside state 2 (action 21 found no move) the tiles that fall in are new ones, dealt
        // as at the start of a match, so the board has moves again.
        fillBoard();
        showMessage(GameMidlet.getString(43), 2000, 9, 96, 96, false);
        showMessage(GameMidlet.getString(44), 2000, 8, 96, 96 + GameMidlet.getFontHeight(9), false);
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
        int side = getOtherSide();
        if (side >= 0 && skippedTurns[side] > 0) {
            loadText(39);
            insertNumber(textBuffer, 0, skippedTurns[side]);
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
        Effect.update(player.elapsed);
        if (showHandWarning()) {
            return;
        }
        // Mode 2 takes no selection input here.
        if (gameMode == 2) {
            return;
        }
        if (activePlayer != 0) {
            runAiStep(true);
        } else if (GameMidlet.getFrameTime() - lastInputTime > 200) {
            int delta = getFlagMask(false, true, true, true, true);
            int dir = GameMidlet.verticalDir(delta);
            // A vertical step wins over horizontal in the same frame; it moves GameMidlet.coins
            // within 0 to getBonusCount()-1, and the timer restarts only if the value changed, so
            // stepping up at 0 does nothing.
            if (dir != 0) {
                int coins = GameMidlet.handRow;
                GameMidlet.handRow = GameMidlet.clamp(GameMidlet.handRow + dir, 0, getBonusCount() - 1);
                if (coins != GameMidlet.handRow) {
                    restartTimer(true);
                    return;
                }
                return;
            }
            int horizontal = GameMidlet.horizontalDir(delta);
            // Right while showing side 0, or left while showing side 1, switches sides, but only
            // when the hand being switched to has a piece, so reverseSide never clamps against an
            // empty hand from here.
            if ((!showOpponentHand && horizontal > 0
                    || showOpponentHand && horizontal < 0)
                    && (showOpponentHand && countSetBits(players[0].handSpellMask) > 0
                    || !showOpponentHand && countSetBits(players[1].handSpellMask) > 0)) {
                reverseSide();
            }
        }
    }

    /**
     * Redraws the selection, optionally restarting the input timer.
     */
    public static final void restartTimer(boolean resetInput) {
        if (resetInput) {
            // lastInputTime is reset only on request, restarting the 200 throttle in handleInput.
            lastInputTime = GameMidlet.getFrameTime();
        }
        beginMode(4, 0);
        GameMidlet.advance();
        GameMidlet.markDirty(true);
    }

    /**
     * Switches the viewed side and keeps the selection within its hand.
     */
    public static final void reverseSide() {
        showOpponentHand = !showOpponentHand;
        lastMoveTime = GameMidlet.getFrameTime();
        // showOpponentHand picks the viewed hand, false for players[0] and true for players[1]; the
        // index is clamped to its last piece, so coins 4 with three pieces becomes 2.
        GameMidlet.handRow = GameMidlet.min(GameMidlet.handRow, countSetBits(players[showOpponentHand ? 1 : 0].handSpellMask) - 1);
        beginMode(4, 0);
        GameMidlet.advance();
    }

    public static void openHand() {
        if (!hasQueuedHint()) {
            GameMidlet.handRow = 0;
            roundStartView = true;
            // The view starts on the hand of the side to move: players[1]'s on its turn.
            showOpponentHand = activePlayer == 1;
            if (showOpponentHand) {
                GameMidlet.handRow = 0;
            }
            // The turn timer starts and both time marks are set equal, unless wasLastHint(20)
            // holds.
            if (!wasLastHint((byte) 20)) {
                startTurnTimer();
                lastMoveTime = GameMidlet.getFrameTime();
                lastActionTime = lastMoveTime;
            }
        }
        // The dialog setup and event 5 run even when a hand is already shown.
        beginMode(4, 0);
        trigger((byte) 5);
    }

    /**
     * Stamps lastInputTime as the hand opens, the third time mark beside lastMoveTime and
     * lastActionTime: handleInput takes no list key for 200 ms, so the key that opened the hand
     * does not move its selection too, and drawTrack's hint popup waits its 500 ms again.
     */
    public static final void startTurnTimer() {
        lastInputTime = GameMidlet.getFrameTime();
    }


    public static boolean isFirstSide() {
        if (activePlayer == 0) {
            return true;
        }
        return false;
    }

    public static void endTurn() {
        if (!hasQueuedHint()) {
            lastMoveTime = GameMidlet.getFrameTime();
        }
        trigger((byte) 6);
        GameMidlet.markDirty(true);
    }

    /**
     * Plays the selected piece of the active player and ends the turn.
     */
    public static void castSelectedSpell() {
        SongData unit = players[activePlayer];
        // The piece comes from the hand mask at index GameMidlet.coins; a negative result makes
        // castSpell do nothing, though endTurn still runs.
        castSpell(findBitIndex(unit.handSpellMask, GameMidlet.handRow, 45, 45, true));
        endTurn();
        if (activePlayer == 0) {
            onPlayerMove();
        } else {
            onOpponentMove();
        }
    }

    /**
     * Clears what a played piece leaves set for the turn: the flags castSpell sets and the
     * played-this-turn mark that passTurn reads.
     */
    private static final void resetPieceState() {
        hasPendingMessage = false;
        tilesRetyped = false;
        tilesCleared = false;
        spellCast = false;
    }

    /**
     * The sound of a piece played by player 0 (see the battle sounds beside applyRun).
     */
    private static final void onPlayerMove() {
        GameMidlet.queueType3Op(SOUND_PLAYER_SPELL, 100, 0);
    }

    /**
     * The sound of a piece played by the computer.
     */
    private static final void onOpponentMove() {
        GameMidlet.queueType3Op(SOUND_OPPONENT_SPELL, 100, 0);
    }


    /**
     * Plays the given piece unless the opponent blocks it, then pays its cost.
     */
    public static final void castSpell(int cell) {
        // A negative cell plays nothing and pays no cost.
        if (cell >= 0) {
            hasPendingMessage = false;
            tilesRetyped = false;
            tilesCleared = false;
            SongData side = getOtherUnit();
            int blocked = 0;
            if (cell >= 0) {
                // attackMask is read right after loadRow(cell), here and in payPieceCost.
                loadRow(cell);
                for (int slot = 0; slot < 4; slot++) {
                    // Each slot the piece uses that the opponent's effect mask also covers gives a
                    // 10% chance to block; the first hit stops the scan.
                    if (attackMask[slot] > 0
                            && isBitSet(side.colorFlags, slot)
                            && GameMidlet.randomInt(100) < 10) {
                        blocked = 1;
                        break;
                    }
                }
            }
            if (blocked == 0) {
                // spellCast tells passTurn a piece was played; playedByHuman records whether
                // player 0 played it.
                spellCast = true;
                playedByHuman = activePlayer == 0;
                accumulatedCost = 0;
                dropY = 0;
                showMessage(GameMidlet.getString(274 + cell), 3000, 9, 96, 96, false);
                // spellOps holds six bytes per piece, run as two ops three bytes apart; piece 5
                // runs ops at 30 and 33, the first flagged when byte 33 is 20.
                int op = cell * 6;
                executeOp(op, spellOps[op + 3] == 20);
                executeOp(op + 3, false);
                fillSlots((byte) 0);
                Effect.onSpellCast(cell);
            } else {
                showMessage(GameMidlet.getString(30), 3000, 8, 96, 96, false);
            }
            // The cost is paid whether or not the piece was blocked.
            payPieceCost(cell);
        }
    }

    /**
     * Takes the cost of the given piece from the active player's stock.
     */
    private static final void payPieceCost(int cell) {
        loadRow(cell);
        SongData unit = players[activePlayer];
        for (int slot = 0; slot < 4; slot++) {
            // Each of the four stock slots loses the piece's attackMask amount; zero entries leave
            // a slot unchanged.
            unit.addStat(slot, -attackMask[slot]);
        }
    }
	// Executes the three-byte op (opcode, value, parameter) stored at spellOps[ start ].
	private static final void executeOp( int start, boolean animate )
	{
		// value is widened to int so that later cases can overwrite it with computed amounts, and
		// start must leave room for three bytes.
		byte opcode = spellOps[ start ];
		int value = spellOps[ start + 1 ];
		byte param = spellOps[ start + 2 ];
		SongData[] units = players;
		SongData performer = units[ activePlayer ];
		SongData target = getOtherUnit();
		int result = 0;
		// accumulatedCost carries amounts from one op to the next: cases 1/25, 2/3, 4/24, 11 and 8
		// add to it, while 7 and 10 add their own share and then send the whole total to
		// consume, so earlier ops strengthen a later hit.
		switch( opcode )
		{
		case 0:
			return;

		case 3:
			// Fall through to 2.
		case 2:
			// Opcode 3 only adds the raw value; opcode 2 adds the amount returned by consume
			// and shows it.
			if( opcode == 2 )
			{
				value = target.consume( value, performer );
				Effect.trigger( 3, start );
				showGain( value );
			}
			accumulatedCost += value;
			break;

		case 15:
			// All pieces of type value become type param, and param 0 also sets the column flags;
			// a flag is set only if at least one piece changed.
			if( markPieces( value, param, param == 0, animate ) <= 0 )
				break;
			if( param != 0 )
			{
				tilesRetyped = true;
				break;
			}
			tilesCleared = true;
			break;

		case 17:
			// The count comes from a stat here: stats[param-1] = 25 with value 5 makes five random
			// attempts.
			value = performer.curValues[ param - 1 ] / value;
			// Fall through to 16.
		case 16:
		{
			// Each attempt picks a random cell that may repeat, and cells of type 16 or already of
			// type param are skipped, so fewer than value cells may change. The flag below is set
			// even when nothing changed.
			for( int i = 0; i < value; i++ )
			{
				int cell = GameMidlet.randomInt( 64 );
				if( ( board[ cell ] & 31 ) != 16 && ( board[ cell ] & 31 ) != param )
				{
					drawCell( cell, false, false );
					setCell( cell, (byte)param );
					markDirty( (byte)2 );
				}
			}
			if( param != 0 )
			{
				tilesRetyped = true;
				break;
			}
			tilesCleared = true;
			break;
		}

		case 5:
			hasPendingMessage = true;
			break;

		case 1:
			// Fall through to 25.
		case 25:
		{
			result = performer.addStamina( value );
			accumulatedCost += result;
			if( result > 0 )
				Effect.flash( 10 );

			// Opcode 25 heals without the popup.
			if( opcode == 1 )
				showHeal( result );
			break;
		}

		case 4:
			// Fall through to 24.
		case 24:
			result = performer.addStat( param - 1, value );
			Effect.highlightStat( param - 1 );
			showDamage( result );
			accumulatedCost += result;
			break;

		case 11:
			// A stat of 20 with value 4 heals 5, and the popup shows the running accumulatedCost
			// rather than result.
			result = performer.addStamina( performer.curValues[ param - 1 ] / value );
			accumulatedCost += result;
			showHeal( accumulatedCost );
			if( result > 0 )
				Effect.flash( 10 );
			break;

		case 8:
			// The heal equals the number of cells of type param divided by value, e.g. 9 cells / 3
			// = 3.
			result = performer.addStamina( countCells( param ) / value );
			accumulatedCost += result;
			showHeal( accumulatedCost );
			if( result > 0 )
				Effect.flash( 10 );
			break;

		case 7:
			accumulatedCost += countCells( param ) / value;
			// The total is replaced by what consume returns, so later ops build on the amount
			// actually dealt.
			accumulatedCost = target.consume( accumulatedCost, performer );
			if( accumulatedCost > 0 )
				Effect.trigger( 3, start );
			showGain( accumulatedCost );
			break;

		case 10:
			accumulatedCost += performer.curValues[ param - 1 ] / value;
			accumulatedCost = target.consume( accumulatedCost, performer );
			showGain( accumulatedCost );
			break;

		case 9:
			addToTotals( true, performer.addMp( performer.curValues[ param - 1 ] / value, false ) );
			break;

		case 6:
			addToTotals( true, performer.addMp( countCells( param ) / value, false ) );
			break;

		case 22:
			// Damage scales with the cell count: value 3 with 4 matching cells gives 12. The
			// effect fires only when at least one cell matched.
			target.consume( value * countCells( param ), performer );
			if( countCells( param ) > 0 )
				Effect.trigger( 3, start );
			break;

		case 14:
			// value is taken from each of the target's four stats, and only stats that were
			// positive beforehand get dimmed.
			for( int stat = 0; stat < 4; stat++ )
			{
				if( target.curValues[ stat ] > 0 )
					Effect.dimStat( stat );
				target.addStat( stat, -value );
			}
			break;

		case 21:
			result = countCells( param );
			// Here value is the 1-based stat index and param the piece type, the reverse of case
			// 19.
			performer.addStat( value - 1, result );
			Effect.highlightStat( value - 1 );
			showDamage( result + accumulatedCost );
			break;

		case 18:
			if( target.curValues[ value - 1 ] > 0 )
				Effect.dimStat( value - 1 );
			target.addStat( value - 1, -countCells( param ) );
			break;

		case 19:
			if( target.curValues[ param - 1 ] > 0 )
				Effect.dimStat( param - 1 );
			target.addStat( param - 1, -value );
			break;

		case 20:
			break;

		case 12:
			// Adding value+1 means value 0 still adds 1, though the pulse needs value > 0.
			skippedTurns[ getOtherSide() ] += value + 1;
			if( value > 0 )
				Effect.pulse();
			showPenalty( value );
			break;

		case 23:
			skippedTurns[ getOtherSide() ] += value + 1;
			if( value > 0 )
				Effect.pulse();
			// dropY is kept for case 13, which reads it.
			dropY = value;
			break;

		case 13:
		{
			// 7 cells with value 3 give share 2. With dropY 0 the counter gains 3 and the popup
			// shows 2; with dropY 2 it gains 2 and the popup shows 4.
			int share = countCells( param ) / value;
			value = share;
			if( value > 0 && dropY == 0 )
				value++;
			skippedTurns[ getOtherSide() ] += value;
			if( value > 0 )
				Effect.pulse();
			showPenalty( dropY + share );
		}
		} // End switch.
	}


	/**
	 * The popup helpers differ only in the string id given to loadText, the duration, and
	 * showDamage's extra replaceMarkers that empties marker 1.
	 */
	private static final void showDamage( int value )
	{
		loadText( 321 );
		insertNumber( textBuffer, 0, value );
		GameMidlet.replaceMarkers( textBuffer, 1, "" );
		showMessage( textBuffer.toString(), 2000, 8, 96, 96, false );
	}


	private static final void showHeal( int value )
	{
		loadText( 320 );
		insertNumber( textBuffer, 0, value );
		showMessage( textBuffer.toString(), 2000, 8, 96, 96, false );
	}


	private static final void showGain( int value )
	{
		loadText( 319 );
		insertNumber( textBuffer, 0, value );
		showMessage( textBuffer.toString(), 2000, 8, 96, 96, false );
	}


	private static final void showPenalty( int penalty )
	{
		// Penalty popups stay up 3000 ms, and the id depends on playedByHuman.
		loadText( playedByHuman ? 41 : 40 );
		insertNumber( textBuffer, 0, penalty );
		showMessage( textBuffer.toString(), 3000, 8, 96, 96, false );
	}


	/**
	 * Adds a floating text that drawBoard draws centred on x and raises from y until duration ms
	 * of player time have passed, below the texts already rising (floatingTextBottom, which each
	 * new text moves down); atCell texts sit still on the board cell whose corner (x, y) is and
	 * stay out of floatingTextBottom. A text is dropped when all slots are in use.
	 */
	public static final void showMessage( String text, int duration, int font, int x, int y, boolean atCell )
	{
		if( floatingTexts == null )
		{
			floatingTexts = new String[ 32 ];
			floatingTextData = new int[ 32 ][ 6 ];
		}
		if( floatingTextCount >= floatingTexts.length )
			return;
		if( atCell )
		{
			// centred on the cell, but kept inside the 192-pixel board
			int half = GameMidlet.getTextWidth( font, text ) >> 1;
			x = GameMidlet.clamp( x + 12, half, 192 - half );
			y += 12 - ( GameMidlet.getFontHeight( font ) >> 1 );
		}
		else
		{
			y = GameMidlet.max( y, floatingTextBottom );
			floatingTextBottom = y + GameMidlet.getFontHeight( font );
		}
		int[] data = floatingTextData[ floatingTextCount ];
		data[ 0 ] = player.elapsed;
		data[ 1 ] = duration;
		data[ 2 ] = font;
		data[ 3 ] = x;
		data[ 4 ] = GameMidlet.intToFixed( y );
		data[ 5 ] = atCell ? 1 : 0;
		floatingTexts[ floatingTextCount ] = text;
		floatingTextCount++;
	}


	/**
	 * Clears textBuffer and puts text in it (nothing for null); returns textBuffer for appends.
	 */
	public static final StringBuffer formatString( String text )
	{
		textBuffer.setLength( 0 );
		if( text != null )
			textBuffer.append( text );
		return textBuffer;
	}


	// Loads string id into textBuffer, ready for insertNumber and replaceMarkers.
	public static final StringBuffer loadText( int id )
	{
		return formatString( GameMidlet.getString( id ) );
	}


	// Clears textBuffer and puts the number in it.
	public static final StringBuffer numberText( int value )
	{
		return formatString( null ).append( value );
	}


	// Replaces the marker "{number}" in buffer with value in decimal.
	public static final void insertNumber( StringBuffer buffer, int number, int value )
	{
		GameMidlet.replaceMarkers( buffer, number, Integer.toString( value ) );
	}


	// With requireAll every relevant stat must reach 30; otherwise one such stat is enough.
	private static final boolean isThreatened( int playerIndex, boolean requireAll )
	{
		SongData unit = players[ playerIndex ];
		for( int stat = 0; stat < 4; stat++ )
		{
			// The relevant stats come from a four-entry block of attackMap, chosen by
			// players[1].level whatever playerIndex is.
			if( attackMap[ ( GameMidlet.getDbValue( 13, players[ 1 ].kind, 29 ) << 2 ) + stat ] > 0 )
			{
				if( unit.curValues[ stat ] >= 30 )
				{
					if( !requireAll )
						return true;
				}
				else if( requireAll )
					return false;
			}
		}
		// If no stat is relevant, the result is simply requireAll.
		return requireAll;
	}


	// Counts board cells holding the given piece type; type 7 also counts type 16.
	private static final int countCells( int counter )
	{
		int count = 0;
		for( int cell = 64; --cell >= 0; )
		{
			byte piece = (byte)( board[ cell ] & 31 );
			if( piece == counter || counter == 7 && piece == 16 )
				count++;
		}
		return count;
	}


	/**
	 * Returns how many cells changed; trackKills drives both the label and drawCell's cleanup and
	 * halo flags.
	 */
	private static final int markPieces( int counter, int flagColor, boolean shouldClear, boolean trackKills )
	{
		int count = 0;
		for( int cell = 64; --cell >= 0; )
		{
			byte piece = (byte)( board[ cell ] & 31 );
			if( piece == counter )
			{
				if( trackKills )
					applyClearedCell( cell );
				drawCell( cell, trackKills, trackKills );
				setCell( cell, (byte)flagColor );
				if( shouldClear )
					flags[ cell & 7 ] = true;
				count++;
			}
		}
		return count;
	}


	private static final void endRoundStartView()
	{
		// Clears roundStartView and showOpponentHand once more than getAnimLength() has passed since
		// lastMoveTime.
		if( roundStartView && GameMidlet.getFrameTime() - lastMoveTime > getAnimLength() )
		{
			roundStartView = false;
			showOpponentHand = false;
		}
	}


	static final void updateCooldowns()
	{
		if( activeTileCount > 0 )
		{
			GameClock clock = player;
			int elapsed = clock.elapsed / 1;
			for( int cell = 0; cell < 64; cell++ )
			{
				// A negative fallOffsets entry marks a tile still counting up. Once elapsed passes
				// its limit, each call adds about delta squared over 8, e.g. delta 4 adds 2 and
				// delta 8 adds 8.
				if( fallOffsets[ cell ] < 0 )
				{
					int limit = cellFallStartTimes[ cell ];
					if( elapsed >= limit )
					{
						int delta = elapsed - limit / 1;
						fallOffsets[ cell ] += ( delta << 1 ) * delta >> 4;
						if( fallOffsets[ cell ] >= 0 )
							stopCellFall( cell );
						// The method stops at the first point where no active tiles remain, after
						// queuing command 63.
						if( activeTileCount <= 0 )
						{
							markDirty( (byte)2 );
							GameMidlet.setPendingAction( 63 );
							return;
						}
					}
				}
			}
		}
		else if( debugMode && !( gameMode == 1 ) )
		{
			GameMidlet.setPendingAction( 63 );
			debugMode = false;
			markDirty( (byte)2 );
		}
	}


	public static final String getStatusText()
	{
		// showOpponentHand selects players[1]'s score, otherwise players[0]'s.
		return describe( textBuffer, findBitIndex( players[ showOpponentHand ? 1 : 0 ].handSpellMask, GameMidlet.handRow, 45, 45, true ) );
	}


	// Fills scanOrder with the cells of each row (or column) and scans it for runs of 5, 4 and 3.
	private static final void buildScanOrder( boolean horizontal )
	{
		for( int line = 0; line <= 7; line++ )
		{
			for( int k = 0; k <= 7; k++ )
				scanOrder[ k ] = (byte)( horizontal ? ( line << 3 ) + k : ( k << 3 ) + line );
			scanLines( horizontal, (byte)5 );
			scanLines( horizontal, (byte)4 );
			scanLines( horizontal, (byte)3 );
		}
	}


	// Looks for windows of candidateLength cells where one gap cell could be filled from a neighbour.
	private static final void scanLines( boolean horizontal, byte candidateLength )
	{
		// The gap positions are 2 for length 5, 1–2 for length 4 and 0–2 for length 3.
		int offset = candidateLength - 3;
		int gapCount = 6 - candidateLength;
		for( int start = 0; start <= 8 - candidateLength; start++ )
		{
			for( int k = 0; k < candidateLength; k++ )
				lineTiles[ k ] = board[ scanOrder[ start + k ] ];
			for( int gap = 0; gap < gapCount; gap++ )
			{
				int gapPos = offset + gap;
				byte cell = scanOrder[ start + gapPos ];
				int row = cell >> 3;
				int col = cell & 7;
				int before = -1;
				int after = -1;
				// The neighbours lie across the line from the gap: below (+8) and above (-8) for
				// rows, left (-1) and right (+1) for columns. A neighbour off the board is -1 and
				// reads as piece 0.
				if( horizontal && row < 7 || !horizontal && col > 0 )
					before = cell + ( horizontal ? 8 : -1 );
				if( horizontal && row > 0 || !horizontal && col < 7 )
					after = cell + ( horizontal ? -8 : 1 );
				byte beforePiece = ( before >= 0 && before < 64 ) ? board[ before ] : (byte)0;
				byte afterPiece = ( after >= 0 && after < 64 ) ? board[ after ] : (byte)0;
				byte counter = 0;
				// counter becomes the first piece outside 9–15 among the non-gap cells. If all of
				// them lie in 9–15 it stays 0, and the next line takes beforePiece unless that is
				// also 9–15, else afterPiece.
				for( int k = 0; k < candidateLength; k++ )
				{
					if( k != gapPos )
					{
						counter = lineTiles[ k ];
						if( !( 9 <= counter && counter <= 15 ) )
							break;
						counter = 0;
					}
				}
				if( counter == 0 )
					counter = ( !( 9 <= beforePiece && beforePiece <= 15 ) ) ? beforePiece : afterPiece;
				boolean matches = true;
				int multiplier = 1;
				// Pieces 9–15 multiply by piece−7 and piece 16 by 5, so pieces 9 and 10 give 2×3 =
				// 6.
				for( int k = 0; k < candidateLength; k++ )
				{
					if( k != gapPos )
					{
						byte piece = lineTiles[ k ];
						if( !typesCompatible( counter, piece ) )
						{
							matches = false;
							break;
						}
						if( 9 <= piece && piece <= 15 )
							multiplier *= 2 + piece - 9;
						else if( piece == 16 )
							multiplier *= 5;
					}
				}
				if( matches )
				{
					// A 9–15 neighbour becomes counter once its factor is applied. The raised
					// multiplier also carries over into the after candidate.
					if( typesCompatible( counter, beforePiece ) )
					{
						if( 9 <= beforePiece && beforePiece <= 15 )
						{
							multiplier *= 2 + beforePiece - 9;
							beforePiece = counter;
						}
						// The direction codes are 1 and 4 for row neighbours and 2 and 8 for
						// column neighbours.
						addCandidate( beforePiece, before, horizontal ? 1 : 2, candidateLength, multiplier );
					}
					if( typesCompatible( counter, afterPiece ) )
					{
						if( 9 <= afterPiece && afterPiece <= 15 )
						{
							multiplier *= 2 + afterPiece - 9;
							afterPiece = counter;
						}
						addCandidate( afterPiece, after, horizontal ? 4 : 8, candidateLength, multiplier );
					}
					// For lengths 4 and 5, certain gaps also add a length-3 candidate at the cell
					// just past or before the gap along the line.
					if( candidateLength > 3 )
					{
						if( gapPos == candidateLength >> 1 )
							addCandidate( counter, scanOrder[ start + gapPos + 1 ], horizontal ? 8 : 1, (byte)3, multiplier );
						if( gapPos == candidateLength - 3 )
							addCandidate( counter, scanOrder[ start + gapPos - 1 ], horizontal ? 2 : 4, (byte)3, multiplier );
					}
				}
			}
		}
	}


	// Stores a candidate move unless the same cell already has a better score.
	private static final void addCandidate( byte piece, int cell, int direction, byte length, int multiplier )
	{
		if( cell == -1 )
			return;
		// best is the highest score already stored for this cell. Better scores are appended
		// rather than replacing the old entry, so a cell can appear more than once.
		int best = -1;
		for( int k = 0; k < candidateCount; k++ )
		{
			int[] entry;
			if( ( entry = aiTables[ k ] )[ 0 ] == cell && entry[ 1 ] > best )
				best = entry[ 1 ];
		}
		int score = (byte)( length * multiplier );
		// Longer windows get a large boost: length 4 with multiplier 2 gives 8 × 40 = 320.
		if( length > 3 )
			score *= length * 10;
		int total;
		// Type bonuses: 7 or 16 add 4, types 1–4 add 3 unless isColorUnused, 5 adds 2 and 6 adds 1.
		// Length 3 with multiplier 1 on an unmaxed type 2 totals 6.
		if( piece == 7 || piece == 16 )
			total = score + 4;
		else
		{
			if( 1 <= piece && piece <= 4 )
				total = score + ( isColorUnused( piece ) ? 0 : 3 );
			else if( piece == 5 )
				total = score + 2;
			else if( piece == 6 )
				total = score + 1;
			else
				total = score;
		}
		if( total > best )
		{
			aiTables[ candidateCount ][ 0 ] = cell;
			aiTables[ candidateCount ][ 1 ] = total;
			aiTables[ candidateCount ][ 2 ] = direction;
			aiTables[ candidateCount ][ 3 ] = piece;
			aiTables[ candidateCount ][ 4 ] = length;
			candidateCount++;
		}
	}


	// Quicksort of aiTables[ low..high ] by score, highest first.
	public static final void sortCandidates( int low, int high )
	{
		int left = low;
		int right = high;
		// low and high are inclusive, and the pivot is the score of the middle entry. Partitioning
		// swaps entries whose scores sit on the wrong side, so higher scores end up first.
		int pivot = aiTables[ low + high >> 1 ][ 1 ];
		for( ;; )
		{
			for( ; aiTables[ left ][ 1 ] > pivot; left++ )
			{
			}
			for( ; aiTables[ right ][ 1 ] < pivot; right-- )
			{
			}
			if( left <= right )
			{
				int[] swap = aiTables[ left ];
				aiTables[ left ] = aiTables[ right ];
				aiTables[ right ] = swap;
				left++;
				right--;
			}
			if( left > right )
				break;
		}
		if( low < right )
			sortCandidates( low, right );
		if( left < high )
			sortCandidates( left, high );
	}


	// Finds runs of three or more combinable pieces in every row (or column).
	public static final void scanGroups( boolean horizontal )
	{
		// piece resets to -1 on every line, so previousPiece is never a 9–15 piece at k = 0 and
		// previousCell is never taken from the line before.
		int cell = -1;
		for( int line = 0; line <= 7; line++ )
		{
			byte runPiece = -1;
			byte runLength = 0;
			int runStart = 0;
			byte piece = -1;
			for( int k = 0; k <= 7; k++ )
			{
				int previousCell = cell;
				if( horizontal )
					cell = ( line << 3 ) + k;
				else
					cell = ( k << 3 ) + line;
				byte previousPiece = piece;
				piece = (byte)( board[ cell ] & 31 );
				boolean isColor = 1 <= piece && piece <= 4;
				// A run that starts with a 9–15 piece takes on the first colour 1–4 that joins it.
				if( typesCompatible( piece, runPiece ) )
				{
					runLength++;
					if( 9 <= runPiece && runPiece <= 15 && isColor )
						runPiece = piece;
				}
				else
				{
					if( runLength >= 3 )
						recordRun( runStart, runLength, horizontal );
					if( isColor )
					{
						// When a colour ends a run just after a 9–15 piece, that piece is shared:
						// the new run starts at its cell with length 2.
						if( 9 <= previousPiece && previousPiece <= 15 )
						{
							runLength = 2;
							runPiece = piece;
							runStart = previousCell;
						}
						else
						{
							runStart = cell;
							runLength = 1;
							runPiece = piece;
						}
					}
					else
					{
						runStart = cell;
						runLength = 1;
						runPiece = piece;
					}
				}
				// A run reaching the end of the line has no piece to break it, so it is recorded
				// here.
				if( k == 7 && runLength >= 3 )
					recordRun( runStart, runLength, horizontal );
			}
		}
	}


	private static final void recordRun( int start, int length, boolean horizontal )
	{
		for( int k = 0; k < length; k++ )
			setTileFlag( start + ( horizontal ? 1 : 8 ) * k, horizontal, true );
		activeDepth++;
	}


	private static final void appendRecord( int value )
	{
		candidateCells[ candidateTotal ] = (byte)value;
		candidateTotal++;
	}


	public static final int colorOf( int counter )
	{
		// Types 1–7 map to fixed colours and typeOfColor reverses them; any other type gets the
		// default, which typeOfColor maps back to 7.
		int color = 13421772;
		switch( counter )
		{
		case 1:
			color = 2288671;
			break;

		case 2:
			color = 15204352;
			break;

		case 3:
			color = 16181760;
			break;

		case 4:
			color = 40928;
			break;

		case 5:
			color = 15663354;
			break;

		case 6:
			color = 16754495;
			break;

		case 7:
			color = 16777215;
		}
		return color;
	}


	public static final int typeOfColor( int color )
	{
		int type = 7;
		switch( color )
		{
		case 2288671:
			type = 1;
			break;

		case 15204352:
			type = 2;
			break;

		case 16181760:
			type = 3;
			break;

		case 40928:
			type = 4;
			break;

		case 15663354:
			type = 5;
			break;

		case 16754495:
			type = 6;
			break;

		case 16777215:
			type = 7;
		}
		return type;
	}


	public static final byte drawCell( int idx, boolean cleanup, boolean drawHalo )
	{
		byte piece = (byte)( board[ idx ] & 31 );

		int col = colorOf( piece );
		// Cells are 24 pixels, so idx 19 (column 3, row 2) sits 72 right of boardOriginX and 48
		// below boardOriginY.
		int cellX = ( idx & 7 ) * 24 + boardOriginX;
		int cellY = ( idx >> 3 ) * 24 + boardOriginY;
		Effect.burst( cellX, cellY, 5, col );
		// Only types 1–4 with cleanup fly toward a random spot in the panel.
		if( piece > 0 && piece < 5 && cleanup )
		{
			int x = LayoutRects.rect77X + GameMidlet.randomInt( LayoutRects.rect77W - LayoutRects.rect53X ) - LayoutRects.rect53X;
			int y = LayoutRects.rect77Y + LayoutRects.rect77H - 22;

			if( gameMode != 2 && activePlayer == 1 )
			{
				x += cursorOffsetY;
				y += cursorShiftX;
			}

			Effect.fly( cellX, cellY, x, y, 8, piece );
		}

		if( piece == 7 && gameMode != 2 && drawHalo )
		{
			int x;
			int y;

			// The target rectangle's centre is used when it has size, otherwise the portrait's
			// centre.
			if( LayoutRects.rect40W != 0 && LayoutRects.rect40H != 0 )
			{
				x = LayoutRects.rect40X + ( LayoutRects.rect40W >> 1 );
				y = LayoutRects.rect40Y + ( LayoutRects.rect40H >> 1 );
			}
			else
			{
				x = LayoutRects.rect153X + ( LayoutRects.rect153W >> 1 );
				y = LayoutRects.rect153Y + ( LayoutRects.rect153H >> 1 );
			}

			if( activePlayer == 0 )
			{
				x += cursorOffsetY;
				y += cursorShiftX;
			}

			Effect.flyToPlayer( cellX + GameMidlet.randomInt( 22 ), cellY + GameMidlet.randomInt( 22 ), x, y, activePlayer );
		}

		// Always 0, so setCell(idx, drawCell(...)) empties the cell.
		return 0;
	}


	public static final void setCell( int idx, byte value )
	{
		board[ idx ] = value;
		AppTHQpuqu.markDirty( (byte)2 );
		// Also records idx in boardHash through setBit.
		boardHash = setBit( boardHash, idx, true );
	}


	public static final void applyClearedCell( int idx )
	{
		byte piece;
		// Reads the raw byte, not the masked type.
		if( ( piece = board[ idx ] ) != 0 )
		{
			int bonus = 1;
			if( 9 <= piece && piece <= 15 )
			{
				// A 9–15 piece shows bonus piece−7, and a random type then stands in for it.
				bonus = 2 + board[ idx ] - 9;
				piece = (byte)( 1 + GameMidlet.randomInt( 3 ) + 1 );
			}
			applyRun( piece, idx, false, 1, bonus, piece == 16 ? 1 : 0, false );
			showMessage( ( AppTHQpuqu.formatString( "+" ).append( bonus ) ).toString(), 1300, mapTileType( piece ), ( idx & 7 ) * 24 + 12, ( idx >> 3 ) * 24, true );
		}
	}


	// Collects up to five combinable pieces from start along a row (or column) and clears them.
	public static final int collectRun( int start, boolean isRowMove )
	{
		int moveLength = 0;
		int step;
		byte lastPiece = -1;
		boolean hasWild = false;
		int bonusFactor = 1;
		int crystalCount = 0;
		int origStart = start;
		int startRow = start >> 3;
		// Collection stops after five cells, at the board's end, when a row move leaves its row,
		// at an empty cell, or at a piece that cannot combine with the first piece outside 9–15.
		for( step = 0; step < 5 && start < 64; step++ )
		{
			if( !isRowMove || startRow == start >> 3 )
			{
				byte currentPiece = (byte)( board[ start ] & 31 );
				if( lastPiece != -1 && !typesCompatible( currentPiece, lastPiece ) || currentPiece == 0 )
					break;
				boolean isWild = false;
				if( 9 <= currentPiece && currentPiece <= 15 )
				{
					hasWild = true;
					isWild = true;
				}
				if( lastPiece == -1 && !isWild )
					lastPiece = currentPiece;
				if( isWild )
				{
					SongData unit = players[ activePlayer ];
					int wildValue;
					// Piece 10 gives 3, and with SongData.statCurve returning 50 the factor grows by 3 +
					// 1 = 4.
					bonusFactor *= ( wildValue = 2 + currentPiece - 9 ) + wildValue * SongData.statCurve( unit.stats[ 5 ] ) / 100;
				}
				else if( currentPiece == 16 )
				{
					crystalCount++;
					appendRecord( start );
				}
				if( isWild && !hasPendingMessage && applyRule( (byte)7, 0, 0, players[ activePlayer ] ) == 1 )
				{
					hasPendingMessage = true;
					showMessage( (byte)19, 0 );
				}
				// A cell flagged for the crossing direction stays on the board and only this
				// direction's flag is cleared, so the crossing run can still use it. Otherwise the
				// cell is animated and emptied.
				if( !hasTileFlag( start, !isRowMove ) )
					setCell( start, drawCell( start, true, true ) );
				else
					setTileFlag( start, isRowMove, false );
				start += isRowMove ? 1 : 8;
				moveLength++;
			}
			else
				break;
		}
		// lastPiece is still -1 when every collected piece was 9–15.
		triggerEvent( (byte)1, lastPiece, hasWild ? 1 : 0 );
		hintLevel++;
		applyRun( lastPiece, origStart, isRowMove, moveLength, bonusFactor, crystalCount, true );
		// Balances the increment made by recordRun.
		activeDepth--;
		return moveLength;
	}
	public static int boardOriginX;
	public static int scrollOffset;
	public static long dialogTextRect;
	public static boolean extendedLoad;
	public static boolean debugMode;
	/**
	 * Each entry holds cell, score, direction, piece and length, with the first candidateCount
	 * entries in use.
	 */
	public static int[][] aiTables = new int[128][5];
	/**
	 * The eight cell indices of the line being scanned.
	 */
	public static byte[] scanOrder = new byte[8];
	public static byte[] lineTiles = new byte[5];
	public static int[] cellFallStartTimes;

    /**
     * Row of objectives per slot, indexed by questProgress; isObjectiveActive only reads it while
     * progress is below 4.
     */
	public static byte[][] questCreatures = new byte[3][4];

  /**
   * Index in path of the step being taken, -1 when there is no path.
   */
	public static byte difficulty;
	private static Image[] slotImages;
  public static int labelCount;
  public static long baseTime;
  public static int colorIndex;
  public static boolean showHelpGuide;
  public static int phaseStartTime;
  public static long lastTime;
  public static long[] boardKeys;
  public static boolean gameStarted;
  public static boolean restoreSaved;
  /**
   * Cursor pixel x,y packed by packClipRect (size 0); snapCursorPosition sets it directly, and updateCursorPosition
   * sets it with the sliding offset applied.
   */
  public static long cursorPos;
  public static boolean firstKeyPress;
  public static byte[] unusedColorMasks;
  public static int lastChangeTime;
  public static int nextFrameTime;
  public static int animTimer;
  public static int nextIdleEffectTime;
  public static int gainedTotal;
  public static int dealtTotal;
  public static boolean skipIntroOnce;
    /**
     * Bitmask indexed by action id; a set bit means the action has already left the queue and
     * addAction will refuse it.
     */
  public static long seenHints;

    /**
     * The queued hint ids, hintCount of them from index 0; entry 0 is the one shown.
     */
  public static byte[] hintQueue = new byte[10];
  public static boolean hintsEnabled;
  public static byte phaseType;
  public static int phaseState;
  public static byte faceDownCount;
    /**
     * Last action removed by discardFirst; trigger 6 sets it to -1 so that wasLastHint matches
     * nothing valid.
     */
  public static byte lastHint;

    /**
     * Game time when the current transition phase started; every page timing check measures from
     * it.
     */
  public static int pageTransitionStart;

  public static final void applyRun(int piece, int start, boolean horizontal, int length, int bonus,
      int crystals, boolean fromRun) {
    // Starts as length, and each branch replaces it with the amount actually produced; the "+"
    // text and the totals use this result.
    int amount = length;
    SongData actor = players[activePlayer];
    SongData opponent = getOtherUnit();

    // Actions 1 to 4 feed mana slot piece - 1 with length * bonus.
    if (piece >= 1 && piece <= 4) {
      prepareManaAction();

      amount = actor.addStat(piece - 1, length * bonus);
    } else if ((piece == 7 || piece == 16) && (gameMode != 2)) {
      prepareAttackAction();

      // Example: length 3 and crystals 2 give tot = 3 + 8 = 11; a statValue of 50 then gives 11 +
      // 550/100 = 16, using integer division.
      int tot = length + (crystals << 2);
      amount = tot + tot * SongData.statCurve(actor.stats[4]) / 100;

      // With isLearningMode true the damage goes to applyDirection for the other side; otherwise
      // consume's return value replaces amount.
      if (AppTHQpuqu.isLearningMode()) {
        AppTHQpuqu.applyDirection(amount, opponent, AppTHQpuqu.getOtherSide());
      } else if (opponent != null) {
        amount = opponent.consume(amount, actor);
      }

      // The third applyRule argument tells the branches apart: 3 for attack, 4 for shield, 5 for
      // gain.
      actor.consume(applyRule((byte) 4, 0, 3, opponent), opponent);
    } else if (piece == 6) {
      prepareShieldAction();

      amount = actor.addRecovery(amount, true);

      // The shield amount counts toward dealtTotal, and only when player 0 is acting.
      addToTotals(false, amount);

      if (opponent != null) {
        opponent.consume(applyRule((byte) 4, 0, 4, actor), actor);
      }
    } else if (piece == 5) {
      prepareGainAction();

      actor.addMp(amount, false);

      addToTotals(true, amount);

      if (opponent != null) {
        opponent.consume(applyRule((byte) 4, 0, 5, actor), actor);
      }
    } else if (piece == 8) {
      prepareCoinAction();

      // Adds the raw length; cachedCount is a byte, so totals past 127 wrap.
      cachedCount += length;
    }

    if (fromRun) {
      String str;
      boolean placeRare;

      // Length 5 picks a cell 0 to 4 steps from start; otherwise the target moves
      // (length >> 1) columns when horizontal is set, or that many rows (8 cells each) when it
      // is not. Example: start 10, length 4, horizontal false gives 10 + 2 * 8 = 26.
      int cell = length == 5 ? encodeTile(start, horizontal ? 2 : 4, randomInt(5))
          : start + (length >> 1) * (horizontal ? 1 : 8);

      int srcX = 0;
      int srcY = 0;

      if (cell >= 0) {
        // 24-pixel cells, with x centered by +12. For cell 26 (col 2, row 3) this gives x 60 and y
        // 72. A negative cell leaves 0,0.
        srcX = (cell & 7) * 24 + 12;

        srcY = (cell >> 3) * 24;
      }

      placeRare = false;

      int statSlot = SongData.mapSlot(piece);

      if (statSlot >= 0) {
        // Chance, in percent from SongData.chancePercent, of placing a rare tile at cell.
        placeRare |= randomInt(100) < SongData.chancePercent(actor.stats[statSlot], 8);
      }

      if (length >= 3) {
        showMessage(formatString("+").append(amount).toString(), 1300, mapTileType(piece), srcX, srcY, true);
      }

      int dy = 96;

      // statSlot is reassigned inside the condition, and short-circuiting skips the stat roll
      // entirely when length > 3.
      if (length > 3 || ((statSlot = SongData.mapSlot(piece)) >= 0
          && randomInt(100) < SongData.chancePercent(actor.stats[statSlot], 4))) {
        hasPendingMessage = true;

        if (length > 3) {
          adjustScore(horizontal, start, length);

          str = numberText(length).toString();
          GameMidlet.replaceMarkers(loadText(25), 0, str);

          showMessage(textBuffer.toString(), 2000, 9, 96, dy, false);

          dy += getFontHeight(9);

          if (gameMode != 2) {
            showMessage(getString(26), 2000, 8, 96, dy, false);

            dy += getFontHeight(8);
          }

          // Length 5 forces a rare tile; length 4 calls fillSlots instead.
          if (length == 5) {
            placeRare = true;
          } else {
            fillSlots((byte) 1);
          }

          triggerEvent((byte) 2, length, 0);
        } else {
          // Reached when the stat roll succeeds with length 3 or less.
          if (gameMode != 2) {
            showMessage(getString(34), 2000, 8, 96, dy, false);

            dy += getFontHeight(8);

            showMessage(getString(35), 2000, 8, 96, dy, false);

            dy += getFontHeight(8);
          }
        }
      }

      if (placeRare) {
        // randomRareType yields types 9 to 12.
        setCell(cell, randomRareType());

        showMessage(getString(27), 2000, 8, 96, dy, false);

        dy += getFontHeight(8);
      }

      if (hintLevel == 5) {
        addToTotals(true, 20);

        actor.addMp(20, false);

        if (activePlayer == 0) {
          showMessage(getString(28), 2000, 9, 96, dy, false);

          dy += getFontHeight(9);

          str = AppTHQpuqu.numberText(20).toString();
          GameMidlet.replaceMarkers(loadText(29), 0, str);

          showMessage(textBuffer.toString(), 1300, 8, 96, dy, false);
        }
      }
    }
  }

  /*
   * Sound effects of the battle. Each plays one effect entry of /audio (a type-2 channel, whose
   * level the Effects entry steps) at full level through GameMidlet.queueType3Op; the engine drops
   * the request when that entry is absent or not of type 2.
   */
  public static final int SOUND_MANA = 6;
  public static final int SOUND_ATTACK = 7;
  public static final int SOUND_SHIELD = 8;
  public static final int SOUND_GAIN = 9;
  public static final int SOUND_COIN = 10;
  public static final int SOUND_SWAP = 11;
  public static final int SOUND_PLAYER_SPELL = 12;
  public static final int SOUND_OPPONENT_SPELL = 13;

  // A run of pieces 1 to 4 feeds mana.
  private static final void prepareManaAction() {
    GameMidlet.queueType3Op(SOUND_MANA, 100, 0);
  }

  // A run of pieces 7 or 16 hits the other side.
  private static final void prepareAttackAction() {
    GameMidlet.queueType3Op(SOUND_ATTACK, 100, 0);
  }

  // A run of pieces 6.
  private static final void prepareShieldAction() {
    GameMidlet.queueType3Op(SOUND_SHIELD, 100, 0);
  }

  // A run of pieces 5.
  private static final void prepareGainAction() {
    GameMidlet.queueType3Op(SOUND_GAIN, 100, 0);
  }

  // A run of pieces 8, the tiles mode 2 collects.
  private static final void prepareCoinAction() {
    GameMidlet.queueType3Op(SOUND_COIN, 100, 0);
  }

  /**
   * A run of four or five in mode 2 clears its whole line: the run's row (bits 0-7 of dirtyMask)
   * when it is horizontal, its column (bits 8-15) when it is vertical, so clearMarkedCells
   * re-rolls that line before the drop. start is the run's first cell: a horizontal run from cell
   * 26 marks row 3 (bit 3), a vertical one marks column 2 (bit 10). Other modes mark nothing,
   * since clearMarkedCells only empties the mask in mode 2.
   */
  public static final void adjustScore(boolean horizontal, int start, int length) {
    if (gameMode != 2 || length < 4) {
      return;
    }
    dirtyMask |= horizontal ? 1 << (start >> 3) : 1 << (8 + (start & 7));
  }

  public static final void addToTotals(boolean gained, int amount) {
    // Only the human side's totals accumulate: gained true adds to gainedTotal, false adds to
    // dealtTotal.
    if (activePlayer != 0) {
      return;
    }

    if (gained) {
      gainedTotal += amount;
    } else {
      dealtTotal += amount;
    }
  }

  /**
   * Gives the style index passed to showMessage for the "+" amount; actions 7, 8, 16 and any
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
    fallOffsets[cell] = 0;
    // Each startCellFall increments and each stop decrements, so the calls must pair or
    // activeTileCount drifts.
    activeTileCount--;
    boardHash = setBit(boardHash, cell, true);
  }

  public static final void startCellFall(int cell, int rows, int delay) {
    fallOffsets[cell] = -rows << 12;
    // The drop begins delay ms after the current game clock time.
    cellFallStartTimes[cell] = player.elapsed + delay;
    activeTileCount++;
  }

  public static final SongData getOtherUnit() {
    if (gameMode != 2) {
      return players[getOtherSide()];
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
    if (showHandWarning()) {
      return;
    }

    if (activePlayer != 0) {
      runAiStep(pressed);
      return;
    }

    int keys = getFlagMask(false, true, true, true, true);

    if (isFirePressed()) {
      // Fire toggles: if a cell is selected it is cleared, otherwise the cursor cell is selected.
      swapFrom = swapFrom != -1 ? -1 : cursorCell;
      setPendingAction(65);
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
          if (player.elapsed - cursorMoveTime > keyRepeatDelay || firstKeyPress) {
            moveCursorTo(next);
            cursorMoveDir = dirs;
            refreshSelection();
          }
        } else {
          swapTo = next;
          setPendingAction(64);
        }
      } else {
        // The direction would leave the board, so only the time and key mask are recorded.
        turnTimer = player.elapsed;
        lastKeyMask = keys;
      }

      firstKeyPress = false;
      return;
    }

    // With no keys down, the next press moves at once and repeat restarts at 400 ms.
    keyRepeatDelay = 400;
    firstKeyPress = true;
  }

  /**
   * Returns the held direction as a flag (1 up, 4 down, 8 left, 2 right), checked in that order
   * and only where allowed, or 0. A held key keeps reporting until it is released; consume clears
   * the key state once a direction is found, so the press counts only once.
   */
  public static final int getFlagMask(boolean consume, boolean up, boolean down, boolean left, boolean right) {
    int dir = 0;
    // Game actions UP 1, DOWN 6, LEFT 2 and RIGHT 5.
    if (up && isActionPressed(1)) {
      dir = 1;
    } else if (down && isActionPressed(6)) {
      dir = 4;
    } else if (left && isActionPressed(2)) {
      dir = 8;
    } else if (right && isActionPressed(5)) {
      dir = 2;
    }
    if (consume && dir != 0) {
      clearActionBits();
      clearKeyBits();
    }
    return dir;
  }

  /**
   * Reports a press of FIRE (game action 8) once: the key state is cleared when it is seen, so a
   * held key does not toggle the selection again on the next frame.
   */
  public static final boolean isFirePressed() {
    if (isActionPressed(8)) {
      clearActionBits();
      clearKeyBits();
      return true;
    }
    return false;
  }

  public static final void moveCursorTo(int cell) {
    if (cursorCell == previousCursorCell) {
      previousCursorCell = cursorCell;
    }

    cursorMoveTime = player.elapsed;
    cursorCell = cell;
    // Key repeat speeds up while a direction is held.
    keyRepeatDelay = max(70, keyRepeatDelay * 5 >> 3);
  }

  /**
   * Stamps lastChangeTime with the match clock after the player moved the cursor or changed the
   * selection, so the move hint of drawSelectedSpell waits its idle time again.
   */
  public static final void refreshSelection() {
    lastChangeTime = player.elapsed;
  }

  private static void runAiStep(boolean pressed) {
    int now = player.elapsed;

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
          setPendingAction(66);
          aiStage = 4;
          return;
        }

        if (aiStage == 4) {
          SongData unit = players[1];
          int pick = randomInt(players[1].readySkillCount());
          // Picks the pick-th ready skill; the loop below finds that skill's position among the
          // known skills and stores it as selectedSkill.
          int skill = findBitIndex(unit.castableMask, pick, 45, 45, true);
          int index = countSetBits(players[1].handSpellMask);

          while (--index >= 0) {
            if (skill == findBitIndex(players[1].handSpellMask, index, 45, 45, true)) {
              GameMidlet.handRow = index;
            }
          }

          aiStage = 5;
          return;
        }

        if (aiStage == 5) {
          aiStage = 6;
          setPendingAction(66);
          return;
        }

        if (aiStage == 3) {
          swapFrom = swapFrom != -1 ? -1 : cursorCell;
          setPendingAction(65);
          return;
        }

        aiStage = 0;
        return;
      }

      // Any call with pressed false sends a swap from the cursor toward plan[2].
      swapTo = encodeTile(cursorCell, plan[2], 1);
      setPendingAction(64);
    }
  }

  private static final void chooseAiPlan() {
    int[] plan = aiTables[getChosenMoveIndex()];
    int type = plan[3];

    // Example: a unit at level 5 uses a skill 20 + 10 = 30% of the time, and only when plan[4] is
    // 3, the move type is not 7 or 16 and no piece was played this turn yet (spellCast, which
    // passTurn clears at the end of the move).
    if (!spellCast && plan[4] == 3 && !(type == 7 || type == 16) && players[1].canUseSkill()
        && randomInt(100) < 20 + (players[1].level << 1)) {
      aiStage = 1;
      return;
    }

    aiStage = 2;
  }

  // Cell index is row * 8 + column.
  public static final byte encodeTile(int cell, int dirs, int step) {
    // Example: for cell 28 (row 3, col 4), if horizontalDir gives 1 and verticalDir gives 0 with step 1, the
    // result is 29; the byte cast keeps results within byte range.
    return (byte) (cell + horizontalDir(dirs) * step + (verticalDir(dirs) << 3) * step);
  }

  /**
   * Sets up a match: the sides, their colour masks and the board.
   */
  public static final void startMatch() {
    lockShown = false;
    gridX = -1;
    // Mode 2 has a single unit and color mask; every other mode has two.
    players = new SongData[gameMode != 2 ? 2 : 1];
    unusedColorMasks = new byte[gameMode != 2 ? 2 : 1];
    players[0] = activeSide;
    unusedColorMasks[0] = computeUnusedColorMask(0);
    playerCount = 1;

    if (gameMode != 2) {
      players[1] = activeState;
      unusedColorMasks[1] = computeUnusedColorMask(1);
      playerCount = 2;
    }

    // The restore path leaves the board, units and skippedTurns untouched and only resets the
    // cursor and turn state below; nothing falls in, so updateCooldowns reports the board landed at
    // once.
    if (restoreSaved && gameMode != 1) {
      resumePending = true;
      debugMode = true;
    } else {
      board = new byte[64];
      roundCount = -1;
      turnStartTime = 0;
      activePlayer = 0;
      swapFrom = -1;
      swapTo = -1;
      fillBoard();
      players[0].refresh();

      if (gameMode != 2) {
        players[1].refresh();
      }

      // skipIntroOnce suppresses the intro trigger 0 for one start only, because it is cleared
      // right after.
      if (!skipIntroOnce && gameMode != 1) {
        trigger((byte) 0);
      }

      skipIntroOnce = false;

      if (hasStartBonus()) {
        // The start bonus gives player 0 ten mana in each of the four colors.
        for (int i = 0; i < 4; i++) {
          players[0].addStat(i, 10);
        }
      }

      skippedTurns[0] = 0;
      skippedTurns[1] = 0;
      gainedTotal = 0;
      dealtTotal = 0;
      hintLevel = 0;
      // Type 4 redraws every HUD slot for the new match.
      markDirty((byte) 4);
      resumePending = false;
    }

    hasPendingMessage = false;
    busyFlag = false;
    // Cell 28 is row 3, column 4.
    cursorCell = 28;
    snapCursorPosition();
    swapFrom = -1;
    floatingTextCount = 0;
    Effect.reset();
    lastKeyMask = 0;
    playedByHuman = false;
    // A forced recalc of both units (castable spells) before the full HUD redraw.
    refreshPlayers(true);
    markDirty((byte) 4);
  }

  /**
   * The start bonus belongs to the tutorial's second battle (intro stage 2, which the trigger 0
   * of startMatch has just entered): that stage shows the spell panels and queues the spell hints
   * 19 and 20, so player 0 starts with mana enough to cast.
   */
  private static final boolean hasStartBonus() {
    return canCall() && isStageTwo();
  }

  private static final void snapCursorPosition() {
    previousCursorCell = cursorCell;
    // Setting previousCursorCell equal to cursorCell stops updateCursorPosition from sliding. The
    // position is relative to the board frame, as updateCursorPosition keeps it.
    cursorPos = packClipRect((cursorCell & 7) * 24 + boardOriginX - frameX, (cursorCell >> 3) * 24 + boardOriginY - frameY, 0, 0);
  }

  // Bit c is set when no known skill costs color c.
  private static final byte computeUnusedColorMask(int player) {
    SongData unit = players[player];
    int present = 0;
    int count = countSetBits(unit.handSpellMask);

    for (int i = 0; i < count; i++) {
      loadRow(findBitIndex(unit.handSpellMask, i, 45, 45, true));

      for (int c = 0; c < 4; c++) {
        if (attackMask[c] > 0) {
          present |= 1 << c;
        }
      }
    }

    // Example: skills costing colors 0 and 2 give present 0101, so the mask is 1010.
    return (byte) (0xf & ~present);
  }

  private static final boolean isColorUnused(int type) {
    type--;

    if (isLearningMode()) {
      // Cost rows hold 4 entries each, and the kind is clamped to rows 13 to 29. A kind of 40
      // therefore reads index 116 + type.
      int row = clamp(13, players[1].kind, 29);
      return attackMap[(row << 2) + type] <= 0;
    }

    return (unusedColorMasks[activePlayer] & 1 << type) != 0;
  }

  public static final void fillBoard() {
    fallOffsets = new int[64];
    cellFallStartTimes = new int[64];
    activeTileCount = 0;
    byte prev = 0;
    byte beforePrev = 0;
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
          } while (col > 1 && formsTriple(type, prev, beforePrev));
        } else {
          type = randomTypeAvoiding(prev, beforePrev);
        }

        setCell(cell, type);
        beforePrev = prev;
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

  /**
   * True when pickCandidate found no move on the board, so the board must be dealt anew
   * (showRoundMenu outside state 2).
   */
  public static final boolean shouldAutoAdvance() {
    return candidateCount <= 0;
  }

  public static final void updateIdleSparkle() {
    if (getCurrentState() != 8 && getCurrentState() != 2) {
      if (player.elapsed > nextIdleEffectTime) {
        int tries = 0;
        int cell = randomInt(64);

        // Probes forward from a random cell, wrapping with & 0x3f, and sparkles the first tile of
        // type 1 to 4.
        while (tries < 64) {
          byte type = (byte) (board[cell] & 0x1f);

          if (type >= 1 && type <= 4) {
            Effect.spawnSparkle(cell);
            break;
          }

          tries++;
          cell++;
          cell &= 0x3f;
        }

        // The next sparkle comes 400 to 3399 ms later.
        nextIdleEffectTime = player.elapsed + (400 + randomInt(3000));
      }
    }
  }

  public static final void updateCursorPosition() {
    // Relative to the board frame (frameX, frameY), which drawCursor adds back, so a position
    // stays within the board's own -24..192 range that wrap expects.
    int x = (cursorCell & 7) * 24 + boardOriginX - frameX;
    int y = (cursorCell >> 3) * 24 + boardOriginY - frameY;

    // Slide from the previous cell for 200 ms after a move.
    if (previousCursorCell != cursorCell) {
      int remaining = 200 - (player.elapsed - cursorMoveTime);

      if (remaining <= 0) {
        previousCursorCell = cursorCell;
      } else {
        int fromX = (previousCursorCell & 7) * 24 + boardOriginX - frameX;

        if (fromX != x) {
          // Example: 100 ms remaining on a one-cell move with horizontalDir giving 1 shifts x back by 100 *
          // 24 / 200 = 12 pixels.
          x = wrap(-24, 192, x, remaining * min(abs(x - fromX), 24) / 200 * -horizontalDir(cursorMoveDir));
        }

        int fromY = (previousCursorCell >> 3) * 24 + boardOriginY - frameY;

        if (fromY != y) {
          y = wrap(-24, 192, y, remaining * min(abs(y - fromY), 24) / 200 * -verticalDir(cursorMoveDir));
        }
      }
    }

    cursorPos = packClipRect(x, y, 0, 0);
  }

  public static final boolean canPlayerAct() {
    // Only the human side may act, when no animation runs and screen state is 3, 4 or 6.
    return activePlayer == 0 && !isPageTransitionRunning()
        && (getCurrentState() == 3 || getCurrentState() == 4 || getCurrentState() == 6);
  }

  public static void advanceTutorialStep() {
    // Only advances step 1 to step 2.
    if (introStage == 1) {
      introStage++;
    }
  }

  /**
   * The tutorial hint block of the game record: saveState writes it after the map block.
   */
  public static final int writeFlags(byte[] bs, int offset) {
    // Layout: 8-byte seenHints, the 10 hintQueue bytes, hintCount, hintsEnabled, phaseType,
    // 4-byte phaseState, faceDownCount, introStage and lastHint, 28 bytes in all; it returns the
    // next free offset.
    int pos = writeLong(bs, offset, seenHints);

    for (int i = 0; i < 10; i++) {
      bs[pos++] = hintQueue[i];
    }

    bs[pos++] = hintCount;
    bs[pos++] = (byte) (hintsEnabled ? 1 : 0);
    bs[pos++] = phaseType;
    pos = writeInt(bs, pos, phaseState);
    bs[pos++] = faceDownCount;
    bs[pos++] = introStage;
    bs[pos++] = lastHint;
    return pos;
  }

  public static final int readFlags(byte[] bs, int offset) {
    // Fields are read in exactly writeFlags's order, with the offset moved past the 8- and 4-byte
    // values here.
    seenHints = readLong(bs, offset);
    offset += 8;

    for (int i = 0; i < 10; i++) {
      hintQueue[i] = bs[offset++];
    }

    hintCount = bs[offset++];
    hintsEnabled = bs[offset++] == 1;
    phaseType = bs[offset++];
    phaseState = readInt(bs, offset);
    offset += 4;
    faceDownCount = bs[offset++];
    introStage = bs[offset++];
    lastHint = bs[offset++];
    return offset;
  }

  public static final void resetSavedState() {
    // The hintQueue entries are not cleared; phaseType, phaseState and lastHint are set to -1.
    seenHints = 0L;
    hintCount = 0;
    hintsEnabled = true;
    phaseType = -1;
    phaseState = -1;
    faceDownCount = 0;
    introStage = 0;
    lastHint = -1;
  }

    // Both flags together treat every location as already known.
    public static boolean cheatsEnabled;
    public static int frameWidth;
    public static int frameY;
    public static boolean compactPanels;
    public static StringBuffer lineBuffer = new StringBuffer(100);
    public static int cellWidth;
    public static int cellHeight;
    // Number of slots in use, at the front of the slot arrays.
    public static byte questCount;
    /**
     * Index of the selected slot, or -1 for none; the slot methods below index the slot arrays
     * with it directly.
     */
    public static byte cursorSlot;

    /**
     * Quest id per slot; a negative id marks a generated quest, whose places addSlot picks at
     * random instead of from table 11.
     */
    public static byte[] questIds = new byte[3];
    // Per slot, the location where the quest was taken (stage 0).
    public static byte[] questGivers = new byte[3];
    // Per slot, the location to go back to (stage 2).
    public static byte[] questReturns = new byte[3];

    /**
     * Per slot stage: 0 means go to the giver, 1 to the target, 2 to the return location, as
     * questLocationForStage maps it; updateSlot moves it from 0 to 1 to 2, and decrementValue can
     * move it back.
     */
    public static byte[] questStages = new byte[3];
    // Per slot, the creatures beaten so far; column 13 of table 11 gives the count to reach.
    public static byte[] questProgress = new byte[3];
    /**
     * Current value of each slot, from computeValue, and the row index passed to the frame tables
     * for sizes 8 and 9.
     */
    public static int[] questLines = new int[3];

    // Per quest: [0] experience reward, [1] gold reward.
    public static int[][] questRewards = new int[3][2];

    /**
     * One bit per story quest id, set by finishQuest; bit 18 marks the game as completed.
     */
    public static int completedQuests;

    /**
     * Id of the next story quest, used as the row of table 11, or -1 when none remains.
     */
    public static byte storyQuest;
    public static boolean questPending;

    /**
     * Rewards paid by the last finishQuest; questReward returns these when asked about a negative
     * slot.
     */
    public static int rewardExperience;
    public static int rewardGold;
    public static int backdropX;
    public static int backdropY;

	/**
	 * mapCursor, destination, velocity, facingLeft, path and difficulty are all part of the block
	 * saved by writeState.
	 */
    public static long mapCursor;

  /**
   * Direction bits of the current path, ended by -1: eight entries, as writeState saves them,
   * so a path holds at most seven steps.
   */
    public static byte[] path = new byte[8];
    public static boolean cheatToggle;
    private static Graphics[] bufferGraphics;
    public static GameMenu activeDialog;

  /**
   * Set by layoutText when centering shrank the text box on either axis; drawLabel then draws the
   * current menu instead of the raw string.
   */
    private static boolean layoutClipped;
    private static int nextSparkTime;

  /**
   * True only while drawMessage is inside its visible window; cleared at the start of every
   * drawMessage call.
   */
    public static boolean messageShown;
    public static String gameLinkName;
    public static boolean loadingText;

    /**
     * Ends a phase according to phaseType (0 and 1 are set by beginPhaseA and beginPhaseB). In
     * every case it then draws the panel unless a message is on screen, and the soft keys are drawn
     * last whatever branch was taken.
     */
    public static final void handlePhaseEnd() {
        if (phaseType == 0) {
            // Brings the battle clock and the board effects up to date before anything that may
            // draw a new message.
            player.update();
            Effect.update(player.elapsed);
            if (hasPendingNotice()) {
                // loadingText is true only while string 51 is fetched and shown, so code called in
                // between can see that a notice is being loaded.
                drawHeader(true);
                loadingText = true;
                drawMessage(GameMidlet.getString(51));
                loadingText = false;
            } else {
                // The board overlay is left out only when the head queued action is 19 or 20; an
                // empty queue still reads whatever id is left in slot 0.
                drawBoard(hintQueue[0] != 19 && hintQueue[0] != 20);
            }
        } else if (phaseType == 1) {
            if (hasNextStep()) {
                // When more steps remain, an action still in the queue restarts phase 1; with an
                // empty queue, dialog string 16 is shown instead.
                if (hasQueuedHint()) {
                    setSoftKeyState(1);
                    drawPanel(true, false, false, false);
                } else {
                    drawMessageScreen(null, GameMidlet.getString(16), false, true);
                }
            } else {
                String message = null;
                if (hasPendingNotice()) {
                    loadingText = true;
                    message = GameMidlet.getString(51);
                    loadingText = false;
                }
                drawScreen(message, true);
            }
        } else if (phaseType == 2) {
            drawScreen(null, false);
        }
        if (!messageShown) {
            setSoftKeyState(1);
            // The panel text is hidden while the elapsed percent is below 100; the panel is full
            // screen except after the phaseType 1 branch.
            drawPanel(GameMidlet.getStateElapsed() < 100, false, false, phaseType != 1);
        }
        drawSoftKeys();
    }

    public final String getName() {
        return getKey();
    }

    public final String getPath() {
        return getKey();
    }

    /**
     * Builds text for the head queued action: loadText gets 156 plus that id, and for id 44
     * insertNumber is also called on textBuffer with 0 and 10. The result is read from the shared
     * textBuffer, so getName and getPath return the same string.
     */
    public final String getKey() {
        loadText(156 + hintQueue[0]);
        if (hintQueue[0] == 44) {
            insertNumber(textBuffer, 0, 10);
        }
        return textBuffer.toString();
    }

    public static void beginPhaseA() {
        phaseType = 0;
        phaseState = GameMidlet.getCurrentState();
    }

    public static void beginPhaseB() {
        phaseType = 1;
        phaseState = GameMidlet.getCurrentState();
    }

    /**
     * True when the state saved by beginPhaseB is 68, the screen that shows string 16 (see state
     * 68 in GameMidlet's paint switch), so handlePhaseEnd draws that screen under the hint.
     */
    private static final boolean hasNextStep() {
        return phaseState == 68;
    }

    public static boolean isHintQueued() {
        return hasQueuedHint();
    }

    public static final boolean isActive() {
        return hintsEnabled;
    }

    public static final boolean canCall() {
        // Calls are allowed only while the queue is running, the mode is not 1 and the intro has
        // not gone past stage 2.
        return (hintsEnabled && gameMode != 1 && introStage <= 2);
    }

    public static final boolean isStageTwo() {
        return introStage == 2;
    }

    public static final void trigger(byte triggerType) {
        triggerEvent(triggerType, -1, -1);
    }

    /**
     * Turns a trigger into zero or more queued actions. Nothing happens once hintsEnabled is false.
     * Types 1 to 7 are dropped in mode 1 or after intro stage 3, while type 0 and types 8 and
     * above still pass. value and actionType are -1 when trigger() calls this, so the index
     * checks in cases 1 and 2 then match nothing.
     */
    public static final void triggerEvent(byte triggerType, int value, int actionType) {
        if (!isActive()) {
            return;
        }

        if (triggerType < 8 && triggerType > 0 && (gameMode == 1 || introStage > 3)) {
            return;
        }

        switch (triggerType) {
            case 0: // Stage transition
                // Each type 0 trigger moves the intro forward one stage; stages 1 to 3 queue
                // actions 0, 14 and 24 in turn, and stage 2 first drops (markAllHintsSeen) the hints still
                // queued from stage 1.
                introStage++;
                if (introStage <= 3) {
                    switch (introStage) {
                        case 1:
                            addAction((byte) 0);
                            return;
                        case 2:
                            markAllHintsSeen();
                            addAction((byte) 14);
                            return;
                        default:
                            addAction((byte) 24);
                            return;
                    }
                }
                if (gameMode == 2) {
                    addAction((byte) 36);
                    return;
                }
                // After the intro, the first match wins: mode 2, then an available move, then the
                // opponent at players[1] holding anything in slots 0 to 3.
                if (isLearningMode()) {
                    addAction((byte) 41);
                    return;
                }
                SongData opponent = players[1];
                boolean found = false;
                for (int i = 0; i < 4; i++) {
                    if (isBitSet(opponent.colorFlags, i)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    addAction((byte) 44);
                    return;
                }
                return;
            case 1:
                boolean added = false;
                // Nothing is queued here until roundCount reaches 1. For indexes 1 to 4, added
                // holds the result of the action 8 attempt when actionType is 1, so action 9 can
                // still follow if 8 was refused.
                if (roundCount >= 1) {
                    if (1 <= value && value <= 4) {
                        added = addAction((byte) 4);
                        if (actionType == 1) {
                            added = addAction((byte) 8);
                        }
                    } else if (value == 7 || value == 16) {
                        added = addAction((byte) 5);
                    } else if (value == 6) {
                        added = addAction((byte) 6);
                    } else if (value == 5) {
                        added = addAction((byte) 7);
                    }
                }
                // Action 9 is a fallback: it is queued only when nothing above was added and
                // action 5 has already been seen.
                if (!added && hasFlag((byte) 5)) {
                    addAction((byte) 9);
                }
                if (introStage == 2) {
                    addAction((byte) 18);
                    return;
                }
                return;
            case 2:
                if (value == 4) {
                    addAction((byte) 10);
                    // This break leaves the switch just as the return after action 11 does.
                    break;
                } else if (value == 5)
                    addAction((byte) 11);
                return;

            case 3:
                if (introStage == 2 && roundCount > 2 && activePlayer == 0) {
                    addAction((byte) 16);
                }
                // In stage 1 the first two type 3 triggers queue actions 2 and 3; later ones only
                // raise faceDownCount.
                if (introStage == 1) {
                    faceDownCount++;
                    if (faceDownCount == 1) {
                        addAction((byte) 2);
                        return;
                    } else if (faceDownCount == 2) {
                        addAction((byte) 3);
                        return;
                    } else {
                        return;
                    }
                }
                return;

            case 4:
                if (hasFlag((byte) 20)) {
                    addAction((byte) 21);
                    return;
                }
                return;

            case 5:
                if (activePlayer == 0 && introStage == 2) {
                    addAction((byte) 19);
                    if (activeSide.canUseSkill()) {
                        addAction((byte) 20);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }

            case 6:
                lastHint = -1;
                return;

            case 7:
                if (introStage > 1) {
                    return;
                }
                // Clears the queue without marking the dropped ids as seen, so they can be queued
                // again. It then refills it, with action 13 first when it is the active player's
                // turn.
                hintCount = 0;
                if (isActivePlayerTurn()) {
                    addAction((byte) 13);
                }
                addAction((byte) 4);
                addAction((byte) 5);
                addAction((byte) 6);
                addAction((byte) 7);
                addAction((byte) 8);
                addAction((byte) 10);
                addAction((byte) 11);
                addAction((byte) 12);
                // Marks 9 as seen directly, so the fallback action 9 from case 1 can no longer be
                // queued.
                markSeen((byte) 9);
                return;

            case 8:
                // Needs more than one bit set in knownLocations; for example a mask of 0b101 has
                // two bits and queues action 25.
                if (canCall() && GameMidlet.countSetBits(activeSide.knownLocations) > 1) {
                    addAction((byte) 25);
                    return;
                }
                return;
            case 9:
                addAction((byte) 28);
                showInfo();
                return;

            case 10:
                if (GameMidlet.countSetBits(activeSide.knownLocations) >= 4) {
                    addAction((byte) 32);
                    return;
                }
                return;
            case 11:
                if (holdsQuest(3)) {
                    addAction((byte) 35);
                    return;
                }
                return;
            case 12:
                if (countSetBits(activeSide.equippedMask) > 0) {
                    addAction((byte) 39);
                    return;
                }
                return;
            case 13:
                if (isFlagTwoSet()) {
                    addAction((byte) 33);
                    return;
                }
                return;
            case 14:
                if (holdsQuest(5)) {
                    addAction((byte) 31);
                    return;
                }
                return;
            case 15:
                if (hasThreeOrMore(activeState.kind)) {
                    addAction((byte) 40);
                    return;
                }
                return;
            case 17:
                addAction((byte) 12);
                return;
            default:
                return;
        }
    }

    /**
     * Appends an action id and returns true only if it was really added. It refuses when the queue
     * is stopped, the id is already marked in seenHints, 10 ids are queued, or the id is already
     * waiting. Each add restarts the offset watch through resetOffsetWatch.
     */
    public static final boolean addAction(byte action) {
        if (!isActive() || hasFlag(action) || hintCount >= 10) {
            return false;
        }

        boolean duplicate = false;
        for (int i = 0; i < hintCount; i++) {
            if (hintQueue[i] == action) {
                duplicate = true;
                break;
            }
        }

        if (!duplicate) {
            hintQueue[hintCount] = action;
            hintCount++;
            resetOffsetWatch();
        }

        return !duplicate;
    }

    public static final boolean showHandWarning() {
        if (hasQueuedHint()) {
            // Pending command 70 is set only while actions are queued; the return value tells the
            // caller whether it was set.
            GameMidlet.setPendingAction(70);
            return true;
        }
        return false;
    }

    public static final boolean hasQueuedHint() {
        return (hintCount > 0);
    }

    public static final boolean isHintAtHead(byte action) {
        return (hasQueuedHint() && hintQueue[0] == action);
    }

    /**
     * Takes the head action off the queue. Its id is marked as seen and kept in lastHint before
     * it leaves. Once 45 ids are marked, hintsEnabled turns false and the whole action system
     * stops. Ids listed in canExtend are not removed; they become the next id in place. For
     * example, a head of 7 becomes 8, and 8 is then already in the queue and will be shown next.
     */
    public static void discardFirst() {
        if (!hasQueuedHint()) {
            return;
        } else {
            markSeen(hintQueue[0]);
            lastHint = hintQueue[0];
            if (allHintsSeen()) {
                hintsEnabled = false;
            }
            if (canExtend()) {
                hintQueue[0]++;
            } else {
                removeAt(0);
            }
            // The offset watch restarts only when another action is still waiting, and the screen
            // refreshes either way.
            if (hasQueuedHint()) {
                resetOffsetWatch();
            }
            GameMidlet.markDirty(true);
            return;
        }
    }

    /**
     * Marks every queued id as seen before emptying the queue, unlike the queue reset in trigger
     * 7.
     */
    public static void markAllHintsSeen() {
        for (int i = 0; i < hintCount; i++) {
            markSeen(hintQueue[i]);
        }
        hintCount = 0;
        GameMidlet.markDirty(true);
    }

    private static final void markSeen(byte action) {
        // Sets the bit whose index is the action id; seenHints is a long, so the ids used here stay
        // within its bit range.
        seenHints = setBit(seenHints, action, true);
    }


    /**
     * Removes one entry by shifting later entries down one place, which keeps the queue order. A
     * negative index or an empty queue leaves it unchanged.
     */
    private static final void removeAt(int index) {
        if (index < 0 || hintCount <= 0)
            return;

        hintCount--;
        while (index < hintCount) {
            hintQueue[index] = hintQueue[index + 1];
            index++;
        }
    }

    private static final boolean allHintsSeen() {
        // The queue stops only when exactly 45 distinct ids have been marked as seen.
        return (countSetBits(seenHints) == 45);
    }

    public static final boolean wasLastHint(byte action) {
        return (lastHint == action);
    }

    public static final boolean hasFlag(byte action) {
        return isBitSet(seenHints, action);
    }

    // Actions whose bit is set in this mask move on to the next action instead of leaving the queue
    private static final boolean canExtend() {
        return isBitSet(6812730474497L, hintQueue[0]);
    }

    public static final boolean isFinished() {
        int currentState = GameMidlet.getCurrentState();
        // True only for states 3, 5, 13 and 23 as reported by GameMidlet.getCurrentState.
        return currentState == 3 || currentState == 5 || currentState == 13 || currentState == 23;
    }

    public final boolean canClaim() {
        // Needs input to be ready, plus either more than one queued action or an open menu.
        return isListIdle() && (hintCount > 1 || isMenuOpen());
    }

    /**
     * Empties the slot row; the slot arrays keep their old contents, but questCount 0 makes them
     * unused.
     */
    public static final void resetSlots() {
        questCount = 0;
        cursorSlot = -1;
        completedQuests = 0;
        storyQuest = 0;
    }

    /**
     * Writes questCount and cursorSlot, then all three slot entries whether they are in use or not,
     * then completedQuests and endByte. Returns the offset just past the data. The order must match
     * load exactly.
     */
    public static final int save(byte[] buffer, int offset) {
        buffer[offset++] = (byte) questCount;
        buffer[offset++] = (byte) cursorSlot;
        for (int i = 0; i < 3; i++) {
            buffer[offset++] = questIds[i];
            buffer[offset++] = questGivers[i];
            buffer[offset++] = questPlaces[i];
            buffer[offset++] = questReturns[i];
            buffer[offset++] = questStages[i];
            for (int j = 0; j < 4; j++) {
                buffer[offset++] = questCreatures[i][j];
            }
            buffer[offset++] = questProgress[i];
            offset = GameMidlet.writeInt(buffer, offset, questLines[i]);
            offset = GameMidlet.writeInt(buffer, offset, questRewards[i][0]);
            offset = GameMidlet.writeInt(buffer, offset, questRewards[i][1]);
        }
        offset = GameMidlet.writeInt(buffer, offset, completedQuests);
        buffer[offset++] = storyQuest;
        return offset;
    }

    /**
     * Reads the layout written by save, taking each int as four bytes: 2 header bytes, 22 bytes
     * for each of 3 slots, then 4 bytes of completedQuests and 1 endByte, for 73 bytes in all.
     * cursorSlot comes back as stored, including -1.
     */
    public static final int load(byte[] buffer, int offset) {
        questCount = buffer[offset++];
        cursorSlot = buffer[offset++];
        for (int i = 0; i < 3; i++) {
            questIds[i] = buffer[offset++];
            questGivers[i] = buffer[offset++];
            questPlaces[i] = buffer[offset++];
            questReturns[i] = buffer[offset++];
            questStages[i] = buffer[offset++];
            for (int j = 0; j < 4; j++) {
                questCreatures[i][j] = buffer[offset++];
            }
            questProgress[i] = buffer[offset++];
            questLines[i] = GameMidlet.readInt(buffer, offset);
            offset += 4;
            questRewards[i][0] = GameMidlet.readInt(buffer, offset);
            offset += 4;
            questRewards[i][1] = GameMidlet.readInt(buffer, offset);
            offset += 4;
        }
        completedQuests = GameMidlet.readInt(buffer, offset);
        offset += 4;
        storyQuest = buffer[offset++];
        return offset;
    }

    public static boolean isEmpty() {
        return questCount <= 0;
    }

    public static boolean canDraw() {
        return canAdvance();
    }

    public static void advanceValue() {
        incrementValue();
    }

    /**
     * The current value can advance only if it is below the last row for its table size and the
     * next row has a zero in column 0. For size 8 the limit is 125: a value of 124 checks row 125,
     * and a value of 125 always stops.
     */
    public static final boolean canAdvance() {
        int line = currentValue();
        int table = getMaxSize(cursorSlot);
        // Table size 8 has 126 rows and size 9 has 10, so the last index allowed is 125 or 9.
        if (line >= (table == 8 ? 126 : 10) - 1 || GameMidlet.getDbValue(table, line + 1, 0) != 0) {
            return false;
        }
        return true;
    }

    public static boolean canStop() {
        // Stopping is allowed when no slot is selected, or when the selected slot is in state 1
        // and has not yet reached its target depth.
        return (currentValue() == -1 || (questStages[cursorSlot] == 1 && !isComplete()));
    }

    private static final boolean isComplete() {
        // Column 13 of the quest's row gives the count that questProgress must reach.
        return (GameMidlet.getDbValue(11, questIds[cursorSlot], 13) == questProgress[cursorSlot]);
    }

    public static final int currentValue() {
        if (cursorSlot < 0) {
            return -1;
        }
        return questLines[cursorSlot];
    }

    /**
     * Generated quests, which have a negative id, return -1. Otherwise the state picks a column of
     * table 11: state 0 reads column 1, state 1 reads column 3 and any other state reads column 9.
     * As a side effect, a result of 125 sets introStage to 1 when extractField(17L) returns 1.
     */
    public static final int computeValue(byte slot) {
        if (slot >= 0 && questIds[slot] < 0) {
            return -1;
        }
        int column = 9;
        switch (questStages[slot]) {
            case 1:
                column = 3;
                break;
            case 0:
                column = 1;
                break;
        }
        int line = GameMidlet.getDbValue(11, questIds[slot], column);
        if (line == 125 && extractField(17L) == 1) {
            introStage = 1;
        }
        return line;
    }

    public static final boolean isBlocked() {
        // A hidden selected slot counts as blocked, and so does one whose value already equals
        // what computeValue gives for its state.
        if (cursorSlot >= 0 && questIds[cursorSlot] < 0) {
            return true;
        }
        if (computeValue(cursorSlot) == currentValue()) {
            return true;
        }
        return false;
    }

    public static final void incrementValue() {
        // Requires a selected slot: cursorSlot -1 would index the arrays with -1.
        questLines[cursorSlot]++;
        resetOffsetWatch();
    }

    public static final void decrementValue() {
        // Steps back one stage only when the quest's current location equals the location of the
        // previous stage; stage 0 never goes lower.
        if (questStages[cursorSlot] > 0 && questLocation(cursorSlot) == questLocationForStage(cursorSlot, questStages[cursorSlot] - 1)) {
            questStages[cursorSlot]--;
        }
    }

    /**
     * Moves the selected slot on one state. From state 1, the progress can first grow by one, and
     * the slot either moves to state 2 or, while an objective is still active, stays in state 1
     * and sets up that creature at the side's level. From state 0 it always moves to state 1 and
     * sets up the first objective when there is one. The dialogue line is recomputed only when the
     * state really changed and the quest is not a generated one.
     */
    private static final void updateSlot(boolean withDepth) {
        if (questStages[cursorSlot] < 2) {
            byte oldState = questStages[cursorSlot];
            if (questStages[cursorSlot] == 1) {
                if (oldState == 1 && withDepth) {
                    questProgress[cursorSlot]++;
                }
                if (isCurrentObjectiveActive() == false) {
                    questStages[cursorSlot]++;
                } else {
                    setCompanion(currentObjective(), activeSide.level, false);
                }
            } else {
                questStages[cursorSlot]++;
                byte nextSlot;
                if ((nextSlot = currentObjective()) != -1) {
                    setCompanion(nextSlot, activeSide.level, false);
                }
            }

            if (oldState != questStages[cursorSlot] && (cursorSlot >= 0 && questIds[cursorSlot] < 0) == false) {
                questLines[cursorSlot] = computeValue(cursorSlot);
            }
            return;
        } else {
            // At state 2 or above, only a generated quest is acted on: it is finished and its
            // slot removed.
            if (cursorSlot >= 0 && questIds[cursorSlot] < 0) {
                finishQuest(cursorSlot);
                removeQuest(cursorSlot);
            }
            return;
        }
    }

    /**
     * Moves the selected quest on one stage without counting an objective: the giver's request
     * taken, or the target reached.
     */
    public static void advanceQuestStage() {
        updateSlot(false);
    }

    /**
     * Counts the selected quest's current objective as met (after a won battle) and moves the
     * quest on, to its return stage once no objective is left.
     */
    public static void advanceQuestObjective() {
        updateSlot(true);
    }

    public static void selectTile() {
        byte y;
        // Selects the slot that holds the active side's tile; the cursor stays as it was if no
        // slot has it.
        if ((y = findSlot(activeSide.location)) != -1) {
            setCursor(y);
        }
    }

    /**
     * Generated quests return their objective from objectiveOf. Story quests return -1 when no
     * objective is active, or else the table 11 entry at column 4 plus that objective.
     */
    public static final int objectiveKind(byte slot) {
        if (slot == -1) {
            return -1;
        }
        if (slot >= 0 && questIds[slot] < 0) {
            return objectiveOf(slot);
        }
        if (isObjectiveActive(slot) == false) {
            return -1;
        }
        return GameMidlet.getDbValue(11, questIds[slot], 4 + objectiveOf(slot));
    }

    public static final int getMaxSize(int index) {
        // Size 9 applies only to a slot with a quest id of 18 or more in state 2 or later; anything
        // else, including index -1, uses size 8.
        if (index >= 0 && questIds[index] >= 18 && questStages[index] >= 2) {
            return 9;
        }
        return 8;
    }

    public static final String getSlotText() {
        int line = currentValue();
        int size = getMaxSize(cursorSlot);
        // The string id is 474 plus the current value, plus 126 more for size 9. For example,
        // value 3 at size 9 gives 603. Column 4 of that row decides whether the side's name is
        // inserted at offset 0.
        formatString(GameMidlet.getString(474 + line + (size == 9 ? 126 : 0)));
        if (GameMidlet.getDbValue(size, line, 4) != 0) {
            GameMidlet.replaceMarkers(textBuffer, 0, activeSide.name);
        }
        return textBuffer.toString();
    }

    public static final String getStatus(boolean ofSpeaker) {
        int size = getMaxSize(cursorSlot);
        int speaker = GameMidlet.getDbValue(size, currentValue(), !ofSpeaker ? 3 : 1);

        // Table 12 column 0 gives the kind of value: 1 or 2 gives string 240 plus the value, 0
        // gives the active side's name, and anything else gives null.
        switch (GameMidlet.getDbValue(12, speaker, 0)) {
            case 1:
            case 2:
                return GameMidlet.getString(240 + GameMidlet.getDbValue(size, currentValue(), !ofSpeaker ? 3 : 1));
            case 0:
                return activeSide.name;
            default:
                return null;

        }
    }

    public static final void drawSpeakerPanel(boolean ofSpeaker) {
        // The panel flag is true until the elapsed percent passes 300. The header is clipped to an
        // area inset 3 pixels on the left and 6 pixels narrower than the camera width.
        drawPanel((byte) 2, !(GameMidlet.getStateElapsed() > 300), -1);
        GameMidlet.pushClip(3, 1, GameMidlet.viewWidth - 6, GameMidlet.viewHeight - 4);
        // ofSpeaker picks column 1 (the speaker), and its absence column 3 (the one spoken to), as
        // in getStatus, so both read the same column for the same screen. The header flag is false
        // only when the table 12 kind is 2.
        drawHeader(GameMidlet.getDbValue(12, GameMidlet.getDbValue(getMaxSize(cursorSlot), currentValue(), ofSpeaker ? 1 : 3), 0) != 2, ofSpeaker, GameMidlet.getFrameTime());
        GameMidlet.popClip();
        GameMidlet.drawOutfit(GameMidlet.graphics, speakerPortrait(GameMidlet.getDbValue(getMaxSize(cursorSlot), currentValue(), ofSpeaker ? 1 : 3)), 3, 2);
    }

    /**
     * The portrait animation of a dialogue speaker, a row of table 12: kind 0, the hero, uses the
     * hero's own portrait (74 plus getCasterRowOffset, as the unit panel does); any other speaker
     * keeps its portrait in column 1 of its row.
     */
    public static final int speakerPortrait(int speaker) {
        if (GameMidlet.getDbValue(12, speaker, 0) == 0) {
            return 74 + getCasterRowOffset();
        }
        return GameMidlet.getDbValue(12, speaker, 1);
    }

    /**
     * Fills a new slot at the end of the row and selects it. A full row first loses its last slot.
     * A non-negative quest id copies its data from table 11. A negative id makes a generated
     * quest with a random place, one random creature and random rewards that scale with the side's
     * level.
     */
    public static final void addSlot(byte quest) {
        if (questCount >= 3) {
            removeQuest(questCount - 1);
        }
        boolean visible = (quest >= 0);
        setCursor(questCount);
        questIds[questCount] = quest;
        questGivers[questCount] = activeSide.location;
        questStages[questCount] = 0;
        if (visible) {
            questPlaces[questCount] = (byte) GameMidlet.getDbValue(11, quest, 2);
            questReturns[questCount] = (byte) GameMidlet.getDbValue(11, quest, 8);
            applyPath(questPlaces[questCount]);
        } else {
            questPlaces[questCount] = randomLocation();
            questReturns[questCount] = questPlaces[questCount];
            questPending = true;
        }
        for (int i = 0; i < 4; i++) {
            if (visible) {
                questCreatures[questCount][i] = (byte) GameMidlet.getDbValue(11, quest, 4 + i);
                continue;
            } else {
                if (i == 0) {
                    questCreatures[questCount][i] = randomCreature();
                    continue;
                } else {
                    questCreatures[questCount][i] = -1;
                    continue;
                }
            }
        }
        questProgress[questCount] = 0;
        questLines[questCount] = computeValue((byte) questCount);

        int experience = 0;
        int gold = 0;
        if (visible) {
            // cursorSlot was just set to the new index, so these read the new quest's own columns
            // 10 and 11.
            experience = GameMidlet.getDbValue(11, questIds[cursorSlot], 10);
            gold = GameMidlet.getDbValue(11, questIds[cursorSlot], 11);
        } else {
            experience = 20 + GameMidlet.randomInt(10 * activeSide.level);
            gold = 20 + GameMidlet.randomInt(15 * activeSide.level);
        }

        questRewards[questCount][0] = experience;
        questRewards[questCount][1] = gold;
        // Searched before questCount grows, so the new slot never matches itself.
        byte samePlace = findSlot(questPlaces[questCount]), sameReturn = findSlot(questReturns[questCount]);
        questCount++;
        if (visible && questCount > 1) {
            // Removing a slot copies the last slot, which is the new one, into the removed index,
            // so the cursor follows it there. For example, with 2 slots the new one sits at 2; if
            // samePlace is 0, slot 2 moves to 0, the count goes back to 2 and the cursor becomes 0.
            if (samePlace >= 0) {
                removeQuest(samePlace);
                setCursor((byte) samePlace);
            }
            if (sameReturn >= 0 && sameReturn != samePlace) {
                removeQuest(sameReturn);
                // Removing sameReturn moves the current last slot into sameReturn, and the cursor
                // follows it only when sameReturn is the lower index.
                if (sameReturn < cursorSlot) {
                    setCursor((byte) sameReturn);
                }
            }
        }
        // Trigger 13 may queue action 33 through isFlagTwoSet now that the row has changed.
        trigger((byte) 13);
    }

    public static final void setCursor(byte index) {
        cursorSlot = index;
    }

    public static final byte randomLocation() {
        byte location;
        do {
            // Draws until the location is allowed: it must be in the side's knownLocations unless
            // both cheat flags are on, must not already be a quest's location, and must be neither
            // where the next story quest starts nor one of the held story quest's locations.
            location = (byte) GameMidlet.randomInt((byte) 13);
        } while ((!(cheatsEnabled && cheatToggle) && (location < 0 || !isBitSet(activeSide.knownLocations, location))) || hasQuestAt(location) || isStoryQuestAt(location) || isActiveStoryLocation(location));
        return location;
    }

    public static final byte randomCreature() {
        int kind;
        do {
            // Results run from 4 upward; a draw is accepted only when bit kind minus 4 is set
            // in companionMask, so a mask of 0b100 always yields 6.
            kind = GameMidlet.randomInt((byte) 12) + 4;
        } while (!isBitSet(activeSide.companionMask, (byte) (kind - 4)));
        return (byte) kind;
    }

    /**
     * Returns the first slot whose current location equals the given one, or -1 when none matches.
     */
    public static final byte findSlot(byte tile) {
        byte found = -1;
        for (byte i = 0; i < questCount; i++) {
            if (questLocation(i) == tile) {
                found = i;
                break;
            }
        }
        return found;
    }

    public static final boolean hasLeftover() {
        return (firstStoryQuest() != -1);
    }

    public static final boolean hasQuestAt(byte location) {
        return (findSlot(location) != -1);
    }

    public static final boolean isOpen(byte location) {
        return isFlagged(false, location);
    }

    public static final boolean isClosed(byte location) {
        return isFlagged(true, location);
    }

    /**
     * When no slot holds the tile, both forms return false. Otherwise inverted true reports a
     * visible slot and false reports a hidden one, so isClosed means present and visible and
     * isOpen means present and hidden.
     */
    public static final boolean isFlagged(boolean inverted, byte tile) {
        byte found;
        if ((found = findSlot(tile)) >= 0) {
            if (inverted == true) {
                return (found >= 0 && questIds[found] < 0) == false;
            }
            return found >= 0 && questIds[found] < 0;
        }
        return false;
    }

    /**
     * Removes a slot by copying the last slot into its place, so slot order is not kept. Indexes
     * past the end are ignored. A cursor on the removed slot is cleared, the only slot's too.
     */
    public static final void removeQuest(int index) {
        if (index > questCount - 1) {
            return;
        }

        moveSlot(index, questCount - 1);
        questCount--;
    }

    private static final void moveSlot(int dest, int source) {
        // The cursor is cleared only when it pointed at the slot being overwritten.
        if (cursorSlot == dest) {
            cursorSlot = -1;
        }
        if (source != dest) {
            questIds[dest] = questIds[source];
            questGivers[dest] = questGivers[source];
            questPlaces[dest] = questPlaces[source];
            questReturns[dest] = questReturns[source];
            questStages[dest] = questStages[source];
            for (int i = 0; i < 4; i++) {
                questCreatures[dest][i] = questCreatures[source][i];
            }
            questRewards[dest][0] = questRewards[source][0];
            questRewards[dest][1] = questRewards[source][1];
            questProgress[dest] = questProgress[source];
            questLines[dest] = questLines[source];
        }
    }

    public static boolean isFull() {
        return (questCount >= 3);
    }

    public static boolean canAddFrom() {
        // True only when a visible slot holds the active side's tile.
        return isClosed(activeSide.location);
    }
    public static long miscLongD;
    public static boolean miscFlagK;
    public static boolean miscFlagL;
    public static byte miscByteG;
    public static int[][] miscTableB;
    public static byte[] miscBytesF;
    public static int[] miscIntsB;
    public static byte[] miscBytesG;
    public static byte miscByteH;
    public static long miscLongH;
    public static long miscLongI;
    public static byte miscByteK;
    public static SongData savedCompanion;

	/**
	 * Holds small packed fields read by extractField and written by setField.
	 */
    public static long gameSeed;
    /**
     * One bit per exit index, tested by hasVisitedRoute and saved as an 8-byte long.
     */
    public static long routeMask;
    /**
     * tryRandomRouteEvent only rolls while this is below 4.
     */
    public static byte routeEventCount;
    /**
     * Four gates with three bytes each; column 2 holds the companion type chosen for that gate, -1
     * meaning none chosen yet.
     */
    public static byte[][] gateTable;
    public static boolean newGame;
    public static boolean companionSwapped;
    public static byte previousCompanion;
    /**
     * Snapshot of the seven stats taken by saveStats; canDecreaseStat never lets a stat fall below
     * it, so spent points can be refunded but earlier ones cannot.
     */
    public static byte[] savedStats;
    public static int score;
    public static boolean levelUpPending;
    public static boolean companionEvent;
    public static byte[] miscBytesS;
    public static boolean revealMap;
    public static int shownStat;
    /**
     * True while character-select focus sits on the info area (the button row) instead of the
     * portrait grid; drawSelectionGrid then frames the info area.
     */
    public static boolean buttonsFocused;
    public static int[] miscIntsE;
    public static boolean drawingDialog;
    public static String gameLinkUrl;

    /**
     * True when the last change seen by updateTimer was a drop in GameMenu.offset, false when it
     * was a rise.
     */
    private static boolean offsetDropped;

    /**
     * Frame time at which updateTimer last saw GameMenu.offset change; resetOffsetWatch sets it to
     * zero.
     */
    public static int offsetChangeTime;

    /**
     * Last GameMenu.offset value seen by updateTimer, used to detect the next change.
     */
    public static int lastOffset;
    public static int miscBS;
    public static int miscBT;
    public static int pageTop;
    public static int pageHeight;
    public static boolean infoShown;
    public static int pageFirstItem;
    public static boolean hasSound;

  /**
   * One bit per image slot whose content must be repainted.
   */
    public static byte slotDirtyMask;
    public static boolean fullRedraw;

    /**
     * Closed only when the player is not above the story level and already knows four or more
     * locations; knowing three, or being above the level, keeps it open.
     */
    public static boolean isStoryGateOpen() {
        SongData hero;
        if (!isAboveStoryLevel() && GameMidlet.countSetBits((hero = AppTHQpuqu.activeSide).knownLocations) >= 4) {
            return false;
        }
        return true;
    }

    /**
     * True when no story quest remains or the player's level exceeds column 12 of table 11 for the
     * current story quest; a level equal to that value is not above it.
     */
    public static final boolean isAboveStoryLevel() {
        if (storyQuest >= 0 && activeSide.level <= GameMidlet.getDbValue(11, storyQuest, 12)) {
            return false;
        }
        return true;
    }

    public static void offerStoryQuest() {
        addSlot(storyQuest);
    }

    public static void offerSideQuest() {
        addSlot((byte) -1);
    }

    /**
     * A pending offer (a generated quest, see addSlot) moves on one stage without a progress step
     * (updateSlot(false)), and the selection is dropped unless the player stands at its location;
     * questPending is cleared in both cases before the map is restored.
     */
    public static void closeQuestDialog() {
        if (questPending) {
            updateSlot(false);
            if (activeSide.location != currentQuestLocation()) {
                cursorSlot = -1;
            }
        }
        questPending = false;
        refreshDisplay();
    }

    /**
     * Id 0 is the quest whose completion makes finishQuest set introStage to 2.
     */
    public static boolean isFirstQuestActive() {
        if (cursorSlot >= 0 && questIds[cursorSlot] == 0) {
            return true;
        }
        return false;
    }

    public static void dismissDialog() {
        refreshDisplay();
    }

    public static void finishMessages() {
        while (canAdvance()) {
            incrementValue();
        }
        refreshDisplay();
    }

    public static void cancelDialog() {
        refreshDisplay();
    }

    /**
     * The remaining dialogue lines are run through first, so the quest's line stands at its last
     * one when the map returns; a quest with id 18 is not moved on here.
     */
    public static void acceptQuest() {
        while (canAdvance()) {
            incrementValue();
        }
        if (questIds[cursorSlot] != 18) {
            updateSlot(true);
        }
        refreshDisplay();
    }

    /**
     * The map is restored and the dialog reset to page 0 before quests 17 and 12 start their
     * scene, so the scene begins from a clean dialog.
     */
    public static void declineQuest() {
        refreshDisplay();
        GameMenu.offset = 0;
        if (isCurrentQuest(17) || isCurrentQuest(12)) {
            swapToObjectiveCompanion();
        }
    }

    private static final boolean isCurrentQuest(int id) {
        if (cursorSlot >= 0 && questIds[cursorSlot] == id) {
            return true;
        }
        return false;
    }

    /**
     * The id is read before finishQuest and removeQuest run, because afterwards cursorSlot may
     * no longer point at that quest.
     */
    public static void completeQuest() {
        boolean wasQuest17 = isCurrentQuest(17);
        while (canAdvance()) {
            incrementValue();
        }
        finishQuest(cursorSlot);
        removeQuest(cursorSlot);
        if (wasQuest17) {
            GameMenu.resetWidths();
        }
    }

    /**
     * Takes the quest offered at the player's location, if any, starting and accepting it without
     * a dialog.
     */
    public static void takeLocalQuest() {
        byte quest;
        if ((quest = questAt(activeSide.location)) >= 0) {
            addSlot(questAt(activeSide.location));
            updateSlot(true);
        }
    }

    /**
     * True when a quest is offered at the player's location, the one takeLocalQuest would take.
     */
    public static boolean hasQuestHere() {
        return questAt(activeSide.location) >= 0;
    }

    public static void closeLevelUp() {
        trigger((byte) 11);
        clearLevelUp();
    }

    public static boolean hasActiveObjective() {
        return isCurrentObjectiveActive();
    }

    public static boolean isAtReturnLocation() {
        if (cursorSlot < 0) {
            return false;
        }
        if (activeSide.location == questReturns[cursorSlot]) {
            return true;
        }
        return false;
    }

    /**
     * Generated quests, with negative ids, never count as being at their location here, whatever
     * their stage.
     */
    public static boolean isAtQuestLocation() {
        byte quest;
        if ((quest = AppTHQpuqu.cursorSlot) >= 0 && questIds[quest] < 0) {
            return false;
        }
        if (activeSide.location == currentQuestLocation()) {
            return true;
        }
        return false;
    }

    public static boolean isQuestInProgress() {
        if (cursorSlot < 0) {
            return false;
        }
        if (questStages[cursorSlot] == 1 && isCurrentObjectiveActive()) {
            return true;
        }
        return false;
    }

    public static final boolean isCurrentObjectiveActive() {
        return isObjectiveActive(cursorSlot);
    }

    /**
     * Active means stage 1, progress 0 to 3, and an objective entry other than -1 at that
     * progress.
     */
    public static final boolean isObjectiveActive(byte quest) {
        if (quest < 0) {
            return false;
        }
        if (questStages[quest] == 1 && questProgress[quest] < 4 && objectiveOf(quest) != -1) {
            return true;
        }
        return false;
    }

    public static final byte currentObjective() {
        return objectiveOf(cursorSlot);
    }

    /**
     * Reads the objective at the quest's current progress; a negative slot yields -1 instead.
     */
    public static final byte objectiveOf(int quest) {
        if (quest < 0) {
            return -1;
        }
        return questCreatures[quest][questProgress[quest]];
    }

    public static final byte currentQuestLocation() {
        return questLocation(cursorSlot);
    }

    public static final byte questLocation(int quest) {
        if (quest < 0) {
            return -1;
        }
        return questLocationForStage(quest, questStages[quest]);
    }

    /**
     * Example: a generated quest in stage 2 is forced to stage 1 and still reports its target
     * location; a story quest in stage 2 reports its return location, and any stage past 2 yields
     * -1.
     */
    public static final byte questLocationForStage(int quest, int stage) {
        byte slot;
        // Generated quests always use their target location.
        if ((slot = (byte) quest) >= 0 && questIds[slot] < 0) {
            stage = 1;
        }
        switch (stage) {
            case 0:
                return questGivers[quest];
            case 1:
                return questPlaces[quest];
            case 2:
                return questReturns[quest];
            default:
                return -1;
        }
    }

    public static final int currentReward(boolean experience) {
        return questReward(cursorSlot, experience);
    }

    /**
     * Column 0 of questRewards is experience, column 1 gold; a negative slot falls back to the
     * amounts finishQuest last paid.
     */
    public static final int questReward(int quest, boolean experience) {
        if (quest < 0) {
            if (experience) {
                return rewardExperience;
            }
            return rewardGold;
        }
        return questRewards[quest][experience ? 0 : 1];
    }

    public static boolean isNewLocation() {
        if (!isLocationExplored(activeSide.location)) {
            return true;
        }
        return false;
    }

    /**
     * A location counts as explored once its bit is set in the hero's knownLocations; with both
     * cheatsEnabled and revealMap set every location counts (the test tryRandomRouteEvent makes).
     */
    public static final boolean isLocationExplored(byte location) {
        return cheatsEnabled && revealMap || location >= 0 && isBitSet(activeSide.knownLocations, location);
    }

    public static boolean canStartStoryHere() {
        if (!isFull() && isStoryQuestHere()) {
            return true;
        }
        return false;
    }

    public static final boolean isStoryQuestHere() {
        return isStoryQuestAt(activeSide.location);
    }

    /**
     * Matches the location against columns 0, 2 and 8 of table 11 for the story quest held in the
     * first non-generated slot.
     */
    public static final boolean isActiveStoryLocation(byte location) {
        byte quest;
        if ((quest = firstStoryQuest()) >= 0 && (GameMidlet.getDbValue(11, quest, 0) == location || GameMidlet.getDbValue(11, quest, 2) == location || GameMidlet.getDbValue(11, quest, 8) == location)) {
            return true;
        }
        return false;
    }

    /**
     * True when the next story quest starts here (column 0 of table 11) and it is not already held
     * as the first story quest in the list, so an accepted quest is not offered again.
     */
    public static final boolean isStoryQuestAt(byte location) {
        if (storyQuest >= 0 && GameMidlet.getDbValue(11, storyQuest, 0) == location && firstStoryQuest() != storyQuest) {
            return true;
        }
        return false;
    }

    /**
     * The id (row of table 11) of the quest offered at the location: the next story quest when it
     * starts there and is not yet held, otherwise -1.
     */
    public static final byte questAt(byte location) {
        if (isStoryQuestAt(location)) {
            return storyQuest;
        }
        return -1;
    }

    /**
     * Returns the quest id, not the slot, of the first slot with a non-negative id, or -1 when
     * every slot holds a generated quest or none exist.
     */
    public static final byte firstStoryQuest() {
        byte result = -1;
        for (byte slot = 0; slot < questCount; slot++) {
            if (!(slot >= 0 && questIds[slot] < 0)) {
                result = questIds[slot];
                break;
            }
        }
        return result;
    }

    /**
     * Only story quests, with non-negative ids, set a completion bit and advance storyQuest;
     * generated quests go straight to the reward part.
     */
    public static final void finishQuest(byte quest) {
        if (!(quest >= 0 && questIds[quest] < 0)) {
            // The bit position is the quest id, at most 18 in the shown code, so it fits in the
            // int after the long round trip.
            completedQuests = (int) setBit(completedQuests, questIds[quest], true);
            // Example: finishing id 5 sets storyQuest to 6; once storyQuest is already 18 or more
            // it becomes -1 and no story quest remains.
            storyQuest = (byte) (storyQuest >= 18 ? -1 : questIds[quest] + 1);
            if (questIds[quest] == 0) {
                introStage = 2;
            }
        }
        // Rewards are read through currentReward, that is for cursorSlot, and stored before
        // payment so the reward screen can show them afterwards.
        rewardExperience = currentReward(true);
        rewardGold = currentReward(false);
        activeSide.addMp(rewardExperience, false);
        activeSide.addRecovery(rewardGold, false);
        trigger((byte) 14);
        GameMenu.offset = 0;
        markDirty((byte) 4);
        // Checked after the rewards are paid, so experience from this quest can trigger the level
        // up.
        if (canLevelUp()) {
            levelUp();
        }
    }

    public static final boolean isQuestCompleted(int id) {
        return isBitSet(completedQuests, id);
    }

    /**
     * Matches by quest id, not slot; the first slot with that id and stage is enough.
     */
    public static final boolean hasQuestInStage(int id, byte stage) {
        boolean found = false;
        for (int slot = 0; slot < questCount; slot++) {
            if (questIds[slot] == id && questStages[slot] == stage) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Like hasQuestInStage, by quest id, but in any stage: true while some slot holds the quest.
     */
    public static final boolean holdsQuest(int id) {
        boolean found = false;
        for (int slot = 0; slot < questCount; slot++) {
            if (questIds[slot] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isGameCompleted() {
        return isQuestCompleted(18);
    }

    /**
     * The state string of state 129 (the quest offer, after the dialogue of states 127 and 128):
     * the description of the quest at cursorSlot. Generated quests build their text from the
     * slot's data, while story quests load fixed text 454 plus the id.
     */
    public final String getFooter() {
        formatString(null);
        byte quest;
        if ((quest = AppTHQpuqu.cursorSlot) >= 0 && questIds[quest] < 0) {
            formatString(null);
            appendQuest(AppTHQpuqu.cursorSlot);
        } else {
            loadText(454 + questIds[AppTHQpuqu.cursorSlot]);
        }
        return textBuffer.toString();
    }

    public static int getQuestCount() {
        return questCount;
    }

    public static String questTitle(int quest) {
        return buildQuestTitle(quest, true);
    }

    /**
     * Generated quests load template 453 and insert the name of their type, text 218 plus the
     * type, as parameter 0; story quests load text 434 plus the id.
     */
    public static final String buildQuestTitle(int quest, boolean shorten) {
        byte slot;
        if ((slot = (byte) quest) >= 0 && questIds[slot] < 0) {
            loadText(453);
            GameMidlet.replaceMarkers(textBuffer, 0, GameMidlet.getString(218 + objectiveKind((byte) quest)));
        } else {
            loadText(434 + questIds[quest]);
        }
        if (shorten) {
            truncate(textBuffer, 30);
        }
        return textBuffer.toString();
    }

    /**
     * Example with maxLength 30: a 35-character text is cut to 27 characters and "..." is added,
     * giving 30; a text of exactly 30 is left alone.
     */
    private static final void truncate(StringBuffer buffer, int maxLength) {
        if (buffer.length() > maxLength) {
            buffer.setLength(maxLength - 3);
            buffer.append("...");
        }
    }

    public static int getDefaultCount() {
        return 1;
    }

    public static boolean hasPendingEvents() {
        if (!canAdvance() && !hasPendingNotice()) {
            return false;
        }
        return true;
    }

    /**
     * The pending notice is a level-up: levelUp sets levelUpPending and clearLevelUp clears it.
     */
    public static final boolean hasPendingNotice() {
        return levelUpPending;
    }

    public static final void addScore(int amount) {
        score += amount;
    }

    /**
     * The amount of a mana colour a unit starts a battle with (SongData.setup and refresh): the
     * quarter of its stat for that colour that the caller passes, so a stat of 41 starts at 10.
     */
    public static final int statBase(int quarter) {
        return quarter;
    }

    public static void startNewGame() {
        resetGameState();
    }

    /**
     * The arrays are only allocated once and reused across games, while every flag, counter and
     * the quest list are reset each time.
     */
    public static final void resetGameState() {
        if (gateTable == null) {
            gateTable = new byte[4][3];
        }
        if (savedStats == null) {
            savedStats = new byte[7];
        }
        routeMask = 0L;
        routeEventCount = 0;
        companionSwapped = false;
        gameSeed = 0L;
        newGame = true;
        gameStarted = false;
        restoreSaved = false;
        levelUpPending = false;
        resetSlots();
        GameMenu.offset = 0;
    }

    /**
     * Returns the offset just past the written data; loadState must read the same layout from the
     * same offset.
     */
    public static final int saveState(byte[] data, int offset) {
        int playerEnd = activeSide.writeTo(data, offset);
        // An empty companion is created so a record is always written, keeping the layout the same
        // with or without a companion.
        if (activeState == null) {
            activeState = new SongData();
        }
        int companionEnd = activeState.writeTo(data, playerEnd);
        // savedCompanion then refers to the same object as companion, not a copy.
        savedCompanion = activeState;
        // The quests come first, then gameSeed and routeMask as two longs; loadState steps 8
        // bytes after each long.
        int pos = GameMidlet.writeLong(data, GameMidlet.writeLong(data, save(data, companionEnd), gameSeed), routeMask);
        data[pos++] = routeEventCount;
        // Twelve bytes, gate by gate, for the 4 by 3 table.
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                data[pos++] = gateTable[row][column];
            }
        }
        data[pos++] = (byte) (companionSwapped ? 1 : 0);
        data[pos++] = previousCompanion;
        int flagsEnd;
        int result;
        return result = finishWrite(data, flagsEnd = writeFlags(data, writeState(data, pos)));
    }

    /**
     * Builds fresh Actors, so earlier player and companion objects are replaced, not updated;
     * companion and savedCompanion end up as the same object.
     */
    public static final int loadState(byte[] data, int offset) {
        SongData loadedPlayer;
        int playerEnd = (loadedPlayer = new SongData()).readFrom(data, offset);
        activeSide = loadedPlayer;
        SongData loadedCompanion;
        int companionEnd = (loadedCompanion = new SongData()).readFrom(data, playerEnd);
        savedCompanion = loadedCompanion;
        activeState = loadedCompanion;
        int pos = load(data, companionEnd);
        gameSeed = GameMidlet.readLong(data, pos);
        pos += 8;
        routeMask = GameMidlet.readLong(data, pos);
        pos += 8;
        routeEventCount = data[pos++];
        // Allocated here as well, since a load can happen before any new game has created it.
        if (gateTable == null) {
            gateTable = new byte[4][3];
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                gateTable[row][column] = data[pos++];
            }
        }
        companionSwapped = data[pos++] == 1;
        previousCompanion = data[pos++];
        int flagsEnd;
        int result = finishRead(data, flagsEnd = readFlags(data, readState(data, pos)));
        if (savedStats == null) {
            savedStats = new byte[7];
        }
        // Only a started campaign writes a record (saveState needs the hero), so reading one
        // means a campaign exists: Continue (condition 47) shows it.
        gameStarted = true;
        return result;
    }

    /**
     * Ends the game record with the running battle: a flag byte, then, while isPlayable is set
     * (by requestSimpleRefresh, for the save it starts), the board, the turn count, the side to
     * move, both skippedTurns counts, the two match totals and the game mode.
     */
    private static final int finishWrite(byte[] data, int offset) {
        data[offset++] = (byte) (isPlayable ? 1 : 0);
        if (isPlayable) {
            for (int cell = 0; cell < 64; cell++) {
                data[offset++] = board[cell];
            }
            offset = GameMidlet.writeInt(data, offset, roundCount);
            data[offset++] = activePlayer;
            for (int side = 0; side < 2; side++) {
                data[offset++] = skippedTurns[side];
            }
            offset = GameMidlet.writeInt(data, GameMidlet.writeInt(data, offset, gainedTotal), dealtTotal);
            data[offset++] = gameMode;
        }
        return offset;
    }

    /**
     * Reads the battle block in finishWrite's order; restoreSaved tells startMatch and actions 2
     * and 86 to take the battle up again. The board and its falling state are allocated when a
     * battle comes back before any match has created them.
     */
    private static final int finishRead(byte[] data, int offset) {
        restoreSaved = data[offset++] == 1;
        if (restoreSaved) {
            if (board == null) {
                board = new byte[64];
                fallOffsets = new int[64];
                cellFallStartTimes = new int[64];
            }
            for (int cell = 0; cell < 64; cell++) {
                board[cell] = data[offset++];
            }
            roundCount = GameMidlet.readInt(data, offset);
            offset += 4;
            activePlayer = data[offset++];
            for (int side = 0; side < 2; side++) {
                skippedTurns[side] = data[offset++];
            }
            gainedTotal = GameMidlet.readInt(data, offset);
            offset += 4;
            dealtTotal = GameMidlet.readInt(data, offset);
            offset += 4;
            gameMode = data[offset++];
        }
        return offset;
    }

    public static void enterCharacterSelect() {
        buttonsFocused = false;
        showPortraitInfo();
    }

    /**
     * With count 8 the grid has two rows of four: indices 0 to 3 on top, 4 to 7 below.
     */
    public final void handleCharacterInput() {
        int count = portraitCount();
        int input;
        int dx = GameMidlet.horizontalDir(input = getFlagMask(false, true, true, true, true));
        int dy = GameMidlet.verticalDir(input);
        // The button row is the soft-key row, so it exists only while a soft key has a command.
        int softKeyHeld = GameMidlet.getLeftLabel() == null && GameMidlet.getRightLabel() == null ? 0 : 1;
        // Portraits form two rows of count / 2; the button row lies beyond them.
        if (buttonsFocused) {
            if (dy != 0) {
                buttonsFocused = false;
                markSelectionChange(0, false);
                playClick();
                // Leaving the buttons moves the selection to the other row: at index 6 with dy > 0
                // it becomes 2, at index 1 with dy < 0 it becomes 5.
                if (dy > 0 && GameMidlet.portraitRow >= count >> 1) {
                    GameMidlet.portraitRow -= count >> 1;
                    return;
                }
                if (dy < 0 && GameMidlet.portraitRow < count >> 1) {
                    GameMidlet.portraitRow += count >> 1;
                    return;
                }
            } else if (dx != 0 && softKeyHeld != 0) {
                GameMidlet.advance();
                return;
            }
        } else if (input != 0 && GameMidlet.getFrameTime() - lastInputTime > 200) {
            int previous = GameMidlet.portraitRow;
            // A vertical step adds or subtracts a full row: from 1 with dy = 1 the index becomes
            // 5.
            GameMidlet.portraitRow += (count >> 1) * dy;
            // Stepping off the grid undoes the row step: from 1 with dy = -1 the index goes to -3
            // and back to 1, and holding a soft key moves focus to the buttons.
            if (GameMidlet.portraitRow < 0) {
                GameMidlet.portraitRow += count >> 1;
                if (softKeyHeld != 0) {
                    buttonsFocused = true;
                }
            } else if (GameMidlet.portraitRow >= count) {
                GameMidlet.portraitRow -= count >> 1;
                if (softKeyHeld != 0) {
                    buttonsFocused = true;
                }
            }
            // Horizontal moves are clamped inside the current row: from 3 with dx = 1 the index
            // stays 3 rather than wrapping to 4.
            if (GameMidlet.portraitRow < count >> 1) {
                GameMidlet.portraitRow = GameMidlet.clamp(GameMidlet.portraitRow + dx, 0, (count >> 1) - 1);
            } else {
                GameMidlet.portraitRow = GameMidlet.clamp(GameMidlet.portraitRow + dx, count >> 1, count - 1);
            }
            playClick();
            // Only a real change of selection refreshes the portrait info and marks the screen
            // dirty.
            if (GameMidlet.portraitRow != previous) {
                changePortrait(input, false);
            }
        }
    }

    public static final void changePortrait(int input, boolean keepTime) {
        markSelectionChange(input, keepTime);
        showPortraitInfo();
        GameMidlet.markDirty(true);
    }

    /**
     * Takes an accepted move: lastInputTime is stamped so the 200 ms throttle of
     * handleCharacterInput (as in handleInput and updateScroll) waits again, and a repaint is
     * requested.
     */
    private static final void playClick() {
        lastInputTime = GameMidlet.getFrameTime();
        GameMidlet.markDirty(true);
    }

    /**
     * Only the column, portraitRow & 3, picks the info, so both rows share it: index 6 shows the
     * same info as 2.
     */
    private static final void showPortraitInfo() {
        beginMode(5, GameMidlet.portraitRow & 3);
    }

    public static final String portraitName() {
        return GameMidlet.getString(263 + (GameMidlet.portraitRow & 3));
    }

    /**
     * The portrait comes from the column, while the name, text 255 plus the index, differs for all
     * eight choices and the row is passed to init as a flag.
     */
    public final void createCharacter() {
        activeSide = new SongData();
        byte portrait = (byte) (GameMidlet.portraitRow & 3);
        String name = GameMidlet.getString(255 + GameMidlet.portraitRow);
        boolean firstRow = GameMidlet.portraitRow < 4;
        activeSide.setup(name, portrait, firstRow, (byte) 1);
        activeSide.knownLocations = 1 << activeSide.location;  // the start is known: the way home
        initPlayerStats();
        resetCursor();
        // Set after the new game's resetGameState (handleCommand 16), which clears it.
        gameStarted = true;
    }

    /**
     * Starts the tutorial hints again: no hint counts as seen, the queue is empty and the intro
     * is back at stage 0, so the next battle start (trigger 0) queues hint 0.
     */
    public static void startTutorial() {
        resetSavedState();
    }

    public static void leaveCharacterSelect() {
        GameMidlet.app.captureStillPage();
        GameMidlet.advance();
    }

    public static void closeCharacterSelect() {
        GameMidlet.app.captureStillPage();
    }

    public static boolean isNewGame() {
        // True when newGame is set or extractField(17L) returns 0.
        if (!newGame && extractField(17L) != 0) {
            return false;
        }
        return true;
    }

    public static boolean isGameRunning() {
        if (gameStarted && !isGameCompleted()) {
            return true;
        }
        return false;
    }

    public static boolean hasStoryFlag() {
        return restoreSaved;
    }

    public static boolean hasNoCompanions() {
        if (companionCount() <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isSelectedCompanionKnown() {
        SongData hero = AppTHQpuqu.activeSide;
        // Type and bit use the same offset of 4, so the tested bit is just the selected row
        // (companionRow, the companion list's value).
        int type = 4 + GameMidlet.companionRow;
        return isBitSet(hero.companionMask, type - 4);
    }

    public static void restoreSavedCompanion() {
        activeState = savedCompanion;
    }

    /**
     * Counts recruited companions as set bits of companionMask; 0 before a player exists.
     */
    public static final int companionCount() {
        if (activeSide == null) {
            return 0;
        }
        return GameMidlet.countSetBits(activeSide.companionMask);
    }

    /**
     * A companion type (4 and up) can still be recruited while its bit (type - 4) is clear in
     * the hero's companionMask.
     */
    public static final boolean isCompanionAvailable(byte type) {
        return !isBitSet(activeSide.companionMask, type - 4);
    }

    /**
     * Reuses one companion Actor and sets it up again, so any earlier companion's state is
     * replaced; only a recruit of a non-empty companion sets its bit, type 7 setting bit 3.
     */
    public static final void setCompanion(byte type, byte level, boolean recruit) {
        if (activeState == null) {
            activeState = new SongData();
        }
        activeState.init(type, level);
        // Companion types start at 4, so bit (type - 4) marks a recruited one.
        if (recruit && !activeState.isPlayer()) {
            SongData hero = AppTHQpuqu.activeSide;
            hero.companionMask = (int) setBit(hero.companionMask, type - 4, true);
        }
    }

    public static final void resetPlayer() {
        activeSide = new SongData();
    }

    public static boolean canRecruitCompanion() {
        if (activeState.kind <= 15 && !isCompanionSwapped()) {
            // Recruiting needs the player not to hold the item found in column 29 of table 13 for
            // this type, and the type must also pass isCompanionAvailable.
            if (!activeSide.knowsSpell(GameMidlet.getDbValue(13, activeState.kind, 29)) && isCompanionAvailable(activeState.kind)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Recruits the current companion type at the hero's level, setting its bit in the hero's
     * companion mask; the state tables run it only where canRecruitCompanion holds.
     */
    public static void recruitCompanion() {
        setCompanion(activeState.kind, activeSide.level, true);
    }

    public static void saveStats() {
        for (int stat = 0; stat < 7; stat++) {
            savedStats[stat] = activeSide.stats[stat];
        }
    }

    public static void showStatInfo() {
        if (showHandWarning()) {
            return;
        }
        int stat = GameMidlet.statRow;
        // The description is refreshed only when the selected stat differs from the one beginMode
        // stored last (modeNextState); the menu is updated every time.
        if (modeNextState != stat) {
            showStatDescription();
        }
        GameMidlet.advance();
    }

    public static void handleStatInput() {
        int dx;
        // canDecreaseStat and canIncreaseStat go to getFlagMask as its last two arguments; a right
        // press spends stat points and a left press refunds them, one point of stat at a time.
        if ((dx = GameMidlet.horizontalDir(getFlagMask(false, false, false, canDecreaseStat(), canIncreaseStat()))) != 0) {
            changeStat(dx > 0, true, 1);
            markSelectionChange(0, false);
            playClick();
        }
    }

    public static void initPlayerStats() {
        activeSide.recalcAll();
    }

    /**
     * Phases 6 and 7 of beginMode show the same stat text in the same rect (getModeText,
     * getModeTime), so phase 6 serves both stat screens.
     */
    private static final void showStatDescription() {
        beginMode(6, GameMidlet.statRow);
    }

    public static final String statName() {
        return GameMidlet.getString(201 + GameMidlet.statRow);
    }

    public static boolean isAtTown() {
        return isTown(activeSide.location);
    }

    public static final boolean isTown(byte location) {
        if (!isLocationType(location, (byte) 0) && !isLocationType(location, (byte) 3)) {
            return false;
        }
        return true;
    }

    /**
     * The type of a map node is column 3 of its MapData row (table 10).
     */
    public static final boolean isLocationType(byte location, byte type) {
        return MapData.nodes[(location << 2) + 3] == type;
    }

    public static final void levelUp() {
        SongData hero;
        (hero = AppTHQpuqu.activeSide).rank = hero.level;
        int gained = 0;
        // Counts the levels whose threshold the experience already meets, from the current level
        // up to 20: at level 3 with thresholds met for 3 and 4 but not 5, gained is 2 and the
        // level becomes 5.
        for (int level = hero.level; level <= 20 && experienceForLevel(level) <= hero.mp; level++) {
            gained++;
        }
        hero.level = (byte) GameMidlet.min(hero.level + gained, 20);
        // Subtraction binds before the shift, so this is four points per level gained, and at
        // least 4: two levels give max(4, 8) = 8.
        hero.pending += GameMidlet.max(4, hero.level - hero.rank << 2);
        levelUpPending = true;
        initPlayerStats();
    }

    public static final void clearLevelUp() {
        activeSide.rank = activeSide.level;
        levelUpPending = false;
    }

    public static boolean showLevelUp() {
        if (levelUpPending) {
            trigger((byte) 9);
        }
        return levelUpPending;
    }

    /**
     * experienceForLevel(level) is the experience needed to leave that level; level 20 and a
     * capped level never level up.
     */
    public static final boolean canLevelUp() {
        if (isAboveStoryLevel()) {
            return false;
        }
        if (activeSide.level < 20 && activeSide.mp >= experienceForLevel(activeSide.level)) {
            return true;
        }
        return false;
    }

    public static final int experienceForLevel(int level) {
        return GameMidlet.getDbValue(14, level, 0);
    }

    public static int getRowCount() {
        return 3;
    }

    public static String menuText(int index) {
        return GameMidlet.getString(72 + index);
    }

    public static final boolean canIncreaseStat() {
        if (isStatScreen() && activeSide.pending >= statPointCost(GameMidlet.statRow)) {
            return true;
        }
        return false;
    }

    /**
     * The stat screen spends stat points while a level-up is pending (levelUpPending, set by
     * levelUp and cleared by clearLevelUp); otherwise it is the training screen, paid in gold.
     */
    public static final boolean isStatScreen() {
        return levelUpPending;
    }

    public static boolean hasStatPoints() {
        if (activeSide.pending > 0) {
            return true;
        }
        return false;
    }

    public static boolean canAffordTraining() {
        // The price depends on the selected stat and its current value, read from trainingCost,
        // and is compared with the player's gold.
        if (trainingCost(GameMidlet.statRow, activeSide.stats[GameMidlet.statRow]) <= activeSide.hp) {
            return true;
        }
        return false;
    }

    /**
     * Stat points one unit of a stat costs the hero's class: column 2 plus twice the stat of the
     * class's row of table 13, the growth column that only creatures use (SongData.init).
     */
    public static final int statPointCost(int stat) {
        return GameMidlet.getDbValue(13, activeSide.kind, 2 + (stat << 1));
    }

    /**
     * Gold one unit of a stat costs at its current value: the class's stat point cost times the
     * stat curve SongData.statCurve, so higher stats cost more.
     */
    public static final int trainingCost(int stat, int value) {
        return statPointCost(stat) * SongData.statCurve(value);
    }

    public static void trainStat() {
        changeStat(true, false, 1);
    }

    /**
     * With stat points the cost per unit times amount is subtracted on increase and added back on
     * decrease: cost 2 and amount 1 turn 5 points into 3. The gold path charges trainingCost at
     * the stat's current value when increasing.
     */
    public static final void changeStat(boolean increase, boolean useStatPoints, int amount) {
        if (useStatPoints) {
            activeSide.pending += statPointCost(GameMidlet.statRow) * (increase ? -amount : amount);
        } else {
            activeSide.addRecovery(-trainingCost(GameMidlet.statRow, activeSide.stats[GameMidlet.statRow] + (!increase ? -amount : 0)), false);
        }
        activeSide.adjustStat(GameMidlet.statRow, increase ? amount : -amount);
        initPlayerStats();
        GameMidlet.markDirty(true);
        GameMidlet.advance();
    }

    public static final boolean canDecreaseStat() {
        // Only a stat raised above its saveStats snapshot can be lowered.
        if (savedStats[GameMidlet.statRow] < activeSide.stats[GameMidlet.statRow]) {
            return true;
        }
        return false;
    }

    public static void confirmLevelUp() {
        clearLevelUp();
    }

    public static int portraitCount() {
        return 8;
    }

    public static String characterName(int index) {
        return GameMidlet.getString(255 + index);
    }

    public static int getStatCount() {
        return 7;
    }

    public static String statDescription(int index) {
        return GameMidlet.getString(267 + index);
    }

    public static int visibleStatCount() {
        if (hidesLastStat()) {
            return 6;
        }
        return 7;
    }

    /**
     * Training for gold, outside the stat-point screen of a level-up: the list kind 6 (gold
     * prices) rather than 7 (stat-point costs).
     */
    private static final boolean hidesLastStat() {
        return !isStatScreen();
    }

    public static void swapInGateCompanion() {
        companionSwapped = true;
        // The gate is chosen from the exit toward targetNode and that route's value from
        // routeValue.
        byte gate = findGateRow(exitIndex(false), exitIndex(true));
        byte stored;
        // The first visit to a gate stores a random recruited type in column 2, so later visits
        // bring the same companion; previousCompanion keeps the replaced type for
        // restorePreviousType.
        if ((stored = gateTable[gate][2]) == -1) {
            byte type;
            if ((type = randomKnownCompanion()) != -1) {
                previousCompanion = activeState.kind;
                gateTable[gate][2] = type;
                setCompanion(type, activeSide.level, false);
            }
        } else if (activeState.kind != stored) {
            previousCompanion = activeState.kind;
            setCompanion(stored, activeSide.level, false);
        }
        companionEvent = false;
    }

    /**
     * Starts at a random type from 4 up, assuming random(12) returns 0 to 11, and walks cyclically
     * through types 4 to 15: starting at 14 with only type 5 recruited, it checks 14, 15, 4 and
     * returns 5. Returns -1 when no bit is set.
     */
    private static final byte randomKnownCompanion() {
        byte result = -1;
        byte type = (byte) (4 + GameMidlet.randomInt(12));
        for (int tries = 0; tries <= 12; tries++) {
            if (isBitSet(activeSide.companionMask, type - 4)) {
                result = type;
                break;
            }
            if (++type > 15) {
                type = 4;
            }
        }
        return result;
    }

    public static void clearCompanionSwap() {
        companionSwapped = false;
    }

    public static void swapToObjectiveCompanion() {
        companionSwapped = false;
        byte objective;
        // The current objective value is used directly as a companion type; nothing changes when
        // it is -1 or already matches.
        if ((objective = currentObjective()) != -1 && activeState.kind != objective) {
            previousCompanion = activeState.kind;
            setCompanion(objective, activeSide.level, false);
        }
    }

    public static boolean hasVisitedRouteToTarget() {
        return hasVisitedRoute(activeSide.location, targetNode);
    }

    public static boolean isSwapActive() {
        return isCompanionSwapped();
    }

    public static final boolean isCompanionSwapped() {
        return companionSwapped;
    }

    public static void restorePreviousCompanion() {
        restorePreviousType();
    }

    private static final void restorePreviousType() {
        setCompanion(previousCompanion, activeSide.level, false);
    }

    /**
     * Rolls only while routeEventCount is below 4, the player can encounter, and random(100) is
     * below 8.
     */
    public static final void tryRandomRouteEvent() {
        if (routeEventCount < 4 && AppTHQpuqu.activeSide.canEncounter() && GameMidlet.randomInt(100) < 8) {
            int exit = GameMidlet.randomInt(52);
            int found = 0;
            // Scan all exits from a random start for a road without an event whose two ends are
            // both known.
            for (int tries = 0; tries < 52; tries++) {
                if (mapExits[exit] != -1 && !hasVisitedRoute(exit >> 2, mapExits[exit])) {
                    SongData hero = AppTHQpuqu.activeSide;
                    int from = exit >> 2;
                    // Both endpoints must be known locations, or every location counts as known
                    // while cheatsEnabled and revealMap are both set.
                    if (cheatsEnabled && revealMap || from >= 0 && isBitSet(hero.knownLocations, from)) {
                        byte to = mapExits[exit];
                        if (cheatsEnabled && revealMap || to >= 0 && isBitSet(hero.knownLocations, to)) {
                            found = 1;
                            break;
                        }
                    }
                }
                // The scan wraps past index 51 to 0, so every exit is tried once from the random
                // start; if none qualifies no event starts.
                exit = (exit + 1) % 52;
            }
            if (found != 0) {
                updatePairs(exit, true);
            }
            return;
        }
    }

    public static void startTargetRouteEvent() {
        int exit;
        updatePairs(exit = exitIndex(false), false);
        restorePreviousType();
    }

    /**
     * Example: at location 3, where direction 2 leads to targetNode, the exit is 14. If no exit
     * leads there the loop ends with direction 4 and the exit stays at location * 4. With
     * routeDetail it returns neighbor(targetNode, direction) instead.
     */
    private static final int exitIndex(boolean routeDetail) {
        int exit = activeSide.location << 2;
        int direction;
        for (direction = 0; direction < 4; direction++) {
            if (mapExits[exit + direction] == targetNode) {
                exit += direction;
                break;
            }
        }
        if (routeDetail) {
            return neighbor(targetNode, direction);
        }
        return exit;
    }

    /**
     * True only when an exit from location leads to target and that exit's routeMask bit is set;
     * another exit to the same target counts too.
     */
    public static final boolean hasVisitedRoute(int location, int target) {
        boolean found = false;
        for (int direction = 0; direction < 4; direction++) {
            if (mapExits[(location << 2) + direction] == target && isBitSet(routeMask, (location << 2) + direction)) {
                found = true;
                break;
            }
        }
        return found;
    }
	/**
	 * Read as 45 pairs of (type, level) by hasMatchingEntry.
	 */
	public static byte[] entries;
	public static StringBuffer statusText = new StringBuffer(100);
	private static boolean isWaiting;
	public static int mapCameraX;
	public static int mapCameraY;

  /**
   * Target node of the current step, -1 when none: the node the player is travelling to, whose
   * exit from player.location exitIndex finds.
   */
	public static byte targetNode;
	public static byte headerB;

  /**
   * Destination of the slide, -1 when none, which is exactly what hasTarget tests.
   */
	public static long destination;
	public static long velocity;
	/**
	 * Used by recalculate as a mask of link slots already drawn in the current pass.
	 */
	public static long drawnLinks;
	public static int linkMidX;
	public static String itemTexts[];

	/**
	 * pos >> 2 is the cell and pos & 3 the direction. The loop reuses pos and stops at the first
	 * of the cell's four slots holding the same target, so the first matching slot is always the
	 * one recorded. It always finds one, because the original slot is among the four. Example: pos
	 * 21 is cell 5; if slot 20 also holds that target, pos becomes 20 and match is
	 * neighbor(target, 0) = target*4+1.
	 */
	public static final void updatePairs(int pos, boolean apply)
	{
		int loc = pos >> 2;
		byte target = mapExits[pos];
		int match = -1;
		for ( int i = 0; i < 4; i ++ ) {
			pos = (loc << 2) + i;
			if ( mapExits[pos] == target ) {
				match = neighbor(target, pos&3);
				routeMask = setBit(routeMask, pos, apply);
				routeMask = setBit(routeMask, match, apply);
				break;
			}
		}
		if ( apply ) {
			// Adding appends a row at index routeEventCount, so the row count must stay below the
			// array's length.
			gateTable[routeEventCount][0] = (byte) pos;
			gateTable[routeEventCount][1] = (byte) match;
			gateTable[routeEventCount][2] = -1;
			routeEventCount ++;
		} else {
			// Removing moves the last row into the freed row, so rows do not keep their order.
			// With only one row there is nothing to move.
			byte slot = findGateRow(pos, match);
			if ( routeEventCount > 1 ) {
				for ( int i = 0; i < 3; i ++ ) {
					gateTable[slot][i] = gateTable[(routeEventCount-1)][i];
				}
			}
			routeEventCount --;
		}
	}

	/**
	 * Finds the row holding the two slots in either order, or returns -1 when no row in use has
	 * them.
	 */
	private static final byte findGateRow(int exitA, int exitB)
	{
		for ( byte slot = 0; slot < routeEventCount; slot ++ ) {
			byte c1 = gateTable[slot][0];
			byte c2 = gateTable[slot][1];
			if ( (c1==exitA && c2==exitB) || (c2==exitA && c1==exitB) ) {
				return slot;
			}
		}
		return -1;
	}

	public final void endRound()
	{
		if ( activeState.kind == 16 ) {
			startTargetRouteEvent();
		}
		trigger((byte) 15);
		markDirty((byte) 4);
	}

	public static void checkDone()
	{
		if ( showHandWarning() ) {
			return;
		}
	}

	public final int getSize()
	{
		// The menu has three entries once the opponent's kind has been beaten three times
		// (hasThreeOrMore), and two otherwise.
		return hasThreeOrMore(activeState.kind) ? 3: 2;
	}

	public final String getTitle(int index)
	{
		// When the middle entry is hidden, index 1 shifts to the third title: index 0 gives string
		// 59 and index 1 gives string 61.
		if ( !hasThreeOrMore(activeState.kind) && index == 1 ) {
			index ++;
		}
		return GameMidlet.getString(59+index);
	}

	public final void startGame2()
	{
		// started is set before the other steps, so isStarted already returns true while
		// decrementValue and refreshScreen run.
		newGame = true;
		if ( !isActivePlayerTurn() ) {
			decrementValue();
		}
		GameMidlet.markDirty(true);
	}

	public static boolean isStarted()
	{
		return newGame;
	}

	public static final int computeScore(int turn, int points)
	{
		// The score is never below 450. Example: points 5 with bonus 3 gives 450 + 2*50 = 550,
		// while points 2 with bonus 3 gives 450.
		return 450 + GameMidlet.max((points-getBonus(turn)), 0) * 50;
	}

	public static final int lookupSlot(int turn)
	{
		// Reads entry 4 + 2*turn, so turn 0 reads 4 and turn 1 reads 6.
		return GameMidlet.getDbValue(13, activeSide.kind, 4 + (turn<<1));
	}

	public static final boolean hasThreeOrMore(byte position)
	{
		// True when the field extractField returns for this position is at least 3.
		if ( extractField(position) >= 3 ) {
			return true;
		}
		return false;
	}

	// each field takes three bits of gameSeed
	public static final int extractField(long position)
	{
		return (int)((gameSeed >> (int)(3 * position)) & 7);
	}

	/**
	 * Clears the field's three bits and then ORs in val. Example: slot 2 covers bits 6 to 8. val
	 * must be non-negative and below 8, or it spills into the next field.
	 */
	public static final void setField(long slot, long val)
	{
		for ( int i = 0; i < 3; i ++ ) {
			gameSeed = setBit(gameSeed, slot*3+i, false);
		}
		gameSeed |= (val << (int)(3 * slot));
	}

	public static final boolean isFlagTwoSet()
	{
		return holdsQuest(2);
	}
	public static final boolean isFlagThreeSet()
	{
		return hasQuestInStage(3, (byte) 1);
	}

	public static boolean isFlagThreeAndMore()
	{
		if ( holdsQuest(3) && isHintAtHead((byte) 35) ) {
			return true;
		}
		return false;
	}
	/**
	 * what 0 sets only the other unit's slots, from its own reason-5 result. what 1 sets the
	 * current unit to endValue and the other to otherValue. Any other value sets only the current
	 * unit. All four slots get the same value, and a null other unit is skipped.
	 */
	public static final void fillSlots(byte what)
	{
		SongData current = players[activePlayer];
		SongData target = getOtherUnit();
		int endValue = applyRule((byte) 5, 0, what, current);
		int otherValue = applyRule((byte) 6, 0, what, current);
		for ( int i = 0; i < 4; i ++ ) {
			if ( what == 0 ) {
				if ( target != null ) {
					target.addStat(i, applyRule((byte) 5, 0, what, target));
				}
			} else if ( what == 1 ) {
				current.addStat(i, endValue);
				if ( target != null ) {
					target.addStat(i, otherValue);
				}
			} else {
				current.addStat(i, endValue);
			}
		}
	}

	/**
	 * For player 0 the target goes through reason 3. Reason 5 with source 6 then keeps that result
	 * only when the side has effect 25, and gives 0 otherwise, so the slots are filled only then.
	 * Example: target 4 with effects 6 and 20 gives (4+2)*2 = 12. The byte cast wraps any result
	 * above 127.
	 */
	public static final byte applyStep(int target, SongData side, SongData state)
	{
        int endValue;
		if ( activePlayer == 0 ) {
			endValue = applyRule((byte) 3, target, 0, side);
			int gain;
			if ( (gain = applyRule((byte) 5, endValue, 6, side)) > 0 ) {
				for ( int i = 0; i < 4; i ++ ) {
					side.addStat(i, gain);
				}
			}
		} else {
			endValue = applyRule((byte) 2, target, 0, state);
		}
		return (byte) endValue;
	}

	/**
	 * Adds the same effect bonuses that applyRule reason 1 adds, but for activeSide and without
	 * the bitmask. Example: what 6 with effects 5 and 21 gives 13. what 0 to 3 with effects 9 and
	 * 13 gives 4. Any other value gives 0.
	 */
	public static final int getBonus(int what)
	{
		int bonus = 0;
        if (what == 6) {
            if (activeSide.hasEffect(5)) {
                bonus += 3;
            }
            if (activeSide.hasEffect(21)) {
                bonus += 10;
            }
        } else if (what == 4) {
            if (activeSide.hasEffect(7)) {
                bonus += 3;
            }
            if (activeSide.hasEffect(22)) {
                bonus += 10;
            }
        } else if (what == 5) {
            if (activeSide.hasEffect(8)) {
                bonus += 3;
            }
            if (activeSide.hasEffect(18)) {
                bonus += 10;
            }
        } else {
            if (0 <= what && what <= 3) {
                if (activeSide.hasEffect(9)) {
                    bonus ++;
                }
                if (activeSide.hasEffect(13)) {
                    bonus += 3;
                }
            }
        }
		return bonus;
	}

	public static final int applyRule(byte reason, int value, int source, SongData check)
	{
		// With no unit to check, the value passes through unchanged. An unknown reason gives -1.
		if ( check == null ) {
			return value;
		}
		int end = value;
		switch ( reason ) {
		case 0 : {
			// The bitmask checks run first and set 0; the effect checks after them set 1, so an
			// effect wins over a bit. Bit 15 and effect 15 apply to every source.
			if ( isBitSet(bitmask, 15) ) {
				end = 0;
			} else if ( source == 0 && isBitSet(bitmask, 0) ) {
				end = 0;
			} else if ( source == 2 && isBitSet(bitmask, 1) ) {
				end = 0;
			} else if ( source == 3 && isBitSet(bitmask, 3) ) {
				end = 0;
			} else if ( source == 1 && isBitSet(bitmask, 4) ) {
				end = 0;
			}
			if ( check.hasEffect(0) && source == 0
					|| check.hasEffect(1) && source == 2
					|| check.hasEffect(3) && source == 3
					|| check.hasEffect(4) && source == 1
					|| check.hasEffect(15) ) {
				end = 1;
			}
			break;
		}
		case 1 : {
            // Each effect bonus has a bitmask bit that takes the same amount away. Example: source
            // 6, value 10, effect 5 and bit 21 set: 10 + 3 - 10 = 3.
            if (source == 6) {
                if (isBitSet(bitmask, 5)) {
                    end -= 3;
                }
                if (check.hasEffect(5)) {
                    end += 3;
                }
                if (isBitSet(bitmask, 21)) {
                    end -= 10;
                }
                if (check.hasEffect(21)) {
                    end += 10;
                }
            } else if (source == 4) {
                if (isBitSet(bitmask, 7)) {
                    end -= 3;
                }
                if (check.hasEffect(7)) {
                    end += 3;
                }
                if (isBitSet(bitmask, 22)) {
                    end -= 10;
                }
                if (check.hasEffect(22)) {
                    end += 10;
                }
            } else if (source == 5) {
                if (isBitSet(bitmask, 8)) {
                    end -= 3;
                }
                if (check.hasEffect(8)) {
                    end += 3;
                }
                if (isBitSet(bitmask, 18)) {
                    end -= 10;
                }
                if (check.hasEffect(18)) {
                    end += 10;
                }
            } else {
                if (0 <= source && source <= 3) {
                    if (isBitSet(bitmask, 9)) {
                        end--;
                    }
                    if (check.hasEffect(9)) {
                        end++;
                    }
                    if (isBitSet(bitmask, 13)) {
                        end -= 3;
                    }
                    if (check.hasEffect(13)) {
                        end += 3;
                    }
                }
            }
			break;
		}
		case 2 : {
			// Both limits are strict. Example: value 9 with effects 2 and 14 gives 9 - 1 - 3 = 5,
			// and only effect 2 shows a message.
			if ( check.hasEffect(2) && value > 3 ) {
				end --;
				showMessage((byte) 2, 0);
			}
			if ( check.hasEffect(14) && value > 7 ) {
				end -= 3;
			}
			break;
		}
		case 3 : {
			// The +2 is added before the doubling: 3 becomes 5, then 10.
			if ( check.hasEffect(6) && end >= 3 ) {
				end += 2;
				showMessage((byte) 6, 0);
			}
			if ( check.hasEffect(20) ) {
				end <<= 1;
			}
			break;
		}
		case 4 : {
			// These are else-if branches, so at most one +2 is added.
			if ( check.hasEffect(11) && source == 3 && !isLearningMode() ) {
				end += 2;
			} else if ( check.hasEffect(23) && source == 4 ) {
				end += 2;
				showMessage((byte) 23, 0);
			} else if ( check.hasEffect(24) && source == 5 ) {
				end += 2;
				showMessage((byte) 24, 0);
			}
			break;
		}
		case 5 : {
			if ( check.hasEffect(10) && source == 0 ) {
				end += 5;
			} else if ( check.hasEffect(17) && source == 1 ) {
				end += 5;
				showMessage((byte) 17, 0);
			} else if ( check.hasEffect(16) && source == 2 ) {
				end += 5;
			} else if ( source == 6 ) {
				if ( check.hasEffect(25) ) {
					end *= 1;
					showMessage((byte) 25, end);
				} else {
					end = 0;
				}
			}
			break;
		}
		case 6 : {
			if ( check.hasEffect(12) && source == 1 ) {
				end -= 3;
				showMessage((byte) 12, 0);
			}
			break;
		}
		case 7 : {
			if ( check.hasEffect(19) ) {
				end = 1;
			}
			break;
		}
		default : {
			end = -1;
			break;
		}
		}
		return end;
	}

	public static final void showMessage(byte item, int where)
	{
	    // Items without a text id here show nothing.
	    int textId = -1;
		switch ( item ) {
		case 2 : {
			textId = 413;
			break;
		}
		case 6 : {
			textId = 414;
			break;
		}
		case 12 : {
			textId = 415;
			break;
		}
		case 17 : {
			textId = 417;
			break;
		} case 19 : {
			textId = 416;
			break;
		} case 23 : {
			textId = 418;
			break;
		} case 24 : {
			textId = 419;
			break;
		} case 25 : {
			textId = 420;
			break;
		} default : {
			break;
		}
		}
		if ( textId != -1 ) {
			loadText(textId);
			// The text is string 361+item. Item 25 also puts the number where in slot 1.
			GameMidlet.replaceMarkers(textBuffer, 0, GameMidlet.getString(361+item));
			if ( item == 25 ) {
				insertNumber(textBuffer, 1, where);
			}
			showMessage(textBuffer.toString(), 1500, 8, 96, 96, false);
		}
	}

	public static void updateStates()
	{
		// Tile index i is passed as the source, so tiles 0 to 3 get the shared bonus and tiles 4,
		// 5 and 6 get their own. The byte cast wraps results outside -128..127.
		for ( int i = 0; i < 7; i ++ ) {
			activeSide.stats[i] = (byte) applyRule((byte) 1, activeSide.stats[i], i, activeSide);
		}
        long val = 0;
        // Rebuilds the low four flag bits from reason 0. A bit is set when the result is above 0.
        // Any higher bits of colorFlags become zero.
        for ( int i = 0; i < 4; i ++ ) {
            val = setBit(val, i, applyRule((byte) 0, isBitSet(activeSide.colorFlags, i) ? 1 : 0, i, activeSide) > 0);
        }
        activeSide.colorFlags = (byte) val;
	}

	public static final boolean canFit(SongData source, int position)
	{
		if ( position < 0 ) {
			return false;
		}
		// Leaves attackMask holding this row after the call. The position fits only if none of the
		// four values is above the unit's matching limit.
		loadRow(position);
		for ( int i = 0; i < 4; i ++ ) {
			if ( attackMask[i] > source.curValues[i] ) {
				return false;
			}
		}
		return true;
	}

	public static final String describe(StringBuffer buffer, int position)
	{
		String firstPart, secondPart;
		int i;
		// A negative position gives empty text without touching the buffer.
		if ( (i = position*6) < 0 ) {
			return "";
		}
		isWaiting = false;
		firstPart = buildText(buffer, AppTHQpuqu.spellOps[i++], AppTHQpuqu.spellOps[i++], AppTHQpuqu.spellOps[i++]);
		secondPart = buildText(buffer, AppTHQpuqu.spellOps[i++], AppTHQpuqu.spellOps[i++], AppTHQpuqu.spellOps[i++]);
		// buildText clears and refills the shared buffer, so each result is copied to a String
		// before the buffer is reused. The buffer is cleared once more before the two are joined
		// with '|'.
		buffer.setLength(0);
		if ( firstPart == null || firstPart.length() == 0 ) {
			if ( secondPart == null || secondPart.length() == 0 ) {
				return "";
			} else {
				return secondPart;
			}
		}
		if ( secondPart == null || secondPart.length() == 0 ) {
			return firstPart;
		}
		return buffer.append(firstPart).append('|').append(secondPart).toString();
	}

	private static final String buildText(StringBuffer buffer, byte line, int value, int source)
	{
		// A line with no case here returns an empty string, because the buffer was just cleared.
		buffer.setLength(0);
		String pairStatus = null;
		switch ( line ) {
		case 13 : {
			// Each case starts from a text id and then fills numbered slots through insertNumber
			// and replaceMarkers.
			appendInt(buffer, !isWaiting ? 325: 326);
			insertNumber(buffer, 0, value);
			GameMidlet.replaceMarkers(buffer, 1, getStatusText(source, true));
			break;
		}
		case 18 : {
			appendInt(buffer, 329);
			GameMidlet.replaceMarkers(buffer, 0, getOrdinalText(value));
			GameMidlet.replaceMarkers(buffer, 1, getStatusText(source, false));
			break;
		}
		case 21 : {
			appendInt(buffer, 330);
			GameMidlet.replaceMarkers(buffer, 0, getOrdinalText(value));
			GameMidlet.replaceMarkers(buffer, 1, getStatusText(source, false));
			break;
		} case 3 : case 2 : {
			appendInt(buffer, 319);
			insertNumber(buffer, 0, value);
			break;
		}
		case 24 : case 4 : {
			appendInt(buffer, 321);
			insertNumber(buffer, 0, value);
			// source 1 maps to string 346, so source must be at least 1.
			GameMidlet.replaceMarkers(buffer, 1, GameMidlet.getString(346+(source-1)));
			break;
		}
		case 22 : {
			appendInt(buffer, 338);
			insertNumber(buffer, 0, value);
			GameMidlet.replaceMarkers(buffer, 1, source == 0 ? GameMidlet.getString(350): getStatusText(source, false));
			break;
		}
		case 16 : {
			appendInt(buffer, 332);
			insertNumber(buffer, 0, value);
            GameMidlet.replaceMarkers(buffer, 1, getStatusText(source, true));
			break;
		}
		case 17 : {
			appendInt(buffer, 333);
			insertNumber(buffer, 0, value);
			GameMidlet.replaceMarkers(buffer, 1, getRankText(source));
			GameMidlet.replaceMarkers(buffer, 2, getStatusText(source, true));
			break;
		}
		case 15 : {
			if ( source == 0 ) {
				appendInt(buffer, 322);
				GameMidlet.replaceMarkers(buffer, 0, getStatusText(value, true));
			} else {
				appendInt(buffer, 331);
				GameMidlet.replaceMarkers(buffer, 0, getStatusText(value, true));
				GameMidlet.replaceMarkers(buffer, 1, getStatusText(source, true));
			}
			break;
		} case 12 : case 23 : {
			if ( value == 1 ) {
				appendInt(buffer, 323);
			} else {
				appendInt(buffer, 324);
				insertNumber(buffer, 0, value);
			}
			isWaiting = true;
			break;
		}
		case 19 : {
			appendInt(buffer, 327);
			insertNumber(buffer, 0, value);
			GameMidlet.replaceMarkers(buffer, 1, getOrdinalText(source));
			break;
		}
		case 20 : {
			appendInt(buffer, 335);
			break;
		}
		case 14 : {
			appendInt(buffer, 328);
			insertNumber(buffer, 0, value);
			break;
		}
		case 5 : {
			appendInt(buffer, 334);
			break;
		}
		// the next three groups fall through to share the text below
		case 7 : case 10 : {
			pairStatus = GameMidlet.getString(339);
		}
		case 8 : case 11 : {
			if ( pairStatus == null ) {
				pairStatus = GameMidlet.getString(340);
			}
		}
		case 6: case 9: {
			if ( pairStatus == null ) {
				pairStatus = GameMidlet.getString(341);
			}
			// value 1 uses text 336 with no number. Other values use 337 with the number in slot
			// 2.
			if ( value == 1 ) {
				appendInt(buffer, 336);
			} else {
				appendInt(buffer, 337);
				insertNumber(buffer, 2, value);
			}
			GameMidlet.replaceMarkers(buffer, 0, pairStatus);
			String itemName = "";
			if ( source == 0 ) {
				itemName = GameMidlet.getString(350);
			} else if ( 1 <= source && source <= 4 ) {
				if ( line == 10 || line == 11 || line == 9 ) {
					itemName = getRankText(source);
				} else {
					itemName = getStatusText(source, false);
				}
			} else if ( source == 7 || source == 16 ) {
				itemName = GameMidlet.getString(351);
			}
			GameMidlet.replaceMarkers(buffer, 1, itemName);
			break;
		}
		case 1 : case 25 : {
			appendInt(buffer, 320);
			insertNumber(buffer, 0, value);
			break;
		}
		}
		return buffer.toString();
	}

	/**
	 * Appends text id to buffer; buildText clears the buffer first, so this sets the template
	 * whose numbered slots the case then fills.
	 */
	private static final void appendInt(StringBuffer buffer, int id)
	{
		buffer.append(GameMidlet.getString(id));
	}

	private static final String getOrdinalText(int item)
	{
		// item 1 maps to string 346, and items below 1 reach ids below the ordinal range.
		return GameMidlet.getString(346+(item-1));
	}

	private static final String getRankText(int item)
	{
		return GameMidlet.getString(342+(item-1));
	}

	/**
	 * Items 1 to 4 are built in statusText and returned as a new String, so the buffer can be
	 * reused. For the other items, more picks the second id of each pair. Items 0 and 8, and items
	 * above 15, give "".
	 */
	private static final String getStatusText(int item, boolean more)
	{
        if (1 <= item && item <= 4) {
            statusText.setLength(0);
            statusText.append(GameMidlet.getString(more ? 354: 353));
            GameMidlet.replaceMarkers(statusText, 0, getOrdinalText(item));
            return statusText.toString();
        } else if (item == 7 || item == 16) {
            return GameMidlet.getString(more ? 352: 351);
        } else if (item == 5) {
            return GameMidlet.getString(more ? 356: 355);
        } else if (item == 6) {
            return GameMidlet.getString(more ? 358: 357);
        } else if ( 9 <= item && item <= 15 ) {
            return GameMidlet.getString(more ? 360: 359);
        }
		return "";
	}

	public static boolean hasMatchingEntry()
	{
		for ( int i = 0; i < 45; i ++ ) {
			byte val = entries[(i<<1)+1];
			// The lower level bound is exclusive. Example: with minLevel 2 and maxLevel 5, levels
			// 3, 4 and 5 match.
			if ( entries[i<<1] == activeSide.kind && val > activeSide.rank && val <= activeSide.level ) {
				return true;
			}
		}
		return false;
	}

	public static final void loadRow(int line)
	{
		for ( int i = 0; i < 4; i ++ ) {
			if ( line < 0 ) {
				attackMask[i] = 0;
			} else {
				attackMask[i] = attackMap[(line<<2)+i];
			}
		}
	}

	public static final void refreshDisplay()
	{
		resetCursor();
	}

	public static final int writeState(byte[] buffer, int offset)
	{
		// The block is four ints, two header bytes, three longs, a flag byte, eight path bytes
		// and difficulty: 52 bytes in all. The return value is the offset just after it.
		int pos = offset;
		pos = GameMidlet.writeInt(buffer, pos, mapCameraX);
		pos = GameMidlet.writeInt(buffer, pos, mapCameraY);
		pos = GameMidlet.writeInt(buffer, pos, backdropX);
		pos = GameMidlet.writeInt(buffer, pos, backdropY);
		buffer[pos++] = targetNode;
		buffer[pos++] = headerB;
		pos = GameMidlet.writeLong(buffer, pos, mapCursor);
		pos = GameMidlet.writeLong(buffer, pos, destination);
		pos = GameMidlet.writeLong(buffer, pos, velocity);
		buffer[pos++] = (byte)(facingLeft ? 1 : 0);
		for ( int i = 0; i < 8; i ++ ) {
			buffer[pos++] = path[i];
		}
		buffer[pos++] = difficulty;
		return pos;
	}

	public static final int readState(byte[] buffer, int offset)
	{
		int pos = offset;
		// Must read in the same order as writeState. It steps 4 bytes per int and 8 per long, so
		// writeInt and writeLong must write exactly that many.
		mapCameraX = GameMidlet.readInt(buffer, pos);
		pos += 4;
		mapCameraY = GameMidlet.readInt(buffer, pos);
		pos += 4;
		backdropX = GameMidlet.readInt(buffer, pos);
		pos += 4;
		backdropY = GameMidlet.readInt(buffer, pos);
		pos += 4;
		targetNode = buffer[pos++];
		headerB = buffer[pos++];
		mapCursor = GameMidlet.readLong(buffer, pos);
		pos += 8;
		destination= GameMidlet.readLong(buffer, pos);
		pos += 8;
		velocity= GameMidlet.readLong(buffer, pos);
		pos += 8;
		facingLeft = buffer[pos++] == 1;
		for ( int i = 0; i < 8; i ++ ) {
			path[i] = buffer[pos++];
		}
		difficulty = buffer[pos++];
		return pos;
	}

	public static final void recalculate()
	{
		SongData side;
		if ( (side = activeSide) == null ) {
			return;
		}
		byte here = side.location;
		// Reset on every redraw. drawnLinks starts empty so each link can be drawn once in
		// this pass.
		linkMidX = -1;
		drawnLinks = 0;
		// Runs over the 52 slots of 13 cells, so 1L << i stays inside a long.
		for ( int i = 0; i < 52; i ++ ) {
			int loc = i >> 2;
			byte bit = mapExits[i];
			// with cheats on every cell counts as unlocked
			if ( (cheatsEnabled && cheatToggle) || (loc >= 0 && isBitSet(side.knownLocations, loc)) ) {
				if ( (cheatsEnabled && cheatToggle) || (bit >= 0 && isBitSet(side.knownLocations, bit)) ) {
					long value = 1L << i;
					if ( (drawnLinks & value) == 0 ) {
						if ( bit != -1 ) {
							// When the facing slot links back, it is marked too, so the same link
							// is not drawn again from the other cell. Example: slot 21 (cell 5,
							// direction 1) linking to cell 8 gives pos 32. If mapExits[32] is 5,
							// bit 32 is marked.
							int pos = neighbor(bit, i&3);
							drawLink(loc, bit);
							drawnLinks |= value;
							if ( mapExits[pos] == loc ) {
								drawnLinks |= (1L << pos);
							}
						}
					}
				}
			}
		}
		boolean isEnabled = isDrawEnabled();
		for ( byte i = 0; i < 13; i ++ ) {
			if ( (cheatsEnabled && cheatToggle) || (i >= 0 && isBitSet(side.knownLocations, i)) ) {
				drawLocation(i, here==i, isEnabled);
			}
		}
		// The current cell is drawn once more after the others, so it is painted last.
		if ( (cheatsEnabled && cheatToggle) || (here >= 0 && isBitSet(side.knownLocations, here)) ) {
			drawLocation(here, true, isEnabled);
		}
		refreshSide(side, here);
		// With gameOverPending set, string 2 ("Game over") is drawn over the scene after the refresh.
		if ( gameOverPending ) {
			GameMidlet.drawAlignedString(8, GameMidlet.getString(2), 3);
		}
	}

	/**
	 * The cells are drawn enabled only while the cursor rests, that is while no slide toward a
	 * destination is in flight (hasTarget).
	 */
	public static final boolean isDrawEnabled()
	{
		return !hasTarget();
	}

	/**
	 * Draws a map node's icon (iconIndex) where computeLimit places it, the point drawLink and
	 * refreshSide use; a node without an icon draws nothing. Frame 1 marks the active side's node
	 * while the cursor rests (enabled), frame 0 every other node and that one during a slide.
	 */
	public static final void drawLocation(byte location, boolean current, boolean enabled)
	{
		int icon;
		if ( (icon = iconIndex(location)) >= 0 ) {
			GameMidlet.drawOutfitAt(GameMidlet.graphics, icon, computeLimit(location, true), computeLimit(location, false), current && enabled ? 1 : 0);
		}
	}

	/**
	 * Draws the side's marker, its portrait outfit (74 plus its kind, plus 4 for a side that is
	 * not flagged, as getCasterRowOffset picks it), at the map cursor while it slides and on the
	 * side's node at rest, placed the way computeLimit places the cells.
	 */
	public static final void refreshSide(SongData side, byte location)
	{
		long position = hasTarget() ? mapCursor : positionOf(location);
		int x = GameMidlet.fixedToInt(GameMidlet.highInt(position) - mapCameraX);
		int y = GameMidlet.fixedToInt(GameMidlet.lowInt(position) + mapCameraY);
		GameMidlet.drawOutfit(GameMidlet.graphics, 74 + side.kind + (side.flagged ? 0 : 4), x, y);
	}

	public static int computeLimit(int offset, boolean axis)
	{
		// axis true gives cellX minus mapCameraX; false gives cellY plus mapCameraY. The result is
		// converted with GameMidlet.fixedToInt.
		return GameMidlet.fixedToInt(axis?(cellX(offset)-mapCameraX):(cellY(offset)+mapCameraY));
	}

	public static final int neighbor(int location, int direction)
	{
		// Directions pair up as 0 with 1 and 2 with 3, so the facing slot of the facing slot is
		// the start slot again. Example: neighbor(8, 2) is 8*4 + 3 = 35.
		return (location<<2) + (direction == 0 ? 1: (direction == 1 ? 0: (direction == 2 ? 3: 2)));
	}
  public static void activate()
  {
    gameOverPending = true;
  }
  
  public static boolean isAvailable()
  {
    return true;
  }
  
  /**
   * Clears the flag that makes handleTurn queue command 67, then asks for a full redraw of the
   * map's image slots (markDirty type 4).
   */
  public final void deactivate()
  {
    gameOverPending = false;
    markDirty((byte) 4);
  }
  
  public static void reset()
  {
    GameMidlet.markDirty(true);
  }
  
  /**
   * The order of the branches sets their priority: a slide in flight comes first, then the
   * remaining path steps, then pending-event and timing checks, and fresh input only last. A zero cursor
   * means it was never placed, so it is snapped to the active unit's node before anything reads
   * it. The state machine is answered with queued commands: 0 when targetNode holds a new step to
   * slide to (the state runs confirmTarget), 1 for pending events, 2 once the game is completed,
   * 67 while gameOverPending is set and 69 when a slide has arrived.
   */
  public static void handleTurn()
  {
    if (mapCursor == 0L) {
      resetCursor();
    }
    if (showHandWarning()) {
      return;
    }
    SongData side = activeSide;
    if (hasTarget())
    {
      // Moves the cursor by one velocity step. Only once it has passed the destination is the move
      // snapped and command 69 queued.
      if (advanceCursor())
      {
        commitMove(true);
        
        setPendingAction(69);
      }
    }
    else {
      // Mid-path: the next recorded step becomes the new target node, and the rest of the path
      // waits for later ticks.
      if (!atPathEnd())
      {
        advancePath();
        setPendingAction(0);
        return;
      }
      // The gap of 200 against mapInputTime rate-limits this branch, matching the limit in
      // checkMoveInput.
      if ((hasPendingEvents()) && (getFrameTime() - mapInputTime > 200))
      {
        // Above 200, mapInputTime is restamped so the next pass waits again. Otherwise only the
        // screen is refreshed.
        if (getStateElapsed() > 200)
        {
          mapInputTime = getFrameTime();
          setPendingAction(1);
        }
        else
        {
          GameMidlet.markDirty(true);
        }
      }
      else if (gameOverPending)
      {
        setPendingAction(67);
      }
      else if (isGameCompleted())
      {
        setPendingAction(2);
      }
      else if (extractField(16L) > 0)
      {
        setPendingAction(1);
      }
      else
      {
        // A zero mask means no input was accepted, which falls through to trigger 8.
        int moveCode = checkMoveInput();
        if (moveCode != 0)
        {
          // nextStep gives -1 where mapExits holds no neighbour. buildPath clears the path for a
          // -1 target, so it can be called before the check.
          targetNode = nextStep(side.location, moveCode);
          buildPath(side.location, targetNode);
          // the step is taken only onto a visited node, unless the cheat toggle is on
          if ((targetNode == -1) || !((cheatsEnabled && cheatToggle) || (targetNode >= 0 && isBitSet(side.knownLocations, targetNode))))
          {
            // A rejected step leaves no target, so the next tick starts again from input.
            targetNode = -1;
            return;
          }
          companionSwapped = false;
          

          setPendingAction(0);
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
   * axis comparison flipped after velocity is added.
   */
  public static final boolean advanceCursor()
  {
    updateTargetDirection();
    mapCursor = addPacked(mapCursor, velocity);
    updateCamera();
    return hasCrossedTarget();
  }
  
  /**
   * mapExits holds four neighbours per node, indexed by directionCode. For example, node 5 moving
   * with code 1 reads mapExits[(5 << 2) + 1], which is mapExits[21].
   */
  public static final byte nextStep(int cell, int dir)
  {
    return mapExits[((cell << 2) + directionCode(dir))];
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
    mapCursor = positionOf(activeSide.location);
    updateCamera();
    clearPath();
    targetNode = -1;
    destination = -1L;
  }
  
  /**
   * Snaps the cursor onto the destination, which the last step may have overshot, and clears the
   * destination so hasTarget turns false. The move is applied only when that position is the
   * target node's own position; a halfway destination from setTargetFromMove does not apply it.
   */
  public static final void commitMove(boolean withHint)
  {
    mapCursor = destination;
    destination = -1L;
    if (isCursorAtTarget()) {
      applyPendingMove(withHint);
    }
    updateCursorView();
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
    if ((targetNode != -1) && (mapCursor != positionOf(targetNode))) {
      return false;
    }
    return true;
  }
  
  /**
   * Zeroing velocity stops the slide. The unit then takes the target node and the target is
   * cleared, so the optional hint runs after the node has changed.
   */
  public static final void applyPendingMove(boolean withHint)
  {
    velocity = 0L;
    GameMidlet.markDirty(true);
    
    activeSide.location = targetNode;
    targetNode = -1;
    if (withHint) {
      hintMove();
    }
  }
  
  /**
   * Arriving on a node queues no tutorial hint of its own: the map's triggers are 8 (the idle
   * map) and 10 (a revealed path), and trigger 9 is the level-up notice (showLevelUp).
   */
  public static final void hintMove()
  {
  }
  
  public static final boolean hasTarget()
  {
    if (destination != -1L) {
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
    if ((targetEast != highInt(mapCursor) < highInt(destination)) || (targetSouth != lowInt(mapCursor) < lowInt(destination))) {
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
    if ((!LayoutRects.rotated) && (ScreenSize.current != ScreenSize.initial)) {
      mapCameraX = clamp(highInt(mapCursor) - 491520, 0, intToFixed(240));
    } else {
      mapCameraX = clamp(highInt(mapCursor) - 491520, 0, intToFixed(480 - clipWidth - 0));
    }
    mapCameraY = max(0, 983040 - lowInt(mapCursor) >> 2);
    updateCursorView();
  }
  
  private static final void updateCursorView()
  {
    // The subtraction binds before >> 3, so backdropY is (y - intToFixed(200)) shifted right by
    // three.
    backdropX = (highInt(mapCursor) - intToFixed(91));
    backdropY = (lowInt(mapCursor) - intToFixed(200) >> 3);
  }
  
  /**
   * Records which side of the destination the cursor is on for each axis. It must run before the
   * cursor moves.
   */
  private static final void updateTargetDirection()
  {
    targetEast = (highInt(mapCursor) < highInt(destination));
    targetSouth = (lowInt(mapCursor) < lowInt(destination));
  }
  
  /**
   * True for a key whose game action is FIRE (8). Key 0 is no key, though getGameActionCode gives
   * it action 8 as well.
   */
  public static final boolean isFireKey(int key)
  {
    return key != 0 && GameMidlet.getGameActionCode(key) == 8;
  }

  /**
   * Returns 0 within 200 of getFrameTime's units after the last accepted input. Any non-zero mask
   * restamps mapInputTime, so a held key repeats at most once per interval.
   */
  private static final int checkMoveInput()
  {
    if (getFrameTime() - mapInputTime <= 200) {
      return 0;
    }
    int mask = getFlagMask(false, true, true, true, true);
    if (mask != 0) {
      mapInputTime = getFrameTime();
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
  
  /**
   * Marks slot 2, the board image, dirty, so the next redrawDirty paints it again (with its frame
   * and every cell when the caller has set fullRedraw, as action 36 does), and asks for a full
   * frame.
   */
  public static final void drawView()
  {
    markDirty((byte)2);
    GameMidlet.markDirty(true);
  }
  
  public static void checkTimeout()
  {
    if (getStateElapsed() >= 1100) {
      setPendingAction(69);
    }
  }
  
  /**
   * Sets the destination halfway from the cursor to the target node: cursor x 100 and node x 140
   * give 100 + 40 / 2 = 120 on that half.
   */
  public static void setTargetFromMove()
  {
    destination = addPacked(mapCursor, divPacked(subPacked(positionOf(targetNode), mapCursor), 2));
    updateVelocity();
  }
  
  public static void confirmTarget()
  {
    setTarget(targetNode);
  }
  
  /**
   * A -1 node leaves the destination and velocity unchanged.
   */
  public static final void setTarget(byte target)
  {
    if (target == -1) {
      return;
    }
    destination = positionOf(target);
    updateVelocity();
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
    targetNode = activeSide.location;
    destination = positionOf(targetNode);
    updateVelocity();
  }
  
  /**
   * Sets velocity to the direction from the cursor to the destination, scaled so each axis is
   * 40960 * d / |d|. A purely rightward move gives x 40960 and y 0. facingLeft records bit 0x8 of
   * that vector's packedDirection.
   */
  private static final void updateVelocity()
  {
    long diff = subPacked(destination, mapCursor);
    int dx = highInt(diff);
    int dy = lowInt(diff);
    int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
    
    velocity = packLong(fixedDiv(fixedMul(40960, dx), dist), fixedDiv(fixedMul(40960, dy), dist));
    
    facingLeft = ((packedDirection(velocity) & 0x8) != 0);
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
   * Y is flipped against screenHeight and, unless the layout is swapped, shifted by rect174H. With
   * screenHeight 300, stored y 40 and rect174H 20 the result is intToFixed(280).
   */
  private static final int cellY(int cell)
  {
    return intToFixed(screenHeight - MapData.nodes[((cell << 2) + 1)] + (LayoutRects.rotated ? 0 : LayoutRects.rect174H));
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
   * hasVisitedRoute holds and frame 0 otherwise, and the pair of active node and target gets its
   * own colour. Dots are spaced 15 pixels apart along the line. For links of 15 pixels or less, dx
   * and dy are halved and the divisor becomes 7.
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
    

    boolean available = hasVisitedRoute(from, to);
    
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
      dx = dx >> 1;
      dy = dy >> 1;
      divisor = 7;
    }
    int x = x1 + dx;
    int y = y1 + dy;
    // At least one dot is drawn. A 60-pixel link gives 60 / 15 = 4 dots.
    for (int count = max(1, dist / divisor); --count >= 0;)
    {
      drawOutfitAt(g, 59, x, y, available ? 1 : 0);
      x += dx;
      y += dy;
    }
    // Only an available link between the active node and the target stores its midpoint, shifted
    // by the clip origin and less 2, in linkMidX and linkMidY.
    if ((available) && (movePair))
    {
      linkMidX = (clipX + min(x1, x2) + (abs(x1 - x2) >> 1) - 2);
      linkMidY = (clipY + min(y1, y2) + (abs(y1 - y2) >> 1) - 2);
    }
  }
  
  /**
   * A node's icon is animation 66 plus its type (MapData column 3); a node of negative type has
   * none, and drawLink then meets it at its point.
   */
  private static final int iconIndex(int cell)
  {
    int type;
    return (type = MapData.nodes[((cell << 2) + 3)]) < 0 ? -1 : 66 + type;
  }
  
  /**
   * Matches the active node and the target node in either order.
   */
  private static final boolean isMovePair(int first, int second)
  {
    if (((second != targetNode) || (first != activeSide.location)) && ((first != targetNode) || (second != activeSide.location))) {
      return false;
    }
    return true;
  }
  
  /**
   * At each node, the walk takes the direction that stepBit selects for the destination and stores
   * it in path, ending the list with -1. The loop exits only on reaching to, so the tables must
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
      path[count] = stepBit(step, to);
      step = nextStep(step, path[count]);count++;
    } while (step != to);
    path[count] = -1;
    return count;
  }
  
  public static final void clearPath()
  {
    path[0] = -1;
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
   * -1, so this reads path[0], which is also -1.
   */
  private static final boolean atPathEnd()
  {
    if (path[(difficulty + 1)] == -1) {
      return true;
    }
    return false;
  }
  
  private static final void advancePath()
  {
    difficulty += 1;
    targetNode = nextStep(activeSide.location, path[difficulty]);
  }
  
  /**
   * Marks every node on the path from the active node as visited without moving the unit, then
   * clears the path and fires trigger 10. At most 8 steps are applied.
   */
  public static final void applyPath(byte target)
  {
    byte from = activeSide.location;
    buildPath(from, target);
    for (byte index = 0; (index < 8) && (path[index] != -1); index++) {
      from = nextStep(from, path[index]);
      SongData side = activeSide;
      side.knownLocations = ((int)setBit(side.knownLocations, from, true));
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
    int viewX = max(0, fixedToInt(highInt(mapCursor) - mapCameraX) - LayoutRects.rect6X - (LayoutRects.rect6W >> 1));
    return min(viewX, clipWidth - LayoutRects.rect6X - LayoutRects.rect6W);
  }
  
  /**
   * Equals max(column * rowHeight, cursor y - 58) - (marginTop + headerHeight). With rowHeight 20,
   * column 2, cursor y 100 and a top of 30: max(40, 42) - 30 = 12.
   */
  public static final int computeTilePixelY(int column)
  {
    int offset = fixedToInt(lowInt(mapCursor)) - 58;
    int columnOffsetY = LayoutRects.rect6Y + LayoutRects.rect6H;
    int tileOffsetX = column * LayoutRects.rect81H;
    int scrollY = min(columnOffsetY, columnOffsetY - offset + tileOffsetX);
    return -scrollY + tileOffsetX;
  }
  
  /**
   * Sets the target and the destination without recomputing velocity, unlike setTarget.
   */
  public static final void selectTarget(byte target)
  {
    targetNode = target;
    destination = positionOf(targetNode);
  }
  
  /**
   * While cheatsEnabled is set, maps key codes to state edits. Unmatched codes fall to the spell
   * ranges in default and otherwise leave processed false. hasSound, once true, stays true here.
   */
  public final void handleTypedCode(int key)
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
        SongData side = AppTHQpuqu.activeSide;
        side.companionMask = ((int)setBit(side.companionMask, index, true));
      }
      break;
    case 4112: 
      players[0].consume(players[0].stamina >> 1, null);
      break;
    case 4113: 
      players[1].consume(players[1].stamina >> 1, null);
      break;
    case 4114: 
      players[0].stamina = players[0].maxStamina;
      break;
    // Outside mode 2, gives player 0 stats of 30 when a move is available, otherwise zeroes player
    // 1's health. In mode 2 it resets the cached count instead.
    case 4369: 
      if (gameMode != 2)
      {
        if (isLearningMode()) {
          for (int index = 0; index < 4; index++) {
            players[0].curValues[index] = 30;
          }
        } else {
          players[1].stamina = 0;
        }
      }
      else if (gameMode == 2) {
        resetCachedCount();
      }
      showMessage("Will win after next move", 2000, 8, 96, 96, false);
      break;
    case 8738: 
      if (isLearningMode()) {
        for (int index = 0; index < 4; index++) {
          players[1].curValues[index] = 30;
        }
      } else {
        players[0].stamina = 0;
      }
      showMessage("Will lose after next move", 2000, 8, 96, 96, false);
      break;
    case 14707: 
      // Raises cellWidth and the unit's experience by the same 200.
      cellWidth += 200;
      AppTHQpuqu.activeSide.addMp(200, false);
      showMessage("XP Now: " + AppTHQpuqu.activeSide.mp, 2000, 8, 96, 96, false);
      break;
    case 17476: 
      for (int index = 0; index < 45; index++) {
        AppTHQpuqu.activeSide.setSpellKnown(index, true);
      }
      break;
    case 18067: 
      cellHeight += 500;
      AppTHQpuqu.activeSide.addRecovery(500, false);
      break;
    case 25185: 
      for (int index = 0; index < 4; index++) {
        players[0].curValues[index] += 5;
      }
      players[0].update(true);
      break;
    case 25186: 
      for (int index = 0; index < 4; index++) {
        players[0].curValues[index] = players[0].maxValues[index];
      }
      players[0].update(true);
      break;
    case 25187: 
      if (gameMode != 2) {
        for (int index = 0; index < 4; index++) {
          players[1].curValues[index] = players[1].maxValues[index];
        }
      }
      players[1].update(true);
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
        SongData side = AppTHQpuqu.activeSide;
        side.runeMask = setBit(side.runeMask, index, true);
        if (key == 26214)
        {
          SongData current = AppTHQpuqu.activeSide;
          current.attunedMask = setBit(current.attunedMask, findBitIndex(current.runeMask, index, 26, 26, true), true);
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
      setCell(cursorCell, (byte)16);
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
      int stat = 0xF & key;
      players[0].stats[stat] += 1;
      players[0].recalcAll();
      showMessage(getLabelPrefix() + "=" + players[0].stats[stat], 2000, 10, 96, 50 + 10 * stat, false);
      break;
    default: 
      // Codes 12544 to 12612 edit activeState and 12800 to 12868 the active unit. The offset is
      // read as two decimal digits packed in hex nibbles, so 12835 (offset 0x23) selects spell 23.
      boolean useFirst = (12544 <= key) && (key <= 12612);
      
      boolean isSpellKey = ((12800 <= key) && (key <= 12868)) || (useFirst);
      SongData target = AppTHQpuqu.activeSide;
      if (useFirst) {
        target = activeState;
      }
      if (isSpellKey)
      {
        int packed = key - (useFirst ? 12544 : 12800);
        int spellId = (packed >> 4) * 10 + (packed & 0xF);
        
        // at most six spells equipped: drop one before toggling another
        if (countSetBits(target.handSpellMask) >= 6)
        {
          int first = findBitIndex(target.handSpellMask, 0, 45, 45, true);
          int again = findBitIndex(target.handSpellMask, 0, 45, 45, true);
          target.handSpellMask = setBit(target.handSpellMask, first, !isBitSet(target.handSpellMask, again));
        }
        // Toggles whether the spell is known, then separately toggles its equipped bit.
        target.setSpellKnown(spellId, !target.knowsSpell(spellId));
        target.handSpellMask = setBit(target.handSpellMask, spellId, !isBitSet(target.handSpellMask, spellId));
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
   * slotSizes, and only for slots whose bit is set in the constant mask 4. A full redraw is
   * marked so their contents are painted before use.
   */
  public static final void loadImages()
  {
    if (slotImages == null)
    {
      slotImages = new Image[5];
      cachedGraphics = new Graphics[5];
      int i = 5;
      while (--i >= 0) {
        if (isBitSet(4L, i))
        {
          slotImages[i] = Image.createImage(highInt(slotSizes[i]), lowInt(slotSizes[i]));
          cachedGraphics[i] = slotImages[i].getGraphics();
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
    if (slotImages != null)
    {
      int i = 5;
      while (--i >= 0)
      {
        slotImages[i] = null;
        cachedGraphics[i] = null;
      }
      slotImages = null;
      cachedGraphics = null;
      System.gc();
    }
  }
  
  /**
   * Type 4 means a full redraw: slotDirtyMask becomes 4, and fullRedraw makes drawSlotContent
   * repaint the corners too. Any other type sets its own bit, but only if mask 4 enables that slot.
   */
  public static final void markDirty(byte type)
  {
    if (type == 4)
    {
      slotDirtyMask = 4;
      fullRedraw = true;
    }
    else if (isBitSet(4L, type))
    {
      slotDirtyMask = ((byte) setBit(slotDirtyMask, type, true));
    }
  }
  
  /**
   * Passes every slot whose bit is clear in mask 0, which is all five, and drawSlot skips slots
   * not enabled. fullRedraw is cleared only after every slot has run.
   */
  public static final void redrawDirty()
  {
    if (slotImages == null) {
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
    if (slotImages == null) {
      loadImages();
    }
    if (isBitSet(4L, type))
    {
      long loc = slotPositions[type];
      int x = highInt(loc);
      int y = lowInt(loc);
      if (isBitSet(slotDirtyMask, type))
      {
        drawSlotContent(type, x, y);
        slotDirtyMask = ((byte) setBit(slotDirtyMask, type, false));
      }
      if (type == 2) {
        graphics.drawImage(slotImages[type], x, y, 20);
      } else {
        graphics.drawImage(slotImages[type], x, y, 20);
      }
    }
  }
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
        drawBoardFrame();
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
   * Clipped to messageTime and reset afterwards. The frame starts at (count - 1) * 4 + 3 and
   * steps back by the absolute sinScaled of the upper 16 bits of ageFixed scaled by 180 / lifetime.
   */
  public static final void drawSpinEffect(Effect effect)
  {
    applyClipRectOffset(messageTime, 0, 0);
    int baseFrame = (effect.count - 1 << 2) + 3;
    int frame = baseFrame - abs(sinScaled((effect.ageFixed >>> 16) * 180 / effect.lifetime(), 3));
    drawOutfitAt(graphics, 57, effect.x, effect.y, frame);
    popClip();
  }
  
  /**
   * Reseeding from x and variant replays the same random sequence every frame, so each particle
   * keeps its path while only progress changes. Each particle's factor t is 4096 plus a random
   * multiple of 81, scaled by progress, and only particles with t at most 1024 are drawn.
   */
  public static final void drawParticleBurst(Effect effect)
  {
    int progress = effect.getProgress();
    int originX = effect.count;
    int originY = effect.seed;
    int count = effect.offset;
    int variant = effect.timer;
    Effect.rngState = effect.x + (variant << 1);
    for (int n = 0; n < count; n++)
    {
      int t = fixedMul(4096 + Effect.nextRandom(++Effect.rngState) % 50 * 81, progress);
      int offsetX = -((effect.x - originX) * t) >> 10;
      int offsetY = -((effect.y - originY) * t) >> 10;
      if (t <= 1024)
      {
        int px = offsetX + sinScaled((t >> 1) % 360, 20480);
        int py = offsetY + cosScaled((t >> 1) % 360, 20480);
        int jitterX = Effect.nextRandom(++Effect.rngState) % 48;
        int jitterY = Effect.nextRandom(++Effect.rngState) % 48;
        // variant picks a group of four frames, and the frame within it comes from how far t is
        // below 1024.
        drawOutfitAt(graphics, 63, fixedToInt(effect.x + px) + jitterX, fixedToInt(effect.y + py) + jitterY, (variant - 1 << 2) + (12 * (1024 - t) >> 10 & 3));
      }
    }
  }
  
  /**
   * Seeding from offset keeps the debris pattern identical each frame. count gives the piece
   * count and seed the colour and palette. phase is progress * 4 / 1024, and dy gains a term
   * growing with progress.
   */
  public static final void drawExplosion(Effect effect)
  {
    int count = effect.count;
    Effect.rngState = effect.offset;
    int progress = effect.getProgress();
    int palette = typeOfColor(effect.seed);
    int phase = progress << 2 >> 10;
    graphics.setColor(mixColor(effect.seed, 16777215, progress >> 2));
    for (int n = 0; n < count; n++)
    {
      int angle;
      int dx = fixedMul(sinScaled(angle = -90 - Effect.nextRandom(++Effect.rngState) % 180, 360448), Effect.nextRandom(++Effect.rngState) % 4096);
      int dy = fixedMul(cosScaled(angle, 720896), Effect.nextRandom(++Effect.rngState) % 4096) + (180224 * progress >> 10);
      drawOutfitAt(graphics, 64, effect.x + fixedToInt(dx * progress >> 10) + Effect.nextRandom(++Effect.rngState) % 24, effect.y + fixedToInt(dy * progress >> 10) + Effect.nextRandom(++Effect.rngState) % 24, 
        (palette - 1 << 2) + phase);
    }
    // grows for the first half of the effect, then shrinks
    int size;
    if ((size = 77 * progress >> 10) > 38) {
      size = 77 - size;
    }
    // At progress 512 the size is 77 * 512 >> 10 = 38. At 1024 it is 77, above 38, so it becomes
    // 0.
    drawCircle(graphics, effect.x - (size >> 1) + 12, effect.y - (size >> 1) + 12, size);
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
  public static int clipX;
  public static long messageTime;
  public static long[] slotPositions;
  public static long[] slotSizes;

    /**
     * Per-text records read by drawBoard: [0] start tick, [1] lifetime in ticks, [2] font, [3]
     * centre x, [4] fixed-point y, [5] zero when the text should count toward floatingTextBottom.
     */
  public static int[][] floatingTextData;
  public static byte[] cellRotation;
  public static int[] directionMask;
  public static boolean targetEast;
  public static boolean targetSouth;
  /**
   * Time of the last accepted input or restamp, shared by handleTurn and checkMoveInput.
   */
  public static int mapInputTime;
  public static int linkMidY;
    public static boolean flagLeftAligned;
    public static int cursorShiftY;
    public static int highlightIndex;
    /**
     * Used by every effect routine as the factor passed to fixedMul when scaling amplitudes,
     * spreads and stroke widths: 1.0 in fixed point (intToFixed(1)), so sizes stay as given.
     */
    public static int effectScale = 4096;

    /**
     * Per-row x offsets written by computeRowOffset and read back by getRowOffset.
     */
    public static int pageOffsets[];
    public static boolean refreshBusy;

    public static final void drawLightning(Effect board) {
        int scale = effectScale;
        Graphics graphics = GameMidlet.graphics;
        // Reseeding from the battle clock gives new random offsets whenever the clock moves, so
        // the bolt flickers.
        Effect.rngState = AppTHQpuqu.player.elapsed;
        int startX = board.x;
        int startY = board.y;
        // The record's count and seed fields hold the bolt's target point, not a count or a seed.
        int endX = board.count;
        int endY = board.seed;
        int dx = startX - endX;
        int dy = startY - endY;
        int perpAmp = GameMidlet.fixedMul(100000, scale);
        // Each step is one fifth of the vector from start to target. For example, start 0 and
        // target 500 give dx = -500 and dxSeg = 100.
        int dxSeg = -dx / 5;
        int dySeg = -dy / 5;
        int prevX = startX;
        int prevY = startY;
        for(int segIdx = 0; segIdx < 5; segIdx++)        {
            // The mix weight rises by 51 per segment (0, 51, 102, 153, 204), so the colour shifts
            // along the bolt.
            graphics.setColor(GameMidlet.mixColor(16777215, 7829503, 51 * segIdx));
            int segStartX = prevX;
            int segStartY = prevY;
            int perpOffset = (-perpAmp + Effect.nextRandom(++Effect.rngState) % (2 * perpAmp));
            // (-dySeg, dxSeg) is the step rotated a quarter turn, so the jitter pushes each joint
            // sideways off the straight path. The >> 6 shrinks the step before the multiply to
            // keep the product small.
            int jxSeg = -GameMidlet.fixedMul(dySeg
                >> 6, perpOffset);
            int jySeg = GameMidlet.fixedMul(dxSeg >> 6, perpOffset);
            // The base point advances along the straight line without the jitter, so offsets never
            // accumulate and the bolt stays close to the direct path.
            startX += dxSeg;
            startY += dySeg;
            int segEndX = startX + jxSeg;
            int segEndY = startY + jySeg;
            // the last segment ends exactly on the target point
            if(segIdx == 4)
            {
                segEndX = endX;
                segEndY = endY;
            }
            // Thickness runs 2, 3, 4, 4, 4 over the five segments before it is scaled by
            // effectScale.
            int thickness = segIdx + 2;
            if (thickness > 4)
                thickness = 4;
            thickness = GameMidlet.fixedMul(GameMidlet.intToFixed(thickness), scale);
            drawThickLine(graphics, GameMidlet.fixedToInt(segStartX), GameMidlet.fixedToInt(segStartY), GameMidlet.fixedToInt(segEndX), GameMidlet.fixedToInt(segEndY), GameMidlet.fixedToInt(thickness));
            // Each segment starts where the previous jittered one ended, which keeps the bolt
            // connected.
            prevX = segEndX;
            prevY = segEndY;
        }

        // Stores the record's timer where drawHighlight reads it; a zero there makes drawHighlight
        // add the cursor shift.
        Effect.lastTimer = board.timer;
    }

    public static final void drawHighlight()
    {
        // Skipped while flagLeftAligned is set or bit 0 of GameMidlet.stepCount is set.
        if(flagLeftAligned || (GameMidlet.stepCount & 1) != 0)
            return;
        GameMidlet.graphics.setColor(16777215);
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        // Uses the active viewport when it has both a width and a height, otherwise the normal
        // viewport.
        if(LayoutRects.rect40W != 0 && LayoutRects.rect40H != 0)
        {
            x = LayoutRects.rect40X;
            y = LayoutRects.rect40Y + cursorOffsetX;
            w = LayoutRects.rect40W;
            h = LayoutRects.rect40H;
        } else
        {
            x = LayoutRects.rect153X;
            y = LayoutRects.rect153Y + cursorOffsetX;
            w = LayoutRects.rect153W;
            h = LayoutRects.rect153H;
        }
        // The extra cursor shift applies only when the last lightning draw stored a zero timer.
        if(Effect.lastTimer == 0)
        {
            x += cursorOffsetY;
            y += cursorShiftX;
        }
        GameMidlet.fillRect(GameMidlet.graphics, x, y, w, h);
    }

    public static final void drawStarfield(Effect explosion)
    {
        Graphics g = GameMidlet.graphics;      
        int count = explosion.count;        
        int angle = explosion.timer;        
        // The particle layout repeats each frame only if every particle draws the same number of
        // random values in the same order. Adding or removing a nextRandom call changes the layout
        // of all later particles.
        Effect.rngState = explosion.seed;    
        int progress = explosion.getProgress();         
        int parentX = explosion.x;          
        int parentY = explosion.y;          
        // One direction vector is shared by all particles; they differ by spread along it and by a
        // sideways wiggle.
        int baseAngle = GameMidlet.sinScaled(angle, 1500);
        int costValue = GameMidlet.cosScaled(angle, 1500);
        for(int idx = 0; idx < count; idx++)
        {
            int spread = 15000 + Effect.nextRandom(++Effect.rngState) % 45000;
            spread = GameMidlet.fixedMul(spread * 5, effectScale);
            int lifeSpan = 512 + Effect.nextRandom(++Effect.rngState) % 512;
            // Displacement grows linearly with progress, measured against 1024; at progress 512 a
            // particle is halfway out.
            int dx = (baseAngle * spread) >> 10;
            dx = (dx * progress) >> 10;
            int dy = (costValue * spread) >> 10;
            dy = (dy * progress) >> 10;
            int jitter = -400 + Effect.nextRandom(++Effect.rngState) % 800;
            // The wiggle is the displacement rotated a quarter turn, times a random jitter, so
            // particles fan out around the main direction.
            int dxWiggle = ((-dy) >> 10) * jitter;
            int dyWiggle = (dx >> 10) * jitter;
            int currX = parentX + dx + dxWiggle;
            int currY = parentY + dy + dyWiggle;
            int gravity = -15000;
            int gravTime = (gravity * progress) >> 10;
            // The drop is quadratic in progress. At progress 512, gravTime = -7500 and gravDrop =
            // (-3750) * 15 = -56250, so subtracting it adds 56250 to currY.
            int gravDrop = ((gravTime * progress) >> 10) * 15;
            currY -= gravDrop;
            g.setColor(16777215);
            // Each particle has its own lifeSpan, starting at 512, and is drawn only while
            // progress is below it.
            if (progress < lifeSpan) {
                // lifeUsed is the fraction of the particle's life used, on the same 1024 scale.
                int lifeUsed = (progress << 10) / lifeSpan;
                if (lifeUsed < 1024) {
                    int lifeLeft = 1024 - lifeUsed;
                    // The tail offset is two fifths of the particle's displacement scaled by the
                    // remaining life. At lifeLeft 1024 it reaches 0.4 of the displacement and
                    // shrinks to nothing as life ends.
                    int tailX = currX + (((((((dx + dxWiggle) / 5) * lifeLeft)) >> 10) << 1));
                    int tailY = currY + (((((((dy + dyWiggle - gravDrop) / 5) * lifeLeft)) >> 10) << 1));
                    GameMidlet.drawLine(g, GameMidlet.fixedToInt(currX), GameMidlet.fixedToInt(currY), GameMidlet.fixedToInt(tailX), GameMidlet.fixedToInt(tailY));
                }
            }
        }

        // The second pass draws twice as many sprite particles as the first pass drew streaks.
        for(int idx = 0; idx < count << 1; idx++)
        {
            int spread = Effect.nextRandom(++Effect.rngState) % 35000;
            spread = GameMidlet.fixedMul(spread << 3, effectScale);
            int lifeSpan = 512 + Effect.nextRandom(++Effect.rngState) % 512;
            int dx = (baseAngle * spread) >> 10;
            dx = (dx * progress) >> 10;    
            int dy = (costValue * spread) >> 10; 
            dy = (dy * progress) >> 10;        
            int jitter = -256 + Effect.nextRandom(++Effect.rngState) % 512;
            int dxWiggle = ((-dy) >> 10) * jitter;
            int dyWiggle = (dx >> 10) * jitter;
            int currX = parentX + dx + dxWiggle;
            int currY = parentY + dy + dyWiggle;
            g.setColor(16777215);
            if (progress < lifeSpan)
            {
                int lifeStep = (progress << 10) / lifeSpan;
                if (lifeStep < 1024) {
                    // Maps life 0..1023 to steps 0..7 and then folds 4..7 back to 3..0. The frame
                    // index 3 - lifeStep therefore runs 3, 2, 1, 0, 0, 1, 2, 3 over the life.
                    lifeStep = lifeStep << 3 >> 10;
                    if(lifeStep > 3)
                        lifeStep = 7 - lifeStep;
                    // This random is drawn only for visible sprites, so later sprites' values
                    // depend on which earlier ones are still alive. The coin picks a frame offset
                    // of 4 or 8.
                    int index = (3 - lifeStep) + (Effect.nextRandom(++Effect.rngState) % 100 <= 50 ? 4 : 8);
                    GameMidlet.drawOutfitAt(g, 63, GameMidlet.fixedToInt(currX), GameMidlet.fixedToInt(currY), index);
                }
            }
        }
    }

    public static final void drawOrbit(Effect explosion)
    {
        Effect.rngState = explosion.x;
        int progress = explosion.getProgress();
        int count = explosion.count; 
        int index = explosion.seed;
        // The ring rotates by two degrees per progress unit, wrapped at 360.
        int baseAngle = (progress << 1) % 360;
        // count must be non-zero, since it divides here and again below.
        int div = 2000 / count;
        for(int i = 0; i < count; i++)
        {
            int spread;
            if(progress > 768)
                baseAngle = 96;
            // Particles are spaced over 720 degrees. With count 4 the angles are 0, 180, 360 and
            // 540, so pairs share a direction and are told apart only by radius.
            spread = 720 / count;
            spread = i * spread;
            // Radius grows with progress and with the particle's position i + 1, so later
            // particles orbit farther out.
            int scale = GameMidlet.fixedMul(progress << 8, div * (i + 1 << 1));
            scale = GameMidlet.fixedMul(scale, effectScale);
            int currX = explosion.x + GameMidlet.sinScaled(baseAngle + spread, scale);
            int currY = explosion.y + GameMidlet.cosScaled(baseAngle + spread, scale);
            // Past progress 768 the rotation freezes at 96 degrees and random scatter grows. bonus
            // rises from 0 to 1020 at progress 1023, nearly the full jitter range.
            if(progress > 768)
            {
                int bonus = (progress - 768) << 2;
                int jitterX = -150000 + Effect.nextRandom(++Effect.rngState) % 300000;
                jitterX = (jitterX * bonus) >> 10;
                int jitterY = -150000 + Effect.nextRandom(++Effect.rngState) % 300000;
                jitterY = (jitterY * bonus) >> 10;
                currX += GameMidlet.fixedMul(jitterX, effectScale);
                currY += GameMidlet.fixedMul(jitterY, effectScale);
            }
            // Same fold as the starfield: frames 3, 2, 1, 0, 0, 1, 2, 3 over the life, offset by a
            // group of four chosen by the record's seed field.
            int step = progress << 3 >> 10;
            if(step > 3)
                step = 7 - step;
            GameMidlet.drawOutfitAt(GameMidlet.graphics, 63, GameMidlet.fixedToInt(currX), GameMidlet.fixedToInt(currY), (3 - step) + (index << 2));
        }

    }

    public static final void drawSpriteCloud(Effect explosion)
    {
        // A fixed seed gives every sprite cloud the same random layout whichever record drives it.
        Effect.rngState = 8999;
        int baseAngle = explosion.getProgress();
        int count = explosion.count;
        int baseX = 0;
        int baseY = 0;
        if(LayoutRects.rect40W != 0 && LayoutRects.rect40H != 0)
        {
            baseX = GameMidlet.intToFixed(LayoutRects.rect40X);
            baseY = GameMidlet.intToFixed(LayoutRects.rect40Y);
        } else
        {
            baseX = GameMidlet.intToFixed(LayoutRects.rect153X);
            baseY = GameMidlet.intToFixed(LayoutRects.rect153Y);
        }
        boolean humanTurn = activePlayer == 0;
        // The cursor shift applies only when activePlayer is non-zero.
        if(!humanTurn)
        {
            baseX += GameMidlet.intToFixed(cursorOffsetY);
            baseY += GameMidlet.intToFixed(cursorShiftX);
        }
        for(int i = 0; i < count; i++)
        {
            // % and * bind before +, so chance runs from 4096 to 4096 + 49 * 81 = 8065. Each
            // sprite gets its own speed multiplier against progress.
            int chance = 4096 + Effect.nextRandom(++Effect.rngState) % 50 * 81;
            int frameIndex = GameMidlet.fixedMul(chance, baseAngle);
            int x = 0;
            int y = 0;
            if(LayoutRects.rect40W != 0 && LayoutRects.rect40H != 0)
            {
                // x is random across the viewport width. y is a random row plus one eighth of the
                // height, scaled by frameIndex, so sprites sweep downward as progress rises.
                x = baseX + Effect.nextRandom(++Effect.rngState) % GameMidlet.intToFixed(LayoutRects.rect40W);
                y = baseY + (GameMidlet.intToFixed(Effect.nextRandom(++Effect.rngState) % LayoutRects.rect40H + (LayoutRects.rect40H >> 3)) * frameIndex >> 10);
            } else
            {
                x = baseX + Effect.nextRandom(++Effect.rngState) % GameMidlet.intToFixed(LayoutRects.rect153W);
                y = baseY + (GameMidlet.intToFixed(Effect.nextRandom(++Effect.rngState) % LayoutRects.rect153H + (LayoutRects.rect153H >> 3)) * frameIndex >> 10);
            }
            // A sprite disappears once its scaled progress reaches 1024; faster sprites therefore
            // vanish earlier.
            if(frameIndex < 1024)
            {
                frameIndex = frameIndex << 3 >> 10;
                if(frameIndex > 3)
                    frameIndex = 7 - frameIndex;
                int index = 3 - frameIndex;
                GameMidlet.drawOutfitAt(GameMidlet.graphics, 63, GameMidlet.fixedToInt(x), GameMidlet.fixedToInt(y), index);
            }
        }

    }

    public static final void drawStreak(Effect explosion)
    {
        Effect.rngState = explosion.x;
           
        int baseAngle = explosion.getProgress(); 
        // Same weight formula as drawSpriteCloud, but seeded from the record's x field, so each
        // streak gets its own speed.
        int weight = 4096 + Effect.nextRandom(++Effect.rngState) % 50 * 81;
        int scale = GameMidlet.fixedMul(weight, baseAngle);
        GameMidlet.graphics.setColor(GameMidlet.mixColor(267386880, 16777215, scale >> 2));
        // The stroke thins as the streak advances: scale 0 gives 12, scale 512 gives 1 + 5 = 6,
        // and scale 1024 gives 1.
        int baseStroke = 1 + ((11 * (1024 - scale)) >> 10);

        int dxTarget = explosion.count - explosion.offset; 
        int dyTarget = explosion.seed - explosion.timer;

        // The free end moves from (count, seed) at scale 0 to (offset, timer) at scale 1024, while
        // the other end stays at (x, y).
        int lineX = explosion.count - ((dxTarget * scale) >> 10);
        int lineY = explosion.seed - ((dyTarget * scale) >> 10); 

        // Nothing is drawn once scale reaches 1024.
        if(scale < 1024)
            drawThickLine(GameMidlet.graphics, explosion.x, explosion.y, lineX, lineY, baseStroke);
    }

    public static final void drawGlow(Effect explosion)
    {
        int baseAngle = explosion.getProgress();
        int carry = 34;
        int dxTarget = -(explosion.x - explosion.count);
        int dyTarget = -(explosion.y - explosion.seed);
        // The glow waits 34 progress units before it moves from (x, y) toward (count, seed).
        int scale = baseAngle - carry;
        if(scale < 0)
            scale = 0;
        int currX = explosion.x + ((dxTarget * scale) >> 10);
        int currY = explosion.y + ((dyTarget * scale) >> 10);
        // The interpolated point is passed without fixedToInt, unlike the other routines.
        GameMidlet.drawOutfitAt(GameMidlet.graphics, 63, currX, currY, 4);
    }

    public static final void drawDotRing(Effect explosion)
    {        
        Effect.rngState = explosion.x;
        int baseAngle = explosion.getProgress();
        int count = explosion.count;
        // count must be non-zero; the dots are spaced evenly over 360 degrees.
        int spread = 360 / count;
        // Radius grows linearly with progress, reaching 901120 at progress 1024.
        int radius = (901120 * baseAngle) >> 10;
        for(int i = 0; i < count; i++)
        {            
            int angle = i * spread;
            int dx = GameMidlet.sinScaled(angle, radius);
            int dy = GameMidlet.cosScaled(angle, radius);
            int extra = 0;
            if(baseAngle > 512)
            {
                // - binds before <<, so time = (progress - 512) * 2. At progress 768, extra = (512
                // * 4) >> 10 = 2, giving frame 14; at 1023 it reaches 3, giving frame 15.
                int time = baseAngle - 512 << 1;
                extra = (time << 2) >> 10;
            }
            GameMidlet.drawOutfitAt(GameMidlet.graphics, 63, explosion.x + GameMidlet.fixedToInt(dx), explosion.y + GameMidlet.fixedToInt(dy), 12 + extra);
        }

    }

    public static final void drawSparks2(Effect explosion)
    {
        // Drawn only while bit 3 of the active mask is set, no scene is loading (refreshBusy) and
        // the map cursor rests (isDrawEnabled).
        if((GameMidlet.getActiveMask() & 8) == 0 || refreshBusy || !isDrawEnabled())
        {
            return;
        } else
        {
            Graphics graphics = GameMidlet.graphics;
            Effect.rngState = explosion.x;
            int time = GameMidlet.getFrameTime();
            // Screen position is the record's x minus the camera's x and its y plus the camera's
            // y.
            int offsetX = -GameMidlet.fixedToInt(mapCameraX);
            int offsetY = -GameMidlet.fixedToInt(mapCameraY);
            int x = explosion.x + offsetX;
            int y = explosion.y - offsetY;
            for(int i = 0; i < 2; i++)
                GameMidlet.drawOutfitAt(graphics, 99, x - 1 + (GameMidlet.randomInt(16 + 1) >> 3), y - 1 + (GameMidlet.randomInt(16 + 1) >> 3), GameMidlet.randomInt(3 + 1));

            for(int j = 0; j < 10; j++)
            {
                int count = explosion.count;
                // Each particle gets a fixed random speed from the reseeded generator while frame
                // time advances. Taking the result modulo count wraps the particle back to its
                // start after count pixels of rise. count must be non-zero.
                int delta = time * (20 + Effect.nextRandom(++Effect.rngState) % (100 + 50));
                // Example: time 1500 with speed 20 gives 30000 / 150 / 50 = 4. With count 20 that
                // is delta 4, scale 204 and size (10 * 204) >> 10 = 1.
                delta = delta / 150 / 50 % count;
                int scale = (delta << 10) / count;
                int angle = (-29 + Effect.nextRandom(++Effect.rngState) % (29 + 29));
                // Sideways sway grows as the particle rises, up to half the random range at the
                // top.
                angle = (angle * scale) >> 1 >> 10;
                int size = (10 * scale) >> 10;
                if(size > 4)
                    size = 4;
                GameMidlet.drawOutfitAt(graphics, 98, x + angle, (y + 10) - 1 - delta, size);
            }

            return;
        }
    }

    public static void resetLayout()
    {
        computeLayout();
    }

    /**
     * Sets the layout fields the drawing code reads, each from the rectangles of LayoutRects'
     * current set: a rectangle's place or size, or the distance between two. Must run again after
     * LayoutRects.toggleOrientation.
     */
    public static final void computeLayout()
    {
        // The whole screen: the clip of the map backdrop and of the tiled background, and the area
        // of the rising messages, the board effects and the cursor, which use screen coordinates.
        // The map flips node y against the screen height.
        clipX = LayoutRects.rect30X;
        clipY = LayoutRects.rect30Y;
        clipWidth = LayoutRects.rect30W;
        clipHeight = LayoutRects.rect30H;
        screenHeight = LayoutRects.rect30H;
        messageTime = LayoutRects.rect30Packed;
        // List rows slide in and out by a whole screen width, so they leave it on either side.
        cursorOffsetX = LayoutRects.rect30W;
        // The title band, tiled again by drawHeader in step with the tiles over the whole screen.
        headerRect = LayoutRects.rect174Packed;
        headerRowOffset = LayoutRects.rect30Y - LayoutRects.rect174Y;

        // The 8x8 board of 24-pixel cells (rect74, 192 square) and the frame around it (rect97).
        boardOriginX = LayoutRects.rect74X;
        boardOriginY = LayoutRects.rect74Y;
        boardRect = LayoutRects.rect74Packed;
        frameX = LayoutRects.rect97X;
        frameY = LayoutRects.rect97Y;
        frameWidth = LayoutRects.rect97W;
        frameHeight = LayoutRects.rect97H;
        frameRect = LayoutRects.rect97Packed;
        // Slot 2, the only image loadImages creates, holds the frame and the 6-pixel banner that
        // starts on the frame's last row (x and y high, width and height low).
        slotPositions = new long[5];
        slotSizes = new long[5];
        slotPositions[2] = GameMidlet.packLong(LayoutRects.rect97X, LayoutRects.rect97Y);
        slotSizes[2] = GameMidlet.packLong(LayoutRects.rect97W, LayoutRects.rect97H + 5);
        // The text of the phase 4 dialog fills the inside of the frame-shaped panel it is shown in.
        dialogTextRect = LayoutRects.rect74Packed;

        // The player panels are drawn at rect77 moved by an offset: none for the first, the
        // distance from rect77 to rect90 for the second. Effects aimed at player 1 move by the
        // same distance.
        leftPanelX = 0;
        panelsY = 0;
        rightPanelX = LayoutRects.rect90X - LayoutRects.rect77X;
        rightPanelOffsetY = LayoutRects.rect90Y - LayoutRects.rect77Y;
        cursorOffsetY = rightPanelX;
        cursorShiftX = rightPanelOffsetY;
        playerPanelWidth = LayoutRects.rect77W;
        // The panel contents keep their rectangles' sizes, and every panel shows the full layout:
        // caster icon, hit-point bar and mana columns.
        columnExtraWidth = 0;
        panelExtraHeight = 0;
        flagLeftAligned = false;
        isPlayerTurn = false;
        compactPanels = false;

        // The margins of the message panel rect178 around its text area rect87, which a laid-out
        // text box is grown by.
        boxPadX = LayoutRects.rect87X - LayoutRects.rect178X;
        boxPadY = LayoutRects.rect87Y - LayoutRects.rect178Y;
        boxPadWidth = LayoutRects.rect178W - LayoutRects.rect87W;
        boxPadHeight = LayoutRects.rect178H - LayoutRects.rect87H;

        // The rows that fit in the list rect17, and the banners under the list panel rect92 and the
        // info panel rect85, which start on the panel's last row.
        visibleRows = LayoutRects.rect17H / LayoutRects.rect105H;
        listBannerY = LayoutRects.rect92Y + LayoutRects.rect92H - 1;
        infoBannerY = LayoutRects.rect85Y + LayoutRects.rect85H - 1;
        // Carousel boxes stand one box and the gap rect181 apart.
        carouselStep = LayoutRects.rect168W + LayoutRects.rect181W;

        // The spell tracks beside the board: rows start at the track's top, and a track slides
        // out until only its strip at the screen edge shows (rect160 on the left, rect31 on the
        // right), so the left one moves by a negative width.
        trackY = LayoutRects.rect171Y - LayoutRects.rect45Y;
        leftSlideWidth = LayoutRects.rect160X + LayoutRects.rect160W - LayoutRects.rect45X - LayoutRects.rect45W;
        rightSlideWidth = LayoutRects.rect31X - LayoutRects.rect126X;
    }

    public static final void drawTiledRow(int type, int y, int start)
    {
        Graphics g = GameMidlet.graphics;        
        int x = 0;           
        int row = start;         
        int dw  = GameMidlet.getFrameWidth(type);
        int dh = GameMidlet.getFrameHeight(type);            
        // The do-while draws at least one tile even when start is already past viewHeight. Frame
        // width and height must be positive, or the loop never reaches its exit.
        do {            
            // The third argument is the frame drawn; tiles fill rows from x 0 to viewWidth, starting
            // at row start.
            GameMidlet.drawOutfitAt(g, type, x, row, y);
            x += dw;            
            if(x >= GameMidlet.viewWidth) {                
                x = 0;              
                row += dh;                
                if(row >= GameMidlet.viewHeight)
                    break;
            }
        } while(true);
    }

    public static final void drawVerticalGradient(int startColor, int endColor, int gradientX, int stepWidth)
    {
        Graphics graphics = GameMidlet.graphics;
        for(int step = 0; step <= stepWidth; step++)
        {
            // Strips step about one pixel apart and are two wide so rounding leaves no gaps. For
            // stepWidth 4 the offsets are 0, 0, 1, 2, 3. stepWidth -1 would divide by zero.
            int x = gradientX + (stepWidth * step) / (stepWidth + 1);
            // The weights move linearly from all startColor at step 0 to all endColor at the last
            // step.
            int col = GameMidlet.fadeColor(startColor, stepWidth - step, endColor, step);
            fillRectColor(graphics, x, 0, 2, GameMidlet.viewHeight, col);
        }

        // Solid fills on either side complete the screen width, clipped to viewWidth.
        fillRectColor(graphics, 0, 0, gradientX, GameMidlet.viewHeight, startColor);
        fillRectColor(graphics, gradientX + stepWidth, 0, GameMidlet.viewWidth - (gradientX + stepWidth), GameMidlet.viewHeight, endColor);
    }

    public static final void drawHorizontalGradient(int startColor, int endColor, int gradientY, int stepHeight)
    {
        Graphics g = GameMidlet.graphics;        
        for(int step = 0; step <= stepHeight; step++)
        {
            // Same stepping as drawVerticalGradient, but along y with full-width strips.
            int y = gradientY + (stepHeight * step) / (stepHeight + 1);
            int col = GameMidlet.fadeColor(startColor, stepHeight - step, endColor, step);
            fillRectColor(g, 0, y, GameMidlet.viewWidth, 2, col);
        }
        fillRectColor(g, 0, 0, GameMidlet.viewWidth, gradientY, startColor);
        fillRectColor(g, 0, gradientY + stepHeight, GameMidlet.viewWidth, GameMidlet.viewHeight - (gradientY + stepHeight), endColor);
    }

    public static final void drawTransitionIcon(int index, long param, GameMenu gfx)
    {
        // applyClipRect and popClip are always paired here, so the clip stack stays balanced even
        // when no frame is drawn.
        GameMidlet.applyClipRect(param);
        int frame = -1;
        // Only the single-bit values 1, 2, 4 and 8 map to frames 0, 3, 2 and 1; zero or combined
        // bits draw nothing.
        switch(index)
        {
        case 1:
            frame = 0;
            break;

        case 2:
            frame = 3;
            break;

        case 4:
            frame = 2;
            break;

        case 8:
            frame = 1;
            break;
        }
        if(frame >= 0)
            GameMidlet.drawOutfitAt(GameMidlet.graphics, 32, 0, 0, frame);
        GameMidlet.popClip();
    }

    public static final void drawBorderedRect(int x, int y, int width, int height, int color, int borderColor, byte position)
    {
        Graphics g = GameMidlet.graphics;             
        fillRectColor(g, x, y, width, height, color);        
        g.setColor(borderColor);
        // Bits 1, 2, 4 and 8 add the top, bottom, left and right edges over the filled rectangle.
        if(((position & 1) != 0))
            GameMidlet.drawHLine(g, x, y, x + width); 
        if(((position & 2) != 0))
            GameMidlet.drawHLine(g, x, y + height - 1, x + width);
        if(((position & 4) != 0))
            GameMidlet.drawVLine(g, x, y, y + height);
        if(((position & 8) != 0))
            GameMidlet.drawVLine(g, (x + width) - 1, y, y + height);

    }

    public static final void drawButtonFrame(int x, int y, int w, int h, byte type)
    {
        Graphics g = GameMidlet.graphics;
        int fill = 0;
        int edge = 0;
        // Types 0 and 3 share colours; any other type leaves both colours 0.
        switch(type)
        {
        case 0: 
            fill = 11855620;
            edge = 4155904;
            break;

        case 1:
            fill = 16763904;
            edge = 15606272;
            break;

        case 2:
            fill = 10070698;
            edge = 4478293;
            break;

        case 3:
            fill = 11855620;
            edge = 4155904;
            break;
        }
        g.setColor(edge);
        GameMidlet.drawHLine(g, 2 + x, 0 + y, (x + w) - 3);
        GameMidlet.drawHLine(g, 2 + x, (y + h) - 1, (x + w) - 3);
        GameMidlet.drawVLine(g, 0 + x, 2 + y, (y + h) - 3);
        GameMidlet.drawVLine(g, (x + w) - 1, 2 + y, (y + h) - 3);
        // The outlines step inward one pixel at a time, alternating edge and fill, around a
        // corner-cut box from drawFramedBox.
        drawOutline(g, 1 + x, 1 + y, w - 3, h - 3, edge);
        drawFramedBox(fill, 1 + x, 1 + y, w - 2, h - 2, (byte)15, false);
        drawOutline(g, 2 + x, 2 + y, w - 5, h - 5, fill);
        drawOutline(g, 3 + x, 3 + y, w - 7, h - 7, edge);
    }

    public static final void drawPanel(byte state, boolean showBorder, int customColor)
    {
        int fill;
        int shadow;
        int face;
        int outline;
        int highlight;
        // Each state picks a fill, a shadow, a face, an outline and a highlight colour; any other
        // state draws nothing.
        switch(state)
        {
        case 0:
            fill = 2037528;
            shadow = 2234151;
            face = 15416123;
            outline = 11278617;
            highlight = 16740978;
            break;

        case 1:
            fill = 2037528;
            shadow = 2234151;
            face = 15585420;
            outline = 9993028;
            highlight = 16640183;
            break;

        case 2:
            fill = 1578791;
            shadow = 2234151;
            face = 10137006;
            outline = 4608080;
            highlight = 16777215;
            break;

        default:
            return;
        }
        Graphics g = GameMidlet.graphics;   
        // The panel covers the whole area given by viewWidth and viewHeight. Mask 12 cuts only the
        // bottom corners of the shadow box.
        drawFramedBox(shadow, 0, 2, GameMidlet.viewWidth, GameMidlet.viewHeight - 2, (byte)12, false);
        GameMidlet.drawHLine(g, 1, GameMidlet.viewHeight - 2, (GameMidlet.viewWidth - 2));
        drawFramedBox(face, 1, 0, GameMidlet.viewWidth - 2, GameMidlet.viewHeight - 1, (byte)15, false);
        drawOutline(g, 2, 1, GameMidlet.viewWidth - 5, GameMidlet.viewHeight - 4, outline);
        if(showBorder)
        {
            // The inner fill is drawn only when showBorder is true; customColor -1 selects the
            // state's own fill.
            fillRectColor(g, 3, 2, GameMidlet.viewWidth - 6, GameMidlet.viewHeight - 5, customColor == -1 ? fill : customColor);
        }
        // Single highlight pixels at the top corners soften the cut corners of the face box.
        fillRectColor(g, 1, 1, 1, 1, highlight);
        fillRectColor(g, 2, 0, 1, 1, highlight);
        fillRectColor(g, GameMidlet.viewWidth - 3, 0, 1, 1, highlight);
        fillRectColor(g, GameMidlet.viewWidth - 2, 1, 1, 1, highlight);
    }

    public static final void drawFramedBox(int color, int x, int y, int width, int height, byte sideMask, boolean filled)
    {
        Graphics graphics = GameMidlet.graphics;
        graphics.setColor(color);
        // The fill skips the outer two columns, which the side lines below then draw.
        if(filled)
            GameMidlet.fillRect(graphics, x + 1, y, width - 2, height);
        else
        if(width > 2)
        {
            // Horizontal edges skip the corner pixels, from x + 1 to x + width - 2, so the box
            // reads as rounded.
            GameMidlet.drawHLine(graphics, x + 1, y, (x + width) - 2);
            GameMidlet.drawHLine(graphics, x + 1, (y + height) - 1, (x + width) - 2);
        }
        if(height > 2)
        {
            // Mask bits 1, 2, 4 and 8 pull the left-top, right-top, left-bottom and right-bottom
            // line ends in by one pixel. Mask 15 cuts all four corners.
            GameMidlet.drawVLine(graphics, x, y + (((sideMask & 1) != 0) ? 1 : 0), (y + height) - (((sideMask & 4) != 0) ? 1 : 0) - 1);
            GameMidlet.drawVLine(graphics, (x + width) - 1, y + (((sideMask & 2) != 0) ? 1 : 0), (y + height) - (((sideMask & 8) != 0) ? 1 : 0) - 1);
        }
    }

    public static final void drawFrame(int color, boolean filled)
    {
        Graphics graphics = GameMidlet.graphics;
        graphics.setColor(color);
        if(filled)
            GameMidlet.fillRect(graphics, 1, 0, GameMidlet.viewWidth - 2, GameMidlet.viewHeight);
        else
        if(GameMidlet.viewWidth > 2)
        {
            GameMidlet.drawHLine(graphics, 1, 0, GameMidlet.viewWidth - 2);
            GameMidlet.drawHLine(graphics, 1, GameMidlet.viewHeight - 1, GameMidlet.viewWidth - 2);
        }
        if(GameMidlet.viewHeight > 2)
        {
            GameMidlet.drawVLine(graphics, 0, 1, GameMidlet.viewHeight - 2);
            GameMidlet.drawVLine(graphics, GameMidlet.viewWidth - 1, 1, GameMidlet.viewHeight - 2);
        }
    }

    public static final void drawHLineColor(Graphics g, int x, int y, int length, int color)
    {
        // The third argument is passed through unchanged; other callers in this class give the end
        // x there.
        g.setColor(color);
        GameMidlet.drawHLine(g, x, y, length);
    }

    public static final void drawVLineColor(Graphics g, int x, int y, int length, int color)
    {
        g.setColor(color);
        GameMidlet.drawVLine(g, x, y, length);
    }

    public static final void drawOutline(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        // MIDP drawRect covers width + 1 by height + 1 pixels, which is why callers pass sizes one
        // smaller than the area they mean.
        g.drawRect(x, y, width, height);
    }

    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        GameMidlet.fillRect(g, x, y, width, height);
    }

    public static final void drawCircle(Graphics g, int x, int y, int diameter)
    {
        // MIDP drawArc covers diameter + 1 pixels across, with x and y as the top-left corner of
        // the bounding box.
        g.drawArc(x, y, diameter, diameter, 0, 360);
    }

    public static final boolean isReady() {
        // True if any of the three conditions holds.
        if (GameMidlet.isPaused() || isPageTransitionRunning() || isPageIncoming()) {
            return true;
        }
        return false;
    }

    public static final void openDialog() {
        String text = null;
        // The previous dialog's text is saved before the dialog is replaced, then copied onto the
        // new one. With no earlier dialog, the new one keeps whatever initEntry set.
        if (activeDialog != null) {
            text = GameMenu.getText();
        }
        activeDialog = GameMidlet.createCentredTextBox();
        GameMidlet.initEntry(activeDialog, 1, getModeTime(), 10, 8, 11);
        if (text != null) {
            activeDialog.setText(text);
        }
        // Redraws the current entry over the new dialog only when one exists.
        if (GameMidlet.getCurrentEntry() != null) {
            GameMidlet.drawCurrentEntry();
        }
    }

    /**
     * Switches the state's text box between moving a page at a time (on) and a line at a time
     * (off), as nextPage and previousPage do; a state without a text box is left alone.
     */
    public static final void setMenuMode(boolean on) {
        GameMenu entry;
        if ((entry = GameMidlet.getCurrentEntry()) != null) {
            entry.multiline = on;
        }
    }

    /**
     * Takes the state's current selection as already seen, so checkSelectionChanged reports no
     * change and no slide starts from an older selection.
     */
    public static final void resetSelection() {
        lastSelection = GameMidlet.getStateValue();
    }

    /**
     * Shows the first page of the state's text box (the help and about pages) again.
     */
    public static void firstPage() {
        GameMidlet.getCurrentEntry().setText(GameMenu.getText());
        GameMidlet.markDirty(true);
    }

    /**
     * Moves the state's text box on, a page at a time in multiline mode and a line otherwise; it
     * stops at the end of the text.
     */
    public static void nextPage() {
        GameMidlet.getCurrentEntry().scrollUp();
    }

    /**
     * Moves the state's text box back, a page at a time in multiline mode and a line otherwise; it
     * stops at the start of the text.
     */
    public static void previousPage() {
        GameMidlet.getCurrentEntry().scrollDown();
    }

    public static final void updateTimer() {
        // Must run each frame to catch a change. Example: a drop from 3 to 2 sets offsetDropped
        // true and stamps the current frame time.
        if (lastOffset != GameMenu.offset) {
            offsetDropped = lastOffset > GameMenu.offset;
            offsetChangeTime = GameMidlet.getFrameTime();
            lastOffset = GameMenu.offset;
        }
    }

    public static final void resetOffsetWatch() {
        // A zero stamp makes the elapsed time equal the frame time. Syncing lastOffset keeps the
        // next updateTimer call from reporting a change.
        offsetChangeTime = 0;
        lastOffset = GameMenu.offset;
    }

    public static final boolean isTimedOut(boolean decreased, int limit) {
        // True only while the last change went in the direction given by decreased and fewer than
        // limit time units have passed since it.
        if (offsetDropped == decreased && GameMidlet.getFrameTime() - offsetChangeTime < limit) {
            return true;
        }
        return false;
    }

    public static final String getLabelText() {
        int stateVal = GameMidlet.getDbValue(0, GameMidlet.getCurrentState(), 2);
        // Bits 16 to 23 select the label; 0x00030000 gives index 3 and string 126, while index 0
        // falls back to the app's state string.
        int index = stateVal >> 16 & 255;
        if (index == 0) {
            return GameMidlet.app.getStateString();
        }
        return GameMidlet.getString(123 + index);
    }

    public static String getHelpTopicText(int index) {
        // In state 15, indices above 0 shift by 3, so index 1 reads string 212 instead of 209.
        if (GameMidlet.getCurrentState() == 15 && index > 0) {
            index += 3;
        }
        return GameMidlet.getString(208 + index);
    }

    public static String getOptionText(int index) {
        return GameMidlet.getString(index == 0 ? 62 : 63);
    }

    public static String getHintText2(int index) {
        return GameMidlet.getString(222 + index);
    }

    public static String getStatusText(int index) {
        // Index 0 gives 217, 1 gives 216, and any other value gives 215.
        return GameMidlet.getString(index == 0 ? 217 : index == 1 ? 216 : 215);
    }

    public final String getIconName() {
        // The version comes from the MIDlet's application properties; a missing entry is replaced
        // by a fixed fallback text.
        String version = app.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "Not available";
        }
        loadText(148);
        // Fields 0 and 1 of the shared buffer receive the version and string 1 after
        // loadText(148). The returned String is a snapshot, so later buffer reuse does not change
        // it.
        GameMidlet.replaceMarkers(textBuffer, 0, version);
        GameMidlet.replaceMarkers(textBuffer, 1, GameMidlet.getString(1));
        return textBuffer.toString();
    }

    public final String getVersion() {
        return GameMidlet.getString(124 + GameMidlet.topicRow);
    }

    public final String getDescription() {
        return GameMidlet.getString(131);
    }

    public final String getMessage() {
        return getSlotText();
    }

    public final String getStatus() {
        return getVersion();
    }

    public final String getTag() {
        int version = GameMidlet.topicRow;
        // Like getHelpTopicText: topicRow 0 reads string 124, and any positive slot is shifted by 3,
        // so slot 1 reads 128.
        if (version > 0) {
            version += 3;
        }
        return GameMidlet.getString(124 + version);
    }
    public static int layoutHeight;
    public static int frameX;
    public static int paddingX;
    public static int paddingY;
    public static int rowOffset;
    public static int leftSlideWidth;
    public static byte pileNameIndex;
    public static byte animByte;
    private static int phaseIndex;
    public static int modeNextState;
    public static int firstItem;
    public static int windowStart;
    private static int cursor2;
    public static int[] keyStates;
    public static boolean redrawFlag;

    /**
     * Starts from cellWidth and cellHeight, and adds the active unit's attack and defense, each
     * raised by a percentage from the active side's stats, only outside mode 2 and only on the
     * active player's turn.
     */
    public final String getNote() {
        int attack = cellWidth;
        int hp = cellHeight;
        SongData unit;
        int unitMp, unitHp;
        if (gameMode != 2 && isActivePlayerTurn()) {
            unit = activeState;
            unitMp = unit.mp;
            // Integer math truncates the bonus: attack 40 with a statCurve of 25 adds 40 +
            // 40*25/100 = 50, while attack 7 with bonus 10 adds 7 + 0 = 7.
            attack += unitMp + unitMp * SongData.statCurve(activeSide.stats[6]) / 100;
            unit = activeState;
            unitHp = unit.hp;
            hp += unitHp + unitHp * SongData.statCurve(activeSide.stats[5]) / 100;
        }
        // Both numbers become String values here, before loadText and replaceMarkers start writing
        // into textBuffer.
        final String attackText = numberText(attack).toString();
        final String hpText = numberText(hp).toString();
        loadText(149);
        replaceMarkers(textBuffer, 0, attackText);
        replaceMarkers(textBuffer, 1, hpText);
        // A negative gridX skips the extra line, so the note then holds only the two numbers.
        if (gridX >= 0) {
            textBuffer.append('|').append('|');
            stringToBuffer(getString(151));

            // gridX indexes the same label block at 361 that getColorLabel uses.
            replaceMarkers(lineBuffer, 0, getString(361 + gridX));
            textBuffer.append(lineBuffer.toString());
        }

        return textBuffer.toString();
    }

    /**
     * Clears lineBuffer and puts text in it (nothing for null), the second buffer that getNote,
     * appendQuest and getPrompt fill before copying it into textBuffer.
     */
    public static final void stringToBuffer(String text) {
        lineBuffer.setLength(0);
        if (text != null) {
            lineBuffer.append(text);
        }
    }

    public final String getMenuText() {
        return getString(153);
    }

    public final String getButtonText() {
        return getString(154);
    }

    /**
     * getHint, getTooltip and getHeader all return the same getSlotText result.
     */
    public final String getHint() {
        return getSlotText();
    }

    /**
     * Fills lineBuffer placeholders 0 to 3 with the location label (base 421), the creature label
     * (base 218) and the two questReward amounts, experience then gold, then appends the finished
     * line to textBuffer, which the caller must have prepared.
     */
    public static final void appendQuest(final byte quest) {
        stringToBuffer(getString(473));
        replaceMarkers(lineBuffer, 0, getString(421 + questLocation(quest)));
        replaceMarkers(lineBuffer, 1, getString(218 + objectiveKind(quest)));
        insertNumber(lineBuffer, 2, questReward(quest, true));
        insertNumber(lineBuffer, 3, questReward(quest, false));

        textBuffer.append(lineBuffer.toString());
    }

    public final String getCaption() {
        return getString(141);
    }

    public final String getTooltip() {
        return getSlotText();
    }

    /**
     * Placeholders 0 and 1 of hint 142 get the currentReward values for true and false, the
     * experience and the gold, in that order.
     */
    public final String getLabel() {
        loadText(142);
        insertNumber(textBuffer, 0, currentReward(true));
        insertNumber(textBuffer, 1, currentReward(false));
        return textBuffer.toString();
    }

    public final String getHeader() {
        return getSlotText();
    }

    /*
     * The fixed state strings of states 32 to 37, 143 and 145, like getCaption and getDescription:
     * each reads its own text from the block of state texts (124 to 156), taking the ids no other
     * getter or menu uses, in state order.
     */

    public final String getToken() {
        return getString(134);
    }

    public final String getUrl() {
        return getString(135);
    }

    public final String getCategory() {
        return getString(136);
    }

    public final String getImageName() {
        return getString(137);
    }

    public final String getTimeText() {
        return getString(138);
    }

    public final String getLocale() {
        return getString(139);
    }

    public final String getSubtitle() {
        return getString(140);
    }

    public final String getTitle() {
        return getString(143);
    }

    public final String getAuthor() {
        return getPrompt();
    }

    /**
     * entries is read as 45 pairs: entries[2i] holds an owner id and entries[2i+1] a level, and
     * the name of index i (base 274) is listed when the owner is the active side and the level
     * lies in (levelLow, levelHigh].
     */
    public final String getPrompt() {
        stringToBuffer(null);
        boolean first = true;
        for (int index = 0; index < 45; ++index) {
            final byte level = entries[(index << 1) + 1];
            // The lower bound is exclusive: with levelLow 3 and levelHigh 5, levels 4 and 5 pass
            // and level 3 does not.
            if (entries[index << 1] == activeSide.kind && level > activeSide.rank
                    && level <= activeSide.level) {
                lineBuffer.append("{h}");
                // Every name after the first is preceded by separator string 54, a '|' and a
                // second "{h}" marker, so the separator comes only between names.
                if (!first) {
                    lineBuffer.append(getString(54));
                    lineBuffer.append('|');
                    lineBuffer.append("{h}");
                }
                lineBuffer.append(getString(274 + index));
                first = false;
            }
        }
        loadText(155);
        // The whole list goes into placeholder 0 of hint 155, so an empty list leaves that
        // placeholder filled with whatever lineBuffer held after stringToBuffer(null).
        replaceMarkers(textBuffer, 0, lineBuffer.toString());
        return textBuffer.toString();
    }

    /**
     * phaseIndex, set by beginMode, chooses the text; phases 6 and 7 give the same text, and any
     * other phase returns null, which makes beginMode leave the dialog content as it was.
     */
    public static final String getModeText() {
        switch (phaseIndex) {
            case 1:
                return getHintText();
            case 2:
                return getSystemLanguageText();
            case 3: {
                int delay = GameMidlet.runeRow;
                // The current delay value is mapped through runeMask onto the label block at 387.
                return getString(387 + findBitIndex(activeSide.runeMask, delay, 26, 26, true));
            }
            case 4:
                return getStatusText();
            case 5:
                return portraitName();
            case 6:
                return statName();
            case 7:
                return statName();
            default:
                return null;
        }
    }

    /**
     * Phase 1: the description of the spell on the selected row of the known-spell list (state
     * 67, row GameMidlet.knownSpellRow), the text under the name and costs drawSkillDetail draws.
     */
    public static final String getHintText() {
        return describe(textBuffer, findBitIndex(activeSide.knownSpellMask, GameMidlet.knownSpellRow,
                countSetBits(activeSide.knownSpellMask), 45, true));
    }

    /**
     * The enter action of the quest log (66), the known spells (67) and the stat screens (71, 72),
     * and Up/Down on the two lists: moves the selection (cycleSelection) and shows the selected
     * entry's description, phase 2, 1 or 6.
     */
    public static void showListInfo() {
        cycleSelection();
        final int state = GameMidlet.getCurrentState();
        beginMode(state == 66 ? 2 : state == 67 ? 1 : 6, GameMidlet.getStateValue());
    }

    /**
     * Phase 2: the description of the quest on the selected row of the quest log (state 66, row
     * GameMidlet.questRow), built the way getFooter builds the offered quest's.
     */
    public static final String getSystemLanguageText() {
        final byte quest = (byte) GameMidlet.questRow;
        formatString(null);
        if (questIds[quest] < 0) {
            appendQuest(quest);
        } else {
            loadText(454 + questIds[quest]);
        }
        return textBuffer.toString();
    }


    /**
     * The returned long is a packed rectangle, not a time: beginMode takes the dialog's bounds
     * from it with rectWidth and rectHeight, phase 4 uses dialogTextRect, and phase 2 uses
     * statusRect. The others start below the two lines drawn at the panel's top (a spell's name
     * and costs, a portrait's name and class).
     */
    public static final long getModeTime() {
        switch (phaseIndex) {
            case 1:
                return LayoutRects.rect52Packed;
            case 2:
                return LayoutRects.rect73Packed;
            case 3:
                return LayoutRects.rect52Packed;
            case 4:
                return dialogTextRect;
            case 5:
                return LayoutRects.rect52Packed;
            case 6:
                return LayoutRects.rect52Packed;
            case 7:
                return LayoutRects.rect52Packed;
            default:
                return LayoutRects.rect52Packed;
        }
    }

    /**
     * phaseIndex must be stored first, since both getModeTime and getModeText read it.
     */
    public static final void beginMode(final int phaseIdx, final int nextState) {
        phaseIndex = phaseIdx;
        final GameMenu menu = activeDialog;
        final long modeTime = getModeTime();
        final int headerFont = 10;
        final int bodyFont = 8;
        final int selection = 11;
        menu.rect = modeTime;
        menu.boxWidth = GameMidlet.unpackRectWidth(modeTime);
        menu.boxHeight = GameMidlet.unpackRectHeight(modeTime);
        menu.headerFont = headerFont;
        menu.bodyFont = bodyFont;
        // The static GameMenu scroll state is cleared before resetWidths and setText, so new text
        // always opens at its first line.
        GameMenu.offset = 0;
        GameMenu.lastScrollTime = 0;
        GameMenu.canScroll = true;
        menu.selection = selection;
        GameMenu.resetWidths();
        final String modeText;
        if ((modeText = getModeText()) != null) {
            activeDialog.setText(modeText);
        }
        // nextState is only stored here; the code that reads runState decides when the switch
        // happens.
        modeNextState = nextState;
    }

    /**
     * true asks whether the dialog has more text below; false returns GameMenu.canScroll.
     */
    public static final boolean isKeyAvailable(boolean down) {
        if (down) {
            return GameMenu.hasPrevious();
        }
        return GameMenu.canScroll;
    }

    /**
     * Allows at most one scroll step per 200 ms: with lastInputTime 1000, a frame at 1150 returns
     * at once and a frame at 1201 may scroll.
     */
    public static final void updateScroll() {
        if (GameMidlet.getFrameTime() - lastInputTime <= 200) {
            return;
        }
        // Scrolling down is checked first, so when both directions are allowed in one frame only
        // the downward step happens.
        if (isKeyAvailable(true) && hasSelection(false)) {
            activeDialog.scrollDown();
            // The timestamp is renewed only when a scroll actually happens, so idle frames don't
            // push back the next step.
            lastInputTime = GameMidlet.getFrameTime();
        } else if (isKeyAvailable(false) && canSlide(false)) {
            activeDialog.scrollUp();
            lastInputTime = GameMidlet.getFrameTime();
        }
    }

    /**
     * True while the key that pages the dialog back is held: up (direction bit 1), or left (8)
     * for a horizontal list. GameMenu.moveCursor reads the same key for its backward step.
     */
    public static final boolean hasSelection(boolean horizontal) {
        return GameMidlet.getAppValue() == (horizontal ? 8 : 1);
    }

    /**
     * True while the key that pages the dialog forward is held: down (direction bit 4), or right
     * (2) for a horizontal list.
     */
    public static final boolean canSlide(boolean horizontal) {
        return GameMidlet.getAppValue() == (horizontal ? 2 : 4);
    }

    public static String getPileName(final int index) {
        // The display index is mapped through knownSpellMask, limited to the number of set bits and to
        // 45 skills, onto the name block at 274.
        return getString(274 + findBitIndex(activeSide.knownSpellMask, index, countSetBits(activeSide.knownSpellMask), 45, true));
    }

    /**
     * The known spells' list kind: 2 (the selected spell's name and costs over its description)
     * while the hero knows a spell; a hero who knows none has no spell to detail.
     */
    public static int getPlayerCount() {
        return countSetBits(activeSide.knownSpellMask) > 0 ? 2 : 0;
    }

    public static String getColorLabel(final int index) {
        return getString(361 + findBitIndex(activeSide.runeMask, index, 26, 26, true));
    }

    public static int getMaxSides() {
        return 3;
    }

    public static int getBonusCount() {
        // showOpponentHand picks whose learned skills are counted: activeState when set, activeSide
        // otherwise.
        final SongData unit = AppTHQpuqu.showOpponentHand ? activeState : activeSide;
        return countSetBits(unit.handSpellMask);
    }

    public static String getNameOrEmpty(final int index) {
        // -1 marks no entry and yields an empty string rather than a lookup.
        if (index != -1) {
            return getString(274 + index);
        }
        return "";
    }

    /**
     * Row index of the companion list (state 73): row i is companion type i + 4, whose name is the
     * kind name SongData.init reads, string 218 plus the kind.
     */
    public static String getDetailText(final int index) {
        return getString(218 + 4 + index);
    }

    public static final boolean isMenuOpen() {
        final GameMenu currentEntry;
        // Returns false only when a current entry exists and the menu is not at its start; with no
        // entry it returns true.
        if ((currentEntry = getCurrentEntry()) != null && !GameMenu.canScroll) {
            return false;
        }
        return true;
    }

    public static int getSymbolCode(final int index) {
        final int tableValue;
        // Only table values 40 and 41 give a symbol, sharing the same high bits but taking the
        // level from different getters; every other value gives 0.
        if ((tableValue = getTableValue(index)) == 40) {
            return 0x20005000 | getTypeLevel1();
        }
        if (tableValue == 41) {
            return 0x20005000 | getTypeLevel2();
        }
        return 0;
    }

    public static final void resetScroll() {
        allocatePageCache();
    }

    /**
     * Keeps the selected state in the last visible row: size 5 and state 7 give start 3, showing
     * rows 3 to 7, while state 3 gives start 0.
     */
    public static final int getWindowStart(final int size) {
        if (getStateValue() < size) {
            return 0;
        }
        return getStateValue() - size + 1;
    }

    private static final void scrollIfNeeded(final int start, final long upRect, final long downRect, final int visible) {
        if (start > 0) {
            drawTransitionIcon(1, upRect, null);
        }
        // The down arrow shows while rows remain past the window: with limit 10 and 4 visible
        // rows, start 5 shows it and start 6 does not.
        if (start < getStateLimit() - visible) {
            drawTransitionIcon(4, downRect, null);
        }
    }

    /**
     * Draws in two passes over the same rows, frames first and text last, with the cursor box
     * between them so row text stays on top of the cursor.
     */
    public static final void drawItemPanel(final boolean flat, final boolean detailed) {
        updatePageTransition();
        final boolean fastItem = isPageTransitionRunning();
        final boolean slowItem = isPageIncoming();
        final int rowCount = min(getBottomIndex(), getStateLimit());
        final int listTop = getListTop(flat, fastItem);
        final int listHeight = getListHeight(rowCount, fastItem);
        final int itemCount = resolveItemCount(rowCount, fastItem);
        int startIndex;
        // firstVisibleItem keeps the first drawn index for capturePage, which copies the rows from
        // there after the panel is drawn.
        firstVisibleItem = startIndex = getEndRowY(fastItem, itemCount);
        for (int i = 0; i < itemCount; ++i) {
            drawItemRow(i + startIndex, i, computeRowOffset(i, listTop, slowItem, fastItem, flat),
                    listHeight, detailed, true, fastItem);
        }
        final boolean showCursor;
        // The cursor needs at least one drawn row, is never shown for slow items, and for fast
        // items only when isPageSlideStarting holds.
        if (showCursor = ((!fastItem || isPageSlideStarting()) && !slowItem && itemCount > 0)) {
            // The clip starts at the top of the drawn rows, (getBottomIndex() - drawn rows) *
            // rowHeight plus the panel offset, so the cursor cannot draw above the list.
            pushClip(0, (getBottomIndex() - itemCount) * LayoutRects.rect81H + listHeight,
                    GameMidlet.viewWidth, GameMidlet.viewHeight);
            final int selectedRow = min(getBottomIndex() - 1, getShownSelection());
            final int cursorOffset = computeRowOffset(selectedRow, fastItem);
            int boxY = cursorOffset + listHeight;
            final int remaining = 300 - getSelectionAge();
            // The slide runs only while idle time is below 200: with rowHeight 20 and idle 50,
            // remaining is 250 and the cursor moves 250*20/300 = 16 px, up or down by
            // hasScrollDirection(1).
            if (remaining > 100) {
                // cursor slides toward its row while the idle time runs out
                boxY += (hasScrollDirection(1) ? remaining : -remaining) * LayoutRects.rect81H / 300;
            }
            // On a single-entry list no box is drawn, but the outer clip pushed above is still
            // popped, which keeps the clip stack balanced.
            if (!isSingleEntryList()) {
                applyClipRectOffset(LayoutRects.rect164Packed, listTop, boxY);
                drawButtonFrame(0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, (byte) 3);
                popClip();
            }
            popClip();
        }
        for (int i = 0; i < itemCount; ++i) {
            drawItemRow(i + startIndex, i, getRowOffset(i), listHeight, detailed, false, fastItem);
        }
        scrollIfNeeded(startIndex, LayoutRects.rect29Packed, LayoutRects.rect120Packed, getBottomIndex());
    }

    /**
     * A list of at most one entry offers nothing to choose between, so drawItemPanel draws no
     * cursor box on it.
     */
    private static final boolean isSingleEntryList() {
        return getStateLimit() <= 1;
    }

    /**
     * The number of menu rows shown at once, the page size visibleRows: allocatePageCache sizes the
     * page snapshot with it and capturePage copies at most that many rows, so the panel never
     * shows more rows than a captured page holds.
     */
    public static final int getBottomIndex() {
        return visibleRows;
    }

    /**
     * Rows are placed upward from the last visible one: with getBottomIndex() 5, 8 items and row 2
     * the offset is -(5-1-2)*rowHeight, two rows above the bottom.
     */
    private static final int computeRowOffset(final int row, final boolean fast) {
        return -((min(getBottomIndex(), getShownCount(fast)) - 1 - row) * LayoutRects.rect81H);
    }

    private static final void drawItemRow(final int index, final int row, final int x, final int offsetY,
            final boolean selected, final boolean background, final boolean fast) {
        String label = getShownLabel(index, row, fast);
        // A missing item text is drawn as an empty row instead of failing in width measurement.
        if (label == null)
            label = "";
        final Graphics graphics = GameMidlet.graphics;
        final int y = computeRowOffset(row, fast) + offsetY;
        applyClipRectOffset(LayoutRects.rect81Packed, x, y);

        // The frame is built from a left cap, a middle strip clipped 7 px in from each side and a
        // right cap at viewWidth - 7, with selected choosing the highlighted tile frames.
        if (background) {
            drawOutfitAt(graphics, 19, 0, 0, selected ? 0 : 2);
            pushClip(7, 0, GameMidlet.viewWidth - 14, GameMidlet.viewHeight);
            drawTiledRow(20, selected ? 1 : 0, 0);
            popClip();
            drawOutfitAt(graphics, 19, GameMidlet.viewWidth - 7, 0, selected ? 1 : 3);
        } else {
            // The item that equals string 107 shows gameLinkName in its place.
            if (label.equals(getString(107)))
                label = gameLinkName;

            // The text starts centred in the row; the decorated branches below shift it to make
            // room.
            int labelX = (GameMidlet.viewWidth >> 1) - (getTextWidth(8, label) >> 1);
            final int flags;
            // the top bits of the flags select the decoration drawn with the text
            if (((flags = getShownValue(index, fast)) & 0xF0000000) == 536870912) {
                // Text moves 4 px left and the dots start 4 px after its right end, showing the
                // low 12 flag bits as the filled count out of 5.
                labelX -= 4;
                int dotsX = labelX + getStringWidthAt(8, label, labelX, (GameMidlet.viewHeight >> 1) - 1, 6);
                dotsX += 4;
                drawDotRing(GameMidlet.graphics, dotsX, GameMidlet.viewHeight >> 1, flags & 0xFFF, 5);
            } else if ((flags & 0xF0000000) == 268435456) {
                // An icon goes 7 px left of the centred start and the text 14 px to the right of
                // that; the icon frame is 1 when the low flag byte is non-zero.
                labelX -= 7;
                drawOutfitAt(GameMidlet.graphics, 15, labelX, (GameMidlet.viewHeight - 10 >> 1) + 1,
                        (flags & 0xFF) > 0 ? 1 : 0);
                labelX += 14;
                getStringWidthAt(8, label, labelX, (GameMidlet.viewHeight >> 1) - 1, 6);
            } else {
                getStringWidthAt(8, label, labelX, (GameMidlet.viewHeight >> 1) - 1, 6);
            }
        }

        popClip();
    }

    private static final void drawDotRing(final Graphics graphics, int x, final int y,
            final int filled, final int total) {
        // The loop starts at 1, so total - 1 dots are drawn 5 px apart and dot i is filled when i
        // <= filled: total 5 with filled 2 gives four dots, the first two filled.
        for (int i = 1; i < total; ++i) {
            drawOutfitAt(graphics, 16, x, y, i > filled ? 0 : 1);
            x += 5;
        }
    }

    public static final void drawResultPanel(final String message, final boolean showContent) {
        // The kind of entry 0 chooses which footer, if any, is drawn under the list.
        final int listKind = GameMidlet.getLimitForState(0);
        final int stateValue = getStateValue();
        // The window is recomputed on every draw, so the selected row stays within the visibleRows
        // visible rows.
        AppTHQpuqu.windowStart = getWindowStart(visibleRows);
        final int shownRows = min(visibleRows, getStateLimit());
        // In the shown code this call with false only pushes and pops clips; the call with true
        // after the panel draws the arrow tiles over it.
        drawScrollArrows(stateValue, false);
        GameMidlet.applyClipRect(LayoutRects.rect92Packed);
        drawPanel((byte) 2, true, -1);
        if (showContent) {
            GameMidlet.applyClipRect(LayoutRects.rect191Packed);
            drawAlignedString(8, message, 17);
            popClip();
            GameMidlet.applyClipRect(LayoutRects.rect17Packed);
            // Only the selected absolute index, i + windowStart equal to stateValue, is drawn
            // highlighted.
            for (int i = 0; i < shownRows; ++i) {
                drawSlotRow(i + AppTHQpuqu.windowStart, i, i + AppTHQpuqu.windowStart == stateValue);
            }
            popClip();
            scrollIfNeeded(AppTHQpuqu.windowStart, LayoutRects.rect8Packed, LayoutRects.rect22Packed,
                    visibleRows);
            // Kinds 2 and 3 show owned against offered counts, the offer capped at 6 skills or 3
            // items: 4 learned of 9 offered skills shows 4, separator 55, then 6.
            if (listKind == 2 || listKind == 3) {
                GameMidlet.applyClipRect(LayoutRects.rect189Packed);
                formatString(null);
                if (listKind == 2) {
                    textBuffer.append(countSetBits(activeSide.handSpellMask));
                    textBuffer.append(getString(55));
                    textBuffer.append(min(countSetBits(activeSide.knownSpellMask), 6));
                } else {
                    textBuffer.append(countSetBits(activeSide.equippedMask));
                    textBuffer.append(getString(55));
                    textBuffer.append(min(countSetBits(activeSide.attunedMask), 3));
                }
                final int textWidth;
                // Number and suffix are measured together and centred as one unit, with a 2 px gap
                // before the suffix.
                final int maxCount = (textWidth = GameMidlet.getTextWidth(8, textBuffer.toString()))
                        + GameMidlet.getTextWidth(10, getString(18));
                final int midX = (GameMidlet.viewWidth >> 1) - (maxCount >> 1);
                getStringWidthAt(8, textBuffer.toString(), midX, GameMidlet.viewHeight >> 1, 6);
                getStringWidthAt(10, getString(18), midX + (textWidth + 2), GameMidlet.viewHeight >> 1, 6);

                popClip();
            } else if (listKind == 7 || listKind == 6) {
                GameMidlet.applyClipRect(LayoutRects.rect189Packed);

                final String string = getString(listKind == 6 ? 20 : 19);
                formatString(null).append((listKind == 6) ? activeSide.hp : activeSide.pending);

                final int countWidth = GameMidlet.getTextWidth(8, textBuffer.toString());
                final int tlX = (GameMidlet.viewWidth >> 1) - (countWidth + GameMidlet.getTextWidth(10, string) >> 1);
                getStringWidthAt(8, textBuffer.toString(), tlX, GameMidlet.viewHeight >> 1, 6);
                getStringWidthAt(10, string, tlX + (countWidth + 1), GameMidlet.viewHeight >> 1, 6);

                popClip();
            }
        }
        popClip();
        drawScrollArrows(stateValue, true);
        if (isTextMode()) {
            drawBanner(LayoutRects.rect92X, listBannerY, LayoutRects.rect92W);
        }
    }

    /**
     * Each arrow sits at the row min(endIndex, visibleRows - 1), so it follows the selection but
     * never goes below the last visible row.
     */
    private static final void drawScrollArrows(final int endIndex, final boolean visible) {
        if (isStatScreen()) {
            Graphics graphics = GameMidlet.graphics;
            final int arrowY = LayoutRects.rect142H >> 1;
            if (canDecreaseStat()) {
                applyClipRectOffset(LayoutRects.rect142Packed,
                        0,
                        min(endIndex, visibleRows - 1) * LayoutRects.rect105H);

                if (visible) {
                    drawOutfitAt(graphics, 33, 0, arrowY, 1);
                }
                popClip();
            }
            if (canIncreaseStat()) {
                applyClipRectOffset(LayoutRects.rect13Packed,
                        0,
                        min(endIndex, visibleRows - 1) * LayoutRects.rect105H);
                if (visible) {
                    drawOutfitAt(graphics, 33, GameMidlet.viewWidth - 20, arrowY, 0);
                }
                popClip();
            }
        }
    }

    /**
     * The selected row of a slot list is lit once its selection has settled, 300 ms after it
     * moved, as drawSelectionGrid lights the current cell's header only after its slide.
     */
    private static final boolean isSelectionSettled() {
        return getSelectionAge() >= 300;
    }

    private static final boolean isTextMode() {
        // Only states 26 and 27 count as text mode, and only then is the selection box drawn under
        // the panels.
        if (getCurrentState() != 26 && getCurrentState() != 27) {
            return false;
        }
        return true;
    }

    /**
     * entry is the absolute entry and row its visible row, which sets the vertical
     * offset of every clip in the row.
     */
    private static final void drawSlotRow(final int entry, final int row, final boolean selected) {
        final Graphics graphics = GameMidlet.graphics;
        final int kind = GameMidlet.getLimitForState(entry);

        applyClipRectOffset(selected ? LayoutRects.rect135Packed : LayoutRects.rect105Packed, 0,
                row * LayoutRects.rect105H);
        if (selected) {
            // isSelectionSettled is read once, so the header frame and the extra highlight tile
            // agree within one draw.
            final boolean settled = isSelectionSettled();
            drawTiledRow(38, settled ? 0 : 1, 0);
            drawOutline(graphics, 0, 0, viewWidth, viewHeight, 3298560);
            if (settled) {
                applyClipRect(LayoutRects.rect110Packed);
                drawOutfitAt(graphics, 31, 0, 0, 3);
                popClip();
            }
        }

        // Kind 1 places its label relative to the slot origin with a custom clip; every other kind
        // uses slotLabelRect.
        if (kind == 1) {
            pushClip(LayoutRects.rect127X - LayoutRects.rect105X, LayoutRects.rect127Y - LayoutRects.rect105Y,
                    viewWidth, LayoutRects.rect127H);
        } else {
            applyClipRect(LayoutRects.rect127Packed);
        }
        drawText(graphics, 0, 0, viewWidth, viewHeight, getStringAt(entry), 10, 10, 6);

        // The two pops close the label clip and the row clip opened above.
        popClip();
        popClip();
        // Kinds other than 2 and 3 end here, and only 6 and 7 first add the stat value and a note
        // prefixed with '*'.
        if (kind != 2 && kind != 3) {
            if (kind == 7 || kind == 6) {
                applyClipRectOffset(LayoutRects.rect89Packed, 0, row * LayoutRects.rect105H);
                formatString(null);
                textBuffer.append(activeSide.stats[entry]);

                drawAlignedString(8, textBuffer.toString(), 3);

                popClip();

                applyClipRectOffset(LayoutRects.rect66Packed, 0, row * LayoutRects.rect105H);

                formatString("*");

                if (kind == 7) {
                    textBuffer.append(statPointCost(entry));
                } else {
                    textBuffer.append(trainingCost(entry, activeSide.stats[entry]));
                }

                drawAlignedString(10, textBuffer.toString(), 3);

                popClip();
            }
            return;
        }
        applyClipRectOffset(LayoutRects.rect89Packed, 0, row * LayoutRects.rect105H);
        // Kind 2 maps the row to a skill through knownSpellMask and shows frame 1 of the mark when
        // that skill is learned.
        if (kind == 2) {
            final int right = viewWidth - 10;
            final int bottom = viewHeight - 10;
            final int skill = findBitIndex(activeSide.knownSpellMask, entry, countSetBits(activeSide.knownSpellMask), 45, true);
            drawOutfitAt(graphics, 15, right, bottom, isBitSet(activeSide.handSpellMask, skill) ? 1 : 0);
        } else {
            final int item = findBitIndex(activeSide.runeMask, entry, 26, 26, true);
            // Kind 3 draws the mark only for items in attunedMask, frame 1 when the item is
            // equipped, so other rows stay blank.
            if (isBitSet(activeSide.attunedMask, item))
                drawOutfitAt(graphics, 15, viewWidth - 10, viewHeight - 10,
                        activeSide.hasEffect(findBitIndex(activeSide.runeMask, entry, 26, 26, true)) ? 1 : 0);
        }

        popClip();
    }

    public static final void drawHeaderPanel(final boolean showContent) {
        GameMidlet.applyClipRect(LayoutRects.rect85Packed);
        drawPanel((byte) 1, true, -1);
        if (showContent) {
            final Graphics graphics = GameMidlet.graphics;
            final int stateValue;
            final int kind;
            // For kind 2 the selected entry's details are drawn before the dialog text is painted.
            if ((kind = GameMidlet.getLimitForState(stateValue = GameMidlet.getStateValue())) == 2) {
                drawSkillDetail(stateValue);
            }
            final GameMenu dialog;
            // The dialog paints inside its own rect, as set by beginMode, and its arrows are added
            // after its clip is popped.
            GameMidlet.applyClipRect((dialog = AppTHQpuqu.activeDialog).rect);
            dialog.paint(graphics, 0, 0);
            GameMidlet.popClip();

            drawPanels();
        }
        GameMidlet.popClip();
        if (isTextMode()) {
            drawBanner(LayoutRects.rect85X, infoBannerY, LayoutRects.rect85W);
        }
    }

    public static final void drawPanels() {
        // The down arrow follows GameMenu.hasPrevious and the up arrow GameMenu.canScroll, the two
        // answers of isKeyAvailable.
        if (isKeyAvailable(true)) {
            drawTransitionIcon(8, LayoutRects.rect117Packed, activeDialog);
        }
        if (isKeyAvailable(false)) {
            drawTransitionIcon(2, LayoutRects.rect11Packed, activeDialog);
        }
    }

    public static final void drawSkillDetail(final int entry) {
        final Graphics graphics = GameMidlet.graphics;
        applyClipRect(LayoutRects.rect107Packed);
        drawText(graphics, 0, 0, viewWidth, viewHeight, getStringAt(entry), 8, 8, 17);
        popClip();
        applyClipRect(LayoutRects.rect18Packed);
        // attackMap holds 4 bytes per skill at skill * 4 + i, so skill 3 reads entries 12 to 15,
        // one per column, each with icon frame i.
        final int skill = findBitIndex(activeSide.knownSpellMask, entry, countSetBits(activeSide.knownSpellMask), 45, true);
        for (int i = 0; i < 4; ++i) {
            GameMidlet.applyClipRectOffset(LayoutRects.rect145Packed, i * LayoutRects.rect145W, 0);
            final int iconY = (viewHeight >> 1) - 3;
            formatString(null);
            textBuffer.append(attackMap[(skill << 2) + i]);
            drawOutfitAt(GameMidlet.graphics, 37, 0, iconY, i);
            getStringWidthAt(10, textBuffer.toString(), 9, iconY - 2, 20);
            popClip();
        }
        popClip();
    }

    public static final int getElapsed() {
        return GameMidlet.getFrameTime() - lastMoveTime;
    }

    public static final boolean isFlashing() {
        // Flashing lasts only the first 250 ms after lastMoveTime and only while spellCast is set.
        if (spellCast && getElapsed() <= 250) {
            return true;
        }
        return false;
    }

    public static final boolean isBlinkOn() {
        // Blinks in 125 ms slices during the flash: elapsed 130 gives slice 1 and is off, while
        // elapsed 250 gives slice 2 and is on.
        if (isFlashing() && (getElapsed() / 125 & 0x1) == 0x0) {
            return true;
        }
        return false;
    }

    public static final int getAnimLength() {
        // The flag also stretches the slide from 300 to 550 ms, outlasting the 250 ms flash.
        if (spellCast) {
            return 550;
        }
        return 300;
    }

    public static final void drawTrack(final boolean highlight, final boolean isLeft, final boolean isCurrent) {
        // isLeft selects the left track and its slide width, otherwise the right one.
        final int slideWidth = isLeft ? leftSlideWidth : rightSlideWidth;
        final long trackRect = isLeft ? LayoutRects.rect45Packed : LayoutRects.rect126Packed;
        final int now;
        final int sinceMove = (now = GameMidlet.getFrameTime()) - lastMoveTime;
        // actionSettled tells whether more than 400 ms have passed since the last action, which
        // picks the slide direction below.
        final boolean actionSettled = now - lastActionTime > 400;
        final boolean sliding;
        // Progress grows linearly over the animation: if slideWidth converts to 100 px, 200 ms into
        // a 400 ms slide gives 50 px, and after the slide ends it is 0.
        int progress = (sliding = sinceMove <= (highlight ? getAnimLength() : 400))
                ? (now - lastMoveTime) * GameMidlet.abs(slideWidth) / (highlight ? getAnimLength() : 400)
                : 0;
        // While the move flash lasts, the slide progress is held at zero.
        if ((isLeft && playedByHuman || !isLeft || !playedByHuman) && isFlashing()) {
            progress = 0;
        }
        // The smaller of the times since the last move and since the last input must exceed 500 ms
        // before the hint popup below appears.
        final int quietTime = min(sinceMove, now - lastInputTime);
        final int shift;
        if (highlight) {
            if (sliding) {
                if (isCurrent) {
                    shift = isLeft ? -progress : progress;
                } else {
                    shift = slideWidth;
                }
            } else {
                shift = slideWidth;
            }
        } else if (sliding) {
            if (isLeft) {
                shift = actionSettled ? (showOpponentHand ? -progress : slideWidth + progress) : (showOpponentHand ? slideWidth : slideWidth + progress);
            } else {
                shift = actionSettled ? (showOpponentHand ? slideWidth - progress : progress) : (showOpponentHand ? slideWidth - progress : slideWidth);
            }
        } else {
            // Once the slide ends the track rests at 0 or at slideWidth, the left track at 0 when
            // showOpponentHand is clear and the right track at 0 when it is set.
            shift = isLeft && !showOpponentHand || !isLeft && showOpponentHand ? 0 : slideWidth;
        }
        // number of items in the row
        final int rowCount = isLeft ? countSetBits(activeSide.handSpellMask) : countSetBits(activeState.handSpellMask);
        if (rowCount > 0) {
            final int boxX = GameMidlet.unpackRectX(trackRect) + shift;
            final int limit;
            if (isLeft) {
                // rect126X cancels out, so the left box stays at or left of frameX minus the
                // track width; the right box stays at or right of frameX + frameWidth.
                limit = min(boxX, LayoutRects.rect126X - GameMidlet.unpackRectWidth(trackRect) + frameX - LayoutRects.rect126X);
            } else {
                limit = max(boxX, frameX + frameWidth);
            }
            // The box goes just under the last row: rectY + trackY + rows * rect171H - 1.
            drawBanner(limit, GameMidlet.unpackRectY(trackRect) + trackY + rowCount * LayoutRects.rect171H - 1,
                    GameMidlet.unpackRectWidth(trackRect));
        }

        // Cells are drawn in a clip shifted by the slide offset and trackY, so they move with the
        // track.
        applyClipRectOffset(trackRect, shift, trackY);
        for (int i = 0; i < rowCount; ++i) {
            drawEquipRow(i, highlight, isLeft, isCurrent, sliding, actionSettled);
        }
        if (!highlight && isCurrent) {
            // drawEquipRow has just recorded the origin of the selected row in rowOriginX and
            // rowOriginY.
            applyClipRectOffset(LayoutRects.rect46Packed, rowOriginX, rowOriginY);
            // The cursor is hidden during the on slices of the blink, so it flickers while the
            // move flash lasts.
            if (!isBlinkOn()) {
                drawButtonFrame(0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, (byte) 3);
            }
            popClip();
        }
        popClip();

        // The popup shows only with no hint queued, when not in highlight mode, after the slide,
        // with isCurrent set and after 500 quiet ms.
        if (!hasQueuedHint() && !highlight && !sliding && isCurrent && quietTime > 500) {
            int arrowX = GameMidlet.unpackRectX(trackRect) + shift + (GameMidlet.unpackRectWidth(trackRect) >> 1);
            if (!isLeft) {
                // On the right track the popup is moved one track width to the left of the track
                // centre.
                arrowX -= GameMidlet.unpackRectWidth(trackRect);
            }
            int arrowY;
            // With more than 2 coins the popup sits 1/5 into the coins row, lifted by
            // frameY; otherwise 4/5 in: rowHeight 20 and 1 coin give rectY + 20 + 16.
            if (GameMidlet.handRow > 2) {
                arrowY = GameMidlet.unpackRectY(trackRect) + GameMidlet.handRow * LayoutRects.rect171H
                        + LayoutRects.rect171H * 1 / 5 - frameY;
            } else {
                arrowY = GameMidlet.unpackRectY(trackRect) + GameMidlet.handRow * LayoutRects.rect171H
                        + (LayoutRects.rect171H << 2) / 5;
            }
            // The popup is clipped to the board frame's rectangle, frameRect.
            applyClipRectOffset(AppTHQpuqu.frameRect, arrowX, arrowY + trackY);
            drawPanel((byte) 1, true, -1);
            AppTHQpuqu.activeDialog.paint(GameMidlet.graphics, 0, 0);
            popClip();
        }
    }

    /**
     * Uses the same three-piece frame as the item rows, a middle strip clipped 7 px in from each
     * side between two caps, with lit picking the highlighted frames.
     */
    public static final void drawScrollbarPanel(final boolean lit) {
        final Graphics graphics = GameMidlet.graphics;
        pushClip(7, 0, GameMidlet.viewWidth - 14, GameMidlet.viewHeight);
        drawTiledRow(30, lit ? 1 : 0, 0);
        GameMidlet.popClip();
        drawOutfitAt(graphics, 29, 0, 0, lit ? 2 : 0);
        drawOutfitAt(graphics, 29, GameMidlet.viewWidth - 7, 0, lit ? 3 : 1);
    }
  public static int paddingExtra;
  public static int carouselStep;
  public static int tickValue;
  /**
   * Origin of the selected equipment row, written by drawEquipRow only when that row is both
   * selected and current.
   */
  private static int rowOriginX;
  private static int rowOriginY;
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
  public static int textBlockHeight;
  /**
   * Six packed spark states: fixed-point x position above bit 8, frame in bits 4 to 7, type in
   * bits 0 to 3 (see resetSpark).
   */
  public static int[] sparkStates;
  /**
   * One-shot anchor override for drawLabel's fallback text; -1 means anchor 3 is used, and
   * drawLabel resets it after each use.
   */
  public static int pendingIcon;
  public static boolean skipBackground;
  public static int currentItemIndex;
  public static boolean isPlayable;
  public static boolean forceMessage;

  /**
   * Draws row i of the left or right equipment column. When gameMode is 2 no inventory lookup
   * happens, slot stays -1 and no title or stats are drawn. owned needs both a found slot and its
   * bit set in castableMask.
   */
  private static final void drawEquipRow(int i, boolean highlight, boolean isLeft, boolean isCurrent, boolean sliding, boolean actionSettled) {
    boolean selected = i == GameMidlet.handRow && isCurrent;
    int slot = -1;
    boolean owned = false;
    if (gameMode != 2) {
      SongData side = isLeft ? players[0] : players[1];
      slot = findBitIndex(side.handSpellMask, i, 45, 45, true);
      owned = slot >= 0 && isBitSet(side.castableMask, slot);
    }
    // Left rows start at x 0 and right rows are right-aligned in the panel; rows stack downward by
    // rect171H.
    int baseX = isLeft ? 0 : (LayoutRects.rect45W - LayoutRects.rect171W), baseY = i * LayoutRects.rect171H;
    GameMidlet.applyClipRectOffset(LayoutRects.rect171Packed, baseX, baseY);
    Graphics g = GameMidlet.graphics;
    drawScrollbarPanel(owned);
    // Details appear if any of four cases holds; for example actionSettled false with isCurrent
    // true shows them whatever highlight and sliding are.
    boolean showDetails = !actionSettled && isCurrent || !highlight && !sliding && isCurrent
        || highlight && sliding && isCurrent || !highlight && sliding && actionSettled;
    if (showDetails && slot >= 0) {
      GameMidlet.applyClipRect(LayoutRects.rect79Packed);
      GameMidlet.drawText(g, 0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, getNameOrEmpty(slot),
                 10, 10, 20);
      GameMidlet.popClip();

      GameMidlet.applyClipRectOffset(LayoutRects.rect170Packed, 1, 0);
      // The stat loop reads attackMask right after loadRow(slot), so this call has to come first.
      loadRow(slot);

      // Four stat columns spaced by rect161W; a value of zero or less leaves its column
      // empty instead of shifting the others.
      for (int t = 0; t < 4; t++)
        if (attackMask[t] > 0) {
          GameMidlet.applyClipRectOffset(LayoutRects.rect161Packed, t * LayoutRects.rect161W, 0);
          formatString(null);
          textBuffer.append(attackMask[t]);
          GameMidlet.drawOutfitAt(g, 37, 0, (GameMidlet.viewHeight >> 1) - 3, t);
          GameMidlet.getStringWidthAt(10, textBuffer.toString(), 9, (GameMidlet.viewHeight >> 1) - 3 - 2, 20);
          GameMidlet.popClip();
        }

      GameMidlet.popClip();
    }
    GameMidlet.popClip();
    // Only the selected row in the current column records its origin for the pointer.
    if (selected) {
      rowOriginX = baseX;
      rowOriginY = baseY;
    }
  }

  /**
   * The list scrolls by companionRow boxes, plus a slide that fades out over 300 units of idle
   * time. Example: carouselStep 40 and idle time 150 give 40 - 150*40/300 = 20 px, negated when
   * selection flag 8 is set; past 300 the offset is 0.
   */
  public static final void drawRowList() {
    int base = -GameMidlet.companionRow * carouselStep, x = ((getSelectionAge() > 300 ? 0 : (hasScrollDirection(8) ? -1 : 1) * (carouselStep - getSelectionAge() * carouselStep / 300)) +
           base);
    // Row k-4 is shown only if its companionMask bit is set; otherwise drawRow gets -1 and draws
    // the locked placeholder.
    for (int k = 4; k < 4 + GameMidlet.getStateLimit(); k++) {
      int index = isBitSet(activeSide.companionMask, k - 4) ? k - 4 : -1;
      drawRow(index, x);
      x += carouselStep;
    }

    GameMidlet.applyClipRect(LayoutRects.rect33Packed);
    drawButtonFrame(0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, (byte)3);
    GameMidlet.popClip();

    drawTitle(GameMidlet.getString(47), -1);
  }

  /**
   * index -1 marks a locked row: it uses sprite 97 and string 57 and skips drawHeader. An unlocked
   * row uses sprite 82+index and gets a highlighted header when it rests at x 0.
   */
  public static final void drawRow(int index, int x) {
    GameMidlet.applyClipRectOffset(LayoutRects.rect168Packed, x, 0);
    drawPanel((byte)2, true, -1);

    GameMidlet.applyClipRect(LayoutRects.rect96Packed);
    int sprite = 97;
    if (index != -1) {
      sprite = 82 + index;
      drawHeader(false, x == 0, GameMidlet.getFrameTime());
    }
    GameMidlet.drawOutfit(GameMidlet.graphics, sprite, 0, 0);
    GameMidlet.popClip();

    GameMidlet.applyClipRect(LayoutRects.rect190Packed);
    GameMidlet.drawAlignedString(8, index == -1 ? GameMidlet.getString(57) : GameMidlet.getStringAt(index), 3);
    GameMidlet.popClip();
    GameMidlet.popClip();

    // The hint string shows only for a locked row sitting at rest position x 0, so it stays hidden
    // during slides.
    if (index == -1 && x == 0) {
      GameMidlet.applyClipRect(LayoutRects.rect55Packed);
      GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, GameMidlet.getString(58), 8, 8,
                 17);
      GameMidlet.popClip();
    }
  }

  public static final void drawSelectionGrid() {
    // remaining is the slide time left out of 300; once it reaches 0 or below, the cursor has
    // arrived.
    int curX = 0, curY = 0, remaining = 300 - getSelectionAge();

    // scroll moves the grid up by however much offset plus margin plus 2 exceeds the visible
    // height. Example: 100 + 20 + 2 - 110 gives scroll = -12; it is 0 when the grid fits.
    int scroll = 0 - GameMidlet.max(0, LayoutRects.rect94Y + LayoutRects.rect94H + 2 - LayoutRects.rect85Y);
    GameMidlet.applyClipRectOffset(LayoutRects.rect94Packed, 0, scroll);
    int x = 0, y = 0, cellCount = portraitCount();
    // Cells go left to right, overlapping by one pixel, and wrap to a new line once x passes
    // viewWidth - 2; the position of cell portraitRow is kept for the cursor.
    for (byte cell = 0; cell < cellCount; cell++) {
      if (cell == GameMidlet.portraitRow) {
        curX = x;
        curY = y;
      }

      GameMidlet.applyClipRectOffset(LayoutRects.rect63Packed, x, y);
      // Only the current cell gets a highlighted header, and only after the slide has finished.
      drawHeader(true, (cell == GameMidlet.portraitRow) && (remaining <= 0), GameMidlet.getFrameTime());
      drawPanel((byte)2, false, -1);

      GameMidlet.drawOutfit(GameMidlet.graphics, 74 + cell, 3, 2);
      GameMidlet.popClip();

      x += LayoutRects.rect63W - 1;
      if (x > GameMidlet.viewWidth - 2) {
        x = 0;
        y += LayoutRects.rect63H;
      }

    }

    GameMidlet.popClip();

    if (!buttonsFocused) {
      // cursor slides in from the previous cell while the idle timer runs
      if (remaining > 0) {
        // During the slide the cursor is pulled back toward the previous cell by remaining/300 of a
        // cell in currentItemIndex's direction. Example: remaining 150 and cell width 30 give 15
        // px.
        curX -= remaining * LayoutRects.rect63W / 300 * GameMidlet.horizontalDir(currentItemIndex);
        curY -= remaining * LayoutRects.rect63H / 300 * GameMidlet.verticalDir(currentItemIndex);
      }

      // Adding scroll keeps the cursor aligned with the scrolled grid.
      GameMidlet.applyClipRectOffset(LayoutRects.rect165Packed, curX, curY + scroll);
      drawButtonFrame(0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, (byte)3);
      GameMidlet.popClip();
    }

    GameMidlet.applyClipRectOffset(LayoutRects.rect85Packed, 0, 0);
    drawPanel((byte)1, true, -1);

    GameMidlet.applyClipRectOffset(LayoutRects.rect107Packed, 0, 0);

    GameMidlet.drawAlignedString(8, characterName(GameMidlet.portraitRow), 17);
    // portraitRow & 3 picks one of four strings starting at 218.
    GameMidlet.drawAlignedString(8, GameMidlet.getString(218 + (GameMidlet.portraitRow & 3)), 33);
    GameMidlet.popClip();
    GameMenu menu = activeDialog;
    GameMidlet.applyClipRect(menu.rect);
    menu.paint(GameMidlet.graphics, 0, 0);
    GameMidlet.popClip();

    drawPanels();
    // With the focus off the grid, the frame surrounds the info area instead of a grid cell.
    if (buttonsFocused) drawButtonFrame(0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, (byte)3);

    GameMidlet.popClip();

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
    GameMidlet.markDirty(true);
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
    drawHorizontalGradient(5360865, 10347502, 0, LayoutRects.rect30H);
  }

  /**
   * When input is idle, only a flat gradient is drawn. Otherwise far, middle and foreground layers
   * scroll at different rates, then the board is updated and rendered on top.
   */
  public static final void drawMainScreen(boolean enabled) {
    if (isIdleInput()) {
      drawPlainBackground();
    } else {
      GameMidlet.pushClip(clipX, clipY, clipWidth, clipHeight);

      // Without enabled, the camera follows the Backdrop offsets, scaled by 5/8 and 15/8 in swapped
      // layout; for example offsetX 800 gives mapCameraX 500. backdropY then becomes half of
      // -mapCameraY.
      if (!enabled) {
        if (LayoutRects.rotated) {
          mapCameraX = Backdrop.offsetX * 5 >> 3;
          mapCameraY = Backdrop.offsetY * 0xf >> 3;
        } else {
          mapCameraX = Backdrop.offsetX;
          mapCameraY = Backdrop.offsetY;
        }
        backdropY = -mapCameraY >> 1;
      }
      int camX = -GameMidlet.fixedToInt(mapCameraX);
      int camY = -GameMidlet.fixedToInt(mapCameraY);
      int layerX = 0;
      int farShift = GameMidlet.fixedToInt(backdropY) * 3;
      // Far layer x moves by 3/8 of backdropX relative to the camera when enabled, and stays at 0
      // otherwise; its y shift is three times backdropY, and the sparks get half of that.
      if (enabled) layerX = camX + (-GameMidlet.fixedToInt(backdropX) * 3 >> 3);
      Graphics g = GameMidlet.graphics;
      drawHorizontalGradient(5360865, 10347502, 0, GameMidlet.viewHeight - 246);
      drawSparks(enabled, camX, farShift >> 1);

      // far layer, three tiles of 240 pixels
      int x = layerX;
      int layerY = GameMidlet.viewHeight - (enabled ? 150 : 220) - farShift;
      GameMidlet.drawOutfit(g, 44, x, layerY);
      x += 240;
      GameMidlet.drawOutfit(g, 45, x, layerY);
      x += 240;
      GameMidlet.drawOutfit(g, 44, x, layerY);

      // middle layer
      int midShift = GameMidlet.fixedToInt(backdropY) * 15 >> 3;
      if (enabled) layerX = camX + (-GameMidlet.fixedToInt(backdropX) >> 2);
      x = layerX;
      layerY = GameMidlet.viewHeight - (enabled ? 130 : 150) - midShift;
      GameMidlet.drawOutfit(g, 42, x, layerY);
      x += 240;
      GameMidlet.drawOutfit(g, 43, x, layerY);
      x += 240;
      GameMidlet.drawOutfit(g, 42, x, layerY);

      // foreground
      x = camX;
      // The foreground uses the full camera offset camX/camY with no parallax scaling.
      layerY = GameMidlet.viewHeight - camY;
      GameMidlet.drawOutfit(g, 39, x, layerY);
      x += 240;
      GameMidlet.drawOutfit(g, 40, x, layerY);
      GameMidlet.drawOutfit(g, 41, 34 + camX, layerY);
      GameMidlet.drawOutfit(g, 49, 248 + camX, GameMidlet.viewHeight - 219 - camY);
      Effect.update(GameMidlet.getFrameTime());
      Effect.render(0);
      // Pops the clip pushed before the layers.
      GameMidlet.popClip();
    }
    // Runs after either branch, including the idle one. Under a dialog screen (drawingDialog, set
    // by drawDialogScreen) the map is left out.
    if (enabled && !isPlayable && !drawingDialog)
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
   * Sparks move one speed step per 50 time units, only while a page transition runs
   * (isPageTransitionRunning); at other times they are drawn in place. Type picks the height, and
   * type/3 picks the speed and the sprite 46 + group.
   */
  public static final void drawSparks(boolean enabled, int offsetX, int offsetY) {
    Graphics g = GameMidlet.graphics;

    boolean moving = (GameMidlet.getFrameTime() > nextSparkTime && isPageTransitionRunning());
    if (moving) nextSparkTime = GameMidlet.getFrameTime() + 50;
    for (int spark = 0; spark < 6; spark++) {
      int type = sparkStates[spark] & 0xf;
      int frame = (sparkStates[spark] & 0xf0) >> 4;
      int pos = sparkStates[spark] >> 8;
      int height = Backdrop.sparkHeights[type];
      int group = type / 3;
      if (moving) {
        pos += Backdrop.sparkSpeeds[group];
        // Writes back only the new position, keeping the frame and type byte.
        sparkStates[spark] = pos << 8 | 0xff & sparkStates[spark];
      }
      int sprite = 46 + group;
      // A spark past 480 px (compared in fixed point) respawns left of the view, up to half
      // clipWidth off.
      if (pos > GameMidlet.intToFixed(480)) {
        resetSpark(spark, -GameMidlet.randomInt(clipWidth >> 1));
      } else {
        GameMidlet.drawOutfitAt(g, sprite, GameMidlet.fixedToInt(pos) + offsetX, GameMidlet.viewHeight - height - offsetY, frame);
      }
    }
  }

  /**
   * group picks group 0 to 2 and type is a type inside that group, so type/3 equals group. Group 0
   * always uses frame 0; the others pick frame 0 or 1. Types 0 to 2 also start 96, 114 or 106 px
   * further left.
   */
  public static final void resetSpark(int row, int x) {
    int group = GameMidlet.randomInt(3);
    int type = group * 3 + GameMidlet.randomInt(3);
    int frame = type / 3 == 0 ? 0 : GameMidlet.randomInt(2);
    switch (type) {
      case 0: x -= 96; break;
      case 1: x -= 114; break;
      case 2: x -= 106; break;
    }
    // packed spark state: position << 8 | frame << 4 | type
    sparkStates[row] = GameMidlet.intToFixed(x) << 8 | (frame << 4 | type);
  }

  /**
   * The icon chosen depends on whether the unit is a caster, a force or neither. With
   * detailsIconSize 0 no icon is drawn, and all text shifts right by the gap between detailsWidth
   * and detailsTextWidth.
   */
  public static final void drawItemDetails(SongData unit) {
    Graphics g = GameMidlet.graphics;
    GameMidlet.applyClipRect(LayoutRects.rect108Packed);
    drawPanel((byte)1, true, -1);

    int textShift = 0;
    if (LayoutRects.rect166W > 0) {
      GameMidlet.applyClipRect(LayoutRects.rect166Packed);
      drawHeader(unit.isPlayer() || unit.kind == 17, true, GameMidlet.getFrameTime());

      if (unit.isPlayer())
        GameMidlet.drawOutfit(g, 74 + getCasterRowOffset(), 0, 0);
      else if (unit.isCreature())
        GameMidlet.drawOutfit(g, 82 + (tierIndex(unit.kind) - 4), 0, 0);
      else GameMidlet.drawOutfit(g, 95, 0, 0);

      GameMidlet.popClip();
    } else {
      textShift = LayoutRects.rect108W - LayoutRects.rect141W;
    }
    GameMidlet.applyClipRectOffset(LayoutRects.rect141Packed, textShift, 0);

    String str = unit.name;
    // Types 18 and 19 show fixed strings in place of unit.name.
    if (unit.kind == 18) str = GameMidlet.getString(236);
    else if (unit.kind == 19) str = GameMidlet.getString(245);

    GameMidlet.drawAlignedString(8, str, 20);

    formatString(null);
    // Casters get string 218+type before the level label.
    if (unit.isPlayer()) {
      loadText(218 + unit.kind);
      textBuffer.append(' ');
    }
    textBuffer.append(GameMidlet.getString(11)).append(' ').append(unit.level);
    GameMidlet.getStringWidthAt(10, textBuffer.toString(), 0, GameMidlet.getFontHeight(8), 20);
    GameMidlet.popClip();

    if (unit.isPlayer()) {
      GameMidlet.applyClipRectOffset(LayoutRects.rect143Packed, textShift, 0);

      int nextLevelExp = 0;
      String nextLevelText = null;
      // Only units below level 20 look up a pile limit; a nonzero result is formatted and placed
      // into template string 12 through replaceMarkers.
      if (unit.level < 20) {
        nextLevelExp = experienceForLevel(unit.level);
        if (nextLevelExp != 0)
          nextLevelText = numberText(nextLevelExp).toString();
      }

      GameMidlet.drawOutfit(g, 34, 0, 0);
      formatString(" ").append(unit.mp).append(' ');
      GameMidlet.getStringWidthAt(10, textBuffer.toString(), 10, 10, 36);
      // The defense icon sits after the attack text: 10 px for the attack icon, plus the text
      // width, plus 1 px.
      int x = 10 + (GameMidlet.getTextWidth(10, textBuffer.toString()) + 1);
      GameMidlet.drawOutfit(g, 35, x, 0);
      x += 11;
      formatString(" ").append(unit.hp);
      GameMidlet.getStringWidthAt(10, textBuffer.toString(), x, 10, 36);
      if (nextLevelExp != 0) {
        loadText(12);
        GameMidlet.replaceMarkers(textBuffer, 0, nextLevelText);
        GameMidlet.getStringWidthAt(10, textBuffer.toString(), 0, 10, 20);
      }

      GameMidlet.popClip();
    }

    GameMidlet.applyClipRect(LayoutRects.rect123Packed);
    // Seven stat rows use labels 267 through 273; only rows 0 to 3 get an icon, using frame k of
    // sprite 26.
    for (int k = 0; k < 7; k++) {
      GameMidlet.applyClipRectOffset(LayoutRects.rect172Packed, 0, k * LayoutRects.rect172H);
      if (0 <= k && k <= 3) {
        GameMidlet.applyClipRectOffset(LayoutRects.rect149Packed, 0, 0);
        GameMidlet.drawOutfitAt(g, 26, GameMidlet.viewWidth >> 1, 0, k);
        GameMidlet.popClip();
      }
      GameMidlet.applyClipRect(LayoutRects.rect19Packed);
      GameMidlet.drawAlignedString(10, GameMidlet.getString(267 + k), 20);
      GameMidlet.popClip();

      GameMidlet.applyClipRect(LayoutRects.rect179Packed);
      formatString(null).append(unit.stats[k]);
      GameMidlet.drawAlignedString(10, textBuffer.toString(), 20);
      GameMidlet.popClip();
      GameMidlet.popClip();
    }
    GameMidlet.popClip();

    GameMidlet.popClip();
  }

  /**
   * With a null string, a centered sprite is drawn only in state 38 while no item is active, or in
   * state 77 after elapsed 1000; in any other case it returns before pushing, so no pop is owed.
   */
  public static final void drawMessage(String str) {
    messageShown = false;
    Graphics g = GameMidlet.graphics;
    if (str == null) {
      if (!(GameMidlet.getCurrentState() == 38 && !isPageTransitionRunning() || GameMidlet.getCurrentState() == 77 && GameMidlet.getStateElapsed() > 1000)) {
        return;
      }
      GameMidlet.applyClipRectOffset(LayoutRects.rect174Packed, 0, LayoutRects.rotated ? -0xf : 0);
      GameMidlet.drawOutfit(g, 17, GameMidlet.viewWidth >> 1, GameMidlet.viewHeight >> 1);
    } else {
      GameMidlet.applyClipRect(messageTime);

      int font = fontSize();
      int font1 = fontSize();
      int lineY = screenHeight / 3;
      if (infoShown && !isPageTransitionRunning()) {
        // The message stays visible until elapsed 1550, or 2550 when forceMessage is set; hideInfo
        // closes it once that window ends.
        if (GameMidlet.getStateElapsed() <= (forceMessage ? 2550 : 1550)) {
          messageShown = true;
          // message rises while the timer runs
          lineY += (1550 - GameMidlet.getStateElapsed()) * (LayoutRects.rect30H / 3) / 1550;
          GameMidlet.drawText(g, 0, lineY, GameMidlet.viewWidth, GameMidlet.viewHeight, str, font, font1,
                     17);
          // Adds level lines: string 49 with the gain when more than one level was gained, else
          // string 48, then string 50 with the current level.
          if (forceMessage) {
            lineY += GameMidlet.getFontHeight(font);
            boolean severalLevels = activeSide.level - activeSide.rank > 1;
            loadText(severalLevels ? 49 : 48);
            if (severalLevels)
              insertNumber(textBuffer, 0, activeSide.level - activeSide.rank);
            GameMidlet.drawText(g, 0, lineY, GameMidlet.viewWidth, GameMidlet.viewHeight, textBuffer.toString(), 8, 8,
                       17);
            lineY += GameMidlet.getFontHeight(8);
            loadText(50);
            insertNumber(textBuffer, 0, activeSide.level);
            GameMidlet.drawText(g, 0, lineY, GameMidlet.viewWidth, GameMidlet.viewHeight, textBuffer.toString(), 8, 8,
                       17);

          }
        } else {
          hideInfo();
        }
      } else {
        hideInfo();
      }
    }
    GameMidlet.popClip();
  }

  /**
   * Nothing is drawn while a slow or active item runs; font -1 selects fontSize().
   */
  public static final void drawTitle(String str, int font) {
    if (isPageIncoming() || isPageTransitionRunning()) {
      return;
    }

    if (str != null) {
      GameMidlet.applyClipRect(LayoutRects.rect174Packed);
      GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, str,
                 font == -1 ? fontSize() : font, font == -1 ? fontSize() : font, 3);
      GameMidlet.popClip();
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
    textBlockHeight = GameMidlet.wrapLine(w, h, str, font, height) + GameMidlet.getFontHeight(height);

    int th = GameMidlet.max(GameMidlet.getFontHeight(font) << 1, textBlockHeight);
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
   * Lays out str in rect87 and draws the panel. If the box was not shrunk and a current menu
   * exists, the menu and its decorations are drawn instead of the text.
   */
  public static final void drawLabel(String str, byte id, boolean vhCenter, int adjustment) {
    AppTHQpuqu.layoutText(LayoutRects.rect87Packed, 8, 10, str, vhCenter, vhCenter);
    drawLabelAt(id, adjustment);

    GameMenu menu = GameMidlet.getCurrentEntry();
    if (!AppTHQpuqu.isLayoutClipped() && menu != null) {
      if (GameMenu.hasPrevious())
        AppTHQpuqu.drawTransitionIcon(1, LayoutRects.rect163Packed, menu);
      menu.paint(GameMidlet.graphics, 0, 0);
      if (GameMenu.canScroll)
        AppTHQpuqu.drawTransitionIcon(4, LayoutRects.rect26Packed, menu);
      return;
    }
    // This clip is popped at the end of the method.
    AppTHQpuqu.applyClip(0, adjustment, 0, 0);
    GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, str, 8, 10, pendingIcon != -1 ? pendingIcon : 3);
    pendingIcon = -1;
    GameMidlet.popClip();
  }

  public static final void drawLabelAt(byte id, int adjustment) {
    // Grows the laid-out box by boxPadX, boxPadY plus adjustment, boxPadWidth and boxPadHeight
    // before drawing the panel.
    AppTHQpuqu.applyClip(-boxPadX, -boxPadY + adjustment, boxPadWidth, boxPadHeight);
    drawPanel(id, true, -1);
    GameMidlet.popClip();
  }

  /**
   * Pushes a clip relative to the last layoutText box; the caller owns the matching popClip.
   */
  public static final void applyClip(int x, int y, int w, int h) {
    GameMidlet.pushClip(AppTHQpuqu.textX + x, AppTHQpuqu.textY + y, AppTHQpuqu.textW + w, AppTHQpuqu.textH + h);
  }

  public static final void drawPlayerInfo() {
    Graphics g = GameMidlet.graphics;
    GameMidlet.applyClipRect(LayoutRects.rect138Packed);
    // Swapped layout draws the bar's edge strips as vertical lines; otherwise the same pattern is
    // drawn as horizontal lines.
    if (LayoutRects.rotated) {
      drawVerticalGradient(10557207, 12524572, 2, GameMidlet.viewWidth - 2);
      drawVLineColor(g, 3, 0, GameMidlet.viewHeight, 14688545);
      drawVLineColor(g, 3, 2, 4, 14959170);
      drawVLineColor(g, 3, GameMidlet.viewHeight - 5, GameMidlet.viewHeight - 3, 14959170);
      drawVLineColor(g, 0, 0, GameMidlet.viewHeight, 9875634);
      drawVLineColor(g, 1, 0, GameMidlet.viewHeight, 4608080);
      drawVLineColor(g, 0, 1, 3, 16777215);
      drawVLineColor(g, 0, GameMidlet.viewHeight - 4, GameMidlet.viewHeight - 2, 16777215);
    } else {
      drawHorizontalGradient(10557207, 12524572, 2, GameMidlet.viewHeight - 2);
      drawHLineColor(g, 0, 3, GameMidlet.viewWidth, 14688545);
      drawHLineColor(g, 2, 3, 4, 14959170);
      drawHLineColor(g, GameMidlet.viewWidth - 5, 3, GameMidlet.viewWidth - 3, 14959170);
      drawHLineColor(g, 0, 0, GameMidlet.viewWidth, 9875634);
      drawHLineColor(g, 0, 1, GameMidlet.viewWidth, 4608080);
      drawHLineColor(g, 1, 0, 3, 16777215);
      drawHLineColor(g, GameMidlet.viewWidth - 4, 0, GameMidlet.viewWidth - 2, 16777215);
    }
    GameMidlet.popClip();

  }

  public static final void drawSoftKeys() {
    if (!skipBackground) {
      drawPlayerInfo();
    }
    if (!GameMidlet.isPaused()) {
      String left = GameMidlet.getLeftLabel();
      String right = GameMidlet.getRightLabel();
      GameMidlet.applyClipRect(LayoutRects.rect2Packed);
      // In swapped layout both labels use anchor 10; otherwise the left label uses 6 and the right
      // label uses 10.
      int anchor = 10;
      GameMidlet.applyClipRect(LayoutRects.rect132Packed);
      if (!LayoutRects.rotated) {
        anchor = 6;
      }
      GameMidlet.drawAlignedString(8, left, anchor);
      GameMidlet.popClip();
      GameMidlet.applyClipRect(LayoutRects.rect24Packed);
      if (!LayoutRects.rotated) {
        anchor = 10;
      }
      GameMidlet.drawAlignedString(8, right, anchor);
      GameMidlet.popClip();
      GameMidlet.popClip();
    }
  }

  public static final void drawBox(String str) {
    GameMidlet.applyClipRect(LayoutRects.rect42Packed);
    GameMidlet.drawAlignedString(8, str, 3);
    GameMidlet.popClip();

    GameMidlet.applyClipRect(LayoutRects.rect182Packed);
    // Progress is loadProgress[1] out of loadProgress[0]; a total of 0 is drawn as full (1 of 1),
    // which also avoids dividing by zero.
    int done = GameMidlet.loadProgress[1], total = GameMidlet.loadProgress[0];
    if (total == 0) {
      done = 1;
      total = 1;

    }

    Graphics g = GameMidlet.graphics;
    // The fill starts at 1/8 of the width and takes the other 7/8 in proportion. Example: viewWidth
    // 160 with 3 of 6 gives 20 + 420/6 = 90 px.
    int fillWidth = (GameMidlet.viewWidth >> 3) + (GameMidlet.viewWidth * done * 7 >> 3) / total;
    drawFrame(0, false);

    fillRectColor(g, 1, 1, GameMidlet.viewWidth - 3, GameMidlet.viewHeight - 3, 3355443);
    drawVLineColor(g, 1, 1, GameMidlet.viewHeight - 2, 4473924);
    drawVLineColor(g, GameMidlet.viewWidth - 2, 1, GameMidlet.viewHeight - 2, 4473924);

    drawHLineColor(g, 2, GameMidlet.viewHeight - 2, GameMidlet.viewWidth - 3, 4473924);

    drawVLineColor(g, 1, 2, 3, 3355443);
    drawVLineColor(g, GameMidlet.viewWidth - 2, 2, 3, 3355443);
    fillRectColor(g, 2, 2, GameMidlet.viewWidth - 4, 2, 2236962);

    drawVLineColor(g, 1, 1, GameMidlet.viewHeight - 3, 1162222);
    drawVLineColor(g, fillWidth - 1, 1, GameMidlet.viewHeight - 3, 1162222);
    drawHLineColor(g, 1, GameMidlet.viewHeight - 2, fillWidth - 1, 1162222);
    drawHLineColor(g, 2, 1, fillWidth - 2, 1136025);
    drawHLineColor(g, 2, 4, fillWidth - 2, 21896);
    drawHLineColor(g, 2, 5, fillWidth - 2, 1149115);
    fillRectColor(g, 2, 2, fillWidth - 3, 2, 2241382);
    drawVLineColor(g, 1, 2, 3, 1136025);
    drawVLineColor(g, fillWidth - 1, 2, 3, 1136025);

    GameMidlet.popClip();
  }

  /**
   * speakerOnRight holds when column 2 of the current dialogue line (table getMaxSize(cursorSlot),
   * row currentValue()) is nonzero. The message panel appears after elapsed 400. The speaker panels
   * and names appear once elapsed reaches 150 or nothing blocks; when column 3 (the second speaker)
   * is non-negative, the opposite side is drawn as well.
   */
  public static final void drawDialogue(boolean hideText) {
    boolean speakerOnRight = (GameMidlet.getDbValue(getMaxSize(cursorSlot), currentValue(), 2) != 0);
    if (GameMidlet.getStateElapsed() > 400) {
      drawPanel(hideText, true, speakerOnRight, false);
    }
    if (GameMidlet.getStateElapsed() >= 150 || !isBlocked()) {
      drawSpeaker(speakerOnRight, true);
      if (GameMidlet.getDbValue(getMaxSize(cursorSlot), currentValue(), 3) >= 0)
        drawSpeaker(!speakerOnRight, false);

      drawSpeakerName(speakerOnRight, true);
      if (GameMidlet.getDbValue(getMaxSize(cursorSlot), currentValue(), 3) >= 0)
        drawSpeakerName(!speakerOnRight, false);
    }
  }
    public static int frameHeight;
    public static long headerRect;
    public static int headerRowOffset;
    public static String[] floatingTexts;
    public static boolean cursorLocked;
    public static int cursorFrame;
    public static byte[] moveBuffer;
    public static int[] stepOffsets;
    public static long pauseDuration;
    /**
     * The on/off setting stored after the three sound levels in record "puqugd"; settingsDirty
     * is set while the settings differ from that record, and loading or saving it clears it.
     */
    public static boolean soundOn;
    public static boolean settingsDirty;
    public static int firstVisibleItem;
    public static boolean contentHidden;
    public static boolean listLocked;
    public static boolean listDirty;
    public static int lastSelection;
    /**
     * Time of the last selection change, used by getSelectionAge; markSelectionChange leaves it
     * unchanged when asked to keep the time.
     */
    public static int selectionTime;
    /**
     * Bitmask of the last move direction: 1 and 4 for vertical moves, 8 and 2 for horizontal ones,
     * tested with hasScrollDirection.
     */
    public static int scrollDirection;
    /**
     * One-shot flag consumed by checkSelectionChanged so the next detected change keeps the
     * previous selectionTime.
     */
    public static boolean keepSelectionTime;
    public static boolean menuDetailed;
    public static boolean menuFlat;
    public static boolean gameLinkEnabled;
    /**
     * Result of the last platformRequest; stays at its previous value if the request throws.
     */
    private static boolean gameLinkOpened;
    public static boolean pageTransition;
    public static boolean pageSliding;
    public static boolean pageIncoming;
    /**
     * Snapshot of the visible list taken by capturePage; these arrays are sized by visibleRows in
     * allocatePageCache, which must run first.
     */
    public static String[] pageLabels;
    public static int[] pageValues;
    public static int pageItemCount;
    public static int pageSelection;

    /**
     * Draws the message panel. The text box is drawn first, then the panel background is built
     * from two overlapping fills that leave 7-pixel squares at the corners. Those squares are then
     * filled by four frames of the same image. Text or menu content appears only once the elapsed
     * percentage passes 500, and the scroll arrows appear when the menu can page or is blinking.
     * With hideText and fullScreen both set, nothing is drawn.
     */
    public static final void drawPanel(boolean hideText, boolean showIcon, boolean iconAccept, boolean fullScreen) {
        if (hideText && fullScreen) {
            return;
        }
        String text = null;
        if (!hideText) {
            // The text is fetched again in the full-screen branch below, because the zoomed text
            // path needs it even when hideText skipped this block.
            text = getLabelText();
            layoutText(fullScreen ? LayoutRects.rect162Packed : LayoutRects.rect87Packed, 0, 0, text, true, true);
        }
        Graphics graphics = GameMidlet.graphics;
        if (fullScreen) {
            text = getLabelText();
            if (isLayoutClipped()) {
                applyClip(-boxPadX, -boxPadY, boxPadWidth, boxPadHeight);
            } else {
                GameMidlet.applyClipRect(LayoutRects.rect115Packed);
            }
        } else {
            GameMidlet.applyClipRect(LayoutRects.rect178Packed);
        }
        // One fill is inset 7 pixels horizontally and another 7 pixels vertically, so together
        // they cover everything except the four 7x7 corners drawn next.
        drawBorderedRect(7, 0, GameMidlet.viewWidth - 14, GameMidlet.viewHeight, 0xFFFFFF, 2234151, (byte) 3);
        drawBorderedRect(0, 7, GameMidlet.viewWidth, GameMidlet.viewHeight - 14, 0xFFFFFF, 2234151, (byte) 12);
        // panel corners
        GameMidlet.drawOutfitAt(graphics, 61, 0, 0, 0);
        GameMidlet.drawOutfitAt(graphics, 61, 0, GameMidlet.viewHeight - 7, 1);
        GameMidlet.drawOutfitAt(graphics, 61, GameMidlet.viewWidth - 7, GameMidlet.viewHeight - 7, 2);
        GameMidlet.drawOutfitAt(graphics, 61, GameMidlet.viewWidth - 7, 0, 3);
        GameMidlet.popClip();
        GameMenu menu = GameMidlet.getCurrentEntry();
        // The timer is updated before the elapsed checks below, so they see the current frame.
        updateTimer();
        if (!hideText) {
            // Content is held back until the opening animation is more than half done (500 on the
            // elapsed scale), so text does not appear on a panel that is still growing.
            if (GameMidlet.getStateElapsed() > 500) {
                if (!isLayoutClipped() && menu != null) {
                    GameMidlet.applyClipRect(fullScreen ? LayoutRects.rect162Packed : LayoutRects.rect87Packed);
                    menu.paint(GameMidlet.graphics, 0, 0);
                    GameMidlet.popClip();
                } else {
                    // The zoomed or menu-less path clears the viewport before drawing the plain
                    // text, and the popClip after it balances the clip pushed above.
                    applyClip(0, 0, 0, 0);
                    GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, text, 0, 0, 3);
                    GameMidlet.popClip();
                }
            }
            if (showIcon) {
                GameMidlet.applyClipRectOffset(iconAccept ? LayoutRects.rect83Packed : LayoutRects.rect14Packed, 0, 0);
                GameMidlet.drawOutfitAt(graphics, 60, 0, 0, iconAccept ? 0 : 1);
                GameMidlet.popClip();
            }
        } else {
            // With no text shown, the second timer is restarted so it starts from zero when text
            // next appears.
            resetOffsetWatch();
        }
        if (!isLayoutClipped() && menu != null) {
            int offsetX = 0;
            int offsetY = 0;
            int frame = 0;
            // The up arrow blinks only after the elapsed value reaches 800, so it stays steady
            // during the panel's opening.
            int upperBlink = isTimedOut(true, 200) && GameMidlet.getStateElapsed() >= 800 ? 1 : 0;
            boolean lowerBlink = isTimedOut(false, 200);
            int upperFrame = upperBlink != 0 ? 1 : 0;
            // Frame 1 of image 65 is the highlighted up arrow and frame 0 the plain one; the down
            // arrow uses frames 2 and 3 the same way.
            if (GameMenu.hasPrevious() || upperFrame != 0) {
                GameMidlet.applyClipRect(fullScreen ? LayoutRects.rect57Packed : LayoutRects.rect163Packed);
                GameMidlet.drawOutfitAt(graphics, 65, 0, 0, upperFrame);
                GameMidlet.popClip();
            }
            int lowerFrame = lowerBlink ? 1 : 0;
            if (GameMenu.canScroll || lowerFrame != 0) {
                GameMidlet.applyClipRect(fullScreen ? LayoutRects.rect9Packed : LayoutRects.rect26Packed);
                GameMidlet.drawOutfitAt(graphics, 65, 0, 0, 2 + lowerFrame);
                GameMidlet.popClip();
            }
        }
    }

    /**
     * Draws the status bar inside the full-screen or normal status rectangle; the push and pop
     * keep the clip stack balanced.
     */
    private static final void drawSpeaker(boolean onRight, boolean ofSpeaker) {
        GameMidlet.applyClipRect(onRight ? LayoutRects.rect84Packed : LayoutRects.rect44Packed);
        drawSpeakerPanel(ofSpeaker);
        GameMidlet.popClip();
    }

    private static final void drawSpeakerName(boolean onRight, boolean ofSpeaker) {
        // The caption is skipped entirely on screens 116 pixels tall or less.
        if (ScreenSize.height > 116) {
            GameMidlet.applyClipRect(onRight ? LayoutRects.rect10Packed : LayoutRects.rect37Packed);
            String name = getStatus(ofSpeaker);
            GameMidlet.drawText(GameMidlet.graphics, 0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, name, 8, 8, 17);
            GameMidlet.popClip();
        }
    }

    /**
     * Returns a quarter of screenHeight, negated when the active unit's column limit falls in the
     * left half. For example, with screenHeight 200 the offset is 50, and it becomes -50 when
     * computeLimit returns less than 100.
     */
    public static final int getSideOffset() {
        int offset = AppTHQpuqu.screenHeight >> 2;
        offset *= computeLimit(AppTHQpuqu.activeSide.location, false) < (AppTHQpuqu.screenHeight >> 1) ? -1 : 1;

        return offset;
    }

    /**
     * Moves the selection one step, horizontally on screen 73 and vertically elsewhere, and
     * records which way it went. A wrap from the last item to the first counts as forward and a
     * wrap from the first to the last counts as back. With two items, landing on item 0 counts as
     * back. Feedback plays whenever the selection lands on either end.
     */
    public static void cycleSelection() {
        int pending = 0;
        boolean horizontal = GameMidlet.getCurrentState() == 73;
        int itemCount = GameMidlet.getStateLimit();

        int current = GameMidlet.getStateValue();
        int next = horizontal ? GameMidlet.moveCursorPrev(current, itemCount, false) : GameMidlet.moveCursorNext(current, itemCount, false);
        // An empty list has no row to move to (a step down would give -1).
        if (current != next && itemCount > 0) {
            int wrapped = 0;
            int movedBack;
            if (itemCount == 2) {
                movedBack = next == 0 ? 1 : 0;
            } else {
                // Example with 5 items: 0 to 4 counts as back (1), even though 4 is greater; 4 to
                // 0 counts as forward (0), because the wrap clause matches; 2 to 1 counts as back.
                movedBack = current <= next && (current != 0 || next != itemCount - 1) || next == 0 && current == itemCount - 1 ? 0 : 1;
            }

            if (next == 0 || next == itemCount - 1) {
                GameMidlet.markDirty(true);
            }

            // In vertical lists the selection time is kept when the current index equals the item
            // limit, so that timing is not restarted there.
            boolean keepTime = !horizontal && GameMidlet.getStateValue() == visibleRows;
            if (horizontal) {
                markSelectionChange(movedBack != 0 ? 8 : 2, keepTime);
            } else {
                markSelectionChange(movedBack != 0 ? 1 : 4, keepTime);
            }

            // In selection mode 0 the item is selected outright; other modes only move the focus.
            if (GameMidlet.getSelectionMode() == 0) {
                GameMidlet.setStateValue(next);
                return;
            }
            GameMidlet.setCurrentValue(next);
        }
    }

    /**
     * Detects a selection change made elsewhere by comparing with lastSelection, and records it
     * with the same wrap rules as cycleSelection. It returns true only when a change was found, so
     * callers may run it every frame.
     */
    public static final boolean checkSelectionChanged() {
        int selection;
        if ((selection = GameMidlet.getStateValue()) != lastSelection) {
            int pending = 0;
            int itemCount;
            int movedUp;
            if ((itemCount = GameMidlet.getStateLimit()) == 2) {
                movedUp = selection == 0 ? 1 : 0;
            } else {
                movedUp = lastSelection <= selection && (lastSelection != 0 || selection != itemCount - 1) || selection == 0 && lastSelection == itemCount - 1 ? 0 : 1;
            }

            // The time is kept if a caller set keepSelectionTime or the selection is within one of
            // the item limit. The flag is then cleared, so it affects only this one change.
            markSelectionChange(movedUp != 0 ? 1 : 4, keepSelectionTime || GameMidlet.getStateValue() >= visibleRows - 1);
            keepSelectionTime = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the direction bits and the current index; passing keepTime leaves selectionTime
     * alone.
     */
    public static final void markSelectionChange(int direction, boolean keepTime) {
        AppTHQpuqu.scrollDirection = direction;
        lastSelection = GameMidlet.getStateValue();
        if (!keepTime) {
            selectionTime = GameMidlet.getFrameTime();
        }
    }

    /**
     * True when any bit of direction is set in the last recorded scrollDirection, so 5 matches any
     * vertical move.
     */
    public static final boolean hasScrollDirection(int direction) {
        if ((scrollDirection & direction) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The background, title and soft keys are drawn in this order, so later layers cover earlier
     * ones.
     */
    public static final void drawScreen(String title, boolean dimmed) {
        updateFromFlags(dimmed);
        drawTitle(title, -1);
        drawSoftKeys();
    }

    /**
     * checkPageTransition runs first, so a running transition replays the menu even when content
     * is hidden.
     */
    public static boolean canDrawContent() {
        return checkPageTransition() && !contentHidden;
    }

    /**
     * Returns Integer.MAX_VALUE until the elapsed value passes 600. Before then every selection
     * looks arbitrarily old.
     */
    public static final int getSelectionAge() {
        if (GameMidlet.getStateElapsed() <= 600) {
            return Integer.MAX_VALUE;
        } else {
            return GameMidlet.getFrameTime() - selectionTime;
        }
    }

    public static final void drawTitledScreen() {
        checkSelectionChanged();
        drawScreen(GameMidlet.getString(13), false);
        if (canDrawContent()) {
            drawSelectionGrid();
        }

    }

    public static final void drawPlainScreen() {
        drawScreen(null, false);
        if (canDrawContent()) {
            drawRowList();
        }

    }

    /**
     * Stores flat and detailed so checkPageTransition can redraw the same menu layout during a
     * transition. The menu is drawn when content is shown and nothing is animating, or when bit 4
     * of the active mask forces it.
     */
    public static final void drawMenuScreen(String title, boolean overBoard, boolean detailed, boolean flat, boolean dimmed) {
        checkSelectionChanged();
        menuFlat = flat;
        menuDetailed = detailed;
        if (overBoard) {
            drawBoard(true);
        } else {
            drawScreen(title, dimmed);
        }

        if (!contentHidden && !isPageTransitionRunning() || (GameMidlet.getActiveMask() & 4) != 0) {
            drawItemPanel(flat, detailed);
        }

    }

    public static final void drawMessageScreen(String title, String message, boolean headerOnly, boolean dimmed) {
        checkSelectionChanged();
        if (headerOnly) {
            drawHeader(true);
            drawTitle(title, -1);
        } else {
            drawScreen(title, dimmed);
        }

        if (canDrawContent()) {
            drawResultPanel(message, true);
            drawHeaderPanel(true);
        }

        drawSoftKeys();
    }

    public static final void drawSimpleScreen(String title, boolean overBoard, boolean dimmed) {
        if (overBoard) {
            drawBoard(true);
        } else {
            drawScreen(title, dimmed);
        }

        // Only the transition check runs here; when it is not running, it also clears the
        // transition flag.
        checkPageTransition();
    }

    public static final void drawPromptScreen(String title, boolean overBoard, byte promptType, boolean promptFlag, int promptValue, boolean dimmed) {
        // The background is redrawn only when a full redraw is needed, so prompts layered on an
        // existing frame are not wiped.
        if (GameMidlet.shouldDraw()) {
            if (overBoard) {
                drawBoard(true);
            } else {
                drawScreen(title, dimmed);
            }
        }

        if (canDrawContent()) {
            drawLabel(getLabelText(), promptType, promptFlag, promptValue);
        }

    }

    public static final void drawTextPromptScreen(String title, String prompt, boolean overBoard, boolean promptFlag, byte promptType, boolean dimmed) {
        if (GameMidlet.shouldDraw()) {
            if (overBoard) {
                drawBoard(true);
            } else {
                drawScreen(title, dimmed);
            }
        }

        checkPageTransition();
        // When prompt is null, the current message text is shown instead.
        if (!isPageTransitionRunning()) {
            if (prompt != null) {
                drawLabel(prompt, promptType, promptFlag, 0);
            } else {
                drawLabel(getLabelText(), promptType, promptFlag, 0);
            }
        }

    }

    /**
     * drawingDialog stays true only while this call draws, so code reached from here can tell it
     * is drawing inside a dialog.
     */
    public static final void drawDialogScreen(String text, boolean redraw, boolean overBoard, boolean dimmed) {
        drawingDialog = true;
        if (redraw) {
            if (GameMidlet.shouldDraw()) {
                if (overBoard) {
                    drawBoard(true);
                } else {
                    drawScreen((String) null, dimmed);
                }

                // Soft keys switch to state 1 once the elapsed value passes 150.
                setSoftKeyState(GameMidlet.getStateElapsed() > 150 ? 1 : 0);
            }
        } else {
            // Without redraw, the screen is cleared to black before the text and progress bar are
            // drawn.
            GameMidlet.fillWithColor(0);
        }

        drawBox(text);
        drawingDialog = false;
    }

    /**
     * A full redraw is requested only on the change from 0 to 1; the strip frame given by state is
     * drawn every call.
     */
    public static final void setSoftKeyState(int state) {
        if (AppTHQpuqu.softKeyState == 0 && state == 1) {
            GameMidlet.markDirty(true);
        }

        AppTHQpuqu.softKeyState = state;
        drawTiledRow(62, state, 0);
    }

    public static final void drawBoardScreen(boolean overlay, boolean dimmed) {
        drawScreen((String) null, dimmed);
        // Soft keys are shown either after 150 on the elapsed scale or at once when no intro is
        // running.
        setSoftKeyState(GameMidlet.getStateElapsed() > 150 || !isBlocked() ? 1 : 0);
        drawDialogue(overlay);
        drawSoftKeys();
    }

    /**
     * Draws the board screen. It draws the header and board layers, then the floating texts in
     * draw pass 0, then ends in pass 1 with the transition check, the closing panel and the soft
     * keys. Expired floating texts are removed during the same loop that draws them.
     */
    public static final void drawBoard(boolean overlay) {
        drawHeader(true);
        drawBoardLayers(overlay);
        Effect.render(0);
        floatingTextLayer = 0;
        Graphics graphics = GameMidlet.graphics;
        GameMidlet.applyClipRectOffset(boardRect, 0, 0);
        // Read once, so every text in this pass uses the same tick for both rising and expiry.
        int now = player.elapsed;
        floatingTextBottom = 0;
        for (int index = 0; index < floatingTextCount; index++) {
            int[] data = floatingTextData[index];
            // texts off the cells rise once per new frame
            if (now != floatingTextTick && data[5] == 0) {
                // Moves the text up by 8192 fixed-point units; fixedToInt below turns the result
                // into pixels.
                data[4] -= 8192;
            }
            int textY = GameMidlet.fixedToInt(data[4]);
            if (data[5] == 0) {
                // floatingTextBottom ends as the lowest bottom edge of the texts whose flag [5] is
                // zero.
                floatingTextBottom = GameMidlet.max(floatingTextBottom, textY + GameMidlet.getFontHeight(data[2]));
            }
            // A text is drawn while its age is within its lifetime and its top is still on the
            // board; otherwise it is dropped.
            if (now - data[0] <= data[1] && textY >= 0) {
                int font;
                int width = GameMidlet.getTextWidth(font = data[2], floatingTexts[index]);
                // Texts are centred on data[3]. Texts nearly as wide as the clip use anchor bit 1
                // in place of 4.
                GameMidlet.drawText(graphics, data[3] - (width >> 1), textY, GameMidlet.viewWidth, GameMidlet.viewHeight, floatingTexts[index], font, font, 0x10 | (width >= GameMidlet.viewWidth - 2 ? 1 : 4));
            } else {
                // expired: move the last text into this slot
                int slot = index;
                floatingTextCount--;
                int moved;
                // When a text remains after this slot, the last record is copied into this slot
                // and the old tail's timing fields are cleared. The index then steps back, so the
                // moved text is drawn in this same pass.
                if (slot < floatingTextCount) {
                    floatingTexts[slot] = floatingTexts[floatingTextCount];
                    for (int field = 0; field < 6; field++) {
                        floatingTextData[slot][field] = floatingTextData[floatingTextCount][field];
                    }
                    floatingTextData[floatingTextCount][1] = 0;
                    floatingTextData[floatingTextCount][0] = 0;
                    moved = 1;
                } else {
                    moved = 0;
                }
                if (moved != 0) {
                    index--;
                }
            }
        }

        floatingTextTick = now;
        GameMidlet.popClip();
        Effect.render(1);
        checkPageTransition();
        // The closing panel is drawn without text only when a page transition is running and its
        // slide phase is done.
        if (isPageTransitionRunning() && !isPageSliding()) {
            setSoftKeyState(1);
            drawPanel(true, false, false, true);
        }

        drawSoftKeys();
    }

    /**
     * Draws the scrolling header strip, once over the clip area when withBackground is set and once
     * in the header rectangle. Frame 1 shows for 300 ticks after turnStartTime on player 0's turn,
     * frame 0 after that, and frame 2 on the other player's turn. Screens 26 and 27 always use
     * frame 0.
     */
    public static final void drawHeader(boolean withBackground) {
        int frame = activePlayer == 0 ? (player.elapsed - turnStartTime <= 300 ? 1 : 0) : 2;
        if (GameMidlet.getCurrentState() == 26 || GameMidlet.getCurrentState() == 27) {
            frame = 0;
        }

        int pending = 0;
        // The scroll value cycles from 0 down to -23 as frames advance, then jumps back to 0, so a
        // pattern 24 pixels wide appears to move seamlessly.
        int scroll = -(GameMidlet.stepCount % 24);
        if (withBackground) {
            GameMidlet.pushClip(AppTHQpuqu.clipX, AppTHQpuqu.clipY, AppTHQpuqu.clipWidth, AppTHQpuqu.clipHeight);
            drawTiledRow(36, frame, scroll);
            GameMidlet.popClip();
        }

        GameMidlet.applyClipRect(AppTHQpuqu.headerRect);
        drawTiledRow(36, frame, headerRowOffset + scroll);
        GameMidlet.popClip();
    }

    /**
     * The state string of state 56: the text of the option chosen in the three-item menu of state
     * 1 (its value choiceRow, whose items getStatusText(int) names 217, 216 and 215).
     */
    public final String getValue() {
        // choiceRow 0 and 1 map to their own text ids; any other value uses 131.
        int textId = GameMidlet.choiceRow == 0 ? 133 : (GameMidlet.choiceRow == 1 ? 132 : 131);
        return GameMidlet.getString(textId);
    }

    /**
     * The sound option: switches every sound type off when any is on, otherwise all on, keeps
     * soundOn in step and marks the settings for saving.
     */
    public static void toggleSound() {
        soundOn = !(GameMidlet.isType0Enabled() || GameMidlet.isType1Enabled()
                || GameMidlet.isType2Enabled());
        GameMidlet.setAllTypesEnabled(soundOn);
        settingsDirty = true;
        GameMidlet.markDirty(true);
    }

    /**
     * Reads the link settings from the application properties. Only the exact value "TRUE" enables
     * the link, and the URL and name properties are looked up with the current language code as a
     * suffix. The name is set only when its property exists, so a missing name keeps any earlier
     * value.
     */
    public static final void loadGameLink() {
        String enabled;
        if ((enabled = GameMidlet.app.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabled)) {
            AppTHQpuqu.gameLinkEnabled = true;
            String language = GameMidlet.getLanguageCode();
            AppTHQpuqu.gameLinkUrl = GameMidlet.app.getAppProperty("GameUrl-" + language);
            String linkName;
            if ((linkName = GameMidlet.app.getAppProperty("GameLinkName-" + language)) != null) {
                AppTHQpuqu.gameLinkName = GameMidlet.decodeEscapes(linkName);
            }
        } else {
            AppTHQpuqu.gameLinkEnabled = false;
        }

    }

    public static final int getExtraHeight() {
        return 0;
    }

    public static boolean isGameLinkEnabled() {
        return AppTHQpuqu.gameLinkEnabled;
    }

    /**
     * A failed request is ignored; gameLinkOpened then keeps its last value, which
     * getLinkResultText reports.
     */
    public final void openGameLink() {
        try {
            AppTHQpuqu.gameLinkOpened = platformRequest(AppTHQpuqu.gameLinkUrl);
        } catch (Exception ignored) {
        }

    }

    public static void quitGame() {
        GameMidlet.quitApp();
    }

    public final void onLinkDone() {
        returnFromLink();
    }

    /**
     * Leaves the link screen. A platformRequest that answered true asks the MIDlet to exit before
     * the platform opens the link, so the game quits then; otherwise play goes on where the state
     * tables lead.
     */
    public static final void returnFromLink() {
        if (AppTHQpuqu.gameLinkOpened) {
            quitGame();
        }
    }

    /**
     * Builds the result message in the shared textBuffer, choosing text 611 when the request
     * succeeded and 610 otherwise, and puts the URL in argument 0.
     */
    public final String getLinkResultText() {
        formatString(null);
        if (AppTHQpuqu.gameLinkOpened) {
            textBuffer.append(GameMidlet.getString(611));
        } else {
            textBuffer.append(GameMidlet.getString(610));
        }

        GameMidlet.replaceMarkers(textBuffer, 0, AppTHQpuqu.gameLinkUrl);
        return textBuffer.toString();
    }

    /**
     * Must run before capturePage, since capture and computeRowOffset index these arrays up to
     * visibleRows.
     */
    public static final void allocatePageCache() {
        AppTHQpuqu.pageLabels = new String[AppTHQpuqu.visibleRows];
        AppTHQpuqu.pageOffsets = new int[AppTHQpuqu.visibleRows];
        AppTHQpuqu.pageValues = new int[AppTHQpuqu.visibleRows];
    }

    /**
     * The list takes input only when it is not locked and no page transition is still inside its
     * time window.
     */
    public static boolean isListIdle() {
        return !AppTHQpuqu.listLocked && !isPageTransitionRunning();
    }

    /**
     * Copies the visible rows (at most visibleRows, starting at firstVisibleItem) plus the
     * selection and list geometry, then starts a sliding transition clock. For example, with 12
     * items and visibleRows 5, items firstVisibleItem to firstVisibleItem+4 are copied. pageTop and
     * pageHeight are taken before the flags are cleared anywhere, so later captured draws can reuse
     * them.
     */
    public static void capturePage() {
        AppTHQpuqu.pageSliding = true;
        AppTHQpuqu.pageTransition = true;
        AppTHQpuqu.pageItemCount = GameMidlet.min(GameMidlet.getStateLimit(), AppTHQpuqu.visibleRows);
        AppTHQpuqu.pageSelection = GameMidlet.getStateValue();

        for (int index = 0; index < AppTHQpuqu.pageItemCount; ++index) {
            AppTHQpuqu.pageLabels[index] = GameMidlet.getStringAt(AppTHQpuqu.firstVisibleItem + index);
            AppTHQpuqu.pageValues[index] = GameMidlet.getLimitForState(AppTHQpuqu.firstVisibleItem + index);
        }

        AppTHQpuqu.pageFirstItem = AppTHQpuqu.firstVisibleItem;
        AppTHQpuqu.pageTop = getListTop(AppTHQpuqu.menuFlat, false);
        AppTHQpuqu.pageHeight = getListHeight(AppTHQpuqu.pageItemCount, false);
        AppTHQpuqu.pageTransitionStart = GameMidlet.getFrameTime();
    }

    /**
     * Same capture but without the slide, so the transition runs for the short 250 duration.
     */
    public final void captureStillPage() {
        capturePage();
        AppTHQpuqu.pageSliding = false;
    }

    public final void captureAndRefresh() {
        captureStillPage();
        AppTHQpuqu app = GameMidlet.app;
        GameMidlet.advance();
    }

    /**
     * Marks the new page to animate in. The clock restarts only if no transition is running;
     * otherwise updatePageTransition restarts it when the outgoing phase ends.
     */
    public static void startPageIncoming() {
        AppTHQpuqu.pageIncoming = true;
        if (!isPageTransitionRunning()) {
            AppTHQpuqu.pageTransitionStart = GameMidlet.getFrameTime();
        }

    }

    public final void captureSlidingPage() {
        capturePage();
        startPageIncoming();
    }

    public final void captureIncomingPage() {
        captureSlidingPage();
        AppTHQpuqu.pageSliding = false;
    }

    public static void cancelPageTransition() {
        stopPageTransition();
    }

    public static final void stopPageTransition() {
        AppTHQpuqu.pageTransition = false;
    }

    public static final int getPageTransitionTime() {
        return GameMidlet.getFrameTime() - AppTHQpuqu.pageTransitionStart;
    }

    public static final boolean isPageSliding() {
        // The slide phase covers the first 300 time units of a sliding transition.
        return AppTHQpuqu.pageSliding && getPageTransitionTime() <= 300;
    }

    public static final boolean isPageSlideStarting() {
        return AppTHQpuqu.pageSliding && getPageTransitionTime() <= 130;
    }

    public static final boolean isPageTransitionRunning() {
        // Running means the flag is set and the time is still within 550 for a sliding transition
        // or 250 otherwise.
        return AppTHQpuqu.pageTransition && getPageTransitionTime() <= getPageTransitionDuration();
    }

    public static final int getPageValue(int index) {
        // Indexes at or past the item limit read as 0, not from the snapshot.
        return index >= visibleRows ? 0 : AppTHQpuqu.pageValues[index];
    }

    public static final boolean isPageIncoming() {
        // The incoming phase lasts 250 time units and only starts once the outgoing transition
        // flag has been cleared.
        return !AppTHQpuqu.pageTransition && AppTHQpuqu.pageIncoming && getPageTransitionTime() <= 250;
    }

    public static final int getPageTransitionDuration() {
        return AppTHQpuqu.pageSliding ? 550 : 250;
    }

    /**
     * Advances the phases. When the outgoing phase times out, it clears both flags and, if a page
     * is coming in, restarts the clock so the 250-unit incoming phase begins. When the incoming
     * phase times out, it clears pageIncoming.
     */
    public static final void updatePageTransition() {
        if (AppTHQpuqu.pageTransition && getPageTransitionTime() > getPageTransitionDuration()) {
            AppTHQpuqu.pageTransition = false;
            AppTHQpuqu.pageSliding = false;
            if (AppTHQpuqu.pageIncoming) {
                AppTHQpuqu.pageTransitionStart = GameMidlet.getFrameTime();
                return;
            }
        } else if (!AppTHQpuqu.pageTransition && AppTHQpuqu.pageIncoming && getPageTransitionTime() > 250) {
            AppTHQpuqu.pageIncoming = false;
        }
    }

    public static final int getListTop(boolean flat, boolean useCaptured) {
        // Flat menus start at 0; others start at listTop minus listMargin, unless a captured or
        // scrollable top replaces it.
        int top = flat ? 0 : LayoutRects.rect17Y - LayoutRects.rect92Y;
        if (useCaptured) {
            top = AppTHQpuqu.pageTop;
        } else if (isListScrollable()) {
            top = computeViewX();
        }

        return top;
    }

    /**
     * Height stays 0 unless it is taken from the snapshot or the list is scrollable.
     */
    public static final int getListHeight(int rows, boolean useCaptured) {
        int height = 0;
        if (useCaptured) {
            height = AppTHQpuqu.pageHeight;
        } else if (isListScrollable()) {
            height = computeTilePixelY(rows) + LayoutRects.rect8H;
        }

        return height;
    }

    /**
     * True while the travel map scene (bit 8 of the active mask) is loaded: lists then open beside
     * the map cursor and follow the map's scroll, placed by computeViewX and computeTilePixelY. The
     * hero menu's list (state 40) stays at the bottom, below the hero's panel at the top.
     */
    public static final boolean isListScrollable() {
        return (GameMidlet.getActiveMask() & 8) != 0 && GameMidlet.getCurrentState() != 40;
    }

    /**
     * Computes a row's horizontal slide offset from the transition time and stores it for
     * getRowOffset. Incoming rows ease in: the angle falls from 90 to 0 over 250 units, so at time
     * 125 it is (250-125)*90/250 = 45. Outgoing rows ease out, the angle rising from 0 to 90 over
     * the duration, but only after the slide phase. reversed flips the side.
     */
    public static final int computeRowOffset(int row, int base, boolean incoming, boolean outgoing, boolean reversed) {
        int offset = base;
        if (incoming) {
            offset += GameMidlet.sinScaled((250 - GameMidlet.min(getPageTransitionTime(), 250)) * 90 / 250, cursorOffsetX) * (reversed ? -1 : 1);
        } else if (outgoing && !isPageSliding()) {
            offset += GameMidlet.sinScaled(GameMidlet.min(getPageTransitionTime(), getPageTransitionDuration()) * 90 / getPageTransitionDuration(), cursorOffsetX) * (reversed ? -1 : 1);
        }

        // row must be below visibleRows, because pageOffsets was allocated with that length.
        AppTHQpuqu.pageOffsets[row] = offset;
        return offset;
    }

    public static final int getRowOffset(int row) {
        return AppTHQpuqu.pageOffsets[row];
    }

    public static final int getEndRowY(boolean useCaptured, int row) {
        return useCaptured ? getWindowStart(visibleRows) : getWindowStart(visibleRows);
    }

    public static final int resolveItemCount(int itemCount, boolean useCaptured) {
        return useCaptured ? AppTHQpuqu.pageItemCount : itemCount;
    }

    public static final int getShownSelection() {
        return isPageSliding() ? pageSelection : GameMidlet.getStateValue();
    }

    public static final int getShownValue(int index, boolean useCaptured) {
        return useCaptured ? getPageValue(index) : GameMidlet.getLimitForState(index);
    }

    public static final int getShownCount(boolean useCaptured) {
        return useCaptured ? AppTHQpuqu.pageItemCount : GameMidlet.getStateLimit();
    }

    public static final String getShownLabel(int item, int row, boolean useCaptured) {
        return useCaptured ? AppTHQpuqu.pageLabels[row] : GameMidlet.getStringAt(item);
    }

    /**
     * While a transition runs, it redraws the menu with the stored flat and detailed settings,
     * requests a full repaint and returns false so callers skip their content. Otherwise it clears the
     * transition flag and returns true.
     */
    public static final boolean checkPageTransition() {
        if (isPageTransitionRunning()) {
            drawItemPanel(AppTHQpuqu.menuFlat, AppTHQpuqu.menuDetailed);
            GameMidlet.markDirty(true);
            return false;
        } else {
            AppTHQpuqu.pageTransition = false;
            return true;
        }
    }

    public static void advanceAfterTimeout() {
        // Requests screen 69 once the elapsed value exceeds 3000; it has no effect before that, so
        // it can be called every frame.
        if (GameMidlet.getStateElapsed() > 3000) {
            GameMidlet.setPendingAction(69);
        }

    }

    public static void advanceAfterDelay() {
        // Same request as advanceAfterTimeout but triggered at 1550.
        if (GameMidlet.getStateElapsed() >= 1550) {
            GameMidlet.setPendingAction(69);
        }

    }

    /**
     * The drawing order depends on LayoutRects.rotated. Without it, pieces go first and the base
     * is drawn over them; with it, layer 2 is drawn first and pieces go last, above the
     * highlights, cursor, effects and overlays.
     */
    public static final void drawBoardLayers(boolean overlay) {
        if (!LayoutRects.rotated) {
            drawAll();
        }

        if (!LayoutRects.rotated) {
            redrawDirty();
        } else {
            drawSlot(2);
        }

        drawSpellGrid(true, false);
        drawCursor();
        drawSelectedSpell();
        refreshSpells(overlay);
        if (LayoutRects.rotated) {
            drawAll();
        }

        // The game-over text is drawn last so it stays above every board layer.
        if (gameOver) {
            GameMidlet.applyClipRectOffset(AppTHQpuqu.boardRect, 0, 0);
            GameMidlet.drawAlignedString(8, GameMidlet.getString(2), 3);
            GameMidlet.popClip();
        }

    }

    /**
     * Draws the tiles, then paints 6x6 black squares at the four corners of the border clip before
     * drawing the border over them. Last it draws a grid over the board clip.
     */
    public static final void drawBoardFrame() {
        Graphics graphics = GameMidlet.graphics;
        drawBanner(frameX, frameY + AppTHQpuqu.frameHeight - 1, frameWidth);
        GameMidlet.applyClipRectOffset(AppTHQpuqu.frameRect, 0, 0);
        graphics.setColor(0);
        GameMidlet.fillRect(graphics, 0, 0, 6, 6);
        GameMidlet.fillRect(graphics, 0, GameMidlet.viewHeight - 6, 6, 6);
        GameMidlet.fillRect(graphics, GameMidlet.viewWidth - 6, 0, 6, 6);
        GameMidlet.fillRect(graphics, GameMidlet.viewWidth - 6, GameMidlet.viewHeight - 6, 6, 6);
        drawPanel((byte) 1, true, -1);
        GameMidlet.popClip();
        GameMidlet.applyClipRectOffset(AppTHQpuqu.boardRect, 0, 0);
        GameMidlet.fillWithColor(0);
        graphics.setColor(4666935);

        // grid lines every 24 pixels
        int line = 8;
        while (--line >= 0) {
            GameMidlet.drawHLine(graphics, 0, line * 24 - 1, 192);
            GameMidlet.drawVLine(graphics, line * 24 - 1, 0, 192);
        }

        GameMidlet.popClip();
    }

    /**
     * Draws the cursor on player 0's turn or whenever a piece slot is chosen. The position is
     * frameX plus the rectangle x of cursorPos, and frameY plus its y. For 100 ticks after a move
     * on screen 3, the cursor is nudged 3 pixels (24>>3) toward the move.
     */
    public static final void drawCursor() {
        if (activePlayer == 0 || swapFrom != -1) {
            GameMidlet.applyClipRect(messageTime);
            updateCursorPosition();
            int x = frameX + GameMidlet.unpackRectX(cursorPos);
            int y = frameY + GameMidlet.unpackRectY(cursorPos);
            // short nudge in the direction of the last move
            if (player.elapsed - cursorMoveTime <= 100 && GameMidlet.getCurrentState() == 3) {
                int dx = GameMidlet.horizontalDir(cursorMoveDir);
                if (dx != 0) {
                    x += dx * 24 >> 3;
                } else {
                    int dy = GameMidlet.verticalDir(cursorMoveDir);
                    if (dy != 0) {
                        y += dy * 24 >> 3;
                    }
                }
            }

            boolean ownTurn = activePlayer == 0;
            boolean active = !showOpponentHand && !cursorLocked;
            int margin = 4;
            int elapsed = player.elapsed - turnStartTime;
            // On player 0's turn nothing inside the cursor clip is drawn during the first 300
            // ticks after turnStartTime.
            if (!ownTurn || elapsed > 300) {
                // Between 300 and 600 ticks the margin shrinks from about 8 to 4. At 450 ticks it
                // is 4 + (150<<2)/300 = 6, so the box closes in on the cell.
                if (ownTurn && 300 < elapsed && elapsed <= 600) {
                    margin = 4 + (600 - elapsed << 2) / 300;
                }

                if (!ownTurn || GameMidlet.getCurrentState() != 4) {
                    // The box is 22 pixels plus the margin on each side. Style 0 is own and
                    // active, 1 is the other side and active, and 2 is hidden or locked.
                    GameMidlet.pushClip(x - margin + 1, y - margin + 1, 22 + (margin << 1), 22 + (margin << 1));
                    drawButtonFrame(0, 0, GameMidlet.viewWidth, GameMidlet.viewHeight, active ? (ownTurn ? (byte) 0 : (byte) 1) : (byte) 2);
                    GameMidlet.popClip();
                }

                if (swapFrom != -1) {
                    // cells are packed as row * 8 + column
                    int row = AppTHQpuqu.cursorCell >> 3;
                    int column = AppTHQpuqu.cursorCell & 7;
                    int pending = 0;
                    // Pulse follows a sine of half the tick count with amplitude 2, so the arrows
                    // bob slightly.
                    int pulse = GameMidlet.sinScaled(player.elapsed >> 1, 2);
                    // Own-turn arrows only point to neighbours inside the 8x8 board, so a cell on
                    // row 0 gets no up arrow.
                    if (ownTurn) {
                        if (row > 0) {
                            drawCursorArrow(1, x, y, ownTurn, active, pulse);
                        }

                        if (row < 7) {
                            drawCursorArrow(4, x, y, ownTurn, active, pulse);
                        }

                        if (column < 7) {
                            drawCursorArrow(2, x, y, ownTurn, active, pulse);
                        }

                        if (column > 0) {
                            drawCursorArrow(8, x, y, ownTurn, active, pulse);
                        }
                    } else {
                        int move;
                        // The other side shows a single arrow, using the direction stored in
                        // column 2 of the chosen aiTables row; a negative move draws none.
                        if ((move = getChosenMoveIndex()) >= 0) {
                            drawCursorArrow(aiTables[move][2], x, y, ownTurn, active, pulse);
                        }
                    }
                }
            }

            GameMidlet.popClip();
        }
    }

    /**
     * Draws one 10x10 arrow next to a 24-pixel cell. The arrow is pushed out by 6 plus the pulse,
     * so pulse 2 places an up arrow 18 pixels above y. Directions are 1 up, 4 down, 2 right and 8
     * left, and any other value draws nothing. The frame is a base of 0 for own active, 4 for the
     * other side and 8 for inactive, plus 0 up, 1 left, 2 down or 3 right.
     */
    public static final void drawCursorArrow(int direction, int x, int y, boolean ownTurn, boolean active, int pulse) {
        Graphics graphics = GameMidlet.graphics;
        pulse = 6 + pulse;
        int frame;
        if (!active) {
            frame = 8;
        } else {
            frame = ownTurn ? 0 : 4;
        }

        switch (direction) {
        case 1:
        case 4:
            boolean up = direction == 1;
            // The arrow is centred on the 24-pixel cell at x+7. Up arrows sit above the cell, and
            // down arrows start 24 plus the offset below y.
            GameMidlet.pushClip(x + 7, y + (up ? -10 - pulse : 24 + pulse), 10, 10);
            GameMidlet.drawOutfitAt(graphics, 31, 0, 0, frame + (up ? 0 : 2));
            GameMidlet.popClip();
            return;
        case 2:
        case 8:
            boolean right = direction == 2;
            GameMidlet.pushClip(x + (right ? 24 + pulse : -10 - pulse), y + 7, 10, 10);
            GameMidlet.drawOutfitAt(graphics, 31, 0, 0, frame + (right ? 3 : 1));
            GameMidlet.popClip();
            break;
        default:
            break;
        }

    }
    public static int rightPanelOffsetY;
    public static boolean isPlayerTurn;
    public static int columnExtraWidth;
    public static int playerPanelWidth;
    public static int leftPanelX;
    public static byte[] attunementDifficulties;
    /**
     * Bits tested and cleared one at a time by consumePendingBit.
     */
    public static int pendingBits;
    public static int resourceMask;
    /**
     * Bit i is set while resource slot i counts as loaded; wantedMask holds the slots the current
     * scene asks for and is rebuilt by computeFlags.
     */
    public static byte loadedMask;
    public static byte wantedMask;
    /**
     * Set once a scene loads; while false, applyRefresh skips unloading and image release.
     */
    private static boolean sceneLoaded;

    /**
     * Two passes share this loop: with incremental set, only moving cells (the swapped pair or
     * falling cells) are cleared and redrawn at their offset; with changedOnly set, still cells
     * are redrawn when dirty or when fullRedraw is set.
     */
    public static final void drawSpellGrid(boolean incremental, boolean changedOnly) {
        // Under menus 2 and 10 every rune is drawn 192 pixels lower, exactly one board height.
        int graphicY = getCurrentState() != 2 && getCurrentState() != 10 ? 0 : 192;

        Graphics g = graphics;
        // The clip is 192 by 192, eight cells of 24 pixels each way, so sliding runes are cut at
        // the board edge.
        pushClip(boardOriginX, boardOriginY, 192, 192);
        int rowY = 0;

        // The swap slide runs only under menus 6 and 11, and under menu 7 while activeDepth is 0.
        boolean isAnimating = getCurrentState() == 6 || getCurrentState() == 11 ||
                             (getCurrentState() == 7 && activeDepth == 0);

        int boardIndex = 0;
        for (int r = 0; r <= 7; r++) {
            int cellLeft = 0;
            for (int c = 0; c <= 7; c++) {
                int offX = 0, offY = 0;
                boolean still = true;

                if (isAnimating && (boardIndex == swapFrom || boardIndex == swapTo)) {
                    // the two swapped cells slide towards each other
                    if (incremental) {
                        // The offset shrinks from 24 to 0 as the elapsed percent grows: 0 gives
                        // 24, 100 gives 12, 200 or more gives 0, so each cell starts at its
                        // partner's square and ends on its own.
                        int pct = clamp((200 - getStateElapsed()) * 24 / 200, 0, 24);
                        // Different rows mean a vertical swap, so the offset goes into y;
                        // otherwise into x.
                        if (swapFrom >> 3 != swapTo >> 3) {
                            offY = (boardIndex == swapFrom ? pct : -pct);
                            // Flipping the sign when swapFrom comes later keeps each cell starting
                            // on the other's square: swapFrom 10 and partner 2 give swapFrom offY
                            // 24, flipped to -24, one row up where cell 2 sits.
                            if (swapFrom > swapTo) {
                                offY *= -1;
                            }
                        } else {
                            offX = (boardIndex == swapFrom ? pct : -pct);
                            if (swapFrom > swapTo) {
                                offX *= -1;
                            }
                        }
                    }
                    still = false;
                } else if (fallOffsets[boardIndex] < 0) {
                    // falling cell
                    if (incremental) {
                        // A negative value lifts the rune above its cell; the cell still counts as
                        // moving even in a non-incremental pass, so such a pass skips it.
                        offY = fixedToInt(fallOffsets[boardIndex] * 24);
                    }
                    still = false;
                }
                boolean redraw = false;
                boolean usedFlag = false;
                // Moving cells are always cleared and redrawn in an incremental pass; still cells
                // in a changedOnly pass get their background fill only when dirty, but are redrawn
                // on fullRedraw as well.
                if (!still && incremental) {
                    redraw = true;
                    usedFlag = true;
                } else if (still && changedOnly) {
                    boolean dirty = isBitSet(boardHash, boardIndex);
                    redraw = fullRedraw || dirty;
                    usedFlag = dirty;
                    // The dirty bit is cleared whether or not the cell was drawn.
                    boardHash = setBit(boardHash, boardIndex, false);
                }
                if (usedFlag) {
                    // The 23 by 23 fill leaves a 1-pixel gap between cells and ignores the slide
                    // offset, so it clears the cell's home square.
                    fillRectColor(g, cellLeft, rowY, 23, 23, 2037528);
                }
                if (redraw) {
                    // The mask keeps the low five bits of the board byte as the rune id.
                    drawRune((byte) (board[boardIndex] & 31), cellLeft + offX, rowY + offY + graphicY);
                }
                cellLeft += 24;
                boardIndex++;
            }
            rowY += 24;
        }
        popClip();
    }

    /**
     * After the board has been idle long enough, draws a bobbing arrow over the move stored in
     * aiTables at the index from getChosenMoveIndex; row 0 is the cell and row 2 the arrow type.
     */
    public static final void drawSelectedSpell() {
        int elapsed = player.elapsed - lastChangeTime;
        int spellId;
        // The wait is 0 when canCall is true and demo mode is off, else 15000 units of
        // player.elapsed; a negative getChosenMoveIndex draws nothing.
        if (canPlayerAct() && elapsed >= (canCall() && !isDemoMode() ? 0 : 15000) && (spellId = getChosenMoveIndex()) >= 0) {
            int moveType = aiTables[spellId][2];
            int cell = aiTables[spellId][0];
            applyClipRectOffset(boardRect, 0, 0);
            int phase;
            // The phase is (tick >> 2) % 360, and anything past 90 becomes 0, so the arrow bobs
            // through one quarter of the cycle and then rests: tick 200 gives 50 and moves, tick
            // 800 gives 200 and rests.
            if ((phase = (player.elapsed >> 2) % 360) > 90) {
                phase = 0;
            }
            int arrowOffset = -12 + sinScaled(phase, 6);
            // The cell's column is cell & 7 and its row cell >> 3, each times 24 pixels.
            drawCursorArrow(moveType, (cell & 7) * 24, (cell >> 3) * 24, true, true, arrowOffset);
            popClip();
        }
    }

    /**
     * Draws frame id - 1 of outfit 18; id 0 is an empty cell and draws nothing.
     */
    public static final void drawRune(byte id, int x, int y) {
        if (id == 0) return;
        Graphics g = graphics;
        drawOutfitAt(g, 18, x, y, -1 + id);
        // Ids 9 to 15 get a number label of id - 7, so 9 shows 2 and 15 shows 8, appended after
        // string 56.
        if (9 <= id && id <= 15) {
            getStringWidthAt(8, loadText(56).append(1 + id - 9 + 1).toString(), x + 11 + 1, y + 11, 3);
        }
    }

    public static final void drawAll() {
        drawTabZero();
        drawTab();
    }

    /**
     * The right panel in gameMode 2: a header line, then a grid of spell icons centred vertically,
     * lit for the first energy icons.
     */
    public static final void drawSpellDetail() {
        drawBanner(LayoutRects.rect77X + rightPanelX,
                LayoutRects.rect90Y + LayoutRects.rect77H + panelExtraHeight + panelsY - 1, playerPanelWidth);
        pushClip(LayoutRects.rect77X + rightPanelX, LayoutRects.rect90Y + panelsY, playerPanelWidth,
                LayoutRects.rect77H + panelExtraHeight);
        int needed = runeDifficulty();
        byte energy = cachedCount;
        drawPanel((byte) 2, true, -1);
        applyClipRectOffset(LayoutRects.rect67Packed, rightPanelX, rightPanelOffsetY + panelsY);
        // Without flagLeftAligned the header is string 46 and the grid follows; with it the header
        // reads energy, string 55, then the count, and no grid is drawn.
        if (!flagLeftAligned) {
            drawAlignedString(8, getString(46), Graphics.TOP | (LayoutRects.rotated ? Graphics.HCENTER : Graphics.LEFT));
        } else {
            formatString(null).append(energy).append(getString(55)).append(needed);
            drawAlignedString(8, textBuffer.toString(), Graphics.TOP | (LayoutRects.rotated ? Graphics.HCENTER : Graphics.LEFT));
        }
        popClip();
        if (!flagLeftAligned) {
            int spellsPerRow = LayoutRects.rect133W / LayoutRects.rect122W;
            int rows = needed / spellsPerRow;
            // The row count rounds up: 60-pixel width and cellW 20 give 3 per row, so 7 spells
            // give 2 rows plus 1, 60 pixels tall.
            rows += needed % spellsPerRow == 0 ? 0 : 1;
            int gridRowHeight = rows * LayoutRects.rect122W;
            // Half the spare height goes above the grid, which centres it in rect133.
            int gridTop = (LayoutRects.rect133H >> 1) - (gridRowHeight >> 1);
            applyClipRectOffset(LayoutRects.rect133Packed, 0, gridTop);
            Graphics g = graphics;
            for (int i = 0; i < needed; i++) {
                int index = i * LayoutRects.rect122W;
                // Icons before index energy use frame 0, the rest frame 1.
                drawOutfitAt(g, 58, index % viewWidth,
                        index / LayoutRects.rect133W * LayoutRects.rect122H, i < energy ? 0 : 1);
            }
            popClip();
        }
        popClip();
    }

    /**
     * Fills the bottom quarter of the current clip with a gradient; left and right use different
     * colours, and inactive sides share a grey pair.
     */
    public static final void drawHeader(boolean leftSide, boolean active, int tick) {
        int topColor;
        int bottomColor;
        if (leftSide) {
            topColor = active ? 2241280 : 1118481;
            bottomColor = active ? 11197696 : 3355443;
        } else {
            topColor = active ? 7803136 : 1118481;
            bottomColor = active ? 16742144 : 3355443;
        }
        // The active side's gradient shifts with a sine of tick >> 1, with amplitude viewHeight >>
        // 4.
        int offset = active ? sinScaled(tick >> 1, viewHeight >> 4) : 0;
        int bandHeight = viewHeight >> 2;
        setGradient(topColor, bottomColor, offset, viewHeight - bandHeight);
        fillGradient(graphics, 0, viewHeight - bandHeight, viewWidth, bandHeight);
    }

    /**
     * The gradient setGradient stores for fillGradient: topColor from row gradientY + gradientShift
     * down to bottomColor one fill height lower.
     */
    private static int gradientTop;
    private static int gradientBottom;
    private static int gradientShift;
    private static int gradientY;

    public static final void setGradient(int topColor, int bottomColor, int shift, int y) {
        gradientTop = topColor;
        gradientBottom = bottomColor;
        gradientShift = shift;
        gradientY = y;
    }

    /**
     * Fills the rectangle row by row with the stored gradient, spread over the rectangle's height
     * and moved down by the stored shift; rows above its start keep the top colour and rows past
     * its end the bottom colour.
     */
    public static final void fillGradient(Graphics g, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            int weight = clamp(y + row - (gradientY + gradientShift), 0, h);
            fillRectColor(g, x, y + row, w, 1, fadeColor(gradientTop, h - weight, gradientBottom, weight));
        }
    }

    public static final void drawTabZero() {
        drawSpellPanel(0, leftPanelX, panelsY, activePlayer == 0);
    }

    public static final void drawTab() {
        // gameMode 2 replaces the second player's panel with the spell detail panel.
        if (!(gameMode == 2 ? true : false)) {
            drawTabOne();
        } else {
            drawSpellDetail();
        }
    }

    public static final void drawTabOne() {
        drawSpellPanel(1, rightPanelX, rightPanelOffsetY + panelsY, activePlayer == 1);
    }

    /**
     * Draws in a fixed order: banner, panel clip, frame if active, name, caster icon, then either
     * the hit-point bar and mana columns or, with compactPanels, a compact text-and-digits strip.
     */
    public static final void drawSpellPanel(final int playerIndex, int x, int y, final boolean active) {
        final SongData unit = players[playerIndex];
        Graphics graphics = GameMidlet.graphics;
        // The 6-pixel banner starts on the panel's last pixel row, one pixel above its bottom
        // edge.
        drawBanner(LayoutRects.rect77X + x, LayoutRects.rect77Y + LayoutRects.rect77H + panelExtraHeight + y - 1, playerPanelWidth);
        pushClip(LayoutRects.rect77X + x, LayoutRects.rect77Y + y, playerPanelWidth, LayoutRects.rect77H + panelExtraHeight);
        drawPanel((byte) 2, true, -1);
        if (active) {
            drawButtonFrame(0, 0, viewWidth, viewHeight, (playerIndex == 0 ? (byte) 0 : (byte) 1));
        }
        applyClipRectOffset(LayoutRects.rect67Packed, x, y);
        drawAlignedString(8, getUnitName(unit), Graphics.TOP | (LayoutRects.rotated ? Graphics.HCENTER : Graphics.LEFT));
        popClip();
        // The caster icon shows only when flagLeftAligned and isPlayerTurn are false and the
        // layout gives it a size.
        if (!flagLeftAligned && !isPlayerTurn && LayoutRects.rect153W > 0) {
            applyClipRectOffset(LayoutRects.rect153Packed, x, y);
            drawHeader(playerIndex == 0, active, player.elapsed);
            if (playerIndex == 0) {
                // Player 0 uses frame 74 plus getCasterRowOffset; player 1 uses 82 plus its tier
                // index minus 4.
                drawOutfit(graphics, 74 + getCasterRowOffset(), 0, 0);
            } else {
                drawOutfit(graphics, 82 + (tierIndex(unit.kind) - 4), 0, 0);
            }
            popClip();
        }
        if (!compactPanels) {
            drawPanelFrame(y);
            drawStaminaBar(unit, y);
        }
        popClip();
        // The compact strip returns early, so the column layout below runs only when compactPanels
        // is false.
        if (compactPanels) {
            pushClip(LayoutRects.rect67X + x, LayoutRects.rect53Y + y,
                    LayoutRects.rect67W + columnExtraWidth, LayoutRects.rect53H << 1);
            // Hit points below 0 show as 0.
            formatString(null).append(max(unit.stamina, 0))
                    .append(getString(55))
                    .append(unit.maxStamina);
            fillRectColor(graphics, 0, 0, viewWidth, 0, 0);
            // The bar is scaled to maxStamina, which must not be 0: 30 of 60 with viewWidth 41
            // fills 20 pixels.
            fillRectColor(graphics, 0, 0, unit.lastStamina * (viewWidth - 1) / unit.maxStamina, 0, 14225424);
            drawDigits(graphics, 0, 0, textBuffer, -1);
            int digitsX = 0;
            for (int i = 0; i < 4; i++) {
                // While isLearningMode is true every column needs a fixed 30; in gameMode 2 the
                // shown amount equals the need, so columns read as full.
                int req = (isLearningMode() ? 30 : unit.maxValues[i]);
                int have = (gameMode == 2 ? req : unit.curValues[i]);
                formatString(null);
                // A one-digit count gets a leading 'A', which drawDigits draws as nothing but
                // still steps past, so every count takes two places and the 3-place step keeps
                // them aligned.
                if (have < 10) {
                    textBuffer.append('A');
                }
                textBuffer.append(have);
                drawDigits(graphics, digitsX, 1, textBuffer, getTabColor(i, false));
                digitsX += 3;
            }
            popClip();
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (isLearningMode()) {
                // With isLearningMode, columns whose entry in attackMap (four per row) is 0
                // or less are skipped; this needs resource slot 1 loaded.
                int row = getDbValue(13, players[1].kind, 29);
                if (attackMap[(row << 2) + i] <= 0) {
                    continue;
                }
            }
            int req = (isLearningMode() ? 30 : unit.maxValues[i]);
            int have = (gameMode == 2 ? req : unit.curValues[i]);
            // The extra end frames for a column appear only when the unit's inventory count for
            // that column is above 0.
            boolean colorFlagSet = isBitSet(unit.colorFlags, i);

            // The compact column variant splits the clip width into quarters, one per column, with
            // a small icon and the count beside it.
            if (flagLeftAligned && !isPlayerTurn) {
                pushClip(LayoutRects.rect67X + x, LayoutRects.rect53Y + LayoutRects.rect53H + 4 + y,
                        LayoutRects.rect67W + columnExtraWidth, (LayoutRects.rect53H << 1) - 3);
                final int startH = i * (viewWidth >> 2);
                int hOff = 0;
                if (colorFlagSet) {
                    hOff++;
                    drawOutfitAt(graphics, 28, startH, 0, i);
                    drawOutfitAt(graphics, 28, startH + 1 + 9 - 3 + 1, 0, i + 4);
                }
                // Frame 27 marks a column that meets its need outside gameMode 2; otherwise frame
                // 26.
                drawOutfitAt(graphics,
                        (have >= req && gameMode != 2 ? 27 : 26),
                        startH + hOff + 4, 0, i);
                getStringWidthAt(10, formatString(null).append(have).toString(),
                        startH + hOff + 9 + 2, -1, 20);
                popClip();
            } else {
                // Nested rects: the text rect is popped at the next popClip, the icon rect after
                // the icons, the bar rect after the bar, then the cell and row rects last.
                applyClipRectOffset(LayoutRects.rect68Packed, x + columnExtraWidth, y + panelExtraHeight);
                applyClipRectOffset(LayoutRects.rect23Packed, i * LayoutRects.rect23W, 0);
                applyClipRect(LayoutRects.rect61Packed);
                drawAlignedString(10, formatString(null).append(have).toString(), Graphics.HCENTER | Graphics.VCENTER);
                popClip();
                applyClipRect(LayoutRects.rect188Packed);
                if (colorFlagSet) {
                    drawOutfitAt(graphics, 28, 0, 0, i);
                    drawOutfitAt(graphics, 28, viewWidth - 3, 0, i + 4);
                }
                drawOutfitAt(graphics,
                        (gameMode != 2 && have >= req ? 27 : 26),
                        viewWidth >> 1, 0, i);
                popClip();
                // The vertical bar is skipped only when isPlayerTurn and flagLeftAligned are both
                // true.
                if (!isPlayerTurn || !flagLeftAligned) {
                    applyClipRect(LayoutRects.rect40Packed);
                    drawSlotBar(i, have, req);
                    popClip();
                }
                popClip();
                popClip();
            }
        }
    }

    public static final int getCasterRowOffset() {
        // The kind plus 4 for a side that is not flagged; the result selects the caster icon
        // frame.
        return (activeSide.kind + (activeSide.flagged ? 0 : 4));
    }

    /**
     * The name shown for a unit: kinds 18 and 19 use the fixed strings 236 and 245, as in
     * drawItemDetails, and every other unit its own name.
     */
    public static final String getUnitName(SongData unit) {
        if (unit.kind == 18) {
            return getString(236);
        }
        if (unit.kind == 19) {
            return getString(245);
        }
        return unit.name;
    }

    /**
     * Draws the empty hit-point bar: a tiled middle inset 3 pixels on each side, with end caps
     * from frames 0 and 1.
     */
    private static final void drawPanelFrame(int y) {
        Graphics graphics = GameMidlet.graphics;
        if (flagLeftAligned) {
            pushClip(LayoutRects.rect67X - LayoutRects.rect77X, LayoutRects.rect53Y + y,
                    LayoutRects.rect67W + columnExtraWidth, LayoutRects.rect53H);
        } else {
            pushClip(LayoutRects.rect53X, LayoutRects.rect53Y, LayoutRects.rect53W + columnExtraWidth, LayoutRects.rect53H);
        }
        pushClip(3, 0, viewWidth - 6, viewHeight);
        drawTiledRow(22, 0, 0);
        popClip();
        drawOutfitAt(graphics, 21, 0, 0, 0);
        drawOutfitAt(graphics, 21, viewWidth - 3, 0, 1);
        popClip();
    }

    /**
     * Fills the bar over the frame in proportion to hit points, then writes current / max; the
     * text is drawn even at 0.
     */
    private static final void drawStaminaBar(SongData unit, int y) {
        Graphics graphics = GameMidlet.graphics;
        int stamina = max(unit.stamina, 0);
        if (stamina > 0) {
            if (flagLeftAligned) {
                pushClip(LayoutRects.rect67X - LayoutRects.rect77X, LayoutRects.rect53Y + y,
                        LayoutRects.rect67W + columnExtraWidth, LayoutRects.rect53H);
            } else {
                pushClip(LayoutRects.rect53X, LayoutRects.rect53Y, LayoutRects.rect53W + columnExtraWidth, LayoutRects.rect53H);
            }
            if (stamina > 0) {
                drawOutfitAt(graphics, 21, 0, 0, 2);
            }
            // Fill width is stamina * (viewWidth - 6) / maxStamina: 25 of 50 with viewWidth 66
            // gives 30 pixels.
            pushClip(3, 0, stamina * (viewWidth - 6) / unit.maxStamina, viewHeight);
            drawTiledRow(22, 1, 0);
            popClip();
            // The right end cap is drawn only at full health.
            if (stamina == unit.maxStamina) {
                drawOutfitAt(graphics, 21, viewWidth - 3, 0, 3);
            }
            popClip();
        }
        if (flagLeftAligned) {
            pushClip(LayoutRects.rect67X - LayoutRects.rect77X, LayoutRects.rect111Y + y,
                    LayoutRects.rect67W + columnExtraWidth, LayoutRects.rect111H);
        } else {
            pushClip(LayoutRects.rect111X, LayoutRects.rect111Y,
                    LayoutRects.rect111W + columnExtraWidth, LayoutRects.rect111H);
        }
        numberText(stamina)
                .append(getString(55))
                .append(unit.maxStamina);
        drawAlignedString(10, textBuffer.toString(), Graphics.HCENTER | Graphics.VCENTER);
        popClip();
    }

    /**
     * Maps '0' to '9' to frames 0 to 9, 'X' to 10 and '/' to 11; other characters draw nothing,
     * but x still advances one place per character.
     */
    public static final void drawDigits(Graphics g, int x, int y, StringBuffer str, int bgColor) {
        for (int i = 0, l = str.length(); i < l; i++, x++) {
            char ch = str.charAt(i);
            int index = -1;

            if ('0' <= ch && ch <= '9') {
                index = ch - '0';
            } else if (ch == '/') {
                index = 11;
            } else if (ch == 'X') {
                index = 10;
            }

            // A bgColor of -1, as getTabColor returns for unknown indexes, skips the background
            // fill.
            if (bgColor != -1) {
                fillRectColor(g, x - 1, y, 2, 0, bgColor);
            }
            if (index != -1) {
                drawOutfitAt(g, -1, x, y, index);
            }
        }
    }

    /**
     * Draws a vertical gauge that fills from the bottom; req must not be 0.
     */
    public static final void drawSlotBar(int outfitIndex, int have, int req) {
        Graphics graphics = GameMidlet.graphics;
        {
            pushClip(0, 4, viewWidth, viewHeight - 8);
            drawTiledRow(25, outfitIndex, 0);
            popClip();
            // The top cap uses frame 24 only when have equals req, and the bottom cap only when
            // have is above 0.
            drawOutfitAt(graphics, have == req ? 24 : 23, 0, 0, outfitIndex << 1);
            int innerHeight = viewHeight - 8;
            // The fill is have * innerHeight / req of the inner height: viewHeight 48, have 10 and
            // req 30 give innerHeight 40 and fillHeight 13, drawn from y 31.
            int fillHeight = have * innerHeight / req;
            pushClip(0, 4 + innerHeight - fillHeight, viewWidth, fillHeight);
            drawTiledRow(25, 4 + outfitIndex, 0);
            popClip();
            int frameIndex = (have > 0 ? 24 : 23);
            drawOutfitAt(graphics, frameIndex, 0, viewHeight - getFrameHeight(frameIndex), (outfitIndex << 1) + 1);
        }
    }

    /**
     * One colour pair per mana column, the brighter one when active; any other index gives -1.
     */
    public static final int getTabColor(int index, boolean active) {
        switch (index) {
            case 0:
                return (active ? 10221209 : 2866746);
            case 3:
                return (active ? 8831707 : 1936827);
            case 1:
                return (active ? 16358544 : 14225424);
            case 2:
                return (active ? 15723677 : 14274323);
        }
        return -1;
    }

    /**
     * Does nothing while locked; otherwise draws only when canCall is false, in demo mode or at
     * stage two, passing showOpponentHand inverted once and once as is, so exactly one call gets
     * true.
     */
    public static final void refreshSpells(boolean handsUpdated) {
        if (!isLocked() && (!canCall()
                || isDemoMode() || isStageTwo())) {
            drawTrack(handsUpdated, true, !showOpponentHand);
            drawTrack(handsUpdated, false, showOpponentHand);
        }
    }

    /**
     * The 6-pixel strip takes its colour from activePlayer, marking whose turn it is on both
     * panels.
     */
    public static final void drawBanner(int x, int y, int w) {
        pushClip(x, y, w, 6);
        drawFramedBox(activePlayer == 0 ? 2306319 : 3939604, 0,
                0, viewWidth, viewHeight, (byte) 12, true);
        popClip();
    }

    public final void handleCommand(int command) {
        switch (command) {
            // A new game clears state and moves and re-inits; "puqugf" is saved once the hero is
            // created (state 57).
            case 16:
                isPlayable = false;
                resetSavedState();
                clearPath();
                startNewGame();
                return;
            // Commands 1 and 4 save, and 2 and 8 load, the records "puqugd" and "puqugf"
            // respectively.
            case 1:
                saveSettings("puqugd");
                return;
            case 2:
                loadSettings("puqugd");
                return;
            case 4:
                saveSettings("puqugf");
                return;
            case 8:
                loadSettings("puqugf");
                return;
            case 32:
                setLanguage(getLanguageIndex());
                return;
            case 0x01000000:
                return;
            case 0x02000000:
                return;
            default:
                // commands 64..4096 select resource slots 0..6
                if (64 <= command && command <= 4096) {
                    int index = 0;
                    for (int bit = 64; index < 7 && bit != command;
                            bit <<= 1, index++) {
                    }
                    loadSlot(index);
                }
                return;
        }
    }

    /**
     * Called by loadSettings when a record is missing, empty or unreadable. A missing "puqugf"
     * means no saved game, so the game state starts fresh; a missing "puqugd" leaves the current
     * settings and marks them unsaved. "puqula" needs nothing: initLanguage finds no valid index
     * and picks the language itself.
     */
    public static final void clearStore(String name) {
        if (name.equals("puqugf")) {
            resetGameState();
        } else if (name.equals("puqugd")) {
            settingsDirty = true;
        }
    }

    /**
     * True when the scene mask shares a bit with the value getDbValue(16, index, 0) gives for
     * slot index.
     */
    private static final boolean hasFlag(int mask, int index) {
        if ((mask & getDbValue(16, index, 0)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds wantedMask from scratch and returns the loaded mask with bit 64 << i set for each
     * wanted slot i, the same values handleCommand maps to slots: slot 2 adds 256.
     */
    public static final int computeFlags(int sceneMask, int currentLoadedMask) {
        wantedMask = 0;
        for (int i = 0; i <= 6; i++) {
            if (hasFlag(sceneMask, i)) {
                currentLoadedMask |= 64 << i;
                wantedMask = (byte) setBit(wantedMask, i, true);
            }
        }
        return currentLoadedMask;
    }

    /**
     * Passes every slot the mask does not flag to unloadSlot, which still keeps slots that are in
     * wantedMask.
     */
    public static final void unloadUnused(int sceneMask) {
        for (int i = 0; i <= 6; i++) {
            if (!hasFlag(sceneMask, i)) {
                unloadSlot(i);
            }
        }
    }

    public static final void unloadSlot(int id) {
        // Only a loaded slot that is not wanted is released.
        if (isBitSet(loadedMask, id) && !isBitSet(wantedMask, id)) {
            boolean sysGC = false;
            switch (id) {
                case 0:
                    spellOps = null;
                    sysGC = true;
                    break;
                case 1:
                    attackMap = null;
                    sysGC = true;
                    break;
                case 5:
                    firstRunesData = null;
                    sysGC = true;
                    break;
                case 3:
                    attunementDifficulties = null;
                    sysGC = true;
                    break;
                case 2:
                    entries = null;
                    sysGC = true;
                    break;
                // Slots 4 and 6 own no array, so they keep their loaded bit.
                case 4:
                case 6:
                    break;
            }
            if (sysGC) {
                loadedMask = (byte) setBit(loadedMask, id, false);
            }
        }
    }

    /**
     * Reads a resource into the shared dataBuffer, copies exactly the length it reports into a new
     * array, and stores it in the slot's field.
     */
    public static final void loadSlot(int id) {
        if (isBitSet(loadedMask, id)) {
            return;
        }
        byte b[] = null;
        // Garbage collection runs before allocating, so a replaced table can be freed first, and
        // again after the slot is stored.
        System.gc();
        boolean sysGC = false;
        int len = 0;
        switch (id) {
            case 0:
                b = new byte[len = readResourceInto("/spelleffects")];
                System.arraycopy(scratchBytes, 0, b, 0, len);
                sysGC = true;
                break;
            case 1:
                b = new byte[len = readResourceInto("/spellmanarequirements")];
                System.arraycopy(scratchBytes, 0, b, 0, len);
                sysGC = true;
                break;
            case 5:
                b = new byte[len = readResourceInto("/firstrunes")];
                sysGC = true;
                System.arraycopy(scratchBytes, 0, b, 0, len);
                break;
            case 3:
                b = new byte[len = readResourceInto("/attunementdifficulties")];
                sysGC = true;
                System.arraycopy(scratchBytes, 0, b, 0, len);
                break;
            case 2:
                b = new byte[len = readResourceInto("/spellclassesandlevels")];
                sysGC = true;
                System.arraycopy(scratchBytes, 0, b, 0, len);
                break;
            // Slots 4 and 6 read nothing and are simply marked loaded; ids outside 0 to 6 change
            // nothing.
            case 4:
            case 6:
                sysGC = true;
                break;
        }
        if (sysGC) {
            switch (id) {
                case 5:
                    firstRunesData = b;
                    break;
                case 0:
                    spellOps = b;
                    break;
                case 1:
                    attackMap = b;
                    break;
                case 3:
                    attunementDifficulties = b;
                    break;
                case 2:
                    entries = b;
                    break;
            }
            loadedMask = (byte) setBit(loadedMask, id, true);
            System.gc();
        }
    }

    /**
     * Test-and-clear: returns whether the bit was pending, clears it, and counts each consumed bit
     * in loadProgress[1].
     */
    public static boolean consumePendingBit(int bit) {
        boolean result;
        if (result = ((pendingBits & bit) != 0)) {
            pendingBits &= ~bit;
            loadProgress[1]++;
        }
        return result;
    }

    /**
     * The requests in the top byte of resourceMask (handleCommand's 0x01000000 and 0x02000000),
     * which the engine takes apart from the low 24 bits when it fills pendingBits.
     */
    public static final int extraMask() {
        return resourceMask & 0xFF000000;
    }

    public final void requestRefresh() {
        // resourceMask is preset to 2 | 8 before the refresh, reading the settings and the saved
        // game (a campaign found shows Continue, condition 47); applyRefresh adds bit 1 to the
        // scene mask itself.
        resourceMask = 2 | 8;
        applyRefresh(1, 0,
                false);
    }

    public final void requestFullRefresh() {
        applyRefresh(6, 0,
                true);
    }

    public final void requestSimpleRefresh() {
        isPlayable = true;
        queueRefresh(4, true);
    }

    public final void queueRefresh(int mask, boolean forceGC) {
        // Bit 2 is always requested; the extra loaded flags are 4, or 5 with extendedLoad.
        int flags = mask | 2;
        int extra = 4;
        if (extendedLoad) {
            extra = 5;
        }
        applyRefresh(flags, extra, forceGC);
    }

    /**
     * Order: stop queued work, add bit 1, merge extra flags, compute wanted slots, unload the
     * others, release images unless bit 0x10, remap when bit 8 is set, then load the scene.
     */
    public static final boolean applyRefresh(int mask, int extraLoadedFlags,
            boolean forceGC) {
        refreshBusy = true;
        queueStopAll();
        mask |= 1;
        if (extraLoadedFlags != 0) {
            resourceMask |= extraLoadedFlags;
        }
        resourceMask = computeFlags(mask, resourceMask);
        if (sceneLoaded) {
            unloadUnused(resourceMask);
        }
        if (sceneLoaded && (mask & 0x10) == 0) {
            releaseImages();
        }
        if ((mask & 8) != 0) {
            mask = addAllBits(mask);
        }
        // On success resourceMask resets to 0, command 69 is queued and the result is false; on
        // failure refreshBusy stays true and initialized goes false, so the next call skips
        // unloading.
        if (tryLoadScene(mask)) {
            if (forceGC) {
                System.gc();
            }
            resourceMask = 0;
            isPlayable = false;
            setPendingAction(69);
            sceneLoaded = true;
            refreshBusy = false;
        } else {
            sceneLoaded = false;
        }
        return refreshBusy;
    }

    /**
     * Runs after a scene of the active mask did not load (refreshBusy still set): frees what the
     * collector can and loads that scene once more.
     */
    public static void retrySceneLoad() {
        System.gc();
        applyRefresh(GameMidlet.getActiveMask(), 0, true);
    }

    /**
     * With fromRight and no caster icon in the layout, the mask comes back unchanged; otherwise
     * the active side's base bit and the other side's tier bit are added.
     */
    public static final int applyBonus(int mask, boolean fromRight) {
        if (fromRight && LayoutRects.rect153W <= 0) {
            return mask;
        }
        return addTierBonus(addBaseBonus(mask));
    }

    /**
     * For each rune 4 to 16 whose bit (rune - 4) is set in the active side's companionMask, adds
     * that rune's tier bit, plus bit 0x04000000 in every case.
     */
    public static final int addAllBits(int mask) {
        for (int i = 4; i <= 16; i++) {
            if (isBitSet(activeSide.companionMask, i - 4)) {
                mask |= tierBonus(i);
            }
        }
        mask |= 0x04000000;
        return mask;
    }

    public static final int addBaseBonus(int mask) {
        return mask | baseBonus();
    }

    public static final int addTierBonus(int mask) {
        return mask | tierBonus(activeState.kind);
    }

    public static final int baseBonus() {
        // With no active side the base bit is 0; kind 2 gives 0x80 << 2 = 0x200.
        return (activeSide == null
                ? 0 : (0x00000080 << (activeSide.kind)));
    }

    public static final int tierBonus(int firstRune) {
        // Tier index 4 maps to 0x800, 5 to 0x1000, and so on one bit per index.
        return (0x00000800 << (tierIndex(firstRune) - 4));
    }

    /**
     * Runes up to 17 are their own index; 18 and 21 give 4, 20 gives 6, 19 gives 12, and any other
     * value -1.
     */
    public static final int tierIndex(int firstRune) {
        if (firstRune <= 17) {
            return firstRune;
        }
        switch (firstRune) {
            case 20:
                return 6;
            case 18:
            case 21:
                return 4;
            case 19:
                return 12;
        }
        return -1;
    }
}
