package com.amazon.firecard.template;

import java.util.ArrayList;
import java.util.List;

/**
 * TimedDescriptiveHeaderFooterTemplate represents a template that contains a list of
 * TimedDescriptiveImageItems with a header and a footer.
 */
public class TimedDescriptiveHeaderFooterTemplate extends BaseHeaderFooterTemplate<TimedDescriptiveImageItem> {
    /**
     * Builder for TimedDescriptiveHeaderFooterTemplate.
     * @param <T> The type of Template.
     * @param <B> The type of Builder for the template.
     */
    public abstract static class Builder<T extends TimedDescriptiveHeaderFooterTemplate, B extends Builder>
            extends BaseHeaderFooterTemplate.Builder<T, TimedDescriptiveImageItem, B> {

        /**
         * Constructor.
         * @param id The Template ID.
         * @param items The list of items in this template.
         * @param headerItem the header item shown at the top of the template.
         * @param footerItem the footer item displayed at the bottom of the template.
         */
        public Builder(final int id, final List<TimedDescriptiveImageItem> items, final TextItem headerItem,
                       final TextItem footerItem) {
            super(id, items, headerItem, footerItem);
        }
    }

    /** Empty constructor for JSON deserialization. */
    public TimedDescriptiveHeaderFooterTemplate() {

    }

    /**
     * Copy constructor.
     * @param src The Template to copy.
     */
    public TimedDescriptiveHeaderFooterTemplate(final TimedDescriptiveHeaderFooterTemplate src) {
        // This class adds no fields, so copying is left entirely to the base constructor.
        super(src);
    }

    /** {@inheritDoc} */
    @Override
    public Template copy() {
        return new TimedDescriptiveHeaderFooterTemplate(this);
    }

    /**
     * Constructor.
     * @param builder The Builder.
     */
   public TimedDescriptiveHeaderFooterTemplate(final TimedDescriptiveHeaderFooterTemplate.Builder builder) {
        // Items, header and footer are all taken by the base constructor.
        super(builder);
    }

    /** {@inheritDoc} */
    @Override
    public List<ImageItem> getImages() {
        // A new list is built on every call, one image per item in item order. Changing it does
        // not change the template.
        final List<ImageItem> retval = new ArrayList<>();
        for (final TimedDescriptiveImageItem item : getItems()) {
            retval.add(item.getImageItem());
        }
        return retval;
    }
}
