/*
 * Names three HTTP request methods; the string that getValue returns for each equals its constant
 * name.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum httpMethods implements NamedEnum  {
    HEAD("HEAD"),
    POST("POST"),
    GET("GET");

    public final String strValue;

    httpMethods(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
