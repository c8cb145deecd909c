/*
 * Builds editorial timed descriptive header templates, which hold one editorial image item
 * alongside a list of timed descriptive items. The factory method passes the id, editorial item,
 * items and header to a TemplateBuilder. The builder's validate requires non-empty items, a
 * non-null editorial item and a header with lines. It then accepts only id 93, which gets the
 * large image path check on getImages().
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

public class LauncherTimedDescriptiveEditorialBuilderFactory implements EditorialTimedDescriptiveHeaderTemplateFactory {

    /**
     * Builder for Editorial Timed Descriptive Header template.
     */
    public static class TemplateBuilder extends EditorialTimedDescriptiveHeaderTemplate.Builder<
            EditorialTimedDescriptiveHeaderTemplate,
            TemplateBuilder> {

        /**
         * The editorial image is passed before the item list, in the same order as the factory
         * method.
         */
        public TemplateBuilder(int templateId,
                               ImageItem editorial,
                               List<TimedDescriptiveImageItem> items,
                               TextItem header) {
            super(templateId, editorial, items, header);
        }

        @Override
        public EditorialTimedDescriptiveHeaderTemplate create() {
            return new EditorialTimedDescriptiveHeaderTemplate(this);
        }

        @Override
        public void validate(EditorialTimedDescriptiveHeaderTemplate item) throws ValidationException {
            // The editorial item is checked only for null; no field inside it is inspected here.
            ValidationUtils.checkNotEmpty(item.getItems(), "Items");
            ValidationUtils.checkNotNull(item.getEditorialItem(), "Editorial");
            ValidationUtils.checkNotNull(item.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(item.getHeaderLines().lines(), "header lines");
            // The id check runs after every content rule.
            validateTemplate(item);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    @Override
    public TemplateBuilder getEditorialTimedDescriptiveHeaderTemplate(int templateId,
                                                                      ImageItem editorial,
                                                                      List<TimedDescriptiveImageItem> items,
                                                                      TextItem header) {
        return new TemplateBuilder(templateId, editorial, items, header);
    }

    private static void validateTemplate(final EditorialTimedDescriptiveHeaderTemplate
                                                     template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Id 93 is the only accepted id.
            case 93:
                TemplateUtils.checkLargeImagePath(template.getImages());
                break;
            default:
                // The message names LauncherTimedDescriptiveBuilderFactory. For id 5 it reads
                // "template id (5) is not compatible with LauncherTimedDescriptiveBuilderFactory".
                throw new ValidationException("template id (" + template.getTemplateId() + ""
                        + ") is not compatible with "
                        + LauncherTimedDescriptiveBuilderFactory.class.getSimpleName());
        }
    }
}
