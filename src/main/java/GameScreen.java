/*
 * Full-screen MIDP canvas that passes its show, hide and key events to static GameMidlet handlers.
 * Hiding pauses the game. Each render draws the frame through paintFrame, then flushGraphics shows
 * the off-screen buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    private Graphics graphics;

    public GameScreen() {
        // false keeps key events going to keyPressed and keyReleased.
        super(false);
        // The game draws its own soft-key labels and lays out the whole 240x320 screen.
        setFullScreenMode(true);
        this.graphics = getGraphics();
    }

    public final void showNotify() {
        GameMidlet.syncBarrier();
    }

    public final void hideNotify() {
        GameMidlet.pauseGameLocked();
    }

    public final void keyPressed(int key) {
        GameMidlet.onKeyPressed(key);
    }

    public final void keyReleased(int key) {
        GameMidlet.onKeyReleased(key);
    }

    public final void sizeChanged(int w, int h) { }

    public final void render() {
        if (this.graphics == null) {
            this.graphics = getGraphics();
        }
        GameMidlet.paintFrame(this.graphics, getWidth(), getHeight());
        flushGraphics();
    }
}
