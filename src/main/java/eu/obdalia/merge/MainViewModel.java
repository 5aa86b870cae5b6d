/*
 * Holds the current game and the player's best score per game type as LiveData for the UI. The
 * constructor restores the last game from a stored JSON preference or starts a normal game, and
 * each new game or accepted drop is written back. Best scores come from Play Games leaderboards,
 * one asynchronous query per type, merged into one SparseIntArray whose values only grow.
 */
package eu.obdalia.merge;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.merge.data.Event;
import eu.obdalia.merge.data.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class MainViewModel extends AndroidViewModel {

    final String STORE_PREF = "saved_game";
    final String STORE_KEY = "saved_game";
    /**
     * Set with postValue, so a game published by the constructor or startNewGame reaches getValue
     * only after the main thread dispatches it. rotateNext and dropAt change the held Game in
     * place without publishing.
     */
    MutableLiveData<Game> currentGame;

    private MutableLiveData<SparseIntArray> myScores = new MutableLiveData<>();

    /**
     * Read from preferences once in the constructor; the setters below change only these fields
     * and do not write the preferences.
     */
    boolean soundEnabled;
    boolean showMaxDialog;

    public MainViewModel(Application application) {
        super(application);

        currentGame = new MutableLiveData<>();

        soundEnabled = Preferences.getBooleanUserPreference(application, Constants.SETTINGS, Constants.SETTING_SOUND, true);
        showMaxDialog = Preferences.getBooleanUserPreference(application, Constants.SETTINGS, Constants.SETTING_SHOW_MAX_DIALOG, true);

        try {
            // When nothing is stored, the default text is not JSON, so the JSONObject constructor
            // throws and the catch below starts a normal game; a stored game that Game cannot
            // parse takes the same path.
            JSONObject jo = new JSONObject(Preferences.getStringUserPreference(application, STORE_PREF, STORE_KEY, "no game started"));
            Game game = new Game(jo);
            Log.d("LOADING", "Loaded a game from disk");
            if (!game.mayPlaceNextSomewhere()) {
                game.addEvent(new Event(2));
            }
            currentGame.postValue(game);
        } catch (JSONException ex) {
            // Game not found on disk
            Log.d("LOADING", "Could not find/read existing game, starting a new one", ex);
            startNewGame(null, Constants.TYPE_NORMAL);
        }
    }

    /**
     * Before replacing the game, submits the old game's highest number to its type's leaderboard,
     * but only when an activity is given and that game can still take the next piece. The new game
     * is saved before it is posted.
     */
    public void startNewGame(Activity activity, int type) {
        Game game = getCurrentGame().getValue();
        if (activity != null && game != null) {
            if (game.mayPlaceNextSomewhere()) {
                LeaderboardsClient lbClient = PlayGames.getLeaderboardsClient(activity);
                String leaderBoardId = Game.getLeaderboardId(game.getType());
                lbClient.submitScore(leaderBoardId, game.getHighestNumber());
            }
        }
        game = new Game(type);
        saveGame(game);
        currentGame.postValue(game);
    }

    /**
     * A save failure is reported through MessageQueue and not thrown, so callers go on with the
     * unsaved game.
     */
    public void saveGame(Game game) {
        try {
            Preferences.setStringUserPreference(getApplication(), STORE_PREF, STORE_KEY, game.toJSON().toString(), false);
        } catch (JSONException ex) {
            MessageQueue.addMessage(new Message("Failed to save game: " + ex.getMessage()));
        }
    }

    public LiveData<Game> getCurrentGame() {
        return currentGame;
    }

    /**
     * Rotation is not saved or posted here, so the stored copy catches up only at the next
     * accepted drop or new game.
     */
    void rotateNext(int direction) {
        if (currentGame.getValue() != null) {
            currentGame.getValue().rotateNext(direction);
        }
    }

    /**
     * Returns false when no game is published yet or Game rejects the position; only an accepted
     * drop is saved.
     */
    boolean dropAt(int pos) {
        Game game = currentGame.getValue();
        if (game == null) {
            return false;
        }
        boolean placed = game.placeNextAt(pos);
        if (placed) {
            saveGame(game);
        }
        return placed;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isShowMaxDialog() {
        return showMaxDialog;
    }

    public void setShowMaxDialog(boolean showMaxDialog) {
        this.showMaxDialog = showMaxDialog;
    }

    public void onActivityCreated() {
        // Trigger update on main view
        if(currentGame.getValue() != null) {
            // Posting the same instance again makes observers run, so a newly created view redraws
            // from the current game.
            currentGame.postValue(currentGame.getValue());
        }
    }

    /**
     * Returns null until the first leaderboard result arrives; after that, a type with no entry
     * reads as 0 from SparseIntArray.get.
     */
    public Integer getPersonalBestScoreEver(int type) {
        if(myScores.getValue() == null) {
            return null;
        }
        return myScores.getValue().get(type);
    }

    public void tryLoadMyScores(Activity activity) {
        // This returns early only once a result has been stored, so calls made while the first
        // queries are still running start all four again.
        if(myScores.getValue() != null) {
            return;
        }

        loadScoreFor(activity, Constants.TYPE_NORMAL, Constants.LEADERBOARD_NORMAL);
        loadScoreFor(activity, Constants.TYPE_HARD, Constants.LEADERBOARD_HARD);
        loadScoreFor(activity, Constants.TYPE_12, Constants.LEADERBOARD_12);
        loadScoreFor(activity, Constants.TYPE_SMALL, Constants.LEADERBOARD_SMALL);
    }

    private void loadScoreFor(Activity activity, int type, String leaderboard) {
        LeaderboardsClient lbClient = PlayGames.getLeaderboardsClient(activity);
        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task =
                lbClient.loadPlayerCenteredScores(leaderboard, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1);
        task.addOnSuccessListener(data -> {
            LeaderboardsClient.LeaderboardScores scores = data.get();
            // A missing or empty result counts as 0. For example, a type never played sends 0 to
            // setMaxScore, which on the first call creates and publishes the array without adding
            // an entry, since 0 is not above the default 0.
            LeaderboardScore score = scores != null && scores.getScores().getCount() > 0 ? scores.getScores().get(0) : null;
            setMaxScore(type, score != null ? (int)score.getRawScore() : 0);
        }).addOnFailureListener(e -> {
            Log.d("SCORE", "Failed to load score:" + e.toString());
        });
    }

    /**
     * Keeps only the highest value per type and updates the same array in place. It publishes at
     * once, on the main thread, when the array is first created or a value grows, so that the next
     * call reads the same array.
     */
    void setMaxScore(int type, int max) {
        SparseIntArray array = myScores.getValue();
        boolean update = false;
        if(array == null) {
            array = new SparseIntArray();
            update = true;
        }
        if(max > array.get(type)) {
            array.put(type, max);
            update = true;
        }
        if(update) {
            myScores.setValue(array);
        }
    }

    public LiveData<SparseIntArray> getMyScores() {
        return myScores;
    }
}
