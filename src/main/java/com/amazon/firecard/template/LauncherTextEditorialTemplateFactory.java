/*
 * Builds text editorial header templates in two forms, one over descriptive image items and one
 * over plain image items, and checks them against launcher ids. This factory implements no
 * interface; its two methods simply return new builders. Each builder's validate runs an id
 * switch. The descriptive switch accepts 113, 115, 116, 117 and 118, and the image switch accepts
 * 112 and 114. Both then call validateTemplate. validateTemplate checks large image paths and
 * requires a non-empty item list. It also requires that editorial text and link are not both null.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Factory for Text Editorial template builders.
 */
public class LauncherTextEditorialTemplateFactory {

    /**
     * Builder for Text Editorial Descriptive HeaderTemplate.
     */
    public static class TextEditorialDescriptiveHeaderTemplateBuilder extends TextEditorialDescriptiveHeaderTemplate.Builder<
        TextEditorialDescriptiveHeaderTemplate,
        TextEditorialDescriptiveHeaderTemplateBuilder> {

        /**
         * The id, items and header are stored by the base builder without checks. Editorial text
         * and link are not taken here.
         */
        public TextEditorialDescriptiveHeaderTemplateBuilder(int templateId,
            List<DescriptiveImageItem> items,
            TextItem header) {
            super(templateId, items, header);
        }

        @Override
        public TextEditorialDescriptiveHeaderTemplate create() {
            return new TextEditorialDescriptiveHeaderTemplate(this);
        }

        @Override
        public void validate(TextEditorialDescriptiveHeaderTemplate item) throws ValidationException {
            // Everything, including the id, is checked in validateDescriptiveTemplate. The header
            // is not checked in this class.
            validateDescriptiveTemplate(item);
        }

        @Override
        public TextEditorialDescriptiveHeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder for Text Editorial Image HeaderTemplate.
     */
    public static class TextEditorialImageHeaderTemplateBuilder extends TextEditorialImageHeaderTemplate.Builder<
        TextEditorialImageHeaderTemplate,
        TextEditorialImageHeaderTemplateBuilder> {

        /**
         * Takes plain ImageItem entries, where the descriptive builder takes DescriptiveImageItem.
         */
        public TextEditorialImageHeaderTemplateBuilder(int templateId,
            List<ImageItem> items,
            TextItem header) {
            super(templateId, items, header);
        }

        @Override
        public TextEditorialImageHeaderTemplate create() {
            return new TextEditorialImageHeaderTemplate(this);
        }

        @Override
        public void validate(TextEditorialImageHeaderTemplate item) throws ValidationException {
            // Delegates to the image-specific id switch, which then uses the same shared
            // validateTemplate.
            validateImageTemplate(item);
        }

        @Override
        public TextEditorialImageHeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    public TextEditorialDescriptiveHeaderTemplateBuilder getTextEditorialDescriptiveHeaderTemplate(int templateId,
        List<DescriptiveImageItem> items, TextItem header) {
        return new TextEditorialDescriptiveHeaderTemplateBuilder(templateId, items, header);
    }

    public TextEditorialImageHeaderTemplateBuilder getTextEditorialImageHeaderTemplate(int templateId,
        List<ImageItem> items, TextItem header) {
        return new TextEditorialImageHeaderTemplateBuilder(templateId, items, header);
    }

    private static void validateDescriptiveTemplate(final TextEditorialDescriptiveHeaderTemplate
        template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // All five descriptive ids fall through to the same shared checks. Id 114 is not among
            // them, so a descriptive template with id 114 is rejected.
            case 113:
                // fall through
            case 115:
                // fall through
            case 116:
                // fall through
            case 117:
                // fall through
            case 118:
                validateTemplate(template);
                break;
            default:
                // The message names the template class, not this factory. For id 112 it reads
                // "template id (112) is not compatible with
                // TextEditorialDescriptiveHeaderTemplate".
                throw new ValidationException(String.format(
                    "template id (%d) is not compatible with %s",
                    template.getTemplateId(),
                    TextEditorialDescriptiveHeaderTemplate.class.getSimpleName()));
        }
    }

    private static void validateImageTemplate(final TextEditorialImageHeaderTemplate
        template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Ids 112 and 114 are the only image header ids accepted.
            case 112:
                // fall through
            case 114:
                validateTemplate(template);
                break;
            default:
                throw new ValidationException(String.format(
                    "template id (%d) is not compatible with %s",
                    template.getTemplateId(),
                    TextEditorialImageHeaderTemplate.class.getSimpleName()));
        }
    }

    /**
     * The bounded wildcard lets both template kinds share this method, because both are passed in
     * as BaseTextEditorialHeaderTemplate. The image path check runs before the empty-list check,
     * so an empty list reaches checkLargeImagePath first.
     */
    private static void validateTemplate(final BaseTextEditorialHeaderTemplate<? extends ImageItem> template) throws ValidationException {
        TemplateUtils.checkLargeImagePath(template.getItems());
        ValidationUtils.checkNotEmpty(template.getItems(), "Items");
        // at least one of editorial text and link must be set
        if (template.getEditorialText() == null && template.getLink() == null) {
            throw new ValidationException("Editorial text and link cannot both be null.");
        }
    }
}
