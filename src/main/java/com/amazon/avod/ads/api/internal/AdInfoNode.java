package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdException;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeCompanionAds;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastAdData;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node encapsulating an {@link AdInfo} object, operating as a simple tree.
 * <p/>
 * This class provides traversal and manipulation of the AdCreativeHolderNode and VastAd info at
 * multiple levels of a Vast.
 */
public class AdInfoNode implements AdInfo {

    public final List<AdInfoNode> mChildren = new LinkedList<>();
    public final String mAdId;
    public final String mAdServer;
    public final boolean mIsAdPod;
    public final int mSequence;

    public AdCreativeHolderNode mInfoContainer = null;
    public AdInfoNode mParent = null;
    public final URI mErrorUri;
    public final AdHttpClient mHttpClient;

    public AdInfoNode(final AdHttpClient httpClient, final boolean isAdPod, @Nonnull final String adId) {
        Objects.requireNonNull(httpClient);
        mHttpClient = httpClient;
        mIsAdPod = isAdPod;
        mAdId = adId;
        mErrorUri = null;
        // Integer.MAX_VALUE means "no sequence", the same value the other constructor uses when
        // the VAST ad has none.
        mSequence = Integer.MAX_VALUE;
        mAdServer = null;
    }

    /**
     * @param httpClient to send beacons
     * @param vastAd container with tags. Adpod case has these omitted
     * @param isAdPod is this the parent node of a series of ads
     */
    public AdInfoNode(final AdHttpClient httpClient,
                      @Nullable final VastAd vastAd,
                      final boolean isAdPod) {
        Objects.requireNonNull(httpClient);
        mHttpClient = httpClient;
        mIsAdPod = isAdPod;
        if (vastAd != null) {
            mAdId = vastAd.mId;
            final VastAdData vastAdData = vastAd.mAdData;
            mAdServer = vastAdData.getAdSystem().mAdServer;

            if (vastAdData.getErrors() != null && !vastAdData.getErrors().isEmpty()) {
                // Only the first error URI is kept here; an empty or null list leaves no
                // node-level error URI.
                mErrorUri = vastAdData.getErrors().get(0);
            } else {
                mErrorUri = null;
            }
            mInfoContainer = new AdCreativeHolderNode(this, httpClient, vastAdData);
            // A missing sequence on the VAST ad becomes Integer.MAX_VALUE.
            mSequence = Optional.fromNullable(vastAd.mSequence).or(Integer.MAX_VALUE);
        } else {
            mAdId = null;
            mErrorUri = null;
            mSequence = Integer.MAX_VALUE;
            mAdServer = null;
        }
    }

    /**
     * Adds a child to this node.
     *
     * @param node The child node.
     */
    public void addChild(@Nonnull final AdInfoNode node) {
        // Sets the back link that callOnParents walks. The node is not removed from any earlier
        // parent's child list.
        node.mParent = this;
        this.mChildren.add(node);
    }

    /**
     * Recurse upwards notifying any parent nodes by calling {@link ParentCaller#call(AdInfoNode)}.
     *
     * @param caller used to notify each node
     */
    public void callOnParents(@Nonnull final ParentCaller caller) {
        // Runs on this node first, then on each ancestor up to the root.
        caller.call(this);

        if (mParent != null) {
            mParent.callOnParents(caller);
        }
    }


    /**
     * Recurse upwards notifying any parent nodes by calling
     * {@link ThrowingParentCaller#call(AdInfoNode)}. It will be stopped if an exception is thrown
     *
     * @param caller used to notify each node
     * @throws E any type of exception
     */
    public <E extends Exception> void callOnParentsAndThrow(
            @Nonnull final ThrowingParentCaller<E> caller) throws E {
        // An exception from any node stops the walk, so the ancestors above that node are not
        // called.
        caller.call(this);

        if (mParent != null) {
            mParent.callOnParentsAndThrow(caller);
        }
    }


    @Override
    public String getAdId() {
        return mAdId;
    }

    @Override
    public String getAdServer() {
        return mAdServer;
    }

