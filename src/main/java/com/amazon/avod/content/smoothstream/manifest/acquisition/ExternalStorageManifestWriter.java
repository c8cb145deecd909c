/*
 * Writes each manifest payload as a UTF-8 file holding the payload's JSON on external storage, for
 * inspection. The folder is built from the configured download path, the payload's device id and
 * its consumption id, and the file is named by the payload's milliseconds since epoch. A folder
 * that can't be created or a file that can't be written is logged and that payload skipped, so IO
 * failures are not passed to the caller.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This writes Manifests to external storage for inspection.
 * 
 * It logs and ignores any IO exceptions that it encounters, storing data only if able to.
 */
public class ExternalStorageManifestWriter implements ManifestUploader {
    /**
     * Static, so one flag is shared by all instances; it starts false, and the atomic type lets
     * threads test and set it without locking.
     */
    public static AtomicBoolean hasClearedData = new AtomicBoolean(false);
    
    /*
     * {@inheritDoc}
     */
    @Override
    public void upload(List<PostManifestPayload> payloadList) {
        // A null list throws NullPointerException before any file is written; the payloads are
        // then written one by one, so a failed payload does not stop the ones after it.
        Preconditions.checkNotNull(payloadList, "payloads");
        for (final PostManifestPayload payload: payloadList) {
            doUpload(payload);
        }
    }
    
    private void doUpload(final PostManifestPayload payload) {
        try {
            // With path "/data/x", device "d1" and consumption "c1" the folder is "/data/x/d1/c1";
            // Locale.US keeps the formatting the same whatever the device locale.
            final File folder = new File(String.format(Locale.US, "%s/%s/%s",
                    ManifestCapturerConfig.INSTANCE.mExternalStorageDownloadPath.getValue(),
                    payload.getDeviceId(),
                    payload.getConsumptionId()));
            if (!folder.exists()) {
                final boolean success = folder.mkdirs();

                // If mkdirs fails, the payload is dropped after logging, and nothing is written
                // for it.
                if (!success) {
                    DLog.errorf("Failed to create directory at: %s", folder.getAbsolutePath());
                    return;
                }
            }
            
            // FileOutputStream truncates an existing file, so two payloads with the same timestamp
            // in the same folder leave only the later one.
            final String fileName = String.valueOf(payload.getMsSinceEpoch());

            final File toWriteTo = new File(folder.getAbsolutePath(), fileName);

            @SuppressWarnings("resource")
            final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(toWriteTo.getAbsoluteFile()), Charsets.UTF_8);
            writer.write(payload.toJSON());
            writer.close();
        } catch (final UnsupportedEncodingException | FileNotFoundException e) {
            DLog.errorf("Cannot save manifest: %s", e.getMessage());
        } catch (final IOException e) {
            DLog.errorf("Cannot save file: %s", e.getMessage());
        }
    }
}
