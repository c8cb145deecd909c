package com.amazon.firecard.template;

/**
 * Implemented by Template objects that need to have a header component.
 */
public interface HeaderDisplay {

    /**
     * @return a TextItem filled with header lines.
     */
    TextItem getHeaderLines();
}
