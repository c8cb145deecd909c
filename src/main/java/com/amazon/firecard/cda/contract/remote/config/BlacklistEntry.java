/*
 * Holds one rule that blocks cards, matched by producer ID, card ID and target component, and
 * converts lists of these rules to and from a JSON string. entriesToJson wraps each entry's toJson
 * output in an array under the "blacklist" key, and jsonToEntries reads that array back through
 * fromJson. Because the constructor turns every null field into "", an entry survives a JSON round
 * trip unchanged and compares equal to the original.
 */
package com.amazon.firecard.cda.contract.remote.config;

import com.amazon.firecard.utility.FireLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds pid, cid, target tuple for blacklisting Cards
 */
public class BlacklistEntry {

  public static final String TAG = FireLog.getTag(BlacklistEntry.class);

  private final String producerId;
  private final String cardId;
  private final String target;

  /**
   * Root key of the JSON object that entriesToJson writes and jsonToEntries expects, e.g.
   * {"blacklist":[{"pid":"p","cid":"c","target":"t"}]}.
   */
  public static final String OVERRIDES = "blacklist";
  public static final String PRODUCER_ID_KEY = "pid";
  public static final String CARD_ID_KEY = "cid";
  public static final String TARGET_KEY = "target";

  public BlacklistEntry(String producerId, String cardId) {
    this(producerId, cardId, null);
  }

  /**
   * @param producerId String producerId
   * @param cardId String cardId
   * @param target String component Id to denote which component the blacklist entry should apply
   *               to
   */
  public BlacklistEntry(String producerId, String cardId, String target) {
    // Storing "" instead of null means the getters never return null, and a missing target equals
    // one given as an empty string.
    this.producerId = (producerId == null) ? "" : producerId;
    this.cardId = (cardId == null) ? "" : cardId;
    this.target = (target == null) ? "" : target;
  }

  public static String entriesToJson(List<BlacklistEntry> entries) throws JSONException {
    JSONArray jsonArray = new JSONArray();
    for (BlacklistEntry entry : entries) {
      jsonArray.put(entry.toJson());
    }
    JSONObject jsonBlacklistEntries = new JSONObject()
        .put(OVERRIDES, jsonArray);
    return jsonBlacklistEntries.toString();
  }

  public static BlacklistEntry fromJson(JSONObject json) throws JSONException {
    // optString returns "" for an absent key, so an element such as {"pid":"p"} yields an entry
    // with cardId "" and target "" instead of failing.
    return new BlacklistEntry(json.optString(PRODUCER_ID_KEY),
        json.optString(CARD_ID_KEY), json.optString(TARGET_KEY));
  }

  public static List<BlacklistEntry> jsonToEntries(String jsonAsString) throws JSONException {
    List<BlacklistEntry> entries = new ArrayList<>();
    // Throws JSONException if the string is not a JSON object or has no "blacklist" array; an
    // empty array yields an empty list.
    final JSONArray jsonArray = new JSONObject(jsonAsString).getJSONArray(OVERRIDES);

    for (int i = 0; i < jsonArray.length(); i++) {
      // getJSONObject throws if any array element is not an object, so a single bad element fails
      // the whole list.
      entries.add(fromJson(jsonArray.getJSONObject(i)));
    }
    return entries;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BlacklistEntry that = (BlacklistEntry) o;
    return Objects.equals(producerId, that.producerId) &&
        Objects.equals(cardId, that.cardId) &&
        Objects.equals(target, that.target);
  }

  public String getCardID() {
    return cardId;
  }

  public String getProducerId() {
    return producerId;
  }

  public String getTarget() {
    return target;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal entries land in the same hash
    // bucket.
    return Objects.hash(producerId, cardId, target);
  }

  public JSONObject toJson() throws JSONException {
    JSONObject entryAsJson = new JSONObject();
    entryAsJson.put(PRODUCER_ID_KEY, producerId);
    entryAsJson.put(CARD_ID_KEY, cardId);
    entryAsJson.put(TARGET_KEY, target);
    return entryAsJson;
  }

}
