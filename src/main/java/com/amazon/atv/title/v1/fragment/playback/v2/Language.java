/*
 * Turns JSON into an immutable record of three optional strings: displayName, language and id. A
 * Jackson tree (JsonNode) and a streaming JsonParser are both supported. Each path fills a mutable
 * Builder, and the private constructor turns each null into Optional.absent. No field is required,
 * so an empty object {} gives a Language with all three absent. A field whose string parse throws
 * JsonContractException is reported and left null while parsing goes on. Each public parse runs
 * between beginTrace and endTrace, with the end in a finally block.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Language {

    /**
     * Absent when the key is missing, JSON null, or failed to parse.
     */
    public final Optional<String> displayName;
    public final Optional<String> language;
    public final Optional<String> id;

    /**
     * Performs no checks, so any combination of set and unset fields is accepted.
     */
    private Language(@Nonnull final Builder builder) {
        displayName = Optional.fromNullable(builder.displayName);
        language = Optional.fromNullable(builder.language);
        id = Optional.fromNullable(builder.id);
    }

    /**
     * Mutable staging area; a repeated key overwrites the earlier value.
     */
    public static class Builder {

        @Nullable
        public String displayName;

        @Nullable
        public String language;

        @Nullable
        public String id;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Language)) {
            return false;
        }

        final Language lhs = (Language) obj;
        // Equality is by value over all three Optionals; identity is checked first only as a
        // shortcut.
        return Objects.equal(displayName, lhs.displayName) &&
                    Objects.equal(language, lhs.language) &&
                    Objects.equal(id, lhs.id);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hashCode consistent with it.
        return Arrays.hashCode(new Object[]{displayName,
                                            language,
                                            id });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("displayName", displayName)
                          .add("language", language)
                          .add("id", id)
                          .toString();
    }




    public static class Parser extends JacksonJsonParserBase<Language> {

        /**
         * A shared string parser instance, so building a Parser allocates nothing for strings.
         */
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private Language parseInternal(@Nonnull final JsonNode parseObject) throws IOException, JsonContractException {
            // Throws before any field is read when the node is not a JSON object, such as an array
            // or a string.
            JsonParsingUtils.throwIfNotObject(parseObject, "Language");
            final Builder builder = new Builder();

            final Iterator<String> fieldIterator = parseObject.fieldNames();
            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValue = parseObject.get(fieldName);

                try {
                    switch(fieldName) {
                        case "displayName":
                            // JSON null bypasses the string parser and leaves the field null, the
                            // same result as a missing key.
                            builder.displayName = fieldValue.isNull() ? null : mbasicStringParser.parse(fieldValue);
                            break;
                        case "language":
                            builder.language = fieldValue.isNull() ? null : mbasicStringParser.parse(fieldValue);
                            break;
                        case "id":
                            builder.id = fieldValue.isNull() ? null : mbasicStringParser.parse(fieldValue);
                            break;
                        // Keys other than the three known names have no effect on the result.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Only JsonContractException is caught here; an IOException still ends the
                    // whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Language so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }


            // Unlike records with a required field, nothing is checked before building.
            return new Language(builder);
        }

        private Language parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails unless the parser already sits on START_OBJECT, so callers advance onto the
            // object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Ends at the object's closing token. Each value parse must leave the parser on the
            // last token of its value so the next token read is a field name or the end.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();

                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentndName = parser.getCurrentName();
                    // After this call the parser is on the value, which is what the string parser
                    // and the null test expect.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    try {
                        switch(currentndName) {
                            case "displayName":
                                builder.displayName = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
                                break;
                            case "language":
                                builder.language = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
                                break;
                            case "id":
                                builder.id = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
                                break;
                            default:
                                // For a nested object or array value this jumps to its matching
                                // close token; for a scalar it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentndName + " failed to parse when parsing Language so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }


            return new Language(builder);
        }

        @Override
        public Language parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace is kept so the finally block can close the same trace.
            final Object traceLanguage = serviceTypesProxy.beginTrace("Language:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceLanguage);
            }
        }

        @Override
        public Language parse(@Nonnull final JsonNode parseObject) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path is traced under a separate label from the streaming path.
            final Object traceLanguage = serviceTypesProxy.beginTrace("Language:ParseTree");
            try {
                return parseInternal(parseObject);
            } finally {
                serviceTypesProxy.endTrace(traceLanguage);
            }
        }

    }
}
