/*
 * Holds the version number shared by breadcrumb models and gives them value-based equals, hashCode
 * and toString over it. Its Parser hands subtype selection to PolymorphicJsonParser, configured
 * with BREADCRUMBBASE_TYPE_PARSER_MAP_FUNCTION from ParserConstants.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Defines the basic structure for breadCrumbs. Subclasses (e.g. versions) should extend
 * this class to define their own models but must always include version for parsing.
 */
public abstract class BreadCrumbBase {
    public final int version;

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BreadCrumbBase))
        {
            return false;
        }
        final BreadCrumbBase lhs = (BreadCrumbBase)obj;
        return Objects.equal(this.version, lhs.version);
    }

    @Override
    public int hashCode()
    {
        // With version 2, Arrays.hashCode gives 31 * 1 + 2 = 33.
        return Arrays.hashCode(new Object[] {version});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        return helper.toString();
    }

    public static class Parser extends PolymorphicJsonParser<BreadCrumbBase> {
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.BREADCRUMBBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /**
     * Copies version as is; a Builder whose version was never set passes the int default of 0.
     */
    public BreadCrumbBase(BreadCrumbBase.Builder builder) {
        this.version = builder.version;
    }

    public abstract static class Builder {
        public int version;
    }
}
