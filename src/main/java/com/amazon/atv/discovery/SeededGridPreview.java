/*
 * Models a collection that carries a seed, and builds it from JSON. The two parse entry points,
 * one reading a streaming Jackson parser and one reading a tree node already in memory, fill a
 * mutable Builder one field at a time. Each field's value goes to a sub-parser held by the Parser,
 * and the result is built through the constructor. A field whose value breaks its contract is
 * reported and skipped so the other fields can still load, and seed, version and type are checked
 * once all fields have been read. Equality and hashing add the seed to whatever the parent class
 * compares.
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
 * A Collection subclass that adds one required field, seed; every other field comes from the
 * parent and its Builder.
 */
public class SeededGridPreview extends Collection {    
    /**
     * Never null once constructed, because the constructor rejects a builder without a seed.
     */
    public final Seed seed;
    
    /**
     * super(builder) copies the inherited fields first. Guava's checkNotNull then throws
     * NullPointerException with the given message if the builder's seed was left null, so seed
     * must be set on a Builder before it is passed here.
     */
    protected SeededGridPreview(final Builder builder) {
        super(builder);
        this.seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }

    /**
     * Adds only seed to the parent builder; version, type, items and the other fields the parser
     * assigns below live on Collection.Builder. Its fields are public and mutable, and nothing
     * checks them until the constructor runs.
     */
    public static class Builder extends Collection.Builder{        
        public Seed seed;
        
    }
    
    @Override
    public boolean equals(final Object other) {
        // The identity check returns early without comparing any fields.
        if (other == this) {
            return true;
        } else if (!(other instanceof SeededGridPreview)) {
            return false;
        }
        
        final SeededGridPreview castOther = (SeededGridPreview) other;
        
        // Both the parent's fields and seed must match. Objects.equal would treat two null seeds
        // as equal, though the constructor keeps seed non-null.
        return super.equals(other) && 
            Objects.equal(this.seed, castOther.seed);
    }

