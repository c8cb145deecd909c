package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Card used for displaying an image,
 * possibly with primary text and a rating.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class Template121 extends Template {

    /**
     * A Builder Pattern for Template121.
     */
    public static final class Builder extends Template.Builder<Template121, Builder> {

        /**
         * imageItem may still be null when create runs; only validate checks it.
         */
        private ImageItem imageItem;
        private RatingItem ratingItem;
        private String primaryText;
        private String secondaryText;

        /**
         * Constructor.
         *
         * @param imageItem image item for the card.
         */
        public Builder(final ImageItem imageItem) throws ValidationException {
            this.imageItem = imageItem;
        }

        /**
         * Primary Text that appears on the card.
         *
         * @param primaryText the Primary text
         *
         * @return Returns the Builder object
         */
        public Builder withPrimaryText(String primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public Builder withRatingItem(RatingItem ratingItem) {
            this.ratingItem = ratingItem;
            return this;
        }

        /**
         * Secondary text of the card.
         *
         * @param secondaryText the secondary text
         *
         * @return Returns the Builder object
         */
        public Builder withSecondaryText(String secondaryText) {
            this.secondaryText = secondaryText;
            return this;
        }

        @Override
        public Template121 create() {
            return new Template121(this);
        }

        @Override
        public void validate(Template121 template) throws ValidationException {
            // Checks the builder's field, not the template argument; after create both refer to
            // the same ImageItem.
            ValidationUtils.checkNotNull(imageItem, "imageItem");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }

    /**
     * With Id.CLASS the JSON carries the fully qualified class name, so renaming or moving this
     * class changes what serialized data refers to.
     */
    private ImageItem imageItem;
    private String primaryText;
    private RatingItem ratingItem;
    private String secondaryText;

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Template121)) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }
        Template121 rhs = (Template121) obj;

        if (
                !Objects.equals(imageItem, rhs.imageItem)
                || !Objects.equals(primaryText, rhs.primaryText)
                || !Objects.equals(ratingItem, rhs.ratingItem)
                || !Objects.equals(secondaryText, rhs.secondaryText)
        ) {
            return false;
        }

        return true;
    }

    public ImageItem getImageItem() {
        return imageItem;
    }

    @Override
    public List<? extends ImageItem> getImages() {
        // Always a one-element list, holding null when imageItem is null;
        // Collections.singletonList is immutable, so callers cannot add or remove through it.
        return Collections.singletonList(imageItem);
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public RatingItem getRatingItem() {
        return ratingItem;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal templates give equal hashes.
        return Objects.hash(imageItem, ratingItem, primaryText, secondaryText);
    }

    // Default ctor for Jackson
    private Template121() {
    }

    /**
     * Shallow copy: imageItem and ratingItem are shared with rhs, so changes to those objects show
     * in both templates.
     */
    public Template121(Template121 rhs) {
        super(rhs);
        this.imageItem = rhs.imageItem;
        this.ratingItem = rhs.ratingItem;
        this.primaryText = rhs.primaryText;
        this.secondaryText = rhs.secondaryText;
    }

    @Override
    public Template copy() {
        return new Template121(this);
    }

    private Template121(Builder builder) {
        super(builder);
        this.imageItem = builder.imageItem;
        this.ratingItem = builder.ratingItem;
        this.primaryText = builder.primaryText;
        this.secondaryText = builder.secondaryText;
    }

    @Override
    public int getItemCount() {
        // Always 1 to match the one-element list from getImages, even when imageItem is null.
        return 1;
    }

    @Override
    public int getTemplateId() {
        return 121;
    }

    /**
     * Items cannot be removed from this template.
     *
     * @param item unused
     *
     * @return always false signifying no items were removed
     */
    @Override
    public boolean removeItem(Item item) {
        return false;
    }
}
