/*
 * Models a collection of wire type verticalList and reads it from JSON along two parallel paths, a
 * streaming Jackson parser and an already-built JsonNode tree. Each public parse wraps its private
 * parseInternal in a trace. Both internals fill a fresh Builder field by field, then run the
 * required checks and build the result. A field whose value breaks its contract is reported
 * through the ServiceTypesProxy singleton and left unset, and parsing continues; read and syntax
 * errors are not caught and end the parse. ParserConstants pairs this parser with type
 * verticalList and version 1, and VerticalListV2 handles version 2.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A collection of type verticalList, and the base of VerticalGroup.
 * Adds no state of its own: every field, the builder and the validation rules come from
 * Collection. This class supplies its own equality identity and a dedicated parser.
 */
public class VerticalList extends Collection {
    /**
     * Package-private, so code outside this package obtains instances through Parser rather than
     * by calling this constructor.
     */
    VerticalList(@Nonnull Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Requires a VerticalList before deferring to Collection's field comparison, so from
        // this side a plain Collection with identical fields is not equal.
        if (!(obj instanceof VerticalList)) {
            return false;
        }

        VerticalList other = (VerticalList) obj;

        // VerticalList adds no fields, so after the type check the comparison is entirely
        // Collection's.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over a single element yields 31 + super.hashCode(). For example, a base
        // hash of 5 gives 36. It stays consistent with equals because both depend only on
        // Collection state.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
        });
    }

    @Override
    public String toString() {
        // No fields are added, so the output is just the class name in braces, for example
        // VerticalList{}.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    /**
     * Adds nothing to Collection.Builder. It gives the constructor and the parser a builder type
     * of their own, while every field the parser sets belongs to Collection.Builder.
     */
    public static class Builder extends Collection.Builder {
    }

    /**
     * Reusable parser with two entry points, streaming and tree. Sub-parsers are built once in the
     * constructor and shared by every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<VerticalList> {
        private final TimeToLive.Parser mTimeToLiveParser;
        /**
         * Reads only the type field, into a CollectionType.
         */
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Typed as the version-1 NavigationalAction parser, so zoom links are read by it directly
         * and not through the NAVIGATIONALACTIONBASE table.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        /**
         * Parses items with the version-1 Items parser directly, not through the ITEMSBASE table
         * in ParserConstants.
         */
        private final Items.Parser mItemsParser;
        /**
         * Reads collectionActionList as a list, each element going through one Action.Parser.
         */
        private final ListParser<Action> mActionListParser;
        /**
         * Reads actionConsequences as a list, one ActionConsequence.Parser per element.
         */
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Typed as a map from string keys to lists of actions, and built in the constructor from
         * the mapper and the shared string parser instance.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * One string parser instance serves collectionId, debugAttributes, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every sub-parser that takes a mapper gets this same ObjectMapper; the enum and string
         * parsers take none.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            // A single NavigationalAction parser serves both zoomInLink and zoomOutLink.
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(objectMapper, SimpleParsers.StringParser.INSTANCE);
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point, traced under the label VerticalList:Parse; the token precondition
         * is checked in parseInternal.
         */
        @Override
        @Nonnull
        public VerticalList parse(@Nonnull final JsonParser p) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is ended in the finally block, so it closes even when parsing throws.
            Object _traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("VerticalList:Parse");
            try {
                // Any exception from parseInternal propagates unchanged once the trace has ended.
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_traceContext);
            }
        }

        /**
         * Tree entry point, traced under its own VerticalList:ParseTree label so the two paths can
         * be told apart.
         */
        @Override
        @Nonnull
        public VerticalList parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            Object _traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("VerticalList:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_traceContext);
            }
        }

        @Nonnull
        private VerticalList parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException,
                JsonContractException {
            // A new Builder per call keeps all per-parse state local; the Parser's own fields are
            // only the sub-parsers.
            final Builder builder = new Builder();
            // Precondition: the stream must sit on this object's START_OBJECT token, not on the
            // field name that precedes it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            // Ends only through the break below or an exception propagating out of a branch.
            while (true) {
                // Each branch below must leave the stream on the last token of its value, as
                // skipChildren does, so that this call lands on the next field name or on the
                // object's end.
                final JsonToken _token = p.nextToken();
                // Stops as soon as the token no longer belongs to this object. Any other non-name
                // token is passed over below.
                if (!JsonValidator.isInsideObject(_token)) {
                    break;
                }
                if (_token != JsonToken.FIELD_NAME) {
                    continue;
                }
                // Read before advancing, while the current token is still the field name.
                final String field = p.getCurrentName();
                // Advances from the field name to its value, so each branch starts on the value
                // token.
                p.nextToken();
                final JsonToken fieldToken = p.getCurrentToken();
                // Only JsonContractException is caught; IOException and JsonParseException from
                // any branch propagate out of parse and fail the whole object.
                try {
                    // Fields may arrive in any order. A repeated name overwrites the earlier
                    // value, and absent optional fields stay null.
                    switch (field) {
                        case "version":
                                // version is a primitive int and cannot hold JSON null. The
                                // exception is caught below, and version keeps the builder default
                                // of 0.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // The throw above comes before this assignment, so a later null
                                // version leaves an earlier valid one in place.
                                builder.version = SimpleParsers.parsePrimitiveInt(p);
                            break;
                        case "collectionId":
                                // Every optional field follows this pattern: a JSON null and an
                                // absent field both leave null, so the result cannot tell them
                                // apart.
                                builder.collectionId = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(p) : null;
                            break;
                        case "type":
                                // If the enum parse raises a contract error, type stays null and
                                // the required check after the loop sees it unset.
                                builder.type = fieldToken != JsonToken.VALUE_NULL ? mCollectionTypeParser.parse(p) : null;
                            break;
                        case "timeToLive":
                                builder.timeToLive = fieldToken != JsonToken.VALUE_NULL ? mTimeToLiveParser.parse(p) : null;
                            break;
                        case "presentationData":
                                // Each nested sub-parser starts on the value token, for example
                                // the START_OBJECT of presentationData.
                                builder.presentationData = fieldToken != JsonToken.VALUE_NULL ? mPresentationDataParser.parse(p) : null;
                            break;
                        case "zoomInLink":
                                builder.zoomInLink = fieldToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(p) : null;
                            break;
                        case "zoomOutLink":
                                builder.zoomOutLink = fieldToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(p) : null;
                            break;
                        case "collectionActionList":
                                builder.collectionActionList = fieldToken != JsonToken.VALUE_NULL ? mActionListParser.parse(p) : null;
                            break;
                        case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = fieldToken != JsonToken.VALUE_NULL ? mItemTypeToActionMapParser.parse(p) : null;
                            break;
                        case "items":
                                builder.items = fieldToken != JsonToken.VALUE_NULL ? mItemsParser.parse(p) : null;
                            break;
                        case "diagnosticContainer":
                                builder.diagnosticContainer = fieldToken != JsonToken.VALUE_NULL ? mDiagnosticContainerParser.parse(p) : null;
                            break;
                        case "debugAttributes":
                                // debugAttributes is read as a plain string, not as a structured
                                // value.
                                builder.debugAttributes = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(p) : null;
                            break;
                        case "actionConsequences":
                                builder.actionConsequences = fieldToken != JsonToken.VALUE_NULL ? mActionConsequencesParser.parse(p) : null;
                            break;
                        case "text":
                                builder.text = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(p) : null;
                            break;
                        case "subtext":
                                builder.subtext = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(p) : null;
                            break;
                        case "analytics":
                                builder.analytics = fieldToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(p) : null;
                            break;
                        default:
                            // Unknown fields are skipped whole. skipChildren consumes a nested
                            // object or array so its inner names are not read as fields of this
                            // list; on a scalar value it consumes nothing further.
                            p.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // The message starts with the field name, so a bad subtext value is logged as
                    // subtext failed to parse when parsing VerticalList, followed by the rest of
                    // the message. The loop then moves on to the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            field +
                                    " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after every field has been read, so their position
            // in the object does not matter.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // type is the one required reference field: an explicit JSON null, an absent field and
            // a caught failure all reach this check as null.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Built only after both checks, from the Builder the loop filled.
            return new VerticalList(builder);
        }

        @Nonnull
        private VerticalList parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects anything other than an object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "VerticalList");
            final Builder builder = new Builder();
            // Visits names in the tree's order. An object node holds one value per name, so unlike
            // the streaming path a repeated name is seen only once.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String field = it.next();
                // Never a Java null here, since the name came from this node; a JSON null arrives
                // as a node whose isNull is true.
                final JsonNode fieldNode = node.get(field);
                try {
                    // There is no default branch. Unknown fields are ignored without skipping,
                    // because the tree has already been fully read.
                    switch (field) {
                        case "version":
                                // Only an explicit JSON null throws, just as on the streaming
                                // path, and version keeps its default value.
                                if (fieldNode.isNull()) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // Reads the int from the node rather than from a token stream.
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "collectionId":
                                // Same null-or-parse pattern as the streaming branch, but each
                                // sub-parser receives the field's node instead of the stream.
                                builder.collectionId = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "type":
                                builder.type = !fieldNode.isNull() ? mCollectionTypeParser.parse(fieldNode) : null;
                            break;
                        case "timeToLive":
                                builder.timeToLive = !fieldNode.isNull() ? mTimeToLiveParser.parse(fieldNode) : null;
                            break;
                        case "presentationData":
                                builder.presentationData = !fieldNode.isNull() ? mPresentationDataParser.parse(fieldNode) : null;
                            break;
                        case "zoomInLink":
                                builder.zoomInLink = !fieldNode.isNull() ? mNavigationalActionParser.parse(fieldNode) : null;
                            break;
                        case "zoomOutLink":
                                builder.zoomOutLink = !fieldNode.isNull() ? mNavigationalActionParser.parse(fieldNode) : null;
                            break;
                        case "collectionActionList":
                                builder.collectionActionList = !fieldNode.isNull() ? mActionListParser.parse(fieldNode) : null;
                            break;
                        case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = !fieldNode.isNull() ? mItemTypeToActionMapParser.parse(fieldNode) : null;
                            break;
                        case "items":
                                // Same version-1 Items parser as the streaming path.
                                builder.items = !fieldNode.isNull() ? mItemsParser.parse(fieldNode) : null;
                            break;
                        case "diagnosticContainer":
                                builder.diagnosticContainer = !fieldNode.isNull() ? mDiagnosticContainerParser.parse(fieldNode) : null;
                            break;
                        case "debugAttributes":
                                builder.debugAttributes = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "actionConsequences":
                                builder.actionConsequences = !fieldNode.isNull() ? mActionConsequencesParser.parse(fieldNode) : null;
                            break;
                        case "text":
                                builder.text = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "subtext":
                                builder.subtext = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "analytics":
                                builder.analytics = !fieldNode.isNull() ? mAnalyticsParser.parse(fieldNode) : null;
                            break;
                    }
                } catch (JsonContractException e) {
                    // As in the streaming path, one bad field is reported and the remaining fields
                    // are still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            field +
                                    " failed to parse when parsing VerticalList so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new VerticalList(builder);
        }
    }
}
