/*
 * Wraps provideMediaReportDAO as a Dagger Factory. Each get() resolves the DB open helper supplier
 * and then the context, and passes both to the module, which builds a new SQLite-backed DAO.
 */
package com.amazon.avod.media.events.dagger;

import android.content.Context;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaReportDAO;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaReportDAOFactory implements Factory<MediaReportDAO> {
  public final MediaEventModule_Dagger module;

  public final Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider;

  public final Provider<Context> contextProvider;

  public MediaEventModule_Dagger_ProvideMediaReportDAOFactory(MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.dbOpenHelperSupplierProvider = dbOpenHelperSupplierProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaReportDAO get() {
    // A null result from the module throws NullPointerException with this message instead of being
    // injected.
    return Objects.requireNonNull(module.provideMediaReportDAO(dbOpenHelperSupplierProvider.get(), contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
