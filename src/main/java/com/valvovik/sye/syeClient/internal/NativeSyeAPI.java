/*
 * Static native entry points into the player's native layer. They pass in the endpoint, device and
 * session details, an HttpClient for outbound requests, and a data path. They also push audio
 * sample rates and channel count, video codec support and limitations, read and write thumbnail
 * preferences, and read a local clock. Any call throws UnsatisfiedLinkError unless the native
 * library backing these methods has been loaded. The companion holds no members.
 */
package com.valvovik.sye.syeClient.internal;

import com.valvovik.sye.syeClient.timeshift.ISyeThumbnailPreferences;
import com.valvovik.sye.syeClient.upstream.HttpClient;
import com.valvovik.sye.syeClient.video.ISyeVideoLimitations;
import com.valvovik.sye.syeClient.video.SyeVideoCodecSupport;

public final class NativeSyeAPI {
    public static final NativeSyeAPICompanion companion = new NativeSyeAPICompanion();

    public static final class NativeSyeAPICompanion {}

    native public static final String loadGitVersion();

    native public static final String loadBuildTag();

    /**
     * The HttpClient instance is passed to native code along with the other arguments. Its execute
     * method is the only request hook declared here.
     */
    native public static final void initialize(String endpoint, String model, String osVersion, String appVersion,
                                         String sessionUUID, HttpClient httpClient, String dataPath);

    native public static final void setAudioCapabilities(int[] sampleRates, int channelCount);

    native public static final void setVideoCapabilities(SyeVideoCodecSupport[] videoCapabilities);

    native public static final ISyeThumbnailPreferences getThumbnailPreferences();

    native public static final void setThumbnailPreferences(ISyeThumbnailPreferences thumbnailPreferences);

    native public static final void setVideoLimitations(ISyeVideoLimitations videoLimitations);

    /**
     * The value is in microseconds, as the name states.
     */
    native public static final long getLocalTimeMicros();
}
