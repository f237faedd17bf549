/*
 * Stand-in for Play Games' entry point. Sign-in can't be had here: the device's Play Games account
 * is kept in the fields below, which the example and tests set.
 */
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {

    /** Whether the player is already signed in to Play Games on this device. */
    public static boolean authenticated = false;
    /** null when a manual sign-in is accepted; else the message it is refused with. */
    public static String signInRefusal = null;
    public static String playerId = "player-1";

    /**
     * The activity is ignored in this stub; in Play Games, each client is tied to the Activity it
     * was given.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
