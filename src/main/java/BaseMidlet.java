/*
 * Runs a table-driven MIDlet: screens, commands and conditions come from integer tables read from
 * /db, with resource loading, sound, keys, text layout, records and drawing helpers around them.
 * startup parses the tables, starts the frame timer and enters the first screen. After that, key
 * events, ticks and paints run under lock. executeCommand looks up a command's condition, action
 * and target for the current screen, and setScreen runs each screen's leave and enter actions and
 * rebuilds softkeys from commandMasks. loadResources spreads loading over frames, sharing one
 * stream and cursor across its phases; graphics-based helpers only work during paintScreen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseMidlet extends MIDlet implements Runnable
{
    /**
     * Period in milliseconds of the frame task that resume schedules, and also the time budget
     * loadResources spends loading items in one call.
     */
    public static int frameDelay = 60; //ms
    /**
     * Canvas created by startup; toGameAction casts it to FullCanvas to map key codes, and
     * pauseGame and resume call its refresh.
     */
    public static SpellCasterScreen screen;
    public static Display display;
    /**
     * The running MIDlet, set by startup to the subclass instance; resources are read through its
     * class and background threads run it as their Runnable.
     */
    public static AppTHQpuqu app;

    /**
     * Monitor held by key handlers, paint, tick, pause and the loader thread's final command, so
     * screen, command and sound state is changed by one thread at a time.
     */
    public static final Object lock = new Object();

    /**
     * Graphics of the paint in progress: beginPaint sets it and paintScreen sets it back to null,
     * so helpers that draw on it only work inside a paint.
     */
    public static Graphics graphics;
    /**
     * Size of the innermost view on the view stack; beginPaint resets it to the full 128x128
     * screen.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Sum of the offsetX values of all pushed views, i.e. the screen position of the current
     * view's origin; pushViewRect subtracts it to turn absolute rects into relative ones.
     */
    public static int translateX; // absolute
    public static int translateY; // absolute

    // view stack: translateX, translateY, offsetX, offsetY, width, height
    public static int[] stack = new int[72];
    /**
     * Index of the next free slot in stack. beginPaint leaves it at 2 after storing the base size,
     * and each pushView adds 6, so the 72 slots hold at most eleven nested views.
     */
    public static int stackTop;

    // sound
    public static final int[] soundStart = new int[15];
    /**
     * Loaded Sound object per sound id. A sound that shares another's data points to the very same
     * object, which startSound relies on to notice that the same tune is already playing.
     */
    public static final Object[] sounds = new Object[15];
    /**
     * -2 when the id is missing from /audio, -1 when the sound owns its data, otherwise the id of
     * the sound whose data it reuses.
     */
    public static final int[] soundOwner = new int[15];
    /**
     * Sound to start when sound is unpaused, -1 for none; pauseSounds parks the current sound
     * here, and startSound parks a looping sound requested while paused.
     */
    public static int pendingSound = -1;
    /**
     * Bit 0 marks music, bit 1 a looping sound (taken from the loop flag in /audio).
     */
    public static final byte[] soundFlags = new byte[15];
    /**
     * Separate switches for music and effects, checked by canPlay; neither is heard unless
     * soundVolume is above 0.
     */
    private static boolean musicOn = true;
    private static boolean effectsOn = true;
    /**
     * Id last requested to play. It is kept even when canPlay refused to start it, so refreshSound
     * can start it later; -1 when none.
     */
    public static int currentSound = -1;
    /**
     * Sound returned by startPlayback for currentSound, or null when nothing was started.
     */
    public static Object currentPlayback;
    /**
     * Set once loadSoundIndex has read the /audio index; pauseSounds and resume take a simpler
     * path before that.
     */
    public static boolean soundsLoaded;
    /**
     * While true startSound plays nothing; set by pauseSounds and cleared by resume.
     */
    public static boolean soundPaused;
    /**
     * Volume level; 0 means all sound is off (see isSoundOn), and the effective value is stored as
     * the first byte of the settings record.
     */
    private static int soundVolume = 1;
    /**
     * Last nonzero level, restored when setSoundEnabled(true) turns sound back on.
     */
    private static int savedVolume = 1;

    // strings
    public static final String[] strings = new String[292];
    /**
     * Byte offset in the language resource of each string id's length field, filled by runTask; 0
     * means the id has no text there. strings holds the text once it is loaded.
     */
    public static final int[] stringOffsets = new int[292];
    // sin as deg
    public static final int[] sinTable = new int[91];
    // 0: items to load, 1: items loaded
    public static int[] loadStats = new int[2];

    /**
     * Shared scratch buffer for whole resources, record data and image pixel blocks. readResource
     * fills it with one read call, and a pixel block's width times height must fit in it.
     */
    public static final byte[] fileBuf = new byte[4650];

    /**
     * The single resource stream the loader has open. The image, audio and string phases each open
     * it when they start and close it when they finish, so only one phase uses it at a time.
     */
    public static DataInputStream stream;
    /**
     * Mask of the resource set being loaded. A string, animation or sound is needed when its mask
     * in column 0 of table 5, 6 or 7 shares a bit with it.
     */
    public static int flagMask;
    /**
     * Cursor of the running load phase: outfit image index, then sound id, then string id; each
     * phase resets it before it starts walking.
     */
    public static int entryIndex;
    /**
     * Bytes of the audio or string stream already consumed, so skipBytes can jump forward to the
     * next wanted entry.
     */
    public static int streamPos;
    /**
     * Animation slots from firstAnimation to lastAnimation count as needed whatever their mask;
     * loadResources(mask) passes -1 for both, which matches no slot.
     */
    public static int firstAnimation;
    public static int lastAnimation;
    /**
     * Phase flags: loadNextResource works on the first phase not done, in the order images, audio,
     * strings, game data.
     */
    private static boolean stringsDone;
    private static boolean imagesDone;
    private static boolean audioDone;
    /**
     * Set when app.loadGameData returns true, or at the start of a load when
     * AppTHQpuqu.getLoadTotal reports 0.
     */
    private static boolean gameLoaded;
    /**
     * Time the current load began; completion is not reported until 1000 ms after it.
     */
    private static long loadStartTime;
    /**
     * False between loads; the first loadResources call of a load only records the start time and
     * the total.
     */
    private static boolean loadStarted = false;
    /**
     * Forces loadResources to rebuild its lists even when the mask and range match the previous
     * call.
     */
    private static boolean reloadRequested;

    // ---- outfits
    public static byte[][] animations = new byte[6][];
    /**
     * Five bytes per outfit image: 0-1 the palette index (copied from the header of an animation
     * using the image), 2 the transform, 3-4 the pixel block number.
     */
    public static byte[][] imageInfo;
    /**
     * RGB palettes as read from /outfits, three bytes per color.
     */
    public static byte[][] palettes;
    /**
     * Decoded image per outfit index; null when the image is not needed or not yet loaded.
     */
    public static Image[] outfitImages;
    /**
     * 1 when some needed animation uses the image; recomputed on every rebuild in loadResources.
     */
    public static byte[] outfitNeeded;
    public static int outfitCount;
    /**
     * True when the pixel block just passed was never read into memory, so its bytes must be
     * skipped to reach the next block's header; reading an image clears it.
     */
    public static boolean skipPixelBlock;
    /**
     * Buffer holding the last pixel block read; reused when consecutive images share a block.
     */
    private static byte[] imageScratch;
    /**
     * Size of the pixel block currently buffered or just skipped.
     */
    public static int imageW;
    public static int imageH;
    /**
     * True while imageScratch holds the pixels of the current block; cleared whenever the image
     * loop crosses into a new block.
     */
    public static boolean pixelsBuffered;

    // fonts
    public static byte[][] fontSettings = new byte[11][];
    /**
     * Font per font index, created only for fonts whose setting byte 0 is 0, the only font kind
     * this class draws.
     */
    public static Font[] fonts = new Font[11];
    /**
     * Digits typed after '*', packed four bits per digit; '#' resets it to -1.
     */
    public static int typedCode = -1;

    // keys
    private static long gameKeysDown;
    /**
     * Game actions released during the same frame they were pressed; applyReleasedKeys clears them
     * after that frame so the press is still seen once.
     */
    private static long gameKeysReleased;
    /**
     * One bit per key code 0..63 currently held.
     */
    private static long keysDown;
    /**
     * One bit per key code -1..-63 currently held, indexed by the code's absolute value.
     */
    private static long negativeKeysDown;
    private static long keysReleased;
    private static long negativeKeysReleased;
    /**
     * Clock tick of the latest key press; checkPress compares it with releaseTime.
     */
    public static int pressTime;
    public static int releaseTime;
    /**
     * frameCount at the latest press, used to tell whether a release arrived in the same frame.
     */
    private static int pressFrame;

    /**
     * Integer tables read from /db by startup, each stored row by row; getTableValue(t, row, col)
     * reads tables[t][tableColumns[t] * row + col].
     */
    public static int[][] tables;
    public static int[] tableColumns;

    /**
     * Output buffer of encodePng; an image's whole PNG must fit in its 1398 bytes.
     */
    private static byte[] pngBuffer = new byte[1398];

    /**
     * Runs frameTask; shutdown cancels it.
     */
    public Timer timer;
    /**
     * Current repeating frame task: resume creates and schedules it, pauseGame and shutdown cancel
     * it and drop the reference.
     */
    public FrameTask frameTask;

    /**
     * Menus created by initMenus; getScreenMenu picks one by the menu index in a screen's table 0
     * entry.
     */
    private static final KeyState[] menus = new KeyState[4];
    /**
     * Character count of each line laid out by layoutLines; entries after the last line are -1.
     */
    private static short[] lineWidths = new short[20];
    /**
     * Largest width measured at a break point or line end; it only grows.
     */
    private static int maxLineWidth;
    /**
     * Table for crc32, built on its first call.
     */
    public static int[] crcTable;
    /**
     * Running Adler sums; adler32 called with reset false continues from them.
     */
    private static int adlerValue;
    private static int adlerLow;
    private static int adlerHigh;
    /**
     * Selections of the screens for which getSelection uses a dedicated field instead of
     * selections.
     */
    public static int itemCursor;
    public static int targetCursor;
    public static int stageCursor;
    public static int optionCursor;
    public static int classCursor;
    /**
     * Thread per task id. run() looks itself up here to learn which task to run, and a slot is
     * cleared only by the thread that still owns it.
     */
    public static Thread[] threads = new Thread[3];
    /**
     * Splash images painted on screen 61; action 87 releases them.
     */
    public static Image[] splash;
    /**
     * Index of the splash being shown; paintSplash advances it only while it is negative.
     */
    public static int splashIndex;
    /**
     * Screen time at which the current splash was first shown.
     */
    public static int splashTime;
    /**
     * Incremented by tick once per frame; key handling compares it with pressFrame.
     */
    public static int frameCount;
    /**
     * 0 before startup, 1 running, 2 paused. startup sets 2, and its resume(true) call then moves
     * it to 1.
     */
    public static volatile int runState = 0;
    /**
     * While true pauseGame does nothing.
     */
    private static boolean pauseLocked;
    /**
     * Bit n set means command n may be offered on the screen with this index; buildCommands still
     * checks each command's condition before adding it.
     */
    public static long[] commandMasks = new long[72];
    /**
     * Selected menu row per screen, used by screens without a dedicated cursor.
     */
    public static int[] selections = new int[72];
    /**
     * Source of game time: getTime returns its ticks, and it is paused and resumed with the game.
     */
    public static final GameClock clock = new GameClock();
    /**
     * Index of the screen shown; it selects the row of table 0 and the command entries of table 4.
     */
    public static int currentScreen = 0;
    /**
     * Command to run at the next key press or at the end of a paint, -1 for none; executeCommand
     * clears it before running anything.
     */
    private static int queuedCommand = -1;
    // softkey slots, -128 if empty
    private static int[] softkeys = new int[6];
    /**
     * Commands whose slot in table 1 is 2, listed as menu rows in the order they were added.
     */
    public static int[] menuItems = new int[16];
    private static int menuItemCount;
    /**
     * Clock tick at which the current screen was entered.
     */
    public static int screenStart;
    /**
     * Tick at which paintFrame runs command 60 for a timed screen; Integer.MAX_VALUE when the
     * screen has no time limit.
     */
    public static int screenEnd = Integer.MAX_VALUE;
    /**
     * Tick of the last paintScreen call; the next frame compares it with screenEnd.
     */
    public static int lastPaintTime;
    /**
     * Set by requestRepaint. paintScreen skips drawing while it is false, unless the screen paints
     * continuously or the game is paused.
     */
    public static boolean repaintPending;
    /**
     * Asks for a full redraw at the next paint, where it is copied into fullRepaint.
     */
    private static boolean fullRepaintPending;
    /**
     * True during a paint that must redraw everything; isFullRepaint also reports true while
     * paused.
     */
    private static boolean fullRepaint;
    /**
     * Menu that receives update calls each frame and whose current command takes softkey slots 0
     * and 5.
     */
    public static KeyState activeMenu;
    private static int listSize;
    private static int listSelection;
    /**
     * Makes the action in the high byte of the screen's table 0 entry run exactly once per visit:
     * after the first paint, or on leaving if the screen never painted.
     */
    public static boolean firstPaintActionDone;
    /**
     * Set once the screen's background task has been started after its first paint.
     */
    public static boolean threadStarted;
    /**
     * Set by paintScreen; paintFrame starts the first-paint action and thread only after it is
     * set.
     */
    public static boolean screenPainted;
    /**
     * True inside setScreen so refreshCommands does not rebuild commands halfway through a screen
     * change.
     */
    private static boolean changingScreen = false;
    /**
     * Command the active menu has placed on the softkeys, -128 when none.
     */
    private static int activeCommand = -128;
    /**
     * For each screen, the screen it was entered from; 0 means no history. Back navigation (target
     * -4) returns there.
     */
    private static int[] previousScreens = new int[72];

    /**
     * Fills sinTable[1..90] by rotating the vector (cos, sin) one degree per step in 24-bit fixed
     * point, then keeping the top 16 fraction bits, so sinTable[90] ends up near 65536 (1.0) and
     * sinTable[0] stays 0.
     */
    static
    {
        // rotate (cos, sin) by one degree per step, 24 bit fixed point
        long sin = 0L;
        long cos = 16777216L;
        long oneMinusCos = 2555L;
        long sinStep = 292802L;
        for (int i = 0; i < 90; i++)
        {
            long t = cos;
            // Both updates use the cos and sin of the previous step (t holds the old cos), so each
            // step is a true rotation.
            cos -= (oneMinusCos * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * t >> 24) - (oneMinusCos * sin >> 24);
            sinTable[i + 1] = (int) (sin >> 8);
        }
    }

    /**
     * Returns the innermost view as a packed rect made of the translation passed to pushView and
     * the view's size. With no view pushed (stackTop below 6, only the base size stored) it
     * returns the full 128x128 screen.
     */
    public static final long getViewRect()
    {
        int st = stackTop;
        if (st < 6)
        {
            return packRect(0, 0, 128, 128);
        }
        return packRect(stack[st - 6], stack[st - 5], stack[st - 2], stack[st - 1]);
    }

    /**
     * Pushes a view given as an absolute packed rect. Subtracting translateX/Y makes its origin
     * relative to the current view, and x, y shift the drawing origin further without being added
     * to the absolute offset. Example: with translateX 10 and a rect at x 30, rectX is 20,
     * graphics moves 20 + x to the right and translateX becomes 30.
     */
    public static final void pushViewRect(long rect, int x, int y)
    {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int rectY = ((int) (rect >> 32) & 0xffff) - translateY;
        int rectX = ((int) (rect >> 48) & 0xffff) - translateX;
        pushView(rectX + x, rectY + y, width, height, rectX, rectY);
    }

    /**
     * Undoes the last pushView and must pair with it inside the same paint. It skips the view's
     * width and height, pops the offsets and translation, then restores the enclosing view's size
     * from the two entries now on top. The clip becomes that view's full rectangle.
     */
    public static final void popView()
    {
        stackTop -= 2;
        int offsetY = stack[--stackTop];
        int offsetX = stack[--stackTop];
        int ty = stack[--stackTop];
        int tx = stack[--stackTop];
        int height = bufferHeight = stack[stackTop - 1];
        int width = bufferWidth = stack[stackTop - 2];
        graphics.translate(-tx, -ty);
        setClip(graphics, 0, 0, width, height);
        translateX -= offsetX;
        translateY -= offsetY;
    }

    /**
     * Anchors text to the edges or centre of the current view: RIGHT uses x = bufferWidth, HCENTER
     * half of it, BOTTOM y = bufferHeight, VCENTER half of it, BASELINE the font's baseline.
     * Example: in a 100x40 view, HCENTER|VCENTER draws at (50, 20). Returns the width drawn, or 0
     * for null text.
     */
    public static final int drawAlignedText(int font, String text, int anchor)
    {
        if (text == null)
        {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x = bufferWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x = bufferWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y = bufferHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y = bufferHeight >> 1;
        }
        else if ((anchor & Graphics.BASELINE) != 0)
        {
            y = getBaseline(font);
        }
        return drawText(font, text, x, y, anchor);
    }

    /**
     * Packs four 16-bit fields into a long: x in bits 48-63, y 32-47, width 16-31, height 0-15.
     * rectX through rectHeight read each field back unsigned, in 0..65535.
     */
    public static final long packRect(int x, int y, int width, int height)
    {
        return ((long) x << 48) | ((long) y << 32) | (width << 16) | height;
    }

    public static final int rectX(long rect)
    {
        return ((int) (rect >> 48)) & 0xffff;
    }

    public static final int rectY(long rect)
    {
        return ((int) (rect >> 32)) & 0xffff;
    }

    public static final int rectWidth(long rect)
    {
        return ((int) (rect >> 16)) & 0xffff;
    }

    public static final int rectHeight(long rect)
    {
        return ((int) rect) & 0xffff;
    }

    /**
     * Starts a paint. It stores g for the drawing helpers, resets the view stack and absolute
     * offset, and records the 128x128 base size as the first two stack entries, which popView of
     * an outermost view reads back. While paused the screen is blacked out first.
     */
    public static void beginPaint(Graphics g)
    {
        graphics = g;
        stackTop = 0;
        translateX = 0;
        translateY = 0;
        stack[stackTop++] = 128;
        bufferWidth = 128;
        stack[stackTop++] = 128;
        bufferHeight = 128;
        if (isPaused())
        {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 128, 128);
        }
    }

    /**
     * Records translation, offsets and size as six entries, in the order popView reads them back,
     * then translates g by (tx, ty) and narrows the clip to width x height. clipRect intersects
     * with the current clip, so a view never draws outside its parent's clip.
     */
    public static final void pushView(int tx, int ty, int width, int height, int offsetX, int offsetY)
    {
        stack[stackTop++] = tx;
        stack[stackTop++] = ty;
        stack[stackTop++] = offsetX;
        stack[stackTop++] = offsetY;
        stack[stackTop++] = width;
        bufferWidth = width;
        stack[stackTop++] = height;
        bufferHeight = height;
        graphics.translate(tx, ty);
        clipRect(graphics, 0, 0, width, height);
        translateX += offsetX;
        translateY += offsetY;
    }

    public static final int currentSoundId()
    {
        return getCurrentSound();
    }

    public static final void playSound(int sound)
    {
        startSound(sound);
    }

    public static final void stopSound()
    {
        stopCurrentSound();
    }

    /**
     * Same as stopSound: there is only one current playback, so stopping it stops everything.
     */
    public static final void stopAllSounds()
    {
        stopCurrentSound();
    }

    /**
     * Volume as seen by the game: 0 whenever music is off, even if a level is set. saveRecord
     * stores this value, so turning music off is saved as volume 0.
     */
    public static final int getEffectiveVolume()
    {
        if (isMusicAudible())
        {
            return getVolume();
        }
        return 0;
    }

    /**
     * Volume 0 also turns music off and any other value turns it on; loadRecord restores the
     * settings record through this.
     */
    public static final void setVolume(int volume)
    {
        setMusicEnabled(volume != 0);
        setVolumeLevel(volume);
    }

    /**
     * Returns false, so loadResources always goes through the real loading steps.
     */
    public static boolean skipLoading()
    {
        return false;
    }

    // ----- sounds
    /** generic call to stop current sounds */
    public static final void stopCurrentSound()
    {
        // Stops the playing sound and forgets both the current and the pending sound, so a parked
        // loop will not be restarted on resume.
        if (currentPlayback != null)
        {
            stopPlayback(currentPlayback);
            currentPlayback = null;
        }
        pendingSound = -1;
        currentSound = -1;
    }

    /**
     * universal call to start a sound.
     * Looping sound is kept pending if paused
     */
    public static final void startSound(int sound)
    {
        // Ids without a loaded Sound are ignored and the current sound keeps playing. For music,
        // requesting a tune that is already playing, or another id sharing the same Sound with the
        // current music, only updates currentSound so the tune goes on. Otherwise the old sound is
        // stopped, and while paused only a looping sound is parked as pending. currentSound is set
        // before the canPlay check so refreshSound can start it once sound is enabled.
        if (getSound(sound) == null)
        {
            return;
        }
        if (isMusic(sound))
        {
            if (isSoundPlaying(sound))
            {
                return;
            }
            if (currentSound != -1 && sounds[sound] == sounds[currentSound] && isSoundPlaying(currentSound)
                    && isMusic(currentSound))
            {
                // same tune already playing
                currentSound = sound;
                return;
            }
        }
        stopCurrentSound();
        if (soundPaused)
        {
            if (isLooping(sound))
            {
                // pending loop
                pendingSound = sound;
            }
            return;
        }
        currentSound = sound;
        if (!canPlay(sound))
        {
            return;
        }
        currentPlayback = startPlayback(sound);
    }

    public static final int getVolume()
    {
        return soundVolume;
    }

    /**
     * Only stores the level; it does not start or stop playback.
     */
    public static final void setVolumeLevel(int volume)
    {
        if (soundVolume == volume)
        {
            return;
        }
        soundVolume = volume;
    }

    public static final boolean isMusic(int sound)
    {
        if ((soundFlags[sound] & 1) == 1)
        {
            return true;
        }
        return false;
    }

    public static final boolean isLooping(int sound)
    {
        if ((soundFlags[sound] & 2) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * for app settings
     */
    public static final void setMusicEnabled(boolean on)
    {
        // Turning music on while the effective volume is 0 raises the level to 1 so the change can
        // be heard; refreshSound then starts or stops the current sound to match.
        if (on != musicOn)
        {
            if (on && getEffectiveVolume() == 0)
            {
                // turn on sound if volume is 0
                soundVolume = 1;
            }
            musicOn = on;
            refreshSound();
        }
    }

    /**
     * Master switch: sets both music and effects and moves the level between soundVolume and
     * savedVolume. Off gives volume 0 and on restores the last nonzero level. Example: at level 3,
     * turning off gives 0 with savedVolume 3, and turning on again gives 3. The change test uses
     * isSoundOn, i.e. the level, not the music switch.
     */
    public static final void setSoundEnabled(boolean on)
    {
        if (on != isSoundOn())
        {
            musicOn = on;
            effectsOn = on;
            if (on)
            {
                soundVolume = savedVolume;
            }
            else
            {
                if (soundVolume != 0)
                {
                    savedVolume = soundVolume;
                }
                soundVolume = 0;
            }
            refreshSound();
        }
    }

    public static final boolean isMusicAudible()
    {
        if (isSoundOn() && musicOn)
        {
            return true;
        }
        return false;
    }

    /**
     * Any positive level means sound is on; there is no separate master flag.
     */
    public static final boolean isSoundOn()
    {
        if (soundVolume > 0)
        {
            return true;
        }
        return false;
    }

    public static final Object getSound(int sound)
    {
        return sounds[sound];
    }

    /**
     * Drops only this id's reference; other ids sharing the same Sound keep theirs.
     */
    public static final void releaseSound(int sound)
    {
        sounds[sound] = null;
    }

    public static final int getCurrentSound()
    {
        return currentSound;
    }

    /**
     * call to pause sound. current sound is pending
     * next time it's played
     */
    public static final void pauseSounds()
    {
        // Before the sound index is read, with nothing current, only the flag is set. Otherwise
        // the current sound is stopped and parked in pendingSound, whether it loops or not, so
        // resume can restart it.
        if (!soundsLoaded && currentSound == -1)
        {
            soundPaused = true;
            return;
        }
        int sound = currentSound;
        stopCurrentSound();
        if (sound != -1)
        {
            pendingSound = sound;
        }
        soundPaused = true;
    }

    /**
     * Brings playback in line with the switches. A playable looping sound is restarted from the
     * beginning. A sound that may no longer play is stopped but stays current so it can come back.
     * A playable one-shot sound is left alone.
     */
    public static final void refreshSound()
    {
        if (currentSound == -1)
        {
            return;
        }
        if (canPlay(currentSound))
        {
            if (isLooping(currentSound))
            {
                // restart
                int sound = currentSound;
                stopCurrentSound();
                startSound(sound);
                return;
            }
        }
        else if (currentPlayback != null)
        {
            stopPlayback(currentPlayback);
            currentPlayback = null;
        }
    }

    /**
     * Only data owners (owner -1) can be needed: one is needed when its own mask in table 7, or
     * that of any later sound sharing its data, matches flagMask. Sharing sounds return false here
     * and get the owner's object when the audio phase ends.
     */
    public static final boolean isSoundNeeded(int sound)
    {
        // check mask of the sound itself and of all sounds sharing its data
        if (soundOwner[sound] == -1)
        {
            if ((getTableValue(7, sound, 0) & flagMask) != 0)
            {
                return true;
            }
            for (int i = sound + 1; i < 15; i++)
            {
                if (soundOwner[i] == sound && (getTableValue(7, i, 0) & flagMask) != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A current looping sound counts as playing as soon as it was started; a one-shot sound only
     * while isPlaybackActive reports it.
     */
    private static final boolean isSoundPlaying(int sound)
    {
        if (currentSound == sound && currentPlayback != null)
        {
            if (isLooping(sound))
            {
                return true;
            }
            if (isPlaybackActive(currentPlayback))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing plays at level 0; otherwise music follows musicOn and every other sound follows
     * effectsOn.
     */
    public static final boolean canPlay(int sound)
    {
        if (!isSoundOn())
        {
            return false;
        }
        if (isMusic(sound))
        {
            return musicOn;
        }
        return effectsOn;
    }

    /* ---------------------- game sounds --------------------*/
    public static void loadSoundIndex() throws IOException
    {
        // Reads the /audio index: after 3 skipped bytes comes a count, then per entry a present
        // flag and, if present, a loop flag, a flags byte, an owner byte and, for owners, a
        // length-prefixed data block that is skipped here. pos tracks the byte offset by hand so
        // soundStart can point at each owner's length field. Example: a first entry that owns 10
        // bytes gets soundStart 8, and pos then moves to 20. Ids left at -2 are never needed.
        for (int i = 0; i < 15; i++)
        {
            soundOwner[i] = -2;
        }
        InputStream inStream;
        // Without an /audio resource nothing is indexed and soundsLoaded stays false.
        if ((inStream = app.getClass().getResourceAsStream("/audio")) == null)
        {
            return;
        }
        DataInputStream input;
        (input = new DataInputStream(inStream)).skipBytes(3);
        // read number of sounds
        int n = input.readUnsignedByte();
        int pos = 4;
        for (int i = 0; i < n; i++)
        {
            pos++;
            if (input.readBoolean())
            {
                boolean loop = input.readBoolean();
                int flags = input.readUnsignedByte();
                soundFlags[i] = (byte) (flags | (loop ? 2 : 0));
                byte owner = input.readByte();
                pos += 3;
                soundStart[i] = pos;
                if (owner == -1)
                {
                    // this sound owns its data
                    int size = input.readUnsignedShort();
                    input.skipBytes(size);
                    pos += 2 + size;
                }
                else
                {
                    // use someone else's sound
                    sounds[i] = sounds[owner];
                }
                soundOwner[i] = owner;
            }
        }
        input.close();
        soundsLoaded = true;
    }

    /**
     * Reads size bytes and wraps them in a Sound created with type 1; any failure returns null,
     * which leaves that id silent.
     */
    public static Object readSound(DataInputStream input, int size)
    {
        try
        {
            byte[] data = new byte[size];
            readFully(input, data, 0, size);
            return new Sound(data, 1);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Plays once, or with count 0 for a looping sound; returns the Sound so it can be stopped
     * later, or null when none is loaded.
     */
    public static Object startPlayback(int sound)
    {
        Sound playback;
        if ((playback = (Sound) getSound(sound)) != null)
        {
            playback.play(isLooping(sound) ? 0 : 1);
        }
        return playback;
    }

    public static void stopPlayback(Object playback)
    {
        ((Sound) playback).stop();
    }

    /**
     * A Sound state of 0 is treated as playing.
     */
    public static boolean isPlaybackActive(Object sound)
    {
        if (((Sound) sound).getState() == 0)
        {
            return true;
        }
        return false;
    }
    // ---- end game sounds -----------------

    public static final String getString(int stringIndex)
    {
        if (stringIndex < 0)
        {
            return null;
        }
        return strings[stringIndex];
    }

    /**
     * Command labels are the strings from 48 on: command n uses string 48 + n.
     */
    public static final String getCommandLabel(int command)
    {
        return strings[48 + command];
    }

    /**
     * drops strings not needed, counts the needed ones not loaded yet
     */
    public static final int countMissingStrings()
    {
        // Strings outside flagMask are released here, so text of other resource sets is gone after
        // a rebuild. Strings that are needed, present in the file and not yet loaded are counted.
        int missing = 0;
        for (int i = 0; i < 292; i++)
        {
            if ((getTableValue(5, i, 0) & flagMask) != 0)
            {
                if (strings[i] == null && stringOffsets[i] != 0)
                {
                    missing++;
                }
            }
            else
            {
                strings[i] = null;
            }
        }
        return missing;
    }

    /**
     * Opens the language resource once per string phase and moves entryIndex from -1 to the first
     * needed string; streamPos 0 means offsets are counted from the start of the file.
     */
    public static final void openStringStream()
    {
        if (stream == null)
        {
            stream = new DataInputStream(app.getClass().getResourceAsStream("/" + getLanguage()));
            streamPos = 0;
            entryIndex = -1;
            advanceToNextString();
        }
    }

    /**
     * works like readUTF()
     */
    private static final String readString(DataInputStream input) throws IOException
    {
        // Reads a short byte count, then decodes that many bytes as one-, two- or three-byte UTF-8
        // sequences, like DataInputStream.readUTF. size is reduced by the extra bytes consumed so
        // the loop ends at the byte count. Example: bytes C3 A9 give (3 << 6) | 0x29 = 0xE9. Each
        // entry's block begins with this second length.
        int size = input.readShort();
        StringBuffer buffer = new StringBuffer(size);
        while (size-- > 0)
        {
            int c = input.readByte();
            if ((c & 0x80) != 0)
            {
                if ((c & 0xE0) == 0xC0)
                {
                    // 2 byte char bit pattern
                    c = ((c & 0x1F) << 6) | (input.readByte() & 0x3F);
                    size--;
                }
                else
                {
                    // 3 byte char bit pattern
                    c = ((c & 0xF) << 12) | ((input.readByte() & 0x3F)) << 6 | (input.readByte() & 0x3F);
                    size -= 2;
                }
            }
            buffer.append((char) c);
        }
        return buffer.toString();
    }

    /**
     * Loads at most one missing string per call. It skips to the current id's length field, reads
     * the text if it is not loaded yet, or skips its block, then advances to the next needed id.
     * Returns true and closes the stream once every needed id has been passed; exceptions inside
     * the loop are caught.
     */
    public static final boolean loadNextString()
    {
        boolean finished = false;
        while (entryIndex < 292 && !finished)
        {
            try
            {
                // Jumps from the bytes already consumed to this id's length field.
                stream.skipBytes(stringOffsets[entryIndex] - streamPos);
                int size = stream.readUnsignedShort();
                if (strings[entryIndex] == null)
                {
                    strings[entryIndex] = readString(stream);
                    loadStats[1]++;
                    finished = true;
                }
                else
                {
                    stream.skipBytes(size);
                }
                // Records the offset just past this entry so the next skip is measured from there.
                streamPos = stringOffsets[entryIndex] + 2 + size;
                advanceToNextString();
            }
            catch (Exception e)
            {
            }
        }
        // entryIndex reaches 292 only after the last needed string, which ends the string phase.
        if (entryIndex == 292)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
            }
            stream = null;
            return true;
        }
        return false;
    }

    /*
     * go to the next string that is needed and present
     */
    private static void advanceToNextString()
    {
        // Moves past ids whose mask misses flagMask or that have no text in the file; leaves
        // entryIndex at 292 when none remain.
        entryIndex++;
        while (entryIndex < 292
                && ((getTableValue(5, entryIndex, 0) & flagMask) == 0 || stringOffsets[entryIndex] == 0))
        {
            entryIndex++;
        }
    }

    // ----utility
    public static final int abs(int src)
    {
        if (src < 0)
        {
            return -src;
        }
        return src;
    }

    public static final int max(int left, int right)
    {
        if (left > right)
        {
            return left;
        }
        return right;
    }

    public static final int min(int left, int right)
    {
        if (left < right)
        {
            return left;
        }
        return right;
    }

    public static final int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    /**
     * @param deg angle in degrees
     * @param scale scale
     * @return scale*sin(deg)
     */
    public static final int sin(int deg, int scale)
    {
        // Folds the angle into 0..359, negative angles included, then uses the quadrant symmetries
        // of the 0..90 table. Table values are 16.16 fixed point, so the product with scale is
        // shifted right by 16. Example: sin(210, 100) is quadrant 2, res = -sinTable[30], about
        // -32768, giving -50.
        int x = deg % 360;
        long res = 0L;
        if (x < 0)
        {
            x = 360 + x;
        }
        switch (x / 90)
        {
        case 0:
            res = sinTable[x];
            break;
        case 1:
            res = sinTable[180 - x];
            break;
        case 2:
            res = -sinTable[x - 180];
            break;
        case 3:
            res = -sinTable[360 - x];
            break;
        default:
            break;
        }
        return (int) (res * scale >> 16);
    }

    /**
     * generate a random integer in range [0..max-1] */
    public static final int random(int max)
    {
        // Draws from GameClock.random, which the rest of the game shares, and reduces the result
        // modulo max.
        return abs(GameClock.random.nextInt()) % max;
    }

    /**
     * replaces every "{nM}" where n equals param with value
     */
    public static final void replaceParameter(StringBuffer s, int param, String value)
    {
        // Scans for '{'. It reads the digits that follow, and if '}' comes no later than three
        // characters after the '{' (so at most two digits) and the number equals param, the whole
        // tag is replaced by value. The scan resumes after the inserted text, so value is not
        // rescanned. Example: param 1 turns "Gain {1} gold" with "50" into "Gain 50 gold", and
        // "{12}" is left for param 12.
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '{')
            {
                int number = 0;
                int offset = i + 1;
                while (offset < i + 4 && offset < s.length())
                {
                    int c;
                    if ((c = s.charAt(offset) - '0') >= 0 && c < 10)
                    {
                        number = number * 10 + c;
                        offset++;
                        continue;
                    }
                    if (c == '}' - '0' && number == param)
                    {
                        offset++;
                        s.delete(i, offset);
                        s.insert(i, value);
                        i += value.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Tests all 32 bits by shifting a one-bit mask left until it overflows to 0. Example: 0b1011
     * gives 3.
     */
    public static final int bitCount(int flags)
    {
        int count = 0;
        for (int c = 1; c != 0; c <<= 1)
        {
            if ((flags & c) != 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads the resources of mask with no forced animation range, spending up to one frame per
     * call and running GC on rebuilds; call it every frame until it returns true.
     */
    public static final boolean loadResources(int mask)
    {
        return loadResources(mask, -1, -1, true, true);
    }

    public static final int getLoadMask()
    {
        return flagMask;
    }

    /**
     * Reads a resource into fileBuf with a single read call and returns the byte count. Failures
     * are swallowed and give 0, and an empty stream gives -1.
     */
    public static final int readResource(String filePath)
    {
        int count = 0;
        try
        {
            DataInputStream input = new DataInputStream(app.getClass().getResourceAsStream(filePath));
            count = input.read(fileBuf);
            input.close();
        }
        catch (Exception e)
        {
        }
        return count;
    }

    /**
     * Reads exactly length bytes or throws; returns length so callers can chain offsets.
     */
    public static final int readFully(DataInputStream input, byte[] fill, int offset, int length) throws Exception
    {
        input.readFully(fill, offset, length);
        return length;
    }

    /**
     * loads images, sounds and strings for the given mask step by step.
     * @return true once everything is loaded
     */
    private static final boolean loadResources(int mask, int min, int max, boolean wait, boolean collect)
    {
        // The first call of a load only records the start time and the game-data total, then
        // returns false. Later calls with the same mask and range either report completion (not
        // before 1 s) or load items until one frame's time is used. A changed mask or range
        // rebuilds the lists: resources no longer needed are dropped, missing images, sounds and
        // strings are counted, and the counts are added to loadStats[0].
        if (skipLoading())
        {
            loadStats[0] = 1;
            loadStats[1] = 0;
            return false;
        }
        long time = GameClock.now();
        if (!loadStarted)
        {
            loadStartTime = time;
            int total;
            // A total of 0 means there is no game data to load, so that phase counts as done from
            // the start.
            gameLoaded = (total = AppTHQpuqu.getLoadTotal()) == 0;
            if (!gameLoaded)
            {
                loadStats[0] = total;
                loadStats[1] = 0;
            }
            loadStarted = true;
            return false;
        }
        // Same request as last time, so loading continues instead of rebuilding.
        if (!reloadRequested && mask == flagMask && min == firstAnimation && max == lastAnimation)
        {
            if (stringsDone && imagesDone && audioDone && gameLoaded)
            {
                if (time - loadStartTime < 1000L)
                {
                    // minimum 1s
                    return false;
                }
                // Clearing loadStarted makes the next call begin a new load.
                loadStarted = false;
                return true;
            }
            int frameTime = frameDelay;
            // loadNextResource is called first each time, so with wait false one step runs per
            // call; it returns false when nothing is left, which also ends the loop.
            while (loadNextResource() && wait && GameClock.now() - time < frameTime)
            {
            }
            return false;
        }
        reloadRequested = false;
        // rebuild list
        flagMask = mask;
        firstAnimation = min;
        lastAnimation = max;
        // Once game data is loaded the progress counters restart for the new set; before that they
        // keep the game-data total from the first call.
        if (gameLoaded)
        {
            loadStats[0] = 0;
            loadStats[1] = 0;
        }
        int missingImages = 0;
        for (int i = 0; i < outfitCount; i++)
        {
            outfitNeeded[i] = 0;
        }
        // Marks every image used by a frame of a needed animation; the next loop frees images no
        // needed animation uses.
        for (int i = 0; i < 6; i++)
        {
            if (isAnimationNeeded(i))
            {
                int frames = getFrameCount(i);
                for (int j = 0; j < frames; j++)
                {
                    int imageIndex = getFrameImage(i, j);
                    outfitNeeded[imageIndex] = 1;
                }
            }
        }
        for (int i = 0; i < outfitCount; i++)
        {
            if (outfitNeeded[i] == 0)
            {
                outfitImages[i] = null;
            }
            else if (outfitImages[i] == null)
            {
                missingImages++;
            }
        }
        // The image phase restarts from the first image, and the block before it is treated as not
        // read.
        entryIndex = 0;
        skipPixelBlock = true;
        imagesDone = missingImages == 0;
        // Starts at 1, not 0: the audio phase adds one more to loadStats[1] when it finishes, so
        // the extra count matches that step and audioDone always starts false after a rebuild.
        int missingSounds = 1;
        for (int i = 0; i < 15; i++)
        {
            if (isSoundNeeded(i))
            {
                // A sharer whose object is already loaded lends it to the owner, so the owner's
                // data is not read again.
                for (int j = i + 1; j < 15; j++)
                {
                    if (soundOwner[j] == i && sounds[j] != null)
                    {
                        sounds[i] = sounds[j];
                        break;
                    }
                }
                if (sounds[i] == null)
                {
                    missingSounds++;
                }
            }
            else
            {
                // An unneeded owner releases its object, and so does every sound sharing its data.
                releaseSound(i);
                for (int j = i + 1; j < 15; j++)
                {
                    if (soundOwner[j] == i)
                    {
                        releaseSound(j);
                    }
                }
            }
        }
        audioDone = missingSounds == 0;
        int missingStrings;
        stringsDone = (missingStrings = countMissingStrings()) == 0;
        loadStats[0] += missingImages + missingSounds + missingStrings;
        // Garbage collection is requested after all unneeded references have been dropped.
        if (collect)
        {
            System.gc();
        }
        return false;
    }

    /**
     * background load: images, then sounds, then strings, then game data.
     * @return true if a step was done
     */
    private static boolean loadNextResource()
    {
        // Does one step of the first unfinished phase and returns true, or returns false when all
        // phases are done. An image step reads images until one is decoded, an audio step handles
        // one sound id, a string step loads one string, and the last phase calls app.loadGameData
        // until it returns true. Checked exceptions are rethrown as RuntimeException, so a read
        // error reaches the caller.
        try
        {
            if (!imagesDone)
            {
                boolean loaded = false;
                while (entryIndex < outfitCount && !loaded)
                {
                    if (stream == null)
                    {
                        // /images begins with 5 header bytes, followed by pixel blocks, each a
                        // width, a height and width * height bytes.
                        stream = new DataInputStream(app.getClass().getResourceAsStream("/images"));
                        stream.skipBytes(5);
                    }
                    int block = getImageBlock(entryIndex);
                    // Crossing into a new block: the buffered pixels no longer match, and if the
                    // previous block was never read, its bytes must be skipped to reach this
                    // block's header.
                    if (entryIndex != 0 && block != getImageBlock(entryIndex - 1))
                    {
                        // new pixel block
                        pixelsBuffered = false;
                        if (skipPixelBlock)
                        {
                            imageW = stream.readUnsignedShort();
                            imageH = stream.readUnsignedShort();
                            stream.skipBytes(imageW * imageH);
                        }
                        skipPixelBlock = true;
                    }
                    // reuse means an earlier image of this block already read the pixels into
                    // imageScratch, so decodeImage must not read them again.
                    boolean reuse = canReusePixels(block, entryIndex);
                    if (outfitNeeded[entryIndex] == 1 && outfitImages[entryIndex] == null)
                    {
                        skipPixelBlock = false;
                        // Images of the same block share one pixel block and differ only in
                        // palette and transform.
                        outfitImages[entryIndex] = loadImage(reuse);
                        loaded = true;
                    }
                    entryIndex++;
                }
                // At the end /images is closed; otherwise the phase stays open and the next call
                // continues at entryIndex.
                if (entryIndex == outfitCount)
                {
                    stream.close();
                    stream = null;
                    imagesDone = true;
                }
                else
                {
                    imagesDone = false;
                }
                return true;
            }
            if (!audioDone)
            {
                if (stream == null)
                {
                    // Audio entries are reached by skipping forward from streamPos to soundStart,
                    // so ids are visited in increasing order.
                    stream = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
                    streamPos = 0;
                    entryIndex = 0;
                }
                if (entryIndex < 15)
                {
                    // Only needed owners that are still missing are read; sharers are linked after
                    // the last id.
                    if (isSoundNeeded(entryIndex) && sounds[entryIndex] == null)
                    {
                        stream.skipBytes(soundStart[entryIndex] - streamPos);
                        int size = stream.readUnsignedShort();
                        sounds[entryIndex] = readSound(stream, size);
                        streamPos = soundStart[entryIndex] + 2 + size;
                        loadStats[1]++;
                    }
                    entryIndex++;
                }
                if (entryIndex == 15)
                {
                    if (stream != null)
                    {
                        stream.close();
                        stream = null;
                    }
                    // share loaded data with the sounds using it
                    for (int i = 14; i >= 0; i--)
                    {
                        // After the last id: sounds outside flagMask that own data are released,
                        // and every needed sharer takes its owner's object; the extra loadStats[1]
                        // step is the one counted at rebuild.
                        if ((getTableValue(7, i, 0) & flagMask) == 0)
                        {
                            if (soundOwner[i] == -1)
                            {
                                releaseSound(i);
                            }
                        }
                        else if (soundOwner[i] >= 0)
                        {
                            sounds[i] = sounds[soundOwner[i]];
                        }
                    }
                    loadStats[1]++;
                    audioDone = true;
                }
                else
                {
                    audioDone = false;
                }
                return true;
            }
            if (!stringsDone)
            {
                // Strings load one per call until loadNextString reports that the file has been
                // passed.
                openStringStream();
                stringsDone = loadNextString();
                return true;
            }
            // Game data is loaded last, by the subclass, until it reports done.
            if (!gameLoaded)
            {
                gameLoaded = app.loadGameData();
                return true;
            }
            return false;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public static final void drawAnimation(Graphics g, int slot, int offX, int offY, int time)
    {
        drawAnimationFrame(g, slot, animations[slot], offX, offY, time);
    }

    /**
     * Header bytes 6 and 7 are the animation's clip width and height, read unsigned.
     */
    public static final int getAnimationWidth(int slot)
    {
        return animations[slot][6] & 0xff;
    }

    public static final int getAnimationHeight(int slot)
    {
        return animations[slot][7] & 0xff;
    }

    /**
     * Maps the index-th entry of the slot's image list, wrapped by the list length, to its decoded
     * outfit image.
     */
    public static final Image getAnimationImage(int slot, int index)
    {
        return outfitImages[getFrameImage(slot, index)];
    }

    /**
     * Returns its input: pixel blocks are stored as one palette index per byte, row after row,
     * which encodePng copies as they are.
     */
    public static byte[] decodePixels(byte[] pixels)
    {
        return pixels;
    }

    /**
     * Needed when the slot has data and either its mask in table 6 matches flagMask or the slot
     * lies in the forced range.
     */
    public static final boolean isAnimationNeeded(int slot)
    {
        if (animations[slot] != null
                && ((getTableValue(6, slot, 0) & flagMask) != 0 || firstAnimation <= slot && slot <= lastAnimation))
        {
            return true;
        }
        return false;
    }

    /**
     * true if the pixel data of a previous image of the same block is still in the buffer
     */
    public static final boolean canReusePixels(int block, int image)
    {
        // Walks back over earlier images of the same block. The nearest decoded one proves the
        // block's pixels were read and are still in imageScratch, while pixelsBuffered false means
        // a new block began since. Example: images 3, 4 and 5 in one block, 3 decoded and 4
        // skipped: for 5 the walk reaches 3 and returns true.
        if (pixelsBuffered && image > 0 && block == getImageBlock(image - 1))
        {
            if (outfitImages[image - 1] != null)
            {
                return true;
            }
            return canReusePixels(block, image - 1);
        }
        return false;
    }

    /**
     * Bytes 3-4 of the image info, big-endian.
     */
    public static final int getImageBlock(int image)
    {
        byte[] info = imageInfo[image];
        return (info[3] & 0xff) << 8 | (info[4] & 0xff);
    }

    /**
     * Returns the image-list length: byte 8 holds the frame count, and the 2-byte list length
     * follows the 9 header bytes and four bytes per frame. Example: 3 frames put it at 9 + 12 =
     * 21.
     */
    public static final int getFrameCount(int slot)
    {
        byte[] animation = animations[slot];
        int sizeDataPos = 9 + ((animation[8] & 0xff) << 2);
        return (animation[sizeDataPos] & 0xff) << 8 | (animation[sizeDataPos + 1] & 0xff);
    }

    /**
     * The index wraps modulo the list length, and each entry is two big-endian bytes after the
     * length. Example: length at 21, 4 images, index 5 reads entry 1 at 23 + 2 = 25.
     */
    public static final int getFrameImage(int slot, int index)
    {
        byte[] animation = animations[slot];
        int sizeDataPos = 9 + ((animation[8] & 0xff) << 2);
        int indexPos = sizeDataPos + 2
                + (index % ((animation[sizeDataPos] & 0xff) << 8 | (animation[sizeDataPos + 1] & 0xff)) << 1);
        return (animation[indexPos] & 0xff) << 8 | (animation[indexPos + 1] & 0xff);
    }

    /**
     * Counts one loaded item per decoded image.
     */
    public static final Image loadImage(boolean reuse) throws Exception
    {
        Image img = decodeImage(reuse);
        loadStats[1]++;
        return img;
    }

    /**
     * Reads the block's size and pixels unless reuse says they are already buffered, then builds
     * an image with the palette and transform of the current entry. Pixel data lives in fileBuf
     * and must fit there.
     */
    private static final Image decodeImage(boolean reuse) throws Exception
    {
        byte[] info = imageInfo[entryIndex];
        int paletteIndex = (info[0] & 0xff) << 8 | (info[1] & 0xff);
        int transform = info[2] & 0xff;
        if (!reuse)
        {
            imageW = stream.readUnsignedShort();
            imageH = stream.readUnsignedShort();
            pixelsBuffered = true;
            imageScratch = fileBuf;
            readFully(stream, imageScratch, 0, imageW * imageH);
        }
        return createPaletteImage(imageScratch, imageW, imageH, palettes[paletteIndex], null, transform);
    }

    /**
     * Picks a frame from time. Header byte 3 is the frame time in ms (times 10 when bit 7 is set),
     * and the frame is time / frameTime modulo the frame count. Each frame's four bytes give
     * image, transform and a pixel offset added to the header offset; with no frames, time itself
     * is the image number. An animation with at most one listed image that is larger than its clip
     * is drawn as a tile sheet through drawTile.
     */
    private static final void drawAnimationFrame(Graphics g, int slot, byte[] frameData, int offX, int offY, int time)
    {
        int renderX = offX + frameData[4];
        int renderY = offY + frameData[5];
        int clipSizeX = frameData[6] & 0xff;
        int clipSizeY = frameData[7] & 0xff;
        byte anchor = frameData[2];
        int period = frameData[8] & 0xff;
        byte speed;
        int frameTime;
        if (((speed = frameData[3]) & 0x80) != 0)
        {
            frameTime = (speed & 0x7f) * 10;
        }
        else
        {
            frameTime = speed & 0x7f;
        }
        int imgNum = time;
        byte transform = 0;
        if (period > 0)
        {
            // Example: speed byte 0x85 gives 50 ms frames; at time 230 with 4 frames this picks
            // frame 230 / 50 % 4 = 0, whose data starts at byte 9.
            int pos = 9 + (time / frameTime % period << 2);
            transform = frameData[1 + pos];
            renderX += frameData[2 + pos];
            renderY += frameData[3 + pos];
            imgNum = frameData[pos] & 0xff;
        }
        // a single image bigger than the clip is drawn as a tile sheet
        boolean useCutter = true;
        Image sheet = null;
        if (frameData.length <= 9 + (period << 2) + 2 + 3)
        {
            int sheetWidth = (sheet = getAnimationImage(slot, 0)).getWidth();
            int sheetHeight = sheet.getHeight();
            // No tiling when the clip size is unset or the image fits the clip either way round,
            // allowing for quarter turns.
            if (clipSizeX == 0 || clipSizeY == 0 || sheetWidth <= clipSizeX && sheetHeight <= clipSizeY
                    || sheetHeight <= clipSizeX && sheetWidth <= clipSizeY)
            {
                useCutter = false;
            }
        }
        else
        {
            useCutter = false;
        }
        // Anchors are applied by hand because drawTile always places the cell by its top-left
        // corner.
        if (useCutter)
        {
            if ((anchor & Graphics.RIGHT) > 0)
            {
                renderX -= clipSizeX;
            }
            else if ((anchor & Graphics.HCENTER) > 0)
            {
                renderX -= clipSizeX >> 1;
            }
            // same for y
            if ((anchor & Graphics.BOTTOM) > 0)
            {
                renderY -= clipSizeY;
            }
            else if ((anchor & Graphics.VCENTER) > 0)
            {
                renderY -= clipSizeY >> 1;
            }
            drawTile(g, renderX, renderY, clipSizeX, clipSizeY, sheet, imgNum, transform);
            return;
        }
        Image image = getAnimationImage(slot, imgNum);
        int manipulation;
        // Bits 0-1 count quarter turns (times 90) and bits 2-3 are shifted into the high
        // manipulation bits; 0 means no transform, so plain drawImage is enough.
        if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0)
        {
            g.drawImage(image, renderX, renderY, anchor);
            return;
        }
        drawTransformed(g, image, renderX, renderY, anchor, manipulation);
    }

    public static final Font getSystemFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final int drawText(int font, String text, int x, int y, int options)
    {
        return drawText(font, graphics, text, x, y, options);
    }

    /**
     * Only system fonts (settings byte 0 is 0) are drawn; any other font kind draws nothing and
     * reports width 0.
     */
    public static final int drawText(int font, Graphics g, Object text, int offset, int length, int x, int y,
            int options)
    {
        if (fontSettings[font][0] == 0)
        {
            return drawSystemText(font, g, text, offset, length, x, y, options);
        }
        return 0;
    }

    public static final int drawText(int font, Graphics g, String text, int x, int y, int options)
    {
        return drawText(font, g, text, 0, text.length(), x, y, options);
    }

    public static final int charWidth(int font, char ch)
    {
        if (fontSettings[font][0] == 0)
        {
            return systemCharWidth(font, ch);
        }
        return 0;
    }

    /**
     * Returns 0 for every font kind.
     */
    public static final int charSpacing(int font)
    {
        if (fontSettings[font][0] == 0)
        {
            return 0;
        }
        return 0;
    }

    /**
     * Accepts a String or a char[]; any other type fails the cast.
     */
    public static final int textWidth(int font, Object text)
    {
        if (text instanceof String)
        {
            return textWidth(font, text, 0, ((String) text).length());
        }
        return textWidth(font, text, 0, ((char[]) text).length);
    }

    /**
     * width of the text, leading tags and a trailing space ignored
     */
    public static final int textWidth(int font, Object buf, int start, int size)
    {
        // Skips leading {..} tags, several in a row included, drops one trailing space and adds
        // the font's extra gap (settings byte 5) between characters. Example: "ab " with gap 1
        // measures "ab" plus 1 pixel.
        if (fontSettings[font][0] == 0)
        {
            if (size == 0)
            {
                return 0;
            }
            boolean isString = buf instanceof String;
            int length = start + size;
            char letter = isString ? ((String) buf).charAt(start) : ((char[]) buf)[start];
            boolean inTag = letter == '{';
            while (start < length && inTag)
            {
                // skip until end of tag
                start++;
                letter = isString ? ((String) buf).charAt(start) : ((char[]) buf)[start];
                inTag = letter != '}';
                if (!inTag && ++start < length)
                {
                    letter = isString ? ((String) buf).charAt(start) : ((char[]) buf)[start];
                    inTag = letter == '{';
                }
            }
            int count = length - start;
            if ((isString ? ((String) buf).charAt(start + count - 1) : ((char[]) buf)[start + count - 1]) == ' ')
            {
                count--;
            }
            byte gap = fontSettings[font][5];
            int width;
            if (buf instanceof String)
            {
                width = fonts[font].substringWidth((String) buf, start, count);
            }
            else
            {
                width = fonts[font].charsWidth((char[]) buf, start, count);
            }
            return width + gap * (count - 1);
        }
        return 0;
    }

    /**
     * Baseline plus the font's vertical offset (settings byte 6), the same offset drawSystemText
     * adds to y.
     */
    public static final int getBaseline(int font)
    {
        if (fontSettings[font][0] == 0)
        {
            return fonts[font].getBaselinePosition() + fontSettings[font][6];
        }
        return 0;
    }

    public static final int getFontHeight(int font)
    {
        if (fontSettings[font][0] == 0)
        {
            return fonts[font].getHeight();
        }
        return 0;
    }

    /**
     * Sets the color from settings bytes 2-4 as RGB and selects the font. VCENTER, which MIDP text
     * drawing does not accept, becomes TOP with y raised by half the font height, and the font's
     * vertical offset is added. With a nonzero gap each character is drawn separately with the gap
     * after it, the last gap excluded from the returned width. Example: two 5-pixel characters
     * with gap 1 return 11.
     */
    private static final int drawSystemText(int font, Graphics g, Object text, int offset, int length, int x, int y,
            int options)
    {
        if (length == 0)
        {
            return 0;
        }
        byte[] settings = fontSettings[font];
        g.setColor((settings[2] & 0xff) << 16 | (settings[3] & 0xff) << 8 | (settings[4] & 0xff));
        Font systemFont = fonts[font];
        g.setFont(systemFont);
        if ((options & Graphics.VCENTER) != 0)
        {
            options = (options ^ Graphics.VCENTER) | Graphics.TOP;
            y -= getFontHeight(font) >> 1;
        }
        int drawY = y + settings[6];
        boolean isString = text instanceof String;
        byte gap;
        if ((gap = settings[5]) != 0)
        {
            int startX = x;
            for (; length > 0; length--)
            {
                char ch = isString ? ((String) text).charAt(offset) : ((char[]) text)[offset];
                g.drawChar(ch, x, drawY, options);
                x += systemFont.charWidth(ch) + gap;
                offset++;
            }
            return x - startX - gap;
        }
        if (isString)
        {
            String s = (String) text;
            g.drawSubstring(s, offset, length, x, drawY, options);
            return systemFont.substringWidth(s, offset, length);
        }
        char[] chars = (char[]) text;
        g.drawChars(chars, offset, length, x, drawY, options);
        return systemFont.charsWidth(chars, offset, length);
    }

    private static final int systemCharWidth(int font, char ch)
    {
        return fonts[font].charWidth(ch);
    }

    // ---- keys
    public static final int getDirection()
    {
        // Returns one direction bit for the first held action in the order up (1), down (4), left
        // (8), right (2); 0 when none is held.
        if (isGameActionDown(Canvas.UP))
        {
            return 1;
        }
        if (isGameActionDown(Canvas.DOWN))
        {
            return 4;
        }
        if (isGameActionDown(Canvas.LEFT))
        {
            return 8;
        }
        if (isGameActionDown(Canvas.RIGHT))
        {
            return 2;
        }
        return 0;
    }

    /**
     * Codes 0 and up use keysDown, negative codes the bit of their absolute value in
     * negativeKeysDown.
     */
    public static final boolean isKeyDown(int keyCode)
    {
        if (keyCode >= 0)
        {
            if ((keysDown & 1L << keyCode) > 0L)
            {
                return true;
            }
            return false;
        }
        if ((negativeKeysDown & 1L << -keyCode) > 0L)
        {
            return true;
        }
        return false;
    }

    public static final boolean isGameActionDown(int action)
    {
        if ((gameKeysDown & 1L << action) > 0L)
        {
            return true;
        }
        return false;
    }

    public static final void clearGameActions()
    {
        gameKeysDown = 0L;
    }

    /**
     * Clears held raw keys but not the game action bits; moveCursor, pause and resume clear both.
     */
    public static final void clearKeys()
    {
        keysDown = 0L;
        negativeKeysDown = 0L;
    }

    public static final void clearKeyTimes()
    {
        pressTime = 0;
        releaseTime = 0;
    }

    /**
     * @return the negated press time while the press at lastPress is still held or recent
     */
    public static final int checkPress(int lastPress, int limit)
    {
        // Returns -pressTime while the press the caller saw (lastPress) is still the latest one
        // and has either been released since or is younger than limit ticks. Otherwise it returns
        // the latest press time, which differs from lastPress once a new press arrives. Example:
        // lastPress 100, no release, now 130, limit 50 gives -100.
        int now = getTime();
        int pressed = pressTime;
        int released = releaseTime;
        if (lastPress == pressed && (pressed < released || now - pressed < limit))
        {
            return -pressed;
        }
        return pressed;
    }

    /**
     * clears keys that were released in the frame they were pressed
     */
    public static final void applyReleasedKeys()
    {
        // Run at the end of each frame's update so a key pressed and released within one frame is
        // visible for that frame and cleared afterwards.
        gameKeysDown &= ~gameKeysReleased;
        gameKeysReleased = 0L;
        keysDown &= ~keysReleased;
        keysReleased = 0L;
        negativeKeysDown &= ~negativeKeysReleased;
        negativeKeysReleased = 0L;
    }

    /**
     * Records the press (time, frame, held bit), then routes it. While paused every key is
     * consumed and only key -6 resumes. Otherwise key -6 fires softkey slot 0 or else 5, and key
     * -7 slot 1 or else 3. A key that is not consumed sets its game action bit and updates
     * typedCode. It then runs any queued command and tries the action's softkey or command, and
     * finally command 61.
     */
    public static final void keyPressed(int keyCode)
    {
        synchronized (lock)
        {
            // pressFrame is updated even for key code 0, before the early return.
            pressFrame = frameCount;
            if (keyCode == 0)
            {
                return;
            }
            pressTime = getTime();
            // Pressing a key again cancels a same-frame release still waiting in keysReleased.
            if (keyCode >= 0 && keyCode <= 63)
            {
                keysDown |= 1L << keyCode;
                keysReleased &= ~(1L << keyCode);
            }
            else if (keyCode < 0 && keyCode >= -63)
            {
                negativeKeysDown |= 1L << -keyCode;
                negativeKeysReleased &= ~(1L << -keyCode);
            }
            boolean handled;
            if (isPaused())
            {
                if (keyCode == -6)
                {
                    resume(false);
                }
                handled = true;
            }
            else
            {
                handled = keyCode == -6 ? triggerSoftkey(0) ? true : triggerSoftkey(5)
                        : keyCode == -7 ? triggerSoftkey(1) ? true : triggerSoftkey(3)
                        : keyCode == 0 ? triggerSoftkey(3) : false;
            }
            if (handled)
            {
                return;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0)
            {
                gameKeysDown |= 1L << action;
                gameKeysReleased &= ~(1L << action);
            }
            // '*' starts a typed code, '#' clears it, digits are collected
            if (keyCode == Canvas.KEY_STAR)
            {
                typedCode = 0;
            }
            else if (keyCode == Canvas.KEY_POUND)
            {
                typedCode = -1;
            }
            else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            {
                // Each digit takes four bits, so the code reads as the hex digits of the keys
                // typed: '*', '1', '2' gives 0x12.
                typedCode <<= 4;
                typedCode |= keyCode - Canvas.KEY_NUM0;
            }
            if (runQueuedCommand())
            {
                return;
            }
            if (action != 0)
            {
                // Game action 8 (FIRE in MIDP) first tries softkey 5 and action -8 softkey 4;
                // otherwise the command numbered -action is tried.
                if (action == 8 && pressSoftkey(5) || action == -8 && pressSoftkey(4) || executeCommand(-action))
                {
                    return;
                }
            }
            // A key that nothing else consumed runs command 61 of the current screen, if the
            // screen has an entry for it.
            executeCommand(61);
        }
    }

    /**
     * A release in a later frame than the press clears the held bit at once. A release in the same
     * frame only marks the key in the released masks, and applyReleasedKeys clears it after that
     * frame so the press is not lost.
     */
    public static final void keyReleased(int keyCode)
    {
        synchronized (lock)
        {
            if (keyCode == 0)
            {
                return;
            }
            releaseTime = getTime();
            if (frameCount > pressFrame)
            {
                if (keyCode >= 0 && keyCode <= 63)
                {
                    keysDown &= ~(1L << keyCode);
                }
                else if (keyCode < 0 && keyCode >= -63)
                {
                    negativeKeysDown &= ~(1L << -keyCode);
                }
            }
            else if (keyCode >= 0 && keyCode <= 63)
            {
                keysReleased |= 1L << keyCode;
            }
            else if (keyCode < 0 && keyCode >= -63)
            {
                negativeKeysReleased |= 1L << -keyCode;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0)
            {
                if (frameCount > pressFrame)
                {
                    gameKeysDown &= ~(1L << action);
                }
                else
                {
                    gameKeysReleased |= 1L << action;
                }
            }
        }
    }

    /**
     * Moves index by delta among count entries, wrapping to the other end or clamping at it. Any
     * movement clears held keys so that one press moves one step. Example: index 0, count 5, delta
     * -1 gives 4 with wrap and 0 without.
     */
    public static final int moveCursor(int index, int count, boolean wrap, int delta)
    {
        if (delta != 0)
        {
            index += delta;
            count--;
            if (index < 0)
            {
                index = wrap ? count : 0;
            }
            if (index > count)
            {
                index = wrap ? 0 : count;
            }
            clearGameActions();
            clearKeys();
        }
        return index;
    }

    /**
     * Held down gives +1 and held up -1; left and right give 0.
     */
    public static final int moveCursor(int index, int count, boolean wrap)
    {
        int direction;
        return moveCursor(index, count, wrap,
                (((direction = getDirection()) & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1));
    }

    /**
     * Key code 0 counts as FIRE, the codes -6 and -7 map to no game action so they set no action
     * bits, and every other code uses the canvas mapping.
     */
    public static final int toGameAction(int keyCode)
    {
        if (keyCode == 0)
        {
            return Canvas.FIRE;
        }
        if (keyCode == -6)
        {
            return 0;
        }
        if (keyCode == -7)
        {
            return 0;
        }
        return ((FullCanvas) screen).getGameAction(keyCode);
    }

    // ---- records
    public static final void loadRecord(String name)
    {
        // Reads record 1 of the named store into fileBuf and unpacks it field by field in the
        // layout saveRecord writes. A missing or empty store, or any exception, resets that
        // record's data through AppTHQpuqu.resetRecord.
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)) == null)
            {
                AppTHQpuqu.resetRecord(name);
                return;
            }
            if (store.getNumRecords() == 0)
            {
                AppTHQpuqu.resetRecord(name);
                return;
            }
            // The record must fit in fileBuf; getRecord throws otherwise, which ends in the reset
            // path.
            store.getRecord(1, fileBuf, 0);
            byte[] data = fileBuf;
            int pos = 0;
            if (name.equals("puqugd"))
            {
                // First byte is the volume, where 0 also turns music off (see setVolume).
                setVolume(data[pos++]);
                AppTHQpuqu.optionEnabled = readBoolean(data, pos);
                pos++;
                AppTHQpuqu.settingsChanged = false;
            }
            else if (name.equals("puqugf"))
            {
                // Game record: a saved-game flag, then, if set, player, snapshot, inventory,
                // progress flags, quest state and counters as big-endian ints, then the optional
                // battle block; a game counter ends the record in both cases.
                AppTHQpuqu.hasSavedGame = data[pos++] == 1;
                if (AppTHQpuqu.hasSavedGame)
                {
                    Hero player = new Hero();
                    pos = player.read(data, pos);
                    AppTHQpuqu.player = player;
                    // One Hero object is read for the snapshot and assigned to both savedSnapshot
                    // and playerSnapshot.
                    Hero snapshot = new Hero();
                    pos = snapshot.read(data, pos);
                    AppTHQpuqu.savedSnapshot = snapshot;
                    AppTHQpuqu.playerSnapshot = snapshot;
                    pos = AppTHQpuqu.readInventory(pos);
                    AppTHQpuqu.progressFlags = readLong(data, pos);
                    pos += 8;
                    pos = AppTHQpuqu.readQuestState(pos);
                    // Big-endian int: the first byte keeps its sign and the rest are masked; the
                    // same pattern is used for every int field below.
                    AppTHQpuqu.winCount = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    AppTHQpuqu.rank = data[pos++];
                    AppTHQpuqu.rewardItem = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    AppTHQpuqu.battleCount = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    AppTHQpuqu.itemEarned = data[pos++] == 1;
                    AppTHQpuqu.rankEarned = data[pos++] == 1;
                    for (int i = 0; i < 4; i++)
                    {
                        AppTHQpuqu.messageQueue[i] = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                                | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                        pos += 4;
                    }
                    AppTHQpuqu.messageCount = data[pos++];
                    AppTHQpuqu.nextBonusScore = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                            | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                    pos += 4;
                    for (int i = 0; i < 7; i++)
                    {
                        AppTHQpuqu.statBonuses[i] = data[pos++];
                    }
                    AppTHQpuqu.statsChanged = data[pos++] == 1;
                    if (AppTHQpuqu.bonusBuffer == null)
                    {
                        AppTHQpuqu.bonusBuffer = new byte[7];
                    }
                    AppTHQpuqu.battleSaved = data[pos++] == 1;
                    // The battle block follows only when its flag byte is 1; saveRecord writes it
                    // when a battle is in progress.
                    if (AppTHQpuqu.battleSaved)
                    {
                        for (int i = 0; i < 64; i++)
                        {
                            AppTHQpuqu.board[i] = data[pos++];
                        }
                        AppTHQpuqu.battleTurn = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                                | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                        pos += 4;
                        AppTHQpuqu.activePlayer = data[pos++];
                        AppTHQpuqu.battlePhase = data[pos++];
                        for (int i = 0; i < 2; i++)
                        {
                            AppTHQpuqu.battleValues[i] = data[pos++];
                        }
                        AppTHQpuqu.turnTimer = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                                | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                        pos += 4;
                        AppTHQpuqu.turnLimit = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                                | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                        pos += 4;
                    }
                }
                else
                {
                    AppTHQpuqu.hasSavedGame = false;
                }
                AppTHQpuqu.gameCounter = data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                        | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
                pos += 4;
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            AppTHQpuqu.resetRecord(name);
        }
    }

    /**
     * Packs the named record into fileBuf in the layout loadRecord reads and stores it as record
     * 1, adding it when the store is empty. The write helpers return the next position, which
     * becomes the record length. Unknown names store an empty record, and all exceptions are
     * swallowed.
     */
    public static final void saveRecord(String name)
    {
        try
        {
            byte[] data = fileBuf;
            int pos = 0;
            int length;
            if (name.equals("puqugd"))
            {
                // Stores the effective volume, so music off is saved as 0.
                data[pos++] = (byte) getEffectiveVolume();
                length = writeBoolean(data, pos, AppTHQpuqu.optionEnabled);
                AppTHQpuqu.settingsChanged = false;
            }
            else if (name.equals("puqugf"))
            {
                data[pos++] = (byte) (AppTHQpuqu.hasSavedGame ? 1 : 0);
                if (AppTHQpuqu.hasSavedGame)
                {
                    pos = AppTHQpuqu.player.write(data, pos);
                    if (AppTHQpuqu.playerSnapshot == null)
                    {
                        AppTHQpuqu.playerSnapshot = new Hero();
                    }
                    pos = AppTHQpuqu.playerSnapshot.write(data, pos);
                    AppTHQpuqu.savedSnapshot = AppTHQpuqu.playerSnapshot;
                    // The nested calls keep the file order: inventory, then the 8-byte progress
                    // flags, then quest state.
                    pos = AppTHQpuqu.writeQuestState(
                            writeLong(data, AppTHQpuqu.writeInventory(pos), AppTHQpuqu.progressFlags));
                    pos = writeInt(data, pos, AppTHQpuqu.winCount);
                    data[pos++] = AppTHQpuqu.rank;
                    pos = writeInt(data, writeInt(data, pos, AppTHQpuqu.rewardItem), AppTHQpuqu.battleCount);
                    data[pos++] = (byte) (AppTHQpuqu.itemEarned ? 1 : 0);
                    data[pos++] = (byte) (AppTHQpuqu.rankEarned ? 1 : 0);
                    for (int i = 0; i < 4; i++)
                    {
                        pos = writeInt(data, pos, AppTHQpuqu.messageQueue[i]);
                    }
                    data[pos++] = AppTHQpuqu.messageCount;
                    pos = writeInt(data, pos, AppTHQpuqu.nextBonusScore);
                    for (int i = 0; i < 7; i++)
                    {
                        data[pos++] = AppTHQpuqu.statBonuses[i];
                    }
                    data[pos++] = (byte) (AppTHQpuqu.statsChanged ? 1 : 0);
                    // The battle flag comes from battleInProgress, and battleSaved is updated to
                    // match what was written.
                    if (AppTHQpuqu.battleInProgress)
                    {
                        data[pos++] = 1;
                        for (int i = 0; i < 64; i++)
                        {
                            data[pos++] = AppTHQpuqu.board[i];
                        }
                        pos = writeInt(data, pos, AppTHQpuqu.battleTurn);
                        data[pos++] = AppTHQpuqu.activePlayer;
                        data[pos++] = AppTHQpuqu.battlePhase;
                        for (int i = 0; i < 2; i++)
                        {
                            data[pos++] = AppTHQpuqu.battleValues[i];
                        }
                        pos = writeInt(data, writeInt(data, pos, AppTHQpuqu.turnTimer), AppTHQpuqu.turnLimit);
                        AppTHQpuqu.battleSaved = true;
                    }
                    else
                    {
                        data[pos++] = 0;
                        AppTHQpuqu.battleSaved = false;
                    }
                }
                // The game counter ends the record, and the position after it is the record
                // length.
                length = writeInt(data, pos, AppTHQpuqu.gameCounter);
            }
            else
            {
                length = 0;
            }
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
            {
                store.addRecord(fileBuf, 0, length);
            }
            else
            {
                store.setRecord(1, fileBuf, 0, length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static final boolean readBoolean(byte[] data, int pos)
    {
        if (data[pos] != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Big-endian; only the top byte is sign-extended, the other seven are masked.
     */
    public static final long readLong(byte[] data, int pos)
    {
        return (long) data[pos] << 56 | (long) (data[pos + 1] & 0xff) << 48 | (long) (data[pos + 2] & 0xff) << 40
                | (long) (data[pos + 3] & 0xff) << 32 | (long) (data[pos + 4] & 0xff) << 24
                | (long) (data[pos + 5] & 0xff) << 16 | (long) (data[pos + 6] & 0xff) << 8 | data[pos + 7] & 0xff;
    }

    public static final short readShort(byte[] data, int pos)
    {
        return (short) (data[pos] << 8 | data[pos + 1] & 0xff);
    }

    public static final int writeBoolean(byte[] data, int pos, boolean value)
    {
        data[pos++] = (byte) (value ? 1 : 0);
        return pos;
    }

    /**
     * Big-endian, returns pos + 4; writeLong and writeBoolean follow the same return-next-position
     * convention.
     */
    public static final int writeInt(byte[] data, int pos, int value)
    {
        data[pos++] = (byte) (value >> 24);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) value;
        return pos;
    }

    public static final int writeLong(byte[] data, int pos, long value)
    {
        data[pos++] = (byte) (value >> 56);
        data[pos++] = (byte) (value >> 48);
        data[pos++] = (byte) (value >> 40);
        data[pos++] = (byte) (value >> 32);
        data[pos++] = (byte) (value >> 24);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) value;
        return pos;
    }

    /**
     * Row-major lookup; rows are tableColumns[table] ints wide.
     */
    public static final int getTableValue(int table, int row, int column)
    {
        return tables[table][tableColumns[table] * row + column];
    }

    /**
     * Decodes a whole resource read into fileBuf as an image; returns null when reading or
     * decoding fails.
     */
    public static final Image loadImageResource(String path)
    {
        try
        {
            int length = readResource(path);
            return DirectUtils.createImage(fileBuf, 0, length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Draws through the Nokia DirectGraphics of g with the manipulation value built from the
     * transform bits.
     */
    public static final void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int manipulation)
    {
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, manipulation);
    }

    /**
     * draws one frame of a tile sheet, clipped to the frame
     */
    public static final void drawTile(Graphics g, int x, int y, int width, int height, Image image, int frame,
            int transform)
    {
        // Draws cell frame of a tile sheet into the box at (x, y) of size width x height. Cells
        // run left to right, then down, wrapping to the top past the last row. The clip is
        // narrowed to the box and restored afterwards. With a rotation or flip, the cell's place
        // in the transformed image is recomputed and the whole image is drawn offset so only that
        // cell shows in the box.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Example: a 48x32 sheet with 16x16 cells has 3 columns, so frame 4 lies at srcX 16, srcY
        // 16.
        int columns = imageWidth / width;
        int srcX = frame % columns * width;
        int srcY = frame / columns * height % imageHeight;
        int left = max(x, clipX);
        int top = max(y, clipY);
        setClip(g, left, top, min(x + width, clipX + clipWidth) - left, min(y + height, clipY + clipHeight) - top);
        boolean swapped = false;
        // One or three quarter turns trade the axes of the cell position, and a half turn mirrors
        // it in both; swapped notes that the drawn image is imageHeight wide and imageWidth tall.
        switch (transform & 3)
        {
        case 1:
            {
                int tmp = srcY;
                srcY = imageWidth - srcX - width;
                srcX = tmp;
                swapped = true;
                break;
            }
        case 2:
            srcX = imageWidth - srcX - width;
            srcY = imageHeight - srcY - height;
            break;
        case 3:
            {
                int tmp = imageHeight - srcY - height;
                srcY = srcX;
                srcX = tmp;
                swapped = true;
                break;
            }
        default:
            break;
        }
        int drawX;
        int drawY;
        // Bits 2 and 3 mirror the offset along x and y respectively, using the size of the image
        // after rotation.
        switch (transform & 0xc)
        {
        case 4:
            drawX = x - (swapped ? imageHeight - (srcX + height) : imageWidth - (srcX + width));
            drawY = y - srcY;
            break;
        case 8:
            drawX = x - srcX;
            drawY = y - (swapped ? imageWidth - (srcY + width) : imageHeight - (srcY + height));
            break;
        case 12:
            drawX = x - (swapped ? imageHeight - (srcX + height) : imageWidth - (srcX + width));
            drawY = y - (swapped ? imageWidth - (srcY + width) : imageHeight - (srcY + height));
            break;
        default:
            drawX = x - srcX;
            drawY = y - srcY;
            break;
        }
        int manipulation;
        if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0)
        {
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            drawTransformed(g, image, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
        }
        setClip(g, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds an image by encoding the pixels as a PNG in pngBuffer and letting the platform decode
     * it.
     */
    public static final Image createPaletteImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha,
            int transform)
    {
        int length = encodePng(pngBuffer, pixels, width, height, palette, transform);
        return DirectUtils.createImage(pngBuffer, 0, length);
    }

    /**
     * writes an indexed PNG with an uncompressed deflate block
     * @return length of the PNG data
     */
    private static final int encodePng(byte[] out, byte[] pixels, int width, int height, byte[] palette,
            int transform)
    {
        // Writes signature, IHDR, PLTE, tRNS, IDAT and IEND chunks. Each chunk's CRC covers its
        // type and data, so each CRC starts at the position just after the chunk's length field.
        // The IDAT holds one stored deflate block with a zlib-style Adler-32 trailer; each row is
        // a 0 filter byte followed by the row's palette indices. One or three quarter turns
        // exchange width and height.
        boolean rotated = (transform & 3) == 1 || (transform & 3) == 3;
        int pngWidth = rotated ? height : width;
        int pngHeight = rotated ? width : height;
        // signature and IHDR
        int headerStart;
        // headerStart lands on the IHDR type field, 12 bytes in, where its CRC begins.
        int pos = headerStart = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
        pos = writeInt(out, writeInt(out, writeInt(out, writeInt(out, pos, 1229472850), pngWidth), pngHeight),
                134414336);
        out[pos++] = 0;
        // PLTE
        int paletteStart;
        // The palette chunk's length is the palette's byte count, three bytes per color.
        pos = paletteStart = writeInt(out, writeInt(out, pos, (int) crc32(out, headerStart, pos - headerStart)),
                palette.length);
        pos = writeInt(out, pos, 1347179589);
        for (int i = 0; i < palette.length; i++)
        {
            out[pos++] = palette[i];
        }
        // tRNS: first palette entry transparent
        int alphaStart;
        pos = alphaStart = writeInt(out, writeInt(out, pos, (int) crc32(out, paletteStart, pos - paletteStart)), 1);
        pos = writeInt(out, pos, 1951551059);
        out[pos++] = 0;
        pos = writeInt(out, pos, (int) crc32(out, alphaStart, pos - alphaStart));
        // IDAT
        byte[] rows = decodePixels(pixels);
        // Raw size is one filter byte per row plus the pixels. The 11 extra IDAT bytes are the two
        // bytes written before the block header, the five-byte block header holding the length and
        // its complement, and the four-byte checksum. Example: 16x16 gives 272 raw bytes and an
        // IDAT length of 283.
        int rawSize = pngWidth * pngHeight + pngHeight;
        int dataStart;
        pos = dataStart = writeInt(out, pos, 11 + rawSize);
        pos = writeInt(out, pos, 1229209940);
        out[pos++] = 120;
        out[pos++] = -38;
        out[pos++] = 1;
        // Stored-block length little-endian, followed by its ones' complement, as deflate
        // requires.
        out[pos++] = (byte) rawSize;
        out[pos++] = (byte) (rawSize >>> 8);
        out[pos++] = (byte) (rawSize ^ 0xff);
        out[pos++] = (byte) (rawSize >>> 8 ^ 0xff);
        int rawStart = pos;
        for (int row = 0; row < pngHeight; row++)
        {
            out[pos++] = 0;
            System.arraycopy(rows, row * pngWidth, out, pos, pngWidth);
            pos += pngWidth;
        }
        // Adler-32 of the raw rows closes the compressed data.
        pos = writeInt(out, pos, (int) adler32(out, rawStart, pos - rawStart));
        // IEND
        int endStart;
        // IEND has no data, so its CRC covers only the type.
        pos = endStart = writeInt(out, writeInt(out, pos, (int) crc32(out, dataStart, pos - dataStart)), 0);
        pos = writeInt(out, pos, 1229278788);
        return writeInt(out, pos, (int) crc32(out, endStart, pos - endStart));
    }

    /**
     * Per frame, unless paused, it advances the clock and runs command 60 once a timed screen's
     * end has passed. It runs the per-frame action in the low byte of the screen's table 0 entry
     * and, after the screen has painted once, the high-byte action and the background task. The
     * active menu is updated and same-frame releases applied before painting, and a command queued
     * during the frame runs after the paint.
     */
    public static void paintFrame(Graphics g, int width, int height)
    {
        if (!isPaused())
        {
            clock.update();
            // lastPaintTime is from the previous paint, so the end command runs on the frame after
            // the end tick has passed.
            if (lastPaintTime >= screenEnd)
            {
                executeCommand(60);
            }
            int actions;
            runAction((actions = getTableValue(0, currentScreen, 0)) & 0xff);
            if (screenPainted)
            {
                if (!firstPaintActionDone)
                {
                    firstPaintActionDone = true;
                    // High byte: the first-paint action, run once per visit.
                    runAction(actions >>> 24);
                }
                if (!threadStarted)
                {
                    threadStarted = true;
                    int task;
                    // Task id from bits 8-15 of column 1; 255 means the screen starts no thread.
                    if ((task = getTableValue(0, currentScreen, 1) >> 8 & 0xff) != 255)
                    {
                        startThread(task);
                    }
                }
            }
            if (activeMenu != null)
            {
                activeMenu.update();
                updateActiveMenu();
            }
            applyReleasedKeys();
        }
        setClip(g, 0, 0, width, height);
        paintScreen(g);
        runQueuedCommand();
    }

    /**
     * Name of the language resource that openStringStream and runTask open.
     */
    public static String getLanguage()
    {
        return "en";
    }

    public static String getResumeLabel()
    {
        return "Resume";
    }

    public static String getPausedLabel()
    {
        return "Paused";
    }

    public static final void setClip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics g, int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2)
    {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVerticalLine(Graphics g, int x, int y1, int y2)
    {
        g.drawLine(x, y1, x, y2);
    }

    /**
     * Column 2 of the screen's table 0 entry: low byte 1 marks a menu screen, bits 8-15 pick the
     * menu and bits 16-23 its title.
     */
    public static final KeyState getScreenMenu()
    {
        int info;
        if (((info = getTableValue(0, currentScreen, 2)) & 0xff) != 1)
        {
            return null;
        }
        return menus[info >> 8 & 0xff];
    }

    /**
     * Title 0 asks the app for a computed title, and any other value t uses string 94 + t.
     * enterScreen calls this only for menu type 1, so getScreenMenu returns a menu.
     */
    public static final void setupScreenMenu()
    {
        KeyState menu;
        setActiveMenu(menu = getScreenMenu());
        int title = getTableValue(0, currentScreen, 2) >> 16 & 0xff;
        menu.setTitle(title == 0 ? app.getScreenTitle() : getString(94 + title));
    }

    /**
     * Stores the packed rect, its size, the content offset and the font on the menu. Scroll
     * position, timing and layout flags are static on KeyState, so they are reset for all menus.
     */
    public static final void initMenu(KeyState menu, int index, long rect, int x, int y, int font)
    {
        menu.rect = rect;
        menu.width = rectWidth(rect);
        menu.height = rectHeight(rect);
        menu.offsetX = x;
        menu.offsetY = y;
        KeyState.scrollPos = 0;
        KeyState.scrollTime = 0;
        KeyState.needsLayout = true;
        menu.font = font;
        KeyState.reset();
        menus[index] = menu;
    }

    /**
     * Lays the text out into lineWidths, then draws line by line, switching to the header font for
     * paragraphs starting with {h}. VCENTER and BOTTOM move the first line so the whole block is
     * centred or bottom-aligned in height. Drawing stops at the first -1 entry, so text that
     * filled all 20 lines draws all 20.
     */
    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text,
            int headerFont, int font, int anchor)
    {
        boolean hasMarks = hasHyphenMarks(text);
        int textHeight = layoutLines(width, height, text, headerFont, font);
        int startPos = 0;
        int lineFont = -1;
        for (int line = 0; line < 20; line++)
        {
            short lineLength;
            if ((lineLength = lineWidths[line]) < 0)
            {
                return;
            }
            int lineHeight = getFontHeight(lineFont = selectLineFont(lineFont, text, startPos, headerFont, font));
            if (line == 0)
            {
                if ((anchor & Graphics.VCENTER) != 0)
                {
                    y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1);
                }
                else if ((anchor & Graphics.BOTTOM) != 0)
                {
                    y = y + height - textHeight + lineHeight;
                }
            }
            drawTextLine(g, lineFont, text, startPos, lineLength, -1, x, y, anchor, hasMarks, width);
            y += lineHeight;
            startPos += lineLength;
        }
    }

    /**
     * splits the text into lines
     * @return height of the lines, more than maxHeight if the text does not fit
     */
    public static final int layoutLines(int width, int maxHeight, String text, int headerFont, int font)
    {
        // Measures lines from the start of the text until the text is used up, 20 lines are filled
        // or the height reaches maxHeight, storing each line's character count. Unused entries
        // become -1. Filling all 20 lines returns maxHeight + 1 so callers treat the text as too
        // tall.
        int lineAdvance = 0;
        int currPoint = 0;
        int currLine = 0;
        int lineFont = -1;
        int len = text.length();
        while (currLine < 20 && currPoint < len && lineAdvance < maxHeight)
        {
            int lineHeight = getFontHeight(lineFont = selectLineFont(lineFont, text, currPoint, headerFont, font));
            lineWidths[currLine] = (short) measureLine(lineFont, width, text, currPoint);
            lineAdvance += lineHeight;
            currPoint += lineWidths[currLine];
            currLine++;
        }
        if (currLine >= 20)
        {
            return maxHeight + 1;
        }
        for (; currLine < 20; currLine++)
        {
            lineWidths[currLine] = -1;
        }
        return lineAdvance;
    }

    /**
     * @return number of chars from start that fit in one line
     */
    public static final int measureLine(int font, int targetWidth, String text, int start)
    {
        // Adds character widths from start until the line is full, a '|' ends it or the text runs
        // out, remembering the last place a break is allowed. Breaks are allowed after a '-'
        // inside a word, at a '_' mark, and at a space or tab unless the next character is ':',
        // '?', '!' or a digit following a digit. Tags in braces take no width, except that {t}
        // advances to the next multiple of 12 pixels.
        int length;
        if ((length = text.length()) >= 1 && start < length)
        {
            int breakPos = -1;
            boolean eol = false;
            int pos = start;
            int textWidth = 0;
            int spacing = 0;
            while (!eol && textWidth < targetWidth && pos < length)
            {
                textWidth += spacing;
                char cur = text.charAt(pos);
                spacing = charSpacing(font);
                if (cur == '{')
                {
                    // skip the tag, {t} is a tab stop
                    pos++;
                    for (; cur != '}' && pos < length; pos++)
                    {
                        if ((cur = text.charAt(pos)) == 't')
                        {
                            // Example: at width 30, {t} moves to 36.
                            textWidth = (textWidth / 12 + 1) * 12;
                        }
                    }
                    if (pos < length)
                    {
                        textWidth += spacing;
                        cur = text.charAt(pos);
                        spacing = charSpacing(font);
                        textWidth += charWidth(font, cur);
                    }
                }
                else
                {
                    textWidth += charWidth(font, cur);
                }
                if (cur != ' ' && cur != '\t')
                {
                    if (pos > 0 && cur == '-' && textWidth < targetWidth)
                    {
                        char before;
                        if ((before = text.charAt(pos - 1)) != ' ' && before != '}')
                        {
                            breakPos = pos;
                            if (textWidth > maxLineWidth)
                            {
                                maxLineWidth = textWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    if (cur == '_' && textWidth < targetWidth)
                    {
                        // possible hyphenation point, not drawn
                        breakPos = pos;
                        if (textWidth > maxLineWidth)
                        {
                            maxLineWidth = textWidth;
                        }
                        pos++;
                        // The mark is not drawn, so its width and spacing are taken back out.
                        textWidth -= charWidth(font, cur) + spacing;
                        continue;
                    }
                    if (cur == '|')
                    {
                        eol = true;
                        pos++;
                        continue;
                    }
                    // Ordinary characters advance only while the line still has room, so the
                    // character that overflows stays for the next line.
                    if (0 < textWidth && textWidth < targetWidth)
                    {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1)
                {
                    char next;
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9')
                    {
                        char before;
                        if (pos > 0 && ((before = text.charAt(pos - 1)) < '0' || before > '9'))
                        {
                            breakPos = pos;
                            if (textWidth > maxLineWidth)
                            {
                                maxLineWidth = textWidth;
                            }
                        }
                    }
                    else if (next != ':' && next != '?' && next != '!')
                    {
                        breakPos = pos;
                        if (textWidth > maxLineWidth)
                        {
                            maxLineWidth = textWidth;
                        }
                    }
                }
                else
                {
                    breakPos = pos;
                    if (textWidth > maxLineWidth)
                    {
                        maxLineWidth = textWidth;
                    }
                }
                pos++;
            }
            // A full line that stops at a space swallows the spaces, which stay on this line;
            // otherwise the line is cut back to just after the last break point, if there is one.
            if (!eol && pos < length)
            {
                char ch = text.charAt(pos);
                if (ch == ' ' || ch == '\t')
                {
                    // swallow the spaces
                    while ((ch == ' ' || ch == '\t') && ++pos < length)
                    {
                        ch = text.charAt(pos);
                    }
                }
                else if (breakPos > -1)
                {
                    pos = breakPos + 1;
                }
            }
            if (textWidth < targetWidth && textWidth > maxLineWidth)
            {
                maxLineWidth = textWidth;
            }
            return pos - start;
        }
        return 0;
    }

    /**
     * Draws count precomputed lines starting at lengths[first], each as wide as the current view.
     * A non-negative maxLength draws that many characters of each line instead of its full length.
     */
    public static final void drawLines(Graphics g, int x, int y, String text, int start, short[] lengths,
            int maxLength, int first, int count, int headerFont, int font, int anchor, boolean hasMarks)
    {
        int pos = start;
        int lineFont = -1;
        for (int line = 0; line < count; line++)
        {
            short lineLength = lengths[first + line];
            lineFont = selectLineFont(lineFont, text, pos, headerFont, font);
            drawTextLine(g, lineFont, text, pos, lineLength, maxLength, x, y, anchor, hasMarks,
                    rectWidth(getViewRect()));
            y = y + getFontHeight(lineFont);
            pos += lineLength;
        }
    }

    /**
     * lines of a paragraph starting with {h} use the header font
     */
    public static final int selectLineFont(int current, String text, int pos, int headerFont, int font)
    {
        // With no current font (negative) it scans back from pos to the start of the paragraph,
        // i.e. the previous '|', and returns headerFont when the paragraph opens with {h}.
        // Otherwise the font changes only at a paragraph start: a line starting right after '|'
        // uses headerFont if it begins with {h}, else the normal font.
        int length = text.length();
        if (current < 0)
        {
            if (length - pos > 2)
            {
                char next = text.charAt(pos + 1);
                char afterNext = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--)
                {
                    char c;
                    if ((c = text.charAt(i)) == '{' && next == 'h' && afterNext == '}'
                            && (i == 0 || text.charAt(i - 1) == '|'))
                    {
                        return headerFont;
                    }
                    if (c == '|')
                    {
                        return font;
                    }
                    afterNext = next;
                    next = c;
                }
            }
            return font;
        }
        if (pos > 0 && text.charAt(pos - 1) != '|')
        {
            return current;
        }
        if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}')
        {
            return headerFont;
        }
        return font;
    }

    /**
     * Returns the index of the first {tag} lying wholly before end, or -1; after a '{' that is not
     * the tag, the search resumes three characters later.
     */
    public static final int findTag(String text, char tag, int start, int end)
    {
        for (int index = text.indexOf('{', start); index >= start && index < end - 2;
                index = text.indexOf('{', index + 3))
        {
            if (text.charAt(index + 1) == tag && text.charAt(index + 2) == '}')
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * Any '_' means the text carries hyphenation marks that drawTextLine must strip.
     */
    public static final boolean hasHyphenMarks(String text)
    {
        if (text.indexOf('_') >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Draws one line. It trims trailing spaces, tabs and '|', strips '_' marks (a mark at the end
     * becomes '-'), applies HCENTER by measuring and RIGHT by moving to the right edge, then draws
     * the text between tags, jumping to the next 12-pixel stop after {t}. A {r} tag splits the
     * line, and the rest is drawn recursively right-aligned at the view width.
     */
    private static final void drawTextLine(Graphics g, int font, String text, int start, int length, int maxLength,
            int x, int y, int anchor, boolean hasMarks, int width)
    {
        int measured = length;
        if (maxLength >= 0)
        {
            length = maxLength;
        }
        char c;
        for (; length > 0 && ((c = text.charAt(start + length - 1)) == ' ' || c == '\t' || c == '|'); length--)
        {
        }
        if (hasMarks)
        {
            // drop hyphenation marks, a mark at the line end becomes '-'
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++)
            {
                char ch;
                if ((ch = text.charAt(start + i)) == '_')
                {
                    if (i == length - 1)
                    {
                        buffer.append('-');
                    }
                }
                else
                {
                    buffer.append(ch);
                }
            }
            text = buffer.toString();
            start = 0;
            measured = length = text.length();
        }
        int end = start + length;
        int lineBreak;
        if ((lineBreak = findTag(text, 'r', start, end)) >= start)
        {
            end = lineBreak + 3;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Centring becomes a LEFT draw from the computed start, because the line is drawn in
            // pieces between tags.
            x += (width - textWidth(font, text, start, measured)) >> 1;
            anchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x += width;
        }
        int pos = start;
        for (int tag = text.indexOf('{', pos); tag >= 0 && tag < end; tag = text.indexOf('{', pos))
        {
            x += drawText(font, g, text, pos, tag - pos, x, y, anchor);
            if ((pos = text.indexOf('}', pos)) < 0 || pos >= end)
            {
                pos = end;
                break;
            }
            // pos is on the '}', so the character before it identifies a {t} tab.
            if (text.charAt(pos - 1) == 't')
            {
                x = (x / 12 + 1) * 12;
            }
            pos++;
        }
        drawText(font, g, text, pos, end - pos, x, y, anchor);
        if (end < start + length)
        {
            drawTextLine(g, font, text, end, length + start - end, maxLength, 0, y, Graphics.TOP | Graphics.RIGHT,
                    hasMarks, width);
        }
    }

    /**
     * Builds a KeyState with 0 and marks it as a popup.
     */
    public static KeyState createMenu()
    {
        KeyState menu;
        (menu = new KeyState(0)).popup = true;
        return menu;
    }

    /**
     * Table-driven CRC-32 as PNG chunks require; the table is built once, on first use.
     */
    public static long crc32(byte[] data, int offset, int length)
    {
        int crc = -1;
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 7; k >= 0; k--)
                {
                    if ((c & 1) != 0)
                    {
                        c = 0xedb88320 ^ c >>> 1;
                    }
                    else
                    {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        while (--length >= 0)
        {
            // One byte per step: the low byte of crc xor the data byte selects the table entry.
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * With reset the sums restart from 1 (low) and 0 (high); without it the running sums continue,
     * so data can be fed in pieces. Sums are reduced once per block of at most 5552 bytes instead
     * of after every byte.
     */
    public static long adler32(boolean reset, byte[] data, int offset, int length)
    {
        if (reset)
        {
            adlerValue = 1;
            adlerLow = adlerValue & 0xffff;
            adlerHigh = adlerValue >>> 16;
        }
        while (length > 0)
        {
            int block = length < 5552 ? length : 5552;
            length -= block;
            while (--block >= 0)
            {
                adlerLow += data[offset++] & 0xff;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }
        return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
    }

    public static long adler32(byte[] data, int offset, int length)
    {
        return adler32(true, data, offset, length);
    }

    /**
     * Creates the four menus that getScreenMenu chooses from, each with a packed rect (see
     * packRect) and a content offset.
     */
    public static void initMenus()
    {
        initMenu(createMenu(), 0, 6473976009392221L, 10, 8, 11);
        initMenu(createMenu(), 1, 6473976009392221L, 10, 8, 11);
        initMenu(createMenu(), 2, 3377734087082020L, 0, 0, 11);
        initMenu(createMenu(), 3, 6473976009392221L, 0, 0, 11);
    }

    /**
     * The listed screens get their title from the subclass; all others have none.
     */
    public final String getScreenTitle()
    {
        switch (currentScreen)
        {
        case 16:
            return getScreen16Title();
        case 17:
            return getScreen17Title();
        case 34:
            return getScreen34Title();
        case 40:
            return getScreen40Title();
        case 42:
            return getScreen42Title();
        case 52:
            return getScreen52Title();
        case 53:
            return getScreen53Title();
        case 60:
            return getScreen60Title();
        case 64:
            return getScreen64Title();
        case 66:
            return getScreen66Title();
        default:
            return null;
        }
    }

    /**
     * Screens 19 and 43 share itemCursor and 32 and 62 share optionCursor; screens without a
     * dedicated cursor use selections[currentScreen].
     */
    public static final int getSelection()
    {
        switch (currentScreen)
        {
        case 19:
            return itemCursor;
        case 32:
            return optionCursor;
        case 43:
            return itemCursor;
        case 57:
            return stageCursor;
        case 62:
            return optionCursor;
        case 65:
            return classCursor;
        default:
            return getScreenSelection();
        }
    }

    /**
     * Calls refreshCommands when the value changed; it rebuilds softkeys and menu rows only if
     * some condition result now differs from what is shown.
     */
    public static final void setSelection(int selection)
    {
        int previous = getSelection();
        switch (currentScreen)
        {
        case 19:
            itemCursor = selection;
            break;
        case 32:
            optionCursor = selection;
            break;
        case 43:
            itemCursor = selection;
            break;
        case 57:
            stageCursor = selection;
            break;
        case 62:
            optionCursor = selection;
            break;
        case 65:
            classCursor = selection;
            break;
        default:
            setScreenSelection(selection);
            break;
        }
        if (selection != previous)
        {
            refreshCommands();
        }
    }

    /**
     * Fixed sizes for screens with dedicated cursors, otherwise the number of menu rows.
     */
    public static final int getSelectionCount()
    {
        switch (currentScreen)
        {
        case 19:
            return 7;
        case 32:
            return 5;
        case 43:
            return 7;
        case 57:
            return 16;
        case 62:
            return 5;
        case 65:
            return 4;
        default:
            return getMenuItemCount();
        }
    }

    public static final int getItemIcon(int index)
    {
        switch (currentScreen)
        {
        case 19:
            return AppTHQpuqu.getShopIcon();
        case 43:
            return AppTHQpuqu.getShopIcon();
        case 65:
            return AppTHQpuqu.getClassIcon();
        default:
            return AppTHQpuqu.getMenuIcon(index);
        }
    }

    public static final String getItemLabel(int index)
    {
        switch (currentScreen)
        {
        case 19:
            return AppTHQpuqu.getShopLabel();
        case 32:
            return AppTHQpuqu.getOptionLabel(index);
        case 43:
            return AppTHQpuqu.getShopLabel();
        case 57:
            return AppTHQpuqu.getStageLabel(index);
        case 62:
            return AppTHQpuqu.getOptionLabel(index);
        case 65:
            return AppTHQpuqu.getClassLabel(index);
        default:
            return getMenuItemLabel(index);
        }
    }

    /**
     * task 0 loads fonts, outfits, sounds and the string index
     */
    public final void runTask(int task) throws Exception
    {
        // Task 0 waits half a second, then parses /fnt into fontSettings and fonts and /outfits
        // into imageInfo, animations and palettes. It builds the menus, reads the sound index and
        // the string offsets of the language file, keeps the splash up for at least 3 s of screen
        // time and finally executes command 72 under lock. Other task ids do nothing.
        switch (task)
        {
        case 0:
            {
                Thread.sleep(500L);
                // /fnt: count at byte 4, then per font two skipped bytes, a 2-byte size and that
                // many setting bytes.
                readResource("/fnt");
                int pos = 5;
                byte count = fileBuf[4];
                for (int i = 0; i < count; i++)
                {
                    pos += 2;
                    short size = readShort(fileBuf, pos);
                    pos += 2;
                    fontSettings[i] = new byte[size];
                    System.arraycopy(fileBuf, pos, fontSettings[i], 0, size);
                    pos += size;
                }
                for (int i = 0; i < 11; i++)
                {
                    if (fontSettings[i][0] == 0)
                    {
                        byte style = fontSettings[i][1];
                        // Style byte bits map onto the MIDP face (0x60), style (0x07) and size
                        // (0x18) masks.
                        fonts[i] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                    }
                }
                // /outfits: 3 skipped bytes, an image count and 3 info bytes per image (stored at
                // info[2..4]), then the animations, then the palettes.
                DataInputStream input;
                (input = new DataInputStream(app.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
                outfitCount = input.readUnsignedShort();
                imageInfo = new byte[outfitCount][];
                outfitNeeded = new byte[outfitCount];
                outfitImages = new Image[outfitCount];
                for (int i = 0; i < outfitCount; i++)
                {
                    byte[] info = new byte[5];
                    readFully(input, info, 2, 3);
                    imageInfo[i] = info;
                }
                int animationCount = input.readUnsignedShort();
                for (int i = 0; i < animationCount; i++)
                {
                    byte[] header = new byte[8];
                    readFully(input, header, 0, 8);
                    int frames;
                    // Each animation is rebuilt into one array: 8 header bytes, the frame count, 4
                    // bytes per frame, a 2-byte image count and 2 bytes per image index.
                    byte[] frameData = new byte[(frames = input.readByte() & 0xff) << 2];
                    readFully(input, frameData, 0, frames << 2);
                    int images;
                    byte[] imageIds = new byte[(images = input.readUnsignedShort()) << 1];
                    readFully(input, imageIds, 0, images << 1);
                    byte[] data = new byte[9 + (frames << 2) + 2 + (images << 1)];
                    animations[i] = data;
                    System.arraycopy(header, 0, data, 0, 8);
                    data[8] = (byte) frames;
                    System.arraycopy(frameData, 0, data, 9, frames << 2);
                    data[9 + (frames << 2)] = (byte) (images >> 8);
                    data[9 + (frames << 2) + 1] = (byte) images;
                    System.arraycopy(imageIds, 0, data, 9 + (frames << 2) + 2, images << 1);
                    // Images take their palette index from header bytes 0-1 of the animation using
                    // them; an image used by several animations keeps the last one's.
                    int frameCount = getFrameCount(i);
                    for (int j = 0; j < frameCount; j++)
                    {
                        int image = getFrameImage(i, j);
                        imageInfo[image][0] = header[0];
                        imageInfo[image][1] = header[1];
                    }
                }
                int paletteCount;
                palettes = new byte[paletteCount = input.readUnsignedShort()][];
                for (int i = 0; i < paletteCount; i++)
                {
                    int size;
                    // The stored size is a color count, three bytes per color.
                    byte[] palette = new byte[size = input.readUnsignedShort() * 3];
                    readFully(input, palette, 0, size);
                    palettes[i] = palette;
                }
                input.close();
                initMenus();
                loadSoundIndex();
                DataInputStream stringInput;
                (stringInput = new DataInputStream(app.getClass().getResourceAsStream("/" + getLanguage())))
                        .readUnsignedByte();
                stringInput.readUnsignedByte();
                stringInput.readUnsignedByte();
                int stringCount = stringInput.readUnsignedShort();
                // Language file: 3 header bytes and a 2-byte count, so entries start at offset 5.
                // Each entry is an id followed by a length-prefixed block whose offset is stored
                // by id.
                int offset = 5;
                for (int i = 0; i < stringCount; i++)
                {
                    int id = stringInput.readUnsignedShort();
                    offset += 2;
                    stringOffsets[id] = offset;
                    int size = stringInput.readUnsignedShort();
                    stringInput.skipBytes(size);
                    offset += 2 + size;
                }
                stringInput.close();
                // keep the splash for at least 3 seconds
                for (int wait = 3000 - getScreenTime(); wait >= 100; wait = 3000 - getScreenTime())
                {
                    Thread.sleep(wait);
                }
                synchronized (lock)
                {
                    // Command 72 runs under lock because the UI thread may be handling keys or
                    // painting at the same moment.
                    executeCommand(72);
                }
                return;
            }
        default:
            return;
        }
    }

    /**
     * Finds which slot of threads holds the running thread and runs that task; a thread not in the
     * table does nothing. After the task it clears its slot only if no newer thread has taken it,
     * so a restarted task keeps its entry. Exceptions from the task are swallowed.
     */
    public void run()
    {
        int threadId;
        synchronized (threads)
        {
            Thread currentThread = Thread.currentThread();
            threadId = -1;
            for (int i = 0; i < threads.length; i++)
            {
                if (threads[i] == currentThread)
                {
                    threadId = i;
                    break;
                }
            }
            if (threadId == -1)
            {
                return;
            }
        }
        try
        {
            runTask(threadId);
        }
        catch (Exception e)
        {
        }
        synchronized (threads)
        {
            if (!isThreadReplaced(threadId))
            {
                clearThread(threadId);
            }
        }
    }

    public static final boolean isThreadReplaced(int id)
    {
        boolean replaced;
        synchronized (threads)
        {
            replaced = threads[id] != Thread.currentThread();
        }
        return replaced;
    }

    public static final void clearThread(int id)
    {
        synchronized (threads)
        {
            threads[id] = null;
        }
    }

    public static final void startThread(int id)
    {
        startThread(id, 1);
    }

    /**
     * A new thread replaces any old one in the slot; the old thread still finishes its task but no
     * longer owns the slot.
     */
    public static final void startThread(int id, int priority)
    {
        Thread thread;
        (thread = new Thread(app)).setPriority(priority);
        synchronized (threads)
        {
            threads[id] = thread;
        }
        thread.start();
    }

    public void destroyApp(boolean unconditional)
    {
        shutdown();
    }

    public void startApp()
    {
        startup();
    }

    /**
     * Draws splash[splashIndex] centred on a white screen when a full repaint is due. The index
     * advances only while negative and more than 3 s after the last change, and the image before
     * the new index is then released.
     */
    public static void paintSplash()
    {
        int now = getScreenTime();
        int index = splashIndex;
        if (now - splashTime > 3000 && index < 0)
        {
            index++;
        }
        if (isFullRepaint() || index != splashIndex)
        {
            clearScreen();
            graphics.drawImage(splash[index], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            if (splashIndex != index)
            {
                splashIndex = index;
                splashTime = now;
                if (splashIndex > 0)
                {
                    splash[splashIndex - 1] = null;
                }
            }
        }
    }

    public static void releaseSplash()
    {
        splash = null;
    }

    /**
     * Fills the whole 128x128 screen white with the clip reset, regardless of any pushed view.
     */
    public static final void clearScreen()
    {
        int color = 16777215;
        setClip(graphics, 0, 0, 128, 128);
        graphics.setColor(color);
        fillRect(graphics, 0, 0, 128, 128);
    }

    public void pauseApp()
    {
        synchronized (lock)
        {
            pauseGame();
        }
    }

    /**
     * Frame step: counts the frame and, if a playable looping sound has stopped, restarts it
     * through refreshSound.
     */
    public static final void tick()
    {
        synchronized (lock)
        {
            frameCount++;
            if (currentSound != -1
                    && (canPlay(currentSound) && isLooping(currentSound) && !isPlaybackActive(currentPlayback)))
            {
                // restart a loop that stopped
                refreshSound();
            }
        }
    }

    /**
     * Returns once no other thread holds lock, so a caller can wait for a paint or key event in
     * progress to finish.
     */
    public static final void waitForLock()
    {
        synchronized (lock)
        {
        }
    }

    public static final void requestPause()
    {
        synchronized (lock)
        {
            pauseGame();
        }
    }

    /**
     * Runs the frame under lock and overlays the pause bar while paused.
     */
    public static final void paint(Graphics g, int width, int height)
    {
        synchronized (lock)
        {
            paintFrame(g, width, height);
            if (isPaused())
            {
                paintPauseOverlay(g);
            }
        }
    }

    /**
     * A black band 44 pixels high at the bottom with a grey line, the paused title centred and the
     * resume label at the bottom left; while paused, keyPressed resumes on key -6.
     */
    private static final void paintPauseOverlay(Graphics g)
    {
        int height = max(44, 42);
        g.setColor(0);
        fillRect(g, 0, 128 - height, 128, height);
        g.setColor(13421772);
        drawLine(g, 1, 128 - height + 2, 126, 128 - height + 2);
        g.setFont(getSystemFont());
        g.drawString(getPausedLabel(), 64, 128 - height + 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString(getResumeLabel(), 2, 126, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static final boolean isPaused()
    {
        if (runState == 2)
        {
            return true;
        }
        return false;
    }

    /**
     * Acts only when paused. It sets running, resumes the clock and schedules a fresh frame task.
     * Before the sound index is loaded it only clears the sound pause flag. Otherwise sound is
     * paused first if it was not, parking the current sound, and the pending sound is restarted.
     * Held keys are cleared in every case.
     */
    public static final void resume(boolean fromStart)
    {
        clearGameActions();
        clearKeys();
        if (runState == 2)
        {
            runState = 1;
            clock.resume();
            app.frameTask = new FrameTask();
            app.timer.schedule(app.frameTask, frameDelay, frameDelay);
            if (!soundsLoaded)
            {
                soundPaused = false;
            }
            else
            {
                if (!soundPaused)
                {
                    pauseSounds();
                }
                soundPaused = false;
                if (pendingSound != -1)
                {
                    startSound(pendingSound);
                }
                pendingSound = -1;
            }
            requestRepaint(true);
            screen.refresh();
        }
    }

    /**
     * Acts only when running. It pauses, drops held keys, parks the current sound as pending, asks
     * for a full repaint, pauses the clock and cancels the frame task, so no frames run while
     * paused.
     */
    public static final void pauseGame()
    {
        if (pauseLocked)
        {
            return;
        }
        if (runState == 1)
        {
            runState = 2;
            clearGameActions();
            clearKeys();
            pauseSounds();
            requestRepaint(true);
            clock.pause();
            if (app.frameTask != null)
            {
                app.frameTask.cancel();
                app.frameTask = null;
            }
            screen.refresh();
        }
    }

    /**
     * Stops the clock, the frame task and the timer; sound is also stopped unless the current
     * screen is 61.
     */
    public final void shutdown()
    {
        synchronized (lock)
        {
            clock.stop();
            if (frameTask != null)
            {
                frameTask.cancel();
                frameTask = null;
            }
            timer.cancel();
            if (currentScreen == 61)
            {
                return;
            }
            stopCurrentSound();
        }
    }

    /**
     * Runs once, while runState is 0. It creates the canvas and timer, parses /db into tables,
     * starts running through resume and shows the canvas. It then loads the splash, sets each
     * screen's command mask and enters screen 15. Later calls do nothing because runState is no
     * longer 0.
     */
    public final void startup()
    {
        synchronized (lock)
        {
            if (runState == 0)
            {
                runState = 2;
                AppTHQpuqu midlet;
                app = midlet = (AppTHQpuqu) this;
                display = Display.getDisplay(midlet);
                screen = new SpellCasterScreen();
                timer = new Timer();
                readResource("/db");
                // tables: column byte widths, row count, big endian values
                int pos = 4;
                // /db: table count at byte 3, then per table a column count, one byte width per
                // column, a 2-byte row count and the values.
                byte tableCount;
                tables = new int[tableCount = fileBuf[3]][];
                tableColumns = new int[tableCount];
                for (int t = 0; t < tableCount; t++)
                {
                    byte columns;
                    byte[] widths = new byte[columns = fileBuf[pos++]];
                    for (int c = 0; c < columns; c++)
                    {
                        widths[c] = fileBuf[pos++];
                    }
                    int rows;
                    int[] values = new int[(rows = (fileBuf[pos++] & 0xff) << 8 | fileBuf[pos++] & 0xff) * columns];
                    int index = 0;
                    for (int r = 0; r < rows; r++)
                    {
                        for (int c = 0; c < columns; c++)
                        {
                            int value = 0;
                            for (int b = 0; b < widths[c]; b++)
                            {
                                int shifted = value << 8;
                                int next = fileBuf[pos++];
                                // The first byte of each value keeps its sign and later bytes are
                                // masked. Example: a 2-byte value 01 02 gives 258, and FF FE gives
                                // -2.
                                if (b > 0)
                                {
                                    next &= 0xff;
                                }
                                value = shifted | next;
                            }
                            values[index++] = value;
                        }
                    }
                    tables[t] = values;
                    tableColumns[t] = columns;
                }
                // resume(true) moves runState from 2 to 1 and starts the frame task before the
                // first screen is entered.
                resume(true);
                display.setCurrent(screen);
                splash = new Image[1];
                for (int i = 0; i < 1; i++)
                {
                    splash[0] = loadImageResource("/splash" + 1 + ".png");
                }
                // Command masks are set after clearCommands and before the first setScreen, whose
                // buildCommands reads them.
                clearCommands();
                commandMasks[1] = 0L;
                commandMasks[2] = 40L;
                commandMasks[3] = 18141941858688L;
                commandMasks[4] = 0L;
                commandMasks[5] = 549755813888L;
                commandMasks[6] = 0L;
                commandMasks[7] = 35734799057024L;
                commandMasks[8] = 0L;
                commandMasks[9] = 0L;
                commandMasks[10] = 0L;
                commandMasks[11] = 0L;
                commandMasks[12] = 70372770710144L;
                commandMasks[13] = 40L;
                commandMasks[14] = 0L;
                commandMasks[15] = 0L;
                commandMasks[16] = 1025L;
                commandMasks[17] = 1025L;
                commandMasks[18] = 206158430592L;
                commandMasks[19] = 8388736L;
                commandMasks[20] = 147456L;
                commandMasks[21] = 147457L;
                commandMasks[22] = 147456L;
                commandMasks[23] = 147457L;
                commandMasks[24] = 147456L;
                commandMasks[25] = 147456L;
                commandMasks[26] = 147456L;
                commandMasks[27] = 147456L;
                commandMasks[28] = 16384L;
                commandMasks[29] = 147456L;
                commandMasks[30] = 16384L;
                commandMasks[31] = 16777473L;
                commandMasks[32] = 384L;
                commandMasks[33] = 0L;
                commandMasks[34] = 256L;
                commandMasks[35] = 40L;
                commandMasks[36] = 40L;
                commandMasks[37] = 0L;
                commandMasks[38] = 0L;
                commandMasks[39] = 0L;
                commandMasks[40] = 1L;
                commandMasks[41] = 0L;
                commandMasks[42] = 1L;
                commandMasks[43] = 10485760L;
                commandMasks[44] = 40L;
                commandMasks[45] = 0L;
                commandMasks[46] = 40L;
                commandMasks[47] = 0L;
                commandMasks[48] = 0L;
                commandMasks[49] = 0L;
                commandMasks[50] = 0L;
                commandMasks[51] = 0L;
                commandMasks[52] = 1L;
                commandMasks[53] = 1L;
                commandMasks[54] = 0L;
                commandMasks[55] = 40L;
                commandMasks[56] = 0L;
                commandMasks[57] = 384L;
                commandMasks[58] = 0L;
                commandMasks[59] = 0L;
                commandMasks[60] = 256L;
                commandMasks[61] = 0L;
                commandMasks[62] = 384L;
                commandMasks[63] = 0L;
                commandMasks[64] = 256L;
                commandMasks[65] = 384L;
                commandMasks[66] = 257L;
                commandMasks[67] = 0L;
                commandMasks[68] = 0L;
                commandMasks[69] = 40L;
                commandMasks[70] = 0L;
                commandMasks[71] = 0L;
                setScreen(15, false);
            }
        }
    }

    /**
     * Game time in clock ticks; it stops while the clock is paused.
     */
    public static final int getTime()
    {
        return clock.ticks;
    }

    /**
     * Ticks since the screen was entered, capped at the screen's duration.
     */
    public static final int getScreenTime()
    {
        return min(getTime() - screenStart, screenEnd - screenStart);
    }

    /**
     * Slot 0 takes precedence over slot 5; key -6 fires the same order.
     */
    public static final String getLeftSoftkeyLabel()
    {
        int command;
        if ((command = softkeys[0]) == -128)
        {
            command = softkeys[5];
        }
        if (command == -128)
        {
            return null;
        }
        return getCommandLabel(command);
    }

    /**
     * Slot 1 takes precedence over slot 3; key -7 fires the same order.
     */
    public static final String getRightSoftkeyLabel()
    {
        int command;
        if ((command = softkeys[1]) == -128)
        {
            command = softkeys[3];
        }
        if (command == -128)
        {
            return null;
        }
        return getCommandLabel(command);
    }

    public static final boolean triggerSoftkey(int slot)
    {
        int command;
        if ((command = softkeys[slot]) == -128)
        {
            return false;
        }
        executeCommand(command);
        return true;
    }

    public static final int getMenuItemCount()
    {
        return menuItemCount;
    }

    public static final int getScreenSelection()
    {
        return selections[currentScreen];
    }

    public static final void setScreenSelection(int selection)
    {
        selections[currentScreen] = selection;
        requestRepaint(false);
    }

    public static final String getMenuItemLabel(int index)
    {
        return getCommandLabel(menuItems[index]);
    }

    /**
     * Rows past the end give -128, the same empty value the softkey slots use.
     */
    public static final int getMenuItem(int index)
    {
        if (menuItemCount <= index)
        {
            return -128;
        }
        return menuItems[index];
    }

    /**
     * A full request stays pending until the next paint even if later requests are partial.
     */
    public static final void requestRepaint(boolean full)
    {
        repaintPending = true;
        fullRepaintPending = fullRepaintPending || full;
    }

    /**
     * Also true whenever the game is paused.
     */
    public static final boolean isFullRepaint()
    {
        if (!fullRepaint && !isPaused())
        {
            return false;
        }
        return true;
    }

    public static final void setActiveMenu(KeyState menu)
    {
        activeMenu = menu;
    }

    /**
     * Keeps previousScreens as a back-chain. A forward move records where it came from, unless the
     * target is already in the chain, in which case the entries from the current screen back to
     * the target are cleared. A back move clears the current screen's entry. Example: after 18 to
     * 20 to 22, going forward to 20 clears only 22's entry, so back from 20 still leads to 18.
     * Leave and enter run with refreshCommands held off.
     */
    public static final void setScreen(int target, boolean back)
    {
        int previous = currentScreen;
        if (!back)
        {
            if (previousScreens[target] != 0)
            {
                // going back along the history: clear it up to the target
                int next;
                for (int s = previous; s != target && s != 0; s = next)
                {
                    next = previousScreens[s];
                    previousScreens[s] = 0;
                }
            }
            else
            {
                previousScreens[target] = previous;
            }
        }
        else
        {
            previousScreens[previous] = 0;
        }
        changingScreen = true;
        leaveScreen();
        currentScreen = target;
        enterScreen();
        changingScreen = false;
        requestRepaint(previous != target);
    }

    /**
     * Fires the slot if it holds a command and clears held keys.
     */
    public static final boolean pressSoftkey(int slot)
    {
        if (softkeys[slot] != -128)
        {
            triggerSoftkey(slot);
            clearKeys();
            return true;
        }
        return false;
    }

    public static final void queueCommand(int command)
    {
        queuedCommand = command;
    }

    public static final boolean runQueuedCommand()
    {
        if (queuedCommand != -1)
        {
            return executeCommand(queuedCommand);
        }
        return false;
    }

    /**
     * If the active menu's current command is the one requested, the menu handles it. Otherwise
     * the command's table 4 entry for this screen gives a condition (low byte), an action (bits
     * 8-15) and a target (bits 16 up); a false condition returns false. The target is followed
     * only when the action did not change screen itself. A command with no entry gets 0, whose
     * condition holds and whose target does nothing, so the call returns false.
     */
    public static final boolean executeCommand(int command)
    {
        queuedCommand = -1;
        if (activeMenu != null && activeMenu.getCommand() == command)
        {
            activeMenu.select();
            updateActiveMenu();
            return true;
        }
        int previous = currentScreen;
        // low byte: condition, second byte: action, high bits: target
        int target;
        if (!checkCondition((target = getCommandTarget(command)) & 0xff))
        {
            return false;
        }
        runAction(target >> 8 & 0xff);
        if (previous == currentScreen)
        {
            return goTo(target >> 16);
        }
        return false;
    }

    /**
     * Executes one numbered action, mostly by calling into AppTHQpuqu; numbers without a case and
     * the empty cases do nothing.
     */
    public static final void runAction(int action)
    {
        switch (action)
        {
        case 1:
            AppTHQpuqu.startMode = 2;
            AppTHQpuqu.beginLoad(1, 0, false);
            return;
        case 2:
            setSoundEnabled(true);
            return;
        case 3:
            setSoundEnabled(false);
            return;
        case 4:
            return;
        case 5:
            Tutorial.active = false;
            AppTHQpuqu.startTutorial();
            return;
        case 6:
            // Starts sound 0 unless it is already the current sound.
            if (currentSoundId() != 0)
            {
                playSound(0);
            }
            return;
        case 7:
            stopSound();
            return;
        case 8:
            stopSound();
            return;
        case 9:
            AppTHQpuqu.beginLoad(6, 0, true);
            return;
        case 10:
            AppTHQpuqu.beginLoad(6, 0, true);
            return;
        case 11:
            queueCommand(63);
            return;
        case 12:
            return;
        case 13:
            return;
        case 14:
            return;
        case 15:
            return;
        case 16:
            return;
        case 17:
            AppTHQpuqu.beginLoad(32, 0, true);
            return;
        case 18:
            return;
        case 19:
            return;
        case 20:
            AppTHQpuqu.battlePhase = 0;
            return;
        case 21:
            return;
        case 22:
            return;
        case 23:
            AppTHQpuqu.player.updateStats();
            return;
        case 24:
            return;
        case 25:
            return;
        case 26:
            AppTHQpuqu.tutorialState = 0;
            return;
        case 27:
            AppTHQpuqu.nextPage();
            return;
        case 28:
            AppTHQpuqu.previousPage();
            return;
        case 29:
            AppTHQpuqu.battleClock.resume();
            AppTHQpuqu.battlePaused = false;
            AppTHQpuqu.pauseRequested = false;
            AppTHQpuqu.resumeBattle();
            return;
        case 30:
            {
                // decide who starts the battle
                byte playerStat = 0;
                byte enemyStat = 0;
                // In a fresh battle the fighter with the higher stat 5 starts and a tie is decided
                // by random(2); in a quick battle the player (0) starts. A restored battle keeps
                // its saved starter.
                if (!AppTHQpuqu.battleSaved)
                {
                    if (1 != 0)
                    {
                        if (!AppTHQpuqu.isQuickBattle())
                        {
                            playerStat = AppTHQpuqu.fighters[0].stats[5];
                            enemyStat = AppTHQpuqu.fighters[1].stats[5];
                            AppTHQpuqu.activePlayer = (byte) (playerStat > enemyStat ? 0
                                    : playerStat < enemyStat ? 1 : random(2));
                        }
                        else
                        {
                            AppTHQpuqu.activePlayer = 0;
                        }
                    }
                    else
                    {
                        AppTHQpuqu.activePlayer = 0;
                    }
                }
                AppTHQpuqu.showMessage(getString(AppTHQpuqu.activePlayer == 0 ? 15 : 16), 2000, 9, 40, 40, false);
                // The extra message appears only when the stats differed, i.e. the start was not
                // decided randomly.
                if (!AppTHQpuqu.battleSaved)
                {
                    int messageY = 40 + getFontHeight(9);
                    if (playerStat != enemyStat)
                    {
                        AppTHQpuqu.showMessage(getString(17), 2000, 8, 40, messageY, false);
                    }
                }
                return;
            }
        case 31:
            AppTHQpuqu.endTurn();
            return;
        case 32:
            AppTHQpuqu.pauseTime = AppTHQpuqu.battleClock.ticks;
            AppTHQpuqu.setBattleState((byte) 2);
            return;
        case 33:
            AppTHQpuqu.selectCell();
            return;
        case 34:
            AppTHQpuqu.cancelSelection();
            return;
        case 35:
            AppTHQpuqu.swapCells();
            return;
        case 36:
            AppTHQpuqu.updateBattle();
            return;
        case 37:
            {
                boolean pausing;
                // When a pause was asked for and no animation is pending, command 70 is queued and
                // no move is made this time.
                if (AppTHQpuqu.pauseRequested && AppTHQpuqu.pendingAnimations <= 0)
                {
                    queueCommand(70);
                    pausing = true;
                }
                else
                {
                    pausing = false;
                }
                if (pausing)
                {
                    break;
                }
                AppTHQpuqu.chooseMove(true);
                AppTHQpuqu.updateBattle();
                return;
            }
        case 38:
            {
                boolean pausing;
                if (AppTHQpuqu.pauseRequested && AppTHQpuqu.pendingAnimations <= 0)
                {
                    queueCommand(70);
                    pausing = true;
                }
                else
                {
                    pausing = false;
                }
                if (pausing)
                {
                    break;
                }
                AppTHQpuqu.chooseMove(false);
                AppTHQpuqu.updateBattle();
                return;
            }
        case 39:
            {
                // swap the selected and the target gem
                byte gem = (byte) (AppTHQpuqu.board[AppTHQpuqu.selectedCell] & 0x1f);
                // Only the low 5 bits of a cell hold the gem.
                AppTHQpuqu.setCell(AppTHQpuqu.selectedCell, (byte) (AppTHQpuqu.board[AppTHQpuqu.targetCell] & 0x1f));
                AppTHQpuqu.setCell(AppTHQpuqu.targetCell, gem);
                AppTHQpuqu.setBattleState((byte) 2);
                if (currentScreen == 29)
                {
                    AppTHQpuqu.triggerEvent((byte) 17, -1, -1);
                }
                return;
            }
        case 40:
            AppTHQpuqu.refillRows(true);
            AppTHQpuqu.refillRows(false);
            return;
        case 41:
            AppTHQpuqu.battleClock.update();
            if (getScreenTime() > 100)
            {
                queueCommand(63);
            }
            return;
        case 42:
            AppTHQpuqu.selectedCell = 1 != 0 ? -1 : AppTHQpuqu.cursorCell;
            AppTHQpuqu.targetCell = -1;
            return;
        case 43:
            AppTHQpuqu.comboActive = true;
            AppTHQpuqu.setBattleState((byte) 2);
            return;
        case 44:
            {
                if (AppTHQpuqu.comboActive)
                {
                    AppTHQpuqu.triggerEvent((byte) 3, -1, -1);
                }
                AppTHQpuqu.matchCount = 0;
                AppTHQpuqu.findMatches(true);
                AppTHQpuqu.findMatches(false);
                // clear the 3x3 area around every match
                for (int m = 0; m < AppTHQpuqu.matchCount; m++)
                {
                    // Each match clears the 3x3 block around its cell, cut to 2 wide or tall at
                    // the board edges. Example: cell 0 clears the 2x2 cells 0, 1, 8, 9, since
                    // after each row of 2 the index moves on by 8 - 1 = 7.
                    byte cell = AppTHQpuqu.matchCells[m];
                    int index = cell;
                    // The board is 8x8 and row-major: the low 3 bits are the column, the rest the
                    // row.
                    int column = cell & 7;
                    int row = index >> 3;
                    int columns = column > 0 && column < 7 ? 3 : 2;
                    int total = columns * (row > 0 && row < 7 ? 3 : 2);
                    if (column > 0)
                    {
                        index--;
                    }
                    if (row > 0)
                    {
                        index -= 8;
                    }
                    for (int k = 0; k < total; k++)
                    {
                        AppTHQpuqu.clearCell(index);
                        AppTHQpuqu.setCell(index, AppTHQpuqu.transformCell(index));
                        if (k % columns == columns - 1)
                        {
                            index += 8 - (columns - 1);
                        }
                        else
                        {
                            index++;
                        }
                    }
                    // Cleared columns and their neighbours are marked for refilling.
                    AppTHQpuqu.dirtyColumns[column] = true;
                    AppTHQpuqu.dirtyColumns[max(column - 1, 0)] = true;
                    AppTHQpuqu.dirtyColumns[min(column + 1, 7)] = true;
                }
                // let gems fall and fill the gaps from the top
                for (int column = 0; column <= 7; column++)
                {
                    // Each marked column is scanned bottom up. Every gem falls by the number of
                    // empty cells below it, then the top gap cells get random gems. Each drop
                    // animation starts 50 ms after the previous one, beginning at 300 ms
                    // (difficulty above 1) or 400 ms.
                    if (AppTHQpuqu.dirtyColumns[column])
                    {
                        int delay = AppTHQpuqu.difficulty > 1 ? 300 : 400;
                        int cell = 56 + column;
                        byte gap = 0;
                        for (int row = 7; row >= 0; row--)
                        {
                            if ((AppTHQpuqu.board[cell] & 0x1f) == 0)
                            {
                                gap++;
                            }
                            else if (gap > 0)
                            {
                                int target;
                                AppTHQpuqu.setCell(target = cell + (gap << 3), (byte) (AppTHQpuqu.board[cell] & 0x1f));
                                AppTHQpuqu.animateDrop(target, gap, delay);
                                delay += 50;
                            }
                            cell -= 8;
                        }
                        int fill = gap;
                        while (--fill >= 0)
                        {
                            int target;
                            AppTHQpuqu.setCell(target = column + (fill << 3), AppTHQpuqu.randomGem());
                            AppTHQpuqu.animateDrop(target, gap, delay);
                            delay += 50;
                        }
                    }
                }
                int column = 8;
                while (--column >= 0)
                {
                    AppTHQpuqu.dirtyColumns[column] = false;
                }
                return;
            }
        case 45:
            AppTHQpuqu.comboActive = false;
            AppTHQpuqu.cascadeCount = 0;
            return;
        case 46:
            AppTHQpuqu.startCascade();
            return;
        case 47:
            AppTHQpuqu.updateBattle();
            if (AppTHQpuqu.gameOver || AppTHQpuqu.messageTime <= 0)
            {
                queueCommand(63);
            }
            return;
        case 48:
            AppTHQpuqu.stepCascade();
            return;
        case 49:
            if (AppTHQpuqu.hasNoMoves())
            {
                AppTHQpuqu.shuffleBoard();
            }
            return;
        case 50:
            return;
        case 51:
            AppTHQpuqu.battleInProgress = true;
            app.requestLoad(4, true);
            return;
        case 52:
            app.startQuest();
            return;
        case 53:
            AppTHQpuqu.openSpellList();
            return;
        case 54:
            AppTHQpuqu.closeSpellList();
            return;
        case 55:
            {
                Hero hero = AppTHQpuqu.fighters[AppTHQpuqu.activePlayer];
                AppTHQpuqu.castSpell(AppTHQpuqu.findSpell(hero.spells, targetCursor, 45, 45, true));
                AppTHQpuqu.closeSpellList();
                return;
            }
        case 56:
            if (AppTHQpuqu.pendingAnimations <= 0)
            {
                AppTHQpuqu.pauseRequested = true;
            }
            return;
        case 57:
            AppTHQpuqu.battleClock.pause();
            AppTHQpuqu.battlePaused = true;
            AppTHQpuqu.pauseRequested = false;
            return;
        case 58:
            AppTHQpuqu.battleClock.resume();
            AppTHQpuqu.battlePaused = false;
            AppTHQpuqu.pauseRequested = false;
            AppTHQpuqu.resetBattle();
            return;
        case 59:
            {
                // When the losing side's energy is 0 and no result was shown yet, the result
                // message is shown for 4000 ms. Once it has expired, activePlayer is set to the
                // winning side's index and command 63 is queued.
                if (AppTHQpuqu.fighters[AppTHQpuqu.fighters[1].health <= 0 ? 1 : 0].energy == 0
                        && !AppTHQpuqu.battleDecided)
                {
                    AppTHQpuqu.battleDecided = true;
                    AppTHQpuqu.messageTime = 0;
                    AppTHQpuqu.showMessage(getString(AppTHQpuqu.fighters[1].health <= 0 ? 29 : 30), 4000, 9, 40, 60,
                            false);
                }
                else if (AppTHQpuqu.battleDecided && AppTHQpuqu.messageTime <= 0)
                {
                    if (1 != 0)
                    {
                        AppTHQpuqu.activePlayer = (byte) (AppTHQpuqu.fighters[1].health <= 0 ? 0 : 1);
                    }
                    queueCommand(63);
                }
                AppTHQpuqu.updateBattle();
                return;
            }
        case 60:
            {
                // After a battle, except on screen 35: when the enemy is beaten, the battle is
                // counted, the stage is completed after more than two battles, and a class item
                // and a rank may be awarded. Experience and gold are then set from playerSnapshot.
                if (currentScreen != 35)
                {
                    AppTHQpuqu.triggerEvent((byte) 7, -1, -1);
                    AppTHQpuqu.selectedCell = -1;
                    if (AppTHQpuqu.fighters[1].health <= 0 && 1 != 0)
                    {
                        // enemy defeated: rewards
                        AppTHQpuqu.selectedReward = -1;
                        AppTHQpuqu.itemEarned = false;
                        AppTHQpuqu.rankEarned = false;
                        if (!AppTHQpuqu.isQuickBattle())
                        {
                            // Outside quick battles the count is raised to at least 2 first, so
                            // this win already passes the test below.
                            AppTHQpuqu.battleCount = max(2, AppTHQpuqu.battleCount);
                        }
                        AppTHQpuqu.battleCount++;
                        if (AppTHQpuqu.battleCount > 2)
                        {
                            AppTHQpuqu.completeStage();
                            AppTHQpuqu.winCount++;
                            byte enemyClass;
                            // A class item is awarded for enemy classes 4, 6 and 12 once three
                            // items of that class are held, unless bit item - 4 of the player's
                            // unlocks is already set.
                            if (AppTHQpuqu.getItemCount((long) (enemyClass = AppTHQpuqu.fighters[1].heroClass)) >= 3)
                            {
                                int item = -1;
                                switch (enemyClass)
                                {
                                case 4:
                                    item = 21;
                                    AppTHQpuqu.rewardItem = 186;
                                    break;
                                case 6:
                                    item = 20;
                                    AppTHQpuqu.rewardItem = 185;
                                    break;
                                case 12:
                                    item = 19;
                                    AppTHQpuqu.rewardItem = 184;
                                    break;
                                default:
                                    break;
                                }
                                if (item != -1 && !AppTHQpuqu.hasFlag((long) AppTHQpuqu.player.unlocks, (long) (item - 4)))
                                {
                                    AppTHQpuqu.addItem(item);
                                    AppTHQpuqu.itemEarned = true;
                                }
                            }
                            int winsNeeded;
                            // A rank up needs the wins the rank requires and the current rank's
                            // item; the win counter then restarts.
                            if ((winsNeeded = AppTHQpuqu.getWinsForRank()) > 0 && AppTHQpuqu.winCount >= winsNeeded
                                    && AppTHQpuqu.getItemCount((long) AppTHQpuqu.getRankItem(AppTHQpuqu.rank)) >= 1)
                            {
                                AppTHQpuqu.rank++;
                                AppTHQpuqu.addItem(AppTHQpuqu.getRankItem(AppTHQpuqu.rank));
                                AppTHQpuqu.rankEarned = true;
                                AppTHQpuqu.winCount = 0;
                                if (AppTHQpuqu.getRankItem(AppTHQpuqu.rank) == 16)
                                {
                                    AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = 152;
                                }
                            }
                        }
                        AppTHQpuqu.player.setExperience(AppTHQpuqu.playerSnapshot.experience, true);
                        AppTHQpuqu.player.setGold(AppTHQpuqu.playerSnapshot.gold, true);
                    }
                }
                AppTHQpuqu.targetCell = -1;
                AppTHQpuqu.battleClock.stop();
                AppTHQpuqu.battlePaused = false;
                AppTHQpuqu.finishBattle(true);
                return;
            }
        case 61:
            return;
        case 62:
            return;
        case 63:
            return;
        case 64:
            AppTHQpuqu.exitRequested = true;
            stopSound();
            return;
        case 65:
            return;
        case 66:
            return;
        case 67:
            AppTHQpuqu.showNextMessage();
            return;
        case 68:
            return;
        case 69:
            AppTHQpuqu.beginLoad(AppTHQpuqu.getScreenMask(18, true), 4, false);
            return;
        case 70:
            AppTHQpuqu.beginLoad(AppTHQpuqu.withCommonMask(6)
                    | (AppTHQpuqu.player != null ? 128 << AppTHQpuqu.player.heroClass : 0), 0, false);
            return;
        case 71:
            // Dismisses the first queued message and shifts the queue down; ids 150 and 148
            // trigger their own clean-up first.
            if (AppTHQpuqu.messageQueue[0] == 150)
            {
                for (int i = 0; i < 7; i++)
                {
                    AppTHQpuqu.statBonuses[i] = 0;
                }
                AppTHQpuqu.statsChanged = false;
            }
            else if (AppTHQpuqu.messageQueue[0] == 148)
            {
                AppTHQpuqu.clearMessages();
            }
            for (int i = 1; i < AppTHQpuqu.messageCount; i++)
            {
                AppTHQpuqu.messageQueue[i - 1] = AppTHQpuqu.messageQueue[i];
            }
            AppTHQpuqu.messageCount--;
            if (AppTHQpuqu.messageCount <= 0)
            {
                AppTHQpuqu.clearMessages();
            }
            requestRepaint(true);
            return;
        case 72:
            {
                if (AppTHQpuqu.rankEarned)
                {
                    AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = 144;
                }
                if (AppTHQpuqu.itemEarned)
                {
                    AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = -1;
                }
                if (!AppTHQpuqu.bonusShown && AppTHQpuqu.getItemCount(16L) == 1)
                {
                    AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = 153;
                    AppTHQpuqu.bonusShown = true;
                }
                // Each full 1000 gold past nextBonusScore adds one more point to a class stat.
                // Example: gold 2500 with nextBonusScore 1000 gives bonus 2 and a new threshold of
                // 3000.
                if (AppTHQpuqu.player.gold >= AppTHQpuqu.nextBonusScore)
                {
                    // one stat point per 1000 gold
                    int bonus = (AppTHQpuqu.player.gold - AppTHQpuqu.nextBonusScore) / 1000 + 1;
                    boolean even = (AppTHQpuqu.player.profile & 1) == 0;
                    // Bytes 8 and 9 of the class's 10 entries in classStats give the bonus stat
                    // for even and odd profiles.
                    byte stat = AppTHQpuqu.classStats[AppTHQpuqu.player.heroClass * 10 + (even ? 8 : 9)];
                    AppTHQpuqu.player.addStat(stat, bonus);
                    AppTHQpuqu.statBonuses[stat] += bonus;
                    AppTHQpuqu.statsChanged = true;
                    AppTHQpuqu.nextBonusScore += bonus * 1000;
                    AppTHQpuqu.player.updateStats();
                }
                // From the second battle on, rank progress messages are queued: 147 when the rank
                // item is held but wins are short, 146 or 145 when it is missing, then 148 if a
                // stage reward exists.
                if (AppTHQpuqu.battleCount >= 2)
                {
                    int message = -1;
                    int winsNeeded = AppTHQpuqu.getWinsForRank();
                    byte rankItem;
                    if (AppTHQpuqu.getItemCount((long) (rankItem = AppTHQpuqu.getRankItem(AppTHQpuqu.rank))) >= 1)
                    {
                        if (AppTHQpuqu.winCount < winsNeeded)
                        {
                            message = 147;
                        }
                    }
                    else if (rankItem != 16)
                    {
                        if (AppTHQpuqu.winCount < winsNeeded)
                        {
                            message = 146;
                        }
                        else
                        {
                            message = 145;
                        }
                    }
                    if (message != -1)
                    {
                        AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = message;
                    }
                    if (AppTHQpuqu.hasStageReward())
                    {
                        AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = 148;
                    }
                }
                if (AppTHQpuqu.statsChanged)
                {
                    AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = 150;
                }
                AppTHQpuqu.triggerEvent((byte) 16, -1, -1);
                return;
            }
        case 73:
            if (!AppTHQpuqu.showNextMessage() && AppTHQpuqu.messageCount <= 0)
            {
                queueCommand(63);
            }
            return;
        case 74:
            {
                // classStats holds 10 bytes per class; bytes 0-3 are two stat and amount pairs for
                // even profiles, 4-7 the same for odd ones.
                boolean even = (AppTHQpuqu.player.profile & 1) == 0;
                byte stat = AppTHQpuqu.classStats[AppTHQpuqu.player.heroClass * 10 + (even ? 0 : 4)];
                byte amount = AppTHQpuqu.classStats[AppTHQpuqu.player.heroClass * 10 + (even ? 2 : 6)];
                AppTHQpuqu.player.addStat(stat, amount);
                AppTHQpuqu.statBonuses[stat] += amount;
                byte secondStat = AppTHQpuqu.classStats[AppTHQpuqu.player.heroClass * 10 + (even ? 1 : 5)];
                byte secondAmount = AppTHQpuqu.classStats[AppTHQpuqu.player.heroClass * 10 + (even ? 3 : 7)];
                AppTHQpuqu.player.addStat(secondStat, secondAmount);
                AppTHQpuqu.statBonuses[secondStat] += secondAmount;
                AppTHQpuqu.statsChanged = true;
                AppTHQpuqu.player.updateStats();
                return;
            }
        case 75:
            AppTHQpuqu.beginLoad(getLoadMask(), 16, false);
            return;
        case 76:
            AppTHQpuqu.beginLoad(getLoadMask(), 1, false);
            return;
        case 77:
            setSoundEnabled(!isSoundOn());
            AppTHQpuqu.settingsChanged = true;
            requestRepaint(false);
            return;
        case 78:
            AppTHQpuqu.beginLoad(AppTHQpuqu.withCommonMask(getLoadMask()), 0, false);
            return;
        case 79:
            AppTHQpuqu.showNextMessage();
            return;
        case 80:
            AppTHQpuqu.battlePhase = 1;
            AppTHQpuqu.resultShown = false;
            return;
        case 81:
            AppTHQpuqu.selectArea(AppTHQpuqu.getRankItem(stageCursor), AppTHQpuqu.player.profile, false);
            return;
        case 82:
            AppTHQpuqu.beginLoad(AppTHQpuqu.getScreenMask(18, true), 0, true);
            return;
        case 83:
            AppTHQpuqu.beginLoad(AppTHQpuqu.getScreenMask(18, true), 8, false);
            return;
        case 84:
            AppTHQpuqu.tutorialState = 2;
            return;
        case 85:
            return;
        case 86:
            queueCommand(63);
            return;
        case 87:
            releaseSplash();
            return;
        case 88:
            AppTHQpuqu.beginLoad(1926, 8, false);
            return;
        case 89:
            AppTHQpuqu.beginLoad(1926, 0, false);
            return;
        case 90:
            app.requestLoad(1926, true);
            return;
        case 91:
            app.requestLoad(getLoadMask(), false);
            return;
        case 92:
            return;
        case 93:
            return;
        case 94:
            AppTHQpuqu.resetProgress();
            return;
        case 95:
            {
                // new game with the chosen class
                AppTHQpuqu.player = new Hero();
                byte heroClass;
                // The low two bits of classCursor give the class, and cursor positions 1 and 3
                // choose the alternate form.
                String name = getString(AppTHQpuqu.getClassName(heroClass = (byte) (classCursor & 3)));
                boolean alternate = classCursor == 1 || classCursor == 3;
                AppTHQpuqu.player.init(name, heroClass, alternate, (byte) 1);
                AppTHQpuqu.player.updateStats();
                AppTHQpuqu.resetProgress();
                AppTHQpuqu.playTime = 0L;
                AppTHQpuqu.pendingAnimations = 0;
                AppTHQpuqu.newGame = true;
                AppTHQpuqu.tutorialState = -1;
                AppTHQpuqu.experienceGained = 0;
                AppTHQpuqu.tutorialMode = 0;
                AppTHQpuqu.currentQuest = -1;
                AppTHQpuqu.winCount = 0;
                AppTHQpuqu.selectArea((byte) 4, AppTHQpuqu.player.profile, true);
                AppTHQpuqu.rank = 0;
                AppTHQpuqu.battleCount = 0;
                AppTHQpuqu.itemEarned = false;
                AppTHQpuqu.rankEarned = false;
                AppTHQpuqu.messageCount = 0;
                AppTHQpuqu.messageQueue[AppTHQpuqu.messageCount++] = 143;
                AppTHQpuqu.nextBonusScore = 1000;
                AppTHQpuqu.bonusShown = false;
                AppTHQpuqu.hasSavedGame = true;
                AppTHQpuqu.battlePhase = 1;
                AppTHQpuqu.resultShown = false;
                return;
            }
        case 96:
            AppTHQpuqu.playerSnapshot = AppTHQpuqu.savedSnapshot;
            return;
        case 97:
            return;
        case 98:
            AppTHQpuqu.showExplanation();
            break;
        default:
            break;
        }
    }

    /**
     * @param target screen, or negative for exit (-1), back (-4), selected item (-2), none (-3);
     *               72 and above select a branch table
     */
    public static final boolean goTo(int target)
    {
        // Branch targets (72 and up) read a start row from table 2 and walk table 3 until a row's
        // condition holds, then run that row's action and target; each branch must contain such a
        // row, since the walk stops only there.
        if (target == 0)
        {
            return false;
        }
        if (target == -3)
        {
            return true;
        }
        if (target == -2)
        {
            // -2 executes the command on the selected menu row of this screen.
            executeCommand(menuItems[selections[currentScreen]]);
        }
        else if (target == -1)
        {
            // -1 exits: screen 0, no commands, then the app is destroyed and the platform
            // notified.
            currentScreen = 0;
            clearCommands();
            app.destroyApp(true);
            app.notifyDestroyed();
        }
        else if (target == -4)
        {
            setScreen(previousScreens[currentScreen], true);
        }
        else
        {
            // Rows of table 3 use the same packing as command entries: condition, action, target.
            if (target >= 72)
            {
                // first branch whose condition holds
                int row = getTableValue(2, target - 72, 0);
                while (true)
                {
                    int entry;
                    if (checkCondition((entry = getTableValue(3, row, 0)) & 0xff))
                    {
                        runAction(entry >> 8 & 0xff);
                        goTo(entry >> 16);
                        return true;
                    }
                    row++;
                }
            }
            setScreen(target, false);
        }
        return true;
    }

    /**
     * @param condition condition id, bit 7 negates it
     */
    public static final boolean checkCondition(int condition)
    {
        // Ids without a case, 0 included, count as true.
        boolean result = true;
        switch (condition & 0x7f)
        {
        case 1:
            result = true;
            break;
        case 2:
            result = false;
            break;
        case 3:
            result = false;
            break;
        case 4:
            result = true;
            break;
        case 5:
            result = AppTHQpuqu.pendingAnimations > 0;
            break;
        case 6:
            result = app.canContinue();
            break;
        case 7:
            result = AppTHQpuqu.canContinueBattle();
            break;
        case 8:
            result = false;
            break;
        case 9:
            result = AppTHQpuqu.spellCooldown == 0;
            break;
        case 10:
            result = AppTHQpuqu.roundOver || AppTHQpuqu.gameOver;
            break;
        case 11:
            result = AppTHQpuqu.selectedCell != -1;
            break;
        case 12:
            result = AppTHQpuqu.cascadeCount > 0;
            break;
        case 13:
            result = AppTHQpuqu.comboActive;
            break;
        case 14:
            result = AppTHQpuqu.fighters[0].health <= 0 || AppTHQpuqu.fighters[1].health <= 0;
            break;
        case 15:
            result = false;
            break;
        case 16:
            result = false;
            break;
        case 17:
            result = AppTHQpuqu.fighters[1].health <= 0;
            break;
        case 18:
            result = true;
            break;
        case 19:
            {
                boolean castable;
                if (AppTHQpuqu.activePlayer == 0)
                {
                    Hero hero = AppTHQpuqu.fighters[AppTHQpuqu.activePlayer];
                    if (AppTHQpuqu.canCast(hero, AppTHQpuqu.findSpell(hero.spells, targetCursor, 45, 45, true))
                            && !AppTHQpuqu.spellLocked && AppTHQpuqu.pendingAnimations <= 0)
                    {
                        castable = true;
                    }
                    else
                    {
                        castable = false;
                    }
                }
                else
                {
                    castable = false;
                }
                result = castable;
                break;
            }
        case 20:
            result = AppTHQpuqu.hintAvailable;
            break;
        case 21:
            result = AppTHQpuqu.spellAvailable;
            break;
        case 22:
            result = AppTHQpuqu.activePlayer == 0 && (!AppTHQpuqu.isQuickBattle() || AppTHQpuqu.tutorialMode == 2);
            break;
        case 23:
            result = AppTHQpuqu.activePlayer == 0;
            break;
        case 24:
            result = AppTHQpuqu.messageCount > 0;
            break;
        case 25:
            result = AppTHQpuqu.isQuickBattle();
            break;
        case 26:
            result = AppTHQpuqu.battleCount == 0;
            break;
        case 27:
            {
                int next;
                result = (next = AppTHQpuqu.getNextItem()) == -1 ? false : AppTHQpuqu.getItemCount((long) next) < 3;
                break;
            }
        case 28:
            result = AppTHQpuqu.settingsChanged;
            break;
        case 29:
            result = AppTHQpuqu.isBattleActive();
            break;
        case 30:
            result = false;
            break;
        case 31:
            result = AppTHQpuqu.battleSaved;
            break;
        case 32:
            result = AppTHQpuqu.hasSavedGame;
            break;
        default:
            break;
        }
        // Example: 0x91 is condition 17 negated, true while the enemy still has health.
        if (condition > 127)
        {
            return !result;
        }
        return result;
    }

    /**
     * Returns at once when nothing asked for a paint, unless column 1's low byte marks the screen
     * as continuously painted or the game is paused. Otherwise it consumes the repaint flags,
     * starts the view stack and lets the screen's case draw. Afterwards graphics is cleared and
     * screenPainted set, which paintFrame waits for before its first-paint steps.
     */
    public static final void paintScreen(Graphics g)
    {
        lastPaintTime = getTime();
        boolean continuous = (getTableValue(0, currentScreen, 1) & 0xff) != 0;
        if (!repaintPending && !continuous && !isPaused())
        {
            return;
        }
        repaintPending = false;
        fullRepaint = fullRepaintPending;
        fullRepaintPending = false;
        beginPaint(g);
        switch (currentScreen)
        {
        case 1:
            AppTHQpuqu.paintMenu(getString(4), false, false, false);
            break;
        case 2:
            if (isFullRepaint())
            {
                AppTHQpuqu.prepareMap(false);
                AppTHQpuqu.updateMap();
                AppTHQpuqu.paintMap(AppTHQpuqu.getMap(), (byte) 1, true, 0);
            }
            break;
        case 3:
            AppTHQpuqu.paintPanel(null, false, false, true, false);
            AppTHQpuqu.paintStatus(getString(7), -1);
            break;
        case 7:
            AppTHQpuqu.paintPanel(null, true, false, false, false);
            break;
        case 9:
            graphics.setColor(0);
            fillRect(graphics, 0, 0, bufferWidth, bufferHeight);
            break;
        case 10:
            AppTHQpuqu.paintMenu(getString(4), false, false, false);
            break;
        case 11:
            AppTHQpuqu.paintSettings(null, false);
            break;
        case 12:
            AppTHQpuqu.paintPanel(null, false, false, true, false);
            break;
        case 13:
            AppTHQpuqu.paintList(null, getString(42), false, true, (byte) 0, false);
            break;
        case 14:
            AppTHQpuqu.paintMenu(null, false, false, false);
            break;
        case 16:
            AppTHQpuqu.paintIntro();
            break;
        case 17:
            AppTHQpuqu.paintIntro();
            break;
        case 18:
            AppTHQpuqu.paintPanel(null, false, false, true, false);
            if (AppTHQpuqu.hasSavedGame && !AppTHQpuqu.resultShown && isFullRepaint())
            {
                AppTHQpuqu.paintHero(AppTHQpuqu.player);
            }
            break;
        case 20:
            AppTHQpuqu.paintBattle(true);
            break;
        case 21:
            AppTHQpuqu.paintBattle(true);
            break;
        case 22:
            AppTHQpuqu.paintBattle(true);
            break;
        case 23:
            AppTHQpuqu.paintBattle(true);
            break;
        case 24:
            AppTHQpuqu.paintBattle(true);
            break;
        case 25:
            AppTHQpuqu.paintBattle(true);
            break;
        case 26:
            AppTHQpuqu.paintBattle(true);
            break;
        case 27:
            AppTHQpuqu.paintBattle(true);
            break;
        case 28:
            AppTHQpuqu.paintBattle(true);
            break;
        case 29:
            AppTHQpuqu.paintBattle(true);
            break;
        case 30:
            AppTHQpuqu.paintBattle(true);
            break;
        case 31:
            if (!AppTHQpuqu.needsRedraw && !isFullRepaint())
            {
                break;
            }
            AppTHQpuqu.paintBattle(false);
            AppTHQpuqu.needsRedraw = false;
            break;
        case 32:
            AppTHQpuqu.paintPanel(null, true, false, false, false);
            break;
        case 33:
            AppTHQpuqu.paintPanel(null, true, false, false, false);
            break;
        case 34:
            AppTHQpuqu.paintGrid(null, true, (byte) 1, false, 0, false);
            break;
        case 35:
            AppTHQpuqu.paintList(null, getString(43), true, true, (byte) 0, false);
            break;
        case 36:
            AppTHQpuqu.paintList(null, getString(45), true, true, (byte) 0, false);
            break;
        case 37:
            AppTHQpuqu.paintMenu(getString(5), false, true, false);
            break;
        case 38:
            AppTHQpuqu.paintBattle(true);
            break;
        case 39:
            AppTHQpuqu.paintMenu(getString(5), true, true, false);
            break;
        case 40:
            AppTHQpuqu.paintList(null, null, true, true, (byte) 1, false);
            break;
        case 41:
            AppTHQpuqu.paintDialog(null, true, false);
            break;
        case 42:
            AppTHQpuqu.paintList(null, null, true, true, (byte) 1, false);
            break;
        case 45:
            AppTHQpuqu.paintMenu(getString(5), true, true, false);
            break;
        case 46:
            AppTHQpuqu.paintList(null, getString(47), true, true, (byte) 1, false);
            break;
        case 47:
            AppTHQpuqu.paintMenu(getString(4), false, true, false);
            break;
        case 48:
            AppTHQpuqu.paintMenu(getString(4), false, false, false);
            break;
        case 49:
            AppTHQpuqu.paintMenu(getString(4), false, false, false);
            break;
        case 50:
            AppTHQpuqu.paintMenu(getString(5), false, false, false);
            break;
        case 51:
            AppTHQpuqu.paintMenu(getString(5), true, false, false);
            break;
        case 52:
            if (AppTHQpuqu.messageCount > 0)
            {
                AppTHQpuqu.paintList(null, null, false, true, (byte) 1, false);
            }
            break;
        case 53:
            AppTHQpuqu.paintList(null, null, false, true, (byte) 0, false);
            break;
        case 54:
            AppTHQpuqu.paintMenu(getString(5), true, false, false);
            break;
        case 55:
            AppTHQpuqu.paintList(null, getString(44), false, true, (byte) 0, false);
            break;
        case 56:
            AppTHQpuqu.paintMenu(getString(6), true, false, false);
            break;
        case 57:
            AppTHQpuqu.paintStageSelect();
            break;
        case 58:
            AppTHQpuqu.paintMenu(getString(4), false, false, false);
            break;
        case 59:
            AppTHQpuqu.paintPanel(getString(79), false, false, true, false);
            break;
        case 60:
            if (isFullRepaint())
            {
                AppTHQpuqu.paintGrid(null, false, (byte) 1, false, 0, false);
            }
            break;
        case 61:
            paintSplash();
            break;
        case 62:
            AppTHQpuqu.paintPanel(null, false, false, true, false);
            AppTHQpuqu.paintStatus(getString(8), -1);
            break;
        case 63:
            AppTHQpuqu.paintDialog(null, false, false);
            break;
        case 64:
            AppTHQpuqu.paintGrid(null, false, (byte) 1, false, 0, false);
            break;
        case 65:
            AppTHQpuqu.paintShop();
            break;
        case 66:
            AppTHQpuqu.paintGrid(null, false, (byte) 2, true, 0, false);
            break;
        case 67:
            AppTHQpuqu.paintMenu(getString(4), true, false, false);
            break;
        case 68:
            AppTHQpuqu.paintMenu(getString(4), true, false, false);
            break;
        case 69:
            AppTHQpuqu.paintList(null, getString(46), false, true, (byte) 0, false);
            break;
        case 70:
            AppTHQpuqu.paintMenu(getString(5), true, false, false);
            break;
        case 71:
            AppTHQpuqu.paintMenu(getString(4), false, false, false);
            break;
        default:
            break;
        }
        graphics = null;
        fullRepaint = false;
        screenPainted = true;
    }

    /**
     * When the menu's current command changes, the softkeys in slots 0 and 5 are cleared and the
     * new command added (its table 1 slot decides where). When the menu offers no command, the
     * screen's own commands are rebuilt.
     */
    public static final void updateActiveMenu()
    {
        if (activeMenu != null)
        {
            int command = activeMenu.getCommand();
            if (activeCommand != command)
            {
                removeCommand(softkeys[0]);
                removeCommand(softkeys[5]);
                if (command != -128)
                {
                    activeCommand = command;
                    addCommand(command);
                }
                else
                {
                    activeCommand = -128;
                    refreshCommands();
                }
                requestRepaint(true);
            }
        }
    }

    /**
     * Rebuilds softkeys and menu rows only if some command's condition no longer matches what is
     * shown; skipped during setScreen.
     */
    public static final void refreshCommands()
    {
        if (!changingScreen)
        {
            if (!commandsChanged())
            {
                return;
            }
            clearCommands();
            buildCommands();
            requestRepaint(true);
        }
    }

    /**
     * Resets the first-paint flags and runs the enter action (bits 16-23 of column 0). It sets up
     * the menu (type 1) or clamps a list selection (type 2), builds the commands and starts the
     * screen timer. If command 60's condition holds here, bits 16 up of column 1 give the
     * duration, and 0 means no limit.
     */
    private static final void enterScreen()
    {
        firstPaintActionDone = false;
        screenPainted = false;
        threadStarted = false;
        runAction(getTableValue(0, currentScreen, 0) >> 16 & 0xff);
        int menuType;
        if ((menuType = getTableValue(0, currentScreen, 2) & 0xff) == 1)
        {
            setupScreenMenu();
        }
        else if (menuType == 2)
        {
            listSize = getSelectionCount();
            listSelection = getSelection();
            if (listSelection >= listSize)
            {
                listSelection = listSize - 1;
                setSelection(listSelection);
            }
        }
        buildCommands();
        clock.update();
        screenStart = getTime();
        if (checkCondition(getCommandTarget(60) & 0xff))
        {
            int duration;
            if ((duration = getTableValue(0, currentScreen, 1) >>> 16) > 0)
            {
                screenEnd = screenStart + duration;
                return;
            }
            screenEnd = Integer.MAX_VALUE;
        }
    }

    /**
     * Runs the first-paint action if the screen never painted, so it runs exactly once per visit,
     * then the leave action (bits 8-15). Afterwards it drops the menu, list state, commands and
     * key times.
     */
    private static final void leaveScreen()
    {
        int actions = getTableValue(0, currentScreen, 0);
        if (!firstPaintActionDone)
        {
            runAction(actions >>> 24);
            firstPaintActionDone = true;
        }
        runAction(actions >> 8 & 0xff);
        if (activeMenu != null)
        {
            KeyState.current = null;
        }
        activeMenu = null;
        listSize = 0;
        listSelection = 0;
        clearCommands();
        clearKeyTimes();
    }

    /**
     * @return the command entry for the current screen, 0 if none
     */
    public static final int getCommandTarget(int command)
    {
        // Table 4 rows pair a key of screen | command << 16 with the command's packed entry; the
        // search is linear and the first match wins. Example: command 60 on screen 18 uses key 18
        // | 60 << 16 = 3932178.
        int key = currentScreen | command << 16;
        int table = 4;
        int rows = tables[table].length / tableColumns[table];
        for (int row = 0; row < rows; row++)
        {
            if (getTableValue(4, row, 0) == key)
            {
                return getTableValue(4, row, 1);
            }
        }
        return 0;
    }

    /**
     * Adds each command whose bit is set in the screen's mask and whose condition holds, in
     * command order. It then clamps the screen's selection to the menu rows and lets the active
     * menu place its command.
     */
    private static final void buildCommands()
    {
        int command = 0;
        for (long mask = commandMasks[currentScreen]; mask != 0L; mask >>= 1)
        {
            if (mask % 2L != 0L && checkCondition(getCommandTarget(command) & 0xff))
            {
                addCommand(command);
            }
            command++;
        }
        int selection;
        // Example: with 3 rows and a stored selection of 5, the selection becomes 2.
        if ((selection = selections[currentScreen]) > 0 && selection > menuItemCount - 1)
        {
            selections[currentScreen] = menuItemCount - 1;
        }
        activeCommand = -128;
        updateActiveMenu();
    }

    /**
     * Table 1 gives each command a slot: 2 appends it to the menu rows, and any other value names
     * the softkey slot it takes over.
     */
    public static final void addCommand(int command)
    {
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2)
        {
            menuItems[menuItemCount++] = command;
            return;
        }
        softkeys[slot] = command;
    }

    /**
     * Removes the first matching menu row, shifting the rest up, or empties the command's softkey
     * slot whatever it currently holds.
     */
    public static final void removeCommand(int command)
    {
        if (command == -128)
        {
            return;
        }
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2)
        {
            for (int i = 0; i < menuItemCount; i++)
            {
                if (menuItems[i] == command)
                {
                    System.arraycopy(menuItems, i + 1, menuItems, i, menuItems.length - (i + 1));
                    menuItemCount--;
                    return;
                }
            }
            return;
        }
        softkeys[slot] = -128;
    }

    /**
     * True as soon as one masked command's shown state disagrees with its condition.
     */
    private static final boolean commandsChanged()
    {
        int command = 0;
        for (long mask = commandMasks[currentScreen]; mask != 0L; mask >>= 1)
        {
            if (mask % 2L != 0L)
            {
                if (checkCondition(getCommandTarget(command) & 0xff))
                {
                    if (!isCommandShown(command))
                    {
                        return true;
                    }
                }
                else if (isCommandShown(command))
                {
                    return true;
                }
            }
            command++;
        }
        return false;
    }

    /**
     * Menu commands are looked up among the rows; softkey commands must occupy their own slot.
     */
    private static final boolean isCommandShown(int command)
    {
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2)
        {
            boolean found = false;
            for (int i = 0; i < menuItemCount; i++)
            {
                if (menuItems[i] == command)
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                return true;
            }
            return false;
        }
        if (softkeys[slot] == command)
        {
            return true;
        }
        return false;
    }

    /**
     * clears and resets
     */
    public static final void clearCommands()
    {
        // Empties the menu rows and sets all six softkey slots to -128.
        menuItemCount = 0;
        for (int i = 0; i < softkeys.length; i++)
        {
            softkeys[i] = -128;
        }
    }

    /**
     * Titles for the screens that getScreenTitle hands to the subclass.
     */
    public abstract String getScreen66Title();

    public abstract String getScreen64Title();

    public abstract String getScreen60Title();

    public abstract String getScreen53Title();

    public abstract String getScreen52Title();

    public abstract String getScreen42Title();

    public abstract String getScreen40Title();

    public abstract String getScreen34Title();

    public abstract String getScreen17Title();

    public abstract String getScreen16Title();
}
