/*
 * Holds a parsed group of widgets with a timing model and a list of timed item changes, on top of
 * the collection fields inherited from CollectionBase, and builds it from JSON. Each Parser.parse
 * overload wraps the matching parseInternal in a trace. Both parseInternal versions fill a Builder
 * one field at a time, log any field that throws JsonContractException and carry on, then check
 * the required fields. The private constructor then copies the builder into an instance. Nested
 * values go to child parsers that each Parser creates once and reuses on every call.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.CollectionBase;
import com.amazon.atv.discovery.Widgets;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/** composite type of TimeIndexedWidgetGroup. */
public class TimeIndexedWidgetGroup extends CollectionBase {
	
	/**
	 * Read from the JSON array "partitionedChangeList" by a ListParser over TimedItemChanges; the
	 * constructor guarantees it is non-null in any built instance.
	 */
	public final ImmutableList<TimedItemChanges> partitionedChangeList;
	public final TimingModel timingModel;
	public final Widgets widgets;
	
	/**
	 * Guava's checkNotNull throws NullPointerException with the given message when any of these
	 * three builder fields is still null. This is the last guard for a builder whose required
	 * field was absent, JSON null, or failed to parse.
	 */
	private TimeIndexedWidgetGroup(final Builder builder) {
		super(builder);
		this.partitionedChangeList = Preconditions.checkNotNull(builder.partitionedChangeList, "Unexpected null field: partitionedChangeList");
		this.timingModel = Preconditions.checkNotNull(builder.timingModel, "Unexpected null field: timingModel");
		this.widgets = Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
	}
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) { return true; }
		if (!(obj instanceof TimeIndexedWidgetGroup)) { return false; }
		final TimeIndexedWidgetGroup cast = (TimeIndexedWidgetGroup)obj;
		// super.equals covers the CollectionBase fields, so two groups are equal only when the
		// inherited fields and these three fields all match.
		return super.equals(obj)
			&& Objects.equal(this.partitionedChangeList, cast.partitionedChangeList)
			&& Objects.equal(this.timingModel, cast.timingModel)
			&& Objects.equal(this.widgets, cast.widgets);
	}
	
	@Override
	public int hashCode() {
		// Mixes super.hashCode in with the three fields, matching equals, so equal groups get
		// equal hash codes.
		return Arrays.hashCode(new Object[] {super.hashCode(), partitionedChangeList, timingModel, widgets});
	}
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("partitionedChangeList", partitionedChangeList)
			.add("timingModel", timingModel)
			.add("widgets", widgets)
			.toString();
	}
	/**
  * A Builder for the TimeIndexedWidgetGroup type. Useful when code wants to build instances of this type.
	*/
	public static class Builder extends CollectionBase.Builder {
		public ImmutableList<TimedItemChanges> partitionedChangeList;
		public TimingModel timingModel;
		public Widgets widgets;
	}
	
	/**
	 * A parser for the TimeIndexedWidgetGroup type. Useful for parsing JSON into instances of this type.
	 */
	public static class Parser extends JacksonJsonParserBase <TimeIndexedWidgetGroup> {
		private final TimingModel.Parser mTimingModelParser;
		private final Widgets.Parser mWidgetsParser;
		private final ListParser<TimedItemChanges> mPartitionedChangeListParser;
		private final Analytics.Parser mAnalyticsParser;
		private final SimpleParsers.StringParser mStringParser;
		private final Blueprint.Parser mBlueprintParser;
		/**
		 * Builds each child parser once per Parser instance; the list parser wraps a
		 * TimedItemChanges.Parser so it reads a whole JSON array of them.
		 */
		public Parser(final ObjectMapper objectMapper) {
			super(objectMapper);
			mTimingModelParser = new TimingModel.Parser(objectMapper);
			mWidgetsParser = new Widgets.Parser(objectMapper);
			mPartitionedChangeListParser = ListParser.newParser(new TimedItemChanges.Parser(objectMapper));
			mAnalyticsParser = new Analytics.Parser(objectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
			mBlueprintParser = new Blueprint.Parser(objectMapper);
		}
		/**
		 * Parses the TimeIndexedWidgetGroup type out of an open {@link JsonParser} whose current token
		 * is the start of the object.
		 */
		@Override
		public TimeIndexedWidgetGroup parse(final JsonParser stream) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object methodTraceToken = proxy.beginTrace("TimeIndexedWidgetGroup:Parse");
			// The finally block ends the trace whether parseInternal returns or throws, so every
			// beginTrace gets its endTrace.
			try {
				return parseInternal(stream);
			} finally {
				proxy.endTrace(methodTraceToken);
			}
		}
		
		@Override
		public TimeIndexedWidgetGroup parse(final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object methodTraceToken = proxy.beginTrace("TimeIndexedWidgetGroup:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(methodTraceToken);
			}
		}
	
		/**
		 * Precondition: the stream's current token must be START_OBJECT. Fields may arrive in any
		 * order because required fields are only checked after the loop.
		 */
		private TimeIndexedWidgetGroup parseInternal(final JsonParser stream) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, stream.getCurrentToken(), stream);
			// Loops until the object's closing token. A current token that is not a field name is
			// skipped, so the switch only ever sees field names.
			while (JsonValidator.isInsideObject(stream.nextToken())) {
				if (stream.getCurrentToken() != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName = stream.getCurrentName();
				// Moves from the field name onto its value; each case then parses from that value
				// token.
				stream.nextToken();
				final JsonToken token = stream.getCurrentToken();
				try {
					switch (fieldName) {
						case "partitionedChangeList":
							// A JSON null stores null instead of failing here. For example,
							// "widgets": null leaves builder.widgets null, and the required-field
							// checks after the loop then handle it.
							builder.partitionedChangeList = (token == JsonToken.VALUE_NULL) ? null: mPartitionedChangeListParser.parse(stream);
							break;
						case "timingModel":
							builder.timingModel = (token == JsonToken.VALUE_NULL) ? null : mTimingModelParser.parse(stream);
							break;
						case "widgets":
							builder.widgets = (token == JsonToken.VALUE_NULL) ? null : mWidgetsParser.parse(stream);
							break;
						case "version":
							// version is a primitive int and cannot hold null, so a JSON null is
							// rejected as a contract error. The catch below logs it, and parsing
							// continues with the next field.
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.version = SimpleParsers.parsePrimitiveInt(stream);
							break;
						case "type":
							builder.type = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(stream);
							break;
						case "id":
							builder.id = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(stream);
							break;
						case "blueprint":
							builder.blueprint = (token == JsonToken.VALUE_NULL) ? null : mBlueprintParser.parse(stream);
							break;
						case "debugAttributes":
							builder.debugAttributes = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(stream);
							break;
						case "analytics":
							builder.analytics = (token == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(stream);
							break;
						default:
							// Unknown fields may hold nested objects or arrays. skipChildren moves
							// past the whole value so the next nextToken lands on the following
							// field.
							stream.skipChildren();
							break;
					} } catch (JsonContractException e) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
								+ " failed to parse when parsing TimeIndexedWidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing."); }
				
			}
			// Required fields are checked after the whole object is read, so a field that was
			// missing, null, or failed in the loop is caught here.
			JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
			JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");
			return new TimeIndexedWidgetGroup(builder);
		}
		/**
		 * Same field rules as the stream version, read from an already parsed tree; the node must
		 * be an object.
		 */
		private TimeIndexedWidgetGroup parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "TimeIndexedWidgetGroup");
			final Builder builder = new Builder();
			final Iterator<String> fieldNames = node.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				final JsonNode fieldTree = node.get(fieldName);
				try {
					switch (fieldName) {
						case "partitionedChangeList":
							builder.partitionedChangeList = (fieldTree.isNull()) ? null: mPartitionedChangeListParser.parse(fieldTree);
							break;
						case "timingModel":
							builder.timingModel = (fieldTree.isNull()) ? null : mTimingModelParser.parse(fieldTree);
							break;
						case "widgets":
							builder.widgets = (fieldTree.isNull()) ? null : mWidgetsParser.parse(fieldTree);
							break;
						case "version":
							if (fieldTree.isNull()) {
								throw new JsonContractException("primitive field " + fieldName + " can't be null");
							}
							builder.version = SimpleParsers.parsePrimitiveInt(fieldTree);
							break;
						case "type":
							builder.type = (fieldTree.isNull()) ? null : mStringParser.parse(fieldTree);
							break;
						case "id":
							builder.id = (fieldTree.isNull()) ? null : mStringParser.parse(fieldTree);
							break;
						case "blueprint":
							builder.blueprint = (fieldTree.isNull()) ? null : mBlueprintParser.parse(fieldTree);
							break;
						case "debugAttributes":
							builder.debugAttributes = (fieldTree.isNull()) ? null : mStringParser.parse(fieldTree);
							break;
						case "analytics":
							builder.analytics = (fieldTree.isNull()) ? null : mAnalyticsParser.parse(fieldTree);
							break;
						// A tree gives each field as a separate node, so unknown fields need no
						// skipping.
						default:
							break;
					} } catch (JsonContractException e) {
						ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
								+ " failed to parse when parsing TimeIndexedWidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing."); }
				
			}
			// Same required-field checks as the stream version, so the two inputs give the same
			// results for the same JSON.
			JsonParsingUtils.checkNotNull(builder.partitionedChangeList, this, "partitionedChangeList");
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			JsonParsingUtils.checkNotNull(builder.timingModel, this, "timingModel");
			JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");
			return new TimeIndexedWidgetGroup(builder);
		}
	}
}
