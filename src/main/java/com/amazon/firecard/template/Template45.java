package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A list of items. Each item has a main image and up to 3 tag images. There is a
 * header and a footer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template45 extends Template {

    /**
     * The maximum number of friend images supported by each item.
     */
    public static final int MAX_FRIEND_NUMBER = 3;

    /**
     * The header lines.
     */
    private TextItem headerLines;

    /**
     * The items to display.
     */
    private List<TaggedItem> items;

    /**
     * The footer.
     */
    private TextItem footer;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match. Together with the field checks and super.equals, this covers the same
        // fields that hashCode hashes.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Template45 that = (Template45) o;
        return Objects.equals(headerLines, that.headerLines) &&
                Objects.equals(items, that.items) &&
                Objects.equals(footer, that.footer) &&
                super.equals(that);
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    /**
     * Returns "" when there are no header lines at all. Otherwise it returns the first line as
     * stored, which validate requires to be non-null.
     */
    @Override
    public String getHeader() {
        final TextItem headerLines = getHeaderLines();
        if (headerLines == null || headerLines.lines() == null || headerLines.lines().isEmpty()) {
            return "";
        } else {
            return headerLines.lines().get(0);
        }
    }

    /**
     * @return the headerLines
     */
    public TextItem getHeaderLines() {
        return headerLines;
    }

    /**
     * Main images of all items come first, then exactly MAX_FRIEND_NUMBER slots per item for its
     * image tags, with extra tags dropped and gaps filled with null. With 2 items, where the first
     * has 1 image tag and the second has 5, the list is [main1, main2, tag1, null, null, tag2a,
     * tag2b, tag2c]. Its size is 2 + 2 * 3 = 8, and tag j of item i sits at items.size() + 3 * i +
     * j.
     */
    @Override
    public List<ImageItem> getImages() {
        final List<ImageItem> imageItems = new ArrayList<>();
        // With no items the result is an empty list, not null.
        if (items == null) {
            return imageItems;
        }
        for (TaggedItem item : items) {
            imageItems.add(item.getMainItem());
        }
        for (TaggedItem item : items) {
            List<ImageItem> subList = item.filterTags(ImageItem.class);
            int subListSize = Math.min(subList.size(), MAX_FRIEND_NUMBER);
            imageItems.addAll(subList.subList(0, subListSize));
            for (int padding = subListSize; padding < MAX_FRIEND_NUMBER; padding++) {
                imageItems.add(null);
            }
        }
        return imageItems;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * @return the items
     */
    public List<TaggedItem> getItems() {
        return items;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), headerLines, items, footer);
    }

    @Override
    public boolean removeItem(Item item) {
        // Only a TaggedItem can match. The null check keeps a template without items from
        // throwing, and only the first equal item is removed.
        return (item instanceof TaggedItem) && items != null && items.remove(item);
    }

    public String toString() {
        return "Template45[header: " + getHeader() + ", items: " + items + ", footer: " + getFooter() + "]";
    }

    /**
     * Needed for serialization.
     */
    private Template45() {
        super();
    }

    /**
     * The builder's list is copied, so items added to the same builder afterwards do not appear
     * in this template.
     */
    private Template45(Builder builder) {
        super(builder);
        this.headerLines = builder.headerLines;
        this.items = new ArrayList<>(builder.items);
        this.footer = builder.footer;
    }

    public Template45 copy() {
        return new Template45(this);
    }

    private Template45(Template45 t) {
        super(t);
        // Unlike footer, headerLines must be non-null here for copy() to succeed, as validate
        // requires.
        this.headerLines = t.headerLines.copy();
        this.items = CopyUtils.copyList(t.items);
        this.footer = CopyUtils.copy(t.footer);
    }

    /**
     * A builder.
     */
    public static final class Builder extends Template.Builder<Template45, Builder> {

        /**
         * The header lines.
         */
        private TextItem headerLines;

        /**
         * The items to display.
         */
        private final List<TaggedItem> items;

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
         * Sets the header lines.
         * @param headerLines the header lines
         * @return the builder
         */
        public Builder withHeaderLines(TextItem headerLines) {
            this.headerLines = headerLines;
            return this;
        }

        /**
         * Adds an item to the items.
         * @param item the item
         * @return the builder
         */
        public Builder withItem(TaggedItem item) {
            items.add(item);
            return this;
        }

        /**
         * Sets the items.
         * @param items the items
         * @return the builder
         */
        public Builder withItems(List<TaggedItem> items) {
            // Replaces rather than appends. The list is cleared first, null leaves it empty, and
            // elements are copied in so later changes to the caller's list do not reach the
            // builder.
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public Template45 create() {
            return new Template45(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        /**
         * Order matters: each null check comes before the call that would dereference it. For
         * example, headerLines is checked before lines(), and lines() must be non-empty before
         * get(0).
         */
        @Override
        public void validate(Template45 template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.items, "items");
            ValidationUtils.checkNotNull(template.headerLines, "headerLines");
            ValidationUtils.checkNotEmpty(template.headerLines.lines(), "headerLines.lines");
            ValidationUtils.checkNotNull(template.headerLines.lines().get(0), "headerLines.lines[0]");
            for (TaggedItem item : template.items) {
                ValidationUtils.checkNotNull(item.getMainItem(), "main item");
                ValidationUtils.checkNotNull(item.getTags(), "taggedItem.tags");
                ValidationUtils.checkNotEmpty(item.getTags(), "taggedItem.tags");
            }
            List<ImageItem> mainImages = TaggedItem.extractImages(template.getItems());
            TemplateUtils.checkLargeImagePath(mainImages);
        }
    }

    public int getTemplateId() {
        return 45;
    }

}
