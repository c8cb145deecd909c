package com.amazon.avod.playback.session.iva.simid.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Creative Data information for SIMID - used in SIMID Initialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreativeData {

    @JsonProperty("adParameters")
    private final String mAdParameters;

    @JsonProperty("clickThruUri")
    private final String mClickThruUri;

    /**
     * The parameter adParameters is the ad parameters string of the creative.
     * The clickThruUri parameter is ignored and always left null.
     */
    public CreativeData(final String adParameters, final String clickThruUri) {
        // A null adParameters throws NullPointerException here.
        this.mAdParameters = Preconditions.checkNotNull(adParameters, "adParameters");
        // The clickThruUri argument is always dropped. With NON_NULL inclusion, the clickThruUri
        // key therefore never appears in the JSON.
        this.mClickThruUri = null;
    }
}
