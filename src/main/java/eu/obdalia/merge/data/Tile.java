/*
 * Stores one board or next-group cell and converts its key into axial coordinates and pixel
 * offsets.
 */
package eu.obdalia.merge.data;

/**
 * One hexagonal cell holding a number (type 0 is an empty cell). The key encodes the cell's
 * axial coordinates (q, r) as q * 16 + r, so adding a relative key of the next group to a board
 * key adds the coordinates. The centre cell is key 0.
 */
public class Tile {

    public int type;
    private final int key;

    public Tile(int key, int type) {
        this.key = key;
        this.type = type;
    }

    public int getKey() {
        return key;
    }

    /**
     * Pixel offset of the cell's centre from the board's centre, for flat-topped cells.
     */
    public int getXPos(int tileSize) {
        return (int) Math.round(1.5 * tileSize * q(key));
    }

    public int getYPos(int tileSize) {
        // For example, with tileSize 10, q = 1 and r = 0, x is 15 and y is round(8.66) = 9.
        return (int) Math.round(Math.sqrt(3) * tileSize * (r(key) + q(key) / 2.0));
    }

    static int key(int q, int r) {
        return q * 16 + r;
    }

    // r is kept in -8..7, which covers every board cell and its neighbours
    static int q(int key) {
        // Adding 8 before the floor division rounds to the nearest q. For example, key 15 gives
        // floorDiv(23, 16) = 1, so it is (1, -1), and key -15 gives q = -1, so it is (-1, 1).
        return Math.floorDiv(key + 8, 16);
    }

    static int r(int key) {
        return key - 16 * q(key);
    }
}
