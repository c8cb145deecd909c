/*
 * Builds rated descriptive header-footer templates and checks each one against launcher rules.
 * getRatedDescriptiveHeaderFooterTemplate returns a HeaderFooterBuilder holding the id, images,
 * header and footer. Its create() makes the template, and validate() checks it. validate first
 * requires a non-empty item list, a header and a footer, each with lines. It then runs the id
 * switch, which accepts only id 47 and passes that template's images to
 * TemplateUtils.checkLargeImagePath.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Concrete Factory class for Rated Descriptive templates.
 */
public class LauncherRatedDescriptiveBuilderFactory implements RatedDescriptiveTemplateFactory {

    /**
     * Builder for RatedDescriptive Header Footer template.
     */
    public static class HeaderFooterBuilder extends RatedDescriptiveHeaderFooterTemplate.Builder<
            RatedDescriptiveHeaderFooterTemplate,
            HeaderFooterBuilder> {

        /**
         * The arguments go straight to the base builder, and nothing is checked here. A null or
         * empty list is only caught when validate runs on the created template.
         */
        public HeaderFooterBuilder(
                int templateId,
                List<RatedDescriptiveImageItem> images,
                TextItem header,
                TextItem footer) {
            super(templateId, images, header, footer);
        }

        @Override
        public RatedDescriptiveHeaderFooterTemplate create() {
            return new RatedDescriptiveHeaderFooterTemplate(this);
        }

        @Override
        public void validate(RatedDescriptiveHeaderFooterTemplate item) throws ValidationException {
            // Checks run in order and the first failure throws. Header and footer are null-checked
            // before their lines() are read, so a missing one is reported by name instead of
            // reaching lines() on null.
            ValidationUtils.checkNotEmpty(item.getItems(), "RatedDescriptiveImageItems");
            ValidationUtils.checkNotNull(item.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(item.getHeaderLines().lines(), "header lines");
            ValidationUtils.checkNotNull(item.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(item.getFooter().lines(), "footer lines");
            // The id check comes last, so a structural problem is reported before an unsupported
            // id.
            validateHeaderFooterTemplate(item);
        }

        @Override
        public HeaderFooterBuilder getBuilder() {
            // Returning this gives the generic base builder the concrete type, so chained calls
            // keep HeaderFooterBuilder.
            return this;
        }
    }

    @Override
    public HeaderFooterBuilder getRatedDescriptiveHeaderFooterTemplate(
            int templateId,
            List<RatedDescriptiveImageItem> images,
            TextItem header,
            TextItem footer) {
        return new HeaderFooterBuilder(templateId, images, header, footer);
    }

    private static void validateHeaderFooterTemplate(final RatedDescriptiveHeaderFooterTemplate
                                                             template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Only 47 is accepted. Any other id, for example 12, throws "template id (12) is not
            // compatible with LauncherRatedDescriptiveBuilderFactory".
            case 47:
                TemplateUtils.checkLargeImagePath(template.getImages());
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId()
                        + ") is not compatible with " + LauncherRatedDescriptiveBuilderFactory.class.getSimpleName());
        }
    }

}