    @Override
    public List<AdInfo> getDisplayableAds() {
        // An ad pod with unresolved entities has nothing displayable.
        // A resolved leaf is displayable itself, otherwise recurse into the children.
        if (mIsAdPod && hasUnresolvedEntities()) {
            return Collections.emptyList();
        }

        // A leaf counts only when its holder exists and is resolved. Nodes built without a VastAd
        // have no holder.
        if (mChildren.isEmpty() && mInfoContainer != null && mInfoContainer.mExternalResolved) {
            return Lists.<AdInfo>newArrayList(this);
        }

        final LinkedList<AdInfo> displayableAds = new LinkedList<>();
        for (final AdInfoNode child : mChildren) {
            displayableAds.addAll(child.getDisplayableAds());
        }
        return displayableAds;
    }

    @Override
    public List<Creative> getDisplayableCreatives() {
        // Requires mInfoContainer, which is null for nodes built without a VastAd.
        return mInfoContainer.getDisplayableCreatives();
    }

    @Nullable
    @Override
    public AdSkipInfo getParentSkipInfo() {
        // Skip info comes from the grandparent, two levels up (leaf, then parent, then
        // grandparent), not from the direct parent.
        final AdInfoNode parent = this.mParent;
        if (parent != null
                && parent.mParent != null
                && parent.mParent.mInfoContainer != null) {
            // The skip info comes from the first SKIPPABLE extension of the grandparent node.
            final AdCreativeHolderNode vastAdData = parent.mParent.mInfoContainer;
            for (final VastExtension vastExtension : vastAdData.mVastExtensions) {
                if (VastExtensionType.SKIPPABLE.equals(vastExtension.mExtensionType)) {
                    final VastExtensionSkipOffset skipInfo = vastExtension.mSkipOffset;
                    // A SKIPPABLE extension without a skip offset yields no timer and a 0 ms
                    // offset. A missing minimum length also gives 0.
                    final boolean showTimer = skipInfo != null ? skipInfo.mShowTimer : false;
                    final long offset = skipInfo != null ? skipInfo.mOffsetVal.mMilliseconds : 0;
                    final long minAdLength = vastExtension.mMinAdLength != null
                             ? vastExtension.mMinAdLength.mMilliseconds : 0;
                    return new AdSkipInfo(showTimer, offset, minAdLength);
                }
            }
        }
        return null;
    }

    public int getSequence() {
        return mSequence;
    }

