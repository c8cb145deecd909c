/*
 * Carries a PRSException subtype that adds no state of its own, plus a Builder and a Jackson-based
 * Parser that read it from JSON. Both public parse methods open a trace, delegate to a private
 * parseInternal for either a JsonNode tree or a streaming JsonParser, and close the trace in a
 * finally block. Each parseInternal copies the four known string fields downstreamReason,
 * errorCode, type and message into a fresh Builder. It maps JSON null to Java null, reports and
 * skips any field whose value fails its contract, and ends with Builder.build().
 */
package com.amazon.atvplaybackresource;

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

public class PRSResourceShedException extends PRSException
{
    /**
     * Private, so instances come only from Builder.build(), which the Parser calls at the end of
     * each parse.
     */
    private PRSResourceShedException(final Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Identity short-circuit: the same reference is equal without consulting the superclass.
        if (obj == this)
        {
            return true;
        }

        // Rejects null and unrelated types; any subtype of this class would pass this check and
        // then be judged by PRSException.equals alone.
        if (!(obj instanceof PRSResourceShedException))
        {
            return false;
        }

        final PRSResourceShedException obj2 = (PRSResourceShedException) obj;

        // No fields are declared here, so equality is exactly the inherited comparison of the
        // PRSException state.
        return super.equals(obj) ;
    }

    @Override
    public int hashCode()
    {
        // Wraps the inherited hash in a one-element array; Arrays.hashCode then gives 31 + h, so a
        // superclass hash of 10 becomes 41, and equal objects keep equal hashes.
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }

    @Override
    public String toString()
    {
                    // No properties are added to the helper, so the result is just the simple
                    // class name followed by empty braces, and inherited fields do not appear.
                    return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Builder class for PRSResourceShedException objects.
     *
     */
    public static class Builder extends PRSException.Builder
    {
        public PRSResourceShedException build()
        {
            // Hands this builder, whose inherited fields the Parser sets directly, to the private
            // constructor.
            return new PRSResourceShedException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PRSResourceShedException>
    {
        /**
         * Shared singleton that converts a JSON value into a String; used for downstreamReason,
         * errorCode and type.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        // message is a nullable parameter.
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The ObjectMapper is only handed to JacksonJsonParserBase; the parsing below does not use
         * it directly.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        private PRSResourceShedException parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            // Fails fast with a contract error if the node is not an object, before any builder is
            // made.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PRSResourceShedException");
            final Builder builder = new Builder();
            String fieldName;
            JsonNode fieldValue;
            // Walks the object's keys in the tree's order; keys outside the four handled cases
            // fall through the switch untouched, which needs no skipping because the tree is
            // already fully read.
            for (final Iterator<String> itr = jsonNode.fieldNames(); itr.hasNext(); ) {
                fieldName = itr.next();
                fieldValue = jsonNode.get(fieldName);
                try {
                    switch(fieldName) {
                    case "downstreamReason":
                        // An explicit JSON null stores null; a key that is absent leaves whatever
                        // default the inherited builder field holds.
                        builder.downstreamReason = (fieldValue.isNull() ? null : mstringTargetParser.parse(fieldValue));
                        break;
                    case "errorCode":
                        builder.errorCode = (fieldValue.isNull() ? null : mstringTargetParser.parse(fieldValue));
                        break;
                    case "type":
                        builder.type = (fieldValue.isNull() ? null : mstringTargetParser.parse(fieldValue));
                        break;
                    case "message":
                        builder.message = (fieldValue.isNull() ? null : merrorMessageParser.parse(fieldValue));
                        break;
                // unknown field; ignore
                    }
                } catch (final JsonContractException ex) {
                    // The failure is reported through the proxy and the loop goes on, so this
                    // field keeps its previous value and the object is still built from the
                    // remaining keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PRSResourceShedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        public PRSResourceShedException parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label ending in Parse marks the streaming path, distinguishing it from the
            // ParseTree label used for JsonNode input.
            final Object traceHandle = serviceTypesProxy.beginTrace("PRSResourceShedException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                // Runs in finally so the trace is closed even when parseInternal throws an
                // IOException or JsonContractException.
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        @Override
        public PRSResourceShedException parse(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = serviceTypesProxy.beginTrace("PRSResourceShedException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        private PRSResourceShedException parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            String fieldName;
            JsonToken token;
            // Precondition: the caller must already have positioned the parser on the object's
            // opening START_OBJECT token; this method does not advance onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass reads one token; the loop continues while JsonValidator reports that the
            // token is still inside this object.
            while (JsonValidator.isInsideObject(token = jsonParser.nextToken())) {
                // Only field names start work; other tokens at this level are passed over.
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }
                fieldName = jsonParser.getCurrentName();
                // Moves onto the value so the token check and the field parsers see the value, not
                // the name. For {"type":null} the token here is VALUE_NULL, so type is set to null
                // without calling the string parser.
                jsonParser.nextToken();
                token = jsonParser.getCurrentToken();
                try {
                    // If a key repeats, each occurrence is assigned in turn, so the last value
                    // read wins.
                    switch(fieldName) {
                    case "downstreamReason":
                        builder.downstreamReason = (JsonToken.VALUE_NULL != token ? mstringTargetParser.parse(jsonParser) : null);
                        break;
                    case "errorCode":
                        builder.errorCode = (JsonToken.VALUE_NULL != token ? mstringTargetParser.parse(jsonParser) : null);
                        break;
                    case "type":
                        builder.type = (JsonToken.VALUE_NULL != token ? mstringTargetParser.parse(jsonParser) : null);
                        break;
                    case "message":
                        builder.message = (JsonToken.VALUE_NULL != token ? merrorMessageParser.parse(jsonParser) : null);
                        break;
                // unknown field; ignore
                    default:
                        // For an unknown key whose value is an object or array, skipChildren jumps
                        // to its matching end so nested names are not mistaken for this object's
                        // fields; for a scalar value it does nothing.
                        jsonParser.skipChildren();
                        break;

                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing PRSResourceShedException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

}
