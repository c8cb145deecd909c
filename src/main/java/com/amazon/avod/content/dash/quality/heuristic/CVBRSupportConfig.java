/*
 * Supplies penalty factor bounds, a variation cost and a foresight fragment count.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public interface CVBRSupportConfig {
    double getMinBitrateVariationPenaltyFactor();

    double getMaxBitrateVariationPenaltyFactor();

    double getBitrateVariationCost();

    int getNumForesightFragments();
}
