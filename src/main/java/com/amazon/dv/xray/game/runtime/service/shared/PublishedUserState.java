/*
 * Holds a user's published state as three optional parts and reads it from JSON: a list of
 * notification IDs, a list of removed item IDs, and a map from string keys to QuestionHash values.
 * Callers fill the public fields of Builder and pass it to the constructor, which turns each null
 * into an absent Optional. Parser accepts either a streaming JsonParser or an already-built
 * JsonNode tree. Both routes fill a Builder field by field, handing lists to ListParser and the
 * map to MapParser with QuestionHash.Parser for values. A field that is missing, given as JSON
 * null, or failing with JsonContractException ends up absent instead of aborting the whole object.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * <p>
 * Object that holds notification IDs, removed item IDs and question hashes.
 * </p>
 */
public class PublishedUserState {

    /**
     * Absent when the JSON omitted notificationIds, gave it as null, or its list failed to parse;
     * the parser treats these three cases alike.
     */
    public final Optional<ImmutableList<String>> notificationIds;

    public final Optional<ImmutableList<String>> removedItemIds;

    /**
     * Keys are the JSON object's field names read as strings; values are decoded by
     * QuestionHash.Parser.
     */
    public final Optional<ImmutableMap<String, QuestionHash>> questionHashMap;

    /**
     * Reads each builder field once, and Optional.fromNullable maps null to Optional.absent();
     * because the fields are final, later reassignments on the builder do not reach this instance.
     */
    public PublishedUserState(@Nonnull final Builder builder) {
        this.notificationIds = Optional.<ImmutableList<String>>fromNullable(builder.notificationIds);
        this.removedItemIds = Optional.<ImmutableList<String>>fromNullable(builder.removedItemIds);
        this.questionHashMap = Optional.<ImmutableMap<String, QuestionHash>>fromNullable(builder.questionHashMap);
    }

    /**
     * Equal only when all three Optionals are equal, which compares the wrapped lists and maps by
     * content, so an absent field matches only another absent field.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PublishedUserState)) {
            return false;
        }
        PublishedUserState val = (PublishedUserState)obj;
        return Objects.equal(this.notificationIds, val.notificationIds)
            && Objects.equal(this.removedItemIds, val.removedItemIds)
            && Objects.equal(this.questionHashMap, val.questionHashMap);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            this.notificationIds, this.removedItemIds, this.questionHashMap
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("notificationIds", this.notificationIds);
        helper.add("removedItemIds", this.removedItemIds);
        helper.add("questionHashMap", this.questionHashMap);
        return helper.toString();
    }

    /**
     * Mutable holder with public fields and no checks; any field left null becomes absent in the
     * built object.
     */
    public static class Builder {

        public ImmutableList<String> notificationIds;

        public ImmutableList<String> removedItemIds;

        public ImmutableMap<String, QuestionHash> questionHashMap;

        public Builder() {
        }
    }

    /**
     * Each Parser builds its child parsers once in the constructor and reuses them for every parse
     * call.
     */
    public static class Parser extends JacksonJsonParserBase<PublishedUserState> {

        private final ListParser<String> mNotificationIdListParser;
        private final ListParser<String> mRemovedItemIdListParser;
        private final MapParser<String, QuestionHash> mQuestionHashMapParser;

        public Parser(@Nonnull ObjectMapper objMapper) {
            super(objMapper);
            SimpleParsers.StringParser stringElementParser = SimpleParsers.StringParser.INSTANCE;
            mNotificationIdListParser = ListParser.<String>newParser(stringElementParser);
            mRemovedItemIdListParser = ListParser.<String>newParser(stringElementParser);
            // Value objects go through a QuestionHash.Parser built on the same ObjectMapper as
            // this parser.
            mQuestionHashMapParser = MapParser.<String, QuestionHash>newParser(SimpleParsers.StringParser.INSTANCE,
                new QuestionHash.Parser(objMapper));
        }

