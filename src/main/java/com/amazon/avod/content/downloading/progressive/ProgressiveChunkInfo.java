/*
 * Field-free serializable type that SerializableStreamStatus accepts in lists when deserializing;
 * toString always returns one fixed string.
 */
package com.amazon.avod.content.downloading.progressive;

import java.io.Serializable;
import java.util.Locale;

@Deprecated
public final class ProgressiveChunkInfo implements Serializable {

    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "Chunk %d downloaded: %s at %s",
                0,
                "false",
                null);
    }

}
