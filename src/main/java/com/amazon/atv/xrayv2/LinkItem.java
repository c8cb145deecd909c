/*
 * Abstract item that adds a required navigation link and a selected flag to what Item carries,
 * built from a subclass Builder.
 */
package com.amazon.atv.xrayv2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class LinkItem extends Item {
	@Nonnull public final NavigationalAction link;
	@Nonnull public final boolean selected;

	public LinkItem(Builder builder){
		super(builder);
		// A missing link throws NullPointerException with this message when the item is
		// constructed.
		link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
		selected = builder.selected;
	}

	public boolean equals(final Object obj){
		// Equal only to another LinkItem whose Item fields, link and selected flag all match.
		return obj == this ? true : (!(obj instanceof LinkItem) ? false : (!super.equals(obj) ? false : Objects.equal(link, ((LinkItem) obj).link) && Objects.equal(Boolean.valueOf(selected), Boolean.valueOf(((LinkItem) obj).selected))));
	}

	public int hashCode(){
		// Combines the Item hash with link and selected, so equal objects hash alike.
		Object[] holders =  { Integer.valueOf(super.hashCode()), link, Boolean.valueOf(selected) };
		return Arrays.hashCode(holders);
	}

	public String toString(){
		com.google.common.base.MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		helper.add("link", link);
		helper.add("selected", selected);
		return helper.toString();
	}

	public abstract static class Builder extends Item.Builder {
		@Nullable public NavigationalAction link;
		public boolean selected;
	}
}
