/*
 * Builds the QOSEvent objects that go into the pending QoS batch. Every event gets one
 * DefaultEventPolicy and one BatchedEventHelper, both made once in the constructor.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.qos.internal.QOSEventConfig;

import javax.annotation.Nonnull;

/**
 * Creates QOSEvents.
 */
public class QOSEventModelFactory implements EventModelFactory {
	public final EventPolicy mEventPolicy;
	public final BatchedEventHelper mBatchedEventHelper;

	public QOSEventModelFactory() {
		// The immediate factory passes the configured max retries to this same constructor, while
		// this one passes 0.
		mEventPolicy = new DefaultEventPolicy(0);
		// This helper is a separate instance from the one the batched factory builds, though both
		// read QOSEventConfig.INSTANCE.
		mBatchedEventHelper = new BatchedEventHelper(QOSEventConfig.INSTANCE);
	}

	/**
	 * Builds a QOSEvent.
	 * @param eventData payload for the event object
	 * @return a newly created QOSEvent
	 */
	@Override
	public Event createEvent(@Nonnull EventData eventData) {
		return new QOSEvent(eventData, mEventPolicy, mBatchedEventHelper);
	}
}
