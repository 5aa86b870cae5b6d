// Stand-in for Play Games' leaderboards client: it keeps the player's best score per leaderboard
// in memory and gives it back as the player-centred scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    static final Map<String, Long> bestScores = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        bestScores.merge(leaderboardId, score, Math::max);
    }

    /**
     * Ignores timeSpan and collection and returns at most the player's own score, where Play Games
     * returns up to maxResults scores ranked around the player.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        List<LeaderboardScore> scores = new ArrayList<>();
        Long best = bestScores.get(leaderboardId);
        if (best != null && maxResults > 0) {
            scores.add(new LeaderboardScore(best));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(scores)));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public static class LeaderboardScores {
        private final Scores scores;

        LeaderboardScores(List<LeaderboardScore> scores) {
            this.scores = new Scores(scores);
        }

        public Scores getScores() {
            return scores;
        }
    }

    public static class Scores {
        private final List<LeaderboardScore> list;

        Scores(List<LeaderboardScore> list) {
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public LeaderboardScore get(int i) {
            return list.get(i);
        }
    }
}
