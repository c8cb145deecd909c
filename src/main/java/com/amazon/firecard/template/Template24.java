package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template 24. format.
 * <pre>
 *   ------------------------------------
 *   | {header}                         |
 *   |                                  |
 *   | ---------------------------      |
 *   | |   |   |   |   |   |   |       |
 *   | |item||item||item||item||item|     |
 *   | |   |   |   |   |   |   |       |
 *   | |   |   |   |   |   |   |       |
 *   | ---------------------------      |
 *   | |   |   |   |   |   |   |       |
 *   | |item||item||item||item||item||  |
 *   | |   |   |   |   |   |   |       |
 *   | |   |   |   |   |   |   |       |
 *   | ---------------------------      |
 *   |                                  |
 *   |----------------------------------|
 *   | {footer}                         |
 *   ------------------------------------
 * </pre>
 *
 * @see ImageItem
 * @see TextItem
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template24 extends Template {
    private String header;
    /**
     * Image items in the order given to the builder; the layout shows them in two rows.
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
        if (!(o instanceof Template24) || !super.equals(o)) {
            return false;
        }

        Template24 that = (Template24) o;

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
        return 24;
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
     * Removes the first {@code item} in {@link #getImages() items} for which {@code object.equals(item)}.
     *
     * @param object The object to be removed.
     *
     * @return {@code true} if item was removed, {@code false} otherwise
     */
    @Override
    public boolean removeItem(Item object) {
        // Only an ImageItem can match. List.remove takes out the first equal element only, and a
        // null argument returns false without touching the list.
        return object instanceof ImageItem && items != null && items.remove(object);
    }


    private Template24() {
    }

    private Template24(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.items = new ArrayList<ImageItem>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template24 copy() {
        return new Template24(this);
    }

    private Template24(Template24 other) {
        super(other);
        this.header = other.header;
        this.footer = CopyUtils.copy(other.footer);
        // The header string is shared; the footer and the list go through CopyUtils.
        this.items = CopyUtils.copyList(other.items);
    }

    /**
     * Builder for the Template 24.
     */
    public static final class Builder extends Template.Builder<Template24, Builder> {
        private String header;
        /**
         * Final, so it is emptied and refilled in place, never reassigned.
         */
        private final List<ImageItem> items = new ArrayList<ImageItem>();
        private TextItem footer;

        /**
         * Removes all items from this builder.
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
            // Clearing first makes repeated calls replace the items, not add to them.
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public Template24 create() {
            return new Template24(this);
        }

        @Override
        public void validate(Template24 template) throws ValidationException {
            // Emptiness is checked before the path and aspect-ratio checks, so those two only run
            // on a non-empty list. The first failing check throws.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeImagePath(template.items);
            TemplateUtils.checkAspectRatioHints(template.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
