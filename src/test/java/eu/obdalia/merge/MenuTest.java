package eu.obdalia.merge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eu.obdalia.merge.dialogs.*;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    MainActivity activity;

    @Before
    public void forgetOldApplication() throws Exception {
        // AndroidViewModelFactory keeps the application of the first test of the JVM
        java.lang.reflect.Field f = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.findViewById(R.id.mainMenu));
    }

    Fragment dialog(Class<?> c) {
        return activity.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    void click(Class<?> c, int id) {
        click(dialog(c).requireView().findViewById(id));
    }

    void click(android.view.View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entriesOpenWhatTheyNameAndVersionShows() {
        start();
        TextView version = dialog(MenuDialog.class).requireView().findViewById(R.id.aboutVersion);
        assertEquals("Version 1.0", version.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        int[] ids = {R.id.menuMergeWebPage, R.id.menuLingonberryGames, R.id.menuDiscordJoin, R.id.menuDiscordOpen};
        int[] links = {R.string.linkMergeWebPage, R.string.linkGames, R.string.linkDiscordJoin, R.string.linkDiscordOpen};
        for (int i = 0; i < ids.length; ++i) {
            click(MenuDialog.class, ids[i]);
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(links[i]), intent.getDataString());
        }

        click(MenuDialog.class, R.id.menuScore);
        assertNotNull(dialog(ScoresDialog.class));
        click(MenuDialog.class, R.id.menuSupporter);
        assertNotNull(dialog(SupporterDialog.class));
        click(MenuDialog.class, R.id.menuNewGame);
        assertNotNull(dialog(NewGameTypeDialog.class));
        assertNull(dialog(MenuDialog.class));
    }

    @Test
    public void settingsAreKeptAfterARestart() {
        start();
        click(MenuDialog.class, R.id.settingSound);
        click(MenuDialog.class, R.id.settingMaxDialog);
        MainViewModel vm = new ViewModelProvider(activity).get(MainViewModel.class);
        assertFalse(vm.isSoundEnabled());
        assertFalse(vm.isShowMaxDialog());
        start();
        vm = new ViewModelProvider(activity).get(MainViewModel.class);
        assertFalse(vm.isSoundEnabled());
        assertFalse(vm.isShowMaxDialog());
        CompoundButton sound = dialog(MenuDialog.class).requireView().findViewById(R.id.settingSound);
        assertFalse(sound.isChecked());
    }

    @Test
    public void scoresShowBestsAndOpenTheLeaderboard() {
        start();
        new ViewModelProvider(activity).get(MainViewModel.class).setMaxScore(Constants.TYPE_HARD, 9);
        click(MenuDialog.class, R.id.menuScore);
        TextView hard = dialog(ScoresDialog.class).requireView().findViewById(R.id.scoreHardText);
        TextView normal = dialog(ScoresDialog.class).requireView().findViewById(R.id.scoreNormalText);
        assertEquals("Hard, best 9", hard.getText().toString());
        assertEquals("Normal", normal.getText().toString());

        click(ScoresDialog.class, R.id.scoreHardButton);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.RC_LEADERBOARD_UI, started.requestCode);
        assertEquals(Constants.LEADERBOARD_HARD, started.intent.getStringExtra("leaderboardId"));
    }
}
