/*
 * Declares one factory method per layout of descriptive image items: plain, with a header, with a
 * footer, and with both. Each method takes a template id and the item list, plus the header and/or
 * footer TextItem that layout needs. Each returns that template's builder type, leaving the
 * concrete builder class to the implementer; the caller then finishes and builds the template
 * through that builder.
 */
package com.amazon.firecard.template;

import java.util.List;

/**
 * In every method the templateId comes first and is the identifier the builder gives its template,
 * as DescriptiveImageTemplate.Builder does by passing it to its parent.
 */
public interface DescriptiveTemplateFactory {

    /**
     * Create a new {@link DescriptiveImageHeaderFooterTemplate.Builder} object.
     *
     * @param items Items to be added on the {@link DescriptiveImageHeaderFooterTemplate}
     * @param header Header to be added on the {@link DescriptiveImageHeaderFooterTemplate}
     * @param footer Footer to be added on the {@link DescriptiveImageHeaderFooterTemplate}
     * @return {@link DescriptiveImageHeaderFooterTemplate.Builder} object.
     */
    DescriptiveImageHeaderFooterTemplate.Builder getDescriptiveHeaderFooterTemplate(int templateId, List<DescriptiveImageItem> items,
                                                                             TextItem header, TextItem footer);

    /**
     * Create a new {@link DescriptiveImageHeaderTemplate.Builder} object.
     *
     * @param items Items to be added on the {@link DescriptiveImageHeaderTemplate}
     * @param header Header to be added on the {@link DescriptiveImageHeaderTemplate}
     * @return {@link DescriptiveImageHeaderTemplate.Builder} object.
     */
    DescriptiveImageHeaderTemplate.Builder getDescriptiveImageHeaderTemplate(int templateId, List<DescriptiveImageItem> items,
                                                                             TextItem header);


    /**
     * Create a new {@link DescriptiveImageFooterTemplate.Builder} object.
     *
     * @param items Items to be added on the {@link DescriptiveImageFooterTemplate}
     * @param footer Footer to be added on the {@link DescriptiveImageFooterTemplate}
     * @return {@link DescriptiveImageFooterTemplate.Builder} object.
     */
    DescriptiveImageFooterTemplate.Builder getDescriptiveImageFooterTemplate(int templateId, List<DescriptiveImageItem> items,
                                                                          TextItem footer);

    /**
     * Create a new {@link DescriptiveImageTemplate.Builder} object.
     *
     * @param items Items to be added on the {@link DescriptiveImageTemplate}
     * @return {@link DescriptiveImageTemplate.Builder} object.
     */
    DescriptiveImageTemplate.Builder getDescriptiveImageTemplate(int templateId, List<DescriptiveImageItem> items);
}
