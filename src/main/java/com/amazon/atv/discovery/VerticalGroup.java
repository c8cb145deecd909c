/*
 * Models a vertical list whose entries come as a required collections value, and reads it from
 * JSON either as a token stream or as an already-parsed tree. Both parse paths fill one Builder
 * field by field, sending each named JSON field to its own sub-parser. A failing field is reported
 * and skipped rather than aborting the object. Once the whole object is read, collections, version
 * and type are checked, and build() hands the Builder to the constructor. Each public parse call
 * is wrapped in a begin/end trace pair from the shared ServiceTypesProxy singleton.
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
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A VerticalList of collections.
 */
public class VerticalGroup extends VerticalList {
    /**
     * Required: the constructor rejects null, so every built instance has a non-null value here.
     */
    public final Collections collections;
    private VerticalGroup(final Builder builder) {
        super(builder);
        // This is a second guard behind the parser's post-loop checks: a Builder built by hand
        // with no collections makes build() throw NullPointerException with this message.
        this.collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
    }
    /**
     * A builder class for constructing immutable {@link VerticalGroup} objects.
     */
    public static class Builder extends VerticalList.Builder {
        /**
         * Mutable and public so the parsers can assign it directly; it is only read when build()
         * runs.
         */
        public Collections collections;
        
