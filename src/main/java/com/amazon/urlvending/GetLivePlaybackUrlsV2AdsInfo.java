/*
 * Holds the ad-related request data (an ad-tracking opt-out flag, optional passthrough ad
 * parameters and optional GDPR data) as an immutable value built from a mutable Builder. The
 * nested Parser fills a Builder from one of two inputs: a streaming JsonParser positioned on
 * START_OBJECT, or a JsonNode tree. It then hands the Builder to the private constructor, which
 * wraps the nullable fields in Optional. Each parse runs inside a begin/end trace pair. A
 * JsonContractException on one field is reported and swallowed, so the remaining fields still get
 * parsed. Equality, hashing and toString cover all three fields.
 */
package com.amazon.urlvending;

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

/**
 * <p>
 * 
 * Java model object: GetLivePlaybackUrlsV2AdsInfo
 * 
 */
public class GetLivePlaybackUrlsV2AdsInfo {

    /**
     * <p>
     * 
     *  Whether the customer opted out of ad tracking.
     */
    public final boolean optOutAdTracking;

    /**
     * <p>
     * 
     *  Optional ad parameters passed through by the caller.
     */
    public final Optional<String> passthroughAdParams;

    /**
     * <p>
     * 
     *  GDPR information.
     */
    public final Optional<Gdpr> gdpr;

    /**
     * A null builder field becomes Optional.absent(), so the Optional fields of a built instance
     * are never null; optOutAdTracking has no absent state and ends up false when the JSON omitted
     * it or it failed to parse.
     */
    private GetLivePlaybackUrlsV2AdsInfo(final Builder builder) {
        this.optOutAdTracking = builder.optOutAdTracking;
        this.passthroughAdParams = Optional.fromNullable(builder.passthroughAdParams);
        this.gdpr = Optional.fromNullable(builder.gdpr);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLivePlaybackUrlsV2AdsInfo)) {
            return false;
        }
        GetLivePlaybackUrlsV2AdsInfo other = (GetLivePlaybackUrlsV2AdsInfo)obj;
        // Optionals compare by value, so two instances that both lack gdpr and agree on the other
        // two fields are equal; the boolean is boxed for Objects.equal.
        if (!Objects.equal(this.optOutAdTracking, other.optOutAdTracking)
                || !Objects.equal(this.passthroughAdParams, other.passthroughAdParams)
                || !Objects.equal(this.gdpr, other.gdpr)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, in a fixed order, which keeps hashCode
        // consistent with equals.
        return Arrays.hashCode(new Object[] {
                this.optOutAdTracking, this.passthroughAdParams, this.gdpr
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("optOutAdTracking", this.optOutAdTracking);
        stringHelper.add("passthroughAdParams", this.passthroughAdParams);
        stringHelper.add("gdpr", this.gdpr);

        return stringHelper.toString();
    }

    /**
     * A parser that can consume tokens from JsonParser and produce objects of
     * this class.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsV2AdsInfo> {

        /**
         * Built once per Parser from the same mapper, so the nested gdpr object is parsed with the
         * same configuration as this one.
         */
        private final Gdpr.Parser mGdprParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mGdprParser = new Gdpr.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser to already sit on this object's START_OBJECT; consumes tokens up to
         * the matching end and returns an instance even when some fields failed to parse.
         */
        private GetLivePlaybackUrlsV2AdsInfo parseInternal(final JsonParser parser) throws IOException,
                com.fasterxml.jackson.core.JsonParseException, JsonContractException {
            GetLivePlaybackUrlsV2AdsInfo.Builder builder = new GetLivePlaybackUrlsV2AdsInfo.Builder();
            JsonToken token;

            // We encountered this object's token outside of here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // begin parsing the object
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // handle each field
                if (token == JsonToken.FIELD_NAME) {
                    // Captured up front so the error report below can name the field whose value
                    // failed.
                    final String fieldName = parser.getCurrentName();

                    // Move to the field's value.
                    parser.nextToken();
                    token = parser.getCurrentToken();

                    // Try to parse the object up until the point we fail.
                    // Don't propagate the failure up the chain.
                    // We try to graceful degrade as much as possible so we can
                    // get as much data back from the service as possible.
                    try {
                        switch (fieldName) {
                        case "optOutAdTracking":
                            // A JSON null is rejected for the primitive flag; the throw is caught
                            // below, so the flag keeps the builder default false and the loop
                            // moves on to the next field.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field optOutAdTracking can't be null");
                            }
                            builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "passthroughAdParams":
                            // A null token leaves the builder field null, which the constructor
                            // turns into Optional.absent(); the same holds for gdpr below.
                            builder.passthroughAdParams = token == JsonToken.VALUE_NULL ? null : this.mStringParser
                                    .parse(parser);
                            break;
                        case "gdpr":
                            builder.gdpr = token == JsonToken.VALUE_NULL ? null : this.mGdprParser.parse(parser);
                            break;
                        default:
                            // Unknown field: skipChildren() jumps past a whole nested object or
                            // array value so the loop resumes at the next field name; for a scalar
                            // value it does nothing because the value is already the current
                            // token.
                            parser.skipChildren();
                        }

                    } catch (final JsonContractException e) {
                        // Reporting instead of rethrowing means a bad gdpr value, for example,
                        // leaves gdpr absent while optOutAdTracking and passthroughAdParams are
                        // still kept.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                                + " failed to parse when parsing GetLivePlaybackUrlsV2AdsInfo "
                                + "so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
                // unknown token that is not the beginning of a field scenario
                // somehow
            }
            return new GetLivePlaybackUrlsV2AdsInfo(builder);
        }

        /**
         * Tree variant: iterates the node's field names rather than tokens, so no cursor
         * positioning or skipping is needed.
         */
        private GetLivePlaybackUrlsV2AdsInfo parseInternal(final JsonNode node) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsV2AdsInfo");
            GetLivePlaybackUrlsV2AdsInfo.Builder builder = new GetLivePlaybackUrlsV2AdsInfo.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);

                // Failures of a single field are reported and parsing goes on.
                try {
                    switch (fieldName) {
                    case "optOutAdTracking":
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field optOutAdTracking can't be null");
                        }
                        builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    case "passthroughAdParams":
                        builder.passthroughAdParams = fieldNode.isNull() ? null : this.mStringParser
                                .parse(fieldNode);
                        break;
                    case "gdpr":
                        builder.gdpr = fieldNode.isNull() ? null : this.mGdprParser.parse(fieldNode);
                        break;
                    default:
                        // Unknown fields are ignored; the tree already holds their values, so
                        // nothing has to be consumed.
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing GetLivePlaybackUrlsV2AdsInfo "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            return new GetLivePlaybackUrlsV2AdsInfo(builder);
        }

        @Override
        public GetLivePlaybackUrlsV2AdsInfo parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is closed in finally, so it ends whether parsing returns or throws, for
            // instance when the current token is not START_OBJECT.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2AdsInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public GetLivePlaybackUrlsV2AdsInfo parse(final JsonNode node) throws IOException, JsonContractException {
            // Same trace pattern as the streaming parse, under a separate trace name for the tree
            // path.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2AdsInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

    }

    /**
     * Builder used for instantiating an object of this class.
     */
    public static class Builder {

        /**
         * Stays false when the JSON omits the field or its value is null.
         */
        public boolean optOutAdTracking;

        /**
         * Null here becomes Optional.absent() in the built object.
         */
        public String passthroughAdParams;

        public Gdpr gdpr;
    }

}
