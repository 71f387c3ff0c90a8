package com.sellelio.companion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sellelio.companion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.4";
  public static final int VERSION_CODE = 5;
}
