/*
 * Models an X-Ray "add" action as an immutable value. It extends the base action's four shared
 * fields with timing, ordering and target data, and is built from JSON. The nested Parser reads
 * either a streaming JsonParser or an already-built JsonNode tree. Both paths fill a mutable
 * Builder field by field, then hand it to the constructor, which copies the values and rejects a
 * null target. Each public parse call opens a ServiceTypesProxy trace and closes it in a finally
 * block. Per-field contract errors are reported and skipped rather than aborting the object, so
 * rejected numeric fields keep their Builder values.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every field is final and set only by the constructor from a Builder, and the base constructor
 * runs first to check parentTargetId, type and targetId for null.
 */
public class XRayAddAction extends XRayBaseAction {

    /**
     * This and the other numeric fields are 0 when the JSON omits them, because the Builder's
     * primitive defaults are copied unchanged; a JSON null for one of them is reported and
     * skipped, leaving whatever the Builder already held.
     */
    public final int index;
    public final int priority;
    public final long maxJitterMillis;
    public final long visibilityDurationMillis;
    // audited by parser
    public final XRayActionTargetBase target;
    public final long visibilityWindowMillis;

    /**
     * Turns JSON into XRayAddAction, either from a token stream or from a tree, with both paths
     * applying the same per-field rules.
     */
    public static class Parser extends JacksonJsonParserBase<XRayAddAction> {

