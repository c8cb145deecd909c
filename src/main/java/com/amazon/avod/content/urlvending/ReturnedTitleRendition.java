package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * This class represents returned title rendition information.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnedTitleRendition {
    
    /**
     * The five String fields are never null, since absent JSON values become "". Audit pings and
     * the time-shift policy may stay null.
     */
    private final String mAudioQuality;
    private final String mContentId;
    private final String mVideoQuality;
    private final String mVideoMaterialType;
    private final String mTitleId;
    private final List<AuditPing> mAuditPings;
    private final TimeShiftPolicy mTimeShiftPolicy;

    /**
     * Constructor annotated with {@link JsonCreator} to allow Jackson to use this constructor for de-serialization
     * of JSON into the object.
     * 
     * @param audioQuality audio quality information
     * @param contentId content identifier
     * @param videoQuality video quality information
     * @param videoMaterialType video material type information
     * @param titleId title identifier
     * @param auditPings An array of AuditPing objects.
     * @param policy The {@link TimeShiftPolicy} object
     */
    @JsonCreator
    public ReturnedTitleRendition(@JsonProperty("audioQuality") final String audioQuality,
            @JsonProperty("contentId") final String contentId,
            @JsonProperty("videoQuality") final String videoQuality,
            @JsonProperty("videoMaterialType") final String videoMaterialType,
            @JsonProperty("titleId") final String titleId,
            @JsonProperty("auditPings") List<AuditPing> auditPings,
            @JsonProperty("timeShiftPolicy") final TimeShiftPolicy policy) {
        mAudioQuality = Strings.nullToEmpty(audioQuality);
        mContentId = Strings.nullToEmpty(contentId);
        mVideoQuality = Strings.nullToEmpty(videoQuality);
        mVideoMaterialType = Strings.nullToEmpty(videoMaterialType);
        mTitleId = Strings.nullToEmpty(titleId);
        // The list is kept as given. Changes made through the caller's reference show up in later
        // getAuditPings copies.
        mAuditPings = auditPings;
        mTimeShiftPolicy = policy;
    }

    /**
     * @return audio quality information
     */
    public String getAudioQuality() {
        return mAudioQuality;
    }

    /**
     * @return an array of AuditPing objects.
     */
    public ImmutableList<AuditPing> getAuditPings() {
        // Returns null, not an empty list, when the JSON had no auditPings. A new copy is made on
        // every call. ImmutableList.copyOf rejects null elements, so a null entry in the array
        // makes this and toString throw.
        return mAuditPings != null
                ? ImmutableList.copyOf(mAuditPings)
                : null;
    }

    /**
     * @return content identifier
     */
    public String getContentId() {
        return mContentId;
    }

    /**
     * @return the {@link TimeShiftPolicy} object.
     */
    public TimeShiftPolicy getTimeShiftPolicy() {
        return mTimeShiftPolicy;
    }

    /**
     * @return title identifier
     */
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * @return video material type information
     */
    public String getVideoMaterialType() {
        return mVideoMaterialType;
    }

    /**
     * @return video quality information
     */
    public String getVideoQuality() {
        return mVideoQuality;
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("audioQuality", mAudioQuality);
        toStringHelper.add("contentId", mContentId);
        toStringHelper.add("videoQuality", mVideoQuality);
        toStringHelper.add("videoMaterialType", mVideoMaterialType);
        toStringHelper.add("titleId", mTitleId);
        toStringHelper.add("auditPings", getAuditPings());
        // A missing policy prints as null rather than throwing.
        toStringHelper.add("timeShiftPolicy", getTimeShiftPolicy() != null ? getTimeShiftPolicy().toString() : null);
        return toStringHelper.toString();
    }

}
