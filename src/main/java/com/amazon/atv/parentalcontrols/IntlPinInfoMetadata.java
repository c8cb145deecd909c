/*
 * Holds the optional legacy-usages metadata of an international pin and reads it from JSON. A
 * caller, or Parser, fills the mutable Builder, and the constructor copies its one field into an
 * immutable Optional. Parser has two entry points, one over a streaming JsonParser and one over an
 * already-read JsonNode tree. Each wraps a private parseInternal in a begin/end trace pair, and
 * both hand the nested value to an IntlPinInfoLegacyUsages.Parser built from the same
 * ObjectMapper. A field that breaks its contract is reported and left unset instead of aborting
 * the whole object.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Represents additional metadata concerning an International Pin.
 */
public class IntlPinInfoMetadata {

    /**
     * Absent when the builder's legacyUsages was null, whether the JSON omitted the field, gave it
     * as null, or its nested parse threw before any value was set.
     */
    public final Optional<IntlPinInfoLegacyUsages> legacyUsages;

    public IntlPinInfoMetadata(final Builder builder) {
        // The builder is read only here, so reassigning the builder's field afterwards does not
        // change this object.
        this.legacyUsages = Optional.fromNullable(builder.legacyUsages);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof IntlPinInfoMetadata)) {
            return false;
        }

        final IntlPinInfoMetadata other = (IntlPinInfoMetadata) obj;
        // Comparing the Optionals makes two absent values equal, and two present ones equal only
        // when the wrapped IntlPinInfoLegacyUsages objects are equal.
        return Objects.equal(this.legacyUsages, other.legacyUsages);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the field that equals compares, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{legacyUsages});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("legacyUsages", legacyUsages);
        return helper.toString();
    }

    /**
     * A mutable builder for an intlpininfometadata object.
     */
    public static class Builder  {
        public IntlPinInfoLegacyUsages legacyUsages;
    }

    /**
     * A parser for an intlpininfometadata object.
     */
    public static class Parser extends JacksonJsonParserBase<IntlPinInfoMetadata> {

        /**
         * Built once per Parser from the same ObjectMapper and reused for every legacyUsages value
         * this parser reads.
         */
        private final IntlPinInfoLegacyUsages.Parser mIntlPinInfoLegacyUsagesParser;

        public Parser(final ObjectMapper dataMapper) {
            super(dataMapper);
            mIntlPinInfoLegacyUsagesParser = new IntlPinInfoLegacyUsages.Parser(dataMapper);
        }

        private IntlPinInfoMetadata parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The streaming path expects the caller to have already placed the parser on this
            // object's START_OBJECT token; this method does not advance onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Stops as soon as the validator reports that the token is outside this object,
                // which ends the walk over its fields.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                // skip non-field tokens
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // loop initialization
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, which is the token the null check and
                // the nested parser below start from.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                // Exceptions are caught per field, so a JsonContractException from one value
                // leaves that builder field as it was and the loop moves on. IOException and
                // JsonParseException are not caught and still end the parse.
                try {
                    // deal with the fields in the object schema
                    switch (fieldName) {
                        case "legacyUsages": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // An explicit null overwrites any earlier value, so when a key is
                                // repeated the last occurrence wins.
                                builder.legacyUsages = null;
                            } else {
                                builder.legacyUsages = mIntlPinInfoLegacyUsagesParser.parse(parser);
                            }
                            break;
                        }
                        // skipChildren passes over a nested object or array in full, so the next
                        // nextToken lands on the following field name. For a scalar value it does
                        // nothing.
                        default: {
                            // unknown fields are skipped
                            parser.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing IntlPinInfoMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new IntlPinInfoMetadata(builder);
        }

        private IntlPinInfoMetadata parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // The tree path rejects a non-object root up front instead of checking a start token.
            // This call sits outside the per-field catch, so whatever it throws ends the whole
            // parse.
            JsonParsingUtils.throwIfNotObject(rootNode, "IntlPinInfoMetadata");
            final Builder builder = new Builder();
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                // The name comes from the node's own iterator, so get finds a node here. A JSON
                // null arrives as a null node, which isNull detects below.
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "legacyUsages": {
                            if (currentNode.isNull()) {
                                builder.legacyUsages = null;
                            } else {
                                builder.legacyUsages = mIntlPinInfoLegacyUsagesParser.parse(currentNode);
                            }
                            break;
                        }
                        // The tree is already fully read, so unknown fields need no skipping.
                        default:
                            // unknown fields are ignored
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing IntlPinInfoMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new IntlPinInfoMetadata(builder);
        }

        @Override
        public IntlPinInfoMetadata parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so each beginTrace is
            // paired with one endTrace.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("IntlPinInfoMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Override
        public IntlPinInfoMetadata parse(final JsonNode rootNode) throws IOException, JsonContractException {
            // Same trace pairing as the streaming entry point, under its own ParseTree label.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("IntlPinInfoMetadata:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
    }
}
