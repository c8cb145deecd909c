package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Strings for the state of an on-device title.
 */
public enum TitleState implements NamedEnum {
  
    /**
     * Title is disabled.
     */
    DISABLED("DISABLED"),

  
    /**
     * Title has played since the last refresh.
     */
    PLAYED_SINCE_LAST_REFRESH("PLAYED_SINCE_LAST_REFRESH"),

  
    /**
     * Valid license was not found for title
     */
    NO_LICENSE("NO_LICENSE"),

  
    /**
     * Invalid license was found for title
     */
    INVALID_LICENSE("INVALID_LICENSE"),

  
    /**
     * Title is ready to play.
     */
    READY_TO_PLAY("READY_TO_PLAY");

    /**
     * getValue returns this string as the constant's JSON form. Each string currently matches its
     * constant's name.
     */
    public final String strValue;

    private TitleState(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
