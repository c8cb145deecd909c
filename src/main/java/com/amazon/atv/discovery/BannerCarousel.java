/*
 * Builds an immutable BannerCarousel from a JSON object, either by streaming tokens from a Jackson
 * JsonParser or by walking an already built JsonNode tree. Both paths follow the same two steps:
 * map each known field name to a numeric parser id, then use that id to pick the sub-parser that
 * fills the matching Builder field. When a field's sub-parser throws JsonContractException, the
 * error is reported through the ServiceTypesProxy singleton and parsing moves on to the next
 * field. After all fields are read, version and type are checked as required. BannerCarousel adds
 * no state of its own, so its equality and hashing defer to Collection.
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Holds exactly what Collection holds, because neither this class nor its Builder declares any
 * field.
 */
public class BannerCarousel extends Collection
{


    /**
     * All sub-parsers are created once in the constructor and reused on every parse call.
     * mNavigationalActionParser serves both zoomInLink and zoomOutLink. mStringParser reads four
     * string fields and also the keys of itemTypeToActionMap.
     */
    public static class Parser extends JacksonJsonParserBase<BannerCarousel> {
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Items.Parser mItemsParser;
        /**
         * Keys are read by mStringParser and values by a list parser wrapping its own
         * Action.Parser instance, separate from the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        private final SimpleParsers.StringParser mStringParser;


        /**
         * Every object sub-parser shares the given mapper; the CollectionType enum parser is built
         * from the class alone. mStringParser must be assigned before the map parser that uses it
         * as its key parser.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mItemTypeToActionMapParser = MapParser.newParser(mStringParser, ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
        }

        /**
         * Precondition: the parser must already sit on the object's START_OBJECT token, or the
         * first check fails. On success, the parser is left at the token that ended the loop.
         */
        private BannerCarousel parseInternal(@Nonnull JsonParser node)  throws IOException, JsonParseException, JsonContractException {
            BannerCarousel.Builder builder = new BannerCarousel.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, node.getCurrentToken(), node);

            JsonToken token;
            String fieldName;


