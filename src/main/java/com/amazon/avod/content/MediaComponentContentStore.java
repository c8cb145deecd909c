/*
 * Declares one type that is both a MediaComponent and a SmoothStreamingContentStore, and adds
 * fragment and stat-file operations. Every operation is addressed by the same four leading values:
 * session type, canonical path, playable content and CDN resource id. Fragment operations then
 * take a SmoothStreamingURI, while stat-file operations take a StreamIndex. The load and store
 * calls and getBestQualityAvailable declare ContentException for failure, whereas the availability
 * checks, deletion and reference release declare no checked exception.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.MediaComponent;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Represents a {@link MediaComponent} backed by a {@link SmoothStreamingContentStore}.
 */
public interface MediaComponentContentStore extends MediaComponent, SmoothStreamingContentStore {
    /**
     * Takes the four locating values followed by a fragment URI, and answers with a boolean rather
     * than an exception.
     */
    boolean isAnyFragmentAvailable(ContentSessionType sessionType, File canonicalPath,
                                   PlayableContent playableContent, String cdnResourceId,
                                   SmoothStreamingURI smoothStreamingURI);

    boolean isFragmentAvailable(ContentSessionType sessionType, File canonicalPath,
                                PlayableContent playableContent, String cdnResourceId,
                                SmoothStreamingURI smoothStreamingURI);

    /**
     * Returns the fragment contents as a ByteBuffer and declares ContentException, so callers must
     * handle that checked exception.
     */
    ByteBuffer loadFragment(ContentSessionType sessionType, File canonicalPath,
                            PlayableContent playableContent, String cdnResourceId,
                            SmoothStreamingURI smoothStreamingURI) throws ContentException;

    ByteBuffer loadStatFile(ContentSessionType sessionType, File canonicalPath,
                            PlayableContent playableContent, String cdnResourceId,
                            StreamIndex streamIndex) throws ContentException;

    /**
     * The caller passes the fragment's byte count as a separate int next to the stream, so the
     * declared size cannot exceed Integer.MAX_VALUE bytes.
     */
    void storeFragment(ContentSessionType sessionType, File canonicalPath,
                       PlayableContent playableContent, String cdnResourceId,
                       SmoothStreamingURI smoothStreamingURI, InputStream inputStream,
                       int fragmentSize, String logString) throws ContentException;

    void storeStatFile(ContentSessionType sessionType, File canonicalPath,
                       PlayableContent playableContent, String cdnResourceId,
                       StreamIndex streamIndex, InputStream inputStream,
                       int size) throws ContentException;

    /**
     * Takes the same inputs as storeFragment plus a FragmentValidator, for callers that need the
     * data checked as part of storing it.
     */
    void validateAndStoreFragment(ContentSessionType sessionType, File canonicalPath,
                                  PlayableContent playableContent, String cdnResourceId,
                                  SmoothStreamingURI smoothStreamingURI, InputStream inputStream,
                                  int fragmentSize, FragmentValidator validator,
                                  String logString) throws ContentException;

    void deleteFragmentAtAllQualities(ContentSessionType sessionType, File canonicalPath,
                                      PlayableContent playableContent, String cdnResourceId,
                                      SmoothStreamingURI smoothStreamingURI);

    void releaseFragmentReferences(ContentSessionType sessionType, File canonicalPath,
                                   PlayableContent playableContent, String cdnResourceId,
                                   SmoothStreamingURI smoothStreamingURI);

    /**
     * Takes a fragment URI and returns another SmoothStreamingURI, declaring ContentException when
     * no result can be produced.
     */
    SmoothStreamingURI getBestQualityAvailable(ContentSessionType sessionType, File canonicalPath,
                                               PlayableContent playableContent, String cdnResourceId,
                                               SmoothStreamingURI smoothStreamingURI) throws ContentException;

    /**
     * Stat-file counterpart of the fragment availability checks, keyed by a StreamIndex instead of
     * a URI.
     */
    boolean isStatFileAvailable(ContentSessionType sessionType, File canonicalPath,
                                PlayableContent playableContent, String cdnResourceId,
                                StreamIndex streamIndex);
}
