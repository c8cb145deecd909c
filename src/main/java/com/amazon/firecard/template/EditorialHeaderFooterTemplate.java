/*
 * Models a layout with both a header and a footer around a list of ImageItems, plus an editorial
 * ImageItem and an optional background color. BaseHeaderFooterTemplate owns the header, footer and
 * items. This class adds the two editorial fields, fills them from a concrete Builder subclass or
 * from another instance in the copy constructor, and exposes them through EditorialDisplay.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class EditorialHeaderFooterTemplate extends BaseHeaderFooterTemplate<ImageItem> implements EditorialDisplay {

    private ImageItem editorialItem;
    private Integer backgroundColor;

    // Default Constructor required for Jackson
    public EditorialHeaderFooterTemplate() {
        // do nothing
    }

    public EditorialHeaderFooterTemplate(final Builder builder) {
        super(builder);
        this.editorialItem = CopyUtils.copy(builder.editorialItem);
        this.backgroundColor = builder.backgroundColor;
    }

    @Override
    public Template copy() {
        return new EditorialHeaderFooterTemplate(this);
    }

    public EditorialHeaderFooterTemplate(final EditorialHeaderFooterTemplate template) {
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

    /**
     * Delegates to getItems(), so the images are exactly the template's items.
     */
    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public static abstract class Builder<T extends BaseHeaderFooterTemplate,B extends BaseHeaderFooterTemplate.Builder> 
        extends BaseHeaderFooterTemplate.Builder<T, ImageItem, B> {   
        
        private final ImageItem editorialItem;
        private Integer backgroundColor;

        /**
         * Header and footer go to the base builder in that order; the editorial item is stored
         * here and cannot change afterwards.
         */
        public Builder(final int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem header, final TextItem footer) {
            super(templateId, items, header, footer);
            this.editorialItem = editorialItem;
        }

        public EditorialHeaderFooterTemplate.Builder<T, B> withBackgroundColor(final Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }
}
