/*
 * Holds an immutable request of seven optional fields plus a debug flag, and reads it from JSON by
 * two routes: a streaming JsonParser or an already-built JsonNode tree. Each Parser.parse overload
 * opens a trace, hands off to the matching parseInternal, and closes the trace in a finally block.
 * Each parseInternal fills a mutable Builder field by field, sending nested objects to the Ads,
 * Device and Customer parsers and strings to one shared string parser. The constructor then wraps
 * every builder field except the boolean in Optional. A field whose parse throws
 * JsonContractException is logged and left unset, so one bad field does not abort the whole
 * object.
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

import javax.annotation.Nonnull;

public class GetSyeAssetsV3Request
{
    @Nonnull
    public final Optional<GetSyeAssetsV3Ads> ads;

    @Nonnull
    public final Optional<String> sursData;

    @Nonnull
    public final Optional<String> requestTag;

    @Nonnull
    public final Optional<GetSyeAssetsV3Device> device;

    @Nonnull
    public final Optional<String> syeDeviceProperties;

    /**
     * Falls back to false when the JSON omits it, sends it as null, or its parse throws
     * JsonContractException, because Builder.withDebugInfo is a primitive that starts out false.
     */
    public final boolean withDebugInfo;

    @Nonnull
    public final Optional<GetSyeAssetsV3Customer> customer;

    @Nonnull
    public final Optional<String> playbackSessionTicket;

    /**
     * Reads each builder field once and turns a null into Optional.absent(), so reassigning
     * builder fields afterwards does not change this object; the nested objects themselves are
     * referenced, not copied.
     */
    public GetSyeAssetsV3Request(
            @Nonnull final Builder builder)
    {
        this.ads = Optional.fromNullable(builder.ads);
        this.sursData = Optional.fromNullable(builder.sursData);
        this.requestTag = Optional.fromNullable(builder.requestTag);
        this.device = Optional.fromNullable(builder.device);
        this.syeDeviceProperties = Optional.fromNullable(builder.syeDeviceProperties);
        this.withDebugInfo = builder.withDebugInfo;
        this.customer = Optional.fromNullable(builder.customer);
        this.playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof GetSyeAssetsV3Request))
        {
            return false;
        }
        GetSyeAssetsV3Request that = (GetSyeAssetsV3Request)obj;
        // Optional equality compares the wrapped values, so two absent fields match and an absent
        // field never matches a present one; withDebugInfo is autoboxed for Objects.equal.
        return (Objects.equal(this.ads, that.ads) &&
                Objects.equal(this.sursData, that.sursData) &&
                Objects.equal(this.requestTag, that.requestTag) &&
                Objects.equal(this.device, that.device) &&
                Objects.equal(this.syeDeviceProperties, that.syeDeviceProperties) &&
                Objects.equal(this.withDebugInfo, that.withDebugInfo) &&
                Objects.equal(this.customer, that.customer) &&
                Objects.equal(this.playbackSessionTicket, that.playbackSessionTicket));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same eight fields that equals compares, in a fixed order, so equal requests
        // give equal hashes; the boolean is boxed to Boolean inside the array.
        return Arrays.hashCode(new Object[] {
            (ads),
            (sursData),
            (requestTag),
            (device),
            (syeDeviceProperties),
            withDebugInfo,
            (customer),
            (playbackSessionTicket),
        });
    }

    /**
     * The Optionals themselves are added, not their contents, so absent fields print as
     * Optional.absent() and present ones as Optional.of(...).
     */
    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("ads", ads);
        helper.add("sursData", sursData);
        helper.add("requestTag", requestTag);
        helper.add("device", device);
        helper.add("syeDeviceProperties", syeDeviceProperties);
        helper.add("withDebugInfo", withDebugInfo);
        helper.add("customer", customer);
        helper.add("playbackSessionTicket", playbackSessionTicket);
        return helper.toString();
    }

    public static class Parser
      extends JacksonJsonParserBase<GetSyeAssetsV3Request>
    {
        private final GetSyeAssetsV3Ads.Parser mGetSyeAssetsV3AdsParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Points at the same StringParser instance as mStringParser; requestTag is read through
         * this field, while sursData, syeDeviceProperties and playbackSessionTicket use
         * mStringParser.
         */
        private final SimpleParsers.StringParser mRequestTagParser;

        private final GetSyeAssetsV3Device.Parser mGetSyeAssetsV3DeviceParser;

        private final GetSyeAssetsV3Customer.Parser mGetSyeAssetsV3CustomerParser;

        /**
         * Builds the child parsers once from the given ObjectMapper, and every parse call on this
         * Parser reuses them.
         */
        public Parser(
                @Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            mGetSyeAssetsV3AdsParser = new GetSyeAssetsV3Ads.Parser(mapper);
            mGetSyeAssetsV3DeviceParser = new GetSyeAssetsV3Device.Parser(mapper);
            mGetSyeAssetsV3CustomerParser = new GetSyeAssetsV3Customer.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Has to come after mStringParser is assigned, because reading a final field before
            // its assignment in a constructor does not compile.
            mRequestTagParser = mStringParser;
        }

        /**
         * Streaming entry point: the caller must leave the parser on the object's START_OBJECT
         * token before calling.
         */
        @Override
        @Nonnull
        public GetSyeAssetsV3Request parse(
                @Nonnull final JsonParser parser)
          throws IOException, JsonParseException, JsonContractException
        {
            // The token from beginTrace goes back to endTrace in finally, so the trace closes
            // whether parseInternal returns or throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE
              .beginTrace("GetSyeAssetsV3Request:Parse");

            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under its own name; the node is expected to be an object.
         */
        @Override
        @Nonnull
        public GetSyeAssetsV3Request parse(
                @Nonnull final JsonNode tree)
          throws IOException, JsonContractException
        {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE
              .beginTrace("GetSyeAssetsV3Request:ParseTree");

            try
            {
                return parseInternal(tree);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Reads one object into a fresh Builder. Fields may arrive in any order, and missing
         * fields stay null. A repeated field name overwrites the earlier value, because each case
         * just assigns.
         */
        @Nonnull
        private GetSyeAssetsV3Request parseInternal(
                @Nonnull final JsonParser parser)
          throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Fails fast unless the parser sits on START_OBJECT; without this check the loop would
            // read fields from wherever the stream happened to be.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
  
            JsonToken token;
            // Each nextToken moves to the next token of the object; the loop stops as soon as
            // JsonValidator.isInsideObject rejects a token.
            while (JsonValidator.isInsideObject(token = parser.nextToken()))
            {
                // Only FIELD_NAME tokens start work; any other token the loop meets is passed
                // over.
                if (token == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // Steps from the field name onto its value, so currentToken is the value's
                    // first token, for example VALUE_NULL, VALUE_STRING or START_OBJECT.
                    parser.nextToken();
                      final JsonToken currentToken = parser.getCurrentToken();
                    
                    try
                    {
                        // Each case checks for JSON null first, so an explicit null leaves the
                        // field null, just as omitting it would, and it ends up as
                        // Optional.absent().
                        switch(field)
                        {
                            
                            case "ads":
                                builder.ads = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mGetSyeAssetsV3AdsParser.parse(parser));
                                break;
                            
                            case "sursData":
                                builder.sursData = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mStringParser.parse(parser));
                                break;
                            
                            case "requestTag":
                                builder.requestTag = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mRequestTagParser.parse(parser));
                                break;
                            
                            case "device":
                                builder.device = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mGetSyeAssetsV3DeviceParser.parse(parser));
                                break;
                            
                            case "syeDeviceProperties":
                                builder.syeDeviceProperties = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mStringParser.parse(parser));
                                break;
                            
                            case "withDebugInfo":
                                // A null cannot go into a primitive boolean, so it is raised as a
                                // contract error and caught below, and withDebugInfo keeps its
                                // prior value. Example: {"withDebugInfo": null, "requestTag": "t"}
                                // gives withDebugInfo false and requestTag present as "t".
                                if (currentToken == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field withDebugInfo can't be null");
                                }
                                builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            
                            case "customer":
                                builder.customer = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mGetSyeAssetsV3CustomerParser.parse(parser));
                                break;
                            
                            case "playbackSessionTicket":
                                builder.playbackSessionTicket = (currentToken == JsonToken.VALUE_NULL ? null :
                                  mStringParser.parse(parser));
                                break;
                            // Unknown fields are skipped: skipChildren jumps over a nested object
                            // or array to its matching end token and does nothing for a scalar, so
                            // the loop carries on from the following token.
                            default:
                              parser.skipChildren();
                        }
                    }
                    catch (final JsonContractException jce)
                    {
                        // Logs the failure with the field name, then the loop continues. The
                        // failed field keeps whatever the builder already held, so the result can
                        // lack that field while the rest parse normally.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing " +
                          "GetSyeAssetsV3Request so we may drop this from the " +
                          "response (if field was required). Will try to continue parsing.");
                    }
                }
            }
  
            // Built even from an empty object: {} gives all seven Optionals absent and
            // withDebugInfo false.
            return new GetSyeAssetsV3Request(builder);
        }

        /**
         * Reads the same fields from an in-memory object node. Unlike the streaming version, this
         * switch has no default, so unknown field names fall through and are ignored; a tree needs
         * no skipping.
         */
        @Nonnull
        private GetSyeAssetsV3Request parseInternal(
                @Nonnull final JsonNode tree)
          throws IOException, JsonContractException
        {
            // Checked before the loop, so a non-object node is reported by throwIfNotObject rather
            // than iterated.
            JsonParsingUtils.throwIfNotObject(tree, "GetSyeAssetsV3Request");
  
            final Builder builder = new Builder();
            // field comes from this node's own field names, so tree.get(field) returns that
            // field's node.
            for (final Iterator<String> iter = tree.fieldNames(); iter.hasNext(); )
            {
                final String field = iter.next();
                final JsonNode child = tree.get(field);
                
                try
                {
                    switch(field)
                    {
                        
                        case "ads":
                            builder.ads = (child.isNull() ? null :
                              mGetSyeAssetsV3AdsParser.parse(child));
                            break;
                        
                        case "sursData":
                            builder.sursData = (child.isNull() ? null :
                              mStringParser.parse(child));
                            break;
                        
                        case "requestTag":
                            builder.requestTag = (child.isNull() ? null :
                              mRequestTagParser.parse(child));
                            break;
                        
                        case "device":
                            builder.device = (child.isNull() ? null :
                              mGetSyeAssetsV3DeviceParser.parse(child));
                            break;
                        
                        case "syeDeviceProperties":
                            builder.syeDeviceProperties = (child.isNull() ? null :
                              mStringParser.parse(child));
                            break;
                        
                        // Same rule as the streaming path: a JSON null is caught below as a
                        // contract failure, and withDebugInfo stays false unless it was set
                        // earlier.
                        case "withDebugInfo":
                            if (child.isNull())
                            {
                                throw new JsonContractException("primitive field withDebugInfo can't be null");
                            }
                            builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        
                        case "customer":
                            builder.customer = (child.isNull() ? null :
                              mGetSyeAssetsV3CustomerParser.parse(child));
                            break;
                        
                        case "playbackSessionTicket":
                            builder.playbackSessionTicket = (child.isNull() ? null :
                              mStringParser.parse(child));
                            break;
                    }
                }
                catch (final JsonContractException jce)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing " +
                      "GetSyeAssetsV3Request so we may drop this from the " +
                      "response (if field was required). Will try to continue parsing.");
                }
            }
  
            // Built from whichever fields succeeded; failed fields were only logged.
            return new GetSyeAssetsV3Request(builder);
        }
    }

    /**
     * Mutable holder that the parsers fill. Every field starts null, or false for withDebugInfo,
     * and the constructor maps each null to an absent Optional.
     */
    public static class Builder
    {
        public GetSyeAssetsV3Ads ads;

        public String sursData;

        public String requestTag;

        public GetSyeAssetsV3Device device;

        public String syeDeviceProperties;

        public boolean withDebugInfo;

        public GetSyeAssetsV3Customer customer;

        public String playbackSessionTicket;
    }
}
