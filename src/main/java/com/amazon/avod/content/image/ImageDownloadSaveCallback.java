/*
 * Persists one downloaded trickplay image chunk and records in the trickplay manifest, by
 * timecode, where each thumbnail was stored. A one-thumbnail chunk is kept as downloaded. A grid
 * chunk is saved to a parent file, decoded and walked from the starting thumbnail index in the
 * attribute's direction, stepping by the attribute's stride. Each thumbnail visited is checked
 * against its period and image URL, skipped if its timecode is already mapped, and otherwise
 * cropped, written as a JPEG child file and put into the manifest.
 */
package com.amazon.avod.content.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * {@link SaveCallback} implementation that flushes image tile(s) to disk.
 */
public class ImageDownloadSaveCallback implements SaveCallback {
    public final long mManifestAvailabilityStartTimeMillis;
    public final long mChunkIndex;
    public final ImageQualityLevelInterface mImageQualityLevel;
    public final ImageFileManager mImageFileManager;
    public final TrickplayManifest mTrickplayManifest;
    /**
     * Not final: the crop loop advances it in place, so once save has walked a grid chunk it holds
     * the first index past the walked range rather than the starting index.
     */
    public int mThumbnailIndex;
    public final ImageDownloadAttribute mImageDownloadAttribute;

    // Holds info for child image download persistence
    public final String mPeriodId;
    public final String mImageUrl;
    public final ImageStreamIndexInterface mImageStreamIndex;
    public final int mImageHorizontalResolution;
    public ContentUrlSelector mContentUrlSelector;

    public ImageDownloadSaveCallback(final ImageFileManager imageFileManager,
                                     final TrickplayManifest trickplayManifest,
                                     final long manifestAvailabilityStartTimeMillis,
                                     final ImageDownloadAttribute imageDownloadAttribute,
                                     final ImageQualityLevelInterface imageQualityLevel,
                                     final long chunkIndex,
                                     final int thumbnailIndex,
                                     final String periodId,
                                     final String imageUrl,
                                     final ImageStreamIndexInterface imageStreamIndex,
                                     final int imageHorizontalResolution,
                                     final ContentUrlSelector contentUrlSelector) {
        this.mImageFileManager = Preconditions.checkNotNull(imageFileManager, "imageFileManager");
        this.mTrickplayManifest = Preconditions.checkNotNull(trickplayManifest, "trickplayManifest");
        this.mManifestAvailabilityStartTimeMillis = manifestAvailabilityStartTimeMillis;
        this.mImageDownloadAttribute = Preconditions.checkNotNull(imageDownloadAttribute, "downloadAttribute");
        this.mImageQualityLevel = Preconditions.checkNotNull(imageQualityLevel, "imageQualityLevel");
        this.mChunkIndex = chunkIndex;
        this.mThumbnailIndex = thumbnailIndex;

        this.mPeriodId = Preconditions.checkNotNull(periodId, "periodId");
        this.mImageUrl = imageUrl;
        this.mImageStreamIndex = Objects.requireNonNull(imageStreamIndex);
        this.mImageHorizontalResolution = imageHorizontalResolution;
        this.mContentUrlSelector = Objects.requireNonNull(contentUrlSelector);
    }

    /**
     * Saves the downloaded image to disk. If the image holds more than one thumbnail, crops it into child tiles,
     * saves those and deletes the parent image.
     */
    @Override
    public void save(final InputStream inputStream, final int length) throws MediaException {
        /*
         * Timecode of the first thumbnail in this chunk
         */
        final long timecode = mManifestAvailabilityStartTimeMillis + TimeUnit.NANOSECONDS.toMillis(mImageQualityLevel
                .getThumbnailTimeInNanos(mChunkIndex, 0));

        // The parent file name is the quality level's hash code and the chunk index, so chunks of
        // different levels with different hash codes get different names in the same root
        // directory.
        final String fileName = String.format(Locale.ENGLISH, "%d_%d", mImageQualityLevel.hashCode(), mChunkIndex);
        final File destinationFile = new File(mImageFileManager.mRootDir, fileName);
        mImageFileManager.saveToFile(inputStream, length, destinationFile);

        // A single-thumbnail chunk needs no cropping: the downloaded file itself becomes the
        // manifest entry and is kept, since this return comes before the try whose finally block
        // deletes the file.
        if (mImageQualityLevel.getTotalThumbnailPerChunk() == 1) {
            mTrickplayManifest.put(timecode, destinationFile.getAbsolutePath());
            return;
        }

        try {
            // decodeFile returns null for data it cannot decode, and that case is reported as a
            // CDN_ERROR instead of being passed on as a crop source.
            final Bitmap chunkBitmap = BitmapFactory.decodeFile(destinationFile.getAbsolutePath());
            if (chunkBitmap == null) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR, "Failed to decode parent image.",
                        null, null);
            }

