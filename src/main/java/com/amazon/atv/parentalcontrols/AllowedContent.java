/*
 * Wraps one boolean saying whether adult content may be played, and reads it from JSON through a
 * nested Parser that takes either a streaming JsonParser or a JsonNode tree. Both paths set the
 * flag on a mutable Builder and build the immutable value from it, each inside a trace span closed
 * in finally. A null adultAllowed is reported and, like a missing key, leaves the flag false, the
 * builder's default; other keys are ignored.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of the allowed content
 */
public class AllowedContent {

    /**
     * Whether or not the user is allowed to play adult content.
     */
    public final boolean adultAllowed;

    /**
     * Copies the primitive, so later builder changes never reach this instance.
     */
    public AllowedContent(@Nonnull final Builder builder) {
        this.adultAllowed = builder.adultAllowed;
    }
    
        
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AllowedContent)) { return false; }

        final AllowedContent that = (AllowedContent)other;
        // adultAllowed is autoboxed to compare, and any AllowedContent, subclass included, with
        // the same flag is equal.
        return Objects.equal(this.adultAllowed, that.adultAllowed);
    }

        
    @Override
    public int hashCode() {
        // Hashes the one field equals compares, keeping hash codes consistent with equality.
        return Arrays.hashCode(new Object[]{adultAllowed});
    }

        
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("adultAllowed", adultAllowed)
            .toString();
    }

    
    /**
     * Starts false, which is what the built value holds when the key is absent or its value is
     * rejected.
     */
    public static class Builder {
                public boolean adultAllowed;
    }

            
    /**
     * Parser for AllowedContent from JsonParser
     */
    public static class Parser extends JacksonJsonParserBase<AllowedContent> {
        
        /** Setup parser */
        public Parser(final ObjectMapper context) {
            // Only the context goes to the base class; the single boolean needs no stored
            // sub-parser.
            super(context);

                    }

        @Nonnull
        @Override
        public AllowedContent parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming path's span name, kept apart from the ParseTree span of the JsonNode
            // overload.
            final Object parseSpan = proxy.beginTrace("AllowedContent:Parse");

            try {
                return parseInternal(parser);
            } finally {
                // finally ends the span even when parseInternal throws.
                proxy.endTrace(parseSpan);
            }
        }

        @Nonnull
        @Override
        public AllowedContent parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseSpan = proxy.beginTrace("AllowedContent:ParseTree");
            
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(parseSpan);
            }
        }

        
        /**
         * Requires the parser to be on the object's opening token; walks key and value pairs until
         * JsonValidator.isInsideObject returns false for the next token.
         */
        @Nonnull
        private AllowedContent parseInternal(@Nonnull final JsonParser root) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken first = root.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, first, root);

            // Tokens other than FIELD_NAME at this level are passed over, so each value handler
            // must leave the parser on that value's last token.
            while (JsonValidator.isInsideObject(root.nextToken())) {
                final JsonToken token = root.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    // we have the field name, we need to advance token to the value
                    final String fieldName = root.getCurrentName();
                    // Moves from the key to its value so a null can be tested before the boolean
                    // parser runs.
                    root.nextToken();
                    final JsonToken value = root.getCurrentToken();

                    try {
                        switch (fieldName) {
                                                        // A JSON null cannot fill a primitive boolean, so it
                                                        // throws and is caught below; for example
                                                        // {"adultAllowed": null} is reported and yields
                                                        // adultAllowed false.
                                                        case "adultAllowed":
                                // primitive boolean
                                if (value == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field adultAllowed can't be null");
                                }
                                builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(root);
                                break;
                                                        // skipChildren steps over a whole nested object or
                                                        // array of an unknown key, so its inner keys are
                                                        // never read as this object's own.
                                                        default:
                                // unknown value - skip over its nested contents
                                root.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only JsonContractException is caught: the flag keeps its default and the
                        // loop goes on, while IOException, including JsonParseException, aborts
                        // the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AllowedContent so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new AllowedContent(builder);
        }

        
        @Nonnull
        private AllowedContent parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Outside the per-key try, so whatever this throws ends the whole tree parse.
            JsonParsingUtils.throwIfNotObject(root, "AllowedContent");
            final Builder builder = new Builder();

            // Keys come from the node itself, so get(fieldName) finds a value for each one.
            for (final Iterator<String> itr = root.fieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();

                // 1. find nodes with appropriate node names
                final JsonNode value = root.get(fieldName);

                try {
                    switch (fieldName) {
                                                        // Same rule as the streaming path: a null node is
                                                        // rejected and adultAllowed stays false.
                                                        case "adultAllowed":
                                // primitive boolean
                                if (value.isNull()) {
                                    throw new JsonContractException("primitive field adultAllowed can't be null");
                                }
                                builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(value);
                                break;
                                                        // Unknown keys are ignored without skipping, since
                                                        // the tree is already fully read.
                                                        default:
                                // do nothing
                        }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AllowedContent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AllowedContent(builder);
        }
    }

}
