/*
 * Defines the general invalid-request error that the pid, vcid and encrypted marketplace id errors
 * extend, adding no data to TTSException beyond the inherited message. Its Builder is empty and
 * has no build method, so the Parser creates instances with the constructor directly. The Parser
 * reads only the "message" key, either token by token from a JsonParser or field by field from a
 * JsonNode. It wraps each public parse in a begin/end trace and reports a field contract error
 * without stopping.
 */
package com.amazon.atvtransitiontimecodeservice;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TTSInvalidRequestException extends TTSException {

	public TTSInvalidRequestException(Builder builder) {
		super(builder);
	}

	/**
	 * Declares no fields or build method; message and any other state come from
	 * TTSException.Builder.
	 */
	public static class Builder extends TTSException.Builder {
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }
		// Objects of the three subclasses pass this instanceof test, after which TTSException's
		// equals makes the decision.
		if (!(obj instanceof TTSInvalidRequestException)) { return false; }
		final TTSInvalidRequestException that = (TTSInvalidRequestException)obj;
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Hashes to 31 + super.hashCode(); the subclasses add a further 31 on top of this value.
		return Arrays.hashCode(new Object[] {
				super.hashCode()
		});
	}

	@Override
	public String toString() {
		// Prints only the simple class name and empty braces, without the message.
		return MoreObjects.toStringHelper(this)

				.toString();
	}

	public static class Parser extends JacksonJsonParserBase<TTSInvalidRequestException> {

		private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		private TTSInvalidRequestException parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			// Callers must have the parser on START_OBJECT; otherwise the validator fails before
			// the loop starts.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
				switch (token) {
					case FIELD_NAME:
						final String fieldName = jp.getCurrentName();
						// Advances from the field name to its value before the value is inspected.
						jp.nextToken();
						final JsonToken currentToken = jp.getCurrentToken();
						try {
							switch (fieldName) {
								case "message":
									// A JSON null becomes a null message; with duplicate keys the
									// last value wins.
									builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
									break;
								default:
									// Skips nested content of unknown object or array values so
									// that their inner names are not read as fields at this level.
									jp.skipChildren();
							}
						} catch (JsonContractException jce) {
							// The contract error is reported through the proxy and swallowed,
							// leaving the message as it was.
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TTSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
						}
						break;
					default:
						break;
				}
			}
			// Built with the constructor because this Builder has no build method.
			return new TTSInvalidRequestException(builder);
		}

		private TTSInvalidRequestException parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(jsonNode, "TTSInvalidRequestException");
			final Builder builder = new Builder();
			final Iterator<String> fieldNames = jsonNode.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				// Unknown keys are ignored outright, since the fully built tree needs no skipping.
				final JsonNode currentNode = jsonNode.get(fieldName);
				try {
					switch (fieldName) {
						case "message":
							builder.message = currentNode.isNull() ? null : merrorMessageParser.parse(currentNode);
							break;
						default:
							break;
					}
				} catch (JsonContractException jce) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TTSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// The constructor is used for the same reason as in the streaming path; an empty
			// object gives an instance with no message set.
			return new TTSInvalidRequestException(builder);
		}

		@Override
		public TTSInvalidRequestException parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			// The finally below ends this trace even if parseInternal throws.
			final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TTSInvalidRequestException:Parse");
			try {
				return parseInternal(jp);
			}
			finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		@Override
		public TTSInvalidRequestException parse(final JsonNode jsonNode) throws IOException, JsonContractException {
			// The ":ParseTree" label separates tree parses from streaming ":Parse" traces.
			final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TTSInvalidRequestException:ParseTree");
			try {
				return parseInternal(jsonNode);
			}
			finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}
	}
}
