/*
 * Supplies one builder for a playback-descriptive template made of PlayBackDescriptiveImageItem
 * entries. Its validate requires a non-empty item list. Then validateTemplate accepts only
 * template id 51 and checks large image paths. getPlayBackDescriptiveTemplate only constructs the
 * builder.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

public class LauncherPlayBackDescriptiveBuilderFactory implements PlayBackDescriptiveTemplateFactory {
    public static class TemplateBuilder extends PlayBackDescriptiveTemplate.Builder<PlayBackDescriptiveTemplate, TemplateBuilder> {
        public TemplateBuilder(int templateId, final List<PlayBackDescriptiveImageItem> playBackDescriptiveImageItems) {
            super(templateId, playBackDescriptiveImageItems);
        }

        @Override
        public PlayBackDescriptiveTemplate create() {
            return new PlayBackDescriptiveTemplate(this);
        }

        @Override
        public void validate(final PlayBackDescriptiveTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "PlayBackDescriptiveImageItems");
            LauncherPlayBackDescriptiveBuilderFactory.validateTemplate(template);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Any id but 51 throws before the image check. The image check reads getImages, while the
     * emptiness check in validate reads getItems.
     */
    private static void validateTemplate(final PlayBackDescriptiveTemplate template) throws ValidationException {
        if(template.getTemplateId() != 51) {
            throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                    "compatible with LauncherPlayBackDescriptiveBuilderFactory");
        }
        TemplateUtils.checkLargeImagePath(template.getImages());
    }

    @Override
    public TemplateBuilder getPlayBackDescriptiveTemplate(int templateId, List<PlayBackDescriptiveImageItem> playBackDescriptiveImageItems) {
        return new TemplateBuilder(templateId, playBackDescriptiveImageItems);
    }
}
