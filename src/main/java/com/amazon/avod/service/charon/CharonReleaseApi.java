/*
 * Parses the Charon release endpoint's JSON reply into a map of per-entry outcomes. It also
 * supplies a mutable builder that holds the request's downloads to remove, its account, its
 * session settings and a fixed priority. ResponseParser reads a ReleaseOutput and turns each
 * result into an EntryStatus that meets that class's exactly-one-error rule. It then logs the
 * entry and reports one counter for it, tagged with the RELEASE API name and, on failure, the
 * client or server error code. The returned immutable map uses the same keys as the server's
 * results map.
 */
package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.DownloadReleaseStatus;
import com.amazon.av.clientdownloadservice.ErrorCodeType;
import com.amazon.av.clientdownloadservice.OnDeviceDownloadToRemove;
import com.amazon.av.clientdownloadservice.ReleaseOutput;
import com.amazon.av.clientdownloadservice.ResponseStatusType;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.json.NamedEnum;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/**
 * Used to release entries from the Charon web-service.
 */
public class CharonReleaseApi {
    /**
     * Used as the log label and the first metric parameter for every parsed entry.
     */
    public static final CharonApiName API_NAME = CharonApiName.RELEASE;
    
    /**
     * Use this to construct an instance of a {@link RequestBuilder}
     */
    @Nonnull
    public static RequestBuilder requestBuilder() {
        // Each call returns a new builder, so the download lists of different requests never share
        // state.
        return new RequestBuilder();
    }
    
    public static class ReleaseResponse {
        /**
         * Empty when the response carried no results field.
         */
        @Nonnull public ImmutableMap<String, EntryStatus> mResults;
    
        public ReleaseResponse(@Nonnull final ImmutableMap<String, EntryStatus> results) {
            mResults = Preconditions.checkNotNull(results, "results");
        }
    }
    
    public static class RequestBuilder {
        /**
         * Guava's list builder keeps insertion order and rejects null elements.
         */
        public final ImmutableList.Builder<OnDeviceDownloadToRemove> mInnerBuilder = ImmutableList.builder();
        /**
         * Always BACKGROUND, because the field is final and initialised here.
         */
        public final RequestPriority mRequestPriority = RequestPriority.BACKGROUND;
    
        @Nullable public String mAccountId;
        @Nullable public String mCustomSessionId;
        public boolean mUseCustomSessionId;
    }
    
    public static class ResponseParser implements Parser<ReleaseResponse> {
    
        @Nonnull
        public final ReleaseOutput.Parser mOutputParser = new ReleaseOutput.Parser(JacksonCache.OBJECT_MAPPER);
    
        @Nonnull
        public final JsonFactory mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
    
