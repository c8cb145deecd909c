/*
 * Models one encoding major version capability, a required version string plus two optional lists
 * of conditional settings, and reads it from JSON. The nested Parser fills a mutable Builder field
 * by field, either from a Jackson tree node or from a streaming parser. It then hands the Builder
 * to the private constructor, which wraps the lists in Optional and rejects a null version. Both
 * parse entry points run their work inside a trace that is begun and ended on the shared
 * ServiceTypesProxy singleton.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class EncodingMajorVersionCapability {
	/**
	 * Never null once constructed, because the constructor rejects a null version.
	 */
	public final String encodingMajorVersion;
	
	/**
	 * Absent when the JSON field was missing, null or failed to parse; an empty JSON array instead
	 * gives a present empty list, and equals treats the two as different.
	 */
	public final Optional<ImmutableList<EncodingMajorVersionCapabilityConditionalSettings>> allowedSettings;
	
	public final Optional<ImmutableList<EncodingMajorVersionCapabilityConditionalSettings>> excludedSettings;
	
	/**
	 * Only the nested Parser can call this, since it is private; the Builder's values are copied
	 * into final fields, so later assignments to the Builder do not reach the built instance.
	 */
	private EncodingMajorVersionCapability(final EncodingMajorVersionCapability.Builder builder) {
		// Throws NullPointerException with this message when the version was never set, so no
		// instance exists without a version.
		encodingMajorVersion = Preconditions.checkNotNull(builder.encodingMajorVersion, "Unexpected null field: encodingMajorVersion");
		allowedSettings = Optional.fromNullable(builder.allowedSettings);
		excludedSettings = Optional.fromNullable(builder.excludedSettings);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof EncodingMajorVersionCapability)) {
			return false;
		}
		EncodingMajorVersionCapability other = (EncodingMajorVersionCapability) obj;
		// Compares the Optionals, so two absent lists match, but an absent list and a present
		// empty list do not.
		return Objects.equal(this.encodingMajorVersion, other.encodingMajorVersion) &&
			Objects.equal(this.allowedSettings, other.allowedSettings) &&
			Objects.equal(this.excludedSettings, other.excludedSettings);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal instances get equal hash
		// codes.
		return Arrays.hashCode(new Object[] {
			this.encodingMajorVersion,
			this.allowedSettings,
			this.excludedSettings
		});
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("encodingMajorVersion", this.encodingMajorVersion)
			.add("allowedSettings", this.allowedSettings)
			.add("excludedSettings", this.excludedSettings)
			.toString();
	}
	
	/**
	 * Plain mutable holder with no checks of its own; a null field means the value was not seen,
	 * was JSON null or failed to parse, and the only check happens in the constructor.
	 */
	public static class Builder {
		public String encodingMajorVersion;
		
		public ImmutableList<EncodingMajorVersionCapabilityConditionalSettings> allowedSettings;
		
		public ImmutableList<EncodingMajorVersionCapabilityConditionalSettings> excludedSettings;
	}
	
	public static class Parser extends JacksonJsonParserBase<EncodingMajorVersionCapability> {
		/**
		 * Built once per Parser around a settings parser that shares this mapper, and reused for
		 * both the allowed and the excluded lists.
		 */
		private final ListParser<EncodingMajorVersionCapabilityConditionalSettings> mEncodingMajorVersionCapabilityConditionalSettingsListParser;
		private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
		
		public Parser(final ObjectMapper mapper) {
			super(mapper);
			mEncodingMajorVersionCapabilityConditionalSettingsListParser = ListParser.newParser(
				new EncodingMajorVersionCapabilityConditionalSettings.Parser(mapper));
		}
		
		@Override
		public EncodingMajorVersionCapability parse(final JsonParser parser)
			throws IOException, JsonParseException, JsonContractException {
			// The finally block ends the trace even when parseInternal throws, for example when
			// the version is missing.
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object token = serviceTypesProxy.beginTrace("EncodingMajorVersionCapability:Parse");
			try {
				return parseInternal(parser);
			} finally {
				serviceTypesProxy.endTrace(token);
			}
		}
		
		@Override
		public EncodingMajorVersionCapability parse(final JsonNode node)
			throws IOException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object token = serviceTypesProxy.beginTrace("EncodingMajorVersionCapability:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				serviceTypesProxy.endTrace(token);
			}
		}
		
		/**
		 * Tree path: a field name that matches no case falls through the switch and is ignored,
		 * and no skipping is needed because the tree is already fully built.
		 */
		private EncodingMajorVersionCapability parseInternal(final JsonNode node)
			throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "EncodingMajorVersionCapability");
			final EncodingMajorVersionCapability.Builder builder = new EncodingMajorVersionCapability.Builder();
			final Iterator<String> nodeFieldNamesIterator = node.fieldNames();
			while (nodeFieldNamesIterator.hasNext()) {
				final String fieldName = nodeFieldNamesIterator.next();
				final JsonNode fieldNode = node.get(fieldName);
				try {
					switch (fieldName) {
						case "encodingMajorVersion":
							// An explicit JSON null is stored as null, the same as a missing
							// field, so for the version it ends at the required-field check below.
							builder.encodingMajorVersion = fieldNode.isNull()
									? null
									: mStringParser.parse(fieldNode);
							break;
						case "allowedSettings":
							builder.allowedSettings = fieldNode.isNull()
									? null
									: mEncodingMajorVersionCapabilityConditionalSettingsListParser.parse(fieldNode);
							break;
						case "excludedSettings":
							builder.excludedSettings = fieldNode.isNull()
									? null
									: mEncodingMajorVersionCapabilityConditionalSettingsListParser.parse(fieldNode);
							break;
					}
				} catch (JsonContractException e) {
					// A field that breaks its contract is reported here and left unset, and the
					// loop goes on with the remaining fields instead of failing the whole object.
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EncodingMajorVersionCapability "
						+ "so we may drop this from the response (if field was required). "
						+ "Will try to continue parsing.");
				}
			}
			// If the version was missing, null or failed to parse, the constructor's own check
			// would throw next, so a usable instance always carries a version.
			JsonParsingUtils.checkNotNull(builder.encodingMajorVersion, this, "encodingMajorVersion");
			return new EncodingMajorVersionCapability(builder);
		}
		
		/**
		 * Streaming path: the caller must leave the parser on this object's START_OBJECT token,
		 * which the next check enforces, and this method consumes the object's tokens.
		 */
		private EncodingMajorVersionCapability parseInternal(final JsonParser parser)
			throws IOException, JsonParseException, JsonContractException {
			final EncodingMajorVersionCapability.Builder builder = new EncodingMajorVersionCapability.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			// Each pass advances one token and acts only on FIELD_NAME tokens; value tokens are
			// consumed by the sub-parsers or by skipChildren.
			while (JsonValidator.isInsideObject(parser.nextToken())) {
				if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					// Steps from the name onto its value, so that fieldToken and the sub-parsers
					// see the value's first token.
					parser.nextToken();
					final JsonToken fieldToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "encodingMajorVersion":
								// If a key repeats in the stream, the later value wins, and a
								// later null clears an earlier value.
								builder.encodingMajorVersion = fieldToken == JsonToken.VALUE_NULL
										? null
										: mStringParser.parse(parser);
								break;
							case "allowedSettings":
								builder.allowedSettings = fieldToken == JsonToken.VALUE_NULL
										? null
										: mEncodingMajorVersionCapabilityConditionalSettingsListParser.parse(parser);
								break;
							case "excludedSettings":
								builder.excludedSettings = fieldToken == JsonToken.VALUE_NULL
										? null
										: mEncodingMajorVersionCapabilityConditionalSettingsListParser.parse(parser);
								break;
							default:
								// For an unknown field whose value is an object or array,
								// skipChildren moves past its nested tokens so the loop does not
								// read inner field names as this object's fields; for a scalar
								// value it does nothing.
								parser.skipChildren();
								break;
						}
					} catch (JsonContractException e) {
						// Reported and skipped as in the tree path; the field keeps whatever value
						// it held before, which is null unless the key appeared earlier.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing EncodingMajorVersionCapability "
							+ "so we may drop this from the response (if field was required). "
							+ "Will try to continue parsing.");
					}
				}
			}
			JsonParsingUtils.checkNotNull(builder.encodingMajorVersion, this, "encodingMajorVersion");
			return new EncodingMajorVersionCapability(builder);
		}
	}
}
