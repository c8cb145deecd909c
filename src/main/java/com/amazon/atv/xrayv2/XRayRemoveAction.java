package com.amazon.atv.xrayv2;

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

/**
 * An action carrying only the fields of XRayBaseAction (targetId, type, version, parentTargetId).
 * It adds no state of its own, so equality and hashing come entirely from the base class.
 */
public class XRayRemoveAction extends XRayBaseAction {

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // instanceof also rejects null, so equals(null) is false without a separate check.
        if (!(obj instanceof XRayRemoveAction)) {
            return false;
        }
        XRayRemoveAction that = (XRayRemoveAction) obj;

        return super.equals(that)
                ;
    }

    @Override
    public int hashCode() {
        // A one-element array hashes to 31 + super.hashCode(); a base hash of 7 gives 38. The
        // result depends only on the base value, so equal objects still hash equally.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
                });
    }

    @Override
    public String toString() {
        // No fields are added, so every instance prints as the bare class name,
        // "XRayRemoveAction{}".
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Private, and the Builder has no build(), so instances come only from the Parser below, after
     * its required-field checks.
     */
    private XRayRemoveAction(final Builder builder) {
        super(builder);
    }

    /**
     * Holds no fields of its own; the parser sets the inherited XRayBaseAction.Builder fields.
     */
    public static class Builder extends XRayBaseAction.Builder {
    }

    /**
     * JSON parser for {@link XRayRemoveAction} instances.
     */
    public static class Parser extends JacksonJsonParserBase<XRayRemoveAction> {
        private final SimpleParsers.StringParser mStringParser
                = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public XRayRemoveAction parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy singletonProxy_ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace_ = singletonProxy_.beginTrace("XRayRemoveAction:Parse");
            // The trace is closed in finally so it ends even when parsing throws.
            try {
                return parseInternal(parser);
            } finally {
                singletonProxy_.endTrace(trace_);
            }
        }

        @Override
        public XRayRemoveAction parse(final JsonNode node) throws IOException, JsonContractException {
            com.amazon.avod.servicetypes.ServiceTypesProxy singletonProxy_ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace_ = singletonProxy_.beginTrace("XRayRemoveAction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                singletonProxy_.endTrace(trace_);
            }
        }

        /**
         * Main parsing method that uses a JsonParser.
         */
        private XRayRemoveAction parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder_ = new Builder();

            // Validate that this is the start of a JSON object
            JsonToken firstToken_ = parser.getCurrentToken();
            // The caller must already have moved the parser onto the object's START_OBJECT token;
            // this method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, firstToken_, parser);

            // Parse each property in the object
            firstToken_ = parser.nextToken();
            // Each pass must leave the parser on the last token of the current value, so the
            // nextToken at the end of the loop lands on the next FIELD_NAME or the closing
            // END_OBJECT.
            while (JsonValidator.isInsideObject(firstToken_)) {
                // Make sure this is a field name (or skip the rest of the loop)
                if (firstToken_ != JsonToken.FIELD_NAME) {
                    firstToken_ = parser.nextToken();
                    continue;
                }

                final String name_ = parser.getCurrentName();
                firstToken_ = parser.nextToken();

                // Parse the actual token. Catch failures so parse method is tolerant of
                // individual field parsing failures!
                try {
                    // Only JsonContractException is caught; IOException and JsonParseException
                    // from the stream still abort the whole parse. A name seen twice is parsed
                    // twice and the later value wins.
                    switch (name_) { // HERE STARTS THE FIELD PARSING SWITCH
                        case "targetId": { // move on the stream (in every branch!)
                            // A JSON null leaves the field null without calling the string parser;
                            // the loop's nextToken steps over the VALUE_NULL token.
                            builder_.targetId = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(parser);
                            break;
                        }
                        case "type": { // move on the stream (in every branch!)
                            builder_.type = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(parser);
                            break;
                        }
                        case "version": { // move on the stream (in every branch!)
                            if (firstToken_ == JsonToken.VALUE_NULL) {
                                // The catch below logs this and parsing moves on to the next
                                // field, leaving version as it was.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder_.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        case "parentTargetId": { // move on the stream (in every branch!)
                            builder_.parentTargetId = firstToken_ == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(parser);
                            break;
                        }
                        // skipChildren passes over a whole nested object or array; on a scalar it
                        // does nothing and the loop's nextToken steps past it.
                        default: {
                            // Unrecognized property (ie a propery the converter does not know about)
                            parser.skipChildren(); // skip over the complete object
                        }
                    } // END OF THE FIELD PARSING SWITCH /////////////////////////////////////////////////////////////////////////////////////
                } catch (JsonContractException he) {
                    // if there is an exception on a field we're going to skip it instead of breaking everything
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(he, name_ + " failed to parse when parsing " + "XRayRemoveAction" + " so we may drop this from the response" + " " + "(if field was required). "+ "Will try to continue parsing." );
                }

                // Move to the next token
                firstToken_ = parser.nextToken();
            }

            // Check that all required fields are present
            JsonParsingUtils.checkNotNull(builder_.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder_.type, this, "type");
            JsonParsingUtils.checkNotNull(builder_.version, this, "version");
            JsonParsingUtils.checkNotNull(builder_.targetId, this, "targetId");

            return new XRayRemoveAction(builder_);
        }

        /**
         * Main parsing method that uses a JsonNode.
         */
        private XRayRemoveAction parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node up front. The tree form needs no token bookkeeping, so its
            // default branch has nothing to skip.
            JsonParsingUtils.throwIfNotObject(node, "XRayRemoveAction");

            final Builder builder = new Builder();

            // Parse each property in the object
            for (final Iterator<String> iter_ = node.fieldNames(); iter_.hasNext();) {
                // Get the name and value of the field
                final String name_ = iter_.next();
                final JsonNode fieldNode_ = node.get(name_);

                // Parse the property
                try {
                    switch (name_) {
                        case "targetId": {
                            builder.targetId = fieldNode_.isNull() ? null :
                                    mStringParser.parse(fieldNode_);
                            break;
                        }
                        case "type": {
                            builder.type = fieldNode_.isNull() ? null :
                                    mStringParser.parse(fieldNode_);
                            break;
                        }
                        case "version": {
                            if (fieldNode_.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode_);
                            break;
                        }
                        case "parentTargetId": {
                            builder.parentTargetId = fieldNode_.isNull() ? null :
                                    mStringParser.parse(fieldNode_);
                            break;
                        }
                        default:
                            // Unrecognized property (ie a propery the converter does not know about)
                    }
                } catch (JsonContractException e) {
                    // if there is an exception on a field we're going to skip it instead of breaking everything
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name_ + " failed to parse when parsing " + "XRayRemoveAction" + " so we may drop this from the response" + " " + "(if field was required). "+ "Will try to continue parsing." );
                }
            } // END OF FOR LOOP /////////////////////////////////////////////////////////////////////////////////////

            // Check that all required fields are present
            JsonParsingUtils.checkNotNull(builder.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.targetId, this, "targetId");

            return new XRayRemoveAction(builder);
        }

     }
}
