/*
 * Represents a card with a String header, an optional TextItem footer and a list of ImageItems,
 * built only through its nested final Builder, since every constructor is private. The Builder
 * collects values in a mutable list, create() copies them into a new template, and validate checks
 * the built template's items. copy(), equals and hashCode all cover the header, footer and items
 * on top of the Template base state.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class ExpandableTemplate1 extends Template {

    private String header;
    private TextItem footer;
    private List<ImageItem> items;
    // Default Constructor required for Jackson
    private ExpandableTemplate1() {
        // do nothing
    }

    /**
     * Wraps the builder's list in a new ArrayList, so later builder changes such as clearItems do
     * not reach this template.
     */
    private ExpandableTemplate1(final Builder builder) {
        super(builder);
        this.header = builder.header;
        this.footer = builder.footer;
        this.items = new ArrayList<ImageItem>(builder.items);
    }

    @Override
    public ExpandableTemplate1 copy() {
        return new ExpandableTemplate1(this);
    }

    private ExpandableTemplate1(final ExpandableTemplate1 template) {
        super(template);
        this.header = template.header;
        this.footer = CopyUtils.copy(template.footer);
        this.items = CopyUtils.copyList(template.items);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExpandableTemplate1) || !super.equals(o)) return false;

        ExpandableTemplate1 that = (ExpandableTemplate1) o;
        // Each field is compared null-safely: two nulls match, and one null against a value does
        // not.
        return (this.header != null ? this.header.equals(that.header) : that.header == null) 
            && (this.items != null ? this.items.equals(that.items) : that.items == null)
            && (this.footer != null ? this.footer.equals(that.footer) : that.footer == null);
    }

    @Override
    public int hashCode() {
        // Folds header, items and footer into the base hash with the usual 31 multiplier, with
        // null counting as 0, so templates that are equal also hash alike.
        int result = super.hashCode();
        result = 31 * result + (this.header != null ? this.header.hashCode() : 0);
        result = 31 * result + (this.items != null ? this.items.hashCode() : 0);
        result = 31 * result + (this.footer != null ? this.footer.hashCode() : 0);
        return result;
    }

    public TextItem getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public List<ImageItem> getImages() {
        return items;
    }
    
    @Override
    public int getItemCount() {
        // items is null only when it was never set, such as after default construction, and then
        // counts as 0.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getTemplateId() {
        // Always the same constant; no builder value affects it.
        return 699;
    }
    
    @Override
    public boolean removeItem(final Item item) {
        // Returns false for a non-ImageItem argument or a null list. Otherwise List.remove drops
        // the first equal element and reports whether one was found.
        return item instanceof ImageItem
                && items != null
                && items.remove(item);
    }

    public static final class Builder extends Template.Builder<ExpandableTemplate1, Builder> {

        private TextItem footer;
        private String header;
        private final List<ImageItem> items = new ArrayList<ImageItem>();

        public Builder clearItems() {
            // Passing null makes withItems only clear the list.
            return withItems(null);
        }

        public Builder withFooter(final TextItem footer) {
            this.footer = footer;
            return this;
        }

        public Builder withHeader(final String header) {
            this.header = header;
            return this;
        }

        public Builder withItem(final ImageItem item) {
            this.items.add(item);
            return this;
        }

        /**
         * Replaces rather than appends: the list is cleared first, then filled, so calling it
         * twice keeps only the second list.
         */
        public Builder withItems(final List<ImageItem> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public ExpandableTemplate1 create() {
            return new ExpandableTemplate1(this);
        }

        @Override
        public void validate(final ExpandableTemplate1 template) throws ValidationException {
            // The emptiness check runs before the image path check.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(template.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
