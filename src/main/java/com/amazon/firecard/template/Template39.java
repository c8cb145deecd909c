package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Template with a multi-line header, a list of descriptive image items and a footer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template39 extends Template {

    /**
     * The string header is always the first line of 'extendedHeader', or null. Both fields must
     * change together.
     */
    private String header;
    private List<DescriptiveImageItem> items;
    private TextItem footer;

    // Extended header property. Read only through 'compatHeader'.
    private TextItem extendedHeader;

    // Handler wrapping the string header and the extended header, used by the
    // getters, equality and hashing.
    @JsonIgnore // This constitutes a helper object, and should not serialize.
    private final CompatibilityTextItem compatHeader = new CompatibilityTextItem() {
        // The anonymous class reads the enclosing fields on each call, so it always sees their
        // current values.
        @Override
        public String getDeserializedString() {
            return header;
        }

        @Override
        public TextItem getDeserializedTextItem() {
            return extendedHeader;
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Template39)) {
            return false;
        }

        Template39 other = (Template39)o;

        // The header is compared through compatHeader, not through the raw fields. hashCode hashes
        // the same collapsed item, so the two must stay in step.
        return super.equals(o) &&
            Objects.equals(
                compatHeader.getCollapsedTextItem(),
                other.compatHeader.getCollapsedTextItem()) &&
            Objects.equals(this.items,other.items) &&
            Objects.equals(this.footer,other.footer);
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    /**
     * @deprecated Note {@link #getHeaderLines()} is preferred over this method.
     */
    @Deprecated
    @Override
    public String getHeader() {
        // Returns null when there is no header or it has no lines; otherwise the first line only.
        // For example, lines ["A", "B"] give "A".
        TextItem headerLines = compatHeader.getCollapsedTextItem();

        return headerLines == null || headerLines.lines().isEmpty() ?
            null :
            headerLines.lines().get(0);
    }

    /**
     * This is the method to retrieve lines from the Template's header.
     *
     * <p>
     * Note that {@link #getHeader()} is deprecated, and this method is
     * preferred.
     * </p>
     */
    public TextItem getHeaderLines() {
        return compatHeader.getCollapsedTextItem();
    }

    @Override
    public List<DescriptiveImageItem> getImages() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        // Calls getCollapsedTextItem twice, once for the null test and once for the hash.
        result = 31 * result + (
            compatHeader.getCollapsedTextItem() == null ?
                0 :
                compatHeader.getCollapsedTextItem().hashCode());
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Removal is disallowed if 'item' is not of the correct type or 'item' 
        // is not found in 'items'.
        if (!(item instanceof DescriptiveImageItem) ||
            items == null ||
            !items.remove((DescriptiveImageItem)item)) {
            // Only the first equal item is removed, so duplicates remain.
            return false;
        }
        return true;
    }

    private Template39() {}

    private Template39(final Builder builder) {
        super(builder);

        // Initialize the header members.
        // The string header is the first line of the builder's header; the extended
        // header keeps the builder's header as it is.
        this.header =
            builder.header == null || builder.header.lines().isEmpty() ?
                null :
                builder.header.lines().get(0);
        // For example, builder lines ["Title", "Sub"] give header "Title" and an extendedHeader
        // with both lines. An empty TextItem gives a null header but a non-null extendedHeader.
        extendedHeader = builder.header;

        items = new ArrayList<>(builder.items);
        footer = builder.footer;
    }

    @Override
    public Template39 copy() {
        return new Template39(this);
    }

    private Template39(final Template39 other) {
        super(other);

        // Make sure to copy both members of the compatibility union used for the
        // header.
        header = other.header;
        // The header String is shared, while the TextItem goes through CopyUtils.
        extendedHeader = CopyUtils.copy(other.extendedHeader);
        this.footer = CopyUtils.copy(other.footer);
        this.items = CopyUtils.copyList(other.items);
    }

    @Override
    public int getTemplateId() {
        return 39;
    }

    /**
     * Builder to create a {@link Template39} template.
     */
    public static final class Builder extends Template.Builder<Template39, Builder> {

        private TextItem header;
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
         * Set the header as a single line.
         *
         * @param header The header.
         * @return this
         */
        public Builder withHeader(String header) {
            // Wrap the string in a single-line text item.
            try {
                // If build throws, the header is cleared rather than the exception reaching the
                // caller. Any header set earlier, including one from withHeaderLines, is lost.
                this.header = new TextItem.Builder(header).build();
            }
            catch(ValidationException e) {
                // A header that fails to build is left unset.
                this.header = null;
            }

            return this;
        }

        /**
         * Set the multiline header at once.
         *
         * <p>
         * A header as a set of lines of text.
         * </p>
         *
         * @param header The header.
         * @return this
         */
        public Builder withHeaderLines(TextItem header) {
            // This writes the same field as withHeader, so the last of the two calls wins.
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
            // Clearing first makes this a replacement. A null list leaves no items.
            items.clear();
            if(list != null) {
                items.addAll(list);
            }
            return this;
        }

        @Override
        public Template39 create() {
            return new Template39(this);
        }

        @Override
        public void validate(final Template39 template) throws ValidationException {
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
