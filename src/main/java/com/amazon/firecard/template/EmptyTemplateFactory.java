/*
 * Declares how callers get builders for the three empty layouts: no header or footer, header only,
 * and header plus footer, each preset with the template id and any TextItems.
 */
package com.amazon.firecard.template;

/**
 * The returned Builders are abstract and raw, so implementations supply concrete subclasses, and
 * call sites get no type checking on their parameters.
 */
public interface EmptyTemplateFactory {

    /**
     * Get a new EmptyTemplate Builder.
     *
     * @param templateId The ID of the template.
     * @return EmptyTemplate Builder
     */
    public EmptyTemplate.Builder getEmptyTemplate(final int templateId);

    /**
     * Get a new EmptyHeaderTemplate Builder.
     *
     * @param templateId The ID of the template.
     * @param header The header, a TextItem to be displayed at the header of the template.
     * @return EmptyHeaderTemplate Builder
     */
    public EmptyHeaderTemplate.Builder getEmptyHeaderTemplate(final int templateId, final TextItem header);

    /**
     * Get a new EmptyHeaderFooterTemplate Builder.
     *
     * @param templateId The ID of the template.
     * @param header The header, a TextItem to be displayed at the top of the template
     * @param footer The footer, a TextItem to be displayed at the bottom of the template
     * @return EmptyHeaderFooterTemplate Builder
     */
    public EmptyHeaderFooterTemplate.Builder getEmptyHeaderFooterTemplate(final int templateId, final TextItem header, final TextItem footer);

}
