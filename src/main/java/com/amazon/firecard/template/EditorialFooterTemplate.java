/*
 * Models a footer layout of plain ImageItems, with an editorial ImageItem and an optional
 * background color beside the footer and items kept by BaseFooterTemplate. A concrete Builder
 * subclass supplies the values, and copy() clones through the copy constructor. getImages returns
 * the inherited list unchanged.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class EditorialFooterTemplate extends BaseFooterTemplate<ImageItem> implements EditorialDisplay {

    private ImageItem editorialItem;
    private Integer backgroundColor;

    // Default Constructor required for Jackson
    public EditorialFooterTemplate() {
        // do nothing
    }

    /**
     * The base constructor runs first and takes the id, items and footer. The editorial item is
     * then passed through CopyUtils.copy, and the color is taken as it is, which is null when
     * unset.
     */
    public EditorialFooterTemplate(final Builder builder) {
        super(builder);
        this.editorialItem = CopyUtils.copy(builder.editorialItem);
        this.backgroundColor = builder.backgroundColor;
    }

    @Override
    public Template copy() {
        return new EditorialFooterTemplate(this);
    }

    public EditorialFooterTemplate(final EditorialFooterTemplate template) {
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

    public static abstract class Builder<T extends BaseFooterTemplate,B extends BaseFooterTemplate.Builder> 
        extends BaseFooterTemplate.Builder<T, ImageItem, B> {   
        
        private final ImageItem editorialItem;
        private Integer backgroundColor;

        public Builder(final int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem footer) {
            super(templateId, items, footer);
            this.editorialItem = editorialItem;
        }

        /**
         * Returns the same builder so calls can be chained; calling it twice keeps the last value.
         */
        public EditorialFooterTemplate.Builder<T, B> withBackgroundColor(final Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }
}
