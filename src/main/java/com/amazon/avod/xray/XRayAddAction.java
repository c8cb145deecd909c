/*
 * Models an X-ray add action and builds it from JSON. The action carries the base action's
 * identifiers plus timing, priority, index and a target. A nested Parser reads either a streaming
 * JsonParser or an in-memory JsonNode into a mutable Builder, one field at a time, and then hands
 * the Builder to the private constructor, which copies the values and rejects a null target. Both
 * parse entry points wrap the work in a begin/end trace pair. A field that fails to parse is
 * reported and skipped, so one bad field does not by itself stop the rest of the object from being
 * read.
 */
package com.amazon.avod.xray;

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

/**
 * All fields are final and assigned exactly once from a Builder. Equality and hashing cover these
 * fields together with the four base fields.
 */
public class XRayAddAction extends XRayBaseAction {
    public final long maxJitterMillis;

    public final int priority;

    /**
     * Never null on a constructed instance, because the constructor checks it.
     */
    public final XRayActionTargetBase target;

    public final long visibilityDurationMillis;

    public final int index;

    public final long visibilityWindowMillis;

    /**
     * Mutable holder that the parser fills field by field. Primitive fields start at 0 and stay 0
     * when the JSON omits them or their value fails to parse, while target starts null.
     */
    public static class Builder extends XRayBaseAction.Builder {
        public long maxJitterMillis;

        public int priority;

        public XRayActionTargetBase target;

        public long visibilityDurationMillis;

        public int index;

        public long visibilityWindowMillis;
    }

