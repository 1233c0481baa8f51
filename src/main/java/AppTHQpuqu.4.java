/*
 * Runs a card-game round in two parts: a queue of pending action ids and a row of up to three card
 * slots. Triggers come into triggerEvent, which turns game events into action ids with addAction.
 * Each id is queued once in cellOwners and is marked as seen in the seedB bitmask when it leaves
 * the queue, so it can never be queued again. The slot part keeps parallel arrays indexed by slot,
 * each with up to three entries, plus a cursor; save and load write and read those arrays in one
 * fixed byte order. Most values come from GameMidlet frame tables, where table 11 is looked up by
 * card suit and table 12 by card value.
 */
import javax.microedition.lcdui.Graphics;

public class AppTHQpuqu extends GameMidlet {
    public static boolean cheatsEnabled;
    public static int clipWidth;
    public static int cursorRow;
    public static int gameState2;
    public static int cornerSize;
    public static int selectedIndex;
    public static int cursor2;
    public static long seedValue;
    public static int scrollOffset;
    public static int menuPage;
    public static int lastKey;
    public static int elapsedTime3;
    public static int flashTimer;
    public static boolean allowAll;
    /**
     * Shared text output: getKey and getSlotText build their results here and return its contents
     * as a String.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static StringBuffer smallBuffer = new StringBuffer(100);
    public static boolean extraFlag;
    public static byte lastCardValue;
    public static byte[] board;
    public static long baseTime2;
    public static int frameCount2;
    public static byte activePlayer;
    public static GameUnit[] players;
    public static byte[] deckBytes;
    public static byte gameMode;
    public static byte candidateCount;
    /**
     * Holds queued action ids from index 0 up to handCount; addAction caps the queue at 10
     * entries.
     */
    public static int[][] aiTables;
    public static byte[] lineBuffer2;
    public static byte[] candidateCells;
    public static FontCache player;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridX;
    public static int chosenCandidate;
    public static long seedB;
    /**
     * Number of live entries in cellOwners; the queue is empty at zero.
     */
    public static byte[] cellOwners;
    /**
     * Bitmask indexed by action id; a set bit means the action has already left the queue and
     * addAction will refuse it.
     */
    public static byte handCount;
    public static boolean gameStarted;
    public static byte hotKey;
    public static int phaseStartTime;
    public static byte faceDownCount;
    /**
     * Last action removed by discardFirst; trigger 6 sets it to -1 so that wasLastTile matches
     * nothing valid.
     */
    public static byte introStage;
    public static byte drawCount;
    /**
     * Index of the selected slot, or -1 for none; the slot methods below index the slot arrays
     * with it directly.
     */
    public static byte pileCount;
    /**
     * A negative suit marks a hidden slot that addSlot filled with random tiles instead of table
     * data.
     */
    public static byte cursorSlot;
    public static byte[] cardSuits;
    public static byte[] cardRanks;
    public static byte[] cardRankAlt;
    /**
     * Per-slot progression state; updateSlot moves it from 0 to 1 to 2, and decrementValue can
     * move it back.
     */
    public static byte[] cardTargets;
    public static byte[] cardStates;
    public static byte[][] cardLayers;
    /**
     * Current value of each slot, from computeValue, and the row index passed to the frame tables
     * for sizes 8 and 9.
     */
    public static byte[] cardDepths;
    public static int[] iconIds;
    public static int[][] pileSlots;
    public static int extraCount;
    public static byte endByte;
    public static boolean dirty22;
    public static int markerX;
    public static int markerY;
    public static byte[] firstRunesData;
    public static GameUnit activeSide;
    public static GameUnit activeState;
    public static int targetX;
    public static int targetY;
    public static long cursorPos2;
    public static byte[] hasMove;
    public static boolean cheatToggle;
    private static Graphics[] bufferGraphics;
    public static Menu activeDialog;
    private static boolean cardMovable;
    private static int timer2;
    public static boolean messageShown;
    public static int lastKeyTime;
    public static int statCount;
    public static int statTotal;
    public static String gameLinkName;
    public static int bestScore;
    public static boolean loadingText;

