import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Starts the MIDlet as the README's start command does (headless), and walks it to the main menu
 * with the data the project ships.
 */
public class StartTest {
    private static void press(int key) throws InterruptedException {
        GameMidlet.onKeyPressed(key);
        Thread.sleep(60);
        GameMidlet.onKeyReleased(key);
        Thread.sleep(200);
    }

    private static void awaitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameMidlet.getCurrentState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(150);                              // the screen is entered after its number is set
        assertEquals(state, GameMidlet.getCurrentState());
    }

    @Test
    public void startsThroughLanguageAndSplashToTheMainMenu() throws Exception {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                        "--appclassloader", "system", "--rms", "memory",
                        "--propertiesjad", "src/main/resources/app.jad", "AppTHQpuqu"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();

        awaitState(101, 10000);
        press(-5);
        awaitState(38, 30000);
        assertEquals(240, ScreenSize.width);
        assertEquals(320, ScreenSize.height);

        int first = GameMidlet.getStateValue();
        press(-2);
        assertNotEquals(first, GameMidlet.getStateValue());
        press(-5);
        assertNotEquals(38, GameMidlet.getCurrentState());
    }
}
