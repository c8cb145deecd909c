/*
 * Supplies drawer-template builders whose validation accepts only template id 86, a non-null main
 * template, at least one page key, and pages whose first cell is Copyable.
 * getPagedDrawerTemplateBuilder hands out a TemplateBuilder. Its create wraps the builder in a
 * DrawerTemplate, and its validate delegates to the shared static validateTemplate.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.Copyable;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

public class LauncherDrawerBuilderFactory implements DrawerTemplateFactory {
    public static class TemplateBuilder extends DrawerTemplate.Builder<DrawerTemplate, TemplateBuilder> {
        public TemplateBuilder(int templateId, Template mainTemplate) {
            super(templateId, mainTemplate);
        }

        @Override
        public DrawerTemplate create() {
            return new DrawerTemplate(this);
        }

        @Override
        public void validate(final DrawerTemplate template) throws ValidationException {
            LauncherDrawerBuilderFactory.validateTemplate(template);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * The page loop runs before the id check, so a template with a non-Copyable first cell fails
     * on that message even when its id is also wrong. A page with an empty cell list passes the
     * loop.
     */
    private static void validateTemplate(final DrawerTemplate template) throws ValidationException {
        for (final List<Cell> cells : template.getPages().values()) {
            if (!cells.isEmpty() && !(cells.get(0) instanceof Copyable)) {
                throw new ValidationException("Each page in a DrawerTemplate can only contain a " +
                        "list of Copyable items.");
            }
        }

        if (template.getTemplateId() != 86) {
            throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                    "compatible with " + LauncherTextBuilderFactory.class.getSimpleName());
        }

        ValidationUtils.checkNotNull(template.getMainTemplate(), "drawer main template");
        ValidationUtils.checkNotEmpty(template.getPages().keySet(), "drawer page keys");
    }

    @Override
    public DrawerTemplate.Builder getPagedDrawerTemplateBuilder(int templateId, Template mainTemplate) {
        return new TemplateBuilder(templateId, mainTemplate);
    }
}
