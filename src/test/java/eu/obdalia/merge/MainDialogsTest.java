/*
 * Opens each main dialog through the activity and view model and checks its text and where its
 * buttons lead. It covers help, the next-value info, the new-maximum dialog across a recreation,
 * and the end-of-game dialog with and without a new best.
 */
package eu.obdalia.merge;

import static eu.obdalia.merge.Host.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.merge.dialogs.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    // Two 3s beside the centre and a 3 to drop there: one drop merges up to level 4
    static final String LEVEL_UP = "{\"type\":2,\"level\":3,\"board\":[[16,3],[1,3]],\"next\":[[0,3]]}";

    // Each step here waits a second, so that the animations it starts have run
    static ActivityController<MainActivity> start(String json) {
        // Signs in to Play Games before the activity starts, so it starts as a signed-in player.
        PlayGames.getGamesSignInClient(null).signIn();
        ActivityController<MainActivity> c = startController(json);
        idleFor(1);
        return c;
    }

    @Test
    public void boardTapOpensHelpAndCloseDismisses() {
        MainActivity a = start(null).get();
        a.findViewById(R.id.mainBoard).performClick();
        idleFor(1);
        click(a, HelpDialog.class, R.id.helpClose);
        idleFor(1);
        assertNull(dialog(a, HelpDialog.class));
    }

    @Test
    public void possibleNextTapNamesTheValueToEliminate() {
        // At level 8 the possible values are 3..7, and 3 goes at the next level up
        MainActivity a = start("{\"type\":2,\"level\":8,\"board\":[],\"next\":[[0,4]]}").get();
        ((ViewGroup) a.findViewById(R.id.nextPossibleTiles)).getChildAt(2).performClick();
        idleFor(1);
        assertEquals("Next to go: 3", text(dialog(a, NextInfoDialog.class).requireView(), R.id.possibleNextEliminate));
        click(a, NextInfoDialog.class, R.id.nextInfoClose);
        idleFor(1);
        assertNull(dialog(a, NextInfoDialog.class));
    }

    @Test
    public void levelUpShowsNewMaxUnlessSwitchedOff() {
        MainActivity off = start(LEVEL_UP).get();
        viewModel(off).setShowMaxDialog(false);
        // With the setting off, the level still rises but no dialog is shown.
        viewModel(off).dropAt(0);
        idleFor(1);
        assertEquals("Max 4", text(off, R.id.mainLevel));
        assertNull(dialog(off, NewMaxDialog.class));

        ActivityController<MainActivity> c = start(LEVEL_UP);
        viewModel(c.get()).dropAt(0);
        idleFor(1);
        // The number comes back from the arguments when the dialog is recreated
        c.recreate();
        idleFor(1);
        Fragment f = dialog(c.get(), NewMaxDialog.class);
        assertEquals("Max 4", text(f.requireView(), R.id.levelTitle));
        ViewGroup next = f.requireView().findViewById(R.id.levelNextTiles);
        assertEquals(3, next.getChildCount());
        assertEquals("3", ((TextView) next.getChildAt(2)).getText().toString());
        click(c.get(), NewMaxDialog.class, R.id.levelClose);
        idleFor(1);
        assertNull(dialog(c.get(), NewMaxDialog.class));
    }

    // A full board at level 5 but the centre, with no equal neighbours: dropping the 1 there ends
    // the game. The known best is set before the drop.
    static Fragment endGame(MainActivity a, int best) {
        // The best is stored before the drop so that the end-of-game dialog compares the reached
        // level against it.
        viewModel(a).setMaxScore(Constants.TYPE_NORMAL, best);
        idleFor(1);
        viewModel(a).dropAt(0);
        idleFor(1);
        return dialog(a, EndOfGameDialog.class);
    }

    /**
     * Builds a radius-3 board full but for the centre, each tile floorMod(q - r, 3) + 1. A step to
     * a neighbour changes q - r by 1 or 2, never by 3, so no two neighbours are equal; e.g. (1, 0)
     * gives 2 and (0, 1) gives floorMod(-1, 3) + 1 = 3. No neighbour of the centre holds a 1, so
     * the dropped 1 cannot merge.
     */
    static String fullBoard() {
        StringBuilder b = new StringBuilder();
        for (int q = -3; q <= 3; q++) {
            for (int r = Math.max(-3, -q - 3); r <= Math.min(3, 3 - q); r++) {
                if (q != 0 || r != 0) {
                    b.append(",[").append(q * 16 + r).append(',').append(Math.floorMod(q - r, 3) + 1).append(']');
                }
            }
        }
        // substring(1) drops the comma added before the first tile.
        return "{\"type\":2,\"level\":5,\"board\":[" + b.substring(1) + "],\"next\":[[0,1]]}";
    }

    @Test
    public void endWithNewBestShowsItAndAgainOpensChooser() {
        MainActivity a = start(fullBoard()).get();
        // A best of 4 is below the reached 5, so the new-best line shows.
        Fragment f = endGame(a, 4);
        assertEquals("You reached 5", text(f.requireView(), R.id.eogScore));
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.eogHighScore).getVisibility());
        click(a, EndOfGameDialog.class, R.id.eogAgain);
        idleFor(1);
        assertNull(dialog(a, EndOfGameDialog.class));
        assertNotNull(dialog(a, NewGameTypeDialog.class));
    }

    @Test
    public void endBelowBestHidesItAndMenuOpensMenu() {
        MainActivity a = start(fullBoard()).get();
        // A best of 9 is above 5, so the new-best line stays hidden.
        Fragment f = endGame(a, 9);
        assertEquals(View.GONE, f.requireView().findViewById(R.id.eogHighScore).getVisibility());
        click(a, EndOfGameDialog.class, R.id.eogMenu);
        idleFor(1);
        assertNull(dialog(a, EndOfGameDialog.class));
        assertNotNull(dialog(a, MenuDialog.class));
    }
}
