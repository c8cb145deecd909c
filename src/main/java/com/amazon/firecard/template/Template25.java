package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Template 25. format.
 * <pre>
 *   ------------------------------------
 *   | {header}                         |
 *   |                                  |
 *   |   IMAGES or CARDS and OTHER          |
 *   |    or VIDEO Item                    |
 *   |                                  |
 *   |-----------------------------------
 *   | {footer}                          |
 *   ------------------------------------
 * </pre>
 *
 * @see TaggedItem
 * @see TextItem
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template25 extends Template {
    private String header;
    private TaggedItem item;
    private TextItem footer;
    /**
     * Filled lazily by getImages from item. As derived state it is left out of equals, hashCode
     * and the copy constructor.
     */
    private List<ImageItem> imageCache;
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Template25) || !super.equals(o)) {
            return false;
        }

        Template25 that = (Template25) o;

        // imageCache is left out on purpose: two templates with equal items match whether or not
        // either has built its cache yet.
        return (header != null ? header.equals(that.header) : that.header == null)
                && (item != null ? item.equals(that.item) : that.item == null)
                && (footer != null ? footer.equals(that.footer) : that.footer == null);
    }

    /** @return footer text item (can be {@code null}) */
    @Override
    public TextItem getFooter() {
        return footer;
    }

    /** @return template header (can be {@code null}) if none was specified */
    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public List<ImageItem> getImages() {
        // Builds the image list once and reuses it on later calls. While item is null this returns
        // null.
        if (item != null && imageCache == null) {
            imageCache = TaggedItem.extractImages(Collections.singletonList(item));
        }
        return imageCache;
    }

    /** @return template inner image item (can be {@code null}) */
    public TaggedItem getItem() {
        return item;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        return item != null ? 1 : 0;
    }

    @Override
    public int getTemplateId() {
        return 25;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (item != null ? item.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    /**
     * Removes an item from this template.
     * <p>
     * Removes {@link #getItem()} if {@code object.equals(item)} or
     * {@code object.equals(item.getMainItem())} (to support removing references to the main item being displayed).
     *
     * @param object The object to be removed.
     *
     * @return {@code true} if item was removed, {@code false} otherwise
     */
    @Override
    public boolean removeItem(Item object) {
        // Also matches the tagged item's main item, so a caller holding only the displayed item
        // can remove it. The null check guards the getMainItem call.
        if (Objects.equals(object, item) || (item != null && Objects.equals(object, item.getMainItem()))) {
            this.item = null;
            // Clears the cache too; otherwise getImages would keep returning images of the removed
            // item.
            this.imageCache = null;
            return true;
        }
        return false;
    }

    private Template25() {
    }
    
    private Template25(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.item = builder.item;
        this.footer = builder.footer;
    }

    @Override
    public Template25 copy() {
        return new Template25(this);
    }

    private Template25(Template25 other) {
        super(other);
        this.header = other.header;
        // imageCache is not carried over; the copy rebuilds it from its own item on the first
        // getImages call.
        this.item = CopyUtils.copy(other.item);
        this.footer = CopyUtils.copy(other.footer);
    }

    /**
     * Builder for the Template 25.
     */
    public static final class Builder extends Template.Builder<Template25, Builder> {
        private String header;
        /**
         * Final and set only by the constructor, so it cannot be replaced after the builder is
         * made.
         */
        private final TaggedItem item;
        private TextItem footer;

        /**
         * Constructor.
         * @param item template tagged item. Can't be {@code null}.
         */
        public Builder(TaggedItem item) {
            this.item = item;
        }

        /**
         * Sets the text item.
         *
         * @param footer a text item. If {@code null}, the footer is omitted
         * @return this builder
         */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Sets the header.
         *
         * @param header a header string. If {@code null}, the header is omitted
         * @return this builder
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        @Override
        public Template25 create() {
            return new Template25(this);
        }

        @Override
        public void validate(Template25 template) throws ValidationException {
            ValidationUtils.checkNotNull(template.item, "item");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
