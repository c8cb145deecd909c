/*
 * Builds tagged header-footer templates and checks them against launcher rules. The factory method
 * returns a HeaderFooterBuilder; create() makes the template and validate() checks it. validate
 * requires a non-empty item list and a header and footer that each have lines. It then passes the
 * tagged items to the image path check, which runs only for ids 17 and 25; every other id is
 * rejected.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

public class LauncherTaggedBuilderFactory implements TaggedTemplateFactory {
    /**
     * Builder for Tagged Header Footer template.
     */
    public static class HeaderFooterBuilder extends TaggedHeaderFooterTemplate.Builder<
            TaggedHeaderFooterTemplate,
            HeaderFooterBuilder> {

        public HeaderFooterBuilder(
                int templateId,
                List<TaggedItem> items,
                TextItem header,
                TextItem footer) {
            super(templateId, items, header, footer);
        }

        @Override
        public TaggedHeaderFooterTemplate create() {
            return new TaggedHeaderFooterTemplate(this);
        }

        @Override
        public void validate(TaggedHeaderFooterTemplate item) throws ValidationException {
            // Checks stop at the first failure. The null check on header and on footer comes
            // before that object's lines() is read.
            ValidationUtils.checkNotEmpty(item.getItems(), "Items");
            ValidationUtils.checkNotNull(item.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(item.getHeaderLines().lines(), "header lines");
            ValidationUtils.checkNotNull(item.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(item.getFooter().lines(), "footer lines");
            // The id check runs after all the content checks.
            validateHeaderFooterTemplate(item);
        }

        @Override
        public HeaderFooterBuilder getBuilder() {
            // Returning this keeps the concrete builder type for calls chained through the generic
            // base.
            return this;
        }
    }

    @Override
    public HeaderFooterBuilder getTaggedHeaderFooterTemplate(
            int templateId,
            List<TaggedItem> items,
            TextItem text,
            TextItem footer) {
        // The parameter named text is passed in the header position of the builder.
        return new HeaderFooterBuilder(templateId, items, text, footer);
    }

    private static void validateHeaderFooterTemplate(final TaggedHeaderFooterTemplate
                                                             template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Ids 17 and 25 share one branch. Both check the large and small image paths of each
            // tagged item.
            case 17:
                // fall through
            case 25:
                TemplateUtils.checkLargeAndSmallImagePathForTaggedItems(template.getItems());
                break;
            default:
                // For an unsupported id such as 9, the message reads "template id (9) is not
                // compatible with LauncherTaggedBuilderFactory".
                throw new ValidationException("template id (" + template.getTemplateId() + ""
                        + ") is not compatible with "
                        + LauncherTaggedBuilderFactory.class.getSimpleName());
        }
    }
}
