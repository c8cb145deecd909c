package com.amazon.avod.insights;

import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports events related to application Insights.  This implementation uses a
 * singleton of the {@link EventManager} for managing and submitting Insights
 * events.
 *
 */
public class InsightsEventReporter extends BaseInsightsEventReporter {

    public final ExecutorService mReportEventExecutor;
    public final InitializationLatch mInitializationLatch;
    public final ApplicationInsightsEventFactory mEventFactory;

    public static class SingletonHolder {
        public static InsightsEventReporter INSTANCE = new InsightsEventReporter();
    }

    public InsightsEventReporter() {
        super(EventManager.getInstance(), new ApplicationInsightsEventFactory(), InsightsConfig.getInstance());
        mInitializationLatch = new InitializationLatch(this);

        // A single thread runs tasks in submission order, so the registration task below runs
        // first.
        final ExecutorService reportEventExecutor = Executors.newSingleThreadExecutor();

        // The cast holds because this constructor passes an ApplicationInsightsEventFactory to
        // super.
        mEventFactory = (ApplicationInsightsEventFactory) super.mEventFactory;
        Preconditions.checkNotNull(reportEventExecutor, "reportEventExecutor");
        mReportEventExecutor = reportEventExecutor;
        Preconditions.checkNotNull(mEventFactory, "eventFactory");
        // Register event types once initialization has completed.
        mReportEventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks the executor's only thread until initialization completes. Anything else
                // submitted to this executor waits behind it.
                mInitializationLatch.waitOnInitializationUninterruptibly();
                // The single and batch event types share one factory.
                mEventManager.registerEventType(ClientEventType.INSIGHTS, mEventFactory);
                mEventManager.registerEventType(ClientEventType.INSIGHTS_BATCH, mEventFactory);
            }
        });
    }

    /**
     * Queues a download insights event of the given subtype carrying the primary-user flag and
     * the values, in order, as value1, value2, ...
     */
    public void reportEvent(final boolean isPrimaryUser, final String eventSubtype, final String... values) {
        final ImmutableMap.Builder<String, Object> data = ImmutableMap.builder();
        data.put("isPrimaryUser", isPrimaryUser);
        for (int i = 0; i < values.length; i++) {
            data.put("value" + (i + 1), values[i]);
        }
        mReportEventExecutor.execute(new CreateAndQueueEvent(ApplicationInsightsEventType.DOWNLOAD, eventSubtype,
                data.build(), ImmutableMap.<String, Object>of()));
    }
}
