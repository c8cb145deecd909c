package com.amazon.atv.discovery;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * An abstract item that can be navigated to
 * <p>
 * While this does give the item a link to navigate to, there is not any information
 * about appearance and how this link should appear to the user. As such, this class
 * should only be extended with other abstract classes that provide more information
 * about how to appear to the user.
 */
public abstract class LinkItem extends Item
{

    @Nonnull
    public final NavigationalAction link;

    public final boolean selected;

    /**
     * link is required: a null link throws a NullPointerException with the field name. selected
     * defaults to false when the builder never sets it.
     */
    public LinkItem(@Nonnull final Builder builder) {
        super(builder);
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
        this.selected = builder.selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof LinkItem))
        {
            return false;
        }
        LinkItem other = (LinkItem) obj;
        // super.equals covers the Item fields. This adds link and selected.
        return super.equals(obj)
                && Objects.equal(link, other.link)
                && Objects.equal(Boolean.valueOf(selected), Boolean.valueOf(other.selected));
    }

    @Override
    public int hashCode() {
        // super.hashCode is folded in so the hash covers every field equals compares.
        return Arrays.hashCode(new Object[]{
                super.hashCode(), link, selected});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("link", link);
        helper.add("selected", selected);
        return helper.toString();
    }

    /**
     * A Builder that abides by the Effective Java Item 2 Builder pattern
     * <p>
     * This is essentially a "generic builder" that cannot produce concrete instances
     */
    public abstract static class Builder extends Item.Builder
    {
        /**
         * This annotation is not enforced on the builder. The first real check is the null check
         * in the constructor.
         */
        @Nonnull
        public NavigationalAction link;

        public boolean selected;

        public Builder() {}

    }
}
