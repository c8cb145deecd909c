/*
 * Models a carousel collection that adds a required Seed to the fields inherited from Collection,
 * and builds it from JSON. The nested Parser has two entry points, one reading a streaming
 * JsonParser and one walking a JsonNode tree. Each opens a trace span and hands off to a matching
 * parseInternal. Both parseInternal methods fill a Builder one field at a time, using sub-parsers
 * created once in the Parser constructor, and log any field that breaks its contract before moving
 * on. They then check seed, version and type before the private constructor copies the builder.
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
 * Equality, hashing and text output build on Collection's versions and add the seed.
 */
public class SeededCarousel extends Collection {

    /**
     * Never null on a built instance, because the constructor rejects a null seed.
     */
    public final Seed seed;

    /**
     * The super call copies the inherited builder fields. Guava's checkNotNull throws
     * NullPointerException with the given message when seed is null, so a builder without a seed
     * cannot produce an instance.
     */
    private SeededCarousel(final SeededCarousel.Builder builder) {
        super(builder);
        this.seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Because this is an instanceof test, an instance of a subclass can pass it. Whether the
        // two are equal then rests on super.equals and the seed comparison.
        if (!(obj instanceof SeededCarousel)) {
            return false;
        }
        // The inherited fields are compared first, so seed is compared only when the parent state
        // already matches.
        if (!super.equals(obj)) {
            return false;
        }
        final SeededCarousel other = (SeededCarousel) obj;
        // Objects.equal treats two nulls as equal, though a built instance always has a seed.
        return Objects.equal(this.seed, other.seed);
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with the seed, the same state equals compares, so equal
        // instances get equal hashes.
        return Arrays.hashCode(new Object[]{super.hashCode(), seed});
    }

    @Override
    public String toString() {
        // Only seed is added here, so the inherited fields do not appear in this method's output.
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("seed", seed);
        return stringHelper.toString();
    }

    /**
     * A mutable holder with a public field. The parsers write to it directly, and nothing is
     * validated until the SeededCarousel constructor runs.
     */
    public static class Builder extends Collection.Builder {
        public Seed seed;
    }

