/*
 * Represents an X-Ray remove action that adds no state of its own: parentTargetId, type, targetId
 * and version are set through inherited XRayBaseAction.Builder fields and passed to
 * XRayBaseAction. Parser reads them from either a Jackson tree or a streaming JsonParser,
 * reporting and skipping any field that breaks a JSON contract check. It then checks all four
 * fields for null and calls the public constructor directly, because Builder has no build method.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class XRayRemoveAction extends XRayBaseAction {
    /**
     * Only forwards the builder to XRayBaseAction; the parser calls this directly.
     */
    public XRayRemoveAction(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * Adds nothing; parentTargetId, type, targetId and version are inherited fields of
     * XRayBaseAction.Builder.
     */
    public static class Builder extends XRayBaseAction.Builder { }

    /**
     * Needs only a string parser: three fields are strings and version is read with
     * SimpleParsers.parsePrimitiveInt.
     */
    public static class Parser extends JacksonJsonParserBase<XRayRemoveAction> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: iterates the object's keys and ignores any key outside the four known names.
         */
        private XRayRemoveAction parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "XRayRemoveAction");
            final Builder builder = new Builder();
            String fieldName;

            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                final JsonNode node = rootNode.get(fieldName);

                // A JsonContractException is reported through ServiceTypesProxy and the loop
                // continues, so one bad field doesn't stop the others from being read.
                try {
                    switch (fieldName) {
                        case "parentTargetId":
                            builder.parentTargetId = node.isNull()
                                    ? null
                                    : mStringParser.parse(node);
                            break;
                        case "type":
                            builder.type = node.isNull()
                                    ? null
                                    : mStringParser.parse(node);
                            break;
                        case "targetId":
                            builder.targetId = node.isNull()
                                    ? null
                                    : mStringParser.parse(node);
                            break;
                        case "version":
                            // An int has no null, so a null version breaks the contract; the error
                            // is reported and the builder's version keeps its previous value.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException exception) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            exception, fieldName + " failed to parse when parsing XRayRemoveAction so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // All four checks run after the loop, so the order of keys in the payload doesn't
            // affect which fields are found missing.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // Builder has no build method, so the action is constructed directly.
            return new XRayRemoveAction(builder);
        }

        /**
         * Streaming entry point; the parser must already be on this object's START_OBJECT.
         */
        @Override
        public XRayRemoveAction parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the trace on both a normal return and an exception.
            Object serviceTypesTrace = serviceTypesProxy.beginTrace("XRayRemoveAction:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(serviceTypesTrace);
            }
        }

        /**
         * Tree entry point, traced under its own ParseTree name.
         */
        @Override
        public XRayRemoveAction parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object serviceTypesTrace = serviceTypesProxy.beginTrace("XRayRemoveAction:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(serviceTypesTrace);
            }
        }

        /**
         * Streaming path: after each field name, nextToken moves onto that field's value. When a
         * key repeats, the last value wins because each case overwrites the builder field.
         */
        private XRayRemoveAction parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            String fieldName;

            // Precondition: the caller has already advanced to START_OBJECT, because the loop only
            // moves forward with nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "parentTargetId":
                            builder.parentTargetId = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "targetId":
                            builder.targetId = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                        default:
                            // skipChildren consumes an unknown nested object or array (and does
                            // nothing for a scalar), so the loop stays aligned on field names.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException exception) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            exception, fieldName + " failed to parse when parsing XRayRemoveAction so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same four null checks as the tree path, so both paths reject the same missing
            // fields.
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new XRayRemoveAction(builder);
        }
    }

    /**
     * There are no fields of its own, so equality comes down to the instanceof check plus
     * super.equals.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof XRayRemoveAction)) {
            return false;
        }

        final XRayRemoveAction that = (XRayRemoveAction) object;
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Wraps the superclass hash in a one-element array, so Arrays.hashCode returns 31 +
        // super.hashCode(); for example, a superclass hash of 5 becomes 36. Equal actions still
        // get equal hashes.
        return Arrays.hashCode(
                new Object[]{
                        super.hashCode()
                }
        );
    }

    @Override
    public String toString() {
        // No fields are added, so the result is just the simple class name with empty braces, for
        // example XRayRemoveAction{}; inherited fields are not shown.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }
}
