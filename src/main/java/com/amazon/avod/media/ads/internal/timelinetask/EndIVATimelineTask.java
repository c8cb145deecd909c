package com.amazon.avod.media.ads.internal.timelinetask;

import com.amazon.avod.ads.api.livetracking.Ads;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;
import com.amazon.avod.media.ads.internal.iva.IVALinearAdsManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A End IVA timeline task. It's use to notify the end of the ad so IVA can clean up its resource if needed.
 */
public class EndIVATimelineTask implements AdTimelineTask {

    public final IVALinearAdsManager mIVALinearAdsManager;
    public final Ads mAds;

    public EndIVATimelineTask(final @Nonnull Ads ads, final @Nonnull IVALinearAdsManager ivaLinearAdsManager) {
        Preconditions.checkNotNull(ivaLinearAdsManager, "ivaLinearAdsManager can't be null");
        mIVALinearAdsManager = ivaLinearAdsManager;
        Preconditions.checkNotNull(ads, "ads can't be null");
        mAds = ads;
    }

    @Override
    public long getStartTimeInMilliseconds() {
        // Runs when the ad finishes, e.g. start 60000 ms plus duration 30000 ms gives 90000 ms.
        return mAds.getStartTimeInMilliseconds() + mAds.getDurationInMilliseconds();
    }

    @Override
    public void run() {
        // Ends the creative by ad id so IVA can release what it loaded for that ad.
        mIVALinearAdsManager.endCreative(mAds.getAdId());
    }
}
