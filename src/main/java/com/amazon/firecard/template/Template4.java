package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Template with a header, a list of image items and a footer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template4 extends Template {

    /**
     * All three fields stay null when the no-argument constructor is used; every reader below
     * allows for that.
     */
    private String header;
    private List<ImageItem> items;

    
    private TextItem footer;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Template4)) {
            return false;
        }

        // The instanceof check keeps equals symmetric because the class is final. Keep these
        // fields in step with hashCode.
        return super.equals(o) &&
            Objects.equals(this.header, ((Template4) o).header) &&
            Objects.equals(this.items, ((Template4) o).items) &&
            Objects.equals(this.footer, ((Template4) o).footer);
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
    public List<ImageItem> getImages() {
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
     * List.remove drops only the first equal image, so a duplicate stays in the list. Returns true
     * only when something was removed.
     */
    @Override
    public boolean removeItem(Item item) {
        // Removal is disallowed if 'item' is not of the correct type or 'item' 
        // is not found in 'items'.
        if (!(item instanceof ImageItem) ||
            items == null ||
            !items.remove((ImageItem)item)) {
            return false;
        }
        return true;
    }

    /**
     * Leaves every field null. The builder always supplies a non-null list, so this is the only
     * way to get a null 'items'.
     */
    private Template4() {}

    private Template4(final Builder builder) {
        super(builder);
        header = builder.header;
        items = new ArrayList<ImageItem>(builder.items);
        footer = builder.footer;
    }

    @Override
    public Template4 copy()
    {
        return new Template4(this);
    }

    /**
     * This copy constructor is public, so callers can copy without going through copy(). The
     * header String is shared; footer and items go through CopyUtils.
     */
    public Template4(final Template4 other) {
        super(other);
        header = other.header;
        footer = CopyUtils.copy(other.footer);
        items = CopyUtils.copyList(other.items);
    }

    @Override
    public int getTemplateId() {
        return 4;
    }

    /**
     * Builder class to construct {@link Template4} object.
     */
    public static final class Builder extends Template.Builder<Template4, Builder> {

        private String header;
        private final List<ImageItem> items = new ArrayList<ImageItem>();
        private TextItem footer;

        /**
         * Clear the current list of images.
         *
         * <p>
         * After calling this, subsequent calls to
         * {@link #withItem(ImageItem) withItem} will add an item to an empty list.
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
         * Add an item to the current list of images.
         *
         * <p>
         * Note, this does not replace the current list.
         * </p>
         *
         * @param item The item to add.
         * @return this
         */
        public Builder withItem(ImageItem item) {
            items.add(item);
            return this;
        }

        /**
         * Set the current list of images. This replaces any current images.
         *
         * @param list The list to set.
         * @return this
         */
        public Builder withItems(List<ImageItem> list) {
            // Clearing first makes this a replacement, not an append. A null list leaves the
            // builder with no images.
            items.clear();
            if(list != null) {
                items.addAll(list);
            }
            return this;
        }

        @Override
        public Template4 create() {
            return new Template4(this);
        }

        @Override
        public void validate(final Template4 template) throws ValidationException {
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
