/*
 * Models a header layout whose items are TimedDescriptiveImageItems, alongside an editorial
 * ImageItem and an optional background color. The Builder subclass passes the header and items to
 * BaseHeaderTemplate and keeps the editorial fields, and copy() goes through the copy constructor.
 * Unlike the other editorial templates, its image list is derived from the items rather than
 * returned directly.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.ArrayList;
import java.util.List;

public class EditorialTimedDescriptiveHeaderTemplate extends BaseHeaderTemplate<TimedDescriptiveImageItem> implements EditorialDisplay{
    private ImageItem editorialItem;
    private Integer backgroundColor;

    // Default Constructor required for Jackson
    public EditorialTimedDescriptiveHeaderTemplate() {
        // do nothing
    }

    public EditorialTimedDescriptiveHeaderTemplate(final Builder builder) {
        super(builder);
        this.editorialItem = CopyUtils.copy(builder.editorialItem);
        this.backgroundColor = builder.backgroundColor;
    }

    @Override
    public Template copy() {
        return new EditorialTimedDescriptiveHeaderTemplate(this);
    }

    public EditorialTimedDescriptiveHeaderTemplate(final EditorialTimedDescriptiveHeaderTemplate template) {
        super(template);
        this.editorialItem = template.editorialItem;
        this.backgroundColor = template.getBackgroundColor();
    }

    @Override
    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public ImageItem getEditorialItem() {
        return editorialItem;
    }

    /**
     * Builds a new list on every call by taking each item's ImageItem in order, so three items
     * give a list of three ImageItems; changes to that list do not reach the template.
     */
    @Override
    public List<ImageItem> getImages() {
        ArrayList<ImageItem> imageItems = new ArrayList<>();
        for (TimedDescriptiveImageItem item : getItems()) {
            imageItems.add(item.getImageItem());
        }
        return imageItems;
    }

    public static abstract class Builder<T extends BaseHeaderTemplate,B extends BaseHeaderTemplate.Builder> 
        extends BaseHeaderTemplate.Builder<T, TimedDescriptiveImageItem, B> {   
        
        private final ImageItem editorialItem;
        private Integer backgroundColor;

        /**
         * The editorial item is stored only here; the header and items go to the base builder.
         */
        public Builder(final int templateId, final ImageItem editorialItem, final List<TimedDescriptiveImageItem> items, final TextItem header) {
            super(templateId, items, header);
            this.editorialItem = editorialItem;
        }

        public EditorialTimedDescriptiveHeaderTemplate.Builder<T, B> withBackgroundColor(final Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }
}
