/*
 * Reads a JSON object into an immutable holder of three optional acquisition groups (prime, SVOD
 * and TVOD), either from a streaming Jackson parser or from a tree node that has already been
 * read. Both parse paths fill a mutable Builder one field at a time and hand each known value to
 * the matching nested parser. They finish by passing the Builder to the private constructor, which
 * wraps each field in an Optional. A missing or explicitly null key ends up absent, and a nested
 * contract failure is reported and skipped rather than aborting the whole object. equals, hashCode
 * and toString all work over the same three Optionals.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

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

public class AcquisitionActions {
    @Nonnull
    public final Optional<PrimeAcquisitions> primeAcquisitions;
    @Nonnull
    public final Optional<SvodAcquisitions> svodAcquisitions;
    @Nonnull
    public final Optional<TvodAcquisitions> tvodAcquisitions;

    /**
     * fromNullable turns each null Builder field into Optional.absent(), so the public fields are
     * never null even when the JSON left a key out.
     */
    private AcquisitionActions(@Nonnull final Builder builder) {
        primeAcquisitions = Optional.<PrimeAcquisitions>fromNullable(builder.primeAcquisitions);
        svodAcquisitions = Optional.<SvodAcquisitions>fromNullable(builder.svodAcquisitions);
        tvodAcquisitions = Optional.<TvodAcquisitions>fromNullable(builder.tvodAcquisitions);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AcquisitionActions)) return false;
        final AcquisitionActions other = (AcquisitionActions) o;
        // The double negation reduces to "all three Optionals are equal"; two absent Optionals
        // compare equal, so objects built from two empty JSON objects are equal.
        return !(!Objects.equal(primeAcquisitions, other.primeAcquisitions) || !Objects.equal(svodAcquisitions, other.svodAcquisitions) || !Objects.equal(tvodAcquisitions, other.tvodAcquisitions));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent for use
        // in hash-based collections.
        return Arrays.hashCode(new Object[] { primeAcquisitions, svodAcquisitions, tvodAcquisitions });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("primeAcquisitions", primeAcquisitions);
        helper.add("svodAcquisitions", svodAcquisitions);
        helper.add("tvodAcquisitions", tvodAcquisitions);
        return helper.toString();
    }

    public static class Parser
            extends JacksonJsonParserBase<AcquisitionActions> {
        /**
         * The nested parsers are built once per Parser from the same ObjectMapper and reused for
         * every object this Parser reads.
         */
        private final PrimeAcquisitions.Parser mPrimeAcquisitionsParser;
        private final SvodAcquisitions.Parser mSvodAcquisitionsParser;
        private final TvodAcquisitions.Parser mTvodAcquisitionsParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mPrimeAcquisitionsParser = new PrimeAcquisitions.Parser(mapper);
            mSvodAcquisitionsParser = new SvodAcquisitions.Parser(mapper);
            mTvodAcquisitionsParser = new TvodAcquisitions.Parser(mapper);
        }

        private AcquisitionActions parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser positioned on the object's START_OBJECT token; a
            // field name or array start here fails through the validator before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                final JsonToken token = jp.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                // Only a FIELD_NAME starts a key/value pair, so any other token seen inside the
                // object is stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String key = jp.getCurrentName();
                // Moves onto the value so that currentToken is the value's first token
                // (VALUE_NULL, START_OBJECT and so on) before the switch dispatches on the key.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    // CHECKSTYLE:OFF CyclomaticComplexity
                    switch (key) {
                        case "primeAcquisitions":
                            // A JSON null is stored as null without calling the nested parser,
                            // which leaves the field absent; if a key repeats, the later value
                            // overwrites the earlier one.
                            builder.primeAcquisitions = currentToken == JsonToken.VALUE_NULL ? null : mPrimeAcquisitionsParser.parse(jp);
                            break;
                        case "svodAcquisitions":
                            builder.svodAcquisitions = currentToken == JsonToken.VALUE_NULL ? null : mSvodAcquisitionsParser.parse(jp);
                            break;
                        case "tvodAcquisitions":
                            builder.tvodAcquisitions = currentToken == JsonToken.VALUE_NULL ? null : mTvodAcquisitionsParser.parse(jp);
                            break;

                        // skipChildren jumps past the whole nested object or array of an unknown
                        // key, so its inner field names are not read as keys of this object; for a
                        // scalar value it does nothing.
                        default:
                            // Don't know about this field so skip it
                            jp.skipChildren();
                    }
                    // CHECKSTYLE:ON
                } catch (JsonContractException jce) {
                    // The failure is reported through the proxy with the key name and the loop
                    // moves on, so the builder keeps whatever that key held before: null on its
                    // first occurrence.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, key + " failed to parse when parsing AcquisitionActions so we may drop this from " +
                            "the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AcquisitionActions(builder);
        }

        @Nonnull
        @Override
        public AcquisitionActions parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parsing throws.
            final Object timer = proxy.beginTrace("AcquisitionActions:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(timer);
            }
        }

        @Nonnull
        @Override
        public AcquisitionActions parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timer = proxy.beginTrace("AcquisitionActions:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }

        /**
         * The tree variant requires an object node; anything else is rejected under the
         * "AcquisitionActions" label before any field is looked at.
         */
        private AcquisitionActions parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AcquisitionActions");
            final Builder builder = new Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String key = it.next();
                final JsonNode currentNode = node.get(key);
                try {
                    // CHECKSTYLE:OFF CyclomaticComplexity
                    switch (key) {
                        case "primeAcquisitions":
                            // As on the streaming path, a null node is checked before delegating
                            // and leaves the field absent.
                            builder.primeAcquisitions = currentNode.isNull() ? null : mPrimeAcquisitionsParser.parse(currentNode);
                            break;
                        case "svodAcquisitions":
                            builder.svodAcquisitions = currentNode.isNull() ? null : mSvodAcquisitionsParser.parse(currentNode);
                            break;
                        case "tvodAcquisitions":
                            builder.tvodAcquisitions = currentNode.isNull() ? null : mTvodAcquisitionsParser.parse(currentNode);
                            break;

                        // No skipping is needed, because the tree has already been read; unknown
                        // keys simply fall through.
                        default:
                            // ignore unknown fields
                    }
                    // CHECKSTYLE:ON
                } catch (JsonContractException jce) {
                    // Same recovery as the streaming path: the failing key keeps its earlier value
                    // and the remaining keys are still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, key + " failed to parse when parsing AcquisitionActions so we may drop this from " +
                            "the response (if field was required). Will try to continue parsing.");
                }
            }

            return new AcquisitionActions(builder);
        }

    }

    /**
     * Staging area shared by both parse paths; each field stays null until its key parses, and the
     * constructor turns any remaining null into an absent Optional.
     */
    public static class Builder {
        @Nullable public PrimeAcquisitions primeAcquisitions;
        @Nullable public SvodAcquisitions svodAcquisitions;
        @Nullable public TvodAcquisitions tvodAcquisitions;
    }
}
