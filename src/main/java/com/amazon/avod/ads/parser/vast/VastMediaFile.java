package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This is the resource object describing the media file we want to play
 */
public class VastMediaFile {
    @Nonnull
    public final URI mUri;
    // REQUIRED, Manually validated
    @Nonnull
    public final String mMimeType;
    /**
     * Null when no bitrate was given, and not range-checked.
     */
    @Nullable
    public final Integer mBitrate;
    // REQUIRED, JAVA, Manually validated 0 or positive
    public final int mWidth;
    // REQUIRED JAVA, Manually validated 0 or positive
    public final int mHeight;
    // JAVA, Boolean
    @Nullable
    public final Boolean mScalable;
    @Nullable
    public final String mCodec;

    /**
     *
     * @param id
     * @param deliveryType REQUIRED, Manually validated not null
     * @param mimeType REQUIRED, Manually validated non-null
     * @param bitrate
     * @param minBitrate OPTIONAL, Same rules as bitrate
     * @param maxBitrate OPTIONAL, Same rules as bitrate
     * @param width REQUIRED, Manually validated not negative
     * @param height REQUIRED, Manually validated not negative
     * @param scalable
     * @param maintainAspectRatio
     * @param apiFramework
     * @param codec
     * @param uri REQUIRED, Manually validated not nullable
     */
    public VastMediaFile(
            @Nullable final String id,
            // REQUIRED, Manually validated
            @Nullable final DeliveryType deliveryType,
            @Nullable final String mimeType,
            // OPTIONAL
            @Nullable final Integer bitrate,
            @Nullable final Integer minBitrate,
            @Nullable final Integer maxBitrate,
            // NOT OPTIONAL BUT DEFAULTS TO 0
            final int width,
            // NOT OPTIONAL BUT DEFAULTS TO 0
            final int height,
            // OPTIONAL, Boolean
            @Nullable final Boolean scalable,
            // OPTIONAL, Boolean
            @Nullable final Boolean maintainAspectRatio,
            // OPTIONAL
            @Nullable final String apiFramework,
            // OPTIONAL
            @Nullable final String codec,
            // OPTIONAL-ish, Manually validated not nullable
            @Nonnull final URI uri) {
        // A negative size throws IllegalArgumentException. 0 is accepted because width and height
        // default to 0.
        checkArgument(width >= 0);
        checkArgument(height >= 0);
        // deliveryType is only checked for null and not kept. id, the min and max bitrate,
        // maintainAspectRatio and apiFramework are not kept either.
        checkNotNull(deliveryType, "deliveryType");
        checkNotNull(mimeType, "mimeType");
        mMimeType = mimeType;
        mBitrate = bitrate;
        mWidth = width;
        mHeight = height;
        mScalable = scalable;
        mCodec = codec;
        // Checks run in order, so a bad size or a missing mime type is reported before a missing
        // uri.
        checkNotNull(uri, "uri");
        mUri = uri;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * The delivery method for the file. Options include <code>streaming</code> and <code>progressive</code>.
     */
    public enum DeliveryType {
        /**
         * Names are lowercase, so Enum.valueOf matches only the lowercase text.
         */
        streaming,
        progressive;
    }
}
