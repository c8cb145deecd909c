/*
 * Represents a response-metadata JSON object that carries no properties. Both parse paths return a
 * new empty instance, and every instance equals every other. The streaming path only skips over
 * the object's contents, while the tree path first checks that the node is an object. Each path
 * runs inside a ServiceTypesProxy trace that is closed in finally.
 */
package com.amazon.urlvending;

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
 * <p>JSON type for RapidRecapResponseMetadata.</p>
 */
public class RapidRecapResponseMetadata
{
	public static class Parser extends JacksonJsonParserBase<RapidRecapResponseMetadata>
	{
	    public Parser(final ObjectMapper objectMapper)
	    {
	        super(objectMapper);
	    }
	    
        /**
         * The trace closes in finally even when skipping the contents throws an IOException.
         */
        @Override
        public RapidRecapResponseMetadata parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("RapidRecapResponseMetadata:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        @Override
        public RapidRecapResponseMetadata parse(final JsonNode jsonTree)
            throws IOException, JsonContractException
        {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("RapidRecapResponseMetadata:ParseTree");
            try
            {
                return parseInternal(jsonTree);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        /**
         * Skips the object's contents so the parser rests on its closing token, and performs no
         * checks on the input. Every call returns a new, field-less instance.
         */
        private RapidRecapResponseMetadata parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
		    jsonParser.skipChildren();
		    final Builder builder = new Builder();

		    return new RapidRecapResponseMetadata(builder);
		}

	    /**
	     * Unlike the streaming path, this one sends a non-object node to JsonParsingUtils before
	     * building anything. Any keys an object node has are ignored.
	     */
	    private RapidRecapResponseMetadata parseInternal(final JsonNode jsonNode)
	        throws IOException, JsonContractException
	    {
	        JsonParsingUtils.throwIfNotObject(jsonNode, "RapidRecapResponseMetadata");

		    final Builder builder = new Builder();

		    return new RapidRecapResponseMetadata(builder);
		}
	}

	public RapidRecapResponseMetadata()
	{
	}

	/**
	 * The Builder is accepted but never read, since neither class declares fields.
	 */
	public RapidRecapResponseMetadata(final Builder builder)
	{
	}

	/**
	 * Builder class for RapidRecapResponseMetadata objects
	 */
	public static class Builder 
	{
	}

	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		if (!(obj instanceof RapidRecapResponseMetadata))
		{
			return false;
		}

		// With no fields to compare, any two instances of this type or a subclass are equal.
		return true;
	}

	@Override
	public int hashCode()
	{
		// Every instance gets the same hash, which keeps hashCode consistent with equals, since
		// equals treats all instances as equal.
		return RapidRecapResponseMetadata.class.hashCode();
	}
	
	@Override
	public String toString()
	{
		final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);

		// No fields are added, so the result is the simple class name followed by empty braces.
		return toStringHelper.toString();
	}
}
