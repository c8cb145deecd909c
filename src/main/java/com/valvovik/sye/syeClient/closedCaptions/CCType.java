/*
 * Closed-caption kinds with fixed integer codes. parseValue forwards to the companion's fromValue,
 * which maps 0 and 1 back to constants and throws IllegalArgumentException for any other value.
 */
package com.valvovik.sye.syeClient.closedCaptions;

public enum CCType {
    NTSCC(0),
    DTVCC(1);

    public final int value;

    public final int getValue() {
        return value;
    }

    CCType(int value){
        this.value = value;
    }

    public final static CCTypeCompanion Companion = new CCTypeCompanion();

    public static final CCType parseValue(int value){
        return Companion.fromValue(value);
    }

    public static final class CCTypeCompanion{
        public final CCType fromValue(int value) {
            switch (value){
                case 0: return CCType.NTSCC;
                case 1: return CCType.DTVCC;
                default:
                    throw new IllegalArgumentException("No ServiceIndex with value "+value);
            }
        }
    }
}
