/*
 * Wraps provideMediaEventDAO as a Dagger Factory; each get() resolves the DB open helper supplier
 * first and then calls the module.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaEventDAO;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventDAOFactory implements Factory<MediaEventDAO> {
  public final MediaEventModule_Dagger module;

  public final Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider;

  public MediaEventModule_Dagger_ProvideMediaEventDAOFactory(MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    this.module = module;
    this.dbOpenHelperSupplierProvider = dbOpenHelperSupplierProvider;
  }

  @Override
  public MediaEventDAO get() {
    // The module method blocks until the reporting extensions are initialized, and a null DAO here
    // throws NullPointerException with this message.
    return Objects.requireNonNull(module.provideMediaEventDAO(dbOpenHelperSupplierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
