package com.amazon.avod.media.downloadservice;

/**
 * Defines a priority hierarchy.
 *
 * The priority of requests decreases from {@link PriorityTier#PRIMARY} to
 * {@link PriorityTier#AUXILIARY_REQUIRED} to {@link PriorityTier#AUXILIARY},
 * and from {@link PriorityTier#AUXILIARY} to {@link PriorityTier#BACKGROUND}.
 */
public enum PriorityTier {
    /** Required/primary content is of the highest importance. */
    PRIMARY,

    /** Secondary content is optional. */
    SECONDARY,

    /** Required Auxiliary content is of next to primary and secondary content */
    AUXILIARY_REQUIRED,

    /** Auxiliary content is of lower importance than required auxiliary content. */
    AUXILIARY,

    /** Background content is of the least importance. */
    BACKGROUND;
}
