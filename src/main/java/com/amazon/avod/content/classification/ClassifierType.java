package com.amazon.avod.content.classification;

/**
* This enum holds the currently supported Classifier Algorithms
 */

public enum ClassifierType {
    /**
     * Only constant, so this enum admits a single algorithm choice.
     */
    EXPONENTIAL_SMOOTHING,

}
