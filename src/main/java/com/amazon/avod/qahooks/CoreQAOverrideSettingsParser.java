/*
 * Loads a Java properties file once, in the constructor, into an immutable string map that
 * subclasses read through mSettings. Below Android Q the file is opened directly by path; from Q
 * on, only its name is used to look it up through MediaStoreFileUtil and the context's
 * ContentResolver. When MediaStore has no match, or an IOException occurs during open or load,
 * mSettings becomes an empty map and construction still completes.
 */
package com.amazon.avod.qahooks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.amazon.avod.fileio.MediaStoreFileUtil;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses properties from a provided file to override settings like logging
 * and triggers. This class is designed to be inherited from in order to
 * hold all of the strings that are required to be parsed; subclasses can
 * inherit them directly through mSettings
 */
@SuppressFBWarnings(justification = "mSettings is used by child classes and JDK 11",
    value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE",
        "NP_LOAD_OF_KNOWN_NULL_VALUE", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE"})
public abstract class CoreQAOverrideSettingsParser {

    // Assigned exactly once on each constructor path that completes normally: either the parsed
    // entries or an empty map.
    public ImmutableMap<String, String> mSettings;
    public final File mFile;
    public final Properties mProperties;
    public final Context mContext;
    public final MediaStoreFileUtil mMediaStoreFileUtil;

    public CoreQAOverrideSettingsParser(@Nonnull final File file, @Nullable Context context) {
        Preconditions.checkNotNull(file, "file");

        mFile = file;
        mProperties = new Properties();
        mContext = context;
        mMediaStoreFileUtil = new MediaStoreFileUtil();

        final ImmutableMap.Builder<String, String> mapBuilder = new ImmutableMap.Builder<>();

        // Try-with-resources closes the stream whether load succeeds or throws; a null resource is
        // allowed and is simply not closed.
        try (InputStream inputStream = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)  ?
                new FileInputStream(mFile) : getStreamForQAndAbove()) {
            if (inputStream == null) {
                mSettings = ImmutableMap.of();
            } else {
                mProperties.load(inputStream);
                // Copies only entries whose key and value are both strings; for example, the line
                // "aiv_profiler_trace_level=2" becomes the entry aiv_profiler_trace_level -> "2".
                for (final String property : mProperties.stringPropertyNames()) {
                    mapBuilder.put(property, mProperties.getProperty(property));
                }
                mSettings = mapBuilder.build();
            }
        } catch (final IOException e) {
            DLog.exceptionf(e, String.format("IOException CoreQAOverrideSettingsParser: %s", e.getMessage()));
            mSettings = ImmutableMap.of();
        }
    }

    @Nullable
    private InputStream getStreamForQAndAbove() throws FileNotFoundException {
        String filePath = mFile.getName();
        ContentResolver resolver = mContext.getContentResolver();
        Uri fileUri = mMediaStoreFileUtil.getContentUri(filePath, resolver);
        if (fileUri == null) {
            DLog.warnf("No matching file found");
            return null;
        }
        return resolver.openInputStream(fileUri);
    }
}
