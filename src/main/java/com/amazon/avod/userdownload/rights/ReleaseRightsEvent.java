/*
 * Sends a release call for one downloaded title and reports its progress as QA metrics. The
 * constructor reads customerId, asin and packageName from the stored event body. createRequest
 * validates the ids, maps the owning package to an owner application type, and posts a JSON body
 * listing that single title, authenticated as the customer and tagged with the event's session id.
 * The success handler logs the per-title status from the response. The failure handler logs an
 * error code and marks the failure retriable. All these QA events share the title, package and API
 * path tags from generateQALog.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.av.clientdownloadservice.OnDeviceDownloadToRemove;
import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.av.clientdownloadservice.ReleaseInput;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.JsonRequestBody;
import com.amazon.avod.http.PlaybackHttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.qahooks.PlaybackQAEvent;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonReleaseApi;
import com.amazon.avod.service.charon.EntryStatus;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ErrorCodeUtils;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Makes a Charon release call for a single downloaded title.
 */
public class ReleaseRightsEvent extends ServiceCallV2Event<CharonReleaseApi.ReleaseResponse> {
    /**
     * This is null when the body has no customerId key, and createRequest rejects that case.
     */
    public final String mCustomerId;
    /**
     * Read from the body key asin. It is also the key used to look up this title's status in the
     * release response.
     */
    public final String mTitleId;
    /**
     * This may be null or empty, and that selects the default owner application.
     */
    public final String mPackageName;

