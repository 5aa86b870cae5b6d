// Stand-in for Play Games (com.google.android.gms:play-services-games-v2), a sign-in and game
// service that no registry here serves: every activity gets the same in-memory clients.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private static final GamesSignInClient signInClient = new GamesSignInClient();
    private static PlayersClient playersClient = new PlayersClient();
    private static final LeaderboardsClient leaderboardsClient = new LeaderboardsClient();

    private PlayGames() {}

    /**
     * The activity is ignored, so null works here; Play Games binds clients to it.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return signInClient;
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return playersClient;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return leaderboardsClient;
    }
}
