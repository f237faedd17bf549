/*
 * Checks how CloudSavePlugin answers init, sign-in and session clearing, judged only by the
 * messages it sends Unity through the stub UnityPlayer. Each test starts from the reset in
 * PluginTestBase, sets the stub Play Games account through the static fields of PlayGames, and
 * calls the plug-in's static methods. Answers that wait on a Play services task appear only after
 * idle() runs the listeners posted to the main Looper. Answers that need no task are checked
 * without idle(), which shows they are sent at once.
 */
package com.dratavex.cloudsave;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class CloudSavePluginTest extends PluginTestBase {

    @Test
    public void initSucceedsAndAnswersAgainWhenRepeated() {
        CloudSavePlugin.init();
        CloudSavePlugin.init();
        // A repeated init is answered again, not ignored, so two calls give two messages, each
        // with an empty text after the separator.
        assertSent("OnInitSuccess: ", "OnInitSuccess: ");
    }

    @Test
    public void initFailsWithoutUnityActivity() {
        // With no Unity Activity, and none cached by NativeUtils after the reset, init has no
        // context to start Play Games with.
        UnityPlayer.currentActivity = null;
        CloudSavePlugin.init();
        assertSent("OnInitFailed: ApplicationContext is null");
    }

    @Test
    public void authenticatedPlayerSignsInWithItsId() {
        initialized();
        PlayGames.authenticated = true;
        // The plug-in reports signed out until its own sign-in completes, even though the stub
        // account is already authenticated.
        assertFalse(CloudSavePlugin.isUserSignedIn());
        CloudSavePlugin.signIn();
        // The success message and the player id come from task listeners, so they appear only once
        // idle() has run them.
        idle();
        assertSent("OnSignInSuccess: player-1");
        assertTrue(CloudSavePlugin.isUserSignedIn());
    }

    @Test
    public void manualSignInIsAcceptedOrRefused() {
        initialized();
        CloudSavePlugin.signIn();
        idle();
        assertSent("OnSignInSuccess: player-1");
        // The earlier accepted sign-in set the stub's authenticated flag, and clearSession leaves
        // it set, so it is turned off to force the manual path; the refusal text then becomes the
        // failure message.
        CloudSavePlugin.clearSession();
        PlayGames.authenticated = false;
        PlayGames.signInRefusal = "Sign-in cancelled";
        // Drops the OnCloudSessionCleared message that clearSession sent.
        UnityPlayer.messages.clear();
        CloudSavePlugin.signIn();
        idle();
        assertSent("OnSignInFailed: Sign-in cancelled");
        assertFalse(CloudSavePlugin.isUserSignedIn());
    }

    @Test
    public void signInBeforeInitFails() {
        // The reset left isInitialized false, and the failure is sent at once, with no idle().
        CloudSavePlugin.signIn();
        assertSent("OnSignInFailed: SDK not initialized, call init() first");
    }

    @Test
    public void signInAnswersOnceWhetherPendingOrDone() {
        initialized();
        CloudSavePlugin.signIn();
        // The second call, made while the first is still pending, adds no second answer.
        CloudSavePlugin.signIn();
        idle();
        assertSent("OnSignInSuccess: player-1");
        PlayGames.playerId = "player-2";
        // Once signed in, signIn answers at once from the id it kept, without asking Play Games
        // again, so the changed id is not seen.
        CloudSavePlugin.signIn();
        assertSent("OnSignInSuccess: player-1");
    }

    @SuppressWarnings("deprecation")
    @Test
    public void clearSessionMakesTheNextSignInRunAgain() {
        signedIn();
        CloudSavePlugin.clearSession();
        assertSent("OnCloudSessionCleared: ");
        assertFalse(CloudSavePlugin.isUserSignedIn());
        PlayGames.playerId = "player-2";
        CloudSavePlugin.signIn();
        // After clearing, signIn sends nothing until the Play Games tasks run, and then it reports
        // the new id.
        assertSent();
        idle();
        assertSent("OnSignInSuccess: player-2");
        // signOut ends the session with the same OnCloudSessionCleared message as clearSession.
        CloudSavePlugin.signOut();
        assertSent("OnCloudSessionCleared: ");
        assertFalse(CloudSavePlugin.isUserSignedIn());
    }
}
