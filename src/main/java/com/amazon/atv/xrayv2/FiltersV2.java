/*
 * Filter collection with optional primary and secondary lists of FilterBase on top of the base
 * version. Its Parser reads a JsonNode tree or a streaming JsonParser; each path wraps
 * parseInternal in a trace and fills a Builder key by key through one shared list parser. No field
 * is required: missing or null lists become absent Optionals, and version defaults to 0. A
 * contract error on one key is logged and the remaining keys are still parsed.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class FiltersV2 extends FiltersBase {
	public final Optional<ImmutableList<FilterBase>> primary;

	public final Optional<ImmutableList<FilterBase>> secondary;

	/**
	 * Nothing is checked here, so a builder left empty yields absent lists and version 0.
	 */
	private FiltersV2(Builder builder) {
		super(builder);
		this.primary = Optional.fromNullable(builder.primary);
		this.secondary = Optional.fromNullable(builder.secondary);
	}

	/**
	 * Requires a FiltersV2 here, then adds both lists to the base version comparison.
	 */
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof FiltersV2)) {
			return false;
		} else {
			final FiltersV2 other = (FiltersV2) obj;
			return 
				super.equals(obj)
				&& Objects.equal(primary, other.primary)
				&& Objects.equal(secondary, other.secondary);
		}
	}

	public int hashCode() {
		return Arrays.hashCode(new Object[]{
			super.hashCode(), 
			this.primary, 
			this.secondary
		});
	}

	/**
	 * Prints both lists but not the base version.
	 */
	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
		stringHelper.add("primary", this.primary);
		stringHelper.add("secondary", this.secondary);
		return stringHelper.toString();
	}

	public static class Builder extends FiltersBase.Builder {
		public ImmutableList<FilterBase> primary;
		public ImmutableList<FilterBase> secondary;
	}

	public static class Parser extends JacksonJsonParserBase<FiltersV2> {
		/**
		 * One list parser serves both primary and secondary, since both hold FilterBase elements.
		 */
		private final ListParser<FilterBase> mFilterBaseListParser;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mFilterBaseListParser = ListParser.newParser(new FilterBase.Parser(objectMapper));
		}

		/**
		 * The trace is closed in finally even when parsing throws.
		 */
		public FiltersV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = serviceTypesProxy.beginTrace("FiltersV2:Parse");

			final FiltersV2 filters;
			try {
				filters = this.parseInternal(parser);
			} finally {
				serviceTypesProxy.endTrace(trace);
			}

			return filters;
		}

		public FiltersV2 parse(final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = serviceTypesProxy.beginTrace("FiltersV2:ParseTree");

			final FiltersV2 filters;
			try {
				filters = this.parseInternal(node);
			} finally {
				serviceTypesProxy.endTrace(trace);
			}

			return filters;
		}

		/**
		 * Tree path: a non-object node is rejected first; unknown keys match no case and are
		 * ignored.
		 */
		private FiltersV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "FiltersV2");
			final Builder builder = new Builder();

			final Iterator<String> fieldNames = node.fieldNames();

			while (fieldNames.hasNext()) {
				final String key = fieldNames.next();
				final JsonNode value = node.get(key);
				int fieldIndex = -1;

				try {
					// The case constants are matched against the key's String hash, and each case
					// confirms with equals, so a different key that happens to share a hash still
					// leaves fieldIndex at -1.
					switch (key.hashCode()) {
						case -817598092:
							if (key.equals("secondary")) {
								fieldIndex = 2;
							}
							break;
						case -314765822:
							if (key.equals("primary")) {
								fieldIndex = 0;
							}
							break;
						case 351608024:
							if (key.equals("version")) {
								fieldIndex = 1;
							}
					}

					switch (fieldIndex) {
						case 0:
							// A JSON null leaves the list null, which the constructor turns into
							// Optional.absent().
							builder.primary = value.isNull() ? null : this.mFilterBaseListParser.parse(value);
							break;
						case 1:
							// An int field cannot hold null, so a JSON null is a contract error;
							// it is logged below and version stays 0.
							if (value.isNull()) {
								throw new JsonContractException("primitive field version can't be null");
							}

							builder.version = SimpleParsers.parsePrimitiveInt(value);
							break;
						case 2:
							builder.secondary = value.isNull() ? null : this.mFilterBaseListParser.parse(value);
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing FiltersV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Unlike FilterValueV2 there are no required-field checks, so any object, even an
			// empty one, produces an instance.
			return new FiltersV2(builder);
		}

		/**
		 * Streaming path: the parser must be on START_OBJECT, and the loop ends when the token
		 * leaves that object.
		 */
		private FiltersV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			JsonToken token;
			while (JsonValidator.isInsideObject(token = parser.nextToken())) {
				if (token == JsonToken.FIELD_NAME) {
					final String key = parser.getCurrentName();
					// Moves onto the value token so a null can be detected before the list parser
					// starts from that same token.
					parser.nextToken();
					JsonToken value = parser.getCurrentToken();
					int fieldIndex = -1;

					try {
						switch (key.hashCode()) {
							case -817598092:
								if (key.equals("secondary")) {
									fieldIndex = 2;
								}
								break;
							case -314765822:
								if (key.equals("primary")) {
									fieldIndex = 0;
								}
								break;
							case 351608024:
								if (key.equals("version")) {
									fieldIndex = 1;
								}
						}

						switch (fieldIndex) {
							case 0:
								builder.primary = value == JsonToken.VALUE_NULL ? null : this.mFilterBaseListParser.parse(parser);
								break;
							case 1:
								if (value == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field version can't be null");
								}

								builder.version = SimpleParsers.parsePrimitiveInt(parser);
								break;
							case 2:
								builder.secondary = value == JsonToken.VALUE_NULL ? null : this.mFilterBaseListParser.parse(parser);
								break;
							default:
								// Unknown key: skipChildren skips a nested object or array value
								// and does nothing for a scalar, so the next nextToken lands on
								// the following field.
								parser.skipChildren();
						}
					} catch (JsonContractException e) {
						// The null-version error is thrown while still on the scalar VALUE_NULL
						// token, so parsing resumes in step at the next field.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing FiltersV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			return new FiltersV2(builder);
		}
	}
}
