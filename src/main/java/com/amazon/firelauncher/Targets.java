/*
 * Builds slash-and-colon target path strings for launcher card slots, where each child embeds its
 * parent's full path, its producer id and its own name. The constants are static finals
 * initialized in declaration order, so a parent such as CONTINUE_INTERNAL or HERO_SHOVELER must be
 * declared before any child that uses it.
 */
package com.amazon.firelauncher;

public final class Targets {

    private Targets() {
        // Prevent instantiation.
    }

    public static String getChildTarget(String rootTarget, String producerAppId, String childTarget) {
        // Joins the three parts as parent/producer:child, so ("FOR_YOU", "p", "CONTINUE") gives
        // "FOR_YOU/p:CONTINUE".
        return String.format("%s/%s:%s", rootTarget, producerAppId, childTarget);
    }

    // For You.
    private static final String PRODUCER_ID = "com.amazon.firelauncher.launchercardproducer";
    public static final String CONTINUE_INTERNAL = getChildTarget("FOR_YOU", PRODUCER_ID, "CONTINUE");
    /**
     * Nesting repeats the producer id at each level: "FOR_YOU/" + PRODUCER_ID + ":CONTINUE/" +
     * PRODUCER_ID + ":CONTENT".
     */
    public static final String CONTINUE_CONTENT = getChildTarget(CONTINUE_INTERNAL, PRODUCER_ID, "CONTENT");
    private static final String CONTINUE_APP = getChildTarget(CONTINUE_INTERNAL, PRODUCER_ID, "APPS");
    private static final String RECENT_APP = getChildTarget("FOR_YOU", PRODUCER_ID, "RECENT_APPS");
    // Hero Shoveler.
    public static final String HERO_SHOVELER = getChildTarget("FOR_YOU", PRODUCER_ID, "HERO_SHOVELER");
    private static final String NEWS_TARGET = getChildTarget(HERO_SHOVELER, PRODUCER_ID, "NEWS_PARENT");
    private static final String ALEXA_HINTS_TARGET = getChildTarget(HERO_SHOVELER, PRODUCER_ID, "ALEXA_HINTS_PARENT");

    // Up Next.
    private static final String UP_NEXT_CONTINUE = getChildTarget("UP_NEXT", PRODUCER_ID, "UP_NEXT_CONTINUE");
    private static final String UP_NEXT_EXPLORE = getChildTarget("UP_NEXT", PRODUCER_ID, "UP_NEXT_EXPLORE");
    private static final String UP_NEXT_TRENDING = getChildTarget("UP_NEXT", PRODUCER_ID, "UP_NEXT_TRENDING");
}
