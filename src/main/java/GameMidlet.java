/*
 * Runs a MIDP game from one abstract MIDlet whose static state every part shares. That state
 * covers a clip and translate stack for drawing, audio channels driven by a queue of packed
 * operations, and an incremental loader for images, audio, strings and app commands. It also
 * covers dot-font text wrapping, key bits, languages and record-store settings, and a table-driven
 * screen machine. startGame loads the database and resumes, so the loop thread calls stepGame
 * while the canvas paints through paintFrame, updateSession and the per-screen switch in paint.
 * Keys become slot keys for dispatchCommand, which reads db table 4 and may change screen through
 * moveToState; key handling, stepping and painting all hold lock.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


// Base MIDlet: clip and transform stack, the drawing helpers built on it,
// and the audio channel table with its pending operation queue.
public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * Target length of one game-loop step. runGameLoop sleeps out the rest of it, and
     * updateLoadState keeps stepping the loader for at most this long per call when asked to wait.
     */
    public static int stepMillis = 60;


	/* game canvas */
    public static GameScreen gameCanvas;
    public static Display display;

	/* application */
    public static AppTHQpuqu app;


	/* synchronized lock */
    public static final Object lock = new Object();


	/* canvas graphics */
    public static Graphics graphics;
    /**
     * Size of the innermost clip frame, set by pushClipFrame, popClip and resetClipStack. Drawing
     * helpers such as fillWithColor and drawAlignedString lay out inside it from (0, 0).
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Sum of the offsetX and offsetY values of all frames pushed so far, which lets
     * applyClipRectOffset turn an absolute rectangle into one relative to the current frame.
     */
    public static int translateX;
    public static int translateY;

    /**
     * Clip stack: entries 0 and 1 hold the screen size set by resetClipStack, then each
     * pushClipFrame adds six ints (dstX, dstY, offsetX, offsetY, w, h). 72 ints allow 11 nested
     * pushes.
     */
    private static int[] clipStack = new int[72];
    /**
     * Index of the next free int in clipStack: 2 after resetClipStack, plus 6 for every
     * pushClipFrame; popClip steps it back by 6.
     */
    private static int clipTop;

    /**
     * Capacity of pendingOps; addPending silently drops any operation queued while 16 are already
     * waiting.
     */
    private static final int QUEUE_SIZE = 16;
    /**
     * Play codes are the channel type plus 1 and stop codes the type plus 4. tryPlayOp, stopOps,
     * findFreeChannel and releaseChannel all rely on that arithmetic, so the values must keep
     * those offsets.
     */
    private static final int OP_PLAY_PRIMARY = 1;
    private static final int OP_PLAY_SECONDARY = 2;
    private static final int OP_PLAY_FALLBACK = 3;
    private static final int OP_STOP_PRIMARY = 4;
    private static final int OP_STOP_SECONDARY = 5;
    private static final int OP_STOP_FALLBACK = 6;
    private static final int OP_RESET_ALL = 7;

    /**
     * Queued operations packed by packOp. An entry of 0 marks one cancelled by processOps or
     * finished by executeOps, and updateAudio squeezes those out.
     */
    private static final int[] pendingOps = new int[QUEUE_SIZE];
    private static int pendingCount;
    /**
     * Running voices, recounted at the start of each updateAudio that has work and adjusted as
     * tryPlayOp and findFreeChannel start and stop voices. tryPlayOp starts a new voice only while
     * fewer than two run.
     */
    public static int activeChannels;

    /**
     * Number of channel table entries and voice slots. The channel field of an op is six bits
     * wide, so 63 is free to mean every channel.
     */
    private static final int MAX_CHANNELS = 15;
    private static final int TYPE_COUNT = 3;

    /**
     * Parallel arrays indexed by channel id: the loaded sound data, the table entry read from
     * /audio, and the voice object bound to that entry.
     */
    public static final Object[] channelSources = new Object[MAX_CHANNELS];
    public static final Sprite[] channelInfos = new Sprite[MAX_CHANNELS];
    public static final Command[] channels = new Command[MAX_CHANNELS];

    /**
     * Per channel type 0, 1 and 2: whether the type is switched on, changed only through
     * setChannelEnabled.
     */
    private static boolean[] channelEnabled = {true, true, true};

    /**
     * Set after the first loadAudioTable, even when it failed, so the table is read once.
     */
    private static boolean audioLoaded;

    /**
     * Set by pauseAll and cleared by resumeAll; tryPlayOp drops or defers plays while it is set.
     */
    private static boolean paused;
    /**
     * Volume level of each channel type, where 0 means off. savedLevels keeps the level a type had
     * when it was switched off, so switching it back on restores it.
     */
    private static int[] typeLevels = {3, 3, 3};
    private static int[] savedLevels = {3, 3, 3};
    /**
     * Set when a type's level changes or its voices are unpaused, and cleared at the end of every
     * updateAudio. isTypeDirty therefore reports a change until the next step finishes.
     */
    private static boolean[] channelDirty = new boolean[TYPE_COUNT];

    /**
     * Channel currently holding type 1 and type 2 playback, or -1. Index 0 is never assigned,
     * since type-0 plays take no ownership.
     */
    private static int[] typeOwner = {-1, -1, -1};

    /**
     * Status codes from evaluateStatus for the runCheck report: 1 when the text does not fit the
     * box, 2 when a font lacks one of its characters, 3 when a line break falls inside a word.
     */
    private static int RESULT_LOW = 1;
    private static int RESULT_MATCH = 2;
    private static int RESULT_BLOCKED = 3;


    /**
     * Strings of the current language, 615 entries filled lazily by readNextString. A null entry
     * has not been loaded for the current stage.
     */
    public static final String[] stringTable = new String[615];
    /**
     * Stream position of each string's length field in the language resource, from
     * loadStringOffsets; 0 means the file has no entry for that index.
     */
    private static final int[] stringOffsets = new int[615];

    /**
     * Result of runCheck: null when no check is shown, empty when every text passed, otherwise
     * id:status pairs separated by commas.
     */
    private static String checkReport;

    /**
     * Quarter sine wave for 0 to 90 degrees; entry 0 stays 0 and the static block fills entries 1
     * to 90.
     */
    public static final int[] sinTable = new int[91];
    /**
     * Loading progress: entry 0 is the step total and entry 1 the steps done.
     */
    public static int[] loadProgress;

    /**
     * One shared byte buffer for resource reads: fonts, database, settings records and image pixel
     * blocks all land here, so each read overwrites the previous contents.
     */
    public static final byte[] scratchBytes;

	/* image data stream */
    public static DataInputStream dataStream;
    /**
     * Bit mask of the current load stage. Rows of db tables 5, 6 and 7 hold masks of the stages in
     * which a string, outfit or audio channel must be loaded; -1 matches every stage.
     */
    public static int loadStage;
    /**
     * Cursor shared by the image, audio and string loaders. runNextLoadStep runs them one after
     * another, and each resets it when it starts, so only one uses it at a time.
     */
    public static int loadIndex;
    /**
     * Position already consumed from dataStream, used to skip forward to the next wanted entry.
     */
    public static int streamOffset;
    /**
     * Outfit index range that isImageNeeded loads regardless of stage masks; -1 to -1 loads none.
     */
    public static int loadRangeStart;
    public static int loadRangeEnd;
    /**
     * Per-part completion flags for updateLoadState; commandsDone covers the app command bits.
     */
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean channelsLoaded;
    private static boolean commandsDone;
    /**
     * Time of the first updateLoadState call of a load, for its one-second minimum.
     */
    private static long startTime;
    /**
     * False until updateLoadState has collected the pending app commands for this load; cleared
     * again when the load completes.
     */
    private static boolean loadStarted;
    /**
     * Makes the next updateLoadState recount work even when mask and range are unchanged.
     */
    private static boolean forceRefresh;
    /**
     * Outfit records from /outfits, up to 100. Each holds eight head bytes, a frame count, four
     * bytes per frame, then a 16-bit count of image indices and the indices.
     */
    private static byte[][] resourceData;
    /**
     * Five bytes per image. Bytes 0 and 1 are the palette index copied from the outfit, byte 2 the
     * transform, and bytes 3 and 4 the group whose shared pixel block the image is cut from.
     */
    private static byte[][] imageHeaders;
    /**
     * Three RGB bytes per palette colour. alphaData holds a big-endian count in its first four
     * bytes and the alpha of colour i at byte i + 8, or is null for no per-colour alpha.
     */
    private static byte[][] paletteData;
    private static byte[][] alphaData;
    /**
     * Decoded images, and per image whether the current stage needs it (1) or not (0).
     */
    private static Image[] images;
    private static byte[] imageUsed;
    private static int imageCount;
    /**
     * True while the current group's pixel block is still unread in the image stream, so loadImage
     * knows to skip it when the group changes.
     */
    private static boolean blockUnread;
    /**
     * Pixels of the last block read, always scratchBytes, with its size. decodeDone tells
     * isFrameCached that the buffer holds the current group's block.
     */
    private static byte[] decodeBuffer;
    private static int decodeWidth;
    private static int decodeHeight;
    private static boolean decodeDone;


	/* dot-font glyph tables */
    private static byte[][] glyphValues;
    /**
     * Glyph and metric lookup per glyph table. The ranges arrays hold up to eight (first char,
     * last char, offset) triples plus count, first and last char; the values arrays hold one byte
     * per covered char.
     */
    private static short[][] glyphRanges;
    private static byte[][] metricValues;
    private static short[][] metricRanges;
    /**
     * Font records from /fnt, 11 of them. Byte 0 is the kind (1 dot font, 0 system font), byte 1
     * system font bits, byte 5 extra spacing and byte 6 y offset. Bytes 7 and 9 are outfit
     * indices, byte 10 says whether a width table follows, and byte 11 picks the glyph table.
     */
    static byte[][] fontData;
    /**
     * Optional width tables of dot-font records, loaded with the same layout as glyph tables.
     */
    private static byte[][] fontWidths;
    private static short[][] fontOffsets;
    /**
     * System fonts built by loadFonts for records of kind 0.
     */
    private static Font[] fonts;
    /**
     * Preview mode: previewFont is the record shown, or -1 when off; previewText lists every
     * character its glyph table can draw.
     */
    public static String previewText;
    public static int previewFont;
    /**
     * Digits typed after '*', four bits per digit; -1 when no code is being typed.
     */
    private static int typedCode;


	/* action bits */
    private static long actionBits;
    /**
     * Game actions whose key was released in the same step as pressed; clearPendingKeys drops them
     * from actionBits at the end of the frame.
     */
    private static long actionReleases;

	/* keys pressed bits */
    private static long keyBits;
    /**
     * Keys 1 to 63 are bits of keyBits, and keys -1 to -63 are bits of negativeKeyBits at their
     * negated value. The release masks hold deferred releases in the same way as actionReleases.
     */
    private static long negativeKeyBits;
    private static long keyReleases;
    private static long negativeKeyReleases;
    /**
     * Frame times of the last press and release. pressStep is stepCount at that press, so a
     * release can tell whether a step has passed.
     */
    private static int pressTime;
    private static int releaseTime;
    private static int pressStep;
    /**
     * Database tables from /db, each flat and row-major with dbColumns[t] values per row.
     */
    public static int[][] dbTables;
    public static int[] dbColumns;
    /**
     * ARGB output buffer for decodeImage, as large as scratchBytes so a full pixel block fits.
     */
    public static int[] scratchInts;
    /**
     * Language state: the number of offered languages, the code and index of the chosen one, and
     * the comma-separated offered codes.
     */
    private static int languageCount;
    private static String languageCode;
    private static int currentLanguage;
    private static String languageOptions;
    /**
     * Registered text boxes by slot; getCurrentEntry picks one through db table 0.
     */
    private static final GameMenu[] textBoxes;
    /**
     * Characters per wrapped line from the last wrapLine, with -1 after the last line.
     */
    private static short[] wrapLengths;
    /**
     * Alignment tag in force for the line being measured or drawn: '\0' for none, or 'l', 'c' or
     * 'i' as found by scanAlignTag.
     */
    private static char alignTag;

    // widest line measured so far
    private static int widestLine;
    /**
     * Selected row of each list screen, read and written through getStateValue and setStateValue;
     * screens that share a field share their selection.
     */
    public static int handRow;
    public static int portraitRow;
    public static int topicRow;
    public static int languageRow;
    public static int choiceRow;
    public static int companionRow;
    public static int statRow;
    public static int state65Row;
    public static int questRow;
    public static int knownSpellRow;
    public static int runeRow;
    public static int state64Row;
    public static int afterBattleRow;
    /**
     * Threads by slot: slot 0 runs loadResources and slot 3 the game loop, which keeps running
     * only while slot 3 still holds its thread.
     */
    private static Thread[] threads;
    /**
     * Splash images, the index of the one shown and the state time at which it appeared.
     */
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashShownAt;
    /**
     * Incremented once per stepGame; compared with pressStep to defer releases.
     */
    public static int stepCount;
    /**
     * 0 before startGame, 1 running, 2 paused. It is volatile because the loop, paint and
     * lifecycle threads all read it.
     */
    public static volatile int runState;
    /**
     * When set, pauseGame returns without pausing.
     */
    private static boolean timingEnabled;
    /**
     * Per screen id, bit n of stateSlotMasks offers slot n there; initTables fills them.
     * stateSelections holds each screen's selection, an index into listSlots for command lists.
     */
    private static long[] stateSlotMasks;
    private static int[] stateSelections;
    /**
     * Clock giving frame times; tick and updateDeadline advance it, and pauseTimer and resumeTimer
     * stop and restart it.
     */
    private static final GameClock frameClock;

    /**
     * id of the current screen; it indexes stateParents and stateSelections
     */
    private static int currentState;

    /**
     * Slot key queued by setPendingAction and run by runPendingAction; -1 means none.
     */
    private static int pendingKey;

    /**
     * typeSlots holds, per slot type 0 to 5, the one slot of that type offered on the current
     * screen, or -128. listSlots holds the type-2 slots in order, listSlotCount of them.
     */
    private static int[] typeSlots;
    private static int[] listSlots;
    private static int listSlotCount;
    /**
     * Frame time at which the current screen was entered, and the time at which its slot 61 fires.
     */
    private static int stateStartTime;
    private static int stateDeadline;

	/** the current time, compared with the deadline stateDeadline */
    private static int paintTime;
    /**
     * Redraw requests: redrawRequested asks for any paint and redrawAllPending for a full one.
     * paint moves the latter into redrawAll for the duration of one paint.
     */
    private static boolean redrawRequested;
    private static boolean redrawAllPending;
    private static boolean redrawAll;
    /**
     * Text box of the current screen, or null.
     */
    private static GameMenu currentTextBox;
    /**
     * Row count and selection of the current list screen, set by enterState and zeroed by
     * leaveState.
     */
    private static int listLimit;
    private static int listValue;
    /**
     * Per-screen flags cleared by enterState: whether the once-action and the thread event ran,
     * and whether the screen has been painted.
     */
    private static boolean onceActionRun;
    private static boolean eventFired;
    private static boolean framePainted;
    /**
     * True while moveToState is running leaveState and enterState; advance does nothing then.
     */
    private static boolean changingState;
    /**
     * Last text-box selection that syncSession applied, -128 for none.
     */
    private static int appliedSelection;

    /**
     * Screen each screen was opened from, or 0 when it is not on the back chain.
     */
    private static int[] stateParents;

    static {
        // Sine table for 0..90 degrees, built by incremental rotation in 24-bit fixed point
        long g = 0, fa = 16777216, va = 2555, v = 292802;
        for (int i = 0; i < 90; i++) {
            long s = fa;
            fa -= ((va * fa) >> 24) + ((v * g) >> 24);
            g += ((v * s) >> 24) - ((va * g) >> 24);
            // g keeps 24 fractional bits; the shift by 8 stores it in the 16.16 format that
            // sinScaled expects.
            sinTable[i + 1] = (int) (g >> 8);
        }
        loadProgress = new int[2];
        // scratchBytes and scratchInts share this size, so any pixel block that fits the byte
        // buffer also fits as ARGB.
        scratchBytes = new byte[67920];
        loadStarted = false;
        resourceData = new byte[100][];
        fontData = new byte[11][];
        fonts = new Font[11];
        previewFont = -1;
        typedCode = -1;
        scratchInts = new int[67920];
        textBoxes = new GameMenu[4];
        wrapLengths = new short[20];
        threads = new Thread[4];
        runState = 0;
        stateSlotMasks = new long[146];
        stateSelections = new int[146];
        frameClock = new GameClock(null);
        currentState = 0;
        pendingKey = -1;
        typeSlots = new int[6];
        listSlots = new int[16];
        // MAX_VALUE means no deadline, since updateSession compares paintTime against it.
        stateDeadline = Integer.MAX_VALUE;
        changingState = false;
        // -128 is the shared empty marker of slots and selections.
        appliedSelection = -128;
        stateParents = new int[146];
    }

    /**
     * Must run before anything reads display, gameCanvas or ScreenSize; startGame calls it first.
     */
    public static final void init(AppTHQpuqu app) {
        GameMidlet.app = app;
        display = Display.getDisplay(app);
        gameCanvas = new GameScreen();
        // The screen size is taken from the canvas here, before the first frame and before
        // LayoutRects is first used, since LayoutRects lays out its boxes once for this size.
        // current and initial start equal: the width the layout was made for.
        ScreenSize.width = gameCanvas.getWidth();
        ScreenSize.height = gameCanvas.getHeight();
        ScreenSize.current = ScreenSize.initial = ScreenSize.width;
    }

    /**
     * Values are packed with packClipRect, so a frame's offset and size must each fit in 16 bits.
     */
    public static final long getClipRect() {
        // clipTop below 6 means only the base entry is present, so the whole screen is
        // returned. Otherwise the top frame's translation, relative to its parent, and its size
        // are packed.
        return clipTop < 6 ? packClipRect(0, 0, ScreenSize.width, ScreenSize.height) : packClipRect(
                clipStack[clipTop - 6], clipStack[clipTop - 5], clipStack[clipTop - 2],
                clipStack[clipTop - 1]);
    }

    public static final void applyClipRect(long rect) {
        applyClipRectOffset(rect, 0, 0);
    }

    /**
     * rect x and y are absolute: subtracting the offsets accumulated in translateX and translateY
     * makes the translation relative to the current frame. offsetX and offsetY shift the drawing
     * origin but are not added to the accumulated position.
     */
    public static final void applyClipRectOffset(long rect, int offsetX, int offsetY) {
        // Worked example: with translateX 10 and translateY 20, a rect at (30, 50) of 40x16 with
        // offsets 0 pushes a frame translated by (20, 30) relative to the current one. translateX
        // then becomes 30 and translateY 50, the rect's absolute origin.
        int h = (int) (rect) & 0xFFFF;
        int w = (int) (rect >> 16) & 0xFFFF;
        int dstY = (int) (rect >> 32) & 0xFFFF;
        int dstX = (int) (rect >> 48) & 0xFFFF;

        pushClipFrame(dstX + offsetX - translateX, dstY + offsetY - translateY, w, h,
                dstX - translateX, dstY - translateY);
    }

    /**
     * Relative push: the frame moves by (x, y) and that shift is also added to the accumulated
     * translation, so absolute rects stay consistent inside it.
     */
    public static final void pushClip(int x, int y, int w, int h) {
        pushClipFrame(x, y, w, h, x, y);
    }

    /**
     * The six ints of the top frame are read back in reverse order, with the two sizes skipped.
     * Must follow a matching push, since popping the base entry drives clipTop below zero.
     */
    public static final void popClip() {
        clipTop -= 2;
        int offsetY = clipStack[--clipTop];
        int offsetX = clipStack[--clipTop];
        int dstY = clipStack[--clipTop];
        int dstX = clipStack[--clipTop];

        // Undoes this frame's translate on the Graphics.
        graphics.translate(-dstX, -dstY);

        // The parent frame's size sits in the last two ints of its entry, just below the new top.
        // The clip is reset to that whole rectangle rather than narrowed again.
        viewHeight = clipStack[clipTop - 1];
        viewWidth = clipStack[clipTop - 2];
        setClip(graphics, 0, 0, viewWidth, viewHeight);

        translateX -= offsetX;
        translateY -= offsetY;
    }

    public static final void fillWithColor(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, viewWidth, viewHeight);
    }

    /**
     * Returns 0 for null text; otherwise returns the width drawTextObject reports, which is 0 for
     * system-font records.
     */
    public static final int drawAlignedString(int fontId, String str, int anchor) {
        if (str == null) {
            return 0;
        }
        // Anchor point inside the current frame. For example, HCENTER | VCENTER in a 176x208 frame
        // draws at (88, 104), and BASELINE moves y down by the font's baseline.
        int x = 0, y = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            x += viewWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += viewWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += viewHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += viewHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y += getBaseline(fontId);
        }
        return getStringWidthAt(fontId, str, x, y, anchor);
    }

    // Packs x, y, width and height into the 16-bit fields of a long, x highest
    public static final long packClipRect(int x, int y, int w, int h) {
        // Worked example: packClipRect(1, 2, 3, 4) is 0x0001000200030004. Negative values do not
        // survive the 0xFFFF masks of the unpack methods.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    /**
     * Each unpack masks its 16 bits, so results run from 0 to 65535.
     */
    public static final int unpackRectX(long r) {
        return (int) (r >> 48) & 0xFFFF;
    }

    public static final int unpackRectY(long r) {
        return (int) (r >> 32) & 0xFFFF;
    }

    public static final int unpackRectWidth(long r) {
        return (int) (r >> 16) & 0xFFFF;
    }

    public static final int unpackRectHeight(long r) {
        return (int) r & 0xFFFF;
    }

    /**
     * Called at the start of each painted frame by paint(Graphics). It stores the Graphics for the
     * static helpers and drops any clip frames left from the previous frame.
     */
    public static void render(Graphics graphics) {
        GameMidlet.graphics = graphics;
        resetClipStack();

        // While paused, the whole screen is blacked out before the screen's own drawing and the
        // pause bar.
        if (isPaused()) {
            GameMidlet.graphics.setColor(0);
            fillRect(GameMidlet.graphics, 0, 0, ScreenSize.width, ScreenSize.height);
        }
    }

    /**
     * paint calls this after drawing, so the static drawing helpers need render to run again
     * before they can be used.
     */
    public static void releaseGraphics() {
        graphics = null;
    }

    /**
     * Records the frame in clipStack, then translates the Graphics by (dstX, dstY) and narrows its
     * clip to w x h. clipRect intersects with the existing clip, so a child never draws outside
     * its parent.
     */
    private static final void pushClipFrame(int dstX, int dstY, int w, int h, int offsetX, int offsetY) {
        clipStack[clipTop++] = dstX;
        clipStack[clipTop++] = dstY;
        clipStack[clipTop++] = offsetX;
        clipStack[clipTop++] = offsetY;
        clipStack[clipTop++] = w;
        viewWidth = w;
        clipStack[clipTop++] = h;
        viewHeight = h;

        graphics.translate(dstX, dstY);
        clipRect(graphics, 0, 0, w, h);

        // Only offsetX and offsetY are accumulated. That is how applyClipRectOffset can shift the
        // drawing origin without changing the absolute position used by later nested rects.
        translateX += offsetX;
        translateY += offsetY;
    }

    /**
     * Called every frame from render, so pushes left unpopped are discarded. Leaves clipTop at
     * 2.
     */
    private static final void resetClipStack() {
        clipTop = 0;
        translateX = 0;
        translateY = 0;
        viewWidth = clipStack[clipTop++] = ScreenSize.width;
        viewHeight = clipStack[clipTop++] = ScreenSize.height;
    }

    /**
     * Queues a reset of every voice; it takes effect at the next updateAudio.
     */
    public static final void flushAll() {
        queueStopAll();
    }

    public static final int getMusicOwner() {
        return typeOwner[1];
    }

    /**
     * Queues a type-1 play (op 2), ignored unless the channel's entry has type 1; the level and
     * fade time go into the op.
     */
    public static final void queueType2Op(int channel, int level, int time) {
        if (canPlay(1, channel)) {
            enqueueOp(OP_PLAY_SECONDARY, channel, level, time);
        }
    }

    /**
     * Enqueues a type-2 play (op 3), ignored unless the channel's entry has type 2.
     */
    public static final void queueType3Op(int channel, int level, int time) {
        if (canPlay(2, channel)) {
            enqueueOp(OP_PLAY_FALLBACK, channel, level, time);
        }
    }

    /**
     * Queues a stop of every type-1 voice, passing the given time to stop.
     */
    public static final void queueStop(int time) {
        enqueueOp(OP_STOP_SECONDARY, 63, 0, time);
    }

    /**
     * Queues a type-0 play (op 1) with time 0, ignored unless the entry has type 0.
     */
    public static final void queueOp(int channel, int level) {
        if (canPlay(0, channel)) {
            enqueueOp(OP_PLAY_PRIMARY, channel, level, 0);
        }
    }

    /**
     * When processed, op 7 with channel 63 clears every older queued op.
     */
    public static final void queueStopAll() {
        enqueueOp(OP_RESET_ALL, 63, 0, 0);
    }

    public static final int getTypeLevel1() {
        return typeLevels[1];
    }

    public static final int getTypeLevel2() {
        return typeLevels[2];
    }

    public static final int getTypeLevel0() {
        return typeLevels[0];
    }

    public static final void setTypeLevel1(int level) {
        setTypeLevel(level, 1);
    }

    public static final void setTypeLevel2(int level) {
        setTypeLevel(level, 2);
    }

    public static final void setTypeLevel0(int level) {
        setTypeLevel(level, 0);
    }

    /**
     * Throws when the channel has no table entry; canPlay checks that first.
     */
    public static final boolean isChannelType1(int channel) {
        return channelInfos[channel].type == 1;
    }

    public static final boolean isChannelType2(int channel) {
        return channelInfos[channel].type == 2;
    }

    public static final boolean isChannelType0(int channel) {
        return channelInfos[channel].type == 0;
    }

    public static final void setType1Enabled(boolean enabled) {
        setChannelEnabled(enabled, 1);
    }

    public static final void setType2Enabled(boolean enabled) {
        setChannelEnabled(enabled, 2);
    }

    public static final void setType0Enabled(boolean enabled) {
        setChannelEnabled(enabled, 0);
    }

    public static final void setAllTypesEnabled(boolean enabled) {
        setChannelEnabled(enabled, 1);
        setChannelEnabled(enabled, 2);
        setChannelEnabled(enabled, 0);
    }

    public static final boolean isType1Enabled() {
        return isTypeEnabled(1);
    }

    public static final boolean isType2Enabled() {
        return isTypeEnabled(2);
    }

    public static final boolean isType0Enabled() {
        return isTypeEnabled(0);
    }

    private static final void addPending(int op) {
        if (pendingCount < QUEUE_SIZE) {
            pendingOps[pendingCount++] = op;
        }
    }

    private static final void enqueueOp(int op, int channel, int level, int time) {
        addPending(packOp(op, channel, level, time));
    }

    // op in bits 28-31, channel in 22-27 (63 means all), level in 15-21, time in 0-14
    private static final int packOp(int op, int channel, int level, int time) {
        // Fields are not masked, so each must fit its width: op up to 7, channel up to 63, level
        // up to 127, time up to 32767. Example: packOp(2, 5, 3, 100) is 0x21418064.
        return (op << 28) | (channel << 22) | (level << 15) | (time << 0);
    }

    /**
     * Zeroes matching entries below startIdx, that is, those queued before the op at startIdx; -1
     * for op or channel matches any. An entry queued for all channels (63) only matches a channel
     * of -1 or 63.
     */
    private static final void cancelOps(int startIdx, int op, int channel) {
        for (int i = 0; i < startIdx; i++) {
            if ((op == -1 || ((pendingOps[i] & 0xF0000000) >> 28) == op) &&
                    (channel == -1 || ((pendingOps[i] & 0xFC00000) >> 22) == channel)) {
                pendingOps[i] = 0;
            }
        }
    }

    /**
     * Walks from newest to oldest, letting each op cancel older ops it supersedes. A play cancels
     * older plays of its kind on its channel, a stop cancels older plays and stops, and a reset
     * cancels everything before it. Example: type-0 [play ch3, stop ch3, play ch3] keeps the stop
     * and the last play, which then run in that order.
     */
    private static final void processOps() {
        int channel;
        for (int i = pendingCount - 1; i >= 0; i--) {
            // Channel 63 becomes the wildcard -1, so an all-channels op cancels older ops on every
            // channel.
            if ((channel = (pendingOps[i] & 0xFC00000) >> 22) == 63) {
                channel = -1;
            }

            switch ((pendingOps[i] & 0xF0000000) >> 28) {
                case OP_PLAY_PRIMARY: {
                    cancelOps(i, OP_PLAY_PRIMARY, channel);
                    break;
                }
                case OP_PLAY_SECONDARY: {
                    cancelOps(i, OP_PLAY_SECONDARY, channel);
                    break;
                }
                case OP_PLAY_FALLBACK: {
                    cancelOps(i, OP_PLAY_FALLBACK, channel);
                    break;
                }
                case OP_STOP_PRIMARY: {
                    cancelOps(i, OP_PLAY_PRIMARY, channel);
                    cancelOps(i, OP_STOP_PRIMARY, channel);
                    break;
                }
                case OP_STOP_SECONDARY: {
                    // Stops of types 1 and 2 cancel older plays of their type on every channel,
                    // not only their own.
                    cancelOps(i, OP_PLAY_SECONDARY, -1);
                    cancelOps(i, OP_STOP_SECONDARY, channel);
                    break;
                }
                case OP_STOP_FALLBACK: {
                    cancelOps(i, OP_PLAY_FALLBACK, -1);
                    cancelOps(i, OP_STOP_FALLBACK, channel);
                    break;
                }
                case OP_RESET_ALL: {
                    cancelOps(i, -1, -1);
                    break;
                }
            }
        }
    }

    /**
     * Runs the surviving ops oldest first. Type-0 plays and all stops leave the queue; type-1 and
     * type-2 plays stay queued when tryPlayOp returns false, to be retried on the next step.
     */
    private static final void executeOps() {
        for (int i = 0, n = GameMidlet.pendingCount; i < n; i++) {
            switch ((pendingOps[i] & 0xF0000000) >> 28) {
                case OP_PLAY_PRIMARY: {
                    tryPlayOp(pendingOps[i]);
                    pendingOps[i] = 0;
                    break;
                }
                case OP_PLAY_SECONDARY: {
                    if (tryPlayOp(pendingOps[i])) {
                        pendingOps[i] = 0;
                    }
                    break;
                }
                case OP_PLAY_FALLBACK: {
                    if (tryPlayOp(pendingOps[i])) {
                        pendingOps[i] = 0;
                    }
                    break;
                }
                case OP_STOP_PRIMARY: {
                    stopOps(pendingOps[i]);
                    pendingOps[i] = 0;
                    break;
                }
                case OP_STOP_SECONDARY: {
                    stopOps(pendingOps[i]);
                    pendingOps[i] = 0;
                    break;
                }
                case OP_STOP_FALLBACK: {
                    stopOps(pendingOps[i]);
                    pendingOps[i] = 0;
                    break;
                }
                case OP_RESET_ALL: {
                    resetChannels();
                    pendingOps[i] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Runs once per stepGame under lock. It reconciles and executes the queue only when it has
     * ops, then updates every running voice and clears the per-type dirty flags.
     */
    public static final void updateAudio() {
        int dstIdx;
        Command channel;
        if (GameMidlet.pendingCount != 0) {
            // activeChannels is recounted from the voices themselves before ops run, so
            // tryPlayOp's limit of two starts from the real number.
            for (activeChannels = 0, dstIdx = 0; dstIdx < MAX_CHANNELS; dstIdx++) {
                if (channels[dstIdx] != null && channels[dstIdx].isRunning()) {
                    activeChannels++;
                }
            }

            processOps();
            executeOps();

            // Compact the queue, dropping the ops cleared above
            int n = GameMidlet.pendingCount;
            pendingCount = 0;
            // Example: [A, 0, B] shifts B left to give [A, B, 0] with pendingCount 2. srcIdx steps
            // back so the shifted entry is checked too, and retried plays kept by executeOps
            // survive here.
            for (int srcIdx = 0; srcIdx < n; srcIdx++) {
                if (pendingOps[srcIdx] == 0) {
                    for (int i = srcIdx + 1; i < n; i++) {
                        pendingOps[i - 1] = pendingOps[i];
                    }

                    pendingOps[n - 1] = 0;
                    n--;
                    srcIdx--;
                } else {
                    pendingCount++;
                }
            }
        }

        // Voices are updated every step, whether or not the queue had work.
        for (dstIdx = 0; dstIdx < MAX_CHANNELS; dstIdx++) {
            if ((channel = channels[dstIdx]) != null && channel.isRunning()) {
                channel.update();
            }
        }

        for (dstIdx = 0; dstIdx < TYPE_COUNT; dstIdx++) {
            channelDirty[dstIdx] = false;
        }
    }

    private static final boolean isTypeEnabled(int type) {
        return channelEnabled[type];
    }

    /**
     * Stops every running voice at once and clears both ownerships; activeChannels is left for the
     * next updateAudio to recount.
     */
    private static final void resetChannels() {
        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null && channels[i].isRunning()) {
                channels[i].stop(0);
            }
        }
        typeOwner[1] = -1;
        typeOwner[2] = -1;
    }

    /**
     * Starts or retimes the voice for one play op. true means the op is finished, played or
     * dropped; false keeps it queued for another try.
     */
    private static final boolean tryPlayOp(int op) {
        int channel = (op & 0xFC00000) >> 22;
        int level = (op & 0x3F8000) >> 15;
        int time = (op & 0x7FFF) >> 0;

        int opType;
        // Play ops 1, 2 and 3 map to channel types 0, 1 and 2.
        int type = (opType = (op & 0xF0000000) >> 28) - 1;

        // A channel with no table entry has nothing to play, so the op is dropped.
        if (channelInfos[channel] == null) {
            return true;
        }

        // Type 0 is dropped while paused. Otherwise an already running voice in this slot is
        // stopped so it restarts from the beginning.
        if (opType == 1) {
            if (paused) {
                return true;
            }

            if (channels[channel] != null && channels[channel].isRunning()) {
                channels[channel].stop(0);
                activeChannels--;
            }
        } else {
            // The channel already owns type 1 or 2: its playing voice gets the new time and level
            // instead of a fresh start. While paused the op is kept for later.
            if (channel == typeOwner[1] || channel == typeOwner[2]) {
                if (paused) {
                    return false;
                }

                Command voice;
                if ((voice = findRunningVoice(channel)) != null) {
                    voice.play(time, level);
                    return true;
                }

                return false;
            }

            // If another running voice carries this channel's id, it is retimed and this type's
            // ownership moves to the channel.
            for (int i = 0; i < MAX_CHANNELS; i++) {
                if (channels[i] != null && channels[i].isRunning() && channels[i].info.id == channel) {
                    findRunningVoice(channel).play(time, level);
                    typeOwner[type] = channel;
                    return true;
                }
            }
        }

        // When the type is enabled with a non-zero level and audio is not paused, a playing owner
        // whose load exceeds the new entry's priority wins and the new op is dropped. With two
        // voices running, findFreeChannel tries to evict one.
        if (!paused && isChannelActive(type)) {
            if (type != 0 && typeOwner[type] != -1 && findRunningVoice(typeOwner[type]).getLoad() > channelInfos[channel].priority) {
                return true;
            }

            if (activeChannels >= 2) {
                findFreeChannel(channel);
            }

            // If a voice slot is free, the channel's own voice starts and takes ownership of its
            // type; a failed start keeps the op queued. If both slots are still busy, the op is
            // dropped.
            if (activeChannels < 2) {
                if (channels[channel].tryPlay(time, level)) {
                    activeChannels++;

                    if (type != 0) {
                        typeOwner[type] = channel;
                    }

                    return true;
                }

                return false;
            }

            return true;
        }

        // For a paused, disabled or silent type, a replaceable entry's op is kept queued and
        // retried each step until its type can play; other ops are dropped.
        return !channelInfos[channel].replaceable;
    }

    /**
     * Stops voices of the op's type (op code minus 4) that match the channel id, or all of them
     * for 63, passing the op's time to stop. For types 1 and 2 the ownership is released even when
     * nothing matched.
     */
    private static final void stopOps(int op) {
        int channel = (op & 0xFC00000) >> 22;
        int time = (op & 0x7FFF) >> 0;

        int opType;
        int type = (opType = (op & 0xF0000000) >> 28) - 4;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null && channels[i].isRunning() && channels[i].info.type == type &&
                    (channel == 63 || channels[i].info.id == channel)) {
                channels[i].stop(time);
            }
        }

        if (type != 0) {
            typeOwner[type] = -1;
        }
    }

    /**
     * true only when the channel has an entry whose type equals the requested type, so a play
     * cannot be queued on an entry of another type.
     */
    private static boolean canPlay(int type, int channel) {
        if (channelInfos[channel] == null) {
            return false;
        }

        if (type == 1 && isChannelType1(channel) || type == 2 && isChannelType2(channel) || type == 0 && isChannelType0(channel)) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the running voice to evict for a new entry and stops it; tryPlayOp does not use the
     * returned voice. The lowest load wins. A type-0 voice can be evicted at load up to the
     * priority, ties going to the later slot. A type-1 or type-2 voice needs load below the
     * priority against a type-0 newcomer, and otherwise load up to the priority and below the best
     * so far. Example: priority 5 with type-0 loads 3 and 7 evicts the load-3 voice.
     */
    private static final Command findFreeChannel(int channel) {
        Sprite info = channelInfos[channel];
        int priority = info.priority;
        int type = info.type;
        int bestLoad = Integer.MAX_VALUE;
        int bestIdx = -1;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null && channels[i].isRunning()) {
                int load = channels[i].getLoad();

                int otherType;
                if ((otherType = channels[i].info.type) == 0 && load <= priority && load <= bestLoad ||
                        otherType != 0 && type == 0 && load < priority && load < bestLoad ||
                        otherType != 0 && type != 0 && load <= priority && load < bestLoad) {
                    bestLoad = load;
                    bestIdx = i;
                }
            }
        }

        Command cmd;
        if (bestIdx != -1) {
            boolean replaceable = channels[bestIdx].info.replaceable;
            int victim = channels[bestIdx].info.id;
            int victimType;
            int victimLevel = channels[bestIdx].level;

            // The stop runs at once through stopOps rather than the queue, so the slot is free
            // within this tryPlayOp call.
            stopOps(packOp(4 + (victimType = channels[bestIdx].info.type), victim, 0, 0));
            activeChannels--;

            // A replaceable victim of another type is queued to play again at its level, so it is
            // retried on later steps. This is skipped when the queue already holds a reset, a stop
            // of it or a play of it.
            if (replaceable && victimType != type) {
                boolean queue = true;

                int pendingType;
                int pendingChannel;
                int j = 0;
                int n = pendingCount;
                while (j < n) {
                    pendingType = (pendingOps[j] & 0xF0000000) >> 28;
                    pendingChannel = (pendingOps[j] & 0xFC00000) >> 22;
                    if (pendingType == OP_RESET_ALL || pendingType == 4 + victimType && (pendingChannel == 63 || pendingChannel == victim) ||
                            pendingType == 1 + victimType && pendingChannel == victim) {
                        queue = false;
                        break;
                    }
                    j++;
                }

                if (queue) {
                    enqueueOp(1 + victimType, victim, victimLevel, 0);
                }
            }

            cmd = channels[bestIdx];
        } else {
            cmd = null;
        }

        return cmd;
    }

    /**
     * Applies the level, switching the type on or off when crossing 0. Example: going from 3 to 0
     * saves 3 in savedLevels and either pauses type-1 and type-2 voices or queues a stop of all
     * type-0 voices; going from 0 to 2 unpauses them. The given level is stored last, replacing
     * the one setChannelEnabled restored.
     */
    private static final void setTypeLevel(int level, int type) {
        if (typeLevels[type] == level) {
            return;
        }

        int current = typeLevels[type];
        if (level == 0 && current != 0) {
            setChannelEnabled(false, type);
        } else if (level != 0 && current == 0) {
            setChannelEnabled(true, type);
        } else {
            channelDirty[type] = true;
        }

        typeLevels[type] = level;
    }

    public static boolean isTypeDirty(int type) {
        return channelDirty[type];
    }

    /**
     * Reads the channel table from /audio: 3 skipped bytes and a count byte, then a presence byte
     * per entry. A present entry adds looping, type, priority, maxActive, replaceable and parent
     * bytes, and one without a parent is followed by a 4-byte length and its sound data. Any error
     * ends reading silently, and audioLoaded is set regardless.
     */
    public static final void loadAudioTable() {
        if (audioLoaded) {
            return;
        }

        DataInputStream reader = null;
        try {
            reader = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
            reader.skipBytes(3);
            int numChannels = reader.readUnsignedByte();
            // offset tracks the absolute stream position, so each entry can record where its
            // data's length field starts for readAudioData.
            int offset = 4;

            for (int i = 0; i < numChannels; i++) {
                offset++;
                if (reader.readBoolean()) {
                    boolean looping = reader.readBoolean();
                    int type = reader.readUnsignedByte();
                    int priority = reader.readUnsignedByte();
                    int maxActive = reader.readUnsignedByte();
                    boolean replaceable = reader.readBoolean();
                    byte parent = reader.readByte();
                    offset += 6;
                    int baseChannel = i;

                    // An entry with a parent shares the parent's data offset, so the parent must
                    // appear earlier in the table; the child's own record carries no data.
                    if (parent != -1) {
                        baseChannel = parent;
                    }

                    int chunkOffset = offset;
                    if (baseChannel != i) {
                        chunkOffset = channelInfos[baseChannel].offset;
                    }

                    channelInfos[i] = createChannelInfo(i, type, priority, maxActive, looping, replaceable, baseChannel, chunkOffset);

                    if (parent == -1) {
                        int chunkSize = reader.readInt();
                        reader.skipBytes(chunkSize);
                        offset += 4 + chunkSize;
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
        }
        audioLoaded = true;
    }

    /**
     * loadAudioTable returns at once after its first run, so this does not reread the table.
     */
    public static void reloadAudio() {
        loadAudioTable();
    }

    /**
     * Counts the channels the current load stage needs and releases the data and voice of every
     * other channel before the load pass starts.
     */
    public static final int countActiveChannels() {
        int count = 0;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            boolean visible;
            if (visible = isSlotVisible(i)) {
                count++;
            }

            if (!visible) {
                channelSources[i] = null;
                if (channels[i] != null) {
                    channels[i].release();
                    channels[i] = null;
                }
            }
        }

        return count;
    }

    /**
     * Opens /audio only when no other loader holds dataStream, resetting the position and the slot
     * cursor for a fresh pass.
     */
    public static final void openAudioStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
            streamOffset = 0;
            loadIndex = 0;
        }
    }

    /**
     * The stream only moves forward: it skips from streamOffset to the chunk's length field, so
     * chunks must be read in increasing offset order. Afterwards streamOffset points just past the
     * chunk. A read error returns null and leaves streamOffset unchanged.
     */
    private static final byte[] readAudioData(Sprite info) {
        try {
            dataStream.skipBytes(info.offset - streamOffset);
            byte[] chunk = new byte[dataStream.readInt()];
            readFullyInto(dataStream, chunk, 0, chunk.length);
            streamOffset = info.offset + 4 + chunk.length;
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Object getAudioData(int channel) {
        return readAudioData(channelInfos[channel]);
    }

    /**
     * Looks only at higher slots, matching loadAudioTable's rule that children come after their
     * parents.
     */
    private static final boolean hasWaitingChildren(int channel) {
        for (int i = channel + 1; i < MAX_CHANNELS; i++) {
            if (isWaitingChild(channel, i)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isWaitingChild(int parent, int child) {
        return channelSources[child] == null && channelInfos[child] != null && channelInfos[child].parent == parent;
    }

    /**
     * Releases any previous voice in the slot before binding a new one to the slot's entry.
     */
    private static void assignChannel(int channel, Object source) {
        channelSources[channel] = source;

        if (channels[channel] != null) {
            channels[channel].release();
        }

        channels[channel] = createVoice();
        channels[channel].bind(channelInfos[channel]);
    }

    /**
     * Handles one slot per call in increasing order, which keeps readAudioData's forward-only
     * stream valid. A visible slot without data gets its own data and voice, and waiting child
     * slots receive the same data object, read now when the parent holds none. Returns true once
     * all 15 slots are done and the stream is closed.
     */
    public static final boolean loadNextChannel() {
        if (loadIndex < MAX_CHANNELS) {
            boolean visible = isSlotVisible(loadIndex);
            int needFetch = channelSources[loadIndex] == null && visible ? 1 : 0;
            boolean hasChildren = hasWaitingChildren(loadIndex);

            if (needFetch != 0 || hasChildren) {
                Object source;
                // A hidden parent with visible children has its data read only to hand to them; it
                // gets no voice itself.
                if (needFetch != 0 || hasChildren && channelSources[loadIndex] == null) {
                    source = getAudioData(loadIndex);
                } else {
                    source = channelSources[loadIndex];
                }

                if (needFetch != 0) {
                    assignChannel(loadIndex, source);
                }

                if (hasChildren) {
                    for (int i = loadIndex + 1; i < MAX_CHANNELS; i++) {
                        if (isWaitingChild(loadIndex, i)) {
                            assignChannel(i, source);
                        }
                    }
                }
            }

            if (visible) {
                // loadProgress[1] counts the visible slots handled.
                loadProgress[1]++;
            }

            loadIndex++;
        }

        if (loadIndex == MAX_CHANNELS) {
            closeDataStream();
            return true;
        }

        return false;
    }

    /**
     * The paused flag makes tryPlayOp hold back plays until resumeAll.
     */
    public static final void pauseAll() {
        paused = true;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null) {
                channels[i].setPaused(true);
            }
        }
    }

    public static final void resumeAll() {
        paused = false;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null) {
                channels[i].setPaused(false);
            }
        }
    }

    /**
     * For type 1 or 2, stops the owner and, when its entry is replaceable, queues it to play again
     * at its current level.
     */
    public static final void releaseChannel(int type) {
        if (type != 1 && type != 2) {
            return;
        }

        int channel;
        if ((channel = typeOwner[type]) == -1) {
            return;
        }

        Sprite info;
        if ((info = channelInfos[channel]) == null) {
            return;
        }

        Command active;
        if ((active = findRunningVoice(channel)) == null) {
            return;
        }

        int level = active.level;

        // The stop is queued before the replay. processOps walks newest first and a play only
        // cancels older plays, so both survive and executeOps runs the stop, then the replay.
        enqueueOp(4 + type, 63, 0, 0);

        if (info.replaceable) {
            enqueueOp(1 + type, channel, level, 0);
        }
    }

    /**
     * Column 0 of db table 7 holds, per channel, the stage mask in which its sound is needed.
     */
    private static boolean isSlotVisible(int channel) {
        if (channelInfos[channel] == null || (getDbValue(7, channel, 0) & loadStage) == 0)
            return false;
        return true;
    }

    public static void closeDataStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
        }
    }

    /**
     * Matches on the entry's id, not the slot index; returns null when no matching voice is
     * running.
     */
    private static final Command findRunningVoice(int channel) {
        for (int i = 0; i < MAX_CHANNELS; i++) {
            Command command;
            if ((command = channels[i]) != null && command.info != null &&
                    command.info.id == channel &&
                    command.isRunning())
                return command;
        }
        return null;
    }

    /**
     * Does nothing when the type is already in this state. Switching on restores the saved level,
     * or 3; type-1 and type-2 voices are unpaused and marked dirty, while type 0 has nothing to
     * resume because its voices were stopped. Switching off saves the level before zeroing it.
     */
    private static final void setChannelEnabled(boolean enabled, int type) {
        if (enabled != isTypeEnabled(type)) {
            channelEnabled[type] = enabled;
            if (enabled) {
                if (savedLevels[type] != 0) {
                    typeLevels[type] = savedLevels[type];
                } else {
                    typeLevels[type] = 3;
                }
                if (type != 0)
                    for (int i = 0; i < MAX_CHANNELS; i++) {
                        if (channels[i] != null && channels[i].info != null && channels[i].info.type == type) {
                            channels[i].setPaused(false);
                            channelDirty[type] = true;
                        }
                    }
            } else {
                savedLevels[type] = typeLevels[type];
                typeLevels[type] = 0;
                if (type == 0) {
                    enqueueOp(OP_STOP_PRIMARY, 63, 0, 0);
                } else {
                    for (int i = 0; i < MAX_CHANNELS; i++) {
                        if (channels[i] != null && channels[i].info != null && channels[i].info.type == type) {
                            channels[i].setPaused(true);
                            channelDirty[type] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isChannelActive(int type) {
        if (channelEnabled[type] && typeLevels[type] != 0)
            return true;
        return false;
    }

    public static final int getChannelLevel(int type) {
        return typeLevels[type];
    }

    /**
     * Any running voice stops updateLoadState from loading.
     */
    public static boolean hasRunningVoice() {
        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null && channels[i].isRunning())
                return true;
        }
        return false;
    }

    /**
     * Factories for voice and entry objects; loadAudioTable and assignChannel create them only
     * through these.
     */
    public static Command createVoice() {
        return new Command();
    }

    public static Sprite createChannelInfo(int id, int type, int priority, int maxActive, boolean looping, boolean replaceable, int parent, int offset) {
        return new Sprite(id, type, priority, maxActive, looping, replaceable, parent, offset);
    }

    /**
     * Returns null for negative indexes and for strings not loaded in the current stage; indexes
     * of 615 or more throw.
     */
    public static final String getString(int index) {
        if (index < 0) return null;
        return stringTable[index];
    }

    /**
     * Slot labels are stored from string 75 on, indexed by slot id.
     */
    public static final String getSecondaryString(int index) {
        return stringTable[75 + index];
    }

    /**
     * Reads only the index of the language resource named by the language code: 3 header bytes, a
     * 16-bit count, then per record a 16-bit string index, a 16-bit length and that many bytes.
     * readNextString reads those bytes with readUTF. Errors end the scan quietly, keeping the
     * offsets found so far.
     */
    public static final void loadStringOffsets() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(app.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguageCode()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int count = stream.readUnsignedShort();
            // Position after the header and count. Example: the first record's index occupies
            // bytes 5 and 6, so its offset is 7 and the next record starts at 9 plus its length.
            int offset = 5;
            for (int i = 0; i < count; i++) {
                int index = stream.readUnsignedShort();
                offset += 2;
                stringOffsets[index] = offset;
                int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += 2 + length;
            }
            stream.close();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Runs before a string pass. Strings outside the current stage (db table 5 column 0) are
     * dropped, and wanted ones that exist in the file but are not loaded are counted as steps.
     */
    public static final int countUnloadedStrings() {
        int count = 0;
        for (int i = 0; i < 615; i++) {
            if ((getDbValue(5, i, 0) & loadStage) != 0) {
                if (stringTable[i] == null && stringOffsets[i] != 0)
                    count++;
            } else {
                stringTable[i] = null;
            }
        }
        return count;
    }

    /**
     * Opens the language resource only when no other loader holds dataStream, and moves loadIndex
     * to the first wanted string.
     */
    public static final void openStringStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(app.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguageCode()).toString()));
            streamOffset = 0;
            loadIndex = -1;
            advanceStringIndex();
        }
    }

    /**
     * Reads at most one missing string per call, skipping over wanted strings already present
     * within the same call. Returns true after the last wanted index, closing the stream.
     */
    public static final boolean readNextString() {
        boolean found = false;
        while (loadIndex < 615 && !found) {
            try {
                // streamOffset tracks how far the stream has been consumed, so only the gap up to
                // the next wanted entry is skipped.
                dataStream.skipBytes(stringOffsets[loadIndex] - streamOffset);
                int length = dataStream.readUnsignedShort();
                if (stringTable[loadIndex] == null) {
                    // Both branches must consume exactly length bytes after the field so that
                    // streamOffset below matches the real stream position.
                    stringTable[loadIndex] = dataStream.readUTF();
                    loadProgress[1]++;
                    found = true;
                } else {
                    dataStream.skipBytes(length);
                }
                streamOffset = stringOffsets[loadIndex] + 2 + length;
                advanceStringIndex();
            } catch (Exception ex) {
            }
        }
        if (loadIndex == 615) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            dataStream = null;
            return true;
        }
        return false;
    }

    /**
     * Toggles: the first call builds a report, the next clears it and calls markDirty(true).
     */
    public static final void runCheck() {
        if (checkReport != null) {
            checkReport = null;
            markDirty(true);
            return;
        }
        // Setting loadStage to -1 makes every stage mask match, so the whole string table loads
        // before checking. The saved stage and its strings are restored afterwards, and the load
        // runs to completion within this call.
        int savedMask = loadStage;
        loadStage = -1;
        countUnloadedStrings();
        openStringStream();
        while (!readNextString());
        StringBuffer buffer = new StringBuffer();
        try {
            DataInputStream stream;
            // /$check holds records of a 16-bit text id, a 16-bit box width and height, two font
            // bytes and a mode byte (1 wrapped, 2 single line), ended by id -1.
            for (short id = (stream = new DataInputStream(app.getClass().getResourceAsStream("/$check"))).readShort(); id != -1; id = stream.readShort()) {
                int width = stream.readUnsignedShort();
                int height = stream.readUnsignedShort();
                int bodyFont = stream.readUnsignedByte();
                int headerFont = stream.readUnsignedByte();
                byte mode;
                boolean wrapped = ((mode = stream.readByte()) == 1);
                String text;
                int status;
                // The first font byte read is the body font and the second the header font;
                // evaluateStatus takes them the other way round.
                if ((text = getString(id)) != null && (status = evaluateStatus(text, width, height, headerFont, bodyFont, wrapped, (mode == 2))) != 0) {
                    // Only failures are listed, as id:status pairs separated by a comma and a
                    // space, for example 12:1, 40:3.
                    if (buffer.length() != 0)
                        buffer.append(", ");
                    buffer.append(id);
                    buffer.append(':');
                    buffer.append(status);
                }
            }
            stream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception exception) {}
        } catch (Exception ex) {}
        loadStage = savedMask;
        countUnloadedStrings();
        openStringStream();
        while (!readNextString());
        checkReport = buffer.toString();
    }

    /**
     * Draws the report in white on red when some text failed, fills the top half green when all
     * passed, and draws nothing while no check is shown.
     */
    public static final void drawStatus(Graphics graphics, int width, int height) {
        if (checkReport != null)
            if (checkReport.length() > 0) {
                graphics.setColor(16711680);
                fillRect(graphics, 0, 0, width, height);
                graphics.setColor(16777215);
                int length = checkReport.length();
                Font font = graphics.getFont();
                int pos = 0;
                int line = 0;
                int lineHeight = font.getHeight();
                while (pos < length) {
                    int advance = wrapLineLength(font, width, checkReport, pos);
                    graphics.drawSubstring(checkReport, pos, advance, 0, line * lineHeight, 0);
                    pos += advance;
                    line++;
                }
            } else {
                graphics.setColor(65280);
                fillRect(graphics, 0, 0, width, height >> 1);
            }
    }

    /**
     * Returns how many characters from start fit within maxWidth, ending after a space. Example:
     * "ab cd ef" where only "ab cd" fits gives 6, including the trailing space. With no space, or
     * a first word already too wide, the rest of the text is returned.
     */
    private static int wrapLineLength(Font font, int maxWidth, String text, int start) {
        int length = text.length();
        int result = length - start;
        int space;
        if ((space = text.indexOf(' ', start)) < 0)
            return result;
        while (font.substringWidth(text, start, space - start) < maxWidth && space < length) {
            result = space - start + 1;
            if ((space = text.indexOf(' ', space + 1)) < 0) {
                space = length;
                if (font.substringWidth(text, start, space - start) < maxWidth)
                    return length - start;
            }
        }
        return result;
    }

    /**
     * Moves to the next string that is wanted in the current stage and that the file contains, or
     * to 615.
     */
    private static void advanceStringIndex() {
        loadIndex++;
        while (loadIndex < 615 && ((getDbValue(5, loadIndex, 0) & loadStage) == 0 || stringOffsets[loadIndex] == 0))
            loadIndex++;
    }

    /**
     * Returns 0 when the text fits. Missing glyphs in either font are checked first. Wrapped text
     * must then break only at allowed characters and stay within height; single-line mode must
     * break cleanly with one body line fitting; other text must fit on one line, where a zero
     * width or height is not checked.
     */
    private static final int evaluateStatus(String text, int width, int height, int headerFont, int bodyFont, boolean wrapped, boolean singleLine) {
        if (getFontFlag(bodyFont) == 1 && hasMissingChars(text, bodyFont))
            return RESULT_MATCH;
        if (getFontFlag(headerFont) == 1 && hasMissingChars(text, headerFont))
            return RESULT_MATCH;
        int bodyHeight = getFontHeight(bodyFont);
        if (wrapped) {
            if (matchesPattern(text, width, headerFont, bodyFont)) {
                if (wrapLine(width, height, text, headerFont, bodyFont) > height)
                    return RESULT_LOW;
                return 0;
            }
            return RESULT_BLOCKED;
        }
        if (singleLine) {
            if (matchesPattern(text, width, headerFont, bodyFont)) {
                if (bodyHeight > height)
                    return RESULT_LOW;
                return 0;
            }
            return RESULT_BLOCKED;
        }
        // Dot fonts use the outfit-based leading, others the font height.
        int leading = (getFontFlag(bodyFont) == 1) ? getLeading(bodyFont) : bodyHeight;
        if (getTextWidth(bodyFont, text) > width && width > 0 ||
                leading > height && height > 0)
            return RESULT_LOW;
        return 0;
    }

    /**
     * Lays the text out line by line as wrapLine does, and fails as soon as a line ends on
     * anything other than a space, hyphen, underscore or '|', meaning a word was cut.
     */
    private static final boolean matchesPattern(String text, int width, int headerFont, int bodyFont) {
        int length = text.length();
        int pos = 0;
        int font = -1;
        int advance;
        while (pos < length && (advance = measureLine(font = pickLineFont(font, text, pos, headerFont, bodyFont), width, text, pos)) != 0 && (pos += advance) < length) {
            char ch;
            if ((ch = text.charAt(pos - 1)) != ' ' && ch != '-' && ch != '_' && ch != '|')
                return false;
        }
        return true;
    }

    /**
     * Replaces each escape made of a backslash, the letter u and four hex digits with its
     * character. Example: a, then the escape for hex 0041, then b gives aAb. Text with no escape
     * is returned unchanged, and null gives an empty string.
     */
    public static final String decodeEscapes(String text) {
        StringBuffer buffer = new StringBuffer();
        if (text != null) {
            int index = text.indexOf("\\u");
            int last = -2;
            int length = text.length();
            for (; index < length && index >= 0; index = text.indexOf("\\u", index + 1)) {
                if (index > 0)
                    buffer.append(text.substring((last >= 0) ? (last + 6) : 0, index));
                buffer.append(parseHexChar(text.substring(index + 2, index + 6)));
                last = index;
            }
            if (last >= 0) {
                buffer.append(text.substring(last + 6));
            } else if (last == -2) {
                buffer.append(text);
            }
        }
        return buffer.toString();
    }

    /**
     * Short.parseShort limits the code to 7FFF; larger hex values throw NumberFormatException.
     */
    public static final String parseHexChar(String text) {
        short parsed;
        return String.valueOf((char)(parsed = Short.parseShort(text.trim(), 16)));
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
     */
    public static final int abs(int value) {
        if (value < 0) return -value;
        return value;
    }

    public static final int max(int a, int b) {
        if (a > b) return a;
        return b;
    }

    public static final int min(int a, int b) {
        if (a < b) return a;
        return b;
    }

    /**
     * Assumes low <= high; otherwise low is returned for small values and high for large ones.
     */
    public static final int clamp(int value, int low, int high) {
        if (value < low) return low;
        if (value > high) return high;
        return value;
    }

    public static final int cosScaled(int angle, int scale) {
        return sinScaled(angle + 90, scale);
    }

    // sinTable holds a quarter wave in 16.16 fixed point
    public static final int sinScaled(int angle, int scale) {
        int normalized;
        long result = 0L;
        if ((normalized = angle % 360) < 0)
            normalized = 360 + normalized;
        switch (normalized / 90) {
            case 0:
                result = sinTable[normalized];
                break;
            case 1:
                result = sinTable[180 - normalized];
                break;
            case 2:
                result = -sinTable[normalized - 180];
                break;
            case 3:
                result = -sinTable[360 - normalized];
                break;
        }
        return (int)(result * scale >> 16L);
    }

    /**
     * bound must be positive.
     */
    public static final int randomInt(int bound) {
        return abs(GameClock.random.nextInt()) % bound;
    }

    // Replaces markers of the form "{<number>}" with the given text
    public static final void replaceMarkers(StringBuffer buffer, int number, String replacement) {
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '{') {
                int value = 0;
                int j = i + 1;
                while (j < i + 4 && j < buffer.length()) {
                    int digit;
                    if ((digit = buffer.charAt(j) - 48) >= 0 && digit < 10) {
                        value = value * 10 + digit;
                        j++;
                    } else {
                        if (digit == 77 && value == number) {
                            j++;
                            buffer.delete(i, j);
                            buffer.insert(i, replacement);
                            i += replacement.length() - 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the part-th piece, or null when there are fewer. Example: getSplitPart("en,de,es",
     * 1, ',') is "de". A trailing separator adds no empty last part, and a negative part always
     * gives null.
     */
    public static final String getSplitPart(String text, int part, char separator) {
        int length = text.length();
        int start, end;
        for (start = 0; start < length; start = end + 1) {
            if ((end = text.indexOf(separator, start)) == -1)
                end = length;
            if (part == 0)
                return text.substring(start, end);
            part--;
        }
        return null;
    }

    /**
     * Tests each of the 32 bits; bit becomes 0 after shifting past bit 31.
     */
    public static final int countSetBits(int value) {
        int count = 0;
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((value & bit) != 0)
                count++;
        }
        return count;
    }

    public static final int countSetBits(long mask) {
        return countSetBits((int) mask) + countSetBits((int) (mask >>> 32));
    }

    /**
     * Returns mask with bit number bit set (set true) or cleared (set false).
     */
    public static final long setBit(long mask, long bit, boolean set) {
        if (set) {
            return mask | (1L << (int) bit);
        }
        return mask & ~(1L << (int) bit);
    }

    public static final boolean isBitSet(long mask, int bit) {
        return (mask & (1L << bit)) != 0L;
    }

    /**
     * The bit number of the n-th (from 0) bit of mask that equals set, among bits 0 to size - 1;
     * only the first count such bits are counted, and -1 means there is no such bit. A list shows
     * the set bits of a mask in order, so findBitIndex(mask, 2, 45, 45, true) is the entry shown
     * on row 2: with mask 0b10110 that is bit 4.
     */
    public static final int findBitIndex(long mask, int n, int count, int size, boolean set) {
        if (n < 0 || n >= count) {
            return -1;
        }
        for (int bit = 0; bit < size; bit++) {
            if (((mask >> bit & 1L) != 0L) == set) {
                if (n == 0) {
                    return bit;
                }
                n--;
            }
        }
        return -1;
    }

    /**
     * Direction flags: 8 for negative a, 2 for positive a, 1 for negative b, 4 for positive b.
     * horizontalDir reads 2 and 8, and verticalDir reads 4 and 1. Example: signFlags(-3, 5) is 12.
     */
    public static final int signFlags(int a, int b) {
        int flags = 0;
        if (a < 0) {
            flags = 8;
        } else if (a > 0) {
            flags = 2;
        }
        if (b < 0) {
            flags |= 0x1;
        } else if (b > 0) {
            flags |= 0x4;
        }
        return flags;
    }

    /**
     * Keeps only the axis with the larger magnitude, with a winning ties. Example: (3, -5) has
     * flags 3 and keeps 1, the negative-b flag.
     */
    public static final int compareFlags(int a, int b) {
        int flags = signFlags(a, b);
        if (abs(a) >= abs(b))
            return flags & 0xA;
        return flags & 0x5;
    }

    /**
     * Gives 1, -1 or 0; with both flags set they cancel to 0.
     */
    public static final int horizontalDir(int flags) {
        return (((flags & 0x2) == 0) ? 0 : 1) + (((flags & 0x8) == 0) ? 0 : -1);
    }

    public static final int verticalDir(int flags) {
        return (((flags & 0x4) == 0) ? 0 : 1) + (((flags & 0x1) == 0) ? 0 : -1);
    }

    // Packs two ints into one long: high word and low word
    public static long packLong(int high, int low) {
        // low is masked so its sign does not fill the high word. Example: packLong(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long)high << 32L | low & 0xFFFFFFFFL);
    }

    public static int highInt(long value) {
        return (int)(value >> 32L);
    }

    public static int lowInt(long value) {
        return (int)value;
    }

    /**
     * Each half is added on its own; a carry out of the low half is discarded rather than moved
     * into the high half.
     */
    public static long addPacked(long a, long b) {
        return ((long)((int)(a >> 32L) + (int)(b >> 32L)) << 32L | (int)a + (int)b & 0xFFFFFFFFL);
    }

    public static long subPacked(long a, long b) {
        return ((long)((int)(a >> 32L) - (int)(b >> 32L)) << 32L | (int)a - (int)b & 0xFFFFFFFFL);
    }

    /**
     * b must be non-zero; each half is divided with truncation toward zero.
     */
    public static long divPacked(long a, int b) {
        return ((long)((int)(a >> 32L) / b) << 32L | (int)a / b & 0xFFFFFFFFL);
    }

    public static final int packedDirection(long value) {
        return compareFlags(highInt(value), lowInt(value));
    }

    /**
     * Converts a packed (hi, lo) vector to degrees using fixedCos of a 12-bit ratio of the
     * components, mirrored to 360 - angle for negative lo. Zero gives 0, and a positive hi with lo
     * 0 also gives 0.
     */
    public static final int packedAngle(long value) {
        if (value == 0L)
            return 0;
        int hi = highInt(value);
        int lo;
        int mag = ((lo = lowInt(value)) < 0) ? -lo : lo;
        int angle;
        if (hi >= 0) {
            angle = 45 - fixedCos(fixedDiv(hi - mag, hi + mag));
        } else {
            angle = 135 - fixedCos(fixedDiv(hi + mag, mag - hi));
        }
        if (lo < 0)
            angle = 360 - angle;
        return angle;
    }

    /**
     * Loads the stage mask with no forced outfit range, stepping for up to stepMillis per call.
     * Call it each frame until it returns true.
     */
    public static final boolean tryLoadScene(int mask) {
        return updateLoadState(mask, -1, -1, true, false);
    }

    public static final int getActiveMask() {
        return loadStage;
    }

    public static final void markForceRefresh() {
        forceRefresh = true;
    }

    /**
     * Reads what one read() call returns of the resource into scratchBytes and returns that count,
     * or 0 on any error; content beyond 67920 bytes is not read.
     */
    public static final int readResourceInto(String name) {
        int count = 0;
        try {
            DataInputStream stream;
            count = (stream = new DataInputStream(app.getClass().getResourceAsStream(name))).read(scratchBytes);
            stream.close();
        } catch (Exception exception) {}
        return count;
    }

    /**
     * readFully throws EOFException when the stream ends early, which the callers' catch blocks
     * absorb.
     */
    public static final int readFullyInto(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
        stream.readFully(buffer, offset, length);
        return length;
    }

    // Advances incremental loading; returns true once everything is loaded
    private static final boolean updateLoadState(int mask, int start, int end, boolean wait, boolean force) {
        // While any voice plays, progress resets to 1 total and 0 done, and nothing loads.
        if (hasRunningVoice()) {
            loadProgress[0] = 1;
            loadProgress[1] = 0;
            return false;
        }
        // now is taken once and used both for the one-second minimum and as the start of this
        // call's stepping budget.
        long now = GameClock.getTotalMillis();
        // The first call only collects pending app masks and sets loadProgress[0] to the step total
        // and loadProgress[1] to steps done.
        if (!loadStarted) {
            startTime = now;
            int index = mask;
            int pending = 0;
            int resourceBits;
            // The low 24 bits of the app's resource mask and the extra mask are merged into the
            // pending command bits; each set bit is one step.
            if ((resourceBits = AppTHQpuqu.resourceMask & 0xFFFFFF) != 0) {
                AppTHQpuqu.pendingBits |= resourceBits;
                pending += countSetBits(resourceBits);
            }
            int extraBits;
            if ((extraBits = AppTHQpuqu.extraMask()) != 0) {
                AppTHQpuqu.pendingBits |= extraBits;
                pending += countSetBits(extraBits);
            }
            // With no commands pending, progress is left for the next call to set.
            commandsDone = (pending == 0);
            if (!commandsDone) {
                loadProgress[0] = pending;
                loadProgress[1] = 0;
            }
            loadStarted = true;
            return false;
        }
        // A new mask or range, or a forced refresh, restarts counting; each loader's flag is true
        // only when it has nothing to do.
        if (forceRefresh || mask != loadStage || start != loadRangeStart || end != loadRangeEnd) {
            forceRefresh = false;
            loadStage = mask;
            loadRangeStart = start;
            loadRangeEnd = end;
            // Progress keeps the pending command total while commands are still outstanding, and
            // the counts below are added to it.
            if (commandsDone) {
                loadProgress[0] = 0;
                loadProgress[1] = 0;
            }
            int count;
            // Each count is the number of steps its loader will take: images to decode, visible
            // audio slots and strings to read.
            imagesLoaded = ((count = markUsedImages()) == 0);
            int audio;
            channelsLoaded = ((audio = countActiveChannels()) == 0);
            int strings;
            stringsLoaded = ((strings = countUnloadedStrings()) == 0);
            loadProgress[0] = loadProgress[0] + count + audio + strings;
            // With force set, garbage collection is also requested after unneeded data was
            // released.
            if (force)
                System.gc();
            return false;
        }
        if (stringsLoaded && imagesLoaded && channelsLoaded && commandsDone) {
            // Even when all is loaded, success waits until a second has passed since the first
            // call; clearing loadStarted makes the next load start over.
            if (now - startTime < 1000L)
                return false;
            loadStarted = false;
            return true;
        }
        while (runNextLoadStep() && wait && GameClock.getTotalMillis() - now < stepMillis);
        // Progress made here is reported later: the next call sees the completion flags and
        // applies the one-second minimum.
        return false;
    }

    /**
     * Runs one step of the first unfinished part, in the fixed order images, audio, strings,
     * commands. The first three share dataStream and loadIndex, so each must close its stream
     * before the next opens one. Returns false only when everything is done.
     */
    private static boolean runNextLoadStep() {
        if (!imagesLoaded) {
            imagesLoaded = isImagesLoaded();
            return true;
        }
        if (!channelsLoaded) {
            openAudioStream();
            channelsLoaded = loadNextChannel();
            return true;
        }
        if (!stringsLoaded) {
            openStringStream();
            stringsLoaded = readNextString();
            return true;
        }
        if (!commandsDone) {
            AppTHQpuqu appRef = app;
            // Handles only the lowest pending command bit per step.
            for (int i = 0; i < 32; i++) {
                int bit;
                if (AppTHQpuqu.consumePendingBit(bit = 1 << i)) {
                    appRef.handleCommand(bit);
                    break;
                }
            }
            commandsDone = (AppTHQpuqu.pendingBits == 0);
            return true;
        }
        return false;
    }

    public static final void drawOutfit(Graphics graphics, int index, int x, int y) {
        drawOutfitAt(graphics, index, x, y, 0);
    }

    public static final void drawOutfitAt(Graphics graphics, int index, int x, int y, int time) {
        drawOutfitSprite(graphics, index, resourceData[index], x, y, time);
    }

    public static final boolean hasOutfit(int index) {
        if (resourceData[index] != null)
            return true;
        return false;
    }

    /**
     * Bytes 6 and 7 of an outfit record give its box width and height.
     */
    public static final int getFrameWidth(int index) {
        return resourceData[index][6] & 0xFF;
    }

    public static final int getFrameHeight(int index) {
        return resourceData[index][7] & 0xFF;
    }

    /**
     * sub wraps modulo the outfit's image count.
     */
    public static final Image getOutfitImage(int index, int sub) {
        int frame = getPackFrame(index, sub);
        return images[frame];
    }

    /**
     * Reads /outfits: 3 skipped bytes, the image count and 3 header bytes per image, then the
     * outfit records, then the palettes. Errors stop reading quietly, leaving later tables unset.
     */
    public static final void loadOutfits() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(app.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
            imageCount = stream.readUnsignedShort();
            imageHeaders = new byte[imageCount][];
            imageUsed = new byte[imageCount];
            images = new Image[imageCount];
            // Image header bytes 2 to 4 come from the file; bytes 0 and 1 are filled from the
            // outfits below.
            for (int i = 0; i < imageCount; i++) {
                byte[] header = new byte[5];
                readFullyInto(stream, header, 2, 3);
                imageHeaders[i] = header;
            }
            int outfitCount = stream.readUnsignedShort();
            for (int i = 0; i < outfitCount; i++) {
                byte[] head = new byte[8];
                readFullyInto(stream, head, 0, 8);
                int pixelCount;
                // The byte after the head is the number of 4-byte frame entries; a 16-bit count of
                // 2-byte image indices follows them.
                byte[] colors = new byte[(pixelCount = stream.readByte() & 0xFF) << 2];
                readFullyInto(stream, colors, 0, pixelCount << 2);
                int dataLength;
                byte[] pixels = new byte[(dataLength = stream.readUnsignedShort()) << 1];
                readFullyInto(stream, pixels, 0, dataLength << 1);
                // Entry layout: head (8), frame count (1), frames (4 each), image count (2), image
                // indices (2 each). Example: 2 frames and 3 images give 9 + 8 + 2 + 6 = 25 bytes.
                byte[] entry = new byte[9 + (pixelCount << 2) + 2 + (dataLength << 1)];
                resourceData[i] = entry;
                System.arraycopy(head, 0, entry, 0, 8);
                entry[8] = (byte)pixelCount;
                System.arraycopy(colors, 0, entry, 9, pixelCount << 2);
                entry[9 + (pixelCount << 2)] = (byte)(dataLength >> 8);
                entry[9 + (pixelCount << 2) + 1] = (byte)dataLength;
                System.arraycopy(pixels, 0, entry, 9 + (pixelCount << 2) + 2, dataLength << 1);
                // Every image of the outfit takes the outfit's palette index from head bytes 0 and
                // 1; an image listed by several outfits keeps the last one's.
                int subCount = getPackFrameCount(i);
                for (int sub = 0; sub < subCount; sub++) {
                    int frame = getPackFrame(i, sub);
                    imageHeaders[frame][0] = head[0];
                    imageHeaders[frame][1] = head[1];
                }
            }
            int paletteCount;
            // Each palette is a 16-bit colour count times three RGB bytes, then a 16-bit alpha
            // length and its bytes.
            paletteData = new byte[paletteCount = stream.readUnsignedShort()][];
            alphaData = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                int paletteLength;
                byte[] palette = new byte[paletteLength = stream.readUnsignedShort() * 3];
                readFullyInto(stream, palette, 0, paletteLength);
                paletteData[i] = palette;
                int alphaLength;
                // A zero alpha length leaves alphaData[i] null.
                if ((alphaLength = stream.readUnsignedShort()) > 0) {
                    byte[] alpha = new byte[alphaLength];
                    readFullyInto(stream, alpha, 0, alphaLength);
                    alphaData[i] = alpha;
                }
            }
            stream.close();
        } catch (Exception exception) {}
    }

    /**
     * Marks the images of outfits needed now, frees images no longer needed, and returns how many
     * needed images are still undecoded. It also resets the image cursor for a fresh pass over
     * /images.
     */
    public static final int markUsedImages() {
        int count = 0;
        for (int i = 0; i < imageCount; i++)
            imageUsed[i] = 0;
        for (int i = 0; i < 100; i++) {
            if (isImageNeeded(i)) {
                int subCount = getPackFrameCount(i);
                for (int sub = 0; sub < subCount; sub++) {
                    int frame = getPackFrame(i, sub);
                    imageUsed[frame] = 1;
                }
            }
        }
        for (int i = 0; i < imageCount; i++) {
            if (imageUsed[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                count++;
            }
        }
        loadIndex = 0;
        blockUnread = true;
        return count;
    }

	/**
	 * Decodes at most one image per call, but may skip any number of unneeded entries first.
	 * Returns true and closes the stream when the cursor reaches the end.
	 */
	public static final boolean isImagesLoaded() {
		if (loadIndex < imageCount) {
			int loaded = 0;
			while (loadIndex < imageCount && loaded < 1) {
				if (loadImage())
					loaded++;
			}
		}
		if (loadIndex == imageCount) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
			return true;
		}
		return false;
	}

	/**
	 * The low two bits give a quarter-turn count: 1 and 3 swap width and height, and 2 turns half
	 * way. The 8 bit then mirrors top to bottom and the 4 bit left to right, on the turned pixels.
	 * new_width and new_height are the size after turning, and transform 0 returns source itself
	 * rather than a copy.
	 */
	public static byte[] rotateAndFlipPixels(byte source[], int width,
			int height, int new_width, int new_height, int transform) {
		if (transform == 0)
			return source;
		byte converted[] = new byte[width * height];
        switch (transform & 3) {
        case 0:
        default:
            System.arraycopy(source, 0, converted, 0, width * height);
            break;

        // Example: a 2x1 source turns into 1x2 with its right pixel on top, while case 3 puts it
        // at the bottom.
        case 1:
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                    converted[(new_height - x - 1) * new_width + y] = source[y * width + x];

            }

            break;

        case 2:
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                    converted[(height - y - 1) * width + (width - x - 1)] = source[y * width + x];

            }

            break;

        case 3:
            for(int y = 0; y < height; y++)
            {
                for(int x = 0; x < width; x++)
                    converted[x * new_width + (new_width - y - 1)] = source[y * width + x];

            }

            break;
        }
        if((transform & 8) != 0)
        {
            // Swaps rows from both ends toward the middle; an odd middle row stays put.
            int newHeight = new_height >> 1;
            for(int x = 0; x < new_width; x++)
            {
                for(int y = 0; y < newHeight; y++)
                {
                    int newIndex = y * new_width + x;
                    int oldIndex = (new_height - y - 1) * new_width + x;
                    byte tmp = converted[newIndex];
                    converted[newIndex] = converted[oldIndex];
                    converted[oldIndex] = tmp;
                }

            }

        }
        if((transform & 4) != 0)
        {
            int newWidth = new_width >> 1;
            for(int y = 0; y < new_height; y++)
            {
                for(int x = 0; x < newWidth; x++)
                {
                    int newIndex = y * new_width + x;
                    int oldIndex = y * new_width + (new_width - x - 1);
                    byte tmp = converted[newIndex];
                    converted[newIndex] = converted[oldIndex];
                    converted[oldIndex] = tmp;
                }

            }

        }
        return converted;
	}

	/**
	 * Reads one entry of the image index, always advancing loadIndex, even when an exception is
	 * swallowed, so a bad entry is skipped rather than retried.
	 */
	private static boolean loadImage() {
		boolean loaded = false;
		try {
			// The images stream opens on the first call of a pass, past its 5 header bytes.
			if (dataStream == null) {
				dataStream = new DataInputStream(app.getClass()
						.getResourceAsStream("/images"));
				dataStream.skipBytes(5);
			}
			int group = getImageGroup(loadIndex);
			// The images of one group share one pixel block in the stream. If the previous group's
			// block was never decoded, it is still unread and must be skipped before the next
			// block can be read.
			if (loadIndex != 0
					&& group != getImageGroup(loadIndex - 1)) {
				decodeDone = false;
				if (blockUnread) {
					int len = readImageSize();
					dataStream.skipBytes(len);
					// reads the length, works out the size and skips it
				}
				blockUnread = true;
			}
			// Taken before decoding, so it reflects only images decoded earlier in this group.
			boolean cached = isFrameCached(group, loadIndex);
			// Only needed, undecoded images are built. Decoding reads the group's block unless a
			// cached frame already did, so the block is no longer unread either way.
			if (imageUsed[loadIndex] == 1 && images[loadIndex] == null) {
				blockUnread = false;
				images[loadIndex] = loadImage(cached);
				loaded = true;
			}
		}
		catch (Exception ex) {
		}
		loadIndex++;
		return loaded;
	}

	/**
	 * With tryLoadScene's range of -1 to -1, only the stage mask in column 0 of db table 6
	 * decides.
	 */
	private static boolean isImageNeeded(int index) {
		if (hasOutfit(index)
				&& ((getDbValue(6, index, 0) & loadStage) != 0 || loadRangeStart <= index
						&& index <= loadRangeEnd)) {
			return true;
		}
		return false;
	}

	/**
	 * true when an earlier image of the same group is already decoded, so its
	 * pixels are still in the buffer
	 */
	private static boolean isFrameCached(int group, int index) {
		// Walks back through earlier entries of the same group. decodeDone is cleared at each
		// group change, so the walk never crosses into another group.
		if (decodeDone && index > 0
				&& group == getImageGroup(index - 1)) {
			if (images[index - 1] != null) {
				return true;
			}
			return isFrameCached(group, index - 1);
		}
		return false;
	}

	/**
	 * Bytes 3 and 4 of the image header, big-endian.
	 */
	private static int getImageGroup(int index) {
		byte info[] = imageHeaders[index];
		return (info[3] & 0xff) << 8 | info[4] & 0xff;
	}

	/**
	 * The image count sits right after the frame entries, at byte 9 plus four bytes per frame.
	 */
	private static int getPackFrameCount(int pack) {
		byte data[] = resourceData[pack];
		int pos = 9 + ((data[8] & 0xff) << 2);
		return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
	}

	/**
	 * frame wraps modulo the count, so the count must not be 0.
	 */
	private static int getPackFrame(int pack, int frame) {
		byte data[] = resourceData[pack];
		int pos = 9 + ((data[8] & 0xff) << 2);
		int count = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
		int framePos = pos + 2 + (frame % count << 1);
		return (data[framePos] & 0xff) << 8 | data[framePos + 1] & 0xff;
	}

	/**
	 * Reads the block's width and height from the stream. There is one byte per pixel, so the
	 * product is the byte length.
	 */
	private static int readImageSize() throws Exception {
		decodeWidth = dataStream.readUnsignedShort();
		decodeHeight = dataStream.readUnsignedShort();
		return decodeWidth * decodeHeight;
	}

	/**
	 * The value is always null here, so decodeImage always runs. loadProgress[1] counts decoded
	 * images.
	 */
	private static Image loadImage(boolean flag) throws Exception {
		Image img = null;
		if (img == null)
			img = decodeImage(flag);
		loadProgress[1]++;
		return img;
	}

	/**
	 * cached: the pixels are already in the buffer and are not read again
	 */
	private static final Image decodeImage(boolean cached) throws Exception {
		byte header[] = imageHeaders[loadIndex];
		// Palette index from header bytes 0 and 1, copied from the outfit in loadOutfits.
		int paletteIndex = ((header[0] & 0xff) << 8) + (header[1] & 0xff);
		int transform = header[2] & 0xff;
		// A cached frame reuses decodeWidth, decodeHeight and the pixels left in decodeBuffer.
		if (!cached) {
			decodeWidth = dataStream.readUnsignedShort();
			decodeHeight = dataStream.readUnsignedShort();
			decodeDone = true;
			// The pixels live in the shared scratchBytes. A cached frame stays valid only while
			// nothing else reads into that buffer.
			decodeBuffer = scratchBytes;
			readFullyInto(dataStream, decodeBuffer, 0, decodeWidth
					* decodeHeight);
		}

		byte palette[] = paletteData[paletteIndex];
		byte alpha[] = alphaData[paletteIndex];

		return decodeImage(decodeBuffer, decodeWidth, decodeHeight,
				palette, alpha, transform);
	}

	/**
	 * Head bytes: 2 is the anchor, 3 the frame interval, 4 and 5 signed x and y offsets, 6 and 7 a
	 * tiling box, 8 the frame count. With frames, time picks the frame, which supplies the image,
	 * transform and extra offset; with none, time itself is the image index.
	 */
	private static final void drawOutfitSprite(Graphics g, int outfit, byte data[],
			int x, int y, int time) {
		int dx = x, dy = y;
		dx += data[4];
		dy += data[5];
		int imgW = data[6] & 0xff;
		int imgH = data[7] & 0xff;
		int anchor = data[2];
		int frameCount = data[8] & 0xff;
		int frameInterval;
		// Bit 7 of byte 3 multiplies the interval by 10. Example: 0x85 gives 50 and 0x05 gives 5;
		// at interval 50, time 120 is animation step 2.
		if ((data[3] & 0x80) != 0)
			frameInterval = (data[3] & 0x7f) * 10;
		else
			frameInterval = (data[3]) & 0x7f;
		int transform = 0;
		int index = time;
		if (frameCount > 0) {
			int animFrameNo = time / frameInterval;
			int frame = animFrameNo % frameCount;
			// Each frame entry is 4 bytes from offset 9: image index, transform, x offset, y
			// offset.
			int cpos = 9 + (frame << 2);
			transform = data[1 + cpos];
			dx += data[2 + cpos];
			dy += data[3 + cpos];
			index = data[0 + cpos] & 0xff;
		}
		image_loop_paint: {
			// An outfit with two or more image indices never tiles. Only single-image outfits
			// whose box is smaller than their image go on to drawTiles.
			if (data.length > 9 + (frameCount << 2) + 2 + 3)
				break image_loop_paint;
			Image img = getOutfitImage(outfit, 0);
			int iw = img.getWidth();
			int ih = img.getHeight();
			// tile only when the image does not fit the box either way round
			if (imgW == 0 || imgH == 0 || iw <= imgW && ih <= imgH
					|| ih <= imgW && iw <= imgH) {
				break image_loop_paint;
			}
			// drawTiles draws at TOP|LEFT, so the anchor is applied to the box position here.
			if ((anchor & Graphics.RIGHT) > 0)
				dx -= imgW;
			else if ((anchor & Graphics.HCENTER) > 0)
				dx -= (imgW >> 1);
			if ((anchor & Graphics.BOTTOM) > 0)
				dy -= imgH;
			else if ((anchor & Graphics.VCENTER) > 0)
				dy -= (imgH >> 1);
			drawTiles(g, dx, dy, imgW, imgH, img, index, transform);
			return;
		}
		Image image = getOutfitImage(outfit, index);

		if (transform == 0)
			g.drawImage(image, dx, dy, anchor);
		else {
			drawImageRegion(g, image, dx, dy, anchor, transform);
		}
	}

	public static final Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}

	/**
	 * Draws the string on the current static graphics and returns its width, so it only works
	 * during a paint.
	 */
	public static final int getStringWidthAt(int type, String str, int x,
			int y, int anchor) {
		return drawStringWithFont(type, graphics, str, x, y, anchor);
	}

	/**
	 * Only dot-font records (kind 1) draw; for kind 0 nothing is drawn and 0 is returned.
	 */
	public static final int drawTextObject(int font, Graphics g, Object txt,
			int offset, int length, int x, int y, int anchor) {
		int ret = 0;
		byte fontType = fontData[font][0];
		if (fontType == 1) {
			ret = drawTextInternal(font, g, txt, offset, length, x, y, anchor);
		}
		return ret;
	}

	public static final int drawStringWithFont(int font, Graphics g, String str,
			int x, int y, int anchor) {
		return drawTextObject(font, g, str, 0, str.length(), x, y, anchor);
	}

	public static final int getCharAdvance(int type, char ch) {
		byte fontType = fontData[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getDotCharWidth(type, ch);
		}
		return ret;
	}

	/**
	 * Dot fonts have no kerning, so this is 0 for every font.
	 */
	public static final int getCharSpacing(int type, char ch) {
		byte fontType = fontData[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getNoKerning(type, ch);
		}
		return ret;
	}

	/**
	 * str must be a String or a char[]; anything else throws ClassCastException.
	 */
	public static final int getTextWidth(int type, Object str) {
		if (str instanceof String)
			return getTextWidthRange(type, str, 0, ((String) str).length());
		else
			return getTextWidthRange(type, str, 0, ((char[]) str).length);
	}

	public static final int getTextWidthRange(int type, Object str, int offset,
			int length) {
		byte fontType = fontData[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getSubstringWidth(type, str, offset, length);
		}
		return ret;
	}

	public static final int getBaseline(int type) {
		byte fontType = fontData[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getDotBaseline(type);
		}
		return ret;
	}

	public static final int getFontHeight(int type) {
		byte fontType = fontData[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getDotFontHeight(type);
		}
		return ret;
	}

	/**
	 * Returns true when a character maps to glyph value -2. Characters outside every range give -1
	 * and are not counted, and the tag characters {, }, | and _ are skipped.
	 */
	public static final boolean hasMissingChars(String text, int font) {
		char c;
		int count = text.length();
		for (int i = 0; i < count; i++) {
			c = text.charAt(i);
			if (c != '{' && c != '}' && c != '|' && c != '_') {
				int glyph = getGlyphIndex(font, c);
				if (glyph == -2)
					return true;
			}
		}
		return false;
	}

	public static final int getFontFlag(int font) {
		return fontData[font][0];
	}

	/**
	 * Reads a table at offset in scratchBytes: a 16-bit byte length and, when non-zero, a range
	 * count byte, then per range a 16-bit first and last char and one value byte per char. Returns
	 * the offset after it. Example: one range 'A' to 'C' makes mapping start 65, 67, 0 with
	 * mapping[24] = 1.
	 */
	private static final int loadGlyphTable(int table, byte values[][],
			short ranges[][], int offset) {
		final byte buffer[] = scratchBytes;
		// When the length is 0, only its 2 bytes are consumed and values[table] stays null.
		int infoLen = readShort(buffer, offset);
		offset += 2;
		if (infoLen > 0) {
			// up to 8 (start, end, offset) ranges, then count, first and last char
			short mapping[] = new short[27];
			ranges[table] = mapping;
			values[table] = new byte[infoLen];
			int indexPtr = 0;
			byte charsNo = buffer[offset++];
			int charStart, charEnd, charNum;
			for (int j = 0; j < charsNo; j++) {
				charStart = readShort(buffer, offset);
				offset += 2;
				charEnd = readShort(buffer, offset);
				offset += 2;
				charNum = charEnd - charStart + 1;
				System.arraycopy(buffer, offset, values[table], indexPtr, charNum);
				offset += charNum;
				mapping[j * 3 + 0] = (short) charStart;
				mapping[j * 3 + 1] = (short) charEnd;
				mapping[j * 3 + 2] = (short) indexPtr;
				indexPtr += charNum;
			}
			mapping[24] = (short) charsNo;
			// Slots 25 and 26 hold the first range's start and the last range's end.
			mapping[25] = mapping[0];
			mapping[26] = mapping[3 * (charsNo - 1) + 1];
		}
		return offset;
	}

	/**
	 * Parses /fnt from scratchBytes: the table count at byte 3, then per table 2 skipped bytes, a
	 * glyph table, a metric table and per-language overrides, then the record count and records.
	 * Language count and index must already be set, since only the current language's overrides
	 * apply. The file must hold at least 11 records for the system-font pass.
	 */
	public static final void loadFonts() {
		readResourceInto("/fnt");
		int offset = 3;
		offset++;
		byte tableCount = scratchBytes[3];
		glyphRanges = new short[tableCount][];
		glyphValues = new byte[tableCount][];
		metricRanges = new short[tableCount][];
		metricValues = new byte[tableCount][];
		for (int i = 0; i < tableCount; i++) {
			offset += 2;
			offset = loadGlyphTable(i, glyphValues, glyphRanges,
					offset);
			offset = loadGlyphTable(i, metricValues,
					metricRanges, offset);
			// per-language glyph overrides; only the current language is applied
			int langCount = getLanguageCount();
			for (int j = 0; j < langCount; j++) {
				// Each override is 4 bytes: a 16-bit char, its glyph byte and its metric byte.
				// Other languages' overrides are skipped by size.
				byte overrideCount = readByte(scratchBytes, offset);
				offset++;
				for (int k = 0; k < overrideCount; k++) {
					if (j == getLanguageIndex()) {
						char ch = readChar(scratchBytes, offset);
						offset += 2;
						byte glyph = readByte(scratchBytes, offset);
						offset++;
						byte metric = readByte(scratchBytes, offset);
						offset++;
						// The overridden char must lie in a range of both tables, since the index
						// is used without a check.
						int idx = findRange(glyphRanges[i], ch);

						glyphValues[i][glyphRanges[i][idx * 3 + 2]
								+ ch
								- glyphRanges[i][idx * 3 + 0]] = glyph;
						idx = findRange(metricRanges[i], ch);
						metricValues[i][metricRanges[i][idx
								* 3 + 2]
								+ ch
								- metricRanges[i][idx * 3 + 0]] = metric;
					}
					else
						offset += 4;
				}
			}
		}

		int recordCount = scratchBytes[offset++];
		fontOffsets = new short[recordCount][];
		fontWidths = new byte[recordCount][];
		for (int i = 0; i < recordCount; i++) {
			offset += 2;
			// Each record is preceded by 2 skipped bytes and a 16-bit length.
			int len = readShort(scratchBytes, offset);
			offset += 2;
			fontData[i] = new byte[len];
			System.arraycopy(scratchBytes, offset, fontData[i], 0, len);
			offset += len;
			if (fontData[i][0] == 1 && fontData[i][10] == 1)
				offset = loadGlyphTable(i, fontWidths,
						fontOffsets, offset);
		}
		// Byte 1 is masked with the bit positions of Font's face (0x60), style (0x07) and size
		// (0x18) constants.
		for (int i = 0; i < 11; i++) {
			if (fontData[i][0] == 0)
				fonts[i] = Font.getFont(fontData[i][1] & 96,
						fontData[i][1] & 7, fontData[i][1] & 24);
		}

	}

	/**
	 * Draws with DotFont, loading it on first use, and returns the drawn width.
	 */
	private static final int drawTextInternal(int font, Graphics g,
			Object txt, int offset, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		if (!DotFont.hasRead) {
			DotFont.loadFont();
			DotFont.hasRead = true;
		}
		int ret = 0;
		byte[] info = fontData[font];
		if ((anchor & Graphics.VCENTER) != 0) {
			// the dot font draws from the top: turn a vertical centre into a top anchor
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= getFontHeight(font) / 2;
		}
		int color_shadow = 0;
		int color_outline = 0;
		int color_text = 0xffffff;
		// Byte 6 of the record shifts all drawing down.
		int offsetY = info[6];
		y += offsetY;
		int penX = x;
		int penY = y;
		boolean isStr = false;
		if (txt instanceof String)
			isStr = true;
		byte spacing = info[5];
		if (spacing != 0) {
			// extra spacing: draw one character at a time
			int gap = spacing;
			char ch;
			int len = length;
			while (len > 0) {
				if (isStr)
					ch = ((String) txt).charAt(offset);
				else
					ch = ((char[]) txt)[offset];
				// Characters go through Graphics.drawChar with the Graphics's current font, while
				// the advance uses DotFont widths. Example: spacing 1 and widths 5 and 6 return
				// 12, the trailing gap excluded.
				g.drawChar(ch, penX, penY, anchor);
				penX += DotFont.charWidth(ch) + gap;
				offset++;
				len--;
			}
			penX -= x + gap;
			return penX;
		}
		// black outline first, then the white text on top
		if (isStr) {
			color_shadow = 0;
			color_outline = color_text;

			DotFont.setFontColor(color_shadow);
			// Four copies at one-pixel offsets in colour 0 form an outline, and the final copy in
			// white sits on top.
			DotFont.drawSubString(g, (String) txt, offset, length, x + 1,
					penY, anchor);
			DotFont.drawSubString(g, (String) txt, offset, length, x,
					penY + 1, anchor);
			DotFont.drawSubString(g, (String) txt, offset, length, x - 1,
					penY, anchor);
			DotFont.drawSubString(g, (String) txt, offset, length, x,
					penY - 1, anchor);

			DotFont.setFontColor(color_outline);
			DotFont.drawSubString(g, (String) txt, offset, length, x,
					penY, anchor);
			ret = DotFont.subStringWidth((String) txt, offset, length);
		}
		else {
			color_shadow = 0;
			color_outline = color_text;

			DotFont.setFontColor(color_shadow);
			DotFont.drawChars(g, (char[]) txt, offset, length, x + 1, penY,
					anchor);
			DotFont.drawChars(g, (char[]) txt, offset, length, x, penY + 1,
					anchor);
			DotFont.drawChars(g, (char[]) txt, offset, length, x - 1, penY,
					anchor);
			DotFont.drawChars(g, (char[]) txt, offset, length, x, penY - 1,
					anchor);

			DotFont.setFontColor(color_outline);
			DotFont.drawChars(g, (char[]) txt, offset, length, x, penY,
					anchor);
			ret = DotFont.charsWidth((char[]) txt, offset, length);
		}
		return ret;
	}

	/**
	 * Linear search; the first range containing ch wins, and -1 means none does.
	 */
	private static int findRange(short rangeMapping[], char ch) {
		int ret = -1;
		for (int i = 0; i < rangeMapping[24]; i++) {
			if (ch >= rangeMapping[i * 3 + 0] && ch <= rangeMapping[i * 3 + 1])
				return i;
		}
		return ret;
	}

	/**
	 * Byte 11 of the font record picks the glyph table; -1 means ch is outside every range.
	 */
	static final int getGlyphIndex(int index, char ch) {
		byte fontNo = fontData[index][11];
		short offsets[] = glyphRanges[fontNo];
		int r, idx = -1;
		if ((r = findRange(offsets, ch)) >= 0) {
			idx = glyphValues[fontNo][offsets[r * 3 + 2] + ch
					- offsets[r * 3 + 0]];
		}
		return idx;
	}

	static final int getGlyphMetric(int index, char ch) {
		byte fontNo = fontData[index][11];
		short offsets[] = metricRanges[fontNo];
		int r, idx = -1;
		if ((r = findRange(offsets, ch)) >= 0) {
			idx = metricValues[fontNo][offsets[r * 3 + 2] + ch
					- offsets[r * 3 + 0]];
		}
		return idx;
	}

	private static final int getDotCharWidth(int index, char ch) {
		if (!DotFont.hasRead) {
			DotFont.loadFont();
			DotFont.hasRead = true;
		}
		return DotFont.charWidth(ch);
	}

	private static final int getNoKerning(int index, char c) {
		return 0;
	}

	private static final int getSubstringWidth(int index, Object str,
			int offset, int len) {
		if (!DotFont.hasRead) {
			DotFont.loadFont();
			DotFont.hasRead = true;
		}
		return str instanceof String ? DotFont.subStringWidth((String) str, offset, len)
				: DotFont.charsWidth((char[]) str, offset, len);
	}

	/**
	 * Height of the outfit named by byte 7 minus the y offset in byte 6.
	 */
	public static final int getLeading(int type) {
		byte info[] = fontData[type];
		return getFrameHeight(info[7]) - info[6];
	}

	private static final int getDotFontHeight(int index) {
		if (!DotFont.hasRead) {
			DotFont.loadFont();
			DotFont.hasRead = true;
		}
		return DotFont.getFontHeight();
	}

	private static final int getDotBaseline(int index) {
		if (!DotFont.hasRead) {
			DotFont.loadFont();
			DotFont.hasRead = true;
		}
		return DotFont.getBaselinePosition();
	}

	/**
	 * steps to the next usable dot font and collects every glyph it can draw
	 */
	public static final void nextFontPreview() {
		previewFont++;
		if (previewFont >= 11) {
			previewFont = -1;
			previewText = null;
			markDirty(true);
			return;
		}
		// A record qualifies when it is a dot font and both outfits it names have a first image
		// loaded. Otherwise the next record is tried by recursion, at most 11 deep.
		if (fontData[previewFont][0] == 1
				&& getOutfitImage(fontData[previewFont][7], 0) != null
				&& getOutfitImage(fontData[previewFont][9], 0) != null) {
			short ranges[] = glyphRanges[fontData[previewFont][11]];
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < ranges[24]; i++) {
				for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ch++) {
					int glyph;
					if ((glyph = getGlyphIndex(previewFont, (char) ch)) != -1
							&& glyph != -2) {
						buffer.append((char) ch);
					}
				}
			}
			previewText = buffer.toString();
			return;
		}
		nextFontPreview();
	}

	/**
	 * Uses the preview font for both header and body text.
	 */
	public static final void drawFontPreview(Graphics g, int width, int height) {
		if (previewText != null) {
			g.setColor(0x666666);
			fillRect(g, 0, 0, width, height);
			drawText(g, 0, 0, width, height, previewText, previewFont,
					previewFont, 6);
		}
	}

	/**
	 * Read as direction flags by moveCursorNext, moveCursorPrev and nextLanguage.
	 */
	public static final int getAppValue() {
		return AppTHQpuqu.getFlagMask(false, true, true, true, true);
	}

	public static final boolean isKeyDown(int key) {
		// Keys 0 and up are bits of keyBits; negative keys are bits of negativeKeyBits at -key.
		if (key >= 0) {
			if ((keyBits & (1L << key)) > 0)
				return true;
			return false;
		}
		if ((negativeKeyBits & (1L << -key)) > 0)
			return true;
		return false;
	}

	public static final boolean isActionPressed(int action) {
		if ((actionBits & (1L << action)) > 0)
			return true;
		return false;
	}

	public static final void clearActionBits() {
		actionBits = 0;
	}

	public static final void clearKeyBits() {
		keyBits = 0;
		negativeKeyBits = 0;
	}

	public static final int getKeyPressedTime() {
		return pressTime;
	}

	public static final int getKeyReleasedTime() {
		return releaseTime;
	}

	/**
	 * leaveState calls this, so repeat codes start fresh on each screen.
	 */
	public static final void clearKey() {
		pressTime = 0;
		releaseTime = 0;
	}

	/**
	 * negative when lastTime is the latest press and that key is still held
	 * or was released within thresholdTime
	 */
	public static final int getKeyRepeatCode(int lastTime, int thresholdTime) {
		int now = getFrameTime();
		int pressedTime = getKeyPressedTime();
		int releasedTime = getKeyReleasedTime();
		// Example: lastTime 1000 with a press at 1000 and a release at 1040 gives -1000. With no
		// release since the press, now at 1500 and a threshold of 300, it gives 1000.
		if (lastTime == pressedTime
				&& (pressedTime < releasedTime || (now - pressedTime) < thresholdTime))
			return -pressedTime;
		else
			return pressedTime;
	}

	/**
	 * Called once per painted frame after the session update, so a key pressed and released within
	 * one step is still seen as down by that frame.
	 */
	public static final void clearPendingKeys() {
		actionBits &= ~actionReleases;
		actionReleases = 0;
		keyBits &= ~keyReleases;
		keyReleases = 0;
		negativeKeyBits &= ~negativeKeyReleases;
		negativeKeyReleases = 0;

	}

	/**
	 * Runs under lock, so it never interleaves with a step or a paint.
	 */
	public static final void onKeyPressed(int key) {
		synchronized (lock) {
			// Records the current step so a release can tell whether a frame has passed since
			// this press.
			pressStep = stepCount;
			if (key == 0) {
				return;
			}
			pressTime = getFrameTime();
			// Keys outside -63 to 63 set no bit but still go through the handling below.
			if (key >= 0 && key <= 63) {
				keyBits |= 1L << key;
				keyReleases &= ~(1L << key);
			}
			else if (key < 0 && key >= -63) {
				negativeKeyBits |= 1L << (-key);
				negativeKeyReleases &= ~(1L << (-key));
			}
			// processKey consumes soft keys, and every key while paused; consumed keys set no
			// action bit.
			if (processKey(key)) {
				return;
			}
			int gameAction = getGameActionCode(key);
			// FIRE (8) comes only from the fire key; other keys that map to it, such as key 0, get
			// no action.
			if (gameAction == Canvas.FIRE) {
				gameAction = 0;
			}
			if (AppTHQpuqu.isFireKey(key)) {
				gameAction = Canvas.FIRE;
			}
			if (gameAction != 0) {
				actionBits |= 1L << gameAction;
				actionReleases &= ~(1L << gameAction);
			}
			// The typed-code tracker then sees every key, and a pending action gets the first
			// chance to run.
			handleKey(key);
			if (runPendingAction()) {
				return;
			}
			// Next the game action is offered to the slots; if nothing takes it, slot key 62 is
			// tried.
			if (gameAction != 0 && handleGameAction(gameAction)) {
				return;
			}
			dispatchCommand(62);
			return;
		}
	}

	/**
	 * Runs under lock, like onKeyPressed.
	 */
	public static final void onKeyReleased(int key) {
		synchronized (lock) {
			if (key == 0) {
				return;
			}
			releaseTime = getFrameTime();
			// released in a later frame: clear now, else clear after this frame
			if (stepCount > pressStep) {
				if (key >= 0 && key <= 63) {
					keyBits &= ~(1L << key);
				}
				else if (key < 0 && key >= -63) {
					negativeKeyBits &= ~(1L << (-key));
				}
			}
			else {
				if (key >= 0 && key <= 63) {
					keyReleases |= 1L << key;
				}
				else if (key < 0 && key >= -63) {
					negativeKeyReleases |= 1L << (-key);
				}
			}
			int gameAction = getGameActionCode(key);
			if (gameAction == Canvas.FIRE) {
				gameAction = 0;
			}
			if (AppTHQpuqu.isFireKey(key)) {
				gameAction = Canvas.FIRE;
			}
			if (gameAction != 0) {
				if (stepCount > pressStep)
					actionBits &= ~(1L << gameAction);
				else
					actionReleases |= 1L << gameAction;
			}
			return;
		}
	}

	/**
	 * Any non-zero offset also clears key and action bits, so one press moves the index once.
	 */
	public static final int moveIndexBy(final int index, final int count,
			final boolean wrap, int offset) {
		int moved = index;
		if (offset != 0) {
			moved += offset;
			int last = count - 1;
			// Example: count 5, index 4, offset 1 gives 0 when wrap is set and 4 when it is not.
			if (moved < 0) {
				moved = wrap ? last : 0;
			}
			if (moved > last) {
				moved = wrap ? 0 : last;
			}
			clearActionBits();
			clearKeyBits();
		}
		return moved;
	}

	/**
	 * Moves by verticalDir of the app's direction flags.
	 */
	public static final int moveCursorNext(int index, int count, boolean wrap) {
		return moveIndexBy(index, count, wrap, verticalDir(getAppValue()));
	}

	public static final int moveCursorPrev(int index, int count, boolean wrap) {
		return moveIndexBy(index, count, wrap, horizontalDir(getAppValue()));
	}

	/**
	 * Key 0 maps to FIRE here, which onKeyPressed then drops unless the app treats it as a fire
	 * key.
	 */
	public static final int getGameActionCode(int key) {
		if (key == 0) {
			return Canvas.FIRE;
		}
		// soft keys carry no game action
		if (key == -6) {
			return 0;
		}
		if (key == -7) {
			return 0;
		}

        return gameCanvas.getGameAction(key);
	}

    // '*' starts a code, digits are shifted in four bits at a time, '#' submits it.
    private static final void handleKey(int key) {
        if (key == Canvas.KEY_STAR) {
            typedCode = 0;
            return;
        }
        if (key == Canvas.KEY_POUND) {
            app.handleTypedCode(typedCode);
            if (typedCode == 1927 && getLanguageCode() != null) {
                runCheck();
            }
            if (typedCode == 872) {
                nextFontPreview();
            }
            typedCode = -1;
            return;
        }
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Example: *, 1, 2, # submits 0x12 = 18. A digit typed before any '*' shifts into -1,
            // and the code stays negative.
            typedCode <<= 4;
            typedCode |= key - Canvas.KEY_NUM0;
        }
    }

    /**
     * Reads record 1 of the named store into scratchBytes. A missing store (openRecordStore with
     * false throws), an empty store or any error clears the store through the app. The three names
     * use different layouts: a language byte, three levels and a sound flag, or the app's saved
     * state.
     */
    public static final void loadSettings(String storeName) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
                AppTHQpuqu.clearStore(storeName);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                AppTHQpuqu.clearStore(storeName);
                return;
            }
            store.getRecord(1, scratchBytes, 0);
            byte[] data = scratchBytes;
            int offset = 0;
            if (storeName.equals("puqula")) {
                readLanguageIndex(data, offset);
            } else if (storeName.equals("puqugd")) {
                // Levels go through the setters, so a saved 0 switches the type off.
                setTypeLevel1(data[offset++]);
                setTypeLevel2(data[offset++]);
                setTypeLevel0(data[offset++]);
                AppTHQpuqu.soundOn = readBoolean(data, offset);
                offset++;
                AppTHQpuqu.settingsDirty = false;
            } else if (storeName.equals("puqugf")) {
                AppTHQpuqu.loadState(data, offset);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            AppTHQpuqu.clearStore(storeName);
        }
    }

    /**
     * Writes the same layouts into scratchBytes and stores them as record 1, adding the record to
     * an empty store. length is the offset after the last byte, 4 for the levels store. Errors are
     * ignored.
     */
    public static final void saveSettings(String storeName) {
        try {
            int length = 0;
            byte[] data = scratchBytes;
            int offset = 0;
            if (storeName.equals("puqula")) {
                length = writeLanguageIndex(data, offset);
            } else if (storeName.equals("puqugd")) {
                data[offset++] = ((byte) getTypeLevel1());
                data[offset++] = ((byte) getTypeLevel2());
                data[offset++] = ((byte) getTypeLevel0());
                length = writeBoolean(data, offset, AppTHQpuqu.soundOn);
                AppTHQpuqu.settingsDirty = false;
            } else if (storeName.equals("puqugf")) {
                length = AppTHQpuqu.saveState(data, offset);
            }
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                store.addRecord(scratchBytes, 0, length);
            } else {
                store.setRecord(1, scratchBytes, 0, length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
        }
    }

    public static final boolean readBoolean(byte[] data, int offset) {
        if (data[offset] != 0) {
            return true;
        }
        return false;
    }

    public static final byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * The cast to char drops the sign extension of the high byte.
     */
    public static final char readChar(byte[] data, int offset) {
        return (char) (data[offset] << 8 | data[(offset + 1)] & 0xFF);
    }

    public static final int readInt(byte[] data, int offset) {
        return data[offset] << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
    }

    public static final long readLong(byte[] data, int offset) {
        return (long) data[offset] << 56 | (long) (data[(offset + 1)] & 0xFF) << 48 | (long) (data[(offset + 2)] & 0xFF) << 40 | (long) (data[(offset + 3)] & 0xFF) << 32 | (long) (data[(offset + 4)] & 0xFF) << 24 | (long) (data[(offset + 5)] & 0xFF) << 16 | (long) (data[(offset + 6)] & 0xFF) << 8 | data[(offset + 7)] & 0xFF;
    }

    public static final short readShort(byte[] data, int offset) {
        return (short) (data[offset] << 8 | data[(offset + 1)] & 0xFF);
    }

    public static final int writeBoolean(byte[] data, int offset, boolean value) {
        data[offset++] = ((byte) (value ? 1 : 0));
        return offset;
    }

    public static final int writeInt(byte[] data, int offset, int value) {
        data[offset++] = ((byte) (value >> 24));
        data[offset++] = ((byte) (value >> 16));
        data[offset++] = ((byte) (value >> 8));
        data[offset++] = ((byte) value);
        return offset;
    }

    public static final int writeLong(byte[] data, int offset, long value) {
        data[offset++] = ((byte) (value >> 56));
        data[offset++] = ((byte) (value >> 48));
        data[offset++] = ((byte) (value >> 40));
        data[offset++] = ((byte) (value >> 32));
        data[offset++] = ((byte) (value >> 24));
        data[offset++] = ((byte) (value >> 16));
        data[offset++] = ((byte) (value >> 8));
        data[offset++] = ((byte) value);
        return offset;
    }

    /**
     * Row-major: column c of row r in table t is at dbColumns[t] * r + c. Example: with 3 columns,
     * row 2 column 1 is entry 7.
     */
    public static final int getDbValue(int table, int row, int column) {
        return dbTables[table][(dbColumns[table] * row + column)];
    }

    public static final int getDbRowCount(int table) {
        return dbTables[table].length / dbColumns[table];
    }

    // Each table holds its column count, the byte size of every column, a 16-bit row count
    // and then the values; the first byte of a value keeps its sign.
    public static final void loadDatabase() {
        readResourceInto("/db");
        int pos = 3;
        pos++;
        dbTables = new int[scratchBytes[3]][];
        dbColumns = new int[dbTables.length];
        for (int table = 0; table < dbTables.length; table++) {
            byte columns;
            byte[] columnSizes = new byte[columns = scratchBytes[(pos++)]];
            for (int c = 0; c < columns; c++) {
                columnSizes[c] = scratchBytes[(pos++)];
            }
            int rows;
            // A 16-bit row count follows the column sizes; values holds rows * columns ints.
            int[] values = new int[(rows = (scratchBytes[(pos++)] & 0xFF) << 8 | scratchBytes[(pos++)] & 0xFF) * columns];
            int count = 0;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int value = 0;
                    // Big-endian bytes with the first sign-extended: a 1-byte 0xFF reads -1, and
                    // the 2 bytes 0xFF 0xFE read -2.
                    for (int b = 0; b < columnSizes[column]; b++) {
                        value <<= 8;
                        int part = scratchBytes[(pos++)];
                        if (b > 0) {
                            part &= 0xFF;
                        }
                        value |= part;
                    }
                    values[(count++)] = value;
                }
            }
            dbTables[table] = values;
            dbColumns[table] = columns;
        }
    }

    // Fixed-point helpers with 12 fractional bits.
    public static final int fixedToInt(int value) {
        return value >> 12;
    }

    public static final int intToFixed(int value) {
        return value << 12;
    }

    /**
     * The long product keeps full precision before the 12 extra fraction bits are dropped.
     */
    public static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /**
     * b must be non-zero; a is widened first so the shift does not overflow.
     */
    public static final int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * Square root in the same format: the value is shifted up 12 bits and an integer root is taken
     * bit by bit, starting from 2^42. Example: 16384 (4.0) gives 8192 (2.0).
     */
    public static final int fixedSqrt(int value) {
        long rest = (long) value << 12;
        long root = 0L;
        for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= rest) {
                rest -= trial;
                root += bit;
            }
        }
        return (int) root;
    }

    /**
     * Cubic polynomial in 12-bit fixed point; packedAngle subtracts its result from 45 or 135.
     */
    public static final int fixedCos(int x) {
        return -((46068 * (x * (x * x >> 12) >> 12) >> 12) - (230389 * x >> 12)) >> 12;
    }

    /**
     * Returns null when the image cannot be created.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Draws the whole image with the given transform at the anchor.
     */
    public static final void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static final void drawTiles(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image, int tile, int transform) {
        // An image narrower than a tile still counts as one column, since the width used is at
        // least tileWidth.
        int imageWidth = max(tileWidth, image.getWidth());
        int imageHeight = image.getHeight();
        int columns = imageWidth / tileWidth;
        // Tile n sits at column n % columns and row n / columns. A 64-pixel-wide image with 16x16
        // tiles gives columns = 4 and puts tile 5 at (16, 16); the row offset wraps at the image
        // height. Anchor 20 is TOP | LEFT.
        g.drawRegion(image, tile % columns * tileWidth, tile / columns * tileHeight % imageHeight, tileWidth, tileHeight, transform, x, y, 20);
    }

    public static final Image decodeImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int transform) {
        boolean swapped = decodePixels(scratchInts, pixels, width, height, palette, alpha, transform);
        // The swap flag picks the output size: a 16x8 source turned a quarter turn becomes 8x16.
        // scratchInts must hold at least width times height ints.
        return Image.createRGBImage(scratchInts, swapped ? height : width, swapped ? width : height, true);
    }

    // Turns palette indices into ARGB; the first indices take their alpha from the
    // transparency table, index 0 is fully transparent, all others are opaque.
    private static final boolean decodePixels(int[] argb, byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int transform) {
        int alphaCount = 0;
        if (alpha != null) {
            alphaCount = (alpha[0] & 0xFF) << 24 | (alpha[1] & 0xFF) << 16 | (alpha[2] & 0xFF) << 8 | alpha[3] & 0xFF;
        }
        boolean swapped;
        int outWidth = (swapped = (transform & 0x3) == 1 || (transform & 0x3) == 3) ? height : width;
        int outHeight = swapped ? width : height;
        byte[] turned = rotateAndFlipPixels(pixels, width, height, outWidth, outHeight, transform);
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                int offset = row * outWidth;
                int index = turned[offset + col] & 0xFF;
                int rgb = index * 3;
                argb[offset + col] = (index < alphaCount ? (alpha[index + 8] & 0xFF) << 24 : index == 0 ? 0 : -16777216) | (palette[rgb] & 0xFF) << 16 | (palette[(rgb + 1)] & 0xFF) << 8 | palette[(rgb + 2)] & 0xFF;
            }
        }
        return swapped;
    }

    public static void runGameLoop() {
        while (!isOtherThread(3)) {
            long start = GameClock.getTotalMillis();
            stepGame();
            long end = GameClock.getTotalMillis();
            int elapsed = (int) (end - start);
            gameCanvas.render();
            // Sleeps what remains of stepMillis milliseconds after the step, never less than 10 ms
            // so other threads get time: a 45 ms step sleeps 15 ms.
            int pause = max(10, stepMillis - elapsed);
            try {
                Thread.sleep(pause);
            } catch (Exception e) {
            }
        }
    }

    public static void startGameLoop() {
        startThread(3);
    }

    public static void stopGameLoop() {
        clearThreadSlot(3);
    }

    public static void releaseGameLoop() {
        clearThreadSlot(3);
    }

    public static void paint(Graphics g, int width, int height) {
        if (!isPaused()) {
            updateSession();
            tick();
            clearPendingKeys();
        }
        setClip(g, 0, 0, width, height);
        paint(g);
        runPendingAction();
    }

    // Moves the frame clock on once per painted frame; getFrameTime reads what this sets. The
    // battle clock runs on the frame clock and moves with it.
    private static final void tick() {
        frameClock.update();
        AppTHQpuqu.player.update();
    }

    public static boolean processKey(int key) {
        if (isPaused()) {
            if (key == -6) {
                stopGame();
            }
            return true;
        }
        if (key == -6) {
            if (fireAction(0)) {
                return true;
            }
            return fireAction(5);
        }
        if (key == -7) {
            if (fireAction(1)) {
                return true;
            }
            return fireAction(3);
        }
        if (key == 0) {
            return fireAction(3);
        }
        return false;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static int getLanguageIndex() {
        return currentLanguage;
    }

    public static int getLanguageCount() {
        return languageCount;
    }

    public static void paintLanguageMenu() {
        Graphics g = graphics;
        int width = ScreenSize.width;
        int height = ScreenSize.height;
        setClip(g, 0, 0, width, height);
        g.setColor(16777215);
        fillRect(g, 0, 0, width, height);
        Font font;
        int rowHeight = (font = getDefaultFont()).getHeight() + 2;
        int listHeight;
        if (LayoutRects.rotated) {
            listHeight = height - (rowHeight << 1);
        } else {
            listHeight = height - rowHeight;
        }
        rowHeight = min(rowHeight, listHeight / (languageCount == 0 ? 1 : languageCount));
        g.setFont(font);
        int y = (listHeight >> 1) - (languageCount * rowHeight >> 1);
        if (LayoutRects.rotated) {
            y += rowHeight;
        }
        for (int index = 0; index < languageCount; index++) {
            String name = getLanguageName(index);
            int centerX = width >> 1;
            if (currentLanguage == index) {
                g.setColor(4473924);
                g.drawString(name, centerX, y + 1 + 1, 17);
                g.drawString(name, centerX, y + 1 - 1, 17);
                g.drawString(name, centerX + 1, y + 1, 17);
                g.drawString(name, centerX - 1, y + 1, 17);
                g.setColor(10027161);
                g.drawString(name, centerX, y + 1, 17);
            } else {
                g.setColor(4473924);
                g.drawString(name, centerX, y + 1, 17);
            }
            y += rowHeight;
        }
        g.setColor(4473924);
        if (ScreenSize.width < 120) {
            g.drawChar('>', 2, ScreenSize.height - 2, 36);
            return;
        }
        String selectText = getSelectText();
        String exitText = getExitText();
        if (LayoutRects.rotated) {
            g.drawString(exitText, ScreenSize.width - 2, 2, 24);
            g.drawString(selectText, ScreenSize.width - 2, ScreenSize.height - 2, 40);
            return;
        }
        g.drawString(selectText, 2, ScreenSize.height - 2, 36);
        g.drawString(exitText, ScreenSize.width - 2, ScreenSize.height - 2, 40);
    }

    public final void applyLanguage() {
        setLanguage(currentLanguage);
    }

    public static void setLanguage(int index) {
        int firstCall = languageCode == null ? 1 : 0;
        setLanguageIndex(index);
        saveSettings("puqula");
        if (firstCall == 0) {
            loadFonts();
            loadStringOffsets();
            for (int n = 0; n < 615; n++) {
                stringTable[n] = null;
            }
            System.gc();
        }
    }

    public static String getResumeText() {
        return getSplitPart("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it", languageCode), ',');
    }

    public static String getPausedText() {
        return getSplitPart("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it", languageCode), ',');
    }

    public static String getExitText() {
        return getSplitPart("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it", languageCode), ',');
    }

    public static String getSelectText() {
        return getSplitPart("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it", languageCode), ',');
    }

    private static String getLanguageName(int index) {
        return getSplitPart("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", getSplitPart(languageOptions, index, ',')), ',');
    }

    public static String[] getLanguageNames() {
        String[] names = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            names[i] = getLanguageName(i);
        }
        return names;
    }

    public final void nextLanguage() {
        int step;
        if ((step = verticalDir(getAppValue())) != 0) {
            setLanguageIndex(currentLanguage + step);
            clearKeyBits();
            clearActionBits();
            markDirty(true);
        }
    }

    private static void loadLanguageOptions() {
        String options;
        if ((options = app.getAppProperty("Multi-Language-Options")) == null) {
            languageOptions = "en,de,es,fr,it";
            return;
        }
        int count = countCommaItems(options = options.trim());
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < count; n++) {
            String code = getSplitPart(options, n, ',');
            if (indexOfLanguage("en,de,es,fr,it", code) != -1) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                buffer.append(code);
            }
        }
        languageOptions = buffer.toString();
    }

    private static int indexOfLanguage(String list, String item) {
        int count = countCommaItems(list);
        for (int n = 0; n < count; n++) {
            if (getSplitPart(list, n, ',').equals(item)) {
                return n;
            }
        }
        return -1;
    }

    private static int countCommaItems(String list) {
        int count = 0;
        int comma = -1;
        do {
            if ((comma = list.indexOf(",", comma + 1)) == 0) {
                continue;
            }
            count++;
        } while (comma != -1);
        return count;
    }

    public static boolean initLanguage() {
        loadLanguageOptions();
        languageCount = countCommaItems(languageOptions);
        currentLanguage = -1;
        if (languageCount == 1) {
            setLanguageIndex(0);
            return false;
        }
        loadSettings("puqula");
        if ((currentLanguage >= 0) && (currentLanguage < languageCount)) {
            setLanguageIndex(currentLanguage);
            return false;
        }
        selectSystemLanguage();
        if (currentLanguage == -1) {
            setLanguageIndex(0);
        }
        return true;
    }

    private static void selectSystemLanguage() {
        String systemCode;
        if ((systemCode = getSystemLanguage()) != null) {
            for (int n = 0; n < languageCount; n++) {
                if (getSplitPart(languageOptions, n, ',').equals(systemCode)) {
                    setLanguageIndex(n);
                    return;
                }
            }
        }
        currentLanguage = -1;
    }

    private static String getSystemLanguage() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if ((locale != null) && (!locale.equals(""))) {
            int cut;
            if ((cut = locale.indexOf('-')) == -1) {
                cut = locale.indexOf('_');
            }
            if (cut != -1) {
                locale = locale.substring(0, cut);
            }
            if (!locale.equals("")) {
                if ("en,de,es,fr,it".indexOf(locale) != -1) {
                    if (locale.equals("ml")) {
                        locale = "en";
                    }
                    return locale;
                }
            }
        }
        return null;
    }

    public static void setLanguageIndex(int index) {
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }
        currentLanguage = index;
        languageCode = getSplitPart(languageOptions, currentLanguage, ',');
    }

    public static void resetLanguage() {
        currentLanguage = -1;
    }

    public static int readLanguageIndex(byte[] data, int offset) {
        currentLanguage = data[(offset++)];
        return offset;
    }

    public static int writeLanguageIndex(byte[] data, int offset) {
        data[(offset++)] = ((byte) currentLanguage);
        return offset;
    }

    public static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static final void drawHLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    public static final int fadeColor(int color1, int weight1, int color2, int weight2) {
        // The weight is weight2 * 256 over the sum. With 1 and 3 it is 192, three quarters of
        // the way to the second color. A zero sum throws.
        return mixColor(color1, color2, (weight2 << 8) / (weight1 + weight2));
    }

    // Blends two RGB colors; the weight runs from 0 to 256.
    public static final int mixColor(int from, int to, int weight) {
        return (from & 0xFF00FF) + (((to & 0xFF00FF) - (from & 0xFF00FF)) * weight >> 8) & 0xFF00FF | (from & 0xFF00) + (((to & 0xFF00) - (from & 0xFF00)) * weight >> 8) & 0xFF00;
    }

    public static final GameMenu getCurrentEntry() {
        int entry;
        // Column 2 of table 0 packs the entry. The low byte is the kind, and only 1 means a menu
        // entry; the next byte is the slot in textBoxes and the third picks its text.
        if (((entry = getDbValue(0, getCurrentState(), 2)) & 0xFF) != 1) {
            return null;
        }
        return textBoxes[(entry >> 8 & 0xFF)];
    }

    public static final void drawCurrentEntry() {
        GameMenu menu;
        setCurrentItem(menu = getCurrentEntry());
        int textSelector = getDbValue(0, getCurrentState(), 2) >> 16 & 0xFF;
        menu.setText(textSelector == 0 ? app.getStateString() : getString(123 + textSelector));
    }

    public static final void initEntry(GameMenu menu, int slot, long rect, int headerFont, int bodyFont, int selection) {
        menu.rect = rect;
        menu.boxWidth = unpackRectWidth(rect);
        menu.boxHeight = unpackRectHeight(rect);
        menu.headerFont = headerFont;
        menu.bodyFont = bodyFont;
        // offset, nextTick and canScroll are static on GameMenu, so registering one entry resets
        // this state for all of them.
        GameMenu.offset = 0;
        GameMenu.lastScrollTime = 0;
        GameMenu.canScroll = true;
        menu.selection = selection;
        GameMenu.resetWidths();
        textBoxes[slot] = menu;
    }

    public static final void drawText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
        drawWrappedText(g, x, y, width, height, text, headerFont, bodyFont, anchor, true);
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor, boolean stripUnderscores) {
        boolean hasUnderscores = false;
        if (stripUnderscores) {
            hasUnderscores = hasUnderscore(text);
        }
        int textHeight = wrapLine(width, height, text, headerFont, bodyFont);
        int offset = 0;
        int font = -1;
        for (int line = 0; line < 20; line++) {
            short lineLength;
            if ((lineLength = wrapLengths[line]) < 0) {
                return;
            }
            // The font carries over from the previous line inside a paragraph, so a header font
            // started on one line still applies on the next.
            font = pickLineFont(font, text, offset, headerFont, bodyFont);
            int lineHeight = getFontHeight(font) + 0;
            if (line == 0) {
                if ((anchor & 0x2) != 0) {
                    y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1);
                } else {
                    if ((anchor & 0x20) != 0) {
                        y = y + height - textHeight + lineHeight;
                    }
                }
            }
            drawTextSegment(g, font, text, offset, lineLength, -1, x, y, anchor, hasUnderscores, width);
            y += lineHeight;
            offset += lineLength;
        }
    }

    // Splits the text into at most 20 lines and returns the total height.
    public static final int wrapLine(int width, int height, String text, int headerFont, int bodyFont) {
        int totalHeight = 0;
        int offset = 0;
        int line = 0;
        int font = -1;
        int length = text.length();
        // Stops at 20 lines, at the end of the text, or once the total reaches height.
        while ((line < 20) && (offset < length) && (totalHeight < height)) {
            font = pickLineFont(font, text, offset, headerFont, bodyFont);
            int lineHeight = getFontHeight(font) + 0;
            // wrapLengths holds character counts per line, not pixels; each count advances the
            // string index.
            wrapLengths[line] = ((short) measureLine(font, width, text, offset));
            totalHeight += lineHeight;
            offset += wrapLengths[line];
            line++;
        }
        if (line >= 20) {
            return height + 1;
        }
        for (; line < 20; line++) {
            wrapLengths[line] = -1;
        }
        return totalHeight;
    }

    /**
     * Returns how many characters from start fit on one line of the given width, counting any
     * consumed trailing whitespace or '|'. Returns 0 for empty text or when start is at or past
     * the end. widestLine is raised to the widest fitting break seen, and is never lowered here.
     */
    public static final int measureLine(int index, int width, String text, int start) {
        int length;
        if ((length = text.length()) >= 1 && start < length) {
            int breakPos = -1;
            boolean lineEnd = false;
            int pos = start;
            int spacing = 0;
            // Sets alignTag from the nearest alignment tag before start within the same
            // paragraph.
            scanAlignTag(text, start - 2);
            // indented paragraphs start one tab further in
            int lineWidth = 'i' == alignTag ? ScreenSize.width / 10 : 0;
            while (!lineEnd && lineWidth < width && pos < length) {
                lineWidth += spacing;
                char ch = text.charAt(pos);
                spacing = getCharSpacing(index, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            int tabWidth = ScreenSize.width / 10;
                            lineWidth = (lineWidth / tabWidth + 1) * tabWidth;
                        }
                    }
                    if (pos < length) {
                        lineWidth += spacing;
                        ch = text.charAt(pos);
                        spacing = getCharSpacing(index, ch);
                        lineWidth += getCharAdvance(index, ch);
                    }
                } else {
                    lineWidth += getCharAdvance(index, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    if (pos > 0 && ch == '-' && lineWidth < width) {
                        char prev;
                        if ((prev = text.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakPos = pos;
                            if (lineWidth > widestLine) {
                                widestLine = lineWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // '_' marks an invisible break point
                    if (ch == '_' && lineWidth < width) {
                        breakPos = pos;
                        if (lineWidth > widestLine) {
                            widestLine = lineWidth;
                        }
                        pos++;
                        lineWidth -= getCharAdvance(index, ch) + spacing;
                        continue;
                    }
                    if (ch == '|') {
                        lineEnd = true;
                        pos++;
                        continue;
                    }
                    if (0 < lineWidth && lineWidth < width) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        // keep numbers together with a preceding number
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakPos = pos;
                            if (lineWidth > widestLine) {
                                widestLine = lineWidth;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (lineWidth > widestLine) {
                            widestLine = lineWidth;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (lineWidth > widestLine) {
                        widestLine = lineWidth;
                    }
                }
                pos++;
            }
            if (!lineEnd && pos < length) {
                char ch;
                if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                    // skip the whitespace after the line
                    while ((ch == ' ' || ch == '\t') && ++pos < length) {
                        ch = text.charAt(pos);
                    }
                } else if (breakPos > -1) {
                    pos = breakPos + 1;
                }
            }
            if (lineWidth < width && lineWidth > widestLine) {
                widestLine = lineWidth;
            }
            return pos - start;
        }
        return 0;
    }

    public static final void drawWrappedLines(javax.microedition.lcdui.Graphics graphics, int x, int y, String text, int start, short[] lineLengths, int limit, int first, int lineCount, int headerFont, int bodyFont, int anchor, boolean stripUnderscores)
    {
        int offset = start;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short lineLength = lineLengths[first + line];
            scanAlignTag(text, offset + lineLength - 2);
            font = pickLineFont(font, text, offset, headerFont, bodyFont);
            drawTextSegment(graphics, font, text, offset, lineLength, limit, x, y, anchor, stripUnderscores, unpackRectWidth(getClipRect()));
            y = y + getFontHeight(font) + 0;
            offset += lineLength;
        }
    }

    /**
     * Returns headerFont for a paragraph that begins with "{h}", and bodyFont otherwise. When
     * current >= 0 and the line is mid-paragraph, current is kept.
     */
    public static final int pickLineFont(int current, String text, int offset, int headerFont, int bodyFont)
    {
        int length = text.length();
        if (current < 0) {
            if (length - offset > 2) {
                char next = text.charAt(offset + 1);
                char afterNext = text.charAt(offset + 2);
                // look back to the start of the paragraph for a "{h}" tag
                for (int i = offset; i >= 0; i--) {
                    char ch;
                    if ((ch = text.charAt(i)) == '{' && next == 'h' && afterNext == '}'
                            && (i == 0 || text.charAt(i - 1) == '|')) {
                        return headerFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        if (offset > 0 && text.charAt(offset - 1) != '|') {
            return current;
        }
        if (length - offset > 2 && text.charAt(offset) == '{' && text.charAt(offset + 1) == 'h' && text.charAt(offset + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    public static final int findIconMarker(String text, char tag, int from, int end)
    {
        for (int index = text.indexOf('{', from); index >= from && index < end - 2; index = text.indexOf('{', index + 3)) {
            if (text.charAt(index + 1) == tag && text.charAt(index + 2) == '}') {
                return index;
            }
        }

        return -1;
    }

    public static final boolean hasUnderscore(String text)
    {
        return text.indexOf('_') >= 0;
    }

    private static final void drawTextSegment(javax.microedition.lcdui.Graphics graphics, int font, String text, int offset, int length, int limit, int x, int y, int anchor, boolean stripUnderscores, int areaWidth) {
        char ch;
        // Trailing spaces, tabs and '|' are never drawn, nor counted in the width that centres
        // the line.
        while (length > 0 && ((ch = text.charAt(offset + length - 1)) == ' ' || ch == '\t' || ch == '|')) {
            length--;
        }

        int measureLength = length;
        if (limit >= 0) {
            length = limit;
        }

        if (stripUnderscores) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c;
                if ((c = text.charAt(offset + i)) == '_') {
                    // a break point at the end of the line becomes a hyphen
                    if (i == length - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(c);
                }
            }
            text = buffer.toString();
            offset = 0;
            measureLength = length = text.length();
        }

        int end = offset + length;
        int marker;
        if ((marker = findIconMarker(text, 'r', offset, end)) >= offset) {
            end = marker + 3;
        }

        if (alignTag != '\0') {
            if (alignTag == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (alignTag == 'i') {
                    int indent = text.indexOf("{i}", offset);
                    boolean tagInLine = offset < indent && indent < offset + length && text.charAt(indent - 1) != '}';
                    if (!tagInLine) {
                        x += ScreenSize.width / 10;
                    }
                }
            }
        }

        if ((anchor & 1) != 0) {
            x += areaWidth - getTextWidthRange(font, text, offset, measureLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }

        int segmentStart = offset;
        for (int brace = text.indexOf('{', segmentStart); brace >= 0 && brace < end; brace = text.indexOf('{', segmentStart)) {
            x += drawTextObject(font, graphics, text, segmentStart, brace - segmentStart, x, y, anchor);
            if ((segmentStart = text.indexOf('}', segmentStart)) < 0 || segmentStart >= end) {
                segmentStart = end;
                break;
            }
            if (text.charAt(segmentStart - 1) == 't') {
                int tabWidth = ScreenSize.width / 10;
                x = (x / tabWidth + 1) * tabWidth;
            }
            segmentStart++;
        }

        drawTextObject(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
        if (end < offset + length) {
            drawTextSegment(graphics, font, text, end, length + offset - end, limit, 0, y, 24, stripUnderscores, areaWidth);
        }

    }

    private static final void scanAlignTag(String s, int start) {
        for (int i = start; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == 124) // '|'
            {
                alignTag = 0;
                return;
            }
            if (c == 125 && i > 1 && s.charAt(i - 2) == 123) // '}' and '{'
            {
                char tag = s.charAt(i - 1);
                if (tag == 108 || tag == 99 || tag == 105) // 'l', 'c', 'i'
                {
                    alignTag = tag;
                    return;
                }
            }
        }

        alignTag = 0;
    }

    // ============ Menu ============

    public static GameMenu createTextBox() {
        return new GameMenu(0);
    }

    public static GameMenu createCentredTextBox() {
        GameMenu item = new GameMenu(0);
        // Same as a plain text box, but its lines are centred (anchor 17, TOP|HCENTER).
        item.centred = true;
        return item;
    }

    public static void buildMenus() {
        initEntry(createTextBox(), 0, LayoutRects.rect87Packed, 10, 8, 11);
        initEntry(createCentredTextBox(), 1, LayoutRects.rect87Packed, 10, 8, 11);
        initEntry(createCentredTextBox(), 2, LayoutRects.rect162Packed, 0, 0, 11);
        initEntry(createCentredTextBox(), 3, LayoutRects.rect87Packed, 0, 0, 11);
    }

    // ============ getStateString ============

    public final String getStateString() {
        switch (getCurrentState()) {
            case 17: return getTag();
            case 23: return getNote();
            case 25: return getSummary();
            case 32: return getToken();
            case 33: return getUrl();
            case 34: return getCategory();
            case 35: return getImageName();
            case 36: return getTimeText();
            case 37: return getLocale();
            case 51: return getIconName();
            case 56: return getValue();
            case 81: return getKey();
            case 82: return getPath();
            case 83: return getName();
            case 84: return getMenuText();
            case 89: return getButtonText();
            case 97: return getPrompt();
            case 104: return getMessage();
            case 112: return getStatus();
            case 117: return getTooltip();
            case 124: return getCaption();
            case 128: return getHeader();
            case 129: return getFooter();
            case 133: return getHint();
            case 134: return getLabel();
            case 135: return getDescription();
            case 138: return getAuthor();
            case 142: return getVersion();
            case 143: return getSubtitle();
            case 145: return getTitle();
            default:
                return null;
        }
    }

    // ============ getStateValue / setStateValue ============

    public static final int getStateValue() {
        switch (getCurrentState()) {
            case 1:  return choiceRow;
            case 15: return topicRow;
            case 26: return statRow;
            case 27: return statRow;
            case 52: return languageRow;
            case 63: return topicRow;
            case 64: return state64Row;
            case 65: return state65Row;
            case 66: return questRow;
            case 67: return knownSpellRow;
            case 68: return runeRow;
            case 69: return afterBattleRow;
            case 71: return statRow;
            case 72: return statRow;
            case 73: return companionRow;
            case 92: return topicRow;
            case 136: return statRow;
            default:
                return getCurrentValue();
        }
    }

    public static final void setStateValue(int value) {
        int oldValue = getStateValue();
        switch (getCurrentState()) {
            case 1:  choiceRow = value; break;
            case 15: topicRow = value; break;
            case 26: statRow = value; break;
            case 27: statRow = value; break;
            case 52: languageRow = value; break;
            case 63: topicRow = value; break;
            case 64: state64Row = value; break;
            case 65: state65Row = value; break;
            case 66: questRow = value; break;
            case 67: knownSpellRow = value; break;
            case 68: runeRow = value; break;
            case 69: afterBattleRow = value; break;
            case 71: statRow = value; break;
            case 72: statRow = value; break;
            case 73: companionRow = value; break;
            case 92: topicRow = value; break;
            case 136: statRow = value; break;
            default:
                setCurrentValue(value);
                break;
        }
        if (value != oldValue) {
            advance();
        }
    }

    /**
     * 0 for the states that keep their own selection (the cases of getStateValue), whose item is
     * taken at once; 1 for the command lists of every other state, where moving only focuses a
     * command that runs later.
     */
    public static final int getSelectionMode() {
        switch (getCurrentState()) {
            case 1:
            case 15:
            case 26:
            case 27:
            case 52:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 71:
            case 72:
            case 73:
            case 92:
            case 136:
                return 0;
            default:
                return 1;
        }
    }

    public static final int getStateLimit() {
        switch (getCurrentState()) {
            case 1:  return 3;
            case 15: return (getCurrentState() == 15) ? 4 : 7;
            case 26: return AppTHQpuqu.getStatCount();
            case 27: return AppTHQpuqu.getStatCount();
            case 52: return getLanguageCount();
            case 63: return (getCurrentState() == 15) ? 4 : 7;
            case 64: return 2;
            case 65: return AppTHQpuqu.getRowCount();
            case 66: return AppTHQpuqu.getQuestCount();
            case 67: return countSetBits(AppTHQpuqu.activeSide.knownSpellMask);
            case 68: return countSetBits(AppTHQpuqu.activeSide.runeMask);
            case 69: return app.getSize();
            case 71: return AppTHQpuqu.getStatCount();
            case 72: return AppTHQpuqu.getStatCount();
            case 73: return 13;
            case 92: return (getCurrentState() == 15) ? 4 : 7;
            case 136: return AppTHQpuqu.getStatCount();
            default:
                return getListSlotCount();
        }
    }

    public static final int getLimitForState(int index) {
        switch (getCurrentState()) {
            case 26: return AppTHQpuqu.visibleStatCount();
            case 27: return AppTHQpuqu.visibleStatCount();
            case 66: return AppTHQpuqu.getDefaultCount();
            case 67: return AppTHQpuqu.getPlayerCount();
            case 68: return AppTHQpuqu.getMaxSides();
            case 71: return AppTHQpuqu.visibleStatCount();
            case 72: return AppTHQpuqu.visibleStatCount();
            case 136: return AppTHQpuqu.visibleStatCount();
            default:
                return AppTHQpuqu.getSymbolCode(index);
        }
    }

    public static final String getStringAt(int index) {
        switch (getCurrentState()) {
            case 1:  return AppTHQpuqu.getStatusText(index);
            case 15: return AppTHQpuqu.getHelpTopicText(index);
            case 26: return AppTHQpuqu.statDescription(index);
            case 27: return AppTHQpuqu.statDescription(index);
            case 52: return getLanguageNames()[index];
            case 63: return AppTHQpuqu.getHelpTopicText(index);
            case 64: return AppTHQpuqu.getOptionText(index);
            case 65: return AppTHQpuqu.menuText(index);
            case 66: return AppTHQpuqu.questTitle(index);
            case 67: return AppTHQpuqu.getPileName(index);
            case 68: return AppTHQpuqu.getColorLabel(index);
            case 69: return app.getTitle(index);
            case 71: return AppTHQpuqu.statDescription(index);
            case 72: return AppTHQpuqu.statDescription(index);
            case 73: return AppTHQpuqu.getDetailText(index);
            case 92: return AppTHQpuqu.getHelpTopicText(index);
            case 136: return AppTHQpuqu.statDescription(index);
            default:
                return getStringFromTable(index);
        }
    }

    // ============ run / Thread management ============

    public final void runTask(int task) {
        switch (task) {
            case 0:
                loadResources();
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                runGameLoop();
                break;
        }
    }

    public final void run() {
        int slot;
        synchronized (threads) {
            if ((slot = findThreadSlot()) == -1)
                return;
        }
        try {
            runTask(slot);
        } catch (Exception ignored) {
        }
        synchronized (threads) {
            if (!isOtherThread(slot))
                clearThreadSlot(slot);
        }
    }

    public static final boolean isOtherThread(int slot) {
        synchronized (threads) {
            return threads[slot] != Thread.currentThread();
        }
    }

    public static final void clearThreadSlot(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }

    public static final void startThread(int slot) {
        startThreadWithPriority(slot, 1);
    }

    public static final void startThreadWithPriority(int slot, int priority) {
        Thread thread = new Thread(app);
        thread.setPriority(priority);
        synchronized (threads) {
            threads[slot] = thread;
        }
        thread.start();
    }

    private static final int findThreadSlot() {
        Thread currentThread = Thread.currentThread();
        // Only slots 0 to 3 are searched, so threads needs at least four entries.
        for (int i = 0; i < 4; i++)
            if (threads[i] == currentThread)
                return i;
        return -1;
    }

    // ============ MIDlet lifecycle ============

    @Override
    public void destroyApp(boolean flag) {
        shutdownGame();
    }

    @Override
    public void startApp() {
        startGame();
    }

    public static void updateSplash() {
        drawSplash();
    }

    // ============ Splash / resource loading ============

    public final void loadResources() {
        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }
        loadFonts();
        loadOutfits();
        buildMenus();
        reloadAudio();
        loadStringOffsets();
        // keep the splash screens up for at least 12 seconds
        for (int i = 12000 - getStateElapsed(); i >= 100; i = 12000 - getStateElapsed())
            try {
                Thread.sleep(i);
            } catch (Exception ignored) {
            }
        synchronized (lock) {
            dispatchCommand(72);
        }
    }

    public static void releaseSplashImages() {
        splashImages = null;
    }

    public static final void loadSplashImages() {
        splashImages = new Image[4];
        for (int i = 0; i < 4; i++)
            splashImages[i] = loadImage("/splash" + (i + 1) + ".png");

        initTables();
    }

    private static final void drawSplash() {
        int elapsed = getStateElapsed();
        int next = splashIndex;
        if (elapsed - splashShownAt > 3000 && next < 3)
            next++;
        if (!shouldDraw() && next == splashIndex)
            return;
        clearScreen(next);
        graphics.drawImage(splashImages[next], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
        if (splashIndex != next) {
            splashIndex = next;
            splashShownAt = elapsed;
            if (splashIndex > 0)
                splashImages[splashIndex - 1] = null;
        }
    }

    private static final void clearScreen(int i) {
        setClip(graphics, 0, 0, ScreenSize.width, ScreenSize.height);
        graphics.setColor(0xffffff);
        fillRect(graphics, 0, 0, ScreenSize.width, ScreenSize.height);
    }

    // ============ Pause / Resume / Stop ============

    @Override
    public void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void stepGame() {
        synchronized (lock) {
            stepCount++;
            updateAudio();
        }
    }

    public static final void syncBarrier() {
        synchronized (lock) {
        }
    }

    public static final void pauseGameLocked() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void stopGame() {
        resumeGame(false);
    }

    // ============ Paint ============

    public static final void paintFrame(javax.microedition.lcdui.Graphics graphics, int width, int height) {
        synchronized (lock) {
            paint(graphics, width, height);
            if (isPaused())
                drawBottomBar(graphics);
            drawFontPreview(graphics, width, height);
            drawStatus(graphics, width, height);
        }
    }

    private static final void drawBottomBar(javax.microedition.lcdui.Graphics graphics) {
        int h = max(44, ScreenSize.height / 3);
        int bx = 0, by = ScreenSize.height - h, bw = ScreenSize.width, bh = h;
        graphics.setColor(0x000000);
        fillRect(graphics, bx, by, bw, bh);
        int top = by + 2;
        graphics.setColor(0xCCCCCC);
        drawLine(graphics, 1, top, bx + bw - 2, top);
        graphics.setFont(getDefaultFont());
        graphics.drawString(getPausedText(), bw >> 1, by + 6, 17);
        String resume = getResumeText();
        if (LayoutRects.rotated)
            graphics.drawString(resume, bx + bw - 2, by + bh - 2, 40);
        else
            graphics.drawString(resume, bx + 2, by + bh - 2, 36);
    }

    public static final boolean isPaused() {
        if (runState == 2)
            return true;
        return false;
    }

    // ============ Resume / Pause game ============

    public static final void resumeGame(boolean flag) {
        clearActionBits();
        clearKeyBits();
        if (runState == 2) {
            runState = 1;
            resumeTimer();
            startGameLoop();
            resumeAll();
            markDirty(true);
            gameCanvas.render();
        }
    }

    public static final void pauseGame() {
        if (timingEnabled)
            return;
        // Only running (1) becomes paused (2). The call does nothing while timingEnabled is set.
        if (runState == 1) {
            runState = 2;
            clearActionBits();
            clearKeyBits();
            pauseAll();
            markDirty(true);
            pauseTimer();
            stopGameLoop();
            gameCanvas.render();
        }
    }

    public final void shutdownGame() {
        synchronized (lock) {
            resetTimer();
            releaseGameLoop();
            if (getCurrentState() == 80)
                return;
            flushAll();
        }
    }

    public final void startGame() {
        synchronized (lock) {
            if (runState == 0) {
                // Enters the paused state first so that resumeGame runs its full setup and moves
                // the state to running (1). The runState == 0 check makes this happen once.
                runState = 2;
                init(((AppTHQpuqu) (this)));
                loadDatabase();
                MapData.load();
                resumeGame(true);
                display.setCurrent(gameCanvas);
                loadSplashImages();
            }
        }
    }

    // ============ Timer methods ============

    public static final int getFrameTime() {
        return frameClock.elapsed;
    }

    public static final int getStateElapsed() {
        // Never exceeds getRangeSpan, because the frame time is clamped to stateDeadline.
        return min(getFrameTime() - stateStartTime, stateDeadline - stateStartTime);
    }

    public static final int getRangeSpan() {
        return stateDeadline - stateStartTime;
    }

    // ============ Widget / menu methods ============

    public static final int getCurrentState() {
        return currentState;
    }

    public static final GameClock getTimer() {
        return frameClock;
    }

    public static final String getLeftLabel() {
        int command;
        if ((command = typeSlots[0]) == -128)
            command = typeSlots[5];
        if (command == -128)
            return null;
        return getSecondaryString(command);
    }

    public static final String getRightLabel() {
        int command;
        if ((command = typeSlots[1]) == -128)
            command = typeSlots[3];
        if (command == -128)
            return null;
        return getSecondaryString(command);
    }

    public static final int getRightKey() {
        int command;
        if ((command = typeSlots[1]) == -128)
            command = typeSlots[3];
        return command;
    }

    public static final boolean fireAction(int slot) {
        int command;
        if ((command = typeSlots[slot]) == -128)
            return false;
        dispatchCommand(command);
        return true;
    }

    public static final int getListSlotCount() {
        return listSlotCount;
    }

    public static final int getCurrentValue() {
        return stateSelections[currentState];
    }

    public static final void setCurrentValue(int value) {
        stateSelections[currentState] = value;
        markDirty(false);
    }

    public static final String getStringFromTable(int index) {
        return getSecondaryString(listSlots[index]);
    }

    public static final int getTableValue(int index) {
        // Indexes at or past listSlotCount, the entry count, read as the empty marker -128.
        if (listSlotCount <= index)
            return -128;
        return listSlots[index];
    }

    public static final void markDirty(boolean flag) {
        redrawRequested = true;
        redrawAllPending = redrawAllPending || flag;
    }

    private static final boolean needsRedraw() {
        final boolean flag = (getDbValue(0, currentState, 1) & 0xff) != 0;
        if (redrawRequested || flag || isPaused())
            return true;
        return false;
    }

    public static final boolean shouldDraw() {
        if (redrawAll || isPaused())
            return true;
        return false;
    }

    public static final void pauseTimer() {
        frameClock.pause();
    }

    public static final void resumeTimer() {
        frameClock.start();
    }

    public static final void resetTimer() {
        frameClock.reset();
    }

    public static final void setCurrentItem(GameMenu menuItem) {
        currentTextBox = menuItem;
    }

    // stateParents links each screen to the one it was opened from
    private static final void moveToState(int screen, boolean back) {
        // read before currentState changes; it becomes the parent of a newly opened screen or the
        // start of the unwind
        int previous = GameMidlet.currentState;
        if (!back) {
            if (stateParents[screen] != 0) {
                // screen is already on the back chain: unwind everything above it
                int next;
                for (int node = previous; node != screen && node != 0; node = next) {
                    next = stateParents[node];
                    stateParents[node] = 0;
                }
            } else {
                stateParents[screen] = previous;
            }
        } else {
            stateParents[previous] = 0;
        }
        // changingState is true only while leaveState and enterState run
        changingState = true;
        leaveState();
        // leaveState still sees the old currentState and enterState sees the new one, so this
        // assignment must stay between them
        GameMidlet.currentState = screen;
        enterState();
        changingState = false;
        markDirty(previous != screen);
    }

    private static final boolean tryActivateSlot(int slot) {
        if (typeSlots[slot] != -128) {
            fireAction(slot);
            clearKeyBits();
            return true;
        }
        return false;
    }

    public static final boolean handleGameAction(int key) {
        // keys 8 and -8 pick slots 5 and 4 when those are filled; otherwise, and for every other
        // key, the negated key goes to dispatchCommand, so an unused 8 arrives there as -8
        if (key == 8 && tryActivateSlot(5)) {
            return true;
        }
        if (key == -8 && tryActivateSlot(4)) {
            return true;
        }
        if (dispatchCommand(-key)) {
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int key) {
        GameMidlet.pendingKey = key;
    }

    public static final boolean runPendingAction() {
        // -1 means nothing is queued; dispatchCommand clears the queue before running the key, so a
        // queued key runs once
        if (pendingKey != -1) {
            return dispatchCommand(pendingKey);
        }
        return false;
    }

    public static final boolean dispatchCommand(int key) {
        pendingKey = -1;
        if (currentTextBox != null && currentTextBox.getPosition() == key) {
            currentTextBox.scroll();
            syncSession();
            return true;
        }
        int screen = GameMidlet.currentState;
        int entry;
        // entry packs condition (bits 0-7), action (bits 8-15) and result (bits 16+)
        if (!checkCondition((entry = getSlotValue(key)) & 0xff)) {
            return false;
        }
        executeAction(entry >> 8 & 0xff);
        if (screen == GameMidlet.currentState) {
            return processResult(entry >> 16);
        }
        return false;
    }

    private static final void executeAction(int action) {
        switch (action) {
            case 1:
                AppTHQpuqu.cursorLocked = false;
                AppTHQpuqu.player.start();
                AppTHQpuqu.screenReady = false;
                AppTHQpuqu.gameOver = false;
                AppTHQpuqu.startMatch();
                return;
            case 2:
                {
                    byte first = 0;
                    byte second = 0;
                    if (!AppTHQpuqu.restoreSaved) {
                        if (AppTHQpuqu.gameMode != 2) {
                            // the stats are compared only outside a tutorial battle (canCall
                            // outside demo mode) and outside demo mode; otherwise player 0 always
                            // starts
                            if (!(AppTHQpuqu.canCall() && !AppTHQpuqu.isDemoMode()) && !AppTHQpuqu.isDemoMode()) {
                                first = AppTHQpuqu.players[0].stats[5];
                                second = AppTHQpuqu.players[1].stats[5];
                                AppTHQpuqu.activePlayer = (byte) (first > second ? 0 : first < second ? 1 : randomInt(2));
                            } else {
                                AppTHQpuqu.activePlayer = 0;
                            }
                        } else {
                            AppTHQpuqu.activePlayer = 0;
                        }
                    }
                    if (AppTHQpuqu.gameMode == 2) {
                        AppTHQpuqu.showModeMessage(96);
                    } else {
                        AppTHQpuqu.showMessage(getString(AppTHQpuqu.activePlayer == 0 ? 21 : 22), 2000, 9, 96, 96, false);
                    }
                    if (!AppTHQpuqu.restoreSaved) {
                        int y = 96 + getFontHeight(9);
                        if (first != second) {
                            AppTHQpuqu.showMessage(getString(24), 2000, 8, 96, y, false);
                        }
                    }
                    return;
                }
            case 3:
                AppTHQpuqu.passTurn();
                return;
            case 4:
                AppTHQpuqu.turnTimer = AppTHQpuqu.player.elapsed;
                AppTHQpuqu.markDirty((byte) 2);
                return;
            case 5:
                AppTHQpuqu.showUndoMessage();
                return;
            case 6:
                AppTHQpuqu.finishSwap();
                return;
            case 7:
                AppTHQpuqu.beginSwap();
                return;
            case 8:
                AppTHQpuqu.refreshBoard();
                return;
            case 9:
                if (AppTHQpuqu.isLocked()) {
                    break;
                }
                AppTHQpuqu.handleCursorInput(true);
                AppTHQpuqu.refreshBoard();
                return;
            case 10:
                if (AppTHQpuqu.isLocked()) {
                    break;
                }
                AppTHQpuqu.handleCursorInput(false);
                AppTHQpuqu.refreshBoard();
                return;
            case 11:
                AppTHQpuqu.swapPending();
                return;
            case 12:
                AppTHQpuqu.redrawBoth();
                return;
            case 13:
                AppTHQpuqu.redrawScreen();
                return;
            case 14:
                AppTHQpuqu.swapFrom = -1;
                AppTHQpuqu.swapTo = -1;
                return;
            case 15:
                AppTHQpuqu.busyFlag = true;
                AppTHQpuqu.markDirty((byte) 2);
                return;
            case 16:
                AppTHQpuqu.clearAndRefill();
                return;
            case 17:
                AppTHQpuqu.busyFlag = false;
                AppTHQpuqu.hintLevel = 0;
                return;
            case 18:
                AppTHQpuqu.showRoundMenu();
                return;
            case 19:
                AppTHQpuqu.refreshBoard();
                if (AppTHQpuqu.gameOver || AppTHQpuqu.floatingTextCount <= 0) {
                    setPendingAction(69);
                }
                return;
            case 20:
                AppTHQpuqu.updateCooldowns();
                return;
            case 21:
                AppTHQpuqu.pickCandidate();
                if (AppTHQpuqu.shouldAutoAdvance()) {
                    AppTHQpuqu.showRoundMenu();
                }
                return;
            case 22:
                AppTHQpuqu.previousCursorCell = AppTHQpuqu.cursorCell;
                return;
            case 23:
                app.requestSimpleRefresh();
                return;
            case 24:
                app.handleInput();
                return;
            case 25:
                AppTHQpuqu.openHand();
                return;
            case 26:
                AppTHQpuqu.endTurn();
                return;
            case 27:
                AppTHQpuqu.castSelectedSpell();
                return;
            case 28:
                AppTHQpuqu.startRound();
                return;
            case 29:
                AppTHQpuqu.pauseBattle();
                return;
            case 30:
                AppTHQpuqu.player.start();
                AppTHQpuqu.screenReady = false;
                AppTHQpuqu.gameOver = false;
                AppTHQpuqu.startMatch();
                AppTHQpuqu.resetSavedState();
                AppTHQpuqu.startNewGame();
                return;
            case 31:
                app.updateRound();
                return;
            case 32:
                app.handleFrame();
                return;
            case 33:
                AppTHQpuqu.resetSavedState();
                return;
            case 34:
                AppTHQpuqu.updateScoreCell();
                return;
            case 35:
                AppTHQpuqu.decrementIntroStage();
                return;
            case 36:
                AppTHQpuqu.fullRedraw = true;
                AppTHQpuqu.refreshView();
                return;
            case 37:
                AppTHQpuqu.advanceTutorialStep();
                return;
            case 38:
                AppTHQpuqu.advanceQuestObjective();
                return;
            case 39:
                AppTHQpuqu.incrementValue();
                return;
            case 40:
                AppTHQpuqu.recruitCompanion();
                return;
            case 41:
                app.endRound();
                return;
            case 42:
                AppTHQpuqu.applyRefresh(1926, 8, false);
                return;
            case 43:
                AppTHQpuqu.applyRefresh(1926, 0, false);
                return;
            case 44:
                app.queueRefresh(1926, true);
                return;
            case 45:
                app.queueRefresh(getActiveMask(), false);
                return;
            case 46:
                AppTHQpuqu.enterCharacterSelect();
                return;
            case 47:
                app.handleCharacterInput();
                return;
            case 48:
                AppTHQpuqu.resetSavedState();
                return;
            case 49:
                app.createCharacter();
                return;
            case 50:
                AppTHQpuqu.restoreSavedCompanion();
                return;
            case 51:
                return;
            case 52:
                AppTHQpuqu.leaveCharacterSelect();
                return;
            case 53:
                AppTHQpuqu.closeCharacterSelect();
                return;
            case 54:
                AppTHQpuqu.levelUp();
                return;
            case 55:
                AppTHQpuqu.applyRefresh(getActiveMask(), 32, false);
                return;
            case 56:
                if (AppTHQpuqu.applyRefresh(getActiveMask(), 0, false)) {
                    AppTHQpuqu.retrySceneLoad();
                }
                return;
            case 57:
                markForceRefresh();
                return;
            case 58:
                setStateValue(getLanguageIndex());
                return;
            case 59:
                app.requestRefresh();
                return;
            case 60:
                setAllTypesEnabled(true);
                return;
            case 61:
                setAllTypesEnabled(false);
                return;
            case 62:
                AppTHQpuqu.toggleSound();
                return;
            case 63:
                AppTHQpuqu.applyRefresh(AppTHQpuqu.addAllBits(getActiveMask()), 0, false);
                return;
            case 64:
                AppTHQpuqu.incrementValue();
                return;
            case 65:
                AppTHQpuqu.gameMode = 1;
                AppTHQpuqu.contentHidden = false;
                return;
            case 66:
                AppTHQpuqu.confirmTarget();
                return;
            case 67:
                AppTHQpuqu.applyRefresh(AppTHQpuqu.applyBonus(18, true), 0, true);
                return;
            case 68:
                AppTHQpuqu.applyRefresh(AppTHQpuqu.applyBonus(18, true), 8, false);
                return;
            case 69:
                return;
            case 70:
                // New game: the portraits' scene with bit 16, the new game's reset and save
                AppTHQpuqu.applyRefresh(1926, 16, false);
                return;
            case 71:
                AppTHQpuqu.startTutorial();
                return;
            case 72:
                releaseSplashImages();
                return;
            case 73:
                AppTHQpuqu.refreshView();
                return;
            case 74:
                flushAll();
                return;
            case 75:
                AppTHQpuqu.applyRefresh(6, 0, true);
                return;
            case 76:
                app.requestFullRefresh();
                return;
            case 77:
                AppTHQpuqu.advanceAfterTimeout();
                return;
            case 78:
                AppTHQpuqu.loadGameLink();
                return;
            case 79:
                AppTHQpuqu.startMatch();
                return;
            case 80:
                AppTHQpuqu.quitGame();
                return;
            case 81:
                app.openGameLink();
                return;
            case 82:
                app.onLinkDone();
                return;
            case 83:
                AppTHQpuqu.applyRefresh(32, 0, true);
                return;
            case 84:
                AppTHQpuqu.initSparks();
                return;
            case 85:
                AppTHQpuqu.cycleSelection();
                return;
            case 86:
                if (!AppTHQpuqu.restoreSaved) {
                    AppTHQpuqu.gameMode = 0;
                }
                return;
            case 87:
                AppTHQpuqu.allocatePageCache();
                return;
            case 88:
                AppTHQpuqu.updatePageTransition();
                return;
            case 89:
                AppTHQpuqu.updateStates();
                return;
            case 90:
                AppTHQpuqu.lastSelection = -2;
                return;
            case 91:
                AppTHQpuqu.cancelPageTransition();
                return;
            case 92:
                AppTHQpuqu.firstPage();
                return;
            case 93:
                AppTHQpuqu.nextPage();
                return;
            case 94:
                AppTHQpuqu.previousPage();
                return;
            case 95:
                AppTHQpuqu.handlePhaseEnd();
                return;
            case 96:
                AppTHQpuqu.beginPhaseA();
                return;
            case 97:
                AppTHQpuqu.beginPhaseB();
                return;
            case 98:
                AppTHQpuqu.discardFirst();
                return;
            case 99:
                AppTHQpuqu.markAllHintsSeen();
                return;
            case 100:
                AppTHQpuqu.resetSlots();
                return;
            case 101:
                AppTHQpuqu.advanceValue();
                return;
            case 102:
                AppTHQpuqu.selectTile();
                return;
            case 103:
                AppTHQpuqu.openDialog();
                return;
            case 104:
                AppTHQpuqu.gameMode = 2;
                return;
            case 105:
                {
                    // toggle one flag bit of the current unit
                    SongData unit = AppTHQpuqu.activeSide;
                    SongData source = AppTHQpuqu.activeSide;
                    int runeRow = GameMidlet.runeRow;
                    // the bit is the rune on row GameMidlet.runeRow of the found runes; the
                    // flag is flipped, not set
                    int bit = findBitIndex(source.runeMask, runeRow, 26, 26, true);
                    unit.equippedMask = setBit(unit.equippedMask, bit, !isBitSet(unit.equippedMask, bit));
                    advance();
                    markDirty(true);
                    return;
                }
            case 106:
                app.captureAndRefresh();
                return;
            case 107:
                AppTHQpuqu.finishTurn();
                return;
            case 108:
                AppTHQpuqu.setSkipTick();
                return;
            case 109:
                // the rune list's frame: its selection moves as in the other lists, and the
                // rune's description follows it
                AppTHQpuqu.cycleSelection();
                AppTHQpuqu.tickGame();
                return;
            case 110:
                app.queueRefresh(AppTHQpuqu.addAllBits(8), true);
                return;
            case 111:
                // the language list of the options keeps its choice as the state value
                setLanguage(getStateValue());
                return;
            case 112:
                AppTHQpuqu.resetScroll();
                return;
            case 113:
                AppTHQpuqu.resetLayout();
                return;
            case 114:
                AppTHQpuqu.applyRefresh(AppTHQpuqu.addAllBits(10), 0, true);
                return;
            case 115:
                app.queueRefresh(AppTHQpuqu.addAllBits(10), true);
                return;
            case 116:
                // the Music and Effects entries step their level 0..4 (0 is off) and wrap
                setTypeLevel1((getTypeLevel1() + 1) % 5);
                AppTHQpuqu.settingsDirty = true;
                return;
            case 117:
                setTypeLevel2((getTypeLevel2() + 1) % 5);
                AppTHQpuqu.settingsDirty = true;
                return;
            case 118:
                AppTHQpuqu.applyRefresh(6, 4, false);
                return;
            case 119:
                app.applyLanguage();
                return;
            case 120:
                resetLanguage();
                return;
            case 121:
                AppTHQpuqu.offerStoryQuest();
                return;
            case 122:
                AppTHQpuqu.offerSideQuest();
                return;
            case 123:
                AppTHQpuqu.closeQuestDialog();
                return;
            case 124:
                AppTHQpuqu.dismissDialog();
                return;
            case 125:
                AppTHQpuqu.finishMessages();
                return;
            case 126:
                AppTHQpuqu.cancelDialog();
                return;
            case 127:
                AppTHQpuqu.acceptQuest();
                return;
            case 128:
                AppTHQpuqu.declineQuest();
                return;
            case 129:
                AppTHQpuqu.completeQuest();
                return;
            case 130:
                AppTHQpuqu.takeLocalQuest();
                return;
            case 131:
                AppTHQpuqu.closeLevelUp();
                return;
            case 132:
                AppTHQpuqu.resetPlayer();
                return;
            case 133:
                AppTHQpuqu.saveStats();
                return;
            case 134:
                AppTHQpuqu.showStatInfo();
                return;
            case 135:
                app.queueRefresh(4, true);
                return;
            case 136:
                AppTHQpuqu.handleStatInput();
                return;
            case 137:
                AppTHQpuqu.trainStat();
                return;
            case 138:
                app.startGame2();
                return;
            case 139:
                app.deactivate();
                return;
            case 140:
                AppTHQpuqu.confirmLevelUp();
                return;
            case 141:
                AppTHQpuqu.swapInGateCompanion();
                return;
            case 142:
                app.captureStillPage();
                return;
            case 143:
                AppTHQpuqu.gameMode = 3;
                return;
            case 144:
                AppTHQpuqu.clearCompanionSwap();
                return;
            case 145:
                AppTHQpuqu.swapToObjectiveCompanion();
                return;
            case 146:
                AppTHQpuqu.applyRefresh(AppTHQpuqu.addAllBits(AppTHQpuqu.applyBonus(10, false)), 0, false);
                return;
            case 147:
                app.captureSlidingPage();
                return;
            case 148:
                AppTHQpuqu.restorePreviousCompanion();
                return;
            case 149:
                AppTHQpuqu.tryRandomRouteEvent();
                return;
            case 150:
                AppTHQpuqu.startTargetRouteEvent();
                return;
            case 151:
                AppTHQpuqu.checkDone();
                return;
            case 152:
                AppTHQpuqu.refreshDisplay();
                return;
            case 153:
                {
                    // take the spell on row knownSpellRow of the known spells into the hand or out
                    SongData unit = AppTHQpuqu.activeSide;
                    int bit = findBitIndex(unit.knownSpellMask, knownSpellRow, countSetBits(unit.knownSpellMask), 45, true);
                    unit.handSpellMask = setBit(unit.handSpellMask, bit, !isBitSet(unit.handSpellMask, bit));
                    advance();
                    markDirty(true);
                    return;
                }
            case 154:
                AppTHQpuqu.activate();
                return;
            case 155:
                app.queueRefresh(AppTHQpuqu.addAllBits(getActiveMask()), false);
                return;
            case 156:
                return;
            case 157:
                app.captureIncomingPage();
                return;
            case 158:
                AppTHQpuqu.handleTurn();
                return;
            case 159:
                AppTHQpuqu.checkTimeout();
                return;
            case 160:
                AppTHQpuqu.setTargetFromMove();
                return;
            case 161:
                AppTHQpuqu.selectCurrentPosition();
                return;
            case 162:
                AppTHQpuqu.advanceAfterDelay();
                return;
            case 163:
                AppTHQpuqu.advanceQuestStage();
                return;
            case 164:
                saveSettings("puqugd");
                return;
            case 165:
                app.nextLanguage();
                return;
            case 166:
                AppTHQpuqu.showListInfo();
                return;
            case 167:
                // does nothing
                break;
            default:
                break;
        }
    }

    private static final void handleInput(int input) {
        if (input == 255) {
            return;
        }
        startThread(input);
    }

    private static final void dispatchNext() {
        // stateSelections maps the current screen to a position in listSlots; the key stored there is
        // handled as if pressed, which is how result -2 moves on to the next entry
        int index = stateSelections[currentState];
        dispatchCommand(listSlots[index]);
    }

    // 0: not handled, -3: handled, -2: next entry, -1: quit, -4: go back,
    // 146 and above: subroutine, otherwise the screen to open
    private static final boolean processResult(int result) {
        // 0 leaves the key unhandled, so a caller such as handleGameAction can try other handling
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
            moveToState(stateParents[currentState], true);
        } else if (result >= 146) {
            runSubroutine(result);
        } else {
            moveToState(result, false);
        }
        return true;
    }

    public static final void quitApp() {
        currentState = 0;
        clearSlots();
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    // runs the first entry of the subroutine whose condition holds
    private static final void runSubroutine(int result) {
        int row = getDbValue(2, result - 146, 0);
        while (true) {
            int entry;
            if (checkCondition((entry = getDbValue(3, row, 0)) & 0xff)) {
                executeAction(entry >> 8 & 0xff);
                processResult(entry >> 16);
                return;
            }
            row++;
        }
    }

    // Condition ids above 127 test the negation of condition (id & 127).
    private static final boolean checkCondition( int id )
    {
        boolean result = true;
        int condition = id & 127;

        switch ( condition )
        {
            case 36:
                result = true;
                break;

            case 1:
                result =  ( AppTHQpuqu.activeTileCount == 0 );
                break;

            case 2:  result =  ( AppTHQpuqu.lockShown || AppTHQpuqu.gameOver ); break;
            case 3:   result =  ( AppTHQpuqu.swapFrom != -1 ); break;
            case 4:   result =  ( AppTHQpuqu.hintLevel > 0 ); break;
            case 5:  result =  ( AppTHQpuqu.newGame ); break;
            case 6:  result =  ( AppTHQpuqu.canMoveNow() ); break;
            case 7:  result =  ( AppTHQpuqu.gameMode == 2  && AppTHQpuqu.cachedCount > AppTHQpuqu.runeDifficulty() ); break;
            case 8:   result =  ( AppTHQpuqu.checkPendingRedraw() ); break;
            case 9:   result =  ( AppTHQpuqu.isActivePlayerTurn() ); break;
            case 10: result =   ( AppTHQpuqu.gameMode != 1 ); break;

            case 11:
            {
                // Only player 0's turn can pass. On player 1's turn condition 11 is false without
                // looking up the unit.
                if ( AppTHQpuqu.activePlayer == 0 )
                {
                    SongData leader = AppTHQpuqu.players[ AppTHQpuqu.activePlayer ];
                    // spellCast: a piece was already played this turn (set by castSpell,
                    // cleared by passTurn).
                    result =  ( AppTHQpuqu.canFit( leader, findBitIndex( leader.handSpellMask, handRow, 45, 45, true ) ) && !AppTHQpuqu.spellCast && !AppTHQpuqu.isReady() );
                }
                else
                {
                    result = false;
                }
                break;
            }

            case 12:  result =  ( AppTHQpuqu.tilesCleared ); break;
            case 13:  result =  ( AppTHQpuqu.tilesRetyped ); break;
            case 14:  result =  ( AppTHQpuqu.canContinue() ); break;
            case 15:  result =  ( AppTHQpuqu.isFirstSide() ); break;
            case 16:  result =  ( AppTHQpuqu.hasPendingEvents() ); break;
            case 17:  result =  ( AppTHQpuqu.isDemoMode() ); break;
            case 18:  result =  ( AppTHQpuqu.hasPendingMessage ); break;
            case 19:  result =  ( getLanguageCount() > 1 ); break;
            case 20:  result =  ( AppTHQpuqu.isGameLinkEnabled() ); break;
            case 21:  result =  ( AppTHQpuqu.settingsDirty ); break;
            case 22:  result =  ( AppTHQpuqu.isGameRunning() ); break;
            case 23:  result =  ( AppTHQpuqu.isNewGame() ); break;
            case 24:  result =  ( AppTHQpuqu.canPlayerAct() ); break;
            case 25:  result =  ( AppTHQpuqu.isReady() ); break;
            case 26:  result =  ( app.isHandActive2() ); break;
            case 27:  result =  ( AppTHQpuqu.hasMatchingEntry() ); break;
            case 28:  result =  ( AppTHQpuqu.isStarted() ); break;
            case 29:  result =  ( AppTHQpuqu.isFinished() ); break;
            case 30:  result =  ( AppTHQpuqu.hasMovableSide() ); break;
            case 31:  result =  ( AppTHQpuqu.activeSide.accepts( findBitIndex( AppTHQpuqu.activeSide.runeMask, runeRow, 26, 26, true ) ) ); break;
            case 32:  result =  ( app.canAdvanceSide() ); break;
            // The count of hand spells is compared against the count of known spells capped at 6.
            // More than 6 known spells therefore counts as full at 6.
            case 33:  result =  ( countSetBits( AppTHQpuqu.activeSide.handSpellMask ) != min( countSetBits( AppTHQpuqu.activeSide.knownSpellMask ), 6 )  && !AppTHQpuqu.isRemoveMode() ); break;
            case 34:  result = (countSetBits( AppTHQpuqu.activeSide.handSpellMask ) > 0 && AppTHQpuqu.isRemoveMode() ); break;
            case 35:  result =  ( countSetBits( AppTHQpuqu.activeSide.handSpellMask ) != min( countSetBits( AppTHQpuqu.activeSide.knownSpellMask ), 6 )  ); break;
            case 37:  result =  ( AppTHQpuqu.isFlagThreeAndMore() ); break;
            case 38:  result =  ( true ); break;
            case 39:  result =  ( AppTHQpuqu.canDraw() ); break;
            case 40:  result =  ( AppTHQpuqu.canStop() ); break;
            case 41:  result =  ( countSetBits( AppTHQpuqu.activeSide.runeMask ) <= 0 ); break;
            case 42:  result =  ( AppTHQpuqu.hasLeftover() ); break;
            case 43:  result =  ( app.canClaim() ); break;
            case 44:  result =  ( AppTHQpuqu.isFull() ); break;
            case 45:  result =  ( AppTHQpuqu.gameMode == 2 ); break;
            case 46:  result =  ( AppTHQpuqu.canAddFrom() ); break;
            case 47:  result =  ( AppTHQpuqu.gameStarted ); break;
            case 48:  result =  ( initLanguage() ); break;
            case 49:  result =  ( AppTHQpuqu.isStoryGateOpen() ); break;
            case 50:  result =  ( AppTHQpuqu.isFirstQuestActive() ); break;
            case 51:  result =  ( AppTHQpuqu.hasActiveObjective() ); break;
            case 52:  result =  ( AppTHQpuqu.isAtReturnLocation() ); break;
            case 53:  result =  ( AppTHQpuqu.isAtQuestLocation() ); break;
            case 54:  result =  ( AppTHQpuqu.isQuestInProgress() ); break;
            case 55:  result =  ( AppTHQpuqu.isNewLocation() ); break;
            case 56:  result =  ( AppTHQpuqu.canStartStoryHere() ); break;
            case 57:  result =  ( AppTHQpuqu.hasStoryFlag() ); break;
            case 58:  result =  ( AppTHQpuqu.hasNoCompanions() ); break;
            case 59:  result =  ( AppTHQpuqu.isSelectedCompanionKnown() ); break;
            case 60:  result =  ( AppTHQpuqu.canRecruitCompanion() ); break;
            case 61:  result =  ( AppTHQpuqu.isAtTown() ); break;
            case 62:  result =  ( AppTHQpuqu.showLevelUp() ); break;
            case 63:  result =  ( AppTHQpuqu.hasStatPoints() ); break;
            case 64:  result =  ( AppTHQpuqu.canAffordTraining() ); break;
            case 65:  result =  ( AppTHQpuqu.hasVisitedRouteToTarget() ); break;
            case 66:  result =  ( AppTHQpuqu.isSwapActive() ); break;
            case 67:  result =  ( AppTHQpuqu.isAvailable() ); break;
            case 68:  result =  ( AppTHQpuqu.canAcceptInput() ); break;
            case 69:  result =  ( AppTHQpuqu.isPathEnd() ); break;
            case 70:  result =  ( AppTHQpuqu.canLevelUp() ); break;
            case 71:  result =  ( AppTHQpuqu.hasQuestHere() ); break;
            case 72: result = AppTHQpuqu.isEmpty(); break;
            case 73: result = AppTHQpuqu.isGameCompleted(); break;
            case 74: result = AppTHQpuqu.isListIdle(); break;

        }

        if ( id > 127 )
        {
            return !result;
        }
        else
            return result;
    }

    public static final void paint( Graphics g )
    {
        paintTime = getFrameTime();

        if ( !needsRedraw() ) return;

        redrawRequested = false;
        // The pending full-redraw request is moved into redrawAll for this one paint and cleared
        // at its source. A request arriving during the paint waits for the next frame.
        redrawAll = redrawAllPending;
        redrawAllPending = false;

        render( g );

	switch ( currentState )
	{
		case 1:	AppTHQpuqu.drawMenuScreen( null, false, false, true, false ); break;
		case 2:	AppTHQpuqu.drawBoard( true ); break;
		case 3:	AppTHQpuqu.drawBoard( true ); break;
		case 4:	AppTHQpuqu.drawBoard( true ); break;
		case 5:	AppTHQpuqu.drawBoard( true ); break;
		case 6:	AppTHQpuqu.drawBoard( true ); break;
		case 7:	AppTHQpuqu.drawBoard( true ); break;
		case 8:	AppTHQpuqu.drawBoard( true ); break;
		case 9:	AppTHQpuqu.drawBoard( true ); break;
		case 10:	AppTHQpuqu.drawBoard( true ); break;
		case 11:	AppTHQpuqu.drawBoard( true ); break;
		case 12:	AppTHQpuqu.drawBoard( true ); break;
		case 13:	AppTHQpuqu.drawBoard( false ); break;
		case 14:	AppTHQpuqu.drawMenuScreen( null, true, false, false, false ); break;
		case 15:	AppTHQpuqu.drawMenuScreen( null, true, false, false, false ); break;
		case 16:	AppTHQpuqu.drawMenuScreen( null, true, false, false, false ); break;
		case 17:	AppTHQpuqu.drawPromptScreen( null, true, ( byte ) 1, false, 0, false ); break;
		case 18:	AppTHQpuqu.drawTextPromptScreen( null, getString( 65 ), true, true, ( byte ) 0, false ); break;
		case 19:	AppTHQpuqu.drawTextPromptScreen( null, getString( 67 ), true, true, ( byte ) 0, false ); break;
		case 20:	AppTHQpuqu.drawDialogScreen( getString( 5 ), false, true, false ); break;
		case 21:	AppTHQpuqu.drawBoard( true ); break;
		case 22:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, true, false ); break;
		case 23:	AppTHQpuqu.drawTextPromptScreen( null, null, true, true, ( byte ) 1, false ); break;
		case 24:	AppTHQpuqu.drawSimpleScreen( null, true, false ); break;
		case 25:	AppTHQpuqu.drawTextPromptScreen( null, null, true, true, ( byte ) 1, false ); break;
		case 26:
		// skipBackground is true only while the message may be drawn and is reset right after,
		// whatever the branch. The message is skipped in quick mode unless forceMessage is set.
		AppTHQpuqu.skipBackground = true;

		if ( !AppTHQpuqu.isDemoMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessageScreen( getString( 51 ), getString( 17 ), true, false );
		}

		AppTHQpuqu.skipBackground = false;
		 break;

		case 27:
		AppTHQpuqu.skipBackground = true;

		if ( !AppTHQpuqu.isDemoMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessageScreen( getString( 51 ), getString( 17 ), true, false );
		}

		AppTHQpuqu.skipBackground = false;
		 break;

		case 28:	AppTHQpuqu.drawTextPromptScreen( null, null, true, true, ( byte ) 0, false ); break;
		case 29:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, true, false ); break;
		// Text 70 is used when gameMode is 2, and text 69 otherwise.
		case 30:	AppTHQpuqu.drawTextPromptScreen( null, getString( AppTHQpuqu.gameMode == 2 ? 70 : 69 ), true, true, ( byte ) 1, false ); break;
		case 31:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, true, false ); break;
		case 32:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		case 33:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		case 34:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		case 35:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		case 36:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		case 37:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		case 38:	AppTHQpuqu.drawMenuScreen( null, false, false, true, false ); AppTHQpuqu.drawMessage( null ); break;
		case 39:	AppTHQpuqu.drawDialogScreen( getString( 4 ), true, false, false ); break;
		// The unit panel is drawn only while a game is running, the content is not hidden and no
		// forced message is showing.
		case 40:	AppTHQpuqu.drawMenuScreen( null, false, false, true, false ); if ( AppTHQpuqu.isGameRunning() && !AppTHQpuqu.contentHidden && !AppTHQpuqu.forceMessage )
		AppTHQpuqu.drawItemDetails( AppTHQpuqu.activeSide ); break;
		case 41:	AppTHQpuqu.drawDialogScreen( getString( 4 ), true, false, false ); break;
		case 42:	AppTHQpuqu.drawTextPromptScreen( null, getString( 68 ), false, true, ( byte ) 0, false ); break;
		case 43:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, false ); break;
		case 44:	AppTHQpuqu.drawTitledScreen(); break;
		case 45:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 46:	AppTHQpuqu.drawMenuScreen( null, false, false, true, false ); AppTHQpuqu.drawTitle( getString( 7 ), -1 ); break;
		case 47:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, false ); break;
		case 48:	AppTHQpuqu.drawTextPromptScreen( null, getString( 66 ), false, true, ( byte ) 0, false ); break;
		case 49:	AppTHQpuqu.drawDialogScreen( getString( 6 ), true, false, false ); break;
		case 50:	AppTHQpuqu.drawMenuScreen( getString( 106 ), false, false, true, false ); break;
		case 51:
		// Until a full redraw is due, this state draws only the common frame.
		if ( shouldDraw() )
		{
			AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, false, 0, false );
		}
		 break;

		case 52:	AppTHQpuqu.drawMenuScreen( getString( 117 ), false, false, true, false ); break;
		case 53:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 54:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 55:	if ( AppTHQpuqu.isListIdle() )
		{
			AppTHQpuqu.drawResultPanel( null, false );
		}

		// The list is refreshed on every paint of this state, whether or not the list panel was
		// drawn.
		advance();
		 break;
		case 56:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, false, 0, false ); break;
		case 57:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 58:	if ( AppTHQpuqu.isListIdle() )
		{
			// Menu mode is switched off and the selection reset on every paint before the label
			// is drawn, so the list always starts from a reset selection.
			AppTHQpuqu.setMenuMode( false );
			AppTHQpuqu.resetSelection();
			AppTHQpuqu.drawLabel( GameMenu.getText(), ( byte ) 1, true, 0 );
		}
		 break;
		case 60:	AppTHQpuqu.drawMenuScreen( null, false, false, false, true ); break;
		case 63:	AppTHQpuqu.drawMenuScreen( null, false, false, false, true ); break;
		case 64:	AppTHQpuqu.drawMenuScreen( null, false, false, true, true ); break;
		case 65:	AppTHQpuqu.drawMenuScreen( null, false, false, true, true ); AppTHQpuqu.drawItemDetails( AppTHQpuqu.activeSide ); break;
		case 66:	AppTHQpuqu.drawMessageScreen( null, getString( 14 ), false, true ); break;
		case 67:	AppTHQpuqu.drawMessageScreen( null, getString( 15 ), false, true ); break;
		case 68:
		// In quick mode this state queues command 1 and draws the status panel in place of
		// message 16.
		if ( AppTHQpuqu.isDemoMode() )
		{
			setPendingAction( 1 );

			AppTHQpuqu.drawPanel( true, false, false, false );
		}
		else

		AppTHQpuqu.drawMessageScreen( null, getString( 16 ), false, true );

		 break;

		// The other unit's panel is left out when the content is hidden or in quick mode.
		case 69:	AppTHQpuqu.drawMenuScreen( null, false, false, true, true ); if ( !AppTHQpuqu.contentHidden && !AppTHQpuqu.isDemoMode() )
		AppTHQpuqu.drawItemDetails( AppTHQpuqu.activeState ); break;
		case 70:	AppTHQpuqu.drawMenuScreen( null, false, !AppTHQpuqu.contentHidden, true, true ); break;
		case 71:	AppTHQpuqu.skipBackground = true;

		if ( !AppTHQpuqu.isDemoMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessageScreen( getString( 51 ), getString( 17 ), false, true );
		}

		AppTHQpuqu.skipBackground = false;
		 break;

		case 72:	AppTHQpuqu.drawMessageScreen( null, getString( 17 ), false, true ); break;
		case 73:	AppTHQpuqu.drawRowList(); break;
		case 74:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 75:	fillWithColor( 0 ); break;
		case 76:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 77:	AppTHQpuqu.drawResultPanel( null, false ); break;
		case 78:
		AppTHQpuqu.drawTextPromptScreen( null, getString( 64 ), false, true, ( byte ) 0, false );
		 break;

		case 79:	AppTHQpuqu.drawDialogScreen( null, false, false, false ); break;
		case 80:	updateSplash(); break;
		case 81:	AppTHQpuqu.handlePhaseEnd(); break;
		case 82:	AppTHQpuqu.handlePhaseEnd(); break;
		case 83:	AppTHQpuqu.handlePhaseEnd(); break;
		case 84:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 85:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 86:	AppTHQpuqu.drawTextPromptScreen( null, getString( 71 ), false, true, ( byte ) 1, true ); break;
		case 87:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, true ); break;
		case 88:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 89:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 90:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 91:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 92:	AppTHQpuqu.drawMenuScreen( null, false, false, true, false ); AppTHQpuqu.drawTitle( getString( 9 ), -1 ); break;
		case 94:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, false ); break;
		case 95:	AppTHQpuqu.drawDialogScreen( getString( 4 ), true, false, false ); break;
		case 96:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 0, true, 0, false ); break;
		case 97:	AppTHQpuqu.drawTextPromptScreen( null, null, true, true, ( byte ) 1, false ); break;
		case 98:	AppTHQpuqu.drawDialogScreen( getString( 5 ), false, true, false ); break;
		case 99:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, true, false ); break;
		case 100:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 101:	paintLanguageMenu(); break;
		case 102:	AppTHQpuqu.drawDialogScreen( getString( 4 ), true, false, false ); break;
		case 103:	AppTHQpuqu.drawBoardScreen( true, true ); break;
		case 104:	AppTHQpuqu.drawBoardScreen( false, true ); break;
		// Menu mode is switched on, and the list refreshed and its selection reset, on every paint
		// of this state. Only quick mode draws anything here.
		case 105:	AppTHQpuqu.setMenuMode( true ); advance(); AppTHQpuqu.resetSelection();

		if ( AppTHQpuqu.isDemoMode() )
		{
			setPendingAction( 1 );

			AppTHQpuqu.drawPanel( true, false, false, false );
		}
		else

		if ( AppTHQpuqu.hasPendingEvents() )
		{
			setPendingAction( 1 );
		}

		break;

		case 106:	AppTHQpuqu.drawResultPanel( null, true ); break;
		case 107:	AppTHQpuqu.drawResultPanel( null, true ); break;
		case 108:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, true ); break;
		case 109:	AppTHQpuqu.drawResultPanel( null, true ); break;
		case 110:	AppTHQpuqu.drawResultPanel( null, true ); break;
		case 111:	AppTHQpuqu.drawSimpleScreen( null, false, true ); break;
		case 112:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, false, 0, true ); break;
		case 113:	AppTHQpuqu.drawTextPromptScreen( null, getString( 65 ), false, true, ( byte ) 0, true ); break;
		case 114:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, false ); break;
		case 115:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 116:	AppTHQpuqu.drawBoardScreen( true, true ); break;
		case 117:	AppTHQpuqu.drawBoardScreen( false, true ); break;
		case 118:	AppTHQpuqu.drawResultPanel( null, true ); AppTHQpuqu.drawSoftKeys(); break;
		case 119:	AppTHQpuqu.drawDialogScreen( getString( 4 ), true, false, true ); break;
		case 120:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 121:	AppTHQpuqu.drawSimpleScreen( null, false, true ); break;
		case 122:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 123:	AppTHQpuqu.drawSimpleScreen( null, false, true ); break;
		case 124:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 125:	AppTHQpuqu.drawSimpleScreen( null, false, true ); break;
		case 126:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 127:	AppTHQpuqu.drawBoardScreen( true, true ); break;
		case 128:	AppTHQpuqu.drawBoardScreen( false, true ); break;
		case 129:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, true, getStateValue(), true ); break;
		case 130:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, true ); break;
		case 131:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, true ); break;
		case 132:	AppTHQpuqu.drawBoardScreen( true, true ); break;
		case 133:	AppTHQpuqu.drawBoardScreen( false, true ); break;
		case 134:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, true, 0, true ); break;
		case 135:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, true, 0, true ); break;
		case 136:	AppTHQpuqu.skipBackground = true;

		if ( !AppTHQpuqu.isDemoMode() || AppTHQpuqu.forceMessage )
		{
			AppTHQpuqu.drawMessageScreen( getString( 51 ), getString( 17 ), false, true );
		}

		AppTHQpuqu.skipBackground = false;
		 break;

		case 137:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 0, true ); break;
		case 138:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, true ); break;
		case 139:	AppTHQpuqu.drawDialogScreen( getString( 5 ), true, false, true ); break;
		case 140:	AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 141:	AppTHQpuqu.drawSimpleScreen( null, false, false ); break;
		case 142:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, false, 0, false ); break;
		case 143:	AppTHQpuqu.drawTextPromptScreen( null, null, false, true, ( byte ) 1, false ); break;
		// Fills a two-entry progress pair for the menu: entry 0 is the full scale of 128 and entry
		// 1 is the elapsed part on that scale, capped at 128 by min(). For example, elapsed 30 of
		// a span of 120 gives (30 << 7) / 120 = 3840 / 120 = 32. getRangeSpan() must not be zero
		// here, or the division throws ArithmeticException. loadProgress must already hold at least
		// two entries.
		case 144:	loadProgress[ 0 ] = 128; loadProgress[ 1 ] = ( ( min( getStateElapsed(), getRangeSpan() )  << 7 ) / getRangeSpan()  ); AppTHQpuqu.drawDialogScreen( getString( 4 ), false, false, false ); break;
		case 145:	AppTHQpuqu.drawPromptScreen( null, false, ( byte ) 1, true, 0, false ); AppTHQpuqu.drawTitle( app.getLinkResultText(), -1 ); break;
	}

		releaseGraphics();

		// redrawAll holds for the duration of one paint only. framePainted marks that a full paint
		// has completed.
		redrawAll = false;
		framePainted = true;
	}

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract String getVersion();

	public abstract String getAuthor();

	public abstract String getDescription();

	public abstract String getLabel();

	public abstract String getHint();

	public abstract String getFooter();

	public abstract String getHeader();

	public abstract String getCaption();

	public abstract String getTooltip();

	public abstract String getStatus();

	public abstract String getMessage();

	public abstract String getPrompt();

	public abstract String getButtonText();

	public abstract String getMenuText();

	public abstract String getName();

	public abstract String getPath();

	public abstract String getKey();

	public abstract String getValue();

	public abstract String getIconName();

	public abstract String getLocale();

	public abstract String getTimeText();

	public abstract String getImageName();

	public abstract String getCategory();

	public abstract String getUrl();

	public abstract String getToken();

	public abstract String getSummary();

	public abstract String getNote();

	public abstract String getTag();

	public static final void resetHandler() {
		frameClock.reset();
	}
	/**
	 * Runs each frame. At the deadline it fires slot 61, runs the current state's action, and
	 * once framePainted is set runs each extra action once, then syncs the menu selection.
	 */
	public static final void updateSession() {
		// Once the deadline passes, slot 61 fires on every frame until stateDeadline is moved
		// again; Integer.MAX_VALUE means it never fires.
		if (paintTime >= stateDeadline) {
			dispatchCommand(61);
		}
		int actionInfo;
		executeAction((actionInfo = getDbValue(0, currentState, 0)) & 255);
		if (framePainted) {
			if (!onceActionRun) {
				onceActionRun = true;
				executeAction(actionInfo >>> 24);
			}
			if (!eventFired) {
				eventFired = true;
				handleInput(getDbValue(0, currentState, 1) >> 8 & 255);
			}
		}
		if (currentTextBox != null) {
			currentTextBox.moveCursor();
			syncSession();
		}
	}
	/**
	 * appliedSelection holds the last applied menu selection, and -128 means nothing is selected.
	 * The method only acts when the selection has changed.
	 */
	private static void syncSession() {
		if (currentTextBox == null) {
			return;
		}
		int selected = currentTextBox.getPosition();
		if (appliedSelection == selected) {
			return;
		}
		removeSlot(typeSlots[0]);
		removeSlot(typeSlots[5]);
		if (selected != -128) {
			appliedSelection = selected;
			addSlot(selected);
		} else {
			appliedSelection = -128;
			advance();
		}
		markDirty(true);
	}
	/**
	 * If changingState is false and hasPendingWork() returns true,
	 * calls clearSlots(), refreshSlots() and markDirty(true).
	 */
	public static final void advance() {
		if (changingState) {
			return;
		}
		if (!hasPendingWork()) {
			return;
		}
		clearSlots();
		refreshSlots();
		markDirty(true);
	}
	/**
	 * Enters the state: clears onceActionRun, framePainted and eventFired,
	 * runs the state's enter action, handles the current entry or the value range by its kind,
	 * then refreshes the slots (refreshSlots()) and the deadline (updateDeadline()).
	 */
	private static final void enterState() {
		onceActionRun = false;
		framePainted = false;
		eventFired = false;
		executeAction(getDbValue(0, currentState, 0) >> 16 & 255);
		int actionLog = getDbValue(0, currentState, 2) & 255;
		if (actionLog == 1) {
			drawCurrentEntry();
		} else if (actionLog == 2) {
			// Keeps the stored value below the limit. For example, a limit of 5 and a value of 7
			// become 4; an empty list keeps its value rather than taking -1.
			listLimit = getStateLimit();
			listValue = getStateValue();
			if (listValue >= listLimit && listLimit > 0) {
				listValue = listLimit - 1;
				setStateValue(listValue);
			}
		}
		refreshSlots();
		updateDeadline();
	}
	/**
	 * Leaves the current state: runs its leave action first when onceActionRun is false,
	 * then the other action; releases the menu, zeroes the index range, clears the slots and
 * resets the key time.
	 */
	private static final void leaveState() {
		int actionInfo = getDbValue(0, currentState, 0);
		// If framePainted never set onceActionRun, the once-action still runs here, so it runs
		// exactly once between enterState and leaveState.
		if (!onceActionRun) {
			executeAction(actionInfo >>> 24);
			onceActionRun = true;
		}
		executeAction(actionInfo >> 8 & 255);
		if (currentTextBox != null) {
			GameMenu.text = null;
		}
		currentTextBox = null;
		listLimit = 0;
		listValue = 0;
		clearSlots();
		clearKey();
	}
	private static final int findSlot(int type) {
		// The key packs the layer into the low 16 bits and the type above them, so currentState
		// must stay below 65536. The first matching row wins.
		int key = currentState | type << 16;
		int count = getDbRowCount(4);
		for (int i = 0; i < count; i++) {
			if (getDbValue(4, i, 0) == key) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Finds the entry by the slot's type and returns its value, or 0 when there is none.
	 */
	private static final int getSlotValue(int type) {
		int slotIdx = findSlot(type);
		if (slotIdx == -1) {
			return 0;
		}
		return getDbValue(4, slotIdx, 1);
	}

	public static void initTables() {
		clearSlots();
		long[] flags = stateSlotMasks;
		flags[1] = 384L;
		flags[2] = 147456L;
		flags[3] = 147457L;
		flags[4] = 147456L;
		flags[5] = 147457L;
		flags[6] = 147456L;
		flags[7] = 147456L;
		flags[8] = 147456L;
		flags[9] = 147456L;
		flags[10] = 16384L;
		flags[11] = 147456L;
		flags[12] = 16384L;
		flags[13] = 16777473L;
		flags[14] = 38483578126464L;
		flags[15] = 384L;
		flags[16] = 0L;
		flags[17] = 256L;
		flags[18] = 40L;
		flags[19] = 40L;
		flags[20] = 0L;
		flags[21] = 0L;
		flags[22] = 0L;
		flags[23] = 1L;
		flags[24] = 0L;
		flags[25] = 1L;
		flags[26] = 8388736L;
		flags[27] = 10485760L;
		flags[28] = 40L;
		flags[29] = 0L;
		flags[30] = 40L;
		flags[31] = 0L;
		flags[32] = 33554688L;
		flags[33] = 1L;
		flags[34] = 33554944L;
		flags[35] = 1L;
		flags[36] = 33562624L;
		flags[37] = 1L;
		flags[38] = 70377132786304L;
		flags[39] = 0L;
		flags[40] = 481036337536L;
		flags[41] = 0L;
		flags[42] = 40L;
		flags[43] = 0L;
		flags[44] = 384L;
		flags[45] = 0L;
		flags[46] = 34084860461440L;
		flags[47] = 0L;
		flags[48] = 40L;
		flags[49] = 0L;
		flags[50] = 0L;
		flags[51] = 256L;
		flags[52] = 384L;
		flags[53] = 0L;
		flags[54] = 0L;
		flags[55] = 0L;
		flags[56] = 256L;
		flags[57] = 0L;
		flags[58] = 40L;
		flags[59] = 0L;
		flags[60] = 38483578126464L;
		flags[61] = 0L;
		flags[62] = 0L;
		flags[63] = 384L;
		flags[64] = 384L;
		flags[65] = 384L;
		flags[66] = 524544L;
		flags[67] = 2097536L;
		flags[68] = 3146112L;
		flags[69] = 132L;
		flags[70] = 422212465066116L;
		flags[71] = 8388736L;
		flags[72] = 12582912L;
		flags[73] = 384L;
		flags[74] = 0L;
		flags[75] = 0L;
		flags[76] = 0L;
		flags[77] = 0L;
		flags[78] = 40L;
		flags[79] = 0L;
		flags[80] = 0L;
		flags[81] = 1025L;
		flags[82] = 1025L;
		flags[83] = 1025L;
		flags[84] = 256L;
		flags[85] = 1L;
		flags[86] = 40L;
		flags[87] = 0L;
		flags[88] = 40L;
		flags[89] = 256L;
		flags[90] = 40L;
		flags[91] = 0L;
		flags[92] = 384L;
		flags[93] = 0L;
		flags[94] = 0L;
		flags[95] = 0L;
		flags[96] = 1L;
		flags[97] = 1L;
		flags[98] = 0L;
		flags[99] = 0L;
		flags[100] = 0L;
		flags[101] = 1729382256910270464L;
		flags[102] = 0L;
		flags[103] = 0L;
		flags[104] = 1025L;
		flags[105] = 16512L;
		flags[106] = 16384L;
		flags[107] = 16384L;
		flags[108] = 1L;
		flags[109] = 16384L;
		flags[110] = 16384L;
		flags[111] = 0L;
		flags[112] = 256L;
		flags[113] = 40L;
		flags[114] = 0L;
		flags[115] = 1L;
		flags[116] = 0L;
		flags[117] = 1025L;
		flags[118] = 0L;
		flags[119] = 0L;
		flags[120] = 0L;
		flags[121] = 0L;
		flags[122] = 256L;
		flags[123] = 0L;
		flags[124] = 1L;
		flags[125] = 0L;
		flags[126] = 1L;
		flags[127] = 0L;
		flags[128] = 1025L;
		flags[129] = 1L;
		flags[130] = 0L;
		flags[131] = 0L;
		flags[132] = 0L;
		flags[133] = 1025L;
		flags[134] = 1L;
		flags[135] = 1L;
		flags[136] = 10485760L;
		flags[137] = 40L;
		flags[138] = 1L;
		flags[139] = 0L;
		flags[140] = 0L;
		flags[141] = 0L;
		flags[142] = 256L;
		flags[143] = 1L;
		flags[144] = 0L;
		flags[145] = 1L;
		moveToState(93, false);
	}
	/**
	 * Refreshes all slots: walks the bit mask of currentState
	 * (% 2L tests each bit) and calls addSlot for each set slot whose condition holds.
	 * Handles stateSelections, sets appliedSelection to -128 and calls syncSession().
	 */
	private static final void refreshSlots() {
		int bitIdx = 0;
		long flags = stateSlotMasks[currentState];
		while (flags != 0L) {
			if (flags % 2L != 0L) {
				int val = getSlotValue(bitIdx) & 255;
				if (checkCondition(val)) {
					addSlot(bitIdx);
				}
			}
			bitIdx++;
			flags >>= 1;
		}
		int chunkLimit = stateSelections[currentState];
		if (chunkLimit > 0 && chunkLimit > listSlotCount - 1) {
			stateSelections[currentState] = listSlotCount - 1;
		}
		appliedSelection = -128;
		syncSession();
	}
	/**
	 * Type 2 slots are appended to listSlots with no duplicate or capacity check, and overflow
	 * throws. Every other type keeps one slot per type in typeSlots.
	 */
	public static final void addSlot(int slot) {
		int stateType;
		if ((stateType = getDbValue(1, slot, 0)) == 2) {
			listSlots[listSlotCount++] = slot;
		} else {
			typeSlots[stateType] = slot;
		}
	}
	public static final void removeSlot(int slot) {
		if (slot == -128) {
			return;
		}
		int stateType;
		if ((stateType = getDbValue(1, slot, 0)) == 2) {
			for (int i = 0; i < listSlotCount; i++) {
				if (listSlots[i] == slot) {
					// Only the first occurrence is removed, and the whole tail past listSlotCount
					// shifts left with it.
					System.arraycopy(listSlots, i + 1, listSlots, i, listSlots.length - (i + 1));
					listSlotCount--;
					break;
				}
			}
		} else {
			typeSlots[stateType] = -128;
		}
	}
	/**
	 * Tells whether the slots have pending work: walks the mask bit by bit with % 2L,
	 * checking the condition of each set bit and searching the arrays.
	 */
	private static final boolean hasPendingWork() {
		int bitIdx = 0;
		long flags = stateSlotMasks[currentState];
		while (flags != 0L) {
			if (flags % 2L != 0L) {
				int val = getSlotValue(bitIdx) & 255;
				if (checkCondition(val)) {
					if (!isSlotPending(bitIdx)) {
						return true;
					}
				} else {
					if (isSlotPending(bitIdx)) {
						return true;
					}
				}
			}
			bitIdx++;
			flags >>= 1;
		}
		return false;
	}
	/**
	 * Tells whether the given slot is pending.
	 * For a slot of type 2, searches listSlots for it and returns true when found;
	 * otherwise compares the value typeSlots holds for its type with the slot.
	 */
	private static final boolean isSlotPending(int slot) {
		int stateType;
		if ((stateType = getDbValue(1, slot, 0)) == 2) {
			int index = 0;
			boolean match = false;
			while (index < listSlotCount) {
				if (listSlots[index] == slot) {
					match = true;
					break;
				}
				index++;
			}
			if (match != false) {
				return true;
			}
			return false;
		}
		if (typeSlots[stateType] == slot) {
			return true;
		}
		return false;
	}
	/**
	 * Updates the deadline: calls frameClock.update() and sets stateStartTime;
	 * when slot 61's condition holds, sets stateDeadline from the state's duration, with no
 * deadline for a duration of 0.
	 */
	private static final void updateDeadline() {
		frameClock.update();
		// If the slot 61 condition fails, stateDeadline keeps its old value. Otherwise, a start of
		// 1000 with a duration of 250 gives a deadline of 1250.
		stateStartTime = getFrameTime();
		if (checkCondition(getSlotValue(61) & 255)) {
			int duration;
			if ((duration = getDbValue(0, currentState, 1) >>> 16) > 0) {
				stateDeadline = stateStartTime + duration;
				return;
			}
			stateDeadline = Integer.MAX_VALUE;
		}
	}
	/**
	 * Clears all slots: sets listSlotCount to 0
	 * and writes -128 into every typeSlots entry.
	 */
	private static final void clearSlots() {
		// Only the count is reset, so stale entries stay in listSlots beyond listSlotCount.
		listSlotCount = 0;
		for (int i = 0; i < typeSlots.length; i++) {
			typeSlots[i] = -128;
		}
	}

}
