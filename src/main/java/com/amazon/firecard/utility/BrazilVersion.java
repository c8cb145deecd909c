package com.amazon.firecard.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrazilVersion extends NumericVersion {
    private static final int INDEX_MAJOR = 0;
    private static final int INDEX_MINOR = 1;

    private static final int COMPONENT_SIZE = 2;

    private static final Pattern BRAZIL_NUMERIC_VERSION_PREFIX_REGEX =
            Pattern.compile("^.*?((?:\\d[\\d\\.]*\\d)|\\d).*?$");

    public BrazilVersion(int... version) {
        super(version);
    }

    public BrazilVersion(final String version) throws NumberFormatException {
        super(version);
    }

    /**
     * Tries to parse a Brazil version string. If it fails, the supplied default value will be
     * returned.
     */
    public static BrazilVersion fromString(String brazilVersion, BrazilVersion defaultValue) {
        // A null string fails with a NullPointerException in split, and a part that is not a
        // number fails with NumberFormatException. Both end up returning the default.
        try {
            return new BrazilVersion(brazilVersion);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    private NumericVersion getComponent(int component) {
        return subversion(component * COMPONENT_SIZE, (component + 1) * COMPONENT_SIZE);
    }

    /**
     * Uses a regular expression to parse a numeric version prefix from a string containing at
     * least one number in a "dotted" string format. If there is at least one number in the passed
     * in brazilVersionPrefix, the resulting version string will be returned.
     * Example: 9.0.0.0-foo will return 9.0.0.0
     */
    public static BrazilVersion parseVersionPrefix(String brazilVersionPrefix,
            BrazilVersion defaultValue) {
        Matcher matcher = BRAZIL_NUMERIC_VERSION_PREFIX_REGEX.matcher(brazilVersionPrefix);
        if (!matcher.matches()) {
            return defaultValue;
        }

        // A matched group can still fail to parse, for example "1..2" has an empty part, and then
        // the default is returned.
        return fromString(matcher.group(1), defaultValue);
    }

    public NumericVersion getMajorVersion() {
        return getComponent(INDEX_MAJOR);
    }

    public NumericVersion getMinorVersion() {
        return getComponent(INDEX_MINOR);
    }
}
