/*
 * Checks the new-game type dialog for a player without and with a supporter purchase: which types
 * are locked, the supporter dialog's state, and the warning for a game under way. Each chosen type
 * must start a game with its label and board size. The purchase cache from MergeBillingTest is
 * written before the activity starts.
 */
package eu.obdalia.merge;

import static eu.obdalia.merge.Host.*;
import static eu.obdalia.merge.MergeBillingTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.merge.dialogs.NewGameTypeDialog;
import eu.obdalia.merge.dialogs.SupporterDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
    MainActivity a;

    void start() {
        PlayGames.getGamesSignInClient(null).signIn();
        a = Host.start(null);
    }

    View dialog(Class<? extends DialogFragment> c) {
        Fragment d = Host.dialog(a, c);
        // Null when the dialog is not showing, so tests can assert it was dismissed.
        return d == null ? null : d.requireView();
    }

    View open() {
        // Shown under its class name so that Host.dialog finds it.
        NewGameTypeDialog.newInstance().show(a.getSupportFragmentManager(), NewGameTypeDialog.class.getName());
        idle();
        return dialog(NewGameTypeDialog.class);
    }

    void click(View v, int id) {
        Host.click(v.findViewById(id));
    }

    /** Chooses the type and checks the game that starts: its label and its board's cells. */
    void choose(int button, String label, int cells) {
        click(open(), button);
        assertNull(dialog(NewGameTypeDialog.class));
        assertEquals(label, text(a, R.id.mainGameType));
        // The board's child count is its cell count: 37 for a radius-3 board, 19 for the small
        // radius-2 one.
        assertEquals(cells, ((ViewGroup) a.findViewById(R.id.mainBoard)).getChildCount());
    }

    @Test
    public void unpaidPlayerGetsNormalAndHardOnly() {
        start();
        MainViewModel vm = viewModel(a);
        // With the current game cleared, the activity shows the type dialog by itself, which is
        // then read without opening it.
        vm.currentGame.setValue(null);
        idle();
        View v = dialog(NewGameTypeDialog.class);
        assertEquals(View.GONE, v.findViewWithTag("newGameWarning").getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.new12Locked).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.newSmallLocked).getVisibility());
        click(v, R.id.new12Button);
        click(v, R.id.newSmallButton);
        // Locked types start nothing, so there is still no game.
        assertNull(vm.getCurrentGame().getValue());

        click(v, R.id.newSupporterButton);
        View s = dialog(SupporterDialog.class);
        assertEquals(a.getString(R.string.loading), text(s, R.id.supYearText));
        // No billing details arrive in the test, so the year entry stays at the loading text and
        // its button stays disabled.
        assertFalse(s.findViewById(R.id.supYearButton).isEnabled());
        assertEquals(View.GONE, s.findViewById(R.id.supThanks).getVisibility());
        click(s, R.id.supClose);
        click(v, R.id.gameTypeCancel);
        assertNull(dialog(NewGameTypeDialog.class));

        choose(R.id.newHardButton, "Hard", 37);
        // A game under way is warned of, and cancelling keeps it
        Object hard = vm.getCurrentGame().getValue();
        v = open();
        assertEquals(View.VISIBLE, v.findViewWithTag("newGameWarning").getVisibility());
        click(v, R.id.gameTypeCancel);
        assertNull(dialog(NewGameTypeDialog.class));
        assertSame(hard, vm.getCurrentGame().getValue());
        choose(R.id.newNormalButton, "Normal", 37);
        // The hard game could still be played, so its score went to its leaderboard
        assertEquals(3, leaderboardBest(Constants.LEADERBOARD_HARD));
    }

    @Test
    public void supporterGets12AndSmall() {
        // Written before the activity starts, so the supporter state is known when the dialog
        // opens.
        cache(json(YEAR, T));
        start();
        View v = open();
        assertEquals(View.GONE, v.findViewById(R.id.new12Locked).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.newSmallLocked).getVisibility());
        click(v, R.id.newSupporterButton);
        View s = dialog(SupporterDialog.class);
        // One purchase at T makes the player a supporter until T + Y.
        assertEquals(a.getString(R.string.supporterUntil, new Date(T + Y)), text(s, R.id.supThanks));
        click(s, R.id.supClose);
        click(v, R.id.gameTypeCancel);

        choose(R.id.newSmallButton, "Small", 19);
        choose(R.id.new12Button, "12", 37);
    }
}
