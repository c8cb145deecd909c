package com.amazon.avod.qos.reporter;

import com.amazon.atvtransitiontimecodeservice.types.ElementType;
import com.amazon.avod.util.Preconditions2;
import com.google.common.collect.ImmutableMap;

/**
 * This enum characterizes a card a user has just skipped by clicking a 'Skip [something]' button.
 */
public enum SkipCardType {
    /**
     * Skip Intro
     */
    Intro,
    
    /**
     * Skip Recap
     */
    Recap;
    
    // Verifies that every ElementType has a corresponding SkipCardType
    static {
        // Runs when the enum is initialized, so an ElementType without a mapping here surfaces on
        // first use of SkipCardType.
        ImmutableMap.Builder<ElementType, SkipCardType> builder = new ImmutableMap.Builder<>();
        builder.put(ElementType.INTRO, SkipCardType.Intro);
        builder.put(ElementType.RECAP, SkipCardType.Recap);
        Preconditions2.checkFullKeyMapping(ElementType.class, builder.build());
    }
}
