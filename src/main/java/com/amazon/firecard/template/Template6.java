package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A header at the top followed by a list of images and a footer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template6 extends Template {

    /**
     * The header.
     */
    private String header;

    /**
     * The items to display.
     */
    private List<ImageItem> items;

    /**
     * The footer.
     */
    private TextItem footer;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Template6 is final, so instanceof accepts only Template6 instances.
        if (!(o instanceof Template6) || !super.equals(o)) {
            return false;
        }
        Template6 that = (Template6) o;
        return (header != null ? header.equals(that.header) : that.header == null) &&
                (items != null ? items.equals(that.items) : that.items == null) &&
                (footer != null ? footer.equals(that.footer) : that.footer == null);
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    @Override
    public String getHeader() {
        return header;
    }

    /**
     * Returns the stored list itself, so changes to it change this template. It may be null.
     */
    @Override
    public List<ImageItem> getImages() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Hashes the same fields that equals compares, so equal templates hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Only an ImageItem can match. It removes the first equal item and reports whether one was
        // found.
        return (item instanceof ImageItem) && items != null && items.remove(item);
    }

    /**
     * Needed for serialization.
     */
    private Template6() {
        super();
    }

    /**
     * The builder's list is copied, so later withItem calls on the same builder do not reach
     * this template.
     */
    private Template6(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.items = new ArrayList<>(builder.items);
        this.footer = builder.footer;
    }

    public Template6 copy() {
        return new Template6(this);
    }

    private Template6(Template6 t) {
        super(t);
        // Strings are immutable, so the header is shared rather than copied.
        this.header = t.header;
        this.footer = CopyUtils.copy(t.footer);
        this.items = CopyUtils.copyList(t.items);
    }

    /**
     * A builder.
     */
    public static final class Builder extends Template.Builder<Template6, Builder> {

        /**
         * The header.
         */
        private String header;

        /**
         * The items to display.
         */
        private final List<ImageItem> items;

        /**
         * The footer.
         */
        private TextItem footer;

        /**
         * Creates a builder.
         */
        public Builder() {
            items = new ArrayList<>();
        }

        /**
         * Clears the items.
         * @return the builder
         */
        public Builder clearItems() {
            return withItems(null);
        }

        /**
         * Sets the footer.
         * @param footer the footer
         * @return the builder
         */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Sets the header.
         * @param header the header
         * @return the builder
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * Adds an item to the items.
         * @param item the item
         * @return the builder
         */
        public Builder withItem(ImageItem item) {
            items.add(item);
            return this;
        }

        /**
         * Sets the items.
         * @param items the items
         * @return the builder
         */
        public Builder withItems(List<ImageItem> items) {
            // Replaces the items. The list is cleared first, null leaves it empty, and elements
            // are copied in from the caller's list.
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }


        @Override
        public Template6 create() {
            return new Template6(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        @Override
        public void validate(Template6 template) throws ValidationException {
            // Only the items are required, and each is checked for a large image path only. Header
            // and footer may be null.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeImagePath(template.items);
        }
    }

    public int getTemplateId() {
        return 6;
    }

}
