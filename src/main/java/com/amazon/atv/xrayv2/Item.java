/*
 * Abstract base for item types, holding the fields every item shares: optional analytics, debug
 * attributes and string metadata, a required ItemType, and a primitive version. Subclasses pass
 * their own Builder, which extends Item.Builder, into this constructor. Item.Parser adds no logic
 * of its own and hands JSON to a PolymorphicJsonParser set up with a mapping function from
 * ParserConstants.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

public abstract class Item {

    public final Optional<Analytics> analytics;
    public final Optional<String> debugAttributes;
    public final Optional<ImmutableMap<String, String>> metadata;
    public final ItemType type;
    public final int version;

    /**
     * Public but only reachable through a subclass, since Item is abstract. Null optional fields
     * become Optional.absent(). A null type throws NullPointerException, so every constructed item
     * carries a type.
     */
    public Item(final Builder builder) {
        analytics = Optional.fromNullable(builder.analytics);
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
        metadata = Optional.fromNullable(builder.metadata);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        version = builder.version;
    }

    /**
     * Abstract, so each concrete item supplies a subclass that adds its own fields to these five.
     */
    public abstract static class Builder {

        public Analytics analytics;
        public String debugAttributes;
        public ImmutableMap<String, String> metadata;
        public ItemType type;
        public int version;

    }

    @Override
    public boolean equals(Object other) {
        // Accepts any Item subclass and compares only the five base fields. Subclasses with more
        // fields override equals and call this first.
        if (other == this) { return true; } else if (!(other instanceof Item)) { return false; }
        Item that = (Item)other;
        return Objects.equal(analytics, that.analytics)
            && Objects.equal(debugAttributes, that.debugAttributes)
            && Objects.equal(metadata, that.metadata)
            && Objects.equal(type, that.type)
            && Objects.equal(version, that.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { analytics, debugAttributes, metadata, type, version });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("analytics", analytics);
        result.add("debugAttributes", debugAttributes);
        result.add("metadata", metadata);
        result.add("type", type);
        result.add("version", version);
        return result.toString();
    }

    /**
     * Parses instances of {@link Item} from JSON.
     *
     * @see Item
     */
    public static class Parser extends PolymorphicJsonParser<Item> {

        public Parser(final ObjectMapper mapper) {
            // The ParserConstants function is passed unchanged to the polymorphic base, which does
            // all of the parsing.
            super(mapper, ParserConstants.ITEM_TYPE_PARSER_MAP_FUNCTION);
        }

    }

}
