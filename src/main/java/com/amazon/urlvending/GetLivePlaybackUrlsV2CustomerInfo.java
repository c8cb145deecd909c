/*
 * Holds four optional customer strings (ip, geoToken, identityContext and preferredLanguage) as an
 * immutable value built from a mutable Builder. The nested Parser reads them either from a
 * streaming JsonParser sitting on the object's START_OBJECT or from a JsonNode tree. Both paths
 * fill a Builder and pass it to the private constructor, which turns each null into
 * Optional.absent(). Parsing is wrapped in a begin/end trace pair. A JsonContractException raised
 * for one field is reported and swallowed, so the other fields still load. Equality, hashing and
 * toString use all four fields.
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
 * Java model object: GetLivePlaybackUrlsV2CustomerInfo
 * 
 */
public class GetLivePlaybackUrlsV2CustomerInfo {

    /**
     * <p>
     * 
     *  IP address of end customer.
     */
    public final Optional<String> ip;

    /**
     * <p>
     * 
     *  End customer&#39;s Geo Token.
     */
    public final Optional<String> geoToken;

    /**
     * <p>
     * 
     *  End customer&#39;s IdentityContext.
     */
    public final Optional<String> identityContext;

    /**
     * <p>
     * 
     *  End customer&#39;s preferred language.
     */
    public final Optional<String> preferredLanguage;

    /**
     * Because every field is an Optional, an empty JSON object {} yields an instance with all four
     * fields absent and no exception.
     */
    private GetLivePlaybackUrlsV2CustomerInfo(final Builder builder) {
        this.ip = Optional.fromNullable(builder.ip);
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.identityContext = Optional.fromNullable(builder.identityContext);
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLivePlaybackUrlsV2CustomerInfo)) {
            return false;
        }
        GetLivePlaybackUrlsV2CustomerInfo other = (GetLivePlaybackUrlsV2CustomerInfo)obj;
        // Fields compare by Optional value, so two instances that both lack ip but share the other
        // three values are equal.
        if (!Objects.equal(this.ip, other.ip)
                || !Objects.equal(this.geoToken, other.geoToken)
                || !Objects.equal(this.identityContext, other.identityContext)
                || !Objects.equal(this.preferredLanguage, other.preferredLanguage)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[] {
                this.ip, this.geoToken, this.identityContext, this.preferredLanguage
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("ip", this.ip);
        stringHelper.add("geoToken", this.geoToken);
        stringHelper.add("identityContext", this.identityContext);
        stringHelper.add("preferredLanguage", this.preferredLanguage);

        return stringHelper.toString();
    }

    /**
     * A parser that can consume tokens from JsonParser and produce objects of
     * this class.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsV2CustomerInfo> {

        /**
         * Declaration order matters: mStringParser reads mIpAddressParser in its initializer,
         * which Java allows only because mIpAddressParser is declared first; both names refer to
         * StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mIpAddressParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = mIpAddressParser;

        /**
         * Unlike a parser with nested types, nothing is built per instance; the mapper only goes
         * to the base class.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Starts on this object's START_OBJECT token and advances until the matching end,
         * returning an instance built from whichever fields parsed successfully.
         */
        private GetLivePlaybackUrlsV2CustomerInfo parseInternal(final JsonParser parser) throws IOException,
                com.fasterxml.jackson.core.JsonParseException, JsonContractException {
            GetLivePlaybackUrlsV2CustomerInfo.Builder builder = new GetLivePlaybackUrlsV2CustomerInfo.Builder();
            JsonToken token;

            // We encountered this object's token outside of here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // begin parsing the object
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // handle each field
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Move to the field's value.
                    parser.nextToken();
                    // From here the current token is the field's value, which the null checks in
                    // the switch inspect.
                    token = parser.getCurrentToken();

                    // Try to parse the object up until the point we fail.
                    // Don't propagate the failure up the chain.
                    // We try to graceful degrade as much as possible so we can
                    // get as much data back from the service as possible.
                    try {
                        switch (fieldName) {
                        case "ip":
                            // For example {"ip": null} leaves builder.ip null and the built ip
                            // absent, exactly as if the key were missing.
                            builder.ip = token == JsonToken.VALUE_NULL ? null : this.mIpAddressParser
                                    .parse(parser);
                            break;
                        case "geoToken":
                            builder.geoToken = token == JsonToken.VALUE_NULL ? null : this.mStringParser
                                    .parse(parser);
                            break;
                        case "identityContext":
                            builder.identityContext = token == JsonToken.VALUE_NULL ? null : this.mStringParser
                                    .parse(parser);
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage = token == JsonToken.VALUE_NULL ? null : this.mStringParser
                                    .parse(parser);
                            break;
                        default:
                            // Skips a nested object or array value of an unrecognised field so the
                            // next nextToken() lands on the following field name; a scalar needs
                            // no skipping.
                            parser.skipChildren();
                        }

                    } catch (final JsonContractException e) {
                        // The field name leads the report, so a failure on geoToken, say, is
                        // logged under that name while ip and the others keep their parsed values.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                                + " failed to parse when parsing GetLivePlaybackUrlsV2CustomerInfo "
                                + "so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
                // unknown token that is not the beginning of a field scenario
                // somehow
            }
            return new GetLivePlaybackUrlsV2CustomerInfo(builder);
        }

        /**
         * Tree variant of the same mapping, driven by the node's field names instead of token
         * order.
         */
        private GetLivePlaybackUrlsV2CustomerInfo parseInternal(final JsonNode node) throws IOException,
                JsonContractException {
            // A non-object node such as an array or string is rejected here; this throw is outside
            // the per-field catch, so it propagates to the caller.
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsV2CustomerInfo");
            GetLivePlaybackUrlsV2CustomerInfo.Builder builder = new GetLivePlaybackUrlsV2CustomerInfo.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The lookup cannot miss because the name came from this node's own fieldNames()
                // iterator.
                final JsonNode fieldNode = node.get(fieldName);

                // Failures of a single field are reported and parsing goes on.
                try {
                    switch (fieldName) {
                    case "ip":
                        // A null node maps to a null builder field and so to an absent Optional,
                        // matching the streaming path.
                        builder.ip = fieldNode.isNull() ? null : this.mIpAddressParser.parse(fieldNode);
                        break;
                    case "geoToken":
                        builder.geoToken = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                        break;
                    case "identityContext":
                        builder.identityContext = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                        break;
                    case "preferredLanguage":
                        builder.preferredLanguage = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                        break;
                    default:
                        // Unrecognised fields are ignored; nothing needs consuming because the
                        // tree is already fully read.
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing GetLivePlaybackUrlsV2CustomerInfo "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            return new GetLivePlaybackUrlsV2CustomerInfo(builder);
        }

        @Override
        public GetLivePlaybackUrlsV2CustomerInfo parse(final JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            // The trace ends in finally, so it is closed on both a normal return and an exception
            // from parseInternal.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2CustomerInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public GetLivePlaybackUrlsV2CustomerInfo parse(final JsonNode node) throws IOException, JsonContractException {
            // Same trace handling as the streaming parse, under the tree-specific trace name.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2CustomerInfo:ParseTree");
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
         * Each Builder field starts null; any left null becomes Optional.absent() once the
         * constructor runs.
         */
        public String ip;

        public String geoToken;

        public String identityContext;

        public String preferredLanguage;
    }

}
