/*
 * A template whose items are all ImageItem; it adds no state, passes builder and copy construction
 * to BaseItemTemplate, and exposes its items as its images.
 */
package com.amazon.firecard.template;

import java.util.List;

public class ImageTemplate extends BaseItemTemplate<ImageItem> {

    public static abstract class Builder<T extends ImageTemplate, B extends Builder>
            extends BaseItemTemplate.Builder<T, ImageItem, B> {
        public Builder(int version, List<ImageItem> items) {
            super(version, items);
        }
    }

    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public ImageTemplate() { //for JSON serialization
    }

    public ImageTemplate(Builder builder) {
        super(builder);
    }

    public ImageTemplate(ImageTemplate copy) {
        super(copy);
    }

    @Override
    public Template copy() {
        return new ImageTemplate(this);
    }
}
