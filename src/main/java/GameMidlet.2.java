import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    public static int targetFps = 60;

    public static Display display;

    public static AppTHQpuqu app;

    private static int lastStatus;

    public static final Object[] channelSources = new Object[15];

    public static final Sprite[] channelInfos = new Sprite[15];

    public static final Command[] channels = new Command[15];

    private static boolean[] channelEnabled = { true, true, true };

    private static int[] channelLevel = { 3, 3, 3 };

    private static int[] colorCounts = { 3, 3, 3 };

    private static boolean[] channelDirty = new boolean[3];

    private static int RESULT_LOW = 1;

    private static int RESULT_MATCH = 2;

    private static int RESULT_BLOCKED = 3;

    public static final String[] stringTable = new String[615];

    private static final int[] stringOffsets = new int[615];

    private static String currentText;

    public static final int[] sinTable = new int[91];

    public static int[] indexBuffer;

    public static final byte[] dataBuffer;

    public static DataInputStream dataStream;

    public static int activeMask;

    public static int frameIndex;

    public static int audioOffset;

    public static int rangeStart;

    public static int rangeEnd;

    private static boolean paused2;

    private static boolean layoutReady;

    private static boolean dirty;

    private static boolean flagF;

    private static long lastTickTime;

    private static boolean initialised;

    private static boolean flagH;

    private static byte[][] frameData;

    private static byte[][] frames;

    private static byte[][] fontData;

    private static byte[][] frames2;

    private static Image[] images;

    private static byte[] imageData;

    private static int currentFrame2;

    private static boolean needsRedraw;

    private static byte[] currentFrame;

    private static boolean dirty2;

    private static int counter;

    private static int counter2;

    private static int cursor;

    private static int minIndex;

    private static int maxIndex;

    private static boolean finished;

    private static int alpha;

    private static boolean isSlotVisible(int index) {
        if (channelInfos[index] == null || (getFrameValue(7, index, 0) & activeMask) == 0)
            return false;
        return true;
    }

    public static void closeDataStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {
            }
            // Cleared even if close fails, so the next openStringStream reopens the resource.
            dataStream = null;
        }
    }

    private static final Command findActiveEffect(int type) {
        for (int i = 0; i < 15; i++) {
            Command command;
            if ((command = channels[i]) != null && command.info != null &&
                    command.info.id == type &&
                    command.isPlaying())
                return command;
        }
        return null;
    }

    /**
     * Disabling saves the level so enabling restores it, falling back to 3 if the saved level was
     * 0; type 0 goes through enqueueOp rather than the channel loop.
     */
    private static final void setChannelEnabled(boolean enabled, int type) {
        if (enabled != isTypeEnabled(type)) {
            channelEnabled[type] = enabled;
            if (enabled) {
                if (colorCounts[type] != 0) {
                    channelLevel[type] = colorCounts[type];
                } else {
                    channelLevel[type] = 3;
                }
                if (type != 0)
                    for (int i = 0; i < 15; i++) {
                        if (channels[i] != null && (
                                (Command)channels[i])
                                .info != null && (
                                (Command)channels[i])
                                .info.channel == type) {
                            channels[i].play();
                            channelDirty[type] = true;
                        }
                    }
            } else {
                colorCounts[type] = channelLevel[type];
                channelLevel[type] = 0;
                if (type == 0) {
                    enqueueOp(4, 63, 0, 0);
                } else {
                    for (int i = 0; i < 15; i++) {
                        if (channels[i] != null && (
                                (Command)channels[i])
                                .info != null && (
                                (Command)channels[i])
                                .info.channel == type) {
                            channels[i].stop(false);
                            channelDirty[type] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isChannelActive(int type) {
        if (channelEnabled[type] && channelLevel[type] != 0)
            return true;
        return false;
    }

    public static final int getChannelLevel(int type) {
        return channelLevel[type];
    }

    public static boolean hasActiveEffect() {
        for (int i = 0; i < 15; i++) {
            if (channels[i] != null && channels[i].isPlaying())
                return true;
        }
        return false;
    }

    public static Command createEffect() {
        return new DefaultCommand();
    }

    public static Sprite createEntry(int a, int b, int c, int d, boolean flagA, boolean flagB, int e, int f) {
        return new Sprite(a, b, c, d, flagA, flagB, e, f);
    }

    public static final String getString(int index) {
        if (index < 0) return null;
        return stringTable[index];
    }

    public static final String getSecondaryString(int index) {
        return stringTable[75 + index];
    }

    public static final void loadStringOffsets() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(app.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguageCode()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int count = stream.readUnsignedShort();
            int offset = 5;
            for (int i = 0; i < count; i++) {
                int index = stream.readUnsignedShort();
                offset += 2;
                // The stored offset points at the entry's length field, not its index; with real
                // data it is at least 7, so 0 means the string is absent.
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

    public static final int countUnloadedStrings() {
        int count = 0;
        for (int i = 0; i < 615; i++) {
            // Besides counting, this drops strings the current mask no longer needs.
            if ((getFrameValue(5, i, 0) & activeMask) != 0) {
                if (stringTable[i] == null && stringOffsets[i] != 0)
                    count++;
            } else {
                stringTable[i] = null;
            }
        }
        return count;
    }

    public static final void openStringStream() {
        if (dataStream == null) {
            dataStream = new DataInputStream(app.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguageCode()).toString()));
            audioOffset = 0;
            // -1 lets advanceStringIndex land on the first wanted entry.
            frameIndex = -1;
            advanceStringIndex();
        }
    }

    public static final boolean readNextString() {
        boolean found = false;
        while (frameIndex < 615 && !found) {
            try {
                // audioOffset tracks how far the stream has been consumed, so only the gap up to
                // the next wanted entry is skipped.
                dataStream.skipBytes(stringOffsets[frameIndex] - audioOffset);
                int length = dataStream.readUnsignedShort();
                if (stringTable[frameIndex] == null) {
                    // Both branches must consume exactly length bytes after the field so that
                    // audioOffset below matches the real stream position.
                    stringTable[frameIndex] = dataStream.readUTF();
                    // Counts finished load steps for the progress display.
                    indexBuffer[1]++;
                    found = true;
                } else {
                    dataStream.skipBytes(length);
                }
                audioOffset = stringOffsets[frameIndex] + 2 + length;
                advanceStringIndex();
            } catch (Exception ex) {
            }
        }
        // Reaching 615 means every wanted string is read, so the stream is closed and cleared for
        // the next pass.
        if (frameIndex == 615) {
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
     * Toggles: the first call builds a report, the next clears it and calls setTypeLevel0(true).
     */
    public static final void runCheck() {
        if (currentText != null) {
            currentText = null;
            setTypeLevel0(true);
            return;
        }
        int savedMask = activeMask;
        // A mask of -1 loads every string so all entries can be checked; the real mask is restored
        // afterwards and strings outside it are dropped again.
        activeMask = -1;
        countUnloadedStrings();
        openStringStream();
        while (!readNextString());
        StringBuffer buffer = new StringBuffer();
        try {
            DataInputStream stream;
            // Each record is a string id (-1 ends the list), two unsigned shorts, two unsigned
            // bytes and a mode byte: 1 selects the first check mode, 2 the second.
            for (short readShort = (stream = new DataInputStream(app.getClass().getResourceAsStream("/$check"))).readShort(); readShort != -1; readShort = stream.readShort()) {
                int readUnsignedShort = stream.readUnsignedShort();
                int readUnsignedShort1 = stream.readUnsignedShort();
                int readUnsignedByte = stream.readUnsignedByte();
                int readUnsignedByte1 = stream.readUnsignedByte();
                byte readByte;
                boolean flag = ((readByte = stream.readByte()) == 1);
                String text;
                int status;
                // The two bytes are passed swapped: the second read byte becomes c and the first
                // becomes d.
                if ((text = getString(readShort)) != null && (status = evaluateStatus(text, readUnsignedShort, readUnsignedShort1, readUnsignedByte1, readUnsignedByte, flag, (readByte == 2))) != 0) {
                    if (buffer.length() != 0)
                        buffer.append(", ");
                    // The report reads "id:status, id:status"; an empty report means every string
                    // passed.
                    buffer.append(readShort);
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
        activeMask = savedMask;
        countUnloadedStrings();
        openStringStream();
        while (!readNextString());
        currentText = buffer.toString();
    }

    /**
     * Null draws nothing; an empty report paints the top half green (0x00FF00); failures paint the
     * screen red (0xFF0000) with the report wrapped in white.
     */
    public static final void drawStatus(Graphics graphics, int width, int height) {
        if (currentText != null)
            if (currentText.length() > 0) {
                graphics.setColor(16711680);
                fillRect(graphics, 0, 0, width, height);
                graphics.setColor(16777215);
                int length = currentText.length();
                Font font = graphics.getFont();
                int pos = 0;
                int line = 0;
                int lineHeight = font.getHeight();
                while (pos < length) {
                    int advance = wrapLineLength(font, width, currentText, pos);
                    graphics.drawSubstring(currentText, pos, advance, 0, line * lineHeight, 0);
                    pos += advance;
                    line++;
                }
            } else {
                graphics.setColor(65280);
                fillRect(graphics, 0, 0, width, height >> 1);
            }
    }

    /**
     * Returns how many chars from start fit on one line, breaking just after a space; text with no
     * space is returned whole even if wider than maxWidth.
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

    private static void advanceStringIndex() {
        frameIndex++;
        // Skips strings outside the active mask and those with no entry in the file.
        while (frameIndex < 615 && ((getFrameValue(5, frameIndex, 0) & activeMask) == 0 || stringOffsets[frameIndex] == 0))
            frameIndex++;
    }

    /**
     * Returns 0 when the text fits, RESULT_MATCH when a font lacks glyphs, RESULT_LOW when it is
     * too large and RESULT_BLOCKED when it cannot be broken at allowed points.
     */
    private static final int evaluateStatus(String text, int a, int b, int c, int d, boolean flagA, boolean flagB) {
        if (getFontFlag(d) == 1 && hasMissingChars(text, d))
            return RESULT_MATCH;
        if (getFontFlag(c) == 1 && hasMissingChars(text, c))
            return RESULT_MATCH;
        int heightD = getFontHeight(d);
        if (flagA) {
            if (matchesPattern(text, a, c, d)) {
                int result;
                if ((result = wrapLine(a, b, text, c, d)) > b)
                    return RESULT_LOW;
                return 0;
            }
            return RESULT_BLOCKED;
        }
        if (flagB) {
            if (matchesPattern(text, a, c, d)) {
                if (heightD > b)
                    return RESULT_LOW;
                return 0;
            }
            return RESULT_BLOCKED;
        }
        int leading = (getFontFlag(d) == 1) ? getLeading(d) : heightD;
        int width;
        // In this branch a limit of zero or below disables that dimension's check.
        if ((width = getTextWidth(d, text)) > a && a > 0 ||
                leading > b && b > 0)
            return RESULT_LOW;
        return 0;
    }

    /**
     * Every line break must fall right after a space, '-', '_' or '|'; a zero-length line ends the
     * scan as a pass.
     */
    private static final boolean matchesPattern(String text, int a, int b, int c) {
        int length = text.length();
        int pos = 0;
        int index = -1;
        int advance;
        while (pos < length && (advance = measureLine(index = pickTagColor(index, text, pos, b, c), a, text, pos)) != 0 && (pos += advance) < length) {
            char ch;
            if ((ch = text.charAt(pos - 1)) != ' ' && ch != '-' && ch != '_' && ch != '|')
                return false;
        }
        return true;
    }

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
            if (last > 0) {
                buffer.append(text.substring(last + 6));
            } else if (last == -2) {
                buffer.append(text);
            }
        }
        return buffer.toString();
    }

    public static final String parseHexChar(String text) {
        short parsed;
        // Short.parseShort rejects hex values above 7FFF with NumberFormatException; "00e9" yields
        // the single char U+00E9.
        return String.valueOf((char)(parsed = Short.parseShort(text.trim(), 16)));
    }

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

    public static final int randomInt(int bound) {
        // bound must be positive; zero throws ArithmeticException.
        return abs(Engine.random.nextInt()) % bound;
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
                        // A digit value of 77 is the char '}' (48 + 77 = 125), so only a closed
                        // marker of at most three digits whose number matches is replaced.
                        if (digit == 77 && value == number) {
                            j++;
                            buffer.delete(i, j);
                            buffer.insert(i, replacement);
                            // The index moves to the last inserted char, so the replacement text
                            // itself is never rescanned for markers.
                            i += replacement.length() - 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the zero-based field, so getSplitPart("a,b,c", 1, ',') is "b"; null when there are
     * fewer fields.
     */
    public static final String getSplitPart(String text, int part, char separator) {
        int length = text.length();
        int start, end;
        for (start = 0; start < length - 1; start = end + 1) {
            if ((end = text.indexOf(separator, start)) == -1)
                end = length;
            if (part == 0)
                return text.substring(start, end);
            part--;
        }
        return null;
    }

    public static final int bitCount(int value) {
        int count = 0;
        // The loop ends after 32 steps, when the bit shifts out to 0.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((value & bit) != 0)
                count++;
        }
        return count;
    }

    /**
     * Bits: 8 means a < 0, 2 means a > 0, 1 means b < 0, 4 means b > 0.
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

    public static final int compareFlags(int a, int b) {
        int flags = signFlags(a, b);
        // Keeps only the dominant axis: 0xA holds a's bits, 0x5 holds b's; a tie goes to a.
        if (abs(a) >= abs(b))
            return flags & 0xA;
        return flags & 0x5;
    }

    public static final int horizontalDir(int flags) {
        return (((flags & 0x2) == 0) ? 0 : 1) + (((flags & 0x8) == 0) ? 0 : -1);
    }

    public static final int verticalDir(int flags) {
        return (((flags & 0x4) == 0) ? 0 : 1) + (((flags & 0x1) == 0) ? 0 : -1);
    }

    // Packs two ints into one long: high word and low word
    public static long packLong(int high, int low) {
        // The low word is masked so a negative low value does not fill the high word with sign
        // bits.
        return ((long)high << 32L | low & 0xFFFFFFFFL);
    }

    public static int highInt(long value) {
        return (int)(value >> 32L);
    }

    public static int lowInt(long value) {
        return (int)value;
    }

    public static long addPacked(long a, long b) {
        // Each half wraps within 32 bits on its own; nothing carries between them.
        return ((long)((int)(a >> 32L) + (int)(b >> 32L)) << 32L | (int)a + (int)b & 0xFFFFFFFFL);
    }

    public static long subPacked(long a, long b) {
        return ((long)((int)(a >> 32L) - (int)(b >> 32L)) << 32L | (int)a - (int)b & 0xFFFFFFFFL);
    }

    public static long divPacked(long a, int b) {
        // b of zero throws ArithmeticException; each half truncates toward zero.
        return ((long)((int)(a >> 32L) / b) << 32L | (int)a / b & 0xFFFFFFFFL);
    }

    public static final int packedDirection(long value) {
        return compareFlags(highInt(value), lowInt(value));
    }

    public static final int packedAngle(long value) {
        // The zero vector has no direction and maps to 0.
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
        // A negative low word mirrors the angle, so 45 becomes 315.
        if (lo < 0)
            angle = 360 - angle;
        return angle;
    }

    public static final boolean tryLoadScene(int mask) {
        return updateLoadState(mask, -1, -1, true, false);
    }

    public static final int getActiveMask() {
        return activeMask;
    }

    public static final void markForceRefresh() {
        flagH = true;
    }

    /**
     * Returns what one read call delivered, which may be less than the whole resource; -1 for an
     * empty resource and 0 if opening fails.
     */
    public static final int readResourceInto(String name) {
        int count = 0;
        try {
            DataInputStream stream;
            count = (stream = new DataInputStream(app.getClass().getResourceAsStream(name))).read(dataBuffer);
            stream.close();
        } catch (Exception exception) {}
        return count;
    }

    public static final int readFullyInto(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
        stream.readFully(buffer, offset, length);
        return length;
    }

    // Advances incremental loading; returns true once everything is loaded
    private static final boolean updateLoadState(int mask, int start, int end, boolean wait, boolean force) {
        // While any effect plays, progress resets to 1 total and 0 done, and nothing loads.
        if (hasActiveEffect()) {
            indexBuffer[0] = 1;
            indexBuffer[1] = 0;
            return false;
        }
        long now = Engine.now();
        // The first call only collects pending app masks and sets indexBuffer[0] to the step total
        // and indexBuffer[1] to steps done.
        if (!initialised) {
            lastTickTime = now;
            int index = mask;
            int pending = 0;
            int bits;
            if ((bits = AppTHQpuqu.requestedMask & 0xFFFFFF) != 0) {
                AppTHQpuqu.pendingMask |= bits;
                pending += bitCount(bits);
            }
            int bits2;
            if ((bits2 = AppTHQpuqu.extraMask()) != 0) {
                AppTHQpuqu.pendingMask |= bits2;
                pending += bitCount(bits2);
            }
            int total = pending;
            flagF = (pending == 0);
            if (!flagF) {
                indexBuffer[0] = total;
                indexBuffer[1] = 0;
            }
            initialised = true;
            return false;
        }
        // A new mask or range, or a forced refresh, recounts images, icons and strings and adds
        // them to the total before any loading.
        if (flagH || mask != activeMask || start != rangeStart || end != rangeEnd) {
            flagH = false;
            activeMask = mask;
            rangeStart = start;
            rangeEnd = end;
            if (flagF) {
                indexBuffer[0] = 0;
                indexBuffer[1] = 0;
            }
            int count;
            layoutReady = ((count = markUsedImages()) == 0);
            int audio;
            dirty = ((audio = getIconCount()) == 0);
            int strings;
            paused2 = ((strings = countUnloadedStrings()) == 0);
            indexBuffer[0] = indexBuffer[0] + count + audio + strings;
            if (force)
                System.gc();
            return false;
        }
        if (paused2 && layoutReady && dirty && flagF) {
            // Even when all is loaded, success waits until a second has passed since the first
            // call; clearing initialised makes the next load start over.
            if (now - lastTickTime < 1000L)
                return false;
            initialised = false;
            return true;
        }
        int fps = targetFps;
        while (runNextLoadStep() && wait && Engine.now() - now < fps);
        return false;
    }

    /**
     * Phases run in a fixed order: images, channel data, strings, then the app's pending bits,
     * lowest pending bit first and one per call.
     */
    private static boolean runNextLoadStep() {
        if (!layoutReady) {
            layoutReady = isImagesLoaded();
            return true;
        }
        if (!dirty) {
            openAudioStream();
            dirty = loadNextChannel();
            return true;
        }
        if (!paused2) {
            openStringStream();
            paused2 = readNextString();
            return true;
        }
        if (!flagF) {
            AppTHQpuqu appRef = app;
            for (int i = 0; i < 32; i++) {
                int bit;
                if (AppTHQpuqu.isPending(bit = 1 << i)) {
                    appRef.loadPending(bit);
                    break;
                }
            }
            flagF = (AppTHQpuqu.pendingMask == 0);
            return true;
        }
        return false;
    }

    public static final void drawOutfit(Graphics graphics, int index, int x, int y) {
        drawOutfitTransformed(graphics, index, x, y, 0);
    }

    public static final void drawOutfitTransformed(Graphics graphics, int index, int x, int y, int transform) {
        drawImageRegion(graphics, index, frameData[index], x, y, transform);
    }

    public static final boolean hasFrame(int index) {
        if (frameData[index] != null)
            return true;
        return false;
    }

    public static final int getFrameWidth(int index) {
        // Bytes 6 and 7 of the head are read unsigned, so sizes range 0..255.
        return frameData[index][6] & 0xFF;
    }

    public static final int getFrameHeight(int index) {
        return frameData[index][7] & 0xFF;
    }

    public static final Image getOutfitImage(int index, int sub) {
        int frame = getSubFrameValue(index, sub);
        return images[frame];
    }

    public static final void loadOutfits() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(app.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
            currentFrame2 = stream.readUnsignedShort();
            frames = new byte[currentFrame2][];
            imageData = new byte[currentFrame2];
            images = new Image[currentFrame2];
            for (int i = 0; i < currentFrame2; i++) {
                byte[] header = new byte[5];
                // Each 5-byte header gets bytes 2..4 from the file; bytes 0..1 are filled below
                // from the outfit that uses the frame.
                readFullyInto(stream, header, 2, 3);
                frames[i] = header;
            }
            int outfitCount = stream.readUnsignedShort();
            for (int i = 0; i < outfitCount; i++) {
                byte[] head = new byte[8];
                readFullyInto(stream, head, 0, 8);
                int pixelCount;
                byte[] colors = new byte[(pixelCount = stream.readByte() & 0xFF) << 2];
                readFullyInto(stream, colors, 0, pixelCount << 2);
                int dataLength;
                byte[] pixels = new byte[(dataLength = stream.readUnsignedShort()) << 1];
                readFullyInto(stream, pixels, 0, dataLength << 1);
                // Layout: 8 head bytes, pixelCount at 8, pixelCount*4 color bytes, a big-endian
                // data length, then length*2 bytes; pixelCount 3 and length 10 give 9 + 12 + 2 +
                // 20 = 43 bytes.
                byte[] entry = new byte[9 + (pixelCount << 2) + 2 + (dataLength << 1)];
                frameData[i] = entry;
                System.arraycopy(head, 0, entry, 0, 8);
                entry[8] = (byte)pixelCount;
                System.arraycopy(colors, 0, entry, 9, pixelCount << 2);
                entry[9 + (pixelCount << 2)] = (byte)(dataLength >> 8);
                entry[9 + (pixelCount << 2) + 1] = (byte)dataLength;
                System.arraycopy(pixels, 0, entry, 9 + (pixelCount << 2) + 2, dataLength << 1);
                int subCount = getSubFrameCount(i);
                for (int sub = 0; sub < subCount; sub++) {
                    int frame = getSubFrameValue(i, sub);
                    frames[frame][0] = head[0];
                    frames[frame][1] = head[1];
                }
            }
            int fontCount;
            fontData = new byte[fontCount = stream.readUnsignedShort()][];
            frames2 = new byte[fontCount][];
            for (int i = 0; i < fontCount; i++) {
                int glyphLength;
                byte[] glyphs = new byte[glyphLength = stream.readUnsignedShort() * 3];
                readFullyInto(stream, glyphs, 0, glyphLength);
                fontData[i] = glyphs;
                int extraLength;
                // A zero extra length leaves frames2[i] null.
                if ((extraLength = stream.readUnsignedShort()) > 0) {
                    byte[] extra = new byte[extraLength];
                    readFullyInto(stream, extra, 0, extraLength);
                    frames2[i] = extra;
                }
            }
            stream.close();
        } catch (Exception exception) {}
    }

    /**
     * Frees images no visible glyph among the first 100 uses, and returns how many needed ones are
     * still unloaded.
     */
    public static final int markUsedImages() {
        int count = 0;
        for (int i = 0; i < currentFrame2; i++)
            imageData[i] = 0;
        for (int i = 0; i < 100; i++) {
            if (isGlyphVisible(i)) {
                int subCount = getSubFrameCount(i);
                for (int sub = 0; sub < subCount; sub++) {
                    int frame = getSubFrameValue(i, sub);
                    imageData[frame] = 1;
                }
            }
        }
        for (int i = 0; i < currentFrame2; i++) {
            if (imageData[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                count++;
            }
        }
        frameIndex = 0;
        needsRedraw = true;
        return count;
    }
}
