/*
 * Turns an optional list of wire subtitle options into Subtitle objects and marks every result
 * with the one forced flag passed to transform. Each option goes through WireTypeToSubtitle, which
 * returns null for an option missing any of six required fields. The notNull filter drops those
 * nulls, so an unusable entry is skipped with a warning instead of failing the whole list. An
 * absent list gives an empty list.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.SubtitleUrlLanguageOption;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SubtitleTransformer {

    public ImmutableList<Subtitle> transform(@Nonnull final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrlsOptional,
                                             final boolean forced) {
        if (subtitleUrlsOptional.isPresent()) {
            // copyOf walks the lazy transformed view once, so the mapper runs here, once per
            // option.
            final ImmutableList<Subtitle> subtitles = ImmutableList.copyOf(Iterables.filter(FluentIterable
                    .from(subtitleUrlsOptional.get())
                    .transform(new WireTypeToSubtitle(forced)), Predicates.notNull()));

            return subtitles;

        } else {
            return ImmutableList.of();
        }
    }

    public static class WireTypeToSubtitle implements Function<SubtitleUrlLanguageOption, Subtitle> {
        public final boolean mIsForced;

        /**
         * Creates a new transformer with information about whether the subtitles should be forced or not.
         * @param isForced Indicates whether all of the subtitles being transformed should be considered forced or not.
         */
        public WireTypeToSubtitle(final boolean isForced) {
            mIsForced = isForced;
        }

        @Nullable
        @Override
        public Subtitle apply(@Nonnull final SubtitleUrlLanguageOption input) {
            Preconditions.checkNotNull(input, "item from ImmutableList should not be null");
            final Subtitle subtitle;
            // Display name, language code, url, type, subtype and format are all required;
            // trackGroupId is optional and is passed as null when absent.
            if (!input.displayName.isPresent() || !input.languageCode.isPresent()
                    || !input.url.isPresent() || !input.type.isPresent()
                    || !input.subtype.isPresent() || !input.format.isPresent()) {
                subtitle = null;
                // Logs all seven Optionals, including the optional track group, so the warning
                // shows which field was absent.
                DLog.warnf("Unusable SubtitleUrlLanguageOption: %s/%s/%s/%s/%s/%s/%s",
                        input.displayName, input.languageCode, input.url,
                        input.type, input.subtype, input.format,
                        input.trackGroupId);
            } else {
                subtitle = new Subtitle(input.displayName.get(), input.languageCode.get(),
                        input.url.get(), input.type.get(), input.subtype.get(),
                        input.format.get(), input.trackGroupId.orNull(), mIsForced);
            }

            return subtitle;
        }
    }
}
