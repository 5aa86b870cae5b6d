// Stand-in for Play Games (com.google.android.gms:play-services-games-v2), a sign-in and game
// service that no registry here serves. It keeps the sign-in and the best scores in memory.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    /** Called once per process: the process starts signed out and with no scores. */
    public static void initialize(Context context) {
        GamesSignInClient.signedIn = false;
        LeaderboardsClient.bestScores.clear();
    }
}
