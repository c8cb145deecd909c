/*
 * Declaration order fixes each constant's ordinal, so inserting or reordering constants changes
 * ordinal() results anywhere they are stored.
 */
package com.amazon.imdb.tv.weblab

/**
 * Treatments the app understands. The constant names are the treatment strings the weblab client
 * returns; UNKNOWN stands for one the app does not know, UNKNOWN_CLIENT_ERROR for a failed lookup.
 */
enum class WeblabTreatment {
    C, T1, T2, T3, C_DEFAULT, DEFAULT, UNKNOWN, UNKNOWN_CLIENT_ERROR
}