    /**
     * Ends a phase according to hotKey (0 and 1 are set by beginPhaseA and beginPhaseB). In every
     * case it then starts phase 1 unless a message is on screen, and commitState runs last
     * whatever branch was taken.
     */
    public static final void handlePhaseEnd() {
        if (hotKey == 0) {
            // Flushes the font cache and releases its entries before anything that may draw a new
            // message.
            player.flush();
            ResourcePack.release(player.entries);
            if (shouldShowNotice()) {
                // loadingText is true only while string 51 is fetched and shown, so code called in
                // between can see that a notice is being loaded.
                updateState(true);
                loadingText = true;
                showMessage(GameMidlet.getString(51));
                loadingText = false;
            } else {
                // The round completes with false only when the head queued action is 19 or 20; an
                // empty queue still reads whatever id is left in slot 0.
                completeRound(cellOwners[0] != 19 && cellOwners[0] != 20);
            }
        } else if (hotKey == 1) {
            if (hasNextStep()) {
                // When more steps remain, an action still in the queue restarts phase 1; with an
                // empty queue, dialog string 16 is shown instead.
                if (hasHand()) {
                    setPhase(1);
                    startTransition(true, false, false, false);
                } else {
                    showDialog(null, GameMidlet.getString(16), false, true);
                }
            } else {
                String message = null;
                if (shouldShowNotice()) {
                    loadingText = true;
                    message = GameMidlet.getString(51);
                    loadingText = false;
                }
                showSummary(message, true);
            }
        } else if (hotKey == 2) {
            showSummary(null, false);
        }
        if (!messageShown) {
            setPhase(1);
            // The first transition flag is true while the elapsed percent is below 100; the last
            // flag is false only after the hotKey 1 branch.
            startTransition(GameMidlet.getElapsedPercent() < 100, false, false, hotKey != 1);
        }
        commitState();
    }

    public final String getName() {
        return getKey();
    }

    public final String getPath() {
        return getKey();
    }

    /**
     * Builds text for the head queued action: tryPlayOp gets 156 plus that id, and for id 44
     * insertNumber is also called on textBuffer with 0 and 10. The result is read from the shared
     * textBuffer, so getName and getPath return the same string.
     */
    public final String getKey() {
        tryPlayOp(156 + cellOwners[0]);
        if (cellOwners[0] == 44) {
            insertNumber(textBuffer, 0, 10);
        }
        return textBuffer.toString();
    }

    public static void beginPhaseA() {
        hotKey = (byte) 0;
        phaseStartTime = GameMidlet.getCurrentState();
    }

    public static void beginPhaseB() {
        hotKey = (byte) 1;
        phaseStartTime = GameMidlet.getCurrentState();
    }

    public static boolean isHandActive() {
        return hasHand();
    }

    public static final boolean isActive() {
        return gameStarted;
    }

    public static final boolean canCall() {
        // Calls are allowed only while the queue is running, the mode is not 1 and the intro has
        // not gone past stage 2.
        return (gameStarted && gameMode != 1 && introStage <= 2);
    }

    public static final boolean isStageTwo() {
        return introStage == 2;
    }

    public static final void trigger(byte triggerType) {
        triggerEvent(triggerType, -1, -1);
    }