    @Override
    public int hashCode() {
        // Combines the parent's hash and the seed's hash into one array hash, mirroring the two
        // parts that equals compares.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            seed
        });
    }
    
    @Override
    public String toString() {
        // Only seed is printed; the inherited fields do not appear in this string.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
            .add("seed", this.seed);
        
        return toStringHelper.toString();
    }
    
    /**
     * Holds one sub-parser per field type, created once in the constructor and reused by every
     * parse call, so a single Parser can read many documents.
     */
    public static class Parser extends JacksonJsonParserBase<SeededGridPreview> {
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final Seed.Parser mSeedParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;
        
        /**
         * Both zoom links share mNavigationalActionParser and four string fields share
         * mStringParser, so each of these is created only once per Parser.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            this.mSeedParser = new Seed.Parser(objectMapper);
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = new EnumParser<>(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeToActionMapParser = GeneratedOutlineSupport.outline10(objectMapper, SimpleParsers.StringParser.INSTANCE);
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Expects jp to sit on the object's START_OBJECT token and reads fields until the object
         * ends. The seed, version and type checks wait until after the loop, so a failure in one
         * field does not stop the others from being read.
         */
        private SeededGridPreview parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {        
            final SeededGridPreview.Builder seededGridPreviewToReturn = new SeededGridPreview.Builder();
        
            // The caller must already have moved jp onto the opening brace; that token is checked
            // here before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token and acts only on FIELD_NAME tokens. The loop stops once
            // JsonValidator reports that the token is no longer inside this object.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so each sub-parser below starts on
                    // the first token of the value. It must consume through the value's last
                    // token, so that the loop's nextToken lands on the next field name.
                    jp.nextToken();
                    final JsonToken fieldValueToken = jp.getCurrentToken();
                    try {
                        // A field that appears twice is assigned twice, and the later value wins.
                        // An explicit JSON null stores null, the same result as leaving the field
                        // out.
                        switch (fieldName) {
                            case "version":
                                // version is read as a primitive int, so a null cannot be stored.
                                // For example {"version": null} throws here, the catch below
                                // reports "version failed to parse ...", version stays unset, and
                                // parsing moves on to the next field.
                                if (fieldValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                seededGridPreviewToReturn.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "type":
                                seededGridPreviewToReturn.type = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mCollectionTypeParser.parse(jp);
                                break;
                            case "text":
                                seededGridPreviewToReturn.text = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "subtext":
                                seededGridPreviewToReturn.subtext = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "timeToLive":
                                seededGridPreviewToReturn.timeToLive = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mTimeToLiveParser.parse(jp);
                                break;
                            case "presentationData":
                                seededGridPreviewToReturn.presentationData = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mPresentationDataParser.parse(jp);
                                break;
                            case "zoomInLink":
                                seededGridPreviewToReturn.zoomInLink = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mNavigationalActionParser.parse(jp);
                                break;
                            case "zoomOutLink":
                                seededGridPreviewToReturn.zoomOutLink = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mNavigationalActionParser.parse(jp);
                                break;
                            case "analytics":
                                seededGridPreviewToReturn.analytics = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(jp);
                                break;
                            case "itemTypeToActionMap":
                                seededGridPreviewToReturn.itemTypeToActionMap = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mItemTypeToActionMapParser.parse(jp);
                                break;
                            case "actionConsequences":
                                seededGridPreviewToReturn.actionConsequences = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mActionConsequencesParser.parse(jp);
                                break;
                            case "seed":
                                seededGridPreviewToReturn.seed = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mSeedParser.parse(jp);
                                break;
                            case "diagnosticContainer":
                                seededGridPreviewToReturn.diagnosticContainer = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mDiagnosticContainerParser.parse(jp);
                                break;
                            case "debugAttributes":
                                seededGridPreviewToReturn.debugAttributes = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "items":
                                seededGridPreviewToReturn.items = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mItemsParser.parse(jp);
                                break;
                            case "collectionId":
                                seededGridPreviewToReturn.collectionId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                break;
                            case "collectionActionList":
                                seededGridPreviewToReturn.collectionActionList = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mActionListParser.parse(jp);
                                break;
                            default:
                                // For an unknown field, skipChildren jumps a nested object or
                                // array to its closing token and does nothing for a scalar, so
                                // either way the loop stays aligned with the next field name.
                                jp.skipChildren();
                        }
                    }
                    catch (final JsonContractException e){
                        // Only JsonContractException is caught for each field. A contract failure
                        // is reported through ServiceTypesProxy and the builder field keeps its
                        // previous value, while IOException and any other exception still leave
                        // the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after every field has been read, so their order in
            // the JSON doesn't matter. A required field that failed in the catch above is still
            // unset when it reaches these checks.
            JsonParsingUtils.checkNotNull(seededGridPreviewToReturn.seed, this, "seed");
            JsonParsingUtils.checkNotNull(seededGridPreviewToReturn.version, this, "version");
            JsonParsingUtils.checkNotNull(seededGridPreviewToReturn.type, this, "type");
            // The constructor's own seed check stands as a second guard behind the check above.
            return new SeededGridPreview(seededGridPreviewToReturn);
        }
        
        @Override
        public SeededGridPreview parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace opens before parsing and closes in finally, so it ends whether
            // parseInternal returns or throws.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SeededGridPreview:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
        
        /**
         * The tree form of the streaming method, with the same field cases, per-field recovery and
         * required checks. The whole object is already in memory, so there is no token position to
         * keep aligned.
         */
        private SeededGridPreview parseInternal(final JsonNode jsonObject) throws IOException, JsonContractException {
            // A node that isn't a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonObject, "SeededGridPreview");
            
            final SeededGridPreview.Builder seededGridPreviewToReturn = new SeededGridPreview.Builder();
            
            for (final Iterator<String> fieldNames = jsonObject.fieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                // For an explicit JSON null, Jackson returns a null node rather than Java null,
                // which is why isNull() is tested in each case below.
                final JsonNode fieldValueNode = jsonObject.get(fieldName);
                try {
                    switch (fieldName) {
                        case "version":
                            // Same rule as the streaming path: a null version throws into the
                            // catch below and is left unset.
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            seededGridPreviewToReturn.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                            break;
                        case "type":
                            seededGridPreviewToReturn.type = fieldValueNode.isNull() ? null : this.mCollectionTypeParser.parse(fieldValueNode);
                            break;
                        case "text":
                            seededGridPreviewToReturn.text = fieldValueNode.isNull() ? null : this.mStringParser.parse(fieldValueNode);
                            break;
                        case "subtext":
                            seededGridPreviewToReturn.subtext = fieldValueNode.isNull() ? null : this.mStringParser.parse(fieldValueNode);
                            break;
                        case "timeToLive":
                            seededGridPreviewToReturn.timeToLive = fieldValueNode.isNull() ? null : this.mTimeToLiveParser.parse(fieldValueNode);
                            break;
                        case "presentationData":
                            seededGridPreviewToReturn.presentationData = fieldValueNode.isNull() ? null : this.mPresentationDataParser.parse(fieldValueNode);
                            break;
                        case "zoomInLink":
                            seededGridPreviewToReturn.zoomInLink = fieldValueNode.isNull() ? null : this.mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "zoomOutLink":
                            seededGridPreviewToReturn.zoomOutLink = fieldValueNode.isNull() ? null : this.mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "analytics":
                            seededGridPreviewToReturn.analytics = fieldValueNode.isNull() ? null : this.mAnalyticsParser.parse(fieldValueNode);
                            break;
                        case "itemTypeToActionMap":
                            seededGridPreviewToReturn.itemTypeToActionMap = fieldValueNode.isNull() ? null : this.mItemTypeToActionMapParser.parse(fieldValueNode);
                            break;
                        case "actionConsequences":
                            seededGridPreviewToReturn.actionConsequences = fieldValueNode.isNull() ? null : this.mActionConsequencesParser.parse(fieldValueNode);
                            break;
                        case "seed":
                            seededGridPreviewToReturn.seed = fieldValueNode.isNull() ? null : this.mSeedParser.parse(fieldValueNode);
                            break;
                        case "diagnosticContainer":
                            seededGridPreviewToReturn.diagnosticContainer = fieldValueNode.isNull() ? null : this.mDiagnosticContainerParser.parse(fieldValueNode);
                            break;
                        case "debugAttributes":
                            seededGridPreviewToReturn.debugAttributes = fieldValueNode.isNull() ? null : this.mStringParser.parse(fieldValueNode);
                            break;
                        case "items":
                            seededGridPreviewToReturn.items = fieldValueNode.isNull() ? null : this.mItemsParser.parse(fieldValueNode);
                            break;
                        case "collectionId":
                            seededGridPreviewToReturn.collectionId = fieldValueNode.isNull() ? null : this.mStringParser.parse(fieldValueNode);
                            break;
                        case "collectionActionList":
                            seededGridPreviewToReturn.collectionActionList = fieldValueNode.isNull() ? null : this.mActionListParser.parse(fieldValueNode);
                            break;
                        // An unknown name needs no skipping here because the node is already fully
                        // built, so the field is simply ignored.
                        default:
                            // Not a field we know
                    }
                }
                catch (final JsonContractException e){
                    // Same recovery as the streaming path: the failure is reported and the loop
                    // moves on to the next field name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, run after every field has been
            // visited.
            JsonParsingUtils.checkNotNull(seededGridPreviewToReturn.seed, this, "seed");
            JsonParsingUtils.checkNotNull(seededGridPreviewToReturn.version, this, "version");
            JsonParsingUtils.checkNotNull(seededGridPreviewToReturn.type, this, "type");
            return new SeededGridPreview(seededGridPreviewToReturn);
        }

        
        @Override
        public SeededGridPreview parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // The trace name ends in ParseTree, which keeps tree parses apart from streaming
            // parses in the trace output.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SeededGridPreview:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
    }
}
