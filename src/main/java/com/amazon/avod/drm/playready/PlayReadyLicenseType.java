/*
 * Maps PlayReady license-type codes to constants, each with display text and a flag for whether
 * the type is expected. fromNumericString parses the code as hexadecimal and indexes
 * TYPES_BY_INDEX, whose 13 entries are codes 0 to 12 in declared order. INDEX_OUT_OF_RANGE is not
 * in the table and is returned for any code outside it.
 */
package com.amazon.avod.drm.playready;

public enum PlayReadyLicenseType {
    NORIGHT(0, true, "Playback not permitted"),
    UNLIM(1, true, "Playback unlimited"),
    COUNT(2, false, "Playback valid <n> times"),
    FROM(3, true, "Playback valid from <date>"),
    UNTIL(4, true, "Playback valid until <date>"),
    FROM_UNTIL(5, true, "Playback valid from <date> until <date>"),
    COUNT_FROM(6, false, "Playback valid <n> times from <date>"),
    COUNT_UNTIL(7, false, "Playback valid <n> times until <date>"),
    COUNT_FROM_UNTIL(8, false, "Playback valid <n> times from <date> until <date>"),
    EXPIRATION_AFTER_FIRSTUSE(9, true, "Playback valid for <n> hours from first use"),
    FORCE_SYNC(10, false, "Internal error: unexpected code FORCE_SYNC"),
    NOT_FOUND(11, false, "Internal error: unexpected code NOT_FOUND"),
    ENTRY_MARKED_FOR_DELETION(12, false, "Internal error: unexpected code ENTRY_MARKED_FOR_DELETION"),
    INDEX_OUT_OF_RANGE(13, false, "Internal error: license type out of valid range");
    
    public static final PlayReadyLicenseType[] TYPES_BY_INDEX;
    public final int mCategory;
    public final String mDisplayName;
    public final boolean mExpected;

    static {
        // Each constant's position must equal its category code, because fromNumericString uses
        // the parsed code as the index.
        TYPES_BY_INDEX = new PlayReadyLicenseType[]{NORIGHT, UNLIM, COUNT, FROM, UNTIL, FROM_UNTIL, COUNT_FROM, COUNT_UNTIL, COUNT_FROM_UNTIL, EXPIRATION_AFTER_FIRSTUSE, FORCE_SYNC, NOT_FOUND, ENTRY_MARKED_FOR_DELETION};
    }

    private PlayReadyLicenseType(int category, boolean expected, String name) {
        this.mCategory = category;
        this.mExpected = expected;
        this.mDisplayName = name;
    }

    public static PlayReadyLicenseType fromNumericString(String numericString) {
        // Parsed as base 16: "A" gives 10, FORCE_SYNC, while "10" gives 16, INDEX_OUT_OF_RANGE. A
        // non-hex string throws NumberFormatException.
        int index = Integer.parseInt(numericString, 16);
        if (index < 0 || index >= 13) {
            return INDEX_OUT_OF_RANGE;
        }
        return TYPES_BY_INDEX[index];
    }

    public int getCategoryCode() {
        return this.mCategory;
    }

    @Override
    public String toString() {
        return this.mDisplayName;
    }
}