        /**
         * Each call builds a new instance from the Builder's current fields, so one Builder can be
         * reused or changed after building.
         */
        public VerticalGroup build() {
            return new VerticalGroup(this);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof VerticalGroup)) return false;
        final VerticalGroup that = (VerticalGroup) other;
        // Delegating first to super.equals keeps the inherited VerticalList fields in the
        // comparison; collections is then compared with null-tolerant equality.
        return super.equals(other)
                && Objects.equal(this.collections, that.collections);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash and collections together, matching the two parts equals
        // compares, so equal objects hash the same.
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
                collections
        });
    }

    @Override
    public String toString() {
        // The helper labels the output with this object's simple class name, and only collections
        // is added to it.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("collections", collections);
        return helper.toString();
    }
    
    /** VerticalGroup JSON Parser. */
    public static class Parser extends JacksonJsonParserBase<VerticalGroup> {
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Items.Parser mItemsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final Collections.Parser mCollectionsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        /**
         * Every sub-parser is created once here and reused for each parse, so a Parser must be
         * built with the same ObjectMapper its nested types expect.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(mapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mItemsParser = new Items.Parser(mapper);
            // The map parser reads keys as plain strings and values as lists of actions, matching
            // the declared type.
            mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(mapper, SimpleParsers.StringParser.INSTANCE);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mPresentationDataParser = new PresentationData.Parser(mapper);
            mCollectionsParser = new Collections.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
        }
        
        @Override
        public VerticalGroup parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Emit tracing and delegate to parseInternal(JsonParser).
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block below ends this trace even when parsing throws, so begin and end
            // calls stay paired.
            final Object trace = proxy.beginTrace("VerticalGroup:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Tree entry point, traced under a separate name so the two input paths can be told apart.
         */
        @Override
        public VerticalGroup parse(final JsonNode node) throws IOException, JsonContractException {
            // Emit tracing and delegate to parseInternal(JsonNode).
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("VerticalGroup:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Streaming path; the caller must leave the parser positioned on the object's opening
         * brace.
         */
        private VerticalGroup parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final VerticalGroup.Builder builder = new VerticalGroup.Builder();
            // Fails at once unless the current token is START_OBJECT, before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances token by token until the parser leaves this object, so the method returns
            // with the parser on the object's closing token.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a value; any other token at this level is passed over.
                if (token != JsonToken.FIELD_NAME) continue;
                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value, so each sub-parser starts at the first token of
                // its value.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "collectionActionList":
                            // Each field follows the same pattern: an explicit JSON null leaves
                            // the Builder field null without calling the sub-parser. For example,
                            // "text": null stores null for text. A repeated key overwrites the
                            // earlier value.
                            builder.collectionActionList = valueToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = valueToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = valueToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer = valueToken == JsonToken.VALUE_NULL ? null : mDiagnosticContainerParser.parse(parser);
                            break;
                        case "type":
                            builder.type = valueToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser);
                            break;
                        case "items":
                            builder.items = valueToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = valueToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser);
                            break;
                        case "zoomInLink":
                            // The two link fields share one NavigationalAction parser, since both
                            // hold the same type.
                            builder.zoomInLink = valueToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = valueToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "collections":
                            builder.collections = valueToken == JsonToken.VALUE_NULL ? null : mCollectionsParser.parse(parser);
                            break;
                        case "version":
                            // version has no null form, so a JSON null here is turned into a
                            // contract failure. It is caught below like any other field error.
                            if (valueToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "collectionId":
                            builder.collectionId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "text":
                            builder.text = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "timeToLive":
                            builder.timeToLive = valueToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "presentationData":
                            builder.presentationData = valueToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(parser);
                            break;
                        default:
                            // An unknown field must have its whole value consumed. For "foo": [1,
                            // 2], skipChildren moves past the closing bracket, so 1 and 2 are
                            // never mistaken for tokens of this object. For a scalar value it does
                            // nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Report the failure and keep parsing the remaining fields.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    // Logs the exception with the field name and lets the loop move to the next
                    // field. For example, a null version yields "version failed to parse when
                    // parsing VerticalGroup...", and that field stays unset.
                    proxy.exception(e,
                            fieldName + " failed to parse when parsing VerticalGroup so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }
            // Runs after all fields, so a required field that was missing, null or failed above is
            // caught here, whatever order the fields arrived in.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
        
        private VerticalGroup parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field lookup.
            JsonParsingUtils.throwIfNotObject(node, "VerticalGroup");
            final VerticalGroup.Builder builder = new VerticalGroup.Builder();
            // Walks the object's own field names. Nested values are already part of the tree, so
            // nothing needs to be skipped.
            for (final Iterator<String> fieldIterator = node.fieldNames(); fieldIterator.hasNext();) {
                final String fieldName = fieldIterator.next();
                // The value is looked up by the name just returned, so it is present in the node,
                // though it may be a JSON null node.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    // This switch has no default, so unknown field names are silently ignored.
                    switch (fieldName) {
                        case "collectionActionList":
                            builder.collectionActionList = fieldValue.isNull() ? null : mActionListParser.parse(fieldValue);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = fieldValue.isNull() ? null : mActionConsequencesParser.parse(fieldValue);
                            break;
                        case "analytics":
                            builder.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer = fieldValue.isNull() ? null : mDiagnosticContainerParser.parse(fieldValue);
                            break;
                        case "type":
                            builder.type = fieldValue.isNull() ? null : mCollectionTypeParser.parse(fieldValue);
                            break;
                        case "items":
                            builder.items = fieldValue.isNull() ? null : mItemsParser.parse(fieldValue);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = fieldValue.isNull() ? null : mItemTypeToActionMapParser.parse(fieldValue);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = fieldValue.isNull() ? null : mNavigationalActionParser.parse(fieldValue);
                            break;
                        case "collections":
                            builder.collections = fieldValue.isNull() ? null : mCollectionsParser.parse(fieldValue);
                            break;
                        case "version":
                            // As in the streaming path, a null version becomes a contract failure
                            // that the catch below reports.
                            if (fieldValue.isNull()) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "collectionId":
                            builder.collectionId = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "text":
                            builder.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "timeToLive":
                            builder.timeToLive = fieldValue.isNull() ? null : mTimeToLiveParser.parse(fieldValue);
                            break;
                        case "subtext":
                            builder.subtext = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "presentationData":
                            builder.presentationData = fieldValue.isNull() ? null : mPresentationDataParser.parse(fieldValue);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Report the failure and keep parsing the remaining fields.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    // Field failures are handled the same way as in the streaming path, so both
                    // inputs give the same result for the same JSON.
                    proxy.exception(e,
                            fieldName + " failed to parse when parsing VerticalGroup so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }
            // The same required-field checks as the streaming path, applied after the whole tree
            // has been read.
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }
}
