/*
 * Holds the clickstream UI logger that callers use, in an AtomicReference that starts at a default
 * logger. The public constructor builds that default logger and a lazily created batch config
 * taken from the ClickstreamConfig singleton.
 */
package com.amazon.avod.clickstream;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.logger.event.ClickstreamBatchedEventConfig;
import com.amazon.avod.clickstream.ui.ClickstreamUILogger;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class Clickstream {
    public final InitializationLatch mInitLatch = new InitializationLatch(this);

    public final AtomicReference<ClickstreamUILogger> mUiLogger;
    public final ClickstreamUILogger mDefaultUiLogger;

    public Clickstream() {
        this(new ClickstreamUILogger(),
             Suppliers.memoize(() -> {
                 ClickstreamConfig config = ClickstreamConfig.SingletonHolder.INSTANCE;
                 return new ClickstreamBatchedEventConfig(config);
             }));
    }

    @VisibleForTesting
    Clickstream(@Nonnull final ClickstreamUILogger uiLogger,
                @Nonnull final Supplier<ClickstreamBatchedEventConfig> batchConfig) {
        Preconditions.checkNotNull(uiLogger, "uiLogger");
        mDefaultUiLogger = uiLogger;
        Preconditions.checkNotNull(batchConfig, "batchConfig");
        // Starting at the default logger lets callers swap loggers atomically while readers always
        // see a non-null logger.
        mUiLogger = new AtomicReference<>(mDefaultUiLogger);
    }

    public static class SingletonHolder {
        /**
         * Created eagerly when the holder class loads. It is volatile so that a replacement
         * instance is visible to other threads.
         */
        public static volatile Clickstream sInstance = new Clickstream();
    }
}
