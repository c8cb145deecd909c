/*
 * Defines a non-retryable exception that carries an optional marketplace id, along with a JSON
 * parser and a builder for it. Both public parse methods open a trace, delegate to a private
 * parseInternal, and close the trace in a finally block. The streaming path walks tokens and the
 * tree path walks field names. Both fill marketplaceId and message on a Builder, tolerate bad or
 * unknown fields, and end with Builder.build. The constructor wraps a null id as an absent
 * Optional.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Non-retryable error for a request made from an unsupported marketplace; carries the optional marketplace id.<br>
 * 
 */
public class UnsupportedMarketplaceException extends NonRetryableException {
    /**
     * Never null itself; it is absent when no id was parsed or the builder was given null.
     */
    public final Optional<String> marketplaceId;

    public UnsupportedMarketplaceException(final Builder builder) {
        super(builder);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (!(obj instanceof UnsupportedMarketplaceException)) {
            return false;
        }

        UnsupportedMarketplaceException other = (UnsupportedMarketplaceException) obj;
        // The inherited state is left to the superclass comparison, and the id is then compared
        // through Optional equality, so two absent ids match.
        return super.equals(obj)
                && Objects.equal(marketplaceId, other.marketplaceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals checks, keeping the hash consistent with equality.
        return Arrays.hashCode(
                new Object[] { super.hashCode(),
                               marketplaceId });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Shows only the marketplace id, in the Optional's own text form.
        helper.add("marketplaceId", marketplaceId);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<UnsupportedMarketplaceException> {
        private final SimpleParsers.StringParser marketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * message is also a plain string, so it reuses the same singleton parser instance.
         */
        private final SimpleParsers.StringParser messageParser = marketplaceIdParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public UnsupportedMarketplaceException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tracing is paired with endTrace in finally so that a failed parse still closes its
            // trace.
            final Object traceId = serviceTypesProxy.beginTrace("UnsupportedMarketplaceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceId);
            }
        }

        @Override
        public UnsupportedMarketplaceException parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name for the tree path keeps it distinguishable from streaming
            // parses.
            final Object traceId = serviceTypesProxy.beginTrace("UnsupportedMarketplaceException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceId);
            }
        }

        private UnsupportedMarketplaceException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the current token must be the opening brace of the object. Otherwise
            // parsing stops here before the builder is touched.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Non-name tokens are ignored, so the loop only acts when it lands on a key.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Moves from the key onto its value; the value parsers read from this position.
                token = parser.nextToken();
                final JsonToken valueWrapperToken = parser.getCurrentToken();
                try {
                    switch(name) {
                        case "marketplaceId":
                            // For example, {"marketplaceId": null} stores null, and later produces
                            // an absent Optional. A repeated key keeps only its last value.
                            builder.marketplaceId = valueWrapperToken == JsonToken.VALUE_NULL ? null : this.marketplaceIdParser.parse(parser);
                            break;
                        case "message":
                            builder.message = valueWrapperToken == JsonToken.VALUE_NULL ? null : this.messageParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown value so the next loop step lands after it. For
                            // nested objects or arrays this consumes everything up to the matching
                            // end token.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // Reports the bad field and keeps going. The builder field keeps its earlier
                    // value, normally null, so one malformed field does not discard the rest of
                    // the object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing UnsupportedMarketplaceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        private UnsupportedMarketplaceException parseInternal(final JsonNode treeNode) throws IOException, JsonContractException {
            // Fails fast on a node that is not an object, since only objects have field names to
            // walk.
            JsonParsingUtils.throwIfNotObject(treeNode, "UnsupportedMarketplaceException");
            final Builder builder = new Builder();
            final Iterator<String> fieldName = treeNode.fieldNames();
            while (fieldName.hasNext()) {
                final String name = fieldName.next();
                // Looked up by name from the iterator, so each key present in the node is visited
                // once.
                final JsonNode fieldValue = treeNode.get(name);
                try {
                    switch(name) {
                        case "marketplaceId":
                            // An explicit null node gives null; any other node goes to the string
                            // parser, which may raise the contract error caught below.
                            builder.marketplaceId = fieldValue.isNull() ? null : this.marketplaceIdParser.parse(fieldValue);
                            break;
                        case "message":
                            builder.message = fieldValue.isNull() ? null : this.messageParser.parse(fieldValue);
                            break;
                        default:
                            // Unknown keys need no skipping on this path because the whole tree is
                            // already in memory.
                            break;
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing UnsupportedMarketplaceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * A builder for creating instances of {@link UnsupportedMarketplaceException}.
     * This is used when parsing the POJO from JSON.
     */
    public static class Builder extends NonRetryableException.Builder {
        /**
         * Left null unless a value was parsed; null becomes an absent Optional in the constructor.
         */
        public String marketplaceId;

        /**
         * Constructs a {@link UnsupportedMarketplaceException} from the builder.
         * @return Constructed POJO of this {@link Builder}.
         */
        public UnsupportedMarketplaceException build() {
            return new UnsupportedMarketplaceException(this);
        }
    }
}
