import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quests, played headless on one start: the elder offers the first story quest on entering the
 * map, it leads to its creature and back to the elder for the reward, the elder offers the next
 * one, and the quest log lists it with its description (the hero menu's lists open empty too);
 * while story quest 2 is held a won duel finds the foe's rune, shown on the results, which is
 * attuned and put in use in the hero's runes, and acts in the next battle; the last quest pays
 * once, and its town trains again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestsTest extends Harness {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;
    private static final int SKIP = -7, BACK = -7;

    @BeforeClass
    public static void startANewGame() throws Exception {
        toTheMainMenu();
        press(FIRE);                                    // New game
        awaitState(44, 5000);
        press(FIRE);
    }

    @Test
    public void a_theQuestLeadsToItsCreatureAndBackForTheReward() throws Exception {
        awaitState(128, 8000);                          // the elder offers the first story quest
        assertEquals("Welcome, Arn. A creature waits at the tower east of here.", GameMidlet.app.getStateString());
        press(FIRE);
        awaitState(128, 3000);
        assertEquals("I must beat the creature at the tower.", GameMidlet.app.getStateString());
        press(FIRE);
        awaitState(129, 3000);
        press(FIRE);                                    // accepted
        awaitState(111, 5000);
        assertEquals(1, AppTHQpuqu.questCount);
        assertEquals(0, AppTHQpuqu.questIds[0]);
        travel(RIGHT, 1);
        travel(RIGHT, 2);
        travel(RIGHT, 3);                               // the quest's place: its creature
        winTheBattle();
        awaitState(10, 10000);
        assertEquals(4, AppTHQpuqu.players[1].kind);
        awaitState(23, 10000);                          // the results
        AppTHQpuqu.activeSide.mp = 0;                   // no level-up: the reward alone raises none
        press(FIRE);
        awaitState(104, 10000);                         // the quest's lines run on
        assertEquals("The creature of the tower is beaten.", GameMidlet.app.getStateString());
        press(FIRE);
        awaitState(104, 3000);
        assertEquals("Back to the elder!", GameMidlet.app.getStateString());
        press(FIRE);
        awaitState(111, 3000);
        assertEquals(2, AppTHQpuqu.questStages[0]);      // its creature beaten: back to the elder

        travel(LEFT, 2);
        travel(LEFT, 1);
        travel(LEFT, 0);
        awaitState(134, 5000);                          // the reward
        assertEquals(50, AppTHQpuqu.activeSide.mp);
        assertTrue(AppTHQpuqu.isQuestCompleted(0));
        press(FIRE);
        awaitState(128, 3000);                          // the elder offers the next quest
        assertEquals("Elder", AppTHQpuqu.getStatus(true));  // the line's speaker, not the hero
        press(SKIP);
        awaitState(129, 3000);
        assertEquals("Beat the creature at the old mill, then go back to the elder.", GameMidlet.app.getStateString());
        press(FIRE);                                    // accepted
        awaitState(111, 3000);
        assertEquals(1, AppTHQpuqu.questCount);
        assertEquals(1, AppTHQpuqu.questIds[0]);
        assertEquals(1, AppTHQpuqu.questStages[0]);
        assertEquals(5, AppTHQpuqu.activeState.kind);   // the mill's creature waits
    }

    @Test
    public void b_theQuestLogListsTheHeldQuests() throws Exception {
        openHeroMenu();
        assertEquals(36, GameMidlet.getTableValue(0));  // Quests
        press(FIRE);
        awaitState(66, 3000);
        assertEquals(1, GameMidlet.getStateLimit());
        assertEquals("The old mill", GameMidlet.getStringAt(0));
        assertEquals("Beat the creature at the old mill, then go back to the elder.", GameMenu.getText());
        press(DOWN);
        press(BACK);
        awaitState(40, 3000);
        press(DOWN);                                    // Spells: the hero knows none yet
        press(FIRE);
        awaitState(67, 3000);
        assertEquals(0, GameMidlet.getStateLimit());
        press(DOWN);
        byte held = AppTHQpuqu.questCount;
        AppTHQpuqu.questCount = 0;                       // no quest held: no quest log
        press(BACK);
        awaitState(40, 3000);
        assertEquals(37, GameMidlet.getTableValue(0));  // Spells comes first
        AppTHQpuqu.questCount = held;
        press(BACK);
        awaitState(46, 3000);
        press(BACK);
        awaitState(111, 3000);
    }

    @Test
    public void c_storyQuest2sCreatureLeavesItsRune() throws Exception {
        travel(DOWN, 5);
        travel(RIGHT, 6);
        leaveTheTraining();
        travel(RIGHT, 7);                               // quest 1's mill
        winTheBattle();
        awaitState(23, 20000);
        assertEquals(-1, AppTHQpuqu.gridX);             // no rune outside story quest 2
        AppTHQpuqu.activeSide.mp = 0;                   // no level-up after the duel
        press(FIRE);
        awaitState(104, 10000);
        press(SKIP);
        awaitState(111, 3000);
        travel(LEFT, 6);
        leaveTheTraining();
        travel(LEFT, 5);
        travel(UP, 0);
        awaitState(134, 5000);
        press(FIRE);
        awaitState(128, 3000);
        press(SKIP);
        awaitState(129, 3000);
        press(FIRE);                                    // story quest 2
        awaitState(111, 3000);
        travel(DOWN, 5);
        travel(DOWN, 10);                               // the old well
        winTheBattle();
        awaitState(23, 20000);
        assertTrue(GameMidlet.app.getStateString().endsWith("Found: Rune 8"));
        assertEquals(1L << 7, AppTHQpuqu.activeSide.runeMask);
        AppTHQpuqu.activeSide.mp = 0;                   // no level-up after the well's duel
        press(FIRE);
        awaitState(104, 10000);
        press(SKIP);
        awaitState(111, 3000);
    }

    @Test
    public void d_theRuneIsAttunedAndActsOnceInUse() throws Exception {
        SongData hero = AppTHQpuqu.activeSide;
        openFromHeroMenu(38, 68);                       // Runes
        assertEquals(GameMidlet.getString(394), GameMenu.text);     // the rune's description
        press(SOFT_LEFT);                               // Attune: its puzzle
        winTheBattle();
        awaitState(23, 20000);
        hero.mp = 0;                                    // no level-up after the puzzle
        press(FIRE);
        awaitState(111, 5000);
        assertEquals(1L << 7, hero.attunedMask);
        int attack = hero.stats[4];
        openFromHeroMenu(38, 68);                       // Runes
        press(FIRE);                                    // in use
        press(BACK);                                    // leaving the list puts its bonus on
        awaitState(40, 3000);
        assertEquals(attack + 3, hero.stats[4]);
        press(BACK);
        awaitState(46, 3000);
        press(BACK);
        awaitState(111, 3000);
        synchronized (GameMidlet.lock) {
            AppTHQpuqu.updatePairs(10 << 2 | 1, true);  // a road event on the way back from the well
        }
        press(UP);
        awaitState(12, 5000);                           // the next battle
        assertEquals(attack + 3, AppTHQpuqu.players[0].stats[4]);
        winTheBattle();
        awaitState(23, 20000);
        hero.mp = 0;
        press(FIRE);
        awaitState(111, 5000);
    }

    @Test
    public void e_theLastQuestPaysOnce() throws Exception {
        AppTHQpuqu.activeSide.mp = -120;                // the reward of 120 raises no level
        travel(UP, 5);
        travel(UP, 0);
        awaitState(134, 5000);                          // story quest 2's reward, the last
        press(FIRE);
        awaitState(111, 3000);
        travel(RIGHT, 1);
        travel(LEFT, 0);                                // no quest held: the town's training
        leaveTheTraining();
        assertEquals(0, AppTHQpuqu.activeSide.mp);
    }

    /** A town's training opens on arriving: Back to the map. */
    private static void leaveTheTraining() throws InterruptedException {
        awaitState(72, 3000);
        press(BACK);
        awaitState(111, 3000);
    }

    /** From the map, the hero menu's entry that runs command. */
    private static void openFromHeroMenu(int command, int state) throws InterruptedException {
        openHeroMenu();
        for (int i = 0; i < 6 && GameMidlet.getTableValue(GameMidlet.getStateValue()) != command; i++) {
            press(i < 3 ? DOWN : UP);                   // the list does not wrap
        }
        press(FIRE);
        awaitState(state, 3000);
    }
}
