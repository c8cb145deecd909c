package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A container for data that should be displayed to the user regarding a download.
 */
public class DownloadDisplayMessage {
    
    /**
     * Actions available for a message. Each action value is a bit flag, so a single int
     * can hold several actions combined.
     */
    public enum MessageAction {
        /**
         * Action values are bit flags, so each must be zero or a distinct power of two. UNKNOWN is
         * 0, so it never matches a mask and is never decoded from one.
         */
        UNKNOWN("UNKNOWN", 0),
        DELETE("DELETE", 1),
        ;

        public final int mActionValue;

        private MessageAction(@Nonnull final String actionName, final int actionValue) {
            Preconditions.checkNotNull(actionName, "actionName");
            // A negative value fails when the enum class initializes.
            Preconditions2.checkAtLeast(actionValue, 0, "actionValue");
            mActionValue = actionValue;
        }

        public final int getActionValue() {
            return mActionValue;
        }
    }

    /**
     * The location of this message.
     */
    public enum MessageLocation {
        UNKNOWN("UNKNOWN"),
        ALERT("ALERT"),
        ;

        public final String mLocationName;
        private MessageLocation(@Nonnull final String locationName) {
            Preconditions.checkNotNull(locationName, "locationName");
            mLocationName = locationName;
        }

        /**
         * Matches case-insensitively, so "alert" gives ALERT. Unmatched names are logged and
         * mapped to UNKNOWN instead of throwing.
         */
        public static MessageLocation fromLocationName(@Nonnull final String locationName) {
            Preconditions.checkNotNull(locationName, "locationName");
            for (MessageLocation location : MessageLocation.values()) {
                if (location.mLocationName.equalsIgnoreCase(locationName)) {
                    return location;
                }
            }
            DLog.logf("Unknown DownloadDisplayMessage location : %s", locationName);
            return MessageLocation.UNKNOWN;
        }
    }

    public final String mTitleId;
    public final String mUserId;
    public final Optional<String> mMessageTitle;
    public final String mMessageBody;
    public final MessageLocation mLocation;
    public final ImmutableList<MessageAction> mActions;
    public final Optional<String> mReason;

    /**
     * Location and actions arrive in persisted form, as a name and a bitmask, and are decoded
     * here. A null location throws from fromLocationName before the other arguments are checked.
     */
    public DownloadDisplayMessage(@Nonnull final String titleId,
                                  @Nonnull final String userId,
                                  @Nonnull final Optional<String> messageTitle,
                                  @Nonnull final String messageBody,
                                  @Nonnull final String location,
                                  final int actions,
                                  @Nonnull final Optional<String> reason) {
        final MessageLocation mappedLocation = MessageLocation.fromLocationName(location);

        final ImmutableList.Builder<MessageAction> builder = ImmutableList.builder();
        // Zero or negative masks give an empty list. For example, 1 gives [DELETE], and 3 also
        // gives [DELETE] because bits no action defines are ignored.
        if (actions > 0) {
            for (MessageAction v : MessageAction.values()) {
                // Check if that action is contained in the actions bitmask.
                if ((v.getActionValue() & actions) > 0) {
                    builder.add(v);
                }
            }
        }
        ImmutableList<MessageAction> mappedActions = builder.build();

        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mUserId = Preconditions.checkNotNull(userId, "userId");
        mMessageTitle = Preconditions.checkNotNull(messageTitle, "messageTitle");
        mMessageBody = Preconditions.checkNotNull(messageBody, "messageBody");
        mLocation = Preconditions.checkNotNull(mappedLocation, "location");
        mActions = Preconditions.checkNotNull(mappedActions, "actions");
       
        mReason = Preconditions.checkNotNull(reason, "reason");
    }
    
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // Requires the exact class, so an instance of a subclass is never equal to one of this
        // class.
        if ((other == null) || (DownloadDisplayMessage.class != other.getClass())) {
            return false;
        }

        final DownloadDisplayMessage otherMessage = (DownloadDisplayMessage) other;

        return Objects.equal(mTitleId, otherMessage.mTitleId) &&
                Objects.equal(mUserId, otherMessage.mUserId) &&
                Objects.equal(mMessageTitle, otherMessage.mMessageTitle) &&
                Objects.equal(mMessageBody, otherMessage.mMessageBody) &&
                Objects.equal(mLocation, otherMessage.mLocation) &&
                Objects.equal(mActions, otherMessage.mActions);
    }
    
    /**
     * This calculates a bitmask value for the actions available based on all the actions we have.
     * When we store it in and fetch it from the persistence file, we store a numerical bitmask
     * value and not a string that describes those actions.
     * @return the bitmask value
     */
    public int getActionsForPersistence() {
        // Reverses the constructor's decoding by ORing the flags back together: [DELETE] gives 1
        // and an empty list gives 0.
        int bitmaskValue = 0;
        Iterator<MessageAction> it = mActions.listIterator();
        // go through the actions and get all the values as it is bitmask.
        while (it.hasNext()) {
            MessageAction action = it.next();
            bitmaskValue = bitmaskValue | action.getActionValue();
        }
        return bitmaskValue;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(
                new Object[] {mTitleId, mUserId, mMessageTitle, mMessageBody,
                        mLocation, mActions});
    }
}
