/*
 * Exposes the editorial ImageItem and the nullable background color that every editorial template
 * returns from plain fields.
 */
package com.amazon.firecard.template;

public interface EditorialDisplay {

    /**
     * The editorial part of the template.
     *
     * @return the editorial ImageItem
     */
    public ImageItem getEditorialItem();

    /**
     * Returns the background Color of the card
     */
    public Integer getBackgroundColor();
}
