package com.amazon.firecard.template;

import java.util.List;

/**
 * Interface indicating that the item will be displayed
 */
public interface ItemDisplay<I extends Item> {

    /**
     * Get the items associated with the implementor.
     */
    List<I> getItems();
}
