/*
 * Checks the result of a playback resources call, v1 or v2, and either returns the inner resources
 * object or logs the failure and throws ContentException. Each method walks the same chain: an
 * absent wrapper, then a wrapper carrying an error instead of resources, then per-resource errors
 * inside the resources. Service error codes are turned into a ContentError through
 * GetPlaybackResourcesServiceClient.toContentError, except where SERVICE_ERROR is used directly.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.avod.playbackresourcev2.Prsv2Error;
import com.amazon.avod.playbackresourcev2.ResourceV2;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Validates playback resources returned for {@link GetPlaybackResourcesServiceClient} requests
 */
public class PlaybackResourcesValidator {

    /**
     * Validating a {@link PlaybackResources}
     * @throws
     *          ContentException when PlaybackResources could not be parsed or if a failure
     *          occurred
     */
    public PlaybackResources validatePlayerResources(@Nonnull final String titleId,
            final Optional<PlaybackResourcesWrapper> resources) throws ContentException {

        // An absent wrapper means no response was obtained, so SERVICE_ERROR is thrown with a
        // fixed message and no code lookup.
        if (!resources.isPresent()) {
            final String errorMsg = "Failed to get player resources";
            DLog.errorf("Error making getPlaybackResources call for %s", titleId);
            throw new ContentException(ContentException.ContentError.SERVICE_ERROR, errorMsg, null, null);
        }

        // When resources are missing, the wrapper's error, its message and its error code must all
        // be present, since each is read with get, and Guava Optional.get throws
        // IllegalStateException on an absent value.
        if (!resources.get().mPlaybackResources.isPresent()) {
            DLog.errorf("Error getting PlaybackResources for %s message: %s", titleId,
                    resources.get().mError.get().message.get());
            throw new ContentException(
                            GetPlaybackResourcesServiceClient.toContentError(resources.get().mError.get().errorCode.get()),
                            null, null, null);
        }
        final PlaybackResources playbackResources = resources.get().mPlaybackResources.get();

        final Optional<AudioVideoUrls> audioVideosUrls = playbackResources.mAudioVideoUrls;

        // Success needs both the entitlement flag and the audio/video URLs; an entitled response
        // without URLs still fails below.
        if (playbackResources.mIsEntitled && audioVideosUrls.isPresent()) {
            return playbackResources;
        } else {
            // Retrieve basic error information for logging / exception handling
            final Map<Resource, PRSException> errorsByResource = playbackResources.mErrorsByResource;
            String errorCode = null;

            // A PlaybackUrls error takes precedence over a PlaybackSettings error; if neither is
            // recorded, a null code is passed to toContentError.
            if (errorsByResource.containsKey(Resource.PlaybackUrls)) {
                errorCode = errorsByResource.get(Resource.PlaybackUrls).errorCode.get();
                DLog.errorf("Error getting PlaybackUrls for %s message: %s", titleId, errorsByResource.get(
                        Resource.PlaybackUrls).message.get());
            } else if (errorsByResource.containsKey(Resource.PlaybackSettings)) {
                errorCode = errorsByResource.get(Resource.PlaybackSettings).errorCode.get();
                DLog.errorf("Error getting PlaybackSettings for %s message: %s", titleId, errorsByResource.get(
                        Resource.PlaybackSettings).message.get());
            }

            throw new ContentException(
                            GetPlaybackResourcesServiceClient.toContentError(errorCode),
                            null, null, null);
        }
    }

    /**
     * Validating a {@link PlaybackResourcesV2}
     * @throws
     *          ContentException when PlaybackResourcesV2 could not be parsed or if a failure
     *          occurred
     */
    public PlaybackResourcesV2 validatePlayerResourcesV2(@Nonnull final String titleId,
            final Optional<PlaybackResourcesV2Wrapper> resources) throws ContentException {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(resources, "resourcesWrapper");

        // Every failure in this method before the PlaybackUrls error check uses SERVICE_ERROR,
        // regardless of the service's own code.
        final ContentException.ContentError errorType = ContentException.ContentError.SERVICE_ERROR;
        if (!resources.isPresent()) {
            final String errorMsg = "Failed to get player resources";
            DLog.errorf("Error making getPlaybackResources call for %s", titleId);
            throw new ContentException(errorType, errorMsg, null, null);
        }

        // Unlike the v1 path, message and code are read with orNull, so an absent code shows in
        // the exception text as null, giving Failed to get player resources with code null; the
        // wrapper's error itself must still be present.
        if (!resources.get().mPlaybackResources.isPresent()) {
            final String errorMessage = "Failed to get player resources with code %s";
            DLog.errorf("Error getting PlaybackResources for %s message: %s",
                    titleId,
                    resources.get().mError.get().mMessage.orNull());
            throw new ContentException(errorType,
                    String.format(errorMessage , resources.get().mError.get().mCode.orNull()), null, null);
        }
        final PlaybackResourcesV2 playbackResources =
                resources.get().mPlaybackResources.get();
        // Missing URLs fail with SERVICE_ERROR before the error map is consulted, even if that map
        // explains the cause.
        if (!playbackResources.mAudioVideoUrls.isPresent()) {
            throw new ContentException(errorType, "Failed to parse audioVideoUrls", null, null);
        } else {
            // Retrieve basic error information for logging / exception handling
            final Prsv2Error playbackResourcesError = playbackResources.mErrorsByResource.get(ResourceV2.PlaybackUrls);
            // Only a PlaybackUrls entry in the error map can fail this check; errors for other
            // resources are ignored and no entitlement flag is consulted, so URLs plus no
            // PlaybackUrls error means success.
            if (playbackResourcesError == null) {
                return playbackResources;
            }

            DLog.errorf("Error getting PlaybackUrls for %s message: %s", titleId, playbackResourcesError.mMessage.orNull());

            throw new ContentException(
                    GetPlaybackResourcesServiceClient.toContentError(playbackResourcesError.mCode.orNull()),
                    null, null, null);
        }

    }
}
