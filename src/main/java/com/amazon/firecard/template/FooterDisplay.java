/*
 * Lets any card expose a TextItem footer through one getter, whatever its template class.
 */
package com.amazon.firecard.template;

public interface FooterDisplay {
    /** 
     * A {@link TextItem} to be displayed as the footer of the card.
     *
     * @return A {@link TextItem} to be displayed as the footer of the card
     */
    public TextItem getFooter();
}
