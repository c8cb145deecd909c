package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template 28. format.
 * <pre>
 *   -------------------------------
 *   |          {header}           |
 *   _______________________________
 *   -------------------------------
 *   |     |     |     |     |     |
 *   |     |     |     |     |     |
 *   | thm || thm || thm || thm ||thm|
 *   |_____||_____||_____||_____||__|
 *   |     |     |     |     |     |
 *   |     |     |     |     |     |
 *   | thm || thm || thm || thm ||thm|
 *   |_____||_____||_____||_____||__|
 *   |  {footer}                     |
 *   -------------------------------
 * </pre>
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template28 extends Template {
    private String header;
    /**
     * Thumbnail images in the order given to the builder; the layout shows them in two rows.
     */
    private List<ImageItem> items;
    private TextItem footer;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Template28) || !super.equals(o)) {
            return false;
        }

        Template28 that = (Template28) o;

        // Compares the same three fields hashCode mixes in, after super.equals. A new field has to
        // be added to both methods.
        return (header != null ? header.equals(that.header) : that.header == null)
                && (items != null ? items.equals(that.items) : that.items == null)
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
        // Null only when items was never set, as with the no-argument constructor; getItemCount
        // returns 0 then.
        return items;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getTemplateId() {
        return 28;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    /**
     * Removes an item from this template.
     * <p>
     * Removes {@link #getImages() item} if {@code object.equals(item)}.
     *
     * @param object The object to be removed.
     *
     * @return {@code true} if item was removed, {@code false} otherwise
     */
    @Override
    public boolean removeItem(Item object) {
        // Only an ImageItem can match. List.remove takes out the first equal element, so a
        // duplicate stays, and a null argument returns false.
        return object instanceof ImageItem && items != null && items.remove(object);
    }


    private Template28() {
    }

    private Template28(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.items = new ArrayList<ImageItem>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template28 copy() {
        return new Template28(this);
    }

    private Template28(Template28 other) {
        super(other);
        this.header = other.header;
        // The header string is shared; the list and footer go through CopyUtils.
        this.items = CopyUtils.copyList(other.items);
        this.footer = CopyUtils.copy(other.footer);
    }

    /**
     * Builder for the Template 28.
     */
    public static final class Builder extends Template.Builder<Template28, Builder> {
        private String header;
        /**
         * Final, so withItems empties and refills this list in place.
         */
        private final List<ImageItem> items = new ArrayList<ImageItem>();
        private TextItem footer;

        /**
         * Removes all items from this builder.
         *
         * @return this builder
         */
        public Builder clearItems() {
            // Delegates to withItems(null), which leaves the list empty.
            return withItems(null);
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

        /**
         * Adds a template image item. Can't be {@code null}.
         *
         * @param item a template image item
         * @return this builder
         */
        public Builder withItem(ImageItem item) {
            // Appends to the current items; this method does not reject null.
            this.items.add(item);
            return this;
        }

        /**
         * Replaces the template image items. If {@code null}, this is equivalent to {@link #clearItems()}.
         *
         * @param items list of template image items
         * @return this builder
         */
        public Builder withItems(List<ImageItem> items) {
            // Clearing first makes repeated calls replace the items, not add to them. A null
            // argument only clears.
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public Template28 create() {
            return new Template28(this);
        }

        @Override
        public void validate(Template28 template) throws ValidationException {
            // Emptiness is checked first, so the path check only runs on a non-empty list. Either
            // failure throws ValidationException.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeImagePath(template.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
