/*
 * Implemented by enums so that the wire string of each constant is read through one common,
 * non-null method.
 */
package com.amazon.avod.util.json;

import javax.annotation.Nonnull;

/**
 * An enum whose constants stand for strings on the wire: {@link #getValue()} gives the string that
 * the service sends and accepts for the constant.
 */
public interface NamedEnum {
    @Nonnull
    String getValue();
}
