import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Abstract MIDlet whose state lives in static fields shared by the whole app; the helpers here
 * cover big-endian record data, fixed-point math, images, language choice and wrapped text.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

    public static int targetFps = 60;
    public static GameScreen gameCanvas;
    public static AppTHQpuqu app;
    public static Graphics graphics;
    public static final Sprite[] channelInfos = new Sprite[15];
    private static int[] channelLevel = {3, 3, 3};
    private static int[] colorCounts = {3, 3, 3};
    public static final String[] stringTable = new String[615];
    public static int[] indexBuffer;
    /**
     * Shared scratch buffer. loadSettings, saveSettings and loadDatabase all overwrite it, so none
     * of them may run while another still reads it.
     */
    public static final byte[] dataBuffer;
    private static boolean flagF;
    private static long lastTickTime;
    private static Image[] images;
    private static byte[] imageData;
    private static short[][] glyphRangesA;
    private static short[][] attributeData;
    private static Font[] fonts;
    private static int numberInput;
    public static int[][] frameArrays;
    public static int[] frameWidths;
    public static int[] gridY;
    private static int languageCount;
    private static String currentLanguage;
    private static int languageIndex;
    private static String languageList;
    private static final Menu[] menuItems;
    private static short[] lineWidths;
    private static char alignmentTag;
    private static int mode;
    private static Thread[] gameThreads;
    private static long[] tileFlags;
    private static final FontCache defaultHandler;
    private static int counter2;
    private static int[] buffer;
    private static int cursorX;
    private static int baseTime;
    private static int cursor;
    private static boolean exitRequested;
    private static Menu activeMenu;
    private static boolean flagOne;

    // '*' starts a code, digits are shifted in four bits at a time, '#' submits it.
    private static final void handleKey(int paramInt) {
        if (paramInt == 42) {
            numberInput = 0;
            return;
        }
        if (paramInt == 35) {
            app.applyNumberInput(numberInput);
            if (numberInput == 1927 && getLanguageCode() != null) {
                runCheck();
            }
            if (numberInput == 872) {
                buildCharset();
            }
            // Reset to -1 rather than 0, so digits typed after '#' keep the value negative until
            // eight of them have pushed the ones out; a new code has to start with '*'.
            numberInput = -1;
            return;
        }
        if (paramInt >= 48 && paramInt <= 57) {
            // Each digit takes four bits, so input reads like hexadecimal digits: typing 1 then 2
            // gives 0x12, which is 18. Only the last eight digits survive.
            numberInput <<= 4;
            numberInput |= paramInt - 48;
        }
    }

    public static final void loadSettings(String paramString) {
        try {
            RecordStore localRecordStore;
            // Opening without create throws when the store is missing; the catch below then resets
            // the store the same way as an empty one.
            if ((localRecordStore = RecordStore.openRecordStore(paramString, false)) == null) {
                AppTHQpuqu.clearStore(paramString);
                return;
            }
            if (localRecordStore.getNumRecords() == 0) {
                AppTHQpuqu.clearStore(paramString);
                return;
            }
            // Only record 1 is ever used.
            localRecordStore.getRecord(1, dataBuffer, 0);
            String str = paramString;
            byte[] arrayOfByte = dataBuffer;
            int i = 0;
            if (str.equals("puqula")) {
                readLanguageIndex(arrayOfByte, i);
            } else if (str.equals("puqugd")) {
                // Read order must match saveSettings: type levels 1, 2, 0, then the boolean.
                setTypeLevel1(arrayOfByte[i++]);
                setTypeLevel2(arrayOfByte[i++]);
                setTypeLevel0(arrayOfByte[i++]);
                AppTHQpuqu.settingValue = readBoolean(arrayOfByte, i);
                i++;
                AppTHQpuqu.settingsDirty = false;
            } else if (str.equals("puqugf")) {
                AppTHQpuqu.loadGameData(arrayOfByte, i);
            }
            localRecordStore.closeRecordStore();
            return;
        } catch (Exception localException) {
            AppTHQpuqu.clearStore(paramString);
        }
    }

    public static final void saveSettings(String paramString) {
        try {
            int i = 0;
            String str = paramString;
            byte[] arrayOfByte = dataBuffer;
            int j = 0;
            if (str.equals("puqula")) {
                i = writeLanguageIndex(arrayOfByte, j);
            } else if (str.equals("puqugd")) {
                // Written in the order loadSettings reads. Changing one side alone corrupts saved
                // settings.
                arrayOfByte[j++] = ((byte) getTypeLevel1());
                arrayOfByte[j++] = ((byte) getTypeLevel2());
                arrayOfByte[j++] = ((byte) getTypeLevel0());
                i = writeBoolean(arrayOfByte, j, AppTHQpuqu.settingValue);
                AppTHQpuqu.settingsDirty = false;
            } else if (str.equals("puqugf")) {
                i = AppTHQpuqu.saveGameData(arrayOfByte, j);
            }
            RecordStore localRecordStore;
            // On an empty store addRecord creates record 1; later saves replace record 1.
            if ((localRecordStore = RecordStore.openRecordStore(paramString, true)).getNumRecords() == 0) {
                localRecordStore.addRecord(dataBuffer, 0, i);
            } else {
                localRecordStore.setRecord(1, dataBuffer, 0, i);
            }
            localRecordStore.closeRecordStore();
            return;
        } catch (Exception localException) {
        }
    }

    public static final boolean readBoolean(byte[] paramArrayOfByte, int paramInt) {
        if (paramArrayOfByte[paramInt] != 0) {
            return true;
        }
        return false;
    }

    public static final byte readByte(byte[] paramArrayOfByte, int paramInt) {
        return paramArrayOfByte[paramInt];
    }

    public static final char readChar(byte[] paramArrayOfByte, int paramInt) {
        // The first byte is sign-extended, but the cast to char keeps only the low 16 bits.
        return (char) (paramArrayOfByte[paramInt] << 8 | paramArrayOfByte[(paramInt + 1)] & 0xFF);
    }

    public static final int readInt(byte[] paramArrayOfByte, int paramInt) {
        return paramArrayOfByte[paramInt] << 24 | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 16 | (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 3)] & 0xFF;
    }

    public static final long readLong(byte[] paramArrayOfByte, int paramInt) {
        return (long) paramArrayOfByte[paramInt] << 56 | (long) (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 48 | (long) (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 40 | (long) (paramArrayOfByte[(paramInt + 3)] & 0xFF) << 32 | (long) (paramArrayOfByte[(paramInt + 4)] & 0xFF) << 24 | (long) (paramArrayOfByte[(paramInt + 5)] & 0xFF) << 16 | (long) (paramArrayOfByte[(paramInt + 6)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 7)] & 0xFF;
    }

    public static final short readShort(byte[] paramArrayOfByte, int paramInt) {
        return (short) (paramArrayOfByte[paramInt] << 8 | paramArrayOfByte[(paramInt + 1)] & 0xFF);
    }

    public static final int writeBoolean(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
        // Returns the offset after the written byte, like the other write helpers, so calls can be
        // chained.
        paramArrayOfByte[paramInt++] = ((byte) (paramBoolean ? 1 : 0));
        return paramInt;
    }

    public static final int writeInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        paramArrayOfByte[paramInt1++] = ((byte) (paramInt2 >> 24));
        paramArrayOfByte[paramInt1++] = ((byte) (paramInt2 >> 16));
        paramArrayOfByte[paramInt1++] = ((byte) (paramInt2 >> 8));
        paramArrayOfByte[paramInt1++] = ((byte) paramInt2);
        return paramInt1;
    }

    public static final int writeLong(byte[] paramArrayOfByte, int paramInt, long paramLong) {
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 56));
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 48));
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 40));
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 32));
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 24));
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 16));
        paramArrayOfByte[paramInt++] = ((byte) (int) (paramLong >> 8));
        paramArrayOfByte[paramInt++] = ((byte) (int) paramLong);
        return paramInt;
    }

    public static final int getFrameValue(int paramInt1, int paramInt2, int paramInt3) {
        // Tables are row-major: row r, column c sits at index width * r + c.
        return frameArrays[paramInt1][(frameWidths[paramInt1] * paramInt2 + paramInt3)];
    }

    public static final int getFrameHeight(int paramInt) {
        // The row count follows from the flat length divided by the column count.
        return frameArrays[paramInt].length / frameWidths[paramInt];
    }

    // Each table holds its column count, the byte size of every column, a 16-bit row count
    // and then the values; the first byte of a value keeps its sign.
    public static final void loadDatabase() {
        readResourceInto("/db");
        int i = 3;
        byte[] arrayOfByte = dataBuffer;
        // The first three bytes are skipped. Byte 3 holds the table count and the first table
        // starts at offset 4.
        i++;
        frameArrays = new int[arrayOfByte[3]][];
        frameWidths = new int[frameArrays.length];
        for (int j = 0; j < frameArrays.length; j++) {
            byte columns;
            byte[] arrayOfByte2 = new byte[columns = dataBuffer[(i++)]];
            for (int m = 0; m < columns; m++) {
                arrayOfByte2[m] = dataBuffer[(i++)];
            }
            int rows;
            // The row count is an unsigned 16-bit big-endian number. Values are stored row after
            // row, so a table takes rows times columns ints.
            int[] arrayOfInt1 = new int[(rows = (dataBuffer[(i++)] & 0xFF) << 8 | dataBuffer[(i++)] & 0xFF) * columns];
            int n = 0;
            for (int i1 = 0; i1 < rows; i1++) {
                for (int i2 = 0; i2 < columns; i2++) {
                    int i4 = 0;
                    for (int i3 = 0; i3 < arrayOfByte2[i2]; i3++) {
                        i4 <<= 8;
                        int i5 = dataBuffer[(i++)];
                        // Only the first byte of a value is sign-extended and later bytes are
                        // masked, so the 2-byte value FF 38 reads as -200.
                        if (i3 > 0) {
                            i5 &= 0xFF;
                        }
                        i4 |= i5;
                    }
                    arrayOfInt1[(n++)] = i4;
                }
            }
            frameArrays[j] = arrayOfInt1;
            frameWidths[j] = columns;
        }
    }

    // Fixed-point helpers with 12 fractional bits.
    public static final int fixedToInt(int paramInt) {
        // The arithmetic shift rounds toward negative infinity, so -0.5 (-2048) gives -1.
        return paramInt >> 12;
    }

    public static final int intToFixed(int paramInt) {
        return paramInt << 12;
    }

    public static final int fixedMul(int paramInt1, int paramInt2) {
        // The product is formed as a long so large operands do not overflow before the shift. 1.5
        // * 2.0 is 6144 * 8192 >> 12 = 12288, which is 3.0.
        return (int) ((long) paramInt1 * paramInt2 >> 12);
    }

    public static final int fixedDiv(int paramInt1, int paramInt2) {
        // A zero divisor throws ArithmeticException.
        return (int) (((long) paramInt1 << 12) / paramInt2);
    }

    public static final int fixedSqrt(int paramInt) {
        // Shifting by 12 before taking the integer root keeps the result in 12-bit fixed point:
        // 4.0 is 16384, and the root of 16384 << 12 is 8192, which is 2.0.
        long l1 = (long) paramInt << 12;
        long root = 0L;
        // The bit starts at 2^42, the largest power of four not above an int shifted left by 12.
        for (long l2 = 4398046511104L; l2 != 0L; l2 >>= 2) {
            long l3 = root + l2;
            root >>= 1;
            if (l3 <= l1) {
                l1 -= l3;
                root += l2;
            }
        }
        return (int) root;
    }

    public static final int fixedCos(int paramInt) {
        return -((46068 * (paramInt * (paramInt * paramInt >> 12) >> 12) >> 12) - (230389 * paramInt >> 12)) >> 12;
    }

    public static final Image loadImage(String paramString) {
        try {
            Image localImage;
            return localImage = Image.createImage(paramString);
        } catch (Exception localException) {
        }
        return null;
    }

    public static final void drawImageRegion(Graphics paramGraphics, Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramGraphics.drawRegion(paramImage, 0, 0, paramImage.getWidth(), paramImage.getHeight(), paramInt4, paramInt1, paramInt2, paramInt3);
    }

    public static final void drawTiles(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, Image paramImage, int paramInt5, int paramInt6) {
        // max keeps at least one tile per row when the image is narrower than a tile.
        int i = max(paramInt3, paramImage.getWidth());
        int j = paramImage.getHeight();
        int k = i / paramInt3;
        // Tile n sits at column n % k and row n / k. A 64-pixel-wide image with 16x16 tiles gives
        // k = 4 and puts tile 5 at (16, 16); the row offset wraps at the image height. Anchor 20
        // is TOP | LEFT.
        paramGraphics.drawRegion(paramImage, paramInt5 % k * paramInt3, paramInt5 / k * paramInt4 % j, paramInt3, paramInt4, paramInt6, paramInt1, paramInt2, 20);
    }

    public static final Image decodeImage(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, int paramInt3) {
        boolean bool = decodePixels(gridY, paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramArrayOfByte3, paramInt3);
        Image localImage;
        // The swap flag picks the output size: a 16x8 source turned a quarter turn becomes 8x16.
        // gridY must hold at least width times height ints.
        return localImage = Image.createRGBImage(gridY, bool ? paramInt2 : paramInt1, bool ? paramInt1 : paramInt2, true);
    }

    // Turns palette indices into ARGB; the first indices take their alpha from the
    // transparency table, index 0 is fully transparent, all others are opaque.
    private static final boolean decodePixels(int[] paramArrayOfInt, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, int paramInt3) {
        int i = 0;
        if (paramArrayOfByte3 != null) {
            // The first four bytes of the transparency table are a big-endian count of palette
            // entries with their own alpha; those alpha bytes start at offset 8.
            i = (paramArrayOfByte3[0] & 0xFF) << 24 | (paramArrayOfByte3[1] & 0xFF) << 16 | (paramArrayOfByte3[2] & 0xFF) << 8 | paramArrayOfByte3[3] & 0xFF;
        }
        boolean bool;
        // Transforms whose low two bits are 1 or 3 turn the image a quarter turn, so width and
        // height swap.
        int k = (bool = (paramInt3 & 0x3) == 1 || (paramInt3 & 0x3) == 3) ? paramInt2 : paramInt1;
        int i2 = bool ? paramInt1 : paramInt2;
        byte[] arrayOfByte = rotateAndFlipPixels(paramArrayOfByte1, paramInt1, paramInt2, k, i2, paramInt3);
        for (int row = 0; row < i2; row++) {
            for (int col = 0; col < k; col++) {
                int offset = row * k;
                int index = arrayOfByte[offset + col] & 0xFF;
                // The palette holds three bytes per entry: red, green, blue.
                int rgb = index * 3;
                paramArrayOfInt[offset + col] = (index < i ? (paramArrayOfByte3[index + 8] & 0xFF) << 24 : index == 0 ? 0 : -16777216) | (paramArrayOfByte2[rgb] & 0xFF) << 16 | (paramArrayOfByte2[(rgb + 1)] & 0xFF) << 8 | paramArrayOfByte2[(rgb + 2)] & 0xFF;
            }
        }
        return bool;
    }

    public static void runGameLoop() {
        while (!isOtherThread(3)) {
            long l1 = FontCache.currentTime();
            suspendGame();
            long l2 = FontCache.currentTime();
            int i = (int) (l2 - l1);
            gameCanvas.update();
            // Sleeps what remains of targetFps milliseconds after the step, never less than 10 ms
            // so other threads get time: a 45 ms step sleeps 15 ms.
            int j = max(10, targetFps - i);
            try {
                Thread.sleep(j);
            } catch (Exception localException) {
            }
        }
    }

    public static void openMainMenu() {
        startThread(3);
    }

    public static void openHelp() {
        clearThreadSlot(3);
    }

    public static void openAbout() {
        clearThreadSlot(3);
    }

    public static void paint(Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (!isPaused()) {
            renderFrame();
            tick();
            clearPendingKeys();
        }
        // The clip is reset to the whole screen so an earlier clip cannot cut this paint.
        setClip(paramGraphics, 0, 0, paramInt1, paramInt2);
        paint(paramGraphics);
        runPendingCommand();
    }

    public static boolean processKey(int paramInt) {
        // While paused every key is consumed and only -6 acts.
        if (isPaused()) {
            if (paramInt == -6) {
                stopGame();
            }
            return true;
        }
        if (paramInt == -6) {
            // Each soft key tries its first action and falls back to a second one.
            if (fireAction(0)) {
                return true;
            }
            return fireAction(5);
        }
        if (paramInt == -7) {
            if (fireAction(1)) {
                return true;
            }
            return fireAction(3);
        }
        if (paramInt == 0) {
            return fireAction(3);
        }
        return false;
    }

    public static String getLanguageCode() {
        return currentLanguage;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static int getLanguageCount() {
        return languageCount;
    }

    public static void paintLanguageMenu() {
        Graphics localGraphics = graphics;
        int i = ScreenSize.width;
        int j = ScreenSize.height;
        setClip(localGraphics, 0, 0, i, j);
        localGraphics.setColor(16777215);
        fillRect(localGraphics, 0, 0, i, j);
        Font localFont;
        int k = (localFont = getDefaultFont()).getHeight() + 2;
        int m;
        if (LayoutRects.swapped) {
            // When swapped, one extra row is reserved so the top soft-key label does not overlap
            // the list.
            m = j - (k << 1);
        } else {
            m = j - k;
        }
        // Rows shrink so every language fits in the free height; the guard avoids dividing by zero
        // with no languages.
        k = min(k, m / (languageCount == 0 ? 1 : languageCount));
        localGraphics.setFont(localFont);
        int n = (m >> 1) - (languageCount * k >> 1);
        if (LayoutRects.swapped) {
            n += k;
        }
        for (int i1 = 0; i1 < languageCount; i1++) {
            String str = getLanguageName(i1);
            int i2 = i >> 1;
            if (languageIndex == i1) {
                // The selected name is drawn four times, offset by one pixel, to outline it, then
                // once on top.
                localGraphics.setColor(4473924);
                localGraphics.drawString(str, i2, n + 1 + 1, 17);
                localGraphics.drawString(str, i2, n + 1 - 1, 17);
                localGraphics.drawString(str, i2 + 1, n + 1, 17);
                localGraphics.drawString(str, i2 - 1, n + 1, 17);
                localGraphics.setColor(10027161);
                localGraphics.drawString(str, i2, n + 1, 17);
            } else {
                localGraphics.setColor(4473924);
                localGraphics.drawString(str, i2, n + 1, 17);
            }
            n += k;
        }
        localGraphics.setColor(4473924);
        // Screens narrower than 120 pixels get only a marker in place of the soft-key labels.
        if (ScreenSize.width < 120) {
            localGraphics.drawChar('>', 2, ScreenSize.height - 2, 36);
            return;
        }
        String str1 = getSelectText();
        String str2 = getExitText();
        if (LayoutRects.swapped) {
            localGraphics.drawString(str2, ScreenSize.width - 2, 2, 24);
            localGraphics.drawString(str1, ScreenSize.width - 2, ScreenSize.height - 2, 40);
            return;
        }
        localGraphics.drawString(str1, 2, ScreenSize.height - 2, 36);
        localGraphics.drawString(str2, ScreenSize.width - 2, ScreenSize.height - 2, 40);
    }

    public final void applyLanguage() {
        setLanguage(languageIndex);
    }

    public static void setLanguage(int paramInt) {
        // Nonzero only on the first call, when no language was set yet; that call skips reloading
        // fonts and strings.
        int i = currentLanguage == null ? 1 : 0;
        setLanguageIndex(paramInt);
        saveSettings("puqula");
        if (i == 0) {
            loadFonts();
            loadStringOffsets();
            // Clearing the cached strings makes later lookups load them again in the new language.
            // 615 matches the size of stringTable.
            for (int j = 0; j < 615; j++) {
                stringTable[j] = null;
            }
            System.gc();
        }
    }

    public static String getResumeText() {
        // The text lists follow the order of "en,de,es,fr,it"; both must change together.
        return getCommaItem("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
    }

    public static String getPausedText() {
        return getCommaItem("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
    }

    public static String getExitText() {
        return getCommaItem("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
    }

    public static String getSelectText() {
        return getCommaItem("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
    }

    private static String getLanguageName(int paramInt) {
        return getCommaItem("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", getCommaItem(languageList, paramInt, ',')), ',');
    }

    public static String[] getLanguageNames() {
        String[] arrayOfString = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            arrayOfString[i] = getLanguageName(i);
        }
        return arrayOfString;
    }

    public final void nextLanguage() {
        int i;
        if ((i = verticalDir(getAppValue())) != 0) {
            setLanguageIndex(languageIndex + i);
            clearKeyBits();
            clearActionBits();
            markDirty(true);
        }
    }

    private static void loadLanguageOptions() {
        String str;
        // The application property can narrow and reorder the languages. Codes outside the
        // supported five are dropped; without the property all five are offered.
        if ((str = ((MIDlet) app).getAppProperty("Multi-Language-Options")) == null) {
            languageList = "en,de,es,fr,it";
            return;
        }
        int i = countCommaItems(str = str.trim());
        StringBuffer localStringBuffer = new StringBuffer();
        for (int j = 0; j < i; j++) {
            String str2 = getCommaItem(str, j, ',');
            if (indexOfLanguage("en,de,es,fr,it", str2) != -1) {
                if (localStringBuffer.length() != 0) {
                    localStringBuffer.append(",");
                }
                localStringBuffer.append(str2);
            }
        }
        languageList = localStringBuffer.toString();
    }

    private static int indexOfLanguage(String paramString1, String paramString2) {
        int i = countCommaItems(paramString1);
        for (int j = 0; j < i; j++) {
            String str;
            if ((str = getCommaItem(paramString1, j, ',')).equals(paramString2)) {
                return j;
            }
        }
        return -1;
    }

    private static int countCommaItems(String paramString) {
        // Returns the comma count plus one, so an empty string counts as one item.
        int i = 0;
        int j = -1;
        do {
            if ((j = paramString.indexOf(",", j + 1)) == 0) {
                continue;
            }
            i++;
        } while (j != -1);
        return i;
    }

    public static boolean initLanguage() {
        // Returns true only when the player should pick a language: more than one is offered and
        // no valid saved index exists. The locale, then index 0, supplies the default.
        loadLanguageOptions();
        languageCount = countCommaItems(languageList);
        languageIndex = -1;
        // With a single language there is nothing to choose and nothing is read from storage.
        if (languageCount == 1) {
            setLanguageIndex(0);
            return false;
        }
        loadSettings("puqula");
        if ((languageIndex >= 0) && (languageIndex < languageCount)) {
            setLanguageIndex(languageIndex);
            return false;
        }
        selectSystemLanguage();
        if (languageIndex == -1) {
            setLanguageIndex(0);
        }
        return true;
    }

    private static void selectSystemLanguage() {
        String str;
        if ((str = getSystemLanguage()) != null) {
            for (int i = 0; i < languageCount; i++) {
                String str2;
                if ((str2 = getCommaItem(languageList, i, ',')).equals(str)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        languageIndex = -1;
    }

    private static String getSystemLanguage() {
        String str = null;
        try {
            str = System.getProperty("microedition.locale");
        } catch (Exception localException) {
        }
        if ((str != null) && (!str.equals(""))) {
            int i;
            if ((i = str.indexOf('-')) == -1) {
                i = str.indexOf('_');
            }
            if (i != -1) {
                // Keeps only the language part, so "de-DE" and "de_DE" both become "de".
                str = str.substring(0, i);
            }
            if (!str.equals("")) {
                if ("en,de,es,fr,it".indexOf(str) != -1) {
                    if (str.equals("ml")) {
                        str = "en";
                    }
                    return str;
                }
            }
        }
        return null;
    }

    public static void setLanguageIndex(int paramInt) {
        // The index wraps both ways: -1 becomes the last language and languageCount becomes 0, so
        // stepping past either end cycles.
        if (paramInt < 0) {
            paramInt = languageCount - 1;
        }
        if (paramInt >= languageCount) {
            paramInt = 0;
        }
        languageIndex = paramInt;
        currentLanguage = getCommaItem(languageList, languageIndex, ',');
    }

    public static void resetLanguage() {
        languageIndex = -1;
    }

    /**
     * The byte is signed, so a stored -1 reads back as -1 and sends initLanguage on to the system
     * locale.
     */
    public static int readLanguageIndex(byte[] paramArrayOfByte, int paramInt) {
        languageIndex = paramArrayOfByte[(paramInt++)];
        return paramInt;
    }

    public static int writeLanguageIndex(byte[] paramArrayOfByte, int paramInt) {
        paramArrayOfByte[(paramInt++)] = ((byte) languageIndex);
        return paramInt;
    }

    public static final void setClip(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public static final void clipRect(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramGraphics.clipRect(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public static final void drawLine(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramGraphics.drawLine(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public static final void fillRect(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public static final void drawHLine(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
        paramGraphics.drawLine(paramInt1, paramInt2, paramInt3, paramInt2);
    }

    public static final void drawVLine(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3) {
        paramGraphics.drawLine(paramInt1, paramInt2, paramInt1, paramInt3);
    }

    public static final int fadeColor(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        // The weight is paramInt4 * 256 over the sum. With 1 and 3 it is 192, three quarters of
        // the way to the second color. A zero sum throws.
        return mixColor(paramInt1, paramInt3, (paramInt4 << 8) / (paramInt2 + paramInt4));
    }

    // Blends two RGB colors; the weight runs from 0 to 256.
    public static final int mixColor(int paramInt1, int paramInt2, int paramInt3) {
        // Red and blue are blended together under the 0xFF00FF mask and green on its own, so
        // carries never cross channels; alpha is dropped. Black and white mixed at 128 give
        // 0x7F7F7F.
        return (paramInt1 & 0xFF00FF) + (((paramInt2 & 0xFF00FF) - (paramInt1 & 0xFF00FF)) * paramInt3 >> 8) & 0xFF00FF | (paramInt1 & 0xFF00) + (((paramInt2 & 0xFF00) - (paramInt1 & 0xFF00)) * paramInt3 >> 8) & 0xFF00;
    }

    public static final Menu getCurrentEntry() {
        int i;
        // Column 2 of table 0 packs the entry. The low byte is the kind, and only 1 means a menu
        // entry; the next byte is the slot in menuItems and the third picks its text.
        if (((i = getFrameValue(0, getCurrentState(), 2)) & 0xFF) != 1) {
            return null;
        }
        return menuItems[(i >> 8 & 0xFF)];
    }

    public static final void drawCurrentEntry() {
        Menu localMenu;
        openMenu(localMenu = getCurrentEntry());
        int i = getFrameValue(0, getCurrentState(), 2) >> 16 & 0xFF;
        // Text selector 0 uses the state string; any other value n uses string 123 + n.
        localMenu.setValue(i == 0 ? ((GameMidlet) app).getStateString() : getString(123 + i));
    }

    public static final void initEntry(Menu paramMenu, int paramInt1, long paramLong, int paramInt2, int paramInt3, int paramInt4) {
        paramMenu.packedRect = paramLong;
        paramMenu.width = unpackRectWidth(paramLong);
        paramMenu.height = unpackRectHeight(paramLong);
        paramMenu.x = paramInt2;
        paramMenu.y = paramInt3;
        // frames, ticks and active are static on Menu, so registering one entry resets this state
        // for all of them.
        Menu.frames = 0;
        Menu.ticks = 0;
        Menu.active = true;
        paramMenu.flags = paramInt4;
        Menu.reset();
        menuItems[paramInt1] = paramMenu;
    }

    public static final void drawText(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString, int paramInt5, int paramInt6, int paramInt7) {
        drawWrappedText(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, paramString, paramInt5, paramInt6, paramInt7, true);
    }

    public static final void drawWrappedText(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, String paramString, int paramInt5, int paramInt6, int paramInt7, boolean paramBoolean) {
        boolean bool = false;
        if (paramBoolean) {
            bool = hasUnderscore(paramString);
        }
        int j = wrapLine(paramInt3, paramInt4, paramString, paramInt5, paramInt6);
        int m = 0;
        int n = -1;
        for (int i1 = 0; i1 < 20; i1++) {
            short k;
            if ((k = lineWidths[i1]) < 0) {
                return;
            }
            // The tag state carries over from the previous line, so a color started on one line
            // still applies on the next.
            n = pickTagColor(n, paramString, m, paramInt5, paramInt6);
            int i2 = getFontHeight(n) + 0;
            if (i1 == 0) {
                // Flag 0x2 centers the block vertically and 0x20 aligns it to the bottom. Both
                // need the total height from wrapLine.
                if ((paramInt7 & 0x2) != 0) {
                    paramInt2 = paramInt2 + (paramInt4 >> 1) - (j >> 1) + (i2 >> 1);
                } else {
                    if ((paramInt7 & 0x20) != 0) {
                        paramInt2 = paramInt2 + paramInt4 - j + i2;
                    }
                }
            }
            drawTextSegment(paramGraphics, n, paramString, m, k, -1, paramInt1, paramInt2, paramInt7, bool, paramInt3);
            paramInt2 += i2;
            m += k;
        }
    }

    // Splits the text into at most 20 lines and returns the total height.
    public static final int wrapLine(int paramInt1, int paramInt2, String paramString, int paramInt3, int paramInt4) {
        int i = 0;
        int j = 0;
        int k = 0;
        int m = -1;
        int n = paramString.length();
        // Stops at 20 lines, at the end of the text, or once the height reaches paramInt2.
        while ((k < 20) && (j < n) && (i < paramInt2)) {
            m = pickTagColor(m, paramString, j, paramInt3, paramInt4);
            int i1 = getFontHeight(m) + 0;
            // lineWidths holds character counts per line, not pixels; each count advances the
            // string index.
            lineWidths[k] = ((short) measureLine(m, paramInt1, paramString, j));
            i += i1;
            j += lineWidths[k];
            k++;
        }
        // Returns one more than the box height to report overflow. All 20 slots are then in use
        // and none is set to -1.
        if (k >= 20) {
            return paramInt2 + 1;
        }
        // A -1 after the last line tells drawWrappedText where to stop.
        for (; k < 20; k++) {
            lineWidths[k] = -1;
        }
        return i;
    }
}
