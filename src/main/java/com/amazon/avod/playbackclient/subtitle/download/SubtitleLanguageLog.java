package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Constructs an immutable report for a given language consisting of the language code,
 * the source where the subtitles were found, the total time it took to download it, and file size
 * An optional exception reason can be passed in to construct this object to notify
 * if the attempt to download this language was successful
 */
public class SubtitleLanguageLog {
    /**
     * Throws on a null language code or source, or a negative download time or file size, so
     * build() fails instead of producing an invalid log.
     */
    private SubtitleLanguageLog(@Nonnull final String languageCode,
                                @Nonnull final PluginLoadStatus.Source subtitleFileSource,
                                final long downloadTime,
                                final long fileSize,
                                @Nullable final String exceptionReason) {
        Preconditions.checkNotNull(languageCode, "languageCode cannot be null");
        Preconditions.checkNotNull(subtitleFileSource, "Source cannot be null");
        // Zero is accepted for both download time and file size.
        Preconditions.checkArgument(downloadTime >= 0, "downloadTime cannot be negative");
        Preconditions.checkArgument(fileSize >= 0, "fileSize cannot be negative");
    }

    /**
     * Builder for constructing a SubtitleLanguageLog Object.
     * Prerequisite to constructing it is to ensure all variables set are valid
     */
    public static final class SubtitleLanguageLogBuilder {
        public final String mLanguageCode;
        public PluginLoadStatus.Source mSource;
        public long mFileSize;
        public long mDownloadTime;
        public String mErrorReason;
        public String mExceptionReason;

        /**
         * Used to create the Builder
         * languageCode cannot be null
         */
        public SubtitleLanguageLogBuilder(@Nonnull final String languageCode) {
            // Size and time start at 0, which passes the non-negative checks. The source starts
            // null, so build() throws unless withSubtitleFileSource has been called.
            mFileSize = 0;
            mDownloadTime = 0;
            mErrorReason = null;
            mExceptionReason = null;
            Preconditions.checkNotNull(languageCode, "languageCode cannot be null");
            mLanguageCode = languageCode;
        }

        /**
         * Constructs the SubtitleLanguageLog Object if all the checks go through
         * exceptionReason and errorReason cannot both be set
         */
        public SubtitleLanguageLog build() {
            // At most one of the two reasons may be set. Leaving both null is allowed.
            Preconditions.checkState((mExceptionReason == null || mErrorReason == null),
                    "Cannot have both exception reason and error reason");
            return new SubtitleLanguageLog(mLanguageCode,
                                        mSource,
                                        mDownloadTime,
                                        mFileSize,
                                        mErrorReason);
        }

        /**
         * @param subtitleFileSource source of subtitle
         * subtitleFileSource cannot be null, default is null
         */
        public SubtitleLanguageLogBuilder withSubtitleFileSource(final PluginLoadStatus.Source subtitleFileSource) {
            // Null is rejected here, so the failure shows up at the setter rather than later in
            // build().
            Preconditions.checkNotNull(subtitleFileSource, "fileSource cannot be null");
            mSource = subtitleFileSource;
            return this;
        }
    }
}
