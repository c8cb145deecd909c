/*
 * Holds PIN metadata made of a single int length, read from a JSON object by the nested Parser.
 * The Parser accepts either a streaming JsonParser or a JsonNode tree, fills a Builder, and builds
 * the immutable value from it. Each public parse method wraps its work in a trace on the shared
 * ServiceTypesProxy instance. A length that fails with JsonContractException is reported to that
 * proxy and parsing continues, leaving length at 0.
 */
package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Metadata about the PIN.
 */
public class PinInfo
{
    /**
     * No required-field check exists for this class, so a missing or null length key yields 0
     * rather than an error.
     */
    public final int length;

    private PinInfo(final Builder builder)
    {
        this.length = builder.length;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof PinInfo)
        {
            final PinInfo other = (PinInfo) obj;
            // length is autoboxed for Objects.equal, so two instances are equal exactly when their
            // lengths match.
            return Objects.equal(length, other.length)
                ;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same single field that equals compares, so equal instances always share a
        // hash code.
        return Arrays.hashCode(new Object[]{length});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("length", length);
        return helper.toString();
    }

    public static class Builder
    {
        /**
         * Starts at 0, and only a valid "length" key changes it; a repeated key leaves the last
         * value read.
         */
        public int length;
    }

    public static class Parser extends JacksonJsonParserBase<PinInfo>
    {
        public Parser(final ObjectMapper map)
        {
            super(map);
        }

        /**
         * Precondition: the stream is on START_OBJECT. The loop reads keys until
         * JsonValidator.isInsideObject rejects a token.
         */
        private PinInfo parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true)
            {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token))
                {
                    break;
                }
                // Tokens that are not field names do not start a key-value pair, so they are
                // passed over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps onto the value token, so the null check and parsePrimitiveInt both see the
                // value and not the key.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "length":
                            // The throw goes to the catch below, so "length": null is reported and
                            // length keeps its earlier value.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field length can't be null");
                            }
                            builder.length = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            // Skips the whole value of an unknown key when it is an object or
                            // array, so the next token read is the following key.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Only JsonContractException is caught; I/O and syntax errors still end the
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "PinInfo"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Always builds a result, since no field is required; an empty object {} yields length
            // 0.
            return new PinInfo(builder);
        }

        /**
         * Streaming entry point; endTrace runs in finally, so each begun trace ends even on
         * failure.
         */
        @Override
        public PinInfo parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PinInfo" + ":Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree path: a non-object root is rejected first, and unknown keys are simply ignored.
         */
        private PinInfo parseInternal(final JsonNode treeRoot) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(treeRoot, "PinInfo");
            final Builder builder = new Builder();

            Iterator<String> iter = treeRoot.fieldNames();
            while (iter.hasNext())
            {
                final String fieldName = iter.next();
                final JsonNode node = treeRoot.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "length":
                            // Same null rule as the streaming path, so both inputs treat "length":
                            // null alike.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field length can't be null");
                            }
                            builder.length = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        default:
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "PinInfo"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PinInfo(builder);
        }

        @Override
        public PinInfo parse(final JsonNode treeRoot) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":ParseTree" label tells tree parses apart from streaming ":Parse" traces.
            final Object trace = proxy.beginTrace("PinInfo" + ":ParseTree");
            try
            {
                return parseInternal(treeRoot);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

    }
}
