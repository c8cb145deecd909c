/*
 * Pairs a producer ID and card ID with a set of key-value overrides and converts lists of these
 * entries to and from a JSON string. Each entry is written as one flat JSON object holding "pid",
 * "cid" and one string field per override, and all entries sit in an array under the "override"
 * key. Every override value is held as a string: the public constructor converts them, and
 * fromJson reads them with getString, so entries built in code and entries parsed from JSON can
 * compare equal.
 */
package com.amazon.firecard.cda.contract.remote.config;

import android.content.ContentValues;

import com.amazon.firecard.utility.FireLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds pid, cid and a set of overrides of key-value tuple for Remote Config public interface
 */
public class OverrideEntry {

  public static final String TAG = FireLog.getTag(OverrideEntry.class);

  /**
   * Copies every value as its string form, e.g. an Integer 5 under "rank" becomes "5", so equals
   * and hashCode match an entry parsed from JSON.
   */
  private static ContentValues contentValuesAsStrings(ContentValues contentValues) {
    ContentValues result = new ContentValues();
    for ( String key : contentValues.keySet()) {
      result.put(key, contentValues.getAsString(key));
    }
    return result;
  }

  private final String producerId;
  private final String cardId;
  private final ContentValues overrides;

  public static final String OVERRIDES = "override";
  public static final String PRODUCER_ID_KEY = "pid";
  public static final String CARD_ID_KEY = "cid";

  public OverrideEntry(String producerId, String cardId, ContentValues overrides) {
    this(producerId, cardId, overrides, false);
  }

  private OverrideEntry(String producerId, String cardId, ContentValues overrides,
      boolean canSkipVerification) {
    this.producerId = producerId;
    this.cardId = cardId;
    // A null overrides argument throws NullPointerException on this path, because
    // contentValuesAsStrings calls keySet on it.
    this.overrides = canSkipVerification ? overrides : contentValuesAsStrings(overrides);
  }

  public static String entriesToJson(List<OverrideEntry> entries) throws JSONException {
    JSONArray jsonArray = new JSONArray();
    for (OverrideEntry entry : entries) {
      jsonArray.put(entry.toJson());
    }
    JSONObject jsonOverrideEntries = new JSONObject().put(OVERRIDES, jsonArray);
    return jsonOverrideEntries.toString();
  }

  public static OverrideEntry fromJson(JSONObject json) throws JSONException {
    ContentValues overrides = new ContentValues();
    Iterator<String> it = json.keys();

    while (it.hasNext()) {
      String key = it.next();

      // Every key other than pid and cid counts as an override, e.g.
      // {"pid":"p","cid":"c","rank":"3"} gives overrides {rank="3"}.
      if (!PRODUCER_ID_KEY.equals(key) && !CARD_ID_KEY.equals(key)) {
        overrides.put(key, json.getString(key));
      }
    }
    // Passes true to skip the string copy, since getString already produced string values;
    // getString throws JSONException if "pid" or "cid" is missing.
    return new OverrideEntry(json.getString(PRODUCER_ID_KEY),
        json.getString(CARD_ID_KEY), overrides,true);
  }

  private boolean isValidKey(String key) {
    return "rank".equals(key) ||
           "first_seen".equals(key) ||
           "group_id".equals(key) ||
           "target".equals(key);
  }

  public static List<OverrideEntry> jsonToEntries(String jsonAsString) throws JSONException {
    List<OverrideEntry> entries = new ArrayList<>();
    // Throws JSONException unless the input is a JSON object holding an "override" array; an empty
    // array yields an empty list.
    final JSONArray jsonArray = new JSONObject(jsonAsString).getJSONArray(OVERRIDES);

    for (int i = 0; i < jsonArray.length(); i++) {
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

    OverrideEntry that = (OverrideEntry) o;
    // Overrides are compared as ContentValues, so the same keys holding the same strings count as
    // equal.
    return Objects.equals(producerId, that.producerId) &&
        Objects.equals(cardId, that.cardId) &&
        Objects.equals(overrides, that.overrides);
  }

  public String getCardID() {
    return cardId;
  }

  public ContentValues getOverrides() {
    return overrides;
  }

  public String getProducerId() {
    return producerId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(producerId, cardId, overrides);
  }

  public JSONObject toJson() throws JSONException {
    JSONObject entryAsJson = new JSONObject();
    entryAsJson.put(PRODUCER_ID_KEY, producerId);
    entryAsJson.put(CARD_ID_KEY, cardId);
    // Writes each override as a top-level field beside pid and cid, the flat layout that fromJson
    // splits apart again.
    Set<Map.Entry<String, Object>> values = overrides.valueSet();
    for (Map.Entry<String, Object> val : values) {

      entryAsJson.put(val.getKey(), overrides.getAsString(val.getKey()));
    }

    return entryAsJson;
  }

}
