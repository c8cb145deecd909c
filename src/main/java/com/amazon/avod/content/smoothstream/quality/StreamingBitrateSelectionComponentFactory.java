/*
 * Wraps a list of components, supplied by the caller, into a
 * StreamingBitrateSelectionComponentSet. This interface does not build the list itself.
 */
package com.amazon.avod.content.smoothstream.quality;

import java.util.List;

/**
 * Builds the chains of {@link StreamingBitrateSelectionComponent}s a bitrate selector runs.
 */
public interface StreamingBitrateSelectionComponentFactory {
    StreamingBitrateSelectionComponentSet newComponentSet(List<StreamingBitrateSelectionComponent> components);
}
