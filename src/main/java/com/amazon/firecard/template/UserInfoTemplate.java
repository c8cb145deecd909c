/*
 * Models a template that shows one user item with optional primary and secondary info text. The
 * abstract Builder takes the version and user item, and chained calls set the two info items.
 * create copies all three into a new template, and validate requires only the user item. The copy
 * constructor behind copy duplicates each part with CopyUtils.copy. The template exposes the
 * user's avatar as its only image and reports that no item can be removed.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class UserInfoTemplate extends BaseTemplate {
    private UserItem userItem;
    private TextItem primaryInfoItem;
    private TextItem secondaryInfoItem;

    /**
     * Leaves all three parts null, so getImages throws until a user item is present.
     */
    public UserInfoTemplate() {
        super();
    }

    private UserInfoTemplate(Builder builder) {
        super(builder);
        this.userItem = builder.userItem;
        this.primaryInfoItem = builder.primaryInfoItem;
        this.secondaryInfoItem = builder.secondaryInfoItem;
    }

    private UserInfoTemplate(UserInfoTemplate other) {
        super(other);
        this.userItem = CopyUtils.copy(other.userItem);
        this.primaryInfoItem = CopyUtils.copy(other.primaryInfoItem);
        this.secondaryInfoItem = CopyUtils.copy(other.secondaryInfoItem);
    }

    public UserItem getUserItem() {
        return this.userItem;
    }

    public TextItem getPrimaryInfo() {
        return this.primaryInfoItem;
    }

    public TextItem getSecondaryInfo() {
        return this.secondaryInfoItem;
    }

    @Override
    public List<? extends ImageItem> getImages() {
        // Always a one-element list holding the avatar; a null userItem throws
        // NullPointerException here.
        return Collections.singletonList(userItem.getAvatarItem());
    }

    @Override
    public boolean removeItem(Item item) {
        // Always false, so no part of this template can be removed.
        return false;
    }

    @Override
    public int getItemCount() {
        // The user item always counts as one; for example, a template with only primary info
        // reports 2.
        return 1 + (primaryInfoItem != null ? 1 : 0) + (secondaryInfoItem != null ? 1 : 0);
    }

    @Override
    public UserInfoTemplate copy() {
        return new UserInfoTemplate(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Comparing exact classes rejects null and subclasses before the base comparison runs.
        if (o == null || UserInfoTemplate.class != o.getClass() || !super.equals(o)) {
            return false;
        }
        UserInfoTemplate template = (UserInfoTemplate) o;
        return Objects.equals(userItem, template.userItem)
                && Objects.equals(primaryInfoItem, template.primaryInfoItem)
                && Objects.equals(secondaryInfoItem, template.secondaryInfoItem);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = result * 31 + Objects.hashCode(userItem);
        result = result * 31 + Objects.hashCode(primaryInfoItem);
        result = result * 31 + Objects.hashCode(secondaryInfoItem);
        return result;
    }

    /**
     * Abstract, so callers get a concrete subclass, for instance from UserInfoTemplateFactory; its
     * setters, create and getBuilder are final.
     */
    public abstract static class Builder extends BaseTemplate.Builder<UserInfoTemplate, Builder> {
        private final UserItem userItem;
        private TextItem primaryInfoItem;
        private TextItem secondaryInfoItem;

        public Builder(int version, UserItem userItem) {
            super(version);
            this.userItem = userItem;
        }

        /**
         * Passing null clears an earlier value; returns the builder so calls can be chained.
         */
        public final Builder withPrimaryInfo(TextItem primaryInfoItem) {
            this.primaryInfoItem = primaryInfoItem;
            return getBuilder();
        }

        public final Builder withSecondaryInfo(TextItem secondaryInfoItem) {
            this.secondaryInfoItem = secondaryInfoItem;
            return getBuilder();
        }

        @Override
        public final UserInfoTemplate create() {
            return new UserInfoTemplate(this);
        }

        @Override
        public void validate(UserInfoTemplate template) throws ValidationException {
            // Both info items are optional, so only the user item is checked.
            ValidationUtils.checkNotNull(template.userItem, "userItem");
        }

        @Override
        public final Builder getBuilder() {
            return this;
        }
    }
}
