/*
 * Declares how callers get builders for the four editorial layouts whose items are plain
 * ImageItems: no header or footer, footer only, header only, and both. Each method returns a raw
 * Builder preset with the template id, the editorial item, the item list and the layout's
 * TextItems. Optional values such as the background color are set on it afterwards.
 */
package com.amazon.firecard.template;

import java.util.List;

/**
 * Implementations have to return concrete subclasses, because every editorial Builder is abstract.
 * With raw return types, the template and builder type parameters are unchecked at the call site.
 * The interface mirrors EditorialDescriptiveTemplateFactory and differs only in the item type.
 */
public interface EditorialTemplateFactory {

    /**
     * Get a new EditorialTemplate Builder initialized with a list of ImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of ImageItems
     * @return EditorialTemplate Builder
     */
    public EditorialTemplate.Builder getEditorialTemplate(final int templateId, final ImageItem editorialItem, final List<ImageItem> items);

    /**
     * Get a new EditorialFooterTemplate Builder initialized with a list of ImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of ImageItems
     * @param footer The footer, a TextItem to be displayed at the footer of the template
     * @return EditorialFooterTemplate Builder
     */
    public EditorialFooterTemplate.Builder getEditorialFooterTemplate(final int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem footer);

    /**
     * Get a new EditorialHeaderTemplate Builder initialized with a list of ImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of ImageItems
     * @param header The header, a TextItem to be displayed at the header of the template
     * @return EditorialHeaderTemplate Builder
     */
    public EditorialHeaderTemplate.Builder getEditorialHeaderTemplate(final int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem header);

    /**
     * Get a new EditorialHeaderFooterTemplate Builder initialized with a list of ImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of ImageItems
     * @param header The header, a TextItem to be displayed at the top of the template
     * @param footer The footer, a TextItem to be displayed at the bottom of the template
     * @return EditorialHeaderFooterTemplate Builder
     */
    public EditorialHeaderFooterTemplate.Builder getEditorialHeaderFooterTemplate(final int templateId, final ImageItem editorialItem, final List<ImageItem> items, final TextItem header, final TextItem footer);
}
