/*
 * Turns a JSON response into a map from locale to that locale's string overrides, using a chain of
 * streaming Jackson parsers. Parser looks for the top-level "resource" object and hands it to
 * ResourceParser. ResourceParser requires "ttlSeconds" and "languages", and passes the array to
 * LanguageArrayParser. That parser builds each array element with LanguageParser, which pairs a
 * locale from "name" with the key-value map that StringOverridesParser reads from "strings". Every
 * parser must be called with the JsonParser already on its opening token, so each caller advances
 * one token past the field name first.
 */
package com.amazon.avod.locale.stringbundles;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

/**
 * Each outer key is the locale from one language entry, and the inner map holds that language's
 * string keys and translations.
 */
public class StringBundleResponse implements Serializable {
    public final ImmutableMap<Locale, ImmutableMap<String, String>> mStringOverrides;

    /**
     * Create a response element.
     *
     * @param stringOverrides Per-locale key-value string pairs. Must not be null.
     */
    public StringBundleResponse(
            final ImmutableMap<Locale, ImmutableMap<String, String>> stringOverrides, final long ttlSeconds) {
        // A null map fails here with a NullPointerException whose message is "stringOverrides".
        Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        mStringOverrides = stringOverrides;
    }

    /**
     * Entry point for the whole response body; it needs the parser positioned on the outermost
     * START_OBJECT.
     */
    public static class Parser implements JacksonJsonStreamParser<StringBundleResponse> {

        public final StringBundleResponse.ResourceParser mResourceParser;

        public Parser() {
            this.mResourceParser = new StringBundleResponse.ResourceParser();
        }

        @Override
        public StringBundleResponse parse(final JsonParser jp) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Tokens other than field names are passed over, so the loop reacts only to keys of
            // this object.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves onto the field's value so the nested parser or skipChildren starts on the
                // right token.
                jp.nextToken();

