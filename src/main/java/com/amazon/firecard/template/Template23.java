package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template 23. format.
 * <pre>
 *   ------------------------------------
 *   | {header}                         |
 *   |                                  |
 *   |  ----------------  ------------  |
 *   |  |              |  |          |  |
 *   |  |              |  ------------  |
 *   |  |              |  {small item}  |
 *   |  |              |  ------------  |
 *   |  |              |  |          |  |
 *   |  ----------------  ------------  |
 *   |  {item description}{item icon}   |
 *   |  {item title}                    |
 *   |----------------------------------|
 *   | {footer}                         |
 *   ------------------------------------
 * </pre>
 *
 * @see DescriptiveImageItem
 * @see TextItem
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template23 extends Template {
    private String header;
    /**
     * Filled from the builder's list, in the order the items were added.
     */
    private List<DescriptiveImageItem> items;
    private TextItem footer;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Template23) || !super.equals(o)) {
            return false;
        }

        Template23 that = (Template23) o;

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
    public List<DescriptiveImageItem> getImages() {
        // Null only when items was never set, as with the no-argument constructor; getItemCount
        // guards for that case.
        return items;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getTemplateId() {
        return 23;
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
        // The instanceof test keeps other Item kinds away from the list. List.remove drops only
        // the first equal element, so a duplicate stays. A null argument returns false.
        return object instanceof DescriptiveImageItem && items != null && items.remove(object);
    }


    private Template23() {
    }

    private Template23(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.items = new ArrayList<DescriptiveImageItem>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template23 copy() {
        return new Template23(this);
    }

    private Template23(Template23 other) {
        super(other);
        this.header = other.header;
        this.footer = CopyUtils.copy(other.footer);
        // The header string is shared; the footer and the list go through CopyUtils.
        this.items = CopyUtils.copyList(other.items);
    }

    /**
     * Builder for the Template 23.
     */
    public static final class Builder extends Template.Builder<Template23, Builder> {
        private String header;
        /**
         * Final, so withItems empties and refills this list in place instead of replacing it.
         */
        private final List<DescriptiveImageItem> items = new ArrayList<DescriptiveImageItem>();
        private TextItem footer;

        /**
         * Removes all items from this builder.
         * @return this builder
         */
        public Builder clearItems() {
            // Goes through withItems so that clearing and replacing share one path.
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
        public Builder withItem(DescriptiveImageItem item) {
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
        public Builder withItems(List<DescriptiveImageItem> items) {
            // Clearing first makes this a replace rather than an append. A null argument leaves
            // the list empty.
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public Template23 create() {
            return new Template23(this);
        }

        @Override
        public void validate(Template23 template) throws ValidationException {
            // Runs first, so the path check below only ever sees a non-empty list. Either failure
            // throws ValidationException.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeMediumAndSmallImagePaths(template.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
