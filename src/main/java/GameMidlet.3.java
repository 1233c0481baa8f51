import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared MIDlet state: image loading, dot-font text and key input.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

	/* game canvas */
	public static GameScreen gameCanvas;
	/* application */
	public static AppTHQpuqu app;

	/* synchronized lock */
	public static final Object lock = new Object();

	/* canvas graphics */
	public static Graphics graphics;

	public static final ChannelInfo[] channelInfos = new ChannelInfo[15];
	private static boolean channelEnabled[] = { true, true, true };
	private static boolean isSetLanguage;
	private static int channelLevel[] = { 3, 3, 3 };
	private static int colorCounts[] = { 3, 3, 3 };
	private static int RESULT_LOW = 1;
	private static int RESULT_MATCH = 2;
	public static final String sStringArray[] = new String[615];
	private static String cachedText;

	public static int indexBuffer[];

	public static final byte[] dataBuffer;
	/* image data stream */
	public static DataInputStream dataStream;

	public static int loadMask;
	public static int loadingNext;
	public static int loadRangeStart;
	public static int loadRangeEnd;
	private static long frame_time_loadImage;
	private static byte[][] packData;
	private static byte[][] imageInfo;
	private static byte[][] palettes;
	private static byte[][] extraPalettes;
	private static Image infoImage[];
	private static byte infoBitmap[];
	private static int loadedImageCount;
	private static boolean isSkipRead;
	private static byte loadingImageTemp[];
	private static int infoWidth;
	private static int infoHeight;
	private static boolean loadingReady;

	/* dot-font glyph tables */
	private static byte[][] fontGlyphContent;
	private static short[][] fontGlyphOffsets;
	private static byte[][] fontGlyphColorContent;
	private static short[][] fontGlyphColorOffsets;
	private static byte[][] fontInfo;
	private static byte[][] fontGlyphContentExtra;
	private static short[][] fontGlyphOffsetsExtra;
	private static Font fonts[];

	public static String glyphString;
	public static int glyphFontIndex;

	/* action bits */
	private static long actionBits;
	private static long actionPendingBits;
	/* keys pressed bits */
	private static long flagsA;
	private static long frameTimeD;
	private static long elapsedTime;
	private static long flagsC;

	private static int frameCount;
	private static int counter;
	private static int cursorPos;
	private static int stateCode;
	public static int dirtyFlag;
	private static int stepIndex;
	private static int valueTable[];
	private static int modeValue;
	private static boolean modeFlag;
	private static int auxValue;

	public static final boolean isImagesLoaded() {
		if (loadingNext < loadedImageCount) {
			int book = 0;
			// Decodes at most one image per call, so loading is spread across frames. Entries
			// without a bitmap are passed over within the same call.
			while (loadingNext < loadedImageCount && book < 1) {
				if (loadImage())
					book++;
			}
		}
		// Only when every entry has been visited is the stream closed and true returned. Later
		// calls keep returning true.
		if (loadingNext == loadedImageCount) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
			return true;
		}
		return false;
	}

	public static byte[] rotateAndFlipPixels(byte source[], int width,
			int height, int new_width, int new_height, int transform) {
		// Transform 0 hands back the same array, not a copy, so callers must not change the result
		// in place.
		if (transform == 0)
			return source;
		byte converted[] = new byte[width * height];
        // Bits 0-1 pick the rotation. In cases 1 and 3 new_width must equal height and new_height
        // must equal width. Example: width 3, height 2, case 1 sends source (0,0) to index (2 - 0
        // - 1) * 2 + 0 = 2, row 1 column 0 of the 2-wide result.
        switch (transform & 3) {
        case 0:
        default:
            // Copies rather than aliasing so the flips below never write into source.
            System.arraycopy(source, 0, converted, 0, width * height);
            break;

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
        // Bit 8 flips vertically and bit 4 flips horizontally, both after the rotation. Swapping
        // only up to half the size keeps a middle row or column of odd size in place.
        if((transform & 8) != 0)
        {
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
	 * Reads one entry of the image index, always advancing loadingNext, even when an exception is
	 * swallowed, so a bad entry is skipped rather than retried.
	 */
	private static boolean loadImage() {
		boolean back = false;
		try {
			if (dataStream == null) {
				dataStream = new DataInputStream(app.getClass()
						.getResourceAsStream("/images"));
				// Skips the 5-byte header of the resource; this happens only when the stream is
				// first opened.
				dataStream.skipBytes(5);
			}
			int type = getImageOutSolanaftType(loadingNext);
			// Each group of images with the same type shares one pixel block in the stream. If the
			// previous group's block was never decoded, it is still unread and must be skipped
			// before the next block can be read.
			if (loadingNext != 0
					&& type != getImageOutSolanaftType(loadingNext - 1)) {
				loadingReady = false;
				if (isSkipRead) {
					int len = readImageSize();
					dataStream.skipBytes(len);
					// 读取长度信息，计算长度，并且跳过
				}
				// Marks the new group's block as unread until decodeImage consumes it.
				isSkipRead = true;
			}
			boolean flag = isFrameCached(type, loadingNext);
			if (infoBitmap[loadingNext] == 1 && infoImage[loadingNext] == null) {
				isSkipRead = false;
				infoImage[loadingNext] = loadImage(flag);
				back = true;
			}
		}
		catch (Exception ex) {
		}
		loadingNext++;
		return back;
	}

	private static boolean isImageNeeded(int index) {
		if (hasImageEntry(index)
				&& ((getImageProperty(6, index, 0) & loadMask) != 0 || loadRangeStart <= index
						&& index <= loadRangeEnd)) {
			return true;
		}
		return false;
	}

	/**
	 * true when an earlier image of the same group is already decoded, so its
	 * pixels are still in the buffer
	 */
	private static boolean isFrameCached(int type, int index) {
		// Walks back through earlier entries of the same group. loadingReady is cleared at each
		// group change, so the walk never crosses into another group.
		if (loadingReady && index > 0
				&& type == getImageOutSolanaftType(index - 1)) {
			if (infoImage[index - 1] != null) {
				return true;
			}
			return isFrameCached(type, index - 1);
		}
		return false;
	}

	private static int getImageOutSolanaftType(int index) {
		byte info[] = imageInfo[index];
		// Bytes 3 and 4 form a big-endian group type, e.g. 0x01, 0x02 gives 258.
		return (info[3] & 0xff) << 8 | info[4] & 0xff;
	}

	private static int getPackFrameCount(int pack) {
		byte data[] = packData[pack];
		// A 9-byte header plus data[8] four-byte entries precedes the frame list, e.g. data[8] = 2
		// puts the count at 17. A count of 0 makes the modulo below throw.
		int pos = 9 + ((data[8] & 0xff) << 2);
		return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
	}

	private static int getPackFrame(int pack, int frame) {
		byte data[] = packData[pack];
		int pos = 9 + ((data[8] & 0xff) << 2);
		int count = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
		// frame % count wraps the frame number, so any non-negative frame is in range.
		int framePos = pos + 2 + (frame % count << 1);
		return (data[framePos] & 0xff) << 8 | data[framePos + 1] & 0xff;
	}

	private static int readImageSize() throws Exception {
		infoWidth = dataStream.readUnsignedShort();
		infoHeight = dataStream.readUnsignedShort();
		return infoWidth * infoHeight;
	}

	/**
	 * The value is always null here, so decodeImage always runs. indexBuffer[1] counts decoded
	 * images.
	 */
	private static Image loadImage(boolean flag) throws Exception {
		Image img = null;
		if (img == null)
			img = decodeImage(flag);
		indexBuffer[1]++;
		return img;
	}

	/**
	 * flag: the pixels are already in the buffer and are not read again
	 */
	private static final Image decodeImage(boolean flag) throws Exception {
		byte index[] = imageInfo[loadingNext];
		int index1 = ((index[0] & 0xff) << 8) + (index[1] & 0xff);
		int format = index[2] & 0xff;
		if (!flag) {
			infoWidth = dataStream.readUnsignedShort();
			infoHeight = dataStream.readUnsignedShort();
			loadingReady = true;
			// The pixels live in the shared dataBuffer. A cached frame stays valid only while
			// nothing else reads into that buffer.
			loadingImageTemp = dataBuffer;
			readFullyInto(dataStream, loadingImageTemp, 0, infoWidth
					* infoHeight);
		}

		byte palette[] = palettes[index1];
		byte palette1[] = extraPalettes[index1];

		Image img = createImage(loadingImageTemp, infoWidth, infoHeight,
				palette, palette1, format);
		return img;
	}

	private static final void drawGlyphSprite(Graphics g, int idx, byte pData[],
			int x, int y, int anim) {
		int dx = x, dy = y;
		dx += pData[4];
		dy += pData[5];
		int imgW = pData[6] & 0xff;
		int imgH = pData[7] & 0xff;
		int flag = pData[2];
		int frameCount = pData[8] & 0xff;
		int frameInterval;
		// With the top bit set the interval is in tens, e.g. 0x83 gives 30 and 0x05 gives 5. An
		// interval of 0 with frames present divides by zero.
		if ((pData[3] & 0x80) != 0)
			frameInterval = (pData[3] & 0x7f) * 10;
		else
			frameInterval = (pData[3]) & 0x7f;
		int d_anchor = 0;
		int index = anim;
		if (frameCount > 0) {
			int animFrameNo = anim / frameInterval;
			int frame = animFrameNo % frameCount;
			// Each frame entry is 4 bytes from offset 9: image index, region anchor, x offset, y
			// offset.
			int cpos = 9 + (frame << 2);
			d_anchor = pData[1 + cpos];
			dx += pData[2 + cpos];
			dy += pData[3 + cpos];
			index = pData[0 + cpos] & 0xff;
		}
		image_loop_paint: {
			// Tiling applies only when the data has at most 5 bytes after the frame table.
			if (pData.length > 9 + (frameCount << 2) + 2 + 3)
				break image_loop_paint;
			Image img = getOutfitImage(idx, 0);
			int iw = img.getWidth();
			int ih = img.getHeight();
			// tile only when the image does not fit the box either way round
			if (imgW == 0 || imgH == 0 || iw <= imgW && ih <= imgH
					|| ih <= imgW && iw <= imgH) {
				break image_loop_paint;
			}
			// The box is shifted by the anchor here because the tiles are drawn from the top-left.
			if ((flag & Graphics.RIGHT) > 0)
				dx -= imgW;
			else if ((flag & Graphics.HCENTER) > 0)
				dx -= (imgW >> 1);
			if ((flag & Graphics.BOTTOM) > 0)
				dy -= imgH;
			else if ((flag & Graphics.VCENTER) > 0)
				dy -= (imgH >> 1);
			drawTiles(g, dx, dy, imgW, imgH, img, index, d_anchor);
			return;
		}
		Image imge = getOutfitImage(idx, index);

		if (d_anchor == 0)
			g.drawImage(imge, dx, dy, flag);
		else {
			drawImageRegion(g, imge, dx, dy, flag, d_anchor);
		}
	}

	public static final Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}

	public static final int getStringWidthAt(int type, String str, int x,
			int y, int anchor) {
		return drawStringWithFont(type, graphics, str, x, y, anchor);
	}

	public static final int drawTextObject(int type, Graphics g, Object txt,
			int offset, int length, int cposx, int cposy, int cposz) {
		int ret = 0;
		byte fontType = fontInfo[type][0];
		if (fontType == 1) {
			ret = drawTextInternal(type, g, txt, offset, length, cposx, cposy, cposz);
		}
		return ret;
	}

	public static final int drawStringWithFont(int type, Graphics g, String str,
			int l, int t, int w) {
		return drawTextObject(type, g, str, 0, str.length(), l, t, w);
	}

	public static final int getCharAdvance(int type, char ch) {
		byte fontType = fontInfo[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getDotCharWidth(type, ch);
		}
		return ret;
	}

	public static final int getCharSpacing(int type, char ch) {
		byte fontType = fontInfo[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getNoKerning(type, ch);
		}
		return ret;
	}

	public static final int getTextWidth(int type, Object str) {
		if (str instanceof String)
			return getTextWidthRange(type, str, 0, ((String) str).length());
		else
			return getTextWidthRange(type, str, 0, ((char[]) str).length);
	}

	public static final int getTextWidthRange(int type, Object str, int offset,
			int length) {
		byte fontType = fontInfo[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getSubstringWidth(type, str, offset, length);
		}
		return ret;
	}

	public static final int getBaseline(int type) {
		byte fontType = fontInfo[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getDotBaseline(type);
		}
		return ret;
	}

	public static final int getFontHeight(int type) {
		byte fontType = fontInfo[type][0];
		int ret = 0;
		if (fontType == 1) {
			ret = getDotFontHeight(type);
		}
		return ret;
	}

	/**
	 * Markup characters are skipped. A stored glyph value of -2 marks a character the font cannot
	 * draw.
	 */
	public static final boolean hasMissingChars(String string, int fontIndex) {
		char c;
		int count = string.length();
		for (int i = 0; i < count; i++) {
			c = string.charAt(i);
			if (c != '{' && c != '}' && c != '|' && c != '_') {
				int idx = getGlyphIndex(fontIndex, c);
				if (idx == -2)
					return true;
			}
		}
		return false;
	}

	public static final int getFontFlag(int font_handle) {
		return fontInfo[font_handle][0];
	}

	private static final int loadGlyphTable(int idx, byte f[][],
			short infotable[][], int offset) {
		final byte buffer[] = dataBuffer;
		// When the length is 0, only its 2 bytes are consumed and the table for idx stays null.
		int infoLen = readShort2(buffer, offset);
		offset += 2;
		if (infoLen > 0) {
			// up to 8 (start, end, offset) ranges, then count, first and last char
			short mapping[] = new short[27];
			infotable[idx] = mapping;
			f[idx] = new byte[infoLen];
			int indexPtr = 0;
			byte charsNo = buffer[offset++];
			int charStart, charEnd, charNum;
			for (int j = 0; j < charsNo; j++) {
				charStart = readShort2(buffer, offset);
				offset += 2;
				charEnd = readShort2(buffer, offset);
				offset += 2;
				charNum = charEnd - charStart + 1;
				System.arraycopy(buffer, offset, f[idx], indexPtr, charNum);
				offset += charNum;
				mapping[j * 3 + 0] = (short) charStart;
				mapping[j * 3 + 1] = (short) charEnd;
				mapping[j * 3 + 2] = (short) indexPtr;
				indexPtr += charNum;
			}
			mapping[24] = (short) charsNo;
			mapping[25] = mapping[0];
			mapping[26] = mapping[3 * (charsNo - 1) + 1];
		}
		return offset;
	}

	public static final void loadFonts() {
		readResourceInto("/fnt");
		int offset = 3;
		offset++;
		// Byte 3 holds the number of glyph tables; table data starts at offset 4.
		byte fontGlyphCount = dataBuffer[3];
		fontGlyphOffsets = new short[fontGlyphCount][];
		fontGlyphContent = new byte[fontGlyphCount][];
		fontGlyphColorOffsets = new short[fontGlyphCount][];
		fontGlyphColorContent = new byte[fontGlyphCount][];
		for (int i = 0; i < fontGlyphCount; i++) {
			offset += 2;
			offset = loadGlyphTable(i, fontGlyphContent, fontGlyphOffsets,
					offset);
			offset = loadGlyphTable(i, fontGlyphColorContent,
					fontGlyphColorOffsets, offset);
			// per-language glyph overrides; only the current language is applied
			int langCount = getLanguageCount();
			for (int j = 0; j < langCount; j++) {
				byte up = readByte(dataBuffer, offset);
				offset++;
				// Every override is 4 bytes: a 2-byte character, then the glyph byte and the
				// metric byte. Other languages' entries are stepped over by the same 4 bytes.
				for (int k = 0; k < up; k++) {
					if (j == getLanguageIndex()) {
						char number = readChar(dataBuffer, offset);
						offset += 2;
						byte anchor = readByte(dataBuffer, offset);
						offset++;
						byte f = readByte(dataBuffer, offset);
						offset++;
						// The character must lie in a range of the table; findRange returns -1
						// otherwise, and the index below then goes wrong.
						int idx = findRange(fontGlyphOffsets[i], number);

						fontGlyphContent[i][fontGlyphOffsets[i][idx * 3 + 2]
								+ number
								- fontGlyphOffsets[i][idx * 3 + 0]] = anchor;
						idx = findRange(fontGlyphColorOffsets[i], number);
						fontGlyphColorContent[i][fontGlyphColorOffsets[i][idx
								* 3 + 2]
								+ number
								- fontGlyphColorOffsets[i][idx * 3 + 0]] = f;
					}
					else
						offset += 4;
				}
			}
		}

		int fontInfoCount = dataBuffer[offset++];
		fontGlyphOffsetsExtra = new short[fontInfoCount][];
		fontGlyphContentExtra = new byte[fontInfoCount][];
		for (int i = 0; i < fontInfoCount; i++) {
			offset += 2;
			int len = readShort2(dataBuffer, offset);
			offset += 2;
			fontInfo[i] = new byte[len];
			System.arraycopy(dataBuffer, offset, fontInfo[i], 0, len);
			offset += len;
			// A record with byte 0 equal to 1 is a dot font; byte 10 equal to 1 means an extra
			// glyph table follows it.
			if (fontInfo[i][0] == 1 && fontInfo[i][10] == 1)
				offset = loadGlyphTable(i, fontGlyphContentExtra,
						fontGlyphOffsetsExtra, offset);
		}
		// The first 11 records must exist. System fonts take face, style and size from the bit
		// fields of byte 1.
		for (int i = 0; i < 11; i++) {
			if (fontInfo[i][0] == 0)
				fonts[i] = Font.getFont(fontInfo[i][1] & 96,
						fontInfo[i][1] & 7, fontInfo[i][1] & 24);
		}

	}

	private static final int drawTextInternal(int index, Graphics g,
			Object txt, int offset, int length, int cposx, int cposy, int cposz) {
		if (length == 0) {
			return 0;
		}
		if (!DotFont.hasRead) {
			DotFont.loadFont();
			DotFont.hasRead = true;
		}
		int ret = 0;
		byte[] info = fontInfo[index];
		// Only the y value is moved, by half the font height.
		if ((cposz & Graphics.VCENTER) != 0) {
			// the dot font draws from the top: turn a vertical centre into a top anchor
			cposz = cposz & ~Graphics.VCENTER | Graphics.TOP;
			cposy -= getFontHeight(index) / 2;
		}
		int color_shadow = 0;
		int color_outline = 0;
		int color_text = 0xffffff;
		int off_y = info[6];
		cposy += off_y;
		int posx = cposx;
		int posy = cposy;
		boolean isStr = false;
		if (txt instanceof String)
			isStr = true;
		byte c = info[5];
		if (c != 0) {
			// extra spacing: draw one character at a time
			int gap = c;
			char ch;
			int len = length;
			while (len > 0) {
				if (isStr)
					ch = ((String) txt).charAt(offset);
				else
					ch = ((char[]) txt)[offset];
				g.drawChar(ch, posx, posy, cposz);
				posx += DotFont.charWidth(ch) + gap;
				offset++;
				len--;
			}
			// Drops the gap after the last character. Example: widths 5 and 6 with gap 1 give 12.
			posx -= cposx + gap;
			return posx;
		}
		// black outline first, then the white text on top
		if (isStr) {
			color_shadow = 0;
			color_outline = color_text;

			DotFont.setFontColor(color_shadow);
			DotFont.drawSubString(g, (String) txt, offset, length, cposx + 1,
					posy, cposz);
			DotFont.drawSubString(g, (String) txt, offset, length, cposx,
					posy + 1, cposz);
			DotFont.drawSubString(g, (String) txt, offset, length, cposx - 1,
					posy, cposz);
			DotFont.drawSubString(g, (String) txt, offset, length, cposx,
					posy - 1, cposz);

			DotFont.setFontColor(color_outline);
			DotFont.drawSubString(g, (String) txt, offset, length, cposx,
					posy, cposz);
			ret = DotFont.subStringWidth((String) txt, offset, length);
		}
		else {
			color_shadow = 0;
			color_outline = color_text;

			DotFont.setFontColor(color_shadow);
			DotFont.drawChars(g, (char[]) txt, offset, length, cposx + 1, posy,
					cposz);
			DotFont.drawChars(g, (char[]) txt, offset, length, cposx, posy + 1,
					cposz);
			DotFont.drawChars(g, (char[]) txt, offset, length, cposx - 1, posy,
					cposz);
			DotFont.drawChars(g, (char[]) txt, offset, length, cposx, posy - 1,
					cposz);

			DotFont.setFontColor(color_outline);
			DotFont.drawChars(g, (char[]) txt, offset, length, cposx, posy,
					cposz);
			ret = DotFont.charsWidth((char[]) txt, offset, length);
		}
		return ret;
	}

	private static int findRange(short rangeMapping[], char ch) {
		int ret = -1;
		// rangeMapping[24] holds the range count; returns -1 when no range holds ch.
		for (int i = 0; i < rangeMapping[24]; i++) {
			if (ch >= rangeMapping[i * 3 + 0] && ch <= rangeMapping[i * 3 + 1])
				return i;
		}
		return ret;
	}

	/**
	 * Gives -1 for a character outside every range, else the stored glyph value, which may be -2.
	 */
	private static final int getGlyphIndex(int index, char ch) {
		byte fontNo = fontInfo[index][11];
		short offsets[] = fontGlyphOffsets[fontNo];
		int r, idx = -1;
		if ((r = findRange(offsets, ch)) >= 0) {
			idx = fontGlyphContent[fontNo][offsets[r * 3 + 2] + ch
					- offsets[r * 3 + 0]];
		}
		return idx;
	}

	private static final int getGlyphMetric(int index, char ch) {
		byte fontNo = fontInfo[index][11];
		short offsets[] = fontGlyphColorOffsets[fontNo];
		int r, idx = -1;
		if ((r = findRange(offsets, ch)) >= 0) {
			idx = fontGlyphColorContent[fontNo][offsets[r * 3 + 2] + ch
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
		return DotFont.subStringWidth((String) str, offset, len);
	}

	public static final int getLeading(int type) {
		byte info[] = fontInfo[type];
		return getImageHeight(info[7]) - info[6];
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
		glyphFontIndex++;
		// The eleventh font ends the preview and clears the string. The recursion below is
		// therefore at most 11 calls deep.
		if (glyphFontIndex >= 11) {
			glyphFontIndex = -1;
			glyphString = null;
			setPreviewDone(true);
			return;
		}
		// A font is shown only if it is a dot font and both images named by bytes 7 and 9 are
		// present.
		if (fontInfo[glyphFontIndex][0] == 1
				&& getOutfitImage(fontInfo[glyphFontIndex][7], 0) != null
				&& getOutfitImage(fontInfo[glyphFontIndex][9], 0) != null) {
			short ranges[] = fontGlyphOffsets[fontInfo[glyphFontIndex][11]];
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < ranges[24]; i++) {
				for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ch++) {
					int glyph;
					if ((glyph = getGlyphIndex(glyphFontIndex, (char) ch)) != -1
							&& glyph != -2) {
						buffer.append((char) ch);
					}
				}
			}
			glyphString = buffer.toString();
			return;
		}
		nextFontPreview();
	}

	public static final void drawFontPreview(Graphics g, int width, int height) {
		if (glyphString != null) {
			g.setColor(0x666666);
			fillArea(g, 0, 0, width, height);
			drawTextBox(g, 0, 0, width, height, glyphString, glyphFontIndex,
					glyphFontIndex, 6);
		}
	}

	public static final int getAppValue() {
		return AppTHQpuqu.getKeyValue();
	}

	public static final boolean isKeyDown(int key) {
		// Keys 0 and up are bits of flagsA; negative keys are bits of frameTimeD at -key.
		if (key >= 0) {
			if ((flagsA & (1L << key)) > 0)
				return true;
			return false;
		}
		if ((frameTimeD & (1L << -key)) > 0)
			return true;
		return false;
	}

	public static final boolean isActionPressed(int action_id) {
		if ((actionBits & (1L << action_id)) > 0)
			return true;
		return false;
	}

	public static final void clearActionBits() {
		actionBits = 0;
	}

	public static final void clearKeyBits() {
		flagsA = 0;
		frameTimeD = 0;
	}

	public static final int getKeyPressedTime() {
		return frameCount;
	}

	public static final int getKeyReleasedTime() {
		return counter;
	}

	public static final void clearKey() {
		frameCount = 0;
		counter = 0;
	}

	/**
	 * negative when lastTime is the latest press and that key is still held
	 * or was released within thresholdTime
	 */
	public static final int getKeyRepeatCode(int lastTime, int thresholdTime) {
		int now = getFrameTime();
		int pressedTime = getKeyPressedTime();
		int releasedTime = getKeyReleasedTime();
		if (lastTime == pressedTime
				&& (pressedTime < releasedTime || (now - pressedTime) < thresholdTime))
			return -pressedTime;
		else
			return pressedTime;
	}

	/**
	 * Applies the releases that onKeyReleased deferred, after the frame has seen the press.
	 */
	public static final void clearPendingKeys() {
		actionBits &= ~actionPendingBits;
		actionPendingBits = 0;
		flagsA &= ~elapsedTime;
		elapsedTime = 0;
		frameTimeD &= ~flagsC;
		flagsC = 0;

	}

	public static final void onKeyPressed(int key) {
		synchronized (lock) {
			// Records the current dirtyFlag so a release can tell whether a frame has passed since
			// this press.
			cursorPos = dirtyFlag;
			if (key == 0) {
				return;
			}
			frameCount = getFrameTime();
			if (key >= 0 && key <= 63) {
				flagsA |= 1L << key;
				// A new press cancels a pending release of the same key, so press, release, press
				// stays held.
				elapsedTime &= ~(1L << key);
			}
			else if (key < 0 && key >= -63) {
				frameTimeD |= 1L << (-key);
				flagsC &= ~(1L << (-key));
			}
			// A key consumed here sets no action bits.
			if (processKey(key)) {
				return;
			}
			int gameAction = getGameActionCode(key);
			// Action 8 comes only from the fire key; other keys that map to 8, such as key 0, get
			// no action.
			if (gameAction == 8) {
				gameAction = 0;
			}
			if (AppTHQpuqu.isFireKey(key)) {
				gameAction = 8;
			}
			if (gameAction != 0) {
				actionBits |= 1L << gameAction;
				actionPendingBits &= ~(1L << gameAction);
			}
			handleKey(key);
			// Handlers are tried in this order; the first that reports true stops the rest, and 62
			// is dispatched only when none does.
			if (runPendingCommand()) {
				return;
			}
			if (gameAction != 0 && handleKey2(gameAction)) {
				return;
			}
			dispatchCommand(62);
			return;
		}
	}

	public static final void onKeyReleased(int key) {
		synchronized (lock) {
			if (key == 0) {
				return;
			}
			counter = getFrameTime();
			// released in a later frame: clear now, else clear after this frame
			if (dirtyFlag > cursorPos) {
				if (key >= 0 && key <= 63) {
					flagsA &= ~(1L << key);
				}
				else if (key < 0 && key >= -63) {
					frameTimeD &= ~(1L << (-key));
				}
			}
			else {
				if (key >= 0 && key <= 63) {
					elapsedTime |= 1L << key;
				}
				else if (key < 0 && key >= -63) {
					flagsC |= 1L << (-key);
				}
			}
			int gameAction = getGameActionCode(key);
			if (gameAction == 8) {
				gameAction = 0;
			}
			if (AppTHQpuqu.isFireKey(key)) {
				gameAction = 8;
			}
			if (gameAction != 0) {
				// The action is cleared now only if a frame has passed since the press. Otherwise
				// the clear waits so the action is seen for one frame.
				if (dirtyFlag > cursorPos)
					actionBits &= ~(1L << gameAction);
				else
					actionPendingBits |= 1L << gameAction;
			}
			return;
		}
	}

	public static final int moveIndexBy(final int varr, final int max,
			final boolean fix, int offset) {
		int vp = varr;
		if (offset != 0) {
			vp += offset;
			int value = max - 1;
			// Example: max 5, varr 4, offset 1 gives 0 when fix is set and 4 when it is not.
			if (vp < 0) {
				vp = fix ? value : 0;
			}
			if (vp > value) {
				vp = fix ? 0 : value;
			}
			// Clearing every key and action bit makes one press move the index by one step only.
			// An offset of 0 clears nothing.
			clearActionBits();
			clearKeyBits();
		}
		return vp;
	}

	public static final int moveCursorNext(int vp, int value, boolean cycle) {
		vp = moveIndexBy(vp, value, cycle, verticalDir(getAppValue()));
		return vp;
	}

	public static final int moveCursorPrev(int vp, int value, boolean cycle) {
		vp = moveIndexBy(vp, value, cycle, horizontalDir(getAppValue()));
		return vp;
	}

	public static final int getGameActionCode(int key) {
		if (key == 0) {
			return 8;
		}
		// soft keys carry no game action
		if (key == -6) {
			return 0;
		}
		if (key == -7) {
			return 0;
		}

        // gameCanvas must be a FullCanvas or this cast throws.
        return ((FullCanvas) gameCanvas).getGameAction(key);
	}
}