    public static class Parser extends JacksonJsonParserBase<SeededCarousel> {
        /**
         * Parsers
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses a JSON object whose string keys each map to a list of actions. It uses its own
         * Action.Parser instance, separate from the one wrapped for collectionActionList.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Items.Parser mItemsParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Seed.Parser mSeedParser;

        /**
         * Constructs an instance of this Parser
         *
         * @param objMapper object mapper
         */
        public Parser(final ObjectMapper objMapper) {
            super(objMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objMapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mAnalyticsParser = new Analytics.Parser(objMapper);
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objMapper)));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objMapper));
            mPresentationDataParser = new PresentationData.Parser(objMapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(objMapper);
            // The same shared string parser instance is passed as the map key parser above. It is
            // reused for text, subtext, collectionId and debugAttributes.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mItemsParser = new Items.Parser(objMapper);
            mNavigationalActionParser = new NavigationalAction.Parser(objMapper);
            mSeedParser = new Seed.Parser(objMapper);
        }

        @Override
        public SeededCarousel parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instrumentation = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label tells this streaming path apart from the tree path's
            // "SeededCarousel:ParseTree" span.
            final Object traceId = instrumentation.beginTrace("SeededCarousel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                instrumentation.endTrace(traceId);
            }
        }

        @Override
        public SeededCarousel parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instrumentation = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = instrumentation.beginTrace("SeededCarousel:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instrumentation.endTrace(traceId);
            }
        }

        private SeededCarousel parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SeededCarousel.Builder builder = new SeededCarousel.Builder();
            // The caller must already have advanced the parser onto the object's opening token.
            // This method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads exactly one token, and the loop stops once the token no longer
            // counts as inside the object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                // Only field-name tokens start a field. Any other token met at this level is
                // passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String field = parser.getCurrentName();
                // Moves onto the field's value, because every sub-parser below expects to start on
                // that value token.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                // A JSON null leaves the field unset, except for the primitive version
                final boolean isNull = fieldToken == JsonToken.VALUE_NULL;
                try {
                    switch (field) {
                        case "seed":
                            // If a key appears twice, the later value overwrites the earlier one,
                            // since each case simply assigns.
                            builder.seed = isNull ? null : mSeedParser.parse(parser);
                            break;
                        case "version":
                            // A null version throws here, and the catch below logs it. For
                            // example, {"seed":{...},"version":null,"type":...} leaves version
                            // unset, so the required-field check after the loop is what reports
                            // it.
                            if (isNull) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // Version is a primitive, which is why it is parsed without the null
                            // shortcut used by the other fields.
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "type":
                            builder.type = isNull ? null : mCollectionTypeParser.parse(parser);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = isNull ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "text":
                            builder.text = isNull ? null : mStringParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext = isNull ? null : mStringParser.parse(parser);
                            break;
                        case "items":
                            builder.items = isNull ? null : mItemsParser.parse(parser);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = isNull ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "presentationData":
                            builder.presentationData = isNull ? null : mPresentationDataParser.parse(parser);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer = isNull ? null : mDiagnosticContainerParser.parse(parser);
                            break;
                        case "collectionId":
                            builder.collectionId = isNull ? null : mStringParser.parse(parser);
                            break;
                        case "timeToLive":
                            builder.timeToLive = isNull ? null : mTimeToLiveParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = isNull ? null : mStringParser.parse(parser);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = isNull ? null : mActionConsequencesParser.parse(parser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = isNull ? null : mItemTypeToActionMapParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = isNull ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList = isNull ? null : mActionListParser.parse(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key so the next
                            // nextToken lands after it. For a scalar value it does nothing. The
                            // continue skips the rest of this pass, just as a break would.
                            parser.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // After the log, the field stays at whatever value it already had, usually
                    // unset, and parsing resumes with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after every field has been read, so a required field that was
            // missing, null or logged as failed is caught here. The check happens before the
            // constructor's own seed check.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new SeededCarousel(builder);
        }

        private SeededCarousel parseInternal(final JsonNode node) throws IOException, JsonContractException {

            // Unlike the streaming path, a non-object input is rejected up front through this
            // check, not by a token comparison.
            JsonParsingUtils.throwIfNotObject(node, "SeededCarousel");
            final SeededCarousel.Builder builder = new SeededCarousel.Builder();
            // Field names come back in the node's own order. A Jackson object node holds only one
            // value per key, so the duplicate case from the streaming path cannot arise here.
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String field = fieldNameIterator.next();
                // The child exists because its name came from this node's own field iterator.
                final JsonNode n = node.get(field);
                // A JSON null leaves the field unset, except for the primitive version
                final boolean isNull = n.isNull();
                try {
                    switch (field) {
                        case "seed":
                            builder.seed = isNull ? null : mSeedParser.parse(n);
                            break;
                        case "version":
                            if (isNull) {
                                // As in the streaming path, this is caught just below, so a null
                                // version surfaces only in the required-field check after the
                                // loop.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(n);
                            break;
                        case "type":
                            builder.type = isNull ? null : mCollectionTypeParser.parse(n);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = isNull ? null : mNavigationalActionParser.parse(n);
                            break;
                        case "text":
                            builder.text = isNull ? null : mStringParser.parse(n);
                            break;
                        case "subtext":
                            builder.subtext = isNull ? null : mStringParser.parse(n);
                            break;
                        case "items":
                            builder.items = isNull ? null : mItemsParser.parse(n);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = isNull ? null : mNavigationalActionParser.parse(n);
                            break;
                        case "presentationData":
                            builder.presentationData = isNull ? null : mPresentationDataParser.parse(n);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer = isNull ? null : mDiagnosticContainerParser.parse(n);
                            break;
                        case "collectionId":
                            builder.collectionId = isNull ? null : mStringParser.parse(n);
                            break;
                        case "timeToLive":
                            builder.timeToLive = isNull ? null : mTimeToLiveParser.parse(n);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = isNull ? null : mStringParser.parse(n);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = isNull ? null : mActionConsequencesParser.parse(n);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = isNull ? null : mItemTypeToActionMapParser.parse(n);
                            break;
                        case "analytics":
                            builder.analytics = isNull ? null : mAnalyticsParser.parse(n);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList = isNull ? null : mActionListParser.parse(n);
                            break;
                        default:
                            // Unknown keys are ignored. Unlike the streaming path, nothing needs
                            // skipping because the whole tree is already in memory.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The message matches the streaming path, so a field failing in either path
                    // logs the same text.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required fields as the streaming path: seed, version and type must all be set
            // before the builder is turned into an instance.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new SeededCarousel(builder);
        }
    }
}
