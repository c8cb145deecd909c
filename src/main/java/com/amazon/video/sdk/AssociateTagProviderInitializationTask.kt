/*
 * Installs a no-op associate tag provider into the shared proxy singleton, assigning it between
 * the proxy latch's start and complete calls so the provider is set before that latch completes.
 */
package com.amazon.video.sdk

import com.amazon.avod.core.ApplicationComponentsBase
import com.amazon.avod.purchase.AssociateTagProviderProxy
import com.amazon.avod.purchase.NoOpAssociateTagProvider
import com.google.common.base.Preconditions
import java.util.concurrent.TimeUnit

/**
 * Initializes the AssociateTagProvider
 */
object AssociateTagProviderInitializationTask : ApplicationComponentsBase.InitializationTask {
  override fun initialize() {
    val proxy = AssociateTagProviderProxy.SingletonHolder.INSTANCE
    val provider = NoOpAssociateTagProvider()
    proxy.mInitializationLatch.start(5L, TimeUnit.SECONDS)
    Preconditions.checkNotNull(provider, "associateTagProvider")
    proxy.mAssociateTagProvider = provider
    proxy.mInitializationLatch.complete()
  }
}
