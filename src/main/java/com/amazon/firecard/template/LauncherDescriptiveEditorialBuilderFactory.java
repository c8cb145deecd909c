/*
 * Hands out builders for editorial descriptive templates in four shapes: plain, with a header,
 * with a footer, or with both. Each holds one editorial ImageItem next to a list of descriptive
 * image items. Each builder's create passes the builder to the matching template constructor. Its
 * validate then checks the built instance: items not empty, editorial item present, header and
 * footer with lines where the shape has them, then the one shared validateTemplate. That shared
 * check accepts a single template id for every shape and requires large image paths on the items.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Factory that makes it possible to create Builders for
 * editorial descriptive templates with image items.
 */
public class LauncherDescriptiveEditorialBuilderFactory implements EditorialDescriptiveTemplateFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public HeaderFooterTemplateBuilder getEditorialDescriptiveHeaderFooterTemplate(
                                                                 final int templateId,
                                                                 final ImageItem editorialItem,
                                                                 final List<DescriptiveImageItem> items,
                                                                 final TextItem header,
                                                                 final TextItem footer) {
        // Only builds the builder. Validation happens later on the created template.
        return new HeaderFooterTemplateBuilder(templateId, editorialItem, items, header, footer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FooterTemplateBuilder getEditorialDescriptiveFooterTemplate(
                                                                 final int templateId,
                                                                 final ImageItem editorialItem,
                                                                 final List<DescriptiveImageItem> items,
                                                                 final TextItem footer) {
        // The editorial item and footer are passed on unchecked, and the footer builder's validate
        // checks them.
        return new FooterTemplateBuilder(templateId, editorialItem, items, footer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HeaderTemplateBuilder getEditorialDescriptiveHeaderTemplate(
                                                                 final int templateId,
                                                                 final ImageItem editorialItem,
                                                                 final List<DescriptiveImageItem> items,
                                                                 final TextItem header) {
        // The header is not checked here. The header builder's validate requires it with at least
        // one line.
        return new HeaderTemplateBuilder(templateId, editorialItem, items, header);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TemplateBuilder getEditorialDescriptiveTemplate(final int templateId,
                                                           final ImageItem editorialItem,
                                                           final List<DescriptiveImageItem> items) {
        // The plain shape takes only the editorial item and the items, and both are checked in
        // validate.
        return new TemplateBuilder(templateId, editorialItem, items);
    }

    /**
     * Builder that creates EditorialDescriptiveHeaderFooterTemplate.
     */
    public static class HeaderFooterTemplateBuilder
        extends EditorialDescriptiveHeaderFooterTemplate.Builder<EditorialDescriptiveHeaderFooterTemplate,
                                                         HeaderFooterTemplateBuilder> {
        /**
         * Make constructor visible.
         * @param templateId of the template.
         * @param editorialItem Editorial Item.
         * @param items Items to display.
         * @param header  The text to display at the head.
         * @param footer The text to display in the footer.
         */
        public HeaderFooterTemplateBuilder(final int templateId,
                                           final ImageItem editorialItem,
                                           final List<DescriptiveImageItem> items,
                                           final TextItem header,
                                           final TextItem footer) {
            super(templateId, editorialItem, items, header, footer);
        }

        @Override
        public EditorialDescriptiveHeaderFooterTemplate create() {
            // The template constructor reads the editorial item, items, header and footer from
            // this builder.
            return new EditorialDescriptiveHeaderFooterTemplate(this);
        }

        /**
         * Checks run from general to specific, so an empty item list is reported before a missing
         * editorial item or an unsupported id.
         */
        @Override
        public void validate(final EditorialDescriptiveHeaderFooterTemplate instance)
                                                                    throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");
            // The editorial item only has to be non-null. The later image check looks at the items
            // list, not at this image.
            ValidationUtils.checkNotNull(instance.getEditorialItem(), "Editorial");

            // Null checks come before lines(), so a missing header or footer is reported as a
            // ValidationException.
            ValidationUtils.checkNotNull(instance.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(instance.getHeaderLines().lines(), "header lines");

            ValidationUtils.checkNotNull(instance.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(instance.getFooter().lines(), "footer lines");

            //template id-specific validation
            validateTemplate(instance);
        }

        @Override
        public HeaderFooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates EditorialDescriptiveFooterTemplate.
     */
    public static class FooterTemplateBuilder extends EditorialDescriptiveFooterTemplate.Builder<EditorialDescriptiveFooterTemplate,
                                                        FooterTemplateBuilder> {
        /**
         * Make constructor visible.
         *
         * @param templateId of the template.
         * @param editorialItem Editorial Item.
         * @param items      Items to display.
         * @param footer The text to display in the footer.
         */
        public FooterTemplateBuilder(final int templateId,
                                     final ImageItem editorialItem,
                                     final List<DescriptiveImageItem> items,
                                     final TextItem footer) {
            super(templateId, editorialItem, items, footer);
        }

        @Override
        public EditorialDescriptiveFooterTemplate create() {
            return new EditorialDescriptiveFooterTemplate(this);
        }

        @Override
        public void validate(final EditorialDescriptiveFooterTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");
            // As in the other editorial shapes, the editorial item must be present before the
            // footer is looked at.
            ValidationUtils.checkNotNull(instance.getEditorialItem(), "Editorial");

            ValidationUtils.checkNotNull(instance.getFooter(), "footer");
            // The footer needs at least one line, in addition to being present.
            ValidationUtils.checkNotEmpty(instance.getFooter().lines(), "footer lines");

            //template id-specific validation
            validateTemplate(instance);
        }

        @Override
        public FooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates EditorialDescriptiveHeaderTemplate.
     */
    public static class HeaderTemplateBuilder extends EditorialDescriptiveHeaderTemplate.Builder<EditorialDescriptiveHeaderTemplate, HeaderTemplateBuilder> {

        /**
         * Make constructor visible.
         * @param templateId of the template.
         * @param editorialItem Editorial Item.
         * @param items Items to display.
         * @param header  The text to display at the head.
         */
        public HeaderTemplateBuilder(final int templateId,
                                     final ImageItem editorialItem,
                                     final List<DescriptiveImageItem> items,
                                     final TextItem header) {
            super(templateId, editorialItem, items, header);
        }

        @Override
        public EditorialDescriptiveHeaderTemplate create() {
            return new EditorialDescriptiveHeaderTemplate(this);
        }

        @Override
        public void validate(final EditorialDescriptiveHeaderTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");
            // The editorial item is required before the header is examined.
            ValidationUtils.checkNotNull(instance.getEditorialItem(), "Editorial");

            ValidationUtils.checkNotNull(instance.getHeaderLines(), "header");
            // The header needs at least one line once it is known to be non-null.
            ValidationUtils.checkNotEmpty(instance.getHeaderLines().lines(), "header lines");

            //template id-specific validation
            validateTemplate(instance);
        }

        @Override
        public HeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates EditorialDescriptiveTemplate.
     */
    public static class TemplateBuilder extends EditorialDescriptiveTemplate.Builder<EditorialDescriptiveTemplate,
        TemplateBuilder> {

        /**
         * Make constructor visible.
         *
         * @param templateId of the template.
         * @param editorialItem Editorial Item.
         * @param items      Items to display.
         */
        public TemplateBuilder(final int templateId,
                               final ImageItem editorialItem,
                               final List<DescriptiveImageItem> items) {
            super(templateId, editorialItem, items);
        }

        @Override
        public EditorialDescriptiveTemplate create() {
            return new EditorialDescriptiveTemplate(this);
        }

        @Override
        public void validate(final EditorialDescriptiveTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");
            // The plain shape has no header or footer, so only the items and the editorial item
            // are checked before the id.
            ValidationUtils.checkNotNull(instance.getEditorialItem(), "Editorial");

            //template id-specific validation
            validateTemplate(instance);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
     }

    /**
     * Takes the four editorial template types through their common
     * BaseItemTemplate<DescriptiveImageItem> type. Only id 83 passes, and any other id throws with
     * a message naming EditorialDescriptiveTemplateFactory rather than this class. For example, id
     * 84 gives "template id (84) is not compatible with EditorialDescriptiveTemplateFactory". Once
     * the id passes, every item must have a large image path.
     */
    private static void validateTemplate(final BaseItemTemplate<DescriptiveImageItem> template)
                                                            throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 83 : {
                break;
            }
            default:
                throw new ValidationException(String.format("template id (%s) is not compatible with %s",
                                                            template.getTemplateId(),
                                                            EditorialDescriptiveTemplateFactory.class.getSimpleName()));
        }

        //check if large image filenames are available for all large images
        TemplateUtils.checkLargeImagePath(template.getItems());
    }
}
