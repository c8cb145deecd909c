/*
 * Holds the result of a refresh call as an optional map from string keys to DownloadRefreshStatus
 * values, and builds it from JSON. Parser reads either a streaming JsonParser or an already-built
 * JsonNode tree. Each path fills a mutable Builder from the "results" field and passes it to the
 * private constructor, which wraps the map in an Optional. A JsonContractException on that field
 * is reported through ServiceTypesProxy and parsing goes on, so a bad value leaves the result
 * absent instead of failing the whole object. equals, hashCode and toString all work from the one
 * results field.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class RefreshOutput {

    /**
     * Never null. It is absent when the JSON had no "results", held an explicit null, or the map
     * failed to parse.
     */
    public final Optional<ImmutableMap<String,DownloadRefreshStatus>> results;

    /**
     * Private, so only RefreshOutput and its nested Builder and Parser can create instances.
     * Optional.fromNullable turns a null builder field into an absent value.
     */
    private RefreshOutput(final Builder builder) {
        this.results = Optional.fromNullable(builder.results);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RefreshOutput)) {
            return false;
        }

        final RefreshOutput other = (RefreshOutput) obj;

        return Objects.equal(this.results, other.results);
    }

    @Override
    public int hashCode() {
        // Hashing a one-element array gives 31 + results.hashCode(). This stays consistent with
        // equals, which also compares only results.
        return Arrays.hashCode(new Object[]{this.results});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper(this);
        sb.add("results", this.results);
        return sb.toString();
    }

    public static class Builder {
        /**
         * Stays null until a "results" value parses. A second "results" key overwrites the first,
         * but if the second fails to parse the earlier value stays.
         */
        public ImmutableMap<String,DownloadRefreshStatus> results;
    }

    public static class Parser extends JacksonJsonParserBase<RefreshOutput> {

        /**
         * Built once in the constructor and reused by every parse call on this Parser. Keys go
         * through the string parser and values through DownloadRefreshStatus.Parser, which shares
         * the same ObjectMapper.
         */
        private final com.amazon.avod.util.json.MapParser<String,DownloadRefreshStatus> mDownloadRefreshStatusMapTypeParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mDownloadRefreshStatusMapTypeParser = com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE,
                    new com.amazon.av.clientdownloadservice.DownloadRefreshStatus.Parser(mapper));
        }

        @Override
        public RefreshOutput parse(final JsonParser jp) throws IOException, JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parseInternal throws.
            final Object token = proxy.beginTrace("RefreshOutput:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public RefreshOutput parse(final JsonNode tree) throws IOException, com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("RefreshOutput:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }

        private RefreshOutput parseInternal(final JsonNode tree) throws IOException, com.amazon.avod.util.json.JsonContractException {
            // This check runs before the builder exists, so input that is not an object never
            // produces a partial RefreshOutput.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(tree, "RefreshOutput");

            final Builder builder = new Builder();
            // The tree is already fully read, so an unknown field name just falls through the
            // switch and needs no skipping.
            final Iterator<String> _iter = tree.fieldNames();

            while (_iter.hasNext()) {
                final String fieldName = _iter.next();
                final JsonNode field = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "results": {
                            // An explicit JSON null is stored as null and so comes out absent, the
                            // same as a missing field.
                            builder.results = field.isNull() ? null : this.mDownloadRefreshStatusMapTypeParser.parse(field);
                            break;
                        }
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Only contract errors are caught here, while IOException still propagates.
                    // The error is reported, builder.results keeps whatever it held, and the loop
                    // moves to the next field.
                    final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    _proxy.exception(e, fieldName
                            + " failed to parse when parsing RefreshOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RefreshOutput(builder);
        }

        private RefreshOutput parseInternal(final JsonParser jp) throws IOException, JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // The caller must have the parser sitting on this object's START_OBJECT token, not
            // before it.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name to its value, so the switch and the parsers below
                    // start on the value's first token.
                    token = jp.nextToken();

                    try {
                        switch (fieldName) {
                            case "results": {
                                // The null test uses the value token. A null is stored directly
                                // without calling the map parser.
                                builder.results = token == JsonToken.VALUE_NULL ? null : this.mDownloadRefreshStatusMapTypeParser.parse(jp);
                                break;
                            }
                            default: {
                                // For an unknown field whose value is an object or array, this
                                // jumps to the matching end token. For a scalar value it does
                                // nothing, because the value is already the current token.
                                jp.skipChildren();
                            }
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        _proxy.exception(e, fieldName
                                + " failed to parse when parsing RefreshOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the value just handled, to the next field name or to the token that
                // ends the loop.
                token = jp.nextToken();
            }

            return new RefreshOutput(builder);
        }

    }

};
