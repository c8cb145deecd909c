/*
 * Wraps a single optional string payload named "data" and reads it from JSON through two paths.
 * One path walks an already built Jackson tree. The other consumes a streaming parser that must
 * sit on the object's opening brace. Both paths fill a Builder, then copy it into an immutable
 * instance whose null value becomes an absent Optional. Fields other than "data" are ignored, and
 * a "data" value that breaks its contract is logged and dropped rather than failing the whole
 * parse.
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

public class RawResponse {

	/**
	 * Absent if "data" was missing, null in the JSON, or rejected by the string parser.
	 */
	public final Optional<String> data;

	private RawResponse(final Builder builder) {
		// The builder's null is turned into Optional.absent() here.
		data = Optional.fromNullable(builder.data);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof RawResponse)) {
			return false;
		}

		RawResponse that = (RawResponse) other;
		// Optional values compare equal when both are absent or both hold equal strings.
		return Objects.equal(this.data, that.data);
	}

	@Override
	public int hashCode() {
		// Equals 31 + data.hashCode(), matching equals, which looks only at data.
		return Arrays.hashCode(new Object[]{data});
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.add("data", data)
		.toString();
	}

	/**
	 * Builder for {@link RawResponse}
	 */
	public static class Builder {
		/**
		 * (optional)
		 */
		public String data;
	}

	public static class Parser extends JacksonJsonParserBase<RawResponse> {
		private final SimpleParsers.StringParser mStringParser;

		public Parser(ObjectMapper objectMapper) {
			super(objectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		private RawResponse parseInternal(JsonNode jsonNode)
		throws IOException, JsonContractException {
			// Fails fast unless the node is a JSON object.
			JsonParsingUtils.throwIfNotObject(jsonNode, "RawResponse");
			String currentFieldName = null;
			JsonNode currentFieldValue = null;
			final Builder builder = new Builder();

			final Iterator<String> namesIterator = jsonNode.fieldNames();
			while (namesIterator.hasNext()) {
				try {
					currentFieldName = namesIterator.next();
					currentFieldValue = jsonNode.get(currentFieldName);

					switch (currentFieldName) {
					case "data":
						// Explicit JSON null bypasses the string parser and leaves data unset.
						builder.data = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
						break;
					default:
						// Unknown keys are ignored in the tree walk; the tree needs no skipping.
						continue;
					}

				} catch (final JsonContractException e) {
					// The exception is reported through ServiceTypesProxy with the failing field
					// name, and iteration continues with the remaining names.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing RawResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return new RawResponse(builder);
		}

		@Override
		public RawResponse parse(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			// The finally block pairs every beginTrace with endTrace, including on IOException or
			// parse failure.
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RawResponse:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		@Override
		public RawResponse parse(JsonNode jsonNode) throws IOException, JsonContractException {
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("RawResponse:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		private RawResponse parseInternal(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			JsonToken currentToken;
			String currentFieldName = null;
			final Builder builder = new Builder();

			// Requires the caller to have advanced the parser to START_OBJECT before calling
			// parse.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

			// Non-field tokens are skipped until the validator reports the end of the object.
			while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
				if (currentToken != JsonToken.FIELD_NAME) {
					continue;
				}
				currentFieldName = jp.getCurrentName();

				// Steps onto the value token so the null check and mStringParser both see the
				// value, not the name.
				jp.nextToken();
				currentToken = jp.getCurrentToken();

				try {
					switch (currentFieldName) {
					case "data":
						builder.data = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
						break;
					default:
						// Skips a whole nested structure under an unknown key so the streaming
						// loop stays aligned on this object's fields.
						jp.skipChildren();
						continue;
					}

				} catch (final JsonContractException e) {
					// IOException and JsonParseException are not caught and still abort the parse;
					// only contract errors are tolerated.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing RawResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return new RawResponse(builder);
		}
	}
}
