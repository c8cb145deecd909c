/*
 * Holds the shared action names, permission names, Intent and Bundle keys, provider call names,
 * action type labels and integer message codes that both sides of the card producer interface use.
 * Nothing here is computed, and the values only work if every party uses identical strings and
 * codes. Changing one breaks agreement with any peer that still uses the old value. The three
 * message codes differ from one another, so a receiver can tell the add, delete and replace
 * messages apart. The class holds only static constants and cannot be instantiated.
 */
package com.amazon.firecard.producer.contract;

/**
 * Constants describing the interface between card producers and the card aggregator.
 */
public final class CardProducerConstants {

    /** A barebones producer service listens on this Action. */
    public static final String ACTION_PRODUCER_BIND = "com.amazon.firecard.action.PRODUCER_BIND";

    /** Action to request a refresh of cards. */
    public static final String ACTION_REFRESH_CARDS = "com.amazon.firecard.action.REFRESH_CARDS";

    /** Permission for a producer that handles adding, replacing or removing of cards. */
    public static final String PERMISSION_CARD_PRODUCER = "com.amazon.firecard.permission.CARD_PRODUCER";

    /** Permission required to call the producer callback interface. */
    public static final String PERMISSION_CALLBACK_ACCESS =
            "com.amazon.firecard.permission.PRODUCER_CALLBACK_ACCESS";

    /** Feature name to support target deletions. */
    public static final String FEATURE_DELETE_ALL_FROM_TARGET = "FEATURE_DELETE_ALL_FROM_TARGET";

    /** Key to store the producer ID. */
    public static final String KEY_PRODUCER_ID = "com.amazon.firecard.key.PRODUCER_ID";

    /** Intent or Bundle key to store the sync hash. */
    public static final String KEY_SYNC_HASH = "com.amazon.firecard.key.SYNC_HASH";

    /** Intent or Bundle key to store an array of CardId strings. */
    public static final String KEY_CARD_IDS = "com.amazon.firecard.key.CARD_IDS";

    /** Intent key for the previously committed hash. */
    public static final String KEY_PREV_SYNC_HASH = "com.amazon.firecard.key.PREV_SYNC_HASH";

    /** Intent or Bundle key to store an array of Card JSON strings */
    public static final String KEY_CARDS = "com.amazon.firecard.key.CARDS";

    /** Bundle key for CDA version information. */
    public static final String PROVIDER_KEY_CDA_FULL_VERSION =
            "com.amazon.firecard.key.PROVIDER_CDA_FULL_VERSION";

    /** Bundle key for getVersion() to get minimum supported producer version. */
    public static final String PROVIDER_KEY_MIN_SUPPORTED_PRODUCER =
            "com.amazon.firecard.key.PROVIDER_MIN_SUPPORTED_PRODUCER";

    /** String for getVersion() call name to get the CDAProvider version. */
    public static final String PROVIDER_CALL_GET_SERVER_INFO = "getVersion";

    /** String identifying a launch action. */
    public static final String ACTION_TYPE_LAUNCH = "LAUNCH";

    /** String identifying a remove from device action. */
    public static final String ACTION_TYPE_REMOVE_FROM_DEVICE = "REMOVE_FROM_DEVICE";

    /** String identifying a remove from home action. */
    public static final String ACTION_TYPE_REMOVE_FROM_HOME = "REMOVE_FROM_HOME";

    /** Message code for adding cards. */
    public static final int MESSAGE_ADD_CARDS = 0x333;

    /** Message code for deleting cards. */
    public static final int MESSAGE_DELETE_CARDS = 0x444;

    /** Message code for replacing cards. */
    public static final int MESSAGE_REPLACE_CARDS = 0x555;

    /** Utility class; not intended for instantiation */
    private CardProducerConstants() {
        // Throwing here also blocks instances made through reflection, not just ordinary
        // construction.
        throw new AssertionError("No CardProducerConstants instances");
    }
}
