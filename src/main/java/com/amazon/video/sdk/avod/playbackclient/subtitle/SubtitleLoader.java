/*
 * Holds one non-null SubtitleDataProvider in a public final field; the constructor throws
 * NullPointerException naming subtitleDataProvider when given null.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleDataProvider;
import com.google.common.base.Preconditions;

/**
 * Loads subtitle collections through a {@link SubtitleDataProvider}.
 */
public class SubtitleLoader {
    public final SubtitleDataProvider mSubtitleDataProvider;

    public SubtitleLoader(final SubtitleDataProvider subtitleDataProvider) {
        mSubtitleDataProvider = Preconditions.checkNotNull(subtitleDataProvider, "subtitleDataProvider");
    }
}
