import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class GameMenuTest {
    private static void assertPage(int offset, int lines, int firstChar, boolean more) {
        assertEquals(offset, GameMenu.offset);
        assertEquals(lines, GameMenu.visibleCount);
        assertEquals(firstChar, GameMenu.offsetWidth);
        assertEquals(more, GameMenu.canScroll);
    }

    @Test(timeout = 10000)
    public void pagesForwardAndBackByLinesOrByPagesEndingAtP() throws Exception {
        Harness.start(Collections.<String, byte[]>emptyMap());
        GameMidlet.initLanguage();
        GameMidlet.loadFonts();
        GameMidlet.loadOutfits();
        GameMenu menu = GameMidlet.createBlankItem();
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
    }
}
