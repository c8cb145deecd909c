/*
 * Lists interactive ad error codes and lets callers go from a four-digit code back to its constant
 * through a map filled once when the enum loads. Each constant also carries the prefixed string
 * sent in reports.
 */
package com.amazon.avod.ads;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Errors of interactive (IVA) ads: VAST extension problems first (callers map the first seven by
 * ordinal), then creative and player errors with the four-digit codes creatives exchange.
 */
public enum IVAErrorCode {
    /**
     * Declaration order is part of the contract: the first seven constants are looked up by
     * ordinal, so they must not be reordered and new constants go after them.
     */
    NO_ACTIONABLE_AD(1001, "No actionable ad in the IVA extension"),
    INVALID_ACTIONABLE_AD(1002, "Invalid actionable ad"),
    NO_INTERACTIVE_CREATIVE_FILE(1003, "No interactive creative file"),
    INVALID_INTERACTIVE_CREATIVE_FILE(1004, "Invalid interactive creative file"),
    NO_AD_PARAMETERS(1005, "No ad parameters"),
    INVALID_AD_PARAMETERS(1006, "Invalid ad parameters"),
    TOO_MANY_IVA_V2_EXTENSIONS(1007, "More than one IVA v2 extension"),
    UNKNOWN_IVA_VAST_EXCEPTION(1008, "Unknown IVA VAST exception"),
    GENERIC_ERROR_CODE(1100, "Unspecified creative error"),
    AD_CLIP_PRELOAD_FAILED(1101, "Creative resources could not be loaded"),
    AD_CLIP_START_FAILED(1102, "Creative could not start"),
    AD_CLIP_PRELOAD_DELAYED(1103, "Creative load took too long"),
    AD_CLIP_START_DELAYED(1104, "Creative start took too long"),
    SPEC_NOT_FOLLOWED_ON_MESSAGES(1105, "Messages do not follow the specification"),
    INVALID_MESSAGE_PARAMS(1106, "Invalid message parameters"),
    SIMID_METHOD_NOT_SUPPORTED_BY_PLAYER(1203, "Method not supported by the player"),
    REQUEST_PLAY_NOT_HONORED(1205, "Request to play not honored"),
    REQUEST_PAUSE_NOT_HONORED(1206, "Request to pause not honored");

    /** Each code by its four digits. */
    public static final Map<Integer, IVAErrorCode> FOUR_DIGIT_ERROR_CODE_MAP;

    static {
        // ImmutableMap.Builder.build throws on a duplicate key, so two constants sharing a
        // four-digit code would fail class initialization.
        final ImmutableMap.Builder<Integer, IVAErrorCode> builder = ImmutableMap.builder();
        for (final IVAErrorCode code : values()) {
            builder.put(code.mDigitsErrorCode, code);
        }
        FOUR_DIGIT_ERROR_CODE_MAP = builder.build();
    }

    /** The code as sent to error beacons and reports, e.g. "RTH-IVA_1001". */
    public final String mErrorCode;
    public final String mErrorMessage;
    private final int mDigitsErrorCode;

    IVAErrorCode(final int digitsErrorCode, final String errorMessage) {
        mDigitsErrorCode = digitsErrorCode;
        // For example, 1205 gives "RTH-IVA_1205"; the string is built once per constant.
        mErrorCode = "RTH-IVA_" + digitsErrorCode;
        mErrorMessage = errorMessage;
    }

    public int getDigitsErrorCode() {
        return mDigitsErrorCode;
    }
}
