package com.amazon.avod.userdownload.internal;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

/**
 * This structure maintains an in memory index for the download disk cache. Its methods are not
 * thread safe.
 */
public class UserDownloadMemoryCache {
    /**
     * This set is replaced with a new immutable set on each change rather than modified. A
     * reference taken earlier keeps its old snapshot.
     */
    public ImmutableSet<UserDownload> mDownloadsMemoryCache;
    /**
     * This maps a download to the instance currently stored for it, so an equal key finds the
     * current instance. update depends on this.
     */
    public final Map<UserDownload, UserDownload> mDownloadsLookupMemoryCache;
    /**
     * Maps an offer asin to its master asin. Every asin in one group maps to the same master.
     */
    public final Map<String, String> mMasterAsinMemoryCache;

    /**
     * Constructs a memory cache from the downloaded data from the disk cache.
     *
     * @param offerAsinToMasterAsinMap A map of asin to master asin
     * @param downloads All of the downloads in the memory cache
     */
    public UserDownloadMemoryCache(final ImmutableMap<String, String> offerAsinToMasterAsinMap,
                                   final ImmutableSet<UserDownload> downloads) {
        mMasterAsinMemoryCache = new HashMap<>();
        mDownloadsLookupMemoryCache = new HashMap<>();
        Preconditions.checkNotNull(offerAsinToMasterAsinMap, "offerAsinToMasterAsinMap");
        Preconditions.checkNotNull(downloads, "downloads");
        mDownloadsMemoryCache = downloads;
        mMasterAsinMemoryCache.putAll(offerAsinToMasterAsinMap);
        for (final UserDownload download : downloads) {
            mDownloadsLookupMemoryCache.put(download, download);
        }
    }

