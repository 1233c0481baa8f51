import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus a player reaches from the main menu (jobs 2, 3, 4, 17 and 18), on one headless start
 * as StartTest makes it. The first start's language list (state 101) is walked on the way in; the
 * chosen language shows the menus in its own words.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Harness {
    private static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
    private static final List<String> messages = new ArrayList<String>();
    private static String firstStartLanguage;

    /** Moves the list's focus to entry index and selects it. */
    private static void choose(int index) throws InterruptedException {
        for (int i = 0; i < 10 && GameMidlet.getStateValue() != index; i++) {
            press(GameMidlet.getStateValue() < index ? DOWN : UP);
        }
        assertEquals(index, GameMidlet.getStateValue());
        press(FIRE);
    }

    private static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @BeforeClass
    public static void startThroughTheLanguageList() throws Exception {
        org.microemu.app.ui.Message.addListener((type, title, text, error) -> messages.add(text));
        startEmulator();
        awaitState(101, 10000);
        press(DOWN);
        press(DOWN);
        press(UP);
        firstStartLanguage = GameMidlet.getLanguageCode();
        press(FIRE);
        awaitState(38, 30000);
    }

    @Test
    public void job02Language() throws Exception {
        assertEquals("de", firstStartLanguage);
        assertEquals("de", GameMidlet.getLanguageCode());
        assertArrayEquals(new byte[] {1}, record("puqula"));
        assertEquals("Optionen", GameMidlet.getStringFromTable(2));    // the menu in German

        choose(2);                      // Options
        awaitState(60, 2000);
        choose(1);                      // Language: the list starts on the language in use
        awaitState(52, 2000);
        assertEquals(1, GameMidlet.getStateValue());
        assertEquals("Sprache", GameMidlet.getString(117));    // its title, the label of command 42
        press(DOWN);
        press(BACK);                    // Back keeps the language
        awaitState(60, 2000);
        assertEquals("de", GameMidlet.getLanguageCode());
        choose(1);
        awaitState(52, 2000);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(4, GameMidlet.getStateValue());
        press(FIRE);                    // Italiano
        awaitState(38, 10000);
        assertEquals("it", GameMidlet.getLanguageCode());
        assertArrayEquals(new byte[] {4}, record("puqula"));
        assertEquals("Opzioni", GameMidlet.getStringFromTable(2));     // and now in Italian
        assertEquals("b", GameMidlet.getSplitPart("a,b", 1, ','));    // a one-letter last field
    }

    @Test
    public void job03SoundAndLevels() throws Exception {
        choose(2);
        awaitState(60, 2000);
        assertEquals(3, GameMidlet.getTypeLevel1());
        choose(2);                      // Music: the next level
        assertEquals(4, GameMidlet.getTypeLevel1());
        choose(3);                      // Effects
        press(FIRE);
        assertEquals(0, GameMidlet.getTypeLevel2());
        assertFalse(GameMidlet.isType2Enabled());
        choose(0);                      // Sound off
        assertFalse(GameMidlet.isType0Enabled() || GameMidlet.isType1Enabled());
        press(FIRE);                    // and on again, with the last levels above 0
        assertTrue(GameMidlet.isType0Enabled() && GameMidlet.isType1Enabled() && GameMidlet.isType2Enabled());
        press(BACK);                    // Back saves the settings: levels 1, 2, 0, then on/off
        awaitState(38, 2000);
        assertArrayEquals(new byte[] {4, 4, 3, 1}, record("puqugd"));
    }

    @Test
    public void job04HelpAndAbout() throws Exception {
        choose(1);                      // Help
        awaitState(63, 2000);
        choose(1);                      // the second topic's page
        awaitState(112, 2000);
        assertEquals(GameMidlet.getString(125), ((GameMidlet) GameMidlet.app).getStateString());
        assertTrue(GameMidlet.getString(125).startsWith("Nei paesi"));
        press(BACK);
        awaitState(63, 2000);
        press(BACK);
        awaitState(38, 2000);
        choose(3);                      // About
        awaitState(51, 2000);
        assertEquals("AppTHQpuqu|Versione 1.0.0", ((GameMidlet) GameMidlet.app).getStateString());
        press(BACK);
        awaitState(38, 2000);
    }

    @Test
    public void job17MoreGames() throws Exception {
        assertTrue(AppTHQpuqu.isGameLinkEnabled());
        messages.clear();
        choose(4);                      // More games: the request goes to the device
        awaitState(145, 2000);
        Thread.sleep(300);
        assertEquals("http://localhost/", AppTHQpuqu.gameLinkUrl);
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/"));
        // MicroEmulator answers false (it took the request, the MIDlet need not exit): play goes on
        assertEquals("Altri giochi su http://localhost/", GameMidlet.app.getLinkResultText());
        press(FIRE);
        awaitState(38, 2000);
    }

    @Test
    public void job18Exit() throws Exception {
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AppTHQpuqu);
        choose(5);                      // Exit
        Thread.sleep(500);
        assertEquals(0, GameMidlet.getCurrentState());
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof AppTHQpuqu);
    }
}