    public ReleaseRightsEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);

        // The body is parsed once here, so every later call reads these three fixed fields rather
        // than the body.
        final HashMap<String, String> queryParamMap = JSONUtils.transformStringBodyToHash(getBody());
        mCustomerId = queryParamMap.get("customerId");
        mTitleId = queryParamMap.get("asin");
        mPackageName = queryParamMap.get("packageName");
    }

    @Override
    public Request<CharonReleaseApi.ReleaseResponse> createRequest(@Nonnull final EventPersistance persistance) throws RequestBuildException {
        // Both id checks run before the sending QA log, so an event missing either id fails
        // without reporting a send attempt.
        if (Strings.isNullOrEmpty(mCustomerId)) {
            throw new RequestBuildException("Missing customerId");
        }

        if (Strings.isNullOrEmpty(mTitleId)) {
            throw new RequestBuildException("Missing titleId");
        }

        generateQALog(PlaybackQAEvent.DOWNLOAD_RELEASE_RIGHT_SENDING).send();

        final OwnerApplicationType applicationType;

        // The checks run in order and the first match wins. For example, an absent package gives
        // DEFAULT_ANDROID, a package listed in AIV_PACKAGE_NAMES also gives DEFAULT_ANDROID, and a
        // package matching none of the checks is logged and gets UNKNOWN_ANDROID.
        if (Strings.isNullOrEmpty(mPackageName)) {
            // No package name found, use the default owner application
            applicationType = OwnerApplicationType.DEFAULT_ANDROID;
        } else {
            // Map the owning package name to its application type
            final String packageName = mPackageName;
            Preconditions.checkNotNull(packageName, "packageName");
            Preconditions.checkNotNull(packageName, "appPackageName");
            if (AppUidManager.AIV_PACKAGE_NAMES.contains(packageName)) {
                applicationType = OwnerApplicationType.DEFAULT_ANDROID;
            } else if (AppUidManager.isFreetimePackage(packageName)) {
                applicationType = OwnerApplicationType.KFT_ANDROID;
            } else if (AppUidManager.isPVVRPackage(packageName)) {
                applicationType = OwnerApplicationType.PVVR_ANDROID;
            } else if (AppUidManager.isReadyNowPackage(packageName)) {
                applicationType = OwnerApplicationType.READY_NOW_ANDROID;
            } else {
                DLog.warnf("Unrecognized package name: %s", packageName);
                applicationType = OwnerApplicationType.UNKNOWN_ANDROID;
            }
        }

        // Create CharonReleaseApi request builder
        final CharonReleaseApi.RequestBuilder requestBuilder = CharonReleaseApi.requestBuilder();

        final String titleId = mTitleId;
        final OwnerApplicationType applicationTypeName = applicationType;

        // Exactly one entry is added, so the posted titles list holds only this event's title.
        final OnDeviceDownloadToRemove.Builder innerBuilder = new OnDeviceDownloadToRemove.Builder();
        Preconditions.checkNotNull(titleId, "titleId");
        innerBuilder.titleId = titleId;
        innerBuilder.ownerApplication = applicationTypeName;
        requestBuilder.mInnerBuilder.add(new OnDeviceDownloadToRemove(innerBuilder));

        final String customerId = mCustomerId;
        Preconditions.checkNotNull(customerId, "accountId");
        requestBuilder.mAccountId = customerId;

        final String customSessionId = getSessionId();
        requestBuilder.mCustomSessionId = customSessionId;
        // Forcing the custom session id means the session header below is always set. When
        // getSessionId returns null, the header value is an absent Optional.
        requestBuilder.mUseCustomSessionId = true;

        // Create Request
        final String accountId = requestBuilder.mAccountId;

        // accountId was copied from mCustomerId, which was already checked to be non-empty, so
        // this check holds whenever execution reaches it.
        Preconditions.checkState(accountId != null, "accountId must be explicitly set");

        final ImmutableMap<String, String> authParams = ImmutableMap.of(
                "accountDirectedId", accountId);

        final PlaybackHttpRequestBuilder httpRequestBuilder = PlaybackHttpRequestBuilder.newBuilder();

        // POST is used because the title list travels in a JSON body instead of in URL parameters.
        httpRequestBuilder.setHttpMethod(Request.HttpMethod.POST);

        httpRequestBuilder.setUrlPath(CharonReleaseApi.API_NAME.mApiPath);
        httpRequestBuilder.setResponseParser(new CharonReleaseApi.ResponseParser());

        final ReleaseInput.Builder inputBuilder = new ReleaseInput.Builder();
        inputBuilder.titles = requestBuilder.mInnerBuilder.build();
        final JsonRequestBody<ReleaseInput> requestBody = new JsonRequestBody<>(new ReleaseInput.Generator(),
                JacksonJsonFactoryCache.JSON_FACTORY, new ReleaseInput(inputBuilder));
        // The JSON body is placed on the inner HTTP builder directly. It is serialized from the
        // single-entry titles list built above.
        httpRequestBuilder.mHttpRequestBuilder.mRequestBody = requestBody;

        // The priority is whatever the Charon request builder holds, since nothing in this method
        // sets it, unlike the other rights events, which use BACKGROUND.
        httpRequestBuilder.setRequestPriority(requestBuilder.mRequestPriority);
        httpRequestBuilder.setAuthentication(authParams);

        if (requestBuilder.mUseCustomSessionId) {
            httpRequestBuilder.setHeaders(ImmutableMap.of(
                    "x-atv-session-id", Optional.fromNullable(requestBuilder.mCustomSessionId)));
        }

        return httpRequestBuilder.build();
    }

    @Override
    public EventResponse postProcessSuccess(@Nonnull final EventPersistance persistance, final CharonReleaseApi.ReleaseResponse releaseResponse) {
        // A null response skips the QA log entirely. Otherwise the status found under this title
        // id is recorded as the cause metric.
        if (releaseResponse != null) {
            final QALog metrics = generateQALog(PlaybackQAEvent.DOWNLOAD_RELEASE_RIGHT_CALL_SUCCESS);
            final EntryStatus status = releaseResponse.mResults.get(mTitleId);
            metrics.addMetric(PlaybackQAMetric.CAUSE, status);
            metrics.send();
        }

        // Always return null
        return null;
    }

    @Override
    public EventResponse postProcessFailure(@Nonnull final EventPersistance persistance, @Nonnull final BoltException boltException) {
        // The error code metric is sent before the retriable failure is returned.
        generateQALog(PlaybackQAEvent.DOWNLOAD_RELEASE_RIGHT_CALL_FAILURE)
                .addMetric(PlaybackQAMetric.ERROR_CODE, ErrorCodeUtils.extractReportableMetric(boltException))
                .send();

        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(boltException.mComponent));
    }

    @Nonnull
    public final QALog generateQALog(@Nonnull final PlaybackQAEvent event) {
        // Callers add event-specific metrics to the returned log and must call send, since this
        // method only builds it.
        return QALog.newQALog(event)
                .addMetric(PlaybackQAMetric.TITLE_ID, mTitleId)
                .addMetric(PlaybackQAMetric.OWNING_APPLICATION, mPackageName)
                .addMetric(PlaybackQAMetric.API_VERSION, CharonApiName.RELEASE.mApiPath);
    }
}
