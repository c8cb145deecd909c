/*
 * Registers the three QoS event types with the process-wide EventManager. The constructor builds
 * one of each QoS factory, and initialize maps each type to its own factory.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.PlayerEventType;
import com.amazon.avod.media.framework.MediaComponent;

/**
 * Component responsible for registering the QoS event model with the {@link EventManager}.
 */
public class QosEventModelMediaComponent implements MediaComponent {
	public final EventManager mEventManager;
	public final QOSBatchedEventModelFactory mBatchedFactory;
	public final QOSImmediateEventModelFactory mImmediateFactory;
	public final QOSEventModelFactory mModelFactory;

	public QosEventModelMediaComponent() {
		// The manager is read from its static holder once, when the component is constructed.
		final EventManager eventManager = EventManager.Holder.sInstance;
		final QOSBatchedEventModelFactory batchedFactory = new QOSBatchedEventModelFactory();
		final QOSImmediateEventModelFactory immediateFactory = new QOSImmediateEventModelFactory();
		final QOSEventModelFactory modelFactory = new QOSEventModelFactory();

		mEventManager = eventManager;
		mBatchedFactory = batchedFactory;
		mImmediateFactory = immediateFactory;
		mModelFactory = modelFactory;
	}

	@Override
	public void initialize() {
		// QOS events go to the batch when processed, QOS_BATCHED events send the stored children,
		// and QOS_IMMEDIATE events come from the immediate factory.
		mEventManager.registerEventType(PlayerEventType.QOS, mModelFactory);
		mEventManager.registerEventType(PlayerEventType.QOS_BATCHED, mBatchedFactory);
		mEventManager.registerEventType(PlayerEventType.QOS_IMMEDIATE, mImmediateFactory);
	}
}
