/*
 * Models one image tile of a card template: the image at up to three sizes, its badges, progress
 * or count text, an optional background image and reporting info. Items are assembled through
 * BaseBuilder and its concrete Builder, whose create() hands the builder to the
 * ImageItem(BaseBuilder) constructor, which takes over each field. The builder's validate(I)
 * requires a usable large Location and a non-empty content description. The copy constructor
 * deep-copies nested Copyable values through CopyUtils, so copyWithNewMetricReportingInfo can swap
 * one field without touching the source. The no-argument constructor and the class-name type info
 * let Jackson rebuild instances from JSON.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.Copyable;
import com.amazon.firecard.template.utils.ReportableItem;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Jackson writes the concrete class name into the JSON, so a subclass instance is read back as
 * that subclass rather than as a plain ImageItem.
 */
@JsonTypeInfo(use= JsonTypeInfo.Id.CLASS)
public class ImageItem extends Item implements Downloadable, AccessibleItem, ReportableItem {
    /**
     * None of these four download-state strings is read anywhere in this class.
     */
    @Deprecated
    public static final String DOWNLOAD_STATE_DOWNLOADED = "downloaded";

    @Deprecated
    public static final String DOWNLOAD_STATE_ALERT = "alert";

    @Deprecated
    public static final String DOWNLOAD_STATE_RETRY = "retry";

    @Deprecated
    public static final String DOWNLOAD_STATE_CANCEL = "cancel";

    /**
     * Paired with hasPlayBadge: withPlayBadge sets both and clearPlayBadge resets both.
     */
    private Action playAction;
    private LabelBadge labelBadge;
    private StateBadge stateBadge;
    private boolean hasHdBadge;
    private boolean hasPrimeBadge;
    /**
     * Through the builder, progress and countText are kept exclusive: setting either one clears
     * the other.
     */
    private Progress progress;
    private String countText;
    private String overlayText;
    private boolean isReadyToUse;
    private boolean hasSponsoredLabel;
    private DownloadInformation downloadInformation;
    /**
     * Required by validation; the medium and small locations may be null.
     */
    private Location largeImageLocation;
    private Location mediumImageLocation;
    private Location smallImageLocation;
    private String backgroundImagePath;
    private String fallbackBackgroundImagePath;
    private ScaleType backgroundScaleType;
    private boolean hasPlayBadge;
    private String contentDescription;
    private AspectRatioHint aspectRatioHint;
    private ActivityCountBadge activityCountBadge;
    private boolean stretchToFit;
    private boolean isOnDeck;
    /**
     * numberOfViews, duration and activityCountBadge are carried by both constructors but are left
     * out of equals and hashCode.
     */
    private long numberOfViews;
    private long duration;
    private MetricReportingInfo metricReportingInfo;

    /**
     * Neither builder assigns these three deprecated paths, so items made by a builder hold null
     * here; only the copy constructor carries them across.
     */
    private String largeImagePath;
    private String mediumImagePath;
    private String smallImagePath;

    public enum StateBadge {AUDIBLE, READABLE}
    public enum LabelBadge {NEW, SAMPLE, SAVED, READ}
    public enum AspectRatioHint {SQUARE, WIDE, TALL}
    public enum ScaleType {SCALE_DOWN_IF_LARGE, CENTER_CROP_IF_LARGE}

    public ActivityCountBadge getActivityCountBadge() {
        return activityCountBadge;
    }