    @Override
    public boolean hasUnresolvedEntities() {
        // Unresolved if this node's holder is unresolved or any descendant is.
        if (mInfoContainer != null && !mInfoContainer.mExternalResolved) {
            return true;
        }
        for (final AdInfo child : mChildren) {
            if (child.hasUnresolvedEntities()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void resolveExternalEntities() throws AdException {
        // Resolves this node's own holder first. If that leaves nothing unresolved, the children
        // are not visited.
        if (mInfoContainer != null) {
            mInfoContainer.resolveExternalEntities();
        }
        if (!hasUnresolvedEntities()) {
            return;
        }
        // Every child is attempted. Only the last child's exception survives, and earlier ones are
        // dropped.
        AdException lastException = null;
        for (final AdInfoNode child : mChildren) {
            try {
                child.resolveExternalEntities();
            } catch (AdException e) {
                lastException = e;
            }
        }
        // An ad pod keeps all its children and rethrows the last failure only after every child
        // was tried.
        if (mIsAdPod) {
            if (lastException != null) {
                throw lastException;
            }
            return;
        }

        // Reduce the children to a single resolved child whose companion ads are all optional.
        // The first such child is taken, but a later child that is not an ad pod replaces it
        // if the chosen one is an ad pod.
        AdInfoNode childWithoutCompanionAd = null;
        for (final AdInfoNode child : mChildren) {
            if (!child.hasUnresolvedEntities()) {
                if (child.mInfoContainer == null) {
                    continue;
                }
                // Check what companions are like
                boolean mandatory = false;
                for (final CreativeCompanionAds companion
                        : child.mInfoContainer.mCompanionCreatives) {
                    // Once one required companion is found, the rest are skipped.
                    if (mandatory) {
                        continue;
                    }
                    // Any companion set whose AdsRequired is not none disqualifies the child.
                    if (companion.mAdsRequired != VastCompanionAds.AdsRequired.none) {
                        mandatory = true;
                    }
                }
                if (!mandatory) {
                    if (childWithoutCompanionAd == null) {
                        childWithoutCompanionAd = child;
                    }
                    // Swaps an ad pod for the first later non-pod child. After that the choice is
                    // a non-pod and never changes again.
                    if (childWithoutCompanionAd.mIsAdPod && child.mIsAdPod == false) {
                        childWithoutCompanionAd = child;
                    }
                }
            }
        }

        // No qualifying child: the last child failure is preferred over a generic resolution
        // error.
        if (childWithoutCompanionAd == null) {
            if (lastException != null) {
                throw lastException;
            }
            throw new AdResolutionException("Could not find a suitable child node.");
        }
        // The node keeps only the chosen child, so getDisplayableAds later sees just that branch.
        mChildren.clear();
        mChildren.add(childWithoutCompanionAd);
    }

    @Override
    public void sendError(final AdInfoErrorCode errorCode,
                          final Duration playHead,
                          final URI assetUri) throws AdNetworkException {
        // Beacons errors for this node and each ancestor. A failed beacon stops the walk upward.
        callOnParentsAndThrow(new ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode infoNode) throws AdNetworkException {
                if (infoNode.mErrorUri != null) {
                    // Node-level error URIs go through this node's client for every ancestor.
                    // Holder errors use each holder's own client.
                    mHttpClient.sendBeacon(
                            infoNode.mErrorUri,
                            mHttpClient.createVastMacroMap(playHead, assetUri, errorCode, null)
                    );
                }

                if (infoNode.mInfoContainer != null) {
                    final List<URI> errors = infoNode.mInfoContainer.mErrors;
                    if (errors != null) {
                        infoNode.mInfoContainer.mHttpClient
                                .sendVastBeacon(errors, playHead, assetUri, errorCode, null);
                    }
                }
            }
        });
    }

    @Override
    public void sendIVAError(final String errorCode,
                             final URI uri,
                             final String atTime) throws AdNetworkException {
        // The error code macro is left out when errorCode is null. ATTIME is always put, even when
        // null.
        final HashMap<String, String> macros = new HashMap<>();
        if (errorCode != null) {
            macros.put("[ERRORCODE]", errorCode);
        }
        macros.put("[ATTIME]", atTime);
        mHttpClient.sendBeacon(uri, macros);
    }

    @Override
    public void sendIVATrackers(final URL url) throws AdNetworkException {
        mHttpClient.sendIVACreativeBeacon(url);
    }

    @Override
    public void sendImpression(final Duration playHead,
                               final URI assetUri,
                               final String requestIdentifier) throws AdNetworkException {
        // Each ancestor with a holder sends its impression, starting from this node. Nodes without
        // a holder are skipped.
        callOnParentsAndThrow(new ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode infoNode) throws AdNetworkException {
                if (infoNode.mInfoContainer != null) {
                    infoNode.mInfoContainer
                            .sendImpression(playHead, assetUri, requestIdentifier);
                }
            }
        });
    }

    @Override
    public String toString() {
        // Shows only the pod flag and the child count, not the ad id or the children themselves.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this.getClass());
        toStringHelper.add("Ad Pod", mIsAdPod);
        toStringHelper.add("Children", mChildren.size());

        return toStringHelper.toString();
    }

    /**
     * A ParentCaller that can throw an exception.
     *
     * @param <E> the exception thrown.
     */
    public interface ThrowingParentCaller<E extends Exception> {

        /**
         * Specific action to be performed.
         *
         * @param infoNode target of this action.
         */
        void call(@Nonnull final AdInfoNode infoNode) throws E;
    }

    /**
     * Action performed on a node and each of its ancestors.
     */
    public interface ParentCaller {

        /**
         * Specific action to be performed.
         *
         * @param infoNode target of this action.
         */
        void call(@Nonnull final AdInfoNode infoNode);
    }
}
