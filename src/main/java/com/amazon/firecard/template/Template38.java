/*
 * Holds a list of image items for the template with id 38, built through a Builder that collects
 * images and hands them over when the template is created. The copy constructor passes the list
 * through CopyUtils.copyList instead of assigning it, and validate requires at least one image and
 * checks each one's large image path. Equality and hashing combine the superclass state with the
 * list.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template with a list of image items.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template38 extends Template {
    private List<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The superclass check runs first, then the exact class must match; a null list equals
        // only another null list.
        if (!super.equals(o)) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Template38 other = (Template38) o;
        if (images == null) {
            if (other.images != null) {
                return false;
            }
        } else if (!images.equals(other.images)) {
            return false;
        }
        return true;
    }

    @Override
    public List<ImageItem> getImages() {
        return images;
    }

    @Override
    public int getItemCount() {
        // A null list, as left by the no-argument constructor, counts as zero items.
        return images == null ? 0 : images.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The list hash is folded in with the same multiplier used on the superclass result, so
        // templates that are equal hash alike.
        result = prime * result + ((images == null) ? 0 : images.hashCode());
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Removal is disallowed if 'item' is not of the correct type or 'item' 
        // is not found in 'images'.
        if (!(item instanceof ImageItem) ||
            images == null ||
            !images.remove((ImageItem)item)) {
            return false;
        }
        return true;
    }

    private Template38() {
    }

    private Template38(Builder builder) {
        super(builder);
        // The builder's list is copied, so later builder calls do not alter this template.
        this.images = new ArrayList<>(builder.images);
    }

    @Override
    public Template38 copy() {
        return new Template38(this);
    }

    private Template38(final Template38 other) {
        super(other);
        this.images = CopyUtils.copyList(other.images);
    }

    @Override
    public int getTemplateId() {
        return 38;
    }

    /**
     * Builder class to construct {@link Template38} object.
     */
    public static final class Builder extends Template.Builder<Template38, Builder> {

        private final List<ImageItem> images = new ArrayList<>();

        /**
         * Set the current list of images. This replaces any current images.
         *
         * @param list The list to set.
         * @return this
         */
        public Builder withImages(List<ImageItem> list) {
            // Clearing first makes this a replace; passing null leaves the list empty.
            images.clear();
            if(list != null) {
                images.addAll(list);
            }
            return this;
        }

        @Override
        public Template38 create() {
            return new Template38(this);
        }

        @Override
        public void validate(final Template38 template) throws ValidationException {
            // An empty list fails here, and the error names the field 'items'.
            ValidationUtils.checkNotEmpty(template.images, "items");
            TemplateUtils.checkLargeImagePath(template.images);
        }

        @Override
        public Builder getBuilder() {
            // Returning this as the concrete Builder type lets inherited fluent calls keep
            // chaining.
            return this;
        }
    }
}
