/*
 * Chooses audio streams and qualities from a list of stream indices, returning the chosen pairs.
 */
package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;

import javax.annotation.Nonnull;

public interface AudioStreamAndQualitySelector {

    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> streamIndices);
}
