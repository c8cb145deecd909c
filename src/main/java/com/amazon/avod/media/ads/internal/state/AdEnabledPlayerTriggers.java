package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * Some triggers are highly reused and reusing the same trigger instead of creating new but
 * functionally equivalent triggers will result in less runtime allocations. These triggers
 * encode no state and can be freely shared.
 */
public class AdEnabledPlayerTriggers {
    /**
     * Triggers based on {@link AdEnabledPlayerTriggerType#AD_PLAN_READY}.
     */
    public static final SimpleTrigger<PlayerTriggerType> AD_PLAN_READY =
            new SimpleTrigger<>(AdEnabledPlayerTriggerType.AD_PLAN_READY);
    
    /**
     * Triggers based on {@link AdEnabledPlayerTriggerType#NO_MORE_ADS}.
     */
    public static final SimpleTrigger<PlayerTriggerType> NO_MORE_ADS =
            new SimpleTrigger<>(AdEnabledPlayerTriggerType.NO_MORE_ADS);
    
    /**
     * Triggers based on {@link AdEnabledPlayerTriggerType#PLAY_AD}.
     */
    public static final SimpleTrigger<PlayerTriggerType> PLAY_AD =
            new SimpleTrigger<>(AdEnabledPlayerTriggerType.PLAY_AD);
}
