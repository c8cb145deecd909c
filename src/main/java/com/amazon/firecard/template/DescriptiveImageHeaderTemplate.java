/*
 * A header-only template of DescriptiveImageItems, in which every constructor delegates to
 * BaseHeaderTemplate and getImages exposes the items.
 */
package com.amazon.firecard.template;

import java.util.List;

public class DescriptiveImageHeaderTemplate extends BaseHeaderTemplate<DescriptiveImageItem> {

    public DescriptiveImageHeaderTemplate() {
        //empty no-arg constructor for object mapper
    }

    /**
     * This returns the same list as getItems(), viewed as images.
     */
    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public DescriptiveImageHeaderTemplate(final Builder builder) {
        super(builder);
    }

    public DescriptiveImageHeaderTemplate(final DescriptiveImageHeaderTemplate template) {
        super(template);
    }

    /**
     * copy() builds a new instance from this template through the copy constructor.
     */
    @Override
    public Template copy() {
        return new DescriptiveImageHeaderTemplate(this);
    }

    /**
     * The builder adds no fields and only binds the item type to DescriptiveImageItem.
     */
    public static abstract class Builder<T extends DescriptiveImageHeaderTemplate, B extends Builder>
            extends BaseHeaderTemplate.Builder<T, DescriptiveImageItem, B> {

        public Builder(
                final int type,
                final List<DescriptiveImageItem> items,
                final TextItem title) {
            super(type, items, title);
        }
    }

}
