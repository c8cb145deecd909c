package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Template having a header, footer and list of items to be displayed as cards(descriptive)
 */
public class Template68 extends Template
{
    public static final class Builder extends Template.Builder<Template68, Template68.Builder>
    {
        private TextItem footer;

        private String header;

        /**
         * Final and reused: withItems and clearItems empty this same list in place.
         */
        private final List<DescriptiveImageItem> items = new ArrayList<>();

        /**
         * Resets (clears) the items that have been added to this builder
         * @return this builder
         */
        public Builder clearItems()
        {
            // withItems(null) empties the list without adding anything.
            return withItems(null);
        }

        /**
         * Footer of the template.
         * @param newFooter the footer's text item
         * @return this builder
         */
        public Builder withFooter(TextItem newFooter)
        {
            footer = newFooter;
            return this;
        }

        /**
         * Header for the template.
         * @param newHeader the header string text
         * @return this builder
         */
        public Builder withHeader(String newHeader)
        {
            header = newHeader;
            return this;
        }

        /**
         * adds an item to the builder
         * @param newItem the item to add
         * @return this builder
         */
        public Builder withItem(DescriptiveImageItem newItem)
        {
            items.add(newItem);
            return this;
        }

        /**
         * replaces the items added to this builder with the given items
         *
         * @param newItems a list of items to override any preexisting image list
         * @return this builder
         */
        public Builder withItems(List<DescriptiveImageItem> newItems)
        {
            // The elements are copied into the builder's own list, so later changes to newItems do
            // not reach the builder.
            items.clear();
            if (newItems != null)
            {
                items.addAll(newItems);
            }
            return this;
        }

        @Override
        public Template68 create()
        {
            return new Template68(this);
        }

        @Override
        public Builder getBuilder()
        {
            return this;
        }

        @Override
        public void validate(Template68 instance) throws ValidationException
        {
            // Header and footer are required here, and the item list must be non-empty. Only the
            // large image paths are checked.
            ValidationUtils.checkNotNull(instance.header, "header");
            ValidationUtils.checkNotNull(instance.footer, "footer");
            ValidationUtils.checkNotEmpty(instance.items, "items");
            TemplateUtils.checkLargeImagePath(instance.items);
        }
    }

    /**
     * List of image items to be displayed
     */
    private List<DescriptiveImageItem> items;

    /**
     * Footer of the template
     */
    private TextItem footer;

    /**
     * Header for the template
     */
    private String header;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof Template68 && super.equals(o))
        {
            Template68 that = (Template68) o;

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
        // Guards against a null list left by the no-arg constructor, which gives 0.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getTemplateId()
    {
        return 68;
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
            // Removes only the first equal element. Items that are not a DescriptiveImageItem are
            // never removed.
            return items != null && items.remove(imageToRemove);
        }
        return false;
    }

    private Template68()
    {
    }

    private Template68(Builder builder)
    {
        super(builder);
        header = builder.header;
        // Copies the builder's list, so later withItem, withItems or clearItems calls on the same
        // builder do not change this template's items.
        items = new ArrayList<>(builder.items);
        footer = builder.footer;
    }

    @Override
    public Template68 copy()
    {
        return new Template68(this);
    }

    private Template68(Template68 template)
    {
        super(template);
        header = template.header;
        // The footer and the list are copied; the header string is shared.
        footer = CopyUtils.copy(template.footer);
        items = CopyUtils.copyList(template.items);
    }
}
