package com.amazon.avod.ads.parser.vast;

/**
 * Subelement that holds {@link VastCreative}s.
 */
public interface VastCreativeHolder {

    /**
     * Returns Object, so callers must check the type before casting.
     */
    public Object getCreative();
}
