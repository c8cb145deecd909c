/*
 * Sync request input: a list of on-device downloads that is always serialized, plus an optional
 * owner application and optional download settings. BaseInput.Generator writes downloads first,
 * then each optional key only when present, using the three generators held by the nested
 * Generator.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.ListGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

/**
 * Input data for sync.
 */
public class SyncInput extends BaseInput {
    /**
     * Downloads
     */
    public ImmutableList<OnDeviceDownload> downloads;

    /**
     * ownerApplication field
     */
    public Optional<OwnerApplicationType> ownerApplication;

    /**
     * downloadsSettings field
     */
    public Optional<DownloadsSettings> downloadsSettings;

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyncInput)) {
            return false;
        }

        final SyncInput that = (SyncInput)obj;
        // Compares downloads in order, then both Optionals, where absent equals absent. The super
        // call adds only a BaseInput type check, which the instanceof test above already
        // guarantees.
        if (!super.equals(that)
             || !Objects.equal(this.downloads, that.downloads)
             || !Objects.equal(this.ownerApplication, that.ownerApplication)
             || !Objects.equal(this.downloadsSettings, that.downloadsSettings)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {super.hashCode(), null, null, null});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("downloads", null);
        toStringHelper.add("ownerApplication", null);
        toStringHelper.add("downloadsSettings", null);
        return toStringHelper.toString();
    }

    public static class Generator extends BaseInput.Generator {

        /**
         * The list generator wraps one OnDeviceDownload.Generator that writes every element.
         */
        public final ListGenerator<OnDeviceDownload> mOnDeviceDownloadListTypeGenerator = new ListGenerator<>(new OnDeviceDownload.Generator());

        public final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator = EnumGenerator.newGenerator();

        /**
         * Used only when downloadsSettings is present; otherwise the key is omitted from the
         * output.
         */
        public final DownloadsSettings.Generator mDownloadsSettingsGenerator = new DownloadsSettings.Generator();
    }
}
