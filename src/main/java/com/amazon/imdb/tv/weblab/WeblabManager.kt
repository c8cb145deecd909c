/*
 * Declares the weblab client's lifecycle: one initialization with the app, device, session,
 * marketplace and the set of weblabs, then lookups that return a WeblabTreatment, with or without
 * recording a trigger. Session and customer can be replaced afterwards, and the cache can be
 * refreshed, which reports success as a Boolean.
 */
package com.amazon.imdb.tv.weblab

import android.content.Context
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.identity.DirectedId
import com.amazon.imdb.tv.identity.identity.SessionId
import com.amazon.weblab.mobile.settings.MobileWeblabOS
import java.io.File

/**
 * Looks up and triggers weblab treatments through the weblab client.
 */
interface WeblabManager {
    fun getWeblabAndRecordTrigger(weblab: Weblab): WeblabTreatment

    fun getWeblabTreatment(weblab: Weblab): WeblabTreatment

    /**
     * customerId is nullable here and in updateCustomerId, so a client can exist with no customer
     * set.
     */
    @Suppress("LongParameterList")
    fun initializeWeblabClient(
        context: Context,
        appId: String,
        appVersion: String,
        osName: MobileWeblabOS,
        osVersion: String,
        weblabs: Set<Weblab>,
        cacheDir: File,
        sessionId: SessionId,
        marketplace: Marketplace,
        customerId: DirectedId?
    )

    fun recordTrigger(weblab: Weblab)

    fun updateCustomerId(customerId: DirectedId?)

    fun updateSessionid(sessionId: SessionId)

    fun updateWeblabCache(): Boolean
}
