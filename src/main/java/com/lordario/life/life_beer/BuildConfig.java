package com.lordario.life.life_beer;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.lordario.life.beer.android";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 2025071001;

  public static final String VERSION_NAME = "1.2.42";

  public static final String EPIC_LIFE_HOST = "https://backend.example";
}
