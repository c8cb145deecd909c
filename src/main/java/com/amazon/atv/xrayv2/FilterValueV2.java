/*
 * Concrete filter value that adds a required navigational link to the base fields. Its Parser
 * builds instances either from a streaming JsonParser or from a JsonNode tree. Both entry points
 * open a trace, run a parseInternal that maps each known key to an index and fills the Builder
 * through nested parsers, and close the trace in a finally block. A JsonContractException on one
 * field is logged and parsing moves on to the next key; link, text and value are checked once all
 * keys are read.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class FilterValueV2 extends FilterValueBase {
	public final NavigationalActionBase link;

	/**
	 * Private, so instances come from the nested Parser; the base constructor checks text and
	 * value before link is checked here.
	 */
	private FilterValueV2(Builder builder) {
		super(builder);
		this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
	}

	/**
	 * Requires a FilterValueV2 on this side, then defers to the base comparison and adds link.
	 */
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof FilterValueV2)) {
			return false;
		} else {
			final FilterValueV2 other = (FilterValueV2) obj;
			return 
				super.equals(obj)
				&& Objects.equal(link, other.link);
		}
	}

	/**
	 * Folds the base hash in as one element, so a change in any base field or in link changes the
	 * result.
	 */
	public int hashCode() {
		return Arrays.hashCode(new Object[]{
			super.hashCode(), 
			this.link
		});
	}

	/**
	 * Lists only link; the base fields are left out of this string.
	 */
	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
		stringHelper.add("link", this.link);
		return stringHelper.toString();
	}

	public static class Builder extends FilterValueBase.Builder {
		public NavigationalActionBase link;
	}

	public static class Parser extends JacksonJsonParserBase<FilterValueV2> {
		/**
		 * Nested parsers are built once per Parser and reused for every object it parses.
		 */
		private final PrefetchPolicy.Parser mPrefetchPolicyParser;
		private final NavigationalActionBase.Parser mNavigationalActionBaseParser;
		private final Analytics.Parser mAnalyticsParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
			this.mNavigationalActionBaseParser = new NavigationalActionBase.Parser(objectMapper);
			this.mAnalyticsParser = new Analytics.Parser(objectMapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		/**
		 * endTrace runs in finally, so the trace is closed even when parseInternal throws.
		 */
		public FilterValueV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = serviceTypesProxy.beginTrace("FilterValueV2:Parse");

			final FilterValueV2 filterValue;
			try {
				filterValue = this.parseInternal(parser);
			} finally {
				serviceTypesProxy.endTrace(trace);
			}

			return filterValue;
		}

		public FilterValueV2 parse(final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object trace = serviceTypesProxy.beginTrace("FilterValueV2:ParseTree");

			final FilterValueV2 filterValue;
			try {
				filterValue = this.parseInternal(node);
			} finally {
				serviceTypesProxy.endTrace(trace);
			}

			return filterValue;
		}

		/**
		 * Tree path: a node that is not an object is rejected up front, and keys are read in the
		 * node's own order, so any ordering of input fields gives the same result.
		 */
		private FilterValueV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "FilterValueV2");
			final Builder builder = new Builder();

			final Iterator<String> fieldNames = node.fieldNames();

			while (fieldNames.hasNext()) {
				final String key = fieldNames.next();
				final JsonNode value = node.get(key);
				// Stays -1 for an unrecognised key, which hits no case below and is ignored.
				// Example: key "version" maps to 3, so case 3 reads it with parsePrimitiveInt.
				int fieldIndex = -1;

				try {
					switch (key) {
						case "link":
							fieldIndex = 1;
							break;
						case "text":
							fieldIndex = 2;
							break;
						case "value":
							fieldIndex = 4;
							break;
						case "version":
							fieldIndex = 3;
							break;
						case "prefetchPolicy":
							fieldIndex = 0;
							break;
						case "expectedItemCount":
							fieldIndex = 8;
							break;
						case "currentlyApplied":
							fieldIndex = 7;
							break;
						case "analytics":
							fieldIndex = 6;
							break;
						case "enabled":
							fieldIndex = 5;
							break;
						default:
							break;
					}

					switch (fieldIndex) {
						case 0:
							// A JSON null leaves the builder field null, which the constructor
							// turns into Optional.absent().
							builder.prefetchPolicy = value.isNull() ? null : this.mPrefetchPolicyParser.parse(value);
							break;
						case 1:
							builder.link = value.isNull() ? null : this.mNavigationalActionBaseParser.parse(value);
							break;
						case 2:
							builder.text = value.isNull() ? null : this.mStringParser.parse(value);
							break;
						case 3:
							// An int field cannot hold null, so a JSON null is a contract error;
							// it is logged below and version keeps its default of 0.
							if (value.isNull()) {
								throw new JsonContractException("primitive field version can't be null");
							}

							builder.version = SimpleParsers.parsePrimitiveInt(value);
							break;
						case 4:
							builder.value = value.isNull() ? null : this.mStringParser.parse(value);
							break;
						case 5:
							if (value.isNull()) {
								throw new JsonContractException("primitive field enabled can't be null");
							}

							builder.enabled = SimpleParsers.parsePrimitiveBoolean(value);
							break;
						case 6:
							builder.analytics = value.isNull() ? null : this.mAnalyticsParser.parse(value);
							break;
						case 7:
							if (value.isNull()) {
								throw new JsonContractException("primitive field currentlyApplied can't be null");
							}

							builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(value);
							break;
						case 8:
							if (value.isNull()) {
								throw new JsonContractException("primitive field expectedItemCount can't be null");
							}

							builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(value);
							break;
						default:
							break;
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing FilterValueV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Required reference fields are checked after the loop rather than per key, so a
			// required field that was absent, null or failed above is caught here; the
			// constructor's own checks follow.
			JsonParsingUtils.checkNotNull(builder.link, this, "link");
			JsonParsingUtils.checkNotNull(builder.text, this, "text");
			JsonParsingUtils.checkNotNull(builder.value, this, "value");
			return new FilterValueV2(builder);
		}

		/**
		 * Streaming path: the parser must already sit on START_OBJECT, and the loop runs until the
		 * token leaves that object.
		 */
		private FilterValueV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			JsonToken token;
			while (JsonValidator.isInsideObject(token = parser.nextToken())) {
				if (token == JsonToken.FIELD_NAME) {
					final String key = parser.getCurrentName();
					// Moves onto the value token so its type can be tested for null before any
					// nested parser is called; nested parsers start from this token.
					parser.nextToken();
					JsonToken value = parser.getCurrentToken();
					int fieldIndex = -1;

					try {
						switch (key) {
							case "link":
								fieldIndex = 1;
								break;
							case "text":
								fieldIndex = 2;
								break;
							case "value":
								fieldIndex = 4;
								break;
							case "version":
								fieldIndex = 3;
								break;
							case "prefetchPolicy":
								fieldIndex = 0;
								break;
							case "expectedItemCount":
								fieldIndex = 8;
								break;
							case "currentlyApplied":
								fieldIndex = 7;
								break;
							case "analytics":
								fieldIndex = 6;
								break;
							case "enabled":
								fieldIndex = 5;
								break;
							default:
								break;
						}

						switch (fieldIndex) {
							case 0:
								builder.prefetchPolicy = value == JsonToken.VALUE_NULL ? null : this.mPrefetchPolicyParser.parse(parser);
								break;
							case 1:
								builder.link = value == JsonToken.VALUE_NULL ? null : this.mNavigationalActionBaseParser.parse(parser);
								break;
							case 2:
								// On VALUE_NULL no parser is called; the null token is already
								// current, so the next nextToken reaches the following field.
								builder.text = value == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
								break;
							case 3:
								if (value == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field version can't be null");
								}

								builder.version = SimpleParsers.parsePrimitiveInt(parser);
								break;
							case 4:
								builder.value = value == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
								break;
							case 5:
								if (value == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field enabled can't be null");
								}

								builder.enabled = SimpleParsers.parsePrimitiveBoolean(parser);
								break;
							case 6:
								builder.analytics = value == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(parser);
								break;
							case 7:
								if (value == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field currentlyApplied can't be null");
								}

								builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(parser);
								break;
							case 8:
								if (value == JsonToken.VALUE_NULL) {
									throw new JsonContractException("primitive field expectedItemCount can't be null");
								}

								builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(parser);
								break;
							default:
								// Unknown key: skipChildren jumps over a nested object or array
								// value and does nothing for a scalar, keeping the loop aligned on
								// the next field name.
								parser.skipChildren();
								break;
						}
					} catch (JsonContractException e) {
						// A null primitive throws while the parser is still on its VALUE_NULL
						// token, so the loop resumes cleanly at the next field.
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing FilterValueV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			JsonParsingUtils.checkNotNull(builder.link, this, "link");
			JsonParsingUtils.checkNotNull(builder.text, this, "text");
			JsonParsingUtils.checkNotNull(builder.value, this, "value");
			return new FilterValueV2(builder);
		}
	}
}
