package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * An itemized response
 */
public abstract class ItemsBase
{

    @Nonnull
    public final ImmutableList<Item> itemList;

    public final int version;

    /**
     * itemList is required: a null itemList in the builder throws a NullPointerException with the
     * field name. version is copied as is, so a builder that never sets it yields 0.
     */
    public ItemsBase(@Nonnull final Builder builder) {
        this.itemList = Preconditions.checkNotNull(builder.itemList, "Unexpected null field: itemList");
        this.version = builder.version;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof ItemsBase))
        {
            return false;
        }
        ItemsBase other = (ItemsBase) obj;
        // Equality covers only itemList and version. The boxing gives plain int comparison.
        return Objects.equal(itemList, other.itemList)
                && Objects.equal(Integer.valueOf(version), Integer.valueOf(other.version));
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[]{
                itemList, version});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("itemList", itemList);
        helper.add("version", version);
        return helper.toString();
    }

    /**
     * A Builder that abides by the Effective Java Item 2 Builder pattern
     * <p>
     * This is essentially a "generic builder" that cannot produce concrete instances
     */
    public abstract static class Builder
    {
        public ImmutableList<Item> itemList;

        // these are primitives - don't support @Nullable, @Nonnull
        public int version;

        public Builder() {}
    }

    /**
     * Parser for ItemsBase. Delegates to the appropriate subclass's parser
     */
    public static class Parser extends PolymorphicJsonParser<ItemsBase>
    {
        /**
         * Picks the concrete subclass parser through the shared type-to-parser map. Adding a
         * subclass means registering it there.
         */
        public Parser(@Nonnull final ObjectMapper jsonMapper) {
            super(jsonMapper, ParserConstants.ITEMSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
