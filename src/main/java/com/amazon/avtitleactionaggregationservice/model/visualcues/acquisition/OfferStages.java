/*
 * Parses a JSON object whose only known key, "offerStageList", holds an array of stages, and wraps
 * the result as an optional immutable list. A ListParser built around one OfferStage.Parser does
 * the element work, so each element goes through OfferStage's own field-by-field parsing. The
 * streaming and JsonNode tree entry points are each traced on the proxy singleton and backed by
 * their own parseInternal. A JsonContractException from the list is reported and leaves the list
 * absent instead of failing the object.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class OfferStages {

    /**
     * List of offer stages for the offer
     */
    @Nonnull
    public final Optional<ImmutableList<OfferStage>> offerStageList;

    /**
     * Null from the Builder becomes Optional.absent(), so callers see a missing key, a JSON null
     * and a list that failed to parse in the same way.
     */
    private OfferStages(@Nonnull final Builder builder) {
        this.offerStageList = Optional.fromNullable(builder.offerStageList);
    }

    /**
     * Equal exactly when both Optional lists are equal: both absent, or both present with equal
     * elements in the same order.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof OfferStages)) {
            return false;
        } else {
            final OfferStages o = (OfferStages) obj;
            return Objects.equal(offerStageList, o.offerStageList);
        }
    }

    /**
     * Hashes only the list, matching what equals compares.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{ offerStageList });
    }

    @SuppressWarnings({"checkstyle:MissingJavadocMethod", "PMD.GuavaUnnecessaryMethodReturns"})
    @Nonnull
    @Override
    public String toString() {
        // Prints the list in its Optional form, including each OfferStage's own toString.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("offerStageList", offerStageList);
        return helper.toString();
    }

    /**
     * Mutable holder the parsers fill; a field left null ends up absent.
     */
    public static class Builder {
        @Nullable
        public ImmutableList<OfferStage> offerStageList;
    }

    public static class Parser extends JacksonJsonParserBase<OfferStages> {
        private final ListParser<OfferStage> mOfferStageListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // A single OfferStage.Parser sharing this ObjectMapper is wrapped by the list parser
            // and serves every element.
            mOfferStageListParser =  ListParser.newParser(new OfferStage.Parser(objectMapper));
        }

        @Nonnull
        private OfferStages parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Sits outside the per-field try block, so whatever it throws reaches the caller.
            JsonParsingUtils.throwIfNotObject(node, "OfferStages");
            final Builder builder = new Builder();
            final Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                final String currentName = iter.next();
                JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "offerStageList":
                            // A JSON null skips the list parser entirely and leaves the list
                            // absent.
                            if (!value.isNull()) {
                                builder.offerStageList = mOfferStageListParser.parse(value);
                            } else {
                                builder.offerStageList = null;
                            }
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; the key is reported and the loop
                    // continues, while IOException still ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName + " failed to parse when parsing OfferStages so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            return new OfferStages(builder);
        }

        @Nonnull
        public OfferStages parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OfferStages:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        public OfferStages parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OfferStages:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private OfferStages parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Non-name tokens are passed over, so each handled pass starts at one key.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Moves onto the value so the list parser or skipChildren starts at the value's
                // first token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "offerStageList":
                            if (value != JsonToken.VALUE_NULL) {
                                builder.offerStageList = mOfferStageListParser.parse(parser);
                            } else {
                                builder.offerStageList = null;
                            }
                            break;
                        default:
                            // Consumes an unknown value whole; without this, keys nested inside it
                            // would be read as keys of this object.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName + " failed to parse when parsing OfferStages so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }
            // Built after the loop ends, with the list absent unless it parsed.
            return new OfferStages(builder);
        }
    }
}
