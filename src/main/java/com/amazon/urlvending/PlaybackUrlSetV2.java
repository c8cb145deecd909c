package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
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

import javax.annotation.Nonnull;

/**
 * Immutable URL set: an id, a failover map keyed by string and the URLs. Each part is absent when
 * omitted, null or unparseable.
 */
public class PlaybackUrlSetV2 {

    public final Optional<String> urlSetId;
    public final Optional<ImmutableMap<String, Failover>> failover;
    public final Optional<UrlsV2> urls;

    /**
     * Builder nulls become Optional.absent(); the builder is not referenced afterwards.
     */
    private PlaybackUrlSetV2(@Nonnull final Builder builder) {
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
        this.failover = Optional.fromNullable(builder.failover);
        this.urls = Optional.fromNullable(builder.urls);
    }

    /**
     * The same three fields must appear in equals, hashCode and toString.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackUrlSetV2)) {
            return false;
        }
        PlaybackUrlSetV2 other = (PlaybackUrlSetV2)obj;
        return 
            Objects.equal(this.urlSetId, other.urlSetId) &&
            Objects.equal(this.failover, other.failover) &&
            Objects.equal(this.urls, other.urls);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
            this.urlSetId,
            this.failover,
            this.urls});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        h.add("urlSetId", this.urlSetId);
        h.add("failover", this.failover);
        h.add("urls", this.urls);
        return h.toString();
    }

    /**
     * Builder for PlaybackUrlSetV2
     */
    public static class Builder {
        public String urlSetId;
        public ImmutableMap<String, Failover> failover;
        public UrlsV2 urls;

        /**
         * All fields start null, so an empty JSON object gives three absent Optionals.
         */
        public Builder() {
            this.urlSetId = null;
            this.failover = null;
            this.urls = null;
        }


    }

    public static class Parser extends JacksonJsonParserBase<PlaybackUrlSetV2> {
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, Failover> mFailoverMapParser;
        private final UrlsV2.Parser mUrlsV2Parser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mUrlsV2Parser = new UrlsV2.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Must run after mStringParser is assigned, because the map parser reads it for its
            // keys; reading the final field before its assignment does not compile.
            this.mFailoverMapParser = MapParser.newParser(mStringParser, new Failover.Parser(objectMapper));
        }

        /**
         * Tree-path parse. A non-object node throws; unknown keys are ignored; JSON null leaves a
         * field null without calling its parser.
         */
        @Nonnull
        private PlaybackUrlSetV2 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrlSetV2");
            final Builder builder = new Builder();

            for (Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);
                // A contract failure in one field is reported and parsing continues with that
                // field null. IOException still propagates.
                try {
                    switch (fieldName) {
                        case "urlSetId":
                            builder.urlSetId = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "failover":
                            builder.failover = fieldNode.isNull() ? null : this.mFailoverMapParser.parse(fieldNode);
                            break;
                        case "urls":
                            builder.urls = fieldNode.isNull() ? null : this.mUrlsV2Parser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaybackUrlSetV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlaybackUrlSetV2(builder);
        }

        /**
         * Streaming parse. The parser must be on START_OBJECT. A repeated key overwrites the
         * earlier value unless the later one fails to parse.
         */
        @Nonnull
        private PlaybackUrlSetV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            PlaybackUrlSetV2.Builder builder = new PlaybackUrlSetV2.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "urlSetId":
                                builder.urlSetId = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case "failover":
                                builder.failover = currentToken == JsonToken.VALUE_NULL ? null : this.mFailoverMapParser.parse(parser);
                                break;
                            case "urls":
                                builder.urls = currentToken == JsonToken.VALUE_NULL ? null : this.mUrlsV2Parser.parse(parser);
                                break;
                            default:
                                // Skips the nested value of an unknown field so the loop resumes
                                // at this object's next field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaybackUrlSetV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new PlaybackUrlSetV2(builder);
        }

        @Override
        @Nonnull
        public PlaybackUrlSetV2 parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            // Closes the trace in finally so a thrown exception does not leave it open.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlaybackUrlSetV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PlaybackUrlSetV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlaybackUrlSetV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

    }

}
