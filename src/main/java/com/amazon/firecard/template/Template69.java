/*
 * Models a layout with an optional header and footer and a list of descriptive image items. The
 * builder adds items one at a time or replaces them all at once. create() hands the builder to a
 * private constructor that takes its own copy of the item list. validate only demands at least one
 * item and has TemplateUtils check their large and small image paths. copy() uses a private copy
 * constructor that copies the footer and the item list through CopyUtils.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template having a header, footer and list of items to be displayed as cards(descriptive)
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template69 extends Template
{
    public static final class Builder extends Template.Builder<Template69, Builder>
    {
        private TextItem footer;

        private String header;

        private final List<DescriptiveImageItem> items = new ArrayList<>();

        public Builder clearItems() {
            // Passing null makes withItems clear the list without adding anything.
            return withItems(null);
        }

        public Builder withFooter(TextItem newFooter)
        {
            footer = newFooter;
            return this;
        }

        public Builder withHeader(String newHeader)
        {
            header = newHeader;
            return this;
        }

        public Builder withItem(DescriptiveImageItem newItem)
        {
            items.add(newItem);
            return this;
        }

        public Builder withItems(List<DescriptiveImageItem> newItems)
        {
            // Clears first, so the call replaces rather than appends; a null argument leaves the
            // list empty.
            items.clear();
            if (newItems != null)
            {
                items.addAll(newItems);
            }
            return this;
        }


        @Override
        public Template69 create()
        {
            return new Template69(this);
        }

        @Override
        public Builder getBuilder()
        {
            return this;
        }


        @Override
        public void validate(Template69 instance) throws ValidationException
        {
            // Header and footer are not checked, so both may be null in a template that passes
            // validation.
            ValidationUtils.checkNotEmpty(instance.items, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(instance.items);
        }
    }

    private List<DescriptiveImageItem> items;
    private TextItem footer;
    private String header;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof Template69 && super.equals(o))
        {
            Template69 that = (Template69) o;

            return (header != null ? header.equals(that.header) : that.header == null) &&
                    (items != null ? items.equals(that.items) : that.items == null) &&
                    (footer != null ? footer.equals(that.footer) : that.footer == null);
        }

        return false;
    }

    @Override
    public TextItem getFooter()
    {
        return footer;
    }

    @Override
    public String getHeader()
    {
        return header;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as zero items.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getTemplateId()
    {
        return 69;
    }

    @Override
    public List<DescriptiveImageItem> getImages()
    {
        return items;
    }


    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item)
    {
        if (item instanceof DescriptiveImageItem)
        {
            DescriptiveImageItem imageToRemove = (DescriptiveImageItem) item;
            // Only DescriptiveImageItem arguments are looked up. List.remove drops the first
            // element equal to the argument and reports whether one was found.
            return items != null && items.remove(imageToRemove);
        }
        return false;
    }

    private Template69()
    {
    }

    private Template69(Builder builder)
    {
        super(builder);
        header = builder.header;
        // Takes its own copy of the builder's list, so later item changes on the same builder do
        // not show up in this template.
        items = new ArrayList<>(builder.items);
        footer = builder.footer;
    }

    @Override
    public Template69 copy()
    {
        return new Template69(this);
    }

    private Template69(Template69 template)
    {
        super(template);
        header = template.header;
        footer = CopyUtils.copy(template.footer);
        items = CopyUtils.copyList(template.items);
    }
}