            cropAndSaveBitmap(chunkBitmap);

        } catch (IOException | IllegalArgumentException e) {
            // Both cases are reported as CDN_ERROR: an IOException from writing a child, and the
            // IllegalArgumentException that Bitmap.createBitmap throws when the crop rectangle
            // falls outside the parent.
            throw new ContentException(ContentException.ContentError.CDN_ERROR,
                    String.format(Locale.ENGLISH, "Failed to create child image tile: %s", e), null, null);
        } finally {
            // The parent grid is removed on success and failure alike; child tiles written before
            // a failure stay on disk and in the manifest.
            mImageFileManager.deleteFile(destinationFile);
        }
    }

    private void cropAndSaveBitmap(final Bitmap chunkBitmap) throws ContentException, MediaException, IOException {
        final ImageDownloadAttribute attribute = mImageDownloadAttribute;
        final int thumbnailDurationInSeconds =
                (int) TimeUnit.NANOSECONDS.toSeconds(mImageQualityLevel.getThumbnailDurationNanos());
        // Example: a 20 second granularity over 10 second thumbnails with granularity factor 1
        // gives 20 / 10 * 1 = 2, so every other thumbnail is visited.
        final int skipInterval = attribute.getThumbnailStride(thumbnailDurationInSeconds);
        switch (mImageDownloadAttribute.mDirection) {
        case BACKWARD:
            // Walks down to index 0 inclusive; with start 24 and stride 2 it visits 24, 22, ..., 0
            // and stops at -2.
            while (mThumbnailIndex >= 0) {
                saveThumbnail(chunkBitmap, mThumbnailIndex);
                mThumbnailIndex -= skipInterval;
            }
            break;
        case FORWARD:
            // Walks up to the last thumbnail of the chunk; with 25 thumbnails, start 3 and stride
            // 2 it visits 3, 5, ..., 23 and stops at 25.
            while (mThumbnailIndex < mImageQualityLevel.getTotalThumbnailPerChunk()) {
                saveThumbnail(chunkBitmap, mThumbnailIndex);
                mThumbnailIndex += skipInterval;
            }
            break;
        default:
            throw new IllegalStateException(String.format(Locale.ENGLISH, "Unknown download direction: %s",
                    mImageDownloadAttribute.mDirection));
        }
    }

    public final void saveThumbnail(Bitmap chunkBitmap, int thumbnailIndex)
            throws ContentException, IOException {
        final long timecode = mManifestAvailabilityStartTimeMillis + TimeUnit.NANOSECONDS.toMillis(mImageQualityLevel.
                getThumbnailTimeInNanos(mChunkIndex, thumbnailIndex));
        // A thumbnail that belongs to another period's image is not cropped from this bitmap and
        // gets no manifest entry here.
        boolean defaultIndexTileCanonicalToDownloadedBitmap = ensureDefaultIndexTileCanonicalToDownloadedBitmap(thumbnailIndex);
        if (!defaultIndexTileCanonicalToDownloadedBitmap) {
            return;
        }
        // A timecode that already has a file in the manifest keeps it; nothing is cropped or
        // written for it.
        boolean timecodeCached = mTrickplayManifest.getTimecodeToFilepathMap().get(timecode) != null;
        if (timecodeCached) {
            return;
        }
        // Thumbnails fill the grid row by row: with 5 columns, index 7 is row 1, column 2, cropped
        // from x = 2 × width, y = 1 × height.
        final int rowIndex = thumbnailIndex / mImageQualityLevel.getChunkNumCol();
        final int colIndex = thumbnailIndex % mImageQualityLevel.getChunkNumCol();
        final Bitmap croppedBitmap = Bitmap.createBitmap(
                chunkBitmap,
                colIndex * mImageQualityLevel.getThumbnailWidthInPixels(),
                rowIndex * mImageQualityLevel.getThumbnailHeightInPixels(),
                mImageQualityLevel.getThumbnailWidthInPixels(),
                mImageQualityLevel.getThumbnailHeightInPixels());
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Child tiles are stored as JPEG at quality 100, whatever format the parent had.
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final InputStream is = new ByteArrayInputStream(baos.toByteArray());
        final int length = baos.toByteArray().length;
        // The child name adds column and row to the parent's name, so tiles of one chunk never
        // share a name with each other or with the parent file.
        final String fileName = String.format(Locale.ENGLISH, "%d_%d_%d_%d", mImageQualityLevel.hashCode(),
                mChunkIndex, colIndex, rowIndex);
        final File destinationFile = new File(mImageFileManager.mRootDir, fileName);
        mImageFileManager.saveToFile(is, length, destinationFile);
        is.close();

        mTrickplayManifest.put(timecode, destinationFile.getAbsolutePath());
    }

    /**
     * Checks whether the thumbnail at the given index belongs to the image being downloaded: either its period is
     * this callback's period, or the image URL expected for it matches this callback's image URL. Thumbnails with
     * no period are dropped.
     */
    private boolean ensureDefaultIndexTileCanonicalToDownloadedBitmap(final int thumbnailIndex)
            throws ContentException, IOException {
        final long thumbnailTimeInNanos = mImageQualityLevel.getThumbnailTimeInNanos(mChunkIndex, thumbnailIndex);
        final String periodIdWithTimestamp = mImageStreamIndex.getPeriodIdWithTimestampNanos(thumbnailTimeInNanos);
        if (periodIdWithTimestamp == null) {
            return false;
        }

        if (periodIdWithTimestamp.equals(mPeriodId)) {
            return true;
        }

        // For a thumbnail in another period, a quality level is chosen from that period's levels,
        // filtered to this callback's resolution, and the chunk URL for the thumbnail is rebuilt
        // from it.
        final ImageQualityLevelInterface[] imageQualityLevels =
                mImageStreamIndex.getSortedImageQualityLevels(periodIdWithTimestamp);
        ImageQualityLevelInterface imageQualityLevel;
        final ImageQualityLevelInterface[] filteredImageQualityLevels =
                ImageDownloadUtil.filterImageQualities(imageQualityLevels, mImageHorizontalResolution);
        switch (mImageDownloadAttribute.mDirection) {
        case FORWARD:
            // Forward takes the first filtered level; filterImageQualities falls back to the whole
            // list, so this array is empty only if the period has no levels.
            imageQualityLevel = filteredImageQualityLevels[0];
            break;
        case BACKWARD:
            // Backward takes the last level whose thumbnail duration is at most the granularity;
            // with sorted durations 2, 10 and 60 seconds and a 20 second granularity, the scan
            // from the end skips 60 and returns the 10 second level.
            imageQualityLevel = ImageDownloadUtil.selectQualityLevel(filteredImageQualityLevels,
                    mImageDownloadAttribute.getDownloadGranularitySeconds());
            break;
        default:
            throw new IllegalStateException(String.format(Locale.ENGLISH, "Unknown download direction: %s",
                    mImageDownloadAttribute.mDirection));
        }
        final int chunkIndex =
                (int) imageQualityLevel.getChunkIndexFromNanos(thumbnailTimeInNanos);

        // The URL is built against the current content base URL and with this callback's period
        // id, not the thumbnail's; only an exact string match with the downloaded image's URL
        // keeps the thumbnail.
        if (!mImageStreamIndex.getImageUrl(
                    mContentUrlSelector.getCurrentContentUrl().url, imageQualityLevel, chunkIndex, mPeriodId)
                .equals(mImageUrl)) {
            return false;
        }
        return true;
    }

}
