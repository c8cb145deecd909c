/*
 * Provides a header/footer template whose items are rated descriptive image items, building on the
 * header/footer base class for items, header, footer and item count. Instances come from a builder
 * subclass or from the copy constructor, and both hand their work to the base class.
 */
package com.amazon.firecard.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A headless template that contains rated items.
 */
public final class RatedDescriptiveHeaderFooterTemplate
        extends BaseHeaderFooterTemplate<RatedDescriptiveImageItem> {
    /**
     * @see Builder
     */
    @SuppressWarnings("UnusedDeclaration")
    public RatedDescriptiveHeaderFooterTemplate() {
    }

    public RatedDescriptiveHeaderFooterTemplate(Builder builder) {
        super(builder);
    }

    @Override
    public Template copy() {
        // Delegates to the copy constructor, which passes the source template to the base class
        // copy constructor.
        return new RatedDescriptiveHeaderFooterTemplate(this);
    }

    public RatedDescriptiveHeaderFooterTemplate(RatedDescriptiveHeaderFooterTemplate template) {
        super(template);
    }

    @Override
    public List<ImageItem> getImages() {
        // Builds a fresh list on every call, with one entry per item in item order: the
        // descriptive image item that each rated item wraps.
        List<ImageItem> images = new ArrayList<>();
        for (RatedDescriptiveImageItem item : getItems()) {
            images.add(item.getMainItem());
        }
        return images;
    }

    public static abstract class Builder<T extends RatedDescriptiveHeaderFooterTemplate,
            B extends Builder>
            extends BaseHeaderFooterTemplate.Builder<T, RatedDescriptiveImageItem, B> {
        public Builder(
                int nbItemsCount, List<RatedDescriptiveImageItem> items, TextItem header,
                TextItem footer) {
            super(nbItemsCount, items, header, footer);
        }
    }
}
