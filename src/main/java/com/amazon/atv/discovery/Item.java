/*
 * Abstract base for item types, holding the fields every item shares: a required ItemType, an int
 * version, and optional metadata, analytics and debug text. Subclass builders extend Item.Builder,
 * and subclass constructors pass them up to this constructor, which checks type and wraps the
 * optional fields. The nested Parser hands JSON to PolymorphicJsonParser together with the mapping
 * function from ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

/**
 * Base item that should be inherited by all concrete item types. Every item
 * contains a type and version information. It also contains optional
 * metadata, analytics and debug info.
 * 
 * @see PolymorphicJsonParser
 */
public abstract class Item {
    
    /**
     * Required: the constructor rejects a builder whose type is null.
     */
    public final ItemType type;
    
    /**
     * Primitive, so a builder that never sets it gives version 0.
     */
    public final int version;
    
    /**
     * Item specific metadata.
     */
    public final Optional<ImmutableMap<String,String>> metadata;
    
    /**
     * Analytics for this item.
     */
    public final Optional<Analytics> analytics;
    
    /**
     * Extra debugging metadata about this particular item.
     */
    public final Optional<String> debugAttributes;
    
    public abstract static class Builder {
        public ItemType type;
        public int version;
        public ImmutableMap<String,String> metadata;
        public Analytics analytics;
        public String debugAttributes;
    }
    
    /**
     * Throws NullPointerException with the message "Unexpected null field: type" when builder.type
     * is null. It is the only field checked; the other fields may be null and become absent
     * Optionals.
     */
    public Item(Builder builder) {
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.version = builder.version;
        this.metadata = Optional.fromNullable(builder.metadata);
        this.analytics = Optional.fromNullable(builder.analytics);
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj==this) return true;
        // version is autoboxed for Objects.equal, so two items with version 2 match by value.
        if (!(obj instanceof Item)) return false;
        return true
            && Objects.equal(this.type, ((Item)obj).type)
            && Objects.equal(this.version, ((Item)obj).version)
            && Objects.equal(this.metadata, ((Item)obj).metadata)
            && Objects.equal(this.analytics, ((Item)obj).analytics)
            && Objects.equal(this.debugAttributes, ((Item)obj).debugAttributes);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal items get equal hash codes.
        return Arrays.hashCode(new Object[]{type, version, metadata, analytics, debugAttributes});
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
        builder.add("type", this.type);
        builder.add("version", this.version);
        builder.add("metadata", this.metadata);
        builder.add("analytics", this.analytics);
        builder.add("debugAttributes", this.debugAttributes);
        return builder.toString();
    }
    
    /**
     * Parser implementation for polymorphic Item and all its descendants.
     */
    public static class Parser extends PolymorphicJsonParser<Item> {
        /**
         * Instantiate Item parser.
         */
        public Parser(final ObjectMapper mapper) {
            // Supplies the mapper and ParserConstants.ITEM_TYPE_PARSER_MAP_FUNCTION to
            // PolymorphicJsonParser, which does all the parsing; this class adds no logic of its
            // own.
            super(mapper, ParserConstants.ITEM_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
