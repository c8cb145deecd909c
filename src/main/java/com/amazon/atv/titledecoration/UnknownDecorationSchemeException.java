/*
 * Represents an error carrying an optional message and reads it from JSON. The message field and
 * its storage belong to DecorationException and its Builder. This class adds a build() step and
 * two parse entry points, over a Jackson tree node or a streaming parser positioned at an object.
 * Both paths set builder.message, ignore other keys, and log and continue on a field contract
 * failure. Each returns builder.build(), so a partly invalid payload still produces an instance.
 */
package com.amazon.atv.titledecoration;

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

public class UnknownDecorationSchemeException extends DecorationException {

	/**
	 * State comes only from the DecorationException constructor; this class adds no fields.
	 */
	private UnknownDecorationSchemeException(final Builder builder) {
		super(builder);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		// The instanceof check against this class comes first, so an instance of the parent class
		// alone is not equal to this one, and only then is super.equals consulted.
		if (!(other instanceof UnknownDecorationSchemeException)) {
			return false;
		}

		UnknownDecorationSchemeException that = (UnknownDecorationSchemeException) other;
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		// Wraps the parent hash in a one-element array, so the result is 31 + super.hashCode().
		return Arrays.hashCode(new Object[]{super.hashCode()});
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.toString();
	}

	/**
	 * Builder for {@link UnknownDecorationSchemeException}
	 */
	public static class Builder extends DecorationException.Builder {

		/**
		 * The only way to create an instance, because the constructor is private.
		 */
		public UnknownDecorationSchemeException build() {
			return new UnknownDecorationSchemeException(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<UnknownDecorationSchemeException> {
		private final SimpleParsers.StringParser mStringParser;

		public Parser(ObjectMapper objectMapper) {
			super(objectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		private UnknownDecorationSchemeException parseInternal(JsonNode jsonNode)
		throws IOException, JsonContractException {
			// Throws unless the node is a JSON object.
			JsonParsingUtils.throwIfNotObject(jsonNode, "UnknownDecorationSchemeException");
			String currentFieldName = null;
			JsonNode currentFieldValue = null;
			final Builder builder = new Builder();

			final Iterator<String> namesIterator = jsonNode.fieldNames();
			while (namesIterator.hasNext()) {
				try {
					currentFieldName = namesIterator.next();
					currentFieldValue = jsonNode.get(currentFieldName);

					switch (currentFieldName) {
					case "message":
						// JSON null leaves message null in the builder; other values go through
						// the string parser, whose contract failure lands in the catch below.
						builder.message = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
						break;
					default:
						// Keys other than "message" are ignored.
						continue;
					}

				} catch (final JsonContractException e) {
					// Logs the failing field name and keeps iterating, so message stays at its
					// previous value, null if it was never set.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing UnknownDecorationSchemeException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Builds even when no fields were recognised; an empty object yields an instance with
			// no message.
			return builder.build();
		}

		@Override
		public UnknownDecorationSchemeException parse(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			// The trace token is ended in finally so the trace closes on both success and failure.
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UnknownDecorationSchemeException:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		@Override
		public UnknownDecorationSchemeException parse(JsonNode jsonNode) throws IOException, JsonContractException {
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UnknownDecorationSchemeException:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		private UnknownDecorationSchemeException parseInternal(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			JsonToken currentToken;
			String currentFieldName = null;
			final Builder builder = new Builder();

			// The parser must already be on START_OBJECT; otherwise JsonValidator.checkEqual
			// rejects it before any field is read.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

			// Advances token by token and passes over anything that is not a field name, stopping
			// when the validator says the object is finished.
			while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
				if (currentToken != JsonToken.FIELD_NAME) {
					continue;
				}
				currentFieldName = jp.getCurrentName();

				// Positions the parser on the field's value before the null check and string
				// parse.
				jp.nextToken();
				currentToken = jp.getCurrentToken();

				try {
					switch (currentFieldName) {
					case "message":
						builder.message = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
						break;
					default:
						// Consumes an unknown nested object or array in full so later tokens are
						// read as this object's fields.
						jp.skipChildren();
						continue;
					}

				} catch (final JsonContractException e) {
					// A duplicate "message" key overwrites an earlier one; if the later one fails,
					// the earlier value survives because only the catch runs.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing UnknownDecorationSchemeException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}
	}
}
