package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class UserItem extends Item {
    public static final String USER_SCHEME = "user://";
    public static final String USER_AVATAR_PATH = "avatar";

    private static final ImageItem.Location AVATAR_LOCATION =
            new ImageItem.Location.Builder(USER_SCHEME + USER_AVATAR_PATH,
                                 USER_SCHEME + USER_AVATAR_PATH)
                    .build();

    /**
     * Matches the literal text ${userName}; the dollar sign and braces are escaped because they
     * are regex syntax.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{userName\\}");
    private String titleFmt;
    private ImageItem avatarItem;

    public UserItem() {
    }

    public UserItem(Builder builder) {
        super(builder);
        this.titleFmt = builder.titleFmt;
        this.avatarItem = builder.avatarItem;
    }

    public UserItem(UserItem other) {
        super(other);
        // The format string is shared, as Strings are immutable; only the avatar is copied.
        this.titleFmt = other.titleFmt;
        this.avatarItem = CopyUtils.copy(other.avatarItem);
    }

    public ImageItem getAvatarItem() {
        return this.avatarItem;
    }

    /**
     * For example, the format "Hi ${userName}!" gives "Hi Ann!" for Ann and "Hi !" for null. A
     * null or empty format returns the name itself, or an empty string for a null name.
     */
    public String getTitle(String userName) {
        if (titleFmt == null || titleFmt.isEmpty()) {
            return userName == null ? "" : userName;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(titleFmt);
        if (!matcher.find()) {
            return titleFmt;
        } else if (userName == null) {
            return matcher.replaceAll("");
        } else {
            // quoteReplacement keeps a $ or backslash in the name literal instead of letting it be
            // read as a group reference.
            return matcher.replaceAll(Matcher.quoteReplacement(userName));
        }
    }

    public UserItem copy() {
        return new UserItem(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || UserItem.class != o.getClass() || !super.equals(o)) {
            return false;
        }
        UserItem item = (UserItem) o;
        return Objects.equals(titleFmt, item.titleFmt)
                && Objects.equals(avatarItem, item.avatarItem);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = result * 31 + Objects.hashCode(titleFmt);
        result = result * 31 + Objects.hashCode(avatarItem);
        return result;
    }

    public static final class Builder extends Item.Builder<UserItem, Builder> {
        private String titleFmt;
        private ImageItem avatarItem;
        private ValidationException avatarValidationException;
        private final String avatarContentDescription;

        public Builder(String avatarContentDescription) {
            this.avatarContentDescription = avatarContentDescription;
        }

        public Builder withTitleFormat(String titleFormat) {
            this.titleFmt = titleFormat;
            return this;
        }

        @Override
        public void validate(UserItem item) throws ValidationException {
            if (avatarValidationException != null) {
                throw avatarValidationException;
            }
        }

        @Override
        public UserItem create() {
            try {
                // The same location fills all three location arguments, and the avatar is rebuilt
                // on every create call.
                this.avatarItem =
                        new ImageItem.Builder(AVATAR_LOCATION, AVATAR_LOCATION, AVATAR_LOCATION,
                                              avatarContentDescription).build();
            } catch (ValidationException e) {
                this.avatarValidationException = e;
            }
            return new UserItem(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
