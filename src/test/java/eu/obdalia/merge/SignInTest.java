package eu.obdalia.merge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.games.PlayGames;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.merge.dialogs.MenuDialog;
import eu.obdalia.merge.dialogs.ScoresDialog;
import eu.obdalia.merge.dialogs.SignInDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    }

    Fragment dialog(Class<?> c) {
        return activity.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    void click(Class<?> c, int id) {
        dialog(c).requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String gameType() {
        return ((TextView) activity.findViewById(R.id.mainGameType)).getText().toString();
    }

    @Test
    public void signingInLoadsTheBests() {
        PlayGames.getLeaderboardsClient(null).submitScore(Constants.LEADERBOARD_NORMAL, 7);
        start();
        assertEquals("Normal", gameType());
        click(SignInDialog.class, R.id.siSignIn);
        assertNull(dialog(SignInDialog.class));
        assertEquals("Normal, best 7", gameType());
    }

    @Test
    public void playingAloneGoesOnUnsigned() {
        PlayGames.getLeaderboardsClient(null).submitScore(Constants.LEADERBOARD_NORMAL, 7);
        start();
        click(SignInDialog.class, R.id.siClose);
        assertNull(dialog(SignInDialog.class));
        assertNull(new ViewModelProvider(activity).get(MainViewModel.class).getPersonalBestScoreEver(Constants.TYPE_NORMAL));
        assertEquals("Normal", gameType());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.mainBoard)).getChildCount() > 0);
    }

    @Test
    public void anEndedGameReachesItsLeaderboard() throws Exception {
        // A full board: the next group fits nowhere, so the game ends at start
        JSONArray board = new JSONArray();
        for (int q = -3; q <= 3; ++q) {
            for (int r = Math.max(-3, -q - 3); r <= Math.min(3, 3 - q); ++r) {
                board.put(new JSONArray().put(q * 16 + r).put(1 + (q + 3) % 2));
            }
        }
        JSONObject game = new JSONObject().put("type", Constants.TYPE_HARD).put("level", 8)
                .put("board", board).put("next", new JSONArray().put(new JSONArray().put(0).put(2)));
        Preferences.setStringUserPreference(RuntimeEnvironment.getApplication(), "saved_game", "saved_game", game.toString(), true);
        start();

        long[] best = {0};
        PlayGames.getLeaderboardsClient(null).loadPlayerCenteredScores(Constants.LEADERBOARD_HARD, 0, 0, 1)
                .addOnSuccessListener(d -> best[0] = d.get().getScores().get(0).getRawScore());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, best[0]);

        click(SignInDialog.class, R.id.siSignIn);
        activity.findViewById(R.id.mainMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(MenuDialog.class, R.id.menuScore);
        TextView hard = dialog(ScoresDialog.class).requireView().findViewById(R.id.scoreHardText);
        assertEquals("Hard, best 8", hard.getText().toString());
    }
}
