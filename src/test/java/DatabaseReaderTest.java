/*
 * Feeds a hand-built "db" resource to loadDatabase and reads it back through getDbRowCount and
 * getDbValue. Each table gives its column count, one byte width per column and a two-byte row
 * count, followed by its rows.
 */
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class DatabaseReaderTest {
    @Test
    public void tablesReadRowMajorWithOnlyTheFirstByteOfAValueSigned() throws Exception {
        byte[] db = {
            9, 9, 9, 2,                          // three unused bytes, two tables
            3, 1, 2, 3, 0, 2,                    // table 0: widths 1, 2, 3; two rows
            (byte) 0xFF, (byte) 0xFF, 0x38, 0x01, (byte) 0xFF, 0x00,
            0x7F, 0x00, (byte) 0xFF, (byte) 0x80, 0x00, 0x01,
            1, 1, 0, 3,                          // table 1: one 1-byte column, three rows
            5, 6, (byte) 0x90,
        };
        Harness.start(Collections.singletonMap("db", db));
        GameMidlet.loadDatabase();

        assertEquals(2, GameMidlet.getDbRowCount(0));
        assertEquals(3, GameMidlet.getDbRowCount(1));
        assertEquals(-1, GameMidlet.getDbValue(0, 0, 0));
        // The bytes 0xFF 0x38 give the signed first byte -1 times 256 plus 56, which is -200.
        assertEquals(-200, GameMidlet.getDbValue(0, 0, 1));
        assertEquals(0x01FF00, GameMidlet.getDbValue(0, 0, 2));
        assertEquals(127, GameMidlet.getDbValue(0, 1, 0));
        assertEquals(255, GameMidlet.getDbValue(0, 1, 1));
        // 0x80 is -128 when signed, so the value is -128 * 65536 + 1 = -0x7FFFFF. The later bytes
        // stay unsigned, as the 0xFF read as 255 above shows.
        assertEquals(-0x7FFFFF, GameMidlet.getDbValue(0, 1, 2));
        assertEquals(6, GameMidlet.getDbValue(1, 1, 0));
        assertEquals(-112, GameMidlet.getDbValue(1, 2, 0));
    }
}
