/*
 * Wraps one fragment download for the download service and builds its download parameters and
 * manifest URL from the controller only when they are first needed. Callers assign mContext, mUri,
 * mTryCount, mController and mListener after construction. Each getter that needs the URL,
 * headers, size, timeout or priority goes through initDownloadParams, which fills mDownloadParams
 * and mManifestUrl on first use. The callback from getDownloadCallback then validates the
 * downloaded bytes and hands them to the content store, through a pooled buffer unless the
 * manifest URL is DASH.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.downloadservice.DownloadCallback;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In contrast to eager requests, lazy requests defer the creation of download parameters until just before the download is initiated. This object serves as a
 * lazy proxy for a normal fragment request to the download service.
 */
public class SmoothStreamingLazyFragmentRequest implements DownloadRequest {
    /**
     * Not final and not set by the constructor, like mUri, mTryCount, mListener and mController;
     * it must be assigned before priority is computed, because its play position drives
     * getPriority.
     */
    public ContentSessionContext mContext;
    public final FragmentValidator mValidator;
    public final SmoothStreamingContentStore mContentStore;
    public final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    public final long mTimeOutInNanos;
    public final boolean mShouldAllowHttpRedirects;
    @Nonnull
    public final SurgingResourcePool<GrowableBuffer> mBufferPool;
    public SmoothStreamingURI mUri;
    public int mTryCount;
    @Nullable
    public DownloadListener mListener;
    public ConcurrentFragmentDownloader mController;
    @Nullable
    public ContentUrl mManifestUrl;
    /**
     * Null until initDownloadParams runs and never replaced by this class afterwards, so the
     * controller sees only the mUri and mTryCount present at first use.
     */
    public FragmentDownloadParameters mDownloadParams;
    /**
     * Once set, this overrides the computed priority for enqueueing.
     */
    @Nullable
    public DownloadRequestPriority mEnqueuePriority;

    public SmoothStreamingLazyFragmentRequest(
            @Nonnull final FragmentValidator validator,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
            final long timeoutInNanos,
            @Nonnull final SurgingResourcePool<GrowableBuffer> bufferPool,
            final boolean shouldAllowHttpRedirects) {
        mValidator = validator;
        mContentStore = contentStore;
        mPrioritizationUtils = prioritizationUtils;
        mTimeOutInNanos = timeoutInNanos;
        mBufferPool = bufferPool;
        mShouldAllowHttpRedirects = shouldAllowHttpRedirects;
    }

    /**
     * Returns the URI from the controller's download parameters, which may differ from mUri; mUri
     * itself is only the input to getDownloadParameters.
     */
    public SmoothStreamingURI getAdjustedUri() {
        initDownloadParams();
        return mDownloadParams.mSsUri;
    }

    @Override
    public DownloadCallback getDownloadCallback() {
        return new DownloadCallback() {
            @Override
            public void save(@Nonnull final InputStream inputStream, final int size)
                    throws ContentException {
                final SmoothStreamingURI uri = getAdjustedUri();

                initDownloadParams();
                // nullWhenMalformed yields null instead of throwing, so the validator below may
                // receive a null URL.
                final URL url = URLUtils.nullWhenMalformed(uri.getAbsoluteUrl(mManifestUrl.url));

                // DASH fragments are validated inside the content store, which receives the
                // validator; other fragments are validated here before storing.
                if (ContentUrl.isDashUrl(mManifestUrl)) {
                    mContentStore.validateAndStoreFragment(
                            mContext,
                            uri,
                            inputStream,
                            size,
                            mValidator,
                            mManifestUrl.url);
                } else {
                    // The buffer is borrowed from the shared pool for the validator to work in,
                    // and it is returned in the finally block whether validation or storing
                    // succeeds or throws.
                    GrowableBuffer buffer = mBufferPool.requestResource();
                    InputStream validatedStream = null;
                    try {
                        validatedStream = mValidator.openValidatedStream(
                                inputStream,
                                size,
                                mUri.mStream.isAudio(),
                                buffer,
                                url);

                        mContentStore.storeFragment(mContext, uri, validatedStream, size,
                                mManifestUrl.url);
                    } finally {
                        mBufferPool.releaseResource(buffer);

                        // closeQuietly accepts the null left when openValidatedStream threw and
                        // swallows close errors, so the original exception still propagates.
                        Closeables.closeQuietly(validatedStream);
                    }
                }
            }
        };
    }

