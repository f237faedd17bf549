/* Stand-in for Play Games' players client: the current player is the account kept in PlayGames. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        return new Task<>(new Player(PlayGames.playerId), null);
    }
}
