package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Streaming protocols.
 */
public enum Protocol implements NamedEnum {

    /**
     * Indicates the https protocol.
     */
    Https("Https"),

    /**
     * Indicates the http protocol.
     */
    Http("Http");

    /**
     * Wire string for the protocol, which keeps the mixed-case spelling.
     */
    public final String strValue;

    Protocol(String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
