package com.amazon.imdb.tv.mobile.app.foscards.continuewatching;

/**
 * Final and empty; it only supplies a concrete ContinueWatchingCardManager.
 */
public final class ContinueWatchingCardManagerImpl implements ContinueWatchingCardManager
{
}
