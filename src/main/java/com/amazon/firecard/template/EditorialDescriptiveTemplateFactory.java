/*
 * Declares how callers get builders for the four editorial layouts whose items are
 * DescriptiveImageItems: plain, footer only, header only, and header plus footer. Each method
 * returns a raw Builder that already holds the template id, the editorial item and the item list,
 * plus whichever TextItems that layout has. The caller may then set the optional background color
 * before building.
 */
package com.amazon.firecard.template;

import java.util.List;

/**
 * Implementations must return concrete subclasses, since each of these Builders is abstract.
 * Because the return types are raw, the template and builder type parameters go unchecked at the
 * call site, and chained calls such as withBackgroundColor also come back raw. Header and footer
 * arguments map to the same-named builder constructor arguments.
 */
public interface EditorialDescriptiveTemplateFactory {

    /**
     * Get a new EditorialDescriptiveTemplate Builder initialized with a list of DescriptiveImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of DescriptiveImageItems
     * @return EditorialDescriptiveTemplate Builder
     */
    public EditorialDescriptiveTemplate.Builder getEditorialDescriptiveTemplate(final int templateId, final ImageItem editorialItem, final List<DescriptiveImageItem> items);

    /**
     * Get a new EditorialDescriptiveFooterTemplate Builder initialized with a list of DescriptiveImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of DescriptiveImageItems
     * @param footer The footer, a TextItem to be displayed at the footer of the template
     * @return EditorialDescriptiveFooterTemplate Builder
     */
    public EditorialDescriptiveFooterTemplate.Builder getEditorialDescriptiveFooterTemplate(final int templateId, final ImageItem editorialItem, final List<DescriptiveImageItem> items, final TextItem footer);

    /**
     * Get a new EditorialDescriptiveHeaderTemplate Builder initialized with a list of DescriptiveImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of DescriptiveImageItems
     * @param header The header, a TextItem to be displayed at the header of the template
     * @return EditorialDescriptiveHeaderTemplate Builder
     */
    public EditorialDescriptiveHeaderTemplate.Builder getEditorialDescriptiveHeaderTemplate(final int templateId, final ImageItem editorialItem, final List<DescriptiveImageItem> items, final TextItem header);

    /**
     * Get a new EditorialDescriptiveHeaderFooterTemplate Builder initialized with a list of DescriptiveImageItems.
     *
     * @param templateId The ID of the template.
     * @param editorialItem The editorial item
     * @param items The list of DescriptiveImageItems
     * @param header The header, a TextItem to be displayed at the top of the template
     * @param footer The footer, a TextItem to be displayed at the bottom of the template
     * @return EditorialDescriptiveHeaderFooterTemplate Builder
     */
    public EditorialDescriptiveHeaderFooterTemplate.Builder getEditorialDescriptiveHeaderFooterTemplate(final int templateId, final ImageItem editorialItem, final List<DescriptiveImageItem> items, final TextItem header, final TextItem footer);
}
