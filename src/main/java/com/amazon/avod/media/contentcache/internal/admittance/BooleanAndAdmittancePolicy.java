/*
 * Combines other admittance policies with a logical AND. It returns the exact refusal result of
 * the first policy that does not allow, so the caller learns which reason applied.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Admits a record only when every one of its policies does. The policies are asked in order and
 * the first refusal is the result, so later policies are not asked.
 */
public class BooleanAndAdmittancePolicy implements AdmittancePolicy {
    public final ImmutableList<AdmittancePolicy> mPolicies;

    public BooleanAndAdmittancePolicy(final ImmutableList<AdmittancePolicy> policies) {
        mPolicies = Preconditions.checkNotNull(policies, "policies");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord nodeToCache) {
        // An empty list admits everything. Order matters for policies with side effects: a
        // background policy placed before a refusing one still uses up a slot when it admits.
        for (final AdmittancePolicy policy : mPolicies) {
            final AdmittancePolicyResult result = policy.canAdmit(nodeToCache);
            if (result != AdmittancePolicyResult.ALLOWED) {
                return result;
            }
        }
        return AdmittancePolicyResult.ALLOWED;
    }
}
