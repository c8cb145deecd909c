/*
 * Logs each captured manifest payload as JSON at error level, one line per payload, in list order.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * {@link ManifestUploader} that hands each payload to the crash log, where it travels with the
 * next crash or error report.
 */
public class CrashboardManifestUploader implements ManifestUploader {
    @Override
    public void upload(final List<PostManifestPayload> payloads) {
        // A null list fails at once with a NullPointerException naming payloads. An empty list
        // logs nothing.
        Preconditions.checkNotNull(payloads, "payloads");
        for (final PostManifestPayload payload : payloads) {
            DLog.errorf("Captured manifest: %s", payload.toJSON());
        }
    }
}
