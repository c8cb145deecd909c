/*
 * Turns a live tracking-events entry into beacon timeline tasks. convert resolves the event type,
 * then createBeacons builds one Beacon per usable beacon URL, and each Beacon is wrapped in a
 * BeaconTimelineTask bound to the shared sender. All beacons from one entry share its start time,
 * its event type and the ad's id. supports decides which entries are handed here by checking the
 * raw event type against a configured set of names. The HTTP client and the sender are fixed at
 * construction and reused for every converted beacon.
 */
package com.amazon.avod.media.ads.internal.timelinetask;

import androidx.core.util.Consumer;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.BeaconUrls;
import com.amazon.avod.ads.api.livetracking.TrackingEvents;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.ads.api.livetracking.timelinetask.TrackingEventTimelineTasksConverter;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link com.amazon.avod.ads.api.livetracking.timelinetask.TrackingEventTimelineTasksConverter}
 * which is able to transform an {@link com.amazon.avod.ads.api.livetracking.TrackingEvents} that contains
 * {@link com.amazon.avod.ads.api.livetracking.BeaconUrls} to one or multiple {@link BeaconTimelineTask}.
 */
public class BeaconTimelineTasksConverter implements TrackingEventTimelineTasksConverter {
    /**
     * Handed into every Beacon built here rather than used by this class to send anything itself.
     */
    public final AdHttpClient mAdHttpClient;
    public final Consumer<Beacon> mBeaconSender;

    /** Tracking event types we support */
    public final Set<String> mSupportedLiveAdTrackingEvents =
            AdsConfig.getInstance().mLiveSupportedAdTrackingEvents.getValue();

    /**
     * @param adHttpClient         transport layer to send a Beacon
     * @param beaconSender         the handler that take a {@link Beacon} object and send it somewhere, likely same
     *                             place as {@code adHttpClient} send the beacon to
     */
    public BeaconTimelineTasksConverter(
            @Nonnull final AdHttpClient adHttpClient,
            @Nonnull final Consumer<Beacon> beaconSender) {

        Preconditions.checkNotNull(adHttpClient, "adHttpClient can't be null");
        mAdHttpClient = adHttpClient;

        Preconditions.checkNotNull(beaconSender, "beaconSender can't be null");
        mBeaconSender = beaconSender;
    }

    @Override
    public List<AdTimelineTask> convert(@Nonnull final Ads ads, @Nonnull final TrackingEvents trackingEvents) {
        final long startTimeInMillisecond = trackingEvents.getStartTimeInMilliseconds();
        // A missing event type falls back to the unSpecifiedLiveAdTrackingEvent constant name, so
        // the enum lookup in createBeacons always gets a name; supports does not apply this
        // fallback.
        final String trackingEventType = trackingEvents.getEventType() == null ?
                VastTrackingEventType.unSpecifiedLiveAdTrackingEvent.name() : trackingEvents.getEventType();
        final List<BeaconUrls> beaconUrls = trackingEvents.getBeaconUrls();

        final List<Beacon> beacons = createBeacons(ads, mAdHttpClient, startTimeInMillisecond,
                beaconUrls, trackingEventType);

        // Task order follows the beacon URL order, and an entry that yields no beacons gives an
        // empty task list.
        final List<AdTimelineTask> timelineTasks = new ArrayList<>();
        for (final Beacon beacon : beacons) {
            timelineTasks.add(new BeaconTimelineTask(beacon, mBeaconSender));
        }
        return timelineTasks;
    }

    private List<Beacon> createBeacons(@Nonnull final Ads ad,
                                       @Nonnull final AdHttpClient adHttpClient,
                                       final long startTimeInMillisecond,
                                       @Nullable final List<BeaconUrls> beaconUrls,
                                       @Nonnull final String trackingEventType) {
        final String adId = ad.getAdId();
        Preconditions.checkNotNull(adHttpClient, "adHttpClient");
        final List<Beacon> beacons = new LinkedList<>();
        // A null URL list is treated as having no beacons and gives an empty result rather than an
        // error.
        if (beaconUrls == null) {
            return beacons;
        }
        for (final BeaconUrls beaconUrl : beaconUrls) {
            try {
                final URI uri = URI.create(beaconUrl.getUrl());
                // Both this lookup and URI.create throw IllegalArgumentException, so an event type
                // name that is not a VastTrackingEventType constant is caught below like a bad
                // URI, and since the type is shared, every URL of the entry is then skipped.
                final VastTrackingEventType ventTrackingEventType =
                        Enum.valueOf(VastTrackingEventType.class, trackingEventType);
                // Every beacon's offset is the entry's absolute start time: 12000 ms gives an
                // offset of 12000, which BeaconTimelineTask later reports as its scheduled time.
                final VastTimeSpan timeSpan = new VastTimeSpan(startTimeInMillisecond);
                Preconditions.checkNotNull(timeSpan, "timeSpan");
                final VastOffset vastOffset = new VastOffset(timeSpan);
                final VastTracking vastTracking = new VastTracking(ventTrackingEventType,
                        vastOffset, uri, adId);
                final Beacon beacon = new Beacon(vastTracking, adHttpClient);
                beacons.add(beacon);
            } catch (final IllegalArgumentException e) {
                // provider may send a malformed URI, we couldn't do anything with it
                DLog.exceptionf(e, "cant construct live beacons for a malformed URI");
            }
        }
        // Example: three URLs with an unparseable middle one return two beacons, still in input
        // order.
        return beacons;
    }

    @Override
    public boolean supports(@Nonnull final TrackingEvents trackingEvents) {
        // A null configured set means no entry is supported; otherwise only event types named in
        // the set are accepted, compared against the raw, possibly null, value from getEventType.
        return mSupportedLiveAdTrackingEvents != null
                && mSupportedLiveAdTrackingEvents.contains(trackingEvents.getEventType());
    }
}
