package com.amazon.avod.content.urlvending;

import androidx.core.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generates failover behavior and tracks failover requests made.
 */
public class FailoverRuleStatusManager {

    /**
     * Maps each rule id to the number of counted failures since the last reset. It is read and
     * written only while holding mStatusMapMutex.
     */
    public final Map<Integer, Integer> mFailoverStatusMap;
    public final Object mStatusMapMutex = new Object();
    public final List<FailoverRule> mFailoverRuleList;
    /**
     * True while every count is zero, which lets clearStatusMap skip the reset loop.
     */
    public boolean mIsStatusMapEmpty;

    public FailoverRuleStatusManager(final FailoverMap failoverMap) {
        Preconditions.checkNotNull(failoverMap, "failoverMap");

        // The rules are copied and sorted by rule id, so the caller's list stays untouched and
        // matching follows id order.
        this.mFailoverRuleList = new ArrayList<>();
        this.mFailoverRuleList.addAll(failoverMap.mFailoverRuleList);
        Collections.sort(mFailoverRuleList);

        mFailoverStatusMap = new HashMap<>();
        // Duplicate rule ids collapse into one counter.
        for (FailoverRule failoverItem : mFailoverRuleList) {
            mFailoverStatusMap.put(failoverItem.getRuleId(), 0);
        }

        mIsStatusMapEmpty = true;
    }

    public void clearStatusMap(final String failoverType) {
        // Called from inside getFailoverType while the lock is held. Java monitors are reentrant,
        // so taking the lock again here does not block.
        synchronized (mStatusMapMutex) {
            if (!mIsStatusMapEmpty) {
                for (Integer ruleId : mFailoverStatusMap.keySet()) {
                    mFailoverStatusMap.put(ruleId, 0);
                }
                // set the flag that the status map has been cleared.
                mIsStatusMapEmpty = true;
            }
        }
    }

    /**
     * Returns the failover type with the firing rule id as a string, or NO_ACTION with "". Counts
     * build up across calls, and whenever any rule fires, every counter is reset.
     */
    public Pair<FailoverType, String> getFailoverType(final ContentException contentException,
                                                      final DownloadType download) {
        Preconditions.checkNotNull(contentException, "contentException");

        /*
         * Getting the failover source from ContentException to identify error source. Later this value will be
         * matched with failoverSource from FailoverMap
         */
        final String failoverSource;
        // A null or empty source becomes "". Among the default rules, only "anywhere" rules can
        // match it.
        if (Strings.isNullOrEmpty(contentException.mFailoverSource)) {
            failoverSource = "";
        } else {
            failoverSource = contentException.mFailoverSource.trim().toLowerCase(Locale.US);
        }

        /*
         * Getting the statusCode from the contentException.
         * Attach the failoverSource with statusCode to uniquely identify an error scenario
         * This will be used to search for a matching FailoverType.
         */
        int statusCode = contentException.getStatusCode();

        synchronized (mStatusMapMutex) {
            // A null download throws here, before any rule is checked.
            DLog.logf("FailoverRuleStatusManager registering failure: %s-%s-%s", failoverSource, statusCode, download.mDownload);

            // Loops through the FailoverList in the ascending order and returns the first matching FailoverType
            for (FailoverRule failoverItem : mFailoverRuleList) {
                final boolean matchesSource = failoverItem.mFailoverSource.equalsIgnoreCase("anywhere")
                        || failoverItem.mFailoverSource.equalsIgnoreCase(failoverSource);
                final boolean matchesStatusCode = statusCode >= failoverItem.mStatusCodeFrom
                        && statusCode <= failoverItem.mStatusCodeTo;
                final boolean matchesDownloadType = failoverItem.mDownloadType == DownloadType.ANY
                        || failoverItem.mDownloadType == download;
                // Only the first matching rule is counted for a failure, and the break stops
                // lower-priority rules from counting it. For example, with the default rules a CDN
                // 503 matches rule 6, and the third one returns CDN with "6".
                if (matchesSource && matchesStatusCode && matchesDownloadType) {
                    int failoverCount = mFailoverStatusMap.get(failoverItem.getRuleId());
                    failoverCount++;

                    // With a retry count of 3, counts 1 and 2 are stored and the third match
                    // fires. A retry count of 1 or less fires on the first match.
                    if (failoverCount >= failoverItem.getRetryCount()) {
                        /*
                         * Requested number of failover has been attained for this particular error scenario and
                         * corresponding FailoverType has been returned. Now delete all the information about all
                         * the failures and detected FailoverType should be performed at a single time
                         */
                        clearStatusMap(failoverItem.mFailoverType.toString());
                        DLog.logf("FailoverRuleStatusManager returning %s for %s-%s", failoverItem.mFailoverType, failoverSource, statusCode);
                        return new Pair<>(failoverItem.mFailoverType, Integer.toString(failoverItem.getRuleId()));
                    } else {
                        /*
                         * Number of consecutive failures for this particular error scenario is still less the number
                         * specified by FailoverMap. Updating the number of failoverCount for the corresponding
                         * statusCode
                         */
                        mFailoverStatusMap.put(failoverItem.getRuleId(), failoverCount);
                        mIsStatusMapEmpty = false;
                        break;
                    }
                }
            }

            DLog.logf("FailoverRuleStatusManager returning %s for %s-%s", FailoverType.NO_ACTION, failoverSource, statusCode);

            // no failover is to be performed yet for this failure.
            return new Pair<>(FailoverType.NO_ACTION, "");
        }
    }
}