        /**
         * Wraps the streaming parse in a named trace; the finally block ends the trace even when
         * parsing throws.
         */
        @Override
        public PublishedUserState parse(@Nonnull final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy STP = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object TH = STP.beginTrace("PublishedUserState:Parse");
            try {
                return this.parseInternal(xpp);
            } finally {
                STP.endTrace(TH);
            }
        }

        @Override
        public PublishedUserState parse(@Nonnull final JsonNode xpp) throws IOException, JsonContractException {
            ServiceTypesProxy STP = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object TH = STP.beginTrace("PublishedUserState:ParseTree");
            try {
                return this.parseInternal(xpp);
            } finally {
                STP.endTrace(TH);
            }
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token, then consumes tokens up to
         * the end of that object, filling the builder as field names appear.
         */
        private PublishedUserState parseInternal(@Nonnull final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            PublishedUserState.Builder builder = new PublishedUserState.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, xpp.getCurrentToken(), xpp);
            while (true) {
                // Each pass reads one token; once it is no longer inside the object, the builder
                // becomes the result.
                JsonToken tok = xpp.nextToken();
                if (JsonValidator.isInsideObject(tok)) {
                    // Only FIELD_NAME tokens are acted on; any other token inside the object falls
                    // through with no effect.
                    switch (tok) {
                        case FIELD_NAME:
                            String nm = xpp.getCurrentName();
                            // Steps onto the field's value, so the null test and the child parser
                            // both start at the value token.
                            tok = xpp.nextToken();
                            try {
                                switch (nm) {
                                    case "notificationIds":
                                        // A literal null sets the field to null, which later
                                        // becomes absent; if the same name appears twice, the
                                        // later value overwrites the earlier one.
                                        builder.notificationIds =
                                            tok == JsonToken.VALUE_NULL ? null : this.mNotificationIdListParser.parse(xpp);
                                        break;
                                    case "removedItemIds":
                                        builder.removedItemIds =
                                            tok == JsonToken.VALUE_NULL ? null : this.mRemovedItemIdListParser.parse(xpp);
                                        break;
                                    case "questionHashMap":
                                        builder.questionHashMap =
                                            tok == JsonToken.VALUE_NULL ? null : this.mQuestionHashMapParser.parse(xpp);
                                        break;
                                    default:
                                        // Unknown fields are stepped over; for an object or array
                                        // value, skipChildren jumps to its matching end token so
                                        // the loop resumes at the next field name.
                                        xpp.skipChildren();
                                        break;
                                }
                            } catch (JsonContractException e) {
                                // A JsonContractException in one field is reported and parsing
                                // continues, leaving that builder field unchanged (null if it was
                                // not set earlier); IOException and JsonParseException are not
                                // caught here.
                                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nm + " failed to parse when parsing PublishedUserState so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                    }
                } else {
                    return new PublishedUserState(builder);
                }
            }
        }

        /**
         * Tree form of the same parse: the whole object is already in memory, so fields are
         * visited by name instead of token by token.
         */
        private PublishedUserState parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PublishedUserState");
            PublishedUserState.Builder builder = new PublishedUserState.Builder();
            Iterator<String> fieldNameItr = tree.fieldNames();
            while (fieldNameItr.hasNext()) {
                String nm = fieldNameItr.next();
                JsonNode node = tree.get(nm);
                try {
                    switch (nm) {
                        case "notificationIds":
                            builder.notificationIds =
                                node.isNull() ? null : this.mNotificationIdListParser.parse(node);
                            break;
                        case "removedItemIds":
                            builder.removedItemIds =
                                node.isNull() ? null : this.mRemovedItemIdListParser.parse(node);
                            break;
                        case "questionHashMap":
                            builder.questionHashMap =
                                node.isNull() ? null : this.mQuestionHashMapParser.parse(node);
                            break;
                        default:
                            // Unknown fields need no skipping here because there is no stream
                            // position to advance.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nm + " failed to parse when parsing PublishedUserState so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // An empty object yields an instance with all three fields absent.
            return new PublishedUserState(builder);
        }
    }
}
