/*
 * Checks that in QA app mode a seek's buffering start and end are each written to the QA log tag
 * as one JSON line. The lines are keyed Buffering_Start and Buffering_End, and each carries the
 * title id under both the asin and title id keys, plus the buffer event type.
 */
package com.amazon.avod.qahooks;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VerificationLoggerTest {

    @Test
    public void bufferingStartAndEndReachTheQaLogInQaMode() {
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
        // QA mode is set on the shared settings instance, and the expected log lines below are for
        // that mode.
        QaSettings.SingletonHolder.INSTANCE.mAppMode = QaSettings.AppMode.QA;
        // The builder's fields are set directly; "title" is the value that both asin and title id
        // take in the logged metrics.
        final VideoSpecification.Builder builder = VideoSpecification.newBuilder();
        builder.mTitleId = "title";
        builder.mAudioFormat = AudioFormat.STEREO;
        builder.mMediaQuality = MediaQuality.HIGHEST;
        final VerificationLogger logger = new VerificationLogger();
        logger.mVideoSpec = builder.build();
        final PlaybackEventContext context = new PlaybackEventContext(0, PlaybackEventContext.PlayerType.IMAGE_PLAYER);

        logger.onBufferStart(PlaybackBufferEventType.SEEK, context, null);
        logger.onBufferEnd(PlaybackBufferEventType.SEEK, context);

        // Whole strings are compared, so any change in key order, spacing or quoting fails the
        // test.
        final String metrics = "{\"asin\":\"title\",\"title id\":\"title\",\"buffer event type\":\"SEEK\"}";
        final List<String> logged = new ArrayList<>();
        // ShadowLog keeps logged items per tag; only messages under the QA tag are collected, in
        // the order they were logged.
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("AmazonVideo.QAMessage")) {
            logged.add(item.msg);
        }
        assertEquals(Arrays.asList("{\"Buffering_Start\":" + metrics + "}", "{\"Buffering_End\":" + metrics + "}"), logged);
    }
}
