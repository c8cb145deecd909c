/*
 * A header-and-footer template of DescriptiveImageItems, whose builder, copy and mapping
 * constructors all hand their work to BaseHeaderFooterTemplate.
 */
package com.amazon.firecard.template;

import java.util.List;

public class DescriptiveImageHeaderFooterTemplate extends BaseHeaderFooterTemplate<DescriptiveImageItem> {

    public DescriptiveImageHeaderFooterTemplate() {
        //empty no-arg constructor for object mapper
    }

    /**
     * getImages returns getItems() unchanged.
     */
    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public DescriptiveImageHeaderFooterTemplate(final Builder builder) {
        super(builder);
    }

    public DescriptiveImageHeaderFooterTemplate(final DescriptiveImageHeaderFooterTemplate template) {
        super(template);
    }

    /**
     * The copy is made through the copy constructor with this template as its source.
     */
    @Override
    public Template copy() {
        return new DescriptiveImageHeaderFooterTemplate(this);
    }

    /**
     * T is bounded by BaseHeaderFooterTemplate rather than by this class, so T need not be a
     * DescriptiveImageHeaderFooterTemplate.
     */
    public static abstract class Builder<T extends BaseHeaderFooterTemplate, B extends BaseHeaderFooterTemplate.Builder>
            extends BaseHeaderFooterTemplate.Builder<T, DescriptiveImageItem, B> {

        public Builder(
                final int type,
                final List<DescriptiveImageItem> items,
                final TextItem title,
                final TextItem subtitle) {
            super(type, items, title, subtitle);
        }
    }
}
