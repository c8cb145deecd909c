/*
 * Holds reported events and per-metric history so they can be counted, read and flushed. Almost
 * every query comes in three overloads: one for all events, one for a single SonarEventType and
 * one for a single metricType. The metric overloads return InternalMetricHistoryEntry values
 * rather than events. Point-in-time arguments are long milliseconds. Because the interface extends
 * SonarComponent, every aggregator also takes preference updates, runs a process step against the
 * internal context and supports removeInstance.
 */
package com.amazon.avod.sonarclientsdk.aggregator;

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType;
import com.amazon.avod.sonarclientsdk.event.SonarEvent;
import com.amazon.avod.sonarclientsdk.internal.SonarComponent;
import com.amazon.pvsonaractionservice.MetricHistory;
import com.amazon.pvsonaractionservice.metricType;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface SonarEventAggregator extends SonarComponent {

    /**
     * There are two add forms, one for a single event and one for a collection typed with a
     * wildcard so any SonarEvent subtype fits, and both report the outcome as a boolean.
     */
    boolean add(SonarEvent event);
    boolean add(Collection<? extends  SonarEvent> eventCollection);

    int count();
    int count(SonarEventType eventType);
    int count(metricType metric);

    boolean isEmpty();
    boolean isEmpty(SonarEventType eventType);
    boolean isEmpty(metricType metric);

    boolean isNotEmpty();
    boolean isNotEmpty(SonarEventType eventType);
    boolean isNotEmpty(metricType metric);

    /**
     * In each getFirst and getLast form, the int argument bounds how many entries come back, and
     * the After and Before variants add a millisecond point in time as a second bound.
     */
    Collection<SonarEvent> getFirst(int count);
    Collection<SonarEvent> getFirst(int count, SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> getFirst(int count, metricType metric);
    Collection<SonarEvent> getFirstAfter(int count, long pointInTimeInMilliseconds);
    Collection<SonarEvent> getFirstAfter(int count, long pointInTimeInMilliseconds, SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> getFirstAfter(int count, long pointInTimeInMilliseconds, metricType metric);

    Collection<SonarEvent> getLast(int count);
    Collection<SonarEvent> getLast(int count, SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> getLast(int count, metricType metric);
    Collection<SonarEvent> getLastBefore(int count, long pointInTimeInMilliseconds);
    Collection<SonarEvent> getLastBefore(int count, long pointInTimeInMilliseconds, SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> getLastBefore(int count, long pointInTimeInMilliseconds, metricType metric);

    Collection<SonarEvent> getAll();
    Collection<SonarEvent> getAll(SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> getAll(metricType metric);

    int countBefore(long pointInTimeInMilliseconds);
    int countBefore(long pointInTimeInMilliseconds, SonarEventType eventType);
    int countBefore(long pointInTimeInMilliseconds, metricType metric);

    int countAfter(long pointInTimeInMilliseconds);
    int countAfter(long pointInTimeInMilliseconds, SonarEventType eventType);
    int countAfter(long pointInTimeInMilliseconds, metricType metric);

    Collection<SonarEvent> flush();
    Collection<SonarEvent> flush(SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> flush(metricType metric);

    Collection<SonarEvent> flushBefore(long pointInTimeInMilliseconds);
    Collection<SonarEvent> flushBefore(long pointInTimeInMilliseconds, SonarEventType eventType);
    Collection<InternalMetricHistoryEntry> flushBefore(long pointInTimeInMilliseconds, metricType metric);

    Collection<SonarEvent> flushAfter(long pointInTimeInMilliseconds);
    Collection<SonarEvent> flushAfter(long pointInTimeInMilliseconds, SonarEventType eventType);
    Collection<InternalMetricHistoryEntry>  flushAfter(long pointInTimeInMilliseconds, metricType metric);

    /**
     * Unlike the other flush forms, this returns histories grouped by metric type in a Map, one
     * InternalMetricHistory per key, rather than a flat collection.
     */
    Map<metricType, InternalMetricHistory> flushAllMetrics();

    /**
     * save and load are the only members that declare checked I/O exceptions, so any caller must
     * handle IOException, and for load also ClassNotFoundException.
     */
    void save() throws IOException;
    void load() throws IOException, ClassNotFoundException;

    /**
     * This returns the service-side MetricHistory type, not the InternalMetricHistory type used by
     * flushAllMetrics.
     */
    Collection<MetricHistory> getMetricHistory();
}
