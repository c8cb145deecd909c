/*
 * Forwards each continue-watching card operation to a publisher given at construction, keeping no
 * state beyond that reference. Every method returns the publisher's result unchanged.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching;

import com.amazon.imdb.tv.mobile.app.foscards.ContinueWatchingCardPublisher;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Hands each call, with its continuation, to the publisher.
 */
public final class ContinueWatchingCardManagerImpl implements ContinueWatchingCardManager
{
    private final ContinueWatchingCardPublisher mPublisher;

    public ContinueWatchingCardManagerImpl(ContinueWatchingCardPublisher publisher)
    {
        mPublisher = publisher;
    }

    @Override
    public Object remove(String contentId, Continuation<? super Unit> completion)
    {
        // Returning the publisher's value as is lets a suspension marker reach the caller, which
        // then waits until the publisher resumes completion.
        return mPublisher.remove(contentId, completion);
    }

    @Override
    public Object removeAll(Continuation<? super Unit> completion)
    {
        return mPublisher.removeAll(completion);
    }

    @Override
    public Object sync(Continuation<? super Unit> completion)
    {
        return mPublisher.sync(completion);
    }
}
