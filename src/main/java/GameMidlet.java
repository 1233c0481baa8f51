import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Base MIDlet: clip and transform stack, the drawing helpers built on it,
// and the audio channel table with its pending operation queue.
public abstract class GameMidlet extends MIDlet implements Runnable {

    public static int targetFps = 60;
    public static GameScreen gameCanvas;
    public static Display display;

    public static GameApp app;
    public static final Object lock = new Object();

    public static Graphics graphics;
    public static int cameraX;
    public static int clipHeight;
    public static int cameraY;
    public static int translateY;

    /**
     * Clip stack: entries 0 and 1 hold the screen size set by resetState, then each pushState adds
     * six ints (dstX, dstY, offsetX, offsetY, w, h). 72 ints allow 11 nested pushes.
     */
    private static int[] stateFlags = new int[72];
    private static int lastStatus;

    private static final int QUEUE_SIZE = 16;
    private static final int OP_PLAY_PRIMARY = 1;
    private static final int OP_PLAY_SECONDARY = 2;
    private static final int OP_PLAY_FALLBACK = 3;
    private static final int OP_STOP_PRIMARY = 4;
    private static final int OP_STOP_SECONDARY = 5;
    private static final int OP_STOP_FALLBACK = 6;
    private static final int OP_RESET_ALL = 7;

    private static final int[] pendingOps = new int[QUEUE_SIZE];
    private static int pendingCount;
    public static int activeChannels;

    private static final int MAX_CHANNELS = 15;
    private static final int TYPE_COUNT = 3;

    public static final Object[] channelSources = new Object[MAX_CHANNELS];
    public static final Sprite[] channelInfos = new Sprite[MAX_CHANNELS];
    public static final Command[] channels = new Command[MAX_CHANNELS];

    private static boolean[] channelEnabled = {true, true, true};

    private static boolean audioLoaded;

    private static boolean paused;
    private static int[] channelLevel = {3, 3, 3};
    private static int[] colorCounts = {3, 3, 3};
    private static boolean[] channelDirty = new boolean[TYPE_COUNT];

    private static int[] typeOwner = {-1, -1, -1};

    private static int RESULT_LOW = 1;
    private static int RESULT_MATCH = 2;
    private static int RESULT_BLOCKED = 3;

    public static final String[] stringTable = new String[615];
    private static final int[] stringOffsets = new int[615];

    private static String currentText;

    public static final int[] sinTable = new int[91];
    public static int[] indexBuffer;
    public static final byte[] scratchBytes;
    public static DataInputStream dataStream;
    public static int loadStage;
    public static int frameIndex;
    public static int audioOffset;
    public static int loadCount;
    public static int loadLimit;
    private static boolean initialized;
    private static boolean running;
    private static boolean displayed;
    private static boolean exitRequested;
    private static long startTime;
    private static boolean loadingDone;
    private static boolean resourcesReady;
    private static byte[][] resourceData;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static byte[][] frameData;
    private static Image[] images;
    private static byte[] fileBuffer;
    private static int fileLength;
    private static boolean compressed;
    private static byte[] decodeBuffer;
    private static int decodeOffset;
    private static int decodeLength;
    private static boolean decodeDone;
    private static byte[][] moduleData;
    private static short[][] moduleOffsets;
    private static byte[][] frameModules;
    private static short[][] frameOffsets;
    private static byte[][] fontData;
    private static byte[][] fontWidths;
    private static short[][] fontOffsets;
    private static Font[] fonts;
    public static String language;
    public static int selectedLanguage;
    private static int loadedLanguage;
    private static long frameStart;
    private static long lastFrameTime;
    private static long frameDelta;
    private static long accumulatedTime;
    private static long pauseTime;
    private static long elapsedTime;
    private static int frameCount;
    private static int fps;
    private static int fpsCounter;
    public static int[][] lineBreaks;
    public static int[] lineWidths;
    public static int[] scratchInts;
    private static int textWidth;
    private static String cachedText;
    private static int cachedTextFont;
    private static String formattedText;
    private static final Task[] tasks;
    private static short[] textParams;
    private static char separator;
    private static int textLength;
    public static int keyCodeUp;
    public static int keyCodeDown;
    public static int keyCodeLeft;
    public static int keyCodeRight;
    public static int keyCodeFire;
    public static int keyCodeSoftLeft;
    public static int keyCodeSoftRight;
    public static int keyCodeStar;
    public static int keyCodePound;
    public static int keyCodeClear;
    public static int keyCodeBack;
    public static int keyCodeMenu;
    public static int keyCodeSelect;
    private static Thread[] threads;
    private static Image[] cachedImages;
    private static int threadCount;
    private static int activeThreads;
    public static int state;
    public static volatile int pendingState;
    private static boolean timingEnabled;
    private static long[] timestamps;
    private static int[] timerValues;
    private static final Service service;
    private static int timerIndex;
    private static int currentTimer;
    private static int[] softKeys;
    private static int[] keyQueue;
    private static int keyQueueHead;
    private static int keyQueueTail;
    private static int lastKeyTime;
    private static int keyState;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean keyRepeated;
    private static Task currentTask;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerPressed;
    private static boolean pointerDragged;
    private static boolean pointerReleased;
    private static boolean hasPointer;
    private static int lastKeyCode;
    private static int[] timerTargets;

