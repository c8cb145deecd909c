/*
 * Holds one ParserMapFunction per polymorphic base type, each built once as a static constant.
 * Each one maps the value of a JSON "type" field to the Parser class of the matching concrete
 * type. The general exception map lists all five concrete exceptions, while the retryable and
 * non-retryable maps each list only their own subset, and the request map has a single entry.
 */
package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Contains {@link com.amazon.avod.util.json.ParserMapFunction} constants for polymorphic json object
 * deserialization. As for the playback resources exceptions, the "type" string equals the simple
 * class name of the concrete type it selects.
 */
public class ParserConstants {
    /**
     * A new exception subtype needs an entry here and in the narrower map of its kind; otherwise
     * payloads of that type have no parser in one of them.
     */
    public static final ParserMapFunction<TitleActionAggregationException> TITLEACTIONAGGREGATIONEXCEPTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<TitleActionAggregationException>()
                    .addMatch(InvalidInputExceptionV2.Parser.class, "type", "InvalidInputExceptionV2")
                    .addMatch(NonRetryableDependencyException.Parser.class, "type", "NonRetryableDependencyException")
                    .addMatch(NonRetryableServiceException.Parser.class, "type", "NonRetryableServiceException")
                    .addMatch(RetryableDependencyException.Parser.class, "type", "RetryableDependencyException")
                    .addMatch(RetryableServiceException.Parser.class, "type", "RetryableServiceException")
                    .build();

    /**
     * The same three entries as the non-retryable part of the map above; their type strings must
     * stay identical to those there.
     */
    public static final ParserMapFunction<TitleActionAggregationNonRetryableException> TITLEACTIONAGGREGATIONNONRETRYABLEEXCEPTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<TitleActionAggregationNonRetryableException>()
                    .addMatch(InvalidInputExceptionV2.Parser.class, "type", "InvalidInputExceptionV2")
                    .addMatch(NonRetryableDependencyException.Parser.class, "type", "NonRetryableDependencyException")
                    .addMatch(NonRetryableServiceException.Parser.class, "type", "NonRetryableServiceException")
                    .build();

    /**
     * The retryable subset: the remaining two entries of the general map, with the same type
     * strings.
     */
    public static final ParserMapFunction<TitleActionAggregationRetryableException> TITLEACTIONAGGREGATIONRETRYABLEEXCEPTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<TitleActionAggregationRetryableException>()
                    .addMatch(RetryableDependencyException.Parser.class, "type", "RetryableDependencyException")
                    .addMatch(RetryableServiceException.Parser.class, "type", "RetryableServiceException")
                    .build();

    public static final ParserMapFunction<TitleActionsDataRequest> TITLEACTIONSDATAREQUEST_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<TitleActionsDataRequest>()
                    .addMatch(GetTitleActionsDataRequest.Parser.class, "type", "GetTitleActionsDataRequest")
                    .build();
}
