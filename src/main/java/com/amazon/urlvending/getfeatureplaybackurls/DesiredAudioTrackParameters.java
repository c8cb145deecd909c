/*
 * Reads a JSON object into an immutable pair of optional lists: languageCodes as strings and
 * audioSubTypes as AudioSubType enum values. The nested Parser builds one list parser for each
 * field. ListParser wraps a string parser for languageCodes and an EnumParser for audioSubTypes.
 * Both the JsonNode tree path and the streaming JsonParser path fill a Builder, and the private
 * constructor then wraps its fields in Optional. A JSON null, a missing key, or a list that throws
 * JsonContractException leaves that field absent, and the failure is reported through
 * ServiceTypesProxy. Each public parse is enclosed in a trace that is closed in a finally block.
 */
package com.amazon.urlvending.getfeatureplaybackurls;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AudioSubType;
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

public class DesiredAudioTrackParameters {

	/**
	 * Absent when the key is missing, is null, or the list failed to parse; an empty JSON array
	 * instead gives a present, empty list.
	 */
	public final Optional<ImmutableList<String>> languageCodes;

	/**
	 * Values are produced by EnumParser for AudioSubType; one bad element makes the whole list
	 * fail and leaves this field absent.
	 */
	public final Optional<ImmutableList<AudioSubType>> audioSubTypes;



	/**
	 * The raw ImmutableList casts bridge the unchecked results of the list parsers; fromNullable
	 * turns an unset field into absent.
	 */
	private DesiredAudioTrackParameters(Builder builder) {
		this.languageCodes = Optional.<ImmutableList<String>>fromNullable((ImmutableList) builder.languageCodes);
		this.audioSubTypes = Optional.<ImmutableList<AudioSubType>>fromNullable((ImmutableList) builder.audioSubTypes);
	}

	/**
	 * Compares languageCodes first and then audioSubTypes; list equality depends on element order,
	 * so ["en","fr"] and ["fr","en"] are not equal.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof DesiredAudioTrackParameters)) {
			return false;
		} else {
			DesiredAudioTrackParameters rhs = (DesiredAudioTrackParameters)obj;
			if(!Objects.equal(this.languageCodes, rhs.languageCodes)) {
				return false;
			} else {
				return Objects.equal(this.audioSubTypes, rhs.audioSubTypes);
			}
		}
	}

	public int hashCode() {
		// Hashes the same two fields as equals, in the same order, so equal instances share a hash
		// code.
		Object[] fieldObjects = new Object[]{this.languageCodes, this.audioSubTypes};
		return Arrays.hashCode(fieldObjects);
	}

	public String toString() {
		MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("languageCodes", this.languageCodes);
		toStringHelper.add("audioSubTypes", this.audioSubTypes);

		return toStringHelper.toString();
	}

	/**
	 * Filled by the parse methods; null means the key was not seen, was JSON null, or failed to
	 * parse.
	 */
	public static class Builder {
		public ImmutableList<String> languageCodes;
		public ImmutableList<AudioSubType> audioSubTypes;
	}

	//~ Deserialization code below
	public static class Parser extends JacksonJsonParserBase<DesiredAudioTrackParameters> {
		private final ListParser<String> mStringListParser;
		private final ListParser<AudioSubType> mAudioSubTypesParser;
				
		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			// Each list parser is built once here and reused for every parse made through this
			// Parser instance.
			this.mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			// The enum parser is given AudioSubType.class so that it knows which enum type to
			// produce for each element.
			this.mAudioSubTypesParser = ListParser.newParser(new EnumParser<AudioSubType>(AudioSubType.class));
		}

		@Override
		public DesiredAudioTrackParameters parse(final JsonNode jsonNode) 
			throws IOException, JsonContractException
		{
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// Opens a trace labelled for the tree path and closes it in finally, even if
			// parseInternal throws.
			final Object traceToken = serviceTypesProxy.beginTrace("DesiredAudioTrackParameters:ParseTree");
			try {
				return this.parseInternal(jsonNode);
			} finally {
				serviceTypesProxy.endTrace(traceToken);
			}
		}

		@Override
		public DesiredAudioTrackParameters parse(final JsonParser jsonParser)
			throws IOException, JsonParseException, JsonContractException
		{
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The streaming path uses its own trace label, so the two entry points can be told
			// apart in the trace.
			final Object traceToken = serviceTypesProxy.beginTrace("DesiredAudioTrackParameters:Parse");
			try {
				return this.parseInternal(jsonParser);
			} finally {
				serviceTypesProxy.endTrace(traceToken);
			}
		}

