/*
 * Models a set of conditions on bitrate adaptation, codec, dynamic range and frame rate, each an
 * optional enum value, and reads it from JSON. EncodingMajorVersionCapability parses lists of
 * these for its allowed and excluded settings. The nested Parser fills a mutable Builder from a
 * Jackson tree node or a streaming parser, then passes it to the private constructor, which wraps
 * each value in Optional. No field is required, so an empty JSON object yields an instance with
 * all four values absent. Both parse entry points run inside a trace on the shared
 * ServiceTypesProxy singleton.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRate;
import com.amazon.urlvending.types.HdrFormat;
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

public class EncodingMajorVersionCapabilityConditionalSettings {
	/**
	 * Absent when the JSON field was missing, null, or rejected by the enum parser; the other
	 * three fields follow the same rule.
	 */
	public final Optional<BitrateAdaptation> bitrateAdaptation;
	
	public final Optional<Encode> codec;
	
	public final Optional<HdrFormat> dynamicRange;
	
	public final Optional<FrameRate> frameRate;
	
	/**
	 * Performs no checks, so any combination is valid, including all four values null.
	 */
	private EncodingMajorVersionCapabilityConditionalSettings(final EncodingMajorVersionCapabilityConditionalSettings.Builder builder) {
		bitrateAdaptation = Optional.fromNullable(builder.bitrateAdaptation);
		codec = Optional.fromNullable(builder.codec);
		dynamicRange = Optional.fromNullable(builder.dynamicRange);
		frameRate = Optional.fromNullable(builder.frameRate);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof EncodingMajorVersionCapabilityConditionalSettings)) {
			return false;
		}
		EncodingMajorVersionCapabilityConditionalSettings other = (EncodingMajorVersionCapabilityConditionalSettings) obj;
		// Each enum is compared through its Optional, so two instances with all four values absent
		// are equal.
		return Objects.equal(this.bitrateAdaptation, other.bitrateAdaptation) &&
			Objects.equal(this.codec, other.codec) &&
			Objects.equal(this.dynamicRange, other.dynamicRange) &&
			Objects.equal(this.frameRate, other.frameRate);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, keeping hash codes consistent with
		// equality.
		return Arrays.hashCode(new Object[] {
			this.bitrateAdaptation,
			this.codec,
			this.dynamicRange,
			this.frameRate
		});
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("bitrateAdaptation", this.bitrateAdaptation)
			.add("codec", this.codec)
			.add("dynamicRange", this.dynamicRange)
			.add("frameRate", this.frameRate)
			.toString();
	}
	
	/**
	 * Plain mutable holder; a null field means the value was not seen, was JSON null or failed to
	 * parse.
	 */
	public static class Builder {
		public BitrateAdaptation bitrateAdaptation;
		
		public Encode codec;
		
		public HdrFormat dynamicRange;
		
		public FrameRate frameRate;
	}
	
	public static class Parser extends JacksonJsonParserBase<EncodingMajorVersionCapabilityConditionalSettings> {
		/**
		 * Each enum parser is created once per Parser instance and reused for every object that
		 * Parser reads.
		 */
		private final EnumParser<HdrFormat> mHdrFormatParser = new EnumParser<>(HdrFormat.class);
		private final EnumParser<FrameRate> mFrameRateParser = new EnumParser<>(FrameRate.class);
		private final EnumParser<Encode> mEncodeParser = new EnumParser<>(Encode.class);
		private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser = new EnumParser<>(BitrateAdaptation.class);
		
		public Parser(final ObjectMapper mapper) {
			super(mapper);
		}
		
		@Override
		public EncodingMajorVersionCapabilityConditionalSettings parse(final JsonParser parser)
			throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The finally block closes this trace even when parseInternal throws.
			final Object token = serviceTypesProxy.beginTrace("EncodingMajorVersionCapabilityConditionalSettings:Parse");
			try {
				return parseInternal(parser);
			} finally {
				serviceTypesProxy.endTrace(token);
			}
		}
		
		@Override
		public EncodingMajorVersionCapabilityConditionalSettings parse(final JsonNode node)
			throws IOException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object token = serviceTypesProxy.beginTrace("EncodingMajorVersionCapabilityConditionalSettings:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				serviceTypesProxy.endTrace(token);
			}
		}
		
		/**
		 * Tree path: field names that match no case fall through the switch and are ignored.
		 */
		private EncodingMajorVersionCapabilityConditionalSettings parseInternal(final JsonNode node)
			throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "EncodingMajorVersionCapabilityConditionalSettings");
			final EncodingMajorVersionCapabilityConditionalSettings.Builder builder = new EncodingMajorVersionCapabilityConditionalSettings.Builder();
			final Iterator<String> nodeFieldNamesIterator = node.fieldNames();
			while (nodeFieldNamesIterator.hasNext()) {
				final String fieldName = nodeFieldNamesIterator.next();
				final JsonNode fieldNode = node.get(fieldName);
				try {
					switch (fieldName) {
						case "bitrateAdaptation":
							// JSON null is treated like a missing field; for example, {"codec":
							// null} gives an instance with all four values absent, equal to one
							// parsed from {}.
							builder.bitrateAdaptation = fieldNode.isNull()
									? null
									: mBitrateAdaptationParser.parse(fieldNode);
							break;
						case "codec":
							builder.codec = fieldNode.isNull()
									? null
									: mEncodeParser.parse(fieldNode);
							break;
						case "dynamicRange":
							builder.dynamicRange = fieldNode.isNull()
									? null
									: mHdrFormatParser.parse(fieldNode);
							break;
						case "frameRate":
							builder.frameRate = fieldNode.isNull()
									? null
									: mFrameRateParser.parse(fieldNode);
							break;
					}
				} catch (JsonContractException e) {
					// A field whose value fails to parse is reported and left unset, and parsing
					// continues; since no field is required, the object is still built.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EncodingMajorVersionCapabilityConditionalSettings "
						+ "so we may drop this from the response (if field was required). "
						+ "Will try to continue parsing.");
				}
			}
			// Unlike the capability parser, there is no required-field check here, so this always
			// returns an instance once the loop finishes.
			return new EncodingMajorVersionCapabilityConditionalSettings(builder);
		}
		
		/**
		 * Streaming path: the parser must be positioned on this object's START_OBJECT token, which
		 * the next check enforces.
		 */
		private EncodingMajorVersionCapabilityConditionalSettings parseInternal(final JsonParser parser)
			throws IOException, JsonParseException, JsonContractException {
			final EncodingMajorVersionCapabilityConditionalSettings.Builder builder = new EncodingMajorVersionCapabilityConditionalSettings.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			while (JsonValidator.isInsideObject(parser.nextToken())) {
				if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					// Moves from the field name onto its value, so the null test and the enum
					// parser see the value token.
					parser.nextToken();
					final JsonToken fieldToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "bitrateAdaptation":
								// A repeated key in the stream overwrites the earlier value, and a
								// later null clears it.
								builder.bitrateAdaptation = fieldToken == JsonToken.VALUE_NULL
										? null
										: mBitrateAdaptationParser.parse(parser);
								break;
							case "codec":
								builder.codec = fieldToken == JsonToken.VALUE_NULL
										? null
										: mEncodeParser.parse(parser);
								break;
							case "dynamicRange":
								builder.dynamicRange = fieldToken == JsonToken.VALUE_NULL
										? null
										: mHdrFormatParser.parse(parser);
								break;
							case "frameRate":
								builder.frameRate = fieldToken == JsonToken.VALUE_NULL
										? null
										: mFrameRateParser.parse(parser);
								break;
							default:
								// Skips the nested tokens of an unknown object or array value, so
								// they are not taken for this object's fields; it does nothing for
								// scalar values.
								parser.skipChildren();
								break;
						}
					} catch (JsonContractException e) {
						// Reported and skipped as in the tree path; the field keeps any earlier
						// value, and parsing goes on to the next field.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EncodingMajorVersionCapabilityConditionalSettings "
							+ "so we may drop this from the response (if field was required). "
							+ "Will try to continue parsing.");
					}
				}
			}
			return new EncodingMajorVersionCapabilityConditionalSettings(builder);
		}
	}
}
