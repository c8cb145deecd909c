/*
 * Freezes a MetricsBuilder's values into final fields and turns them into one flat JSON object
 * string. The constructor copies each builder field once, so later reassignment of builder fields
 * does not reach an existing Metrics. getJsonString maps each field to a wire key, many of them
 * named differently from the field, then adds any custom tags as extra top-level keys. toString
 * returns the same JSON, rebuilt on every call, so logging a Metrics emits its full payload.
 */
package com.amazon.avod.qos.internal.metrics;

import com.amazon.avod.core.AsinResolver;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metrics to be gathered for a QoS metric. Create this class via a {@link MetricsBuilder}
 */
public class Metrics {

    /**
     * Never sent as "titleId". getJsonString picks the key "asin" or "gti" from
     * AsinResolver.isAsin.
     */
    public final String titleId;
    public final Number avgFrameRate;
    public final Number stddevFrameRate;
    public final Number avgStreamingFrameRate;
    public final Number avgBandwidth;
    public final Number bytesStreamed;
    public final Number bufferCount;
    public final Number clientWidth;
    public final Number clientHeight;
    /**
     * Both screen fields come from the builder's screenWidth and screenHeight.
     */
    public final Number screenResolutionWidth;
    public final Number screenResolutionHeight;
    public final String chipset;
    public final String connectionType;
    /**
     * Holds the same value as connectionType. Both are sent, under "connectionType" and
     * "connectionTypeList".
     */
    public final String connectionTypeList;
    public final String clientVersion;
    public final String clientMode;
    public final String deliveryType;
    public final Number bandwidth;
    public final String downloadSessionId;
    public final Number droppedFrameCount;
    public final Number droppedFrames;
    public final String eventType;
    public final String sourceEventType;
    public final Long eventTimestamp;
    public final Number errorCount;
    /**
     * Filled from the builder's errorMessage and sent under the key "httpCode".
     */
    public final String httpCode;
    public final Number errorSeverity;
    public final String eventSubtype;
    public final Number duration;
    public final Number fromTimecode;
    public final String firmwareVersion;
    public final Number ffCount;
    public final Number millisecondsStreamed;
    public final String manufacturer;
    public final String modelName;
    public final String note;
    public final String language;
    public final String operatingSystem;
    public final Number pauseCount;
    /**
     * Sent under the key "playbackAuthUrlSetId".
     */
    public final String playbackAuthorityId;
    public final Number playbackBufferFullTimeSec;
    public final Number rewCount;
    public final Long sessionStartTime;
    public final Long sessionEndTime;
    public final String sourceSystem;
    public final Number bitrate;
    public final String streamingSessionId;
    public final Number stdDevBandwidth;
    /**
     * serverIPList and serverId both hold the builder's serverId and are sent under two keys.
     */
    public final String serverIPList;
    public final String serverId;
    public final Number signalStrength;
    /**
     * Written as a JSON boolean, or left out when null.
     */
    public final Boolean asinOwned;
    public final Number timeSpentBuffering;
    public final Number timeSpentPaused;
    public final Number toTimecode;
    public final String url;
    public final Number videoDuration;
    public final String downloadParameters;
    public final String streamingParameters;
    public final Number adBitrate;
    public final String adId;
    public final Number downshiftCount;
    public final Number upshiftCount;
    public final String bitrateConsumption;
    /**
     * These series fields are sent as "timeToDownload", "bufferFullness", "maxBufferCapacity",
     * "fragmentIndexNumber" and "fragmentBandwidth".
     */
    public final String downloadTimes;
    public final String bufferFullnesses;
    public final String maxBufferSizes;
    public final String fragments;
    public final String fragmentBandwidths;
    public final String cdn;
    public final Number avgFragmentBitrate;
    public final Number stddevFragmentBitrate;
    public final Number avgBufferFullness;
    public final Number stddevBufferFullness;
    public final Number avgDownloadTime;
    public final Number stddevDownloadTime;
    public final Number avgMaxBufferSize;
    public final Number stddevMaxBufferSize;
    public final String userWatchSessionId;
    public final String primitiveSessionId;
    public final String urlSetId;
    public final String newUrlsetId;
    /**
     * Only the map's values reach the JSON. Each tag's mName supplies its key, so the map keys
     * themselves are never sent.
     */
    public final ImmutableMap<String, QosReportingTag<?>> customTags;
    public final String referringUrl;
    public final String attributionTag;
    public final String playbackSettingsId;
    /**
     * These four are sent as "bitrateTo", "bitrateFrom", "adaptationSetTo" and
     * "adaptationSetFrom".
     */
    public final Number toBitrate;
    public final Number fromBitrate;
    public final String toAdaptationSet;
    public final String fromAdaptationSet;

    

