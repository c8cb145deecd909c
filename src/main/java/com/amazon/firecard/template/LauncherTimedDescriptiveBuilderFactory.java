/*
 * Builds timed descriptive templates in two forms, header-footer and header with tail action, and
 * checks both with one shared id rule. Only the header-footer builder has a factory method here;
 * the tail action builder is public and must be constructed directly. Both validate methods
 * require non-empty items and then call validateTemplate before checking the header.
 * validateTemplate accepts ids 74 and 107 and checks large image paths. The footer is optional:
 * when present it must have lines.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Factory for Timed Descriptive Templates.
 */
public class LauncherTimedDescriptiveBuilderFactory implements TimedDescriptiveTemplateFactory {

    /*
     * Builder for Timed Descriptive Header Footer template.
     */
    public static class TemplateBuilder extends TimedDescriptiveHeaderFooterTemplate.Builder<
            TimedDescriptiveHeaderFooterTemplate,
            TemplateBuilder> {

        /**
         * The footer argument may be null, because validate treats a missing footer as allowed.
         */
        public TemplateBuilder(int templateId,
                               List<TimedDescriptiveImageItem> items,
                               TextItem header,
                               TextItem footer) {
            super(templateId, items, header, footer);
        }

        @Override
        public TimedDescriptiveHeaderFooterTemplate create() {
            // getBuilder() returns this, so the template is built from this same builder.
            return new TimedDescriptiveHeaderFooterTemplate(getBuilder());
        }

        @Override
        public void validate(TimedDescriptiveHeaderFooterTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "TimedDescriptiveImageItems");
            // Unlike the other factories, the id check runs before the header check. An
            // unsupported id is therefore reported even when the header is also missing.
            validateTemplate(template);
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            // A null footer is skipped. A footer that is present but has an empty lines list
            // fails.
            if (template.getFooter() != null) {
                ValidationUtils.checkNotEmpty(template.getFooter().lines(), "footer lines");
            }
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder for Timed Descriptive Header Tail Action template.
     */
    public static class TimedDescriptiveHeaderTailActionTemplateBuilder extends TimedDescriptiveHeaderTailActionTemplate.Builder<
            TimedDescriptiveHeaderTailActionTemplate,
            TimedDescriptiveHeaderTailActionTemplateBuilder> {

        public TimedDescriptiveHeaderTailActionTemplateBuilder(int templateId,
                                                               List<TimedDescriptiveImageItem> items,
                                                               TextItem header) {
            // This template has no footer parameter; it takes only the id, items and header.
            super(templateId, items, header);
        }

        @Override
        public TimedDescriptiveHeaderTailActionTemplate create() {
            return new TimedDescriptiveHeaderTailActionTemplate(getBuilder());
        }

        @Override
        public void validate(TimedDescriptiveHeaderTailActionTemplate template) throws ValidationException {
            // Same order as the header-footer builder: items first, then id, then header.
            ValidationUtils.checkNotEmpty(template.getItems(), "TimedDescriptiveImageItems");
            validateTemplate(template);
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
        }

        @Override
        public TimedDescriptiveHeaderTailActionTemplateBuilder getBuilder() {
            return this;
        }
    }

    @Override
    public TemplateBuilder getTimedDescriptiveHeaderFooterTemplate(int templateId,
                                                                   List<TimedDescriptiveImageItem> items,
                                                                   TextItem header,
                                                                   TextItem footer) {
        return new TemplateBuilder(templateId, items, header, footer);
    }

    /**
     * Typed as BaseHeaderTemplate<?> so both timed descriptive template types can use it. Both
     * therefore accept the same ids, 74 and 107.
     */
    private static void validateTemplate(BaseHeaderTemplate<?> template)
            throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Ids 74 and 107 fall through to the same large image path check on getImages().
            case 74:
                // fall through
            case 107:
                TemplateUtils.checkLargeImagePath(template.getImages());
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ""
                        + ") is not compatible with "
                        + LauncherTimedDescriptiveBuilderFactory.class.getSimpleName());
        }
    }
}
