/*
 * Holds one optional nested AutoPlayConfig value and reads it from JSON, either token by token
 * from a streaming JsonParser or from an already built JsonNode tree. Both paths fill a mutable
 * Builder key by key and then pass it to the constructor, which wraps the possibly null value in
 * an Optional. Each public parse method opens a trace span, delegates to the matching
 * parseInternal, and closes the span in finally. A key whose value fails with
 * JsonContractException is reported and left unset while the rest of the object is still read, and
 * unknown keys are ignored.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class dummy {

    /**
     * Absent when the JSON had no autoplayConfig key, had it as null, or its nested parse failed
     * with a JsonContractException; Optional.fromNullable means the field itself is never null.
     */
    public final Optional<AutoPlayConfig> autoplayConfig;

    /**
     * Reads the builder once, so later assignments to the builder's field do not change this
     * instance.
     */
    public dummy(@Nonnull final Builder builder) {
        autoplayConfig = Optional.fromNullable(builder.autoplayConfig);
    }

        
    /**
     * True for any dummy, subclass included, whose Optional is equal: both absent, or both present
     * with values equal by AutoPlayConfig.equals.
     */
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof dummy)) { return false; }

        final dummy that = (dummy)other;
        return Objects.equal(this.autoplayConfig, that.autoplayConfig);
    }

        
    /**
     * Hashes the same single field that equals compares, so equal instances give equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{autoplayConfig});
    }

        
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("autoplayConfig", autoplayConfig)
            .toString();
    }

    
    /**
     * Filled by the parsers while reading; a field left null becomes an absent Optional in the
     * built object.
     */
    public static class Builder {
                public AutoPlayConfig autoplayConfig;
    }

            
    /**
     * Parser for dummy from JsonParser
     */
    public static class Parser extends JacksonJsonParserBase<dummy> {
        
        /** Setup parser */
        public Parser(final ObjectMapper context) {
            super(context);

                        // Created once per parser from the same ObjectMapper and reused for every
                        // autoplayConfig value this parser reads.
                        mAutoPlayConfigParser = new AutoPlayConfig.Parser(context);
                    }

                private final AutoPlayConfig.Parser mAutoPlayConfigParser;
        
        @Nonnull
        @Override
        public dummy parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseSpan = proxy.beginTrace("dummy:Parse");

            try {
                return parseInternal(parser);
            } finally {
                // Running endTrace in finally ends the span on a normal return and on any thrown
                // exception alike.
                proxy.endTrace(parseSpan);
            }
        }

        @Nonnull
        @Override
        public dummy parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseSpan = proxy.beginTrace("dummy:ParseTree");
            
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(parseSpan);
            }
        }

        
        /**
         * Expects the parser to sit on the object's opening token already; it then reads tokens
         * until JsonValidator.isInsideObject returns false for the next one.
         */
        @Nonnull
        private dummy parseInternal(@Nonnull final JsonParser root) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken first = root.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, first, root);

            // Tokens other than FIELD_NAME at this level are passed over, which works only if each
            // value handler leaves the parser on that value's last token.
            while (JsonValidator.isInsideObject(root.nextToken())) {
                final JsonToken token = root.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    // we have the field name, we need to advance token to the value
                    final String fieldName = root.getCurrentName();
                    // Moves from the key to its value so the switch can test the value's token
                    // type, for example VALUE_NULL for {"autoplayConfig": null}.
                    root.nextToken();
                    final JsonToken value = root.getCurrentToken();

                    try {
                        switch (fieldName) {
                                                        // An explicit JSON null stores null without calling
                                                        // the nested parser, so the result is absent exactly
                                                        // as when the key is missing.
                                                        case "autoplayConfig":
                                // optional object
                                builder.autoplayConfig = value != JsonToken.VALUE_NULL ? mAutoPlayConfigParser.parse(root) : null;

                                break;
                                                        // skipChildren jumps past the whole nested object or
                                                        // array of an unknown key so its inner keys are not
                                                        // read as this object's keys; on a scalar it does
                                                        // not move the parser.
                                                        default:
                                // unknown value - skip over its nested contents
                                root.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only JsonContractException is caught, per key: the field keeps its
                        // builder default of null and the loop goes on, while IOException,
                        // including JsonParseException, still aborts the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing dummy so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new dummy(builder);
        }

        
        @Nonnull
        private dummy parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Whatever this call throws is not caught here, unlike the per-key errors below, so it
            // ends the whole tree parse.
            JsonParsingUtils.throwIfNotObject(root, "dummy");
            final Builder builder = new Builder();

            // Keys come from the node itself, so get(fieldName) below finds a value for each one.
            for (final Iterator<String> itr = root.fieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();

                // 1. find nodes with appropriate node names
                final JsonNode value = root.get(fieldName);

                try {
                    switch (fieldName) {
                                                        // Same null rule as the streaming path: a JSON null
                                                        // node gives an absent Optional.
                                                        case "autoplayConfig":
                                // optional object
                                builder.autoplayConfig = !value.isNull() ? mAutoPlayConfigParser.parse(value) : null;

                                break;
                                                        // Unknown keys need no skipping here because the
                                                        // tree is already fully read.
                                                        default:
                                // do nothing
                        }
                } catch (final JsonContractException e) {
                    // Same per-key recovery as the streaming path: log it, keep null, go on to the
                    // next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing dummy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new dummy(builder);
        }
    }

}
