/*
 * Wraps a string as a Value whose JSON form is the string itself, storing null as empty.
 */
package com.amazon.CoralAndroidClient.Model;

public class StringValue implements Value {
    public String mValue;

    public StringValue() {
        this(null);
    }

    public StringValue(String value) {
        mValue = value != null ? value : "";
    }

    @Override
    public Object toJsonInternal() {
        return mValue;
    }
}
