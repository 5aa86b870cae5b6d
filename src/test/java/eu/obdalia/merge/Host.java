/*
 * Gives the Robolectric tests one way to start MainActivity, optionally seeded with a saved game.
 * Small helpers run the main looper, find views and dialogs, click, and read the Play Games
 * leaderboard. Starts and clicks idle the looper before returning, so callers see the posted
 * effects.
 */
package eu.obdalia.merge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.games.PlayGames;

import eu.obdalia.lib.preferences.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Starts MainActivity in the Robolectric host for the tests, from a saved game or none. */
public class Host {

    public static MainActivity start(String savedGame) {
        return startController(savedGame).get();
    }

    public static ActivityController<MainActivity> startController(String savedGame) {
        if (savedGame != null) {
            // The activity reads its game from this area and key, so a test's JSON is restored as
            // the running game; with null, whatever the area already holds is left as it is.
            Preferences.setStringUserPreference(RuntimeEnvironment.getApplication(), "saved_game", "saved_game", savedGame, true);
        }
        // The view model factory keeps the first test's application in a static field
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the activity posted while starting, such as dialogs it shows, before the test
        // looks.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and timed messages run their course. */
    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static MainViewModel viewModel(MainActivity activity) {
        return new ViewModelProvider(activity).get(MainViewModel.class);
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public static Fragment dialog(FragmentActivity activity, Class<?> c) {
        // Dialogs are found by a tag equal to their class name, so this returns null for one shown
        // under another tag or already dismissed.
        return activity.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    public static void click(View v) {
        v.performClick();
        idle();
    }

    /** Clicks the view id in the dialog of class c. */
    public static void click(FragmentActivity activity, Class<?> c, int id) {
        click(dialog(activity, c).requireView().findViewById(id));
    }

    /** The best score that the Play Games leaderboard holds, 0 for none. */
    public static long leaderboardBest(String leaderboardId) {
        // A one-element array lets the listener write the result; the listener runs during idle,
        // and if it has not run by then the method returns 0.
        long[] best = {0};
        PlayGames.getLeaderboardsClient(null).loadPlayerCenteredScores(leaderboardId, 0, 0, 1).addOnSuccessListener(
                d -> best[0] = d.get().getScores().getCount() > 0 ? d.get().getScores().get(0).getRawScore() : 0);
        idle();
        return best[0];
    }
}