    @Override
    public DownloadRequestPriority getEnqueuePriority() {
        // An explicit enqueue priority wins; otherwise the priority is recomputed from the current
        // play position on every call.
        if (mEnqueuePriority != null) {
            return mEnqueuePriority;
        }
        return getPriority();
    }

    @Override
    public long getExpectedDownloadSize() {
        return getAdjustedUri().mDownloadChunkSize;
    }

    @Override
    public Map<String, String> getHeaders() {
        initDownloadParams();
        return getAdjustedUri().getDownloadHeaders();
    }

    @Override
    public DownloadListener getListener() {
        return mListener;
    }

    @Override
    public DownloadRequestPriority getPriority() {
        // Delegates to computeFragmentPriority, so the result shifts as playback moves: a fragment
        // starting 2 s after the play position gets a power time of 2,000,000,000 ns, and one
        // whose end has already passed gets Long.MAX_VALUE.
        return mPrioritizationUtils.computeFragmentPriority(mContext.getEffectiveSessionType(), getAdjustedUri(),
                mContext.mState.mPlayPositionInNanoseconds);
    }

    /** Traffic stats tag chosen by the codec of the fragment being downloaded. */
    @Override
    public int getStatsTag() {
        // The FourCC is matched as both an audio and a video codec, with audio checked first; a
        // null or empty FourCC or an unmatched codec falls through to the default tag.
        final String codec = getAdjustedUri().mQuality.getFourCC();

        if (!Strings.isNullOrEmpty(codec)) {
            final AudioStreamType audioStreamType = AudioStreamType.Companion.fromFourCC(codec);
            final VideoStreamType videoStreamType = ExternalFourCCMapper.INSTANCE.mapVideoCodecToStreamType(codec);

            if (audioStreamType == AudioStreamType.DDP) {
                return 268439235;
            } else if (audioStreamType == AudioStreamType.AACH
                    || audioStreamType == AudioStreamType.AACHV2
                    || audioStreamType == AudioStreamType.AACL) {
                return 268438188;
            } else if (videoStreamType == VideoStreamType.H264) {
                return 268436068;
            } else if (videoStreamType == VideoStreamType.H265) {
                return 268436069;
            } else if (videoStreamType == VideoStreamType.AV01) {
                return 268436070;
            }
        }

        return 268435456;
    }

    @Override
    public long getTimeoutInNanos() {
        initDownloadParams();
        // The timeout comes from the controller's parameters, not from mTimeOutInNanos; that value
        // is only forwarded to getDownloadParameters.
        return mDownloadParams.mSlowFragmentTimeoutInNanos;
    }

    @Override
    public String getUrl() {
        initDownloadParams();
        // The relative fragment URI is resolved against the manifest URL, which initDownloadParams
        // sets on the same first call.
        return getAdjustedUri().getAbsoluteUrl(mManifestUrl.url);
    }

    @Override
    public boolean shouldAllowHttpRedirects() {
        return mShouldAllowHttpRedirects;
    }

    @Override
    public boolean shouldPersistHttpRedirects() {
        return false;
    }


    @Override
    public boolean shouldUncompressResponse() {
        return true;
    }

    @Override
    public boolean shouldDisableCompression() {
        return true;
    }

    @Override
    public boolean shouldUseHttpResponseCache() {
        return false;
    }

    /**
     * Lazily fetches the download parameters and manifest URL from the controller. Synchronized so that
     * concurrent callers create them only once.
     */
    public synchronized void initDownloadParams() {
        // The null check under the lock means the controller is asked at most once, even when the
        // download service and the callback call in from different threads.
        if (mDownloadParams == null) {
            mDownloadParams = mController.getDownloadParameters(mUri, mTryCount, mTimeOutInNanos);
            mManifestUrl = mController.getManifestUrl();
        }
    }

    @Override
    public void setEnqueuePriority(final DownloadRequestPriority enqueuePriority) {
        // Because null is rejected, an enqueue priority, once set, can be replaced but never
        // cleared back to the computed priority.
        Preconditions.checkNotNull(enqueuePriority, "enqueuePriority");

        mEnqueuePriority = enqueuePriority;
    }
}
