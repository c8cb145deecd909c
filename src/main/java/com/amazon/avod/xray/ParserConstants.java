/*
 * Holds static ParserMapFunction tables that pick a concrete parser class for polymorphic X-Ray
 * JSON from the values of discriminator fields. Each addMatch names a parser class followed by
 * field-name/value pairs.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Holds the parser map functions for the polymorphic X-Ray types.
 */
public class ParserConstants {

    /**
     * Fragments are told apart by "version" alone; for example, "Swift" goes to
     * XRaySwiftFragment.Parser.
     */
    public static final ParserMapFunction<XRayFragmentBase> XRAYFRAGMENTBASE_TYPE_PARSER_MAP_FUNCTION = new ParserMapFunction.Builder<XRayFragmentBase>()
            .addMatch(XRayLegacyFragment.Parser.class, "version", "Legacy")
            .addMatch(XRaySwiftFragment.Parser.class, "version", "Swift")
            .addMatch(XRayLiveSwiftFragment.Parser.class, "version", "LiveSwift").build();

    /**
     * Targets match on two fields, type and version, with version "1" for every entry.
     */
    public static final ParserMapFunction<XRayActionTargetBase> XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION = new ParserMapFunction.Builder<XRayActionTargetBase>()
            .addMatch(XRayWidgetActionTarget.Parser.class, "type", "xrayWidgetTargetType",
                    "version", "1")
            .addMatch(XRayItemActionTarget.Parser.class, "type", "xrayItemTargetType", "version", "1").build();

    /**
     * For example, type "xrayAddActionType" with version "1" selects XRayAddAction.Parser.
     */
    public static final ParserMapFunction<XRayBaseAction> XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION = new ParserMapFunction.Builder<XRayBaseAction>()
            .addMatch(XRayRemoveAction.Parser.class, "type", "xrayRemoveActionType",
                    "version", "1")
            .addMatch(XRayAddAction.Parser.class, "type", "xrayAddActionType", "version", "1")
            .addMatch(XRayUpdateAction.Parser.class, "type", "xrayUpdateActionType", "version", "1")
            .build();
}
