package com.amazon.firecard.template;

import java.util.List;

/**
 * Interface providing access to methods that create tagged templates.
 */
public interface TaggedTemplateFactory {

    /**
     * Creates a Header/Footer template builder containing tagged items
     * (a main item and tags).
     *
     * @see TaggedHeaderFooterTemplate
     */
    TaggedHeaderFooterTemplate.Builder getTaggedHeaderFooterTemplate(int nbItemsCount,
            List<TaggedItem> items, TextItem header, TextItem footer);
}
