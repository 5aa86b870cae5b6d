// Stand-in for Play Games' players client: the player is one fixed local player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player());
    }

    public static class Player {
        public String getPlayerId() {
            return "local-player";
        }
    }
}
