import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays a new game headless: the hero is chosen on the portrait grid, travels on the map, goes to
 * the main menu (which saves), New game and Back leave the saved game as it was, and it comes back
 * with Continue. The tests run in name order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends Harness {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        toTheMainMenu();
    }

    @Test
    public void a_newGameChoosesTheHeroOnThePortraitGrid() throws Exception {
        assertEquals(28, GameMidlet.getTableValue(0));  // no saved game: New game comes first
        press(FIRE);
        awaitState(44, 5000);
        press(RIGHT);
        press(DOWN);                                    // the second row: portrait 5
        press(FIRE);
        takeTheFirstQuest();
        awaitState(111, 5000);
        assertEquals("Finn", AppTHQpuqu.activeSide.name);
        assertEquals(1, AppTHQpuqu.activeSide.kind);    // the class of the column
        assertEquals(1, AppTHQpuqu.activeSide.level);
        assertTrue(AppTHQpuqu.gameStarted);
    }

    @Test
    public void b_theHeroTravelsBetweenKnownNodes() throws Exception {
        assertEquals(0, AppTHQpuqu.activeSide.location);
        travel(RIGHT, 1);
        travel(RIGHT, 2);
        travel(LEFT, 1);
        travel(LEFT, 0);                                // the start is known: the way home
        awaitState(72, 3000);                           // a town: its training
        press(BACK);
        awaitState(111, 3000);
        travel(UP, 0);                                  // node 5 is not known yet: no step
        travel(RIGHT, 1);
    }

    @Test
    public void c_theSavedGameComesBackWithContinue() throws Exception {
        press(FIRE);
        awaitState(46, 3000);
        while (GameMidlet.getTableValue(GameMidlet.getStateValue()) != 44) {
            press(DOWN);
        }
        press(FIRE);                                    // Main menu: the game is saved first
        awaitState(38, 5000);
        RecordStore store = RecordStore.openRecordStore("puqugf", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertTrue(saved.length > 200);
        assertEquals(26, GameMidlet.getTableValue(0));  // Continue comes first now
        press(DOWN);
        press(FIRE);                                    // New game, then Back: the record stays
        awaitState(44, 5000);
        press(BACK);
        awaitState(38, 5000);
        store = RecordStore.openRecordStore("puqugf", false);
        assertArrayEquals(saved, store.getRecord(1));
        store.closeRecordStore();
        press(UP);
        press(FIRE);
        awaitState(111, 8000);
        assertEquals("Finn", AppTHQpuqu.activeSide.name);
        assertEquals(1, AppTHQpuqu.activeSide.location);
        travel(RIGHT, 2);
    }
}
