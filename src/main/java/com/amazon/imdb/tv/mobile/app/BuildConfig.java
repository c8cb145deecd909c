package com.amazon.imdb.tv.mobile.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.imdb.tv.mobile.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidOS";
  public static final int VERSION_CODE = 8005510;
  public static final String VERSION_NAME = "1.18.0";
  public static final String GARFIELD_ENDPOINT = "https://global.backend.imdbtv-services.amazon.dev/graphql";
}
