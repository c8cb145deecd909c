/*
 * Turns a JSON object into an immutable value holding two optional fields, encodedManifest as a
 * string and additionalMetadata as a nested AdditionalCuepointsMetadata. The nested Parser reads
 * either a prebuilt JsonNode tree or a streaming JsonParser, and both paths fill a mutable Builder
 * that the private constructor then freezes into Optional fields. A JsonContractException on one
 * field is reported through ServiceTypesProxy and parsing goes on, so that field stays absent or
 * keeps its earlier value. Each public parse call is wrapped in a trace that is ended in a finally
 * block.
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

public class Cuepoints {

	/**
	 * Absent when the key is missing, when its value is JSON null, or when its value could not be
	 * parsed; these three cases cannot be told apart afterwards.
	 */
	public final Optional<String> encodedManifest;

	public final Optional<AdditionalCuepointsMetadata> additionalMetadata;


	/**
	 * Only the nested Parser calls this private constructor; fromNullable turns each unset or null
	 * Builder field into Optional.absent().
	 */
	private Cuepoints(Builder builder) {
		this.encodedManifest = Optional.<String>fromNullable((String) builder.encodedManifest);
		this.additionalMetadata = Optional.<AdditionalCuepointsMetadata>fromNullable((AdditionalCuepointsMetadata) builder.additionalMetadata);
	}

	/**
	 * Compares the two Optional fields in order; two absent values are equal, so {} and
	 * {"encodedManifest": null} parse to equal objects.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof Cuepoints)) {
			return false;
		} else {
			Cuepoints rhs = (Cuepoints)obj;
			if(!Objects.equal(this.encodedManifest, rhs.encodedManifest)) {
				return false;
			} else {
				return Objects.equal(this.additionalMetadata, rhs.additionalMetadata);
			}
		}
	}

	public int hashCode() {
		// Hashes the same two fields that equals compares, in a fixed order, so equal instances
		// always get equal hash codes.
		Object[] fieldObjects = new Object[]{this.encodedManifest, this.additionalMetadata};
		return Arrays.hashCode(fieldObjects);
	}

	public String toString() {
		MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("encodedManifest", this.encodedManifest);
		toStringHelper.add("additionalMetadata", this.additionalMetadata);

		return toStringHelper.toString();
	}

	/**
	 * Mutable holder that the parse methods fill one field at a time; null means not set, and a
	 * repeated key simply overwrites the earlier value.
	 */
	public static class Builder {
		public String encodedManifest;
		public AdditionalCuepointsMetadata additionalMetadata;
	}

	//~ Deserialization code below
	public static class Parser extends JacksonJsonParserBase<Cuepoints> {
		/**
		 * Built once per Parser with the same ObjectMapper and reused for every additionalMetadata
		 * value.
		 */
		private final AdditionalCuepointsMetadata.Parser mAdditionalCuepointsMetadataParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mAdditionalCuepointsMetadataParser = new AdditionalCuepointsMetadata.Parser(objectMapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Override
		public Cuepoints parse(final JsonNode jsonNode) 
			throws IOException, JsonContractException
		{
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The trace is ended in the finally block, so it closes even when parsing throws; the
			// tree path is labelled ParseTree and the streaming path Parse.
			final Object traceToken = serviceTypesProxy.beginTrace("Cuepoints:ParseTree");
			try {
				return this.parseInternal(jsonNode);
			} finally {
				serviceTypesProxy.endTrace(traceToken);
			}
		}

		@Override
		public Cuepoints parse(final JsonParser jsonParser)
			throws IOException, JsonParseException, JsonContractException
		{
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object traceToken = serviceTypesProxy.beginTrace("Cuepoints:Parse");
			try {
				return this.parseInternal(jsonParser);
			} finally {
				serviceTypesProxy.endTrace(traceToken);
			}
		}
				
		private Cuepoints parseInternal(final JsonNode jsonNode)
			throws IOException, JsonContractException
		{
			// The node must be a JSON object; any other node type is rejected here, before a
			// Builder is created.
			JsonParsingUtils.throwIfNotObject(jsonNode, "Cuepoints");
			Cuepoints.Builder builder = new Cuepoints.Builder();
			Iterator fields = jsonNode.fieldNames();
			
			// The outer loop runs only once, because the return after the inner loop always ends
			// it.
			while(true) 
			{
				while(fields.hasNext()) {
					String currentFieldName = (String)fields.next();
					JsonNode innerNode = jsonNode.get(currentFieldName);
					// Stays -1 for any key other than the two known ones, which sends it to the
					// default branch where it is ignored.
					byte fieldIndex = -1;
					
					try 
					{
						// A key gets an index only if its hash matches a case constant and it also
						// equals the expected name, so a different name with the same hash is
						// still ignored.
						switch(currentFieldName.hashCode()) 
						{
							
							case -1807865507:
								if(currentFieldName.equals("encodedManifest")) {
									fieldIndex = 0;
								}
								break;
							case 2011021430:
								if(currentFieldName.equals("additionalMetadata")) {
									fieldIndex = 1;
								}
						}
			
						switch(fieldIndex) 
						{
							case 0:
								// A JSON null is stored as null without calling the string parser,
								// so it ends up absent rather than raising an error.
								builder.encodedManifest = innerNode.isNull() ? null : (String)this.mStringParser.parse(innerNode);
								break;
							case 1:
								builder.additionalMetadata = innerNode.isNull() ? null : (AdditionalCuepointsMetadata)this.mAdditionalCuepointsMetadataParser.parse(innerNode);
								break;
							default:
								break;
						}
					} catch (JsonContractException jsonContractException) {
		                // Only a JsonContractException is caught and reported here, leaving that
		                // Builder field as it was; IOException still propagates to the caller.
		                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentFieldName +
		                        " failed to parse when parsing Cuepoints so we may drop this from the response " +
		                        "(if field was required). Will try to continue parsing.");
					}
				}
				
				return new Cuepoints(builder);
			}
		}		
				
		private Cuepoints parseInternal(final JsonParser jsonParser) 
				throws IOException, JsonParseException, JsonContractException
		{
			Cuepoints.Builder builder = new Cuepoints.Builder();
			// Precondition: the caller must already have advanced the parser onto the object's
			// START_OBJECT token.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
			
			while(true) 
			{
				while(true) 
				{
					JsonToken token = jsonParser.nextToken();
					// Leaving the object, as JsonValidator.isInsideObject judges the next token,
					// ends the loop; for example {"encodedManifest":null,"x":[1]} returns with
					// both fields absent.
					if(!JsonValidator.isInsideObject(token)) {
						return new Cuepoints(builder);
					}
			
					if(token == JsonToken.FIELD_NAME) {
						String currentFieldName = jsonParser.getCurrentName();
						// Moves from the field name onto the first token of its value, which is
						// what the field parsers are given.
						jsonParser.nextToken();
						JsonToken innerToken = jsonParser.getCurrentToken();
						byte fieldIndex = -1;
			
						try {
							switch(currentFieldName.hashCode()) {
							
								case -1807865507:
									if(currentFieldName.equals("encodedManifest")) {
										fieldIndex = 0;
									}
									break;
								case 2011021430:
									if(currentFieldName.equals("additionalMetadata")) {
										fieldIndex = 1;
									}
							}
				
							switch(fieldIndex) 
							{
								case 0:
									builder.encodedManifest = innerToken == JsonToken.VALUE_NULL ? null : (String)this.mStringParser.parse(jsonParser);
									break;
								case 1:
									// The nested parser receives the stream positioned on the
									// value's first token and continues reading from that point.
									builder.additionalMetadata = innerToken == JsonToken.VALUE_NULL ? null : (AdditionalCuepointsMetadata)this.mAdditionalCuepointsMetadataParser.parse(jsonParser);
									break;
								default:
									// For an unknown key, skipChildren passes over a whole nested
									// object or array; a scalar is already fully read, so the next
									// nextToken moves on.
									jsonParser.skipChildren();
									break;
							}
						} catch (JsonContractException jsonContractException) {
							// The same error handling as the tree path: the problem is reported,
							// the field is left unchanged and the remaining fields are still read.
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentFieldName +
									" failed to parse when parsing Cuepoints so we may drop this from the response " +
									"(if field was required). Will try to continue parsing.");
						}
					}
				}
			}
		}
	}
}
