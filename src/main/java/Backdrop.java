/**
 * The values of the three-layer scrolling backdrop that AppTHQpuqu.drawMainScreen draws:
 * the camera offsets it follows while the map is not shown, and the height and speed of its
 * drifting sparks (sprites 46 to 48, see AppTHQpuqu.resetSpark and drawSparks).
 */
public final class Backdrop {

    /**
     * fixed-point camera offsets of the backdrop while the map is not shown
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * pixels above the bottom of the clip, by spark type (0 to 8; type / 3 is the sprite group)
     */
    public static final int[] sparkHeights = { 300, 285, 270, 290, 265, 245, 280, 255, 235 };

    /**
     * fixed-point pixels a spark moves per 50 ms step, by sprite group (0 to 2)
     */
    public static final int[] sparkSpeeds = { 1024, 2048, 3072 };
}
