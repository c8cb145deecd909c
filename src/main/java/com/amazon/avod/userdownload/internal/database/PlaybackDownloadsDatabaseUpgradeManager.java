/*
 * Builds the downloads database's upgrade chain in the constructor by registering one upgrade
 * action for each starting schema version: 27, 28 and 29.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.amazon.avod.userdownload.internal.database.upgrade.PlaybackDownloadsDBUpgradeActionFrom27To28;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom28To29;
import com.amazon.avod.userdownload.internal.database.upgrade.PlaybackDownloadsDBUpgradeActionFrom29To30;

/**
 * Manages upgrades to the {@link PlaybackDownloadsDatabase}. Each step is keyed by the version it
 * starts from; versions without a step (30 to 31) change no table.
 */
public class PlaybackDownloadsDatabaseUpgradeManager extends SequentialUpgradeManager {
    public PlaybackDownloadsDatabaseUpgradeManager() {
        // A database at version 27 gets the is_ready_to_watch column added to the
        // playback_download table in this step.
        register(27, new PlaybackDownloadsDBUpgradeActionFrom27To28());
        register(28, new DownloadsDBUpgradeActionFrom28To29());
        register(29, new PlaybackDownloadsDBUpgradeActionFrom29To30());
    }
}
