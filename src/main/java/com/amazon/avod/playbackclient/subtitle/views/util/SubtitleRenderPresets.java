package com.amazon.avod.playbackclient.subtitle.views.util;

import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * A list of {@link SubtitleRenderPreset} originating from a
 * {@link SubtitlePresetSource}.
 * The whole list is available as single unit to avoid incomplete updates.
 */
public class SubtitleRenderPresets {
    /**
     * The source is not null-checked, unlike the list.
     */
    public final SubtitlePresetSource mPresetSource;
    public final ImmutableList<SubtitleRenderPreset> mList;

    /**
     * Instantiates a new list of Subtitle render presets
     */
    public SubtitleRenderPresets(final SubtitlePresetSource source,
                                 final ImmutableList<SubtitleRenderPreset> list) {
        mPresetSource = source;
        // A null list throws NullPointerException. Because the list is immutable, readers always
        // see the whole set and never a partial update.
        mList = Objects.requireNonNull(list);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(SubtitleRenderPresets.class.getSimpleName());

        helper.add("source", mPresetSource);
        // Only the count is logged, not each preset.
        helper.add("numPresets", mList.size());

        return helper.toString();
    }

}
