/*
 * Declares an empty public class with no fields or methods.
 */
package com.amazon.avod.locale.stringbundles;

public class NoStringOverrides { }
