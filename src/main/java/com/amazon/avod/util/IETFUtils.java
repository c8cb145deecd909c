package com.amazon.avod.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;

/**
 * Collection of IETF utility methods.
 */
public class IETFUtils {

    /**
     * getLanguage maps these older language codes to their current forms, e.g. "iw" gives "he".
     */
    public static final ImmutableMap<String, String> LEGACY_TO_MODERN_LANGUAGE_CODE = ImmutableMap.of(
            "iw", "he",
            "ji", "yi",
            "in", "id");

    /**
     * Parse a locale from a string representation of an Amazon locale.
     *
     * The string can be one of 3 formats. The formats may look like:
     *  - language only example: "in"
     *  - language and country only example: "in_US"
     *  - language, country, and variant example: "in_US_POSIX"
     *
     * @param localeString
     *            Non null string representation of an Amazon locale
     * @return Locale parsed from the string
     * @throws LocaleFormattingException
     *            If the string is not a locale, or does not match any of the formatting preconditions.
     */
    public static Locale fromAmazonLocaleString(final String localeString) throws LocaleFormattingException {
        Preconditions.checkNotNull(localeString, "localeString");
        Locale locale;
        // With limit 3, trailing empty parts are kept, so "en_" is rejected; a fourth underscore
        // stays in the variant, so "en_US_A_B" has the variant "A_B".
        String[] localeParts = localeString.split("_", 3);

        // Every part must be non-empty, so "", "_US" and "en__POSIX" all throw.
        if (localeParts.length == 1 && !Strings.isNullOrEmpty(localeParts[0])) {
            locale = new Locale(localeParts[0]);
        } else if (localeParts.length == 2 && !Strings.isNullOrEmpty(localeParts[0]) && !Strings.isNullOrEmpty(localeParts[1])) {
            locale = new Locale(localeParts[0], localeParts[1]);
        } else if (localeParts.length == 3 && !Strings.isNullOrEmpty(localeParts[0]) && !Strings.isNullOrEmpty(localeParts[1]) && !Strings.isNullOrEmpty(localeParts[2])) {
            locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
        } else {
            DLog.warnf("String %s does not much Amazon Locale format.", localeString);
            throw new LocaleFormattingException(localeString);
        }

        return locale;
    }

    /**
     * Get the language code of a non-null locale, mapping legacy language codes to their modern ones.
     */
    public static String getLanguage(final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        String languageCode = locale.getLanguage();
        if (LEGACY_TO_MODERN_LANGUAGE_CODE.containsKey(languageCode)) {
            languageCode = LEGACY_TO_MODERN_LANGUAGE_CODE.get(languageCode);
        }
        return languageCode;
    }

    /**
     * Replaces all instances of [_] with [-] and returns in lower case.
     */
    public static String sanitize(final String str) {
        if (str == null) {
            return null;
        }
        final String asciiStr = str.replace('_', '-');
        return asciiStr.toLowerCase(Locale.US);
    }

    /**
     * Translates the passed in Locale to an AmazonLocale string format.
     *
     * @return the appropriate string, never null.
     */
    public static String toAmazonLocaleString(final Locale locale) {
        Preconditions.checkNotNull(locale, "locale");

        // Because getLanguage is used, a locale with language "iw" and country "IL" gives "he_IL".
        final String language = getLanguage(locale);           // DE (de)
        final String country = locale.getCountry();     // DE
        final String variant = locale.getVariant();     // POSIX

        final String retVal;

        if (Strings.isNullOrEmpty(country) && Strings.isNullOrEmpty(variant)) {
            retVal = language;
        } else if (Strings.isNullOrEmpty(variant)) {
            retVal = String.format(Locale.US, "%s_%s", language, country);
        } else {
            // An empty country with a variant gives an empty middle part, e.g. "en__POSIX".
            retVal = String.format(Locale.US, "%s_%s_%s", language, country, variant);
        }

        return retVal;
    }

    public static String toIETFLanguageTag(final Locale locale) {
        final StringBuilder sb = new StringBuilder();

        // A null locale or an empty language gives "" rather than null.
        if (locale == null || Strings.isNullOrEmpty(getLanguage(locale))) {
            return sb.toString();
        }

        sb.append(getLanguage(locale));

        if (!Strings.isNullOrEmpty(locale.getCountry())) {
            // An empty country is skipped even when a variant follows, so language "en" with
            // variant "POSIX" gives "en-POSIX".
            sb.append("-").append(locale.getCountry());
        }

        if (!Strings.isNullOrEmpty(locale.getVariant())) {
            sb.append("-").append(locale.getVariant());
        }

        return sb.toString();
    }

    public static class LanguageTagParser {

        private LanguageTagParser() { }

        /**
         * Returns null for a null or empty tag. Both '-' and '_' separate the parts, and the tag
         * is lowercased first; Locale uppercases the country again, so "EN-us" gives the locale
         * en_US.
         */
        public static Locale parseLocaleFromLanguageTag(final String languageTag) {
            if (Strings.isNullOrEmpty(languageTag)) {
                return null;
            }

            final List<String> languageTagParts = splitLanguageTag(languageTag.toLowerCase(Locale.US));
            final String languageCode = languageTagParts.get(0);

            if (languageTagParts.size() == 1) {
                return new Locale(languageCode);
            }

            final String countryCode = languageTagParts.get(1);

            if (languageTagParts.size() == 2) {
                return new Locale(languageCode, countryCode);
            }

            final String variantCode = languageTagParts.get(2);

            return new Locale(languageCode, countryCode, variantCode);
        }

        public static List<String> splitLanguageTag(final String languageTag) {
            // With limit 3, anything after the second separator stays in the variant, e.g.
            // "zh-hant-tw" gives "zh", "hant" and "tw", and "a-b-c-d" gives "a", "b" and "c-d".
            return Splitter.on(CharMatcher.anyOf("_-")).limit(3).splitToList(languageTag);
        }
    }

}
