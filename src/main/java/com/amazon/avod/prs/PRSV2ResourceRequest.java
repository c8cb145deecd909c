package com.amazon.avod.prs;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Map;

/**
 * This provides a bundle that can be passed to PRS V2 while requesting for any type of resources.
 * It contains all the parameters (e.g. titleId, consumptionType) needed by PRS to return the playback resources.
 */
public class PRSV2ResourceRequest {

    public final String mTitleId;
    public final VideoMaterialType mVideoMaterialType;
    public final ConsumptionType mConsumptionType;
    //Parameters to be used for creating PRS V2 ResourceQueryParams
    public ResourceParams mResourceParams;
    /**
     * This is called only while mResourceParams is still null, which is before the first request
     * build.
     */
    public final ResourceParamsCreator mResourceParamsCreator;
    public final Map<String, String> mSessionContext;
    /**
     * This may be null. Notifications are then skipped.
     */
    public final PlaybackResourcesResponseListener mResponseListener;
    /**
     * True selects the validation endpoint, and false selects the caching one.
     */
    public final boolean mForValidation;

    /**
     * Builder to create PRSV2ResourceRequest instance. This Builder should be used for creating PRS
     * instance.
     */
    public static class Builder {
        public String mTitleId;
        public VideoMaterialType mVideoMaterialType;
        public ConsumptionType mConsumptionType;
        public ResourceParamsCreator mResourceParamsCreator;
        public Map<String, String> mSessionContext;
        /**
         * There is no fluent setter for this. Assign the field directly, otherwise the listener
         * stays null.
         */
        public PlaybackResourcesResponseListener mResponseListener;
        /**
         * This defaults to false, which selects the caching endpoint.
         */
        public boolean mForValidation;

        /**
         * Builder method to build {@link PRSV2ResourceRequest}.
         * @return an object of {@link PRSV2ResourceRequest}
         */
        public PRSV2ResourceRequest build() {
            // Null checks run in the constructor. A missing title id, material type, consumption
            // type, params creator or session context throws NullPointerException here.
            return new PRSV2ResourceRequest(this.mTitleId, this.mVideoMaterialType, this.mConsumptionType, this.mResourceParamsCreator,
                    this.mSessionContext, this.mResponseListener, this.mForValidation);
        }

        public Builder titleId(final String titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder videoMaterialType(final VideoMaterialType videoMaterialType) {
            mVideoMaterialType = videoMaterialType;
            return this;
        }

        public Builder consumptionType(final ConsumptionType consumptionType) {
            mConsumptionType = consumptionType;
            return this;
        }

        public Builder paramsCreator(final ResourceParamsCreator resourceParamsCreator) {
            mResourceParamsCreator = resourceParamsCreator;
            return this;
        }

        public Builder sessionContext(final Map<String, String> sessionContext) {
            mSessionContext = sessionContext;
            return this;
        }

        public Builder forValidation(final boolean forValidation) {
            mForValidation = forValidation;
            return this;
        }
    }

    /**
     * Constructor for creating PRSV2ResourceRequest.
     * @param titleId Title Identifier of the {@link PRSV2ResourceRequest}.
     * @param videoMaterialType VideoMaterialType of the title.
     * @param consumptionType ConsumptionType for distinguishing between offline and online consumption.
     * @param resourceParamsCreator Class to create PRS V2 ResourceParams.
     * @param sessionContext Map of parameters needed for authorization.
     * @param responseListener Optional listener notified of the HTTP result.
     * @param forValidation true if the request is for validation, false if for caching.
     */
    private PRSV2ResourceRequest(final String titleId, final VideoMaterialType videoMaterialType, final ConsumptionType consumptionType, final ResourceParamsCreator resourceParamsCreator, final Map sessionContext, final PlaybackResourcesResponseListener responseListener, final boolean forValidation) {
        // The session context map is stored by reference. Later changes to the caller's map change
        // equals and hashCode.
        this.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        this.mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        this.mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        this.mResourceParamsCreator = Preconditions.checkNotNull(resourceParamsCreator, "resourceParamsCreator");
        this.mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
        this.mResponseListener = responseListener;
        this.mForValidation = forValidation;
    }

    /**
     * Overriding equal method to check equality based on TitleId, VideoMaterialType, ConsumptionType,
     * validation flag and session context.
     * @param o Comparable object.
     * @return true if everything is equal, else false.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof PRSV2ResourceRequest) {
            PRSV2ResourceRequest request = (PRSV2ResourceRequest)o;
            // Equality ignores the params, the creator and the listener. Two requests that differ
            // only in those compare equal.
            return !this.mTitleId.equals(request.mTitleId) ? false : (!this.mVideoMaterialType.equals(request.mVideoMaterialType) ? false : (!this.mConsumptionType.equals(request.mConsumptionType) ? false : (this.mForValidation != request.mForValidation ? false : this.mSessionContext.equals(request.mSessionContext))));
        } else {
            return false;
        }
    }

    /**
     * Overriding hash method to hash based on TitleId, VideoMaterialType, ConsumptionType,
     * session context and validation flag.
     * @return Hash value.
     */
    @Override
    public int hashCode() {
        // This hashes the same five fields that equals compares, keeping the two consistent. The
        // boolean is boxed into the array.
        return Arrays.hashCode(new Object[]{this.mTitleId, this.mVideoMaterialType, this.mConsumptionType, this.mSessionContext, this.mForValidation});
    }

    /**
     * Method to return String to for display.
     * @return String of object.
     */
    @Override
    public String toString() {
        // The output includes every session context entry.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("titleId", this.mTitleId);
        helper.add("videoMaterialType", this.mVideoMaterialType);
        helper.add("consumptionType", this.mConsumptionType);
        helper.add("sessionContext", this.mSessionContext);
        helper.add("isForValidation", this.mForValidation);
        return helper.toString();
    }

}
