import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levelling: once the experience reaches the next level, fire on the map opens the level-up
 * screen, where the stat points are spent on a stat before Select.
 */
public class LevelsTest extends Harness {
    private static final int RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void startANewGame() throws Exception {
        toTheMainMenu();
        press(FIRE);                                    // New game
        awaitState(44, 5000);
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;   // the map, maybe behind tutorial hints
        while (GameMidlet.getCurrentState() != 81 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (GameMidlet.getCurrentState() == 81) {
            press(-7);                                  // Skip the hints
        }
        awaitState(111, 5000);
    }

    @Test
    public void theHeroLevelsUpAndSpendsTheStatPoints() throws Exception {
        SongData hero = AppTHQpuqu.activeSide;
        hero.mp = 250;                                  // experience for levels 2 and 3
        press(FIRE);                                    // fire on the map: the level-up
        awaitState(71, 3000);
        assertEquals(3, hero.level);
        assertEquals(8, hero.pending);
        assertEquals(7, GameMidlet.getStateLimit());
        press(FIRE);                                    // no Select while points are left
        assertEquals(71, GameMidlet.getCurrentState());
        int stat = hero.stats[0];
        GameMidlet.onKeyPressed(RIGHT);                 // held: a point a frame on the first stat
        long end = System.currentTimeMillis() + 5000;
        while (hero.pending > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameMidlet.onKeyReleased(RIGHT);
        Thread.sleep(250);
        assertEquals(0, hero.pending);
        assertEquals(stat + 8, hero.stats[0]);
        press(FIRE);                                    // Select
        awaitState(111, 3000);
        assertTrue(!AppTHQpuqu.isStatScreen());
    }
}
