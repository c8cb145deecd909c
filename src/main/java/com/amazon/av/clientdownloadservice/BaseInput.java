/*
 * Abstract base for the request inputs SummarizeInput, SyncInput, RefreshInput, RecordInput and
 * ReleaseInput, together with their Jackson serializer. Generator.generate opens one JSON object
 * and checks the runtime type against each of the five subtypes. It writes the matching subtype's
 * fields through field generators held by that subtype's own Generator, then closes the object.
 * Those subtype generators come from memoized suppliers, so each is built once per
 * BaseInput.Generator, on first use.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

public abstract class BaseInput {
    /**
     * Empty base for the subtype builders, such as ReleaseInput.Builder.
     */
    public static abstract class Builder {
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        // Any two BaseInput instances are equal here. Subclasses call this first, then decide
        // equality through their own instanceof test and field comparisons.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BaseInput)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the runtime class only, so every instance of one subtype gets the same base
        // value, which subclasses fold into their own hash arrays.
        return this.getClass().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Generator implements JacksonJsonGenerator {

        /**
         * Memoized so the nested generator is created only when first requested. Each subtype
         * Generator extends this class and inherits these fields. Building them eagerly would make
         * every SyncInput.Generator construct another SyncInput.Generator during its own
         * construction, recursing without end.
         */
        public final Supplier<SummarizeInput.Generator> mSummarizeInputGenerator = Suppliers.memoize(new Supplier<SummarizeInput.Generator>() {
            @Override
            public SummarizeInput.Generator get() {
                return new SummarizeInput.Generator();
            }
        });

        public final Supplier<SyncInput.Generator> mSyncInputGenerator = Suppliers.memoize(new Supplier<SyncInput.Generator>() {
            @Override
            public SyncInput.Generator get() {
                return new SyncInput.Generator();
            }
        });

        public final Supplier<RefreshInput.Generator> mRefreshInputGenerator = Suppliers.memoize(new Supplier<RefreshInput.Generator>() {
            @Override
            public RefreshInput.Generator get() {
                return new RefreshInput.Generator();
            }
        });

        public final Supplier<RecordInput.Generator> mRecordInputGenerator = Suppliers.memoize(new Supplier<RecordInput.Generator>() {
            @Override
            public RecordInput.Generator get() {
                return new RecordInput.Generator();
            }
        });

        public final Supplier<ReleaseInput.Generator> mReleaseInputGenerator = Suppliers.memoize(new Supplier<ReleaseInput.Generator>() {
            @Override
            public ReleaseInput.Generator get() {
                return new ReleaseInput.Generator();
            }
        });

        /**
         * {@inheritDoc}
         */
        @Override
        public void generate(final Object obj, final JsonGenerator jsonGenerator) throws IOException {
            // An argument that is not a BaseInput throws ClassCastException before anything is
            // written.
            final BaseInput baseInput = (BaseInput)obj;
            jsonGenerator.writeStartObject();
            // These are separate ifs, not an else chain. Each shown subtype extends BaseInput
            // directly, so at most one branch matches. An instance of any other subclass, like a
            // SummarizeInput, yields {}.
            if (baseInput instanceof SummarizeInput) {
                final SummarizeInput summarizeInput = (SummarizeInput)baseInput;
                final SummarizeInput.Generator summarizeInputGenerator = mSummarizeInputGenerator.get();
                {
                    // SummarizeInput has no fields to write.
                }
            }
            // downloads is always written; the two Optionals are written only when present. A
            // SyncInput with both absent yields {"downloads":[...]}. A null Optional makes
            // isPresent throw NullPointerException.
            if (baseInput instanceof SyncInput) {
                final SyncInput syncInput = (SyncInput)baseInput;
                final SyncInput.Generator syncInputGenerator = mSyncInputGenerator.get();
                {
                    jsonGenerator.writeFieldName("downloads");
                    syncInputGenerator.mOnDeviceDownloadListTypeGenerator.generate(syncInput.downloads, jsonGenerator);
                    if (syncInput.ownerApplication.isPresent()) {
                        jsonGenerator.writeFieldName("ownerApplication");
                        syncInputGenerator.mownerApplicationTypeGenerator.generate(syncInput.ownerApplication.get(), jsonGenerator);
                    }
                    if (syncInput.downloadsSettings.isPresent()) {
                        jsonGenerator.writeFieldName("downloadsSettings");
                        syncInputGenerator.mDownloadsSettingsGenerator.generate(syncInput.downloadsSettings.get(), jsonGenerator);
                    }
                }
            }
            // Refresh, record and release inputs all use the key titles, each through a
            // ListGenerator wrapping its element generator.
            if (baseInput instanceof RefreshInput) {
                final RefreshInput refreshInput = (RefreshInput)baseInput;
                final RefreshInput.Generator refreshInputGenerator = mRefreshInputGenerator.get();
                {
                    jsonGenerator.writeFieldName("titles");
                    refreshInputGenerator.mOnDeviceDownloadToRefreshListTypeGenerator.generate(refreshInput.titles, jsonGenerator);
                }
            }
            if (baseInput instanceof RecordInput) {
                final RecordInput recordInput = (RecordInput)baseInput;
                final RecordInput.Generator recordInputGenerator = mRecordInputGenerator.get();
                {
                    jsonGenerator.writeFieldName("titles");
                    recordInputGenerator.mOnDeviceDownloadToRecordListTypeGenerator.generate(recordInput.titles, jsonGenerator);
                }
            }
            if (baseInput instanceof ReleaseInput) {
                final ReleaseInput releaseInput = (ReleaseInput)baseInput;
                final ReleaseInput.Generator releaseInputGenerator = mReleaseInputGenerator.get();
                {
                    jsonGenerator.writeFieldName("titles");
                    releaseInputGenerator.mOnDeviceDownloadToRemoveListTypeGenerator.generate(releaseInput.titles, jsonGenerator);
                }
            }
            // Closing after every branch keeps start and end balanced whichever branch ran.
            jsonGenerator.writeEndObject();
        }
    }
}
