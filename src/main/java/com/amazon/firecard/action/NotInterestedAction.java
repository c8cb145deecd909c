/*
 * Describes a card action that asks for a recommended item to be removed from the home screen. It
 * carries the user's feedback text, the item's content id and which kind of id that is. Callers
 * build it through the nested Builder, which stamps the REMOVE_FROM_HOME action type and whose
 * validate checks the three values; create then passes the builder to a constructor that copies
 * them. The copy constructor behind copy() duplicates the fields into a second instance, and
 * equals, hashCode and toString add the three fields on top of what Action contributes.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * Class-based type info writes the concrete class name into the JSON, so a payload read back as an
 * Action resolves to this subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class NotInterestedAction extends Action {

    /**
     * Enum to indicate which identifier to use to lookup the third party
     * recommendation.
     */
    public enum IdType {
        ASIN,
        GTI,
        THIRD_PARTY
    }

    private String userFeedback;

    private String contentId;

    private IdType idType;

    public NotInterestedAction() {}

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Both sides must be NotInterestedAction and agree on the inherited Action state before
        // the three local fields are compared; Objects.equals treats two nulls as equal.
        if (o instanceof NotInterestedAction && super.equals(o)) {
            NotInterestedAction that = (NotInterestedAction) o;
            return Objects.equals(userFeedback, that.userFeedback) && Objects.equals(contentId, that.contentId)
                    && Objects.equals(idType, that.idType);
        }
        return false;
    }

    public String getContentId() {
        return contentId;
    }

    public IdType getIdType() {
        return idType;
    }

    public String getUserFeedback() {
        return userFeedback;
    }

    @Override
    public int hashCode() {
        // Starts from the Action hash and folds in the same three fields that equals compares,
        // using the usual 31 multiplier, so equal actions hash alike; a null field contributes 0.
        int result = super.hashCode();
        result = 31 * result + Objects.hashCode(userFeedback);
        result = 31 * result + Objects.hashCode(contentId);
        result = 31 * result + Objects.hashCode(idType);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("NotInterestedAction {").append("userFeedback=").append(userFeedback)
                .append(", contentId=").append(contentId).append(", idType=").append(idType).append(", ")
                .append("}").toString();
    }

    public static final class Builder extends Action.Builder<NotInterestedAction, Builder> {

        private final String userFeedback;
        private final String contentId;

        private final IdType idType;

        /**
         * Action type that the constructor stamps on every builder of this class.
         */
        private static final String ACTION_REMOVE_FROM_HOME = "REMOVE_FROM_HOME";

        /**
         * @param id           A string representing the unique id of the action These can be reused across
         *                     card
         * @param userFeedback A non-empty Feedback String provided by the user
         * @param contentId    The content-id of the recommendation
         * @param idType       Specify the type of content-id used for the lookup
         *                     Use THIRD_PARTY if the complete identifier needs to be used as-is,
         *                     Use GTI if the content-id refers to a movie GTI (Asset native id)
         *                     Use ASIN if the channel has a movie ASIN as the content-id
         */
        public Builder(final String id,
                       final String userFeedback,
                       final String contentId,
                       final IdType idType) {
            super(id);
            this.userFeedback = userFeedback;
            this.contentId = contentId;
            this.idType = idType;

            // Set here so every NotInterestedAction built this way carries the remove-from-home
            // action type without the caller asking for it.
            withActionType(ACTION_REMOVE_FROM_HOME);
        }


        /**
         * Validates the values held by the builder, which are exactly the ones create copies into
         * the action, so the action argument itself is not read; both strings go through
         * checkNotEmpty while idType only has to be non-null.
         */
        @Override
        public void validate(final NotInterestedAction action)
                throws ValidationException {
            ValidationUtils.checkNotEmpty(userFeedback, "userFeedback");
            ValidationUtils.checkNotEmpty(contentId, "contentId");
            ValidationUtils.checkNotNull(idType, "idType");
        }

        @Override
        public NotInterestedAction create() {
            return new NotInterestedAction(this);
        }

        /**
         * Returns this so inherited fluent setters can hand back the concrete Builder type.
         */
        @Override
        public Builder getBuilder() {
            return this;
        }
    }

    public NotInterestedAction(final Builder builder) {
        super(builder);
        userFeedback = builder.userFeedback;
        contentId = builder.contentId;
        idType = builder.idType;
    }

    @Override
    public NotInterestedAction copy() {
        return new NotInterestedAction(this);
    }

    /**
     * Copy constructor behind copy(): Action copies its own state, then the String and enum
     * references are shared, which is harmless because both types are immutable.
     */
    public NotInterestedAction(final NotInterestedAction notInterestedAction) {
        super(notInterestedAction);
        this.userFeedback = notInterestedAction.userFeedback;
        this.contentId = notInterestedAction.contentId;
        this.idType = notInterestedAction.idType;
    }
}
