/*
 * Holds the result of a release call as an optional map from string keys to DownloadReleaseStatus
 * values, and reads it from JSON. The nested Parser accepts a streaming JsonParser or a JsonNode
 * tree, fills a Builder from the "results" field, and hands it to the private constructor, which
 * wraps the map in an Optional. A JsonContractException while reading "results" is reported
 * through ServiceTypesProxy rather than thrown, so the object is still returned with results
 * absent. Equality, hashing and the string form depend on results alone.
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

public class ReleaseOutput {

    /**
     * Always non-null: a missing key, a JSON null or a failed map parse all give
     * Optional.absent().
     */
    public final Optional<ImmutableMap<String,DownloadReleaseStatus>> results;

    /**
     * Only code inside ReleaseOutput can call this. fromNullable maps the builder's null to
     * absent.
     */
    private ReleaseOutput(final Builder builder) {
        this.results = Optional.fromNullable(builder.results);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReleaseOutput)) {
            return false;
        }

        final ReleaseOutput other = (ReleaseOutput) obj;

        return Objects.equal(this.results, other.results);
    }

    @Override
    public int hashCode() {
        // For the single element this works out to 31 + results.hashCode(), so two outputs that
        // are equal also hash alike.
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
         * Null until a "results" value is parsed. With a repeated key the last successful parse
         * wins.
         */
        public ImmutableMap<String,DownloadReleaseStatus> results;
    }

    public static class Parser extends JacksonJsonParserBase<ReleaseOutput> {

        /**
         * Created once per Parser with a string key parser and a DownloadReleaseStatus.Parser on
         * the same ObjectMapper, then reused across calls.
         */
        private final com.amazon.avod.util.json.MapParser<String,DownloadReleaseStatus> mDownloadReleaseStatusMapTypeParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mDownloadReleaseStatusMapTypeParser = com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE,
                    new com.amazon.av.clientdownloadservice.DownloadReleaseStatus.Parser(mapper));
        }

        @Override
        public ReleaseOutput parse(final JsonParser jp) throws IOException, JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally, so the trace is closed on both normal return and
            // exception.
            final Object token = proxy.beginTrace("ReleaseOutput:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public ReleaseOutput parse(final JsonNode tree) throws IOException, com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("ReleaseOutput:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }

        private ReleaseOutput parseInternal(final JsonNode tree) throws IOException, com.amazon.avod.util.json.JsonContractException {
            // This runs before any field is read, so a non-object tree yields no ReleaseOutput at
            // all.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(tree, "ReleaseOutput");

            final Builder builder = new Builder();
            // Fields other than "results" match no case and are ignored. A tree needs no skipping
            // because the whole input is already in memory.
            final Iterator<String> _iter = tree.fieldNames();

            while (_iter.hasNext()) {
                final String fieldName = _iter.next();
                final JsonNode field = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "results": {
                            // A JSON null is kept as null, which later reads as absent.
                            builder.results = field.isNull() ? null : this.mDownloadReleaseStatusMapTypeParser.parse(field);
                            break;
                        }
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // The catch only covers contract errors, not IOException. After reporting, the
                    // loop continues with the next field name and builder.results is left
                    // unchanged.
                    final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    _proxy.exception(e, fieldName
                            + " failed to parse when parsing ReleaseOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new ReleaseOutput(builder);
        }

        private ReleaseOutput parseInternal(final JsonParser jp) throws IOException, JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on the object's opening token when this method is
            // entered.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances from the name token to the value token that the switch reads.
                    token = jp.nextToken();

                    try {
                        switch (fieldName) {
                            case "results": {
                                // A VALUE_NULL token is stored as null without calling the map
                                // parser.
                                builder.results = token == JsonToken.VALUE_NULL ? null : this.mDownloadReleaseStatusMapTypeParser.parse(jp);
                                break;
                            }
                            default: {
                                // Objects and arrays in unknown fields are passed over up to their
                                // matching end token. Scalars need nothing, since their single
                                // token is already current.
                                jp.skipChildren();
                            }
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        final ServiceTypesProxy _proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        _proxy.exception(e, fieldName
                                + " failed to parse when parsing ReleaseOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves past the consumed value, either to the next field name or to the token
                // that ends the loop.
                token = jp.nextToken();
            }

            return new ReleaseOutput(builder);
        }

    }

};
