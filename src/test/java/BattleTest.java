import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays into a battle headless: a new hero meets a creature on the road (a route event, placed
 * where the dice would place it), moves the cursor, selects and swaps a tile into a run, and wins.
 * The tests run in name order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SKIP = -7;

    private static void press(int key) throws InterruptedException {
        GameMidlet.onKeyPressed(key);
        Thread.sleep(60);
        GameMidlet.onKeyReleased(key);
        Thread.sleep(150);
    }

    /** Presses a key on the hero's turn once no tutorial hint holds the board's input. */
    private static void play(int key) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (AppTHQpuqu.hasHand() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        press(key);
    }

    private static boolean awaitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameMidlet.getCurrentState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameMidlet.getCurrentState() == state;
    }

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        Harness.startEmulator();
        assertTrue(awaitState(101, 10000));
        press(FIRE);
        assertTrue(awaitState(38, 30000));
        press(FIRE);                                    // New game
        assertTrue(awaitState(44, 5000));
        press(FIRE);                                    // the first hero
        if (awaitState(81, 5000)) {
            press(SKIP);                                // the map's tutorial hints
        }
        assertTrue(awaitState(111, 5000));
        Thread.sleep(500);
    }

    @Test
    public void a_aCreatureOnTheRoadStartsTheBattle() throws Exception {
        SongData hero = AppTHQpuqu.activeSide;
        synchronized (GameMidlet.lock) {
            AppTHQpuqu.updatePairs(hero.location << 2 | 3, true);   // an event on the road right
            hero.companionMask |= 1;                               // of a creature the hero knows
        }
        press(RIGHT);
        assertTrue(awaitState(12, 5000));               // the board falls in
        assertEquals(4, AppTHQpuqu.players[1].kind);
        assertTrue(AppTHQpuqu.players[0].stamina > 0 && AppTHQpuqu.players[1].stamina > 0);
    }

    @Test
    public void b_theCursorMovesAndASwapMakesARun() throws Exception {
        // The computer may move first: wait for the hero's turn.
        long end = System.currentTimeMillis() + 40000;
        while (!(GameMidlet.getCurrentState() == 3 && AppTHQpuqu.activePlayer == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(3, GameMidlet.getCurrentState());
        int[] move = AppTHQpuqu.aiTables[0];            // a swap that makes a run
        int cell = move[0];
        while (AppTHQpuqu.cursorCell != cell) {
            int at = AppTHQpuqu.cursorCell;
            play(cell >> 3 < at >> 3 ? UP : cell >> 3 > at >> 3 ? DOWN : (cell & 7) < (at & 7) ? LEFT : RIGHT);
            assertTrue(at != AppTHQpuqu.cursorCell);
        }
        play(FIRE);
        assertTrue(awaitState(5, 2000));                // selected
        assertEquals(cell, AppTHQpuqu.fromSlot);
        play(move[2] == 1 ? UP : move[2] == 4 ? DOWN : move[2] == 8 ? LEFT : RIGHT);
        assertTrue(awaitState(8, 3000));                // swapped, the runs cleared
        assertTrue(AppTHQpuqu.hintLevel > 0);
    }

    @Test
    public void c_theBattleEndsInAWin() throws Exception {
        int experience = AppTHQpuqu.activeSide.mp;
        AppTHQpuqu.players[1].stamina = 0;              // the creature's last hit point goes
        assertTrue(awaitState(10, 10000));              // the end message
        assertTrue(awaitState(23, 10000));              // the results
        press(FIRE);
        assertTrue(awaitState(111, 10000));             // back on the map
        assertTrue(AppTHQpuqu.activeSide.mp > experience);
        assertEquals(0, AppTHQpuqu.cardDepths[0]);      // a road event's creature is no quest's
    }
}
