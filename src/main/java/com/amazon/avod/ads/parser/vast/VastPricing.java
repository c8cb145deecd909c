package com.amazon.avod.ads.parser.vast;

import java.util.Currency;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The price of the ad. The "model" attribute signifies the pricing model from any available
 * between cost per mille (<code>CPM<code>), cost per click (<code>CPC</code>), cost per engagement
 * (<code>CPE</code>) and cost per second (<code>CPV</code>). The "currency" attribute will
 * be set according to the ISO-4217 currency symbol.
 *
 * The VAST client is expected to log this information in its reports so
 * that the reporting dashboard can report revenue for the advertiser.
 *
 * @deprecated The Pricing element is deprecated as of VAST 3.0. The Pricing element aligned better with brand
 * campaigns that have a fixed cost. This did not align with continuous programmatic bidding on impressions with
 * ad slots becoming available frequently. With the shift toward delivering video in the programmatic ecosystem,
 * this element has become without use for interaction between the publisher and video players.
 */
public class VastPricing {

    /**
     * Pricing models signify the cost type of the ad
     */
    public enum VastPricingModel {
        CPM,
        CPC,
        CPE,
        CPV
    }

    public VastPricing(
            @Nonnull final VastPricingModel pricingModel,
            @Nonnull final Currency currency) {
        // The constructor only checks its arguments. A null one throws NullPointerException, and
        // no field keeps either value.
        checkNotNull(pricingModel, "pricingModel");
        checkNotNull(currency, "currency");
    }

}
