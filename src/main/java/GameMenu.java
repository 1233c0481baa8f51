/*
 * Pages a text through a fixed box. setText stores the text in static state shared by all
 * instances and lays it out; layoutLines measures lines from the top line offset until the box is
 * full; paint hands the visible range to GameMidlet for drawing. lineLengths caches each line's
 * character count, at most 100 lines, and the lengths above offset sum to pageStart. moveCursor,
 * scrollUp, scrollDown and scroll all change offset and then lay out again, while canScroll
 * records whether text remains below the box.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
    private int mode;
    public int boxWidth;
    public int boxHeight;
    public int bodyFont;
    public int headerFont;
    public int selection;
    public long rect;
    public boolean centred = false;
    public boolean multiline = false;
    public static String text;
    private static int textLength;
    public static int offset;
    public static int visibleCount;
    public static int pageStart;
    public static short[] lineLengths = new short[100];
    public static int lastScrollTime;
    public static int lineStart;
    public static int lineEnd;
    public static int lineIndex;
    public static int lineSum;
    public static boolean canScroll;
    private static boolean hasUnderscores;

    public GameMenu(int mode) {
        this.mode = mode;
    }

    public final void paint(Graphics graphics, int x, int y) {
        GameMidlet.applyClipRectOffset(this.rect, x, y);
        // 17 and 20 are the MIDP anchors HCENTER|TOP and LEFT|TOP.
        GameMidlet.drawWrappedLines(graphics, 0, lineStart + lineEnd + 1, text, pageStart, lineLengths, -1, offset, visibleCount, headerFont, bodyFont, this.centred ? 17 : 20, hasUnderscores);
        GameMidlet.popClip();
    }

    public final void scroll() {
        if (!isDone()) {
            for (int i = lineIndex; i < offset + visibleCount - 1; i++) {
                lineSum += lineLengths[i];
            }
            lineIndex = offset + visibleCount - 1;
        } else {
            if (false && lineEnd > 0) {
                lineEnd = 0;
            } else {
                // Advances a whole page: the top line moves down by the number of lines shown.
                offset += visibleCount;
            }
            layoutLines();
        }
        // Restarts the interval that moveCursor measures from lastScrollTime.
        lastScrollTime = GameMidlet.getFrameTime();
        GameMidlet.markDirty(true);
    }

    private static boolean isDone() {
        return true;
    }

    public final int getPosition() {
        // When canScroll is false the result is -128 instead of selection.
        return !canScroll && isDone() ? -128 : this.selection;
    }

    public static final boolean hasPrevious() {
        // True once the text has been moved past its first line, so earlier lines can be shown.
        return offset > 0;
    }

    public static final String getText() {
        return text;
    }

    public final void setText(String menuText) {
        text = menuText;
        textLength = menuText.length();
        hasUnderscores = GameMidlet.hasUnderscore(menuText);
        // The cached lineLengths belong to the previous text, so they must be cleared before
        // layoutLines.
        resetWidths();
        offset = 0;
        pageStart = 0;
        canScroll = true;
        lineStart = -1;
        lineEnd = 0;
        lineIndex = 0;
        lineSum = 0;
        lastScrollTime = GameMidlet.getFrameTime();
        layoutLines();
    }

    public final void moveCursor() {
        int nowTime;
        // Input is ignored until getKeyRepeatCode returns a non-negative time for the 800 interval.
        if ((nowTime = GameMidlet.getKeyRepeatCode(lastScrollTime, 800)) < 0) {
            return;
        }
        int key = GameMidlet.getAppValue();
        int prevOffset = offset;
        // Key 1 goes back, a page in multiline mode through backOneLine, else one line; key 4 goes
        // forward the same way.
        if (key == 1) {
            if (this.multiline) {
                backOneLine();
            } else {
                offset--;
            }
        } else if (key == 4) {
            if (this.multiline) {
                offset += visibleCount;
            } else {
                offset++;
            }
        }
        // Clamps at the first line, and undoes a forward move when canScroll shows no text is left
        // below.
        if (offset < 0) {
            offset = 0;
        } else if (offset > prevOffset && !canScroll) {
            offset = prevOffset;
        }
        if (offset != prevOffset) {
            layoutLines();
            GameMidlet.markDirty(true);
            lastScrollTime = nowTime;
        }
    }

    public final void scrollUp() {
        // Moves the text up to show what follows, as key 4 does in moveCursor but without the key
        // timing; it stops when no more text is left.
        int prevOffset = offset;
        if (this.multiline) {
            offset += visibleCount;
        } else {
            offset++;
        }
        if (offset > prevOffset && !canScroll) {
            offset = prevOffset;
        }
        if (offset != prevOffset) {
            layoutLines();
            GameMidlet.markDirty(true);
        }
    }

    public final void scrollDown() {
        // Moves the text down to show what came before, as key 1 does in moveCursor but without
        // the key timing.
        int prevOffset = offset;
        if (this.multiline) {
            backOneLine();
        } else {
            offset--;
        }
        if (offset < 0) {
            offset = 0;
        }
        if (offset != prevOffset) {
            layoutLines();
            GameMidlet.markDirty(true);
        }
    }

    public final void layoutLines() {
        int lineY = lineStart + 1;
        visibleCount = 0;
        pageStart = 0;
        // Sums the cached lengths of the lines above offset, which earlier layouts measured while
        // those lines were shown.
        for (int i = 0; i < offset; i++) {
            pageStart += lineLengths[i];
        }
        int pos = pageStart;
        int font = -1;
        // Stops at the end of the text, when the next line would pass boxHeight, or at the 100-line
        // cap.
        while (pos < textLength && lineY < boxHeight && offset + visibleCount < 100) {
            // The font is chosen per line, starting from the previous line's font.
            font = GameMidlet.pickLineFont(font, text, pos, headerFont, bodyFont);
            // Each line is measured once; later layouts reuse the cached count until resetWidths.
            if (lineLengths[offset + visibleCount] < 0) {
                lineLengths[offset + visibleCount] = (short) GameMidlet.measureLine(font, this.boxWidth, text, pos);
            }
            lineY = lineY + GameMidlet.getFontHeight(font) + 0;
            // Mode 1 keeps a line only if it ends above boxHeight, other modes also when it ends
            // exactly on it: with boxHeight 100 and lineY 100 the line counts unless mode is 1.
            if (mode == 1 ? lineY < boxHeight : lineY <= boxHeight) {
                pos += lineLengths[offset + visibleCount];
                visibleCount++;
            }
            // from..pos spans the last counted line; in multiline mode a 'p' marker inside it ends
            // the page there.
            int from = pos - lineLengths[offset + visibleCount - 1];
            int hit;
            if ((hit = GameMidlet.findIconMarker(text, 'p', from, pos)) >= from && hit < pos && multiline) {
                break;
            }
        }
        // Text remains to be shown only if the loop stopped before the end and below the 100-line
        // cap.
        if (pos < textLength && offset + visibleCount < 100) {
            setCanScroll(true);
        } else {
            setCanScroll(false);
        }
    }

    /**
     * Steps offset back one line at a time while the summed font heights fit in boxHeight, so the
     * previous page ends where the current one starts. A 'p' marker in a stepped-over line acts as
     * a page break: reaching a second one returns before crossing it, leaving offset on the line
     * after that marker's line.
     */
    public final void backOneLine() {
        int pos = pageStart;
        int height = 0 + GameMidlet.getFontHeight(GameMidlet.pickLineFont(-1, text, pos, headerFont, bodyFont)) + 0;
        int found = 0;
        while (height <= boxHeight && offset > 0) {
            int from = pos - lineLengths[offset - 1];
            int hit;
            if ((hit = GameMidlet.findIconMarker(text, 'p', from, pos)) >= from && hit < pos) {
                if (found != 0) {
                    return;
                }
                found = 1;
            }
            offset--;
            pos = from;
            height = height + GameMidlet.getFontHeight(GameMidlet.pickLineFont(-1, text, pos, headerFont, bodyFont)) + 0;
        }
    }

    private static void setCanScroll(boolean scroll) {
        // Acts only on a change, then calls GameMidlet.advance and marks the screen for redraw.
        if (scroll != canScroll) {
            canScroll = scroll;
            GameMidlet.advance();
            GameMidlet.markDirty(true);
        }
    }

    public static final void resetWidths() {
        for (int i = 0; i < 100; i++) {
            lineLengths[i] = -1;
        }
    }
}
