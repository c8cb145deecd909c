/*
 * Supplies the SqlLiteSonarReportsDAO to Dagger from the module's no-argument
 * provideSqlLiteSonarReportsDAO and rejects a null result with a NullPointerException.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.database.SqlLiteSonarReportsDAO;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideSqlLiteSonarReportsDAOFactory implements Factory<SqlLiteSonarReportsDAO> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideSqlLiteSonarReportsDAOFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public SqlLiteSonarReportsDAO get() {
    // The factory stores no DAO, so whether the reporter and SDK factories share one instance
    // depends on the module or on scoping, not on this class.
    return Objects.requireNonNull(module.provideSqlLiteSonarReportsDAO(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SqlLiteSonarReportsDAO> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideSqlLiteSonarReportsDAOFactory(module);
  }
}
