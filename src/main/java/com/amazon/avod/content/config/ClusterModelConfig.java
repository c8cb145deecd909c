/*
 * Supplies a server-configurable cluster model, a map from model version to a map from cluster
 * label to a list of doubles, with a built-in default parsed from an embedded JSON string. The
 * private constructor parses that default first and then registers the "cluster_model" server
 * value with the same nested Parser, so the fallback and server payloads go through identical
 * parsing. The single instance is reached through the nested holder class.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class ClusterModelConfig extends ServerConfigBase {
    /**
     * Default model keyed by version; the "v0" lists carry six values each and the other versions
     * four, matching the six-index and four-index distance sums in ExponentialSmoothingClassifier.
     */
    private static String DEFAULT_CLUSTER_MODEL =
            "{\n\t\"v0\" : {\n\t\t\"1-v0\" : [20.54,1.46,139.80,79.34,31.53,440.98],\n        \"2-v0\" : [14.31,0.53,91.38,51.87,16.87,321.05],\n        \"3-v0\" : [36.10,0.51,3218.30,77.65,28.38,458.61],\n        \"4-v0\" : [20.21,0.12,2211.16,225.11,54.82,1562.55],\n        \"5-v0\" : [4.17,0.31,24.17,100.92,37.37,529.84],\n        \"6-v0\" : [33.21,1.99,328.22,38.48,14.73,183.70],\n        \"7-v0\" : [11.69,0.28,139.60,124.37,20.98,1827.76],\n        \"8-v0\" : [1.54,0.09,11.71,310.96,56.24,2165.33]\n\t},\n\t\"v3\" : {\n\t\t\"1-v3\" : [94.13,91.88,48.31,28.35],\n        \"2-v3\" : [36.26,21.04,26.47,9.74],\n        \"3-v3\" : [31.44,24.71,48.18,36.23],\n        \"4-v3\" : [20.16,20.61,100.84,131.50],\n        \"5-v3\" : [13.49,8.07,47.65,26.06],\n        \"6-v3\" : [7.70,10.91,331.84,519.86],\n        \"7-v3\" : [4.73,3.17,90.36,73.54],\n        \"8-v3\" : [1.11,0.72,232.24,219.15]\n\t},\n\t\"v4\" : {\n\t    \"1-v4\" : [84.39,80.03,48.23,27.91],\n        \"2-v4\" : [34.09,19.48,26.34,98.40],\n        \"3-v4\" : [28.9,22.22,48.43,38.0],\n        \"4-v4\" : [18.10,18.75,107.76,143.59],\n        \"5-v4\" : [12.24,7.44,51.14,2.85],\n        \"6-v4\" : [6.41,9.17,348.52,540.41],\n        \"7-v4\" : [4.09,2.76,96.31,78.36],\n        \"8-v4\" : [0.98,0.68,271.94,267.9]\n\t}\n}";

    /**
     * References current cluster model that is pulled from the server
     * */
    public final ConfigurationValue<ImmutableMap<String, ImmutableMap<String, ImmutableList<Double>>>> clusterModel;

    /**
     * {@code JacksonJsonParser<ImmutableMap<String, ImmutableMap<String, ImmutableList<Double>>>>} implementation.
     */
    public static class Parser implements JacksonJsonParser<ImmutableMap<String, ImmutableMap<String, ImmutableList<Double>>>> {

        /**
         * Outer map of string keys to inner maps, whose string keys map to lists of doubles; built
         * once per Parser instance and reused for both entry points.
         */
        private final MapParser<String, ImmutableMap<String, ImmutableList<Double>>> mClusterModelParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                        MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                ListParser.newParser(SimpleParsers.DoubleParser.INSTANCE)));

        /**
         * Tree-based entry, for input already read into a JsonNode.
         */
        @Override
        public ImmutableMap<String, ImmutableMap<String, ImmutableList<Double>>> parse(final JsonNode jsonNode) throws IOException, JsonParseException, JsonContractException {
            return mClusterModelParser.parse(jsonNode);
        }

        /**
         * Streaming entry; the constructor advances the parser to its first token before calling
         * this.
         */
        @Override
        public ImmutableMap<String, ImmutableMap<String, ImmutableList<Double>>> parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            return mClusterModelParser.parse(jsonParser);
        }
    }

    /**
     * INSTANCE is built when SingletonHolder is first initialized, which the JVM does once and
     * with thread safety, so no locking is needed.
     */
    public static class SingletonHolder {
        public static final ClusterModelConfig INSTANCE = new ClusterModelConfig();

        private SingletonHolder() {
        }
    }

    private ClusterModelConfig() {
        // Stays null if the default string fails to parse, in which case the config value is
        // registered with a null default.
        ImmutableMap<String, ImmutableMap<String, ImmutableList<Double>>> defaultClusterModel = null;
        try {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createJsonParser(DEFAULT_CLUSTER_MODEL);
            // Moves the streaming parser onto the opening brace so the map parser starts at the
            // object.
            parser.nextToken();
            defaultClusterModel = new Parser().parse(parser);
        } catch (IOException | JsonContractException e) {
            DLog.errorf("Invalid Default Cluster Model String %s Exception %s",
                    DEFAULT_CLUSTER_MODEL, e.getMessage());
        }

        // Registered as a SERVER value; server payloads are parsed by a fresh Parser, and the
        // parsed default is the fallback.
        clusterModel =
                newJacksonJsonConfigValue("cluster_model", defaultClusterModel, ConfigType.SERVER,
                        new Parser());
    }
}
