import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    // Runs the match scan both ways and returns the runs found; flags cells of rows (bit 7) and of
    // columns (bit 6).
    private static int scan() {
        AppTHQpuqu.activeDepth = 0;
        AppTHQpuqu.scanGroups(true);
        AppTHQpuqu.scanGroups(false);
        return AppTHQpuqu.activeDepth;
    }

    @Test
    public void scanFlagsRunsOfThreeWithWildPiecesSharedBetweenRuns() {
        AppTHQpuqu.board = new byte[64];
        // Row 0: 1 1 9 | 9 2 2 (the wild 9 ends the first run and starts the next) | 5 5 5 to the end.
        byte[] row = {1, 1, 9, 2, 2, 5, 5, 5};
        for (int i = 0; i < 64; i++)
            AppTHQpuqu.board[i] = (byte) (i < 8 ? row[i] : 1 + ((i >> 3) + i) % 2 * 4);
        // Column 3, rows 1-3: 3 3 3 (and row 4 breaks it).
        AppTHQpuqu.board[11] = AppTHQpuqu.board[19] = AppTHQpuqu.board[27] = 3;
        AppTHQpuqu.board[35] = 6;
        assertEquals(4, scan());
        for (int i = 0; i < 8; i++)
            assertEquals("cell " + i, 128, AppTHQpuqu.board[i] & 0xC0);
        for (int i = 8; i < 64; i++)
            assertEquals("cell " + i, i == 11 || i == 19 || i == 27 ? 64 : 0, AppTHQpuqu.board[i] & 0xC0);
    }

    @Test
    public void filledBoardHoldsTilesOnlyAndNoStartingTriple() {
        for (int n = 0; n < 300; n++) {
            GameClock.random.setSeed(n);
            AppTHQpuqu.board = new byte[64];
            AppTHQpuqu.fillBoard();
            for (int i = 0; i < 64; i++) {
                int type = AppTHQpuqu.board[i] & 0x1f;
                assertEquals(true, type >= 1 && type <= 16);
            }
            assertEquals(0, scan());
        }
    }

    @Test
    public void aScoreFieldKeepsAllThreeBits() {
        AppTHQpuqu.gameSeed = 0L;
        AppTHQpuqu.setField(2, 5);
        assertEquals(5, AppTHQpuqu.extractField(2));
        assertTrue(AppTHQpuqu.hasThreeOrMore((byte) 2));
        AppTHQpuqu.gameSeed = 0L;
    }
}