    // Add the new download.
    // If there should be other downloads updated as a result of this adding, then
    // those downloads are updated in the cache as well.
    public ImmutableMap<ContentType, OfferIndex> addAndResolve(final UserDownload downloadToAdd,
                                          final ImmutableMultimap<ContentType, OfferId> idMap) {

        final ImmutableMap.Builder<ContentType, OfferIndex> outputPayload =
                new ImmutableMap.Builder<>();

        // The given titles' master asins may already be derived from other contentType's
        for (final ContentType contentType : idMap.keySet()) {
            // Multimap keys exist only with at least one value, so this set is never empty and
            // iterator().next() below cannot fail.
            final ImmutableSet<OfferId> offerIds = ImmutableSet.copyOf(idMap.get(contentType));
            Preconditions.checkNotNull(offerIds, "offerIds");
            // Try to determine the master id of the given title
            String masterId = null;
            Optional<String> existingMasterId = Optional.absent();
            // The first id already known to the device decides the master. If the ids were known
            // under different masters, the loop below remaps them all to this one.
            for (final OfferId offerId : offerIds) {
                // prefer the master id already known to the device
                final String lookup = mMasterAsinMemoryCache.get(offerId.mOfferId);
                if (lookup != null) {
                    existingMasterId = Optional.of(lookup);
                    break;
                }
            }
            // If necessary, select a master id
            if (!existingMasterId.isPresent()) {
                // Default to the first offer id
                masterId = offerIds.iterator().next().mOfferId;
                String preference = null;
                // Prefer the preferred id if we got given it
                for (final OfferId offerId : offerIds) {
                    if (offerId.mIsPreferredId) {
                        preference = offerId.mOfferId;
                        break;
                    }
                }

                if (preference != null) {
                    masterId = preference;
                }

            } else {
                // Great, at least one of the new unknown ids for this title
                // was known to the device as part of a group of ids
                masterId = existingMasterId.get();
            }

            // Ensure that all of them point to the new / existing master id
            for (final OfferId offerId : offerIds) {
                mMasterAsinMemoryCache.put(offerId.mOfferId, masterId);
            }

            // Add to output
            outputPayload.put(contentType, new OfferIndex(offerIds, masterId));
        }

        // Sanity check that we successfully referenced master id to memory cache
        Preconditions.checkState(mMasterAsinMemoryCache.containsKey(downloadToAdd
                .mDownloadKey.mAsin), "No master asin specified for download: %s", downloadToAdd);

        final ImmutableMap<ContentType, OfferIndex> downloadEnum = outputPayload.build();
        // Apply induced state changes
        final ImmutableSet.Builder<UserDownload> boi = ImmutableSet.builder();
        // Existing downloads with the same master as the new one take its full title metadata.
        // Others whose seasons share a master receive only the new season metadata.
        for (final UserDownload download : mDownloadsMemoryCache) {
            if (Objects.equal(mMasterAsinMemoryCache.get(downloadToAdd.mDownloadKey.mAsin),
                    mMasterAsinMemoryCache.get(download.mDownloadKey.mAsin))) {
                final UserDownload.Builder newDownloadBuilder = UserDownload.newBuilder(download);
                newDownloadBuilder.setTitleMetadata(downloadToAdd.mDownloadMetadata);
                boi.add(newDownloadBuilder.build());
            } else {
                // Check for season match. If the seasons are the same, we can then do a merge.
                final Optional<UserDownloadMetadata.SeasonMetadata> oldSeasonAsin = downloadToAdd.mDownloadMetadata.mSeasonMetadata;
                final Optional<UserDownloadMetadata.SeasonMetadata> newSeasonAsin = download.mDownloadMetadata.mSeasonMetadata;
                // A merge requires both downloads to carry season metadata, compared by their
                // seasons' master asins.
                final boolean sameSeason = oldSeasonAsin.isPresent() && newSeasonAsin.isPresent()
                        && Objects.equal(mMasterAsinMemoryCache.get(oldSeasonAsin.get().mSeasonAsin),
                                         mMasterAsinMemoryCache.get(newSeasonAsin.get().mSeasonAsin));
                // Merge
                if (sameSeason) {

                    final UserDownloadMetadata newUserDownloadMetaData =
                            downloadToAdd.mDownloadMetadata;
                    final UserDownloadMetadata oldUserDownloadMetaData =
                            download.mDownloadMetadata;
                    Preconditions.checkNotNull(oldUserDownloadMetaData, "metadata");
                    final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata =
                            Preconditions.checkNotNull(newUserDownloadMetaData.mSeasonMetadata, "seasonMetadata");

                    // Keep the existing download's metadata, but take the season metadata of the added download
                    final UserDownload mergedDownload = UserDownload.newBuilder(download)
                            .setTitleMetadata(new UserDownloadMetadata(
                                    seasonMetadata,
                                    oldUserDownloadMetaData.mImageUrl,
                                    oldUserDownloadMetaData.mImageUrl16x9,
                                    oldUserDownloadMetaData.mHeroImageUrl,
                                    oldUserDownloadMetaData.mIsAdultContent,
                                    oldUserDownloadMetaData.getEpisodeNumber(),
                                    oldUserDownloadMetaData.mTitle,
                                    oldUserDownloadMetaData.mContentType,
                                    oldUserDownloadMetaData.mRuntime,
                                    oldUserDownloadMetaData.mCreditsStartTimeMillis,
                                    oldUserDownloadMetaData.mReleaseDateEpochMicros,
                                    oldUserDownloadMetaData.mSynopsis,
                                    oldUserDownloadMetaData.getAmazonRating(),
                                    oldUserDownloadMetaData.getAmazonRatingCount(),
                                    oldUserDownloadMetaData.mMPAARating,
                                    oldUserDownloadMetaData.mAmazonMaturityRating,
                                    oldUserDownloadMetaData.mDirectors,
                                    oldUserDownloadMetaData.mHasCaptions)).build();
                    boi.add(mergedDownload);
                }
            }
        }

        final ImmutableSet<UserDownload> secondaryAdditionalAdditions = boi.build();
        // Updates are applied before the new download is added, so update only replaces entries
        // that were already cached.
        for (final UserDownload download : secondaryAdditionalAdditions) {
            update(download);
        }

        // We also need to apply the primary addition
        final ImmutableSet.Builder<UserDownload> secondaryPayload =
                new ImmutableSet.Builder<>();
        secondaryPayload.addAll(mDownloadsMemoryCache);
        secondaryPayload.add(downloadToAdd);
        mDownloadsMemoryCache = secondaryPayload.build();
        mDownloadsLookupMemoryCache.put(downloadToAdd, downloadToAdd);

        return downloadEnum;
    }

    /**
     * Matching is by equality. This always returns true, even when nothing was removed.
     */
    public boolean remove(final UserDownload download) {
        final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
        for (final UserDownload temp : mDownloadsMemoryCache) {
            if (!Objects.equal(temp, download)) {
                builder.add(temp);
            } else {
                DLog.logf("DWNLD Removing %s from memory cache", download.toString());
            }
        }
        mDownloadsMemoryCache = builder.build();
        mDownloadsLookupMemoryCache.remove(download);

        return true;
    }

    public void update(final UserDownload newDownload) {
        final Optional<UserDownload> originalDownload = Optional.fromNullable(mDownloadsLookupMemoryCache.get(newDownload));
        // A download that is not already cached is never added here; the method returns with the
        // cache unchanged.
        Preconditions2.checkStateWeakly(originalDownload.isPresent(), "DWNLD Update cannot add a new download: %s", newDownload);
        if (!originalDownload.isPresent()) {
            return;
        }
        final UserDownload old = originalDownload.get();
        // Rebuild the set with the new download in place of the original instance
        final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
        // The new instance is added first because ImmutableSet keeps the first of equal elements.
        // The identity check below then drops only the stored original.
        builder.add(newDownload);
        for (final UserDownload download : mDownloadsMemoryCache) {
            if (download != old) {
                builder.add(download);
            }
        }
        mDownloadsMemoryCache = builder.build();
        // The key is equal to the existing one, so only the stored value changes to the new
        // instance.
        mDownloadsLookupMemoryCache.put(newDownload, newDownload);
    }
}
