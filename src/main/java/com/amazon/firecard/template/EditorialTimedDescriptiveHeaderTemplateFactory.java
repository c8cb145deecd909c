/*
 * Declares the single way to get an EditorialTimedDescriptiveHeaderTemplate builder, preset with
 * the id, editorial item, timed items and header.
 */
package com.amazon.firecard.template;

import java.util.List;

/**
 * An implementation must return a concrete subclass, as that Builder is abstract, and the raw
 * return type leaves its type parameters unchecked.
 */
public interface EditorialTimedDescriptiveHeaderTemplateFactory {

    /**
     * Get a new EditorialTimedDescriptiveHeaderTemplate Builder initialized with an editorial item, a list of TimedDescriptiveImageItems, and a header item.
     *
     * @param templateId The Id to be assigned to the EditorialTimedDescriptiveHeaderTemplate.
     * @param editorialItem The editorial ImageItem to be displayed
     * @param items The list of TimedDescriptiveImageItems of the template.
     * @param header The header TextItem to be displayed
     * @return EditorialTimedDescriptiveHeaderTemplate Builder
     */
    public EditorialTimedDescriptiveHeaderTemplate.Builder getEditorialTimedDescriptiveHeaderTemplate(final int templateId, final ImageItem editorialItem, final List<TimedDescriptiveImageItem> items, final TextItem header);
}
