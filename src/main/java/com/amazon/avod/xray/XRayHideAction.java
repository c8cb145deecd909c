/*
 * Models an X-Ray hide action that adds no fields of its own to XRayBaseAction, and builds it from
 * JSON. Its Parser reads either a streamed JsonParser or a JsonNode tree into an
 * XRayHideAction.Builder, storing parentTargetId, type, targetId and version. A field whose value
 * breaks the JSON contract is reported and skipped. All four fields are then checked before the
 * action is constructed directly from the builder.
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

public class XRayHideAction extends XRayBaseAction
{

    /**
     * All state lives in XRayBaseAction, which reads it from the builder.
     */
    public XRayHideAction(final Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // This check makes any object that is not an XRayHideAction, including a plain
        // XRayBaseAction, unequal from this side, even when the inherited fields match.
        if (!(obj instanceof XRayHideAction))
        {
            return false;
        }
        final XRayHideAction other = (XRayHideAction) obj;
        return super.equals(other);
    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode over one element gives 31 + super.hashCode(), with int overflow
        // wrapping; a base hash of 0 gives 31.
        return Arrays.hashCode(new Object[] {
            super.hashCode()
        });
    }

    @Override
    public String toString()
    {
        // No fields are added to the helper, so this prints only the class name and empty braces,
        // XRayHideAction{}; the inherited fields are not shown.
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        return stringHelper.toString();
    }

    /**
     * This is a builder for {@link XRayHideAction}.
     */
    public static class Builder extends XRayBaseAction.Builder
    {
    }


    /**
     * Turns JSON into XRayHideAction; each public parse method wraps the matching private
     * parseInternal in a trace that ends in finally, even when parsing throws.
     */
    public static class Parser extends JacksonJsonParserBase<XRayHideAction>
    {
        /**
         * One string parser is enough because every field this parser reads, including type, is a
         * string.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates a parser for this object type
         *
         * @param objectMapper an ObjectMapper to use for conversion to JSON.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }


        /**
         * Creates a new object of this type from a {@link com.fasterxml.jackson.core.JsonParser}
         *
         * @param jp a Jackson {@link com.fasterxml.jackson.core.JsonParser} instance that should be
         *            positioned on the first token of this object.
         * @return object
         */
        @Override
        public XRayHideAction parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = stp.beginTrace("XRayHideAction:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                stp.endTrace(trace);
            }

        }

        /**
         * Construct from a {@link com.fasterxml.jackson.databind.JsonNode} representation
         *
         * @param node a JsonNode representing the JSON object.
         * @return object representation
         */
        @Override
        public XRayHideAction parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = stp.beginTrace("XRayHideAction:ParseTree");

            try
            {
                return parseInternal(node);
            }
            finally
            {
                stp.endTrace(trace);
            }
        }

        /**
         * Unknown field names fall to the default branch and are ignored, since the tree is
         * already fully read.
         */
        private XRayHideAction parseInternal(final JsonNode node) throws IOException, JsonContractException
        {

            JsonParsingUtils.throwIfNotObject(node, XRayHideAction.class.getSimpleName());

            final XRayHideAction.Builder object = new XRayHideAction.Builder();

            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode field = node.get(fieldName);
                try
                {
                    // A JSON null stores null for the three string fields. All four fields are
                    // checked after the loop, so a null there shows up in those checks rather than
                    // here.
                    switch(fieldName)
                    {
                        case "parentTargetId":
                            object.parentTargetId = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "type":
                            object.type = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "targetId":
                            object.targetId = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "version":
                            // version cannot be null. The throw is caught just below, so the
                            // failure is reported and version keeps its earlier value.
                            if (field.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            object.version = SimpleParsers.parsePrimitiveInt(field);
                            break;
                        default:
                            break;
                        }
                }
                catch (JsonContractException e)
                {
                    // Catches only JsonContractException and continues with the next field name;
                    // IOException and other exceptions still end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayHideAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Every field of this type is required, so a failure reported above for
            // parentTargetId, type or targetId leaves that field null for these checks.
            JsonParsingUtils.checkNotNull(object.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(object.type, this, "type");
            JsonParsingUtils.checkNotNull(object.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(object.version, this, "version");

            // The builder goes straight to the constructor, which hands it to XRayBaseAction.
            return new XRayHideAction(object);
        }


        /**
         * Expects the parser to be on this object's START_OBJECT, and relies on each branch
         * consuming its whole value before the next nextToken() call.
         */
        private XRayHideAction parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {

            final XRayHideAction.Builder object = new XRayHideAction.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken()))
            {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                final JsonToken t = jp.getCurrentToken();
                try
                {

                    // A repeated key overwrites the earlier value, so the last occurrence wins.
                    switch(fieldName)
                    {
                        case "parentTargetId":
                            object.parentTargetId = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "type":
                            object.type = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "targetId":
                            object.targetId = t == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "version":
                            if (t == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            object.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        // An unknown nested value would otherwise leave its inner tokens to this
                        // loop; on a scalar value skipChildren does nothing.
                        default:
                            // unknown field: skip its whole value
                            jp.skipChildren();
                            break;
                        }
                }
                catch (JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing XRayHideAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same four required-field checks as the tree path.
            JsonParsingUtils.checkNotNull(object.parentTargetId, this, "parentTargetId");
            JsonParsingUtils.checkNotNull(object.type, this, "type");
            JsonParsingUtils.checkNotNull(object.targetId, this, "targetId");
            JsonParsingUtils.checkNotNull(object.version, this, "version");

            return new XRayHideAction(object);
        }
    }
}
