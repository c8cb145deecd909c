/*
 * Supplies builders for templates that carry no item list: a bare template, one with header lines,
 * one with header and footer, and a section template with a top and a back text line. Each
 * builder's create wraps itself in the matching template. Its validate calls a static check that
 * looks only at the template id, so header, footer and text item content are not checked in this
 * class. Factory methods return builders for the bare, header and header-footer kinds.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;

public class LauncherEmptyBuilderFactory implements EmptyTemplateFactory {
    /**
     * Builder for a template with header lines and a footer; validate accepts only id 96.
     */
    public static class HeaderFooterTemplateBuilder extends EmptyHeaderFooterTemplate.Builder<EmptyHeaderFooterTemplate, HeaderFooterTemplateBuilder> {
        public HeaderFooterTemplateBuilder(int templateId, final TextItem headerLines, final TextItem footer) {
            super(templateId, headerLines, footer);
        }

        @Override
        public EmptyHeaderFooterTemplate create() {
            return new EmptyHeaderFooterTemplate(this);
        }

        @Override
        public void validate(final EmptyHeaderFooterTemplate template) throws ValidationException {
            LauncherEmptyBuilderFactory.validateEmptyHeaderFooterTemplate(template);
        }

        @Override
        public HeaderFooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder for a header-only template. Its id must be one of the eight listed in
     * validateEmptyHeaderTemplate.
     */
    public static class HeaderTemplateBuilder extends EmptyHeaderTemplate.Builder<EmptyHeaderTemplate, HeaderTemplateBuilder> {
        public HeaderTemplateBuilder(int templateId, final TextItem headerLines) {
            super(templateId, headerLines);
        }

        @Override
        public EmptyHeaderTemplate create() {
            return new EmptyHeaderTemplate(this);
        }

        @Override
        public void validate(final EmptyHeaderTemplate template) throws ValidationException {
            LauncherEmptyBuilderFactory.validateEmptyHeaderTemplate(template);
        }

        @Override
        public HeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder for a template that holds only an id; validate accepts nine ids.
     */
    public static class TemplateBuilder extends EmptyTemplate.Builder<EmptyTemplate, TemplateBuilder> {
        public TemplateBuilder(int templateId) {
            super(templateId);
        }

        @Override
        public EmptyTemplate create() {
            return new EmptyTemplate(this);
        }

        @Override
        public void validate(final EmptyTemplate template) throws ValidationException {
            LauncherEmptyBuilderFactory.validateEmptyTemplate(template);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder holding a top and a back text item; validate accepts only id 101.
     */
    public static class KindleSectionTemplateBuilder extends KindleSectionTemplate.Builder<KindleSectionTemplate, KindleSectionTemplateBuilder> {
        public KindleSectionTemplateBuilder(int templateId, TextItem topLineItem, TextItem backLineItem) {
            super(templateId, topLineItem, backLineItem);
        }

        @Override
        public KindleSectionTemplate create() {
            return new KindleSectionTemplate(this);
        }

        @Override
        public void validate(KindleSectionTemplate template) throws ValidationException {
            LauncherEmptyBuilderFactory.validateKindleSectionTemplate(template);
        }

        @Override
        public KindleSectionTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Compares against a single id. Any other value, such as 95, throws with that id in the
     * message.
     */
    private static void validateEmptyHeaderFooterTemplate(final EmptyHeaderFooterTemplate template) throws ValidationException {
        if (template.getTemplateId() != 96) {
            throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                    "compatible with LauncherEmptyBuilderFactory EmptyHeaderTemplate.");
        }
    }

    /**
     * The fall-through cases share one break, so each listed id passes with no further check. For
     * example, 123 passes while 124 throws here.
     */
    private static void validateEmptyHeaderTemplate(final EmptyHeaderTemplate template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 87:
            case 88:
            case 123:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                        "compatible with LauncherEmptyBuilderFactory EmptyHeaderTemplate.");
        }
    }

    /**
     * Same pattern as the header check, but with its own id list. For example, 124 passes here
     * even though the header check rejects it.
     */
    private static void validateEmptyTemplate(final EmptyTemplate template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 46:
            case 49:
            case 50:
            case 57:
            case 58:
            case 60:
            case 71:
            case 85:
            case 124:
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                        "compatible with LauncherEmptyBuilderFactory EmptyTemplate.");
        }
    }

    /**
     * Accepts only 101. A builder given any other id fails validation whatever its text items
     * hold.
     */
    private static void validateKindleSectionTemplate(KindleSectionTemplate template) throws ValidationException {
        if (template.getTemplateId() != 101) {
            throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                    "compatible with LauncherEmptyBuilderFactory EmptyHeaderTemplate.");
        }
    }

    /**
     * The factory methods do no checking; the id and text items go straight into the builder.
     */
    @Override
    public EmptyHeaderTemplate.Builder getEmptyHeaderTemplate(int templateId, final TextItem headerLines) {
        return new HeaderTemplateBuilder(templateId, headerLines);
    }

    @Override
    public EmptyHeaderFooterTemplate.Builder getEmptyHeaderFooterTemplate(int templateId, final TextItem headerLines, final TextItem footer) {
        return new HeaderFooterTemplateBuilder(templateId, headerLines, footer);
    }

    @Override
    public EmptyTemplate.Builder getEmptyTemplate(int templateId) {
        return new TemplateBuilder(templateId);
    }
}
