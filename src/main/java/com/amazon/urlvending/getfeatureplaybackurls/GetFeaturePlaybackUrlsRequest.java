/*
 * Turns a JSON object into an immutable request value that holds seven optional parts: ad
 * parameters, customer, session ticket, device, playback customizations, request tag and a debug
 * flag. The nested Parser reads either a streaming JsonParser or an already-built JsonNode tree.
 * Both paths fill a mutable Builder field by field and then pass it to the constructor, which
 * wraps each field in a Guava Optional. A field that fails its contract is reported and skipped,
 * so one bad field does not abort the whole object.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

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
 * Every field is a final Optional, so a part that the builder left null shows up as absent rather
 * than as null.
 */
public class GetFeaturePlaybackUrlsRequest {
    
    
    public final Optional<PlayerAdParams> playerAdParams;
    
    
    public final Optional<Customer> customer;
    
    
    public final Optional<String> playbackSessionTicket;
    
    
    public final Optional<Device> device;
    
    
    public final Optional<PlaybackCustomizations> playbackCustomizations;
    
    
    public final Optional<String> requestTag;
    
    
    public final Optional<Boolean> withDebugInfo;

    /**
     * Reads the builder's fields once, at construction time. Reassigning a builder field
     * afterwards does not change this object. For example, a builder with only requestTag set
     * yields requestTag = Optional.of(tag) and six absent fields.
     */
    public GetFeaturePlaybackUrlsRequest(final Builder builder) {
        this.playerAdParams = Optional.fromNullable(builder.playerAdParams);
        this.customer = Optional.fromNullable(builder.customer);
        this.playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
        this.device = Optional.fromNullable(builder.device);
        this.playbackCustomizations = Optional.fromNullable(builder.playbackCustomizations);
        this.requestTag = Optional.fromNullable(builder.requestTag);
        this.withDebugInfo = Optional.fromNullable(builder.withDebugInfo);
    }

