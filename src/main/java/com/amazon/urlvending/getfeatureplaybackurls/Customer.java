/*
 * Parses a JSON object into an immutable record of five optional strings: ipAddress,
 * identityContext, amazonSessionId, geoToken and preferredLanguageCode. The nested Parser accepts
 * either a JsonNode tree or a streaming JsonParser. Both paths map each known key to an index,
 * write the parsed string into a mutable Builder, and finish by passing that Builder to the
 * private constructor, which wraps each field with Optional.fromNullable. Unknown keys are
 * ignored, and JSON nulls become absent. A per-field JsonContractException is reported through
 * ServiceTypesProxy without stopping the parse, and every parse call runs inside a trace that is
 * closed in a finally block.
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
 * Represents a Customer
 */
public class Customer {

	/**
	 * Absent if the key is missing, is null, or failed to parse; the same holds for the other four
	 * fields.
	 */
	public final Optional<String> ipAddress;

	public final Optional<String> identityContext;

	public final Optional<String> amazonSessionId;

	public final Optional<String> geoToken;

	public final Optional<String> preferredLanguageCode;


	/**
	 * Only the nested Parser can reach this private constructor; each Builder field is read once
	 * and wrapped, so later changes to the Builder do not affect this instance.
	 */
	private Customer(Builder builder) {
		this.ipAddress = Optional.<String>fromNullable((String) builder.ipAddress);
		this.identityContext = Optional.<String>fromNullable((String) builder.identityContext);
		this.amazonSessionId = Optional.<String>fromNullable((String) builder.amazonSessionId);
		this.geoToken = Optional.<String>fromNullable((String) builder.geoToken);
		this.preferredLanguageCode = Optional.<String>fromNullable((String) builder.preferredLanguageCode);
	}

	/**
	 * Checks the fields in declaration order and returns false at the first Optional that differs,
	 * so two instances are equal only when all five match, absent included.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof Customer)) {
			return false;
		} else {
			Customer rhs = (Customer)obj;
			if(!Objects.equal(this.ipAddress, rhs.ipAddress)) {
				return false;
			} else if(!Objects.equal(this.identityContext, rhs.identityContext)) {
				return false;
			} else if(!Objects.equal(this.amazonSessionId, rhs.amazonSessionId)) {
				return false;
			} else if(!Objects.equal(this.geoToken, rhs.geoToken)) {
				return false;
			} else {
				return Objects.equal(this.preferredLanguageCode, rhs.preferredLanguageCode);
			}
		}
	}

	public int hashCode() {
		// Hashes the same five fields in the same order that equals checks them, which keeps
		// hashCode consistent with equals.
		Object[] fieldObjects = new Object[]{this.ipAddress, this.identityContext, this.amazonSessionId, this.geoToken, this.preferredLanguageCode};
		return Arrays.hashCode(fieldObjects);
	}

	public String toString() {
		// Prints each field as its Optional, so an unset field is shown as absent rather than as
		// an empty string.
		MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("ipAddress", this.ipAddress);
		toStringHelper.add("identityContext", this.identityContext);
		toStringHelper.add("amazonSessionId", this.amazonSessionId);
		toStringHelper.add("geoToken", this.geoToken);
		toStringHelper.add("preferredLanguageCode", this.preferredLanguageCode);

		return toStringHelper.toString();
	}

	/**
	 * Mutable staging area for the parse methods; every field starts null and is assigned at most
	 * once per occurrence of its key, with a later duplicate key winning.
	 */
	public static class Builder {
		public String ipAddress;
		public String identityContext;
		public String amazonSessionId;
		public String geoToken;
		public String preferredLanguageCode;
	}

	//~ Deserialization code below
	public static class Parser extends JacksonJsonParserBase<Customer> {
		/**
		 * Holds the same SimpleParsers.StringParser.INSTANCE as mStringParser, but ipAddress is
		 * the only field that reads through it.
		 */
		private final SimpleParsers.StringParser mIpAddressParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mIpAddressParser = SimpleParsers.StringParser.INSTANCE;
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Override
		public Customer parse(final JsonNode jsonNode) 
			throws IOException, JsonContractException
		{
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// endTrace runs in finally, so the trace is closed on a normal return and on any
			// thrown exception alike.
			final Object traceToken = serviceTypesProxy.beginTrace("Customer:ParseTree");
			try {
				return this.parseInternal(jsonNode);
			} finally {
				serviceTypesProxy.endTrace(traceToken);
			}
		}

		@Override
		public Customer parse(final JsonParser jsonParser)
			throws IOException, JsonParseException, JsonContractException
		{
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object traceToken = serviceTypesProxy.beginTrace("Customer:Parse");
			try {
				return this.parseInternal(jsonParser);
			} finally {
				serviceTypesProxy.endTrace(traceToken);
			}
		}
				
