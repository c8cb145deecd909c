/*
 * Finds the app's files directory on a removable, non-emulated SD card and builds download
 * locations under it. Every path query re-reads the external files directories and the mount
 * state, so the answers follow card insertion and removal. Writable queries accept only a fully
 * mounted card, while getExternalStoragePath also accepts a read-only mount. Download folders are
 * placed under a per-device directory named by mDeviceId.
 */
package com.amazon.video.sdk.download;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.amazon.avod.acos.SecondaryStorageUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;

public class SDCardStorageUtils implements SecondaryStorageUtils {
    public final Context mContext;
    public final String mDeviceId;
    /**
     * Set only by onSDCardMounted, and the shown code never clears it. After a mount event,
     * isSDCardSlotPresent stays true.
     */
    public boolean mSdCardDetected;

    public SDCardStorageUtils(Context context, String deviceId) {
        Preconditions.checkNotNull(context, "context");
        this.mContext = context;
        Preconditions.checkNotNull(deviceId, "deviceId");
        this.mDeviceId = deviceId;
        this.mSdCardDetected = false;
    }

    @Override
    public boolean isSDCardSlotPresent() {
        if (Strings.isNullOrEmpty(System.getenv("EXTERNAL_SDCARD_STORAGE"))) {
            Strings.isNullOrEmpty(System.getenv("SECONDARY_STORAGE"));
        }
        // A second external files directory means secondary storage exists. Otherwise the answer
        // falls back to the mount flag.
        return ContextCompat.getExternalFilesDirs(this.mContext, null).length >= 2 || this.mSdCardDetected;
    }

    @Override
    public void onSDCardMounted() {
        this.mSdCardDetected = true;
    }

    @Override
    public Optional<File> getExternalStoragePathIfWritable() {
        Optional<File> currentSDCardFile = getCurrentSDCardFile();
        if (!currentSDCardFile.isPresent()) {
            return Optional.absent();
        }
        // false here rejects a read-only card, because downloads need write access.
        return verifyStorageState(currentSDCardFile, false);
    }

    @Override
    public Optional<File> getExternalStoragePath() {
        Optional<File> currentSDCardFile = getCurrentSDCardFile();
        if (!currentSDCardFile.isPresent()) {
            return Optional.absent();
        }
        // true accepts a card mounted read-only as well as read-write.
        return verifyStorageState(currentSDCardFile, true);
    }

    @Override
    public Optional<File> getExternalPathForPlaybackDownload() {
        Optional<File> externalStoragePathIfWritable = getExternalStoragePathIfWritable();
        if (!externalStoragePathIfWritable.isPresent()) {
            return Optional.absent();
        }
        // Gives for example <card dir>/<deviceId>/playback_downloads. The directories are only
        // named here, not created.
        return Optional.of(new File(new File(externalStoragePathIfWritable.get(), this.mDeviceId), "playback_downloads"));
    }

    @Override
    public Optional<File> getExternalPathForUserDownload() {
        Optional<File> externalStoragePathIfWritable = getExternalStoragePathIfWritable();
        if (!externalStoragePathIfWritable.isPresent()) {
            return Optional.absent();
        }
        return Optional.of(new File(new File(externalStoragePathIfWritable.get(), this.mDeviceId), "downloading"));
    }

    /**
     * Calls get() on sdCardFile, so callers must pass a present Optional. Both shown callers check
     * this first.
     */
    public final Optional<File> verifyStorageState(Optional<File> sdCardFile, boolean allowReadOnly) {
        String externalStorageState = Environment.getExternalStorageState(sdCardFile.get());
        // These strings are the platform's MEDIA_MOUNTED and MEDIA_MOUNTED_RO states. Any other
        // state, such as removed or unmounted, yields absent.
        if (allowReadOnly ? externalStorageState.equals("mounted") || externalStorageState.equals("mounted_ro") : externalStorageState.equals("mounted")) {
            return sdCardFile;
        }
        return Optional.absent();
    }

    // Returns the first external files dir that is removable and not emulated
    public final Optional<File> getCurrentSDCardFile() {
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(this.mContext, null);
        if (externalFilesDirs != null && externalFilesDirs.length != 0) {
            Preconditions.checkNotNull(externalFilesDirs, "externalDirs");
            new EnvironmentProxyLollipop();
            for (File file : externalFilesDirs) {
                // Null entries, which stand for storage that is currently unavailable, are
                // skipped.
                if (file != null) {
                    try {
                        Preconditions.checkNotNull(file, "file");
                        if (Environment.isExternalStorageRemovable(file)) {
                            Preconditions.checkNotNull(file, "file");
                            if (!Environment.isExternalStorageEmulated(file)) {
                                return Optional.of(file);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // The Environment checks throw IllegalArgumentException for a path that is
                        // not on a known storage device. The whole search then ends with absent
                        // rather than trying later entries, and the logged path is masked.
                        DLog.logf("Error verifying whether SD card on is Removable or Emulated on path %s. %s", DLog.maskString(file.getAbsolutePath()), e.getMessage());
                        return Optional.absent();
                    }
                }
            }
            // No entry was both removable and not emulated, for example on a device with only
            // internal storage.
            return Optional.absent();
        }
        return Optional.absent();
    }

    public static class EnvironmentProxyLollipop {
    }
}
