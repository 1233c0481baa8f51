/*
 * MapData: the nodes of the travel map, read from /db table 10 (four columns, one row per node).
 * nodes holds the rows one after another, four values a node: nodes[(node << 2) + column].
 * Column 0 is the node's x and column 1 its y counted up from the map's base line, both in
 * pixels; column 2 is the linked node that AppTHQpuqu.hasLink tests.
 */
public final class MapData {

    private static final int TABLE = 10;

    public static final int[] nodes;

    static {
        int rows = GameMidlet.getFrameHeight2(TABLE);
        nodes = new int[rows << 2];
        for (int i = 0; i < rows; i++) {
            for (int c = 0; c < 4; c++)
                nodes[(i << 2) + c] = GameMidlet.getFrameValue(TABLE, i, c);
        }
    }
}
