package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * <p>
 * Given a generator for type T, this class writes an ImmutableList<T> as a json array.
 * </p>
 * 
 * @param <T> the type of the list entries
 */
public class ListGenerator<T> implements JacksonJsonGenerator<ImmutableList<T>> {

    public final JacksonJsonGenerator<T> mEntryGenerator;
    
    /**
     * @param entryParser the generator for each entry
     */
    public ListGenerator(final JacksonJsonGenerator<T> entryParser) {
        Preconditions.checkNotNull(entryParser, "entryGenerator");
        mEntryGenerator = entryParser;
    }
    
    /**
     * Writes the list as a json array, each entry through the entry generator.
     * 
     * @param list the list to write
     * @param generator the generator to write to
     * @throws IOException 
     */
    @Override
    public void generate(final ImmutableList<T> list, final JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(list, "list");
        Preconditions.checkNotNull(generator, "generator");
        
        // An empty list writes []. ImmutableList holds no nulls, so the entry generator never
        // receives null from here.
        generator.writeStartArray();
        
        for(final T entries: list) {
            // Entries are written in list order, and each call must write exactly one json value
            // to keep the array well formed.
            mEntryGenerator.generate(entries, generator);
        }
        
        generator.writeEndArray();
    }
}
