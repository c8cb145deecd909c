package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Interface outlining the load states of a fetcher plugin response.
 */
public interface PluginLoadStatus {

    /**
     * Enum describing the different load states of a plugin.
     */
    public enum Status {
        /**
         * PluginResponseHolder allows only UNKNOWN to LOADING, then LOADING to one of LOADED,
         * CANCELLED or ERRORED.
         */
        UNKNOWN, LOADING, LOADED, CANCELLED, ERRORED;

        /**
         * These are the finished states. UNKNOWN and LOADING are the only statuses left out.
         */
        public static final Set<Status> COMPLETED_STATUSES =
                Sets.newHashSet(LOADED, ERRORED, CANCELLED);
    }

    /**
     * Enum describing where the plugin's resources were loaded from.
     */
    public enum Source {
        /**
         * UNKNOWN is the value before a source is known. PluginResponseHolder.reset() sets it.
         */
        UNKNOWN, DISK, NETWORK
    }

    /**
     * Enum representing the availability status of the content
     */
    public enum Availability {
        UNKNOWN, AVAILABLE, UNAVAILABLE
    }

    /**
     * If the plugin had errors, specifies the error type
     *
     * @return the {@link PluginErrorType}
     */
    PluginErrorType getErrorType();

    /**
     * If the plugin status is cancelled, specifies the
     * valid {@link CancellationReason}
     *
     * @return the {@link CancellationReason}
     */
    CancellationReason getCancellationReason();

    /**
     * Normalized availability status.
     *
     * @return the {@link Availability}
     */
    Availability getAvailability();

    /**
     * Where the resources came from for a given plugin
     *
     * @return the {@link Source}
     */
    Source getSource();

    /**
     * Normalized load status.
     *
     * @return the {@link Status}
     */
    Status getStatus();

    /**
     * Enum specifying the cases why a {@link ContentFetcherPlugin} may have
     * gracefully cancelled the download.
     */
    public enum CancellationReason {
        /**
         * Used when a cancellation has no more specific cause among the values below.
         */
        NOT_APPLICABLE,
        NO_DATA_CONNECTION,
        CONTENT_UNAVAILABLE,
        DISABLED_FROM_SERVER,
        DISABLED_BY_USER
    }
}
