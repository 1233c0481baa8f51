import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameMenuTest {
    private static void assertPage(int offset, int lines, int firstChar, boolean more) {
        assertEquals(offset, GameMenu.offset);
        assertEquals(lines, GameMenu.visibleCount);
        assertEquals(firstChar, GameMenu.pageStart);
        assertEquals(more, GameMenu.canScroll);
    }

    @Test(timeout = 10000)
    public void pagesForwardAndBackByLinesOrByPagesEndingAtP() throws Exception {
        Harness.start(Collections.<String, byte[]>emptyMap());
        GameMidlet.initLanguage();
        GameMidlet.loadFonts();
        GameMidlet.loadOutfits();
        GameMenu menu = GameMidlet.createTextBox();
        // A box three lines high; each '|' ends a line: widths 3, 6, 3, 3, 3, 3, 2.
        GameMidlet.initEntry(menu, 0, GameMidlet.packClipRect(0, 0, 100, 3 * GameMidlet.getFontHeight(0)), 0, 0, 11);
        String text = "L0|L1{p}|L2|L3|L4|L5|L6";

        menu.setText(text);
        assertPage(0, 3, 0, true);
        menu.scrollUp();
        assertPage(1, 3, 3, true);
        menu.scrollUp();
        menu.scrollUp();
        menu.scrollUp();
        assertPage(4, 3, 15, false);
        menu.scrollUp();
        assertPage(4, 3, 15, false);
        menu.scrollDown();
        assertPage(3, 3, 12, true);

        menu.multiline = true;
        menu.setText(text);
        assertPage(0, 2, 0, true);
        menu.scrollUp();
        assertPage(2, 3, 9, true);
        menu.scrollUp();
        assertPage(5, 2, 18, false);
        menu.scrollUp();
        assertPage(5, 2, 18, false);
        menu.scrollDown();
        assertPage(2, 3, 9, true);
        menu.scrollDown();
        assertPage(0, 2, 0, true);
        menu.scrollDown();
        assertPage(0, 2, 0, true);

        // mode 1 counts only the lines above the box's foot; it measured one line over and over, and threw
        GameMenu one = new GameMenu(1);
        GameMidlet.initEntry(one, 0, GameMidlet.packClipRect(0, 0, 100, 3 * GameMidlet.getFontHeight(0)), 0, 0, 11);
        one.setText(text);
        assertPage(0, 2, 0, true);      // the third line only touches the box's foot
    }

    /** The box's pixels after drawing the text centred in it. */
    private static int[] drawCentred(String text, int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        GameMidlet.drawWrappedText(g, 0, 0, w, h, text, 0, 0, Graphics.TOP | Graphics.HCENTER, false);
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    @Test(timeout = 10000)
    public void aLineThatFillsItsBoxIsCentredOnItsDrawnWidth() throws Exception {
        Harness.graphics(1, 1);
        Harness.start(Collections.<String, byte[]>emptyMap());
        GameMidlet.initLanguage();
        GameMidlet.loadFonts();
        GameMidlet.loadOutfits();
        GameMidlet.loadDatabase();
        GameMidlet.loadStage = -1;                                  // every image, the glyphs too
        GameMidlet.markUsedImages();
        while (!GameMidlet.isImagesLoaded()) {
        }
        String line = "While you learn, the foe does";
        // one pixel more than the line: the space after it does not fit, so the rest wraps
        int w = GameMidlet.getTextWidth(0, line) + 1, h = GameMidlet.getFontHeight(0);
        int[] alone = drawCentred(line, w, h);
        assertTrue(Arrays.stream(alone).anyMatch(pixel -> pixel != alone[0]));    // drawn, not blank
        assertArrayEquals(alone, drawCentred(line + " not move.", w, h));
        // the next line starts on the word after a double space, and a char array measures as its string
        assertEquals(line.length() + 2, GameMidlet.measureLine(0, w, line + "  not move.", 0));
        assertEquals(GameMidlet.getTextWidth(0, line), GameMidlet.getTextWidth(0, line.toCharArray()));
    }
}
