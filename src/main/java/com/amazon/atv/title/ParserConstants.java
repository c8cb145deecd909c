/*
 * Holds the parser dispatch for titles: a JSON title whose "version" field is "1" is read by
 * TitleV1.Parser.
 */
package com.amazon.atv.title;

import com.amazon.atv.title.v1.TitleV1;
import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Contains {@link com.amazon.avod.util.json.ParserMapFunction} constants for polymorphic json object
 * deserialization: a title picks its parser by its schema "version".
 */
public class ParserConstants {
    /**
     * Only "1" is registered, so a title with any other version has no parser here.
     */
    public static final ParserMapFunction<Title> TITLE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Title>()
                    .addMatch(TitleV1.Parser.class, "version", "1")
                    .build();
}