            // Loops while JsonValidator.isInsideObject accepts the next token. Tokens that are not
            // field names are passed over, so each pass starts at a name.
            while (JsonValidator.isInsideObject(token = node.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                fieldName = node.getCurrentName();
                // Moves from the field name to the first token of its value (for example
                // START_OBJECT, START_ARRAY, VALUE_STRING or VALUE_NULL), which is where every
                // sub-parser expects to start.
                node.nextToken();
                JsonToken fieldToken = node.getCurrentToken();
                // Stays -1 for any name not listed below, which sends the field to the default
                // branch. Example: "timeToLive" maps to 9, which selects mTimeToLiveParser.
                int parserId = -1;

                try {
                    switch (fieldName) {
                        case "zoomOutLink":
                            parserId = 10;
                            break;
                        case "subtext":
                            parserId = 15;
                            break;
                        case "analytics":
                            parserId = 1;
                            break;
                        case "zoomInLink":
                            parserId = 5;
                            break;
                        case "collectionActionList":
                            parserId = 0;
                            break;
                        case "text":
                            parserId = 11;
                            break;
                        case "type":
                            parserId = 14;
                            break;
                        case "items":
                            parserId = 13;
                            break;
                        case "version":
                            parserId = 12;
                            break;
                        case "timeToLive":
                            parserId = 9;
                            break;
                        case "itemTypeToActionMap":
                            parserId = 2;
                            break;
                        case "diagnosticContainer":
                            parserId = 7;
                            break;
                        case "presentationData":
                            parserId = 6;
                            break;
                        case "collectionId":
                            parserId = 8;
                            break;
                        case "actionConsequences":
                            parserId = 3;
                            break;
                        case "debugAttributes":
                            parserId = 4;
                            break;
                        default:
                            break;
                    }

                    // For each nullable field, a JSON null stores null without calling the
                    // sub-parser. If a name appears twice, the later value overwrites the earlier
                    // one in the builder.
                    switch (parserId) {
                        case 0:
                            builder.collectionActionList = fieldToken != JsonToken.VALUE_NULL ? mActionListParser.parse(node) : null;
                            break;
                        case 1:
                            builder.analytics = fieldToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(node) : null;
                            break;
                        case 2:
                            builder.itemTypeToActionMap = fieldToken != JsonToken.VALUE_NULL ? mItemTypeToActionMapParser.parse(node) : null;
                            break;
                        case 3:
                            builder.actionConsequences = fieldToken != JsonToken.VALUE_NULL ? mActionConsequencesParser.parse(node) : null;
                            break;
                        case 4:
                            builder.debugAttributes = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(node) : null;
                            break;
                        case 5:
                            builder.zoomInLink = fieldToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(node) : null;
                            break;
                        case 6:
                            builder.presentationData = fieldToken != JsonToken.VALUE_NULL ? mPresentationDataParser.parse(node) : null;
                            break;
                        case 7:
                            builder.diagnosticContainer = fieldToken != JsonToken.VALUE_NULL ? mDiagnosticContainerParser.parse(node) : null;
                            break;
                        case 8:
                            builder.collectionId = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(node) : null;
                            break;
                        case 9:
                            builder.timeToLive = fieldToken != JsonToken.VALUE_NULL ? mTimeToLiveParser.parse(node) : null;
                            break;
                        case 10:
                            builder.zoomOutLink = fieldToken != JsonToken.VALUE_NULL ? mNavigationalActionParser.parse(node) : null;
                            break;
                        case 11:
                            builder.text = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(node) : null;
                            break;
                        case 12:
                            // A JSON null for version throws here and is caught by the handler
                            // below, just like any other field failure, so builder.version keeps
                            // whatever it held before.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case 13:
                            builder.items = fieldToken != JsonToken.VALUE_NULL ? mItemsParser.parse(node) : null;
                            break;
                        case 14:
                            builder.type = fieldToken != JsonToken.VALUE_NULL ? mCollectionTypeParser.parse(node) : null;
                            break;
                        case 15:
                            builder.subtext = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(node) : null;
                            break;
                        default:
                            // Unknown field: skip its value
                            node.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught. IOException and JsonParseException
                    // escape the loop and reach the caller of parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing BannerCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run only after every field has been read, so a required field that was
            // absent, explicitly null or failed to parse is all caught here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new BannerCarousel(builder);
        }

        /**
         * Tree-based twin of the streaming method, with the same name-to-id table and the same
         * required checks. It reads each value with node.get, so unknown fields need no skipping.
         */
        private BannerCarousel parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "BannerCarousel");
            BannerCarousel.Builder builder = new BannerCarousel.Builder();
            Iterator<String> fields = node.fieldNames();


            String fieldName;


            while (fields.hasNext()) {
                fieldName = fields.next();

                // For a name returned by fieldNames, get returns a node, and a JSON null appears
                // as a node whose isNull is true rather than as a Java null.
                JsonNode fieldToken = node.get(fieldName);
                int parserId = -1;

                try {
                    switch (fieldName) {
                        case "zoomOutLink":
                            parserId = 10;
                            break;
                        case "subtext":
                            parserId = 15;
                            break;
                        case "analytics":
                            parserId = 1;
                            break;
                        case "zoomInLink":
                            parserId = 5;
                            break;
                        case "collectionActionList":
                            parserId = 0;
                            break;
                        case "text":
                            parserId = 11;
                            break;
                        case "type":
                            parserId = 14;
                            break;
                        case "items":
                            parserId = 13;
                            break;
                        case "version":
                            parserId = 12;
                            break;
                        case "timeToLive":
                            parserId = 9;
                            break;
                        case "itemTypeToActionMap":
                            parserId = 2;
                            break;
                        case "diagnosticContainer":
                            parserId = 7;
                            break;
                        case "presentationData":
                            parserId = 6;
                            break;
                        case "collectionId":
                            parserId = 8;
                            break;
                        case "actionConsequences":
                            parserId = 3;
                            break;
                        case "debugAttributes":
                            parserId = 4;
                            break;
                        default:
                            break;
                    }

                    switch (parserId) {
                        case 0:
                            builder.collectionActionList = fieldToken.isNull() ? null : mActionListParser.parse(fieldToken);
                            break;
                        case 1:
                            builder.analytics = fieldToken.isNull() ? null : mAnalyticsParser.parse(fieldToken);
                            break;
                        case 2:
                            builder.itemTypeToActionMap = fieldToken.isNull() ? null : mItemTypeToActionMapParser.parse(fieldToken);
                            break;
                        case 3:
                            builder.actionConsequences = fieldToken.isNull() ? null : mActionConsequencesParser.parse(fieldToken);
                            break;
                        case 4:
                            builder.debugAttributes = fieldToken.isNull() ? null : mStringParser.parse(fieldToken);
                            break;
                        case 5:
                            builder.zoomInLink = fieldToken.isNull() ? null : mNavigationalActionParser.parse(fieldToken);
                            break;
                        case 6:
                            builder.presentationData = fieldToken.isNull() ? null : mPresentationDataParser.parse(fieldToken);
                            break;
                        case 7:
                            builder.diagnosticContainer = fieldToken.isNull() ? null : mDiagnosticContainerParser.parse(fieldToken);
                            break;
                        case 8:
                            builder.collectionId = fieldToken.isNull() ? null : mStringParser.parse(fieldToken);
                            break;
                        case 9:
                            builder.timeToLive = fieldToken.isNull() ? null : mTimeToLiveParser.parse(fieldToken);
                            break;
                        case 10:
                            builder.zoomOutLink = fieldToken.isNull() ? null : mNavigationalActionParser.parse(fieldToken);
                            break;
                        case 11:
                            builder.text = fieldToken.isNull() ? null : mStringParser.parse(fieldToken);
                            break;
                        case 12:
                            // As in the streaming path, a null version is reported by the catch
                            // below instead of ending the parse.
                            if (fieldToken.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldToken);
                            break;
                        case 13:
                            builder.items = fieldToken.isNull() ? null : mItemsParser.parse(fieldToken);
                            break;
                        case 14:
                            builder.type = fieldToken.isNull() ? null : mCollectionTypeParser.parse(fieldToken);
                            break;
                        case 15:
                            builder.subtext = fieldToken.isNull() ? null : mStringParser.parse(fieldToken);
                            break;
                        // Unknown fields are simply ignored, because the tree is already fully
                        // built.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing BannerCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new BannerCarousel(builder);
        }

        /**
         * Wraps the streaming parse in a trace named "BannerCarousel:Parse". The finally block
         * ends the trace even when parseInternal throws, and the exception still reaches the
         * caller.
         */
        @Override
        public BannerCarousel parse(@Nonnull JsonParser node) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("BannerCarousel:Parse");

            BannerCarousel result;
            try {
                result = this.parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }

            return result;
        }

        /**
         * Uses a separate trace name, "BannerCarousel:ParseTree", so the two parsing paths can be
         * told apart in trace output.
         */
        @Override
        public BannerCarousel parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("BannerCarousel:ParseTree");

            BannerCarousel result;
            try {
                result = this.parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }

            return result;
        }
    }

    /**
     * Private, so instances are created through this class's code, namely its Parser. All values
     * come from Collection's handling of the builder.
     */
    private BannerCarousel(BannerCarousel.Builder builder) {
        super(builder);
    }

    /**
     * Any object that is not a BannerCarousel is unequal, even a Collection with the same
     * contents. Otherwise, Collection's equals decides.
     */
    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof BannerCarousel)) {
            return false;
        } else {
            BannerCarousel that = (BannerCarousel)o;
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + super.hashCode(); for example, a superclass
        // hash of 5 yields 36.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so this prints only the class name with empty braces,
        // as in "BannerCarousel{}", without any Collection values.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    /**
     * Adds nothing to Collection.Builder; it exists so the Parser has a BannerCarousel-specific
     * builder type to fill and pass to the private constructor.
     */
    public static class Builder extends Collection.Builder
    {
        public Builder() {
        }
    }



}