    public AspectRatioHint getAspectRatioHint() {
        return aspectRatioHint;
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public ScaleType getBackgroundScaleType() {
        return backgroundScaleType;
    }

    @Override
    public String getContentDescription() {
        return contentDescription;
    }

    /**
     * Null when no progress was set, including after withCountText cleared it.
     */
    public Integer getContentProgress() {
        return (progress == null) ? null : progress.getProgress();
    }

    /**
     * With no progress the maximum falls back to the builder's percentage scale of 100; otherwise
     * the Progress object decides.
     */
    public Integer getContentProgressMax() {
        return (progress == null) ? BaseBuilder.DEFAULT_PROGRESS_MAX : progress.getMaxProgress();
    }

    public String getCountText() {
        return countText;
    }

    @Override
    public DownloadInformation getDownloadInformation() {
        return downloadInformation;
    }

    public long getDuration() {
        return duration;
    }

    public String getFallbackBackgroundImagePath() {
        return fallbackBackgroundImagePath;
    }

    public LabelBadge getLabelBadge() {
        return labelBadge;
    }

    public Location getLargeImageLocation() {
        return largeImageLocation;
    }

    @Deprecated
    public String getLargeImagePath() {
        return largeImagePath;
    }

    public Location getMediumImageLocation() {
        return mediumImageLocation;
    }

    @Deprecated
    public String getMediumImagePath() {
        return mediumImagePath;
    }

    @Override
    public MetricReportingInfo getMetricReportingInfo() {
        return metricReportingInfo;
    }

    public long getNumberOfViews() {
        return numberOfViews;
    }

    public String getOverlayText() {
        return overlayText;
    }

    public Action getPlayAction() {
        return playAction;
    }

    public Progress getProgress() {
        return progress;
    }

    public Location getSmallImageLocation() {
        return smallImageLocation;
    }

    @Deprecated
    public String getSmallImagePath() {
        return smallImagePath;
    }

    public StateBadge getStateBadge() {
        return stateBadge;
    }

    public boolean hasHdBadge() {
        return hasHdBadge;
    }

    public boolean hasPlayBadge() {
        return hasPlayBadge;
    }

    public boolean hasPrimeBadge() {
        return hasPrimeBadge;
    }

    public boolean hasSponsoredLabel() {
        return hasSponsoredLabel;
    }

    public boolean isOnDeck() {
        return isOnDeck;
    }

    public boolean isReadyToUse() {
        return isReadyToUse;
    }

    public boolean shouldStretchToFit() {
        return stretchToFit;
    }

    /**
     * Deep-copies this item, then swaps in the given reporting info, so the original item keeps
     * its own; the argument is stored as given, not copied.
     */
    public Item copyWithNewMetricReportingInfo(MetricReportingInfo metricReportingInfo) {
        ImageItem copy = copy();
        copy.metricReportingInfo = metricReportingInfo;
        return copy;
    }

    @JsonTypeInfo(use= JsonTypeInfo.Id.CLASS)
    public static final class Location implements Copyable {
        public static final Pattern REMOTE_PATH_PATTERN = Pattern.compile("^(https?|ftp)://.*$");

        private String remotePath;
        private String localPath;
        private String fallbackPath;

        /**
         * Routes a single path by the URL pattern: a match becomes the remote path, anything else
         * (including null) becomes the local path. A null argument therefore yields a Location
         * with all three paths null, which validate rejects unless a fallback is added.
         */
        public static Builder from(String path){
            if (path != null && REMOTE_PATH_PATTERN.matcher(path).matches()) {
                return from(path, null);
            } else {
                return from(null, path);
            }
        }

        public static Builder from(String remotePath, String localPath){
            return new Builder(remotePath, localPath);
        }


        private Location(){}

        private Location(String remotePath, String localPath, String fallbackPath) {
            this.remotePath = remotePath;
            this.localPath = localPath;
            this.fallbackPath = fallbackPath;
        }

        private Location(Location copy) {
            this.remotePath = copy.remotePath;
            this.localPath = copy.localPath;
            this.fallbackPath = copy.fallbackPath;
        }

        /**
         * Null and "" count as empty; a string of spaces does not.
         */
        private static boolean isEmpty(String str){
            return str == null || str.length() == 0;
        }

        /**
         * Checks only that some path is non-empty, not whether it is well formed; returns this so
         * a call can be chained onto build().
         */
        public Location validate() throws ValidationException{
            if(isEmpty(remotePath) && isEmpty(localPath) && isEmpty(fallbackPath))
                throw new ValidationException("Location must have at least one of remote, local, or fallback path");
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(!(o instanceof Location)) return false;
            Location that = (Location) o;
            return Objects.equals(remotePath, that.remotePath) &&
                    Objects.equals(localPath, that.localPath) &&
                    Objects.equals(fallbackPath, that.fallbackPath);
        }

        @Override
        public int hashCode() {
            // Folds the same three fields that equals compares, so equal Locations hash alike.
            int x = 1;
            x = 31 * x + Objects.hashCode(remotePath);
            x = 31 * x + Objects.hashCode(localPath);
            x = 31 * x + Objects.hashCode(fallbackPath);
            return x;
        }

        @Override
        public Location copy() {
            return new Location(this);
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("Location[")
                    .append("remote=")
                    .append(Objects.toString(remotePath))
                    .append(",local=")
                    .append(Objects.toString(localPath))
                    .append(",fallback=")
                    .append(Objects.toString(fallbackPath))
                    .append("]")
                    .toString();
        }

        public String getFallbackPath(){
            return fallbackPath;
        }

        public String getLocalPath(){
            return localPath;
        }

        public String getRemotePath(){
            return remotePath;
        }


        /**
         * Remote and local paths are fixed when the builder is made; only the fallback can be
         * added afterwards.
         */
        public static final class Builder {
            private final String remotePath;
            private final String localPath;

            private String fallbackPath;

            public Builder(String remotePath, String localPath){
                this.remotePath = remotePath;
                this.localPath = localPath;
            }

            public Builder withFallbackPath(String fallbackPath){
                this.fallbackPath = fallbackPath;
                return this;
            }

            /**
             * Does not validate, so an all-empty Location can be built and is caught later by
             * validate.
             */
            public Location build(){
                return new Location(remotePath, localPath, fallbackPath);
            }
        }
    }

    /**
     * The self type B lets each setter return the concrete builder through getBuilder, so chained
     * calls keep subclass methods in reach.
     */
    public static abstract class BaseBuilder<I extends ImageItem, B extends BaseBuilder>
            extends Item.Builder<I, B>{
        /**
         * Progress is stored on a 0–100 percentage scale; getContentProgressMax also reports this
         * value when no progress is set.
         */
        private static final int DEFAULT_PROGRESS_MAX = 100;
        private static final ScaleType DEFAULT_BG_SCALE_TYPE = ScaleType.SCALE_DOWN_IF_LARGE;

        private final Location largeImageLocation;
        private final Location mediumImageLocation;
        private final Location smallImageLocation;
        private final String contentDescription;
        private Action playAction;
        private LabelBadge labelBadge;
        private StateBadge stateBadge;
        private boolean hasPlayBadge;
        private boolean hasPrimeBadge;
        private boolean hasHdBadge;
        private Progress progress;
        private String countText;
        private String overlayText;
        private boolean isReadyToUse;
        private boolean hasSponsoredLabel;
        private DownloadInformation downloadInformation;
        private String backgroundImagePath;
        private String fallbackBackgroundImagePath;
        /**
         * Starts at the default so an item built without any background call still has a non-null
         * scale type.
         */
        private ScaleType backgroundScaleType = DEFAULT_BG_SCALE_TYPE;
        private AspectRatioHint aspectRatioHint;
        private ActivityCountBadge activityCountBadge;
        private boolean stretchToFit;
        private boolean isOnDeck;
        private long numberOfViews;
        private long duration;
        private MetricReportingInfo metricReportingInfo;

        /**
         * Locations and content description are final here; every other field has a setter below.
         */
        public BaseBuilder(Location largeImageLocation, Location mediumImageLocation,
                       Location smallImageLocation, String imageContentDescription){
            this.largeImageLocation = largeImageLocation;
            this.mediumImageLocation = mediumImageLocation;
            this.smallImageLocation = smallImageLocation;
            contentDescription = imageContentDescription;
        }

        /**
         * Resets both the flag and the action that withPlayBadge set.
         */
        public B clearPlayBadge() {
            hasPlayBadge = false;
            playAction = null;
            return getBuilder();
        }

        public B stretchToFit(boolean stretchToFit) {
            this.stretchToFit = stretchToFit;
            return getBuilder();
        }

        public B withActivityCountBadge(ActivityCountBadge activityCountBadge) {
            this.activityCountBadge = activityCountBadge;
            return getBuilder();
        }

        public B withAspectRatioHint(AspectRatioHint aspectRatioHint) {
            this.aspectRatioHint = aspectRatioHint;
            return getBuilder();
        }

        /**
         * The overloads chain down: no fallback, then the default scale type, ending in the
         * three-argument form.
         */
        public B withBackgroundImage(String imagePath) {
            return withBackgroundImage(imagePath, null);
        }

        public B withBackgroundImage(String imagePath, String fallbackImagePath) {
            return withBackgroundImage(imagePath, fallbackImagePath, DEFAULT_BG_SCALE_TYPE);
        }

        public B withBackgroundImage(String imagePath, String fallbackImagePath, ScaleType scaleType) {
            backgroundImagePath = imagePath;
            fallbackBackgroundImagePath = fallbackImagePath;
            return withBackgroundScaleType(scaleType);
        }

        /**
         * Null maps back to the default, so the builder never holds a null scale type.
         */
        public B withBackgroundScaleType(ScaleType scaleType) {
            backgroundScaleType = (scaleType == null) ? DEFAULT_BG_SCALE_TYPE : scaleType;
            return getBuilder();
        }

        /**
         * Clears count text even when progress is null, which leaves the item with neither.
         */
        public B withContentProgress(Progress progress) {
            this.countText = null;
            this.progress = progress;
            return getBuilder();
        }

        /**
         * Delegates with a maximum of 100, so the value is stored unscaled; 40 becomes 40 percent.
         */
        public B withContentProgress(int progress) {
            countText = null;
            return withContentProgress(progress, DEFAULT_PROGRESS_MAX);
        }

        /**
         * Rejects values outside [0, max]; a negative max rejects every progress. Scaling uses int
         * arithmetic that truncates: progress 1 of max 3 gives 100/3 = 33. With max 0 the only
         * accepted progress is 0, and the division then throws ArithmeticException. A progress
         * above Integer.MAX_VALUE/100 wraps when multiplied.
         */
        public B withContentProgress(int progress, int max) {
            if (progress < 0 || progress > max) {
                throw new IllegalArgumentException("Progress outside range [0, " + max + "]");
            }
            this.countText = null;
            this.progress = new PercentageProgress((progress * DEFAULT_PROGRESS_MAX) / max);
            return getBuilder();
        }

        /**
         * Clears any progress so only the count text is shown.
         */
        public B withCountText(String countText) {
            this.progress = null;
            this.countText = countText;
            return getBuilder();
        }

        public B withDownloadInformation(DownloadInformation downloadInformation) {
            this.downloadInformation = downloadInformation;
            return getBuilder();
        }

        public B withDuration(long duration) {
            this.duration = duration;
            return getBuilder();
        }

        public B withHdBadge(boolean hasHdBadge) {
            this.hasHdBadge = hasHdBadge;
            return getBuilder();
        }

        public B withLabelBadge(LabelBadge labelBadge) {
            this.labelBadge = labelBadge;
            return getBuilder();
        }

        public B withMetricReportingInfo(MetricReportingInfo metricReportingInfo) {
            this.metricReportingInfo = metricReportingInfo;
            return getBuilder();
        }

        public B withNumberOfViews(long numberOfViews) {
            this.numberOfViews = numberOfViews;
            return getBuilder();
        }

        public B withOnDeck(boolean isOnDeck) {
            this.isOnDeck = isOnDeck;
            return getBuilder();
        }

        public B withOverlayText(String overlayText) {
            this.overlayText = overlayText;
            return getBuilder();
        }

        /**
         * Sets the badge flag even when the action is null.
         */
        public B withPlayBadge(Action playAction) {
            hasPlayBadge = true;
            this.playAction = playAction;
            return getBuilder();
        }

        public B withPrimeBadge(boolean hasPrimeBadge) {
            this.hasPrimeBadge = hasPrimeBadge;
            return getBuilder();
        }

        public B withReadyToUse(boolean isReadyToUse) {
            this.isReadyToUse = isReadyToUse;
            return getBuilder();
        }

        public B withSponsoredLabel(boolean hasSponsoredLabel) {
            this.hasSponsoredLabel = hasSponsoredLabel;
            return getBuilder();
        }

        public B withStateBadge(StateBadge stateBadge) {
            this.stateBadge = stateBadge;
            return getBuilder();
        }

        /**
         * Checks only the builder's own fields; the argument t is not consulted. An empty medium
         * or small Location passes, since neither is examined.
         */
        @Override
        public void validate(I t) throws ValidationException{
            ValidationUtils.checkNotNull(largeImageLocation, "largeImagePath");
            largeImageLocation.validate();
            // mediumImageLocation is optional
            // smallImageLocation is optional
            ValidationUtils.checkNotEmpty(contentDescription, "contentDescription");
        }
    }

    /**
     * The String constructors route each path through Location.from, so URLs become remote paths
     * and anything else becomes local. A null medium or small path still produces a non-null,
     * all-empty Location, whereas the Location constructors store null directly.
     */
    public static final class Builder extends BaseBuilder<ImageItem, Builder> {
        public Builder(String largeImagePath, String imageContentDescription) {
            // A null large path gives a Location with no paths, which validation then rejects.
            super(Location.from(largeImagePath).build(), null, null, imageContentDescription);
        }

        public Builder(String largeImagePath, String smallImagePath, String imageContentDescription) {
            super(Location.from(largeImagePath).build(), null, Location.from(smallImagePath).build(),
                    imageContentDescription);
        }

        public Builder(String largeImagePath, String mediumImagePath, String smallImagePath, String imageContentDescription) {
            super(Location.from(largeImagePath).build(), Location.from(mediumImagePath).build(),
                    Location.from(smallImagePath).build(), imageContentDescription);
        }

        public Builder(Location largeImageLocation, String imageContentDescription) {
            super(largeImageLocation, null, null, imageContentDescription);
        }

        public Builder(Location largeImageLocation, Location smallImageLocation, String imageContentDescription) {
            super(largeImageLocation, null, smallImageLocation, imageContentDescription);
        }

        public Builder(Location largeImageLocation, Location mediumImageLocation, Location smallImageLocation, String imageContentDescription) {
            super(largeImageLocation, mediumImageLocation, smallImageLocation, imageContentDescription);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        @Override
        public ImageItem create() {
            return new ImageItem(this);
        }
    }

    /**
     * Fields keep Java defaults here, so backgroundScaleType stays null, unlike builder-made
     * items.
     */
    public ImageItem() { //for JSON serialization
    }

    /**
     * Takes each builder field by reference, so items created from one reused builder share its
     * Location, Progress and other nested objects.
     */
    public ImageItem(BaseBuilder<? extends ImageItem, ? extends BaseBuilder> builder) {
        super(builder);
        this.playAction = builder.playAction;
        this.labelBadge = builder.labelBadge;
        this.stateBadge = builder.stateBadge;
        this.hasPlayBadge = builder.hasPlayBadge;
        this.activityCountBadge = builder.activityCountBadge;
        this.hasHdBadge = builder.hasHdBadge;
        this.hasPrimeBadge = builder.hasPrimeBadge;
        this.progress = builder.progress;
        this.countText = builder.countText;
        this.overlayText = builder.overlayText;
        this.isReadyToUse = builder.isReadyToUse;
        this.hasSponsoredLabel = builder.hasSponsoredLabel;
        this.downloadInformation = builder.downloadInformation;
        this.largeImageLocation = builder.largeImageLocation;
        this.mediumImageLocation = builder.mediumImageLocation;
        this.smallImageLocation = builder.smallImageLocation;
        this.backgroundImagePath = builder.backgroundImagePath;
        this.fallbackBackgroundImagePath = builder.fallbackBackgroundImagePath;
        this.backgroundScaleType = builder.backgroundScaleType;
        this.contentDescription = builder.contentDescription;
        this.aspectRatioHint = builder.aspectRatioHint;
        this.stretchToFit = builder.stretchToFit;
        this.isOnDeck = builder.isOnDeck;
        this.numberOfViews = builder.numberOfViews;
        this.duration = builder.duration;
        this.metricReportingInfo = builder.metricReportingInfo;
    }

    /**
     * Nested Copyable values (locations, download info, progress, action, activity badge,
     * reporting info) are copied through CopyUtils; strings, enums and primitives are assigned
     * directly since they cannot change.
     */
    public ImageItem(ImageItem copy) {
        super(copy);
        this.largeImageLocation = CopyUtils.copy(copy.largeImageLocation);
        this.mediumImageLocation = CopyUtils.copy(copy.mediumImageLocation);
        this.smallImageLocation = CopyUtils.copy(copy.smallImageLocation);
        this.backgroundImagePath = copy.backgroundImagePath;
        this.fallbackBackgroundImagePath = copy.fallbackBackgroundImagePath;
        this.backgroundScaleType = copy.backgroundScaleType;
        this.contentDescription = copy.contentDescription;
        this.aspectRatioHint = copy.aspectRatioHint;
        this.downloadInformation = CopyUtils.copy(copy.downloadInformation);
        this.labelBadge = copy.labelBadge;
        this.stateBadge = copy.stateBadge;
        this.hasHdBadge = copy.hasHdBadge;
        this.hasPrimeBadge = copy.hasPrimeBadge;
        this.progress = CopyUtils.copy(copy.progress);
        this.countText = copy.countText;
        this.overlayText = copy.overlayText;
        this.isReadyToUse = copy.isReadyToUse;
        this.hasSponsoredLabel = copy.hasSponsoredLabel;
        this.hasPlayBadge = copy.hasPlayBadge;
        this.playAction = CopyUtils.copy(copy.playAction);
        this.activityCountBadge = CopyUtils.copy(copy.activityCountBadge);
        this.stretchToFit = copy.stretchToFit;
        this.isOnDeck = copy.isOnDeck;
        this.largeImagePath = copy.largeImagePath;
        this.mediumImagePath = copy.mediumImagePath;
        this.smallImagePath = copy.smallImagePath;
        this.numberOfViews = copy.numberOfViews;
        this.duration = copy.duration;
        this.metricReportingInfo = CopyUtils.copy(copy.metricReportingInfo);
    }

    @Override
    public ImageItem copy() {
        return new ImageItem(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The superclass must agree first; the remaining checks cover every field except
        // activityCountBadge, numberOfViews and duration.
        if (!(o instanceof ImageItem) || !super.equals(o)) return false;
        ImageItem imageItem = (ImageItem) o;
        return Objects.equals(largeImageLocation, imageItem.largeImageLocation) &&
                Objects.equals(mediumImageLocation, imageItem.mediumImageLocation) &&
                Objects.equals(smallImageLocation, imageItem.smallImageLocation) &&
                Objects.equals(backgroundImagePath, imageItem.backgroundImagePath) &&
                Objects.equals(fallbackBackgroundImagePath, imageItem.fallbackBackgroundImagePath) &&
                Objects.equals(backgroundScaleType, imageItem.backgroundScaleType) &&
                Objects.equals(contentDescription, imageItem.contentDescription) &&
                Objects.equals(aspectRatioHint, imageItem.aspectRatioHint) &&
                Objects.equals(downloadInformation, imageItem.downloadInformation) &&
                Objects.equals(labelBadge, imageItem.labelBadge) &&
                Objects.equals(stateBadge, imageItem.stateBadge) &&
                Objects.equals(hasHdBadge, imageItem.hasHdBadge) &&
                Objects.equals(hasPrimeBadge, imageItem.hasPrimeBadge) &&
                Objects.equals(progress, imageItem.progress) &&
                Objects.equals(countText, imageItem.countText) &&
                Objects.equals(overlayText, imageItem.overlayText) &&
                Objects.equals(isReadyToUse, imageItem.isReadyToUse) &&
                Objects.equals(hasSponsoredLabel, imageItem.hasSponsoredLabel) &&
                Objects.equals(hasPlayBadge, imageItem.hasPlayBadge) &&
                Objects.equals(playAction, imageItem.playAction) &&
                Objects.equals(stretchToFit, imageItem.stretchToFit) &&
                Objects.equals(isOnDeck, imageItem.isOnDeck) &&
                Objects.equals(largeImagePath, imageItem.largeImagePath) &&
                Objects.equals(mediumImagePath, imageItem.mediumImagePath) &&
                Objects.equals(smallImagePath, imageItem.smallImagePath) &&
                Objects.equals(metricReportingInfo, imageItem.metricReportingInfo);
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in the same fields equals compares, in the
        // same order, so equal items hash alike; booleans are boxed by Objects.hashCode.
        int x = super.hashCode();
        x = 31 * x + Objects.hashCode(largeImageLocation);
        x = 31 * x + Objects.hashCode(mediumImageLocation);
        x = 31 * x + Objects.hashCode(smallImageLocation);
        x = 31 * x + Objects.hashCode(backgroundImagePath);
        x = 31 * x + Objects.hashCode(fallbackBackgroundImagePath);
        x = 31 * x + Objects.hashCode(backgroundScaleType);
        x = 31 * x + Objects.hashCode(contentDescription);
        x = 31 * x + Objects.hashCode(aspectRatioHint);
        x = 31 * x + Objects.hashCode(downloadInformation);
        x = 31 * x + Objects.hashCode(labelBadge);
        x = 31 * x + Objects.hashCode(stateBadge);
        x = 31 * x + Objects.hashCode(hasHdBadge);
        x = 31 * x + Objects.hashCode(hasPrimeBadge);
        x = 31 * x + Objects.hashCode(progress);
        x = 31 * x + Objects.hashCode(countText);
        x = 31 * x + Objects.hashCode(overlayText);
        x = 31 * x + Objects.hashCode(isReadyToUse);
        x = 31 * x + Objects.hashCode(hasSponsoredLabel);
        x = 31 * x + Objects.hashCode(hasPlayBadge);
        x = 31 * x + Objects.hashCode(playAction);
        x = 31 * x + Objects.hashCode(stretchToFit);
        x = 31 * x + Objects.hashCode(isOnDeck);
        x = 31 * x + Objects.hashCode(largeImagePath);
        x = 31 * x + Objects.hashCode(mediumImagePath);
        x = 31 * x + Objects.hashCode(smallImagePath);
        x = 31 * x + Objects.hashCode(metricReportingInfo);
        return x;
    }
}
