/*
 * Holds constants only: two profiler markers, one for the start of a retrieval and one for its
 * failure, and a trace name for initialization, all with the same SessionId prefix.
 */
package com.amazon.avod.session.perf;

import com.amazon.avod.perf.Marker;

/**
 * Profiler markers and trace names of session id retrieval.
 */
public final class SessionTags {
    public static final Marker RETRIEVAL_START = new Marker("SessionId:RetrievalStart");
    public static final Marker RETRIEVAL_FAILURE = new Marker("SessionId:RetrievalFailure");
    public static final String TRACE_INITIALIZATION = "SessionId:Initialization";

    private SessionTags() {
    }
}
