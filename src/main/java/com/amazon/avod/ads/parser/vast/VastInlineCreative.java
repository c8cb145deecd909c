/*
 * Holds one creative of an inline ad with its id and sequence number. The creative payload is
 * exposed through the VastCreativeHolder getter and its ordering value through getSequence.
 */
package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VastInlineCreative implements VastCreativeHolder {
    // REQUIRED
    public final String mId;
    // OPTIONAL -- Defaults to 0
    public final int mSequence;
    // REQUIRED
    @Nonnull
    public final Object mCreative; // TODO: Creative

    /**
     *
     * @param id
     * @param sequence
     * @param apiFramework
     * @param creative
     */
    public VastInlineCreative(
            @Nullable final String id,
            final int sequence,
            @Nullable final String apiFramework,
            @Nonnull final Object creative) {
        mId = id;
        mSequence = sequence;
        mCreative = creative;
    }

	@Override
	@Nonnull
	public Object getCreative() {
		return mCreative;
	}

	/**
	 * Returns the sequence exactly as passed in; no range check is applied, so any int, including
	 * negative values, is kept.
	 */
	public int getSequence() {
	    return mSequence;
	}
}