    static {
        // Sine table for 0..90 degrees, built by incremental rotation in 24-bit fixed point
        long g = 0, fa = 16777216, va = 2555, v = 292802;
        for (int i = 0; i < 90; i++) {
            long s = fa;
            fa -= ((va * fa) >> 24) + ((v * g) >> 24);
            g += ((v * s) >> 24) - ((va * g) >> 24);
            // Entries drop from 24 to 16 fractional bits, so 65536 stands for 1.0; sinTable[0]
            // stays 0.
            sinTable[i + 1] = (int) (g >> 8);
        }
        indexBuffer = new int[2];
        scratchBytes = new byte[67920];
        loadingDone = false;
        resourceData = new byte[100][];
        fontData = new byte[11][];
        fonts = new Font[11];
        selectedLanguage = -1;
        loadedLanguage = -1;
        scratchInts = new int[67920];
        tasks = new Task[4];
        textParams = new short[20];
        threads = new Thread[4];
        pendingState = 0;
        timestamps = new long[146];
        timerValues = new int[146];
        service = new Service(null);
        timerIndex = 0;
        currentTimer = -1;
        softKeys = new int[6];
        keyQueue = new int[16];
        lastKeyTime = Integer.MAX_VALUE;
        hasPointer = false;
        lastKeyCode = -128;
        timerTargets = new int[146];
    }

    public static final void init(GameApp app) {
        GameMidlet.app = app;
        display = Display.getDisplay(app);
        gameCanvas = new GameScreen();
    }

    public static final long getClipRect() {
        int v;
        // lastStatus below 6 means only the base entry is present, so the whole screen is
        // returned. Otherwise the top frame's translation, relative to its parent, and its size
        // are packed.
        return (v = lastStatus) < 6 ? packClipRect(0, 0, ScreenSize.width, ScreenSize.height) : packClipRect(
                stateFlags[v - 6], stateFlags[v - 5], stateFlags[v - 2], stateFlags[v - 1]);
    }

    public static final void applyClipRect(long rect) {
        applyClipRectOffset(rect, 0, 0);
    }

    /**
     * rect x and y are absolute: subtracting the offsets accumulated in cameraY and translateY
     * makes the translation relative to the current frame. offsetX and offsetY shift the drawing
     * origin but are not added to the accumulated position.
     */
    public static final void applyClipRectOffset(long rect, int offsetX, int offsetY) {
        int h = (int) (rect) & 0xFFFF;
        int w = (int) (rect >> 16) & 0xFFFF;
        int dstY = (int) (rect >> 32) & 0xFFFF;
        int dstX = (int) (rect >> 48) & 0xFFFF;

        pushState(dstX + offsetX - cameraY, dstY + offsetY - translateY, w, h,
                dstX - cameraY, dstY - translateY);
    }

    /**
     * x and y are relative to the current frame, and the new clip is intersected with the current
     * one.
     */
    public static final void pushClip(int x, int y, int w, int h) {
        pushState(x, y, w, h, x, y);
    }

    /**
     * Must pair with an earlier push. The parent's size is restored and set as the whole clip, in
     * the parent's coordinates.
     */
    public static final void popClip() {
        lastStatus -= 2;
        int offsetY = stateFlags[--lastStatus];
        int offsetX = stateFlags[--lastStatus];
        int dstY = stateFlags[--lastStatus];
        int dstX = stateFlags[--lastStatus];

        int tOffsetX = -dstX;
        int tOffsetY = -dstY;

        graphics.translate(tOffsetX, tOffsetY);

        int tH = clipHeight = stateFlags[lastStatus - 1];
        int tW = cameraX = stateFlags[lastStatus - 2];
        setClip(graphics, 0, 0, tW, tH);

        cameraY -= offsetX;
        translateY -= offsetY;
    }

