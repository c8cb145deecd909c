package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/** Holds and names the full set of Types listed in the BreakType attribute */
public class VmapBreakType {
    public final Set<BreakType> mBreakTypes;

    /** Defines supported break types */
    public static enum BreakType {
        linear, nonlinear, display;
    }

    public VmapBreakType(final Set<BreakType> breakTypes) {
        // The set is stored as passed. A null set makes toString throw NullPointerException.
        mBreakTypes = breakTypes;
    }

    @Override
    public String toString() {
        final List<String> typesFound = Lists.newArrayListWithCapacity(BreakType.values().length);

        // Walking the enum instead of the set fixes the order to declaration order, so {display,
        // linear} gives "linear,display". An empty set gives "".
        for (BreakType breakType : BreakType.values()) {
            if (mBreakTypes.contains(breakType)) {
                typesFound.add(breakType.name());
            }
        }

        return Joiner.on(",").join(typesFound);
    }
}
