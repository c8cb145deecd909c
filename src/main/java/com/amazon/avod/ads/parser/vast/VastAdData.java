package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

/**
 * Common interface for ad data items.
 */
public interface VastAdData {

    /**
     * Shared getters that every kind of ad data must supply.
     */
    List<URI> getImpressions();

    List<URI> getErrors();

    public List<VastExtension> getExtensions();

    public VastAdSystem getAdSystem();
}
