import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tutorial hints (job 15): while the hints run, each one stops the map on the hint screen (state
 * 81) with its text; Continue shows the next, Skip drops the rest. Nothing in the data turns the
 * hints on yet, so the test does (action 48's startTutorial) before the hero is made.
 */
public class HintsTest extends Harness {
    private static final int RIGHT = -4, FIRE = -5, SKIP = -7;

    private static String text() {
        return ((GameMidlet) GameMidlet.app).getStateString();
    }

    @Test
    public void hintsShowOnTheMap() throws Exception {
        toTheMainMenu();
        press(FIRE);                                    // New game
        awaitState(44, 5000);
        AppTHQpuqu.startTutorial();
        press(FIRE);                                    // the first hero
        awaitState(81, 5000);                           // the map's hints: 32 (the quest's road), 25, 26, 27
        assertEquals(GameMidlet.getString(188), text());
        press(FIRE);                                    // Continue
        awaitState(81, 3000);
        press(FIRE);
        awaitState(81, 3000);
        assertEquals(GameMidlet.getString(182), text());
        press(SKIP);                                    // 27 is not shown
        awaitState(111, 3000);
        press(RIGHT);
        Thread.sleep(1500);
        assertEquals(1, AppTHQpuqu.activeSide.location);
        assertEquals(111, GameMidlet.getCurrentState());
    }
}
