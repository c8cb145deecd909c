/*
 * Parses subtitle XML, read either from a file described by a fetch result or from a stream
 * bounded by a start and end time, into a subtitle collection. The single parser is built once in
 * the constructor and reused by both overloads. Each overload follows the same path: null-check
 * the input, delegate to the parser, wrap each of the four checked exceptions in a
 * SubtitleException with the PARSING code and a short message, then reject a collection with no
 * entries.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Responsible for providing data to the subtitle format components.
 */
public class SubtitleDataProvider {
    /**
     * Created once per provider and shared by every call to either overload.
     */
    public final SubtitleParser mSubtitleParser;

    /**
     * Constructor for class.
     */
    public SubtitleDataProvider() {
        mSubtitleParser = new SubtitleParser();
    }

    /**
     * Parses the xml file into objects.
     *
     * @param subtitleFile
     *          The file containing the caption.
     * @param subtitleFetchResult
     *          The result object from the caption fetcher.
     *
     * @return The collection of parsed subtitle objects.
     * @throws SubtitleException
     *          In the event the parse fails.
     */
    public SubtitleCollection getSubtitleCollection(@Nonnull final File subtitleFile,
                                                    @Nonnull final Subtitle subtitleFetchResult)  throws SubtitleException {
        // Fails fast with a NullPointerException naming the argument, before any file access.
        Preconditions.checkNotNull(subtitleFile, "subtitleFile");
        Preconditions.checkNotNull(subtitleFetchResult, "subtitleData");

        SubtitleCollection subtitleCollection;
        try {
            // Any of the four checked exceptions thrown here is caught below. Other exceptions
            // propagate unwrapped.
            subtitleCollection = mSubtitleParser.parseXmlFile(subtitleFile, subtitleFetchResult);
        } catch (final FileNotFoundException exception) {

            // Every failure uses the same PARSING code, so callers can tell the cases apart only
            // by message and cause.
            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Subtitles file not found.", exception);
        } catch (final XmlPullParserException exception) {

            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Problem with the subtitle XML Parser." , exception);
        } catch (final NoSuchFieldException exception) {

            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Problem finding an XML field for subtitles." , exception);
        } catch (final IOException exception) {

            // This catch must stay after the FileNotFoundException one, because that type is a
            // subclass of IOException. In the other order the earlier catch would make the later
            // one unreachable, and the class would not compile.
            throw new SubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "Problem handling input file for subtitles." , exception);
        }

        // A parse that succeeds but yields no subtitle entries is still treated as a failure. It
        // is reported with a distinct exception type rather than returned as an empty collection.
        if (subtitleCollection.isEmpty()) {
            throw new EmptySubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "There was a problem parsing the subtitles.");
        }

        DLog.logf("Subtitles Have Been Successfully Processed");

        return subtitleCollection;
    }

    /**
     * Parses the Input Stream into objects.
     *
     * @param subtitleStream
     *          The subtitle InputStream.
     * @param startTimeInMilliseconds
     *          This subtitle's start time in milliseconds
     * @param endTimeInMilliseconds
     *          This subtitle's end time in milliseconds
     *
     * @return The collection of parsed subtitle objects.
     * @throws SubtitleException
     *          In the event the parse fails.
     */
    public SubtitleCollection getSubtitleCollection(
            @Nonnull final InputStream subtitleStream,
            final long startTimeInMilliseconds,
            final long endTimeInMilliseconds) throws SubtitleException {

        Preconditions.checkNotNull(subtitleStream,
                "Subtitle stream cannot be null");

        SubtitleCollection subtitleCollection;
        try {
            // The time window is passed straight to the parser without being checked here. The
            // caller keeps the stream, since this method never closes it.
            subtitleCollection = mSubtitleParser.parseXmlStream(subtitleStream,
                                                                startTimeInMilliseconds,
                                                                endTimeInMilliseconds);
        } catch (FileNotFoundException exception) {

            throw new SubtitleException(
                    SubtitleException.SubtitleErrorCode.PARSING,
                    "Subtitles file not found.",
                    exception);
        } catch (XmlPullParserException exception) {

            throw new SubtitleException(
                    SubtitleException.SubtitleErrorCode.PARSING,
                    "Problem with the subtitle XML Parser.",
                    exception);
        } catch (NoSuchFieldException exception) {

            throw new SubtitleException(
                    SubtitleException.SubtitleErrorCode.PARSING,
                    "Problem finding an XML field for subtitles.",
                    exception);
        } catch (IOException exception) {

            // As in the file overload, this broader catch has to follow the FileNotFoundException
            // catch.
            throw new SubtitleException(
                    SubtitleException.SubtitleErrorCode.PARSING,
                    "Problem handling input file for subtitles.",
                    exception);
        }

        // The same empty-result rule as the file overload applies, so neither overload ever
        // returns an empty collection.
        if (subtitleCollection.isEmpty()) {
            throw new EmptySubtitleException(SubtitleException.SubtitleErrorCode.PARSING, "There was a problem parsing the subtitles.");
        }

        DLog.logf("Subtitles Have Been Successfully Processed");

        return subtitleCollection;
    }

}
