/*
 * Holds a pair of long values, startTime and endTime, and parses them from either a streaming
 * JsonParser or a JsonNode tree. Each parse overload wraps a parseInternal in a trace. Each
 * parseInternal reads the two fields into a Builder, ignores unknown fields, and logs and moves
 * past a JSON null or any other contract error. Builder fields start at 0, so a missing, null or
 * failed field leaves 0 in the builder rather than stopping the parse.
 */
package com.amazon.avod.xray;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** composite type of TimeRange. */
public class TimeRange {
	
	/**
	 * Nothing in this type checks how startTime relates to endTime; any two long values are
	 * accepted.
	 */
	public final long startTime;
	public final long endTime;
	
	/**
	 * Copies the two primitives straight from the builder with no validation.
	 */
	private TimeRange(final Builder builder) {
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
	}
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }
		if (!(obj instanceof TimeRange)) { return false; }
		final TimeRange cast = (TimeRange)obj;
		// Objects.equal receives autoboxed longs, so this compares the numeric values.
		return Objects.equal(this.startTime, cast.startTime)
			&& Objects.equal(this.endTime, cast.endTime);
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {startTime, endTime});
	}
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("startTime", startTime)
			.add("endTime", endTime)
			.toString();
	}
	/**
  * A Builder for the TimeRange type. Useful when code wants to build instances of this type.
	*/
	public static class Builder {
		public long startTime;
		public long endTime;
	}
	
	/**
	 * A parser for the TimeRange type. Useful for parsing JSON into instances of this type.
	 */
	public static class Parser extends JacksonJsonParserBase <TimeRange> {
		/**
		 * Needs no child parsers, because both fields are primitive longs read with SimpleParsers.
		 */
		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
		}
		/**
		 * Parses the TimeRange type out of an open {@link JsonParser} whose current token
		 * is the start of the object.
		 */
		@Override
		public TimeRange parse(final JsonParser stream) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object methodTraceToken = proxy.beginTrace("TimeRange:Parse");
			// Ending the trace in finally means a thrown exception still closes it.
			try {
				return parseInternal(stream);
			} finally {
				proxy.endTrace(methodTraceToken);
			}
		}
		
		@Override
		public TimeRange parse(final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object methodTraceToken = proxy.beginTrace("TimeRange:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(methodTraceToken);
			}
		}
	
		/**
		 * The stream must be positioned on START_OBJECT. The loop ends at the object's end, and
		 * tokens other than field names are passed over.
		 */
		private TimeRange parseInternal(final JsonParser stream) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, stream.getCurrentToken(), stream);
			while (JsonValidator.isInsideObject(stream.nextToken())) {
				if (stream.getCurrentToken() != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName = stream.getCurrentName();
				stream.nextToken();
				final JsonToken token = stream.getCurrentToken();
				try {
					switch (fieldName) {
						case "startTime":
							// A long cannot be null, so JSON null throws here. For example,
							// {"startTime": null, "endTime": 5000} logs an error for startTime,
							// leaves builder.startTime at 0 and sets builder.endTime to 5000.
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.startTime = SimpleParsers.parsePrimitiveLong(stream);
							break;
						case "endTime":
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.endTime = SimpleParsers.parsePrimitiveLong(stream);
							break;
						default:
							// Skips any nested value of an unknown field so the loop resumes at
							// the next field name.
							stream.skipChildren();
							break;
					} } catch (JsonContractException e) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
								+ " failed to parse when parsing TimeRange so we may drop this from the response (if field was required). Will try to continue parsing."); }
				
			}
			JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
			JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
			return new TimeRange(builder);
		}
		/**
		 * Tree version with the same rules; unknown fields are just passed over because each value
		 * is already its own node.
		 */
		private TimeRange parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "TimeRange");
			final Builder builder = new Builder();
			final Iterator<String> fieldNames = node.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				// node.get returns the node for this field; the field name comes from the node
				// itself.
				final JsonNode fieldTree = node.get(fieldName);
				try {
					switch (fieldName) {
						case "startTime":
							if (fieldTree.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.startTime = SimpleParsers.parsePrimitiveLong(fieldTree);
							break;
						case "endTime":
							if (fieldTree.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.endTime = SimpleParsers.parsePrimitiveLong(fieldTree);
							break;
						default:
							break;
					} } catch (JsonContractException e) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
								+ " failed to parse when parsing TimeRange so we may drop this from the response (if field was required). Will try to continue parsing."); }
				
			}
			JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
			JsonParsingUtils.checkNotNull(builder.endTime, this, "endTime");
			return new TimeRange(builder);
		}
	}
}
