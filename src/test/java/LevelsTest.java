import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Training and levelling on one start: arriving in a town opens the training, where gold buys a
 * point of the chosen stat; a won battle that brings the experience to the next level opens the
 * level-up screen, where Up/Down choose a stat and Right/Left spend and refund its points, and
 * Select shows the spells of the new levels, which the hero then knows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends Harness {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        newGameOnTheMap();
    }

    @Test
    public void a_aTownTrainsAStatForGold() throws Exception {
        SongData hero = AppTHQpuqu.activeSide;
        travel(RIGHT, 1);
        travel(LEFT, 0);                                // back in the town
        awaitState(72, 3000);
        press(DOWN);                                    // Red mana, 12: 102 gold, more than the 100
        press(SOFT_LEFT);
        assertEquals(12, hero.stats[1]);
        press(UP);                                      // Green mana, 6: 58 gold
        assertTrue(GameMenu.getText().startsWith("Green mana"));
        press(SOFT_LEFT);                               // Train
        assertEquals(7, hero.stats[0]);
        assertEquals(42, hero.hp);
        press(BACK);
        awaitState(111, 3000);
    }

    @Test
    public void b_aWonBattleLevelsTheHeroUp() throws Exception {
        SongData hero = AppTHQpuqu.activeSide;
        travel(RIGHT, 1);
        travel(RIGHT, 2);
        travel(RIGHT, 3);                               // the first quest's creature
        winTheBattle();
        awaitState(23, 10000);                          // the results
        hero.mp = 200;                                  // level 3
        press(FIRE);
        for (int line = 0; line < 2; line++) {          // the quest's lines come first
            awaitState(104, 10000);
            press(FIRE);
        }
        awaitState(71, 5000);
        assertEquals(3, hero.level);
        assertEquals(8, hero.pending);
        press(DOWN);
        assertTrue(GameMenu.getText().startsWith("Red mana"));
        for (int i = 0; i < 9; i++) {
            press(RIGHT);                               // a point a press, as long as any is left
        }
        press(LEFT);                                    // one back
        assertEquals(1, hero.pending);
        press(FIRE);                                    // no Select while points are left
        assertEquals(71, GameMidlet.getCurrentState());
        press(RIGHT);
        assertEquals(12 + 8, hero.stats[1]);
        press(FIRE);                                    // Select: the level's new spell
        awaitState(138, 3000);
        assertTrue(GameMidlet.app.getStateString().endsWith("Strike 1"));
        press(FIRE);
        awaitState(111, 3000);
        assertEquals(3, hero.rank);
        assertTrue(hero.knowsSpell(0) && GameMidlet.isBitSet(hero.handSpellMask, 0));
    }
}
