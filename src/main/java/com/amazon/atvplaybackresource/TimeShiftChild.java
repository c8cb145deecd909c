/*
 * Reads a single optional boolean under the key "enabled" from a JSON object, from either a
 * streaming Jackson parser or a tree node, and holds it as a Guava Optional. TimeShift's parser
 * calls these parse methods for each of its backward, forward and pause values, so this class
 * defines what each of those nested objects may contain. Both paths collect the value in a fresh
 * Builder, and each public entry runs its private parseInternal inside a ServiceTypesProxy trace
 * that is closed in finally. Unknown keys are ignored, and a value that breaks its contract is
 * reported and left absent instead of failing the object.
 */
package com.amazon.atvplaybackresource;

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

public class TimeShiftChild {

	/**
	 * Present only when "enabled" held a parsable boolean; {"enabled": null}, {} and a failed
	 * value all give Optional.absent().
	 */
	public final Optional<Boolean> enabled;

	public TimeShiftChild(Builder builder) {
		enabled = Optional.fromNullable(builder.enabled);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if ( !(o instanceof TimeShiftChild)) {
			return false;
		}
		final TimeShiftChild other = (TimeShiftChild) o;
		// Two instances are equal exactly when their enabled Optionals are equal, so absent equals
		// absent.
		return Objects.equal(this.enabled, other.enabled);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the same single field.
		return Arrays.hashCode(new Object[] { this.enabled });
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this)
				.add("enabled", enabled);
		return stringHelper.toString();
	}

	/**
	 * Builder for {@link TimeShiftChild}
	 */
	public static class Builder {
		/**
		 * Null means not set.
		 */
		public Boolean enabled;
	}

	/**
	 * JSON parser for {@link TimeShiftChild}
	 */
	public static class Parser extends JacksonJsonParserBase<TimeShiftChild> {

		private static final String PARSER_NAME = "TimeShiftChild";

		/**
		 * The same singleton boolean parser instance serves both parse paths.
		 */
		private final SimpleParsers.BooleanParser menabledParser = SimpleParsers.BooleanParser.INSTANCE;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		@Override
		public TimeShiftChild parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// Opens the trace "TimeShiftChild:Parse"; when called from TimeShift, it runs nested
			// inside that parser's own trace.
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":Parse");
			try {
				return parseInternal(p);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		@Override
		public TimeShiftChild parse(final JsonNode node) throws IOException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":ParseTree");
			try {
				return parseInternal(node);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		private TimeShiftChild parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(rootNode, PARSER_NAME);
			// A new builder is created per call, so one Parser instance can be reused for several
			// values, as TimeShift does.
			final Builder builder = new Builder();

			// Parse each field out of the JSON node and update the builder
			final Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				final JsonNode child = rootNode.get(fieldName);
				try {
					switch(fieldName) {
						case("enabled"): {
							// Null is caught before the boolean parser, so it becomes absent
							// rather than an error.
							final Boolean value = child.isNull() ? null : menabledParser.parse(child);
							builder.enabled = value;
							break;
						}
						default: {
							break;
						}
					}
				} catch (final JsonContractException jce) {
					// Report the failure, drop this field and keep parsing the rest
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Construct a new base object from the builder
			return new TimeShiftChild(builder);
		}

		private TimeShiftChild parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();

			// Precondition: the current token must be START_OBJECT, so callers such as TimeShift
			// advance onto the value before calling.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
			JsonToken token = p.nextToken();

			// Parse each field out of the JSON stream and update the builder
			while (JsonValidator.isInsideObject(token)) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = p.getCurrentName();
					p.nextToken();
					final JsonToken fieldValToken = p.getCurrentToken();
					try {
						switch (fieldName) {
							case("enabled"): {
								// A duplicate "enabled" key overwrites the earlier value, unless
								// its parse throws, in which case the earlier value stays.
								final Boolean value = fieldValToken == JsonToken.VALUE_NULL ? null : menabledParser.parse(p);
								builder.enabled = value;
								break;
							}
							default: {
								// Consumes nested arrays or objects under unknown keys, so the
								// loop stays aligned on this object's own fields.
								p.skipChildren();
								break;
							}
						}
					} catch (final JsonContractException jce) {
						// Report the failure, drop this field and keep parsing the rest
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
					}

				}
				// Advances past the value to the next key, or to the token that ends the loop,
				// which is where this parser stops.
				token = p.nextToken();
			}

			//Construct a new base object from the builder
			return new TimeShiftChild(builder);
		}

	}
}
