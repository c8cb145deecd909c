package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is a wrapper around normal JSON parser. It simplify interaction with the parser.
 * This class is meant to be used only by FileStorage class.
 *
 */
public class FileStorageJSONParser {
    public JSONObject mRoot = null;

    public FileStorageJSONParser() {
        mRoot = new JSONObject();
    }

    public FileStorageJSONParser(String original) throws JSONException {
        mRoot = new JSONObject(original);
    }

    boolean hasSessionInfo() {
        return mRoot.has("session_info");
    }

    /**
     * This method return SessionInfo object from the backup stored in the file.
     * hasSessionInfo() <strong>should</strong> be called before calling the method
     * to verify the SessionInfo exist in the backup file
     *
     * @return SessionInfo object from backup file.
     *
     * @throws JSONException
     */
    SessionInfo getSessionInfo() throws JSONException {

        // Throws JSONException if "session_info", "session_id" or "marketplace_id" is missing.
        final JSONObject sessionInfoJSON = mRoot.getJSONObject("session_info");
        final String sessionId = sessionInfoJSON.getString("session_id");
        final String marketplaceId = sessionInfoJSON.getString("marketplace_id");
        return new SessionInfo(sessionId, marketplaceId);
    }

    /**
     * This method stores sessionInfo in this JSONParser object.
     *
     * @param sessionInfo Session information to store in this object.
     *
     * @return Returns current object with session information added to it.
     *
     * @throws IllegalArgumentException
     * @throws JSONException
     */
    public FileStorageJSONParser putSessionInfo(SessionInfo sessionInfo) throws
        IllegalArgumentException, JSONException {

        if (sessionInfo == null) {
            throw new IllegalArgumentException("sessionInfo cannot be null");
        }

        final JSONObject sessionInfoJSON = new JSONObject();
        // org.json's put with a null value removes the key. A null session id or marketplace id is
        // therefore left out, and getSessionInfo then throws when reading it back.
        sessionInfoJSON.put("session_id", sessionInfo.mSessionId);
        sessionInfoJSON.put("marketplace_id", sessionInfo.mMarketplaceId);
        // This replaces any session info already stored in mRoot.
        mRoot.put("session_info", sessionInfoJSON);

        return this;
    }

    boolean hasTreatmentAssignments() {
        return mRoot.has("treatment_assignments");
    }

    /**
     * This method return a map of all treatment assignment stored in the backup file.
     *
     * @return Map of treatment assignment previously stored in the backup file,
     * or null if no treatment assignments are stored.
     *
     * @throws JSONException
     */
    public Map getTreatmentAssignments() throws JSONException {
        if (!hasTreatmentAssignments()) {
            return null;
        }
        Map<String, TreatmentAssignment> result = new HashMap<String, TreatmentAssignment>();

        JSONArray treatmentAssignments = mRoot.getJSONArray("treatment_assignments");
        JSONObject latsTreatment = null;
        for (int i = 0; i < treatmentAssignments.length(); i++) {
            latsTreatment = treatmentAssignments.getJSONObject(i);
            // optLong returns 0 when the key is absent. Such entries load with the current time as
            // their keep-in-cache date.
            long keepInCache = latsTreatment.optLong("keep_in_cache_date_in_millis");
            if (keepInCache == 0L) {
                keepInCache = System.currentTimeMillis();
            }

            // Every field except keep_in_cache_date_in_millis is required. A missing one throws
            // JSONException and fails the whole read.
            TreatmentAssignment treatment = new TreatmentAssignment(
                latsTreatment.getString("weblab"),
                latsTreatment.getString("treatment"),
                latsTreatment.getString("version"),
                latsTreatment.getLong("date_modified"),
                latsTreatment.getLong("suggested_expiration"),
                latsTreatment.getBoolean("can_trigger"),
                keepInCache
            );
            // "is_locked" is required on read. putTreatmentAssignments always writes it.
            treatment.mLocked = latsTreatment.getBoolean("is_locked");
            // Entries are keyed by weblab name, so a later duplicate entry replaces an earlier
            // one.
            result.put(treatment.mWeblab, treatment);
        }

        return result;
    }

    /**
     * This method stores treatment assignment in this JSONParser object.
     *
     * @param treatments Treatment assignment to store in this object.
     *
     * @return Returns current object with treatment assignments added to it.
     *
     * @throws IllegalArgumentException
     * @throws JSONException
     */
    public FileStorageJSONParser putTreatmentAssignments(Collection<TreatmentAssignment> treatments)
        throws IllegalArgumentException, JSONException {

        // An empty collection is rejected, so writeBackup fails for an entity with no treatments.
        if (treatments == null || treatments.isEmpty()) {
            throw new IllegalArgumentException("treatmentAssignments cannot be null nor empty");
        }
        JSONArray treatmentAssignmentArray = new JSONArray();
        for (TreatmentAssignment aTreatment : treatments) {
            JSONObject aTreatmentJSON = new JSONObject();
            aTreatmentJSON.put("can_trigger", aTreatment.canTrigger());
            aTreatmentJSON.put("date_modified", aTreatment.getDateModified());
            aTreatmentJSON.put("suggested_expiration", aTreatment.getSuggestedExpiration());
            aTreatmentJSON.put("is_locked", aTreatment.isLocked());
            aTreatmentJSON.put("treatment", aTreatment.getTreatment());
            aTreatmentJSON.put("version", aTreatment.getVersion());
            aTreatmentJSON.put("weblab", aTreatment.mWeblab);
            // A stored 0 here is replaced with the current time when the backup is read back.
            aTreatmentJSON.put("keep_in_cache_date_in_millis", aTreatment.getKeepInCacheDateInMillis());

            treatmentAssignmentArray.put(aTreatmentJSON);
        }

        // This replaces any array previously stored under this key.
        mRoot.put("treatment_assignments", treatmentAssignmentArray);
        return this;
    }

    @Override
    public String toString() {
        return mRoot.toString();
    }
}
