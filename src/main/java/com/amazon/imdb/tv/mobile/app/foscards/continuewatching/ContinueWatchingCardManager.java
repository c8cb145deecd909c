package com.amazon.imdb.tv.mobile.app.foscards.continuewatching;

/**
 * Declares no methods, so any implementing class satisfies it.
 */
public interface ContinueWatchingCardManager
{
}
