package com.amazon.avod.insights;

/**
 * Interface for providing standard field data belonging to an insights event.
 */
public interface InsightsEventType {

    /**
     * Supplies the standard name and block id fields for every event of this type.
     */
    String getName();

    String getBlockId();
}
