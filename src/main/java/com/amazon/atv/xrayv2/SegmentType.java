/*
 * Lists the kinds of video segment a widget may carry. Each constant's getValue string is spelled
 * exactly as its name, for example VIOLENCE gives "VIOLENCE".
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/**
 * VideoSegment type(s) for a Widget.
 */
public enum SegmentType implements NamedEnum {
    OTHER("OTHER"),
    VIOLENCE("VIOLENCE"),
    NUDITY("NUDITY"),
    SIMULATED_SEX("SIMULATED_SEX"),
    SPOILER("SPOILER"),
    STUDIO_ASK("STUDIO_ASK"),
    BLOCKED("BLOCKED"),
    ADULT("ADULT"),
    EXPLICIT("EXPLICIT");

    public final String strValue;

    SegmentType(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
