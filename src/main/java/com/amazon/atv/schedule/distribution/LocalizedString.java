/*
 * Reads a JSON object with a locale and a text value into an immutable value holding two optional
 * strings. The nested Parser builds it either from a Jackson JsonNode tree or from a streaming
 * JsonParser. Both paths set a mutable Builder's fields using one StringParser instance and then
 * pass the Builder to the constructor. The constructor wraps each field with
 * Optional.fromNullable, so missing, null and unparseable fields all read as absent. Each public
 * parse opens a ServiceTypesProxy trace and closes it in a finally block.
 */
package com.amazon.atv.schedule.distribution;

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

public class LocalizedString {

    public final Optional<String> locale;
    public final Optional<String> value;

    /**
     * The fields are assigned value first and then locale. The order has no effect, because each
     * field reads only its own Builder field.
     */
    public LocalizedString(final Builder builder) {
        this.value = Optional.fromNullable(builder.value);
        this.locale = Optional.fromNullable(builder.locale);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LocalizedString)) {
            return false;
        }

        final LocalizedString data = (LocalizedString)o;
        // Both values must match under Optional equality. For example, two instances with value
        // "Hi" and no locale are equal.
        return Objects.equal(value, data.value)
            && Objects.equal(locale, data.locale);
    }

    @Override
    public int hashCode() {
        // Uses the same fields, in the same order, that equals compares.
        return Arrays.hashCode(new Object[] { value, locale });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this)
            .add("value", value)
            .add("locale", locale);
        return sb.toString();
    }

    /**
     * Mutable holder that the Parser writes. A null field means the key was missing, was JSON
     * null, or failed to parse.
     */
    public static class Builder {

        public String locale;
        public String value;

    }

    public static class Parser extends JacksonJsonParserBase<LocalizedString> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Points to the same StringParser.INSTANCE as mStringParser, so locale and value are
         * parsed identically.
         */
        private final SimpleParsers.StringParser mLocaleParser = mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Rejects a non-object node up front. Any key other than locale or value falls through the
         * switch and is ignored.
         */
        private LocalizedString parseInternal(final JsonNode jsonTree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonTree, "LocalizedString");
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = jsonTree.fieldNames(); iterator.hasNext();) {
                final String name = iterator.next();
                final JsonNode jsonNode = jsonTree.get(name);
                try {
                    switch (name) {
                        case "locale":
                            // A JSON null short-circuits to null, so the string parser only ever
                            // sees non-null nodes.
                            builder.locale = jsonNode.isNull() ? null : mLocaleParser.parse(jsonNode);
                            break;
                        case "value":
                            builder.value = jsonNode.isNull() ? null : mStringParser.parse(jsonNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name
                        + " failed to parse when parsing LocalizedString so we"
                        + " may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new LocalizedString(builder);
        }

        @Override
        public LocalizedString parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The finally block guarantees that endTrace receives the token that beginTrace
            // returned, even when parsing throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LocalizedString:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public LocalizedString parse(final JsonNode jsonTree) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LocalizedString:ParseTree");
            try {
                return parseInternal(jsonTree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private LocalizedString parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                                                                          JsonContractException {
            final Builder builder = new Builder();
            // Requires the parser to be on START_OBJECT already, so nested callers must not
            // advance past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken event = jp.nextToken(); JsonValidator.isInsideObject(event); event = jp.nextToken()) {
                switch (event) {
                    case FIELD_NAME:
                        final String name = jp.getCurrentName();
                        // Steps onto the field's value, so that valueToken and the string parser
                        // both start at that value.
                        jp.nextToken();
                        final JsonToken valueToken = jp.getCurrentToken();
                        try {
                            switch (name) {
                                case "locale":
                                    builder.locale = valueToken == JsonToken.VALUE_NULL ? null : mLocaleParser.parse(jp);
                                    break;
                                case "value":
                                    builder.value =
                                        valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                default:
                                    // Skips the entire nested value of an unrecognized field.
                                    // Without this, an inner FIELD_NAME named locale or value
                                    // would be read as a field of this object.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name
                                                                 + " failed to parse when parsing"
                                                                 + " LocalizedString so we may drop this from the"
                                                                 + " response (if field was required). Will try to"
                                                                 + " continue parsing.");
                        }
                        break;
                }
            }

            return new LocalizedString(builder);
        }
    }
}
