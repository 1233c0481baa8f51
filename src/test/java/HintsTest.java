import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tutorial hints (job 15), started by New game itself: each hint stops the map or the battle on
 * the hint screen (state 81) with its text; Continue shows the next, Skip drops the rest. The
 * skipped hints stay skipped in the saved game; the first battle still shows its own.
 */
public class HintsTest extends Harness {
    private static final int DOWN = -2, RIGHT = -4, FIRE = -5, SKIP = -7;

    private static String text() {
        return ((GameMidlet) GameMidlet.app).getStateString();
    }

    private static void awaitHint(int string) throws InterruptedException {
        awaitState(81, 5000);
        assertEquals(GameMidlet.getString(string), text());
    }

    @Test
    public void aNewGameShowsTheHintsOnTheMapAndInTheFirstBattle() throws Exception {
        toTheMainMenu();
        press(FIRE);                                    // New game
        awaitState(44, 5000);
        press(FIRE);                                    // the first hero
        takeTheFirstQuest();
        awaitHint(188);                                 // the map's: 32 (the quest's road), 25-27
        press(FIRE);                                    // Continue
        awaitHint(181);
        press(FIRE);
        awaitHint(182);
        press(SKIP);                                    // 27 is not shown
        awaitState(111, 3000);

        press(FIRE);                                    // saved, then continued: no hint
        awaitState(46, 3000);
        for (int i = 0; i < 6 && GameMidlet.getTableValue(GameMidlet.getStateValue()) != 44; i++) {
            press(DOWN);
        }
        press(FIRE);                                    // Main menu: saves the game
        awaitState(38, 5000);
        press(FIRE);                                    // Continue
        Thread.sleep(3000);
        assertEquals(111, GameMidlet.getCurrentState());
        press(RIGHT);
        Thread.sleep(1500);
        assertEquals(1, AppTHQpuqu.activeSide.location);
        assertEquals(111, GameMidlet.getCurrentState());
        travel(RIGHT, 2);

        press(RIGHT);                                   // the tower's creature: the first battle
        awaitHint(156);                                 // hint 0, then 1
        press(FIRE);
        awaitHint(157);
        press(SKIP);
        awaitState(3, 3000);                            // back to the board, on the hero's turn
        assertEquals(0, AppTHQpuqu.activePlayer);
    }
}
