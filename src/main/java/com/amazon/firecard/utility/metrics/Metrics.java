package com.amazon.firecard.utility.metrics;

/**
 * Holds metric name constants only. WAL_DISABLED_METRIC_PREFIX is joined with a database name,
 * giving for example WAL_DISABLED_ followed by that name.
 */
public class Metrics {

    /**
     * The namespace we use to distinguish FireOS metrics
     */
    public static final String APPLICATION = "Application";

    /**
     * Use for metrics about the state of the system's storage.
     */
    public static final String LOW_STORAGE_METRIC_COMPONENT = "LOW_STORAGE";

    /**
     * Use for reporting low storage metric events.
     */
    public static final String LOW_DB_STORAGE = "LOW_DB_STORAGE";

    /**
     *  String prefix used to report when the database has been put into TRUNCATE transactional mode due to insufficient disk and the name of the database.
     */
    public static final String WAL_DISABLED_METRIC_PREFIX = "WAL_DISABLED_";

    /**
     * Suffix to be used for split database metric to report reason
     */
    public static final String DISABLE_WAL_DUE_TO_LOOPING_OPEN_DB_EXCEPTION = "DISABLE_WAL_DUE_TO_LOOPING_OPEN_DB_EXCEPTION";
}
