/*
 * Checks the clip stack GameMidlet keeps over a MicroEmulator graphics. Render sets the root frame
 * from ScreenSize. Each push translates the graphics to the rect's origin and clips it to the
 * rect's size, and each popClip brings back the parent's frame. A second test draws a button frame
 * into an image and reads back its pixels to see where the edges fall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ClipStackTest {
    /**
     * A frame is the graphics' translation and clip plus GameMidlet's viewWidth and viewHeight,
     * which must follow the clip's size. The clip's x and y stay 0 because the clip is measured
     * from the translated origin.
     */
    private static void assertFrame(Graphics g, int tx, int ty, int clipX, int clipY, int w, int h) {
        assertEquals(tx, g.getTranslateX());
        assertEquals(ty, g.getTranslateY());
        assertEquals(clipX, g.getClipX());
        assertEquals(clipY, g.getClipY());
        assertEquals(w, g.getClipWidth());
        assertEquals(h, g.getClipHeight());
        assertEquals(w, GameMidlet.viewWidth);
        assertEquals(h, GameMidlet.viewHeight);
    }

    @Test
    public void nestedPushesClipAndTranslateAndEachPopRestoresItsParent() {
        ScreenSize.width = 240;
        ScreenSize.height = 320;
        Graphics g = Harness.graphics(240, 320);
        GameMidlet.render(g);
        assertFrame(g, 0, 0, 0, 0, 240, 320);

        GameMidlet.applyClipRect(GameMidlet.packClipRect(10, 20, 100, 50));
        assertFrame(g, 10, 20, 0, 0, 100, 50);
        assertEquals(GameMidlet.packClipRect(10, 20, 100, 50), GameMidlet.getClipRect());

        // Absolute x/y, shifted by the offset; the clip is cut to the parent (ends at 110 x 70).
        GameMidlet.applyClipRectOffset(GameMidlet.packClipRect(90, 60, 40, 30), 5, 2);
        assertEquals(95, g.getTranslateX());
        assertEquals(62, g.getTranslateY());
        // The offset moves the translation to 95, 62, and the clip is cut at the parent's far edge
        // of 110 x 70: 110 - 95 = 15 wide and 70 - 62 = 8 high.
        assertEquals(15, g.getClipWidth());
        assertEquals(8, g.getClipHeight());
        // translateX and translateY keep the rect's own 90 and 60, without the offset.
        assertEquals(90, GameMidlet.translateX);
        assertEquals(60, GameMidlet.translateY);

        GameMidlet.popClip();
        assertFrame(g, 10, 20, 0, 0, 100, 50);
        assertEquals(10, GameMidlet.translateX);
        assertEquals(20, GameMidlet.translateY);

        GameMidlet.popClip();
        assertFrame(g, 0, 0, 0, 0, 240, 320);
        assertEquals(0, GameMidlet.translateX);
        assertEquals(GameMidlet.packClipRect(0, 0, 240, 320), GameMidlet.getClipRect());
    }

    @Test
    public void aButtonFrameSmallerThanTheClipIsClosedAtItsOwnBottomAndRight() {
        ScreenSize.width = 240;
        ScreenSize.height = 320;
        // Called only for its device setup; the frame is drawn into the image below.
        Harness.graphics(1, 1);
        Image image = Image.createImage(240, 320);
        GameMidlet.render(image.getGraphics());
        AppTHQpuqu.drawButtonFrame(0, 0, 40, 30, (byte) 0);
        int[] p = new int[240 * 320];
        image.getRGB(p, 0, 240, 0, 0, 240, 320);
        // getRGB returns opaque ARGB, so the frame's colour is compared with full alpha.
        int edge = 0xFF000000 | 4155904;
        assertEquals(edge, p[29 * 240 + 10]);           // its bottom edge
        assertEquals(edge, p[10 * 240 + 39]);           // its right edge
        // The clip's last row, 319, and last column, 239.
        assertNotEquals(edge, p[319 * 240 + 10]);       // none at the clip's
        assertNotEquals(edge, p[10 * 240 + 239]);
    }
}
