/*
 * Holds an immutable language property of up to four optional values (a LanguagePropertyType plus
 * locale, id and name strings) and reads it from JSON. Parser fills a mutable Builder from either
 * a Jackson tree node or a token stream, then hands the Builder to the private constructor, which
 * wraps each field in Optional. Both public parse overloads open a trace on the shared
 * ServiceTypesProxy singleton and close it in a finally block. If a field's value fails with
 * JsonContractException, the failure is reported through the same proxy, the field is left unset,
 * and parsing goes on with the remaining fields.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class LanguageProperty {
    public final Optional<LanguagePropertyType> type;
    public final Optional<String> locale;
    public final Optional<String> id;
    public final Optional<String> name;

    /**
     * Instances are created only from a Builder. A null builder field becomes Optional.absent(),
     * whether the key was missing from the JSON, set to null, or failed to parse.
     */
    private LanguageProperty(final Builder builder) {
        this.type = Optional.fromNullable(builder.type);
        this.locale = Optional.fromNullable(builder.locale);
        this.id = Optional.fromNullable(builder.id);
        this.name = Optional.fromNullable(builder.name);
    }


    /**
     * Compares the given object with this language property for equality.
     *
     * @param o object to compare this with
     * @return true if the given object represents a language property equivalent to this.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LanguageProperty)) {
            return false;
        }
        final LanguageProperty other = (LanguageProperty) o;
        // Optional compares by content, so two properties are equal when each field is absent in
        // both or present in both with equal values. A JSON null and a missing key therefore give
        // the same result.
        return Objects.equal(this.type, other.type) &&
               Objects.equal(this.locale, other.locale) &&
               Objects.equal(this.id, other.id) &&
               Objects.equal(this.name, other.name);
    }


    /**
     * An algorithm consistent with equals.<br>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same four Optionals that equals compares, so equal objects produce equal
        // hashes.
        return Arrays.hashCode(new Object[]{type, locale, id, name});
    }

    @Override
    public String toString() {
        // Each value prints through its Optional's own toString, for example
        // type=Optional.of(Dialog) or locale=Optional.absent().
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        sb.add("type", type);
        sb.add("locale", locale);
        sb.add("id", id);
        sb.add("name", name);
        return sb.toString();
    }

    /**
     * Mutable holder that the Parser fills one field at a time; any field left null ends up absent
     * in the built object.
     */
    public static class Builder {
        public LanguagePropertyType type;

        public String locale;

        public String id;

        public String name;

    }

    public static class Parser extends JacksonJsonParserBase<LanguageProperty> {

        /**
         * Turns a JSON value into a LanguagePropertyType constant. A JsonContractException from it
         * is caught per field by the parse loops.
         */
        private final EnumParser<LanguagePropertyType> mLanguagePropertyTypeParser = new EnumParser<>(LanguagePropertyType.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: walks the object's keys in node order. Unrecognised keys are simply passed
         * over, so there is no cursor to skip.
         */
        private LanguageProperty parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "LanguageProperty");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode childNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "type":
                            // An explicit JSON null is tested first, so the field parser only ever
                            // sees a non-null value.
                            builder.type = childNode.isNull() ? null : mLanguagePropertyTypeParser.parse(childNode);
                            break;
                        case "locale":
                            builder.locale = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "id":
                            builder.id = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "name":
                            builder.name = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        default:
                            // ignore unknown fields
                    }
                } catch (final JsonContractException jsonContractException) {
                    // The reported failure leaves the builder field untouched, and the loop moves
                    // on to the next key.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing LanguageProperty so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }
            return new LanguageProperty(builder);
        }

        public LanguageProperty parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes whether parseInternal returns or throws,
            // including a JsonContractException from the start-object check.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object newTrace = serviceTypesProxy.beginTrace("LanguageProperty:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(newTrace);
            }
        }

        public LanguageProperty parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same wrapping as the streaming overload, but labelled ParseTree so the two input
            // paths can be told apart in the trace.
            final Object newTrace = serviceTypesProxy.beginTrace("LanguageProperty:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(newTrace);
            }
        }


        /**
         * Streaming path: the caller must already have the parser on the object's START_OBJECT
         * token. checkEqual verifies this before any token is consumed.
         */
        private LanguageProperty parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            JsonToken token;
            // Advances one token per pass and stops once JsonValidator.isInsideObject rejects the
            // token. Any token that is not a field name is passed over.
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Moves from the field name onto its value, so the null check and the value
                // parsers start at the value token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL ? null : mLanguagePropertyTypeParser.parse(jsonParser);
                            break;
                        case "locale":
                            builder.locale = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "id":
                            builder.id = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;
                        case "name":
                            builder.name = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                            break;

                        default:
                            // skipChildren jumps past a nested object or array value and does
                            // nothing for a scalar. Either way the cursor ends on the value's last
                            // token, so the next nextToken reaches the following field.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException jsonContractException) {
                    // As in the tree path, the failed field keeps its prior value and the loop
                    // resumes by reading the next token.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(
                            jsonContractException,
                            fieldName + " failed to parse when parsing LanguageProperty so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }

            }
            return new LanguageProperty(builder);
        }
    }
}
