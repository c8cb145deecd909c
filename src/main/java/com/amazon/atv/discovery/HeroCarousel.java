/*
 * Turns JSON objects into HeroCarousel values, which carry only the state inherited from
 * Collection. The nested Parser has two entry points: one reads a streaming JsonParser that sits
 * on an object's opening token, and the other reads an already built JsonNode tree. Each entry
 * point opens a named trace on the shared ServiceTypesProxy and fills a Builder one field at a
 * time, using sub-parsers that the constructor creates once. A contract failure in one field is
 * reported and parsing continues. Both paths then require version and type before they build the
 * result.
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

/**
 * Adds no fields to Collection, so equality and hashing depend on the inherited state plus the
 * runtime type check in equals.
 */
public class HeroCarousel extends Collection {
    /**
     * Private, so in the code shown instances are created only by Parser, which passes in a
     * Builder after the version and type checks.
     */
    private HeroCarousel(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // A plain Collection or another subclass is never equal to a HeroCarousel, even with
        // identical inherited state, because this check runs before super.equals is consulted.
        if (!(other instanceof HeroCarousel)) {
            return false;
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + super.hashCode(), so an inherited hash of 10
        // becomes 41. Large values wrap by int overflow. Equal carousels still share a hash,
        // because equals also defers to super.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    /**
     * @return A humanly readable representation of the class state, used for debugging.
     */
    @Override
    public String toString() {
        // Prints no inherited state: the helper with no added values renders as "HeroCarousel{}".
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Adds nothing to Collection.Builder; both parse paths assign its inherited fields directly
     * and hand it to the private constructor.
     */
    public static class Builder extends Collection.Builder {
    }

    /**
     * Holds one sub-parser per kind of field value, built once in the constructor and reused on
     * every parse call, so a single Parser can read many carousels.
     */
    public static class Parser extends JacksonJsonParserBase<HeroCarousel> {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomInLink and zoomOutLink, because both fields hold the same value type.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads an object whose keys are strings and whose values are lists of Action, filling
         * itemTypeToActionMap.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by the four string fields: debugAttributes, collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            // Built through a helper from the mapper and the string parser instead of a
            // constructor; the result is typed as a MapParser from String keys to Action lists.
            mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(mapper, SimpleParsers.StringParser.INSTANCE);
            mPresentationDataParser = new PresentationData.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public HeroCarousel parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            // The trace ends in the finally block, so it is closed even when parseInternal throws
            // on malformed input.
            Object trace = proxy.beginTrace("HeroCarousel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Precondition: the current token must be START_OBJECT, which checkEqual enforces before
         * any field is read. Reads tokens until one is no longer inside the object, sending each
         * field's value to its sub-parser.
         */
        private HeroCarousel parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            top_level_obj_loop:
            while (true) {
                // Each pass advances one token. This relies on the sub-parsers stopping on the
                // last token of their value, so that the next call lands on the following field
                // name or the end of the object.
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME is handled. Any other token inside the object leaves the switch,
                // and the loop reads on.
                switch (token) {
                    case FIELD_NAME:
                        final String propertyName = parser.getCurrentName();
                        // Moves onto the value so valToken is its first token; VALUE_NULL here
                        // means an explicit JSON null.
                        parser.nextToken();
                        final JsonToken valToken = parser.getCurrentToken();

                        try {
                            switch (propertyName) {
                                case "collectionActionList":
                                    // Every optional field follows this rule: an explicit null
                                    // stores null without calling the sub-parser, and any other
                                    // value is read by the sub-parser from the current token. A
                                    // repeated key overwrites the earlier value.
                                    builder.collectionActionList = valToken == JsonToken.VALUE_NULL ? null :
                                        mActionListParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "analytics":
                                    builder.analytics = valToken == JsonToken.VALUE_NULL ? null :
                                        mAnalyticsParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "itemTypeToActionMap":
                                    builder.itemTypeToActionMap = valToken == JsonToken.VALUE_NULL ? null :
                                        mItemTypeToActionMapParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "actionConsequences":
                                    builder.actionConsequences = valToken == JsonToken.VALUE_NULL ? null :
                                        mActionConsequencesParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "debugAttributes":
                                    builder.debugAttributes = valToken == JsonToken.VALUE_NULL ? null :
                                        mStringParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "zoomInLink":
                                    builder.zoomInLink = valToken == JsonToken.VALUE_NULL ? null :
                                        mNavigationalActionParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "presentationData":
                                    builder.presentationData = valToken == JsonToken.VALUE_NULL ? null :
                                        mPresentationDataParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "diagnosticContainer":
                                    builder.diagnosticContainer = valToken == JsonToken.VALUE_NULL ? null :
                                        mDiagnosticContainerParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "collectionId":
                                    builder.collectionId = valToken == JsonToken.VALUE_NULL ? null :
                                        mStringParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "timeToLive":
                                    builder.timeToLive = valToken == JsonToken.VALUE_NULL ? null :
                                        mTimeToLiveParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "zoomOutLink":
                                    builder.zoomOutLink = valToken == JsonToken.VALUE_NULL ? null :
                                        mNavigationalActionParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "text":
                                    builder.text = valToken == JsonToken.VALUE_NULL ? null :
                                        mStringParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "version":
                                    // version is a primitive, so an explicit null is rejected. The
                                    // throw is caught below and reported, and version keeps its
                                    // earlier builder value for the final check.
                                    if (valToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    // Unlike the other fields, version is read by a static helper
                                    // instead of a stored sub-parser.
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    continue top_level_obj_loop;
                                case "items":
                                    builder.items = valToken == JsonToken.VALUE_NULL ? null :
                                        mItemsParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "type":
                                    builder.type = valToken == JsonToken.VALUE_NULL ? null :
                                        mCollectionTypeParser.parse(parser);
                                    continue top_level_obj_loop;
                                case "subtext":
                                    builder.subtext = valToken == JsonToken.VALUE_NULL ? null :
                                        mStringParser.parse(parser);
                                    continue top_level_obj_loop;
                                default:
                                    // For an unknown key, skipChildren jumps past a nested object
                                    // or array so the next nextToken reaches the following field.
                                    // For a scalar value it does nothing, and the loop simply
                                    // moves past the scalar.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            // A failure in one field goes to the proxy's exception hook together
                            // with the property name, and parsing then resumes. That field keeps
                            // whatever the builder held before this key.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                    GeneratedOutlineSupport.outline26(propertyName,
                                    " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing."));
                        }
                        // Reached after an unknown key or a reported failure; both continue with
                        // the next token instead of ending the object.
                        continue top_level_obj_loop;
                }
            }
            // Only version and type are mandatory; all other fields may stay null. For example,
            // {"type": ...} with no version key reaches this point with version never assigned and
            // is caught by this check.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new HeroCarousel(builder);
        }

        /**
         * Tree entry point. Its trace is named "HeroCarousel:ParseTree" instead of
         * "HeroCarousel:Parse", so the two paths show up separately in traces.
         */
        @Override
        public HeroCarousel parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            Object trace = proxy.beginTrace("HeroCarousel:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Mirrors the streaming path field by field, but reads from an in-memory tree, so no token
         * position has to be kept in step.
         */
        private HeroCarousel parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before the builder is created or any field is
            // read.
            JsonParsingUtils.throwIfNotObject(node, "HeroCarousel");
            final Builder builder = new Builder();

            // Visits field names in the order the node reports them, and looks up each value by
            // name.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String propertyName = it.next();
                final JsonNode valNode = node.get(propertyName);
                try {
                    switch (propertyName) {
                        case "collectionActionList":
                            // Same null rule as the streaming path: isNull is true only for an
                            // explicit JSON null, because only names present in the node are
                            // visited.
                            builder.collectionActionList = valNode.isNull() ? null : mActionListParser.parse(valNode);
                            break;
                        case "analytics":
                            builder.analytics = valNode.isNull() ? null : mAnalyticsParser.parse(valNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = valNode.isNull() ? null : mItemTypeToActionMapParser.parse(valNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = valNode.isNull() ? null : mActionConsequencesParser.parse(valNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = valNode.isNull() ? null : mStringParser.parse(valNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = valNode.isNull() ? null : mNavigationalActionParser.parse(valNode);
                            break;
                        case "presentationData":
                            builder.presentationData = valNode.isNull() ? null : mPresentationDataParser.parse(valNode);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer = valNode.isNull() ? null : mDiagnosticContainerParser.parse(valNode);
                            break;
                        case "collectionId":
                            builder.collectionId = valNode.isNull() ? null : mStringParser.parse(valNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = valNode.isNull() ? null : mTimeToLiveParser.parse(valNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = valNode.isNull() ? null : mNavigationalActionParser.parse(valNode);
                            break;
                        case "text":
                            builder.text = valNode.isNull() ? null : mStringParser.parse(valNode);
                            break;
                        case "version":
                            // Same primitive rule as the streaming path: a null version throws,
                            // the throw is reported below, and the final check still sees no
                            // value.
                            if (valNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(valNode);
                            break;
                        case "items":
                            builder.items = valNode.isNull() ? null : mItemsParser.parse(valNode);
                            break;
                        case "type":
                            builder.type = valNode.isNull() ? null : mCollectionTypeParser.parse(valNode);
                            break;
                        case "subtext":
                            builder.subtext = valNode.isNull() ? null : mStringParser.parse(valNode);
                            break;
                        default:
                            // Unknown fields need no skipping here, because the whole tree has
                            // already been read.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same per-field reporting as the streaming path; the loop then moves on to
                    // the next field name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            GeneratedOutlineSupport.outline26(propertyName,
                            " failed to parse when parsing HeroCarousel so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Same two mandatory checks as the streaming path, applied after every field has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new HeroCarousel(builder);
        }
    }
}
