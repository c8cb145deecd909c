package com.amazon.firecard.template;

/**
 * Gives access to a template's editorial text and its link text without depending on the concrete
 * template class.
 */
public interface TextEditorialDisplay {

    /**
     * Returns the {@link TextItem} linking text
     * @return TextItem object
     */
    TextItem getLink();

    /**
     * Returns the editorial text.
     *
     * @return Editorial text
     */
    String getEditorialText();
}
