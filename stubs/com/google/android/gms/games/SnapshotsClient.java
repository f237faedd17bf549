/*
 * Stand-in for Play Games' saved-games server, which can't be had here: a small working store that
 * keeps each named snapshot in memory for the process, shared by every client, as the cloud is
 * shared by a player's devices. A snapshot opened before another commit of the same name landed
 * does not overwrite it: it becomes a conflict, which the next open of that name returns instead
 * of data. Conflicts are handed to the caller to resolve, whatever policy it passes.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotsClient {

    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 1;

    private static final Map<String, Snapshot> stored = new HashMap<>();
    /** Conflicts waiting to be resolved, by id, oldest first. */
    private static final Map<String, SnapshotConflict> conflicts = new LinkedHashMap<>();
    private static long lastModified = 0;
    private static int conflictCount = 0;

    /** Empties the store, as a new player's cloud; for tests. */
    public static void clearCloud() {
        stored.clear();
        conflicts.clear();
    }

    /**
     * policy is ignored here, while Play Games resolves a conflict itself under any policy other
     * than manual.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int policy) {
        for (SnapshotConflict conflict : conflicts.values()) {
            if (conflict.getSnapshot().getMetadata().getUniqueName().equals(name)) {
                return new Task<>(new DataOrConflict<>(null, conflict), null);
            }
        }
        Snapshot current = stored.get(name);
        if (current == null) {
            if (!createIfNotFound) return new Task<>(null, new Exception("Snapshot not found: " + name));
            current = new Snapshot(new SnapshotMetadata(name, "", nextModified()), null);
            stored.put(name, current);
        }
        return new Task<>(new DataOrConflict<>(new Snapshot(current.getMetadata(), current), null), null);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        Snapshot written = new Snapshot(
                new SnapshotMetadata(name, change.getDescription(), nextModified()), snapshot);
        Snapshot current = stored.get(name);
        if (current != null && current.getMetadata().getLastModifiedTimestamp()
                != snapshot.getMetadata().getLastModifiedTimestamp()) {
            String id = name + "#" + (++conflictCount);
            conflicts.put(id, new SnapshotConflict(id, current, written));
        } else {
            stored.put(name, written);
        }
        return new Task<>(written.getMetadata(), null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot chosen) {
        SnapshotConflict conflict = conflicts.remove(conflictId);
        if (conflict == null) return new Task<>(null, new Exception("Unknown conflict: " + conflictId));
        String name = conflict.getSnapshot().getMetadata().getUniqueName();
        stored.put(name, new Snapshot(new SnapshotMetadata(
                name, chosen.getMetadata().getDescription(), nextModified()), chosen));
        return open(name, false, RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
    }

    /**
     * Does nothing and always succeeds here; Play Games discards the opened snapshot's changes and
     * closes it.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return new Task<>(null, null);
    }

    /** A last-modified time that never repeats or goes back. */
    private static long nextModified() {
        lastModified = Math.max(lastModified + 1, System.currentTimeMillis());
        return lastModified;
    }

    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /** The stored side against the one whose commit met it. */
    public static class SnapshotConflict {

        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