        /**
         * Built from the same ObjectMapper as this parser and reused for every nested "target"
         * value, in both the streaming and tree paths.
         */
        private final XRayActionTargetBase.Parser mXRayActionTargetBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The mapper goes to the base parser and to the target sub-parser, so both decode with the
         * same mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mXRayActionTargetBaseParser = new XRayActionTargetBase.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parser is expected to have moved to first token of object when called.
         */
        @Override
        public XRayAddAction parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace begins before parsing and ends in finally, so a thrown IOException or
            // contract error still closes it; the result comes straight from parseInternal.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object serviceTypesTrace = proxy.beginTrace("XRayAddAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(serviceTypesTrace);
            }
        }

        /**
         * Parses a {@code JsonNode} and returns the corresponding object.
         */
        @Override
        public XRayAddAction parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Same tracing pattern as the streaming overload, under its own trace name so tree
            // parses can be told apart from stream parses.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object serviceTypesTrace = proxy.beginTrace("XRayAddAction:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(serviceTypesTrace);
            }
        }

        /**
         * Implementation of parsing an object from a stream json node value response.
         */
        @Nonnull
        private XRayAddAction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Streaming parse: it requires the parser to sit on START_OBJECT, then walks tokens
            // until the object ends, filling the Builder as it goes.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();
            // Fails at once if the caller has not positioned the parser on the opening brace, for
            // example if it already advanced past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // The loop ends when isInsideObject rejects the next token; any token that is not a
            // field name is passed over with continue.
            while (true) {
                final JsonToken parserToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(parserToken)) {
                    break;
                }
                if (parserToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                // The key is read while the parser is still on FIELD_NAME, before it moves on to
                // the value.
                final String fieldName = parser.getCurrentName();

                /*
                  move to field value, could be scalar, start object, or start array
                 */
                parser.nextToken();

                /*
                  current token holds field type (scalar, null, start obj, start array)
                 */
                final JsonToken fieldType = parser.getCurrentToken();
                /*
                 * Parsing code for individual fields / properties
                 */
                try {
                    // String and object fields accept JSON null and store null, which is left for
                    // the checks after the loop, while int and long fields throw on null because a
                    // primitive cannot hold it. Any JsonContractException, from a null primitive
                    // or from a sub-parser, lands in the catch below, so one bad field does not
                    // stop the rest. Example: {"index":null,"priority":3} reports the index error,
                    // leaves index at 0 and still sets priority to 3. A repeated key overwrites
                    // the earlier value.
                    switch(fieldName) {
                        case "parentTargetId":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.parentTargetId = mStringParser.parse(parser);
                            } else {
                                builder.parentTargetId = null;
                            }
                            break;
                        case "type":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.type = mStringParser.parse(parser);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "version":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "targetId":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.targetId = mStringParser.parse(parser);
                            } else {
                                builder.targetId = null;
                            }
                            break;
                        case "index":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.index = SimpleParsers.parsePrimitiveInt(parser);
                            } else {
                    throw new JsonContractException("primitive field index can't be null");
                            }
                            break;
                        case "priority":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.priority = SimpleParsers.parsePrimitiveInt(parser);
                            } else {
                    throw new JsonContractException("primitive field priority can't be null");
                            }
                            break;
                        case "maxJitterMillis":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.maxJitterMillis = SimpleParsers.parsePrimitiveLong(parser);
                            } else {
                    throw new JsonContractException("primitive field maxJitterMillis can't be null");
                            }
                            break;
                        case "visibilityDurationMillis":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.visibilityDurationMillis = SimpleParsers.parsePrimitiveLong(parser);
                            } else {
                    throw new JsonContractException("primitive field visibilityDurationMillis can't be null");
                            }
                            break;
                        case "target":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.target = mXRayActionTargetBaseParser.parse(parser);
                            } else {
                                builder.target = null;
                            }
                            break;
                        case "visibilityWindowMillis":
                            if (fieldType != JsonToken.VALUE_NULL) {
                                builder.visibilityWindowMillis = SimpleParsers.parsePrimitiveLong(parser);
                            } else {
                    throw new JsonContractException("primitive field visibilityWindowMillis can't be null");
                            }
                            break;
                        // For an unknown key, skipChildren moves past a nested object or array
                        // value in one step so the next nextToken lands on the following key; for
                        // a scalar value it does nothing and the loop simply moves on.
                        default:
                            parser.skipChildren();
                    }
                } catch (final JsonContractException jce) {
                    // The exception is reported, not rethrown: a reference field left null then
                    // meets the checks after the loop, while a numeric field silently keeps its
                    // previous value.
                    serviceTypesProxy.exception(jce, fieldName + " failed to parse when parsing XRayAddAction so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }
            // These checks run only after every key is read, so key order in the JSON does not
            // matter; a field still null here, whether absent, explicit null or dropped after a
            // caught error, would otherwise reach the constructor, whose Preconditions checks
            // throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            // The constructor copies every value out of the Builder, which is not kept afterwards.
            return new XRayAddAction(builder);
        }

        /**
         * Tree parse: same field rules as the streaming version, but values are read from the
         * node's children, so no token position has to be managed and unknown keys need no
         * skipping.
         */
        @Nonnull
        private XRayAddAction parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Builder builder = new Builder();
            // Rejects a root node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "XRayAddAction");

            // A JSON null value shows up here as a null node rather than a Java null, so
            // fieldValue.isNull() is the check that decides each case below.
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = tree.get(fieldName);

                /*
                 * Parsing code for individual fields / properties
                 */
                try {
                    switch(fieldName) {
                        case "parentTargetId":
                            if (!fieldValue.isNull()) {
                                builder.parentTargetId = mStringParser.parse(fieldValue);
                            } else {
                                builder.parentTargetId = null;
                            }
                            break;
                        case "type":
                            if (!fieldValue.isNull()) {
                                builder.type = mStringParser.parse(fieldValue);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "version":
                            if (!fieldValue.isNull()) {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "targetId":
                            if (!fieldValue.isNull()) {
                                builder.targetId = mStringParser.parse(fieldValue);
                            } else {
                                builder.targetId = null;
                            }
                            break;
                        case "index":
                            if (!fieldValue.isNull()) {
                                builder.index = SimpleParsers.parsePrimitiveInt(fieldValue);
                            } else {
                    throw new JsonContractException("primitive field index can't be null");
                            }
                            break;
                        case "priority":
                            if (!fieldValue.isNull()) {
                                builder.priority = SimpleParsers.parsePrimitiveInt(fieldValue);
                            } else {
                    throw new JsonContractException("primitive field priority can't be null");
                            }
                            break;
                        case "maxJitterMillis":
                            if (!fieldValue.isNull()) {
                                builder.maxJitterMillis = SimpleParsers.parsePrimitiveLong(fieldValue);
                            } else {
                    throw new JsonContractException("primitive field maxJitterMillis can't be null");
                            }
                            break;
                        case "visibilityDurationMillis":
                            if (!fieldValue.isNull()) {
                                builder.visibilityDurationMillis = SimpleParsers.parsePrimitiveLong(fieldValue);
                            } else {
                    throw new JsonContractException("primitive field visibilityDurationMillis can't be null");
                            }
                            break;
                        case "target":
                            if (!fieldValue.isNull()) {
                                builder.target = mXRayActionTargetBaseParser.parse(fieldValue);
                            } else {
                                builder.target = null;
                            }
                            break;
                        case "visibilityWindowMillis":
                            if (!fieldValue.isNull()) {
                                builder.visibilityWindowMillis = SimpleParsers.parsePrimitiveLong(fieldValue);
                            } else {
                    throw new JsonContractException("primitive field visibilityWindowMillis can't be null");
                            }
                            break;
                        // Unknown keys are ignored; unlike the streaming path there is nothing to
                        // skip over.
                        default:
                    }
                } catch (final JsonContractException jce) {
                    // Reported and swallowed as in the streaming path, so the remaining field
                    // names are still processed.
                    serviceTypesProxy.exception(jce, fieldName + " failed to parse when parsing XRayAddAction so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, run after every field has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            return new XRayAddAction(builder);
        }
    } // Parser

    /**
     * Mutable staging area filled by the Parser; it inherits parentTargetId, type, version and
     * targetId from the base Builder, and its primitives start at 0 and its target at null until
     * set.
     */
    public static class Builder extends XRayBaseAction.Builder {
        public int index;
        public int priority;
        public long maxJitterMillis;
        public long visibilityDurationMillis;
        public XRayActionTargetBase target;
        public long visibilityWindowMillis;
    }

    /**
     * The base constructor runs first, so a null parentTargetId, type or targetId throws before
     * any field here is read; numeric values are copied as given, with no range checks.
     */
    public XRayAddAction(@Nonnull final Builder builder) {
        super(builder);
        this.index = builder.index;
        this.priority = builder.priority;
        this.maxJitterMillis = builder.maxJitterMillis;
        this.visibilityDurationMillis = builder.visibilityDurationMillis;
        final XRayActionTargetBase target = builder.target;
        // A null target raises NullPointerException with this message, so no XRayAddAction is
        // built without a target.
        Preconditions.checkNotNull(target, "Unexpected null field: target");
        this.target = target;
        this.visibilityWindowMillis = builder.visibilityWindowMillis;
    }

    /**
     * Reminder: derived classes should override this to customize equality clause
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        // Also rejects null, since instanceof is false for it.
        if (!(obj instanceof XRayAddAction)) {
            return false;
        }
        final XRayAddAction other = (XRayAddAction)obj;
        // super.equals compares the four shared fields; Objects.equal boxes the primitives so they
        // compare by value, and target is compared with its own equals.
        return super.equals(obj) &&
                Objects.equal(this.index, other.index) && 
                Objects.equal(this.priority, other.priority) && 
                Objects.equal(this.maxJitterMillis, other.maxJitterMillis) && 
                Objects.equal(this.visibilityDurationMillis, other.visibilityDurationMillis) && 
                Objects.equal(this.target, other.target) && 
                Objects.equal(this.visibilityWindowMillis, other.visibilityWindowMillis)
        ;
    }
    /**
     * Reminder: derived classes should override this to customize hash code clause
     */
    @Override
    public int hashCode() {
        // Mixes the base hash with the same six fields that equals compares, so equal actions hash
        // equally; the order of entries in the array changes the result.
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
                this.index, 
                this.priority, 
                this.maxJitterMillis, 
                this.visibilityDurationMillis, 
                this.target, 
                this.visibilityWindowMillis
        });
    }
    /**
     * Reminder: derived classes should override this to customize to string clause
     */
    @Override
    public String toString() {
        // Lists only the six fields declared here, in the form XRayAddAction{index=...,
        // priority=..., ...}; the shared base fields do not appear because super.toString() is not
        // called.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("index", this.index);
        helper.add("priority", this.priority);
        helper.add("maxJitterMillis", this.maxJitterMillis);
        helper.add("visibilityDurationMillis", this.visibilityDurationMillis);
        helper.add("target", this.target);
        helper.add("visibilityWindowMillis", this.visibilityWindowMillis);
        return helper.toString();
    }
}
