import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays into a battle headless: a new hero meets the first quest's creature, opens the battle's
 * menu and help and goes back, moves the cursor, selects and swaps a tile into a run, sees the
 * computer cast the spell it pays for while its list takes no Back, casts a spell and wins,
 * which recruits the creature; a road event then brings it back to fight, and is gone once
 * beaten; the game record saved as the first battle began takes that battle up again.
 * The tests run in name order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Harness {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            BACK = -7;

    /** The game record, the board and the side to move as the battle went into the record. */
    private static byte[] record, dealt;
    private static byte first;

    /** Presses a key on the hero's turn once the tutorial hints are skipped. */
    private static void play(int key) throws InterruptedException {
        skipHints();
        press(key);
    }

    @BeforeClass
    public static void startOnTheMap() throws Exception {
        newGameOnTheMap();
        Thread.sleep(500);
    }

    @Test
    public void a_0theGameMenuHoldsTheLevelsHeroAndMainMenu() throws Exception {
        press(FIRE);
        awaitState(46, 3000);
        int[] entries = {40, 41, 43, 44};               // Music, Effects, Hero, Main menu
        for (int i = 0; i < 4; i++) {
            assertEquals(entries[i], GameMidlet.getTableValue(i));
        }
        assertEquals(0x20005000 | GameMidlet.getTypeLevel1(), GameMidlet.getLimitForState(0));
        openHeroMenu();                                 // Hero
        press(BACK);
        awaitState(46, 3000);
        press(BACK);
        awaitState(111, 3000);
    }

    @Test
    public void a_aTheQuestsCreatureStartsTheBattle() throws Exception {
        travel(RIGHT, 1);
        travel(RIGHT, 2);
        press(RIGHT);                                   // the tower: the first quest's creature
        awaitState(12, 5000);                           // the board falls in
        assertEquals(4, AppTHQpuqu.players[1].kind);
        assertTrue(AppTHQpuqu.players[0].stamina > 0 && AppTHQpuqu.players[1].stamina > 0);
        awaitState(22, 10000);                          // the game is saved with the battle
        Thread.sleep(500);
        RecordStore store = RecordStore.openRecordStore("puqugf", false);
        record = store.getRecord(1);
        store.closeRecordStore();
        dealt = AppTHQpuqu.board.clone();
        first = AppTHQpuqu.activePlayer;
    }

    /** Waits for the hero's turn on the cursor (the computer may move first). */
    private static void awaitTheHerosTurn() throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!(GameMidlet.getCurrentState() == 3 && AppTHQpuqu.activePlayer == 0
                && !AppTHQpuqu.hasQueuedHint())
                && System.currentTimeMillis() < end) {
            skipHints();
            Thread.sleep(20);
        }
        assertEquals(3, GameMidlet.getCurrentState());
    }

    @Test
    public void a_bTheMenuOpensTheBattlesMenuAndHelpAndGoesBack() throws Exception {
        awaitTheHerosTurn();
        int cell = AppTHQpuqu.cursorCell;
        play(BACK);                                     // Menu: over the board
        awaitState(14, 2000);
        for (int i = 0; i < 5 && GameMidlet.getTableValue(GameMidlet.getStateValue()) != 29; i++) {
            press(DOWN);
        }
        press(FIRE);                                    // Help: four topics
        awaitState(15, 2000);
        assertEquals(4, GameMidlet.getStateLimit());
        press(FIRE);                                    // the first topic's page
        awaitState(17, 2000);
        press(BACK);
        awaitState(15, 2000);
        press(BACK);
        awaitState(14, 2000);
        press(BACK);                                    // back into the battle as it was
        awaitState(3, 2000);
        assertEquals(cell, AppTHQpuqu.cursorCell);
    }

    @Test
    public void b_theCursorMovesAndASwapMakesARun() throws Exception {
        awaitTheHerosTurn();                            // the computer may move first
        int[] move = AppTHQpuqu.aiTables[0];            // a swap that makes a run
        int cell = move[0];
        while (AppTHQpuqu.cursorCell != cell) {
            int at = AppTHQpuqu.cursorCell;
            play(cell >> 3 < at >> 3 ? UP : cell >> 3 > at >> 3 ? DOWN : (cell & 7) < (at & 7) ? LEFT : RIGHT);
            assertTrue(at != AppTHQpuqu.cursorCell);
        }
        play(FIRE);
        awaitState(5, 2000);                            // selected
        assertEquals(cell, AppTHQpuqu.swapFrom);
        play(move[2] == 1 ? UP : move[2] == 4 ? DOWN : move[2] == 8 ? LEFT : RIGHT);
        awaitState(8, 3000);                            // swapped, the runs cleared
        assertTrue(AppTHQpuqu.hintLevel > 0);
    }

    @Test
    public void b_uTheComputersSpellsTakeNoBackAndItCastsWhatItPaysFor() throws Exception {
        awaitTheHerosTurn();
        SongData foe = AppTHQpuqu.players[1];
        byte stage = AppTHQpuqu.introStage;
        synchronized (GameMidlet.lock) {
            foe.handSpellMask = 3L;                        // Strike 1 (5 green) and Mend 1 (5 red)
            foe.curValues[0] = 2;
            foe.curValues[1] = 5;                       // only Mend 1 is paid for
            foe.update(true);
            AppTHQpuqu.introStage = 3;                  // as from the third duel on: the turn passes
            AppTHQpuqu.activePlayer = 1;                // the computer's turn: it opens its spells
            AppTHQpuqu.aiStage = 1;
        }
        awaitState(13, 3000);
        press(BACK);                                    // the hero's Back does nothing there
        assertEquals(13, GameMidlet.getCurrentState());
        long end = System.currentTimeMillis() + 3000;
        while (foe.curValues[1] == 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, foe.curValues[1]);              // Mend 1 is cast and paid
        assertEquals(2, foe.curValues[0]);
        awaitTheHerosTurn();
        AppTHQpuqu.introStage = stage;
    }

    @Test
    public void c_theHeroCastsASpellOfItsHand() throws Exception {
        awaitTheHerosTurn();
        SongData hero = AppTHQpuqu.players[0];
        hero.handSpellMask = 1L << 3;                      // Skulls 1: its blue tiles turn into skulls
        hero.curValues[3] = 20;                         // the five blue mana it costs
        AppTHQpuqu.players[1].maxStamina = AppTHQpuqu.players[1].stamina = 1000;   // it outlives the skulls
        play(SOFT_LEFT);                                // Spells
        awaitState(13, 2000);
        paint();
        assertEquals("blue tiles turn into skulls", GameMenu.getText());
        play(FIRE);                                     // cast: the five blue mana are paid
        long end = System.currentTimeMillis() + 2000;
        while (hero.curValues[3] == 20 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(hero.curValues[3] != 20);
    }

    @Test
    public void d_theBattleEndsInAWinThatRecruitsTheCreature() throws Exception {
        int experience = AppTHQpuqu.activeSide.mp;
        winTheBattle();                                 // the creature's last hit point goes
        awaitState(10, 10000);                          // the end message
        awaitState(23, 10000);                          // the results
        assertTrue(AppTHQpuqu.activeSide.mp > experience);
        AppTHQpuqu.activeSide.mp = 0;                   // no level-up waits on the map
        press(FIRE);
        awaitState(104, 10000);                         // back on the map: the quest's lines
        assertEquals(1, AppTHQpuqu.activeSide.companionMask);   // kind 4 joins, once
        assertEquals(2, AppTHQpuqu.questStages[0]);      // and counts for the quest
        press(BACK);
        awaitState(111, 3000);
        assertTrue((GameMidlet.getActiveMask() & 8) != 0);     // the map's scene again: it is drawn
    }

    @Test
    public void e_aRoadEventBringsTheCompanionAndIsGoneOnceBeaten() throws Exception {
        synchronized (GameMidlet.lock) {
            AppTHQpuqu.updatePairs(3 << 2 | 2, true);  // an event on the road left, where the dice
        }                                               // would place it
        press(LEFT);
        awaitState(12, 5000);
        assertEquals(4, AppTHQpuqu.players[1].kind);    // the known companion's kind
        winTheBattle();
        awaitState(23, 15000);
        AppTHQpuqu.activeSide.mp = 0;
        press(FIRE);
        awaitState(111, 5000);
        assertEquals(0, AppTHQpuqu.routeEventCount);          // the event is gone
        assertEquals(0L, AppTHQpuqu.routeMask);
        assertEquals(1, AppTHQpuqu.activeSide.companionMask);   // a road event's foe is not recruited
        travel(LEFT, 2);                                // no battle on that road now
        assertEquals(111, GameMidlet.getCurrentState());
    }

    @Test
    public void f_aGameClosedInTheBattleContinuesIt() throws Exception {
        press(FIRE);                                    // the game menu's Main menu
        awaitState(46, 3000);
        for (int i = 0; i < 6 && GameMidlet.getTableValue(GameMidlet.getStateValue()) != 44; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitState(38, 10000);
        RecordStore store = RecordStore.openRecordStore("puqugf", false);
        store.setRecord(1, record, 0, record.length);   // as if the game had been closed in the battle
        store.closeRecordStore();
        assertEquals(26, GameMidlet.getTableValue(0));  // Continue
        press(FIRE);
        awaitState(9, 10000);                           // the record's battle, not the map
        assertArrayEquals(dealt, AppTHQpuqu.board);
        assertEquals(first, AppTHQpuqu.activePlayer);
        awaitState(3, 10000);
    }
}
