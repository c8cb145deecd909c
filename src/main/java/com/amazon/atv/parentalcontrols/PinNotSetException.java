/*
 * Represents a condition with no data: the class has no fields, so any two instances are equal and
 * share one hash code. The nested Parser consumes a JSON object from either a streaming JsonParser
 * or a JsonNode tree, throws its contents away, and returns a new empty instance. Both parse paths
 * run inside a trace on the shared ServiceTypesProxy instance.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * Indicates that the user doesn't have a PIN code set.
 */
public class PinNotSetException
{
    public PinNotSetException()
    {
    }

    /**
     * The Builder holds nothing, so this constructor builds the same empty value as the
     * no-argument one.
     */
    public PinNotSetException(final Builder builder)
    {
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof PinNotSetException)
        {
            // With no fields to compare, any instance of this class, or of a subclass, counts as
            // equal.
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Based on the class alone, so every instance hashes the same, which keeps hashCode
        // consistent with equals.
        return PinNotSetException.class.hashCode();
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    public static class Builder
    {
    }

    public static class Parser extends JacksonJsonParserBase<PinNotSetException>
    {
        public Parser(final ObjectMapper map)
        {
            super(map);
        }

        /**
         * Builds the instance, skipping the object's contents so the parser rests on its closing token.
         */
        private PinNotSetException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // Unlike the other parsers, this path does not check for START_OBJECT first; it only
            // skips past whatever value the stream is on.
            parser.skipChildren();
            final Builder builder = new Builder();
            return new PinNotSetException(builder);
        }

        @Override
        public PinNotSetException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace in the finally block closes the trace even if skipping the contents throws.
            final Object trace = proxy.beginTrace("PinNotSetException" + ":Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        private PinNotSetException parseInternal(final JsonNode treeRoot) throws IOException, JsonContractException
        {
            // The tree path does check the node type and rejects anything that is not a JSON
            // object, even though it reads no fields.
            JsonParsingUtils.throwIfNotObject(treeRoot, "PinNotSetException");
            final Builder builder = new Builder();
            return new PinNotSetException(builder);
        }

        @Override
        public PinNotSetException parse(final JsonNode treeRoot) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":ParseTree" label tells tree parses apart from streaming ":Parse" traces.
            final Object trace = proxy.beginTrace("PinNotSetException" + ":ParseTree");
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