    /**
     * Copies field by field with no checks, so any builder value left null stays null and is
     * dropped from the JSON. A null builder throws NullPointerException on the first read. Some
     * sources differ from their targets: screenWidth, downloadBandwidth, eventDuration,
     * streamingBitRate, stddevBandwidth and newUrlSetId.
     */
    public Metrics(@Nonnull final MetricsBuilder metricsBuilder) {
        this.titleId = metricsBuilder.titleId;
        this.avgFrameRate = metricsBuilder.avgFrameRate;
        this.stddevFrameRate = metricsBuilder.stddevFrameRate;
        this.avgStreamingFrameRate = metricsBuilder.avgStreamingFrameRate;
        this.avgBandwidth = metricsBuilder.avgBandwidth;
        this.bytesStreamed = metricsBuilder.bytesStreamed;
        this.bufferCount = metricsBuilder.bufferCount;
        this.clientWidth = metricsBuilder.clientWidth;
        this.clientHeight = metricsBuilder.clientHeight;
        this.screenResolutionWidth = metricsBuilder.screenWidth;
        this.screenResolutionHeight = metricsBuilder.screenHeight;
        this.chipset = metricsBuilder.chipset;
        this.connectionType = metricsBuilder.connectionType;
        // Reads the final field assigned just above, so it must stay after that line. Java refuses
        // to compile a read of a final field before it is assigned.
        this.connectionTypeList = connectionType;
        this.clientVersion = metricsBuilder.clientVersion;
        this.clientMode = metricsBuilder.clientMode;
        this.deliveryType = metricsBuilder.deliveryType;
        this.bandwidth = metricsBuilder.downloadBandwidth;
        this.downloadSessionId = metricsBuilder.downloadSessionId;
        this.droppedFrameCount = metricsBuilder.droppedFrameCount;
        this.droppedFrames = metricsBuilder.droppedFrames;
        this.eventType = metricsBuilder.eventType;
        this.sourceEventType = metricsBuilder.sourceEventType;
        this.eventTimestamp = metricsBuilder.eventTimestamp;
        this.errorCount = metricsBuilder.errorCount;
        // The builder's errorMessage, not a numeric status, fills httpCode.
        this.httpCode = metricsBuilder.errorMessage;
        this.errorSeverity = metricsBuilder.errorSeverity;
        this.eventSubtype = metricsBuilder.eventSubtype;
        this.duration = metricsBuilder.eventDuration;
        this.fromTimecode = metricsBuilder.fromTimecode;
        this.firmwareVersion = metricsBuilder.firmwareVersion;
        this.ffCount = metricsBuilder.ffCount;
        this.millisecondsStreamed = metricsBuilder.millisecondsStreamed;
        this.manufacturer = metricsBuilder.manufacturer;
        this.modelName = metricsBuilder.modelName;
        this.note = metricsBuilder.note;
        this.language = metricsBuilder.language;
        this.operatingSystem = metricsBuilder.operatingSystem;
        this.pauseCount = metricsBuilder.pauseCount;
        this.playbackAuthorityId = metricsBuilder.playbackAuthorityId;
        this.playbackBufferFullTimeSec = metricsBuilder.playbackBufferFullTimeSec;
        this.rewCount = metricsBuilder.rewCount;
        this.sessionStartTime = metricsBuilder.sessionStartTime;
        this.sessionEndTime = metricsBuilder.sessionEndTime;
        this.sourceSystem = metricsBuilder.sourceSystem;
        this.bitrate = metricsBuilder.streamingBitRate;
        this.streamingSessionId = metricsBuilder.streamingSessionId;
        this.stdDevBandwidth = metricsBuilder.stddevBandwidth;
        this.serverIPList = metricsBuilder.serverId;
        // Copies serverIPList, so the same rule applies: it must follow that field's assignment.
        this.serverId = serverIPList;
        this.signalStrength = metricsBuilder.signalStrength;
        this.asinOwned = metricsBuilder.asinOwned;
        this.timeSpentBuffering = metricsBuilder.timeSpentBuffering;
        this.timeSpentPaused = metricsBuilder.timeSpentPaused;
        this.toTimecode = metricsBuilder.toTimecode;
        this.url = metricsBuilder.url;
        this.videoDuration = metricsBuilder.videoDuration;
        this.downloadParameters = metricsBuilder.downloadParameters;
        this.streamingParameters = metricsBuilder.streamingParameters;
        this.adBitrate = metricsBuilder.adBitrate;
        this.adId = metricsBuilder.adId;
        this.downshiftCount = metricsBuilder.downshiftCount;
        this.upshiftCount = metricsBuilder.upshiftCount;
        this.bitrateConsumption = metricsBuilder.bitrateConsumption;
        this.downloadTimes = metricsBuilder.downloadTimes;
        this.bufferFullnesses = metricsBuilder.bufferFullnesses;
        this.maxBufferSizes = metricsBuilder.maxBufferSizes;
        this.fragments = metricsBuilder.fragments;
        this.fragmentBandwidths = metricsBuilder.fragmentBandwidths;
        this.cdn = metricsBuilder.cdn;
        this.avgFragmentBitrate = metricsBuilder.avgFragmentBitrate;
        this.stddevFragmentBitrate = metricsBuilder.stddevFragmentBitrate;
        this.avgBufferFullness = metricsBuilder.avgBufferFullness;
        this.stddevBufferFullness = metricsBuilder.stddevBufferFullness;
        this.avgDownloadTime = metricsBuilder.avgDownloadTime;
        this.stddevDownloadTime = metricsBuilder.stddevDownloadTime;
        this.avgMaxBufferSize = metricsBuilder.avgMaxBufferSize;
        this.stddevMaxBufferSize = metricsBuilder.stddevMaxBufferSize;
        this.userWatchSessionId = metricsBuilder.userWatchSessionId;
        this.primitiveSessionId = metricsBuilder.primitiveSessionId;
        this.urlSetId = metricsBuilder.urlSetId;
        this.newUrlsetId = metricsBuilder.newUrlSetId;
        this.customTags = metricsBuilder.customTags;
        this.referringUrl = metricsBuilder.referringUrl;
        this.attributionTag = metricsBuilder.attributionTag;
        this.playbackSettingsId = metricsBuilder.playbackSettingsId;
        this.toBitrate = metricsBuilder.toBitrate;
        this.fromBitrate = metricsBuilder.fromBitrate;
        this.toAdaptationSet = metricsBuilder.toAdaptationSet;
        this.fromAdaptationSet = metricsBuilder.fromAdaptationSet;
    }

