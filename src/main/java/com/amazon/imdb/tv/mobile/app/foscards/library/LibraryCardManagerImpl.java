/*
 * Drives library card changes through a publisher passed in at construction. Pushing cards hands
 * on the continuation and may suspend, while deleting cards and pushing the parent card are plain
 * calls that finish before returning.
 */
package com.amazon.imdb.tv.mobile.app.foscards.library;

import com.amazon.imdb.tv.mobile.app.foscards.LibraryCardPublisher;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LibraryCardManagerImpl implements LibraryCardManager
{
    private final LibraryCardPublisher mPublisher;

    public LibraryCardManagerImpl(LibraryCardPublisher publisher)
    {
        mPublisher = publisher;
    }

    /**
     * Passes the continuation on, so the caller suspends until the cards are pushed.
     */
    @Override
    public Object pushLibraryCards(Continuation<? super Unit> completion)
    {
        return mPublisher.pushLibraryCards(completion);
    }

    @Override
    public Object deleteLibraryCards(Continuation<? super Unit> completion)
    {
        mPublisher.deleteLibraryCards();
        // The publisher call takes no continuation and has finished by this line, so Unit comes
        // back at once and the caller never suspends here.
        return Unit.INSTANCE;
    }

    @Override
    public Object pushEmptyParentLibraryCard(Continuation<? super Unit> completion)
    {
        mPublisher.pushEmptyParentLibraryCard();
        return Unit.INSTANCE;
    }
}
