/*
 * Maps each treatment constant to its string name.
 */
package com.amazon.avod.experiments;

/**
 * A weblab treatment: control {@link #C} or a treatment arm. {@link #mValue} is the treatment's
 * name as the weblab service and the clamp configs spell it.
 */
public enum WeblabTreatment {
    /**
     * Each value string equals its constant's name, so mValue and name() give the same text for
     * every constant.
     */
    C("C"),
    T1("T1"),
    T2("T2");

    public final String mValue;

    WeblabTreatment(final String value) {
        mValue = value;
    }
}
