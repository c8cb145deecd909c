package com.amazon.firecard.template;

import java.util.List;

/**
 * TextualImageEditorialImageHeaderFooterTemplate represents a TextualImageEditorialTemplate that contains a list of
 * ImageItems with a header and a footer.
 *
 */
public class TextualImageEditorialImageHeaderFooterTemplate extends BaseTextualImageEditorialHeaderFooterTemplate<ImageItem> {
    /**
     * Builder for TextualImageEditorialImageHeaderFooterTemplate.
     * @param <T> the type of Template, must be subclass of TextualImageEditorialImageHeaderFooterTemplate.
     * @param <B> The type of Builder for the template
     */
    public abstract static class Builder<T extends TextualImageEditorialImageHeaderFooterTemplate, B extends Builder>
            extends BaseTextualImageEditorialHeaderFooterTemplate.Builder<T, ImageItem, B> {
        /**
         * Constructor.
         * @param id The template id
         * @param items The list of items in this template.
         * @param headerItem The header item of the template.
         * @param titleItem The title item of the template.
         * @param overlayType The overlay type of the template.
         * @param footerItem The footer item of the template.
         */
        public Builder(final int id, final List<ImageItem> items, final TextItem headerItem,
                       final TextItem titleItem, final String overlayType, final TextItem footerItem) {
            // Header, title, overlay type and footer are all held by the base builder.
            super(id, items, headerItem, titleItem, overlayType, footerItem);
        }
    }

    /** Empty constructor for JSON deserialization. */
    public TextualImageEditorialImageHeaderFooterTemplate() {

    }

    /**
     * Copy constructor.
     * @param src The Template to copy.
     */
    public TextualImageEditorialImageHeaderFooterTemplate(final TextualImageEditorialImageHeaderFooterTemplate src) {
        // This class adds no fields, so copying is left entirely to the base constructor.
        super(src);
    }

    /** {@inheritDoc} */
    @Override
    public Template copy() {
        // Returns the same concrete class, so the header, title, overlay and footer survive
        // copying.
        return new TextualImageEditorialImageHeaderFooterTemplate(this);
    }

    /**
     * Constructor.
     * @param builder The Builder.
     */
   public TextualImageEditorialImageHeaderFooterTemplate(final TextualImageEditorialImageHeaderFooterTemplate.Builder builder) {
        super(builder);
    }

    /** {@inheritDoc} */
    @Override
    public List<? extends ImageItem> getImages() {
        // The items are already ImageItems, so the item list itself is returned, not a new list.
        return getItems();
    }
}
