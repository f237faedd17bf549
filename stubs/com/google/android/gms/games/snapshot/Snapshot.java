/* Stand-in for Play Games' saved game: see SnapshotsClient. */
package com.google.android.gms.games.snapshot;

public class Snapshot {

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents = new SnapshotContents();

    /** A snapshot with these metadata and a copy of from's bytes, or none when from is null. */
    public Snapshot(SnapshotMetadata metadata, Snapshot from) {
        this.metadata = metadata;
        if (from != null) contents.writeBytes(from.contents.bytes);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
