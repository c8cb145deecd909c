/*
 * Holds an optional message string read from a JSON error body. Despite its name, it is a plain
 * value holder and extends no Throwable type. A Parser builds it either from a JsonNode tree or
 * from a streaming JsonParser. Both routes collect the "message" key into a throwaway Builder and
 * let the private constructor wrap it in an Optional. A value that fails to parse is logged and
 * dropped rather than aborting the parse. Each public parse is bracketed by a beginTrace/endTrace
 * pair.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable Value type for NotFoundException
 */
public class NotFoundException {

    /**
     * Absent when "message" was missing, null, or unparseable. For example, {"message":"gone"}
     * gives Optional.of("gone").
     */
    public final Optional<String> message;

    private NotFoundException(@Nonnull final Builder builder) {
        // fromNullable makes message optional: a null builder value becomes absent instead of
        // failing.
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NotFoundException)) {
            return false;
        }
        final NotFoundException other = (NotFoundException) obj;
        // Two instances without a message compare equal, because absent Optionals are equal to
        // each other.
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                message
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .toString();
    }

    /**
     * Mutable scratch state for one parse. It stays local to parseInternal and is discarded after
     * the constructor reads it.
     */
    public static class Builder {
        public String message;
    }

    /**
     * Parser is tolerant of error and will try to continue parsing when errors happen.
     * If a required field is present, it failed to be parsed it will result in a JsonContractException.
     * Otherwise, we will remove the field and the object may contain partial data.
     */
    public static class Parser extends JacksonJsonParserBase<NotFoundException> {
        /**
         * The shared string parser instance, reused for every message value.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull public NotFoundException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ends the trace in finally, so a thrown JsonContractException or IOException cannot
            // leave it open.
            final Object timerContext = stp.beginTrace("NotFoundException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private NotFoundException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Stops early unless the node is a JSON object, so non-object input never reaches the
            // field loop.
            JsonParsingUtils.throwIfNotObject(tree, "NotFoundException");

            final Builder builder = new Builder();

            final Iterator<String> items = tree.fieldNames();
            while (items.hasNext()) {
                final String fieldName = items.next();
                final JsonNode val = tree.get(fieldName);

                // Per-field try: a contract failure on "message" is logged and leaves
                // builder.message null, so the result still builds with an absent message.
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = val.isNull() ? null : merrorMessageParser.parse(val);
                            break;
                        // Extra keys are ignored; in tree form nothing has to be consumed to pass
                        // them.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing NotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new NotFoundException(builder);
        }

        @Nonnull public NotFoundException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timerContext = stp.beginTrace("NotFoundException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private NotFoundException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken currentToken = parser.getCurrentToken();
            // Requires the parser to sit on START_OBJECT when called, so the caller must advance
            // it there first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);

            JsonToken token;
            // Reads tokens until isInsideObject rejects one; any token that is not a FIELD_NAME is
            // passed over.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Advances onto the value so that both the null test and the string parser see
                    // the value token rather than the key.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "message":
                                // A literal null is stored as null without invoking the string
                                // parser. A repeated "message" key keeps its last value.
                                builder.message = value == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                                break;
                            default:
                                // Skips over any nested structure belonging to an unknown key, so
                                // the next loop iteration lands on the following field name or the
                                // end of the object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing NotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            return new NotFoundException(builder);
        }

    }


}
