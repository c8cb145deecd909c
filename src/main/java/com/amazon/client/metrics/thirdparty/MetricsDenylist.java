/*
 * Keeps a set of program and source pairs read from a JSON array, and each update throws away the
 * old set before loading the new one. The constructor stores the given remote configuration
 * manager in a static field shared by every instance, so the last instance built sets it for all.
 * Pairs compare by value, with null fields equal only to null, so repeated entries in the array
 * collapse into one set member.
 */
package com.amazon.client.metrics.thirdparty;

import com.amazon.dp.logger.DPLogger;
import com.amazon.dp.logger.DPLoggerBase;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsDenylist {

    public static final DPLogger log = new DPLogger("MetricsDenylist");
    public static final String TAG = MetricsDenylist.class.getSimpleName();

    public static RemoteConfigurationManager sRemoteConfigurationManager;

    /**
     * Cleared and refilled in place by updateDenylist, so anyone holding this reference sees its
     * contents replaced.
     */
    public Set<ProgramSourcePair> mDenylist = new HashSet<ProgramSourcePair>();

    public MetricsDenylist(final RemoteConfigurationManager remoteConfigMgr) {
        sRemoteConfigurationManager = remoteConfigMgr;
    }

    /**
     * Update our list of Program+Source pairs.
     * Entries without a program are ignored.
     *
     * @param denylist JSON array of objects with "program" and "source" keys
     */
    public void updateDenylist(final JSONArray denylist) {
        // Clear out our current Denylist
        mDenylist.clear();
        log.logIfEnabled(DPLoggerBase.DPLevel.DEBUG, "updateDenylist", "Updating Denylist");

        // Validate JSONArray is not null - if it is null then leave empty
        if (denylist != null) {
            // Go through list to find our sets
            JSONObject obj;
            String program;
            String source;

            // Iterate through our JSONArray and load the Program+Source Set
            for (int i = 0; i < denylist.length(); i++) {
                // optJSONObject yields null for elements that are not objects, and those are
                // skipped.
                obj = denylist.optJSONObject(i);
                if (obj != null) {
                    // The null fallback means a missing key gives null, so an entry without a
                    // source is stored with a null source.
                    program = obj.optString("program", null);
                    source = obj.optString("source", null);

                    if (program != null) {
                        mDenylist.add(new MetricsDenylist.ProgramSourcePair(program, source));
                    }
                }
            }
        }
    }

    public static class ProgramSourcePair {
        public String mProgram;
        public String mSource;

        public ProgramSourcePair(final String program, final String source) {
            mProgram = program;
            mSource = source;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || ProgramSourcePair.class != obj.getClass()) {
                return false;
            }

            ProgramSourcePair objProgramSourcePair = (ProgramSourcePair) obj;

            return (mProgram != null ? mProgram.equals(objProgramSourcePair.mProgram) : objProgramSourcePair.mProgram == null)
                    &&
                    (mSource != null ? mSource.equals(objProgramSourcePair.mSource) : objProgramSourcePair.mSource == null);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals by hashing nulls as 0; for example ("p", null) gives 31
            // * 112 = 3472.
            int result = (mProgram != null ? mProgram.hashCode() : 0);
            result = 31 * result + (mSource != null ? mSource.hashCode() : 0);
            return result;

        }
    }
}
