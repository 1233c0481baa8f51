/**
 * The nodes of the travel map, read from /db table 10 (nine columns, one row per node)
 * by load, which GameMidlet.startGame calls right after loadDatabase.
 * nodes holds columns 0 to 3 of the rows one after another, four values a node:
 * nodes[(node << 2) + column]. Column 0 is the node's x and column 1 its y counted up from the
 * map's base line, both in pixels; column 2 is the linked node that AppTHQpuqu.hasLink tests and
 * column 3 the node's type (AppTHQpuqu.isLocationType).
 * Columns 4 to 7 are the node's four exits, the node each leads to or -1, in the direction codes
 * of AppTHQpuqu.nextStep (0 down, 1 up, 2 left, 3 right): they become AppTHQpuqu.mapExits.
 * Column 8 is the node's first-step table, AppTHQpuqu.directionMask: two bits per destination
 * node d at bit 2 * d, the flag bit (0 up, 1 right, 2 down, 3 left) of the first exit on a
 * shortest way from this node to d.
 */
public final class MapData {

    private static final int TABLE = 10;

    public static int[] nodes;

    public static void load() {
        int rows = GameMidlet.getDbRowCount(TABLE);
        nodes = new int[rows << 2];
        AppTHQpuqu.mapExits = new byte[rows << 2];
        AppTHQpuqu.directionMask = new int[rows];
        for (int i = 0; i < rows; i++) {
            for (int c = 0; c < 4; c++) {
                nodes[(i << 2) + c] = GameMidlet.getDbValue(TABLE, i, c);
                AppTHQpuqu.mapExits[(i << 2) + c] = (byte) GameMidlet.getDbValue(TABLE, i, 4 + c);
            }
            AppTHQpuqu.directionMask[i] = GameMidlet.getDbValue(TABLE, i, 8);
        }
    }
}
