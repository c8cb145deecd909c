/*
 * Holds a list of DescriptiveImageItem objects as a template whose images are exactly its items.
 * The abstract Builder only forwards the template id and item list to BaseItemTemplate.Builder, so
 * concrete subclasses supply creation. copy runs the copy constructor, which leaves all the work
 * to the parent.
 */
package com.amazon.firecard.template;

import java.util.List;

/**
 * Class representing a template with descriptive image items in a horizontal list.
 */
public class DescriptiveImageTemplate extends BaseItemTemplate<DescriptiveImageItem> {

    /**
     * {@link Builder} class to create {@link DescriptiveImageTemplate}.
     *
     * @param <T> {@link DescriptiveImageTemplate} to be set
     * @param <B> {@link Builder}
     */
    public abstract static class Builder<T extends DescriptiveImageTemplate, B extends Builder>
            extends BaseItemTemplate.Builder<T, DescriptiveImageItem, B> {

        /**
         * Main constructor for {@link Builder} class.
         *
         * @param templateId {@link Template}'s identifier
         * @param items      {@link List<T>} of descriptive image items
         */
        public Builder(int templateId, List<DescriptiveImageItem> items) {
            // This builder adds no state of its own; the id and the items are kept by
            // BaseItemTemplate.Builder.
            super(templateId, items);
        }
    }

    /**
     * <p>
     * For DescriptiveImageTemplate all items are images.
     * </p>
     */
    @Override
    public List<? extends ImageItem> getImages() {
        // Every item is a DescriptiveImageItem, which extends ImageItem, so the item list serves
        // directly as the image list.
        return this.getItems();
    }

    public DescriptiveImageTemplate() {
        /*
         * default constructor for Jackson.
         */
    }

    /**
     * Constructor to create {@link DescriptiveImageTemplate}
     *
     * @param builder {@link Builder}
     */
    public DescriptiveImageTemplate(Builder builder) {
        super(builder);
    }

    /**
     * Creates a deep copy of this template.
     *
     * @return the copy
     */
    @Override
    public Template copy() {
        // The copy has the runtime class DescriptiveImageTemplate, even when called on a subclass
        // that does not override copy.
        return new DescriptiveImageTemplate(this);
    }

    /**
     * Copy constructor for {@link DescriptiveImageTemplate}
     *
     * @param o {@link DescriptiveImageTemplate} object
     */
    public DescriptiveImageTemplate(DescriptiveImageTemplate o) {
        super(o);
    }
}
