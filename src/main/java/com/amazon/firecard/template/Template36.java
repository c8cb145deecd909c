package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Template with a header, a list of descriptive image items and a footer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template36 extends Template {

    /**
     * All three fields stay null when the no-argument constructor is used; every reader below
     * allows for that.
     */
    private String header;
    private List<DescriptiveImageItem> items;
    private TextItem footer;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Template36)) {
            return false;
        }

        // The instanceof check keeps equals symmetric because the class is final. Keep these
        // fields in step with hashCode.
        return super.equals(o) &&
            Objects.equals(this.header,((Template36) o).header) &&
            Objects.equals(this.items,((Template36) o).items) &&
            Objects.equals(this.footer,((Template36) o).footer);
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public List<DescriptiveImageItem> getImages() {
        return items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return items == null ? 0 : items.size();
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31; a null field adds 0.
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    /**
     * List.remove drops only the first equal element, so a duplicate item stays in the list.
     * Returns true only when something was removed.
     */
    @Override
    public boolean removeItem(Item item) {
        // Removal is disallowed if 'item' is not of the correct type or 'item' 
        // is not found in 'items'.
        if (!(item instanceof DescriptiveImageItem) ||
            items == null ||
            !items.remove((DescriptiveImageItem)item)) {
            return false;
        }
        return true;
    }

    /**
     * Leaves every field null. The builder always supplies a non-null list, so this is the only
     * way to get a null 'items'.
     */
    private Template36() {}

    private Template36(final Builder builder) {
        super(builder);
        header = builder.header;
        items = new ArrayList<>(builder.items);
        footer = builder.footer;
    }

    @Override
    public Template36 copy() {
        return new Template36(this);
    }

    /**
     * The header String is immutable and is shared. Footer and items go through CopyUtils rather
     * than being assigned.
     */
    private Template36(final Template36 other) {
        super(other);
        header = other.header;
        footer = CopyUtils.copy(other.footer);
        items = CopyUtils.copyList(other.items);
    }

    @Override
    public int getTemplateId() {
        return 36;
    }

    /**
     * Builder to create a {@link Template36} template.
     */
    public static final class Builder extends Template.Builder<Template36, Builder> {

        private String header;
        private final List<DescriptiveImageItem> items = new ArrayList<>();
        private TextItem footer;

        /**
         * Clear the current list of descriptive image items.
         *
         * <p>
         * After calling this, subsequent calls to
         * {@link #withItem(DescriptiveImageItem) withItem} will add an item to an empty list.
         * </p>
         *
         * @return this
         */
        public Builder clearItems() {
            // Same as withItems(null), which empties the list.
            return withItems(null);
        }

        /**
         * Set the footer.
         *
         * @param footer The footer.
         * @return this
         */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Set the header.
         *
         * @param header The header.
         * @return this
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * Add an item to the current list of descriptive image items.
         *
         * <p>
         * Note, this does not replace the current list.
         * </p>
         *
         * @param item The item to add.
         * @return this
         */
        public Builder withItem(DescriptiveImageItem item) {
            items.add(item);
            return this;
        }

        /**
         * Set the current list of descriptive image items. This replaces any current items.
         *
         * @param list The list to set.
         * @return this
         */
        public Builder withItems(List<DescriptiveImageItem> list) {
            // Clearing first makes this a replacement, not an append. A null list leaves the
            // builder with no items.
            items.clear();
            if(list != null) {
                items.addAll(list);
            }
            return this;
        }

        @Override
        public Template36 create() {
            return new Template36(this);
        }

        @Override
        public void validate(final Template36 template) throws ValidationException {
            // Items must be non-empty and carry the large and small image paths that TemplateUtils
            // checks.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(template.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
