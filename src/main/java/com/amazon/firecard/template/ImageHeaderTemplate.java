/*
 * The header-only counterpart over ImageItems: getImages returns the items, and both builder and
 * copy construction hand everything to BaseHeaderTemplate.
 */
package com.amazon.firecard.template;

import java.util.List;

public class ImageHeaderTemplate extends BaseHeaderTemplate<ImageItem> {

    public ImageHeaderTemplate() {
    }

    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public ImageHeaderTemplate(final Builder builder) {
        super(builder);
    }

    public ImageHeaderTemplate(final ImageHeaderTemplate that) {
        super(that);
    }

    @Override
    public Template copy() {
        return new ImageHeaderTemplate(this);
    }

    /**
     * The bound on ImageHeaderTemplate means concrete builders can only produce this template or
     * its subclasses.
     */
    public static abstract class Builder<T extends ImageHeaderTemplate, B extends ImageHeaderTemplate.Builder> extends BaseHeaderTemplate.Builder<T, ImageItem, B> {
        public Builder(final int itemCount, final List<ImageItem> items, final TextItem header) {
            super(itemCount, items, header);
        }
    }
}
