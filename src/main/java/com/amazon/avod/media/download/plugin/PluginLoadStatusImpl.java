/*
 * Carries a fixed snapshot of a plugin's load state. Availability, status and source are required
 * and checked on construction; error type and cancellation reason may be null. The getters return
 * the stored fields unchanged.
 */
package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation containing the load status data of a plugin.
 */
public class PluginLoadStatusImpl implements PluginLoadStatus {
    public final Availability mAvailability;
    public final Status mStatus;
    public final Source mSource;
    public final PluginErrorType mErrorType;
    public final CancellationReason mCancellationReason;

    public PluginLoadStatusImpl(
            final @Nonnull Availability availability,
            final @Nonnull Status status,
            final @Nonnull Source source,
            final @Nullable PluginErrorType errorType,
            final @Nullable CancellationReason cancellationReason) {
        // requireNonNull throws NullPointerException at construction, so the three required
        // getters never return null.
        mAvailability = Objects.requireNonNull(availability);
        mStatus = Objects.requireNonNull(status);
        mSource = Objects.requireNonNull(source);
        // These stay null when not applicable, such as a status that is neither ERRORED nor
        // CANCELLED.
        mErrorType = errorType;
        mCancellationReason = cancellationReason;
    }

    @Override
    public Availability getAvailability() {
        return mAvailability;
    }

    @Override
    public CancellationReason getCancellationReason() {
        return mCancellationReason;
    }

    @Override
    public PluginErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public Source getSource() {
        return mSource;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        // Locale.US keeps the output the same on any device locale; the cancellation reason is not
        // included in the string.
        return String.format(Locale.US, "PluginLoadStatus(Availability=%s,Status=%s,Source=%s,Error=%s)",
                              mAvailability, mStatus, mSource, mErrorType);
    }
}
