/*
 * Keeps the game's global state in static fields and runs quest bookkeeping, character creation,
 * stat spending, levelling, companion swaps and random route events on top of GameMidlet helpers.
 * Quests live in parallel arrays indexed by slot below questCount, with currentQuest naming one
 * slot or -1, and a slot's stage 0, 1 or 2 picks its giver, target or return location. Finishing a
 * quest pays its rewards and may call levelUp, which leaves levelUpPending set until clearLevelUp
 * runs. saveState and loadState must walk the same fields in the same order, so a field added to
 * one must be added to the other at the same position. Exits are stored four per location, so exit
 * index location * 4 + direction addresses both exitTargets and the bits of routeMask.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Most members are static and shared; createCharacter, handleCharacterInput and
 * currentQuestDescription are the instance methods.
 */
public class AppTHQpuqu extends GameMidlet {
    // Both flags together treat every location as already known.
    public static boolean debugMode;
    public static int miscC;
    public static int miscD;
    public static int miscG;
    public static int miscI;
    public static int miscJ;
    public static int miscK;
    public static long miscLongD;
    public static int miscZ;
    public static int miscA;
    public static int miscAA;
    /**
     * Shared text scratch buffer: loadText, setText and the title builders refill it, so callers
     * keep the String returned by toString rather than the buffer.
     */
    public static StringBuffer textBuffer = new StringBuffer(1000);
    public static boolean miscFlagE;
    public static boolean gameStarted;
    public static byte miscByteB;
    public static boolean storyFlag;
    public static boolean miscFlagK;
    public static byte miscByteD;
    public static byte miscByteE;
    public static boolean miscFlagL;
    public static byte miscByteF;
    public static boolean miscFlagP;
    public static boolean miscFlagQ;
    public static byte miscByteG;
    public static int[][] miscTableB;
    public static byte[] miscBytesF;
    public static int[] miscIntsB;
    public static byte[] miscBytesG;
    public static byte miscByteH;
    public static int miscAJ;
    public static long miscLongH;
    public static long miscLongI;
    public static byte miscByteK;
    public static byte introState;
    public static byte miscByteM;
    /**
     * Number of used slots in the parallel quest arrays; every loop over quests stops below it.
     */
    public static byte questCount;
    /**
     * Slot of the selected quest, or negative for none; the accessors below then return -1, false
     * or the stored reward values.
     */
    public static byte currentQuest;
    // Quest id per slot; a negative id marks a generated quest.
    public static byte[] questIds;
    public static byte[] giverLocations;
    public static byte[] targetLocations;
    public static byte[] returnLocations;
    /**
     * Per slot stage: 0 means go to the giver, 1 to the target, 2 to the return location, as
     * questLocationForStage maps it.
     */
    public static byte[] questStages;
    /**
     * Row of objectives per slot, indexed by questProgress; isObjectiveActive only reads it while
     * progress is below 4.
     */
    public static byte[][] questObjectives;
    public static byte[] questProgress;
    public static int[] miscIntsC;
    // Per quest: [0] experience reward, [1] gold reward.
    public static int[][] questRewards;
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
    public static Actor player;
    public static Actor companion;
    public static Actor savedCompanion;
    public static long savedFlags;
    /**
     * One bit per exit index, tested by hasVisitedRoute and saved as an 8-byte long.
     */
    public static long routeMask;
    /**
     * tryRandomRouteEvent only rolls while this is below 4.
     */
    public static byte encounterCount;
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
    private static boolean miscFlagAD;
    // Four exits per location: the location each exit leads to, or -1.
    public static final byte[] exitTargets;
    public static int miscAU;
    public static int miscAV;
    public static int miscAW;
    /**
     * Location the player is travelling to; exitIndex finds the exit of player.location whose
     * target equals it.
     */
    public static byte travelTarget;
    public static int miscAX;
    public static int miscAY;
    public static int miscAZ;
    public static boolean revealMap;
    private static Graphics graphics;
    public static final int miscBA;
    public static int shownStat;
    private static boolean miscFlagAE;
    private static int miscCB;
    /**
     * True while character-select focus sits on the button row instead of the portrait grid.
     */
    public static boolean buttonsFocused;
    private static int miscCC;
    public static int[] miscIntsE;
    /**
     * Grid movement in handleCharacterInput waits until currentTime is more than 200 past this.
     */
    public static int lastInputTime;
    public static boolean miscFlagV;
    public static int miscBP;
    public static String miscText;
    private static boolean miscFlagAF;
    public static int miscBQ;
    public static int miscBR;
    public static int miscBS;
    public static int miscBT;
    public static int miscBU;
    public static int miscBV;
    public static boolean miscFlagAA;
    public static int miscBW;
    public static int miscBX;
    public static boolean miscFlagAB;
    public static byte miscByteX;
    private static boolean miscFlagAG;
    public static boolean miscFlagAC;

