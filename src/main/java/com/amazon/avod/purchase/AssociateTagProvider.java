package com.amazon.avod.purchase;

import com.google.common.base.Optional;

/**
 * A generic provider to get an associate tag.
 */
public interface AssociateTagProvider {
    /**
     * Gets an {@link Optional} containing the associate tag.
     *
     * @param parameter  An optional parameter used for analytics.
     * @return An Optional containing the associate tag or none if it is not available.
     */
    Optional<String> getAssociateTag(AssociateTagRequester parameter);
}
