/*
 * Dagger factory whose get() builds a new EPrivacyConsentManager each call, taking the Context
 * from the provider at that moment; DaggerAppComponent caches it through DoubleCheck.
 */
package com.amazon.imdb.tv.mobile.app.cookieconsent;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EPrivacyConsentManager_Factory implements Factory {
  public final Provider<Context> contextProvider;

  public EPrivacyConsentManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    return new EPrivacyConsentManager(contextProvider.get());
  }
}
