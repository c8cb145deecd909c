package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Card template with a header, a list of descriptive image items and a footer.
 * Instances are created through {@link Template16.Builder}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template16 extends Template {

    /**
     * A Builder Pattern for Template16.
     */
    public static final class Builder extends Template.Builder<Template16, Builder> {
        /**
         * The created template gets its own copy of this list, so withItem, withItems or clearItems
         * on this builder after create do not change that template's items.
         */
        private final List<DescriptiveImageItem> items = new ArrayList<DescriptiveImageItem>();
        private TextItem footer;
        private String header;

        /**
         * Constructor.
         */
        public Builder () {
        }

        /**
         * Clear the 'items' list.
         *
         * @return the builder
         */
        public Builder clearItems() {
            // A null argument makes withItems empty the list without adding anything.
            return withItems(null);
        }

        /**
         * Text that appears at the bottom of the card.
         *
         * @param footer the footer text
         * @return the builder
         */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Text that appears at the top of the card.
         *
         * @param header the header text
         * @return the builder
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * A single element (item) of the 'items' list.
         *
         * @param item an item to add to the 'items' list
         * @return the builder
         */
        public Builder withItem(DescriptiveImageItem item) {
            this.items.add(item);
            return this;
        }

        /**
         * The list that describes the content of a Card that this template controls.
         *
         * @param items list of items
         * @return the builder
         */
        public Builder withItems(List<DescriptiveImageItem> items) {
            // Clearing first makes this a replace, not an append. The elements are copied into the
            // builder's own list, so later changes to the caller's list do not show here.
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Template16 create() {
            return new Template16(this);
        }

        /** {@inheritDoc} */
        @Override
        public void validate(Template16 template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(template.items);
        }

        /** {@inheritDoc} */
        @Override
        public Builder getBuilder() {
            return this;
        }
    }
    
    /**
     * With Id.CLASS the JSON carries the fully qualified class name, so renaming or moving this
     * class changes what serialized data refers to. Jackson's no-arg constructor can leave items
     * null.
     */
    private List<DescriptiveImageItem> items;
    private String header;
    private TextItem footer;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Template16)) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }
        
        final Template16 rhs = (Template16) obj;

        // Items use List.equals, so the same elements in another order are unequal.
        if (
            (this.header != null ? !this.header.equals(rhs.header) : rhs.header != null) ||
            (this.items != null ? !this.items.equals(rhs.items) : rhs.items != null) ||
            (this.footer != null ? !this.footer.equals(rhs.footer) : rhs.footer != null)
        ) {
            return false;
        }

        return true;
    }

    @Override
    public TextItem getFooter() {
        return this.footer;
    }

    @Override
    public String getHeader() {
        return this.header;
    }

    @Override
    public List<DescriptiveImageItem> getImages() {
        // Returns the live list; removeItem changes what callers already hold.
        return this.items;
    }

    @Override
    public int getItemCount() {
        // Reports 0 rather than throwing when items is null.
        return (this.items != null ? this.items.size() : 0);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        
        // Same fields as equals, so equal templates hash alike; a null field adds 0. With
        // super.hashCode() = h and all fields null the result is h * 29791 (31 cubed), wrapping on
        // int overflow.
        hash = hash * 31 + (this.header != null ? this.header.hashCode() : 0);
        hash = hash * 31 + (this.items != null ? this.items.hashCode() : 0);
        hash = hash * 31 + (this.footer != null ? this.footer.hashCode() : 0);
        
        return hash;
    }

    @Override
    public boolean removeItem(final Item item) {
        // Only DescriptiveImageItem can match; List.remove drops only the first equal element.
        if (item instanceof DescriptiveImageItem && this.items != null && this.items.remove(item)) {
            return true;
        }
        return false;
    }

    // Default ctor for Jackson
    private Template16() {
    }

    private Template16(final Builder builder) {
        super(builder);
        this.header = builder.header;
        this.items = new ArrayList<DescriptiveImageItem>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template16 copy() {
        return new Template16(this);
    }

    private Template16(final Template16 rhs) {
        super(rhs);
        // Strings are immutable, so header is shared; footer and items go through CopyUtils,
        // unlike the Builder constructor.
        this.header = rhs.header;
        this.footer = CopyUtils.copy(rhs.footer);
        this.items = CopyUtils.copyList(rhs.items);
        
    }

    @Override
    public int getTemplateId() {
        return 16;
    }
}
