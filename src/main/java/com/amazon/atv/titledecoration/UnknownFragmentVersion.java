/*
 * Models an error that carries only an optional message and is decoded from JSON. Storage for the
 * message comes from BadSchemeConfiguration and its Builder. Parsing goes through one of two
 * private routines, one over a Jackson tree and one over a streaming parser, each wrapped by a
 * traced public parse method. Both routines copy "message" into the builder, ignore other keys,
 * and log contract failures without stopping. They finish with builder.build().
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

public class UnknownFragmentVersion extends BadSchemeConfiguration {

	/**
	 * Delegates all state to BadSchemeConfiguration; the constructor is private so build() is the
	 * entry point.
	 */
	private UnknownFragmentVersion(final Builder builder) {
		super(builder);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		// Rejects objects that are not this exact class or a subclass before delegating to the
		// parent comparison.
		if (!(other instanceof UnknownFragmentVersion)) {
			return false;
		}

		UnknownFragmentVersion that = (UnknownFragmentVersion) other;
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		// Produces 31 + super.hashCode(), staying consistent with equals, which defers to the
		// parent.
		return Arrays.hashCode(new Object[]{super.hashCode()});
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.toString();
	}

	/**
	 * Builder for {@link UnknownFragmentVersion}
	 */
	public static class Builder extends BadSchemeConfiguration.Builder {

		/**
		 * Builds from whatever message the inherited builder field holds, possibly null.
		 */
		public UnknownFragmentVersion build() {
			return new UnknownFragmentVersion(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<UnknownFragmentVersion> {
		private final SimpleParsers.StringParser mStringParser;

		public Parser(ObjectMapper objectMapper) {
			super(objectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		private UnknownFragmentVersion parseInternal(JsonNode jsonNode)
		throws IOException, JsonContractException {
			// Anything other than a JSON object is rejected up front.
			JsonParsingUtils.throwIfNotObject(jsonNode, "UnknownFragmentVersion");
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
						// A null node leaves message null; a non-string value may raise
						// JsonContractException in the string parser, which the catch handles.
						builder.message = currentFieldValue.isNull() ? null : mStringParser.parse(currentFieldValue);
						break;
					default:
						// Other keys are passed over silently.
						continue;
					}

				} catch (final JsonContractException e) {
					// After logging, the loop goes on with the next field name instead of failing
					// the whole object.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing UnknownFragmentVersion so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Override
		public UnknownFragmentVersion parse(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			// Begins a trace that finally ends, so failed parses are still closed out.
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UnknownFragmentVersion:Parse");
			try {
				return parseInternal(jp);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		@Override
		public UnknownFragmentVersion parse(JsonNode jsonNode) throws IOException, JsonContractException {
			Object parserTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UnknownFragmentVersion:ParseTree");
			try {
				return parseInternal(jsonNode);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(parserTraceToken);
			}
		}

		private UnknownFragmentVersion parseInternal(JsonParser jp)
		throws IOException, JsonParseException, JsonContractException {
			JsonToken currentToken;
			String currentFieldName = null;
			final Builder builder = new Builder();

			// Precondition: the stream is positioned on the object's START_OBJECT token.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

			// Loops until JsonValidator.isInsideObject reports the end of the object, ignoring
			// tokens that are not field names.
			while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
				if (currentToken != JsonToken.FIELD_NAME) {
					continue;
				}
				currentFieldName = jp.getCurrentName();

				// Moves onto the value so VALUE_NULL can be detected and the string parser reads
				// from the value token.
				jp.nextToken();
				currentToken = jp.getCurrentToken();

				try {
					switch (currentFieldName) {
					case "message":
						builder.message = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
						break;
					default:
						// Skipping children of an unknown key avoids reading a nested object's
						// names as top-level fields.
						jp.skipChildren();
						continue;
					}

				} catch (final JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName +
							" failed to parse when parsing UnknownFragmentVersion so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// An empty object, or one whose message failed to parse, still builds an instance with
			// no message.
			return builder.build();
		}
	}
}
