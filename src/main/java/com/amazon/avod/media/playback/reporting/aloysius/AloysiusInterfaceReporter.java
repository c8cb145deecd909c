/*
 * Declares the contract for reporting player interface elements being shown or hidden, plus the
 * app moving between background and foreground, as media events. It sits on the MediaEventReporter
 * lifecycle of initialize and terminate, and every reporting call returns nothing.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.InPlaybackCarouselVisualStatus;
import com.amazon.avod.qos.reporter.InterfaceSource;
import com.amazon.avod.qos.reporter.InterfaceState;
import com.amazon.avod.qos.reporter.NextUpCardType;
import com.amazon.avod.qos.reporter.NotificationDescription;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.google.common.collect.ImmutableSet;

/**
 * Reports customer interaction (including automatic behavior such as showing/hiding corresponding to a particular event).
 * Based on the Aloysius Interface type.
 */
public interface AloysiusInterfaceReporter extends MediaEventReporter {

    @Override
    void initialize();

    @Override
    void terminate();

    /**
     * Spinner show and hide are separate calls, each tagged with the InterfaceSource behind it.
     */
    void reportBufferingSpinnerShowEvent(InterfaceSource source);

    void reportBufferingSpinnerHideEvent(InterfaceSource source);

    void reportNotificationShowEvent(InterfaceSource source, NotificationDescription description);

    void reportInPlaybackRatingEvent(InterfaceState interfaceState, String position);

    void reportInPlaybackCarouselEvent(InterfaceState interfaceState, InPlaybackCarouselVisualStatus visualStatus);

    void reportTrickPlayEvent(InterfaceSource source, InterfaceState interfaceState);

    /**
     * Takes no arguments; the call itself marks the transition.
     */
    void reportPlayerToBackgroundEvent();

    void reportPlayerToForegroundEvent();

    /**
     * Skip card show and hide calls are paired by SkipCardType.
     */
    void reportSkipCardShowEvent(SkipCardType skipCardType);

    void reportSkipCardHideEvent(SkipCardType skipCardType);

    /**
     * Show and hide take the same four arguments, so one card's details can be passed unchanged to
     * both; the timeout is in whole seconds.
     */
    void reportNextUpCardShowEvent(int automaticPlayTimeoutSeconds,
                                   String cardTitleId,
                                   NextUpCardType cardType,
                                   ImmutableSet<ContinuousPlayInputOption> activeInputOptions);

    void reportNextUpCardHideEvent(int automaticPlayTimeoutSeconds,
                                   String cardTitleId,
                                   NextUpCardType cardType,
                                   ImmutableSet<ContinuousPlayInputOption> activeInputOptions);
}
