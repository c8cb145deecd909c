package com.amazon.avod.playbackclient.subtitle;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguagePreference;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Picks the subtitle language that best matches a subtitle preference.
 */
public class SubtitleLanguagePicker {

    //Simple helper data class that holds the strategy to match
    public static class MatchStrategy {
        public final boolean mUseOnlyLanguage;
        public final boolean mUseType;

        public MatchStrategy(final boolean useOnlyLanguage, final boolean useType) {
            mUseOnlyLanguage = useOnlyLanguage;
            mUseType = useType;
        }
    }

    public final String mUiLanguageCode;
    public final SubtitleConfig mSubtitleConfig;

    //Tried in order:
    //First = full language tag and subtitle type
    //Second = language only and subtitle type
    //Third = full language tag
    //Fourth = language only
    public final ImmutableList<MatchStrategy> MATCH_STRATEGIES = ImmutableList.of(
            new MatchStrategy(false, true),
            new MatchStrategy(true, true),
            new MatchStrategy(false, false),
            new MatchStrategy(true, false));

    /**
     * Uses the default locale as the UI language and the shared subtitle config.
     */
    public SubtitleLanguagePicker() {
        // The default locale is read once here, so a later locale change does not affect an
        // existing picker.
        this(IETFUtils.toIETFLanguageTag(Locale.getDefault()),
                SubtitleConfig.SingletonHolder.sInstance);
    }

    /**
     * @param uiLanguageCode A language code representing the user's chosen UI language
     * @param subtitleConfig A config settings that decides how the SubtitleLanguagePicker should choose subtitles
     */
    public SubtitleLanguagePicker(@Nonnull final String uiLanguageCode,
                                  @Nonnull final SubtitleConfig subtitleConfig) {
        mUiLanguageCode = Preconditions.checkNotNull(uiLanguageCode,
                "uiLanguageCode");

        mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig,
                "subtitleConfig");
    }

    /**
     * Finds the best subtitle language to select, in order of the match strategies
     *
     * @param launchSubtitleLanguages the available subtitle languages
     * @param preference subtitles preferences
     * @return the first subtitle language that meets the criteria for matching, or
     * null if there are no matches
     */
    @Nullable
    public final SubtitleLanguage getMatchingSubtitleLanguage(@Nonnull final Collection<SubtitleLanguage> launchSubtitleLanguages,
                                                        @Nonnull final SubtitleLanguagePreference preference) {
        DLog.logf("Searching subtitle for preference %s, %s",
                preference.mLanguageCode,
                preference.mSubtitleType);

        //When the subtitle language is empty, it doesn't match
        for (final MatchStrategy matchStrategy: MATCH_STRATEGIES) {
            // Strategies form the outer loop, so the strictest strategy is tried against every
            // candidate before the next one is tried. Within one strategy, the collection's
            // iteration order breaks ties.
            for (final SubtitleLanguage candidate : launchSubtitleLanguages) {

                boolean isMatch = false;

                // A candidate with a null or empty language code never matches and is never
                // counted as unrecognized.
                if (!Strings.isNullOrEmpty(candidate.mLanguageCode)) {

                    //Normalize the language code to either a language or a language + country
                    final String candidateCode;
                    if (matchStrategy.mUseOnlyLanguage) {
                        final String languageCode = candidate.mLanguageCode;
                        final Locale locale = IETFUtils.LanguageTagParser.parseLocaleFromLanguageTag(languageCode);
                        final String primaryTag = Strings.isNullOrEmpty(languageCode)
                                ? null
                                : IETFUtils.LanguageTagParser.splitLanguageTag(languageCode).get(0);

                        //A tag counts as recognized when its display language differs from the raw primary subtag
                        final boolean isRecognized = locale != null
                                && primaryTag != null
                                && !locale.getDisplayLanguage().toLowerCase(Locale.US)
                                        .equals(primaryTag.toLowerCase(Locale.US));
                        if (!isRecognized) {
                            // Two strategies use only the language, so one unrecognized candidate
                            // can be counted twice in a single call.
                            Profiler.reportCounterMetric(new SimpleCounterMetric("UnrecognizedLanguageTag",
                                    ImmutableList.of("Counter",
                                            String.format(Locale.US, "Language:%s", IETFUtils.sanitize(languageCode))),
                                    1L));
                        }
                        // Only the language part of the parsed locale is kept, so a candidate with
                        // a region can match a preference on language alone.
                        candidateCode = locale != null ? locale.getLanguage() : primaryTag;
                    } else {
                        candidateCode = candidate.mLanguageCode;
                    }

                    final String normalizedCandidateCode = IETFUtils.sanitize(candidateCode);

                    final String normalizedPreferenceCode = IETFUtils.sanitize(preference.mLanguageCode);

                    // Language-only matching compares the language part of the preference, e.g. a
                    // preference en-US matches the candidate code en. Full-tag matching needs equal
                    // sanitized codes.
                    final boolean languageCodeMatches =
                            matchStrategy.mUseOnlyLanguage
                                    ? IETFUtils.sanitize(getLanguageOnly(preference.mLanguageCode)).equals(normalizedCandidateCode)
                                    : normalizedPreferenceCode.equals(normalizedCandidateCode);

                    final boolean typeMatches =
                            !matchStrategy.mUseType
                                    || candidate.mType == preference.mSubtitleType;

                    isMatch = languageCodeMatches && typeMatches;
                }

                if (isMatch) {
                    return candidate;
                }
            }
        }

        // Also reached when the collection is empty.
        return null;
    }

    private static String getLanguageOnly(@Nullable final String languageCode) {
        if (Strings.isNullOrEmpty(languageCode)) {
            return languageCode;
        }
        final Locale locale = IETFUtils.LanguageTagParser.parseLocaleFromLanguageTag(languageCode);
        return locale != null
                ? locale.getLanguage()
                : IETFUtils.LanguageTagParser.splitLanguageTag(languageCode).get(0);
    }
}
