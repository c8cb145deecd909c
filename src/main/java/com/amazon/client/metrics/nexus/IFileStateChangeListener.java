/*
 * Single callback; it may throw IOException back to the notifying ring.
 */
package com.amazon.client.metrics.nexus;

import java.io.IOException;

/** Told by a {@link FileRing} when the file being written is deleted under it. */
public interface IFileStateChangeListener {
    void onCurrentFileDeleted() throws IOException;
}