		private DesiredAudioTrackParameters parseInternal(final JsonNode jsonNode)
				throws IOException, JsonContractException
		{
			// Only an object node is accepted; other node types are rejected here, before any
			// field is read.
			JsonParsingUtils.throwIfNotObject(jsonNode, "DesiredAudioTrackParameters");
			DesiredAudioTrackParameters.Builder builder = new DesiredAudioTrackParameters.Builder();
			Iterator fields = jsonNode.fieldNames();
			
			// Executes one pass only: the inner loop walks every key, and the return that follows
			// ends the method.
			while(true) 
			{
				while(fields.hasNext()) {
					String currentFieldName = (String)fields.next();
					JsonNode innerNode = jsonNode.get(currentFieldName);
					byte fieldIndex = -1;
					
					try 
					{
						// A key is matched only when its hash hits a case and it also equals the
						// expected name; any other key keeps index -1 and is ignored.
						switch(currentFieldName.hashCode()) 
						{
							case -438312018:
								if(currentFieldName.equals("languageCodes")) {
									fieldIndex = 0;
								}
								break;
							case 272981007:
								if(currentFieldName.equals("audioSubTypes")) {
									fieldIndex = 1;
								}
						}
			
						switch(fieldIndex) 
						{
							case 0:
								// A null node is stored as null without invoking the list parser;
								// any other value is handed to the list parser whole.
								builder.languageCodes = innerNode.isNull() ? null : (ImmutableList)this.mStringListParser.parse(innerNode);
								break;
							case 1:
								builder.audioSubTypes = innerNode.isNull() ? null : (ImmutableList)this.mAudioSubTypesParser.parse(innerNode);
								break;
							default:
								break;
						}
					} catch (JsonContractException jsonContractException) {
		                // Only JsonContractException is caught, so a bad list is reported and
		                // dropped while the other key is still parsed; IOException propagates.
		                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentFieldName +
		                        " failed to parse when parsing DesiredAudioTrackParameters so we may drop this from the response " +
		                        "(if field was required). Will try to continue parsing.");
					}
				}
				
				return new DesiredAudioTrackParameters(builder);
			}
		}				

		private DesiredAudioTrackParameters parseInternal(final JsonParser jsonParser)
			throws IOException, JsonParseException, JsonContractException
		{
			DesiredAudioTrackParameters.Builder builder = new DesiredAudioTrackParameters.Builder();
			// Precondition: the caller has positioned the stream on START_OBJECT, which the check
			// below enforces.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
			
			while(true) 
			{
				while(true) 
				{
					JsonToken token = jsonParser.nextToken();
					// Ends on the first token that JsonValidator.isInsideObject does not treat as
					// inside the object; {"languageCodes":["en"]} returns with only languageCodes
					// present.
					if(!JsonValidator.isInsideObject(token)) {
						return new DesiredAudioTrackParameters(builder);
					}
			
					if(token == JsonToken.FIELD_NAME) {
						String currentFieldName = jsonParser.getCurrentName();
						// Steps onto the value so that the list parser starts at the array's
						// opening token, or at VALUE_NULL.
						jsonParser.nextToken();
						JsonToken innerToken = jsonParser.getCurrentToken();
						byte fieldIndex = -1;
			
						try {
							switch(currentFieldName.hashCode()) {
							case -438312018:
								if(currentFieldName.equals("languageCodes")) {
									fieldIndex = 0;
								}
								break;
							case 272981007:
								if(currentFieldName.equals("audioSubTypes")) {
									fieldIndex = 1;
								}
							}
				
							switch(fieldIndex) 
							{
							case 0:
								// The list parser consumes the array from the stream, so the next
								// nextToken call lands after the whole value.
								builder.languageCodes = innerToken == JsonToken.VALUE_NULL ? null : (ImmutableList)this.mStringListParser.parse(jsonParser);
								break;
							case 1:
								builder.audioSubTypes = innerToken == JsonToken.VALUE_NULL ? null : (ImmutableList)this.mAudioSubTypesParser.parse(jsonParser);
								break;
							default:
								// Skips an unknown key's whole nested object or array, so its
								// inner keys are never mistaken for this object's keys.
								jsonParser.skipChildren();
								break;
							}
						} catch (JsonContractException jsonContractException) {
							// Reports the key that failed and continues with the next token; the
							// field it was filling stays at its earlier Builder value.
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentFieldName +
									" failed to parse when parsing DesiredAudioTrackParameters so we may drop this from the response " +
									"(if field was required). Will try to continue parsing.");
						}
					}
				}
			}
		}
	}
}
