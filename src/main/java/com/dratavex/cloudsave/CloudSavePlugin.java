/*
 * Bridges a Unity game to Google Play Games cloud saves, keeping one snapshot per player and
 * reporting results back to Unity by message rather than by return values. Callers must run init,
 * then signIn, before loadSnapshot or saveSnapshot. Those two refuse to touch the snapshot until
 * the shared static flags show a finished sign-in and a cached snapshots client. Both open the
 * snapshot, then either read or write it directly or walk a bounded chain of conflict resolutions
 * that keeps the more recently modified side. clearSession resets the sign-in state but leaves the
 * SDK initialized.
 */
package com.dratavex.cloudsave;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.dratavex.cloudsave.utils.NativeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Google Play Games Cloud Save Plugin.
 *
 * <p>PGS v2 does not support in-app sign-out. Use {@link #clearSession()} to clear
 * the local plugin state.
 *
 * <p>All callbacks are delivered through UnityPlayer.UnitySendMessage to {@link #UNITY_CALLBACK_OBJ}.
 */
public final class CloudSavePlugin {

    private static final String TAG = "CloudSave";
    /**
     * Name of the Unity GameObject that every sendToUnity message targets; the receiving object in
     * the scene must carry exactly this name.
     */
    private static final String UNITY_CALLBACK_OBJ = "CloudSaveBridge";
    /**
     * One fixed name, so load and save always work on the same slot; renaming it would make loads
     * stop finding saves written under the old name.
     */
    private static final String SNAPSHOT_NAME = "game_save_main";
    /**
     * Bounds the resolveConflict round trips per load or save: with 5, at most five resolutions
     * run before the operation reports "Too many conflicts".
     */
    private static final int MAX_CONFLICT_RETRIES = 5;

    /**
     * Shared between callers and task callbacks, hence volatile; reads and writes are visible
     * across threads, but no check-then-set here is atomic.
     */
    private static volatile boolean isInitialized = false;
    private static volatile boolean isSignedIn = false;
    /**
     * Set before the async checks start and cleared only when a flow fails or the player lookup
     * completes.
     */
    private static volatile boolean isSignInInProgress = false;
    /**
     * Non-null only after finishSignIn and until clearSession.
     */
    private static volatile SnapshotsClient snapshotsClient = null;
    /**
     * Empty string rather than null, so it can go straight to Unity as a message when no player ID
     * is known.
     */
    private static volatile String cachedPlayerId = "";

    private CloudSavePlugin() {}

    public static void init() {
        // Repeat calls still report success, so Unity's startup flow can proceed even when init
        // runs more than once.
        if (isInitialized) {
            Log.d(TAG, "PlayGamesSdk already initialized, skipping");
            sendToUnity("OnInitSuccess", "");
            return;
        }

        // NativeUtils returns a cached application context or derives one from a usable Unity
        // activity; null means no such activity was found.
        Context appContext = NativeUtils.getApplicationContext();
        if (appContext == null) {
            Log.e(TAG, "init failed: ApplicationContext is null");
            sendToUnity("OnInitFailed", "ApplicationContext is null");
            return;
        }

        try {
            PlayGamesSdk.initialize(appContext);
            // Set only after initialize returns without throwing, so a failed attempt can be
            // retried by calling init again.
            isInitialized = true;
            Log.d(TAG, "PlayGamesSdk initialized");
            sendToUnity("OnInitSuccess", "");
        } catch (Exception e) {
            Log.e(TAG, "init exception", e);
            sendToUnity("OnInitFailed", e.getMessage() != null ? e.getMessage() : "Init exception");
        }
    }

    /**
     * Sign in flow:
     * <ol>
     *   <li>Check whether the player is already authenticated.</li>
     *   <li>If not, request a manual sign-in.</li>
     * </ol>
     */
    public static void signIn() {
        if (!isInitialized) {
            sendToUnity("OnSignInFailed", "SDK not initialized, call init() first");
            return;
        }

        Activity activity = NativeUtils.getActivity();
        if (activity == null) {
            sendToUnity("OnSignInFailed", "Activity is null");
            return;
        }

        // Both conditions are needed because clearSession nulls the client; an already signed-in
        // caller gets the cached player ID without contacting the service.
        if (isSignedIn && snapshotsClient != null) {
            Log.d(TAG, "Already signed in, skipping duplicate sign-in request");
            sendToUnity("OnSignInSuccess", cachedPlayerId);
            return;
        }

        // A second request while one is running returns with no callback at all; Unity receives
        // only the first request's result.
        if (isSignInInProgress) {
            Log.d(TAG, "Sign-in already in progress, ignoring duplicate request");
            return;
        }

        // Set before any async work so a call arriving before isAuthenticated completes is caught
        // by the check above.
        isSignInInProgress = true;

        Task<AuthenticationResult> isAuthenticatedTask =
                PlayGames.getGamesSignInClient(activity).isAuthenticated();

        // A failed check, a null result or an unauthenticated result all fall through to the
        // interactive sign-in rather than reporting failure.
        isAuthenticatedTask.addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null &&
                    task.getResult().isAuthenticated()) {
                finishSignIn(activity);
                return;
            }

            Log.d(TAG, "Auto sign-in failed, requesting manual sign-in");
            requestManualSignIn(activity);
        });
    }

    private static void requestManualSignIn(Activity activity) {
        PlayGames.getGamesSignInClient(activity)
                .signIn()
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "Manual sign-in success");
                    finishSignIn(activity);
                })
                .addOnFailureListener(e -> {
                    // Clearing both flags here lets a later signIn start a fresh flow after a
                    // rejected or cancelled sign-in.
                    isSignedIn = false;
                    isSignInInProgress = false;
                    String message = e != null && e.getMessage() != null
                            ? e.getMessage()
                            : "Manual sign-in failed";
                    Log.w(TAG, "Manual sign-in failed: " + message);
                    sendToUnity("OnSignInFailed", message);
                });
    }

    private static void finishSignIn(Activity activity) {
        // The session counts as signed in before the player lookup finishes, so the lookup below
        // only affects the reported ID, not whether sign-in succeeded.
        isSignedIn = true;
        snapshotsClient = PlayGames.getSnapshotsClient(activity);

        PlayGames.getPlayersClient(activity)
                .getCurrentPlayer()
                .addOnSuccessListener(player -> {
                    cachedPlayerId = player != null ? player.getPlayerId() : "";
                    isSignInInProgress = false;
                    sendToUnity("OnSignInSuccess", cachedPlayerId);
                    Log.d(TAG, "Sign in success, playerId=" + cachedPlayerId);
                })
                .addOnFailureListener(e -> {
                    // A failed lookup still ends in OnSignInSuccess with an empty ID; Unity must
                    // read "" as "ID unknown", not as failure.
                    cachedPlayerId = "";
                    isSignInInProgress = false;
                    Log.w(TAG, "Fetch player after sign-in failed", e);
                    sendToUnity("OnSignInSuccess", "");
                    Log.d(TAG, "Sign in success");
                });
    }

    public static void loadSnapshot() {
        if (!checkSignedIn("OnSnapshotLoadFailed")) return;

        // The true flag creates the snapshot when it is missing instead of failing the load.
        snapshotsClient.open(SNAPSHOT_NAME, true,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnSuccessListener(dataOrConflict -> {
                    if (dataOrConflict.isConflict()) {
                        handleLoadConflict(dataOrConflict, 0);
                    } else {
                        readSnapshotData(dataOrConflict.getData());
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "loadSnapshot failed", e);
                    sendToUnity("OnSnapshotLoadFailed", e.getMessage());
                });
    }

    public static void saveSnapshot(String data) {
        // Checked before the sign-in state, so a null payload is rejected even when signed out.
        if (data == null) {
            sendToUnity("OnSnapshotSaveFailed", "Save data is null");
            return;
        }
        if (!checkSignedIn("OnSnapshotSaveFailed")) return;

        snapshotsClient.open(SNAPSHOT_NAME, true,
                SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                .addOnSuccessListener(dataOrConflict -> {
                    if (dataOrConflict.isConflict()) {
                        // The payload travels through every resolution step so it can be written
                        // to whichever snapshot the chain ends on.
                        handleSaveConflict(dataOrConflict, data, 0);
                    } else {
                        writeAndCommit(dataOrConflict.getData(), data);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "saveSnapshot open failed", e);
                    sendToUnity("OnSnapshotSaveFailed", e.getMessage());
                });
    }

    /**
     * Clears local cloud-save session state. This is a local logout for the plugin layer only.
     */
    public static void clearSession() {
        // isInitialized is left untouched, so a following signIn can run without calling init
        // again.
        isSignedIn = false;
        isSignInInProgress = false;
        snapshotsClient = null;
        cachedPlayerId = "";

        sendToUnity("OnCloudSessionCleared", "");
        Log.d(TAG, "Cloud session cleared locally; PGS v2 does not support in-app sign-out");
    }

    /** @deprecated Use {@link #clearSession()}. */
    @Deprecated
    public static void signOut() {
        // Behaves exactly like clearSession, including the OnCloudSessionCleared message.
        clearSession();
    }

    public static boolean isUserSignedIn() {
        return isSignedIn;
    }

    private static boolean checkSignedIn(String failureMethod) {
        // The caller supplies the failure event, e.g. a save while signed out sends
        // OnSnapshotSaveFailed with "Not signed in".
        if (!isSignedIn || snapshotsClient == null) {
            sendToUnity(failureMethod, "Not signed in");
            return false;
        }
        return true;
    }

    private static void readSnapshotData(Snapshot snapshot) {
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();
            // A null or zero-length body reaches Unity as an empty string, the same as a save of
            // empty data.
            String json = bytes != null && bytes.length > 0
                    ? new String(bytes, StandardCharsets.UTF_8)
                    : "";
            // A load never changes the snapshot, so it is discarded rather than committed; closing
            // on both the success and the IOException path leaves no read holding it open.
            snapshotsClient.discardAndClose(snapshot);
            sendToUnity("OnSnapshotLoaded", json);
            Log.d(TAG, "Snapshot loaded, size=" + (bytes != null ? bytes.length : 0));
        } catch (IOException e) {
            Log.e(TAG, "readFully failed", e);
            snapshotsClient.discardAndClose(snapshot);
            sendToUnity("OnSnapshotLoadFailed", e.getMessage());
        }
    }

    private static void writeAndCommit(Snapshot snapshot, String data) {
        // The payload is written as UTF-8 bytes; no earlier content is read or merged.
        snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));

        // The description carries the commit time in epoch milliseconds, "Game Save " followed by
        // System.currentTimeMillis().
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Game Save " + System.currentTimeMillis())
                .build();

        snapshotsClient.commitAndClose(snapshot, metadataChange)
                .addOnSuccessListener(meta -> {
                    Log.d(TAG, "Snapshot saved");
                    sendToUnity("OnSnapshotSaved", "");
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "commitAndClose failed", e);
                    sendToUnity("OnSnapshotSaveFailed", e.getMessage());
                });
    }

    private static void handleLoadConflict(
            SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
            int retry) {
        // retry counts resolutions already made: the first conflict arrives with 0, and if each
        // resolution yields another conflict the fifth such result arrives with 5 and stops here.
        if (retry >= MAX_CONFLICT_RETRIES) {
            Log.e(TAG, "Load conflict resolution exceeded max retries");
            sendToUnity("OnSnapshotLoadFailed", "Too many conflicts");
            return;
        }

        SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
        Snapshot resolvedSnapshot = selectMostRecentlyModifiedSnapshot(
                conflict.getSnapshot(),
                conflict.getConflictingSnapshot());

        // Resolving can surface a new conflict, so the result is checked again and fed back with
        // the next retry count.
        snapshotsClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .addOnSuccessListener(result -> {
                    if (result.isConflict()) {
                        handleLoadConflict(result, retry + 1);
                    } else {
                        readSnapshotData(result.getData());
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "resolveConflict failed", e);
                    sendToUnity("OnSnapshotLoadFailed", e.getMessage());
                });
    }

    private static void handleSaveConflict(
            SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
            String data,
            int retry) {
        // Same bound as loads; past it the save fails and the payload is never written.
        if (retry >= MAX_CONFLICT_RETRIES) {
            Log.e(TAG, "Save conflict resolution exceeded max retries");
            sendToUnity("OnSnapshotSaveFailed", "Too many conflicts");
            return;
        }

        SnapshotsClient.SnapshotConflict conflict = dataOrConflict.getConflict();
        Snapshot resolvedSnapshot = selectMostRecentlyModifiedSnapshot(
                conflict.getSnapshot(),
                conflict.getConflictingSnapshot());

        snapshotsClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .addOnSuccessListener(result -> {
                    if (result.isConflict()) {
                        handleSaveConflict(result, data, retry + 1);
                    } else {
                        // Whichever side was kept then receives the caller's data, so on save the
                        // choice decides only which snapshot is the base for the commit.
                        writeAndCommit(result.getData(), data);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "resolveConflict during save failed", e);
                    sendToUnity("OnSnapshotSaveFailed", e.getMessage());
                });
    }

    private static Snapshot selectMostRecentlyModifiedSnapshot(Snapshot a, Snapshot b) {
        // If either side is null the other is returned as is.
        if (a == null) return b;
        if (b == null) return a;
        // Ties go to the first snapshot: timestamps 1000 and 2000 return the second, 2000 and 2000
        // return the first.
        return a.getMetadata().getLastModifiedTimestamp() >= b.getMetadata().getLastModifiedTimestamp()
                ? a
                : b;
    }

    private static void sendToUnity(String method, String message) {
        try {
            // Resolved by reflection on each call, so the plugin builds without Unity's classes on
            // the classpath.
            Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
            java.lang.reflect.Method sendMessage = unityClass.getMethod(
                    "UnitySendMessage", String.class, String.class, String.class);
            sendMessage.invoke(null, UNITY_CALLBACK_OBJ, method, message);
        } catch (Exception e) {
            // Any failure, such as running outside Unity, is only logged; the caller gets no error
            // and the event is lost.
            Log.e(TAG, "sendToUnity failed: " + method + " -> " + message, e);
        }
    }
}
