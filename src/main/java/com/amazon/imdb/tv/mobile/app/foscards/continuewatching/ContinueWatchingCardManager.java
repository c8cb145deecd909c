package com.amazon.imdb.tv.mobile.app.foscards.continuewatching;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Keeps the continue-watching home-screen cards in step with the local watch history. Coroutine
 * style: each returns its result or the suspension marker.
 */
public interface ContinueWatchingCardManager
{
    Object remove(String contentId, Continuation<? super Unit> completion);

    Object removeAll(Continuation<? super Unit> completion);

    Object sync(Continuation<? super Unit> completion);
}
