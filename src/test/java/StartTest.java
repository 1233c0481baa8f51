import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Starts the MIDlet as the README's start command does (headless), and walks it to the main menu
 * with the data the project ships.
 */
public class StartTest extends Harness {
    @Test
    public void startsThroughLanguageAndSplashToTheMainMenu() throws Exception {
        startEmulator();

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
