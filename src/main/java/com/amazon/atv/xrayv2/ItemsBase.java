/*
 * Holds the two fields shared by item-list payloads: an int version and a required, immutable list
 * of items. Subclasses extend both this class and its Builder. The nested Parser hands JSON to a
 * polymorphic parser that uses the ParserConstants type map function to choose the concrete
 * subclass. Equality and hashing cover only these two fields, and subclasses add them in through
 * super calls.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public abstract class ItemsBase {
    public static class Parser extends PolymorphicJsonParser<ItemsBase> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.ITEMSBASE_TYPE_PARSER_MAP_FUNCTION); } }
    public abstract static class Builder {
        public int version;
        public ImmutableList<Item> itemList; }
    public final int version;
    public final ImmutableList<Item> itemList;
    public ItemsBase(final Builder builder) {
        this.version = builder.version;
        // If the builder's itemList was never set, construction fails here with a
        // NullPointerException. version has no check and stays 0 when unset.
        this.itemList = Preconditions.checkNotNull(builder.itemList, "Unexpected null field: itemList"); }
    @Override
    public boolean equals(final Object o) {
        if (o == this) { return true; }
        else if (!(o instanceof ItemsBase)) { return false; }
        final ItemsBase that = (ItemsBase) o;
        boolean mut = true;
        mut &= Objects.equal(this.version, that.version);
        mut &= Objects.equal(this.itemList, that.itemList);
        return mut; }
    @Override
    public int hashCode() { return Arrays.hashCode(
            new Object[]{this.version, this.itemList}); }
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("version", this.version);
        toStringHelper.add("itemList", this.itemList);
        return toStringHelper.toString(); } }
