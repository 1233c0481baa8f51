/*
 * Builds a tiny database and an English string file in memory, starts the harness on them, and
 * checks that strings are loaded by id only when their load mask fits the current load stage.
 * Stage 1 loads strings 2 and 600 but not 7 (mask 2), stage 3 adds 7, and returning to stage 1
 * drops 7 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StringFileTest {
    /**
     * Writes one string entry as id, byte length, then the writeUTF bytes; the length counts
     * writeUTF's own two-byte prefix, so "Two" gets 5.
     */
    private static void entry(DataOutputStream out, int id, String text) throws Exception {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        new DataOutputStream(blob).writeUTF(text);
        out.writeShort(id);
        out.writeShort(blob.size());
        blob.writeTo(out);
    }

    @Test(timeout = 10000)
    public void stringsInTheLoadMaskAreReadByIdAndOthersDropped() throws Exception {
        ByteArrayOutputStream db = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(db);
        out.write(new byte[] {0, 0, 0, 6});
        for (int t = 0; t < 5; t++)
            out.write(new byte[] {0, 0, 0});     // tables 0-4: no columns, no rows
        // The last two bytes read big-endian as 2 * 256 + 103 = 615, the number of mask bytes that
        // follow.
        out.write(new byte[] {1, 1, 2, 103});    // table 5: the load mask of each of the 615 strings
        // Every string gets mask 1 except string 7, which gets mask 2.
        for (int i = 0; i < 615; i++)
            out.write(i == 7 ? 2 : 1);

        ByteArrayOutputStream en = new ByteArrayOutputStream();
        out = new DataOutputStream(en);
        out.write(new byte[] {9, 9, 9});
        out.writeShort(3);
        entry(out, 2, "Two");
        entry(out, 7, "Sieben \u00e4");
        // The euro sign takes three bytes in modified UTF-8, so multi-byte decoding is checked
        // too.
        entry(out, 600, "Last \u20ac");

        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("db", db.toByteArray());
        files.put("en", en.toByteArray());
        Harness.start(files);
        GameMidlet.loadDatabase();
        GameMidlet.initLanguage();
        assertEquals("en", GameMidlet.getLanguageCode());
        GameMidlet.loadStringOffsets();

        // Mask 1 leaves string 7 out: the reader skips over its entry to reach 600.
        GameMidlet.loadStage = 1;
        assertEquals(2, GameMidlet.countUnloadedStrings());
        // readNextString is called until it returns true, which ends the pass.
        GameMidlet.openStringStream();
        while (!GameMidlet.readNextString());
        assertEquals("Two", GameMidlet.getString(2));
        assertNull(GameMidlet.getString(7));
        assertEquals("Last \u20ac", GameMidlet.getString(600));
        assertNull(GameMidlet.getString(3));

        GameMidlet.loadStage = 3;
        assertEquals(1, GameMidlet.countUnloadedStrings());
        GameMidlet.openStringStream();
        while (!GameMidlet.readNextString());
        assertEquals("Sieben \u00e4", GameMidlet.getString(7));
        assertEquals("Two", GameMidlet.getString(2));

        // Back to mask 1: string 7 is dropped again and nothing is left to load.
        GameMidlet.loadStage = 1;
        assertEquals(0, GameMidlet.countUnloadedStrings());
        assertNull(GameMidlet.getString(7));
    }
}
