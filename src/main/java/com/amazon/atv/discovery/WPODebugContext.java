/*
 * Parses a JSON object into a WPODebugContext, which holds one optional string, rawWPODebugInput,
 * from either a Jackson tree node or a streaming JsonParser. Both paths fill a mutable Builder,
 * log and skip the field if its parse raises JsonContractException, and ignore unknown fields.
 * They then pass the Builder to the private constructor, which wraps the value in a Guava
 * Optional. No field is required, so an empty object {} yields an instance whose rawWPODebugInput
 * is absent.
 */
package com.amazon.atv.discovery;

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

/**
 * Debug context holding the raw WPO debug input string.
 */
public class WPODebugContext {
    public final Optional<String> rawWPODebugInput;

    /**
     * A null Builder value, whether from a missing key, an explicit JSON null or a failed parse,
     * becomes Optional.absent() here.
     */
    private WPODebugContext(@Nonnull Builder builder) {
        this.rawWPODebugInput = Optional.fromNullable(builder.rawWPODebugInput);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof WPODebugContext)) {
            return false;
        }
        final WPODebugContext that = (WPODebugContext) obj;
        // Optional compares presence and contained value, so two absent values are equal, and two
        // present ones are equal when their strings are.
        return Objects.equal(rawWPODebugInput, that.rawWPODebugInput);
    }

    @Override
    public int hashCode() {
        // Hashes the Optional inside a one-element array, which matches equals, since that also
        // compares only this field.
        return Arrays.hashCode(new Object[]{rawWPODebugInput});
    }

    @Override
    @Nonnull
    public String toString() {
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this)
                    .add("rawWPODebugInput", rawWPODebugInput);
        return tsh.toString();
    }

    /**
     * Parser for the {@link WPODebugContext} class.
     */
    public static class Parser extends JacksonJsonParserBase<WPODebugContext> {

    @Deprecated
    private final SimpleParsers.StringParser mStringParser;

        /**
         * @param objectMapper An {@link ObjectMapper} to use for deserialization of this class.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mStringParser = SimpleParsers.StringParser.INSTANCE;

        }

        @Nonnull
        private WPODebugContext parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "WPODebugContext");

            final Builder builder = new Builder();

            Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String currentFieldName = fieldNamesIterator.next();
                final JsonNode currentFieldValue = node.get(currentFieldName);

                try {
                    switch (currentFieldName) {

                    case "rawWPODebugInput":
                        // Only a present, non-null value goes to the string parser; a null leaves
                        // the Builder field null.
                        builder.rawWPODebugInput = currentFieldValue.isNull() ? null :
                                mStringParser.parse(currentFieldValue);
                        break;

                    default:
                      // Ignore unknown field.
                        break;
                    }
                } catch (com.amazon.avod.util.json.JsonContractException e) {
                    // Only JsonContractException is caught, so a bad rawWPODebugInput is logged
                    // and left null, while IOException still reaches the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing WPODebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Calls the private constructor directly, because there are no required fields to
            // check first.
            return new WPODebugContext(builder);
        }

        @Nonnull
        @Override
        public WPODebugContext parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends whether parsing succeeds or throws.
            final Object __trace__ = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WPODebugContext:Parse");
            try {
                return parseInternal(jp);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace__); }
        }

        @Nonnull
        @Override
        public WPODebugContext parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final Object __trace__ = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WPODebugContext:ParseTree");
            try {
                return parseInternal(node);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace__); }
        }

        private WPODebugContext parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();

            // The caller must leave the parser on START_OBJECT; this check fails otherwise.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Stops when the object closes; tokens that are not names are passed over, so each
            // iteration starts at a field name.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = jp.getCurrentName();
                // Steps onto the value token, so the case below sees a null, a scalar or the start
                // of a container.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                try {
                    switch (currentFieldName) {

                    case "rawWPODebugInput":
                        builder.rawWPODebugInput = currentToken == JsonToken.VALUE_NULL ? null :
                                mStringParser.parse(jp);
                        break;

                    default:
                        // Skips an unknown nested object or array to its matching end, so the next
                        // nextToken lands on the following field name; for a scalar it does
                        // nothing.
                        jp.skipChildren();
                    }
                } catch (com.amazon.avod.util.json.JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing WPODebugContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new WPODebugContext(builder);
        }
    }

    /** Builder for {@link WPODebugContext}. */
    public static class Builder {
        /**
         * Stays null unless a non-null rawWPODebugInput value was parsed.
         */
        public String rawWPODebugInput;
    }
}
