package com.amazon.avod.qahooks;

/**
 * Interface for the settings that the QA Hooks system uses
 */
public interface PlaybackQAHookSettings {
    /**
     * The default implementation always returns false.
     */
    boolean isPlaybackQAHooksEnabled();

    /**
     * @return true if the downloads migration reads its debug account stage and storage limit.
     */
    boolean isDownloadsMigrationDebugEnabled();

}
