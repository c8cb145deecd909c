package com.amazon.avod.util.json;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * Parses a json array into an {@link ImmutableList}.
 * <p/>
 * Entries that fail the json contract are dropped; the streaming parse also skips {@link JsonToken#VALUE_NULL} entries.
 *
 * @param <T> the type of the list entries
 */
public class ListParser<T> implements JacksonJsonParser<ImmutableList<T>> {

    public final JacksonJsonParser<T> mEntryParser;
    public final ServiceTypesProxy mServiceTypesProxy;

    /**
     * @param <U> the type of the list entries
     * @param entryParser the parser for each entry
     * @return the created parser 
     */
    public static <U> ListParser<U> newParser(final JacksonJsonParser<U> entryParser) {
    	// Uses the shared ServiceTypesProxy singleton to report dropped entries.
    	return new ListParser<U>(entryParser, ServiceTypesProxy.SingletonHolder.INSTANCE);
    }
    
    /**
     * @param entryParser the parser for each entry
     * @param serviceTypesProxy used to report dropped entries
     */
    public ListParser(final JacksonJsonParser<T> entryParser, final ServiceTypesProxy serviceTypesProxy) {
        Preconditions.checkNotNull(entryParser, "entryParser");
        this.mEntryParser = entryParser;
        
        Preconditions.checkNotNull(serviceTypesProxy, "serviceTypesProxy");
        this.mServiceTypesProxy = serviceTypesProxy;
    }
    
    /**
     * @param jsonNode the array node to parse
     * @return the parsed entries
     * @throws IOException 
     * @throws JsonParseException 
     * @throws JsonContractException if the node is not an array
     */
    @Override
    public ImmutableList<T> parse(final JsonNode jsonNode) throws IOException, JsonParseException, 
            JsonContractException {
        Preconditions.checkNotNull(jsonNode, "node");
        
        if(!jsonNode.isArray()) {
            throw new JsonContractException("Can't parse a non-array json node to list");
        }
        
        final ImmutableList.Builder<T> arrayBuilder = ImmutableList.builder();
        
        // JSON null entries reach the entry parser here as null nodes, unlike the streaming parse,
        // which skips them.
        for(final JsonNode arrayNode: jsonNode) {
            try {
            	// Only JsonContractException drops an entry; IOException and JsonParseException
            	// abort the whole list. An entry parser that returns null makes the builder throw
            	// NullPointerException.
            	arrayBuilder.add(mEntryParser.parse(arrayNode));
            } catch (final JsonContractException exception) {
            	mServiceTypesProxy.exception(exception, 
            			"Encountered JsonContractException parsing list entry; will drop from the list");
            }
        }
        
        final ImmutableList<T> parsedValue = arrayBuilder.build();
        
        return parsedValue;
    }

    /**
     * @param jsonParser the parser positioned at the start of the array
     * @return the parsed entries
     * @throws IOException 
     * @throws JsonParseException 
     * @throws JsonContractException 
     */
    @Override
    public ImmutableList<T> parse(final JsonParser jsonParser) throws IOException, JsonParseException, 
            JsonContractException {
        // Expects the parser on START_ARRAY. The loop calls nextToken() first, so the current
        // token is consumed before the first entry.
        Preconditions.checkNotNull(jsonParser, "parser");
        
        final ImmutableList.Builder<T> arrayBuilder = ImmutableList.builder();
        
        JsonToken token;
        // Stops at END_ARRAY or when nextToken() returns null, returning the entries parsed so
        // far. An empty array gives an empty list.
        while((token = jsonParser.nextToken()) != null && token != JsonToken.END_ARRAY) {
            try {
            	if(jsonParser.getCurrentToken() != JsonToken.VALUE_NULL) {
            		// The entry parser must leave the parser on the last token of its entry, even
            		// when it throws JsonContractException. Otherwise the next nextToken() reads
            		// the rest of that entry as new entries.
            		arrayBuilder.add(mEntryParser.parse(jsonParser));
            	}
            } catch (final JsonContractException exception) {
            	mServiceTypesProxy.exception(exception, 
            			"Encountered JsonContractException parsing list entry; will drop from the list");
            }
        }
        
        final ImmutableList<T> parsedValue = arrayBuilder.build();
        
        return parsedValue;
    }
}
