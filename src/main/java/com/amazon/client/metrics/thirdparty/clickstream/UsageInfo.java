/*
 * Emits its fields as CK points in a fixed order: the four constructor fields, the optional page
 * fields, the two flags, then the product data.
 */
package com.amazon.client.metrics.thirdparty.clickstream;

import com.amazon.client.metrics.thirdparty.DataPoint;

import java.util.ArrayList;
import java.util.List;

/** Where in the app a clickstream hit happened. */
public class UsageInfo extends ClickStreamInfo {
    public final String mPageType;
    public final String mHitType;
    public final String mTeamName;
    public final String mSiteVariant;
    public String mPageAction;
    public String mSubPageType;
    public String mPageTypeID;
    public String mTabID;
    public String mPageAssemblyType;
    /**
     * Primitive booleans are never null, so isPrimeCustomer and isCustomerHit are always sent,
     * false by default.
     */
    public boolean mIsPrimeCustomer;
    public boolean mIsCustomerHit;
    /**
     * When set, this adds groupingAsin if mAsin is non-null and always adds productGlId; e.g. a
     * glId of 12 gives the string 12.
     */
    public ASINData mASINData;

    public UsageInfo(final String pageType, final String hitType, final String teamName, final String siteVariant) {
        mPageType = pageType;
        mHitType = hitType;
        mTeamName = teamName;
        mSiteVariant = siteVariant;
    }

    @Override
    public List<DataPoint> getDataPoints() {
        final List<DataPoint> points = new ArrayList<>();
        // Constructor fields are skipped too when null, because add checks every value.
        add(points, "pageType", mPageType);
        add(points, "hitType", mHitType);
        add(points, "teamName", mTeamName);
        add(points, "siteVariant", mSiteVariant);
        add(points, "pageAction", mPageAction);
        add(points, "subPageType", mSubPageType);
        add(points, "pageTypeId", mPageTypeID);
        add(points, "tabId", mTabID);
        add(points, "pageAssemblyType", mPageAssemblyType);
        add(points, "isPrimeCustomer", mIsPrimeCustomer);
        add(points, "isCustomerHit", mIsCustomerHit);
        if (mASINData != null) {
            add(points, "groupingAsin", mASINData.mAsin);
            add(points, "productGlId", mASINData.mGlId);
        }
        return points;
    }
}
