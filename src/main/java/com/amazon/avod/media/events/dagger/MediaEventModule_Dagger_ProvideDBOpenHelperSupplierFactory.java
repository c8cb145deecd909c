/*
 * Wraps provideDBOpenHelperSupplier as a Dagger Factory that resolves the context provider on each
 * get() and passes the result through.
 */
package com.amazon.avod.media.events.dagger;

import android.content.Context;

import com.amazon.avod.db.DBOpenHelperSupplier;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory implements Factory<DBOpenHelperSupplier> {
  public final MediaEventModule_Dagger module;

  public final Provider<Context> contextProvider;

  public MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory(
      MediaEventModule_Dagger module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DBOpenHelperSupplier get() {
    // This call may block, since the module method waits for the reporting extensions to
    // initialize; a null result throws NullPointerException.
    return Objects.requireNonNull(module.provideDBOpenHelperSupplier(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
