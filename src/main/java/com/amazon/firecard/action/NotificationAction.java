package com.amazon.firecard.action;

/**
 * Interface for actions that are executed when a notification posted to the user on Fire TV is opened
 * by the user.
 */
public interface NotificationAction {

    /**
     * @return the {@link Action} that is to be executed when the user acts on
     * the notification. Some implementations may construct a new {@link Action} on
     * every call.
     */
    Action getNotificationAction();
}