    /**
     * Private, so instances come only from code inside this class, such as the Parser.
     * super(builder) runs first and checks the three base string fields, so a null among them
     * throws NullPointerException before target is checked.
     */
    private XRayAddAction(Builder builder) {
        super(builder);

        this.maxJitterMillis = builder.maxJitterMillis;
        this.priority = builder.priority;
        this.target = Preconditions.checkNotNull(builder.target, "Unexpected null field: target");
        this.visibilityDurationMillis = builder.visibilityDurationMillis;
        this.index = builder.index;
        this.visibilityWindowMillis = builder.visibilityWindowMillis;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof XRayAddAction)) {
            return false;
        }
        final XRayAddAction other = (XRayAddAction)o;
        // super.equals compares the four base fields. The primitives here are boxed for
        // Objects.equal, which then compares them by value, so for example two priorities of 3 are
        // equal.
        return super.equals(o)
                && Objects.equal(this.maxJitterMillis, other.maxJitterMillis)
                && Objects.equal(this.priority, other.priority)
                && Objects.equal(this.target, other.target)
                && Objects.equal(this.visibilityDurationMillis, other.visibilityDurationMillis)
                && Objects.equal(this.index, other.index)
                && Objects.equal(this.visibilityWindowMillis, other.visibilityWindowMillis);
    }

    @Override
    public int hashCode() {
        // The base hash goes into the array first, followed by the boxed fields of this class, so
        // every field that equals compares also feeds the hash.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.maxJitterMillis,
            this.priority,
            this.target,
            this.visibilityDurationMillis,
            this.index,
            this.visibilityWindowMillis
        });
    }

    @Override
    public String toString() {
        // Only the six fields declared in this class are listed. The base fields such as targetId
        // and version do not appear in the output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("maxJitterMillis", this.maxJitterMillis);
        helper.add("priority", this.priority);
        helper.add("target", this.target);
        helper.add("visibilityDurationMillis", this.visibilityDurationMillis);
        helper.add("index", this.index);
        helper.add("visibilityWindowMillis", this.visibilityWindowMillis);
        return helper.toString();
    }

    
    public static class Parser extends JacksonJsonParserBase<XRayAddAction> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Nested target values are delegated to the target type's own parser, built from the
            // same ObjectMapper. Plain string fields go through the shared StringParser instance.
            mXRayActionTargetBaseParser = new XRayActionTargetBase.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public XRayAddAction parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The handle returned by beginTrace is passed back to endTrace in the finally block,
            // so the trace is closed even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XRayAddAction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
            
        @Override
        public XRayAddAction parse(final JsonNode tree) throws IOException, JsonContractException {
            // Same trace pattern as the streaming entry point, under a separate trace name for
            // tree input.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XRayAddAction:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private final XRayActionTargetBase.Parser mXRayActionTargetBaseParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Expects the parser to be positioned on the object's START_OBJECT token and consumes
         * tokens up to the object's end. Tokens that are not FIELD_NAME are passed over by the
         * loop.
         */
        private XRayAddAction parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Advances from the field name to its value, so that the null checks and value
                    // parsers below start on the value token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    // A JsonContractException from any single field is caught below and logged,
                    // and the loop continues. For example, {"version":null,"priority":3} logs the
                    // version failure, leaves version at 0 and still sets priority to 3.
                    try {

                        switch (currentName) {
                        case "parentTargetId":
                            // Reference fields accept JSON null and store null, which leaves the
                            // decision to the required-field checks after the loop.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                builder.parentTargetId = null;
                            } else {
                                builder.parentTargetId = mStringParser.parse(jp);
                            }
                            break;

                        case "version":
                            // Primitive fields cannot hold null, so a JSON null here is turned
                            // into a JsonContractException. The field then keeps its default of 0.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            }
                            break;

                        case "type":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                builder.type = null;
                            } else {
                                builder.type = mStringParser.parse(jp);
                            }
                            break;

                        case "targetId":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                builder.targetId = null;
                            } else {
                                builder.targetId = mStringParser.parse(jp);
                            }
                            break;

                        case "maxJitterMillis":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field maxJitterMillis can't be null");
                            } else {
                                builder.maxJitterMillis = SimpleParsers.parsePrimitiveLong(jp);
                            }
                            break;

                        case "priority":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field priority can't be null");
                            } else {
                                builder.priority = SimpleParsers.parsePrimitiveInt(jp);
                            }
                            break;

                        case "target":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                builder.target = null;
                            } else {
                                // The whole nested target object is read by the target parser. A
                                // contract failure inside it is caught by this field's handler,
                                // which leaves target null.
                                builder.target = mXRayActionTargetBaseParser.parse(jp);
                            }
                            break;

                        case "visibilityDurationMillis":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field visibilityDurationMillis can't be null");
                            } else {
                                builder.visibilityDurationMillis = SimpleParsers.parsePrimitiveLong(jp);
                            }
                            break;

                        case "index":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field index can't be null");
                            } else {
                                builder.index = SimpleParsers.parsePrimitiveInt(jp);
                            }
                            break;

                        case "visibilityWindowMillis":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field visibilityWindowMillis can't be null");
                            } else {
                                builder.visibilityWindowMillis = SimpleParsers.parsePrimitiveLong(jp);
                            }
                            break;


                        // skipChildren steps over an entire nested object or array value so the
                        // loop resumes at the next field name. For a scalar value it does nothing,
                        // and the next nextToken moves past it.
                        default:
                            // unknown fields are skipped
                            jp.skipChildren();
                        }
                    
                    } catch (final JsonContractException e) {
                        // Errors are reported per field so the rest of the object can still be parsed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                e,
                                currentName + " failed to parse when parsing XRayAddAction so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
            }

            // These checks run only after the whole object has been read, so a required field may
            // appear at any position. A repeated key in the stream overwrites the earlier value.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // The constructors repeat the null checks through Preconditions and throw
            // NullPointerException if parentTargetId, type, targetId or target is still null.
            return new XRayAddAction(builder);
        }

        /**
         * Applies the same per-field rules as the streaming version, but reads from an in-memory
         * node. Nothing has to be consumed or skipped, and field order does not matter.
         */
        private XRayAddAction parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "XRayAddAction");
            final Builder builder = new Builder();

            final Iterator<String> fieldNamesIterator = tree.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                // Looks the value up by the name just taken from the iterator, so fieldValueNode
                // is the node stored under that name.
                final JsonNode fieldValueNode = tree.get(fieldName);
                try {

                    switch (fieldName) {
                    case "parentTargetId":
                        if (fieldValueNode.isNull()) {
                            builder.parentTargetId = null;
                        } else {
                            builder.parentTargetId = mStringParser.parse(fieldValueNode);
                        }
                        break;

                    case "version":
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        } else {
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                        }
                        break;

                    case "type":
                        if (fieldValueNode.isNull()) {
                            builder.type = null;
                        } else {
                            builder.type = mStringParser.parse(fieldValueNode);
                        }
                        break;

                    case "targetId":
                        if (fieldValueNode.isNull()) {
                            builder.targetId = null;
                        } else {
                            builder.targetId = mStringParser.parse(fieldValueNode);
                        }
                        break;

                    case "maxJitterMillis":
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field maxJitterMillis can't be null");
                        } else {
                            builder.maxJitterMillis = SimpleParsers.parsePrimitiveLong(fieldValueNode);
                        }
                        break;

                    case "priority":
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field priority can't be null");
                        } else {
                            builder.priority = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                        }
                        break;

                    case "target":
                        if (fieldValueNode.isNull()) {
                            builder.target = null;
                        } else {
                            // The target subtree is handed to the target parser's tree overload.
                            // Its contract failures are caught like any other field's, leaving
                            // target null.
                            builder.target = mXRayActionTargetBaseParser.parse(fieldValueNode);
                        }
                        break;

                    case "visibilityDurationMillis":
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field visibilityDurationMillis can't be null");
                        } else {
                            builder.visibilityDurationMillis = SimpleParsers.parsePrimitiveLong(fieldValueNode);
                        }
                        break;

                    case "index":
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field index can't be null");
                        } else {
                            builder.index = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                        }
                        break;

                    case "visibilityWindowMillis":
                        if (fieldValueNode.isNull()) {
                            throw new JsonContractException("primitive field visibilityWindowMillis can't be null");
                        } else {
                            builder.visibilityWindowMillis = SimpleParsers.parsePrimitiveLong(fieldValueNode);
                        }
                        break;

                    // Unknown names need no skipping here, because the tree is already fully
                    // parsed.
                    default:
                        // unknown fields are skipped
                        break;
                    }
                
                } catch (final JsonContractException e) {
                    // Errors are reported per field so the rest of the object can still be parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing XRayAddAction so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // Same post-loop checks as the streaming path, so both input forms enforce the same
            // requirements before construction.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // Any reference field still null makes this constructor call throw
            // NullPointerException.
            return new XRayAddAction(builder);
        }
    }
}
