/*
 * Holds one age band entry, a boolean flag and three optional strings, and reads it from JSON
 * through a nested Parser that takes either a streaming JsonParser or a JsonNode tree. Both paths
 * fill a mutable Builder key by key and hand it to the constructor, which copies the boolean and
 * wraps the strings in Optionals. Each public parse call runs inside a named trace span closed in
 * finally. A value that breaks the contract, such as a null isSelectable, is reported and left at
 * its default while the remaining keys are still read; unknown keys are ignored.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of an age band model including localized text information.
 */
public class AgeBandWithLocalisedMetadata {

    /**
     * Whether the age band can be selected.
     */
    public final boolean isSelectable;
            /**
     * The identifier for the age band
     */
    public final Optional<String> ageBandIdentifier;
            /**
     * Localized name of the age band
     */
    public final Optional<String> localisedName;
            /**
     * Localized description for the age band
     */
    public final Optional<String> localisedDescription;

    /**
     * isSelectable is copied as is, so a key that was missing, null or rejected leaves it false,
     * the builder field's default; each string that stayed null becomes an absent Optional.
     */
    public AgeBandWithLocalisedMetadata(@Nonnull final Builder builder) {
        this.isSelectable = builder.isSelectable;
        ageBandIdentifier = Optional.fromNullable(builder.ageBandIdentifier);
        localisedName = Optional.fromNullable(builder.localisedName);
        localisedDescription = Optional.fromNullable(builder.localisedDescription);
    }
    
        
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AgeBandWithLocalisedMetadata)) { return false; }

        final AgeBandWithLocalisedMetadata that = (AgeBandWithLocalisedMetadata)other;
        // isSelectable is autoboxed for Objects.equal; each Optional compares by content, with
        // absent matching only absent.
        return Objects.equal(this.isSelectable, that.isSelectable) && Objects.equal(this.ageBandIdentifier, that.ageBandIdentifier) && Objects.equal(this.localisedName, that.localisedName) && Objects.equal(this.localisedDescription, that.localisedDescription);
    }

        
    @Override
    public int hashCode() {
        // Uses exactly the four fields equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[]{isSelectable, ageBandIdentifier, localisedName, localisedDescription});
    }

        
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("isSelectable", isSelectable)
            .add("ageBandIdentifier", ageBandIdentifier)
            .add("localisedName", localisedName)
            .add("localisedDescription", localisedDescription)
            .toString();
    }

    
    /**
     * Fields start as false and null, and the parsers set only the keys they find, so any key not
     * found keeps these defaults.
     */
    public static class Builder {
                public boolean isSelectable;
                public String ageBandIdentifier;
                public String localisedName;
                public String localisedDescription;
    }

            
    /**
     * Parser for AgeBandWithLocalisedMetadata from JsonParser
     */
    public static class Parser extends JacksonJsonParserBase<AgeBandWithLocalisedMetadata> {
        
        /** Setup parser */
        public Parser(final ObjectMapper context) {
            super(context);

                        // All three fields hold the same shared StringParser.INSTANCE, one
                        // reference per string key.
                        mageBandIdentifierParser = SimpleParsers.StringParser.INSTANCE;            mlocalisedNameParser = SimpleParsers.StringParser.INSTANCE;            mlocalisedDescriptionParser = SimpleParsers.StringParser.INSTANCE;            }

                private final SimpleParsers.StringParser mageBandIdentifierParser;        private final SimpleParsers.StringParser mlocalisedNameParser;        private final SimpleParsers.StringParser mlocalisedDescriptionParser;
        @Nonnull
        @Override
        public AgeBandWithLocalisedMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming path's span name; the JsonNode overload uses a ParseTree suffix so the
            // two entry points show apart in traces.
            final Object parseSpan = proxy.beginTrace("AgeBandWithLocalisedMetadata:Parse");

            try {
                return parseInternal(parser);
            } finally {
                // finally closes the span even when parseInternal throws.
                proxy.endTrace(parseSpan);
            }
        }

        @Nonnull
        @Override
        public AgeBandWithLocalisedMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseSpan = proxy.beginTrace("AgeBandWithLocalisedMetadata:ParseTree");
            
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(parseSpan);
            }
        }

        
        /**
         * Requires the parser to be on the object's opening token; reads key and value pairs until
         * JsonValidator.isInsideObject returns false for the next token, building one instance
         * from whatever keys were present.
         */
        @Nonnull
        private AgeBandWithLocalisedMetadata parseInternal(@Nonnull final JsonParser root) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken first = root.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, first, root);

            while (JsonValidator.isInsideObject(root.nextToken())) {
                final JsonToken token = root.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    // we have the field name, we need to advance token to the value
                    final String fieldName = root.getCurrentName();
                    // Advances from the key to its value so a null can be detected before any
                    // value parser runs.
                    root.nextToken();
                    final JsonToken value = root.getCurrentToken();

                    try {
                        switch (fieldName) {
                                                        // A JSON null cannot fill a primitive boolean, so it
                                                        // throws here and the catch below reports it; for
                                                        // example {"isSelectable": null, "localisedName":
                                                        // "x"} still yields localisedName "x", with
                                                        // isSelectable false.
                                                        case "isSelectable":
                                // primitive boolean
                                if (value == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field isSelectable can't be null");
                                }
                                builder.isSelectable = SimpleParsers.parsePrimitiveBoolean(root);
                                break;
                                                        // A null stores null, which the constructor turns
                                                        // into Optional.absent(), the same result as leaving
                                                        // the key out.
                                                        case "ageBandIdentifier":
                                // optional primitive
                                builder.ageBandIdentifier = value != JsonToken.VALUE_NULL ? mageBandIdentifierParser.parse(root) : null;

                                break;
                                                        case "localisedName":
                                // optional primitive
                                builder.localisedName = value != JsonToken.VALUE_NULL ? mlocalisedNameParser.parse(root) : null;

                                break;
                                                        case "localisedDescription":
                                // optional primitive
                                builder.localisedDescription = value != JsonToken.VALUE_NULL ? mlocalisedDescriptionParser.parse(root) : null;

                                break;
                                                        // skipChildren steps over the whole nested object or
                                                        // array of an unknown key so its inner keys are not
                                                        // taken as this object's own; a scalar needs no
                                                        // skipping.
                                                        default:
                                // unknown value - skip over its nested contents
                                root.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Per-key recovery: the failing field keeps its builder default and later
                        // keys still parse; a repeated key is assigned again, so its last value
                        // that parses wins.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AgeBandWithLocalisedMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new AgeBandWithLocalisedMetadata(builder);
        }

        
        @Nonnull
        private AgeBandWithLocalisedMetadata parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Not inside the per-key try, so whatever this throws ends the whole tree parse.
            JsonParsingUtils.throwIfNotObject(root, "AgeBandWithLocalisedMetadata");
            final Builder builder = new Builder();

            // Keys come from the node itself, so get(fieldName) finds a value for each one and no
            // key is visited twice.
            for (final Iterator<String> itr = root.fieldNames(); itr.hasNext();) {
                final String fieldName = itr.next();

                // 1. find nodes with appropriate node names
                final JsonNode value = root.get(fieldName);

                try {
                    switch (fieldName) {
                                                        // Same rule as the streaming path: a null node is
                                                        // rejected and caught below, leaving isSelectable
                                                        // false.
                                                        case "isSelectable":
                                // primitive boolean
                                if (value.isNull()) {
                                    throw new JsonContractException("primitive field isSelectable can't be null");
                                }
                                builder.isSelectable = SimpleParsers.parsePrimitiveBoolean(value);
                                break;
                                                        case "ageBandIdentifier":
                                // optional primitive
                                builder.ageBandIdentifier = !value.isNull() ? mageBandIdentifierParser.parse(value) : null;

                                break;
                                                        case "localisedName":
                                // optional primitive
                                builder.localisedName = !value.isNull() ? mlocalisedNameParser.parse(value) : null;

                                break;
                                                        case "localisedDescription":
                                // optional primitive
                                builder.localisedDescription = !value.isNull() ? mlocalisedDescriptionParser.parse(value) : null;

                                break;
                                                        // Unknown keys are ignored without skipping, since
                                                        // the tree is already fully read.
                                                        default:
                                // do nothing
                        }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AgeBandWithLocalisedMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AgeBandWithLocalisedMetadata(builder);
        }
    }

}
