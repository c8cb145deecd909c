package com.amazon.imdb.tv.mobile.app.inappreview;

import androidx.annotation.Nullable;

import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter;

public interface InAppReviewHelper
{
    /**
     * eventEmitter may be null, so implementations must handle its absence.
     */
    void emitInAppReviewEvent(@Nullable EventEmitter.Companion eventEmitter, int totalWatchtimeMinutes);
}
