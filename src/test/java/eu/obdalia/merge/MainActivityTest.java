/*
 * Drives MainActivity through Host with saved games written as JSON: type, level, and board and
 * next-group tiles as [key, number] pairs, a key being q * 16 + r on a hexagonal grid around key
 * 0. Checks restoring, drag highlighting and drops, tile drawing, rotation, the next-value column
 * and layout.
 */
package eu.obdalia.merge;

import static eu.obdalia.merge.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.merge.data.Game;
import eu.obdalia.merge.data.Tile;
import eu.obdalia.merge.dialogs.EndOfGameDialog;
import eu.obdalia.merge.ui.ImageWithTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The board holds a 1 at key -16; the next group is a 1 at the centre and a 2 at key 16, one
     * step away.
     */
    static final String TWO_TILES = "{\"type\":2,\"level\":3,\"board\":[[-16,1]],\"next\":[[0,1],[16,2]]}";

    /**
     * Reads the number the tile view currently shows; the drag tests see -1 for a highlighted cell
     * and 0 for a plain one.
     */
    static int number(View tile) {
        return ReflectionHelpers.getField(tile, "currentNumber");
    }

    static void drag(View cell, int action) {
        // DragEvent has no public constructor, so one is obtained and its action set by
        // reflection, then sent straight to the cell without a real drag.
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        cell.dispatchDragEvent(event);
    }

    @Test
    public void firstStartShowsANewNormalGameAtTheBoardsSize() {
        MainActivity activity = start(null);

        // A board of radius 3 has 1 + 6 + 12 + 18 = 37 cells.
        assertEquals(37, activity.boardBackgroundViews.size());
        assertTrue(activity.boardBackgroundViews.valueAt(0).getLayoutParams().width > 0);
        assertEquals(0, activity.tilesOnBoardViews.size());
        assertFalse(activity.nextTileViews.isEmpty());
        assertEquals("Max 3", text(activity, R.id.mainLevel));
        assertEquals("Normal", text(activity, R.id.mainGameType));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.nextPossibleTiles)).getChildCount());
    }

    @Test
    public void laterStartRestoresTheSavedGame() {
        MainActivity activity = start("{\"type\":3,\"level\":5,\"board\":[[0,4],[1,2]],\"next\":[[0,1]]}");

        assertEquals("Max 5", text(activity, R.id.mainLevel));
        assertEquals("Hard", text(activity, R.id.mainGameType));
        assertEquals(4, number(activity.tilesOnBoardViews.get(0)));
        assertEquals(2, number(activity.tilesOnBoardViews.get(1)));
        assertEquals(1, activity.nextTileViews.size());
        assertEquals(View.GONE, activity.findViewById(R.id.rot_left).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rot_right).getVisibility());
    }

    @Test
    public void savedGameWithNoRoomForItsGroupEndsAtOnce() {
        // Fills the radius-2 board except the centre with 18 tiles of 1 and 2; the +10 keeps the
        // dividend positive so % gives 0 or 1, e.g. q = -2, r = 0 gives 8 % 2 = 0, a 1. Only the
        // centre is free, too little for the two-tile group.
        StringBuilder board = new StringBuilder();
        for (int q = -2; q <= 2; ++q) {
            for (int r = Math.max(-2, -q - 2); r <= Math.min(2, 2 - q); ++r) {
                if (q * 16 + r != 0) {
                    board.append(board.length() > 0 ? "," : "").append("[").append(q * 16 + r).append(",").append(1 + (q + 2 * r + 10) % 2).append("]");
                }
            }
        }
        MainActivity activity = start("{\"type\":4,\"level\":3,\"board\":[" + board + "],\"next\":[[0,1],[1,2]]}");

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EndOfGameDialog.class.getName()));
    }

    @Test
    public void draggingMarksTheCellsTheGroupWouldCoverAndOnlyAFittingDropPlacesIt() {
        MainActivity activity = start(TWO_TILES);
        View centre = activity.boardBackgroundViews.get(0);

        // Entering the centre marks both cells the group would cover, 0 and 16, and leaving clears
        // them.
        drag(centre, DragEvent.ACTION_DRAG_ENTERED);
        assertEquals(-1, number(activity.boardBackgroundViews.get(0)));
        assertEquals(-1, number(activity.boardBackgroundViews.get(16)));
        drag(centre, DragEvent.ACTION_DRAG_EXITED);
        assertEquals(0, number(activity.boardBackgroundViews.get(16)));

        // Key -16 is taken, so a drop there places nothing and dragging stays allowed.
        drag(activity.boardBackgroundViews.get(-16), DragEvent.ACTION_DROP);
        assertEquals(1, activity.tilesOnBoardViews.size());
        assertTrue(activity.mayDrag);

        drag(centre, DragEvent.ACTION_DROP);
        idle();
        assertEquals(1, number(activity.tilesOnBoardViews.get(0)));
        assertEquals(2, number(activity.tilesOnBoardViews.get(16)));
        assertTrue(activity.mayDrag);
        String saved = Preferences.getStringUserPreference(activity, "saved_game", "saved_game", "");
        assertTrue(saved, saved.contains("[16,2]"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTileSetToMinusOneIsDrawnFlatGreyAfterANumber() {
        // The tile is drawn once with its number 3, then redrawn on the same bitmap as -1; the
        // grey pixel shows the -1 drawing covers what the number left. Native graphics mode is
        // needed to get real pixels.
        ImageWithTextView tile = new ImageWithTextView(start(null), new Tile(0, 3));
        tile.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(bitmap));
        tile.setNumber(-1).draw(new Canvas(bitmap));
        assertEquals(0xff777777, bitmap.getPixel(30, 50));
    }

    @Test
    public void rotateButtonsTurnTheGroupOneSixthWithAnAnimation() {
        MainActivity activity = start(TWO_TILES);
        Game game = viewModel(activity).getCurrentGame().getValue();

        // Turning right moves the second tile from key 16, q = 1 and r = 0, to key 1, q = 0 and r
        // = 1, a sixth of a turn about the centre.
        activity.findViewById(R.id.rot_right).performClick();
        assertEquals(1, game.getNextGroup().get(1).getKey());
        assertFalse(activity.mayDrag);
        idleFor(1);
        assertTrue(activity.mayDrag);
        assertEquals(activity.getXOfNextTile(game.getNextGroup().get(1)), activity.nextTileViews.get(1).getX(), 0.5);
        assertEquals(activity.getYOfNextTile(game.getNextGroup().get(1)), activity.nextTileViews.get(1).getY(), 0.5);

        activity.findViewById(R.id.rot_left).performClick();
        assertEquals(16, game.getNextGroup().get(1).getKey());
        idleFor(1);
        View second = activity.nextTileViews.get(1);
        assertEquals(second.getLeft(), second.getX(), 0.5);
        assertEquals(second.getTop(), second.getY(), 0.5);
    }

    static void assertColumn(MainActivity activity, int... values) {
        ViewGroup column = activity.findViewById(R.id.nextPossibleTiles);
        assertEquals(values.length, column.getChildCount());
        for (int i = 0; i < values.length; ++i) {
            View v = column.getChildAt(i);
            // Each child's tag is its value, -1 for the faded lowest, and the children are stacked
            // 25 dp apart starting 5 dp down.
            assertEquals(values[i], (int) (Integer) v.getTag());
            assertEquals(MainActivity.dpToPx(5 + 25 * i), v.getY(), 0.5);
        }
    }

    @Test
    public void possibleNextValuesKeepTheFadedLowestAndMoveOnOneStepApart() {
        // Two 5s and two 6s surround the centre, and the 5 dropped there starts a chain that the
        // assertions show reaches a 7.
        MainActivity activity = start("{\"type\":2,\"level\":6,\"board\":[[16,5],[15,5],[-16,6],[-15,6],[3,1]],\"next\":[[0,5]]}");
        idleFor(1);
        assertColumn(activity, -1, 2, 3, 4, 5);

        drag(activity.boardBackgroundViews.get(0), DragEvent.ACTION_DROP);
        idleFor(2);
        assertEquals("Max 7", text(activity, R.id.mainLevel));
        assertColumn(activity, 2, 3, 4, 5, 6);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void nextAreaHoldsTheTilesAboveAndBelowAndLeavesTheBoardItsRoom() {
        // Offsets -1 and 1 put the second tile just above or just below the first, so the next
        // area must hold tiles on either side.
        for (int offset : new int[] {-1, 1}) {
            MainActivity activity = start("{\"type\":2,\"level\":3,\"board\":[],\"next\":[[0,1],[" + offset + ",2]]}");
            View next = activity.findViewById(R.id.nextBoard);
            for (View v : activity.nextTileViews) {
                assertTrue(offset + ": " + v.getTop() + ".." + v.getBottom() + " in " + next.getHeight(),
                        v.getLeft() >= 0 && v.getTop() >= 0 && v.getRight() <= next.getWidth() && v.getBottom() <= next.getHeight());
            }
            // The board must be at least 7 * sqrt(3) * tileSize tall; for a tileSize of 20 px that
            // is about 242 px.
            assertTrue(activity.findViewById(R.id.mainBoard).getHeight() >= 7 * Math.sqrt(3) * activity.tileSize);
        }
    }
}
