/*
 * Shares one Gson instance across all calls and decodes JSON arrays into lists of a caller-given
 * class.
 */
package com.amazon.imdb.tv.mobile.app.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Gson helpers for JSON held as plain strings.
 */
object GsonUtil {
    private val gson = Gson()

    /**
     * Parses a JSON array into a list of [clazz] items.
     */
    fun <T> getList(json: String, clazz: Class<T>): List<T> =
        gson.fromJson(json, TypeToken.getParameterized(List::class.java, clazz).type)
}
