/* Stand-in for Play Games' SDK start-up: the sign-in service can't be had here. */
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }
}
