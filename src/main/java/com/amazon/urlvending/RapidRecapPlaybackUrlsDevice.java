/*
 * Turns a JSON object describing a playback device into an immutable value with twelve properties,
 * each wrapped in a Guava Optional. The nested Parser has two entry points: one reads from a
 * streaming JsonParser and the other from an already-built JsonNode tree. Both open a trace on the
 * ServiceTypesProxy singleton and fill a mutable Builder field by field. They then hand the
 * Builder to the constructor, which turns every null into Optional.absent(). A value that fails
 * its sub-parser with a JsonContractException is reported to the proxy and left unset instead of
 * aborting the object, and unrecognised keys are passed over. equals, hashCode and toString all
 * work on the same twelve Optionals.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.Hdcp;
import com.amazon.urlvending.types.ProtocolType;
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

/**
 * <p>JSON type for RapidRecapPlaybackUrlsDevice.</p>
 */
public class RapidRecapPlaybackUrlsDevice
{
	/**
	 * Holds one sub-parser per kind of value the object carries: strings, the ProtocolType and
	 * Hdcp enums, a list of StreamingTechnologyInfoV2 and a list of integers. Each switch case
	 * below picks the sub-parser that matches its key.
	 */
	public static class Parser extends JacksonJsonParserBase<RapidRecapPlaybackUrlsDevice>
	{
	    /**
	     * Shared by all eight string-valued keys, in both parse paths.
	     */
	    private final SimpleParsers.StringParser mStringParser;
	    /**
	     * Parses the streamingTechnologies array element by element, using a
	     * StreamingTechnologyInfoV2.Parser built from the same ObjectMapper.
	     */
	    private final ListParser<StreamingTechnologyInfoV2> mStreamingTechnologyInfoListV2Parser;
	    /**
	     * Reads acceptedCreativeApis as a list of integers, with
	     * SimpleParsers.IntegerParser.INSTANCE as the element parser.
	     */
	    private final ListParser<Integer> macceptedCreativeApisInfoParser;
		private final EnumParser<ProtocolType> mProtocolTypeParser;
		/**
		 * Unlike the other sub-parsers, this one is assigned at its declaration, so it already
		 * exists before the constructor body runs.
		 */
		private final EnumParser<Hdcp> mHdcpParser = new EnumParser<>(Hdcp.class);

	    /**
	     * Builds the nested list parsers once, so each parse call reuses them. The ObjectMapper
	     * goes both to the base class and to the StreamingTechnologyInfoV2 element parser.
	     */
	    public Parser(final ObjectMapper objectMapper)
	    {
	        super(objectMapper);
        	this.mStreamingTechnologyInfoListV2Parser = ListParser.newParser(new StreamingTechnologyInfoV2.Parser(objectMapper));
        	this.macceptedCreativeApisInfoParser = ListParser.newParser(SimpleParsers.IntegerParser.INSTANCE);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			this.mProtocolTypeParser = new EnumParser<>(ProtocolType.class);
	    }
	    
