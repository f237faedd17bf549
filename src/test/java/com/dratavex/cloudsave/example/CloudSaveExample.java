/*
 * Runs one pass of the plug-in: init, sign-in, a save, a load and clearing the session. The main
 * Looper is drained between calls, so each step's Play services listeners deliver their callbacks
 * before the next call starts. It asserts nothing. What it shows is the stub UnityPlayer's
 * printout, using whatever the stub PlayGames account holds, which is signed out with an accepted
 * manual sign-in unless it has been changed.
 */
package com.dratavex.cloudsave.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dratavex.cloudsave.CloudSavePlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part, and no more, for one run of the plug-in: the calls a game makes, in order,
 * with a frame between them. UnityPlayer prints each callback as it is delivered. The data saved is
 * the system property save.data. Not part of the tests: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveExample {

    @Test
    public void run() {
        // Without this Activity init would fail, as initFailsWithoutUnityActivity expects.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudSavePlugin.init();
        frame();
        CloudSavePlugin.signIn();
        frame();
        // A small JSON text is saved when save.data is not set.
        CloudSavePlugin.saveSnapshot(System.getProperty("save.data", "{\"level\":1}"));
        frame();
        CloudSavePlugin.loadSnapshot();
        frame();
        CloudSavePlugin.clearSession();
        frame();
    }

    private static void frame() {
        // Same as idle() in PluginTestBase; this class does not extend that base, so none of its
        // reset runs either.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
