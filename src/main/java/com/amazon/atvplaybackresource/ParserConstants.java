/*
 * Holds one shared map function that links each PRSException subtype's parser to the value of the
 * JSON "type" field that selects it, so an exception body can be routed to the matching parser.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Map functions for exceptions parsing.
 */
public class ParserConstants {
    /**
     * There are 13 entries, and each matches the field "type" against the simple name of the
     * exception whose parser it names. For example, {"type":"PRSGeoIpException"} matches
     * PRSGeoIpException.Parser. A subtype with no entry here has no match in this map.
     */
    public static final ParserMapFunction<PRSException> PRSEXCEPTION_TYPE_PARSER_MAP_FUNCTION = new ParserMapFunction.Builder<PRSException>()
            .addMatch(PRSDependencyException.Parser.class, "type", "PRSDependencyException")
            .addMatch(PRSFairPlayLicenseChallengeException.Parser.class, "type", "PRSFairPlayLicenseChallengeException")
            .addMatch(PRSWidevine2LicenseDeniedException.Parser.class, "type", "PRSWidevine2LicenseDeniedException")
            .addMatch(PRSRightsAndPoliciesException.Parser.class, "type", "PRSRightsAndPoliciesException")
            .addMatch(PRSGeoIpException.Parser.class, "type", "PRSGeoIpException")
            .addMatch(PRSConcurrencyException.Parser.class, "type", "PRSConcurrencyException")
            .addMatch(PRSTermsAndConditionsException.Parser.class, "type", "PRSTermsAndConditionsException")
            .addMatch(PRSOwnershipException.Parser.class, "type", "PRSOwnershipException")
            .addMatch(PRSCacheLoadShedException.Parser.class, "type", "PRSCacheLoadShedException")
            .addMatch(PRSResourceShedException.Parser.class, "type", "PRSResourceShedException")
            .addMatch(PRSInvalidRequestException.Parser.class, "type", "PRSInvalidRequestException")
            .addMatch(PRSLowerTierPlanConcurrencyException.Parser.class, "type", "PRSLowerTierPlanConcurrencyException")
            .addMatch(PRSLowerTierPrimeDeviceNotAuthorizedException.Parser.class, "type", "PRSLowerTierPrimeDeviceNotAuthorizedException")
            .build();
}
