/*
 * Holds whether a title can be played, and the list of reasons it cannot, as an immutable value
 * with two optional fields, and reads it from JSON. A nested Parser fills a mutable Builder, and
 * the private constructor wraps each field in Optional.fromNullable, so missing, null or failed
 * keys become absent. The reasons array is parsed by a ListParser that hands each element to
 * NonPlayableConsumptionReason's parser. The tree and streaming entry points both run inside a
 * trace span and share the same per-field rules.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Eligibility {

    /** List of reasons why the title cannot be played back.
     */
    public final Optional< ImmutableList< NonPlayableConsumptionReason > > nonPlayableConsumptionReasons;
    /** Can the request video be played back?
     */
    public final Optional< Boolean > canPlay;

    /**
     * The list field is typed ImmutableList, so the reasons held here cannot be changed through
     * this object.
     */
    private Eligibility(@Nonnull final Builder builder) {
        this.nonPlayableConsumptionReasons = com.google.common.base.Optional.fromNullable(builder.nonPlayableConsumptionReasons);
        this.canPlay = com.google.common.base.Optional.fromNullable(builder.canPlay);
    }

    /** Builder */
    public static class Builder {
        /**
         * Both fields start null and stay null unless the parser reads a non-null value for their
         * key.
         */
        @Nullable
        public ImmutableList< NonPlayableConsumptionReason > nonPlayableConsumptionReasons;
        @Nullable
        public Boolean canPlay;
    }

    /** equals */
    @Override
    public boolean equals(@Nullable final Object __o) {
        if (__o == this) {
            return true;
        }
        if (!(__o instanceof Eligibility)) {
            return false;
        }
        final Eligibility __other = (Eligibility)__o;
        // Returns false if either Optional differs. Two absent canPlay values are equal, but
        // absent and Optional.of(false) are not.
        return
            // nonPlayableConsumptionReasons
            !Objects.equal(this.nonPlayableConsumptionReasons, __other.nonPlayableConsumptionReasons)
            // canPlay
            || !Objects.equal(this.canPlay, __other.canPlay)
            ? false : true;
    }

    /** hashCode */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, in the same order, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{this.nonPlayableConsumptionReasons, this.canPlay});
    }

    /** toString */
    @Override
    public @Nonnull String toString() {
        // Absent fields are printed as Optional.absent() rather than omitted.
        final MoreObjects.ToStringHelper __stringHelper = MoreObjects.toStringHelper(this);
        __stringHelper.add("nonPlayableConsumptionReasons", this.nonPlayableConsumptionReasons);
        __stringHelper.add("canPlay", this.canPlay);
        return __stringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Eligibility> {
        private final ListParser<NonPlayableConsumptionReason> mNonPlayableConsumptionReasonsParser;
        private final SimpleParsers.BooleanParser mBooleanParser;

        public Parser(@Nonnull final ObjectMapper __objectMapper) {
            super(__objectMapper);
            // The list parser wraps one element parser and is built once; the element parser is
            // given this ObjectMapper.
            this.mNonPlayableConsumptionReasonsParser = ListParser.newParser(new NonPlayableConsumptionReason.Parser(__objectMapper));
            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }
        @Override
        public @Nonnull Eligibility parse(@Nonnull final JsonNode __rootNode) throws IOException, JsonContractException {
            // The span closes in the finally block even when parsing throws; ParseTree marks the
            // tree path.
            final ServiceTypesProxy __serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __span = __serviceTypesProxy.beginTrace("Eligibility:ParseTree");
            try {
                return parseInternal(__rootNode);
            } finally {
                __serviceTypesProxy.endTrace(__span);
            }
        }
        private @Nonnull Eligibility parseInternal(@Nonnull final JsonNode __rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any key is read.
            JsonParsingUtils.throwIfNotObject(__rootNode, "Eligibility");
            final Builder __builder = new Builder();
            // Keys are walked in the tree's order; an empty object yields both fields absent.
            for (final Iterator< String > __iter = __rootNode.fieldNames(); __iter.hasNext(); ) {
                final String __key = __iter.next();
                final JsonNode __node = __rootNode.get(__key);
                try {
                    switch (__key) {
                        case "nonPlayableConsumptionReasons":
                            // A JSON null array is stored as null and ends up absent, while an
                            // empty array is not null and is handed to the list parser.
                            __builder.nonPlayableConsumptionReasons = (__node.isNull()) ? null : mNonPlayableConsumptionReasonsParser.parse(__node);
                            break;
                        case "canPlay":
                            __builder.canPlay = (__node.isNull()) ? null : mBooleanParser.parse(__node);
                            break;
                        default:
                            // skip unknown fields
                            break;
                    }
                } catch (final JsonContractException __ex) {
                    // If the reasons array fails with a JsonContractException,
                    // nonPlayableConsumptionReasons stays absent while canPlay can still be read;
                    // the exception is reported, not rethrown.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(__ex, __key + " failed to parse when parsing Eligibility" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        return new Eligibility(__builder);
    }

        @Override
        public @Nonnull Eligibility parse(@Nonnull final JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy __serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __span = __serviceTypesProxy.beginTrace("Eligibility:Parse");
            try {
                return parseInternal(__parser);
            } finally {
                __serviceTypesProxy.endTrace(__span);
            }
        }
        private @Nonnull Eligibility parseInternal(@Nonnull final JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            final Builder __builder = new Builder();
            // The caller must leave the parser on START_OBJECT; this is checked before any token
            // is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __parser.getCurrentToken(), __parser);
            while (JsonValidator.isInsideObject(__parser.nextToken())) {
                // Tokens other than FIELD_NAME are passed over.
                if (__parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String __key = __parser.getCurrentName();
                // Steps onto the value so the null check and the child parser both see its first
                // token.
                __parser.nextToken();
                final JsonToken __token = __parser.getCurrentToken();
                try {
                    switch (__key) {
                        case "nonPlayableConsumptionReasons":
                            __builder.nonPlayableConsumptionReasons = (__token == JsonToken.VALUE_NULL) ? null : mNonPlayableConsumptionReasonsParser.parse(__parser);
                            break;
                        case "canPlay":
                            __builder.canPlay = (__token == JsonToken.VALUE_NULL) ? null : mBooleanParser.parse(__parser);
                            break;
                        default:
                            // skip unknown fields
                            __parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException __ex) {
                    // Reported and parsing continues; the field keeps its previous value, null
                    // unless a duplicate key set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(__ex, __key + " failed to parse when parsing Eligibility" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Built once the object's closing token ends the loop.
            return new Eligibility(__builder);
        }
    }
}
