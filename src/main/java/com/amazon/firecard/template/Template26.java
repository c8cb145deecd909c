package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Template 26. format.
 * <pre>
 *   ------------------------------------
 *   |               |        |         |
 *   |               |        |         |
 *   |               |        |         |
 *   |               |        |         |
 *   |               |        |         |
 *   |---------------NO TEXT--------------
 * </pre>
 *
 * @see ImageItem
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template26 extends Template {
    /**
     * The single full-size image; this template has no header or footer text.
     */
    private ImageItem item;

    /**
     * Creates and returns a deep copy of it with the new item to be displayed
     *
     * @param item The item to update the copy with.
     * @return {@link Template template}
     */
    public Template copyWithNewItem(ImageItem item) {
        // copy() first copies the current item through CopyUtils, and this then replaces it,
        // leaving the source template unchanged. The builder's validate is not run, so a null
        // argument gives a copy with item count 0 and null images.
        Template26 copy = copy();
        copy.item = item;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Requires the exact class rather than using instanceof. For this final class both give
        // the same answer on a non-null object.
        Class<?> clazz = obj.getClass();
        if (Template26.class != clazz) {
            return false;
        }
        Template26 other = (Template26) obj;
        if (item == null) {
            if (other.item != null) {
                return false;
            }
        } else if (!item.equals(other.item)) {
            return false;
        }
        return true;
    }

    @Override
    public List<ImageItem> getImages() {
        // Returns null rather than an empty list when there is no item.
        return item != null ? Collections.singletonList(item) : null;
    }

    /** @return template inner image item (can be {@code null}) */
    public ImageItem getItem() {
        return item;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        return item != null ? 1 : 0;
    }

    @Override
    public int getTemplateId() {
        return 26;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Only the item is folded in, matching the single field equals compares.
        result = 31 * result + (item == null ? 0 : item.hashCode());
        return result;
    }

    /**
     * Removes an item from this template.
     * <p>
     * Removes {@link #getItem()} if {@code object.equals(item)}.
     *
     * @param object The object to be removed.
     *
     * @return {@code true} if item was removed, {@code false} otherwise
     */
    @Override
    public boolean removeItem(Item object) {
        // As in the other single-item templates, a null argument returns true when item is already
        // null.
        if (Objects.equals(object, item)) {
            this.item = null;
            return true;
        }
        return false;
    }

    private Template26() {
    }
    
    private Template26(Builder builder) {
        super(builder);
        this.item = builder.item;
    }

    @Override
    public Template26 copy() {
        return new Template26(this);
    }

    private Template26(Template26 other) {
        super(other);
        this.item = CopyUtils.copy(other.item);
    }

    /**
     * Builder for the Template 26.
     */
    public static final class Builder extends Template.Builder<Template26, Builder> {
        private ImageItem item;

        /**
         * Sets the image item.
         *
         * @param item an image item. Can't be {@code null}.
         * @return this builder
         */
        public Builder withItem(ImageItem item) {
            this.item = item;
            return this;
        }

        @Override
        public Template26 create() {
            return new Template26(this);
        }

        @Override
        public void validate(Template26 template) throws ValidationException {
            ValidationUtils.checkNotNull(template.item, "item");
            // Wraps the single item in a list so it goes through the same path check as the list
            // templates. It runs only after the null check has passed.
            TemplateUtils.checkLargeImagePath(Collections.singletonList(template.item));
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
