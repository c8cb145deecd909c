/*
 * Capture takes raw manifest bytes together with their request context. Uploads are triggered
 * separately, either for ad manifests or from an exception, and shutdown ends the capturer.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Captures downloaded manifests and uploads them for analysis.
 */
public interface ManifestCapturerInterface {
    /**
     * msSinceEpoch timestamps the capture, and every reference argument is marked non-null.
     */
    void capture(long msSinceEpoch,
                 @Nonnull ByteBuffer manifest,
                 @Nonnull String consumptionId,
                 @Nonnull String deviceId,
                 @Nonnull String url,
                 boolean isDAIStream,
                 @Nonnull Map<String, List<String>> headers);

    void captureParsedData(boolean currentMediaDescriptorInitialized);

    void shutdown();

    void uploadAdManifest();

    void uploadFromException(@Nonnull Exception exceptionTriggeringUpload);
}
