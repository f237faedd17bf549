/* Stand-in for Play Games' sign-in result. */
package com.google.android.gms.games;

public class AuthenticationResult {

    private final boolean authenticated;

    public AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
