package com.zenrevo.freeathomeflex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenrevo.freeathomeflex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24105;
  public static final String VERSION_NAME = "v2.2.1-14";
  public static final String[] PLUGINS_ARRAY = {};
}
