/*
 * For UK, corValue is GB, so it differs from name.
 */
package com.amazon.imdb.tv

/**
 * Countries of residence, each with the value the sign-in service reports for it.
 */
enum class Country(val corValue: String) {
    US("US"),
    UK("GB")
}
