package com.amazon.firecard.template;

/**
 * TextTemplateFactory specifies an interface for creating TextTemplate or MultiTextTemplate builders.
 *
 */
public interface TextTemplateFactory {

    /**
     * Construct a new TextTemplate.Builder instance.
     * @param id the id of the template.
     * @param textItem the TextItem to display.
     * @return a TextTemplate.Builder instance.
     */
    TextTemplate.Builder getTextTemplate(int id, TextItem textItem);

    /**
     * Construct a new MultiTextTemplate.Builder instance.
     * @param id the id of the template.
     * @return a MultiTextTemplate.Builder instance.
     */
    MultiTextTemplate.Builder getMultiTextTemplate(int id);
}
