import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bitmap font that draws all text of the dot fonts (font records of type 1).
 *
 * It is one font for every record: it uses the first dot-font record that loadFonts read from
 * /fnt. A character's glyph (a tile number in the glyph sheet) and its advance width (the metric)
 * come from that record's glyph table, which GameMidlet keeps per language (loadFonts applies the
 * current language's overrides). The glyph sheet is the outfit animation named by byte 7 of the
 * record: its tile size is the glyph cell and its first image (from /images) holds the glyphs in
 * rows, tile n at column n % columns, row n / columns. The sheet is drawn in the colour set by
 * setFontColor: every visible pixel takes that colour and keeps its own alpha.
 */
public class DotFont {

    /**
     * set by the callers once loadFont has run
     */
    public static boolean hasRead;

    /**
     * the font record whose glyph table is used
     */
    private static int font;

    /**
     * outfit animation holding the glyph sheet
     */
    private static int sheet;

    private static int color = 0xffffff;

    /**
     * the sheet image the coloured copies were made from; they are made again when it changes
     */
    private static Image source;

    /**
     * coloured copies of the sheet, by colour
     */
    private static Hashtable sheets = new Hashtable();

    public static final void loadFont() {
        font = 0;
        for (int i = 0; i < 11; i++) {
            if (GameMidlet.getFontFlag(i) == 1) {
                font = i;
                break;
            }
        }
        sheet = GameMidlet.fontData[font][7];
        source = null;
        sheets.clear();
    }

    /**
     * The metric of the character; 0 for a character outside every range of the table.
     */
    public static final int charWidth(char ch) {
        int width = GameMidlet.getGlyphMetric(font, ch);
        if (width < 0) {
            return 0;
        }
        return width;
    }

    public static final int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(chars[i]);
        }
        return width;
    }

    public static final int subStringWidth(String str, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * the height of a glyph cell
     */
    public static final int getFontHeight() {
        return GameMidlet.getFrameHeight(sheet);
    }

    /**
     * Glyphs stand on the bottom of their cell, so the baseline is the cell height.
     */
    public static final int getBaselinePosition() {
        return getFontHeight();
    }

    public static final void setFontColor(int rgb) {
        color = rgb;
    }

    public static final void drawSubString(Graphics g, String str, int offset, int length, int x, int y,
            int anchor) {
        drawGlyphs(g, str, offset, length, x, y, anchor);
    }

    public static final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y,
            int anchor) {
        drawGlyphs(g, chars, offset, length, x, y, anchor);
    }

    /**
     * Draws the characters from the anchor point (LEFT, HCENTER or RIGHT; TOP, BASELINE or
     * BOTTOM). A character with no glyph (stored value below 0) only advances by its width.
     * Nothing is drawn while the sheet image is not loaded.
     */
    private static final void drawGlyphs(Graphics g, Object txt, int offset, int length, int x, int y,
            int anchor) {
        boolean isStr = txt instanceof String;
        int width;
        if (isStr) {
            width = subStringWidth((String) txt, offset, length);
        } else {
            width = charsWidth((char[]) txt, offset, length);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getFontHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= getBaselinePosition();
        }
        Image img = getColoredSheet();
        if (img == null) {
            return;
        }
        int cellW = GameMidlet.getFrameWidth(sheet);
        int cellH = GameMidlet.getFrameHeight(sheet);
        for (int i = offset; i < offset + length; i++) {
            char ch;
            if (isStr) {
                ch = ((String) txt).charAt(i);
            } else {
                ch = ((char[]) txt)[i];
            }
            int glyph = GameMidlet.getGlyphIndex(font, ch);
            if (glyph >= 0) {
                GameMidlet.drawTiles(g, x, y, cellW, cellH, img, glyph, 0);
            }
            x += charWidth(ch);
        }
    }

    /**
     * The glyph sheet in the current colour, made once per colour from the loaded sheet image.
     */
    private static final Image getColoredSheet() {
        Image img = GameMidlet.getOutfitImage(sheet, 0);
        if (img == null) {
            return null;
        }
        if (img != source) {
            source = img;
            sheets.clear();
        }
        Integer key = new Integer(color);
        Image colored = (Image) sheets.get(key);
        if (colored == null) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = pixels[i] & 0xff000000 | color & 0xffffff;
            }
            colored = Image.createRGBImage(pixels, w, h, true);
            sheets.put(key, colored);
        }
        return colored;
    }
}
