/*
 * Pairs a language code with a SubtitleType to express a subtitle preference; both are required,
 * and a null for either throws NullPointerException from the constructor.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** A representation of either default subtitle preference from manifest or customer's current subtitle preference */
public class SubtitleLanguagePreference {

    public final String mLanguageCode;
    public final SubtitleType mSubtitleType;

    public SubtitleLanguagePreference(@Nonnull final String languageCode, @Nonnull final SubtitleType subtitleType) {
        mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode");
        mSubtitleType = Preconditions.checkNotNull(subtitleType, "type");
    }

    @Override
    public String toString() {
        // Produces the simple class name followed by languageCode and subtitleType, using the
        // enum's name() for the type.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("languageCode", mLanguageCode);
        toStringHelper.add("subtitleType", mSubtitleType.name());
        return toStringHelper.toString();
    }
}
