package com.amazon.avod.drm.db;

/**
 * Registry of the DRM content (licence records) kept in the {@link DrmContentDatabase}.
 */
@Deprecated
public interface DrmContentRegistry {
}