    /**
     * @return A JSON string for this object.
     */
    public String getJsonString() {
        // A fresh object is built on each call, so the output always matches the current field
        // values.
        JSONObject payload = new JSONObject();
        try {
            // Defaults to "gti". For example, a titleId that AsinResolver.isAsin accepts is
            // emitted as {"asin": titleId}, and any other value is emitted as {"gti": titleId}.
            String titleIdType = "gti";
            if (AsinResolver.isAsin(titleId)) {
                titleIdType = "asin";
            }
            // With a null titleId this put adds no title key at all.
            payload.put(titleIdType, titleId);
            payload.put("averageFrameRate", avgFrameRate);
            payload.put("stdDevFrameRate", stddevFrameRate);
            payload.put("averageStreamingFrameRate", avgStreamingFrameRate);
            payload.put("averageBandwidth", avgBandwidth);
            payload.put("bytesStreamed", bytesStreamed);
            // JSONObject.put with a null value removes the key. So this and every later put of a
            // literal null add nothing to the output. Any field the builder left null is likewise
            // omitted rather than sent as JSON null.
            payload.put("bufferSize", null);
            payload.put("bufferCount", bufferCount);
            payload.put("clientWidth", clientWidth);
            payload.put("clientHeight", clientHeight);
            payload.put("screenResolutionWidth", screenResolutionWidth);
            payload.put("screenResolutionHeight", screenResolutionHeight);
            payload.put("clientMode", clientMode);
            payload.put("chipset", chipset);
            payload.put("connectionType", connectionType);
            payload.put("connectionTypeList", connectionTypeList);
            payload.put("contentType", null);
            payload.put("clientVersion", clientVersion);
            payload.put("deliveryType", deliveryType);
            payload.put("bandwidth", bandwidth);
            payload.put("downloadSessionId", downloadSessionId);
            payload.put("droppedFrameCount", droppedFrameCount);
            payload.put("droppedFrames", droppedFrames);
            payload.put("currentTime", null);
            payload.put("eventType", eventType);
            payload.put("eventTimestamp", eventTimestamp);
            payload.put("errorCount", errorCount);
            payload.put("httpCode", httpCode);
            payload.put("errorSeverity", errorSeverity);
            payload.put("errorUserAction", null);
            payload.put("eventSubtype", eventSubtype);
            payload.put("duration", duration);
            payload.put("fromTimecode",fromTimecode);
            payload.put("firmwareVersion", firmwareVersion);
            payload.put("ffCount",ffCount);
            payload.put("millisecondsStreamed",millisecondsStreamed);
            payload.put("manufacturer",manufacturer);
            payload.put("modelName",modelName);
            payload.put("note",note);
            payload.put("operatingSystem",operatingSystem);
            payload.put("pauseCount", pauseCount);
            // The wire key differs from the field name; receivers expect "playbackAuthUrlSetId".
            payload.put("playbackAuthUrlSetId", playbackAuthorityId);
            payload.put("playbackBufferFullTimeSec",playbackBufferFullTimeSec);
            payload.put("rewCount", rewCount);
            payload.put("sessionStartTime",sessionStartTime);
            payload.put("sessionEndTime",sessionEndTime);
            payload.put("sourceEventType",sourceEventType);
            payload.put("sourceSystem",sourceSystem);
            payload.put("bitrate", bitrate);
            payload.put("streamingSessionId",streamingSessionId);
            payload.put("serverIPList", serverIPList);
            payload.put("serverId", serverId);
            payload.put("signalStrength", signalStrength);
            payload.put("asinOwned", asinOwned);
            payload.put("isTimedTextAvailable", null);
            payload.put("isTrickPlayAvailable", null);
            payload.put("drakeAvailable", null);
            payload.put("drakeEnabled", null);
            payload.put("timeSpentBuffering",timeSpentBuffering);
            payload.put("timeSpentPaused",timeSpentPaused);
            payload.put("stdDevBandwidth", stdDevBandwidth);
            payload.put("toTimecode",toTimecode);
            payload.put("url", url);
            payload.put("videoDuration", videoDuration);
            payload.put("downloadParameters",downloadParameters);
            payload.put("streamingParameters",streamingParameters);
            payload.put("newBitrate", null);
            payload.put("adBitrate",adBitrate);
            // The key capitalisation differs from the field: "downShiftCount" and "upShiftCount".
            payload.put("downShiftCount", downshiftCount);
            payload.put("upShiftCount", upshiftCount);
            payload.put("adId",adId);
            payload.put("bitrateConsumption",bitrateConsumption);

            // The plural field names become singular or renamed keys here. Changing a key changes
            // what the receiver sees.
            payload.put("timeToDownload",downloadTimes);
            payload.put("bufferFullness", bufferFullnesses);
            payload.put("maxBufferCapacity",maxBufferSizes);
            payload.put("fragmentIndexNumber",fragments);
            payload.put("fragmentBandwidth",fragmentBandwidths);
            payload.put("cdn",cdn);
            payload.put("userWatchSessionId", userWatchSessionId);
            payload.put("primitiveSessionId", primitiveSessionId);
            payload.put("urlSetId", urlSetId);
            payload.put("newUrlsetId", newUrlsetId);
            payload.put("userClickAction",null);
            payload.put("referringUrl", referringUrl);
            payload.put("averageFragmentBitrate", avgFragmentBitrate);
            payload.put("stdDevFragmentBitrate", stddevFragmentBitrate);
            payload.put("averageBufferFullness", avgBufferFullness);
            payload.put("stdDevBufferFullness", stddevBufferFullness);
            payload.put("averageTimeToDownload", avgDownloadTime);
            payload.put("stdDevTimeToDownload", stddevDownloadTime);
            payload.put("averageMaxBufferCapacity", avgMaxBufferSize);
            payload.put("stdDevMaxBufferCapacity", stddevMaxBufferSize);
            payload.put("attributionTag", attributionTag);
            payload.put("playbackSettingsId", playbackSettingsId);
            // The order of From and To is swapped in the key names relative to the fields.
            payload.put("adaptationSetFrom", fromAdaptationSet);
            payload.put("adaptationSetTo", toAdaptationSet);
            payload.put("bitrateFrom", fromBitrate);
            payload.put("bitrateTo", toBitrate);
            payload.put("language", language);
            // Custom tags are written after every built-in key, so a tag can override one.
            if (customTags != null) {
                Iterator<QosReportingTag<?>> iterator = customTags.values().iterator();
                while (iterator.hasNext()) {
                    final QosReportingTag<?> customTag = iterator.next();
                    // put replaces an existing key. A tag named "cdn" overwrites the cdn value,
                    // and a later tag with the same mName wins. A tag whose mValue is null removes
                    // that key, even a built-in one.
                    payload.put(customTag.mName, customTag.mValue);
                    if (customTag.mInstanceId != null) {
                        // For example, a tag named "foo" with instance id "x" yields both "foo"
                        // and "fooInstance": "x".
                        payload.put(customTag.mName + "Instance", customTag.mInstanceId);
                    }
                }
            }
        } catch (JSONException e) {
            // Only a fixed message is logged; the exception and the failing key are not recorded.
            DLog.errorf("Could not create Json");
        }
        return payload.toString();
    }

    /**
     * Return the JSON String consisting of all metrics
     */
    @Override
    public String toString() {
        // Delegates, so string concatenation and logging both produce the JSON payload.
        return getJsonString();
    }
}
