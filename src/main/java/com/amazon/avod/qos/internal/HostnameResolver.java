package com.amazon.avod.qos.internal;

import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A hostname resolution service that maps hostnames to the IP addresses they resolve to.
 *
 * The resolver ignores hostname lookup exceptions and stores the mappings in a publicly accessible
 * map.
 */
public class HostnameResolver {

    /**
     * Maps hostnames to a concatenated list of the IP addresses of that hostname.
     */
    public final Map<String, String> mResolvedHostnames = new ConcurrentHashMap<>();

    /**
     * A joiner to combine the IP addresses of the passed-in hostname into a single String.
     */
    public final Joiner mJoiner = Joiner.on(", ");

    /**
     * An executor service for running a hostname resolution.
     */
    public final ExecutorService mExecutor;

    /**
     * Constructs a HostnameResolver object with a given ExecutorService.
     * @param executor Executor used to run the resolution tasks. Must not be null.
     */
    public HostnameResolver(@Nonnull final ExecutorService executor) {
        // A null executor fails here, at construction, rather than later.
        mExecutor = Objects.requireNonNull(executor);
    }

    /**
     * A runnable task to resolve a hostname into a set of IP addresses.
     */
    public class ResolveTask implements Runnable {

        /**
         * The hostname to resolve.
         */
        @Nonnull
        public final String mHostnameToResolve;

        /**
         * Creates a ResolveTask to lay the work before the ExecutorService.
         * @param hostnameToResolve Hostname to resolve.
         */
        public ResolveTask(@Nonnull final String hostnameToResolve) {
            mHostnameToResolve = hostnameToResolve;
        }

        @Override
        public void run() {
            try {
                // This DNS lookup blocks, so run the task on an executor, not on a UI thread.
                // Besides UnknownHostException, getAllByName can throw SecurityException, which is
                // not caught here.
                final InetAddress[] ipAddresses = InetAddress.getAllByName(mHostnameToResolve);
                final ArrayList<String> validAddresses = Lists.newArrayListWithCapacity(ipAddresses.length);

                for (final InetAddress address : ipAddresses) {
                    // Add the IP address as a string
                    validAddresses.add(address.getHostAddress());
                }
                // Addresses are joined in lookup order with ", ", so two addresses give "first,
                // second".
                final String resolvedHostnames = mJoiner.join(validAddresses);

                // An empty result is never stored, so a missing key means the lookup failed or has
                // not finished. A repeated lookup overwrites the earlier entry.
                if (!Strings.isNullOrEmpty(resolvedHostnames)) {
                    mResolvedHostnames.put(mHostnameToResolve, resolvedHostnames);
                }
            } catch (final UnknownHostException uhe) {
                // An unknown host leaves the map unchanged.
                DLog.warnf("Could not resolve IPs from the hostname: %s (%s)", mHostnameToResolve, uhe.getMessage());
            }
        }
    }
}
