/*
 * Models a layout of descriptive image items with a footer and an optional header. The builder's
 * constructor takes the items and footer up front, leaving only the header to set afterwards.
 * create() passes the builder to a private constructor that copies the item list. validate
 * requires a non-null item list and footer and has TemplateUtils check the items' large and small
 * image paths. copy() uses a private copy constructor that copies the footer and items through
 * CopyUtils.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template having a header, footer and list of descriptive image items.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template7 extends Template {
    static public final class Builder extends Template.Builder<Template7, Template7.Builder> {
        /**
         * Final, so the footer can only be supplied through the constructor and has no setter.
         */
        private final TextItem footer;
        private String header;
        private final List<DescriptiveImageItem> items = new ArrayList<>();

        public Builder(List<DescriptiveImageItem> newItems, TextItem newFooter) {
            // A null newItems leaves the list empty rather than null.
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            footer = newFooter;
        }

        public Builder withHeader(String newHeader) {
            header = newHeader;
            return this;
        }

        @Override
        public Template7 create() {
            return new Template7(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        @Override
        public void validate(Template7 template) throws ValidationException {
            // A template built here always has a list, so this check passes even for an empty one;
            // emptiness is not rejected.
            ValidationUtils.checkNotNull(template.items, "items");
            ValidationUtils.checkNotNull(template.footer, "footer");
            TemplateUtils.checkLargeAndSmallImagePaths(template.items);
        }
    }

    private List<DescriptiveImageItem> items;

    private TextItem footer;

    private String header;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Template7 && super.equals(o)) {
            Template7 that = (Template7) o;

            return (header != null ? header.equals(that.header) : that.header == null) &&
                    (items != null ? items.equals(that.items) : that.items == null) &&
                    (footer != null ? footer.equals(that.footer) : that.footer == null);
        }

        return false;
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
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getTemplateId() {
        return 7;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((header == null) ? 0 : header.hashCode());
        result = prime * result + ((footer == null) ? 0 : footer.hashCode());
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        if (item instanceof DescriptiveImageItem) {
            DescriptiveImageItem imageToRemove = (DescriptiveImageItem) item;
            // List.remove drops only the first equal element; any duplicates after it remain.
            return items != null && items.remove(imageToRemove);
        }
        return false;
    }

    @Override
    public String toString() {
        // The header is left out of this text, so two templates that differ only in header print
        // the same.
        return "Template7 [items=" + items + ", footer=" + footer + "]";
    }

    @Override
    public List<DescriptiveImageItem> getImages() {
        return items;
    }

    private Template7() {
    }

    private Template7(Builder builder) {
        super(builder);
        header = builder.header;
        // Copies the builder's list rather than sharing it.
        items = new ArrayList<>(builder.items);
        footer = builder.footer;
    }

    @Override
    public Template7 copy() {
        return new Template7(this);
    }

    private Template7(Template7 copy) {
        super(copy);
        header = copy.header;
        footer = CopyUtils.copy(copy.footer);
        items = CopyUtils.copyList(copy.items);
    }
}
