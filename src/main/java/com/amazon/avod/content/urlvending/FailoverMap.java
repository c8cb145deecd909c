/*
 * Supplies the built-in list of FailoverRules and a wrapper that holds a rule list, either these
 * defaults or one parsed from JSON. Each rule matches a failure source, an inclusive status code
 * range and a download type, and names the FailoverType to apply after enough matches.
 * FailoverRuleStatusManager sorts the rules by id and uses the first one that matches.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

/**
 * This class defines a map for all different failover scenarios based on Response status code + Failover source
 */
public class FailoverMap {
    /**
     * Built from the default list in the static block below, so it exists once the class is
     * loaded.
     */
    public static final FailoverMap DEFAULT_INSTANCE;
    public static final ImmutableList<FailoverRule> DEFAULT_FAILOVER_RULE_LIST;

    static {
        final ImmutableList.Builder<FailoverRule> builder = new ImmutableList.Builder<>();

        // Arguments are rule id, source, lowest and highest status code, retry count, failover
        // type and download type; rule 1 closes the player on the first matching failure.
        builder.add(new FailoverRule(1, "LivePlaybackOrigin", 260, 260, 1, FailoverType.CLOSE_PLAYER, DownloadType.ANY));

        builder.add(new FailoverRule(2, "anywhere", 591, 591, 1, FailoverType.ORIGIN, DownloadType.ANY));

        // Origin 404 on fragments
        builder.add(new FailoverRule(3, "LivePlaybackOrigin", 404, 404, 100, FailoverType.ORIGIN, DownloadType.FRAGMENT));

        // Origin HTTPError 4XX-5XX
        builder.add(new FailoverRule(4, "LivePlaybackOrigin", 400, 599, 3, FailoverType.ORIGIN, DownloadType.MANIFEST));

        // Midas HTTPError 4XX-5XX
        builder.add(new FailoverRule(5, "Midas", 400, 599, 3, FailoverType.MANIFEST_SERVICE, DownloadType.ANY));

        // CDN HTTPError 4XX-5XX
        builder.add(new FailoverRule(6, "CDN", 400, 599, 3, FailoverType.CDN, DownloadType.ANY));

        // Rules 7 and 8 accept any source, so they catch failures that rules 1 to 6 left
        // unmatched. Example: a 503 from LivePlaybackOrigin on a fragment download fails rule 3 on
        // status code and rule 4 on download type, lands on rule 8, and gives CDN on the third
        // match.
        builder.add(new FailoverRule(7, "anywhere", -2, -2, 3, FailoverType.CDN, DownloadType.ANY));

        // HTTPError 4XX-5XX cdn fallback
        builder.add(new FailoverRule(8, "anywhere", 400, 599, 3, FailoverType.CDN, DownloadType.ANY));

        // CDN redirects 3XX
        builder.add(new FailoverRule(9, "anywhere", 301, 302, 1, FailoverType.CDN, DownloadType.FRAGMENT));

        DEFAULT_FAILOVER_RULE_LIST = builder.build();
        DEFAULT_INSTANCE = new FailoverMap(DEFAULT_FAILOVER_RULE_LIST);
    }

    /**
     * Order here does not matter to FailoverRuleStatusManager, which copies the list and sorts it
     * by rule id.
     */
    public final List<FailoverRule> mFailoverRuleList;

    public FailoverMap(final ImmutableList<FailoverRule> failoverRulesList) {
        mFailoverRuleList = Preconditions.checkNotNull(failoverRulesList, "failoverRulesList");
    }

    public static class Parser implements JacksonJsonParser<FailoverMap> {
        /**
         * Parses a JSON array element by element with FailoverRule.Parser.
         */
        private final ListParser<FailoverRule> mParser = ListParser.newParser(new FailoverRule.Parser());

        @Override
        public FailoverMap parse(final JsonNode node)
                throws IOException, JsonContractException {

            return new FailoverMap(mParser.parse(node));
        }

        @Override
        public FailoverMap parse(final JsonParser node)
                throws IOException, JsonContractException {

            return new FailoverMap(mParser.parse(node));
        }
    }
}
