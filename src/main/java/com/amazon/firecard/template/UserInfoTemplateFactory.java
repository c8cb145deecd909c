package com.amazon.firecard.template;

/**
 * Interface to a factory that creates User Info Templates.
 */
public interface UserInfoTemplateFactory {
    /**
     * The caller supplies the version and user item the template must carry.
     */
    UserInfoTemplate.Builder getUserInfoTemplateBuilder(int version, UserItem userItem);
}
