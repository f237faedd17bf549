/* Stand-in for Play Games' sign-in client: answers from the account kept in PlayGames. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {

    public Task<AuthenticationResult> isAuthenticated() {
        return new Task<>(new AuthenticationResult(PlayGames.authenticated), null);
    }

    /** The manual sign-in: an accepted one leaves the player authenticated. */
    public Task<AuthenticationResult> signIn() {
        if (PlayGames.signInRefusal != null) {
            return new Task<>(null, new Exception(PlayGames.signInRefusal));
        }
        PlayGames.authenticated = true;
        return new Task<>(new AuthenticationResult(true), null);
    }
}
