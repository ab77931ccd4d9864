package com.elnonia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elnonia.olomobile.app.sampleshop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampleshop";
  public static final int VERSION_CODE = 10116;
  public static final String VERSION_NAME = "1.1.16";
}
