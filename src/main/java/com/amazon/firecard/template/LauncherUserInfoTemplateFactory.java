/*
 * Supplies user info template builders whose validation only checks that the template id is 61.
 * The builder overrides validate alone; building the template is left to UserInfoTemplate.Builder.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;

public final class LauncherUserInfoTemplateFactory implements UserInfoTemplateFactory {

    @Override
    public UserInfoTemplate.Builder getUserInfoTemplateBuilder(int templateId, UserItem user) {
        return new Builder(templateId, user);
    }

    public static final class Builder extends UserInfoTemplate.Builder {

        public Builder(int templateId, UserItem user) {
            super(templateId, user);
        }

        /**
         * The user item is not inspected. Only the id decides the outcome.
         */
        @Override
        public void validate(UserInfoTemplate item) throws ValidationException {
            final int templateId = item.getTemplateId();
            switch (templateId) {
                case 61:
                    break;
                default:
                    // For any id other than 61, for example 60, this throws "Unknown
                    // UserInfoTemplate ID: 60".
                    throw new ValidationException("Unknown UserInfoTemplate ID: " + item.getTemplateId());
            }
        }
    }
}
