/*
 * Pairs a descriptive image item with a rating item as one template item, serialized by Jackson
 * with its concrete class name. A builder takes both parts in its constructor, creates the item
 * from them and validates that neither is null. equals, hashCode and the copy constructor all
 * cover both parts, on top of what the base Item holds.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * A {@link DescriptiveImageItem} associated with a {@link RatingItem}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class RatedDescriptiveImageItem extends Item {

    private DescriptiveImageItem imageItem;
    private RatingItem ratingItem;

    public RatedDescriptiveImageItem() {
    }
    /**
     * Stores the builder's two parts as they are, so the created item shares those instances with
     * the builder.
     */
    public RatedDescriptiveImageItem(Builder builder) {
        this.imageItem = builder.imageItem;
        this.ratingItem = builder.ratingItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof RatedDescriptiveImageItem) {
            if (!super.equals(o)) {
                return false;
            }
            RatedDescriptiveImageItem item = (RatedDescriptiveImageItem) o;
            // Equal only when the base Item state matches and both parts are equal, where two null
            // parts also count as equal.
            return Objects.equals(imageItem, item.imageItem) &&
                    Objects.equals(ratingItem, item.ratingItem);
        }
        return false;
    }

    public DescriptiveImageItem getMainItem() {
        return imageItem;
    }

    public RatingItem getRatingItem() {
        return ratingItem;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Uses the usual 31-multiplier scheme over base hash, image item and rating item, with
        // null parts adding 0; this matches the fields that equals compares.
        hash *= 31;
        hash += imageItem == null ? 0 : imageItem.hashCode();
        hash *= 31;
        hash += ratingItem == null ? 0 : ratingItem.hashCode();
        return hash;
    }

    @Override
    public RatedDescriptiveImageItem copy() {
        return new RatedDescriptiveImageItem(this);
    }

    public RatedDescriptiveImageItem(RatedDescriptiveImageItem item) {
        super(item);
        // Each part goes through CopyUtils, so the copy gets its own copies of the image item and
        // rating item.
        this.imageItem = CopyUtils.copy(item.imageItem);
        this.ratingItem = CopyUtils.copy(item.ratingItem);
    }

    /**
     * This builder expects a non <code>null</code> {@link DescriptiveImageItem}
     * and {@link RatingItem} instance passed in the constructor.
     */
    public static final class Builder
            extends Item.Builder<RatedDescriptiveImageItem, Builder> {

        private final DescriptiveImageItem imageItem;
        private final RatingItem ratingItem;

        public Builder(DescriptiveImageItem imageItem, RatingItem ratingItem) {
            this.imageItem = imageItem;
            this.ratingItem = ratingItem;
        }

        @Override
        public RatedDescriptiveImageItem create() {
            return new RatedDescriptiveImageItem(this);
        }

        /**
         * Checks that a {@link DescriptiveImageItem} and a {@link RatingItem} are available.
         */
        @Override
        public void validate(RatedDescriptiveImageItem item) throws ValidationException {
            // Both parts are checked on the created item, so an item built from a null image item
            // or null rating item fails validation.
            ValidationUtils.checkNotNull(item.imageItem, "imageItem");
            ValidationUtils.checkNotNull(item.ratingItem, "ratingItem");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
