package com.amazon.firecard.template;

import java.util.List;

/**
 * Class that represents a generic structure for a  TextEditorialImageHeaderTemplate
 * whose header displays {@link ImageItem} objects.
 * @see BaseTextEditorialHeaderTemplate
 * @see TextEditorialImageHeaderTemplate.Builder
 */
public class TextEditorialImageHeaderTemplate extends BaseTextEditorialHeaderTemplate<ImageItem> {

    /**
     * Default constructor
     */
    public TextEditorialImageHeaderTemplate() {
        // Leaves every field at the base class defaults.
        super();
    }

    /**
     * Returns list of images for the template.
     * @return List containing {@link ImageItem} objects
     */
    @Override
    public List<? extends ImageItem> getImages() {
        // Returns the base template's item list unchanged, typed as image items.
        return getItems();
    }

    /**
     * Builder constructor.
     *
     * @param builder {@link Builder}
     */
    public TextEditorialImageHeaderTemplate(final TextEditorialImageHeaderTemplate.Builder<?, ?> builder) {
        // The base class copies all the builder state; this class adds no fields of its own.
        super(builder);
    }

    /**
     * Copy constructor.
     * @param other Template of type {@link TextEditorialImageHeaderTemplate}
     */
    public TextEditorialImageHeaderTemplate(final TextEditorialImageHeaderTemplate other) {
        // The base class copies all fields; this class adds none of its own.
        super(other);
    }

    /**
     * A subclass that does not override this gets a plain TextEditorialImageHeaderTemplate back,
     * so its own type and any fields it adds are lost.
     */
    @Override
    public Template copy() {
        return new TextEditorialImageHeaderTemplate(this);
    }

    /**
     * Builder class
     * @param <T> Parent template that is being built {@link Template}
     * @param <B> This Builder class being used
     */
    public static abstract class Builder<T extends TextEditorialImageHeaderTemplate, B extends Builder<?, ?>>
            extends BaseTextEditorialHeaderTemplate.Builder<T, ImageItem, B> {

        /**
         * Common constructor common to all Builder classes
         * @param templateId ID of the builder
         * @param items List of image items
         * @param item Text editorial item
         */
        public Builder(final int templateId,
                final List<ImageItem> items,
                final TextItem item) {
            // Every argument goes straight to the base builder; this builder only fixes the item
            // type to ImageItem.
            super(templateId, items, item);
        }
    }
}
