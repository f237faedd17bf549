/* Stand-in for Play Games' saved-game contents: see SnapshotsClient. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {

    byte[] bytes = new byte[0];

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }

    /**
     * Never reports a failed write here, unlike Play Games.
     */
    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
