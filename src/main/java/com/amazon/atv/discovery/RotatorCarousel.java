/*
 * Turns JSON into an immutable RotatorCarousel, which is a Collection with no fields of its own,
 * through either a Jackson token stream or an already built JsonNode tree. Both nested Parser
 * entry points wrap the work in a ServiceTypesProxy trace and hand off to a matching
 * parseInternal. That method fills a Builder field by field. Any JsonContractException raised by
 * one field is reported through the proxy, and parsing goes on with the next field. Once all
 * fields are read, version and type are checked as required, and the Builder is passed to the
 * private constructor.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A Collection subtype with no state of its own, so equality, hashing and content all come from
 * Collection.
 */
public class RotatorCarousel extends Collection {
	/**
	 * Private, so the nested Parser is the only way shown here to make an instance.
	 */
	private RotatorCarousel(Builder builder) {
		super(builder);
	}
	/**
	 * Adds nothing to Collection.Builder, but its distinct type is what the private constructor
	 * accepts.
	 */
	public static class Builder extends Collection.Builder {

	}
	/**
	 * Two objects are equal only when both are RotatorCarousel instances and Collection.equals
	 * accepts them. A plain Collection with the same content therefore never equals a
	 * RotatorCarousel.
	 */
	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}

		if (!(other instanceof RotatorCarousel)) {
			return false;
		}
		final RotatorCarousel that = (RotatorCarousel) other;
		return super.equals(other);
	}

	/**
	 * Arrays.hashCode over a one-element array returns 31 + the element's hash. For example, a
	 * super hash of 5 gives 36, so this stays consistent with equals while differing from the
	 * parent's value.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {super.hashCode()});
	}

	/**
	 * No fields are added to the helper, so the result is the simple class name followed by empty
	 * braces, and none of the inherited content.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).toString();
	}
	
	/**
	 * Holds one child parser per field kind. All are built once in the constructor and reused
	 * across calls and across the streaming and tree paths.
	 */
	public static class Parser extends JacksonJsonParserBase<RotatorCarousel> {
		private final TimeToLive.Parser mTimeToLiveParser;
		private final EnumParser<CollectionType> mCollectionTypeParser;
		private final NavigationalAction.Parser mNavigationalActionParser;
		private final DiagnosticContainer.Parser mDiagnosticContainerParser;
		private final Items.Parser mItemsParser;
		private final ListParser<Action> mActionListParser;
		private final ListParser<ActionConsequence> mActionConsequencesParser;
		private final Analytics.Parser mAnalyticsParser;
		private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
		private final PresentationData.Parser mPresentationDataParser;
		private final SimpleParsers.StringParser mStringParser;
		/**
		 * Every child parser that needs Jackson gets the same ObjectMapper passed in here.
		 * mNavigationalActionParser serves both zoom links, and mStringParser serves all four
		 * string fields.
		 */
		public Parser(final ObjectMapper jacksonObjectMapper) {
			super(jacksonObjectMapper);
			mTimeToLiveParser = new TimeToLive.Parser(jacksonObjectMapper);
			mCollectionTypeParser = new EnumParser<>(CollectionType.class);
			mNavigationalActionParser = new NavigationalAction.Parser(jacksonObjectMapper);
			mDiagnosticContainerParser = new DiagnosticContainer.Parser(jacksonObjectMapper);
			mItemsParser = new Items.Parser(jacksonObjectMapper);
			mActionListParser = ListParser.newParser(new Action.Parser(jacksonObjectMapper));
			mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(jacksonObjectMapper));
			mAnalyticsParser = new Analytics.Parser(jacksonObjectMapper);
			// Builds the map parser for itemTypeToActionMap from the mapper and the shared string
			// parser instance.
			mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(jacksonObjectMapper, SimpleParsers.StringParser.INSTANCE);
			mPresentationDataParser = new PresentationData.Parser(jacksonObjectMapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}
		
		/**
		 * Tree path. It rejects any node that is not a JSON object before touching fields, then
		 * visits fields in the node's own order.
		 */
		private RotatorCarousel parseInternal(final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, "RotatorCarousel");
			final Builder builder = new Builder();
			// Each field is parsed inside its own try block. A contract failure in one field, such
			// as a bad analytics value, is reported and skipped instead of aborting the whole
			// carousel.
			for (final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext(); ) {
				final String fieldName = fieldNames.next();
				final JsonNode fieldJsonNode = node.get(fieldName);
				try {
					switch (fieldName) {
						case "version": {
							// version is a primitive, so a JSON null can't be stored. The
							// exception thrown here is caught by the surrounding catch a few lines
							// down, so it is only reported, and the missing value is left for the
							// required check after the loop.
							if (fieldJsonNode.isNull()) {
								throw new JsonContractException("primitive field version can't be null");
							}

							final int version = SimpleParsers.parsePrimitiveInt(fieldJsonNode);
							builder.version = version;
							break;
						}
						case "type": {
							// Every non-primitive field follows this pattern: a JSON null becomes
							// a Java null without calling the child parser, and any other value
							// goes to the child parser, whose contract errors are caught per
							// field.
							final CollectionType type = fieldJsonNode.isNull() ? null : mCollectionTypeParser.parse(fieldJsonNode);
							builder.type = type;
							break;
						}
						case "zoomInLink": {
							final NavigationalAction zoomInLink = fieldJsonNode.isNull() ? null : mNavigationalActionParser.parse(fieldJsonNode);
							builder.zoomInLink = zoomInLink;
							break;
						}
						case "zoomOutLink": {
							final NavigationalAction zoomOutLink = fieldJsonNode.isNull() ? null : mNavigationalActionParser.parse(fieldJsonNode);
							builder.zoomOutLink = zoomOutLink;
							break;
						}
						case "timeToLive": {
							final TimeToLive timeToLive = fieldJsonNode.isNull() ? null : mTimeToLiveParser.parse(fieldJsonNode);
							builder.timeToLive = timeToLive;
							break;
						}
						case "text": {
							final String text = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
							builder.text = text;
							break;
						}
						case "subtext": {
							final String subtext = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
							builder.subtext = subtext;
							break;
						}
						case "collectionId": {
							final String collectionId = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
							builder.collectionId = collectionId;
							break;
						}
						case "items": {
							final Items items = fieldJsonNode.isNull() ? null : mItemsParser.parse(fieldJsonNode);
							builder.items = items;
							break;
						}
						case "diagnosticContainer": {
							final DiagnosticContainer diagnosticContainer = fieldJsonNode.isNull() ? null : mDiagnosticContainerParser.parse(fieldJsonNode);
							builder.diagnosticContainer = diagnosticContainer;
							break;
						}
						case "collectionActionList": {
							final ImmutableList<Action> collectionActionList = fieldJsonNode.isNull() ? null : mActionListParser.parse(fieldJsonNode);
							builder.collectionActionList = collectionActionList;
							break;
						}
						case "actionConsequences": {
							final ImmutableList<ActionConsequence> actionConsequences = fieldJsonNode.isNull() ? null : mActionConsequencesParser.parse(fieldJsonNode);
							builder.actionConsequences = actionConsequences;
							break;
						}
						case "analytics": {
							final Analytics analytics = fieldJsonNode.isNull() ? null : mAnalyticsParser.parse(fieldJsonNode);
							builder.analytics = analytics;
							break;
						}
						case "debugAttributes": {
							final String debugAttributes = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
							builder.debugAttributes = debugAttributes;
							break;
						}
						case "itemTypeToActionMap": {
							final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = fieldJsonNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldJsonNode);
							builder.itemTypeToActionMap = itemTypeToActionMap;
							break;
						}
						case "presentationData": {
							final PresentationData presentationData = fieldJsonNode.isNull() ? null : mPresentationDataParser.parse(fieldJsonNode);
							builder.presentationData = presentationData;
							break;
						}
						// Fields not listed are dropped silently, so new server fields don't break
						// older clients.
						default: {
							// Unknown field, ignore.
							break;
						}
					}
				} catch (final JsonContractException e) {
					// Report the failed field and keep parsing the remaining ones
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RotatorCarousel so we may drop this from the response (if field was required). Will try to continue parsing."); //$NON-NLS-1$
				}
			}
			// Required fields are enforced only here, after every field has been seen. A type that
			// failed to parse, was null, or was absent is therefore still subject to this check.
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");

			return new RotatorCarousel(builder);
		}
		/**
		 * Streaming entry point. The trace ends in finally, so it closes whether parsing returns
		 * or throws, and IOException propagates unchanged to the caller.
		 */
		@Override
		public RotatorCarousel parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object traceTimer = proxy.beginTrace("RotatorCarousel:Parse"); // $NON-NLS-1$
			
			try {
				return parseInternal(parser);
			} finally {
				proxy.endTrace(traceTimer);
			}
		}
		
		/**
		 * Tree entry point. It uses a separate trace name so the two paths can be told apart;
		 * otherwise it mirrors the streaming entry.
		 */
		@Override
		public RotatorCarousel parse(final JsonNode node) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			final Object traceTimer = proxy.beginTrace("RotatorCarousel:ParseTree"); // $NON-NLS-1$
			
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(traceTimer);
			}
		}
		
		/**
		 * Streaming path. It must get the same field results as the tree path, so any case added
		 * to one switch needs the same case in the other.
		 */
		private RotatorCarousel parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			// Precondition: the caller must already have advanced the parser onto the object's
			// START_OBJECT token. A parser positioned before it fails this check.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			// The loop stops at the token that ends this object, leaving the parser on that token
			// for the caller.
			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				// Only field names start a field. Any other token seen at this level is passed
				// over.
				if (token != JsonToken.FIELD_NAME) {
					continue;
				}
				final String fieldName = parser.getCurrentName();
				// Moves onto the field's value, so every child parser below starts positioned on
				// the value token. A field name repeated in the stream overwrites the earlier
				// value, because each case assigns the builder field again.
				token = parser.nextToken();
				try {
					switch (fieldName) {
						case "version": {
							// Same rule as the tree path: a null version is reported and skipped
							// here, and is caught later by the required check.
							if (token == JsonToken.VALUE_NULL) {
								throw new JsonContractException("primitive field version can't be null");
							}
							final int version = SimpleParsers.parsePrimitiveInt(parser);
							builder.version = version;
							break;
						}
						case "type": {
							final CollectionType type = token == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser);
							builder.type = type;
							break;
						}
						case "zoomInLink": {
							final NavigationalAction zoomInLink = token == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
							builder.zoomInLink = zoomInLink;
							break;
						}
						case "zoomOutLink": {
							final NavigationalAction zoomOutLink = token == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
							builder.zoomOutLink = zoomOutLink;
							break;
						}
						case "timeToLive": {
							final TimeToLive timeToLive = token == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(parser);
							builder.timeToLive = timeToLive;
							break;
						}
						case "text": {
							final String text = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
							builder.text = text;
							break;
						}
						case "subtext": {
							final String subtext = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
							builder.subtext = subtext;
							break;
						}
						case "collectionId": {
							final String collectionId = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
							builder.collectionId = collectionId;
							break;
						}
						case "items": {
							final Items items = token == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
							builder.items = items;
							break;
						}
						case "diagnosticContainer": {
							final DiagnosticContainer diagnosticContainer = token == JsonToken.VALUE_NULL ? null : mDiagnosticContainerParser.parse(parser);
							builder.diagnosticContainer = diagnosticContainer;
							break;
						}
						case "collectionActionList": {
							final ImmutableList<Action> collectionActionList = token == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
							builder.collectionActionList = collectionActionList;
							break;
						}
						case "actionConsequences": {
							final ImmutableList<ActionConsequence> actionConsequences = token == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser);
							builder.actionConsequences = actionConsequences;
							break;
						}
						case "analytics": {
							final Analytics analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
							builder.analytics = analytics;
							break;
						}
						case "debugAttributes": {
							final String debugAttributes = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
							builder.debugAttributes = debugAttributes;
							break;
						}
						case "itemTypeToActionMap": {
							final ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap = token == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser);
							builder.itemTypeToActionMap = itemTypeToActionMap;
							break;
						}
						case "presentationData": {
							final PresentationData presentationData = token == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(parser);
							builder.presentationData = presentationData;
							break;
						}
						default: {
							// Unknown field, skip its value.
							parser.skipChildren();
							break;
						}
					}
				} catch (final JsonContractException e) {
					// Report the failed field and keep parsing the remaining ones
					ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing RotatorCarousel so we may drop this from the response (if field was required). Will try to continue parsing."); //$NON-NLS-1$
				}
			}
			// Same required-field check as the tree path, applied after the closing token has been
			// reached.
			JsonParsingUtils.checkNotNull(builder.version, this, "version");
			JsonParsingUtils.checkNotNull(builder.type, this, "type");

			return new RotatorCarousel(builder);
		}
	}
}
