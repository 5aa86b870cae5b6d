/*
 * Checks in Robolectric how signing in to the in-memory Play Games stubs changes the main screen
 * of MainActivity. A stored best appears on the game type only after sign-in. A failing player
 * fetch or a closed sign-in dialog still lets play go on. A game that ends at start sends its
 * level to its leaderboard. Each test seeds the static stub state first, then drives the activity
 * through the Host helpers.
 */
package eu.obdalia.merge;

import static eu.obdalia.merge.Host.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import eu.obdalia.merge.dialogs.MenuDialog;
import eu.obdalia.merge.dialogs.ScoresDialog;
import eu.obdalia.merge.dialogs.SignInDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signingInLoadsTheBests() {
        // The score goes in before start, so the stub already holds a best of 7 for the normal
        // leaderboard when the activity asks for it after sign-in.
        PlayGames.getLeaderboardsClient(null).submitScore(Constants.LEADERBOARD_NORMAL, 7);
        MainActivity activity = start(null);
        assertEquals("Normal", text(activity, R.id.mainGameType));
        click(activity, SignInDialog.class, R.id.siSignIn);
        assertNull(dialog(activity, SignInDialog.class));
        assertEquals("Normal, best 7", text(activity, R.id.mainGameType));
    }

    @Test
    public void aSignedInStartGoesOnWhenThePlayerCannotBeFetched() {
        // PlayGames hands one static players client to every caller, so the field is saved here
        // and put back in finally; otherwise the failing client would leak into later tests.
        PlayersClient players = ReflectionHelpers.getStaticField(PlayGames.class, "playersClient");
        ReflectionHelpers.setStaticField(PlayGames.class, "playersClient", new PlayersClient() {
            @Override
            public Task<Player> getCurrentPlayer() {
                // A failed task stands for a player fetch without network.
                return Tasks.forException(new IllegalStateException("no network"));
            }
        });
        try {
            // Signing in before start makes the activity begin signed in.
            PlayGames.getGamesSignInClient(null).signIn();
            MainActivity activity = start(null);
            // No sign-in dialog shows, and the level label still reads Max 3, so the failed fetch
            // does not stop the game.
            assertNull(dialog(activity, SignInDialog.class));
            assertEquals("Max 3", text(activity, R.id.mainLevel));
        } finally {
            ReflectionHelpers.setStaticField(PlayGames.class, "playersClient", players);
        }
    }

    @Test
    public void playingAloneGoesOnUnsigned() {
        PlayGames.getLeaderboardsClient(null).submitScore(Constants.LEADERBOARD_NORMAL, 7);
        MainActivity activity = start(null);
        // Closing the dialog plays on unsigned: a best of 7 is stored, yet the view model holds
        // none and the board still gets child views.
        click(activity, SignInDialog.class, R.id.siClose);
        assertNull(dialog(activity, SignInDialog.class));
        assertNull(viewModel(activity).getPersonalBestScoreEver(Constants.TYPE_NORMAL));
        assertEquals("Normal", text(activity, R.id.mainGameType));
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.mainBoard)).getChildCount() > 0);
    }

    @Test
    public void anEndedGameReachesItsLeaderboard() throws Exception {
        // A full board: the next group fits nowhere, so the game ends at start
        JSONArray board = new JSONArray();
        // Axial coordinates within radius 3 give 37 cells, keyed q*16+r as in GameTest. Each
        // cell's number is 1 or 2 by its column q; for example q=-3 gives 1 and q=-2 gives 2.
        for (int q = -3; q <= 3; ++q) {
            for (int r = Math.max(-3, -q - 3); r <= Math.min(3, 3 - q); ++r) {
                board.put(new JSONArray().put(q * 16 + r).put(1 + (q + 3) % 2));
            }
        }
        JSONObject game = new JSONObject().put("type", Constants.TYPE_HARD).put("level", 8)
                .put("board", board).put("next", new JSONArray().put(new JSONArray().put(0).put(2)));
        MainActivity activity = start(game.toString());

        // The board holds only 1s and 2s, so this 8 is the level; it reaches the hard leaderboard
        // before the sign-in below.
        assertEquals(8, leaderboardBest(Constants.LEADERBOARD_HARD));

        click(activity, SignInDialog.class, R.id.siSignIn);
        // Once signed in, the scores dialog opened from the menu loads the same best back from the
        // stub.
        click(activity.findViewById(R.id.mainMenu));
        click(activity, MenuDialog.class, R.id.menuScore);
        TextView hard = dialog(activity, ScoresDialog.class).requireView().findViewById(R.id.scoreHardText);
        assertEquals("Hard, best 8", hard.getText().toString());
    }
}
