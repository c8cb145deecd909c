/*
 * Checks before playback whether a DRM scheme can be used on this device, and reports the answer
 * as an AvailabilityStatus code instead of throwing. call() picks the first configured crypto UUID
 * that MediaDrm supports and opens a session. On API 28+ it can read the maximum HDCP level, and
 * it provisions the device if MediaDrm asks for that. For Widevine it requires security level L1.
 * The MediaDrm is always closed and released before the optional check of the default display's
 * security flags.
 */
package com.amazon.avod.media.drm;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Build;
import android.view.Display;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.DLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Used to check for MediaDrm crashes and Drm Applicability ahead of use. It does this by
 * attempting to instantiate a MediaDrm object, and analyzing the outcome.
 */
public class MediaDrmSanityEvaluator {
    /**
     * Background task to gather information about MediaDrm.
     */
    public static class DrmSanityEvaluationTask implements Callable<AvailabilityStatus> {
        /**
         * Decides which crypto UUIDs are tried and whether the Widevine-only provisioning and L1
         * checks apply.
         */
        public final DrmScheme mDrmScheme;
        /**
         * Used only to look up the display service for the display security check.
         */
        public final Context mContext;

        public DrmSanityEvaluationTask(final DrmScheme drmScheme, final Context context) {
            mDrmScheme = drmScheme;
            mContext = context;
        }

        @Override
        public AvailabilityStatus call() throws Exception {
            MediaDrm mediaDrm = null;
            byte[] sessionId = null;
            // Stays Integer.MAX_VALUE when the level is not read: below API 28, when the HDCP
            // evaluation flag is off, or when openSession threw NotProvisionedException before the
            // read. The value is passed into the AVAILABLE status.
            int maxHdcpLevel = Integer.MAX_VALUE;

            // Note: The below call will throw if MediaDrm did not initialize properly
            try {
                final List<UUID> cryptoSchemes = MediaDefaultConfiguration.INSTANCE.getCryptoSchemes(mDrmScheme);
                UUID crypto = null;
                // The configured list order is the preference order; the first UUID that MediaDrm
                // supports wins.
                for (final UUID cs : cryptoSchemes) {
                    if (MediaDrm.isCryptoSchemeSupported(cs)) {
                        crypto = cs;
                        break;
                    }
                }

                // Reached for an empty list or when no UUID is supported; any scheme other than
                // WIDEVINE gets the PlayReady code.
                if (crypto == null) {
                    DLog.warnf("%s not supported by MediaDrm on this platform!", mDrmScheme);
                    return mDrmScheme == DrmScheme.WIDEVINE ? new AvailabilityStatus(AvailabilityCode.WIDEVINE_DRM_SCHEME_UNSUPPORTED) :
                        new AvailabilityStatus(AvailabilityCode.PLAYREADY_DRM_SCHEME_UNSUPPORTED);
                }

                // A constructor failure here is caught by the generic catch below and reported as
                // DRM_SANITY_FAILURE.
                mediaDrm = new MediaDrm(crypto);

                try {
                    sessionId = mediaDrm.openSession();
                    // getMaxHdcpLevel only exists from API 28.
                    if (Build.VERSION.SDK_INT >= 28 &&
                            MediaDefaultConfiguration.INSTANCE.isMediaDrmHdcpLevelEvaluationEnabled()) {
                        maxHdcpLevel = mediaDrm.getMaxHdcpLevel();
                    }
                } catch (final NotProvisionedException ex) {
                    // NotProvisionedException signals that we need to provision this device,
                    // and is not necessarily a fatal error. We will still provision the
                    // device at this time since it will not be able to play Widevine content
                    // otherwise.
                    WidevineFieldProvisioner.handleNotProvisionedException(mediaDrm);
                }

                // Also runs after provisioning, when no session was opened and sessionId stays
                // null. Any Widevine level other than L1 is rejected.
                if (mDrmScheme == DrmScheme.WIDEVINE) {
                    final String securityLevel = mediaDrm.getPropertyString("securityLevel");
                    final DrmSecurityLevel level = DrmSecurityLevel.fromSecurityLevelString(securityLevel);
                    if (level != DrmSecurityLevel.LEVEL_1) {
                        DLog.warnf("MediaDrm with %s not supported because security level: %s, is not L1", mDrmScheme, level);
                        return new AvailabilityStatus(AvailabilityCode.DRM_INSUFFICIENT_SECURITY_LEVEL);
                    }
                }
            } catch (final DrmLicensingException ex) {
                // This catch sits ahead of the generic one, so provisioning that is disabled or
                // fails gets its own code.
                final String msg = "MediaDrm with %s not supported because MediaDrm threw exception: %s during provisioning";
                DLog.warnf(msg, mDrmScheme, ex);
                return new AvailabilityStatus(AvailabilityCode.DRM_UNPROVISIONED);
            } catch (final Exception ex) {
                // Any other failure, including openSession or the property read, marks the scheme
                // as unusable.
                final String msg = "MediaDrm with %s not supported because MediaDrm threw exception: %s";
                DLog.warnf(msg, mDrmScheme, ex);
                return new AvailabilityStatus(AvailabilityCode.DRM_SANITY_FAILURE);
            } finally {
                // Runs on every exit, including the early returns above. The session is closed
                // before release, and cleanup errors are only logged, so the status already chosen
                // is still returned.
                if (mediaDrm != null) {
                    try {
                        if (sessionId != null) {
                            mediaDrm.closeSession(sessionId);
                        }
                        mediaDrm.release();
                    } catch (final Exception ex) {
                        DLog.warnf("DrmSanityEvaluationTask for %s encountered exception during cleanup %s", mDrmScheme, ex);
                    }
                }
            }

            // Runs only once DRM has passed, after the MediaDrm has been released.
            if (MediaDefaultConfiguration.INSTANCE.mIsDisplaySecurityFlagEvaluationEnabled.getValue().booleanValue()) {
                // The default display must be secure and support protected buffers for HD content rendering.
                final DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
                // A missing display manager or default display skips this check, and the scheme is
                // then reported as available.
                final Display display = displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;

                if (display != null) {
                    final int displayFlags = display.getFlags();
                    final String displayName = display.getName();

                    // Both flags must be set: a display with FLAG_SECURE alone masks to a value
                    // that differs from the pair, so it fails.
                    final boolean isHdSecureDisplay = (displayFlags & (Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS)) ==
                            (Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS);

                    if (!isHdSecureDisplay) {
                        DLog.warnf("MediaCodecMediaDrm renderer scheme with %s not supported because of insufficient display security for HD "
                                   + "content rendering, displayFlags: %s displayName: %s", mDrmScheme, displayFlags, displayName);
                        return new AvailabilityStatus(AvailabilityCode.DISPLAY_INSUFFICIENT_SECURITY_FLAGS);
                    }

                    DLog.logf("Display secure for HD content rendering, displayFlags: %s displayName: %s", displayFlags, displayName);
                }
            }

            // AVAILABLE carries the HDCP level read above, or Integer.MAX_VALUE if none was read.
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE, maxHdcpLevel, false);
        }
    }
}