		private Customer parseInternal(final JsonNode jsonNode)
			throws IOException, JsonContractException
		{
			// Rejects a non-object node up front; an empty object passes and yields a Customer
			// with all five fields absent.
			JsonParsingUtils.throwIfNotObject(jsonNode, "Customer");
			Customer.Builder builder = new Customer.Builder();
			Iterator fields = jsonNode.fieldNames();
			
			// Runs once in practice, since the return after the inner loop always exits the
			// method.
			while(true) 
			{
				while(fields.hasNext()) {
					String currentFieldName = (String)fields.next();
					JsonNode innerNode = jsonNode.get(currentFieldName);
					// -1 means an unrecognised key; it matches no case below and the key's value
					// is ignored.
					byte fieldIndex = -1;
					
					try 
					{
						// Maps each of the five known names to the index of its Builder field; any
						// other name keeps -1.
						switch(currentFieldName) 
						{
							case "geoToken":
								fieldIndex = 3;
								break;
							case "identityContext":
								fieldIndex = 1;
								break;
							case "ipAddress":
								fieldIndex = 0;
								break;
							case "preferredLanguageCode":
								fieldIndex = 4;
								break;
							case "amazonSessionId":
								fieldIndex = 2;
								break;
							default:
								break;
						}
			
						switch(fieldIndex) 
						{
							case 0:
								// A JSON null is checked before parsing so that it becomes null in
								// the Builder, and then absent in the result, instead of going to
								// the parser.
								builder.ipAddress = innerNode.isNull() ? null : (String)this.mIpAddressParser.parse(innerNode);
								break;
							case 1:
								builder.identityContext = innerNode.isNull() ? null : (String)this.mStringParser.parse(innerNode);
								break;
							case 2:
								builder.amazonSessionId = innerNode.isNull() ? null : (String)this.mStringParser.parse(innerNode);
								break;
							case 3:
								builder.geoToken = innerNode.isNull() ? null : (String)this.mStringParser.parse(innerNode);
								break;
							case 4:
								builder.preferredLanguageCode = innerNode.isNull() ? null : (String)this.mStringParser.parse(innerNode);
								break;
							default:
								break;
						}
					} catch (JsonContractException jsonContractException) {
		                // Catching only JsonContractException lets the loop move on to the next
		                // key; the failed field keeps its earlier Builder value, and IOException
		                // is not caught.
		                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentFieldName +
		                        " failed to parse when parsing Customer so we may drop this from the response " +
		                        "(if field was required). Will try to continue parsing.");
					}
				}
				
				return new Customer(builder);
			}
		}		
				
		private Customer parseInternal(final JsonParser jsonParser) 
				throws IOException, JsonParseException, JsonContractException
		{
			Customer.Builder builder = new Customer.Builder();
			// The stream must already be on START_OBJECT when this is called; the first nextToken
			// below then moves onto the first key or the end of the object.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
			
			while(true) 
			{
				while(true) 
				{
					JsonToken token = jsonParser.nextToken();
					// Returns the built Customer as soon as the next token is no longer inside the
					// object, for example on the closing brace of {"ipAddress":"a","x":{"y":1}}.
					if(!JsonValidator.isInsideObject(token)) {
						return new Customer(builder);
					}
			
					// Tokens other than FIELD_NAME at this level are passed over; each value is
					// consumed by its field parser or by skipChildren before the loop asks for the
					// next token.
					if(token == JsonToken.FIELD_NAME) {
						String currentFieldName = jsonParser.getCurrentName();
						// Advances from the key onto its value, so innerToken is the value's first
						// token and can be checked for VALUE_NULL.
						jsonParser.nextToken();
						JsonToken innerToken = jsonParser.getCurrentToken();
						byte fieldIndex = -1;
			
						try {
							// The same name-to-index mapping as the tree path, which keeps both
							// paths filling the same Builder fields.
							switch(currentFieldName) {
							case "geoToken":
								fieldIndex = 3;
								break;
							case "identityContext":
								fieldIndex = 1;
								break;
							case "ipAddress":
								fieldIndex = 0;
								break;
							case "preferredLanguageCode":
								fieldIndex = 4;
								break;
							case "amazonSessionId":
								fieldIndex = 2;
								break;
							default:
								break;
							}
				
							switch(fieldIndex) 
							{
							case 0:
								// The parser is read from its current value token, so it must not
								// be advanced again between here and the nextToken call above.
								builder.ipAddress = innerToken == JsonToken.VALUE_NULL ? null : (String)this.mIpAddressParser.parse(jsonParser);
								break;
							case 1:
								builder.identityContext = innerToken == JsonToken.VALUE_NULL ? null : (String)this.mStringParser.parse(jsonParser);;
								break;
							case 2:
								builder.amazonSessionId = innerToken == JsonToken.VALUE_NULL ? null : (String)this.mStringParser.parse(jsonParser);;
								break;
							case 3:
								builder.geoToken = innerToken == JsonToken.VALUE_NULL ? null : (String)this.mStringParser.parse(jsonParser);;
								break;
							case 4:
								builder.preferredLanguageCode = innerToken == JsonToken.VALUE_NULL ? null : (String)this.mStringParser.parse(jsonParser);;
								break;
							default:
								// skipChildren consumes a whole nested object or array for an
								// unknown key, such as "x" in the example above; for a scalar
								// value it does nothing.
								jsonParser.skipChildren();
								break;
							}
						} catch (JsonContractException jsonContractException) {
							// Reports the failing key through ServiceTypesProxy and keeps reading;
							// a required field that failed stays absent in the result.
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, currentFieldName +
									" failed to parse when parsing Customer so we may drop this from the response " +
									"(if field was required). Will try to continue parsing.");
						}
					}
				}
			}
		}
	}
}
