/*
 * Hands out builders for descriptive image templates in four shapes: items only, with a header,
 * with a footer, or with both. Two further builders, for tail-action templates, are constructed
 * directly, since no factory method here returns them. Each builder's create passes the builder to
 * the template constructor. Its validate then checks the built instance in a fixed order: items
 * not empty, then header and footer presence and lines as the shape needs, then a private static
 * method of this class. That method accepts only a listed set of template ids and, for most
 * shapes, has TemplateUtils check that the items carry the required image paths.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Create builders for descriptive templates.
 */
public class LauncherDescriptiveBuilderFactory implements DescriptiveTemplateFactory {
    /**
     * Create a builder for the Descriptive Image Header Footer Template.
     *
     * @param templateId ID of the template.
     * @param items      List of items to display.
     * @param header     The text to display at the head.
     * @param footer     The text to display in the footer.
     */
    @Override
    public HeaderFooterTemplateBuilder getDescriptiveHeaderFooterTemplate(
                                                                    final int templateId,
                                                                    final List<DescriptiveImageItem>
                                                                                                items,
                                                                    final TextItem header,
                                                                    final TextItem footer) {
        // Only constructs the builder and checks no argument. The checks run later in the
        // builder's validate, on the built template.
        return new HeaderFooterTemplateBuilder(templateId, items, header, footer);
    }

    /**
     * Create a builder for the Descriptive Image Footer Template.
     *
     * @param templateId ID of the template.
     * @param items      List of items to display.
     * @param footer     The text to display in the footer.
     */
    @Override
    public FooterTemplateBuilder getDescriptiveImageFooterTemplate(final int templateId,
                                                                 final List<DescriptiveImageItem>
                                                                                                items,
                                                                 final TextItem footer) {
        // As with the other factory methods, the items list and footer go to the builder
        // unchecked.
        return new FooterTemplateBuilder(templateId, items, footer);
    }

    /**
     * Create a builder for the Descriptive Image Header Template.
     *
     * @param templateId ID of the template.
     * @param items      List of items to display.
     * @param header     The text to display at the head.
     */
    @Override
    public HeaderTemplateBuilder getDescriptiveImageHeaderTemplate(final int templateId,
                                                                 final List<DescriptiveImageItem>
                                                                                                items,
                                                                 final TextItem header) {
        // The header is not checked here. The header builder's validate later requires it to be
        // non-null with at least one line.
        return new HeaderTemplateBuilder(templateId, items, header);
    }

    /**
     * Create a builder for the Descriptive Image Template.
     *
     * @param templateId ID of the template.
     * @param items      List of items to display.
     */
    @Override
    public TemplateBuilder getDescriptiveImageTemplate(final int templateId,
                                                             final List<DescriptiveImageItem>
                                                                                                items) {
        // The plain shape has neither header nor footer, so only the id and the items are passed
        // on.
        return new TemplateBuilder(templateId, items);
    }


    /**
     * Builder that creates DescriptiveImageTemplate.
     */
    public static class TemplateBuilder extends DescriptiveImageTemplate.Builder<DescriptiveImageTemplate,
                                                                        TemplateBuilder> {

        /**
         * Make constructor visible.
         * @param templateId of the template.
         * @param items Items to display.
         */
        public TemplateBuilder(final int templateId,
                               final List<DescriptiveImageItem> items) {
            super(templateId, items);
        }

        @Override
        public DescriptiveImageTemplate create() {
            // The template constructor reads its fields from this builder.
            return new DescriptiveImageTemplate(this);
        }

        /**
         * General checks come first, so an empty item list is reported before an unsupported
         * template id.
         */
        @Override
        public void validate(DescriptiveImageTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");

            //template id-specific validation
            validateTemplate(instance);
        }

        @Override
        public TemplateBuilder getBuilder() {
            // Returning this with the concrete type lets the inherited with-methods chain without
            // casts.
            return this;
        }
    }

