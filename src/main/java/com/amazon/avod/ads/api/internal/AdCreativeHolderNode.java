/*
 * Builds creative model objects from one parsed VAST ad, which may be inline or a wrapper, and
 * serves that ad as an AdNode that lists creatives, resolves a wrapper's redirect and sends error
 * and impression beacons. The constructor sorts each creative holder's creative into a linear,
 * non-linear or companion list. Linear creatives also get icons, skip info, content type and a
 * watchlist flag taken from the ad's extensions. For wrappers, resolveExternalEntities first runs
 * RedirectCycleDetector over the parents, then fetches the document at the wrapper's URI through
 * AdDocument and attaches its pod and buffet nodes as children of the parent AdInfoNode.
 * mExternalResolved gates that step; the constructor sets it for inline ads.
 */
package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdException;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeCompanionAds;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.CreativeNonLinearAds;
import com.amazon.avod.ads.api.CreativeType;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.Extension;
import com.amazon.avod.ads.api.Icon;
import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.ads.api.Offset;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastAdData;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.amazon.avod.ads.parser.vast.VastCreativeHolder;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastInline;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastVideoClickLink;
import com.amazon.avod.ads.parser.vast.VastVideoClicks;
import com.amazon.avod.ads.parser.vast.VastWrapper;
import com.amazon.avod.ads.parser.vast.VastWrapperCreative;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinearAds;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AdCreativeHolderNode implements AdNode {

    /**
     * Parent node: fetched wrapper documents are attached to it as children, and the cycle check
     * walks from it through callOnParentsAndThrow.
     */
    public final AdInfoNode mParent;
    public final AdHttpClient mHttpClient;
    /**
     * Never null: an empty list replaces a null ad or a null extension list. Every linear creative
     * built here gets the whole list.
     */
    public final List<VastExtension> mVastExtensions;

    public final List<CreativeLinear> mLinearCreatives = new LinkedList<CreativeLinear>();
    public final List<CreativeNonLinearAds> mNonLinearCreatives = new LinkedList<CreativeNonLinearAds>();
    public final List<CreativeCompanionAds> mCompanionCreatives = new LinkedList<CreativeCompanionAds>();
    /**
     * Error beacon URIs from the ad. They stay null when adData is null, and sendError then sends
     * nothing.
     */
    public List<URI> mErrors = null;

    /**
     * At most one of mInline and mWrapper is set, chosen by the runtime type of adData;
     * sendImpression prefers mInline.
     */
    public VastInline mInline = null;
    public VastWrapper mWrapper = null;
    /**
     * True once nothing is left to fetch. The constructor sets it for inline ads, and
     * resolveExternalEntities sets it after a wrapper's document has been fetched and attached.
     */
    public boolean mExternalResolved = false;

    /**
     * Lets sendImpression fire at most once per node; the atomic getAndSet keeps this true even
     * when calls come from several threads.
     */
    public final AtomicBoolean mImpressionSent = new AtomicBoolean(false);

    /**
     * The wrapper's VASTAdTagURI, used both as the fetch target and as the key
     * RedirectCycleDetector records; it stays null for inline ads.
     */
    public URI mExternalUri = null;

    public AdCreativeHolderNode(final AdInfoNode parent,
                                final AdHttpClient httpClient,
                                final VastAdData adData) {
        mParent = parent;
        mHttpClient = httpClient;
        // If adData is neither VastInline nor VastWrapper this stays null, and the requireNonNull
        // in the loop below throws NullPointerException.
        List<? extends VastCreativeHolder> vastCreatives = null;
        if (adData != null) {
            mVastExtensions = MoreObjects.firstNonNull(adData.getExtensions(), Collections.<VastExtension>emptyList());
            if (adData instanceof VastInline) {
                mInline = (VastInline)adData;
                mExternalResolved = true;
                vastCreatives = mInline.mCreatives;
            } else if (adData instanceof VastWrapper) {
                mWrapper = (VastWrapper)adData;
                mExternalUri = mWrapper.mVASTAdTagURI;
                vastCreatives = mWrapper.mCreatives;
            }
            // A holder whose creative is none of the three handled types is skipped without error.
            for (final VastCreativeHolder creativeHolder : Objects.requireNonNull(vastCreatives)) {
                // The id is read from the holder itself, not from its creative, and stays null for
                // any other holder type.
                String id = null;
                if (creativeHolder instanceof VastInlineCreative) {
                    final VastInlineCreative inlineCreative = (VastInlineCreative) creativeHolder;
                    id = inlineCreative.mId;
                } else if (creativeHolder instanceof VastWrapperCreative) {
                    final VastWrapperCreative wrapperCreative = (VastWrapperCreative) creativeHolder;
                    id = wrapperCreative.mId;
                }
                if (creativeHolder.getCreative() instanceof VastWrapperLinear) {
                    // make a linear creative (same model objects are used for both inline and wrapper responses)
                    final VastWrapperLinear wrapperLinear = (VastWrapperLinear)creativeHolder.getCreative();
                    Preconditions.checkNotNull(this, "AdCreativeHolderNode");
                    Preconditions.checkNotNull(mHttpClient, "AdHttpClient");
                    final LinkedList<Icon> icons = new LinkedList<Icon>();
                    // A null icon list gives an empty icons list rather than null.
                    final List<VastIcon> vastIcons = wrapperLinear.mIcons;
                    if (vastIcons != null) {
                        for (final VastIcon vastIcon : vastIcons) {
                            icons.add(new Icon(mHttpClient, vastIcon));
                        }
                    }
                    // collect the extensions and read skip, content type and watchlist data from them
                    final ArrayList<Extension> extensions = new ArrayList<Extension>();
                    boolean hasWatchlistExtension = false;
                    AdSkipInfo skipInfo = null;
                    String contentType = null;
                    // Every extension is copied into extensions whatever its type. If SKIPPABLE or
                    // CONTENT_METADATA appears more than once, the last one wins because each
                    // match overwrites the earlier value.
                    for (final VastExtension extension : mVastExtensions) {
                        extensions.add(extension);
                        if (VastExtensionType.SKIPPABLE.equals(extension.mExtensionType)) {
                            final VastExtensionSkipOffset extensionSkipOffset = extension.mSkipOffset;
                            final boolean showTimer = extensionSkipOffset != null && extensionSkipOffset.mShowTimer;
                            // Missing parts default to zero. A SKIPPABLE extension with no skip
                            // offset and no minimum length gives AdSkipInfo(false, 0, 0). One with
                            // an offset of 5000 ms, showTimer set and a minimum length of 15000 ms
                            // gives AdSkipInfo(true, 5000, 15000).
                            final long skipOffsetMillis =
                                    extensionSkipOffset != null ? extensionSkipOffset.mOffsetVal.mMilliseconds : 0L;
                            final VastTimeSpan minAdLength = extension.mMinAdLength;
                            final long minAdLengthMillis = minAdLength != null ? minAdLength.mMilliseconds : 0L;
                            skipInfo = new AdSkipInfo(showTimer, skipOffsetMillis, minAdLengthMillis);
                        } else if (VastExtensionType.CONTENT_METADATA.equals(extension.mExtensionType)) {
                            contentType = extension.mContentType;
                        }
                        // This check is separate from the chain above, so any WATCHLIST extension
                        // sets the flag whatever else was matched.
                        if (VastExtensionType.WATCHLIST.equals(extension.mExtensionType)) {
                            hasWatchlistExtension = true;
                        }
                    }
                    // duration, skip offset, media files and click through only exist on inline linears
                    ArrayList<MediaFile> mediaFiles;
                    Offset skipOffset;
                    URI clickThroughUri;
                    VastInlineLinear inlineLinear;
                    Duration duration;
                    // VastInlineLinear is checked inside the VastWrapperLinear branch. Only inline
                    // linears take the first path; a plain wrapper linear passes null for all five
                    // values.
                    if (wrapperLinear instanceof VastInlineLinear) {
                        inlineLinear = (VastInlineLinear) wrapperLinear;
                        duration = new Duration(inlineLinear.mDuration);
                        final VastOffset vastSkipOffset = inlineLinear.mSkipOffset;
                        if (vastSkipOffset != null) {
                            skipOffset = new Offset(vastSkipOffset);
                        } else {
                            skipOffset = null;
                        }
                        // The list is presized to the media file count; mMediaFiles is read
                        // without a null check.
                        mediaFiles = Lists.newArrayListWithCapacity(inlineLinear.mMediaFiles.size());
                        for (final VastMediaFile vastMediaFile : inlineLinear.mMediaFiles) {
                            mediaFiles.add(new MediaFile(vastMediaFile));
                        }
                        clickThroughUri = null;
                        final VastVideoClicks videoClicks = inlineLinear.mVideoClicks;
                        // The click-through stays null when either the video clicks or their
                        // click-through link is missing.
                        if (videoClicks != null) {
                            final VastVideoClickLink clickThrough = videoClicks.mClickThrough;
                            if (clickThrough != null) {
                                clickThroughUri = clickThrough.mUri;
                            }
                        }
                    } else {
                        inlineLinear = null;
                        duration = null;
                        skipOffset = null;
                        mediaFiles = null;
                        clickThroughUri = null;
                    }
                    // The same wrapperLinear object fills two constructor arguments, and
                    // inlineLinear is that same object cast, or null.
                    mLinearCreatives.add(new CreativeLinear(this, mHttpClient, wrapperLinear, wrapperLinear,
                            inlineLinear, icons, duration, skipOffset, skipInfo, mediaFiles, clickThroughUri,
                            hasWatchlistExtension, id, extensions, contentType));
                } else if (creativeHolder.getCreative() instanceof VastWrapperNonLinearAds) {
                    // make a non-linear creative (same model objects are used for both inline and wrapper responses)
                    mNonLinearCreatives.add(new CreativeNonLinearAds(this, mHttpClient, (VastWrapperNonLinearAds)creativeHolder.getCreative(), id));
                } else if (creativeHolder.getCreative() instanceof VastCompanionAds) {
                    // make a companion creatives (same model objects are used for both inline and wrapper responses)
                    final VastCompanionAds vastCompanions = (VastCompanionAds)creativeHolder.getCreative();
                    // mInline != null marks companions that came from an inline ad.
                    // getDisplayableCreatives shows only these.
                    mCompanionCreatives.add(new CreativeCompanionAds(this, mHttpClient, vastCompanions, mInline != null, id));
                }
            }
            // Error URIs are read only after all creatives are built; a null adData leaves mErrors
            // null.
            mErrors = adData.getErrors();
        } else {
            mVastExtensions = Collections.emptyList();
        }
    }

    /**
     * Linear and non-linear requests return this node's own lists, not copies. A companion request
     * builds a new list that flattens each CreativeCompanionAds's mCompanions in order. Any other
     * type gives an immutable empty list.
     */
    public List<Creative> getCreatives(@Nonnull final CreativeType type) {
        List<? extends Creative> creatives = Collections.emptyList();
        if (type == CreativeType.linear) {
            creatives = mLinearCreatives;
        } else if (type == CreativeType.nonlinear) {
            creatives = mNonLinearCreatives;
        } else if (type == CreativeType.companion) {
            final LinkedList<Creative> container = new LinkedList<Creative>();
            for (final CreativeCompanionAds companionAds : mCompanionCreatives) {
                container.addAll(companionAds.mCompanions);
            }
            creatives = container;
        }
        return (List<Creative>) creatives;
    }

    @Override
    public List<Creative> getDisplayableCreatives() {
        // Results come in a fixed order: displayable linears, then displayable non-linears, then
        // companions. Companions are not filtered one by one; the whole group from a wrapper ad is
        // left out.
        final LinkedList<Creative> displayableCreatives = new LinkedList<Creative>();
        for (final CreativeLinear linearCreatives : mLinearCreatives) {
            if (linearCreatives.isDisplayable()) {
                displayableCreatives.add(linearCreatives);
            }
        }
        for (final CreativeNonLinearAds nonlinearCreative : mNonLinearCreatives) {
            if (nonlinearCreative.isDisplayable()) {
                displayableCreatives.add(nonlinearCreative);
            }
        }
        for (final CreativeCompanionAds companionCreative : mCompanionCreatives) {
            if (companionCreative.mInline) {
                displayableCreatives.addAll(companionCreative.mCompanions);
            }
        }
        return displayableCreatives;
    }

    @Override
    public boolean hasUnresolvedEntities() {
        return !mExternalResolved;
    }

    @Override
    public void resolveExternalEntities() throws AdException {
        // Repeated calls after a successful resolve do nothing.
        if (mExternalResolved) {
            return;
        }

        // This happens when adData was null or the wrapper had no ad tag URI.
        if (mExternalUri == null) {
            throw new AdResolutionException("The external uri of a wrapper is null.");
        }

        // hasCycle starts true and is cleared only when the whole parent walk finishes without a
        // CycleFoundException. A fresh detector is used for each call, so URIs seen in earlier
        // calls do not count.
        boolean hasCycle = true;
        try {
            mParent.callOnParentsAndThrow(new RedirectCycleDetector());
            hasCycle = false;
        } catch (CycleFoundException e) {
            // has cycle
        }

        if (hasCycle) {
            throw new AdResolutionException("Cycle in wrapper resolution");
        }

        final AdDocument doc = AdDocument.retrieveAdDocument(mHttpClient, mExternalUri);

        // The fetched pod is attached before the buffet nodes, and the buffet keeps document
        // order.
        final AdInfoNode adPod = doc.mAdPod;
        if (adPod != null) {
            mParent.addChild(adPod);
        }

        final List<AdInfoNode> adBuffet = doc.mAdBuffet;
        if (adBuffet != null) {
            for (final AdInfoNode node : adBuffet) {
                mParent.addChild(node);
            }
        }
        mExternalResolved = true;
    }

    /**
     * @param errorCode the error code to send.
     * @param duration Duration into content where error occured
     * @param uri URI of the served creative
     */
    @Override
    public void sendError(@Nonnull final AdInfoErrorCode errorCode, @Nullable final Duration duration, @Nullable final URI uri) throws AdNetworkException {
        // With no error URIs from the ad this is a no-op, and no exception is raised.
        if (mErrors != null) {
            mHttpClient.sendVastBeacon(mErrors, duration, uri, errorCode, null);
        }
    }

    /**
     * @param duration Duration into content where impression was triggered.
     * @param uri URI of the served creative when impression was triggered.
     * @param impressionId Optional impression id
     */
    @Override
    public void sendImpression(@Nullable final Duration duration, @Nullable final URI uri, final String impressionId) throws AdNetworkException {
        // The flag is set before the beacon is sent. If sendVastBeacon throws, the node still
        // counts the impression as sent and will not send it again.
        if (!mImpressionSent.getAndSet(true)) {
            VastAdData adData = MoreObjects.firstNonNull(mInline, mWrapper);
            mHttpClient.sendVastBeacon(adData.getImpressions(), duration, uri, null, impressionId);
        }
    }

    @Override
    public String toString() {
        // Only reports which kind of ad is present and how many creatives of each kind there are,
        // not their contents.
        final MoreObjects.ToStringHelper objectBuilder = MoreObjects.toStringHelper(AdCreativeHolderNode.class);
        objectBuilder.add("Wrapper", mWrapper != null);
        objectBuilder.add("Inline", mInline != null);
        objectBuilder.add("Linear Count", mLinearCreatives.size());
        objectBuilder.add("NonLinear Count", mNonLinearCreatives.size());
        objectBuilder.add("Companion Count", mCompanionCreatives.size());
        return objectBuilder.toString();
    }

    /**
     * The private constructor means only code inside AdCreativeHolderNode can create it.
     */
    public static class CycleFoundException extends Exception {
        private CycleFoundException() { }
    }

    /**
     * Records the mExternalUri of each node visited that has an info container, and throws
     * CycleFoundException the first time a URI repeats. For example, a chain of wrappers with URIs
     * A, B and then A again throws on the second A. Nodes without an info container are skipped.
     */
    public static class RedirectCycleDetector implements AdInfoNode.ThrowingParentCaller<CycleFoundException> {

        public Set<URI> mSeenUris = new HashSet<URI>();

        private RedirectCycleDetector() { }

        @Override
        public void call(@Nonnull final AdInfoNode node) throws CycleFoundException {
            final AdCreativeHolderNode infoContainer = node.mInfoContainer;
            if (infoContainer != null) {
                if (mSeenUris.contains(infoContainer.mExternalUri)) {
                    throw new CycleFoundException();
                }
                mSeenUris.add(node.mInfoContainer.mExternalUri);
            }
        }
    }
}
