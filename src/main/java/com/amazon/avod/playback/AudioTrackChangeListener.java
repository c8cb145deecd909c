package com.amazon.avod.playback;

import com.google.common.base.Optional;

/**
 * Listens to audio track changes.
 */
public interface AudioTrackChangeListener {

    /**
     * Indicates if the Audio Track Change was Successful or not
     *
     * On QOS perspective, this actually means that
     *      SUCCESS -> Played in new language
     *      FAILURE -> Continued with old language
     */
    public enum Status {
        /** Audio Track Change was Successful. **/
        SUCCESS,

        /** Audio Track Change Failed. **/
        FAILURE
    }


    /**
     * Audio Track Change Started.
     *
     * @param sourceAudioTrackID Optional String representing the source Audio Track ID
     * @param targetAudioTrackID Optional String representing the target Audio Track ID
     */
    void onAudioTrackChangeStarted(final Optional<String> sourceAudioTrackID, final Optional<String> targetAudioTrackID);

    /**
     * Audio Track Change Completed.
     *
     * @param status indicate if the Audio Track Change was Successful or Failed
     */
    void onAudioTrackChangeCompleted(final Status status);
}
