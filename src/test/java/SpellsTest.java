import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Equips spells and runes headless from the map's game menu: the known spells (state 67), left
 * empty, open on the row of the first spell learned later and take at most six into the hand,
 * the found runes (state 68) at most three attuned ones. The tests run in
 * name order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpellsTest extends Harness {
    private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

    /** Opens the game menu's Hero, then the hero menu's entry that runs command. */
    private static void openFromGameMenu(int command, int state) throws InterruptedException {
        openHeroMenu();
        for (int i = 0; i < 4 && GameMidlet.getTableValue(GameMidlet.getStateValue()) != command; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitState(state, 3000);
    }

    private static void backToTheGameMenu() throws InterruptedException {
        press(BACK);
        awaitState(40, 3000);
        press(BACK);
        awaitState(46, 3000);
    }

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        newGameOnTheMap();
    }

    @Test
    public void a_aListOpensOnARowItHolds() throws Exception {
        AppTHQpuqu.activeSide.knownSpellMask = 0;          // no spell known: Down in the empty list
        openFromGameMenu(37, 67);                       // Spells, row 1 of the hero menu
        press(DOWN);
        backToTheGameMenu();
        AppTHQpuqu.activeSide.knownSpellMask = 1L;         // one spell known: its row is drawn
        openFromGameMenu(37, 67);
        backToTheGameMenu();
    }

    @Test
    public void a_theHandTakesAtMostSixOfTheKnownSpells() throws Exception {
        AppTHQpuqu.activeSide.knownSpellMask = 0xFFL << 3;  // spells 3 to 10 known, none in the hand
        AppTHQpuqu.activeSide.handSpellMask = 0;
        openFromGameMenu(37, 67);
        for (int row = 0; row < 8; row++) {
            press(FIRE);                                // Add while fewer than six are in the hand
            press(DOWN);
        }
        assertEquals(0x3FL << 3, AppTHQpuqu.activeSide.handSpellMask);
        press(UP);                                      // row 6 (spell 9) is out of the hand
        press(FIRE);
        assertEquals(0x3FL << 3, AppTHQpuqu.activeSide.handSpellMask);
        press(UP);
        press(SOFT_LEFT);                               // row 5 (spell 8): Remove
        assertEquals(0x1FL << 3, AppTHQpuqu.activeSide.handSpellMask);
        backToTheGameMenu();
    }

    @Test
    public void b_atMostThreeAttunedRunesAreEquipped() throws Exception {
        AppTHQpuqu.activeSide.runeMask = 0x1FL;         // runes 0 to 4 found, 0 to 3 attuned
        AppTHQpuqu.activeSide.attunedMask = 0xFL;
        AppTHQpuqu.activeSide.equippedMask = 0;
        openFromGameMenu(38, 68);
        for (int row = 0; row < 5; row++) {
            press(FIRE);
            press(DOWN);
        }
        assertEquals(0x7L, AppTHQpuqu.activeSide.equippedMask);
        assertTrue(AppTHQpuqu.activeSide.hasEffect(2));
        backToTheGameMenu();
    }

    @Test
    public void c_aRuneIsAttunedInItsPuzzle() throws Exception {
        AppTHQpuqu.activeSide.equippedMask = 0;
        openFromGameMenu(38, 68);
        for (int row = 0; row < 4; row++) {
            press(DOWN);                                // rune 4, found but not attuned
        }
        press(SOFT_LEFT);                               // Attune
        assertEquals(2, AppTHQpuqu.gameMode);           // the solo puzzle
        winTheBattle();
        awaitState(10, 10000);
        awaitState(23, 10000);                          // the results
        AppTHQpuqu.activeSide.mp = 0;                   // no level-up waits on the map
        press(FIRE);
        awaitState(111, 10000);
        assertEquals(0x1FL, AppTHQpuqu.activeSide.attunedMask);
        assertEquals(0, AppTHQpuqu.gameMode);           // the next battle is a duel again
    }
}
