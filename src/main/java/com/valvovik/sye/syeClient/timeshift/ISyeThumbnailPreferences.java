package com.valvovik.sye.syeClient.timeshift;

/**
 * Thumbnail preferences held by the native client; read and written whole through
 * {@link com.valvovik.sye.syeClient.SyeAPI#getThumbnailPreferences()}.
 */
public interface ISyeThumbnailPreferences {
}
