/*
 * Defines an immutable Action subtype that carries two millisecond intervals, a jitter value, a
 * required nested target Action and an optional list of integer error codes, and reads it from
 * JSON. The nested Parser fills a mutable Builder, either by streaming tokens from a JsonParser or
 * by walking a JsonNode tree. It then passes the Builder to the private constructor, which only
 * code inside this class can reach. Both paths report a failing field to the shared
 * ServiceTypesProxy singleton and keep parsing, then check the required fields. Each public parse
 * call wraps the work in a begin/end trace.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class PollingAction extends Action {
    public final long passivePollingIntervalMillis;

    public final long activePollingIntervalMillis;

    public final Action targetAction;

    /**
     * Absent rather than null when the builder's list was null, which happens when the JSON omits
     * the key or gives null for it.
     */
    public final Optional<ImmutableList<Integer>> acceptableErrorCodes;

    /**
     * Stays 0 when the JSON omits the key; unlike acceptableErrorCodes it has no separate absent
     * state.
     */
    public final long jitter;

    /**
     * Inherited fields are set from the same builder through super(builder), then this class's own
     * values are copied over.
     */
    private PollingAction(PollingAction.Builder builder) {
        super(builder);

        this.passivePollingIntervalMillis = builder.passivePollingIntervalMillis;

        // Guava throws NullPointerException with this message when the builder has no target
        // action, so a built instance never holds a null targetAction.
        this.targetAction = Preconditions.checkNotNull(builder.targetAction, "Unexpected null field: targetAction");

        this.activePollingIntervalMillis = builder.activePollingIntervalMillis;

        this.acceptableErrorCodes = Optional.fromNullable(builder.acceptableErrorCodes);

        this.jitter = builder.jitter;
    }

    /**
     * Needs the other object to be a PollingAction and also delegates to Action.equals, so both
     * the inherited fields and this class's five fields must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PollingAction)) {
            return false;
        }
        PollingAction that = (PollingAction) obj;
        return super.equals(obj)
                && Objects.equal(this.passivePollingIntervalMillis, that.passivePollingIntervalMillis)
                && Objects.equal(this.targetAction, that.targetAction)
                && Objects.equal(this.activePollingIntervalMillis, that.activePollingIntervalMillis)
                && Objects.equal(this.acceptableErrorCodes, that.acceptableErrorCodes)
                && Objects.equal(this.jitter, that.jitter);
    }

    @Override
    public int hashCode() {
        // Puts the superclass hash first and then the five fields in a fixed order, so objects
        // that are equal under equals hash the same; any field added to equals must be added here
        // too.
        return Arrays.hashCode(new Object[]{super.hashCode(), passivePollingIntervalMillis,
                targetAction, activePollingIntervalMillis, acceptableErrorCodes, jitter});
    }

    @Override
    public String toString() {
        // Prints only the five fields declared in this class; inherited fields such as type and
        // version do not appear.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("passivePollingIntervalMillis", passivePollingIntervalMillis);
        helper.add("targetAction", targetAction);
        helper.add("activePollingIntervalMillis", activePollingIntervalMillis);
        helper.add("acceptableErrorCodes", acceptableErrorCodes);
        helper.add("jitter", jitter);
        return helper.toString();
    }

    /** JacksonParser for objects of type PollingAction. */
    public static class Parser extends JacksonJsonParserBase<PollingAction> {
        
        /**
         * Each nested parser is created once per Parser instance and reused for every object this
         * parser reads.
         */
        private final EnumParser<ActionType> mActionTypeParser;
        private final Action.Parser mActionParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Turns a JSON array into the ImmutableList of Integer that the builder field expects; it
         * is set at field initialization, before the constructor body runs.
         */
        private final ListParser<Integer> mIntegerListParser = ListParser.newParser(SimpleParsers.IntegerParser.INSTANCE);
        private final SimpleParsers.StringParser mStringParser;
        

        /**
         * Constructor.
         * @param objectMapper ObjectMapper for Jackson parsing.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            
            // Nested target actions go through the base Action parser, built with the same
            // ObjectMapper.
            mActionParser = new Action.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mActionTypeParser = new EnumParser<>(ActionType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            
        }

        /**
         * Expects the parser to sit on the START_OBJECT token and reads key/value pairs until the
         * object closes; if a key appears twice, its later value overwrites the earlier one in the
         * builder.
         */
        private PollingAction parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            PollingAction.Builder builder = new PollingAction.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Tokens that are not field names are passed over, so each pass of the loop acts on
            // one key.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                parser.nextToken(); // move on to the value
                JsonToken currentToken = parser.getCurrentToken();
                // Catching per field means a bad value does not stop the rest of the object from
                // being read; the builder field keeps whatever it held before, which is 0 or null
                // if the key was not seen earlier.
                try {
                    switch (fieldName) {
                        case "passivePollingIntervalMillis":
                            // A primitive long cannot hold null, so an explicit JSON null is
                            // rejected instead of being turned into 0.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + "passivePollingIntervalMillis" + " can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "targetAction":
                            // A JSON null leaves targetAction null, which the required-field
                            // checks or the constructor's null check then catch.
                            builder.targetAction = currentToken == JsonToken.VALUE_NULL ? null : mActionParser.parse(parser);
                            break;
                        case "activePollingIntervalMillis":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + "activePollingIntervalMillis" + " can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        case "acceptableErrorCodes":
                            builder.acceptableErrorCodes = currentToken == JsonToken.VALUE_NULL ? null : mIntegerListParser.parse(parser);
                            break;
                        case "jitter":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + "jitter" + " can't be null");
                            }
                            builder.jitter = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        // analytics, type, text and version are Action.Builder fields, read here
                        // because they share the same JSON object.
                        case "analytics":
                            builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL ? null : mActionTypeParser.parse(parser);
                            break;
                        case "text":
                            builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + "version" + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            // For an unknown key whose value is an object or array, skipChildren
                            // moves past the whole value so the loop resumes at the next key; for
                            // a scalar value it does nothing.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // The field name goes into the report so the log shows which key failed, and
                    // the loop then continues with the next token.
                    ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    service.exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing PollingAction so we may drop this from "
                                    + "the response (if field was required). Will try to continue "
                                    + "parsing.");
                }
            }

            // These checks run only after the whole object is read, so the order of keys in the
            // JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.passivePollingIntervalMillis, this, "passivePollingIntervalMillis");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.targetAction, this, "targetAction");
            JsonParsingUtils.checkNotNull(builder.activePollingIntervalMillis, this, "activePollingIntervalMillis");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // Hands the filled builder to the private constructor, which still rejects a null
            // targetAction.
            return new PollingAction(builder);
        }

        @Override
        public PollingAction parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace starts before parsing and is ended in the finally block, so the session is
            // closed even when parsing throws.
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object session = service.beginTrace("PollingAction:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                service.endTrace(session);
            }
        }

        /**
         * Follows the same field rules as the streaming version but walks a JsonNode that is
         * already built, so unknown keys need no skipping; an object node keeps one value per key,
         * so each name is visited once.
         */
        private PollingAction parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "PollingAction");
            PollingAction.Builder builder = new PollingAction.Builder();
            Iterator<String> names = rootNode.fieldNames();
            while (names.hasNext()) {
                String fieldName = names.next();
                // value is never Java null here because the name comes from the node's own keys; a
                // JSON null arrives as a node whose isNull() is true.
                JsonNode value = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "passivePollingIntervalMillis":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field " + "passivePollingIntervalMillis" + " can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "targetAction":
                            builder.targetAction = value.isNull() ? null : mActionParser.parse(value);
                            break;
                        case "activePollingIntervalMillis":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field " + "activePollingIntervalMillis" + " can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "acceptableErrorCodes":
                            builder.acceptableErrorCodes = value.isNull() ? null : mIntegerListParser.parse(value);
                            break;
                        case "jitter":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field " + "jitter" + " can't be null");
                            }
                            builder.jitter = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mActionTypeParser.parse(value);
                            break;
                        case "text":
                            builder.text = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "version":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field " + "version" + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        default:
                            // Unknown keys are ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    service.exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing PollingAction so we may drop this from "
                                    + "the response (if field was required). Will try to continue "
                                    + "parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.passivePollingIntervalMillis, this, "passivePollingIntervalMillis");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.targetAction, this, "targetAction");
            JsonParsingUtils.checkNotNull(builder.activePollingIntervalMillis, this, "activePollingIntervalMillis");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new PollingAction(builder);
        }

        @Override
        public PollingAction parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A different trace name from the streaming entry point lets the two parse paths be
            // told apart in traces.
            Object session = service.beginTrace("PollingAction:ParseTree");
            try {
                return this.parseInternal(rootNode);
            } finally {
                service.endTrace(session);
            }
        }
    
    }

    /** Builder for objects of type PollingAction. */
    public static class Builder extends Action.Builder {
        /**
         * Public mutable fields that start at Java defaults (0 for the longs, null for references)
         * and that the parsers write directly; there is no build method, so only the Parser turns
         * a Builder into a PollingAction.
         */
        public long passivePollingIntervalMillis;
        public Action targetAction;
        public long activePollingIntervalMillis;
        public ImmutableList<Integer> acceptableErrorCodes;
        public long jitter;
    }
}
