package com.amazon.avod.xray;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * <pre>
 * {@code
 * base type for Action targets</p>
 * 
 * Contained attributes:
 * <ul>
 * <li>type REQUIRED - the type identifier</li>
 * <li>version OPTIONAL - the version of the action target schema used by the provider for this target</li>
 * </ul>
 * </p>}
 * </pre>
 */
@SuppressWarnings({"unused", "PMD.ImmutableField", "PMD.AccessorClassGeneration", "PMD.ClassNamingConventions"})
public abstract class XRayActionTargetBase {
    /** the type identifier
     */
    public final String type;
    /** the version of the action target schema used by the provider for this target
     */
    public final int version;
    
    // Public so subclasses can build through their own Builder. type must be non-null; version is
    // copied as is.
    public XRayActionTargetBase(final Builder builder) {
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        version = builder.version;
    }

    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof XRayActionTargetBase)) {
            return false;
        }
        final XRayActionTargetBase other = (XRayActionTargetBase) obj;
        // Compares only type and version. The instanceof test is on the base class, so two
        // different subclasses with equal type and version compare equal unless they override
        // this.
        return Objects.equal(type, other.type) && Objects.equal(version, other.version);
    }
    
    public int hashCode() {
        return Arrays.hashCode(
             new Object[] { type, version }
        );
    }
    
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("type", type );
        toStringHelper.add("version", version );
        return toStringHelper.toString();
    }

    public abstract static class Builder { 
        public String type = null;
        /**
         * Stays 0 when no version is given.
         */
        public int version = 0;
    
    }
    
/**
 * <p>Parser for {@link com.amazon.avod.xray.XRayActionTargetBase}.
 * <p/>
 * Defines a parser for {@link com.amazon.avod.xray.XRayActionTargetBase}.
 * 
 * This type was configured with the 'type' builder: ParserConstants.XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION
 */
    
    public static class Parser extends PolymorphicJsonParser<XRayActionTargetBase> {
        public Parser(final ObjectMapper objectMapper) { 
            // The ParserConstants map function supplies the parser for each type value, so the
            // concrete subtype is decided there.
            super(objectMapper, ParserConstants.XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION); 
        }
    }
}
