/*
 * Models the simplest editorial layout: a list of ImageItems with no header or footer, an
 * editorial ImageItem and an optional background color. BaseItemTemplate holds the id and items.
 * This class fills the two extra fields from a concrete Builder subclass or from another instance,
 * and EditorialDisplay reads them back.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class EditorialTemplate extends BaseItemTemplate<ImageItem> implements EditorialDisplay {

    private ImageItem editorialItem;
    private Integer backgroundColor;

    // Default Constructor required for Jackson
    public EditorialTemplate() {
        // do nothing
    }

    /**
     * Leaves backgroundColor null unless the builder's withBackgroundColor was called, so readers
     * of getBackgroundColor must handle null.
     */
    public EditorialTemplate(final Builder builder) {
        super(builder);
        this.editorialItem = CopyUtils.copy(builder.editorialItem);
        this.backgroundColor = builder.backgroundColor;
    }

    @Override
    public Template copy() {
        return new EditorialTemplate(this);
    }

    public EditorialTemplate(final EditorialTemplate template) {
        super(template);
        this.editorialItem = CopyUtils.copy(template.getEditorialItem());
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

    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public static abstract class Builder<T extends BaseItemTemplate,B extends BaseItemTemplate.Builder> 
        extends BaseItemTemplate.Builder<T, ImageItem, B> {   
        
        private final ImageItem editorialItem;
        private Integer backgroundColor;

        /**
         * Only the id and item list reach the base builder; the editorial item stays here until
         * the template is built.
         */
        public Builder(final int templateId, final ImageItem editorialItem, final List<ImageItem> items) {
            super(templateId, items);
            this.editorialItem = editorialItem;
        }

        public EditorialTemplate.Builder<T, B> withBackgroundColor(final Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }
}
