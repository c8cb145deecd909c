/*
 * Holds an immutable instruction-set record and reads it from JSON: an id, four required lists of
 * string ids, a time-to-live in seconds and an optional list of troubleshooting ids. The nested
 * Parser fills a mutable Builder field by field, either from a Jackson tree (JsonNode) or from a
 * streaming JsonParser. It then hands the Builder to the private constructor. A value that fails
 * to parse is reported through ServiceTypesProxy and left unset, and parsing goes on with the next
 * key. The checks after the loop and in the constructor then decide whether an object is built.
 */
package com.amazon.pvsonaractionservice;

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

public class ReducedInstructionSet {

	public final String instructionSetId;
	public final ImmutableList<String> actionGroupIdList;
	public final ImmutableList<String> triggerConditionIdList;
	public final ImmutableList<String> desiredDeviceMetricIdList;
	public final ImmutableList<String> triggerIdList;
	public final long ttlSeconds;
	/**
	 * Absent when the JSON key was missing, null or failed to parse; unlike the four other lists,
	 * this one is not required.
	 */
	public final Optional<ImmutableList<String>> troubleshootingIdList;

	/**
	 * Copies the Builder's current values. Any missing required field throws NullPointerException
	 * from Preconditions.checkNotNull, with the field name in the message. troubleshootingIdList
	 * is wrapped instead, so null becomes Optional.absent().
	 */
	private ReducedInstructionSet(Builder builder) {
		this.instructionSetId =
				Preconditions.checkNotNull(builder.instructionSetId, "Unexpected null field: instructionSetId");
		this.actionGroupIdList =
				Preconditions.checkNotNull(builder.actionGroupIdList, "Unexpected null field: actionGroupIdList");
		this.triggerConditionIdList =
				Preconditions.checkNotNull(builder.triggerConditionIdList, "Unexpected null field: triggerConditionIdList");
		this.desiredDeviceMetricIdList =
				Preconditions.checkNotNull(builder.desiredDeviceMetricIdList, "Unexpected null field: desiredDeviceMetricIdList");
		this.triggerIdList =
				Preconditions.checkNotNull(builder.triggerIdList, "Unexpected null field: triggerIdList");
		this.ttlSeconds = builder.ttlSeconds;
		this.troubleshootingIdList = Optional.fromNullable(builder.troubleshootingIdList);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ReducedInstructionSet)) {
			return false;
		}
		ReducedInstructionSet obj = (ReducedInstructionSet)other;
		// True only when all seven fields match; the chain yields false as soon as one differs.
		// ttlSeconds is boxed to Long for Objects.equal, so 30 and 30 compare equal by value.
		return !Objects.equal(instructionSetId, obj.instructionSetId) ||
				!Objects.equal(actionGroupIdList, obj.actionGroupIdList) ||
				!Objects.equal(triggerConditionIdList, obj.triggerConditionIdList) ||
				!Objects.equal(desiredDeviceMetricIdList, obj.desiredDeviceMetricIdList) ||
				!Objects.equal(triggerIdList, obj.triggerIdList) ||
				!Objects.equal(ttlSeconds, obj.ttlSeconds) ||
				!Objects.equal(troubleshootingIdList, obj.troubleshootingIdList)
				? false : true;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields as equals, in declaration order, so equal instances give
		// equal hashes; ttlSeconds is boxed into the array.
		return Arrays.hashCode(new Object[] {
				instructionSetId, actionGroupIdList, triggerConditionIdList, desiredDeviceMetricIdList, triggerIdList, ttlSeconds, troubleshootingIdList
		});
	}

	@Override
	public String toString() {
		// Lists every field by name; troubleshootingIdList prints as an Optional, not as a bare
		// list.
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("instructionSetId", instructionSetId);
		helper.add("actionGroupIdList", actionGroupIdList);
		helper.add("triggerConditionIdList", triggerConditionIdList);
		helper.add("desiredDeviceMetricIdList", desiredDeviceMetricIdList);
		helper.add("triggerIdList", triggerIdList);
		helper.add("ttlSeconds", ttlSeconds);
		helper.add("troubleshootingIdList", troubleshootingIdList);
		return helper.toString();
	}

	/**
	 * Builder class for {@link ReducedInstructionSet}
	 */
	public static class Builder {
		/**
		 * Fields are public and mutable and the parser writes them directly. In the streaming path
		 * a key seen twice overwrites the earlier value, including with null.
		 */
		public String instructionSetId;
		public ImmutableList<String> actionGroupIdList;
		public ImmutableList<String> triggerConditionIdList;
		public ImmutableList<String> desiredDeviceMetricIdList;
		public ImmutableList<String> triggerIdList;
		/**
		 * Primitive, so it starts at 0; if ttlSeconds is absent, null or unparsable, the built
		 * object carries 0.
		 */
		public long ttlSeconds;
		public ImmutableList<String> troubleshootingIdList;
	}

	public static class Parser extends JacksonJsonParserBase<ReducedInstructionSet> {

		/**
		 * One list parser per list field, five in all, each wrapping the shared string parser.
		 */
		private final ListParser<String> mReducedInstructionSetActionGroupIdListListParser;

		private final ListParser<String> mReducedInstructionSetTriggerConditionIdListListParser;

		private final ListParser<String> mReducedInstructionSetDesiredDeviceMetricIdListListParser;

		private final ListParser<String> mReducedInstructionSetTriggerIdListListParser;

		private final ListParser<String> mReducedInstructionSetTroubleshootingIdListListParser;

		private final SimpleParsers.StringParser mStringParser;

		/**
		 * Every list parser is built from SimpleParsers.StringParser.INSTANCE, so each list
		 * element is read as a string.
		 */
		public Parser(ObjectMapper mapper) {
			super(mapper);
			this.mReducedInstructionSetActionGroupIdListListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mReducedInstructionSetTriggerConditionIdListListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mReducedInstructionSetDesiredDeviceMetricIdListListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mReducedInstructionSetTriggerIdListListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mReducedInstructionSetTroubleshootingIdListListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Override
		public ReducedInstructionSet parse(final JsonParser jsonParser) throws IOException, JsonParseException,
				JsonContractException {
			// The trace is opened before parsing and closed in finally, so it ends even when
			// parseInternal throws.
			Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ReducedInstructionSet:Parse");
			try {
				return parseInternal(jsonParser);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		@Override
		public ReducedInstructionSet parse(final JsonNode node) throws IOException, JsonContractException {
			Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ReducedInstructionSet:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
			}
		}

		/**
		 * Tree path: requires an object node, then visits its keys in iteration order. An unknown
		 * key leaves selectorState at -1 and matches no case. Its value is already held in the
		 * tree, so nothing has to be skipped.
		 */
		private ReducedInstructionSet parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "ReducedInstructionSet");
			ReducedInstructionSet.Builder builder = new ReducedInstructionSet.Builder();
			String fieldName;
			JsonNode fieldNode;
			int selectorState = -1;
			for (final Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
				fieldName = itr.next();
				fieldNode = node.get(fieldName);
				try {
					// Maps the key to a slot number first, for example "ttlSeconds" becomes 5; the
					// second switch then parses the value for that slot. Matching is exact and
					// case-sensitive.
					switch (fieldName) {
						case "instructionSetId": selectorState = 0; break;
						case "actionGroupIdList": selectorState = 1; break;
						case "triggerConditionIdList": selectorState = 2; break;
						case "desiredDeviceMetricIdList": selectorState = 3; break;
						case "triggerIdList": selectorState = 4; break;
						case "ttlSeconds": selectorState = 5; break;
						case "troubleshootingIdList": selectorState = 6; break;
						default: selectorState = -1;
					}
					switch (selectorState) {
						// A JSON null stores null in the Builder instead of calling the parser, so
						// a null required field fails the checks after the loop.
						case 0: builder.instructionSetId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode); break;
						case 1: builder.actionGroupIdList = fieldNode.isNull() ? null : mReducedInstructionSetActionGroupIdListListParser.parse(fieldNode); break;
						case 2: builder.triggerConditionIdList = fieldNode.isNull() ? null : mReducedInstructionSetTriggerConditionIdListListParser.parse(fieldNode); break;
						case 3: builder.desiredDeviceMetricIdList = fieldNode.isNull() ? null : mReducedInstructionSetDesiredDeviceMetricIdListListParser.parse(fieldNode); break;
						case 4: builder.triggerIdList = fieldNode.isNull() ? null : mReducedInstructionSetTriggerIdListListParser.parse(fieldNode); break;
						// ttlSeconds cannot hold null, so a null value throws here. The catch
						// below reports it and leaves the Builder's 0 in place.
						case 5: if (fieldNode.isNull()) { throw new JsonContractException("primitive field ttlSeconds can't be null"); } builder.ttlSeconds = SimpleParsers.parsePrimitiveLong(fieldNode); break;
						case 6: builder.troubleshootingIdList = fieldNode.isNull() ? null : mReducedInstructionSetTroubleshootingIdListListParser.parse(fieldNode); break;
					}
				} catch (JsonContractException e) {
					// Report the broken field and keep parsing the rest of the object
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ReducedInstructionSet so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// Runs after every key has been read, so a required field that was missing, null or
			// failed to parse is detected here rather than at its key.
			JsonParsingUtils.checkNotNull(builder.instructionSetId, this, "instructionSetId");
			JsonParsingUtils.checkNotNull(builder.actionGroupIdList, this, "actionGroupIdList");
			JsonParsingUtils.checkNotNull(builder.triggerConditionIdList, this, "triggerConditionIdList");
			JsonParsingUtils.checkNotNull(builder.desiredDeviceMetricIdList, this, "desiredDeviceMetricIdList");
			JsonParsingUtils.checkNotNull(builder.triggerIdList, this, "triggerIdList");
			JsonParsingUtils.checkNotNull(builder.ttlSeconds, this, "ttlSeconds");
			return new ReducedInstructionSet(builder);
		}

		/**
		 * Streaming path: the parser must already sit on the START_OBJECT token of this object.
		 * The loop then reads tokens until JsonValidator.isInsideObject rejects one.
		 */
		private ReducedInstructionSet parseInternal(final JsonParser jsonParser) throws IOException,
				JsonParseException, JsonContractException {
			ReducedInstructionSet.Builder builder = new ReducedInstructionSet.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
			String fieldName;
			JsonToken token;
			JsonToken currentToken;
			int selectorState = -1;
			while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
				// Only FIELD_NAME tokens start a field; any other token at this level is passed
				// over.
				if (token != JsonToken.FIELD_NAME) {
					continue;
				}
				fieldName = jsonParser.getCurrentName();
				// Advances from the key to its value, so currentToken is the value's first token,
				// for example VALUE_NULL, or START_ARRAY for a list.
				jsonParser.nextToken();
				currentToken = jsonParser.getCurrentToken();
				try {
					switch (fieldName) {
						case "instructionSetId": selectorState = 0; break;
						case "actionGroupIdList": selectorState = 1; break;
						case "triggerConditionIdList": selectorState = 2; break;
						case "desiredDeviceMetricIdList": selectorState = 3; break;
						case "triggerIdList": selectorState = 4; break;
						case "ttlSeconds": selectorState = 5; break;
						case "troubleshootingIdList": selectorState = 6; break;
						default: selectorState = -1;
					}
					switch (selectorState) {
						// Each sub-parser is handed the JsonParser positioned on the value and
						// reads the value from there.
						case 0: builder.instructionSetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser); break;
						case 1: builder.actionGroupIdList = currentToken == JsonToken.VALUE_NULL ? null : mReducedInstructionSetActionGroupIdListListParser.parse(jsonParser); break;
						case 2: builder.triggerConditionIdList = currentToken == JsonToken.VALUE_NULL ? null : mReducedInstructionSetTriggerConditionIdListListParser.parse(jsonParser); break;
						case 3: builder.desiredDeviceMetricIdList = currentToken == JsonToken.VALUE_NULL ? null : mReducedInstructionSetDesiredDeviceMetricIdListListParser.parse(jsonParser); break;
						case 4: builder.triggerIdList = currentToken == JsonToken.VALUE_NULL ? null : mReducedInstructionSetTriggerIdListListParser.parse(jsonParser); break;
						// As in the tree path, a null ttlSeconds throws and is reported, leaving
						// 0. Otherwise parsePrimitiveLong reads the current value.
						case 5: if (currentToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field ttlSeconds can't be null"); } builder.ttlSeconds = SimpleParsers.parsePrimitiveLong(jsonParser); break;
						case 6: builder.troubleshootingIdList = currentToken == JsonToken.VALUE_NULL ? null : mReducedInstructionSetTroubleshootingIdListListParser.parse(jsonParser); break;
						// An unknown key's value may be an object or an array. skipChildren moves
						// past its matching end token, so its inner field names are not read as
						// keys of this object. For a scalar value it does nothing.
						default: jsonParser.skipChildren();
					}
				} catch (JsonContractException e) {
					// Report the broken field and keep parsing the rest of the object
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ReducedInstructionSet so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			// Same required-field checks as the tree path, applied once the loop has left the
			// object.
			JsonParsingUtils.checkNotNull(builder.instructionSetId, this, "instructionSetId");
			JsonParsingUtils.checkNotNull(builder.actionGroupIdList, this, "actionGroupIdList");
			JsonParsingUtils.checkNotNull(builder.triggerConditionIdList, this, "triggerConditionIdList");
			JsonParsingUtils.checkNotNull(builder.desiredDeviceMetricIdList, this, "desiredDeviceMetricIdList");
			JsonParsingUtils.checkNotNull(builder.triggerIdList, this, "triggerIdList");
			JsonParsingUtils.checkNotNull(builder.ttlSeconds, this, "ttlSeconds");
			return new ReducedInstructionSet(builder);
		}

	}

}
