/*
 * A header-and-footer template whose ImageItems are returned as its images. All state lives in the
 * base class, which the builder constructor and the copy constructor fill.
 */
package com.amazon.firecard.template;

import java.util.List;

public class ImageHeaderFooterTemplate extends BaseHeaderFooterTemplate<ImageItem> {

    public ImageHeaderFooterTemplate() {
    }

    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public ImageHeaderFooterTemplate(final Builder builder) {
        super(builder);
    }

    public ImageHeaderFooterTemplate(final ImageHeaderFooterTemplate that) {
        super(that);
    }

    @Override
    public Template copy() {
        // Uses the copy constructor, so the result is an ImageHeaderFooterTemplate and not just
        // the base type.
        return new ImageHeaderFooterTemplate(this);
    }

    public static abstract class Builder<T extends ImageHeaderFooterTemplate, B extends ImageHeaderFooterTemplate.Builder> extends BaseHeaderFooterTemplate.Builder<T, ImageItem, B> {

        public Builder(final int itemCount, final List<ImageItem> items, final TextItem header, final TextItem footer) {
            super(itemCount, items, header, footer);
        }
    }

}
