import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * all state is static, so the single app instance and the action handlers share it; keys are
 * dispatched through packed table entries
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static Display display;
    public static AppTHQpuqu app;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int cameraX;
    public static int cameraY;
    public static int translateY;
    public static int activeChannels;
    private static boolean paused;
    private static int[] channelLevel = {3, 3, 3};
    private static int RESULT_BLOCKED = 3;
    public static final String[] stringTable = new String[615];
    public static int[] indexBuffer;
    public static int activeMask;
    public static int frameIndex;
    public static int rangeEnd;
    private static boolean dirty;
    private static int currentFrame2;
    private static boolean dirty2;
    private static byte[][] colorData;
    private static byte[][] fontData2;
    public static int focusIndex;
    private static int counter;
    public static int[] frameWidths;
    private static String languageList;
    private static short[] lineWidths;
    public static int coins;
    public static int lives;
    public static int slotO;
    public static int prevState;
    public static int nextState;
    public static int hp;
    public static int mp;
    public static int delay;
    private static int cursorIndex;
    private static int animPhase;
    private static int[] chunkSizes;
    /**
     * id of the current screen; it indexes indexBuffer2 and chunkSizes
     */
    private static int curLayer;
    /**
     * key queued by setPendingAction; -1 means nothing is queued
     */
    private static int counter2;
    /**
     * -128 marks a slot with nothing in it
     */
    private static int[] paramBuffer;
    private static int[] buffer;
    private static int cursorX;
    private static int cursor;
    private static boolean busy;
    private static Menu activeMenu;
    private static boolean flagOne;
    private static boolean flagTwo;
    private static boolean finished;
    private static int alpha;
    /**
     * per screen id, the screen it was opened from; 0 means no parent and is also where the
     * unwinding in moveToState stops
     */
    private static int[] indexBuffer2;

    // indexBuffer2 links each screen to the one it was opened from
    private static final void moveToState(int screen, boolean back) {
        // read before curLayer changes; it becomes the parent of a newly opened screen or the
        // start of the unwind
        int previous = GameMidlet.curLayer;
        if (!back) {
            // a parent of 0 reads as "not on the chain", so such a screen is given previous as its
            // parent instead
            if (indexBuffer2[screen] != 0) {
                // screen is already on the back chain: unwind everything above it
                int next;
                // e.g. links 7→5, 5→3 and 3→1, then jumping from 7 to 3: the links of 7 and 5 are
                // cleared, the walk stops at 3, and 3→1 is kept
                for (int node = previous; node != screen && node != 0; node = next) {
                    next = indexBuffer2[node];
                    indexBuffer2[node] = 0;
                }
            } else {
                indexBuffer2[screen] = previous;
            }
        } else {
            // going back drops the link of the screen being left, so a later open records a fresh
            // parent for it
            indexBuffer2[previous] = 0;
        }
        // finished is true only while leaveScreen and enterScreen run
        finished = true;
        leaveScreen();
        // leaveScreen still sees the old curLayer and enterScreen sees the new one, so this
        // assignment must stay between them
        GameMidlet.curLayer = screen;
        enterScreen();
        finished = false;
        // reopening the same screen passes false
        markDirty(previous != screen);
    }

    private static final boolean tryActivateSlot(int slot) {
        // -128 marks an empty slot; an empty slot leaves the key to the caller
        if (paramBuffer[slot] != -128) {
            selectSlot(slot);
            requestRepaint();
            return true;
        }
        return false;
    }

    public static final boolean handleKey2(int key) {
        // keys 8 and -8 pick slots 5 and 4 when those are filled; otherwise, and for every other
        // key, the negated key goes to handleKey, so an unused 8 arrives there as -8
        if (key == 8 && tryActivateSlot(5)) {
            return true;
        }
        if (key == -8 && tryActivateSlot(4)) {
            return true;
        }
        if (handleKey(-key)) {
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int key) {
        GameMidlet.counter2 = key;
    }

    public static final boolean runPendingAction() {
        // -1 means nothing is queued; handleKey clears the queue before running the key, so a
        // queued key runs once
        if (counter2 != -1) {
            return handleKey(counter2);
        }
        return false;
    }

    public static final boolean handleKey(int key) {
        // cleared before the action runs, so an action that queues a key (action 19 queues 69)
        // keeps it for the next runPendingAction
        counter2 = -1;
        // an open menu whose key matches takes the key before the screen table is consulted
        if (activeMenu != null && activeMenu.getKey() == key) {
            activeMenu.activate();
            closeMenu();
            return true;
        }
        int screen = GameMidlet.curLayer;
        int entry;
        // entry packs condition (bits 0-7), action (bits 8-15) and result (bits 16+)
        if (!checkCondition((entry = lookupKeyAction(key)) & 0xff)) {
            return false;
        }
        executeAction(entry >> 8 & 0xff);
        // if the action itself changed screens, the entry's result is skipped and the key counts
        // as unhandled
        if (screen == GameMidlet.curLayer) {
            return processResult(entry >> 16);
        }
        return false;
    }

    private static final void executeAction(int action) {
        switch (action) {
            case 1:
                AppTHQpuqu.roundActive = false;
                AppTHQpuqu.selector.reset();
                AppTHQpuqu.selectionLocked = false;
                AppTHQpuqu.selectionConfirmed = false;
                AppTHQpuqu.returnToGame();
                return;
            case 2:
                {
                    byte first = 0;
                    byte second = 0;
                    if (!AppTHQpuqu.presetMode) {
                        if (AppTHQpuqu.gameType != 2) {
                            // the stats are compared only when the game is neither a rematch nor
                            // resumed; otherwise player 0 always starts
                            if (!(AppTHQpuqu.isRematch() && !AppTHQpuqu.isResumed()) && !AppTHQpuqu.isResumed()) {
                                first = AppTHQpuqu.players[0].stats[5];
                                second = AppTHQpuqu.players[1].stats[5];
                                // higher stats[5] starts and a tie is settled by randomInt(2),
                                // e.g. 7 against 4 gives player 0
                                AppTHQpuqu.startingPlayer = (byte) (first > second ? 0 : first < second ? 1 : randomInt(2));
                            } else {
                                AppTHQpuqu.startingPlayer = 0;
                            }
                        } else {
                            AppTHQpuqu.startingPlayer = 0;
                        }
                    }
                    if (AppTHQpuqu.gameType == 2) {
                        AppTHQpuqu.showModeMessage(96);
                    } else {
                        AppTHQpuqu.showMessage(getString(AppTHQpuqu.startingPlayer == 0 ? 21 : 22), 2000, 9, 96, 96, false);
                    }
                    if (!AppTHQpuqu.presetMode) {
                        // the second line sits one font-9 line height below the first message at y
                        // 96
                        int y = 96 + getFontHeight(9);
                        // first and second stay 0 unless stats were compared, so this note appears
                        // only after a comparison that was not a tie
                        if (first != second) {
                            AppTHQpuqu.showMessage(getString(24), 2000, 8, 96, y, false);
                        }
                    }
                    return;
                }
            case 3:
                AppTHQpuqu.onAction3();
                return;
            case 4:
                AppTHQpuqu.savedSelection = AppTHQpuqu.selector.selectedIndex;
                AppTHQpuqu.setPhase((byte) 2);
                return;
            case 5:
                AppTHQpuqu.onAction5();
                return;
            case 6:
                AppTHQpuqu.onAction6();
                return;
            case 7:
                AppTHQpuqu.onAction7();
                return;
            case 8:
                AppTHQpuqu.commitSelection();
                return;
            case 9:
                // when locked, break leaves the switch without setting the option or committing
                if (AppTHQpuqu.isLocked()) {
                    break;
                }
                AppTHQpuqu.setOption(true);
                AppTHQpuqu.commitSelection();
                return;
            case 10:
                if (AppTHQpuqu.isLocked()) {
                    break;
                }
                AppTHQpuqu.setOption(false);
                AppTHQpuqu.commitSelection();
                return;
            case 11:
                AppTHQpuqu.onAction11();
                return;
            case 12:
                AppTHQpuqu.onAction12();
                return;
            case 13:
                AppTHQpuqu.onAction13();
                return;
            case 14:
                AppTHQpuqu.selectedRow = -1;
                AppTHQpuqu.selectedColumn = -1;
                return;
            case 15:
                AppTHQpuqu.overlayVisible = true;
                AppTHQpuqu.setPhase((byte) 2);
                return;
            case 16:
                AppTHQpuqu.onAction16();
                return;
            case 17:
                AppTHQpuqu.overlayVisible = false;
                AppTHQpuqu.overlayTimer = 0;
                return;
            case 18:
                AppTHQpuqu.onAction18();
                return;
            case 19:
                AppTHQpuqu.commitSelection();
                // queues key 69 so runPendingAction deals with the end of the game after this key
                // finishes
                if (AppTHQpuqu.gameOver || AppTHQpuqu.remainingTurns <= 0) {
                    setPendingAction(69);
                }
                return;
            case 20:
                AppTHQpuqu.onAction20();
                return;
            case 21:
                AppTHQpuqu.onAction21();
                if (AppTHQpuqu.shouldAutoAdvance()) {
                    AppTHQpuqu.autoAdvance();
                }
                return;
            case 22:
                AppTHQpuqu.activeOptions = AppTHQpuqu.pendingOptions;
                return;
            case 23:
                app.onAction23();
                return;
            case 24:
                app.onAction24();
                return;
            case 25:
                AppTHQpuqu.onAction25();
                return;
            case 26:
                AppTHQpuqu.onAction26();
                return;
            case 27:
                AppTHQpuqu.onAction27();
                return;
            case 28:
                AppTHQpuqu.onAction28();
                return;
            case 29:
                AppTHQpuqu.onAction29();
                return;
            case 30:
                AppTHQpuqu.selector.reset();
                AppTHQpuqu.selectionLocked = false;
                AppTHQpuqu.selectionConfirmed = false;
                app.resetMatch();
                AppTHQpuqu.clearState();
                AppTHQpuqu.startNewGame();
                return;
            case 31:
                app.onAction31();
                return;
            case 32:
                app.onAction32();
                return;
            case 33:
                AppTHQpuqu.clearState();
                return;
            case 34:
                AppTHQpuqu.onAction34();
                return;
            case 35:
                AppTHQpuqu.onAction35();
                return;
            case 36:
                AppTHQpuqu.quickRefresh = true;
                AppTHQpuqu.refreshView();
                return;
            case 37:
                AppTHQpuqu.onAction37();
                return;
            case 38:
                AppTHQpuqu.onAction38();
                return;
            case 39:
                AppTHQpuqu.applyDefaultAction();
                return;
            case 40:
                AppTHQpuqu.onAction40();
                return;
            case 41:
                app.onAction41();
                return;
            case 42:
                AppTHQpuqu.openScreen(1926, 8, false);
                return;
            case 43:
                AppTHQpuqu.openScreen(1926, 0, false);
                return;
            case 44:
                app.openWindow(1926, true);
                return;
            case 45:
                app.openWindow(getActiveMask(), false);
                return;
            case 46:
                AppTHQpuqu.onAction46();
                return;
            case 47:
                app.onAction47();
                return;
            case 48:
                AppTHQpuqu.onAction48();
                return;
            case 49:
                app.onAction49();
                return;
            case 50:
                AppTHQpuqu.onAction50();
                return;
            case 51:
                // no action here; the caller still applies the entry's result
                return;
            case 52:
                AppTHQpuqu.onAction52();
                return;
            case 53:
                AppTHQpuqu.onAction53();
                return;
            case 54:
                AppTHQpuqu.onAction54();
                return;
            case 55:
                AppTHQpuqu.openScreen(getActiveMask(), 32, false);
                return;
            case 56:
                if (AppTHQpuqu.openScreen(getActiveMask(), 0, false)) {
                    AppTHQpuqu.onAction56();
                }
                return;
            case 57:
                markForceRefresh();
                return;
            case 58:
                setStateValue(getLanguageIndex());
                return;
            case 59:
                app.onAction59();
                return;
            case 60:
                setAllTypesEnabled(true);
                return;
            case 61:
                setAllTypesEnabled(false);
                return;
            case 62:
                AppTHQpuqu.onAction62();
                return;
            case 63:
                AppTHQpuqu.openScreen(AppTHQpuqu.mapScreenId(getActiveMask()), 0, false);
                return;
            case 64:
                AppTHQpuqu.applyDefaultAction();
                return;
            case 65:
                AppTHQpuqu.gameType = 1;
                AppTHQpuqu.modeLocked = false;
                return;
            case 66:
                AppTHQpuqu.onAction66();
                return;
            case 67:
                AppTHQpuqu.openScreen(AppTHQpuqu.lookupId(18, true), 0, true);
                return;
            case 68:
                AppTHQpuqu.openScreen(AppTHQpuqu.lookupId(18, true), 8, false);
                return;
            case 69:
                return;
            case 70:
                AppTHQpuqu.onAction70();
                return;
            case 71:
                AppTHQpuqu.onAction71();
                return;
            case 72:
                app.onAction72();
                return;
            case 73:
                AppTHQpuqu.refreshView();
                return;
            case 74:
                AppTHQpuqu.onAction74();
                return;
            case 75:
                AppTHQpuqu.openScreen(6, 0, true);
                return;
            case 76:
                app.onAction76();
                return;
            case 77:
                AppTHQpuqu.onAction77();
                return;
            case 78:
                AppTHQpuqu.onAction78();
                return;
            case 79:
                app.resetMatch();
                return;
            case 80:
                AppTHQpuqu.onAction80();
                return;
            case 81:
                app.onAction81();
                return;
            case 82:
                app.onAction82();
                return;
            case 83:
                AppTHQpuqu.openScreen(32, 0, true);
                return;
            case 84:
                AppTHQpuqu.onAction84();
                return;
            case 85:
                AppTHQpuqu.onAction85();
                return;
            case 86:
                if (!AppTHQpuqu.presetMode) {
                    AppTHQpuqu.gameType = 0;
                }
                return;
            case 87:
                AppTHQpuqu.onAction87();
                return;
            case 88:
                AppTHQpuqu.onAction88();
                return;
            case 89:
                AppTHQpuqu.onAction89();
                return;
            case 90:
                AppTHQpuqu.pendingIndex = -2;
                return;
            case 91:
                AppTHQpuqu.onAction91();
                return;
            case 92:
                AppTHQpuqu.onAction92();
                return;
            case 93:
                onAction93();
                return;
            case 94:
                AppTHQpuqu.onAction94();
                return;
            case 95:
                AppTHQpuqu.onAction95();
                return;
            case 96:
                AppTHQpuqu.onAction96();
                return;
            case 97:
                AppTHQpuqu.onAction97();
                return;
            case 98:
                AppTHQpuqu.onAction98();
                return;
            case 99:
                AppTHQpuqu.onAction99();
                return;
            case 100:
                AppTHQpuqu.onAction100();
                return;
            case 101:
                AppTHQpuqu.onAction101();
                return;
            case 102:
                AppTHQpuqu.onAction102();
                return;
            case 103:
                AppTHQpuqu.onAction103();
                return;
            case 104:
                AppTHQpuqu.gameType = 2;
                return;
            case 105:
                {
                    // toggle one flag bit of the current unit
                    GameUnit unit = AppTHQpuqu.currentUnit;
                    GameUnit source = AppTHQpuqu.currentUnit;
                    int delay = GameMidlet.delay;
                    // the bit depends on the unit's type and GameMidlet.delay; the flag is
                    // flipped, not set
                    int bit = AppTHQpuqu.computeFlagIndex(source.typeId, delay, 26, 26, true);
                    unit.flags = AppTHQpuqu.setFlag(unit.flags, bit, !AppTHQpuqu.hasFlag(unit.flags, bit));
                    updateUnitFlags();
                    markDirty(true);
                    return;
                }
            case 106:
                app.onAction106();
                return;
            case 107:
                AppTHQpuqu.onAction107();
                return;
            case 108:
                AppTHQpuqu.onAction108();
                return;
            case 109:
                AppTHQpuqu.onAction109();
                return;
            case 110:
                app.openWindow(AppTHQpuqu.resolveId(8), true);
                return;
            case 111:
                AppTHQpuqu.onAction111();
                return;
            case 112:
                AppTHQpuqu.onAction112();
                return;
            case 113:
                AppTHQpuqu.onAction113();
                return;
            case 114:
                AppTHQpuqu.openScreen(AppTHQpuqu.resolveId(10), 0, true);
                return;
            case 115:
                app.openWindow(AppTHQpuqu.resolveId(10), true);
                return;
            case 116:
                AppTHQpuqu.onAction116();
                return;
            case 117:
                AppTHQpuqu.onAction117();
                return;
            case 118:
                AppTHQpuqu.openScreen(6, 4, false);
                return;
            case 119:
                ((GameMidlet) app).applyLanguage();
                return;
            case 120:
                ((GameMidlet) app).cancelLanguage();
                return;
            case 121:
                AppTHQpuqu.onAction121();
                return;
            case 122:
                AppTHQpuqu.onAction122();
                return;
            case 123:
                AppTHQpuqu.onAction123();
                return;
            case 124:
                AppTHQpuqu.onAction124();
                return;
            case 125:
                AppTHQpuqu.onAction125();
                return;
            case 126:
                AppTHQpuqu.onAction126();
                return;
            case 127:
                AppTHQpuqu.onAction127();
                return;
            case 128:
                AppTHQpuqu.onAction128();
                return;
            case 129:
                AppTHQpuqu.onAction129();
                return;
            case 130:
                AppTHQpuqu.onAction130();
                return;
            case 131:
                AppTHQpuqu.onAction131();
                return;
            case 132:
                AppTHQpuqu.onAction132();
                return;
            case 133:
                AppTHQpuqu.onAction133();
                return;
            case 134:
                AppTHQpuqu.onAction134();
                return;
            case 135:
                app.openWindow(4, true);
                return;
            case 136:
                AppTHQpuqu.onAction136();
                return;
            case 137:
                AppTHQpuqu.onAction137();
                return;
            case 138:
                app.onAction138();
                return;
            case 139:
                app.onAction139();
                return;
            case 140:
                AppTHQpuqu.onAction140();
                return;
            case 141:
                AppTHQpuqu.onAction141();
                return;
            case 142:
                app.onAction142();
                return;
            case 143:
                AppTHQpuqu.gameType = 3;
                return;
            case 144:
                AppTHQpuqu.onAction144();
                return;
            case 145:
                AppTHQpuqu.onAction145();
                return;
            case 146:
                AppTHQpuqu.openScreen(AppTHQpuqu.resolveId(AppTHQpuqu.lookupId(10, false)), 0, false);
                return;
            case 147:
                app.onAction147();
                return;
            case 148:
                AppTHQpuqu.onAction148();
                return;
            case 149:
                AppTHQpuqu.onAction149();
                return;
            case 150:
                AppTHQpuqu.onAction150();
                return;
            case 151:
                AppTHQpuqu.onAction151();
                return;
            case 152:
                AppTHQpuqu.onAction152();
                return;
            case 153:
                return;
            case 154:
                AppTHQpuqu.onAction154();
                return;
            case 155:
                app.openWindow(AppTHQpuqu.resolveId(getActiveMask()), false);
                return;
            case 156:
                return;
            case 157:
                app.onAction157();
                return;
            case 158:
                AppTHQpuqu.onAction158();
                return;
            case 159:
                AppTHQpuqu.onAction159();
                return;
            case 160:
                AppTHQpuqu.onAction160();
                return;
            case 161:
                AppTHQpuqu.onAction161();
                return;
            case 162:
                AppTHQpuqu.onAction162();
                return;
            case 163:
                AppTHQpuqu.onAction163();
                return;
            case 164:
                AppTHQpuqu.onAction164();
                return;
            case 165:
                app.onAction165();
                return;
            case 166:
                AppTHQpuqu.onAction166();
                return;
            case 167:
                app.onAction167();
                break;
            default:
                break;
        }
    }

    private static final void handleInput(int input) {
        // 255 means no input
        if (input == 255) {
            return;
        }
        applyInput(input);
    }

    private static final void dispatchNext() {
        // chunkSizes maps the current screen to a position in buffer; the key stored there is
        // handled as if pressed, which is how result -2 moves on to the next entry
        int index = chunkSizes[curLayer];
        handleKey(buffer[index]);
    }

    // 0: not handled, -3: handled, -2: next entry, -1: quit, -4: go back,
    // 146 and above: subroutine, otherwise the screen to open
    private static final boolean processResult(int result) {
        // 0 leaves the key unhandled, so a caller such as handleKey2 can try other handling
        if (result == 0) {
            return false;
        }
        if (result == -3) {
            return true;
        }
        if (result == -2) {
            dispatchNext();
        } else if (result == -1) {
            quitApp();
        } else if (result == -4) {
            // returns to the stored parent; an unset parent is 0, so this lands on screen 0
            moveToState(indexBuffer2[curLayer], true);
        } else if (result >= 146) {
            runSubroutine(result);
        } else {
            moveToState(result, false);
        }
        return true;
    }

    private static final void quitApp() {
        // the current screen is reset before resources are released
        curLayer = 0;
        // destroyApp is then called directly because notifyDestroyed alone never invokes it, and
        // notifyDestroyed comes last since the MIDlet counts as destroyed after it
        releaseResources();
        ((GameMidlet) app).destroyApp(true);
        ((MIDlet) app).notifyDestroyed();
    }

    // runs the first entry of the subroutine whose condition holds
    private static final void runSubroutine(int result) {
        // table 2 gives the first row of the subroutine in table 3, e.g. result 146 reads
        // subroutine 0
        int row = readTable(2, result - 146, 0);
        // there is no other exit, so the subroutine's rows must end with one whose condition holds
        while (true) {
            int entry;
            if (checkCondition((entry = readTable(3, row, 0)) & 0xff)) {
                executeAction(entry >> 8 & 0xff);
                // only the first matching row runs; its result is processed and the returned
                // boolean is dropped
                processResult(entry >>> 16);
                return;
            }
            row++;
        }
    }
}
