import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays into a battle headless: a new hero meets the first quest's creature, moves the cursor,
 * selects and swaps a tile into a run, and wins, which recruits the creature; a road event then
 * brings it back to fight, and is gone once beaten.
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
    public void a_theQuestsCreatureStartsTheBattle() throws Exception {
        Harness.travel(RIGHT, 1);
        Harness.travel(RIGHT, 2);
        press(RIGHT);                                   // the tower: the first quest's creature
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
    public void c_theBattleEndsInAWinThatRecruitsTheCreature() throws Exception {
        int experience = AppTHQpuqu.activeSide.mp;
        AppTHQpuqu.players[1].stamina = 0;              // the creature's last hit point goes
        assertTrue(awaitState(10, 10000));              // the end message
        assertTrue(awaitState(23, 10000));              // the results
        assertTrue(AppTHQpuqu.activeSide.mp > experience);
        press(FIRE);
        assertTrue(awaitState(104, 10000));             // back on the map: the quest's lines
        assertEquals(1, AppTHQpuqu.activeSide.companionMask);   // kind 4 joins, once
        assertEquals(2, AppTHQpuqu.cardStates[0]);      // and counts for the quest
        press(SKIP);
        assertTrue(awaitState(111, 3000));
    }

    @Test
    public void d_aRoadEventBringsTheCompanionAndIsGoneOnceBeaten() throws Exception {
        synchronized (GameMidlet.lock) {
            AppTHQpuqu.updatePairs(3 << 2 | 2, true);  // an event on the road left, where the dice
        }                                               // would place it
        press(LEFT);
        assertTrue(awaitState(12, 5000));
        assertEquals(4, AppTHQpuqu.players[1].kind);    // the known companion's kind
        Harness.winTheBattle();
        assertTrue(awaitState(23, 15000));
        press(FIRE);
        assertTrue(awaitState(111, 5000));
        assertEquals(0, AppTHQpuqu.dealCount);          // the event is gone
        assertEquals(0L, AppTHQpuqu.routeMask);
        assertEquals(1, AppTHQpuqu.activeSide.companionMask);   // a road event's foe is not recruited
        Harness.travel(LEFT, 2);                        // no battle on that road now
        assertEquals(111, GameMidlet.getCurrentState());
    }
}