    /**
     * Closed only when the player is not above the story level and already knows four or more
     * locations; knowing three, or being above the level, keeps it open.
     */
    public static boolean isStoryGateOpen() {
        Actor hero;
        if (!isAboveStoryLevel() && GameMidlet.bitCount((hero = AppTHQpuqu.player).knownLocations) >= 4) {
            return false;
        }
        return true;
    }

    /**
     * True when no story quest remains or the player's level exceeds column 12 of table 11 for the
     * current story quest; a level equal to that value is not above it.
     */
    public static final boolean isAboveStoryLevel() {
        if (storyQuest >= 0 && player.level <= GameMidlet.tableValue(11, storyQuest, 12)) {
            return false;
        }
        return true;
    }

    public static void offerStoryQuest() {
        offerQuest(storyQuest);
    }

    public static void offerSideQuest() {
        offerQuest((byte) -1);
    }

    /**
     * A pending offer is marked not accepted, and the selection is dropped unless the player
     * stands at its location, so the quest stays selected where it was offered; questPending is
     * cleared in both cases before the screen closes.
     */
    public static void closeQuestDialog() {
        if (questPending) {
            setQuestAccepted(false);
            if (player.location != currentQuestLocation()) {
                currentQuest = -1;
            }
        }
        questPending = false;
        closeQuestScreen();
    }

    /**
     * Id 0 is the quest whose completion makes finishQuest set introState to 2.
     */
    public static boolean isFirstQuestActive() {
        if (currentQuest >= 0 && questIds[currentQuest] == 0) {
            return true;
        }
        return false;
    }

    public static void dismissDialog() {
        returnToMap();
    }

    public static void finishMessages() {
        while (hasQueuedMessage()) {
            showNextMessage();
        }
        returnToMap();
    }

    public static void cancelDialog() {
        returnToMap();
    }

    /**
     * Queued messages are drained first so none are lost when the map returns; a quest with id 18
     * is not flagged accepted here.
     */
    public static void acceptQuest() {
        while (hasQueuedMessage()) {
            showNextMessage();
        }
        if (questIds[currentQuest] != 18) {
            setQuestAccepted(true);
        }
        returnToMap();
    }

    /**
     * The map is restored and the dialog reset to page 0 before quests 17 and 12 start their
     * scene, so the scene begins from a clean dialog.
     */
    public static void declineQuest() {
        returnToMap();
        Dialog.page = 0;
        if (isCurrentQuest(17) || isCurrentQuest(12)) {
            startQuestScene();
        }
    }

    private static final boolean isCurrentQuest(int id) {
        if (currentQuest >= 0 && questIds[currentQuest] == id) {
            return true;
        }
        return false;
    }

    /**
     * The id is read before finishQuest and removeQuest run, because afterwards currentQuest may
     * no longer point at that quest.
     */
    public static void completeQuest() {
        boolean wasQuest17 = isCurrentQuest(17);
        while (hasQueuedMessage()) {
            showNextMessage();
        }
        finishQuest(currentQuest);
        removeQuest(currentQuest);
        if (wasQuest17) {
            Dialog.show();
        }
    }

    /**
     * Takes the quest offered at the player's location, if any, starting and accepting it without
     * a dialog.
     */
    public static void takeLocalQuest() {
        byte quest;
        if ((quest = questAt(player.location)) >= 0) {
            startQuest(questAt(player.location));
            setQuestAccepted(true);
        }
    }

    public static void closeLevelUp() {
        setScreen((byte) 11);
        clearLevelUp();
    }

    public static boolean hasActiveObjective() {
        return isCurrentObjectiveActive();
    }

