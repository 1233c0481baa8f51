/*
 * Checks that toggleOrientation swaps ScreenSize's width and height and rect30's size. A second
 * toggle must bring back the packed rect, rect0 and the unrotated flag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LayoutRectsTest {
    @Test
    public void toggleSwapsTheScreenAndTheRootAndTwoTogglesRestore() {
        ScreenSize.width = 240;
        ScreenSize.height = 320;
        // Setting ScreenSize alone is enough for rect30 to match it at 240 x 320.
        assertEquals(240, LayoutRects.rect30W);
        assertEquals(320, LayoutRects.rect30H);
        // Saved before toggling, so the state after two toggles can be compared with the start.
        long packed = LayoutRects.rect30Packed;
        int x = LayoutRects.rect0X, w = LayoutRects.rect0W;

        LayoutRects.toggleOrientation();
        assertEquals(320, ScreenSize.width);
        assertEquals(320, LayoutRects.rect30W);
        assertEquals(240, LayoutRects.rect30H);

        LayoutRects.toggleOrientation();
        assertEquals(240, ScreenSize.width);
        assertEquals(packed, LayoutRects.rect30Packed);
        assertEquals(x, LayoutRects.rect0X);
        assertEquals(w, LayoutRects.rect0W);
        assertEquals(false, LayoutRects.rotated);
    }
}
