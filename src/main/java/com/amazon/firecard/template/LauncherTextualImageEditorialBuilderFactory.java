/*
 * Builds header-footer templates that combine image items with editorial text and an editorial
 * link, and checks them under launcher ids. The factory method passes all six values to a
 * TemplateBuilder, whose create() makes the template. validate requires each part: non-empty
 * items, non-empty editorial text, and a link, header and footer that each have lines. It then
 * accepts only ids 125 and 126 and runs the large image path check on their items.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Factory for Textual Image Editorial Templates.
 */
public class LauncherTextualImageEditorialBuilderFactory implements TextualImageEditorialBuilderFactory {

    /*
     * Builder for Textual Image Editorial HeaderFooterTemplate.
     */
    public static class TemplateBuilder extends TextualImageEditorialImageHeaderFooterTemplate.Builder<
            TextualImageEditorialImageHeaderFooterTemplate,
            TemplateBuilder> {

        /**
         * No argument is checked when the builder is made. All six are validated later, against
         * the created template.
         */
        public TemplateBuilder(int templateId,
                               List<ImageItem> items,
                               TextItem header,
                               TextItem footer,
                               String editorialText,
                               TextItem link) {
            super(templateId, items, header, footer, editorialText, link);
        }

        @Override
        public TextualImageEditorialImageHeaderFooterTemplate create() {
            return new TextualImageEditorialImageHeaderFooterTemplate(this);
        }

        @Override
        public void validate(TextualImageEditorialImageHeaderFooterTemplate item) throws ValidationException {
            // Checks run top to bottom and stop at the first failure. Every null check sits before
            // the lines() call on the same object.
            ValidationUtils.checkNotEmpty(item.getItems(), "Items");
            // Editorial text is a plain String, so it is checked for emptiness directly. The link
            // is a TextItem and needs both a null check and a lines check.
            ValidationUtils.checkNotEmpty(item.getEditorialText(), "editorial text");
            ValidationUtils.checkNotNull(item.getLink(), "editorial link");
            ValidationUtils.checkNotEmpty(item.getLink().lines(), "editorial link lines");
            ValidationUtils.checkNotNull(item.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(item.getHeaderLines().lines(), "header lines");
            ValidationUtils.checkNotNull(item.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(item.getFooter().lines(), "footer lines");
            // The id check runs only after every content rule has passed.
            validateTemplate(item);
        }

        @Override
        public TemplateBuilder getBuilder() {
            // Returns this so chained base builder calls keep the concrete TemplateBuilder type.
            return this;
        }
    }

    @Override
    public TemplateBuilder getTextualImageEditorialImageHeaderFooterTemplateBuilder(int templateId,
                                                                                    List<ImageItem> items,
                                                                                    TextItem header,
                                                                                    TextItem footer,
                                                                                    String editorialText,
                                                                                    TextItem link) {
        return new TemplateBuilder(templateId, items, header, footer, editorialText, link);
    }

    private static void validateTemplate(TextualImageEditorialImageHeaderFooterTemplate
                                                          template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Ids 125 and 126 share the large image path check. Any other id throws.
            case 125:
                // fall through
            case 126:
                TemplateUtils.checkLargeImagePath(template.getItems());
                break;
            default:
                // The id is formatted with %s, so an id of 7 gives "template id (7) is not
                // compatible with TextualImageEditorialImageHeaderFooterTemplate".
                throw new ValidationException(String.format(
                        "template id (%s) is not compatible with %s",
                        template.getTemplateId(), TextualImageEditorialImageHeaderFooterTemplate.class.getSimpleName()));
        }
    }

}
