/*
 * Represents an X-Ray action that carries a required target along with base-action fields
 * (parentTargetId, type, targetId, version), and builds it from JSON. Parser offers a streaming
 * entry point and a tree entry point that follow the same field rules. Each recognized key is
 * parsed into a Builder, and a field that fails is logged and skipped. After the whole object is
 * read, all five fields are checked before the private constructor runs, so within this class only
 * Parser creates instances.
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
 * X-Ray action that updates a target.
 */
public class XRayUpdateAction extends XRayBaseAction {

    /**
     * Never null: the constructor throws NullPointerException if the builder's target is unset.
     */
    public final XRayActionTargetBase target;

    /**
     * Private, so only code inside this class, namely the nested Parser after its required-field
     * checks, can create instances.
     */
    private XRayUpdateAction(Builder builder) {
        super(builder);

        this.target = Preconditions.checkNotNull(builder.target, "Unexpected null field: target");
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) { return true; }

        if (!(object instanceof XRayUpdateAction)) { return false; }

        final XRayUpdateAction other = (XRayUpdateAction) object;

        // Both the base-action fields (through super.equals) and target must match.
        return super.equals(object) && Objects.equal(this.target, other.target);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with target, so hashCode covers the same fields that equals
        // compares.
        return Arrays.hashCode(new Object[] {super.hashCode(), this.target});
    }

    @Override
    public String toString() {
        // Only target is printed; base-class fields are not added here.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("target", this.target);
        return helper.toString();
    }

    /**
     * Parser for XRayUpdateAction.
     */
    public static class Parser extends JacksonJsonParserBase<XRayUpdateAction> {
        /**
         * The shared String parser singleton handles parentTargetId, type and targetId alike.
         */
        private final XRayActionTargetBase.Parser mXRayActionTargetBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mXRayActionTargetBaseParser = new XRayActionTargetBase.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path: requires the parser to sit on START_OBJECT and consumes tokens until
         * JsonValidator.isInsideObject reports the object is finished.
         */
        private XRayUpdateAction parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();


            // the parser must be positioned at the start of an object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // parse pairs of {<key>, <value>} until we hit the end of this object
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                switch (jsonToken) {
                    case FIELD_NAME: {
                        // The value is read after advancing one token past the key; a repeated key
                        // overwrites the earlier value in the builder.
                        final String key = parser.getCurrentName();

                        // read the value out, which will be the next token
                        parser.nextToken();
                        final JsonToken valueToken = parser.getCurrentToken();

                        // A JsonContractException in one field is logged and swallowed so the
                        // other fields are still read; the failed field keeps its previous builder
                        // value, and the required-field checks after the loop see that value.
                        try {
                            switch (key) {
                                case "parentTargetId":
                                    builder.parentTargetId = (valueToken == JsonToken.VALUE_NULL) ? (String) null : mStringParser.parse(parser);
                                    break;
                                case "type":
                                    builder.type = (valueToken == JsonToken.VALUE_NULL) ? (String) null : mStringParser.parse(parser);
                                    break;
                                case "target":
                                    // The nested target value is handed to
                                    // XRayActionTargetBase.Parser as a whole.
                                    builder.target = (valueToken == JsonToken.VALUE_NULL) ? (XRayActionTargetBase) null : mXRayActionTargetBaseParser.parse(parser);
                                    break;
                                case "targetId":
                                    builder.targetId = (valueToken == JsonToken.VALUE_NULL) ? (String) null : mStringParser.parse(parser);
                                    break;
                                case "version":
                                    // version is a primitive int, so a JSON null cannot be stored;
                                    // the exception thrown here is caught just below, logged, and
                                    // version keeps the builder's prior value.
                                    if (valueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    break;
                                default:
                                    // we encountered an unknown field, skip this property
                                    parser.skipChildren();
                            }
                        } catch(final JsonContractException exception) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, key + " failed to parse when parsing XRayUpdateAction" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default: {
                        // we encountered an unknown token, just continue
                        break;
                    }
                }
            }

            // All five fields are required, and they are checked only after the loop, so key order
            // is free. For input {"type":"x","target":{...}} the loop sets only type and target,
            // and the parentTargetId check is the first to see a missing value.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new XRayUpdateAction(builder);
        }

        @Override
        public XRayUpdateAction parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even when parsing throws.
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XRayUpdateAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public XRayUpdateAction parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree entry point uses a separate trace name, so the two parse paths can be told
            // apart in tracing.
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XRayUpdateAction:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Tree path: applies the same per-field rules as the streaming version while iterating the
         * node's field names; the node must be a JSON object.
         */
        private XRayUpdateAction parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "XRayUpdateAction");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String key = fieldNames.next();

                final JsonNode value = node.get(key);

                try {
                    switch (key) {
                        case "parentTargetId":
                            builder.parentTargetId = value.isNull() ? (String) null : mStringParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? (String) null : mStringParser.parse(value);
                            break;
                        case "target":
                            builder.target = value.isNull() ? (XRayActionTargetBase) null : mXRayActionTargetBaseParser.parse(value);
                            break;
                        case "targetId":
                            builder.targetId = value.isNull() ? (String) null : mStringParser.parse(value);
                            break;
                        case "version":
                            // Same null rule for the primitive version as in the streaming path;
                            // the exception is caught below and parsing moves on to the next key.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        // Unknown fields are already materialized in the tree, so nothing needs to
                        // be skipped.
                        default:
                            // we encountered an unknown field, skip this property
                            break;
                    }
                } catch(final JsonContractException exception) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, key + " failed to parse when parsing XRayUpdateAction" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same five required-field checks as the streaming path, run once all keys have been
            // seen.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new XRayUpdateAction(builder);
        }
    }

    /**
     * Builder for XRayUpdateAction.
     */
    public static class Builder extends XRayBaseAction.Builder {
        /**
         * Left null until a parser or caller sets it; the constructor rejects the builder if it is
         * still null.
         */
        public XRayActionTargetBase target;
    }
}
