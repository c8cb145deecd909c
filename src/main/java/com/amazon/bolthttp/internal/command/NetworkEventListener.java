/*
 * Translates OkHttp call events into NetworkConnectionEvents for a Bolt request's listeners.
 * Factory gives each OkHttp Call a fresh instance holding the request and a call start time fixed
 * when the factory was built. DNS lookup, connection setup and request send are each timed from
 * their own start callback, kept in fields that begin at -1, and the end callbacks throw if that
 * start never arrived; first and last response byte are timed from the factory's call start. Every
 * measurement goes through reportEvent, which does nothing when the request has no listeners.
 */
package com.amazon.bolthttp.internal.command;

import android.os.SystemClock;

import com.amazon.bolthttp.EventListener.NetworkConnectionEvent;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Reports OkHttp network timings to the request's event listeners.
 */
public class NetworkEventListener extends EventListener {

    /**
     * Raw type; its listener list receives every event this instance reports.
     */
    public final Request mRequest;
    /**
     * Base for the first- and last-byte timings; it comes from the Factory, not from callStart.
     */
    public final long mCallStartMillis;

    /**
     * -1 marks a phase whose start callback has not fired yet; the matching end callback throws
     * while it still sees -1.
     */
    public long mDnsStartTimeMillis = -1;
    public long mConnectionStartTimeMillis = -1;
    public long mRequestStartStartTimeMillis = -1;

    /**
     * Private, so instances come only from Factory.create.
     */
    private NetworkEventListener(final Request request, final long callStartMillis) {
        Preconditions.checkNotNull(request, "request");
        mRequest = request;
        mCallStartMillis = callStartMillis;
    }

    /**
     * No event is reported for call start or end; the byte timings use mCallStartMillis instead.
     */
    @Override
    public void callStart(final Call call) {
    }


    @Override
    public void callEnd(final Call call) {
    }

    @Override
    public void dnsStart(final Call call, final String domainName) {
        mDnsStartTimeMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(final Call call, final String domainName, final List<InetAddress> inetAddressList) {
        if (mDnsStartTimeMillis < 0) {
            throw new IllegalStateException("mDnsStartTimeMillis < 0");
        }

        // Example: dnsStart at 2000 and dnsEnd at 2035 reports DNS_LOOKUP_ONLY with 35 ms and no
        // byte count.
        final long elapsedMillis = SystemClock.elapsedRealtime() - mDnsStartTimeMillis;
        reportEvent(NetworkConnectionEvent.State.DNS_LOOKUP_ONLY, elapsedMillis, null);
    }

    @Override
    public void connectStart(final Call call, final InetSocketAddress inetSocketAddress, final Proxy proxy) {
        // Overwritten on each connectStart, so each connectEnd measures from the most recent
        // start.
        mConnectionStartTimeMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectEnd(final Call call, final InetSocketAddress inetSocketAddress, final Proxy proxy,
                           final Protocol protocol) {
        if (mConnectionStartTimeMillis < 0) {
            throw new IllegalStateException("mConnectionStartTimeMillis < 0");
        }

        final long elapsedMillis = SystemClock.elapsedRealtime() - mConnectionStartTimeMillis;
        reportEvent(NetworkConnectionEvent.State.CONNECTION_SETUP_ONLY, elapsedMillis, null);
    }

    @Override
    public void requestHeadersStart(final Call call) {
        // Send time spans from the start of the request headers to the end of the request body,
        // and is reported with the body byte count.
        mRequestStartStartTimeMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(final Call call, final long byteCount) {
        if (mRequestStartStartTimeMillis < 0) {
            throw new IllegalStateException("mRequestStartStartTimeMillis < 0");
        }

        final long elapsedMillis = SystemClock.elapsedRealtime() - mRequestStartStartTimeMillis;
        reportEvent(NetworkConnectionEvent.State.REQUEST_SEND_ONLY, elapsedMillis, byteCount);
    }

    @Override
    public void responseHeadersStart(final Call call) {
        // Measured from call start, so the value includes any DNS, connect and send phases that
        // ran in between.
        final long elapsedMillis = SystemClock.elapsedRealtime() - mCallStartMillis;
        reportEvent(NetworkConnectionEvent.State.RESPONSE_FIRST_BYTE, elapsedMillis, null);
    }

    @Override
    public void responseBodyEnd(final Call call, final long byteCount) {
        final long elapsedMillis = SystemClock.elapsedRealtime() - mCallStartMillis;
        reportEvent(NetworkConnectionEvent.State.RESPONSE_LAST_BYTE, elapsedMillis, byteCount);
    }

    /**
     * bytesTransmitted is null for events that carry no byte count.
     */
    public final void reportEvent(final NetworkConnectionEvent.State state, final long elapsedMillis,
                                  final Long bytesTransmitted) {
        final List<com.amazon.bolthttp.EventListener> listenerList = this.mRequest.mEventListenerList;
        if (listenerList.isEmpty()) {
            return;
        }

        final NetworkConnectionEvent event = new NetworkConnectionEvent(state, elapsedMillis,
                bytesTransmitted);
        // Report to client driven callbacks
        listenerList.forEach(c -> c.onNetworkConnectionEvent(event, this.mRequest));
    }

    /**
     * One factory carries one request and one start time; every listener it creates shares them,
     * so each call made through it times its byte events from the same start.
     */
    public static class Factory implements EventListener.Factory {
        public final Request mRequest;
        public final long mCallStartMillis;

        public Factory(final Request request, final long callStartMillis) {
            this.mRequest = request;
            this.mCallStartMillis = callStartMillis;
        }

        /**
         * A new {@link EventListener} instance is created per {@link Call}
         *
         * The methods of the new EventListener instance will be invoked in order until the HTTP
         * layer discovers that either a connection, request, or response is unneeded; such as for
         * cache hits or redirects. Multiple requests and responses may be attempted before a
         * {@link Call} completes.
         */
        @Override
        public EventListener create(Call call) {
            return new NetworkEventListener(this.mRequest, mCallStartMillis);
        }
    }
}
