/*
 * Empty marker interface; PlaybackOverrideGroup implements it to tag override groups.
 */
package com.amazon.avod.tos;

public interface TestOverrideGroup {
}
