/*
 * Turns the player's metrics into bitstream media events. The Factory keeps running totals of the
 * cumulative counters it has already reported, so each fromMetrics call converts cumulative counts
 * into per-call deltas. It then packages them with the domain's host, its resolved IP address,
 * positions, resolutions and bitrate into the nested Asset and Update value types. fromStatistics
 * parses a metrics JSON string and feeds the same path with zero positions and no resolution or
 * bitrate. The constructors validate required parts with null checks.
 */
package com.amazon.avod.playback.sye.events;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.sye.SyeDomainHolder;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyeMetrics;
import com.valvovik.sye.syeClient.metrics.SyeMetrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The constructor rejects a null asset or update with a NullPointerException.
 */
public class BitstreamEvent implements MediaEvent {
    public BitstreamEvent(final Asset asset,
                          final Update update) {
        Preconditions.checkNotNull(asset, "asset");
        Preconditions.checkNotNull(update, "update");
    }

    @Override
    public MediaEventType getMediaEventType() {
        return MediaEventType.Bitstream;
    }

    /**
     * The fields hold the counter totals already emitted, so a Factory belongs to one source of
     * metrics; a second source would be diffed against the first one's totals.
     */
    public static class Factory {
        public long mBytesReceived = 0;
        public int mPktReceived = 0;
        public int mPktLost = 0;
        public int mPktRetransmitted = 0;
        public int mFramesReceived = 0;
        public int mDamagedVideo = 0;
        public int mDivergentVideoTime = 0;
        public int mDivergentAudioTime = 0;

        public BitstreamEvent fromMetrics(final ISyeMetrics metrics, final SyeDomainHolder syeDomain,
                                          int currentPts, int segmentStartPts,
                                          final VideoResolution currentVideoResolution, final Integer currentBitrate,
                                          final VideoResolution maxVideoResolution) throws IOException {
            // Round-trip time is a point-in-time value rather than a counter, so it is only
            // clamped at zero, not diffed.
            final int roundTripTime = Math.max(metrics.getRoundtripMillis(), 0);
            // Delta since the last call, clamped at zero: with 5,000 bytes already reported and a
            // cumulative 7,500 now, 2,500 is emitted; if the player's counter falls below the
            // stored total, 0 is emitted instead of a negative value.
            final long bytesReceived = Math.max(metrics.getBytesReceived() - mBytesReceived, 0);
            // The difference is cast to int after subtracting, so a single delta has to fit in an
            // int.
            final int packetsReceived = Math.max((int) (metrics.getPacketsReceived() - mPktReceived), 0);
            final int packetsLost = Math.max((int) (metrics.getPacketsLost() - mPktLost), 0);
            final int packetsRetransmitReceived = Math.max((int) (metrics.getPacketsRetransmitReceived() - mPktRetransmitted), 0);
            final int videoFramesReceived = Math.max((int) (metrics.getVideoFramesReceived() - mFramesReceived), 0);
            final int videoFramesDamaged = Math.max(metrics.getVideoFramesDamaged() - mDamagedVideo, 0);
            final int videoDivergenceMillis = Math.max(metrics.getVideoDivergenceMillis() - mDivergentVideoTime, 0);
            final int audioDropoutMillis = Math.max(metrics.getAudioDropoutMillis() - mDivergentAudioTime, 0);

            // Adding the clamped delta keeps each total equal to the sum of what was emitted.
            // After a counter reset, say from 7,500 back to 1,000, the deltas read 0 and the total
            // stays 7,500 until the counter passes it again; at 8,000 a delta of 500 is emitted.
            mBytesReceived += bytesReceived;
            mPktReceived += packetsReceived;
            mPktLost += packetsLost;
            mPktRetransmitted += packetsRetransmitReceived;
            mFramesReceived += videoFramesReceived;
            mDamagedVideo += videoFramesDamaged;
            mDivergentVideoTime += videoDivergenceMillis;
            mDivergentAudioTime += audioDropoutMillis;

            // Every event is reported for audio and video together.
            final List<Asset.Type> assetTypes = Arrays.asList(Asset.Type.Audio, Asset.Type.Video);
            final Asset asset = new Asset(assetTypes, syeDomain.consumptionId);

            // A malformed base URL throws MalformedURLException and an unresolvable host throws
            // UnknownHostException, both surfacing as the declared IOException. getByName may
            // perform a blocking DNS lookup.
            URL url = new URL(syeDomain.syeDomain.getBaseUrl());
            final InetAddress hostAddress = InetAddress.getByName(url.getHost());

            // Region is passed as null, which Server accepts; only the hostname and address are
            // required.
            final Update.Server server = new Update.Server(url.getHost(), hostAddress.getHostAddress(), null);
            final Update.Bytes bytes = new Update.Bytes(bytesReceived);
            final Update.Packets packets = new Update.Packets(packetsReceived, packetsLost, packetsRetransmitReceived);
            // Damaged-audio and decrypted counts are passed as 0, and the video divergence and
            // audio dropout deltas fill the two dropped-time slots.
            final Update.Frames frames = new Update.Frames(videoFramesReceived, videoFramesDamaged,
                    0, 0, videoDivergenceMillis, audioDropoutMillis);
            // Resolutions are optional: a null input yields a null Resolution, which Update does
            // not check.
            final Update.Resolution currentResolution = (currentVideoResolution == null) ? null : new Update.Resolution(currentVideoResolution.getWidth(), currentVideoResolution.getHeight());
            final Update.Resolution maxResolution = (maxVideoResolution == null) ? null : new Update.Resolution(maxVideoResolution.getWidth(), maxVideoResolution.getHeight());
            final String pitcherGroup = metrics.getPitcherGroup();

            // The int position and round-trip values are autoboxed, so Update's null checks on
            // them always pass here; the URL and the value objects built above are non-null as
            // well.
            final Update update = new Update(syeDomain.syeDomain.getBaseUrl(), server, currentPts, roundTripTime, bytes, packets, frames, segmentStartPts, currentResolution, currentBitrate, maxResolution, pitcherGroup);
            return new BitstreamEvent(asset, update);
        }

