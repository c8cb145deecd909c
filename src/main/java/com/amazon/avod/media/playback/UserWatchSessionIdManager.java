package com.amazon.avod.media.playback;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The idea behind this singleton class is to provide playback infrastructure with a mapping of <b>titleId</b>
 * to <b>userWatchSessionId</b>. The DS where this map is stored is not persisted across application start
 * so the map will be reset.
 *
 * Users of this class can use this map to look up a userWatchSessionId for a given titleId to
 * report playback events from parallel playback sessions.
 */
@SuppressWarnings("NullAway")
public class UserWatchSessionIdManager {
    /**
     * Guards the map, which is a plain HashMap. Every read or write must hold this lock, including
     * any access through the public field.
     */
    public final Object mMutex;
    public final Map<String, String> mTitleIdToUserWatchSessionIdMap;

    private UserWatchSessionIdManager() {
        mMutex = new Object();
        mTitleIdToUserWatchSessionIdMap = new HashMap<>();
    }

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialized. The field is not final, and volatile
         * makes a replacement instance visible to other threads.
         */
        public static volatile UserWatchSessionIdManager sInstance = new UserWatchSessionIdManager();

        private SingletonHolder() {}
    }

    /**
     * This method provides the userWatchSessionId for the titleId passed in.
     * In case the titleId that is being looked up is missing, it creates a new key in the
     * map and assigns a UUID as the value.
     * @param titleId The titleId for the user watch session
     * @return userWatchSessionId The userWatchSessionId mapped to the titleId
     */
    @Nonnull
    public String getOrCreate(@Nonnull final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");
        // Lookup and insert run under one lock, so two threads asking for a new title get the same
        // id.
        synchronized (mMutex) {
            String userWatchSessionId = mTitleIdToUserWatchSessionIdMap.get(titleId);
            if (userWatchSessionId != null) {
                return userWatchSessionId;
            }
            // A missing title gets a random UUID that is stored, so later calls return it. Entries
            // are never removed here, so the map keeps one id per title since process start.
            userWatchSessionId = UUID.randomUUID().toString();
            mTitleIdToUserWatchSessionIdMap.put(titleId, userWatchSessionId);
            return userWatchSessionId;
        }
    }

    /**
     * This method explicitly sets the userWatchSessionId for a particular title, overriding
     * any existing one.
     * @param titleId The title id that will be the key for the map
     * @param userWatchSessionId which will be the value for that titleId in the map
     */
    public void set(@Nonnull final String titleId, @Nonnull final String userWatchSessionId) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId");
        synchronized (mMutex) {
            // Overwrites unconditionally; later getOrCreate calls for this title return this id.
            mTitleIdToUserWatchSessionIdMap.put(titleId, userWatchSessionId);
        }
    }
}
