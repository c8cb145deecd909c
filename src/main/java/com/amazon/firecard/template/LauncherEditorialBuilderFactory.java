/*
 * Supplies builders for four editorial template kinds, each holding an editorial image item and a
 * list of image items: plain, with footer, with header, and with header and footer. Each builder's
 * create wraps itself in the matching template. Its validate first checks the parts that kind
 * carries, then calls the shared validateTemplate, which limits the template id to a fixed set and
 * checks the large image paths of the items. The four factory methods only construct the matching
 * builder from their arguments, so every rule lives in the validate methods.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

public class LauncherEditorialBuilderFactory implements EditorialTemplateFactory {
    /**
     * Builder for the plain editorial template, which has no header or footer to check.
     */
    public static class TemplateBuilder extends EditorialTemplate.Builder<EditorialTemplate, TemplateBuilder> {
        public TemplateBuilder(int templateId, final ImageItem editorialItem, final List<ImageItem> imageItems) {
            super(templateId, editorialItem, imageItems);
        }

        @Override
        public EditorialTemplate create() {
            return new EditorialTemplate(this);
        }

        @Override
        public void validate(final EditorialTemplate template) throws ValidationException {
            // The items are checked for emptiness here, before validateTemplate walks them for
            // large image paths.
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getEditorialItem(), "Editorial");
            LauncherEditorialBuilderFactory.validateTemplate(template);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that adds a footer text item, which must be present and hold at least one line.
     */
    public static class FooterTemplateBuilder extends EditorialFooterTemplate.Builder<EditorialFooterTemplate, FooterTemplateBuilder> {
        public FooterTemplateBuilder(int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem footer) {
            super(templateId, editorialItem, items, footer);
        }

        @Override
        public EditorialFooterTemplate create() {
            return new EditorialFooterTemplate(this);
        }

        @Override
        public void validate(final EditorialFooterTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getEditorialItem(), "Editorial");
            // The footer null check comes before lines() is read from it, so a missing footer is
            // reported under "footer" instead of reaching that call.
            ValidationUtils.checkNotNull(template.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(template.getFooter().lines(), "footer lines");
            LauncherEditorialBuilderFactory.validateTemplate(template);
        }

        @Override
        public FooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    public static class HeaderFooterTemplateBuilder extends EditorialHeaderFooterTemplate.Builder<EditorialHeaderFooterTemplate, HeaderFooterTemplateBuilder> {
        public HeaderFooterTemplateBuilder(int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem headerLines,
                                    final TextItem footer) {
            super(templateId, editorialItem, items, headerLines, footer);
        }

        @Override
        public EditorialHeaderFooterTemplate create() {
            return new EditorialHeaderFooterTemplate(this);
        }

        @Override
        public void validate(final EditorialHeaderFooterTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getEditorialItem(), "Editorial");
            // Header and footer are each checked first for presence and then for at least one
            // line, in the same order as the header-only and footer-only builders.
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            ValidationUtils.checkNotNull(template.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(template.getFooter().lines(), "footer lines");
            LauncherEditorialBuilderFactory.validateTemplate(template);
        }

        @Override
        public HeaderFooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that adds header lines, which must be present and non-empty.
     */
    public static class HeaderTemplateBuilder extends EditorialHeaderTemplate.Builder<EditorialHeaderTemplate, HeaderTemplateBuilder> {
        public HeaderTemplateBuilder(int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem headerLines) {
            super(templateId, editorialItem, items, headerLines);
        }

        @Override
        public EditorialHeaderTemplate create() {
            return new EditorialHeaderTemplate(this);
        }

        @Override
        public void validate(final EditorialHeaderTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getEditorialItem(), "Editorial");
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            LauncherEditorialBuilderFactory.validateTemplate(template);
        }

        @Override
        public HeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Takes BaseItemTemplate<ImageItem> so that all four editorial kinds can share it. It accepts
     * ids 81, 82, 89, 90, 91 and 92. Any other id, e.g. 83, throws "template id (83) is not
     * compatible with EditorialTemplateFactory" before any image is looked at.
     */
    private static void validateTemplate(final BaseItemTemplate<ImageItem> template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 81:
            case 82:
            case 89:
            case 90:
            case 91:
            case 92:
                break;
            default:
                throw new ValidationException(String.format("template id (%s) is not " +
                        "compatible with %s", template.getTemplateId(), EditorialTemplateFactory.class.getSimpleName()));
        }
        // Only reached for an accepted id. Only the list from getItems is passed here, not the
        // editorial item.
        TemplateUtils.checkLargeImagePath(template.getItems());
    }

    /**
     * Hands the arguments straight to the builder; nothing is checked until validate runs.
     */
    @Override
    public TemplateBuilder getEditorialTemplate(int templateId, final ImageItem editorialItem, final List<ImageItem> items) {
        return new TemplateBuilder(templateId, editorialItem, items);
    }

    @Override
    public FooterTemplateBuilder getEditorialFooterTemplate(int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem footer) {
        return new FooterTemplateBuilder(templateId, editorialItem, items, footer);
    }

    @Override
    public HeaderTemplateBuilder getEditorialHeaderTemplate(int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem headerLines) {
        return new HeaderTemplateBuilder(templateId, editorialItem, items, headerLines);
    }

    @Override
    public HeaderFooterTemplateBuilder getEditorialHeaderFooterTemplate(int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem headerLines, final TextItem footer) {
        return new HeaderFooterTemplateBuilder(templateId, editorialItem, items, headerLines, footer);
    }
}
