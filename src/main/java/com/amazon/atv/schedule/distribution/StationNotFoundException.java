/*
 * Defines an exception for a missing station, treated as non-retryable because it extends
 * NonRetryableCSSException, and builds it from JSON. Parser reads either a streaming JsonParser or
 * a JsonNode tree. Each public parse wraps the private parseInternal in a begin/end trace pair.
 * Both paths collect only the message field into a Builder and finish through Builder.build.
 * JsonContractException on a field is logged and skipped, so a malformed message yields an
 * exception with no message instead of a failed parse.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class StationNotFoundException extends NonRetryableCSSException {
    public static class Builder extends NonRetryableCSSException.Builder {
        /**
         * Outside this package and its subclasses the constructor is unreachable, so this is how
         * callers create instances.
         */
        public StationNotFoundException build() {
            return new StationNotFoundException(this);
        }
    }

    protected StationNotFoundException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        // After the identity and type checks, equality is left entirely to
        // NonRetryableCSSException.equals, since this type holds no state of its own.
        if (!(o instanceof StationNotFoundException)) { return Boolean.FALSE; }
        StationNotFoundException other = (StationNotFoundException) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Evaluates to 31 + super.hashCode(), which keeps hashing consistent with equals.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints only StationNotFoundException{}, without the message.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends JacksonJsonParserBase<StationNotFoundException> {
        /**
         * One stateless string parser is shared by the streaming and tree paths.
         */
        private final SimpleParsers.StringParser mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor configured with the given ObjectMapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public StationNotFoundException parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name differs from the tree path's, so the two entry points can be told
            // apart.
            final Object trace = proxy.beginTrace("StationNotFoundException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public StationNotFoundException parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("StationNotFoundException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private StationNotFoundException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on START_OBJECT, or checkEqual rejects the input
            // before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) { break; }
                // Value tokens left over from a scalar field are passed over here until the next
                // field name or the end of the object.
                if (token != JsonToken.FIELD_NAME) { continue; }

                final String field = parser.getCurrentName();
                // Steps from the field name to its value so the parsers below start on the value
                // token.
                parser.nextToken();
                final JsonToken current = parser.getCurrentToken();

                try {
                    switch (field) {
                    case "message":
                        // An explicit JSON null gives a null message without calling the parser;
                        // if the message key repeats, the last value wins.
                        builder.message = current == JsonToken.VALUE_NULL ? null : mErrorMessageParser.parse(parser);
                        break;
                    default:
                        // Skips an unknown field's nested object or array as a unit so its inner
                        // names are not read as top-level fields.
                        parser.skipChildren();
                        break;
                    }
                } catch (JsonContractException e) {
                    // The failure is reported and the loop continues, while I/O and syntax errors
                    // from the parser still propagate to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field
                            + " failed to parse when parsing StationNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        private StationNotFoundException parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Any non-object node, such as an array or a string, is rejected before iteration.
            JsonParsingUtils.throwIfNotObject(tree, "StationNotFoundException");
            final Builder builder = new Builder();

            for (final Iterator<String> i = tree.fieldNames(); i.hasNext(); ) {
                final String field = i.next();
                final JsonNode node = tree.get(field);

                try {
                    switch (field) {
                    case "message":
                        builder.message = node.isNull() ? null : mErrorMessageParser.parse(node);
                        break;
                    default:
                        // Unknown fields are ignored; the tree needs no skipping because it is
                        // already fully materialised.
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field
                            + " failed to parse when parsing StationNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    }
}
