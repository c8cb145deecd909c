/*
 * Holds a playback fragment with no state beyond PlaybackFragment and reads it from JSON through
 * its nested Parser, from a streaming JsonParser or a JsonNode tree. Each public parse opens a
 * named trace, delegates to a private parseInternal and closes the trace. The internal methods
 * collect "version" and "validUntil" into a Builder, log and skip per-field contract errors, and
 * require a version. They then call the private constructor.
 */
package com.amazon.atv.title.v1.fragment.playback.v6;

import com.amazon.atv.title.v1.PlaybackFragment;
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

public class PlaybackFragmentV6 extends PlaybackFragment {

	private PlaybackFragmentV6(Builder builder) {
		super(builder);
	}

	/**
	 * Adds no fields; Parser fills the inherited version and validUntil fields directly.
	 */
	public static class Builder extends PlaybackFragment.Builder {}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// A subclass check rather than a class comparison, so only PlaybackFragmentV6 instances
		// reach the parent's equals; null fails here too.
		if (!(obj instanceof PlaybackFragmentV6)) {
			return false;
		}

		PlaybackFragmentV6 that = (PlaybackFragmentV6) obj;
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Same value as 31 + super.hashCode(), wrapping on overflow.
		return Arrays.hashCode(new Object[]{super.hashCode()});
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).toString();
	}

	// Parser class
	public static class Parser extends JacksonJsonParserBase<PlaybackFragmentV6> {
		private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
		private final SimpleParsers.StringParser mValidUntilTimestampParser = mFragmentVersionParser;

		public Parser(ObjectMapper parser) {
			super(parser);
		}

		@Override
		public PlaybackFragmentV6 parse(final JsonParser parser)
				throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// Named ":Parse" for the streaming path and ":ParseTree" for the tree path so the two
			// traces can be told apart; endTrace runs in finally.
			final Object parse = proxy.beginTrace("PlaybackFragmentV6:Parse");
			try {
				return parseInternal(parser);
			} finally {
				proxy.endTrace(parse);
			}
		}

		@Override
		public PlaybackFragmentV6 parse(final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object parse = proxy.beginTrace("PlaybackFragmentV6:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(parse);
			}
		}

		private PlaybackFragmentV6 parseInternal(final JsonParser parser)
				throws IOException, JsonParseException, JsonContractException {

			final Builder builder = new Builder();

			// Fails unless the parser is already positioned on START_OBJECT; this method does not
			// advance to it itself.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				switch (token) {
					case FIELD_NAME:
						final String fieldName = parser.getCurrentName();
						// Without this step the value parsers would see the FIELD_NAME token
						// instead of the value.
						parser.nextToken();
						final JsonToken fieldValueToken = parser.getCurrentToken();
						try {
							switch (fieldName) {
								case "version":
									builder.version = fieldValueToken == JsonToken.VALUE_NULL ? null
											: mFragmentVersionParser.parse(parser);
									break;
								case "validUntil":
									builder.validUntil = fieldValueToken == JsonToken.VALUE_NULL ? null
											: mValidUntilTimestampParser.parse(parser);
									break;
								default:
									// Skips a nested object or array wholesale so its inner
									// FIELD_NAME tokens are not mistaken for keys of this object.
									parser.skipChildren();
									break;
							}
						} catch (final JsonContractException ex) {
							// Contract failures are logged per field and parsing carries on; the
							// field keeps whatever the builder already held.
							ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
									fieldName + " failed to parse when parsing " +
											"PlaybackFragmentV6"
											+
											" so we may drop this from the response (if field was required). Will try to"
											+
											" continue parsing.");
						}
						break;
					default:
						break;
				}
			}

			// Version is required, so this check sees the outcome of a JSON null, an absent key or
			// a failed parse alike.
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			return new PlaybackFragmentV6(builder);
		}

		private PlaybackFragmentV6 parseInternal(final JsonNode root) throws IOException, JsonContractException {
			// Non-object roots such as arrays or text are rejected before a Builder is created.
			JsonParsingUtils.throwIfNotObject(root, "PlaybackFragmentV6");

			final Builder builder = new Builder();

			for (final Iterator<String> fieldNameIter = root.fieldNames(); fieldNameIter.hasNext(); ) {
				final String fieldName = fieldNameIter.next();
				final JsonNode fieldNode = root.get(fieldName);

				try {
					switch (fieldName) {
						case "version":
							builder.version = fieldNode.isNull() ? null : mFragmentVersionParser.parse(fieldNode);
							break;
						case "validUntil":
							builder.validUntil =
									fieldNode.isNull() ? null : mValidUntilTimestampParser.parse(fieldNode);
							break;
						default:
							// Unrecognized keys need no skipping here because the tree already
							// holds every value.
							break;
					}
				} catch (final JsonContractException ex) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
							"PlaybackFragmentV6" +
							" so we may drop this from the response (if field was required). Will try to continue " +
							"parsing.");
				}
			}

			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			return new PlaybackFragmentV6(builder);
		}
	}


}
