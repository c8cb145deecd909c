package com.amazon.firecard.template;

import java.util.List;

/**
 * Specifies an interface for creating Template builders of type TextualImageEditorialTemplate.
 */
public interface TextualImageEditorialBuilderFactory {

    /**
     * Construct a new Builder instance.
     *
     * @param id The id of the template.
     * @param items The items of the template.
     * @param headerItem The header TextItem to display.
     * @param titleItem The title TextItem to display.
     * @param overlayType The overlay type to display.
     * @param footerItem The footer TextItem to display.
     *
     * @return a TextualImageEditorialImageHeaderFooterTemplate.Builder instance.
     */
    TextualImageEditorialImageHeaderFooterTemplate.Builder
    getTextualImageEditorialImageHeaderFooterTemplateBuilder(int id,
                                                             List<ImageItem> items,
                                                             TextItem headerItem,
                                                             TextItem titleItem,
                                                             String overlayType,
                                                             TextItem footerItem);
}