    /**
     * Turns a trigger into zero or more queued actions. Nothing happens once gameStarted is false.
     * Types 1 to 7 are dropped in mode 1 or after intro stage 3, while type 0 and types 8 and
     * above still pass. cardIndex and actionType are -1 when trigger() calls this, so the index
     * checks in cases 1 and 2 then match nothing.
     */
    public static final void triggerEvent(byte triggerType, int cardIndex, int actionType) {
        if (!isActive()) {
            return;
        }

        if (triggerType < 8 && triggerType > 0 && (gameMode == 1 || introStage > 3)) {
            return;
        }

        switch (triggerType) {
            case 0: // Stage transition
                // Each type 0 trigger moves the intro forward one stage; stages 1 to 3 queue
                // actions 0, 14 and 24 in turn, and stage 2 also calls beginStageTwo first.
                introStage++;
                if (introStage <= 3) {
                    switch (introStage) {
                        case 1:
                            addAction((byte) 0);
                            return;
                        case 2:
                            beginStageTwo();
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
                if (hasMoveAvailable()) {
                    addAction((byte) 41);
                    return;
                }
                GameUnit opponent = players[1];
                boolean found = false;
                for (int i = 0; i < 4; i++) {
                    if (GameUnit.countInSlot((short) opponent.slotBits, i) > 0) {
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
                // Nothing is queued here until frameCount2 reaches 1. For indexes 1 to 4, added
                // holds the result of the action 8 attempt when actionType is 1, so action 9 can
                // still follow if 8 was refused.
                if (frameCount2 >= 1) {
                    if (1 <= cardIndex && cardIndex <= 4) {
                        added = addAction((byte) 4);
                        if (actionType == 1) {
                            added = addAction((byte) 8);
                        }
                    } else if (cardIndex == 7 || cardIndex == 16) {
                        added = addAction((byte) 5);
                    } else if (cardIndex == 6) {
                        added = addAction((byte) 6);
                    } else if (cardIndex == 5) {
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
                if (cardIndex == 4) {
                    addAction((byte) 10);
                    // This break leaves the switch just as the return after action 11 does.
                    break;
                } else if (cardIndex == 5)
                    addAction((byte) 11);
                return;

            case 3:
                if (introStage == 2 && frameCount2 > 2 && activePlayer == 0) {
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
                    if (activeSide.isDone()) {
                        addAction((byte) 20);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }

            case 6:
                drawCount = (byte) -1;
                return;

            case 7:
                if (introStage > 1) {
                    return;
                }
                // Clears the queue without marking the dropped ids as seen, so they can be queued
                // again. It then refills it, with action 13 first when it is the active player's
                // turn.
                handCount = (byte) 0;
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
                mixHash((byte) 9);
                return;

            case 8:
                // Needs more than one bit set in cardMask; for example a mask of 0b101 has two
                // bits and queues action 25.
                if (canCall() && GameMidlet.bitCount(activeSide.cardMask) > 1) {
                    addAction((byte) 25);
                    return;
                }
                return;
            case 9:
                addAction((byte) 28);
                showInfo();
                return;

            case 10:
                if (GameMidlet.bitCount(activeSide.cardMask) >= 4) {
                    addAction((byte) 32);
                    return;
                }
                return;
            case 11:
                if (isCardInPile(3)) {
                    addAction((byte) 35);
                    return;
                }
                return;
            case 12:
                if (countSetBits(activeSide.bonusMask) > 0) {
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
                if (isCardInPile(5)) {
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
     * is stopped, the id is already marked in seedB, 10 ids are queued, or the id is already
     * waiting. Each add restarts timer2 through resetTimer2.
     */
    public static final boolean addAction(byte action) {
        if (!isActive() || hasFlag(action) || handCount >= 10) {
            return false;
        }

        boolean duplicate = false;
        for (int i = 0; i < handCount; i++) {
            if (cellOwners[i] == action) {
                duplicate = true;
                break;
            }
        }

        if (!duplicate) {
            cellOwners[handCount] = action;
            handCount++;
            resetTimer2();
        }

        return !duplicate;
    }

    public static final boolean showHandWarning() {
        if (hasHand()) {
            // Pending command 70 is set only while actions are queued; the return value tells the
            // caller whether it was set.
            GameMidlet.setPendingCommand(70);
            return true;
        }
        return false;
    }

    public static final boolean hasHand() {
        return (handCount > 0);
    }

    public static final boolean isFirstTile(byte action) {
        return (hasHand() && cellOwners[0] == action);
    }

    /**
     * Takes the head action off the queue. Its id is marked as seen and kept in drawCount before
     * it leaves. Once 45 ids are marked, gameStarted turns false and the whole action system
     * stops. Ids listed in canExtend are not removed; they become the next id in place. For
     * example, a head of 7 becomes 8, and 8 is then already in the queue and will be shown next.
     */
    public static void discardFirst() {
        if (!hasHand()) {
            return;
        } else {
            mixHash(cellOwners[0]);
            drawCount = cellOwners[0];
            if (isReady3()) {
                gameStarted = false;
            }
            if (canExtend()) {
                cellOwners[0]++;
            } else {
                removeAt(0);
            }
            // timer2 restarts only when another action is still waiting, and the screen refreshes
            // either way.
            if (hasHand()) {
                resetTimer2();
            }
            refreshScreen();
            return;
        }
    }

    /**
     * Marks every queued id as seen before emptying the queue, unlike the queue reset in trigger
     * 7.
     */
    public static void flushAll2() {
        for (int i = 0; i < handCount; i++) {
            mixHash(cellOwners[i]);
        }
        handCount = (byte) 0;
        refreshScreen();
    }

    private static final void mixHash(byte action) {
        // Sets the bit whose index is the action id; seedB is a long, so the ids used here stay
        // within its bit range.
        seedB = setBit(seedB, action, true);
        return;
    }

    /**
     * Removes one entry by shifting later entries down one place, which keeps the queue order. A
     * negative index or an empty queue leaves it unchanged.
     */
    private static final void removeAt(int index) {
        if (index < 0 || handCount <= 0)
            return;

        handCount--;
        while (index < handCount) {
            cellOwners[index] = cellOwners[index + 1];
            index++;
        }
        return;
    }

    private static final boolean isReady3() {
        // The queue stops only when exactly 45 distinct ids have been marked as seen.
        return (countSetBits(seedB) == 45);
    }

    public static final boolean wasLastTile(byte action) {
        return (drawCount == action);
    }

    public static final boolean hasFlag(byte action) {
        return isBitSet(seedB, action);
    }

    // Actions whose bit is set in this mask move on to the next action instead of leaving the queue
    private static final boolean canExtend() {
        return isBitSet(6812730474497L, cellOwners[0]);
    }

    public static final boolean isFinished() {
        int currentState = GameMidlet.getCurrentState();
        // True only for states 3, 5, 13 and 23 as reported by GameMidlet.getCurrentState.
        return currentState == 3 || currentState == 5 || currentState == 13 || currentState == 23;
    }

    public final boolean canClaim() {
        // Needs input to be ready, plus either more than one queued action or an open menu.
        return isReadyForInput() && (handCount > 1 || isMenuOpen());
    }

    /**
     * Empties the slot row; the slot arrays keep their old contents, but pileCount 0 makes them
     * unused.
     */
    public static final void resetSlots() {
        pileCount = (byte) 0;
        cursorSlot = (byte) -1;
        extraCount = 0;
        endByte = (byte) 0;
    }

    /**
     * Writes pileCount and cursorSlot, then all three slot entries whether they are in use or not,
     * then extraCount and endByte. Returns the offset just past the data. The order must match
     * load exactly.
     */
    public static final int save(byte[] buffer, int offset) {
        buffer[offset++] = (byte) pileCount;
        buffer[offset++] = (byte) cursorSlot;
        for (int i = 0; i < 3; i++) {
            buffer[offset++] = cardSuits[i];
            buffer[offset++] = cardRanks[i];
            buffer[offset++] = cardRankAlt[i];
            buffer[offset++] = cardTargets[i];
            buffer[offset++] = cardStates[i];
            for (int j = 0; j < 4; j++) {
                buffer[offset++] = cardLayers[i][j];
            }
            buffer[offset++] = cardDepths[i];
            offset = GameMidlet.writeInt(buffer, offset, iconIds[i]);
            offset = GameMidlet.writeInt(buffer, offset, pileSlots[i][0]);
            offset = GameMidlet.writeInt(buffer, offset, pileSlots[i][1]);
        }
        offset = GameMidlet.writeInt(buffer, offset, extraCount);
        buffer[offset++] = endByte;
        return offset;
    }

    /**
     * Reads the layout written by save, taking each int as four bytes: 2 header bytes, 22 bytes
     * for each of 3 slots, then 4 bytes of extraCount and 1 endByte, for 73 bytes in all.
     * cursorSlot comes back as stored, including -1.
     */
    public static final int load(byte[] buffer, int offset) {
        pileCount = buffer[offset++];
        cursorSlot = buffer[offset++];
        for (int i = 0; i < 3; i++) {
            cardSuits[i] = buffer[offset++];
            cardRanks[i] = buffer[offset++];
            cardRankAlt[i] = buffer[offset++];
            cardTargets[i] = buffer[offset++];
            cardStates[i] = buffer[offset++];
            for (int j = 0; j < 4; j++) {
                cardLayers[i][j] = buffer[offset++];
            }
            cardDepths[i] = buffer[offset++];
            iconIds[i] = GameMidlet.readInt(buffer, offset);
            offset += 4;
            pileSlots[i][0] = GameMidlet.readInt(buffer, offset);
            offset += 4;
            pileSlots[i][1] = GameMidlet.readInt(buffer, offset);
            offset += 4;
        }
        extraCount = GameMidlet.readInt(buffer, offset);
        offset += 4;
        endByte = buffer[offset++];
        return offset;
    }

    public static boolean isEmpty() {
        return pileCount <= 0;
    }

    public static boolean canDraw() {
        return canAdvance();
    }

    public static void advance2() {
        incrementValue();
    }

    /**
     * The current value can advance only if it is below the last row for its table size and the
     * next row has a zero in column 0. For size 8 the limit is 125: a value of 124 checks row 125,
     * and a value of 125 always stops.
     */
    public static final boolean canAdvance() {
        int i = currentValue();
        int maxSize = getMaxSize(cursorSlot);
        // Table size 8 has 126 rows and size 9 has 10, so the last index allowed is 125 or 9.
        if (i >= (maxSize == 8 ? 126 : 10) - 1 || GameMidlet.getFrameValue(maxSize, i + 1, 0) != 0) {
            return false;
        }
        return true;
    }

    public static boolean canStop() {
        // Stopping is allowed when no slot is selected, or when the selected slot is in state 1
        // and has not yet reached its target depth.
        return (currentValue() == -1 || (cardStates[cursorSlot] == 1 && !isComplete()));
    }

    private static final boolean isComplete() {
        // Column 13 of the suit row gives the target depth that cardDepths must reach.
        return (GameMidlet.getFrameValue(11, cardSuits[cursorSlot], 13) == cardDepths[cursorSlot]);
    }

    public static final int currentValue() {
        if (cursorSlot < 0) {
            return -1;
        }
        return iconIds[cursorSlot];
    }

    /**
     * Hidden slots, which have a negative suit, return -1. Otherwise the state picks a column of
     * table 11: state 0 reads column 1, state 1 reads column 3 and any other state reads column 9.
     * As a side effect, a result of 125 sets introStage to 1 when extractField(17L) returns 1.
     */
    public static final int computeValue(byte action) {
        if (action >= 0 && cardSuits[action] < 0) {
            return -1;
        }
        int set = 9;
        switch (cardStates[action]) {
            case 1:
                set = 3;
                break;
            case 0:
                set = 1;
                break;
        }
        int i = GameMidlet.getFrameValue(11, cardSuits[action], set);
        if (i == 125 && extractField(17L) == 1) {
            introStage = 1;
        }
        return i;
    }

    public static final boolean isBlocked() {
        // A hidden selected slot counts as blocked, and so does one whose value already equals
        // what computeValue gives for its state.
        if (cursorSlot >= 0 && cardSuits[cursorSlot] < 0) {
            return true;
        }
        if (computeValue(cursorSlot) == currentValue()) {
            return true;
        }
        return false;
    }

    public static final void incrementValue() {
        // Requires a selected slot: cursorSlot -1 would index the arrays with -1.
        iconIds[cursorSlot]++;
        resetTimer2();
    }

    public static final void decrementValue() {
        // Steps back one state only when the slot's pile suit equals the card value for the
        // previous state; state 0 never goes lower.
        if (cardStates[cursorSlot] > 0 && getPileSuit(cursorSlot) == getCardValue(cursorSlot, cardStates[cursorSlot] - 1)) {
            cardStates[cursorSlot]--;
        }
        return;
    }

    /**
     * Moves the selected slot on one state. From state 1, the depth can first grow by one, and the
     * slot either moves to state 2 or, if the card is movable, stays in state 1 and pushes a move
     * at the side's level. From state 0 it always moves to state 1 and pushes a move when a next
     * rank exists. The value is recomputed only when the state really changed and the slot is not
     * hidden.
     */
    private static final void updateSlot(boolean withDepth) {
        if (cardStates[cursorSlot] < 2) {
            byte oldState = cardStates[cursorSlot];
            if (cardStates[cursorSlot] == 1) {
                if (oldState == 1 && withDepth) {
                    cardDepths[cursorSlot]++;
                }
                if (isCardMovable() == false) {
                    cardStates[cursorSlot]++;
                } else {
                    pushMove(getNextRank(), activeSide.level, false);
                }
            } else {
                cardStates[cursorSlot]++;
                byte nextSlot;
                if ((nextSlot = getNextRank()) != -1) {
                    pushMove(nextSlot, activeSide.level, false);
                }
            }

            if (oldState != cardStates[cursorSlot] && (cursorSlot >= 0 && cardSuits[cursorSlot] < 0) == false) {
                iconIds[cursorSlot] = computeValue(cursorSlot);
            }
            return;
        } else {
            // At state 2 or above, only a hidden slot is acted on: its card is flipped and the
            // slot removed.
            if (cursorSlot >= 0 && cardSuits[cursorSlot] < 0) {
                flipPileCard(cursorSlot);
                removeSlot2(cursorSlot);
            }
            return;
        }
    }

    public static void selectTile() {
        byte y;
        // Selects the slot that holds the active side's tile; the cursor stays as it was if no
        // slot has it.
        if ((y = findSlot(activeSide.tileId)) != -1) {
            setCursor(y);
        }
    }

    /**
     * Hidden slots return their raw rank from getRankAt. Visible slots return -1 when they cannot
     * move, or else the table 11 entry at column 4 plus that rank.
     */
    public static final int getRank(byte index) {
        if (index == -1) {
            return -1;
        }
        if (index >= 0 && cardSuits[index] < 0) {
            return getRankAt(index);
        }
        if (canMoveFrom(index) == false) {
            return -1;
        }
        return GameMidlet.getFrameValue(11, cardSuits[index], 4 + getRankAt(index));
    }

    public static final int getMaxSize(int index) {
        // Size 9 applies only to a slot with a suit of 18 or more in state 2 or later; anything
        // else, including index -1, uses size 8.
        if (index >= 0 && cardSuits[index] >= 18 && cardStates[index] >= 2) {
            return 9;
        }
        return 8;
    }

    public static final String getSlotText() {
        int a = currentValue();
        int b = 0;
        int c = getMaxSize(cursorSlot);
        // The string id is 474 plus the current value, plus 126 more for size 9. For example,
        // value 3 at size 9 gives 603. Column 4 of that row decides whether the side's name is
        // inserted at offset 0.
        formatString(GameMidlet.getString(474 + a + (c == 9 ? 126 : 0)));
        if (GameMidlet.getFrameValue(c, a, 4) != 0) {
            GameMidlet.insertText(textBuffer, b, activeSide.name);
        }
        return textBuffer.toString();
    }

    public static final String getStatus(boolean noDetails) {
        int size = getMaxSize(cursorSlot);
        int cardValue = GameMidlet.getFrameValue(size, currentValue(), noDetails == false ? 3 : 1);

        // Table 12 column 0 gives the kind of value: 1 or 2 gives string 240 plus the value, 0
        // gives the active side's name, and anything else gives null.
        switch (GameMidlet.getFrameValue(12, cardValue, 0)) {
            case 1:
            case 2:
                return GameMidlet.getString(240 + GameMidlet.getFrameValue(size, currentValue(), noDetails == false ? 3 : 1));
            case 0:
                return activeSide.name;
            default:
                return null;

        }
    }

    public static final void drawSlot(boolean withExtra) {
        // The panel flag is true until the elapsed percent passes 300. The header is clipped to an
        // area inset 3 pixels on the left and 6 pixels narrower than the camera width.
        drawPanel((byte) 2, !(GameMidlet.getElapsedPercent() > 300), -1);
        GameMidlet.pushClip(3, 1, GameMidlet.cameraX - 6, GameMidlet.clipHeight - 4);
        // withExtra picks column 1, and its absence picks column 3, the reverse of getStatus's
        // flag, so both read the same column for the same screen. The header flag is false only
        // when the table 12 kind is 2.
        drawHeader(GameMidlet.getFrameValue(12, GameMidlet.getFrameValue(getMaxSize(cursorSlot), currentValue(), withExtra == true ? 1 : 3), 0) != 2, withExtra, GameMidlet.getFrameTime());
        GameMidlet.popClip();
        GameMidlet.drawOutfit(GameMidlet.graphics, getSlotIcon(GameMidlet.getFrameValue(getMaxSize(cursorSlot), currentValue(), withExtra == true ? 1 : 3)), 3, 2);
        return;
    }

    /**
     * Fills a new slot at the end of the row and selects it. A full row first loses its last slot.
     * A non-negative card value copies its data from table 11. A negative value makes a hidden
     * slot with a random tile, one random rare layer and random position offsets that scale with
     * the side's level.
     */
    public static final void addSlot(byte cardValue) {
        if (pileCount >= 3) {
            removeSlot2(pileCount - 1);
        }
        boolean visible = (cardValue >= 0);
        setCursor(pileCount);
        cardSuits[pileCount] = cardValue;
        cardRanks[pileCount] = activeSide.tileId;
        cardStates[pileCount] = 0;
        if (visible) {
            cardRankAlt[pileCount] = (byte) GameMidlet.getFrameValue(11, cardValue, 2);
            cardTargets[pileCount] = (byte) GameMidlet.getFrameValue(11, cardValue, 8);
            applyPath(cardRankAlt[pileCount]);
        } else {
            cardRankAlt[pileCount] = (byte) randomTile();
            cardTargets[pileCount] = cardRankAlt[pileCount];
            dirty22 = true;
        }
        for (int i = 0; i < 4; i++) {
            if (visible) {
                cardLayers[pileCount][i] = (byte) GameMidlet.getFrameValue(11, cardValue, 4 + i);
                continue;
            } else {
                if (i == 0) {
                    cardLayers[pileCount][i] = randomRareTile();
                    continue;
                } else {
                    cardLayers[pileCount][i] = -1;
                    continue;
                }
            }
        }
        cardDepths[pileCount] = 0;
        iconIds[pileCount] = computeValue((byte) pileCount);

        int posX = 0;
        int posY = 0;
        if (visible) {
            // cursorSlot was just set to the new index, so these read the new card's own columns
            // 10 and 11.
            posX = GameMidlet.getFrameValue(11, cardSuits[cursorSlot], 10);
            posY = GameMidlet.getFrameValue(11, cardSuits[cursorSlot], 11);
        } else {
            posX = 20 + GameMidlet.randomInt(10 * activeSide.level);
            posY = 20 + GameMidlet.randomInt(15 * activeSide.level);
        }

        pileSlots[pileCount][0] = posX;
        pileSlots[pileCount][1] = posY;
        // Searched before pileCount grows, so the new slot never matches itself.
        byte y1 = findSlot(cardRankAlt[pileCount]), y2 = findSlot(cardTargets[pileCount]);
        pileCount++;
        if (visible && pileCount > 1) {
            // Removing a slot copies the last slot, which is the new one, into the removed index,
            // so the cursor follows it there. For example, with 2 slots the new one sits at 2; if
            // y1 is 0, slot 2 moves to 0, the count goes back to 2 and the cursor becomes 0.
            if (y1 >= 0) {
                removeSlot2(y1);
                setCursor((byte) y1);
            }
            if (y2 >= 0 && y2 != y1) {
                removeSlot2(y2);
                // Removing y2 moves the current last slot into y2, and the cursor follows it only
                // when y2 is the lower index.
                if (y2 < cursorSlot) {
                    setCursor((byte) y2);
                }
            }
        }
        // Trigger 13 may queue action 33 through isFlagTwoSet now that the row has changed.
        trigger((byte) 13);
        return;
    }

    public static final void setCursor(byte index) {
        cursorSlot = index;
    }

    public static final byte randomTile() {
        byte newTile;
        do {
            // Draws until the tile is allowed: it must be in the side's cardMask unless both cheat
            // flags are on, must not already be in a slot, and must be neither pile-available nor
            // pile-blocked.
            newTile = (byte) GameMidlet.randomInt((byte) 13);
        } while ((!(cheatsEnabled && cheatToggle) && (newTile < 0 || !isBitSet(activeSide.cardMask, newTile))) || isUsed(newTile) || isPileAvailable(newTile) || isPileBlocked(newTile));
        return newTile;
    }

    public static final byte randomRareTile() {
        int newTile;
        do {
            // Results run from 4 upward; a draw is accepted only when bit newTile minus 4 is set
            // in rareMask, so a mask of 0b100 always yields 6.
            newTile = GameMidlet.randomInt((byte) 12) + 4;
        } while (!isBitSet(activeSide.rareMask, (byte) (newTile - 4)));
        return (byte) newTile;
    }

    /**
     * Returns the first slot whose pile suit equals the tile, or -1 when none matches.
     */
    public static final byte findSlot(byte tile) {
        byte found = -1;
        for (byte i = 0; i < pileCount; i++) {
            if (getPileSuit(i) == tile) {
                found = i;
                break;
            }
        }
        return found;
    }

    public static final boolean hasLeftover() {
        return (findTopCard() != -1);
    }

    public static final boolean isUsed(byte tile) {
        return (findSlot(tile) != -1);
    }

    public static final boolean isOpen(byte tile) {
        return isFlagged(false, tile);
    }

    public static final boolean isClosed(byte tile) {
        return isFlagged(true, tile);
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
                return (found >= 0 && cardSuits[found] < 0) == false;
            }
            return found >= 0 && cardSuits[found] < 0;
        }
        return false;
    }

    /**
     * Removes a slot by copying the last slot into its place, so slot order is not kept. Indexes
     * past the end are ignored. With a single slot only the count drops, and the cursor is left as
     * it is.
     */
    public static final void removeSlot2(int index) {
        if (index > pileCount - 1) {
            return;
        }

        if (pileCount > 1) {
            moveSlot(index, pileCount - 1);
        }
        pileCount--;
    }

    private static final void moveSlot(int dest, int source) {
        // The cursor is cleared only when it pointed at the slot being overwritten.
        if (cursorSlot == dest) {
            cursorSlot = -1;
        }
        if (source != dest) {
            cardSuits[dest] = cardSuits[source];
            cardRanks[dest] = cardRanks[source];
            cardRankAlt[dest] = cardRankAlt[source];
            cardTargets[dest] = cardTargets[source];
            cardStates[dest] = cardStates[source];
            for (int i = 0; i < 4; i++) {
                cardLayers[dest][i] = cardLayers[source][i];
            }
            pileSlots[dest][0] = pileSlots[source][0];
            pileSlots[dest][1] = pileSlots[source][1];
            cardDepths[dest] = cardDepths[source];
            iconIds[dest] = iconIds[source];
        }
    }

    public static boolean isFull() {
        return (pileCount >= 3);
    }

    public static boolean canAddFrom() {
        // True only when a visible slot holds the active side's tile.
        return isClosed(activeSide.tileId);
    }

}
