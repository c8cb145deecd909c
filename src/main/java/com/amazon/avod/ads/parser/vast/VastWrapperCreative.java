package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a recipient of multiple forms of creative, either
 * <code>VastNonLinear</code>, <code>VastCompanion</code> or <code>VastLinear</code>.
 */
public class VastWrapperCreative implements VastCreativeHolder {
	// OPTIONAL
	public final String mId;
	// OPTIONAL
	public final Object mCreative; // TODO: Creative

	public VastWrapperCreative(
			// OPTIONAL
			@Nullable final String id,
			@Nullable final String apiFramework,
			// OPTIONAL
			@Nullable final String adId,
			// REQUIRED, One of...
			@Nullable final Object creative) {
		// apiFramework and adId are not kept. creative may be null, so getCreative can return
		// null.
		mId = id;
		mCreative = creative;
	}

	@Override
	@Nonnull
	public Object getCreative() {
		return mCreative;
	}
}