        /**
         * Builds the event from a statistics report, which is the player's metrics JSON; positions,
         * resolutions and bitrate are not part of it.
         */
        public BitstreamEvent fromStatistics(final String statistics, final SyeDomainHolder syeDomain) throws IOException {
            // Uses the same running totals as fromMetrics, so mixing both methods on one Factory
            // keeps a single consistent count.
            return fromMetrics(new SyeMetrics(statistics), syeDomain, 0, 0, null, null, null);
        }
    }

    public static class Asset {
        public final List<Type> mTypes;

        public Asset(final List<Type> types,
                     final String consumptionId) {
            Preconditions.checkNotNull(types, "types");
            // The list is stored as given, not copied, so later changes a caller makes to it show
            // through mTypes.
            mTypes = types;

            Preconditions.checkNotNull(consumptionId, "consumptionId");
        }

        public enum Type {
            Video,
            Audio,
            TimedText,
            DRMLicense
        }
    }

    /**
     * Only presence is validated; currentVideoResolution, currentBitrate, maxVideoResolution and
     * pitcherGroup may be null.
     */
    public static class Update {
        public Update(final String url,
                      final Server server,
                      final Integer positionMillis,
                      final Integer latencyMillis,
                      final Bytes bytes,
                      final Packets packets,
                      final Frames frames,
                      final int framesPerSecond,
                      final Resolution currentVideoResolution,
                      final Integer currentBitrate,
                      final Resolution maxVideoResolution,
                      final String pitcherGroup) {

            Preconditions.checkNotNull(url, "url");
            Preconditions.checkNotNull(server, "server");
            Preconditions.checkNotNull(positionMillis, "bitrate");
            Preconditions.checkNotNull(latencyMillis, "roundtrip");
            Preconditions.checkNotNull(bytes, "bytes");
            Preconditions.checkNotNull(packets, "packets");
            Preconditions.checkNotNull(frames, "frames");
        }

        /**
         * Region may be null; a null hostname or address throws NullPointerException.
         */
        public static class Server {
            public Server(final String hostname,
                          final String ipv4Address,
                          final String region) {
                Preconditions.checkNotNull(hostname, "hostname");

                Preconditions.checkNotNull(ipv4Address, "ipv4");
            }
        }

        public static class Bytes {
            public Bytes(final Long received) {
                Preconditions.checkNotNull(received, "received");
            }
        }

        public static class Packets {
            public Packets(final Integer received, final Integer lost, final Integer retransmitted) {
                Preconditions.checkNotNull(received, "received");

                Preconditions.checkNotNull(lost, "lost");

                Preconditions.checkNotNull(retransmitted, "retransmitted");
            }
        }

        public static class Frames {
            public Frames(final Integer received, final Integer damagedVideo, final Integer damagedAudio,
                          final Integer decrypted, final Integer droppedVideoTimeMillis, final Integer droppedAudioTimeMillis) {
                Preconditions.checkNotNull(received, "received");

                Preconditions.checkNotNull(damagedVideo, "damagedVideo");

                Preconditions.checkNotNull(damagedAudio, "damagedAudio");

                Preconditions.checkNotNull(decrypted, "decrypted");

                Preconditions.checkNotNull(droppedVideoTimeMillis, "divergentVideoTime");

                Preconditions.checkNotNull(droppedAudioTimeMillis, "divergentAudioTime");
            }
        }

        public static class Resolution {
            public Resolution(final int width, final int height) {
            }
        }
    }
}
