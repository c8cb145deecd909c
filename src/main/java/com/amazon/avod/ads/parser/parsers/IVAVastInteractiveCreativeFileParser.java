/*
 * Attribute values an InteractiveCreativeFile element must carry, type text/html and apiFramework
 * SIMID, checked by exact match.
 */
package com.amazon.avod.ads.parser.parsers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class IVAVastInteractiveCreativeFileParser
{
    public static final Map<String, String> INTERACTIVE_CREATIVE_FILE_ATTRIBUTES =
            ImmutableMap.of("type", "text/html",
                    "apiFramework", "SIMID");
}
