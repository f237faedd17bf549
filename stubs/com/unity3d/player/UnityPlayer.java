/*
 * Stand-in for Unity's UnityPlayer (the engine can't be had here). It holds only what the plug-in
 * reaches by reflection: the Activity Unity runs in, and UnitySendMessage, which delivers each
 * message as Unity would to the game: it prints it and keeps it, in order, in messages.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;
    /** Every message delivered, as "gameObject.method: message". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String delivered = gameObject + "." + method + ": " + message;
        System.out.println(delivered);
        messages.add(delivered);
    }
}
