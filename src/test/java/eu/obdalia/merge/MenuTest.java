/*
 * Opens the menu from a fresh MainActivity and checks its entries. They start link views or open
 * the scores, supporter and new-game dialogs, and its two switches persist across a restart. The
 * scores dialog shows stored bests and starts the leaderboard for a result.
 */
package eu.obdalia.merge;

import static eu.obdalia.merge.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eu.obdalia.merge.dialogs.*;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    MainActivity activity;

    void start() {
        activity = Host.start(null);
        // Each test works on the menu dialog this click opens.
        click(activity.findViewById(R.id.mainMenu));
    }

    @Test
    public void entriesOpenWhatTheyNameAndVersionShows() {
        start();
        TextView version = dialog(activity, MenuDialog.class).requireView().findViewById(R.id.aboutVersion);
        assertEquals("Version 1.0", version.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        int[] ids = {R.id.menuMergeWebPage, R.id.menuLingonberryGames, R.id.menuDiscordJoin, R.id.menuDiscordOpen};
        int[] links = {R.string.linkMergeWebPage, R.string.linkGames, R.string.linkDiscordJoin, R.string.linkDiscordOpen};
        for (int i = 0; i < ids.length; ++i) {
            // The menu stays open after a link entry, so the next entry is clicked in the same
            // dialog.
            click(activity, MenuDialog.class, ids[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click started.
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(links[i]), intent.getDataString());
        }

        click(activity, MenuDialog.class, R.id.menuScore);
        assertNotNull(dialog(activity, ScoresDialog.class));
        click(activity, MenuDialog.class, R.id.menuSupporter);
        assertNotNull(dialog(activity, SupporterDialog.class));
        click(activity, MenuDialog.class, R.id.menuNewGame);
        assertNotNull(dialog(activity, NewGameTypeDialog.class));
        // Choosing a new game closes the menu, unlike the scores and supporter entries.
        assertNull(dialog(activity, MenuDialog.class));
    }

    @Test
    public void settingsAreKeptAfterARestart() {
        start();
        click(activity, MenuDialog.class, R.id.settingSound);
        click(activity, MenuDialog.class, R.id.settingMaxDialog);
        MainViewModel vm = viewModel(activity);
        assertFalse(vm.isSoundEnabled());
        assertFalse(vm.isShowMaxDialog());
        // A second start builds a new activity and view model; the settings reach them only
        // through what was stored.
        start();
        vm = viewModel(activity);
        assertFalse(vm.isSoundEnabled());
        assertFalse(vm.isShowMaxDialog());
        CompoundButton sound = dialog(activity, MenuDialog.class).requireView().findViewById(R.id.settingSound);
        assertFalse(sound.isChecked());
    }

    @Test
    public void scoresShowBestsAndOpenTheLeaderboard() {
        start();
        viewModel(activity).setMaxScore(Constants.TYPE_HARD, 9);
        click(activity, MenuDialog.class, R.id.menuScore);
        TextView hard = dialog(activity, ScoresDialog.class).requireView().findViewById(R.id.scoreHardText);
        TextView normal = dialog(activity, ScoresDialog.class).requireView().findViewById(R.id.scoreNormalText);
        assertEquals("Hard, best 9", hard.getText().toString());
        // Normal has no stored best, so its label has no best part.
        assertEquals("Normal", normal.getText().toString());

        click(activity, ScoresDialog.class, R.id.scoreHardButton);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen is started for a result under this request code, with the hard
        // leaderboard id as an extra.
        assertEquals(Constants.RC_LEADERBOARD_UI, started.requestCode);
        assertEquals(Constants.LEADERBOARD_HARD, started.intent.getStringExtra("leaderboardId"));
    }
}
