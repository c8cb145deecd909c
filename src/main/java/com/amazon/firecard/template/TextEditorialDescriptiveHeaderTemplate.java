package com.amazon.firecard.template;

import java.util.List;

/**
 * Text editorial header template whose header displays {@link DescriptiveImageItem} objects.
 *
 * @see BaseTextEditorialHeaderTemplate
 * @see TextEditorialDescriptiveHeaderTemplate.Builder
 */
public class TextEditorialDescriptiveHeaderTemplate extends BaseTextEditorialHeaderTemplate<DescriptiveImageItem> {

    /**
     * Default constructor
     */
    public TextEditorialDescriptiveHeaderTemplate() { }

    /**
     * Returns the descriptive images of this template.
     * @return List containing {@link DescriptiveImageItem} objects
     */
    @Override
    public List<? extends DescriptiveImageItem> getImages() {
        // Returns the base template's item list, narrowed to descriptive image items by this
        // class's type argument.
        return getItems();
    }

    /**
     * Builder constructor.
     *
     * @param builder {@link Builder}
     */
    public TextEditorialDescriptiveHeaderTemplate(final TextEditorialDescriptiveHeaderTemplate.Builder<?, ?> builder) {
        // The base class copies all the builder state; this class adds no fields of its own.
        super(builder);
    }

    /**
     * Copy constructor.
     * @param other Template of type {@link TextEditorialDescriptiveHeaderTemplate}
     */
    public TextEditorialDescriptiveHeaderTemplate(final TextEditorialDescriptiveHeaderTemplate other) {
        // The base class copies all fields; this class adds none of its own.
        super(other);
    }

    /**
     * A subclass that does not override this gets a plain TextEditorialDescriptiveHeaderTemplate
     * back, so its own type and any fields it adds are lost.
     */
    @Override
    public Template copy() {
        return new TextEditorialDescriptiveHeaderTemplate(this);
    }

    /**
     * Builder class
     *
     * @param <T> Parent template that is being built {@link Template}
     * @param <B> This Builder class being used
     */
    public static abstract class Builder<T extends TextEditorialDescriptiveHeaderTemplate, B extends Builder<?, ?>>
            extends BaseTextEditorialHeaderTemplate.Builder<T, DescriptiveImageItem, B> {

        /**
         * Common constructor common to all Builder classes
         * @param templateId ID of the builder
         * @param items List of image items
         * @param item Text editorial item
         */
        public Builder(final int templateId,
                final List<DescriptiveImageItem> items,
                final TextItem item) {
            // Every argument goes straight to the base builder; this builder only fixes the item
            // type to DescriptiveImageItem.
            super(templateId, items, item);
        }
    }
}
