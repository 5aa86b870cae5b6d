// Stand-in for Play Games' LeaderboardVariant: the names of the leaderboard views that the game
// asks for. The in-memory leaderboards have one view, so the values only name them.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    /**
     * Play Games uses 2 for this.
     */
    public static final int TIME_SPAN_ALL_TIME = 0;
    public static final int COLLECTION_PUBLIC = 0;

    private LeaderboardVariant() {}
}
