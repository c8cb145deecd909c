/*
 * Two QoE model choices: network features alone, or playback plus network.
 */
package com.amazon.avod.content.urlvending;

/**
 * The features the QoE score is computed from.
 */
public enum QoeModelType {
    MODEL_USING_NETWORK_FEATURES,
    MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES
}