    public static boolean isAtReturnLocation() {
        if (currentQuest < 0) {
            return false;
        }
        if (player.location == returnLocations[currentQuest]) {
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
        if (((quest = AppTHQpuqu.currentQuest) >= 0 && questIds[quest] < 0 ? 1 : 0) != 0) {
            return false;
        }
        if (player.location == currentQuestLocation()) {
            return true;
        }
        return false;
    }

    public static boolean isQuestInProgress() {
        if (currentQuest < 0) {
            return false;
        }
        if (questStages[currentQuest] == 1 && isCurrentObjectiveActive()) {
            return true;
        }
        return false;
    }

    public static final boolean isCurrentObjectiveActive() {
        return isObjectiveActive(currentQuest);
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
        return objectiveOf(currentQuest);
    }

    /**
     * Reads the objective at the quest's current progress; a negative slot yields -1 instead.
     */
    public static final byte objectiveOf(int quest) {
        if (quest < 0) {
            return -1;
        }
        return questObjectives[quest][questProgress[quest]];
    }

    public static final byte currentQuestLocation() {
        return questLocation(currentQuest);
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
        if (((slot = (byte) quest) >= 0 && questIds[slot] < 0 ? 1 : 0) != 0) {
            stage = 1;
        }
        switch (stage) {
            case 0:
                return giverLocations[quest];
            case 1:
                return targetLocations[quest];
            case 2:
                return returnLocations[quest];
            default:
                return -1;
        }
    }

    public static final int currentReward(boolean experience) {
        return questReward(currentQuest, experience);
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
        if (!isLocationExplored(player.location)) {
            return true;
        }
        return false;
    }

    public static boolean canStartStoryHere() {
        if (!isBusy() && isStoryQuestHere()) {
            return true;
        }
        return false;
    }

    public static final boolean isStoryQuestHere() {
        return isStoryQuestAt(player.location);
    }

    /**
     * Matches the location against columns 0, 2 and 8 of table 11 for the story quest held in the
     * first non-generated slot.
     */
    public static final boolean isActiveStoryLocation(byte location) {
        byte quest;
        if ((quest = firstStoryQuest()) >= 0 && (GameMidlet.tableValue(11, quest, 0) == location || GameMidlet.tableValue(11, quest, 2) == location || GameMidlet.tableValue(11, quest, 8) == location)) {
            return true;
        }
        return false;
    }

    /**
     * True when the next story quest starts here (column 0 of table 11) and it is not already held
     * as the first story quest in the list, so an accepted quest is not offered again.
     */
    public static final boolean isStoryQuestAt(byte location) {
        if (storyQuest >= 0 && GameMidlet.tableValue(11, storyQuest, 0) == location && firstStoryQuest() != storyQuest) {
            return true;
        }
        return false;
    }

    /**
     * Returns the quest id, not the slot, of the first slot with a non-negative id, or -1 when
     * every slot holds a generated quest or none exist.
     */
    public static final byte firstStoryQuest() {
        byte result = -1;
        for (byte slot = 0; slot < questCount; slot++) {
            if ((slot >= 0 && questIds[slot] < 0 ? 1 : 0) == 0) {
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
        if ((quest >= 0 && questIds[quest] < 0 ? 1 : 0) == 0) {
            // The bit position is the quest id, at most 18 in the shown code, so it fits in the
            // int after the long round trip.
            completedQuests = (int) setBit((long) completedQuests, (long) questIds[quest], true);
            // Example: finishing id 5 sets storyQuest to 6; once storyQuest is already 18 or more
            // it becomes -1 and no story quest remains.
            storyQuest = (byte) (storyQuest >= 18 ? -1 : questIds[quest] + 1);
            if (questIds[quest] == 0) {
                introState = 2;
            }
        }
        // Rewards are read through currentReward, that is for currentQuest, and stored before
        // payment so the reward screen can show them afterwards.
        rewardExperience = currentReward(true);
        rewardGold = currentReward(false);
        player.addExperience(rewardExperience, false);
        player.addGold(rewardGold, false);
        setScreen((byte) 14);
        Dialog.page = 0;
        updateQuestMarkers();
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

    public static boolean isGameCompleted() {
        return isQuestCompleted(18);
    }

    /**
     * Generated quests build their text from the slot's data, while story quests load fixed text
     * 454 plus the id.
     */
    public final String currentQuestDescription() {
        setText(null);
        byte quest;
        if (((quest = AppTHQpuqu.currentQuest) >= 0 && questIds[quest] < 0 ? 1 : 0) != 0) {
            setText(null);
            appendQuestText(AppTHQpuqu.currentQuest);
        } else {
            loadText(454 + questIds[AppTHQpuqu.currentQuest]);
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
        if (((slot = (byte) quest) >= 0 && questIds[slot] < 0 ? 1 : 0) != 0) {
            loadText(453);
            GameMidlet.insertParam(textBuffer, 0, GameMidlet.text(218 + generatedQuestType((byte) quest)));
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
        if (!hasQueuedMessage() && !hasPendingNotice()) {
            return false;
        }
        return true;
    }

    public static final void addScore(int amount) {
        score += amount;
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
        encounterCount = 0;
        companionSwapped = false;
        savedFlags = 0L;
        newGame = true;
        gameStarted = false;
        storyFlag = false;
        levelUpPending = false;
        clearQuests();
        Dialog.page = 0;
    }

    /**
     * Returns the offset just past the written data; loadState must read the same layout from the
     * same offset.
     */
    public static final int saveState(byte[] data, int offset) {
        int playerEnd = player.write(data, offset);
        // An empty companion is created so a record is always written, keeping the layout the same
        // with or without a companion.
        if (companion == null) {
            companion = new Actor();
        }
        int companionEnd = companion.write(data, playerEnd);
        // savedCompanion then refers to the same object as companion, not a copy.
        savedCompanion = companion;
        // The quests come first, then savedFlags and routeMask as two longs; loadState steps 8
        // bytes after each long.
        int pos = GameMidlet.writeLong(data, GameMidlet.writeLong(data, writeQuests(data, companionEnd), savedFlags), routeMask);
        data[pos++] = encounterCount;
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
        return result = finishWrite(flagsEnd = writeFlags(data, writeWorld(data, pos)));
    }

    /**
     * Builds fresh Actors, so earlier player and companion objects are replaced, not updated;
     * companion and savedCompanion end up as the same object.
     */
    public static final int loadState(byte[] data, int offset) {
        Actor loadedPlayer;
        int playerEnd = (loadedPlayer = new Actor()).read(data, offset);
        player = loadedPlayer;
        Actor loadedCompanion;
        int companionEnd = (loadedCompanion = new Actor()).read(data, playerEnd);
        savedCompanion = loadedCompanion;
        companion = loadedCompanion;
        int pos = readQuests(data, companionEnd);
        savedFlags = GameMidlet.readLong(data, pos);
        pos += 8;
        routeMask = GameMidlet.readLong(data, pos);
        pos += 8;
        encounterCount = data[pos++];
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
        int result = finishRead(flagsEnd = readFlags(data, readWorld(data, pos)));
        if (savedStats == null) {
            savedStats = new byte[7];
        }
        return result;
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
        int dx = GameMidlet.directionX(input = readInput(false, true, true, true, true));
        int dy = GameMidlet.directionY(input);
        int softKeyHeld = !isSoftKeyPressed(true) && !isSoftKeyPressed(false) ? 0 : 1;
        // Portraits form two rows of count / 2; the button row lies beyond them.
        if (buttonsFocused) {
            if (dy != 0) {
                buttonsFocused = false;
                consumeInput(0, false);
                playClick();
                // Leaving the buttons moves the selection to the other row: at index 6 with dy > 0
                // it becomes 2, at index 1 with dy < 0 it becomes 5.
                if (dy > 0 && GameMidlet.selectedIndex >= count >> 1) {
                    GameMidlet.selectedIndex -= count >> 1;
                    return;
                }
                if (dy < 0 && GameMidlet.selectedIndex < count >> 1) {
                    GameMidlet.selectedIndex += count >> 1;
                    return;
                }
            } else if (dx != 0 && softKeyHeld != 0) {
                updateMenu();
                return;
            }
        } else if (GameMidlet.currentTime() - lastInputTime > 200) {
            int previous = GameMidlet.selectedIndex;
            // A vertical step adds or subtracts a full row: from 1 with dy = 1 the index becomes
            // 5.
            GameMidlet.selectedIndex += (count >> 1) * dy;
            // Stepping off the grid undoes the row step: from 1 with dy = -1 the index goes to -3
            // and back to 1, and holding a soft key moves focus to the buttons.
            if (GameMidlet.selectedIndex < 0) {
                GameMidlet.selectedIndex += count >> 1;
                if (softKeyHeld != 0) {
                    buttonsFocused = true;
                }
            } else if (GameMidlet.selectedIndex >= count) {
                GameMidlet.selectedIndex -= count >> 1;
                if (softKeyHeld != 0) {
                    buttonsFocused = true;
                }
            }
            // Horizontal moves are clamped inside the current row: from 3 with dx = 1 the index
            // stays 3 rather than wrapping to 4.
            if (GameMidlet.selectedIndex < count >> 1) {
                GameMidlet.selectedIndex = GameMidlet.clamp(GameMidlet.selectedIndex + dx, 0, (count >> 1) - 1);
            } else {
                GameMidlet.selectedIndex = GameMidlet.clamp(GameMidlet.selectedIndex + dx, count >> 1, count - 1);
            }
            playClick();
            // Only a real change of selection refreshes the portrait info and marks the screen
            // dirty.
            if (GameMidlet.selectedIndex != previous) {
                changePortrait(input, false);
            }
        }
    }

    public static final void changePortrait(int input, boolean flag) {
        consumeInput(input, flag);
        showPortraitInfo();
        GameMidlet.setDirty(true);
    }

    /**
     * Only the column, selectedIndex & 3, picks the info, so both rows share it: index 6 shows the
     * same info as 2.
     */
    private static final void showPortraitInfo() {
        showInfo(5, GameMidlet.selectedIndex & 3);
    }

    public static final String portraitName() {
        return GameMidlet.text(263 + (GameMidlet.selectedIndex & 3));
    }

    /**
     * The portrait comes from the column, while the name, text 255 plus the index, differs for all
     * eight choices and the row is passed to init as a flag.
     */
    public final void createCharacter() {
        player = new Actor();
        byte portrait = (byte) (GameMidlet.selectedIndex & 3);
        String name = GameMidlet.text(255 + GameMidlet.selectedIndex);
        boolean firstRow = GameMidlet.selectedIndex < 4;
        player.init(name, portrait, firstRow, (byte) 1);
        initPlayerStats();
        resetGameState();
        resetWorld();
        // Set after resetGameState, which clears it.
        gameStarted = true;
        if (isTutorialEnabled()) {
            startTutorial();
        }
    }

    public static void leaveCharacterSelect() {
        closeScreen();
        AppTHQpuqu app = GameMidlet.instance;
        showMainMenu();
    }

    public static void closeCharacterSelect() {
        closeScreen();
    }

    public static boolean isNewGame() {
        // True when newGame is set or statusOf(17L) returns 0.
        if (!newGame && statusOf(17L) != 0) {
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
        return storyFlag;
    }

    public static boolean hasNoCompanions() {
        if (companionCount() <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isSelectedCompanionKnown() {
        Actor hero = AppTHQpuqu.player;
        // Type and bit use the same offset of 4, so the tested bit is just selectedCompanion.
        int type = 4 + GameMidlet.selectedCompanion;
        return isBitSet(hero.companionMask, type - 4);
    }

    public static void restoreSavedCompanion() {
        companion = savedCompanion;
    }

    /**
     * Counts recruited companions as set bits of companionMask; 0 before a player exists.
     */
    public static final int companionCount() {
        if (player == null) {
            return 0;
        }
        return GameMidlet.bitCount(player.companionMask);
    }

    /**
     * Reuses one companion Actor and sets it up again, so any earlier companion's state is
     * replaced; only a recruit of a non-empty companion sets its bit, type 7 setting bit 3.
     */
    public static final void setCompanion(byte type, byte level, boolean recruit) {
        if (companion == null) {
            companion = new Actor();
        }
        companion.setup(type, level);
        // Companion types start at 4, so bit (type - 4) marks a recruited one.
        if (recruit && !companion.isEmpty()) {
            Actor hero = AppTHQpuqu.player;
            hero.companionMask = (int) setBit((long) hero.companionMask, (long) (type - 4), true);
        }
    }

    public static final void resetPlayer() {
        player = new Actor();
    }

    public static boolean canRecruitCompanion() {
        if (companion.type <= 15 && !isInBattle()) {
            // Recruiting needs the player not to hold the item found in column 29 of table 13 for
            // this type, and the type must also pass isCompanionAvailable.
            if (!player.hasItem(GameMidlet.tableValue(13, companion.type, 29)) && isCompanionAvailable(companion.type)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static void saveStats() {
        for (int stat = 0; stat < 7; stat++) {
            savedStats[stat] = player.stats[stat];
        }
    }

    public static void showStatInfo() {
        if (isStatScreenLocked()) {
            return;
        }
        int stat = GameMidlet.selectedStat;
        // The description is refreshed only when the selected stat differs from shownStat; the
        // menu is updated every time.
        if ((shownStat != stat ? 1 : 0) != 0) {
            showStatDescription();
        }
        updateMenu();
    }

    public static void handleStatInput() {
        int dx;
        // canDecreaseStat and canIncreaseStat go to readInput as its last two arguments; a right
        // press spends stat points and a left press refunds them, one point of stat at a time.
        if ((dx = GameMidlet.directionX(readInput(false, false, false, canDecreaseStat(), canIncreaseStat()))) != 0) {
            changeStat(dx > 0, true, 1);
            consumeInput(0, false);
            playClick();
        }
    }

    public static void initPlayerStats() {
        player.initStats();
    }

    private static final void showStatDescription() {
        showInfo(GameMidlet.screenParam(0), GameMidlet.selectedStat);
    }

    public static final String statName() {
        return GameMidlet.text(201 + GameMidlet.selectedStat);
    }

    public static boolean isAtTown() {
        return isTown(player.location);
    }

    public static final boolean isTown(byte location) {
        if (!isLocationType(location, (byte) 0) && !isLocationType(location, (byte) 3)) {
            return false;
        }
        return true;
    }

    public static final void levelUp() {
        Actor hero;
        (hero = AppTHQpuqu.player).previousLevel = hero.level;
        int gained = 0;
        // Counts the levels whose threshold the experience already meets, from the current level
        // up to 20: at level 3 with thresholds met for 3 and 4 but not 5, gained is 2 and the
        // level becomes 5.
        for (int level = hero.level; level <= 20 && experienceForLevel(level) <= hero.experience; level++) {
            gained++;
        }
        hero.level = (byte) GameMidlet.min(hero.level + gained, 20);
        // Subtraction binds before the shift, so this is four points per level gained, and at
        // least 4: two levels give max(4, 8) = 8.
        hero.statPoints += GameMidlet.max(4, hero.level - hero.previousLevel << 2);
        levelUpPending = true;
    }

    public static final void clearLevelUp() {
        player.previousLevel = player.level;
        levelUpPending = false;
    }

    public static boolean showLevelUp() {
        if (levelUpPending) {
            setScreen((byte) 9);
        }
        return levelUpPending;
    }

    /**
     * experienceForLevel(level) is the experience needed to leave that level; level 20 and a
     * capped level never level up.
     */
    public static final boolean canLevelUp() {
        if (isLevelCapped()) {
            return false;
        }
        if (player.level < 20 && player.experience >= experienceForLevel(player.level)) {
            return true;
        }
        return false;
    }

    public static final int experienceForLevel(int level) {
        return GameMidlet.tableValue(14, level, 0);
    }

    public static int getRowCount() {
        return 3;
    }

    public static String menuText(int index) {
        return GameMidlet.text(72 + index);
    }

    public static final boolean canIncreaseStat() {
        if (isStatScreen() && player.statPoints >= statPointCost(GameMidlet.selectedStat)) {
            return true;
        }
        return false;
    }

    public static boolean hasStatPoints() {
        if (player.statPoints > 0) {
            return true;
        }
        return false;
    }

    public static boolean canAffordTraining() {
        // The price depends on the selected stat and its current value, read from trainingCost,
        // and is compared with the player's gold.
        if (trainingCost(GameMidlet.selectedStat, player.stats[GameMidlet.selectedStat]) <= player.gold) {
            return true;
        }
        return false;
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
            player.statPoints += statPointCost(GameMidlet.selectedStat) * (increase ? -amount : amount);
        } else {
            player.addGold(-trainingCost(GameMidlet.selectedStat, player.stats[GameMidlet.selectedStat] + (!increase ? -amount : 0)), false);
        }
        player.addStat(GameMidlet.selectedStat, increase ? amount : -amount);
        GameMidlet.setDirty(true);
        GameMidlet.updateLayout();
    }

    public static final boolean canDecreaseStat() {
        // Only a stat raised above its saveStats snapshot can be lowered.
        if (savedStats[GameMidlet.selectedStat] < player.stats[GameMidlet.selectedStat]) {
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
        return GameMidlet.text(255 + index);
    }

    public static int getStatCount() {
        return 7;
    }

    public static String statDescription(int index) {
        return GameMidlet.text(267 + index);
    }

    public static int visibleStatCount() {
        if (hidesLastStat()) {
            return 6;
        }
        return 7;
    }

    public static void swapInGateCompanion() {
        companionSwapped = true;
        // The gate is chosen from the exit toward travelTarget and that route's value from
        // routeValue.
        byte gate = gateIndex(exitIndex(false), exitIndex(true));
        byte stored;
        // The first visit to a gate stores a random recruited type in column 2, so later visits
        // bring the same companion; previousCompanion keeps the replaced type for
        // restorePreviousType.
        if ((stored = gateTable[gate][2]) == -1) {
            byte type;
            if ((type = randomKnownCompanion()) != -1) {
                previousCompanion = companion.type;
                gateTable[gate][2] = type;
                setCompanion(type, player.level, false);
            }
        } else if (companion.type != stored) {
            previousCompanion = companion.type;
            setCompanion(stored, player.level, false);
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
        byte type = (byte) (4 + GameMidlet.random(12));
        for (int tries = 0; tries <= 12; tries++) {
            if (isBitSet(player.companionMask, type - 4)) {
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
        if ((objective = currentObjective()) != -1 && companion.type != objective) {
            previousCompanion = companion.type;
            setCompanion(objective, player.level, false);
        }
    }

    public static boolean hasVisitedRouteToTarget() {
        return hasVisitedRoute(player.location, travelTarget);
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
        setCompanion(previousCompanion, player.level, false);
    }

    /**
     * Rolls only while encounterCount is below 4, the player can encounter, and random(100) is
     * below 8.
     */
    public static final void tryRandomRouteEvent() {
        if (encounterCount < 4 && AppTHQpuqu.player.canEncounter() && GameMidlet.random(100) < 8) {
            int exit = GameMidlet.random(52);
            int found = 0;
            // Scan all exits from a random start for one whose two ends are both known.
            for (int tries = 0; tries < 52; tries++) {
                if (exitTargets[exit] != -1) {
                    Actor hero = AppTHQpuqu.player;
                    int from = exit >> 2;
                    // Both endpoints must be known locations, or every location counts as known
                    // while debugMode and revealMap are both set.
                    if ((debugMode && revealMap ? 1 : from >= 0 && isBitSet(hero.knownLocations, from) ? 1 : 0) != 0) {
                        Actor sameHero = AppTHQpuqu.player;
                        byte to = exitTargets[exit];
                        if ((debugMode && revealMap ? 1 : to >= 0 && isBitSet(sameHero.knownLocations, to) ? 1 : 0) != 0) {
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
                startRouteEvent(exit, true);
            }
            return;
        }
    }

    public static void startTargetRouteEvent() {
        int exit;
        startRouteEvent(exit = exitIndex(false), false);
        restorePreviousType();
    }

    /**
     * Example: at location 3, where direction 2 leads to travelTarget, the exit is 14. If no exit
     * leads there the loop ends with direction 4 and the exit stays at location * 4. With
     * routeDetail it returns routeValue(travelTarget, direction) instead.
     */
    private static final int exitIndex(boolean routeDetail) {
        int exit = player.location << 2;
        int direction;
        for (direction = 0; direction < 4; direction++) {
            if (exitTargets[exit + direction] == travelTarget) {
                exit += direction;
                break;
            }
        }
        if (routeDetail) {
            return routeValue(travelTarget, direction);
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
            if (exitTargets[(location << 2) + direction] == target && isBitSet(routeMask, (location << 2) + direction)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