        @Nonnull
        @Override
        public ReleaseResponse parse(@Nonnull final Request request, @Nonnull final Headers headers, @Nonnull final byte[] content) throws Exception {
            // Reads directly from the raw bytes, and Jackson detects the UTF encoding itself.
            final JsonParser jsonParser = mJsonFactory.createParser(content);
    
            //Advance the parser to the first token
            jsonParser.nextToken();
    
            // Parsing starts at the token the parser was advanced to just above. Without that step
            // the parser would still sit before the first token.
            final ReleaseOutput output = mOutputParser.parse(jsonParser);
    
            //Build the response map
            final ImmutableMap.Builder<String, EntryStatus> resultsBuilder = new ImmutableMap.Builder<>();
            // An absent results field produces an empty map rather than an error.
            if (output.results.isPresent()) {
                for (final Map.Entry<String, DownloadReleaseStatus> downloadRecordStatus : output.results.get().entrySet()) {
                    final EntryStatus entryStatus;
                    final Optional<ResponseStatusType> status = downloadRecordStatus.getValue().status;
                    final Optional<ErrorCodeType> errorCode = downloadRecordStatus.getValue().errorCode;
        
                    // A missing status becomes client code STATUS_MISSING with no server code, so
                    // exactly one error code is present.
                    if (!status.isPresent()) {
                        entryStatus = new EntryStatus(false, Optional.<ErrorCodeType>absent(), // server
                                Optional.of(EntryStatus.ClientErrorCode.STATUS_MISSING)); // client
                    } else if (ResponseStatusType.SUCCESS.equals(status.get())) {
                        // A successful entry carries no error codes, because EntryStatus throws
                        // IllegalArgumentException if either one is present.
                        entryStatus = new EntryStatus(true, Optional.<ErrorCodeType>absent(), Optional.<EntryStatus.ClientErrorCode>absent());
                    } else {
                        // Every status other than SUCCESS reaches this branch. The weak check
                        // flags any value other than FAILURE.
                        Preconditions2.checkStateWeakly(ResponseStatusType.FAILURE.equals(status.get()),
                                "ResponseStatusType enum contains an unexpected new value: %s", status.get());
                        // The server's reason becomes the server code, and the client code stays
                        // absent.
                        if (errorCode.isPresent()) {
                            entryStatus = new EntryStatus(false, errorCode, Optional.<EntryStatus.ClientErrorCode>absent());
                        } else {
                            // A failure with no reason becomes client code REASON_MISSING, which
                            // keeps exactly one code present.
                            entryStatus = new EntryStatus(false, Optional.<ErrorCodeType>absent(),
                                    Optional.of(EntryStatus.ClientErrorCode.REASON_MISSING));
                        }
                    }
        
                    //Log the entry's outcome and report it as a metric
                    final CharonApiName apiName = API_NAME;
                    // Example output: "DWNLD Charon: response for Release(key) =
                    // EntryStatus{isSuccess=false, clientError=REASON_MISSING}". The absent server
                    // code is dropped because toString omits null values.
                    DLog.logf("DWNLD Charon: response for %s(%s) = %s", apiName.mReportableString,
                            downloadRecordStatus.getKey(), entryStatus);
                    if (entryStatus.mIsSuccess) {
                        // A success passes one parameter list holding only the API name, plus one
                        // empty list.
                        Profiler.reportCounterWithParameters(CharonMetrics.ENTRY_SUCCESS,
                                ImmutableList.copyOf(new MetricParameter[]{apiName}),
                                ImmutableList.of(ImmutableList.copyOf(new MetricParameter[0])));
                    } else if (entryStatus.mClientErrorCode.isPresent()) {
                        // A client failure adds a second list holding the client code, which is
                        // reported by its enum name.
                        final MetricParameter clientError = entryStatus.mClientErrorCode.get();
                        Profiler.reportCounterWithParameters(CharonMetrics.ENTRY_CLIENT_FAILURE,
                                ImmutableList.copyOf(new MetricParameter[]{apiName}),
                                ImmutableList.of(ImmutableList.copyOf(new MetricParameter[0]),
                                        ImmutableList.copyOf(new MetricParameter[]{clientError})));
                    } else {
                        // Under the EntryStatus invariant, a failure without a client code must
                        // carry a server code, and this check enforces that.
                        Preconditions.checkState(entryStatus.mServerErrorCode.isPresent());
                        final NamedEnum serverError = entryStatus.mServerErrorCode.get();
                        // The wrapper makes the server code's NamedEnum value the reported string.
                        final CharonServerMetric serverMetric = new CharonServerMetric(serverError);
                        Profiler.reportCounterWithParameters(CharonMetrics.ENTRY_SERVER_FAILURE,
                                ImmutableList.copyOf(new MetricParameter[]{apiName}),
                                ImmutableList.of(ImmutableList.copyOf(new MetricParameter[0]),
                                        ImmutableList.copyOf(new MetricParameter[]{serverMetric})));
                    }
        
                    // Each entry is stored only after it has been logged and counted.
                    resultsBuilder.put(downloadRecordStatus.getKey(), entryStatus);
                }
            }
    
            // The keys come from a Map, so they are distinct and build() never fails on a
            // duplicate key.
            final ImmutableMap<String, EntryStatus> results = resultsBuilder.build();
            return new ReleaseResponse(results);
        }
    }
    
}