        /**
         * Streaming entry point, which expects the parser to sit on the object's START_OBJECT
         * token. The trace is ended in finally, so it closes whether parseInternal returns or
         * throws.
         */
        @Override
        public RapidRecapPlaybackUrlsDevice parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            // The object returned by beginTrace is kept only so it can be handed back unchanged to
            // endTrace.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("RapidRecapPlaybackUrlsDevice:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under its own name so that tree parses and streaming parses are
         * recorded separately by the proxy.
         */
        @Override
        public RapidRecapPlaybackUrlsDevice parse(final JsonNode jsonTree)
            throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("RapidRecapPlaybackUrlsDevice:ParseTree");
            try
            {
                return parseInternal(jsonTree);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        /**
         * Walks the object token by token and fills a fresh Builder. Keys may come in any order
         * and any of them may be missing, and a key that appears twice is overwritten by its later
         * successful parse. For example, {"deviceId":"d1","hdcpLevel":null,"extra":{"a":1}} yields
         * deviceId Optional.of("d1") and hdcpLevel absent because of the explicit null. The nested
         * extra object is skipped whole, and all other fields are absent.
         */
        private RapidRecapPlaybackUrlsDevice parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
		    final Builder builder = new Builder();

		    // Compares the current token with START_OBJECT through JsonValidator before any key is
		    // read, so the loop below begins inside an object.
		    JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

		    // Each iteration advances one token, and the loop runs only while
		    // JsonValidator.isInsideObject accepts that token.
		    for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken())
		    {
		        if (jsonToken != JsonToken.FIELD_NAME)
		        {
		            // All the tokens in the object, except the FIELD_NAME tokens, are objects of their fields. Refer to #switch statement below.
		            continue;
		        }

		        final String fieldName = jsonParser.getCurrentName();
		        final JsonToken token = jsonParser.nextToken(); // Move past the FIELD_NAME token to the value token.
		        // String switch matching is exact and case-sensitive, so a key such as "DeviceId"
		        // falls through to default and is skipped.
		        switch (fieldName)
		        {
		            case "deviceCapabilityToken":
		                try
		                {
		                    // An explicit JSON null is stored as null without calling the string
		                    // parser. The constructor then makes it Optional.absent(), the same
		                    // result as an omitted key.
		                    builder.deviceCapabilityToken = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
		                }
		                catch (JsonContractException e)
		                {
		                	// Only JsonContractException is caught here. The field keeps whatever
		                	// it already held, which is null unless the key appeared earlier, and
		                	// the loop moves on to the next token. Jackson's JsonParseException is
		                	// not caught and ends the parse.
		                	ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceCapabilityToken failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
		                }
		                break;
                    case "networkProtocol":
                        try
                        {
                            // The value goes through the EnumParser for ProtocolType and gets the
                            // same null and failure handling as the string fields.
                            builder.networkProtocol = token == JsonToken.VALUE_NULL ? null : this.mProtocolTypeParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "networkProtocol failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
					case "streamingTechnologies":
						try
						{
						   // The whole array is handed to the list parser built in the
						   // constructor. If that parser throws, the assignment never happens, so
						   // the entire list is dropped, not just the bad element.
						   builder.streamingTechnologies = (token == JsonToken.VALUE_NULL) ? 
							   null : mStreamingTechnologyInfoListV2Parser.parse(jsonParser);
						}
						catch (final JsonContractException e)
						{
						   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "streamingTechnologies failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
                    case "acceptedCreativeApis":
                        try
                        {
                           // Same all-or-nothing rule as streamingTechnologies: when the integer
                           // list parser throws JsonContractException, no part of
                           // acceptedCreativeApis is kept.
                           builder.acceptedCreativeApis = (token == JsonToken.VALUE_NULL) ? 
                               null : macceptedCreativeApisInfoParser.parse(jsonParser);
                        }
                        catch (final JsonContractException e)
                        {
                           ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "acceptedCreativeApis failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
		        	case "userAgent":
                        try
                        {
                            builder.userAgent = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "userAgent failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "deviceId":
                        try
                        {
                            builder.deviceId = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceId failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "deviceCategory":
                        try
                        {
                            builder.deviceCategory = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceCategory failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "devicePlatform":
                        try
                        {
                            builder.devicePlatform = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "devicePlatform failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "deviceTypeId":
                        try
                        {
                            builder.deviceTypeId = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceTypeId failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "hdcpLevel":
                        try
                        {
                            builder.hdcpLevel = token == JsonToken.VALUE_NULL ? null : this.mHdcpParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "hdcpLevel failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "firmware":
                        try
                        {
                            builder.firmware = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "firmware failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "operatingSystem":
                        try
                        {
                            builder.operatingSystem = token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "operatingSystem failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
		        	default:
		                // For an unknown key holding a nested object or array, skipChildren moves
		                // to its matching end token, so inner FIELD_NAME tokens are never taken
		                // for this object's keys. For a scalar value it does nothing, and the
		                // loop's nextToken steps over it.
		                jsonParser.skipChildren();
		                break;
		        }
		    }

		    // Every Builder field still unset becomes Optional.absent(), so an empty object {}
		    // gives an instance with all twelve properties absent.
		    return new RapidRecapPlaybackUrlsDevice(builder);
		}

	    /**
	     * Applies the same per-key handling as the streaming version to an in-memory tree. Here no
	     * token positioning is needed, and unknown keys can be ignored without skipping anything.
	     */
	    private RapidRecapPlaybackUrlsDevice parseInternal(final JsonNode jsonNode)
	        throws IOException, JsonContractException
	    {
	        // Runs before the Builder exists, so a node this check rejects never yields a partly
	        // filled instance.
	        JsonParsingUtils.throwIfNotObject(jsonNode, "RapidRecapPlaybackUrlsDevice");

		    final Builder builder = new Builder();

		    // An ObjectNode holds each key once, so in this path each Builder field is set at most
		    // once.
		    for (final Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext(); )
		    {
		        final String fieldName = iterator.next();
		        // The key comes from this node's own field list, so node is a real JsonNode here.
		        // A JSON null arrives as a node whose isNull() is true.
		        final JsonNode node = jsonNode.get(fieldName);
		        switch (fieldName)
		        {
		            case "deviceCapabilityToken":
		                try
		                {
		                    // node.isNull() plays the role that VALUE_NULL plays in the streaming
		                    // path: null is stored without calling the sub-parser.
		                    builder.deviceCapabilityToken = node.isNull() ? null : this.mStringParser.parse(node);
		                }
		                catch (JsonContractException e)
		                {
		                	ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceCapabilityToken failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
		                }
		                break;
                    case "networkProtocol":
                        try
                        {
                            // The tree overload of each sub-parser receives the value node itself.
                            builder.networkProtocol = node.isNull() ? null : this.mProtocolTypeParser.parse(node);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "networkProtocol failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
					case "streamingTechnologies":
						try
						{
							// As in the streaming path, a JsonContractException from the list
							// parser leaves the whole list unset.
							builder.streamingTechnologies = node.isNull() ? null : mStreamingTechnologyInfoListV2Parser.parse(node);
						}
						catch (final JsonContractException e)
						{
						   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "streamingTechnologies failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
                    case "acceptedCreativeApis":
                        try
                        {
                            builder.acceptedCreativeApis = node.isNull() ? null : macceptedCreativeApisInfoParser.parse(node);
                        }
                        catch (final JsonContractException e)
                        {
                           ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "acceptedCreativeApis failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
		        	case "userAgent":
                        try
                        {
                            builder.userAgent = node.isNull() ? null : this.mStringParser.parse(node);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "userAgent failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    case "deviceId":
                        try
                        {
                            builder.deviceId = node.isNull() ? null : this.mStringParser.parse(node);
                        }
                        catch (JsonContractException e)
                        {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceId failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
						break;
					case "deviceCategory":
						try
						{
							builder.deviceCategory = node.isNull() ? null : this.mStringParser.parse(node);
						}
						catch (JsonContractException e)
						{
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceCategory failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
					case "devicePlatform":
						try
						{
							builder.devicePlatform = node.isNull() ? null : this.mStringParser.parse(node);
						}
						catch (JsonContractException e)
						{
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "devicePlatform failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
					case "deviceTypeId":
						try
						{
							builder.deviceTypeId = node.isNull() ? null : this.mStringParser.parse(node);
						}
						catch (JsonContractException e)
						{
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "deviceTypeId failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
					case "hdcpLevel":
						try
						{
							builder.hdcpLevel = node.isNull() ? null : this.mHdcpParser.parse(node);
						}
						catch (JsonContractException e)
						{
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "hdcpLevel failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
					case "firmware":
						try
						{
							builder.firmware = node.isNull() ? null : this.mStringParser.parse(node);
						}
						catch (JsonContractException e)
						{
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "firmware failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
					case "operatingSystem":
						try
						{
							builder.operatingSystem = node.isNull() ? null : this.mStringParser.parse(node);
						}
						catch (JsonContractException e)
						{
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, "operatingSystem failed to parse when parsing RapidRecapPlaybackUrlsDevice so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
		        	default:
		        	    // Ignore unknown fields.
		        	    break;
		        }
		    }

		    return new RapidRecapPlaybackUrlsDevice(builder);
		}
	}

	/*
	 * immutable properties
	 */
	public final Optional<String> deviceCapabilityToken;
	public final Optional<ProtocolType> networkProtocol;
	/**
	 * Present only when the key held a non-null array that the list parser read without throwing.
	 */
	public final Optional<ImmutableList<StreamingTechnologyInfoV2>> streamingTechnologies;
	public final Optional<ImmutableList<Integer>> acceptedCreativeApis;
	public final Optional<String> userAgent;
	public final Optional<String> deviceId;
	public final Optional<String> deviceCategory;
	public final Optional<String> devicePlatform;
	public final Optional<String> deviceTypeId;
	/**
	 * Absent when the key was missing, held JSON null, or made the Hdcp EnumParser throw
	 * JsonContractException.
	 */
	public final Optional<Hdcp> hdcpLevel;
	public final Optional<String> firmware;
	public final Optional<String> operatingSystem;

	/**
	 * Reads each Builder field once through Optional.fromNullable, so no property is ever null and
	 * absence is always Optional.absent(). Reassigning a Builder field afterwards does not reach
	 * this instance, and both lists are ImmutableList values.
	 */
	public RapidRecapPlaybackUrlsDevice(final Builder builder)
	{
		this.deviceCapabilityToken = Optional.fromNullable(builder.deviceCapabilityToken);
        this.networkProtocol = Optional.fromNullable(builder.networkProtocol);
		this.streamingTechnologies = Optional.fromNullable(builder.streamingTechnologies);
		this.acceptedCreativeApis = Optional.fromNullable(builder.acceptedCreativeApis);
		this.userAgent = Optional.fromNullable(builder.userAgent);
		this.deviceId = Optional.fromNullable(builder.deviceId);
		this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
		this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
		this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
		this.hdcpLevel = Optional.fromNullable(builder.hdcpLevel);
		this.firmware = Optional.fromNullable(builder.firmware);
		this.operatingSystem = Optional.fromNullable(builder.operatingSystem);
	}

	/**
	 * Builder class for RapidRecapPlaybackUrlsDevice objects
	 */
	public static class Builder 
	{
		/**
		 * Public mutable fields in which null means not set. Both parseInternal methods write them
		 * directly, and the constructor reads them once.
		 */
		public String deviceCapabilityToken;
        public ProtocolType networkProtocol;
        public ImmutableList<StreamingTechnologyInfoV2> streamingTechnologies;
        public ImmutableList<Integer> acceptedCreativeApis;
	    public String userAgent;
	    public String deviceId;
	    public String deviceCategory;
	    public String devicePlatform;
	    public String deviceTypeId;
	    public Hdcp hdcpLevel;
	    public String firmware;
	    public String operatingSystem;
	}

	
	/**
	 * Instances are equal when all twelve Optionals are equal, meaning for each field that both
	 * are absent or both are present with equal contents. Because the check uses instanceof, a
	 * subclass instance can also compare equal.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		if (!(obj instanceof RapidRecapPlaybackUrlsDevice))
		{
			return false;
		}

		final RapidRecapPlaybackUrlsDevice that = (RapidRecapPlaybackUrlsDevice)obj;

		return Objects.equal(this.deviceCapabilityToken, that.deviceCapabilityToken) 
			     && Objects.equal(this.networkProtocol, that.networkProtocol) 
			     && Objects.equal(this.streamingTechnologies, that.streamingTechnologies)
			     && Objects.equal(this.acceptedCreativeApis, that.acceptedCreativeApis)
			     && Objects.equal(this.userAgent, that.userAgent)
			     && Objects.equal(this.deviceId, that.deviceId)
			     && Objects.equal(this.deviceCategory, that.deviceCategory)
			     && Objects.equal(this.devicePlatform, that.devicePlatform)
			     && Objects.equal(this.deviceTypeId, that.deviceTypeId)
			     && Objects.equal(this.hdcpLevel, that.hdcpLevel)
			     && Objects.equal(this.firmware, that.firmware)
			     && Objects.equal(this.operatingSystem, that.operatingSystem);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the twelve fields that equals compares, so equal instances get equal
		// hashes. A new array is built on each call.
		return Arrays.hashCode(new Object[] { deviceCapabilityToken, networkProtocol, streamingTechnologies, acceptedCreativeApis,
				userAgent, deviceId, deviceCategory, devicePlatform, deviceTypeId, hdcpLevel, firmware, operatingSystem });
	}
	
	@Override
	public String toString()
	{
		// add receives the Optional wrapper itself, so the output shows Guava's Optional
		// form, e.g. Optional.absent(), rather than an unwrapped value or an omitted field.
		final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("deviceCapabilityToken", deviceCapabilityToken);
		toStringHelper.add("networkProtocol", networkProtocol);
		toStringHelper.add("streamingTechnologies", streamingTechnologies);
		toStringHelper.add("acceptedCreativeApis", acceptedCreativeApis);
		toStringHelper.add("userAgent", userAgent);
		toStringHelper.add("deviceId", deviceId);
		toStringHelper.add("deviceCategory", deviceCategory);
		toStringHelper.add("devicePlatform", devicePlatform);
		toStringHelper.add("deviceTypeId", deviceTypeId);
		toStringHelper.add("hdcpLevel", hdcpLevel);
		toStringHelper.add("firmware", firmware);
		toStringHelper.add("operatingSystem", operatingSystem);

		return toStringHelper.toString();
	}
}
