/*
 * Holds an optional error message and builds it from JSON, either from a Jackson tree node or from
 * a streaming parser positioned on an object. Both parse entry points wrap the work in a trace
 * span. Each builds the object through a mutable Builder whose null message becomes an absent
 * Optional. Unknown fields are ignored, and a field that fails its contract check is logged and
 * left unset, so a partly bad payload still yields an instance.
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class InvalidArgumentException {

	/**
	 * Absent when the JSON omitted "message", gave it as null, or its value failed to parse.
	 */
	public final Optional<String> message;

	private InvalidArgumentException(final Builder builder) {
		// Optional.fromNullable turns a null builder value into Optional.absent(), so callers
		// never see a null field.
		message = Optional.fromNullable(builder.message);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(other instanceof InvalidArgumentException)) {
			return false;
		}

		InvalidArgumentException that = (InvalidArgumentException) other;
		return Objects.equal(this.message, that.message);
	}

	@Override
	public int hashCode() {
		// Hashes a one-element array, giving 31 + message.hashCode(); this agrees with equals,
		// which compares only message.
		return Arrays.hashCode(new Object[]{message});
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.add("message", message)
		.toString();
	}

	/**
	 * Builder for {@link InvalidArgumentException}
	 */
	public static class Builder {
		/**
		 * (optional)
		 */
		public String message;
	}

	public static class Parser extends JacksonJsonParserBase<InvalidArgumentException> {
		/**
		 * The shared StringParser singleton reads the "message" value in both the tree and
		 * streaming paths.
		 */
		private final SimpleParsers.StringParser merrorMessageParser;

		public Parser(ObjectMapper objectMapper) {
			super(objectMapper);
			merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
		}

		private InvalidArgumentException parseInternal(JsonNode jsonNode)
		throws IOException, JsonContractException {
			// Rejects arrays, scalars and other non-object nodes before any field is read.
			JsonParsingUtils.throwIfNotObject(jsonNode, "InvalidArgumentException");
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
						// A JSON null is stored as null rather than passed to the string parser,
						// which yields an absent message.
						builder.message = currentFieldValue.isNull() ? null : merrorMessageParser.parse(currentFieldValue);
						break;
					default:
						// Unrecognised field names are skipped without error, so new server fields
						// do not break parsing.
						continue;
					}

				} catch (final JsonContractException e) {
					// Only JsonContractException is caught here; the field keeps whatever value it
					// had, and the loop moves on to the next name.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing InvalidArgumentException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return new InvalidArgumentException(builder);
		}

		@Override
		public InvalidArgumentException parse(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			// The token from beginTrace is closed in finally, so the trace ends even when parsing
			// throws.
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidArgumentException:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		@Override
		public InvalidArgumentException parse(JsonNode jsonNode) throws IOException, JsonContractException {
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InvalidArgumentException:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		private InvalidArgumentException parseInternal(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			JsonToken currentToken;
			String currentFieldName = null;
			final Builder builder = new Builder();

			// Precondition: the parser's current token must already be START_OBJECT, so the caller
			// must have advanced onto the object.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

			// Reads tokens until JsonValidator.isInsideObject reports that the object has ended;
			// anything other than a field name is passed over.
			while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
				if (currentToken != JsonToken.FIELD_NAME) {
					continue;
				}
				currentFieldName = jp.getCurrentName();

				// Moves from the field name onto its value, so the value parser starts at the
				// right token.
				jp.nextToken();
				currentToken = jp.getCurrentToken();

				try {
					switch (currentFieldName) {
					case "message":
						// If "message" appears twice, the later value overwrites the earlier one
						// unless that later value fails to parse.
						builder.message = currentToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
						break;
					default:
						// skipChildren jumps past a nested object or array, so its inner field
						// names are not mistaken for fields of this object.
						jp.skipChildren();
						continue;
					}

				} catch (final JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing InvalidArgumentException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return new InvalidArgumentException(builder);
		}
	}
}
