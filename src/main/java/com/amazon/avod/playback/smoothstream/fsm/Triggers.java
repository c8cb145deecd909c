/*
 * Defines the trigger objects fed to a playback state machine. Prepare, Activate, Restart and
 * TearDown each carry the data for one step and return a matching value of the nested Type enum
 * from getType. Teardown completion has no data, so it uses one shared SimpleTrigger instead. The
 * constructors reject a null spec, settings, new spec or restart cause through Preconditions, so
 * code that switches on getType can read those fields directly.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Triggers used throughout the steps of a smoothstream playback.
 */
@Deprecated
public class Triggers {
    /** Prepares playback for the given video specification. */
    public static final class Prepare implements Trigger {
        /**
         * Only the spec is required; the storage path, URL set id and URL bundle are stored as
         * given and may be null.
         */
        public final VideoSpecification mSpec;
        public final File mStoragePath;
        public final String mUrlSetId;
        public final AudioVideoUrls mAudioVideoUrls;

        public Prepare(final VideoSpecification spec, final File storagePath, final String urlSetId,
                       final AudioVideoUrls audioVideoUrls) {
            mSpec = Preconditions.checkNotNull(spec, "spec");
            mStoragePath = storagePath;
            mUrlSetId = urlSetId;
            mAudioVideoUrls = audioVideoUrls;
        }

        @Override
        public Object getType() {
            // Each trigger class maps to exactly one Type value, which is what a consumer switches
            // on.
            return Type.PREPARE;
        }

        public VideoSpecification getVideoSpec() {
            return mSpec;
        }

        public File getStoragePath() {
            return mStoragePath;
        }

        public String getUrlSetId() {
            return mUrlSetId;
        }

        public AudioVideoUrls getAudioVideoUrls() {
            return mAudioVideoUrls;
        }
    }

    /** Activates the player with the given rendering settings. */
    public static final class Activate implements Trigger {
        public final VideoRenderingSettings mSettings;

        public Activate(final VideoRenderingSettings settings) {
            mSettings = Preconditions.checkNotNull(settings, "settings");
        }

        @Override
        public Object getType() {
            return Type.ACTIVATE;
        }
    }

    /**
     * Carries the specification to restart with and the event that caused the restart; both are
     * required.
     */
    public static final class Restart implements Trigger {
        public final VideoSpecification newSpec;
        public final PlaybackRestartEvent mCause;

        public Restart(final VideoSpecification inNewSpec, final PlaybackRestartEvent playbackRestartEvent) {
            this.newSpec = Preconditions.checkNotNull(inNewSpec, "inNewSpec");
            mCause = Preconditions.checkNotNull(playbackRestartEvent, "playbackRestartEvent");
        }

        @Override
        public Object getType() {
            return Type.RESTART;
        }
    }

    public static final class TearDown implements Trigger {
        /**
         * Tells the teardown step whether to keep components that can be reused, instead of
         * discarding everything.
         */
        public final boolean mShouldRetainReusableComponents;

        public TearDown(final boolean shouldRetainReusableComponents) {
            mShouldRetainReusableComponents = shouldRetainReusableComponents;
        }

        @Override
        public Object getType() {
            return Type.TEARDOWN;
        }
    }

    /**
     * One instance is shared by every caller, because TEARDOWN_COMPLETE carries no data of its
     * own.
     */
    public static SimpleTrigger<Type> TEARDOWN_COMPLETE_TRIGGER = new SimpleTrigger<>(Type.TEARDOWN_COMPLETE);


    // Types of the triggers above
    public enum Type {
        PREPARE,
        ACTIVATE,
        RESTART,
        TEARDOWN,
        TEARDOWN_COMPLETE
    }
}
