package eu.obdalia.merge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.merge.dialogs.*;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

    // Two 3s beside the centre and a 3 to drop there: one drop merges up to level 4
    static final String LEVEL_UP = "{\"type\":2,\"level\":3,\"board\":[[16,3],[1,3]],\"next\":[[0,3]]}";

    // The view model factory keeps the first test's application in a static field, so the view
    // model would read the preferences of that application: forget it before each test
    @Before
    public void forgetOldApplication() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    ActivityController<MainActivity> start(String json) {
        if (json != null) {
            Preferences.setStringUserPreference(RuntimeEnvironment.getApplication(), "saved_game", "saved_game", json, true);
        }
        PlayGames.getGamesSignInClient(null).signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MainViewModel vm(MainActivity a) {
        return new ViewModelProvider(a).get(MainViewModel.class);
    }

    static Fragment dialog(MainActivity a, Class<?> c) {
        return a.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    static void click(MainActivity a, Class<?> c, int id) {
        View v = dialog(a, c).requireView().findViewById(id);
        v.performClick();
        idle();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void boardTapOpensHelpAndCloseDismisses() {
        MainActivity a = start(null).get();
        a.findViewById(R.id.mainBoard).performClick();
        idle();
        click(a, HelpDialog.class, R.id.helpClose);
        assertNull(dialog(a, HelpDialog.class));
    }

    @Test
    public void possibleNextTapNamesTheValueToEliminate() {
        // At level 8 the possible values are 3..7, and 3 goes at the next level up
        MainActivity a = start("{\"type\":2,\"level\":8,\"board\":[],\"next\":[[0,4]]}").get();
        ((ViewGroup) a.findViewById(R.id.nextPossibleTiles)).getChildAt(2).performClick();
        idle();
        assertEquals("Next to go: 3", text(dialog(a, NextInfoDialog.class), R.id.possibleNextEliminate));
        click(a, NextInfoDialog.class, R.id.nextInfoClose);
        assertNull(dialog(a, NextInfoDialog.class));
    }

    @Test
    public void levelUpShowsNewMaxUnlessSwitchedOff() {
        MainActivity off = start(LEVEL_UP).get();
        vm(off).setShowMaxDialog(false);
        vm(off).dropAt(0);
        idle();
        assertEquals("Max 4", ((TextView) off.findViewById(R.id.mainLevel)).getText().toString());
        assertNull(dialog(off, NewMaxDialog.class));

        ActivityController<MainActivity> c = start(LEVEL_UP);
        vm(c.get()).dropAt(0);
        idle();
        // The number comes back from the arguments when the dialog is recreated
        c.recreate();
        idle();
        Fragment f = dialog(c.get(), NewMaxDialog.class);
        assertEquals("Max 4", text(f, R.id.levelTitle));
        ViewGroup next = f.requireView().findViewById(R.id.levelNextTiles);
        assertEquals(3, next.getChildCount());
        assertEquals("3", ((TextView) next.getChildAt(2)).getText().toString());
        click(c.get(), NewMaxDialog.class, R.id.levelClose);
        assertNull(dialog(c.get(), NewMaxDialog.class));
    }

    // A full board at level 5 but the centre, with no equal neighbours: dropping the 1 there ends
    // the game. The known best is set before the drop.
    static Fragment endGame(MainActivity a, int best) {
        vm(a).setMaxScore(Constants.TYPE_NORMAL, best);
        idle();
        vm(a).dropAt(0);
        idle();
        return dialog(a, EndOfGameDialog.class);
    }

    static String fullBoard() {
        StringBuilder b = new StringBuilder();
        for (int q = -3; q <= 3; q++) {
            for (int r = Math.max(-3, -q - 3); r <= Math.min(3, 3 - q); r++) {
                if (q != 0 || r != 0) {
                    b.append(",[").append(q * 16 + r).append(',').append(Math.floorMod(q - r, 3) + 1).append(']');
                }
            }
        }
        return "{\"type\":2,\"level\":5,\"board\":[" + b.substring(1) + "],\"next\":[[0,1]]}";
    }

    @Test
    public void endWithNewBestShowsItAndAgainOpensChooser() {
        MainActivity a = start(fullBoard()).get();
        Fragment f = endGame(a, 4);
        assertEquals("You reached 5", text(f, R.id.eogScore));
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.eogHighScore).getVisibility());
        click(a, EndOfGameDialog.class, R.id.eogAgain);
        assertNull(dialog(a, EndOfGameDialog.class));
        assertNotNull(dialog(a, NewGameTypeDialog.class));
    }

    @Test
    public void endBelowBestHidesItAndMenuOpensMenu() {
        MainActivity a = start(fullBoard()).get();
        Fragment f = endGame(a, 9);
        assertEquals(View.GONE, f.requireView().findViewById(R.id.eogHighScore).getVisibility());
        click(a, EndOfGameDialog.class, R.id.eogMenu);
        assertNull(dialog(a, EndOfGameDialog.class));
        assertNotNull(dialog(a, MenuDialog.class));
    }
}
