/*
 * Tests Game, the hex-board merge model, under Robolectric. Each test builds a game from JSON
 * holding type, level, board cells and next group. It then places, turns or checks the next group
 * and compares the board, the events in getEventsToHandle and the new group. Helpers pack axial q,
 * r into keys q*16+r, read tile numbers back, and dump board and group as one string for
 * before-and-after checks. Event types are compared as raw numbers: 3 is logged per landed tile,
 * and 4 after the merges and level events of a placement.
 */
package eu.obdalia.merge.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.obdalia.merge.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * For example, (-1,1) gives -15, (1,0) gives 16 and (2,-1) gives 31.
     */
    private static int k(int q, int r) {
        return q * 16 + r;
    }

    /** q, r, number triples as JSON pairs [key,number]. */
    private static String cells(int... qrn) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < qrn.length; i += 3) {
            // Takes three ints per cell, so cells(0,0,1,1,0,2) gives [0,1],[16,2]; a count that is
            // not a multiple of 3 throws ArrayIndexOutOfBoundsException.
            sb.append(i == 0 ? "[" : ",[").append(k(qrn[i], qrn[i + 1])).append(',').append(qrn[i + 2]).append(']');
        }
        return sb.toString();
    }

    /**
     * The JSON is joined by hand, so board and next must already be comma-joined pairs as cells()
     * gives; an empty board string gives an empty array.
     */
    private static Game game(int type, int level, String board, String next) throws JSONException {
        return new Game(new JSONObject("{\"type\":" + type + ",\"level\":" + level
                + ",\"board\":[" + board + "],\"next\":[" + next + "]}"));
    }

    /** A full small board, no two neighbours equal (1 to 3), but for the skipped keys. */
    private static String fullSmallBoardBut(Integer... skipped) {
        List<String> list = new ArrayList<>();
        for (int q = -2; q <= 2; ++q) {
            // The radius-2 hexagon: 19 cells.
            for (int r = Math.max(-2, -q - 2); r <= Math.min(2, 2 - q); ++r) {
                if (!Arrays.asList(skipped).contains(k(q, r))) {
                    // Between neighbours q-r changes by ±1 or ±2, never by 3, so floorMod(q-r,3)
                    // always differs from cell to cell.
                    list.add(cells(q, r, 1 + Math.floorMod(q - r, 3)));
                }
            }
        }
        return String.join(",", list);
    }

    private static List<Integer> types(Game g) {
        return g.getEventsToHandle().getValue().stream().map(Event::getType).collect(Collectors.toList());
    }

    private static Event event(Game g, int index) {
        return g.getEventsToHandle().getValue().get(index);
    }

    private static String brief(Game g, int index) {
        Event e = event(g, index);
        return e.getType() + "@" + e.getTargetTileKey() + "=" + e.getNewNumber();
    }

    /**
     * The board holds an entry for every cell (37 on the hard board), with type 0 when empty. This
     * is why cleared cells read back as 0.
     */
    private static int at(Game g, int q, int r) {
        return g.getBoard().get(k(q, r)).type;
    }

    private static HashSet<Integer> affected(Game g, int index) {
        return new HashSet<>(event(g, index).getAffectedTileKeys());
    }

    /**
     * Iterates by index, so two games with equal boards and groups give equal strings; next tiles
     * are marked with n.
     */
    private static String dump(Game g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getBoard().size(); ++i) {
            sb.append(g.getBoard().keyAt(i)).append('=').append(g.getBoard().valueAt(i).type).append(' ');
        }
        for (Tile t : g.getNextGroup()) {
            sb.append("n").append(t.getKey()).append('=').append(t.type).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void placingLandsTheTilesThenDealsANewGroup() throws JSONException {
        // The group (0,0)=1, (1,0)=2 placed at (-1,1) puts each tile at target plus its own
        // offset, so the 2 lands at (0,1).
        Game g = game(Constants.TYPE_NORMAL, 3, "", cells(0, 0, 1, 1, 0, 2));
        assertTrue(g.placeNextAt(k(-1, 1)));

        assertEquals(1, at(g, -1, 1));
        assertEquals(2, at(g, 0, 1));
        assertEquals(Arrays.asList(3, 3, 4), types(g));
        assertEquals("3@" + k(-1, 1) + "=1", brief(g, 0));
        assertEquals("3@" + k(0, 1) + "=2", brief(g, 1));

        List<Tile> next = g.getNextGroup();
        // A new group has 1 to 3 tiles, the first at key 0 and the rest on distinct neighbour
        // offsets; at level 3 only 1 and 2 are dealt.
        assertTrue(next.size() >= 1 && next.size() <= 3);
        assertEquals(0, next.get(0).getKey());
        assertEquals(next.size(), next.stream().map(Tile::getKey).distinct().count());
        for (Tile t : next) {
            assertTrue(t.type == 1 || t.type == 2);
            assertTrue(t == next.get(0) || Arrays.stream(Game.NEIGHBOURS).anyMatch(n -> n == t.getKey()));
        }
    }

    @Test
    public void refusesFullOrOutsideCells() throws JSONException {
        Game g = game(Constants.TYPE_NORMAL, 3, cells(0, 0, 2), cells(0, 0, 1, 1, 0, 2));
        String before = dump(g);

        assertFalse(g.placeNextAt(k(0, 0)));
        assertFalse(g.placeNextAt(k(-1, 0))); // the second tile on the full cell
        assertFalse(g.placeNextAt(k(3, 0)));  // the second tile outside
        // k(4,0)=64 lies off the board for the first tile itself.
        assertFalse(g.placeNextAt(k(4, 0)));

        // A refused placement leaves board, group and events untouched.
        assertEquals(before, dump(g));
        assertTrue(types(g).isEmpty());
    }

    @Test
    public void mergesARunThenChainsFromThePlacedCell() throws JSONException {
        // Four 1s give a 2 (no bonus below five) that joins two 2s into a 3 (not above the level)
        Game g = game(Constants.TYPE_NORMAL, 3,
                cells(1, 0, 1, 2, 0, 1, 0, 1, 1, -1, 0, 2, -2, 0, 2, 0, -2, 1), cells(0, 0, 1));
        // The placed 1 and the 1s at (1,0),(2,0),(0,1) merge into cell 0, whose event lists only
        // the other three. The 1 at (0,-2) touches none of them and stays.
        assertTrue(g.placeNextAt(k(0, 0)));

        assertEquals(Arrays.asList(3, 1, 1, 4), types(g));
        assertEquals("1@0=2", brief(g, 1));
        assertEquals(new HashSet<>(Arrays.asList(k(1, 0), k(2, 0), k(0, 1))), affected(g, 1));
        assertEquals("1@0=3", brief(g, 2));
        assertEquals(new HashSet<>(Arrays.asList(k(-1, 0), k(-2, 0))), affected(g, 2));

        assertEquals(3, at(g, 0, 0));
        assertEquals(0, at(g, 1, 0) + at(g, 2, 0) + at(g, 0, 1) + at(g, -1, 0) + at(g, -2, 0));
        assertEquals(1, at(g, 0, -2));
    }

    @Test
    public void mergingFiveOrMoreGivesTwoMore() throws JSONException {
        // The placed 1 and four 1s make five, so the merge gives 1+2=3 at once; with no 3 nearby,
        // no chain follows.
        Game g = game(Constants.TYPE_NORMAL, 3, cells(1, 0, 1, 2, 0, 1, -1, 0, 1, -2, 0, 1), cells(0, 0, 1));
        assertTrue(g.placeNextAt(k(0, 0)));

        assertEquals(Arrays.asList(3, 1, 4), types(g));
        assertEquals("1@0=3", brief(g, 1));
        assertEquals(4, affected(g, 1).size());
        assertEquals(3, at(g, 0, 0));
    }

    @Test
    public void possibleValuesSlideAndFadeTheNextEliminated() throws JSONException {
        Game normal = new Game(Constants.TYPE_NORMAL);
        Game hard = new Game(Constants.TYPE_HARD);
        // Values run up to level−1. Normal keeps four live values and hard five, and the value
        // just below them comes negated as the next to be eliminated: -1 at normal level 6, -2 at
        // hard level 8.
        assertEquals(Arrays.asList(1, 2), normal.getPossibleNextValues(3));
        assertEquals(Arrays.asList(-1, 2, 3, 4, 5), normal.getPossibleNextValues(6));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), hard.getPossibleNextValues(6));
        assertEquals(Arrays.asList(-2, 3, 4, 5, 6, 7), hard.getPossibleNextValues(8));
    }

    @Test
    public void mergingAboveTheLevelRaisesItAndEliminatesLowNumbers() throws JSONException {
        // 5s make a 6 that joins the 6s into a 7: level 7, lowest value 2, so the 1s go
        Game g = game(Constants.TYPE_NORMAL, 6,
                cells(1, 0, 5, 2, 0, 5, -1, 0, 6, -2, 0, 6, 0, 3, 1, 0, -3, 1, 3, -3, 2), cells(0, 0, 5));
        // The new 7 is above level 6, so a level event (type 5) carries 7. Then an elimination
        // event (type 6) clears the two 1s, as the lowest value is now 2; the 2 at (3,-3) stays.
        assertTrue(g.placeNextAt(k(0, 0)));

        assertEquals(Arrays.asList(3, 1, 1, 5, 6, 4), types(g));
        assertEquals(7, event(g, 3).getNewNumber());
        assertEquals(new HashSet<>(Arrays.asList(k(0, 3), k(0, -3))), affected(g, 4));
        assertEquals(0, at(g, 0, 3));
        assertEquals(0, at(g, 0, -3));
        assertEquals(2, at(g, 3, -3));
        assertEquals(7, g.getHighestNumber());
        for (Tile t : g.getNextGroup()) {
            // New groups follow the raised level: values 2 to 6.
            assertTrue(t.type >= 2 && t.type <= 6);
        }
    }

    @Test
    public void turningMovesTheGroupOneSixth() throws JSONException {
        Game g = game(Constants.TYPE_NORMAL, 4, "", cells(0, 0, 1, 1, 0, 2, 0, 1, 3));
        ArrayList<Tile> before = new ArrayList<>(g.getNextGroup());
        String start = dump(g);
        // The expected position is a plain 60° rotation, with a tolerance of 2 for rounding at
        // size 100.
        double cos = Math.cos(Math.PI / 3), sin = Math.sin(Math.PI / 3);

        g.rotateNext(1);
        ArrayList<Tile> after = g.getNextGroup();
        for (int i = 0; i < 3; ++i) {
            // Clockwise on screen, where y points down
            Tile b = before.get(i), a = after.get(i);
            assertEquals(b.type, a.type);
            assertEquals(b.getXPos(100) * cos - b.getYPos(100) * sin, a.getXPos(100), 2);
            assertEquals(b.getXPos(100) * sin + b.getYPos(100) * cos, a.getYPos(100), 2);
        }

        // Turning back restores the exact keys. Each turn logs one type 7 event and lands nothing.
        g.rotateNext(-1);
        assertEquals(start, dump(g));
        assertEquals(Arrays.asList(7, 7), types(g));
    }

    @Test
    public void gameEndsWhenTheNewGroupFitsNowhere() throws JSONException {
        // Two free cells one above the other: the sideways pair fits only when turned
        Game turnable = game(Constants.TYPE_SMALL, 5, fullSmallBoardBut(k(0, 0), k(0, 1)), cells(0, 0, 4, 1, 0, 4));
        // The check only tries turns: afterwards the second tile is still at key 16.
        assertTrue(turnable.mayPlaceNextSomewhere());
        assertEquals(k(1, 0), turnable.getNextGroup().get(1).getKey());

        Game g = game(Constants.TYPE_SMALL, 5, fullSmallBoardBut(k(2, -1)), cells(0, 0, 4));
        // The 4 lands among neighbours holding 1 to 3, so it merges with nothing; the new group
        // then fits nowhere, and a type 2 event follows the 4.
        assertTrue(g.placeNextAt(k(2, -1)));
        assertEquals(Arrays.asList(3, 4, 2), types(g));
        assertFalse(g.mayPlaceNextSomewhere());
    }

    @Test
    public void savedGameRestoresTheSameBoardAndNextGroup() throws JSONException {
        Game g = game(Constants.TYPE_HARD, 8, cells(0, 0, 3, -3, 3, 7, 2, -1, 5), cells(0, 0, 4, -1, 0, 6));
        // Only three cells were given, yet the copy holds 37: the hard board has radius 3, and
        // empty cells are stored too.
        Game copy = new Game(g.toJSON());

        assertEquals(Constants.TYPE_HARD, copy.getType());
        assertEquals(8, copy.getCurrentLevel());
        assertEquals(37, copy.getBoard().size());
        assertEquals(dump(g), dump(copy));
        assertEquals(7, at(copy, -3, 3));
    }
}
