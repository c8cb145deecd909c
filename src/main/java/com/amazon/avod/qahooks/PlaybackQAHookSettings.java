package com.amazon.avod.qahooks;

/**
 * Interface for the settings that the QA Hooks system uses
 */
public interface PlaybackQAHookSettings {
    /**
     * The default implementation always returns false.
     */
    boolean isPlaybackQAHooksEnabled();

}
