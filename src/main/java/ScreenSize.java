/**
 * The screen's size, set from the canvas before the first frame and before LayoutRects is first
 * used. LayoutRects.toggleOrientation exchanges width and height.
 */
public final class ScreenSize {
    public static int width, height;
    public static int current, initial;
}