    /**
     * Builder that creates HeaderFooterTemplate.
     */
    public static class HeaderFooterTemplateBuilder
        extends DescriptiveImageHeaderFooterTemplate.Builder<DescriptiveImageHeaderFooterTemplate,
                                                         HeaderFooterTemplateBuilder> {
        /**
         * Make constructor visible.
         * @param templateId of the template.
         * @param items Items to display.
         * @param header  The text to display at the head.
         * @param footer The text to display in the footer.
         */
        public HeaderFooterTemplateBuilder(final int templateId,
                                 final List<DescriptiveImageItem> items,
                                 final TextItem header,
                                 final TextItem footer) {
            super(templateId, items, header, footer);
        }

        @Override
        public DescriptiveImageHeaderFooterTemplate create() {
            // Builds the header-and-footer template from the values gathered in this builder.
            return new DescriptiveImageHeaderFooterTemplate(this);
        }

        @Override
        public void validate(final DescriptiveImageHeaderFooterTemplate instance) throws
                                                                           ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");

            // The null check must come before lines(). Otherwise a missing header would fail with
            // a NullPointerException instead of a ValidationException.
            ValidationUtils.checkNotNull(instance.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(instance.getHeaderLines().lines(), "header lines");

            // Same order for the footer: presence first, then at least one line.
            ValidationUtils.checkNotNull(instance.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(instance.getFooter().lines(), "footer lines");

            //template id-specific validation
            validateHeaderFooterTemplate(instance);
        }

        @Override
        public HeaderFooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates HeaderTemplate.
     */
    public static class HeaderTemplateBuilder extends DescriptiveImageHeaderTemplate.Builder<DescriptiveImageHeaderTemplate,
                                                        HeaderTemplateBuilder> {
        /**
         * Make constructor visible.
         *
         * @param templateId of the template.
         * @param items      Items to display.
         * @param header  The text to display at the head.
         */
        public HeaderTemplateBuilder(final int templateId,
                                     final List<DescriptiveImageItem> items,
                                     final TextItem header) {
            super(templateId, items, header);
        }

        @Override
        public DescriptiveImageHeaderTemplate create() {
            // Builds the header-only template from this builder.
            return new DescriptiveImageHeaderTemplate(this);
        }

        @Override
        public void validate(final DescriptiveImageHeaderTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");

            // Header presence is checked before its lines, as in the header-footer builder.
            ValidationUtils.checkNotNull(instance.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(instance.getHeaderLines().lines(), "header lines");

            //template id-specific validation
            validateHeaderTemplate(instance);
        }

        @Override
        public HeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates FooterTemplate.
     */
    public static class FooterTemplateBuilder
                  extends DescriptiveImageFooterTemplate.Builder<DescriptiveImageFooterTemplate,
                                                                FooterTemplateBuilder> {

        /**
         * Make constructor visible.
         * @param templateId of the template.
         * @param items Items to display.
         * @param footer The text to display in the footer.
         */
        public FooterTemplateBuilder(final int templateId,
                               final List<DescriptiveImageItem> items,
                               final TextItem footer) {
            super(templateId, items, footer);
        }

        @Override
        public DescriptiveImageFooterTemplate create() {
            // Builds the footer-only template from this builder.
            return new DescriptiveImageFooterTemplate(this);
        }

        @Override
        public void validate(final DescriptiveImageFooterTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");
            // Only the footer is required here, since this shape has no header to check.
            ValidationUtils.checkNotNull(instance.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(instance.getFooter().lines(), "footer lines");

            //template id-specific validation
            validateFooterTemplate(instance);
        }

        @Override
        public FooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates IconItemHeaderTailActionTemplate, with IconItems.
     */
    public static class IconItemHeaderTailActionTemplateBuilder
        extends IconItemHeaderTailActionTemplate.Builder<IconItemHeaderTailActionTemplate,
                                                         IconItemHeaderTailActionTemplateBuilder> {
        /**
         * Create a Template builder.
         *
         * @param templateId ID of the template.
         * @param items      Items to use in the template. Value should not be {@code null}.
         * @param header      Text to display at the head. Value should not be {@code null}.
         */
        public IconItemHeaderTailActionTemplateBuilder(final int templateId,
                                                       final List<IconItem> items,
                                                       final TextItem header) {
            super(templateId, items, header);
        }

        /**
         * Create the Template from the Builder.
         *
         * @return Instance of T.
         */
        @Override
        public IconItemHeaderTailActionTemplate create() {
            // The template constructor reads the icon items and header from this builder.
            return new IconItemHeaderTailActionTemplate(this);
        }

        /**
         * Validate the template before creating it.
         * Throws a {@link com.amazon.firecard.template.utils.ValidationException} if an error is found.
         *
         * @param instance The template to validate.
         */
        @Override
        public void validate(final IconItemHeaderTailActionTemplate instance) throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");

            // As in the other header shapes, the header must exist before its lines are checked.
            ValidationUtils.checkNotNull(instance.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(instance.getHeaderLines().lines(), "header lines");

            //template id-specific validation
            validateIconItemHeaderTailActionTemplate(instance);
        }

        /**
         * Returns the builder
         *
         * @return builder
         */
        @Override
        public IconItemHeaderTailActionTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that creates HeaderDescriptiveTailActionTemplate, with DescriptiveImageItems.
     */
    public static class HeaderTailActionTemplateBuilder
                    extends HeaderDescriptiveTailActionTemplate.Builder<HeaderDescriptiveTailActionTemplate,
                                                                        HeaderTailActionTemplateBuilder> {
        /**
         * Create a Template builder.
         *
         * @param templateId ID of the template.
         * @param items      Items to use in the template. Value should not be {@code null}.
         * @param header      Text to display at the head. Value should not be {@code null}.
         */
        public HeaderTailActionTemplateBuilder(int templateId, List<DescriptiveImageItem> items, TextItem header) {
            super(templateId, items, header);
        }

        /**
         * Create the Template from the Builder.
         *
         * @return Instance of T.
         */
        @Override
        public HeaderDescriptiveTailActionTemplate create() {
            // The template constructor reads the descriptive items and header from this builder.
            return new HeaderDescriptiveTailActionTemplate(this);
        }

        /**
         * Validate the template before creating it.
         * Throws a {@link ValidationException} if an error is found.
         *
         * @param instance The template to validate.
         * @throws ValidationException Thrown if the template is invalid.
         */
        @Override
        public void validate(final HeaderDescriptiveTailActionTemplate instance)
                                                                    throws ValidationException {
            // General validation
            ValidationUtils.checkNotEmpty(instance.getItems(), "Items");

            // Header presence is checked before lines() is called, so a missing header yields a
            // ValidationException.
            ValidationUtils.checkNotNull(instance.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(instance.getHeaderLines().lines(), "header lines");

            //template id-specific validation
            validateHeaderTailActionTemplate(instance);
        }

        /**
         * Returns the builder
         *
         * @return builder
         */
        @Override
        public HeaderTailActionTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * The listed cases fall through to one shared break, which leaves the switch and moves on to
     * the image check. Any other id throws before any image is looked at. For example, id 62
     * breaks and then needs large image paths, while id 63 throws "template id (63) is not
     * compatible with LauncherDescriptiveBuilderFactory".
     */
    private static void validateTemplate(final DescriptiveImageTemplate template)
                                                            throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 31:
            case 62:
            case 122: {
                break;
            }

            default:
                throw new ValidationException("template id (" + template.getTemplateId() +
                              ") is not compatible with LauncherDescriptiveBuilderFactory");
        }

        //check if large image filenames are available for all large images
        TemplateUtils.checkLargeImagePath(template.getItems());
    }

    /**
     * Accepts seven ids and then requires large image paths for all items. Ids 79 and 80 are also
     * accepted by the header-footer check.
     */
    private static void validateHeaderTemplate(final DescriptiveImageHeaderTemplate template)
                                                                    throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 20:
            case 21:
            case 52:
            case 53:
            case 79:
            case 80:
            case 120: {
                break;
            }
            default:
                throw new ValidationException("template id (" + template.getTemplateId() +
                                    ") is not compatible with LauncherDescriptiveBuilderFactory");
        }

        //check if large image filenames are available for all large images
        TemplateUtils.checkLargeImagePath(template.getItems());
    }

    /**
     * The footer shape accepts a single id. Unlike the other shapes here, it needs both large and
     * small paths for every item.
     */
    private static void validateFooterTemplate(final DescriptiveImageFooterTemplate template)
                                                                    throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 41: {
                break;
            }
            default:
                throw new ValidationException("template id (" + template.getTemplateId() +
                                  ") is not compatible with LauncherDescriptiveBuilderFactory");
        }

        //check if large and small image filenames are available for all images
        TemplateUtils.checkLargeAndSmallImagePaths(template.getItems());
    }

    /**
     * The switch sorts ids into three groups with different image rules. The first group breaks
     * out and falls through to the large-and-small check at the end. The second group checks large
     * paths only and returns. Id 23 checks large, medium and small paths and returns. For example,
     * id 2 needs large and small paths, id 8 only large, and id 23 all three.
     */
    private static void validateHeaderFooterTemplate(
                                    final DescriptiveImageHeaderFooterTemplate template)
                                                                    throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 2:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 42:
            case 54:
            case 69: {
                break;
            }

            // These ids need only large paths, so they are handled inside the switch.
            case 8:
            case 19:
            case 22:
            case 40:
            case 65:
            case 68:
            case 79:
            case 80: {
                //check if large image filenames are available for all large images
                TemplateUtils.checkLargeImagePath(template.getItems());
                // Returning here skips the final large-and-small check, which would otherwise also
                // demand small paths for these ids.
                return;    //check completed
            }

            case 23: {
                //check if large, medium and small image filenames are available for all image sizes
                TemplateUtils.checkLargeMediumAndSmallImagePaths(template.getItems());
                // Returning here skips the final large-and-small check once the three-size check
                // has passed.
                return;    //check completed
            }
            default:
                // Ids in none of the three groups are rejected before any image is examined.
                throw new ValidationException("template id (" + template.getTemplateId() +
                                  ") is not compatible with LauncherDescriptiveBuilderFactory");
        }

        //check if large and small image filenames are available for all images
        TemplateUtils.checkLargeAndSmallImagePaths(template.getItems());
    }

    /**
     * Accepts seven ids for the descriptive tail-action shape and then requires large image paths
     * on its items.
     */
    private static void validateHeaderTailActionTemplate(
                                    final HeaderDescriptiveTailActionTemplate template)
                                                                    throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 98:
            case 99:
            case 105:
            case 106:
            case 109:
            case 110:
            case 111:
            {
                break;
            }
            default:
                throw new ValidationException("template id (" + template.getTemplateId() +
                                           ") is not compatible with LauncherDescriptiveBuilderFactory");
        }

        //check if large image filenames are available for all large images
        TemplateUtils.checkLargeImagePath(template.getItems());
    }

    /**
     * Checks only the template id. No image paths are checked for these icon items.
     */
    private static void validateIconItemHeaderTailActionTemplate(
                                    final IconItemHeaderTailActionTemplate template)
                                                                    throws ValidationException {
        //check if template id is supported
        switch(template.getTemplateId()) {
            case 103:
            case 108:
            {
                break;
            }
            default:
                throw new ValidationException("template id (" + template.getTemplateId() +
                                         ") is not compatible with LauncherDescriptiveBuilderFactory");
        }
    }
}