    public static final void fillWithColor(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, cameraX, clipHeight);
    }

    /**
     * Places the anchor point within the current clip frame. A null string draws nothing and
     * returns 0.
     */
    public static final int drawAlignedString(int fontId, String str, int anchor) {
        if (str == null) {
            return 0;
        }
        int x = 0, y = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            x += cameraX;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += cameraX >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += clipHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += clipHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y += getBaseline(fontId);
        }
        return getStringWidthAt(fontId, str, x, y, anchor);
    }

    // Packs x, y, width and height into the 16-bit fields of a long, x highest
    public static final long packClipRect(int x, int y, int w, int h) {
        // Example: packClipRect(10, 20, 100, 50) = 0x000A001400640032.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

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

    public static void render(Graphics graphics) {
        GameMidlet.graphics = graphics;
        resetState();

        // While paused the screen is covered in black after the clip stack is reset.
        if (isPaused()) {
            GameMidlet.graphics.setColor(0);
            fillRect(GameMidlet.graphics, 0, 0, ScreenSize.width, ScreenSize.height);
        }
    }

    public static void releaseGraphics() {
        graphics = null;
    }

    private static final void pushState(int dstX, int dstY, int w, int h, int offsetX, int offsetY) {
        int tOffsetX = dstX;
        int tOffsetY = dstY;

        stateFlags[lastStatus++] = dstX;
        stateFlags[lastStatus++] = dstY;
        stateFlags[lastStatus++] = offsetX;
        stateFlags[lastStatus++] = offsetY;
        stateFlags[lastStatus++] = w;
        cameraX = w;
        stateFlags[lastStatus++] = h;
        clipHeight = h;

        graphics.translate(tOffsetX, tOffsetY);
        clipRect(graphics, 0, 0, w, h);

        cameraY += offsetX;
        translateY += offsetY;
    }

    /**
     * Called every frame from render, so pushes left unpopped are discarded. Leaves lastStatus at
     * 2.
     */
    private static final void resetState() {
        lastStatus = 0;
        cameraY = 0;
        translateY = 0;
        cameraX = stateFlags[lastStatus++] = ScreenSize.width;
        clipHeight = stateFlags[lastStatus++] = ScreenSize.height;
    }

    public static final void flushAll() {
        queueStopAll();
    }

    public static final int getMusicOwner() {
        return typeOwner[1];
    }

    /**
     * Enqueues a type-1 play (op 2), ignored unless the channel's entry has type 1.
     */
    public static final void queueType2Op(int channel, int level, int time) {
        if (canPlay(1, channel)) {
            enqueueOp(OP_PLAY_SECONDARY, channel, level, time);
        }
    }

    /**
     * Stops every type-1 channel. The argument goes in the time field passed to stop, so it must
     * fit in 15 bits.
     */
    public static final void queueStop(int c) {
        enqueueOp(OP_STOP_SECONDARY, 63, 0, c);
    }

    /**
     * The first argument is the channel and the second goes in the level field; only type-0
     * entries are queued.
     */
    public static final void queueOp(int op, int c) {
        if (canPlay(0, op)) {
            enqueueOp(OP_PLAY_PRIMARY, op, c, 0);
        }
    }

    /**
     * Channel 63 marks all, and processOps lets this cancel every older queued op.
     */
    public static final void queueStopAll() {
        enqueueOp(OP_RESET_ALL, 63, 0, 0);
    }

    public static final int getTypeLevel1() {
        return channelLevel[1];
    }

    public static final int getTypeLevel2() {
        return channelLevel[2];
    }

    public static final int getTypeLevel0() {
        return channelLevel[0];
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

    /**
     * When 16 ops are already queued the new one is dropped.
     */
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
        // Op codes start at 1, so a packed op is never 0, and 0 marks a cancelled slot. Level
        // above 127 or time above 32767 spills into the next field. Example: packOp(2, 5, 3, 100)
        // = 0x20000000 | 0x01400000 | 0x00018000 | 0x64 = 0x21418064.
        return (op << 28) | (channel << 22) | (level << 15) | (time << 0);
    }

    /**
     * Only entries before startIdx, which are older than the cancelling op, are touched. -1 for op
     * or channel matches any value.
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
     * Walks from newest to oldest so each op cancels the older ops it supersedes. An op already
     * zeroed by a newer one has op field 0, matches no case and cancels nothing. Channel 63
     * becomes -1 so it matches every channel.
     */
    private static final void processOps() {
        int channel;
        for (int i = pendingCount - 1; i >= 0; i--) {
            if ((channel = (pendingOps[i] & 0xFC00000) >> 22) == 63) {
                channel = -1;
            }

            switch ((pendingOps[i] & 0xF0000000) >> 28) {
                case OP_PLAY_PRIMARY: {
                    cancelOps(i, 1, channel);
                    break;
                }
                case OP_PLAY_SECONDARY: {
                    cancelOps(i, 2, channel);
                    break;
                }
                case OP_PLAY_FALLBACK: {
                    cancelOps(i, 3, channel);
                    break;
                }
                case OP_STOP_PRIMARY: {
                    cancelOps(i, 1, channel);
                    cancelOps(i, 4, channel);
                    break;
                }
                case OP_STOP_SECONDARY: {
                    // A type-1 stop clears every earlier type-1 play whatever its channel, but
                    // only earlier stops for the same channel.
                    cancelOps(i, 2, -1);
                    cancelOps(i, 5, channel);
                    break;
                }
                case OP_STOP_FALLBACK: {
                    cancelOps(i, 3, -1);
                    cancelOps(i, 6, channel);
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
     * Runs the survivors oldest first. Type-0 plays, stops and resets are cleared whether or not
     * they took effect. Type-1 and type-2 plays stay queued when tryPlayOp returns false and are
     * retried on the next update. The count is read once, so ops enqueued while this runs wait for
     * the next update.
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

    public static final void updateAudio() {
        int dstIdx;
        Command channel;
        if (GameMidlet.pendingCount != 0) {
            // Recount running channels before tryPlayOp adjusts the count, since channels may have
            // finished since the last update.
            for (activeChannels = 0, dstIdx = 0; dstIdx < MAX_CHANNELS; dstIdx++) {
                if (channels[dstIdx] != null && channels[dstIdx].isRunning()) {
                    activeChannels++;
                }
            }

            processOps();
            executeOps();

            // Compact the queue, dropping the ops cleared above
            int n = GameMidlet.pendingCount;
            // Survivors keep their order and pendingCount ends as their number. n is read after
            // executeOps, so ops enqueued during it are kept.
            pendingCount = 0;
            for (int srcIdx = 0; srcIdx < n; srcIdx++) {
                if (pendingOps[srcIdx] == 0) {
                    for (int i = srcIdx + 1; i < n; i++) {
                        pendingOps[i - 1] = pendingOps[i];
                    }

                    pendingOps[n - 1] = 0;
                    n--;
                    // Step back so the entry just shifted into srcIdx is examined too.
                    srcIdx--;
                } else {
                    pendingCount++;
                }
            }
        }

        for (dstIdx = 0; dstIdx < MAX_CHANNELS; dstIdx++) {
            if ((channel = channels[dstIdx]) != null && channel.isRunning()) {
                channel.update();
            }
        }

        // Dirty flags last one update: isTypeDirty reports true only until the end of the next
        // updateAudio.
        for (dstIdx = 0; dstIdx < TYPE_COUNT; dstIdx++) {
            channelDirty[dstIdx] = false;
        }
    }

    private static final boolean isTypeEnabled(int type) {
        return channelEnabled[type];
    }

    /**
     * Owners of types 1 and 2 are cleared; type 0 has no owner.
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
     * Returns true when the op is finished with, played or dropped, and false to keep it queued.
     * type is the op code minus 1, so 0, 1 or 2. The channel field indexes channelInfos directly
     * here, so it must be below MAX_CHANNELS.
     */
    private static final boolean tryPlayOp(int op) {
        int channel = (op & 0xFC00000) >> 22;
        int level = (op & 0x3F8000) >> 15;
        int time = (op & 0x7FFF) >> 0;

        int opType;
        int type = (opType = (op & 0xF0000000) >> 28) - 1;

        if (channelInfos[channel] == null) {
            return true;
        }

        // Type-0 plays restart a channel that is already running, and are dropped while paused.
        if (opType == 1) {
            if (paused) {
                return true;
            }

            if (channels[channel] != null && channels[channel].isRunning()) {
                channels[channel].stop(0);
                activeChannels--;
            }
        } else {
            // The channel already owns type 1 or 2: its playing effect gets the new time and level
            // instead of a fresh start. While paused the op is kept for later.
            if (channel == typeOwner[1] || channel == typeOwner[2]) {
                if (paused) {
                    return false;
                }

                Command effect;
                if ((effect = findActiveEffect(channel)) != null) {
                    effect.play(time, level);
                    return true;
                }

                return false;
            }

            for (int i = 0; i < MAX_CHANNELS; i++) {
                if (channels[i] != null && channels[i].isRunning() && ((Command) channels[i]).sprite.id == channel) {
                    findActiveEffect(channel).play(time, level);
                    typeOwner[type] = channel;
                    return true;
                }
            }
        }

        // When isChannelActive fails or audio is paused, replaceable entries stay queued and
        // others are dropped.
        if (!paused && isChannelActive(type)) {
            // A new type-1 or type-2 channel is dropped while the current owner's load is above
            // its priority.
            if (type != 0 && typeOwner[type] != -1 && findActiveEffect(typeOwner[type]).getLoad() > channelInfos[channel].priority) {
                return true;
            }

            // At most two channels play at once. One is evicted if possible, and the request is
            // dropped if none could be freed.
            if (activeChannels >= 2) {
                findFreeChannel(channel);
            }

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

        return !channelInfos[channel].replaceable;
    }

    /**
     * type is the op code minus 4. Channel 63 stops every running channel of that type. The owner
     * of type 1 or 2 is cleared even when nothing matched.
     */
    private static final void stopOps(int op) {
        int channel = (op & 0xFC00000) >> 22;
        int time = (op & 0x7FFF) >> 0;

        int opType;
        int type = (opType = (op & 0xF0000000) >> 28) - 4;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channels[i] != null && channels[i].isRunning() && ((Command) channels[i]).sprite.type == type &&
                    (channel == 63 || ((Command) channels[i]).sprite.id == channel)) {
                channels[i].stop(time);
            }
        }

        if (type != 0) {
            typeOwner[type] = -1;
        }
    }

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
     * Picks the running channel with the lowest load that the request may evict. A type-0 victim
     * needs load <= priority, ties going to the higher index. A type-1 or type-2 victim needs load
     * below priority when the request is type 0, and load <= priority otherwise, ties going to the
     * lower index. Returns the stopped Command, or null when none qualifies.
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
                if ((otherType = ((Command) channels[i]).sprite.type) == 0 && load <= priority && load <= bestLoad ||
                        otherType != 0 && type == 0 && load < priority && load < bestLoad ||
                        otherType != 0 && type != 0 && load <= priority && load < bestLoad) {
                    bestLoad = load;
                    bestIdx = i;
                }
            }
        }

        Command cmd;
        if (bestIdx != -1) {
            boolean replaceable = ((Command) channels[bestIdx]).sprite.replaceable;
            int pending = ((Command) channels[bestIdx]).sprite.id;
            int playType;
            int slot = channels[bestIdx].level;

            // Stops the victim with a stop op of its own type (4 + type) and time 0, which also
            // clears that type's owner.
            stopOps(packOp(4 + (playType = ((Command) channels[bestIdx]).sprite.type), pending, 0, 0));
            activeChannels--;

            // A replaceable victim of another type is queued to play again at its level, unless a
            // reset, a stop for it or a play of it is already pending. The replay runs on a later
            // update.
            if (replaceable && playType != type) {
                boolean queue = true;

                int pendingType;
                int pendingChannel;
                int j = 0;
                int n = pendingCount;
                while (j < n) {
                    pendingType = (pendingOps[j] & 0xF0000000) >> 28;
                    pendingChannel = (pendingOps[j] & 0xFC00000) >> 22;
                    if (pendingType == 7 || pendingType == 4 + playType && (pendingChannel == -1 || pendingChannel == pending) ||
                            pendingType == 1 + playType && pendingChannel == pending) {
                        queue = false;
                        break;
                    }
                    j++;
                }

                if (queue) {
                    enqueueOp(1 + playType, pending, slot, 0);
                }
            }

            cmd = channels[bestIdx];
        } else {
            cmd = null;
        }

        return cmd;
    }

    /**
     * Crossing to or from 0 switches the type off or on; other changes only mark it dirty for the
     * current update.
     */
    private static final void setTypeLevel(int level, int type) {
        if (channelLevel[type] == level) {
            return;
        }

        int current = channelLevel[type];
        if (level == 0 && current != 0) {
            setChannelEnabled(false, type);
        } else if (level != 0 && current == 0) {
            setChannelEnabled(true, type);
        } else {
            channelDirty[type] = true;
        }

        channelLevel[type] = level;
    }

    public static boolean isTypeDirty(int type) {
        return channelDirty[type];
    }

    /**
     * Layout: 3 skipped bytes, then an entry count. Each entry is a presence byte. A present entry
     * adds looping, type, priority, maxActive, replaceable and parent (6 bytes), then, only when
     * parent is -1, a 4-byte length and its chunk. offset tracks each chunk's length field: the
     * first entry's flag sits at 4 and its fields at 5..10, so its chunk offset is 11 and the next
     * entry starts at 15 + chunkSize.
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

                    if (parent != -1) {
                        baseChannel = parent;
                    }

                    int chunkOffset = offset;
                    if (baseChannel != i) {
                        // A child reuses its parent's chunk, so the parent must come earlier in
                        // the file, or this lookup throws and loading stops.
                        chunkOffset = channelInfos[baseChannel].offset;
                    }

                    channelInfos[i] = createEntry(i, type, priority, maxActive, looping, replaceable, baseChannel, chunkOffset);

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
        // Set even after a failed read, so a partly filled table is not read again. More than
        // MAX_CHANNELS entries throw on the array store and end loading the same way.
        audioLoaded = true;
    }

    public static void reloadAudio() {
        loadAudioTable();
    }

    /**
     * Also releases and clears every slot that is not visible, so the table matches the count
     * afterwards.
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

    public static final void openAudioStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
            audioOffset = 0;
            frameIndex = 0;
        }
    }

    /**
     * The stream only moves forward: it skips from audioOffset to the chunk's length field, so
     * chunks must be read in increasing offset order. Afterwards audioOffset points just past the
     * chunk. A read error returns null and leaves audioOffset unchanged.
     */
    private static final byte[] readAudioData(Sprite info) {
        try {
            dataStream.skipBytes(info.offset - audioOffset);
            byte[] chunk = new byte[dataStream.readInt()];
            readFullyInto(dataStream, chunk, 0, chunk.length);
            audioOffset = info.offset + 4 + chunk.length;
            return chunk;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Object getAudioData(int c) {
        return readAudioData(channelInfos[c]);
    }

    private static final boolean hasPendingType(int slot) {
        for (int i = slot + 1; i < MAX_CHANNELS; i++) {
            if (isSameTypePending(slot, i)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isSameTypePending(int slot, int other) {
        return channelSources[other] == null && channelInfos[other] != null && channelInfos[other].parent == slot;
    }

    /**
     * Releases any previous effect in the slot before binding a new one to the slot's entry.
     */
    private static void assignChannel(int channel, Object source) {
        channelSources[channel] = source;

        if (channels[channel] != null) {
            channels[channel].release();
        }

        channels[channel] = createEffect();
        channels[channel].bind(channelInfos[channel]);
    }

    /**
     * Handles one slot per call so loading can be spread over frames, and returns true once all
     * MAX_CHANNELS slots are done, closing the stream. Later slots naming this one as parent get
     * the same data here, since the stream cannot return to this chunk once passed.
     */
    public static final boolean loadNextChannel() {
        if (frameIndex < MAX_CHANNELS) {
            boolean visible = isSlotVisible(frameIndex);
            int needFetch = channelSources[frameIndex] == null && visible ? 1 : 0;
            boolean hasPending = hasPendingType(frameIndex);

            if (needFetch != 0 || hasPending) {
                Object source;
                // Data already held by this slot is reused; the stream is read only when none is
                // held.
                if (needFetch != 0 || hasPending && channelSources[frameIndex] == null) {
                    source = getAudioData(frameIndex);
                } else {
                    source = channelSources[frameIndex];
                }

                if (needFetch != 0) {
                    assignChannel(frameIndex, source);
                }

                if (hasPending) {
                    for (int i = frameIndex + 1; i < MAX_CHANNELS; i++) {
                        if (isSameTypePending(frameIndex, i)) {
                            assignChannel(i, source);
                        }
                    }
                }
            }

            if (visible) {
                // indexBuffer[1] counts the visible slots handled.
                indexBuffer[1]++;
            }

            frameIndex++;
        }

        if (frameIndex == MAX_CHANNELS) {
            closeDataStream();
            return true;
        }

        return false;
    }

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
                channels[i].resume();
            }
        }
    }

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
        if ((active = findActiveEffect(channel)) == null) {
            return;
        }

        int level = active.level;

        // The stop is queued before the replay, so processOps keeps the newer play, and executeOps
        // stops the owner and then restarts it at its level.
        enqueueOp(4 + type, 63, 0, 0);

        if (info.replaceable) {
            enqueueOp(1 + type, channel, level, 0);
        }
    }

}
