/*
 * Checks that a retry after a player error restarts a Sye player that is in error, stopped and
 * reports no SCTE channel info. The handler runs on a single-thread scheduled executor. It is
 * given listener, transport and reporter objects made without running their constructors, plus
 * real config, termination and timeline helpers. Its player is a proxy that answers the three
 * state queries and records the name of every other call. The test can therefore assert that the
 * retry issued exactly one command, start.
 */
package com.amazon.avod.playback.sye.listeners;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.util.SyeConfig;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyeErrorRetryHandlerTest {
    /** A retry on an errored, stopped player that reports no SCTE channel info starts the player again. */
    @Test
    public void retryStartsErroredPlayerWithNoScteChannelInfo() throws Exception {
        // The registry instance already present is reused; only its app context is set.
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
        final SyeConfig config = new SyeConfig();
        // Made without any constructor running, so every field holds its default value.
        final PlaybackListenerProxy listenerProxy = allocate(PlaybackListenerProxy.class);
        final PlaybackEventTransport transport = allocate(PlaybackEventTransport.class);
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final SyeErrorRetryHandler handler = new SyeErrorRetryHandler(executor, listenerProxy, transport,
                new SyeDomainVendingMachine(Collections.emptyList()), allocate(PlaybackMediaEventReporters.class),
                config, new SyeErrorTerminationHandler(listenerProxy, transport, config),
                new SyeTimelineHolder(listenerProxy, config));
        // A copy-on-write list, since the player is called on the executor thread and read on the
        // test thread.
        final List<String> commands = new CopyOnWriteArrayList<>();
        handler.mSyePlayer = (ISyePlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISyePlayer.class}, (proxy, method, args) -> {
                    // Any method besides the three state queries returns null and has its name
                    // recorded.
                    switch (method.getName()) {
                        case "isInErrorState":
                            return true;
                        case "getPlayerState":
                            return SyePlayerState.Stopped;
                        case "getAllScteChannelInfo":
                            return Collections.emptyList();
                        default:
                            commands.add(method.getName());
                            return null;
                    }
                });

        handler.onErrorRetry(SyePlayerError.BadRequest, "bad request", 0);
        // Runs after the retry scheduled with no delay.
        executor.schedule(() -> { }, 0, TimeUnit.MILLISECONDS).get();
        // Shut down only after the barrier task has finished, so the retry has already run.
        executor.shutdownNow();

        // Exactly one recorded call, start; a stop or a second start would also show up in the
        // list.
        assertEquals(Collections.singletonList("start"), commands);
    }

    /**
     * Creates an instance through the allocateInstance method of sun.misc.Unsafe, reached by
     * reflection on its theUnsafe field. No constructor runs, so every field is zero, false or
     * null.
     */
    private static <T> T allocate(final Class<T> type) throws Exception {
        final Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        final Object unsafe = field.get(null);
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }
}
