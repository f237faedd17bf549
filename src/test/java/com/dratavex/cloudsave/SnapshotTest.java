/*
 * Tests saving and loading through the plug-in against the in-memory SnapshotsClient stub. It
 * covers text that isn't ASCII, a load from an empty cloud, calls that fail before the cloud is
 * reached, and conflicts. The stub creates a conflict whenever several saves are opened before any
 * of them commits. Every save or load needs idle() to run its posted listeners before its Unity
 * message appears.
 */
package com.dratavex.cloudsave;

import com.google.android.gms.games.SnapshotsClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class SnapshotTest extends PluginTestBase {

    @Test
    public void saveIsLoadedByteForByteAndReplacedByTheNext() {
        signedIn();
        // Characters of two and three bytes in UTF-8 check that the text survives conversion to
        // bytes and back unchanged.
        CloudSavePlugin.saveSnapshot("{\"name\":\"Zoë\",\"gold\":\"€5 ✓ 金\"}");
        idle();
        CloudSavePlugin.loadSnapshot();
        idle();
        assertSent("OnSnapshotSaved: ", "OnSnapshotLoaded: {\"name\":\"Zoë\",\"gold\":\"€5 ✓ 金\"}");
        // This save is opened after the first one committed, so it replaces that save instead of
        // becoming a conflict.
        CloudSavePlugin.saveSnapshot("second");
        idle();
        CloudSavePlugin.loadSnapshot();
        idle();
        assertSent("OnSnapshotSaved: ", "OnSnapshotLoaded: second");
    }

    @Test
    public void loadWithNoSaveYetGivesEmptyText() {
        signedIn();
        CloudSavePlugin.loadSnapshot();
        idle();
        // An empty store gives an empty text, not a failure.
        assertSent("OnSnapshotLoaded: ");
    }

    @Test
    public void nullDataAndSignedOutCallsFail() {
        // Null data is refused before the sign-in check: this call is made while signed out and
        // still gets the null message.
        CloudSavePlugin.saveSnapshot(null);
        assertSent("OnSnapshotSaveFailed: Save data is null");
        signedIn();
        CloudSavePlugin.clearSession();
        UnityPlayer.messages.clear();
        // Both calls fail at once, with no idle() and before any Play Games task.
        CloudSavePlugin.saveSnapshot("data");
        CloudSavePlugin.loadSnapshot();
        assertSent("OnSnapshotSaveFailed: Not signed in", "OnSnapshotLoadFailed: Not signed in");
    }

    @Test
    public void conflictsResolveToTheNewestThenASaveWritesOverTheWinner() {
        signedIn();
        // "save 0" commits first; "save 1" was opened against the older version, so the stub keeps
        // it as a conflict, and the load resolves that conflict to the newer side.
        startSaves(2);
        CloudSavePlugin.loadSnapshot();
        idle();
        assertSent("OnSnapshotLoaded: save 1");
        // This pair leaves another conflict; the save meets it, resolves it, and then writes
        // "mine" over the winner.
        startSaves(2);
        CloudSavePlugin.saveSnapshot("mine");
        idle();
        CloudSavePlugin.loadSnapshot();
        idle();
        assertSent("OnSnapshotSaved: ", "OnSnapshotLoaded: mine");
    }

    @Test
    public void fiveConflictsInARowAreResolvedAndSixAreTooMany() {
        signedIn();
        // Six saves leave five conflicts, from "save 1" to "save 5". The load resolves them one
        // after another, oldest first, and ends on the newest.
        startSaves(6);
        CloudSavePlugin.loadSnapshot();
        idle();
        assertSent("OnSnapshotLoaded: save 5");
        // Seven more saves leave six conflicts, one more than the plug-in resolves in a row, so
        // the load fails.
        startSaves(7);
        CloudSavePlugin.loadSnapshot();
        idle();
        assertSent("OnSnapshotLoadFailed: Too many conflicts");
        // Removes the unresolved conflicts so that the save case starts from an empty store.
        SnapshotsClient.clearCloud();
        startSaves(7);
        CloudSavePlugin.saveSnapshot("mine");
        idle();
        assertSent("OnSnapshotSaveFailed: Too many conflicts");
    }

    /** Starts count saves before any completes: all but the first to land become conflicts. */
    private static void startSaves(int count) {
        // The saves' listeners run only at idle(), so none of them commits before all are started.
        for (int i = 0; i < count; i++) CloudSavePlugin.saveSnapshot("save " + i);
        idle();
        // Drops the save messages so the caller asserts only what follows.
        UnityPlayer.messages.clear();
    }
}
