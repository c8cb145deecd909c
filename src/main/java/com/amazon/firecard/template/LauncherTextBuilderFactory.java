/*
 * Builds text-only templates in two forms and accepts each only under launcher template ids.
 * getMultiTextTemplate returns a builder seeded with just an id. getTextTemplate returns a builder
 * seeded with an id and one TextItem. Each builder's validate goes straight to an id switch. The
 * multi-text switch accepts only 95 and checks nothing else. The text switch fixes the line count
 * for 56 and 59, accepts 63 as is, and rejects any other id.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

public class LauncherTextBuilderFactory implements TextTemplateFactory {

    /**
     * Builder for Text Only template.
     */
    public static class MultiTextTemplateBuilder extends MultiTextTemplate.Builder<
            MultiTextTemplate,
            MultiTextTemplateBuilder> {

        /**
         * Only the id is given here; any other content comes through the base builder.
         */
        public MultiTextTemplateBuilder(int templateId) {
            super(templateId);
        }

        @Override
        public MultiTextTemplate create() {
            return new MultiTextTemplate(this);
        }

        @Override
        public void validate(MultiTextTemplate item) throws ValidationException {
            // Only the id is checked for multi-text templates; their content is not inspected.
            validateMultiTextTemplate(item);
        }

        @Override
        public MultiTextTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder for Text TextTemplate.
     */
    public static class TemplateBuilder extends TextTemplate.Builder<
            TextTemplate,
            TemplateBuilder> {

        public TemplateBuilder(int templateId, TextItem text) {
            // The TextItem goes to the base builder as is. Null is not rejected at this point.
            super(templateId, text);
        }

        @Override
        public TextTemplate create() {
            return new TextTemplate(this);
        }

        @Override
        public void validate(TextTemplate item) throws ValidationException {
            // Validation depends only on the template id and the number of lines in its text.
            validateTextTemplate(item);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    @Override
    public MultiTextTemplateBuilder getMultiTextTemplate(int templateId) {
        return new MultiTextTemplateBuilder(templateId);
    }

    @Override
    public TemplateBuilder getTextTemplate(
            int templateId,
            TextItem text) {
        return new TemplateBuilder(templateId, text);
    }

    private static void validateMultiTextTemplate(final MultiTextTemplate
                                                          template) throws ValidationException {

        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Id 95 is the only accepted multi-text id and passes with no further checks.
            case 95:
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId()
                        + ") is not compatible with " + LauncherTextBuilderFactory.class.getSimpleName());
        }
    }

    private static void validateTextTemplate(final TextTemplate
                                                         template) throws ValidationException {
        final int templateId = template.getTemplateId();
        switch (templateId) {
            // Ids 56 and 59 require an exact line count. getText() and lines() are read without a
            // null check. A template with id 56 and three lines fails checkEqualTo(3, 2, ...) with
            // the expected value given as "2".
            case 56:
                ValidationUtils.checkEqualTo(template.getText().lines().size(), 2,
                        "Lines of text", "2");
                break;
            case 59:
                ValidationUtils.checkEqualTo(template.getText().lines().size(), 3,
                        "Lines of text", "3");
                break;
            // Id 63 accepts any number of lines.
            case 63:
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId()
                        + ") is not compatible with " + LauncherTextBuilderFactory.class.getSimpleName());
        }
    }

}