    @Override
    public boolean equals(final Object other) {
        // A shortcut for the same reference; the field checks below would also return true in that
        // case.
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetFeaturePlaybackUrlsRequest)) {
            return false;
        }
        GetFeaturePlaybackUrlsRequest otherObj = (GetFeaturePlaybackUrlsRequest)other;
        // Guava Optional equality compares the wrapped values, so two absent fields are equal,
        // while an absent field and a present one never are.
        if (!Objects.equal(playerAdParams, otherObj.playerAdParams)) {
            return false;
        }
        if (!Objects.equal(customer, otherObj.customer)) {
            return false;
        }
        if (!Objects.equal(playbackSessionTicket, otherObj.playbackSessionTicket)) {
            return false;
        }
        if (!Objects.equal(device, otherObj.device)) {
            return false;
        }
        if (!Objects.equal(playbackCustomizations, otherObj.playbackCustomizations)) {
            return false;
        }
        if (!Objects.equal(requestTag, otherObj.requestTag)) {
            return false;
        }
        if (!Objects.equal(withDebugInfo, otherObj.withDebugInfo)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so requests that are equal also share
        // a hash code.
        return Arrays.hashCode(new Object[] {playerAdParams, customer, playbackSessionTicket, device, playbackCustomizations, requestTag, withDebugInfo});
    }

    @Override
    public String toString() {
        // Absent fields are still listed and print as Optional.absent(), so the output always
        // names all seven fields.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("playerAdParams", playerAdParams);
        helper.add("customer", customer);
        helper.add("playbackSessionTicket", playbackSessionTicket);
        helper.add("device", device);
        helper.add("playbackCustomizations", playbackCustomizations);
        helper.add("requestTag", requestTag);
        helper.add("withDebugInfo", withDebugInfo);
        return helper.toString();
    }
    
    /**
     * Builder class for GetFeaturePlaybackUrlsRequest
     */
    public static class Builder {
        
        
        /**
         * The Builder's fields are public and mutable, and the parser assigns them directly. A
         * field left null becomes an absent Optional in the built request.
         */
        public PlayerAdParams playerAdParams;
        
        
        public Customer customer;
        
        
        public String playbackSessionTicket;
        
        
        public Device device;
        
        
        public PlaybackCustomizations playbackCustomizations;
        
        
        public String requestTag;
        
        
        public Boolean withDebugInfo;
        
        /**
         * Starts with every field null, which means an empty JSON object parses to a request whose
         * parts are all absent.
         */
        public Builder() {
            // Empty Constructor
        }
        
    }
    
    /**
     * Both parse overloads wrap the work in a trace span and delegate to a matching parseInternal
     * that shares the same field-by-field logic.
     */
    public static class Parser extends JacksonJsonParserBase<GetFeaturePlaybackUrlsRequest> {
        
        /**
         * The field parsers are built once per Parser instance and reused on every parse call, so
         * this parser can be shared instead of being rebuilt per request.
         */
        private final PlayerAdParams.Parser mPlayerAdParamsParser;
        private final Customer.Parser mCustomerParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Device.Parser mDeviceParser;
        private final PlaybackCustomizations.Parser mPlaybackCustomizationsParser;
        private final SimpleParsers.StringParser mRequestTagParser;
        private final SimpleParsers.BooleanParser mBooleanParser;

        public Parser(final ObjectMapper mapper) {
            super (mapper);
            mPlayerAdParamsParser = new PlayerAdParams.Parser(mapper);
            mCustomerParser = new Customer.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mDeviceParser = new Device.Parser(mapper);
            mPlaybackCustomizationsParser = new PlaybackCustomizations.Parser(mapper);
            // This is the same shared StringParser instance as mStringParser, kept under a
            // separate name for the requestTag field.
            mRequestTagParser = SimpleParsers.StringParser.INSTANCE;
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }
        
            /**
     * Parse the JsonParser
     *
     * @param parser
     * @return GetFeaturePlaybackUrlsRequest
     */
        @Override
        public GetFeaturePlaybackUrlsRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The span is opened before parsing and closed in the finally block, so it ends even
            // when parseInternal throws.
            Object span = context.beginTrace("GetFeaturePlaybackUrlsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
               context.endTrace(span);
            }

        }

        private GetFeaturePlaybackUrlsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the caller must have advanced the parser onto the object's opening
            // brace. The check runs before the loop, so a stream positioned elsewhere is rejected
            // instead of being read from the middle.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // Advances one token at a time and stops once the validator says the token is no
                // longer inside this object, which leaves the closing brace as the current token
                // for the caller.
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only field names start work; any other token at this level is skipped by the
                // loop.
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the field's value. Each branch below then either records null or
                    // hands the parser, positioned on that value, to the field's own parser.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                           
                            case "playerAdParams": {
                                // An explicit JSON null stores null, which becomes absent. If a
                                // field name repeats, the later value overwrites the earlier one.
                                builder.playerAdParams = fieldValueToken == JsonToken.VALUE_NULL ? null : mPlayerAdParamsParser.parse(parser);
                                break;
                            }
                           
                            case "customer": {
                                builder.customer = fieldValueToken == JsonToken.VALUE_NULL ? null : mCustomerParser.parse(parser);
                                break;
                            }
                           
                            case "playbackSessionTicket": {
                                builder.playbackSessionTicket = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            }
                           
                            case "device": {
                                builder.device = fieldValueToken == JsonToken.VALUE_NULL ? null : mDeviceParser.parse(parser);
                                break;
                            }
                           
                            case "playbackCustomizations": {
                                builder.playbackCustomizations = fieldValueToken == JsonToken.VALUE_NULL ? null : mPlaybackCustomizationsParser.parse(parser);
                                break;
                            }
                           
                            case "requestTag": {
                                builder.requestTag = fieldValueToken == JsonToken.VALUE_NULL ? null : mRequestTagParser.parse(parser);
                                break;
                            }
                           
                            case "withDebugInfo": {
                                builder.withDebugInfo = fieldValueToken == JsonToken.VALUE_NULL ? null : mBooleanParser.parse(parser);
                                break;
                            }
                           default: {
                                // An unknown field is discarded. skipChildren steps over a nested
                                // object or array as a whole and does nothing for a scalar, so the
                                // next loop iteration starts at the following field name.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException ex) {
                        // Only contract violations are caught here. The failed field keeps
                        // whatever the builder held before, which is null unless it appeared
                        // earlier, and parsing moves on. IOException and JsonParseException are
                        // not caught and end the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetFeaturePlaybackUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Missing, null and failed fields all end up as absent Optionals in the result.
            return new GetFeaturePlaybackUrlsRequest(builder);
        }
        
            /**
     * Parse the tree
     *
     * @param node
     * @return GetFeaturePlaybackUrlsRequest
     */
        @Override
        public GetFeaturePlaybackUrlsRequest parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a span name distinct from the streaming path, so traces can show which input
            // form was parsed.
            Object span = context.beginTrace("GetFeaturePlaybackUrlsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
               context.endTrace(span);
            }

        }

        private GetFeaturePlaybackUrlsRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front, just as the streaming path checks
            // for the opening token.
            JsonParsingUtils.throwIfNotObject(node, "GetFeaturePlaybackUrlsRequest");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // The value node comes straight from the tree by name, so no cursor needs to be
                // advanced or skipped.
                JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                       
                        case "playerAdParams": {
                            // Uses the same null rule as the streaming path: {"playerAdParams":
                            // null} and an omitted playerAdParams both give an absent field.
                            builder.playerAdParams = fieldValueNode.isNull() ? null : mPlayerAdParamsParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "customer": {
                            builder.customer = fieldValueNode.isNull() ? null : mCustomerParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "playbackSessionTicket": {
                            builder.playbackSessionTicket = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "device": {
                            builder.device = fieldValueNode.isNull() ? null : mDeviceParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "playbackCustomizations": {
                            builder.playbackCustomizations = fieldValueNode.isNull() ? null : mPlaybackCustomizationsParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "requestTag": {
                            builder.requestTag = fieldValueNode.isNull() ? null : mRequestTagParser.parse(fieldValueNode);
                            break;
                        }
                       
                        case "withDebugInfo": {
                            builder.withDebugInfo = fieldValueNode.isNull() ? null : mBooleanParser.parse(fieldValueNode);
                            break;
                        }
                       // Unknown fields need no skipping here, because the tree is already fully
                       // read.
                       default: {
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // Has the same recovery as the streaming path: the field is reported, left as
                    // it was, and the loop continues with the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetFeaturePlaybackUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new GetFeaturePlaybackUrlsRequest(builder);
        }
        
    }
}
