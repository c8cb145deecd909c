/*
 * Parses JSON into an immutable record holding an optional list of subtitle Language entries.
 * Elements go through a ListParser wrapped around Language.Parser, both built once per Parser from
 * the same ObjectMapper. Tree (JsonNode) and streaming (JsonParser) input both fill a Builder that
 * the private constructor turns into Optional form. The subtitle key is not required, and a
 * failure while parsing the list is reported and leaves it absent.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LanguageGroup {

    /**
     * Absent when the key is missing, JSON null, or its list failed to parse. A present value may
     * still be an empty list for a JSON [].
     */
    public final Optional<ImmutableList<Language>> subtitle;

    /**
     * Accepts a null list as absent, so construction never fails.
     */
    private LanguageGroup(@Nonnull final Builder builder) {
        subtitle = Optional.fromNullable(builder.subtitle);
    }

    public static class Builder {

        @Nullable
        public ImmutableList<Language> subtitle;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LanguageGroup)) {
            return false;
        }

        final LanguageGroup lhs = (LanguageGroup) obj;
        // Compares the wrapped lists element by element through Language.equals.
        return Objects.equal(subtitle, lhs.subtitle);
    }

    @Override
    public int hashCode() {
        // Hashes the single Optional field, matching what equals compares.
        return Arrays.hashCode(new Object[]{subtitle });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("subtitle", subtitle)
                          .toString();
    }




    public static class Parser extends JacksonJsonParserBase<LanguageGroup> {

        /**
         * Handles the array and hands each element to a Language parser.
         */
        private final ListParser<Language> mLanguageListParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Reuses this Parser's ObjectMapper, so nested Language parsing shares its
            // configuration.
            mLanguageListParser = ListParser.newParser(new Language.Parser(objectMapper));
        }

        private LanguageGroup parseInternal(@Nonnull final JsonNode parseObject) throws IOException, JsonContractException {
            // Rejects a non-object node before the Builder is touched.
            JsonParsingUtils.throwIfNotObject(parseObject, "LanguageGroup");
            final Builder builder = new Builder();

            final Iterator<String> fieldIterator = parseObject.fieldNames();
            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValue = parseObject.get(fieldName);

                try {
                    switch(fieldName) {
                        case "subtitle":
                            // A JSON null skips the list parser; any other value, even a
                            // non-array, is passed to it to accept or reject.
                            builder.subtitle = fieldValue.isNull() ? null : mLanguageListParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // If the list parser throws JsonContractException, the whole subtitle list is
                    // dropped, not just the bad element.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing LanguageGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // No field is required, so no check runs before building.
            return new LanguageGroup(builder);
        }

        private LanguageGroup parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the current token is START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();

                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentndName = parser.getCurrentName();
                    // Moves from the key onto its value; for subtitle this is normally
                    // START_ARRAY, which the list parser starts from.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    try {
                        switch(currentndName) {
                            case "subtitle":
                                builder.subtitle = fieldToken == JsonToken.VALUE_NULL ? null : mLanguageListParser.parse(parser);
                                break;
                            default:
                                // Keeps nested objects or arrays under unknown keys from being
                                // read as this object's own fields.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentndName + " failed to parse when parsing LanguageGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }


            return new LanguageGroup(builder);
        }

        @Override
        public LanguageGroup parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceLanguageGroup = serviceTypesProxy.beginTrace("LanguageGroup:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Closes the trace on success and on any exception from parseInternal.
                serviceTypesProxy.endTrace(traceLanguageGroup);
            }
        }

        @Override
        public LanguageGroup parse(@Nonnull final JsonNode parseObject) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree variant is traced under the ParseTree label.
            final Object traceLanguageGroup = serviceTypesProxy.beginTrace("LanguageGroup:ParseTree");
            try {
                return parseInternal(parseObject);
            } finally {
                serviceTypesProxy.endTrace(traceLanguageGroup);
            }
        }

    }
}
