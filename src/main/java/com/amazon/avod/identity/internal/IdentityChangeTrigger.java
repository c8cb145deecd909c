/*
 * Declares an empty public class with no fields or methods.
 */
package com.amazon.avod.identity.internal;

public class IdentityChangeTrigger {
}
