/*
 * A footer template whose items are DescriptiveImageItems, with constructors for mapping, building
 * and copying that all delegate to the footer base class.
 */
package com.amazon.firecard.template;

import java.util.List;

public class DescriptiveImageFooterTemplate extends BaseFooterTemplate<DescriptiveImageItem> {

    public DescriptiveImageFooterTemplate() {
        //empty no-arg constructor for object mapper
    }

    /**
     * The items are returned as the image list, typed as a wildcard ImageItem list.
     */
    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public DescriptiveImageFooterTemplate(final Builder builder) {
        super(builder);
    }

    public DescriptiveImageFooterTemplate(final DescriptiveImageFooterTemplate template) {
        super(template);
    }

    /**
     * copy() goes through the copy constructor, so the copy carries the same runtime class.
     */
    @Override
    public Template copy() {
        return new DescriptiveImageFooterTemplate(this);
    }

    /**
     * This abstract builder only fixes the item type; concrete builders supply T and B.
     */
    public static abstract class Builder<T extends DescriptiveImageFooterTemplate, B extends Builder>
            extends BaseFooterTemplate.Builder<T, DescriptiveImageItem, B> {

        public Builder(
                final int type,
                final List<DescriptiveImageItem> items,
                final TextItem title) {
            super(type, items, title);
        }
    }
}
