/*
 * Process-wide holder for an AssociateTagProvider, reached through the eagerly created
 * SingletonHolder.INSTANCE; the provider field stays null until assigned, with an
 * InitializationLatch alongside.
 */
package com.amazon.avod.purchase;

import com.amazon.avod.util.InitializationLatch;

/**
 * Holds the AssociateTagProvider, guarded by an initialization latch.
 */
public class AssociateTagProviderProxy {
  public AssociateTagProvider mAssociateTagProvider;
  public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

  public static class SingletonHolder {

    public static volatile AssociateTagProviderProxy INSTANCE = new AssociateTagProviderProxy();

    private SingletonHolder() {}
  }

}
