package com.amazon.avod.media.ads.internal.timelinetask;

import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.Extension;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdExtensionTimelineTasksConverter;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.ads.parser.parsers.IVALinearExtensionParser;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;
import com.amazon.avod.media.ads.internal.iva.IVALinearAdsManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * An implementation of {@link AdExtensionTimelineTasksConverter} which convert
 * {@link Extension}s of IVA(interactive video ads) into list of timeline tasks.
 */
public class IVAExtensionTimelineTasksConverter implements AdExtensionTimelineTasksConverter {
    public final IVALinearAdsManager mIvaLinearAdsManager;
    public final long mPreloadBeforeStartInMilliseconds;
    public final int mPreloadMaxJitterInMilliseconds;
    /**
     * Keyed by ad id so repeated conversions of the same ad reuse one jittered preload lead;
     * beyond 50 ids older entries may be evicted and then get a fresh random value.
     */
    public final LoadingCache<String, Long> mPreloadBeforeAdStartTimeCache;
    public final Random mRandom = new Random();

    /**
     * @param ivaLinearAdsManager iva linear ads manager which handle ads rendering and display
     * @param preloadBeforeStartInMilliseconds how long (time in milliseconds) the ads creative should start to preload
     * @param preloadMaxJitterInMilliseconds maximum jitter to add to preloadBeforeStartInMilliseconds, to avoid
     *                                       sending too many requests at same moment to ad servers, the preload start
     *                                       time for unique ad is calculated using this formula
     *                                       "preloadBeforeStartInMilliseconds
     *                                       + nextInt(preloadMaxJitterInMilliseconds + 1)"
     */
    public IVAExtensionTimelineTasksConverter(@Nonnull final IVALinearAdsManager ivaLinearAdsManager,
                                              final long preloadBeforeStartInMilliseconds,
                                              final long preloadMaxJitterInMilliseconds) {
        Preconditions.checkNotNull(ivaLinearAdsManager, "iva can't be null");
        this.mIvaLinearAdsManager = ivaLinearAdsManager;

        Preconditions.checkArgument(preloadBeforeStartInMilliseconds > 0,
                "preloadBeforeStartInMilliseconds must >0, provided %d", preloadBeforeStartInMilliseconds);
        this.mPreloadBeforeStartInMilliseconds = preloadBeforeStartInMilliseconds;

        Preconditions.checkArgument(preloadMaxJitterInMilliseconds >= 0,
                "preloadMaxJitterInMilliseconds must >= 0, provided %d", preloadMaxJitterInMilliseconds);
        // Keeps the value within int range with room for the +1 in nextInt below; at
        // Integer.MAX_VALUE that +1 would overflow to a negative bound.
        Preconditions.checkArgument(
                preloadMaxJitterInMilliseconds < Integer.MAX_VALUE);
        this.mPreloadMaxJitterInMilliseconds = (int) preloadMaxJitterInMilliseconds;

        this.mPreloadBeforeAdStartTimeCache = CacheBuilder.newBuilder()
                .maximumSize(50) // microcache 50 uniqueIds
                .build(new CacheLoader<String, Long>() {
                    @Override
                    public Long load(final @Nonnull String key) throws Exception {
                        // Lead is the base plus a uniform jitter in [0, max], e.g. base 5000 and
                        // max 2000 gives 5000 to 7000 ms.
                        return mPreloadBeforeStartInMilliseconds
                                + mRandom.nextInt(mPreloadMaxJitterInMilliseconds + 1);
                    }
                });
    }

    @Override
    public List<AdTimelineTask> convert(@Nonnull final Ads ads, @Nonnull final Extension extension) {
        Preconditions.checkNotNull(ads, "ad can't be null");
        Preconditions.checkNotNull(extension, "extension can't be null");

        final List<AdTimelineTask> ivaTasks = new ArrayList<>();

        // Unsupported extensions fall through and return an empty list.
        if (mIvaLinearAdsManager.isExtensionSupported(extension)) {
            // Containing IVAVastExtension
            final IVAVastExtension ivaVastExtension;

            try {
                ivaVastExtension = IVALinearExtensionParser.parse(extension.getContent());
                // notify IVALinearAdsManager extension available
                mIvaLinearAdsManager.onExtensionReceived(ivaVastExtension);

                final String adId = ads.getAdId();
                // compute preload start time
                final long preloadBeforeAdStartTimeInMilliseconds = mPreloadBeforeAdStartTimeCache.get(adId);
                // validate we have enough time to start the preload
                if (ads.getStartTimeInMilliseconds() <= preloadBeforeAdStartTimeInMilliseconds) {
                    DLog.warnf("Don't have enough time to preload the ad, which start at (%s)ms, "
                                    + "but preload need (%s) ms before start.",
                            ads.getStartTimeInMilliseconds(), preloadBeforeAdStartTimeInMilliseconds);
                    return ivaTasks;
                }

                DLog.logf("Adding preload, start and end IVA task for ad(%s), "
                                + "ad start time(%s)ms, ad duration(%s)ms",
                        ads.getAdId(), ads.getStartTimeInMilliseconds(), ads.getDurationInMilliseconds());
                // Tasks start at ad start minus lead, ad start, and ad start plus duration, in
                // that order.
                ivaTasks.add(new PreloadIVATimelineTask(ads, ivaVastExtension,
                        preloadBeforeAdStartTimeInMilliseconds, mIvaLinearAdsManager));
                ivaTasks.add(new StartIVATimelineTask(ads, mIvaLinearAdsManager));
                ivaTasks.add(new EndIVATimelineTask(ads, mIvaLinearAdsManager));
            } catch (IVAVastException e) {
                // if we can't build successfully an IVA vast extension OBJ here,
                // we can't do anything for it.
                // return an empty list
                return ivaTasks;
            } catch (ExecutionException e) {
                DLog.exceptionf(e, "IVAExtensionTimelineTasksConverter.convert: Error while convert ad(%s)",
                        ads.getAdId());
                return ivaTasks;
            }
        }
        // not an IVA extension we handle here, bail
        // this is not an error case if the ads doesn't have extension at all

        return ivaTasks;
    }

    @Override
    public boolean supports(@Nonnull final Extension extension) {
        Preconditions.checkNotNull(extension, "extension can't be null");
        return mIvaLinearAdsManager.isExtensionSupported(extension);
    }
}
