package com.amazon.firecard.utility.weblab;

import android.text.TextUtils;

import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.RuntimeUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction of Weblabs that are configurable by publishers.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class ConfigurableWeblab implements Weblab {

    private static final String TAG = FireLog.getTag(ConfigurableWeblab.class);

    /**
     * Used when default_treatment is missing, empty, "null", or not an exact Treatment name.
     */
    public static final Treatment FALLBACK_WEBLAB_TREATMENT = Treatment.C;
    public static final String FAKE_FALLBACK_WEBLAB_NAME = "FAKE_FALLBACK_WEBLAB_NAME";

    public static final String NAME_KEY = "name";
    public static final String DEFAULT_TREATMENT_KEY = "default_treatment";
    public static final String TREATMENT_COUNT_KEY = "treatment_count";
    public static final String DESCRIPTION_KEY = "description";
    public static final String GATE_KEY = "gate";
    private static final int DEFAULT_TREATMENT_COUNT = 1;
    /**
     * A field whose text equals this is treated as absent.
     */
    private static final String NULL_INDICATOR = "null";

    private final JSONObject config;
    private final int defaultTreatmentCount;

    /**
     * Instantiates a configurable Weblab
     * @param config JSON-based descriptor of the Weblab; must include the following keys:
     *               - "name": a String name of the Weblab
     *               - "description": a String description of the Weblab
     *               - "default_treatment": the default Weblab treatment to use as a fallback,
     *                                      one of { C | T1 | T2 | T3 | T4 | T5 | treatment }
     *               - "gate": the name of the gate for launching Weblab-gated content
     */
    public ConfigurableWeblab(JSONObject config) {
        this(config, DEFAULT_TREATMENT_COUNT);
    }

    /**
     * Instantiates a configurable Weblab
     * @param config JSON-based descriptor of the Weblab; must include the following keys:
     *               - "name": a String name of the Weblab
     *               - "description": a String description of the Weblab
     *               - "default_treatment": the default Weblab treatment to use as a fallback,
     *                                      one of { C | T1 | T2 | T3 | T4 | T5 | treatment }
     *               - "gate": the name of the gate for launching Weblab-gated content
     * @param defaultTreatmentCount the number of treatments to assume have qualified customers for
     *                              this Weblab if the {@code config} JSON argument does not
     *                              specify a "treatment_count" key
     */
    @JsonCreator
    public ConfigurableWeblab(
            @JsonProperty("config") JSONObject config,
            @JsonProperty("defaultTreatmentCount") int defaultTreatmentCount) {
        // config must be non-null. defaultTreatmentCount is stored as given, with no range check.
        this.config = Objects.requireNonNull(config);
        this.defaultTreatmentCount = defaultTreatmentCount;
    }

    /**
     * Returned, not thrown. It is only handed to warnOrWtf so the report carries a stack trace.
     */
    private static RuntimeException missingFieldException(final String key) {
        return new IllegalArgumentException("Remote Weblab must have " + key + " field");
    }

    /**
     * @param weblab the source definition of the returned config
     *
     * @return weblab definition as JSONObject (doesn't contain the defaultTreatmentCount variable)
     */
    public static JSONObject toJson(Weblab weblab) throws JSONException {
        // The gate is not written, and the treatment count is the resolved value. A weblab rebuilt
        // from this JSON has no gate.
        JSONObject configurableWeblabJson = new JSONObject();
        configurableWeblabJson.put(NAME_KEY, weblab.getName())
                .put(DEFAULT_TREATMENT_KEY, weblab.getDefaultTreatment().name())
                .put(TREATMENT_COUNT_KEY, weblab.getTreatmentCount())
                .put(DESCRIPTION_KEY, weblab.getDescription());
        return configurableWeblabJson;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ConfigurableWeblab) {
            final ConfigurableWeblab other = (ConfigurableWeblab) object;
            // Equality uses the serialized text, so key order matters as well as content. hashCode
            // uses the same text to stay consistent.
            return other.config.toString().equals(config.toString())
                    && other.defaultTreatmentCount == defaultTreatmentCount;
        } else {
            return false;
        }
    }

    @Override
    public Treatment getDefaultTreatment() {
        String defaultWeblabName = config.optString(DEFAULT_TREATMENT_KEY);
        Treatment defaultWeblab = FALLBACK_WEBLAB_TREATMENT;

        if (!TextUtils.isEmpty(defaultWeblabName) && !defaultWeblabName.equals(NULL_INDICATOR)) {
            try {
                // valueOf is case-sensitive. "T1" and the lowercase "treatment" match, but "t1"
                // does not and falls back to C.
                defaultWeblab = Treatment.valueOf(defaultWeblabName);
            } catch (IllegalArgumentException e) {
                RuntimeUtils.warnOrWtf(TAG, "Empty or incorrect remote config key: " +
                            DEFAULT_TREATMENT_KEY, missingFieldException(DEFAULT_TREATMENT_KEY));
            }
        }
        return defaultWeblab;
    }

    @Override
    public String getDescription() {
        return config.optString(DESCRIPTION_KEY);
    }

    @Override
    public String getGate() {
        // Both a missing key and the text "null" yield null, so callers see no gate either way.
        String gate = config.optString(GATE_KEY, null);
        return NULL_INDICATOR.equals(gate) ? null : gate;
    }

    @Override
    public String getName() {
        String name = config.optString(NAME_KEY);
        // A missing name is reported and replaced, so callers never receive an empty name.
        if (TextUtils.isEmpty(name) || name.equals(NULL_INDICATOR)) {
            RuntimeUtils.warnOrWtf(TAG, "Empty remote config key: " +
                    NAME_KEY, missingFieldException(NAME_KEY));
            name = FAKE_FALLBACK_WEBLAB_NAME;
        }
        return name;
    }

    @Override
    public int getTreatmentCount() {
        // A missing or non-numeric treatment_count yields the count given at construction, which
        // is 1 by default.
        return config.optInt(TREATMENT_COUNT_KEY, defaultTreatmentCount);
    }

    @Override
    public int hashCode() {
        return config.toString().hashCode() * 31 + defaultTreatmentCount;
    }

    @Override
    public String toString() {
        String name = "";
        try {
            // Guarded so toString cannot throw if reporting a missing name does. In that case the
            // name stays empty.
            name = getName();
        } catch (Exception ignore) {}
        return ConfigurableWeblab.class.getSimpleName() + "(" + name + ")";
    }
}
