package com.amazon.firecard.utility.weblab;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains all the possible tokens the owner argument used when calling into the WeblabController.
 */
public class WeblabOwnerUtils {

    /**
     * Annotation that all weblab owners must be tagged with.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WeblabOwner {
    }

    /**
     * Launcher weblab owner id
     */
    public static final String LAUNCHER = "Launcher";

    /**
     * RecsProducer weblab owner id
     */
    public static final String RECS_PRODUCER = "RecsProducer";

    /**
     * CloudCards Client weblab owner id
     */
    public static final String CLOUD_CARDS_CLIENT = "CloudCardsClient";

    /**
     * RemoteConfig weblab owner id
     */
    public static final String REMOTE_CONFIG = "REMOTE_CONFIG";

    /**
     * Weblab weblab owner id
     */
    public static final String WEBLAB = "WEBLAB";
}