                switch (fieldName) {
                    case "resource":
                        // Parsing stops at the first "resource" field, and any later fields of the
                        // outer object are left unread.
                        return mResourceParser.parse(jp);
                    default:
                        // skipChildren jumps over a whole nested object or array, and does nothing
                        // for a scalar, which the next nextToken then passes.
                        jp.skipChildren();
                        continue;
                }
            }
            // Reached only when the outer object closes without a "resource" field.
            throw new JsonContractException("No resource block in response", jp.getCurrentLocation());
        }
    }

    public static class ResourceParser implements JacksonJsonStreamParser<StringBundleResponse> {

        public final LanguageArrayParser mLanguageArrayParser;

        public ResourceParser() {
            this.mLanguageArrayParser = new LanguageArrayParser();
        }

        @Override
        public StringBundleResponse parse(final JsonParser jp) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Both start as null so the checks after the loop can tell a missing field from a
            // present one.
            Long ttlSeconds = null;
            ImmutableMap<Locale, ImmutableMap<String, String>> languagesMap = null;

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                jp.nextToken();

                switch (fieldName) {
                    case "ttlSeconds":
                        // Jackson's getLongValue fails with an exception if the value is not
                        // numeric, so a non-numeric ttlSeconds aborts the parse.
                        ttlSeconds = jp.getLongValue();
                        break;
                    case "languages":
                        // If "languages" appears twice, the later array replaces the earlier
                        // result.
                        languagesMap = mLanguageArrayParser.parse(jp);
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }
            // Both fields are mandatory; a missing one is reported through
            // JsonParsingUtils.checkNotNull with the current location.
            JsonParsingUtils.checkNotNull(ttlSeconds, this, "ttlSeconds", jp.getCurrentLocation());
            JsonParsingUtils.checkNotNull(languagesMap, this, "stringOverrides", jp.getCurrentLocation());

            return new StringBundleResponse(languagesMap, ttlSeconds);
        }
    }

    public static class LanguageArrayParser
            implements JacksonJsonStreamParser<ImmutableMap<Locale, ImmutableMap<String, String>>> {
        public final LanguageParser mLanguageParser;

        public LanguageArrayParser() {
            this.mLanguageParser = new LanguageParser();
        }

        @Override
        public ImmutableMap<Locale, ImmutableMap<String, String>> parse(final JsonParser jp) throws IOException, JsonContractException {
            // Expects to sit on the START_ARRAY of "languages"; each element must be an object for
            // LanguageParser.
            JsonValidator.checkEqual(JsonToken.START_ARRAY, jp.getCurrentToken(), jp);

            // Guava's ImmutableMap builder rejects duplicate keys at build time, so two entries
            // that both name the same locale make build throw IllegalArgumentException.
            final ImmutableMap.Builder<Locale, ImmutableMap<String, String>> postParseMap = ImmutableMap.builder();

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideArray(token); token = jp.nextToken()) {
                try {
                    final LanguagesEntry entry = mLanguageParser.parse(jp);
                    // Only entries that parse without a contract error reach the map.
                    postParseMap.put(entry.mLocale, entry.mStringOverrides);
                } catch (JsonContractException ex) {
                    // A malformed language entry is dropped; the remaining entries are still parsed.
                    DLog.exceptionf(ex, "Encountered JsonContractException parsing " +
                            "list entry for languages; will drop from the list");
                }
            }
            return postParseMap.build();
        }
    }

    public static class LanguageParser implements JacksonJsonStreamParser<LanguagesEntry> {
        public final StringOverridesParser mStringOverridesParser;

        public LanguageParser() {
            this.mStringOverridesParser = new StringOverridesParser();
        }

        @Override
        public LanguagesEntry parse(final JsonParser jp) throws IOException, JsonContractException {
            // Must be called on an element's START_OBJECT, as LanguageArrayParser does.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            Locale locale = null;
            ImmutableMap<String, String> strings = null;

            // Walks the element's fields in any order; unknown fields are skipped below.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                jp.nextToken();

                switch (fieldName) {
                    case "strings":
                        strings = mStringOverridesParser.parse(jp);
                        break;
                    case "name":
                        try {
                            String text = jp.getText();
                            // A null text is replaced with "" so the locale conversion always gets
                            // a non-null string.
                            if (text == null) {
                                text = "";
                            }
                            locale = IETFUtils.fromAmazonLocaleString(text);
                        } catch (LocaleFormattingException ex) {
                            // The format error is rethrown as a contract error, which
                            // LanguageArrayParser catches to drop just this entry.
                            throw new JsonContractException("Locale String is not in Amazon Locale format", ex, jp.getCurrentLocation());
                        }
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }

            // An entry needs both "name" and "strings"; either missing makes the entry invalid.
            JsonParsingUtils.checkNotNull(locale, this, "locale", jp.getCurrentLocation());
            JsonParsingUtils.checkNotNull(strings, this, "stringOverrides", jp.getCurrentLocation());

            return new LanguagesEntry(locale, strings);
        }
    }

    /**
     * Pairs one locale with its string map as LanguageParser returns it; the constructor rejects
     * null for either field.
     */
    public static class LanguagesEntry {
        public final Locale mLocale;
        public final ImmutableMap<String, String> mStringOverrides;

        public LanguagesEntry(final Locale locale,
                              final ImmutableMap<String, String> stringOverrides) {
            Preconditions.checkNotNull(locale, "locale");
            this.mLocale = locale;
            Preconditions.checkNotNull(stringOverrides, "stringOverrides");
            this.mStringOverrides = stringOverrides;
        }
    }

    /**
     * Reads one "strings" object into a key-to-translation map.
     */
    public static class StringOverridesParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {

        @Override
        public ImmutableMap<String, String> parse(final JsonParser jp) throws IOException, JsonContractException {
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            final ImmutableMap.Builder<String, String> stringNameTranslationBuilder = new ImmutableMap.Builder<>();

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                // The field name becomes the key, and the value that follows is its translation.
                final String key = jp.getText();
                // Only string values are kept; for example {"a":"x","b":5} yields {a=x}, because
                // the number fails this check and is skipped.
                if (jp.nextToken() != JsonToken.VALUE_STRING) {
                    continue;
                }
                final String value = jp.getValueAsString();
                // Pairs with a null key or value are left out.
                if (key != null && value != null) {
                    stringNameTranslationBuilder.put(key, value);
                }
            }
            // Repeated keys in one "strings" object make build throw IllegalArgumentException.
            return stringNameTranslationBuilder.build();
        }
    }
}
