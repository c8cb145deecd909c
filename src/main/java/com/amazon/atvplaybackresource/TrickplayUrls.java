/*
 * Holds an optional list of CDN sets and builds it from JSON, either from a streaming Jackson
 * parser or from an already built JsonNode tree. Both Parser paths fill a mutable Builder one
 * field at a time and then pass it to the package-private constructor, which turns each null into
 * an absent Optional. Each list element is parsed by a TrickplayUrlsCdnSet.Parser wrapped in a
 * ListParser, which is created once per Parser and shared by both paths. A field that fails its
 * contract is reported and left absent, and parsing continues with the next field.
 */
package com.amazon.atvplaybackresource;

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

/**
 * TrickplayUrls
 */
public class TrickplayUrls {
    /**
     * Absent when the key was missing, was explicit JSON null, or failed to parse; after
     * construction these three cases cannot be told apart.
     */
    @Nonnull
    public final Optional<ImmutableList<TrickplayUrlsCdnSet>> trickplayUrlsCdnSets;

    /**
     * Wraps the builder's current reference, so reassigning the builder field later does not reach
     * this instance, though the list object itself is shared.
     */
    TrickplayUrls(@Nonnull Builder builder) {
        trickplayUrlsCdnSets = Optional.fromNullable(builder.trickplayUrlsCdnSets);
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrls> {
        /**
         * Built once in the constructor and reused by both parse paths on every call, so one
         * Parser can serve many documents.
         */
        private final ListParser<TrickplayUrlsCdnSet> mTrickplayUrlsCdnSetsParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mTrickplayUrlsCdnSetsParser = ListParser.newParser(new TrickplayUrlsCdnSet.Parser(objectMapper));
        }

        /**
         * The finally block ends the trace even when parseInternal throws, so each beginTrace is
         * matched by exactly one endTrace.
         */
        @Override
        @Nonnull
        public TrickplayUrls parse(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy cummerbund = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = cummerbund.beginTrace("TrickplayUrls:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                cummerbund.endTrace(traceToken);
            }
        }

        /**
         * Same tracing as the streaming overload but under its own label, so tree parses show up
         * apart from streaming ones.
         */
        @Override
        @Nonnull
        public TrickplayUrls parse(@Nonnull JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy cummerbund = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = cummerbund.beginTrace("TrickplayUrls:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                cummerbund.endTrace(traceToken);
            }
        }

        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final TrickplayUrls.Builder builder = new TrickplayUrls.Builder();

            // The caller must leave the parser on this object's START_OBJECT token, not before it;
            // the loop below starts by advancing past that token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass reads one token, and the loop stops at the token that closes this object.
            // Example: for {"trickplayUrlsCdnSets":null,"x":{"a":1}} the first field is set to
            // null, skipChildren jumps over x's whole object, and the next token closes the outer
            // object.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the field name to its value, so the null check, the field parser
                    // and skipChildren all start on the value's first token.
                    jsonParser.nextToken();
                    final JsonToken token = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "trickplayUrlsCdnSets": {
                                ImmutableList<TrickplayUrlsCdnSet> _trickplayUrlsCdnSets = null;
                                // An explicit JSON null never reaches the list parser; the field
                                // stays null and becomes absent. If the key repeats, the last
                                // occurrence wins, including a later null.
                                if (token != JsonToken.VALUE_NULL) {
                                    _trickplayUrlsCdnSets = mTrickplayUrlsCdnSetsParser.parse(jsonParser);
                                }
                                builder.trickplayUrlsCdnSets = _trickplayUrlsCdnSets;
                                break;
                            }
                            default:
                                // Unknown keys are skipped whole: for an object or array this
                                // moves to its closing token so nested names are not read as this
                                // object's fields; for a scalar it does nothing.
                                jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Report the failed field and continue parsing the remaining fields as a best effort
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TrickplayUrls"
                                + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new TrickplayUrls(builder);
        }

        @Nonnull
        private TrickplayUrls parseInternal(@Nonnull JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "TrickplayUrls");

            final TrickplayUrls.Builder builder = new TrickplayUrls.Builder();

            // Unlike the streaming path there is no default branch, because the tree is read by
            // name rather than by position, so unknown keys need no skipping.
            for (final Iterator<String> it = jsonNode.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "trickplayUrlsCdnSets": {
                            ImmutableList<TrickplayUrlsCdnSet> _trickplayUrlsCdnSets = null;
                            // node comes from this object's own field names, so it is not null
                            // here; a JSON null is a null node and leaves the field absent.
                            if (!node.isNull()) {
                                _trickplayUrlsCdnSets = mTrickplayUrlsCdnSetsParser.parse(node);
                            }
                            builder.trickplayUrlsCdnSets = _trickplayUrlsCdnSets;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // Report the failed field and continue parsing the remaining fields as a best effort
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TrickplayUrls"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TrickplayUrls(builder);
        }
    }

    /**
     * Mutable holder filled by the Parser; any field left null becomes an absent Optional in the
     * built object.
     */
    public static class Builder {
        public ImmutableList<TrickplayUrlsCdnSet> trickplayUrlsCdnSets;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TrickplayUrls)) {
            return false;
        }
        TrickplayUrls that = (TrickplayUrls) o;
        return
                Objects.equal(this.trickplayUrlsCdnSets, that.trickplayUrlsCdnSets);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances always have equal
        // hash codes.
        return Arrays.hashCode(new Object[] {trickplayUrlsCdnSets});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("trickplayUrlsCdnSets", trickplayUrlsCdnSets);
        return builder.toString();
    }
}
