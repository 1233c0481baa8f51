import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    public static GameScreen gameCanvas;
    public static Display display;
    public static AppTHQpuqu app;
    public static final Object lock = new Object();
    public static javax.microedition.lcdui.Graphics graphics;
    private static int[] indexBuffer = {3, 3, 3};
    private static int[] indexBuffer3 = {3, 3, 3};
    public static int[] indexBuffer2;
    public static final byte[] dataBuffer;

    private static boolean paused2;
    private static boolean layoutReady;
    private static long lastTickTime;
    private static boolean flagH;

    private static byte[][] fontData;
    private static int fontCount;
    private static byte[][] glyphMapA;
    private static short[][] animData;

    private static long actionBits;
    private static long flagsA;
    private static long elapsedTime;
    private static long flagsC;

    private static int frameCount;
    private static String currentLanguage;

    private static final Menu[] menuItems;

    private static char alignmentTag;
    // widest line measured so far
    private static int widthBudget;

    public static int slotM;
    public static int slotN;
    public static int slotO;
    public static int prevState;
    public static int nextState;
    public static int hp;
    public static int mp;
    public static int slotT;
    public static int delay;
    public static int slotV;
    public static int slotW;

    private static Thread[] gameThreads;

    private static Image[] cachedImages;

    private static int cursorIndex;
    private static int animPhase;
    public static int dirtyFlag;

    public static volatile int gameState;

    private static boolean inputLocked;

    private static int[] chunkSizes;

    private static final FontCache defaultHandler;
    private static int curLayer;

    private static int[] paramBuffer;

    private static int[] buffer;

    private static int cursorX;
    private static int baseTime;
    private static int cursor;

    private static boolean busy;
    private static boolean dirty3;
    private static boolean exitRequested;

    private static Menu activeMenu;

    private static int minIndex;
    private static int maxIndex;
    private static boolean flagOne;

    private static int alpha;

    public static int[] indexBuffer4;

    /**
     * Returns how many characters from start fit on one line of the given width, counting any
     * consumed trailing whitespace or '|'. Returns 0 for empty text or when start is at or past
     * the end. widthBudget is raised to the widest fitting break seen, and is never lowered here.
     */
    public static final int measureLine(int index, int width, String text, int start) {
        int textLength;
        if ((textLength = text.length()) >= 1 && start < textLength) {
            int breakPos = -1;
            boolean lineEnd = false;
            int pos = start;
            int spacing = 0;
            // Sets alignmentTag from the nearest alignment tag before start within the same
            // paragraph.
            scanTagType(text, start - 2);
            // indented paragraphs start one tab further in
            int lineWidth = 'i' == alignmentTag ? ScreenSize.width / 10 : 0;
            while (!lineEnd && lineWidth < width && pos < textLength) {
                // Spacing belongs to the previous character. It is added only once another
                // character follows, so the last character adds none.
                lineWidth += spacing;
                char ch = text.charAt(pos);
                spacing = getCharSpacing(index, ch);
                if (ch == '{') {
                    pos++;
                    // Tag characters up to '}' take no width. Only "{t}" changes the width, and
                    // the character after the tag is measured here.
                    for (; ch != '}' && pos < textLength; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            int tabWidth = ScreenSize.width / 10;
                            // Snap to the next tab stop. With a width of 240 the stop is 24, so 30
                            // becomes 48 and 48 becomes 72. A position already on a stop still
                            // moves on.
                            lineWidth = (lineWidth / tabWidth + 1) * tabWidth;
                        }
                    }
                    if (pos < textLength) {
                        lineWidth += spacing;
                        ch = text.charAt(pos);
                        spacing = getCharSpacing(index, ch);
                        lineWidth += getCharAdvance(index, ch);
                    }
                } else {
                    lineWidth += getCharAdvance(index, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen directly after a visible character is a break point. Breaking at
                    // breakPos + 1 keeps the hyphen on this line.
                    if (pos > 0 && ch == '-' && lineWidth < width) {
                        char prev;
                        if ((prev = text.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakPos = pos;
                            if (lineWidth > widthBudget) {
                                widthBudget = lineWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // '_' marks an invisible break point
                    if (ch == '_' && lineWidth < width) {
                        breakPos = pos;
                        if (lineWidth > widthBudget) {
                            widthBudget = lineWidth;
                        }
                        pos++;
                        // Take off both the marker's advance and its spacing. The next pass adds
                        // that spacing back, so the marker ends up with no width at all.
                        lineWidth -= getCharAdvance(index, ch) + spacing;
                        continue;
                    }
                    if (ch == '|') {
                        lineEnd = true;
                        pos++;
                        continue;
                    }
                    // A character is kept only while the line still fits. The one that overflows
                    // is not consumed, so it begins the next line.
                    if (0 < lineWidth && lineWidth < width) {
                        pos++;
                    }
                    continue;
                }
                if (pos < textLength - 1) {
                    char next;
                    // A space before a digit is a break point only when the character before the
                    // space is not a digit. This keeps "1 000" together.
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        // keep numbers together with a preceding number
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakPos = pos;
                            if (lineWidth > widthBudget) {
                                widthBudget = lineWidth;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                        if (lineWidth > widthBudget) {
                            widthBudget = lineWidth;
                        }
                    }
                } else {
                    breakPos = pos;
                    if (lineWidth > widthBudget) {
                        widthBudget = lineWidth;
                    }
                }
                pos++;
            }
            // When the loop stopped at a non-space character, fall back to just after the last
            // break point so the overflowing word moves down whole. With no break point, the line
            // is cut at pos.
            if (!lineEnd && pos < textLength) {
                char ch;
                if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                    // skip the whitespace after the line
                    while ((ch == ' ' || ch == '\t') && pos < textLength) {
                        ch = text.charAt(pos);
                        pos++;
                    }
                } else if (breakPos > -1) {
                    pos = breakPos + 1;
                }
            }
            if (lineWidth < width && lineWidth > widthBudget) {
                widthBudget = lineWidth;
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
            // Alignment for this line comes from the last alignment tag at or before the line's
            // end within its paragraph.
            scanTagType(text, offset + lineLength - 2);
            // font starts at -1, so the first line looks back to its paragraph start. Later lines
            // keep the font unless they begin a new paragraph.
            font = pickTagColor(font, text, offset, headerFont, bodyFont);
            drawTextSegment(graphics, font, text, offset, lineLength, limit, x, y, anchor, stripUnderscores, unpackRectWidth(getClipRect()));
            y = y + getFontHeight(font) + 0;
            // Offsets advance by each stored length, so lineLengths[first..first+lineCount) must
            // cover the text in order from start.
            offset += lineLength;
        }
    }

    /**
     * Returns headerValue for a paragraph that begins with "{h}", and defaultValue otherwise. When
     * current >= 0 and the line is mid-paragraph, current is kept.
     */
    public static final int pickTagColor(int current, String text, int offset, int headerValue, int defaultValue)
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
                        return headerValue;
                    }
                    if (ch == '|') {
                        return defaultValue;
                    }
                    // next and afterNext always hold the two characters after i, so the window
                    // checks "{h}" at every position looking back.
                    afterNext = next;
                    next = ch;
                }
            }
            return defaultValue;
        }
        if (offset > 0 && text.charAt(offset - 1) != '|') {
            return current;
        }
        if (length - offset > 2 && text.charAt(offset) == '{' && text.charAt(offset + 1) == 'h' && text.charAt(offset + 2) == '}') {
            return headerValue;
        }
        return defaultValue;
    }

    public static final int findIconMarker(String text, char tag, int from, int end)
    {
        // index < end - 2 requires the whole three-character tag to lie before end. Returns -1
        // when there is none.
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
        int measureLength = length;
        // Only limit characters are drawn, but measureLength keeps the full length. Centred text
        // is placed for its final width and does not shift as limit grows.
        if (limit >= 0) {
            length = limit;
        }

        char ch;
        // Trailing spaces, tabs and '|' are never drawn.
        while (length > 0 && ((ch = text.charAt(offset + length - 1)) == ' ' || ch == '\t' || ch == '|')) {
            length--;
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
            // Text up to and including "{r}" is drawn here. The rest is drawn by the recursive
            // call below.
            end = marker + 3;
        }

        if (alignmentTag != '\0') {
            if (alignmentTag == 'c') {
                // Centre: set HCENTER (1) and clear LEFT|RIGHT (0xc).
                anchor = (anchor | 1) & ~0xc;
            } else {
                // Any other tag forces LEFT (4) and clears HCENTER|RIGHT (9).
                anchor = (anchor | 4) & ~9;
                if (alignmentTag == 'i') {
                    int indent = text.indexOf("{i}", offset);
                    // No indent when "{i}" lies inside this line, after its first character and
                    // not directly after another tag.
                    boolean tagInLine = offset < indent && indent < offset + length && text.charAt(indent - 1) != '}';
                    if (!tagInLine) {
                        x += ScreenSize.width / 10;
                    }
                }
            }
        }

        if ((anchor & 1) != 0) {
            // Shift binds looser than minus, so this is (areaWidth - width) / 2. For an area of
            // 240 and text of 100, x grows by 70. Pieces are then drawn LEFT-anchored from that x.
            x += areaWidth - getTextWidthRange(font, text, offset, measureLength) >> 1;
            anchor = (anchor & ~1) | 4;
        } else if ((anchor & 8) != 0) {
            x += areaWidth;
        }

        int segmentStart = offset;
        // Draws the text between tags one piece at a time. Tags themselves are never drawn.
        for (int brace = text.indexOf('{', segmentStart); brace >= 0 && brace < end; brace = text.indexOf('{', segmentStart)) {
            x += drawTextObject(font, graphics, text, segmentStart, brace - segmentStart, x, y, anchor);
            // With no closing brace before end, drawing stops at the '{'.
            if ((segmentStart = text.indexOf('}', segmentStart)) < 0 || segmentStart >= end) {
                segmentStart = end;
                break;
            }
            // Checks the character just before '}', so "{t}" moves x to the next tab stop.
            if (text.charAt(segmentStart - 1) == 't') {
                int tabWidth = ScreenSize.width / 10;
                x = (x / tabWidth + 1) * tabWidth;
            }
            segmentStart++;
        }

        drawTextObject(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
        if (end < offset + length) {
            // The rest after "{r}" goes right-aligned. Anchor 24 is TOP|RIGHT, and with x = 0 the
            // RIGHT branch puts it at areaWidth.
            drawTextSegment(graphics, font, text, end, length + offset - end, limit, 0, y, 24, stripUnderscores, areaWidth);
        }

    }

    /**
     * Walks back from start to the paragraph start ('|'). It stores the first "{l}", "{c}" or
     * "{i}" found, or 0 if none. A negative start gives 0.
     */
    private static final void scanTagType(String s, int start) {
        for (int i = start; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == 124) // '|'
            {
                alignmentTag = 0;
                return;
            }
            if (c == 125 && i > 1 && s.charAt(i - 2) == 123) // '}' and '{'
            {
                char c1 = s.charAt(i - 1);
                if (c1 == 108 || c1 == 99 || c1 == 105) // 'l', 'c', 'i'
                {
                    alignmentTag = c1;
                    return;
                }
            }
        }

        alignmentTag = 0;
    }

    // ============ Menu ============

    public static Menu createBlankItem() {
        return new Menu(0);
    }

    public static Menu createFlaggedItem() {
        Menu item = new Menu(0);
        // Same as a blank item, but marked selectable.
        item.selectable = true;
        return item;
    }

    public static void buildMenus() {
        initEntry(createBlankItem(), 0, LayoutRects.rectDefault, 10, 8, 11);
        initEntry(createFlaggedItem(), 1, LayoutRects.rectDefault, 10, 8, 11);
        initEntry(createFlaggedItem(), 2, LayoutRects.rectWide, 0, 0, 11);
        initEntry(createFlaggedItem(), 3, LayoutRects.rectDefault, 0, 0, 11);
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
            case 1:  return slotO;
            case 15: return slotM;
            case 26: return nextState;
            case 27: return nextState;
            case 52: return slotN;
            case 63: return slotM;
            case 64: return slotV;
            case 65: return hp;
            case 66: return mp;
            case 67: return slotT;
            case 68: return delay;
            case 69: return slotW;
            case 71: return nextState;
            case 72: return nextState;
            case 73: return prevState;
            case 92: return slotM;
            case 136: return nextState;
            default:
                return getCurrentValue();
        }
    }

    public static final void setStateValue(int value) {
        int oldValue = getStateValue();
        switch (getCurrentState()) {
            case 1:  slotO = value; break;
            case 15: slotM = value; break;
            case 26: nextState = value; break;
            case 27: nextState = value; break;
            case 52: slotN = value; break;
            case 63: slotM = value; break;
            case 64: slotV = value; break;
            case 65: hp = value; break;
            case 66: mp = value; break;
            case 67: slotT = value; break;
            case 68: delay = value; break;
            case 69: slotW = value; break;
            case 71: nextState = value; break;
            case 72: nextState = value; break;
            case 73: prevState = value; break;
            case 92: slotM = value; break;
            case 136: nextState = value; break;
            default:
                setCurrentValue(value);
                break;
        }
        // advance runs only when the value changed. The old value is read first, while the state
        // is still the same.
        if (value != oldValue) {
            advance();
        }
    }

    public static final int getStateLimit() {
        switch (getCurrentState()) {
            case 1:  return 3;
            // Inside case 15 the test is always true, so state 15 gives 4. States 63 and 92 give
            // 7.
            case 15: return (getCurrentState() == 15) ? 4 : 7;
            case 26: return AppTHQpuqu.getBaseLimit();
            case 27: return AppTHQpuqu.getBaseLimit();
            case 52: return getLanguageCount();
            case 63: return (getCurrentState() == 15) ? 4 : 7;
            case 64: return 2;
            case 65: return AppTHQpuqu.getSpeedLimit();
            case 66: return AppTHQpuqu.getRangeLimit();
            case 67: return AppTHQpuqu.getUnitLimit(AppTHQpuqu.defaultUnit.primaryRef);
            case 68: return AppTHQpuqu.getUnitLimit(AppTHQpuqu.defaultUnit.secondaryRef);
            case 69: return app.getAppLimit();
            case 71: return AppTHQpuqu.getBaseLimit();
            case 72: return AppTHQpuqu.getBaseLimit();
            case 73: return 13;
            case 92: return (getCurrentState() == 15) ? 4 : 7;
            case 136: return AppTHQpuqu.getBaseLimit();
            default:
                return getBaseValue();
        }
    }

    public static final int getLimitForState(int index) {
        switch (getCurrentState()) {
            case 26: return AppTHQpuqu.getTextLimit();
            case 27: return AppTHQpuqu.getTextLimit();
            case 66: return AppTHQpuqu.getHeightLimit();
            case 67: return AppTHQpuqu.getWidthLimit();
            case 68: return AppTHQpuqu.getDepthLimit();
            case 71: return AppTHQpuqu.getTextLimit();
            case 72: return AppTHQpuqu.getTextLimit();
            case 136: return AppTHQpuqu.getTextLimit();
            default:
                return AppTHQpuqu.getLimitAt(index);
        }
    }

    public static final String getStringAt(int index) {
        switch (getCurrentState()) {
            case 1:  return AppTHQpuqu.getItemName(index);
            case 15: return AppTHQpuqu.getEntryName(index);
            case 26: return AppTHQpuqu.getLabelText(index);
            case 27: return AppTHQpuqu.getLabelText(index);
            case 52: return getLanguageNames()[index];
            case 63: return AppTHQpuqu.getEntryName(index);
            case 64: return AppTHQpuqu.getHintText(index);
            case 65: return AppTHQpuqu.getDescText(index);
            case 66: return AppTHQpuqu.getTitleAt(index);
            case 67: return AppTHQpuqu.getOwnerName(index);
            case 68: return AppTHQpuqu.getFlavorText(index);
            case 69: return app.getAppText(index);
            case 71: return AppTHQpuqu.getLabelText(index);
            case 72: return AppTHQpuqu.getLabelText(index);
            case 73: return AppTHQpuqu.getDetailText(index);
            case 92: return AppTHQpuqu.getEntryName(index);
            case 136: return AppTHQpuqu.getLabelText(index);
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

    /**
     * The slot a thread occupies is also the task it runs. A thread not found in a slot does
     * nothing. Exceptions from the task are swallowed, so the slot is still released.
     */
    public final void run() {
        int slot;
        synchronized (gameThreads) {
            if ((slot = findThreadSlot()) == -1)
                return;
        }
        try {
            runTask(slot);
        } catch (Exception ignored) {
        }
        synchronized (gameThreads) {
            // Clear the slot only if it still holds this thread. If another thread was started
            // into the slot meanwhile, clearing would lose it.
            if (!isOtherThread(slot))
                clearThreadSlot(slot);
        }
    }

    public static final boolean isOtherThread(int i) {
        synchronized (gameThreads) {
            return gameThreads[i] != Thread.currentThread();
        }
    }

    public static final void clearThreadSlot(int i) {
        synchronized (gameThreads) {
            gameThreads[i] = null;
        }
    }

    public static final void startThread(int i) {
        startThreadWithPriority(i, 1);
    }

    public static final void startThreadWithPriority(int i, int priority) {
        Thread thread = new Thread(app);
        thread.setPriority(priority);
        synchronized (gameThreads) {
            // The slot is filled before start(), so the new thread finds itself in findThreadSlot.
            gameThreads[i] = thread;
        }
        thread.start();
    }

    private static final int findThreadSlot() {
        Thread currentThread = Thread.currentThread();
        // Only slots 0 to 3 are searched, so gameThreads needs at least four entries.
        for (int i = 0; i < 4; i++)
            if (gameThreads[i] == currentThread)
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
        for (int i = 12000 - getElapsedPercent(); i >= 100; i = 12000 - getElapsedPercent())
            try {
                // Each pass sleeps the whole remaining time, then re-checks. The loop ends once
                // under 100 remains.
                Thread.sleep(i);
            } catch (Exception ignored) {
            }
        // Held under lock so the command cannot run in the middle of a painted frame.
        synchronized (lock) {
            dispatchCommand(72);
        }
    }

    public static void releaseSplashImages() {
        cachedImages = null;
    }

    public static final void loadSplashImages() {
        cachedImages = new Image[4];
        for (int i = 0; i < 4; i++)
            cachedImages[i] = loadImage("/splash" + (i + 1) + ".png");

        initTables();
    }

    private static final void drawSplash() {
        int i = getElapsedPercent();
        int j = cursorIndex;
        // Move to the next splash image after 3000 of elapsed time, stopping at the fourth image
        // (index 3).
        if (i - animPhase > 3000 && j < 3)
            j++;
        if (!shouldDraw() && j == cursorIndex)
            return;
        clearScreen(j);
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on screen.
        graphics.drawImage(cachedImages[j], ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
        if (cursorIndex != j) {
            cursorIndex = j;
            animPhase = i;
            // The previous image is dropped once it is replaced and is never drawn again.
            if (cursorIndex > 0)
                cachedImages[cursorIndex - 1] = null;
        }
    }

    private static final void clearScreen(int i) {
        setClip(graphics, 0, 0, ScreenSize.width, ScreenSize.height);
        int color = 0xffffff;
        graphics.setColor(color);
        fillRect(graphics, 0, 0, ScreenSize.width, ScreenSize.height);
    }

    // ============ Pause / Resume / Stop ============

    @Override
    public void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void suspendGame() {
        synchronized (lock) {
            dirtyFlag++;
            updateAudio();
        }
    }

    /**
     * The empty block returns only once no other thread holds lock, such as one painting a frame.
     */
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

    public static final void paintFrame(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        // The whole frame is drawn under lock so game state cannot change while it is painted. The
        // pause bar sits over the game and under the charset and status.
        synchronized (lock) {
            paint(graphics, x, y);
            if (isPaused())
                drawBottomBar(graphics);
            drawCharset(graphics, x, y);
            drawStatus(graphics, x, y);
        }
    }

    private static final void drawBottomBar(javax.microedition.lcdui.Graphics graphics) {
        // The bar is a third of the screen high, but never under 44 pixels.
        int h = max(44, ScreenSize.height / 3);
        int bx = 0, by = ScreenSize.height - h, bw = ScreenSize.width, bh = h;
        int fg = 0x000000;
        graphics.setColor(fg);
        fillRect(graphics, bx, by, bw, bh);
        int top = by + 2;
        int line = 0xCCCCCC;
        graphics.setColor(line);
        drawLine(graphics, 1, top, bx + bw - 2, top);
        graphics.setFont(getDefaultFont());
        // Anchor 17 is TOP|HCENTER. 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so swapped picks the
        // corner for the resume label.
        graphics.drawString(getPausedText(), bw >> 1, by + 6, 17);
        String resume = getResumeText();
        if (LayoutRects.swapped)
            graphics.drawString(resume, bx + bw - 2, by + bh - 2, 40);
        else
            graphics.drawString(resume, bx + 2, by + bh - 2, 36);
    }

    public static final boolean isPaused() {
        if (gameState == 2)
            return true;
        return false;
    }

    // ============ Resume / Pause game ============

    public static final void resumeGame(boolean flag) {
        clearActionBits();
        clearKeyBits();
        // Only paused (2) becomes running (1). Action and key bits are cleared in either case.
        if (gameState == 2) {
            gameState = 1;
            pauseTimer();
            openMainMenu();
            resumeAll();
            markDirty(true);
            gameCanvas.refresh();
        }
    }

    public static final void pauseGame() {
        if (inputLocked)
            return;
        // Only running (1) becomes paused (2). The call does nothing while inputLocked is set.
        if (gameState == 1) {
            gameState = 2;
            clearActionBits();
            clearKeyBits();
            pauseAll();
            markDirty(true);
            resumeTimer();
            openHelp();
            gameCanvas.refresh();
        }
    }

    public final void shutdownGame() {
        synchronized (lock) {
            resetTimer();
            openAbout();
            // In state 80, flushAll is skipped.
            if (getCurrentState() == 80)
                return;
            flushAll();
        }
    }

    public final void startGame() {
        synchronized (lock) {
            if (gameState == 0) {
                // Enters the paused state first so that resumeGame runs its full setup and moves
                // the state to running (1). The gameState == 0 check makes this happen once.
                gameState = 2;
                setApp(((AppTHQpuqu) (this)));
                loadDatabase();
                resumeGame(true);
                display.setCurrent(gameCanvas);
                loadSplashImages();
            }
        }
    }

    // ============ Timer methods ============

    public static final int getFrameTime() {
        FontCache fontCache;
        return (fontCache = defaultHandler).time;
    }

    public static final int getElapsedPercent() {
        // Never exceeds getRangeSpan, because the frame time is clamped to cursor.
        return min(getFrameTime() - baseTime, cursor - baseTime);
    }

    public static final int getRangeSpan() {
        return cursor - baseTime;
    }

    // ============ Widget / menu methods ============

    public static final int getCurrentState() {
        return curLayer;
    }

    public static final FontCache getTimer() {
        return defaultHandler;
    }

    public static final String getLeftLabel() {
        int i;
        // -128 marks an empty command slot. The left label falls back from slot 0 to slot 5, and
        // the right label from 1 to 3.
        if ((i = paramBuffer[0]) == -128)
            i = paramBuffer[5];
        if (i == -128)
            return null;
        return getSecondaryString(i);
    }

    public static final String getRightLabel() {
        int i;
        if ((i = paramBuffer[1]) == -128)
            i = paramBuffer[3];
        if (i == -128)
            return null;
        return getSecondaryString(i);
    }

    public static final int getRightKey() {
        int i;
        if ((i = paramBuffer[1]) == -128)
            i = paramBuffer[3];
        return i;
    }

    public static final boolean fireAction(int index) {
        int i;
        // Returns false and dispatches nothing for an empty slot.
        if ((i = paramBuffer[index]) == -128)
            return false;
        dispatchCommand(i);
        return true;
    }

    public static final int getBaseValue() {
        return cursorX;
    }

    public static final int getCurrentValue() {
        return chunkSizes[curLayer];
    }

    public static final void setCurrentValue(int value) {
        chunkSizes[curLayer] = value;
        markDirty(false);
    }

    public static final String getStringFromTable(int index) {
        return getSecondaryString(buffer[index]);
    }

    public static final int getTableValue(int index) {
        // Indexes at or past cursorX, the entry count, read as the empty marker -128.
        if (cursorX <= index)
            return -128;
        return buffer[index];
    }

    public static final void markDirty(boolean flag) {
        busy = true;
        // This call can only set the flag, never clear it.
        dirty3 = dirty3 || flag;
    }

    private static final boolean needsRedraw() {
        // Redraw whenever the low byte of the current layer's frame value is nonzero.
        final boolean flag = (getFrameValue(0, curLayer, 1) & 0xff) != 0;
        if (busy || flag || isPaused())
            return true;
        return false;
    }

    public static final boolean shouldDraw() {
        if (exitRequested || isPaused())
            return true;
        return false;
    }

    public static final void pauseTimer() {
        defaultHandler.pause();
    }

    public static final void resumeTimer() {
        defaultHandler.resume();
    }

    public static final void resetTimer() {
        defaultHandler.reset();
    }

    public static final void setCurrentItem(Menu menuItem) {
        activeMenu = menuItem;
    }

}
