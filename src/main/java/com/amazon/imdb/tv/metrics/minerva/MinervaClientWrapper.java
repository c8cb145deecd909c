/*
 * Wraps a metrics client. initialize supplies the Context, the device type, an OAuth provider and
 * the child-profile and user-control verifiers. recordEvent sends one MetricEvent along with a
 * result callback, and flush takes no arguments. Both declare MinervaClientUnavailableException,
 * which callers must handle.
 */
package com.amazon.imdb.tv.metrics.minerva;

import android.content.Context;

import com.amazon.imdb.tv.identity.identity.DeviceType;
import com.amazon.minerva.client.common.api.MetricEvent;
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback;
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.transport.OAuthProvider;

public interface MinervaClientWrapper {
	void initialize(Context context, DeviceType deviceType, OAuthProvider oAuthProvider,
			ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier);

	void recordEvent(MetricEvent metricEvent, MetricRecordCallback metricRecordCallback)
			throws MinervaClientUnavailableException;

	void flush() throws MinervaClientUnavailableException;
}
