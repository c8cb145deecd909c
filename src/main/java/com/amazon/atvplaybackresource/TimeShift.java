/*
 * Models three optional sub-settings, backward, forward and pause, each a TimeShiftChild object
 * nested in a JSON object, and parses them from a streaming Jackson parser or a tree node. The
 * parser owns one TimeShiftChild.Parser built from the same ObjectMapper and delegates every known
 * key's value to it, so each nested object follows that class's rules. Results go into a mutable
 * Builder, which the constructor copies into Guava Optionals. Each public parse wraps its private
 * parseInternal in a ServiceTypesProxy trace. Unknown keys are skipped, and a field that fails its
 * contract is reported and left absent while the others still parse.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class TimeShift {

	/**
	 * Absent when the key is missing or null, or when the child parser threw a
	 * JsonContractException for it.
	 */
	public final Optional<TimeShiftChild> backward;
	public final Optional<TimeShiftChild> forward;
	public final Optional<TimeShiftChild> pause;

	/**
	 * Each nullable builder field becomes its own Optional, so a builder with only pause set
	 * yields absent backward and forward.
	 */
	public TimeShift(Builder builder) {
		backward = Optional.fromNullable(builder.backward);
		forward = Optional.fromNullable(builder.forward);
		pause = Optional.fromNullable(builder.pause);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if ( !(o instanceof TimeShift)) {
			return false;
		}
		final TimeShift other = (TimeShift) o;
		// Equality of the wrapped values relies on TimeShiftChild.equals.
		return Objects.equal(this.backward, other.backward)
				&& Objects.equal(this.forward, other.forward)
				&& Objects.equal(this.pause, other.pause);
	}

	@Override
	public int hashCode() {
		// Combines all three fields in the order equals compares them, so equal objects hash
		// alike.
		return Arrays.hashCode(new Object[] { this.backward, this.forward, this.pause });
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this)
				.add("backward", backward)
				.add("forward", forward)
				.add("pause", pause);
		return stringHelper.toString();
	}

	/**
	 * Builder for {@link TimeShift}
	 */
	public static class Builder {
		/**
		 * Null until a parse path assigns it; the constructor reads these fields once.
		 */
		public TimeShiftChild backward;
		public TimeShiftChild forward;
		public TimeShiftChild pause;
	}

	/**
	 * JSON parser for {@link TimeShift}
	 */
	public static class Parser extends JacksonJsonParserBase<TimeShift> {

		private static final String PARSER_NAME = "TimeShift";

		/**
		 * One child parser is reused for all three keys; each of its parseInternal calls creates a
		 * fresh Builder, so no field state carries over between keys.
		 */
		private final TimeShiftChild.Parser mTimeShiftChildParser;

		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			// Built with the same ObjectMapper that was passed to this parser.
			this.mTimeShiftChildParser = new TimeShiftChild.Parser(objectMapper);
		}

		@Override
		public TimeShift parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// Traces nest. Parsing {"pause":{"enabled":true}} opens "TimeShift:Parse" and then
			// "TimeShiftChild:Parse" inside it.
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":Parse");
			try {
				return parseInternal(p);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		@Override
		public TimeShift parse(final JsonNode node) throws IOException, JsonContractException {
			ServiceTypesProxy perfApi = ServiceTypesProxy.SingletonHolder.INSTANCE;
			Object traceToken = perfApi.beginTrace(PARSER_NAME + ":ParseTree");
			try {
				return parseInternal(node);
			} finally {
				perfApi.endTrace(traceToken);
			}
		}

		private TimeShift parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
			// A non-object root fails here, before any builder exists.
			JsonParsingUtils.throwIfNotObject(rootNode, PARSER_NAME);
			final Builder builder = new Builder();

			// Parse each field out of the JSON node and update the builder
			final Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				final JsonNode child = rootNode.get(fieldName);
				try {
					switch(fieldName) {
						case("backward"): {
							// Any JsonContractException from the child parser is caught below and
							// drops only this key.
							final TimeShiftChild value = child.isNull() ? null : mTimeShiftChildParser.parse(child);
							builder.backward = value;
							break;
						}
						case("forward"): {
							final TimeShiftChild value = child.isNull() ? null : mTimeShiftChildParser.parse(child);
							builder.forward = value;
							break;
						}
						case("pause"): {
							final TimeShiftChild value = child.isNull() ? null : mTimeShiftChildParser.parse(child);
							builder.pause = value;
							break;
						}
						default: {
							// Tree children are whole nodes, so unknown keys need no skipping.
							break;
						}
					}
				} catch (final JsonContractException jce) {
					// Report the failure, drop this field and keep parsing the rest
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			// Construct a new base object from the builder
			return new TimeShift(builder);
		}

		private TimeShift parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();

			// Requires the parser to be positioned on START_OBJECT; the child parser has the same
			// precondition.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
			JsonToken token = p.nextToken();

			// Parse each field out of the JSON stream and update the builder
			while (JsonValidator.isInsideObject(token)) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = p.getCurrentName();
					// Steps onto the value, which for a known key is the child's START_OBJECT that
					// TimeShiftChild's parser checks for.
					p.nextToken();
					final JsonToken fieldValToken = p.getCurrentToken();
					try {
						switch (fieldName) {
							case("backward"): {
								// The child parser consumes tokens up to the point where its own
								// loop stops, and the outer nextToken below then moves on to the
								// next key.
								final TimeShiftChild value = fieldValToken == JsonToken.VALUE_NULL ? null : mTimeShiftChildParser.parse(p);
								builder.backward = value;
								break;
							}
							case("forward"): {
								final TimeShiftChild value = fieldValToken == JsonToken.VALUE_NULL ? null : mTimeShiftChildParser.parse(p);
								builder.forward = value;
								break;
							}
							case("pause"): {
								final TimeShiftChild value = fieldValToken == JsonToken.VALUE_NULL ? null : mTimeShiftChildParser.parse(p);
								builder.pause = value;
								break;
							}
							default: {
								// Skips the whole nested value of an unknown key, so its inner
								// field names are not mistaken for this object's keys.
								p.skipChildren();
								break;
							}
						}
					} catch (final JsonContractException jce) {
						// Report the failure, drop this field and keep parsing the rest
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing " + PARSER_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
					}

				}
				// Advances to the next field name or to the end of this object.
				token = p.nextToken();
			}

			//Construct a new base object from the builder
			return new TimeShift(builder);
		}

	}
}
