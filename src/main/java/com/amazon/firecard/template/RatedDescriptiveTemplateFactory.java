package com.amazon.firecard.template;

import java.util.List;

/**
 * Interface providing access to methods that create templates corresponding
 * to headless templates with {@link RatedDescriptiveImageItem}.
 */
public interface RatedDescriptiveTemplateFactory {

    /**
     * Creates a Header/Footer template builder containing rated items.
     *
     * @see RatedDescriptiveHeaderFooterTemplate
     */
    RatedDescriptiveHeaderFooterTemplate.Builder getRatedDescriptiveHeaderFooterTemplate(
            int nbItemsCount,
            List<RatedDescriptiveImageItem> items,
            TextItem header,
            TextItem footer);
}
