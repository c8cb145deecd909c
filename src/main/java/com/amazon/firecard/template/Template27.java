/*
 * Holds a card layout made of a header string and a list of image items, set through the nested
 * Builder and checked by its validate method. The builder passes its header and its list reference
 * straight to the private constructor, so the template keeps the same list object that was given
 * to withItems. getImages and getItems return that one list, getItemCount reports its size, and
 * removeItem deletes from it in place. copy fills the new template's list from CopyUtils.copyList.
 * Equality and hashing cover the header and the list on top of the base class state.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Template 27. Format.
 * <pre>
 *   -------------------------------
 *   |          {Header }          |
 *   _______________________________
 *   -------------------------------
 *   |                   |         |
 *   |                   |         |
 *   | Image |   Image   | Image   |
 *   |                   |         |
 *   |                   |         |
 *   |----------------------------|
 *   |  Image    |   Image        |
 *   |                            |
 *   |                            |
 *   |                            |
 *   |                   |        |
 *   -------------------------------
 * </pre>
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template27 extends Template {
    private String header;
    private List<ImageItem> items;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The subclass check and the base class equality must both pass before the header and
        // items are compared; a null field equals only null.
        if (!(o instanceof Template27) || !super.equals(o)) {
            return false;
        }

        Template27 that = (Template27) o;

        return (header != null ? header.equals(that.header) : that.header == null)
                && (items != null ? items.equals(that.items) : that.items == null);
    }

    /** @return template header (can be {@code null}) */
    @Override
    public String getHeader() {
        return header;
    }


    @Override
    public List<? extends ImageItem> getImages() {
        return items;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        // A null list counts as zero items, the same as an empty one.
        return items != null ? items.size() : 0;
    }

    /** @return template inner image items (can be {@code null}) */
    public List<ImageItem> getItems() {
        return items;
    }

    @Override
    public int getTemplateId() {
        return 27;
    }


    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each field adds in as result times 31 plus its hash, with null adding 0, over the same
        // fields equals compares.
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item object) {
        // Only ImageItem arguments are tried, and List.remove drops just the first equal element,
        // so with two equal images one stays and the count goes from 2 to 1. A null list or no
        // match returns false.
        return object instanceof ImageItem && items != null && items.remove(object);
    }

    private Template27() {
    }

    private Template27(Builder builder) {
        super(builder);
        this.header = builder.header;
        // The reference is stored as is, so later changes to the list passed to withItems show in
        // this template.
        this.items = builder.items;
    }

    @Override
    public Template27 copy() {
        return new Template27(this);
    }

    private Template27(Template27  other) {
        super(other);
        this.header = other.header;
        this.items = CopyUtils.copyList(other.items);
    }
    /**
     * Builder for the Template 27.
     */
    public static final class Builder extends Template.Builder<Template27, Builder> {
        private String header;
        private List<ImageItem> items ;


        /**
         * Sets the header.
         *
         * @param header a header string. Can't be {@code null}.
         * @return this builder
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * Sets the template image items. Can't be {@code null} or empty.
         * @param items list of template image items
         * @return this builder
         */
        public Builder withItems(List<ImageItem> items) {
            this.items = items;
            return this;
        }

        @Override
        public Template27 create() {
            return new Template27(this);
        }

        @Override
        public void validate(Template27 template) throws ValidationException {
            // Checks the built template's fields, so a null header or a null or empty list fails
            // here before the list is passed to TemplateUtils.checkLargeImagePath.
            ValidationUtils.checkNotNull(template.header, "header");
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeImagePath(template.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
