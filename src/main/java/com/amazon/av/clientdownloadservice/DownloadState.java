/*
 * Enumerates three download states, each carrying a string identical to its constant name, which
 * getValue returns to satisfy NamedEnum.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

public enum DownloadState implements NamedEnum {
    /**
     * COMPLETE
     */
    COMPLETE("COMPLETE"), 

    /**
     * INCOMPLETE
     */
    INCOMPLETE("INCOMPLETE"), 

    /**
     * DELETED
     */
    DELETED("DELETED");

    public final String strValue;

    private DownloadState(final String strValue) {
        this.strValue = strValue;
    }
    /**
     * @return the string value
     */
    @Override
    public String getValue() {
        return this.strValue;
    }
    }
