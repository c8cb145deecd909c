/*
 * Converts an optional title rendition from a playback resource response into a
 * ReturnedTitleRendition. Quality and material-type values become their strValue, absent strings
 * become "", and each audit ping is mapped. The time-shift section is folded into a
 * TimeShiftPolicy through the TimeShiftPolicyTransformer made once in the constructor. That helper
 * is mutated on every call and never reset, so when a call has no time-shift section its policy
 * repeats whatever an earlier call set, or the config defaults if none has. An absent rendition
 * yields an all-null result.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReturnedTitleRenditionTransformer {
    public final TimeShiftPolicyTransformer mTimeShiftPolicyTransformer;

    public ReturnedTitleRenditionTransformer() {
        mTimeShiftPolicyTransformer = Preconditions.checkNotNull(new TimeShiftPolicyTransformer(), "timeShiftPolicyTransformer");
    }

    public ReturnedTitleRendition transform(final Optional<ResponseTitleRendition> returnedTitleRenditionOptional) {
        if (returnedTitleRenditionOptional.isPresent()) {

            final ResponseTitleRendition responseTitleRendition = returnedTitleRenditionOptional.get();

            // An absent enum field becomes ""; a present one contributes its strValue string.
            final String audioQuality = responseTitleRendition.audioQuality.isPresent() ? responseTitleRendition.audioQuality.get().strValue : "";
            final String contentId = responseTitleRendition.contentId.or("");
            final String videoQuality = responseTitleRendition.videoQuality.isPresent() ? responseTitleRendition.videoQuality.get().strValue : "";
            final String videoMaterialType = responseTitleRendition.videoMaterialType.isPresent() ? responseTitleRendition.videoMaterialType.get().strValue : "";
            final String titleId = responseTitleRendition.titleId.or("");

            final ImmutableList<com.amazon.avod.content.urlvending.AuditPing> auditPings;
            if (responseTitleRendition.auditPings.isPresent()) {
                // Each ping goes through WireTypeToAuditPing, and the notNull filter drops any
                // null result before copying.
                auditPings = ImmutableList.copyOf(Iterables.filter(FluentIterable
                        .from(responseTitleRendition.auditPings.get())
                        .transform(new WireTypeToAuditPing()), Predicates.notNull()));
            } else {
                auditPings = ImmutableList.of();
            }

            // The return value is ignored. The call mutates the shared helper whose getters are
            // read just below, and an absent timeShift leaves the values from a previous call or
            // from config.
            mTimeShiftPolicyTransformer.transform(responseTitleRendition.timeShift);

            return new ReturnedTitleRendition(audioQuality, contentId, videoQuality, videoMaterialType, titleId, auditPings,
                    new TimeShiftPolicy(mTimeShiftPolicyTransformer.isPlayerControlEnabled(), mTimeShiftPolicyTransformer.isPlayPauseControlEnabled(),
                            mTimeShiftPolicyTransformer.isSeekBackwardEnabled(), mTimeShiftPolicyTransformer.isSeekForwardEnabled()));
        } else {
            DLog.warnf("ReturnedTitleRendition is absent in PRS response");
            // Every field is null here, including the ping list and the policy, unlike the present
            // case, which uses "" and empty lists.
            return new ReturnedTitleRendition(null, null, null, null, null, null, null);
        }
    }

    public static class WireTypeToAuditPing implements Function<AuditPing, com.amazon.avod.content.urlvending.AuditPing> {
        /**
         * The private constructor means only the enclosing class can create instances.
         */
        private WireTypeToAuditPing() {
        }

        @Nullable
        @Override
        public com.amazon.avod.content.urlvending.AuditPing apply(@Nonnull final AuditPing input) {
            Preconditions.checkNotNull(input, "item from ImmutableList should not be null");
            // Absent agency or url becomes "", so the mapper never returns null.
            return new com.amazon.avod.content.urlvending.AuditPing(input.adReportingAgency.or(""),
                    input.url.or(""));
        }
    }
}
