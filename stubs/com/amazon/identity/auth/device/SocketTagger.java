// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device;

import android.net.TrafficStats;

import java.net.Socket;
import java.net.SocketException;

/** Tags sockets of the sign-in library for traffic statistics. */
public final class SocketTagger {
    private SocketTagger() {
    }

    public static void tag(Socket socket) {
        try {
            TrafficStats.tagSocket(socket);
        } catch (SocketException e) {
            // an untagged socket still works
        }
    }
}
