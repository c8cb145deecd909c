/*
 * One failover rule: a failure source, an inclusive status code range, a download type, a retry
 * count and the FailoverType to apply, ordered by rule id. Rules are built directly or read from
 * JSON through the nested Parser, which hands the work to a Jackson ObjectMapper.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

/**
 * compareTo looks only at mRuleId while equals is inherited from Object, so two distinct rules
 * with the same id compare as 0 yet are not equal.
 */
@SuppressFBWarnings(value = "EQ_COMPARETO_USE_OBJECT_EQUALS",
                    justification = "this class has a natural ordering that is inconsistent with equals")
public class FailoverRule implements Comparable {
    public final int mRuleId;
    /**
     * FailoverRuleStatusManager compares this case-insensitively, and the value anywhere matches
     * any source.
     */
    public final String mFailoverSource;
    /**
     * Lower and upper bounds are both inclusive; 400 to 599 covers every 4XX and 5XX code.
     */
    public final int mStatusCodeFrom;
    public final int mStatusCodeTo;
    /**
     * Number of matches needed before the failover fires; a value of 1 fires on the first match.
     */
    public final int mRetryCount;
    public final FailoverType mFailoverType;
    public final DownloadType mDownloadType;

    public FailoverRule(@JsonProperty("ruleId") int ruleId,
                        @JsonProperty("failoverSource") String failoverSource,
                        @JsonProperty("statusCodeFrom") int statusCodeFrom,
                        @JsonProperty("stausCodeTo") int statusCodeTo,
                        @JsonProperty("retryCount") int retryCount,
                        @JsonProperty("failoverType") FailoverType failoverType,
                        @JsonProperty("downloadType") DownloadType downloadType) {
        mRuleId = ruleId;
        mFailoverSource = Preconditions.checkNotNull(failoverSource, "failoverSource");
        mStatusCodeFrom = statusCodeFrom;
        mStatusCodeTo = statusCodeTo;
        mRetryCount = retryCount;
        mFailoverType = Preconditions.checkNotNull(failoverType, "failoverType");
        mDownloadType = Preconditions.checkNotNull(downloadType, "downloadType");
    }

    @Override
    public int compareTo(final Object obj) {
        // Passing anything other than a FailoverRule throws ClassCastException.
        FailoverRule comparator = (FailoverRule) obj;
        return ((this.mRuleId > comparator.mRuleId) ? 1 : ((this.mRuleId < comparator.mRuleId) ? -1 : 0));
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public int getRuleId() {
        return mRuleId;
    }

    public static class Parser implements JacksonJsonParser<FailoverRule> {
        /**
         * One mapper per parser instance, reused for every rule it parses.
         */
        public final ObjectMapper mObjectMapper = new ObjectMapper();

        @Override
        public FailoverRule parse(final JsonNode node)
                throws IOException, JsonContractException {

            return mObjectMapper.convertValue(node, FailoverRule.class);
        }

        @Override
        public FailoverRule parse(final JsonParser node)
                throws IOException, JsonContractException {

            return mObjectMapper.readValue(node, FailoverRule.class);
        }
    }
}
