package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;

/**
 *  This interface is meant to be implemented by fire cards that provide a tail action.
 */
public interface TailActionDisplay {

    /**
     * @return the {@link Action} to be associated to the card.
     */
    Action getTailAction();
}
