/*
 * Shared setup and helpers for the plug-in tests. All the state the plug-in and the stubs keep is
 * static, so resetAll must run before every test, or one test's sign-in, saves or messages would
 * leak into the next. The helpers bring the plug-in to the initialized or signed-in state and
 * clear the message log. As a result, assertSent sees only the callbacks of the step under test.
 */
package com.dratavex.cloudsave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dratavex.cloudsave.utils.NativeUtils;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts each test with a fresh plug-in, Unity Activity, Play Games account and cloud. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    @Before
    public void resetAll() throws Exception {
        // A live Robolectric Activity takes the place of Unity's, which the plug-in reaches
        // through UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Forgets any Activity that NativeUtils cached in an earlier test.
        NativeUtils.clear();
        PlayGames.authenticated = false;
        PlayGames.signInRefusal = null;
        PlayGames.playerId = "player-1";
        SnapshotsClient.clearCloud();
        // Reflection puts the plug-in's private static isInitialized back to false; without it,
        // every test after the first would start already initialized.
        Field initialized = CloudSavePlugin.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Drops any signed-in player; the OnCloudSessionCleared message this sends is wiped on the
        // next line.
        CloudSavePlugin.clearSession();
        UnityPlayer.messages.clear();
    }

    /** Runs what Play services posted to the main thread, as Unity's next frames would see it. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void initialized() {
        CloudSavePlugin.init();
        UnityPlayer.messages.clear();
    }

    protected static void signedIn() {
        initialized();
        CloudSavePlugin.signIn();
        idle();
        UnityPlayer.messages.clear();
    }

    /** Asserts the callbacks Unity got since the last call, "method: message" each, and forgets them. */
    protected static void assertSent(String... expected) {
        List<String> want = new ArrayList<>();
        // Callers give each entry without the game object, which is added here, so "OnInitSuccess:
        // " is matched as "CloudSaveBridge.OnInitSuccess: ". Comparing whole lists checks order
        // and count, and a call with no arguments asserts that nothing was sent.
        for (String message : expected) want.add("CloudSaveBridge." + message);
        assertEquals(want, UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }
}
